package com.dordero.android.idriveonline.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.login.SignupTask;
import host.StandInServer;

/**
 * A photo turned (issue 6) through the app's own task, against the stand-in server; the other file actions run
 * through the file list's screen (FileListActionModeTest, NewFolderJobTest), which take the sign-up and waits here.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFileActionsTest {

    private Context context;
    private Path files;

    @Before
    public void signUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        files = signUpNewUser(context);
        Files.createDirectories(files.resolve(dev() + "docs"));
    }

    /**
     * Signs a new user up through the app's own SignupTask (which writes the account prefs) and
     * returns the stand-in server's folder of that user's files.
     */
    public static Path signUpNewUser(Context context) throws Exception {
        StandInServer.start();
        String user = "u" + System.nanoTime() + "@example.com";
        SignupTask signup = new SignupTask(context, "Test", "User", "dev1", user, "secret12", "", "");
        offMain(signup::loadInBackground); // the loaders refuse the main thread
        assertEquals(appLog(context), "SUCCESS", signup.getResult());
        // the sign-in that follows a sign-up keeps the password as LoginTask does
        context.getSharedPreferences("IDrivePrefFile", 0).edit().putString("password", "secret12").commit();
        return Paths.get("target/stubserver/data/files", URLEncoder.encode(user, StandardCharsets.UTF_8.name()));
    }

    /** The phone's folder, in which each path of a dedup account starts ("Name_Id/"). */
    public static String dev() {
        return app.util.AppUtils.getDeviceName(RuntimeEnvironment.getApplication()) + "/";
    }

    private static void offMain(Runnable work) throws InterruptedException {
        Thread t = new Thread(work);
        t.start();
        t.join(30000);
    }

    /** The app's own log, shown when a step fails. */
    public static String appLog(Context context) throws Exception {
        Path log = context.getFilesDir().toPath().resolve("Applogger/idrive_log.txt");
        String text = Files.isRegularFile(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
        return text.length() > 4000 ? text.substring(text.length() - 4000) : text;
    }

    /** Lets the phone run (the host's tick: its clock, the app's messages and background work) until the task is done. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            host.Background.tick();
            Thread.sleep(50);
        }
        assertTrue("task did not finish", done.getAsBoolean());
    }

    @Test
    public void rotateTurnsThePhotoOnTheServer() throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "jpg", files.resolve(dev() + "docs/p.jpg").toFile());
        AtomicReference<String> result = new AtomicReference<>();
        RotateImageTask task = new RotateImageTask(context, new com.dordero.android.idriveonline.interfaces.RotateInterface() {
            public void rotateLeft() { }
            public void rotateRight() { }
            public void onRotateImageTaskCompleted(String res, String lmd, String ver, String size, String angle) { result.set(res); }
        }, "0");
        task.execute("/" + dev() + "docs/p.jpg", "90");
        waitFor(() -> result.get() != null);
        assertEquals("SUCCESS", result.get());
        java.awt.image.BufferedImage turned = javax.imageio.ImageIO.read(files.resolve(dev() + "docs/p.jpg").toFile());
        assertEquals(48, turned.getWidth());
        assertEquals(64, turned.getHeight());
    }
}
