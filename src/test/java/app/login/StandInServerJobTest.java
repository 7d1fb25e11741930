package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.browse.BrowseFolderTask;
import app.upload2.BlockingUploadExecutor;
import app.upload2.FilesUploadService;
import app.upload3.FileUploadHandler;
import app.util.BackgroundTask;
import app.util.BackupUtility;
import app.util.DownloadTask;
import app.util.ResultCallback2;

/**
 * The basic round, through the app's own request code against the stand-in server: sign-up, sign-in
 * (right and wrong password), upload of a file to the root folder, listing of that folder and
 * download of the file.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerJobTest {

    @Before
    public void setUp() throws Exception {
        host.StandInServer.start();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's own log, shown when a step fails. */
    private static String appLog(Context context) throws Exception {
        File log = new File(context.getFilesDir(), "Applogger/idrive_log.txt");
        return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Loaders run their work off the main thread, as the app's LoaderManager does. */
    private static void inBackground(Runnable work) throws InterruptedException {
        Thread t = new Thread(work);
        t.start();
        t.join(20000);
    }

    @Test
    public void signupSigninUploadListDownload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String email = "u" + System.nanoTime() + "@example.com";
        String password = "Secret#123";

        SignupTask signup = new SignupTask(context, "Ann", "Lee", "dev1", email, password, "", "captcha");
        inBackground(signup::loadInBackground);
        assertEquals(appLog(context), "SUCCESS", signup.getResult());

        LoginTask wrong = new LoginTask(context, email, "not-" + password, "captcha");
        inBackground(wrong::loadInBackground);
        assertNotEquals("SUCCESS", wrong.getResult());

        LoginTask login = new LoginTask(context, email, password, "captcha");
        inBackground(login::loadInBackground);
        assertEquals(appLog(context), "SUCCESS", login.getResult());

        // upload: queue the file as the app's backup does, then run the upload handler
        byte[] content = ("stored " + email).getBytes(StandardCharsets.UTF_8);
        File local = new File(context.getFilesDir(), "note.txt");
        Files.write(local.toPath(), content);
        BackupUtility.insertUploadRecord(new ArrayList<>(Arrays.asList("note.txt", local.getAbsolutePath(), "/",
                "0", String.valueOf(content.length), "2", "2026:01:02 03:04:05", "0", "3", "NA", email, "0", "")),
                context);
        FilesUploadService service = Robolectric.buildService(FilesUploadService.class).create().get();
        FileUploadHandler upload = new FileUploadHandler(local.getAbsolutePath(), "/", service, context, 3);
        new BlockingUploadExecutor(1, 5000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), service).execute(upload);
        // the handler has sent the file
        waitFor(() -> upload.getResult() != null);
        assertEquals(appLog(context), "success", upload.getResult().toLowerCase());

        // listing of the root folder, once the server has answered the upload: the phone's folder, where the upload went
        String phone = app.util.AppUtils.getDeviceName(context);
        final List<String> names = new ArrayList<>();
        final String[] browseResult = {null};
        for (int i = 0; i < 20 && !names.contains(phone); i++) {
            names.clear();
            browseResult[0] = null;
            new BrowseFolderTask(context, (String result, ArrayList<Hashtable<String, String>> list) -> {
                for (Hashtable<String, String> row : list) names.add(row.get("name"));
                browseResult[0] = result;
            }).execute(BackgroundTask.EXECUTOR);
            waitFor(() -> browseResult[0] != null);
        }
        assertEquals(appLog(context), "SUCCESS", String.valueOf(browseResult[0]).toUpperCase());
        assertTrue(names.toString(), names.contains(phone));

        // download of the file
        final boolean[] finished = {false};
        DownloadTask download = new DownloadTask(context, new ResultCallback2() {
            public void onResult(String cookie, String sessionId) {
                finished[0] = true;
            }

            public void onProgress(Integer progress) {
            }

            public void onCancel() {
                // called before the download starts
            }
        }, false, "0", "", context.getSharedPreferences("IDrivePrefFile", 0).getString("device_id_byserver", "")); // the phone's, as its folder's list gives it
        download.execute(BackgroundTask.EXECUTOR, "note.txt", "/" + phone + "/note.txt", "");
        waitFor(() -> finished[0]);
        File saved = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + context.getPackageName() + "/files/temp1/" + phone + "/note.txt/note.txt");
        assertTrue("[" + download.getResult() + "] " + appLog(context), saved.isFile());
        assertEquals(new String(content, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }
}
