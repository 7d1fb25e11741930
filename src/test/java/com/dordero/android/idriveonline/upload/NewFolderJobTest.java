package com.dordero.android.idriveonline.upload;

import static com.dordero.android.idriveonline.util.CloudFileActionsTest.appLog;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.signUpNewUser;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.util.AppUtils;

/** A new cloud folder made with the upload screen's New folder dialog. */
@RunWith(RobolectricTestRunner.class)
public class NewFolderJobTest {

    private Context context;
    private Path device;
    private UploadFromGalleryActivity screen;

    @Before
    public void open() throws Exception {
        context = RuntimeEnvironment.getApplication();
        device = signUpNewUser(context).resolve(AppUtils.getDeviceName(context));
        Files.createDirectories(device);
        Intent intent = new Intent(context, UploadFromGalleryActivity.class).putStringArrayListExtra("uploadPathsArraylist", new ArrayList<>());
        screen = Robolectric.buildActivity(UploadFromGalleryActivity.class, intent).setup().get();
    }

    /** Types the name into dialog 30 and taps its OK. */
    private void name(String folder) {
        screen.findViewById(R.id.btn_new_folder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.folderNameInput.setText(folder);
        screen.folderNameInput.getRootView().findViewById(R.id.newfolder_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean dialogOpen() {
        return screen.getSupportFragmentManager().findFragmentByTag("dialog") != null;
    }

    @Test
    public void theNamedFolderIsMadeOnTheServerAndBecomesTheDestination() throws Exception {
        name("Trip");
        waitFor(() -> !dialogOpen());
        assertTrue(appLog(context), Files.isDirectory(device.resolve("Trip")));
        String shown = ((TextView) screen.findViewById(R.id.upload_destination)).getText().toString();
        assertTrue(shown, shown.contains("/" + AppUtils.getDeviceName(context) + "/Trip/"));
    }

    @Test
    public void anEmptyOrTakenNameKeepsTheDialogOpenWithTheReason() throws Exception {
        name("  ");
        assertEquals(context.getString(R.string.ERROR_CREATE_FILE_EMPTY), ShadowToast.getTextOfLatestToast());
        assertTrue(dialogOpen());

        Files.createDirectories(device.resolve("Trip"));
        screen.folderNameInput.setText("Trip");
        screen.folderNameInput.getRootView().findViewById(R.id.newfolder_ok).performClick();
        String taken = context.getString(R.string.ERROR_FILE_FOLDER_EXISTS);
        waitFor(() -> taken.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialogOpen());
        assertTrue(((TextView) screen.findViewById(R.id.upload_destination)).getText().toString().endsWith("/" + AppUtils.getDeviceName(context) + "/"));
    }
}
