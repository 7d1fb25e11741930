package com.dordero.android.jobIntentService;

import static com.dordero.android.idriveonline.phone.PhoneJobSupport.appLog;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.signUpAndIn;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.upload.UploadFromGalleryActivity;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.phone.PhoneJobSupport;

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

import app.util.AppUtils;

/** Upload from the device: photos chosen on the device go to a cloud folder. */
@RunWith(RobolectricTestRunner.class)
public class GalleryUploadJobTest {

    /** The user's files in the stand-in's store. */
    public static Path serverFiles(String user) {
        return Paths.get("target/stubserver/data/files", URLEncoder.encode(user.toLowerCase(), StandardCharsets.UTF_8));
    }

    /** Photos on the device's shared storage. */
    static ArrayList<String> photos(int n) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            File f = new File(dir, "IMG_000" + i + ".jpg");
            Files.write(f.toPath(), ("photo " + i + " " + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
            paths.add(f.getPath());
        }
        return paths;
    }

    static int queued(Context context) {
        try (Cursor c = context.getContentResolver().query(MyIDriveOnlineProvider.selectiveUploadInfoUri, null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** Waits while the phone's job scheduler runs the enqueued upload job, until it no longer holds it. */
    static void awaitUploadJob(Context context) throws Exception {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(appLog(), waitFor(() -> scheduler.getPendingJob(99002) == null, 60000));
    }

    /** Chooses the photos on the device for upload as the gallery share does, and taps Upload. */
    static void chooseAndUpload(Context context, ArrayList<String> paths) throws Exception {
        chooseAndUpload(context, paths, null);
    }

    /** The same, into a new folder (made with the screen's New folder dialog) when one is named. */
    static void chooseAndUpload(Context context, ArrayList<String> paths, String newFolder) throws Exception {
        Intent intent = new Intent(context, UploadFromGalleryActivity.class).putStringArrayListExtra("uploadPathsArraylist", paths);
        UploadFromGalleryActivity screen = Robolectric.buildActivity(UploadFromGalleryActivity.class, intent).setup().get();
        if (newFolder != null) {
            screen.findViewById(R.id.btn_new_folder).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            screen.folderNameInput.setText(newFolder);
            screen.folderNameInput.getRootView().findViewById(R.id.newfolder_ok).performClick();
            waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("dialog") == null, 15000);
        }
        screen.findViewById(R.id.btn_upload).performClick();
    }

    /** The cloud list of a folder, opened as the app opens it, once it shows rows matching the condition. */
    static RecyclerView cloudList(Context context, String drivepath, String drivename, java.util.function.Predicate<RecyclerView> shows) throws Exception {
        Intent intent = new Intent(context, FileListActivity.class).putExtra("drivepath", drivepath).putExtra("drivename", drivename);
        RecyclerView rows = Robolectric.buildActivity(FileListActivity.class, intent).setup().get().findViewById(R.id.mylistview);
        waitFor(() -> {
            if (rows.getAdapter() == null) return false;
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 1600);
            return shows.test(rows);
        }, 15000);
        return rows;
    }

    /** The size a cloud list row shows for a file, or null when the list has no visible row for it. */
    static String shownSize(RecyclerView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView size = row.findViewById(R.id.size);
            if (name.equals(((TextView) row.findViewById(R.id.listdata)).getText().toString()) && size.getVisibility() == View.VISIBLE) {
                return size.getText().toString();
            }
        }
        return null;
    }

    public static String signUp() throws Exception {
        String user = signUpAndIn(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the device's shared storage is mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return user;
    }

    @Test
    public void threePhotosUploadToTheChosenFolder() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String user = signUp();
        ArrayList<String> paths = photos(3);

        chooseAndUpload(context, paths, "Trip");
        assertEquals(3, queued(context));
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(scheduler.getPendingJob(99002));

        awaitUploadJob(context);

        Path folder = serverFiles(user).resolve(AppUtils.getDeviceName(context)).resolve("Trip");
        for (String p : paths) {
            Path up = folder.resolve(new File(p).getName());
            assertTrue(up + "\n" + appLog(), Files.isRegularFile(up));
            assertArrayEquals(Files.readAllBytes(Paths.get(p)), Files.readAllBytes(up));
        }
        assertEquals(0, queued(context));
        // the folder's cloud list shows each photo with its size
        RecyclerView rows = cloudList(context, "/" + AppUtils.getDeviceName(context) + "/Trip/", "Trip",
                r -> paths.stream().allMatch(p -> shownSize(r, new File(p).getName()) != null));
        for (String p : paths) {
            assertEquals(appLog(), Utility.getFileSizeForSettings(String.valueOf(new File(p).length())), shownSize(rows, new File(p).getName()));
        }
    }

    @Test
    public void onMobileDataWithTheWifiOnlySettingThePhotosWaitForWifi() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String user = signUp();
        ArrayList<String> paths = photos(2);
        chooseAndUpload(context, paths);

        PhoneJobSupport.onNetwork(android.net.ConnectivityManager.TYPE_MOBILE);
        awaitUploadJob(context);
        Path folder = serverFiles(user).resolve(AppUtils.getDeviceName(context));
        for (String p : paths) {
            assertTrue(appLog(), !Files.exists(folder.resolve(new File(p).getName())));
        }
        assertEquals(2, queued(context));

        PhoneJobSupport.onNetwork(android.net.ConnectivityManager.TYPE_WIFI);
        // back on Wi-Fi the app enqueues the upload job again, and the phone runs it
        waitFor(() -> queued(context) == 0, 60000);
        awaitUploadJob(context);
        for (String p : paths) {
            assertTrue(appLog(), Files.isRegularFile(folder.resolve(new File(p).getName())));
        }
        assertEquals(0, queued(context));
    }

    @Test
    public void withTheQuotaFullNothingUploadsAndTheQuotaMessageShows() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String user = signUp();
        // the stand-in account's quota is all but used up
        Path account = serverFiles(user).getParent().getParent().resolve("users")
                .resolve(URLEncoder.encode(user.toLowerCase(), StandardCharsets.UTF_8)).resolve("account.properties");
        String props = new String(Files.readAllBytes(account), StandardCharsets.UTF_8);
        Files.write(account, props.replaceAll("(?m)^totalquota=.*$", "totalquota=5").getBytes(StandardCharsets.UTF_8));
        ArrayList<String> paths = photos(3);

        chooseAndUpload(context, paths);
        awaitUploadJob(context);

        for (String p : paths) {
            assertTrue(appLog(), !Files.exists(serverFiles(user).resolve(AppUtils.getDeviceName(context)).resolve(new File(p).getName())));
        }
        assertEquals(0, queued(context));
        assertEquals(appLog(), "true", app.util.AppPrefs.getPrefs().getString("isquotafull", ""));
        android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean shown = false;
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            shown |= context.getString(R.string.QUOTA_FULL_PAUSED).equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        }
        assertTrue(shown);
    }

    @Test
    public void anUploadedPhotoLeavesNoProgressThreadRunning() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String user = signUp();
        ArrayList<String> paths = photos(2);
        chooseAndUpload(context, paths);
        awaitUploadJob(context);

        assertTrue(appLog(), Files.isRegularFile(serverFiles(user).resolve(AppUtils.getDeviceName(context)).resolve(new File(paths.get(1)).getName())));
        // each photo's upload ends its own progress thread
        assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Progress Selective Upload")), 5000));
    }
}
