package com.dordero.android.idriveonline.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.login.SignupTask;
import host.StandInServer;

/** Cloud file actions (issue 6) through the app's own tasks, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudFileActionsTest {

    private Context context;
    private Path files;

    @Before
    public void signUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        files = signUpNewUser(context);
        Files.createDirectories(files.resolve("docs"));
        Files.write(files.resolve("docs/a.txt"), "hello".getBytes(StandardCharsets.UTF_8));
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

    private static HashMap<String, String> item(String folder, String name, String type) {
        HashMap<String, String> m = new HashMap<>();
        m.put("referencefolder", folder);
        m.put("filename", name);
        m.put("filetype", type);
        return m;
    }

    @Test
    public void createFolderMakesItOnTheServerAndATakenNameIsRefused() throws Exception {
        boolean[] done = new boolean[2];
        FolderTask task = new FolderTask(context, new FolderInterface() {
            public void showProgressForFolderTask() { }
            public void onTaskFolderCompleted() { done[0] = true; }
        }, false);
        task.execute("/", "photos");
        waitFor(() -> done[0]);
        assertEquals("SUCCESS", task.getErrorMessage());
        assertTrue(Files.isDirectory(files.resolve("photos")));

        FolderTask again = new FolderTask(context, new FolderInterface() {
            public void showProgressForFolderTask() { }
            public void onTaskFolderCompleted() { done[1] = true; }
        }, false);
        again.execute("/", "photos");
        waitFor(() -> done[1]);
        assertFalse("SUCCESS".equals(again.getErrorMessage()));
    }

    @Test
    public void renameChangesTheNameOnTheServer() throws Exception {
        boolean[] done = new boolean[1];
        RenameTask task = new RenameTask(context, new RenameInterface() {
            public void showProgressForRenameTask() { }
            public void onTaskRenameCompleted() { done[0] = true; }
        }, false);
        task.execute("a.txt", "b.txt", "/docs/");
        waitFor(() -> done[0]);
        assertTrue(task.getResult(), Files.exists(files.resolve("docs/b.txt")));
        assertFalse(Files.exists(files.resolve("docs/a.txt")));
    }

    @Test
    public void moveAndCopyTakeTheQueuedItemsToTheDestination() throws Exception {
        Files.createDirectories(files.resolve("dest"));
        ArrayList<HashMap<String, String>> queued = ArrayListContainer.getFilesForMove();
        queued.clear();
        queued.add(item("/docs", "a.txt", "1"));
        boolean[] done = new boolean[2];
        CopyTask copy = new CopyTask(context, () -> done[0] = true, false);
        copy.execute("/dest/");
        waitFor(() -> done[0]);
        assertTrue(copy.getResult(), Files.exists(files.resolve("dest/a.txt")));
        assertTrue(Files.exists(files.resolve("docs/a.txt")));

        Files.delete(files.resolve("dest/a.txt"));
        MoveTask move = new MoveTask(context, () -> done[1] = true, false);
        move.execute("/dest/");
        waitFor(() -> done[1]);
        assertTrue(move.getResult(), Files.exists(files.resolve("dest/a.txt")));
        assertFalse(Files.exists(files.resolve("docs/a.txt")));
    }

    @Test
    public void starMarksTheFileOnTheServer() throws Exception {
        SharedPreferences p = context.getSharedPreferences("IDrivePrefFile", 0);
        AtomicReference<String> outcome = new AtomicReference<>();
        UpdateStarTask task = new UpdateStarTask(new UpdateStarInterface() {
            public void onSuccess(String response, String[] starParams) { outcome.set("ok:" + response); }
            public void onFailure(String response, String[] starParams) { outcome.set("fail:" + response); }
        }, context, "0", "");
        String[] params = {p.getString("username", ""), p.getString("password", ""), p.getString("servername", ""), "", "", "1"};
        task.execute(params, new String[]{"/docs/a.txt"});
        waitFor(() -> outcome.get() != null);
        assertTrue(outcome.get(), outcome.get().startsWith("ok:"));
        Path meta = files.getParent().getParent().resolve("meta").resolve(files.getFileName()).resolve("docs/a.txt~m");
        assertTrue(new String(Files.readAllBytes(meta), StandardCharsets.UTF_8).contains("star=1"));
    }

    @Test
    public void deleteRemovesEveryPathGiven() throws Exception {
        Files.write(files.resolve("docs/c.txt"), "x".getBytes(StandardCharsets.UTF_8));
        AtomicReference<String> result = new AtomicReference<>();
        MultipleDeleteTask task = new MultipleDeleteTask(context,
                (res, dates, path, sync) -> result.set(res), "0", "");
        task.execute(new String[][]{{"/docs/a.txt", "/docs/c.txt"}});
        waitFor(() -> result.get() != null);
        assertFalse(result.get(), Files.exists(files.resolve("docs/a.txt")));
        assertFalse(Files.exists(files.resolve("docs/c.txt")));
    }

    @Test
    public void rotateTurnsThePhotoOnTheServer() throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "jpg", files.resolve("docs/p.jpg").toFile());
        AtomicReference<String> result = new AtomicReference<>();
        RotateImageTask task = new RotateImageTask(context, new com.dordero.android.idriveonline.interfaces.RotateInterface() {
            public void rotateLeft() { }
            public void rotateRight() { }
            public void onRotateImageTaskCompleted(String res, String lmd, String ver, String size, String angle) { result.set(res); }
        }, "0");
        task.execute("/docs/p.jpg", "90");
        waitFor(() -> result.get() != null);
        assertEquals("SUCCESS", result.get());
        java.awt.image.BufferedImage turned = javax.imageio.ImageIO.read(files.resolve("docs/p.jpg").toFile());
        assertEquals(48, turned.getWidth());
        assertEquals(64, turned.getHeight());
    }
}
