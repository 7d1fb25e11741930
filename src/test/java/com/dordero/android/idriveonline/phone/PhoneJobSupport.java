package com.dordero.android.idriveonline.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

import app.login.SignupTask;
import app.util.AppPrefs;

/** Shared by the contacts, calendar, SMS and call log job tests: a fresh signed-in user. */
public final class PhoneJobSupport {
    private PhoneJobSupport() {
    }

    /** Signs up a new user through the app's own task, which signs it in; returns the user name. */
    public static String signUpAndIn(String... permissions) throws Exception {
        host.StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        String user = "u" + System.nanoTime() + "@example.com";
        SignupTask signup = new SignupTask(app, "Test", "User", "dev1", user, "secret123", "", "");
        // a new user's sign-up stores the session (server, user, password, device) as a sign-in does
        offMain(signup::loadInBackground);
        assertEquals(appLog(), "SUCCESS", signup.getResult());
        afterSignUp = String.valueOf(AppPrefs.getPreferences().getAll());
        // the sign-up keeps the password through the Android key store, which the test JVM lacks:
        // it is written where the app's sign-in leaves it
        AppPrefs.getPreferences().edit().putString("password", "secret123").commit();
        // the encryption choice that follows a sign-up configures the account
        com.dordero.android.idriveonline.AccountJobsTest.chooseDefaultEncryption(new android.content.Intent(app, com.dordero.android.idriveonline.ChooseEncryption.class));
        return user;
    }

    /** The server's copy of a file the user backed up, found by name under the user's files. */
    public static Path serverFile(String user, String name) throws IOException {
        Path base = userFiles(user);
        if (!Files.isDirectory(base)) return null;
        try (Stream<Path> s = Files.walk(base)) {
            return s.filter(p -> p.getFileName().toString().equals(name)).findFirst().orElse(null);
        }
    }

    /** The server folder (as the app names it, e.g. "/dev/Call Logs") that holds a backed-up file. */
    public static String serverFolder(String user, Path file) {
        return "/" + userFiles(user).relativize(file.getParent()).toString();
    }

    /** Opens a backed-up phone folder (Contacts, Calendar, SMS, Call Logs) of this device as the file list does. */
    public static <T extends android.app.Activity> T openPhoneFolder(Class<T> screen, String name, String folder) {
        // a dedup account's folder goes as its device's id and its path in the device's folder
        java.util.HashMap<String, String> inDevice = com.dordero.android.idriveonline.util.Utility.getDeviceUniqueIdforDedupUsers(RuntimeEnvironment.getApplication(), folder);
        android.content.Intent open = new android.content.Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("drivename", name).putExtra("device_id", inDevice.get("device_id")).putExtra("drivepath", inDevice.get("path"))
                .putExtra("isrootphonefolder", true).putExtra("isrootmyphonefolder", true);
        return org.robolectric.Robolectric.buildActivity(screen, open).setup().get();
    }

    /** The row of a versions list that holds the first backup (version "1"), or -1. */
    public static int firstVersionRow(android.widget.ListView versions) {
        for (int i = 0; i < versions.getCount(); i++) {
            Object row = versions.getItemAtPosition(i);
            if (row instanceof java.util.List && "1".equals(String.valueOf(((java.util.List<?>) row).get(0)))) return i;
        }
        return -1;
    }

    /** The user's files in the running stand-in's store. */
    private static Path userFiles(String user) {
        return Paths.get("target/stubserver/data/files", URLEncoder.encode(user.trim().toLowerCase(), StandardCharsets.UTF_8));
    }

    /** A long press on the first row of a list, as a user starts selecting. */
    public static void longPressFirstRow(android.widget.ListView list) {
        android.view.View row = list.getAdapter().getView(0, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String afterSignUp = "";

    /** The tail of the app's own log, for failure messages. */
    public static String appLog() {
        try {
            Path log = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("Applogger/idrive_log.txt");
            StringBuilder b = new StringBuilder("after sign-up: " + afterSignUp + "\nprefs: " + AppPrefs.getPreferences().getAll() + "\n");
            if (Files.isRegularFile(log)) {
                for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
                    if (!line.trim().startsWith("at ") && !line.trim().startsWith("...")) b.append(line).append('\n');
                }
            }
            String text = b.toString();
            return text.length() > 8000 ? text.substring(0, 1500) + "\n...\n" + text.substring(text.length() - 6500) : text;
        } catch (IOException e) {
            return e.toString();
        }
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
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            host.Background.tick();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        host.Background.tick();
        return condition.getAsBoolean();
    }

    /** The phone moves to another network (a ConnectivityManager.TYPE_..., none when negative), and tells the app's receivers so. */
    public static void onNetwork(int type) {
        Application app = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true, android.net.NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Whether the app has WorkManager work of this tag and all of it has ended (none enqueued, blocked or running). */
    public static boolean workEnded(String tag) {
        try {
            java.util.List<androidx.work.WorkInfo> all = androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(tag).get();
            return !all.isEmpty() && all.stream().allMatch(w -> w.getState().isFinished());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Backs up one category as a user does: on the Backup screen, its row chosen, Backup tapped; once the tap has made
     * it the category now uploading, the phone runs the upload work the app scheduled, until that work has ended.
     */
    public static void backUpOnTheBackupScreen(int row, int category) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        com.dordero.android.idriveonline.activities.BackupallActivtiy_New screen = org.robolectric.Robolectric
                .buildActivity(com.dordero.android.idriveonline.activities.BackupallActivtiy_New.class).setup().get();
        androidx.recyclerview.widget.RecyclerView list = screen.findViewById(com.dordero.android.idriveonline.R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(com.dordero.android.idriveonline.R.id.id_backup_button).performClick();
        boolean[] started = new boolean[1];
        org.junit.Assert.assertTrue(appLog(), waitFor(() -> (started[0] |= com.dordero.android.idriveonline.util.Utility
                .getCurrentlyUploadingCategory(app) == category) && workEnded("uploadServiceWorkManagerTag"), 60000));
    }
}
