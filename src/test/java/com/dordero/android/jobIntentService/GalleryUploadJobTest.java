package com.dordero.android.jobIntentService;

import static com.dordero.android.idriveonline.phone.PhoneJobSupport.appLog;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.offMain;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.signUpAndIn;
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

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.upload.UploadFromGalleryActivity;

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

/** Upload from the device (issue 9): photos chosen on the device go to a cloud folder. */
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

    /** The queued job run as the scheduler would (Robolectric's keeps it pending): the service handles the intent. */
    static void runUploadJob() throws Exception {
        GalleryFileUploadJobIntentService service = Robolectric.buildService(GalleryFileUploadJobIntentService.class).create().get();
        offMain(() -> service.onHandleWork(new Intent()));
        service.onDestroy();
    }

    /** Chooses the photos on the device for upload as the gallery share does, and taps Upload. */
    static void chooseAndUpload(Context context, ArrayList<String> paths) {
        Intent intent = new Intent(context, UploadFromGalleryActivity.class).putStringArrayListExtra("uploadPathsArraylist", paths);
        UploadFromGalleryActivity screen = Robolectric.buildActivity(UploadFromGalleryActivity.class, intent).setup().get();
        screen.findViewById(R.id.btn_upload).performClick();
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

        chooseAndUpload(context, paths);
        assertEquals(3, queued(context));
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(scheduler.getPendingJob(99002));

        runUploadJob();

        Path folder = serverFiles(user).resolve(AppUtils.getDeviceName(context));
        for (String p : paths) {
            Path up = folder.resolve(new File(p).getName());
            assertTrue(up + "\n" + appLog(), Files.isRegularFile(up));
            assertArrayEquals(Files.readAllBytes(Paths.get(p)), Files.readAllBytes(up));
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
        runUploadJob();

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
}
