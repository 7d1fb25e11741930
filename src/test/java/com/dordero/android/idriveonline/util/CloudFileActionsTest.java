package com.dordero.android.idriveonline.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import app.login.SignupTask;
import host.StandInServer;

/**
 * The sign-up, paths and waits that the file actions' tests share (FileListActionModeTest, NewFolderJobTest and others),
 * against the stand-in server.
 */
public class CloudFileActionsTest {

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
}
