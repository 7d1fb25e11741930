package com.dordero.android.idriveonline;

import static com.dordero.android.idriveonline.util.CloudFileActionsTest.appLog;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.dev;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.signUpNewUser;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.activities.PagerActivityNew;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Editing a cloud text file from the file viewer and saving it as a new version. */
@RunWith(RobolectricTestRunner.class)
public class IdriveTextEditorTest {

    /** docs from My files, then a.txt tapped: its viewer. */
    private static PagerActivityNew viewA(Context context) throws Exception {
        FileListActivity list = CloudViewerTest.docsFromMyFiles(context);
        RecyclerView rows = list.findViewById(R.id.mylistview);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).performClick();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(PagerActivityNew.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aTextFileOpenedInTheEditorIsSavedAsANewVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Path files = signUpNewUser(context);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Files.createDirectories(files.resolve(dev() + "docs"));
        Files.write(files.resolve(dev() + "docs/a.txt"), "hello".getBytes(StandardCharsets.UTF_8));

        // Open: the viewer downloads the file and offers this app's editor among the apps for text
        PagerActivityNew viewer = viewA(context);
        viewer.findViewById(R.id.id_open).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, apps.getCount());
        apps.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertEquals(IdriveTextEditor.class.getName(), open.getComponent() != null ? open.getComponent().getClassName()
                : context.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        IdriveTextEditor editor = Robolectric.buildActivity(IdriveTextEditor.class, open).setup().get();
        EditText text = editor.findViewById(R.id.text_editor_body);
        assertEquals("hello", text.getText().toString());
        text.setText("hello again");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_text));
        waitFor(editor::isFinishing);
        // the phone's job scheduler runs the upload job that the save enqueued
        waitFor(() -> {
            try {
                return "hello again".equals(new String(Files.readAllBytes(files.resolve(dev() + "docs/a.txt")), StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                return false;
            }
        });
        assertEquals(appLog(context), "hello again", new String(Files.readAllBytes(files.resolve(dev() + "docs/a.txt")), StandardCharsets.UTF_8));

        // the file's versions list now holds the text before the edit as version 1
        PagerActivityNew again = viewA(context);
        again.findViewById(R.id.id_fileIcon).performClick();
        waitFor(() -> again.getSupportFragmentManager().findFragmentByTag("dialog") instanceof FileVersionListingFragment);
        ListView versions = ((FileVersionListingFragment) again.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(android.R.id.list);
        waitFor(() -> {
            for (int i = 0; i < versions.getCount(); i++) {
                Object row = versions.getItemAtPosition(i);
                if (row instanceof List && "1".equals(String.valueOf(((List<?>) row).get(0)))) return true;
            }
            return false;
        });
    }
}
