package app.util;

import static com.dordero.android.idriveonline.util.CloudFileActionsTest.dev;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import app.login.LoginTask;
import app.login.SignupTask;

/** Download (restore) to the device: a file held by the stand-in reaches the download folder. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    static final Path DATA = Paths.get("target/stubserver/data");

    /** Signs a new user up and in through the app's own tasks, as the sign-up screen does; returns the user name. */
    public static String signIn() throws Exception {
        host.StandInServer.start();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        String user = "u" + System.nanoTime() + "@example.com";
        SignupTask signup = new SignupTask(app, "", "", "dev1", user, "secret123", "", "");
        offMain(signup::loadInBackground);
        LoginTask login = new LoginTask(app, user, "secret123", "");
        offMain(login::loadInBackground);
        // The login reply's parse stops early on the stand-in's reply; what it writes first is kept
        // as the app writes it (the account's EVS host, user and password).
        app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("username", user).putString("password", "secret123")
                .putString("servername", "evs.local.example").commit();
        return user;
    }

    /** Runs work the app runs in the background on a worker thread, idling the main looper meanwhile. */
    public static void offMain(Runnable work) throws Exception {
        Throwable[] failure = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                work.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        t.start();
        waitFor(() -> !t.isAlive(), 60000);
        if (failure[0] instanceof Exception) throw (Exception) failure[0];
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    /** Lets the phone run (the host's tick: its clock, the app's messages and background work) until the condition holds or the time runs out. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            host.Background.tick();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** The tail of the app's own log, for failure messages. */
    public static String appLog() {
        try {
            Path log = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("Applogger/idrive_log.txt");
            String text = Files.isRegularFile(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
            return text.length() > 4000 ? text.substring(text.length() - 4000) : text;
        } catch (java.io.IOException e) {
            return e.toString();
        }
    }

    /** Puts bytes at a cloud path of the user in the stand-in's store. */
    public static void store(String user, String path, byte[] bytes) throws Exception {
        Path f = DATA.resolve("files").resolve(URLEncoder.encode(user.toLowerCase(), StandardCharsets.UTF_8)).resolve(path.substring(1));
        Files.createDirectories(f.getParent());
        Files.write(f, bytes);
    }


    @Before
    public void server() throws Exception {
        host.StandInServer.start();
    }

    @Test
    public void aStoredFileDownloadsToTheDownloadFolder() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String user = signIn();
        byte[] bytes = ("notes of " + user).getBytes(StandardCharsets.UTF_8);
        store(user, "/" + dev() + "docs/notes.txt", bytes);

        ArrayList<String> files = new ArrayList<>();
        files.add("/" + dev() + "docs/notes.txt");
        final String[] done = new String[1];
        RestoreFilesTask task = new RestoreFilesTask(activity, new UrlListener() {
            @Override
            public void onUrlReceived(String result) {
                done[0] = result;
            }
        }, files, new ArrayList<>(), "0", "");
        task.execute(new String[0]);

        assertTrue(waitFor(() -> "SUCCESS".equals(done[0]), 15000));
        // the task queued the file and scheduled the app's download work for it, which the phone runs
        assertTrue(appLog(), DownloadsListJobTest.awaitDownloads(activity));

        File target = new File(AppUtils.getDownloadPath(activity) + "/" + dev() + "docs/notes.txt");
        assertTrue(target + "\n" + appLog(), target.isFile());
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
        for (androidx.work.WorkInfo w : androidx.work.WorkManager.getInstance(activity).getWorkInfosForUniqueWork("/" + dev() + "docs/notes.txt").get()) {
            assertEquals(androidx.work.WorkInfo.State.SUCCEEDED, w.getState());
        }
    }
}
