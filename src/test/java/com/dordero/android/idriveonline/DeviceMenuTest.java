package com.dordero.android.idriveonline;

import static com.dordero.android.idriveonline.util.CloudFileActionsTest.signUpNewUser;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.util.ClearableEditText;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The long-press menu of a phone in the device list: rename it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMenuTest {

    private Application app;
    private Path files;
    private FileListActivity activity;

    @Before
    public void signUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        files = signUpNewUser(app);
    }

    /** The stand-in server's record of the account's phone. */
    Properties device() throws Exception {
        Path devices = files.getParent().getParent().resolve("users").resolve(files.getFileName()).resolve("devices");
        Properties device = new Properties();
        try (Stream<Path> s = Files.list(devices)) {
            device.load(Files.newBufferedReader(s.findFirst().get()));
        }
        return device;
    }

    /** Opens the device list and long-presses the phone; picks the menu item. */
    void deviceMenu(int item) {
        Intent intent = new Intent(app, FileListActivity.class).putExtra("drivepath", "/").putExtra("drivename", "");
        activity = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.mylistview);
        try {
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) menu.getDialog()).getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRenamedPhoneKeepsItsNicknameOnTheServer() throws Exception {
        deviceMenu(0); // nickname
        DialogFragment rename = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("27_dialog");
        ((ClearableEditText) rename.getDialog().findViewById(R.id.renameval)).setText("Workphone");
        rename.getDialog().findViewById(R.id.rename_ok).performClick();

        String done = app.getString(R.string.SUCCESS_NICKNAME_FOLDER);
        waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(String.valueOf(device()), "Workphone".equals(device().getProperty("Nickname")));
        // My files shows the phone's new name: its nickname dialog offers it
        deviceMenu(0);
        rename = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("27_dialog");
        assertEquals("Workphone", ((ClearableEditText) rename.getDialog().findViewById(R.id.renameval)).getText().toString());
    }
}
