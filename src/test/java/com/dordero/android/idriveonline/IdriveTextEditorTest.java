package com.dordero.android.idriveonline;

import static com.dordero.android.idriveonline.util.CloudFileActionsTest.appLog;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.signUpNewUser;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Editing a cloud text file and saving it as a new version (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class IdriveTextEditorTest {

    /** The queued upload as the job scheduler runs it: the service handles the enqueued work. */
    static void runUploadJob() throws Exception {
        GalleryFileUploadJobIntentService service = Robolectric.buildService(GalleryFileUploadJobIntentService.class).create().get();
        Method work = GalleryFileUploadJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        Throwable[] failed = new Throwable[1];
        Thread t = new Thread(() -> {
            try { work.invoke(service, new Intent()); } catch (Throwable e) { failed[0] = e; }
        });
        t.start();
        t.join(60000);
        if (failed[0] != null) throw new AssertionError(failed[0]);
        service.onDestroy();
    }

    @Test
    public void anEditedTextFileIsSavedAsANewVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Path files = signUpNewUser(context);
        // the phone's shared storage is mounted (the upload checks it)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Files.createDirectories(files.resolve("docs"));
        Files.write(files.resolve("docs/a.txt"), "hello".getBytes(StandardCharsets.UTF_8));
        // the copy of the file that opening it downloaded
        File copy = new File(context.getCacheDir(), "a.txt");
        Files.write(copy.toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        Intent open = new Intent(context, IdriveTextEditor.class).putExtra("drivepath", "/docs/")
                .putExtra("filename", "a.txt").putExtra("filepath", copy.getPath());
        IdriveTextEditor editor = Robolectric.buildActivity(IdriveTextEditor.class, open).setup().get();
        EditText text = editor.findViewById(R.id.text_editor_body);
        assertEquals("hello", text.getText().toString());
        text.setText("hello again");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_text));
        waitFor(editor::isFinishing);

        runUploadJob();
        assertEquals(appLog(context), "hello again", new String(Files.readAllBytes(files.resolve("docs/a.txt")), StandardCharsets.UTF_8));
        Path meta = files.getParent().getParent().resolve("meta").resolve(files.getFileName()).resolve("docs/a.txt~m");
        assertTrue(new String(Files.readAllBytes(meta), StandardCharsets.UTF_8).contains("ver=2"));
    }
}
