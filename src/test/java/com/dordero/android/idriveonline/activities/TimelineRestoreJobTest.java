package com.dordero.android.idriveonline.activities;

import static app.util.DownloadsListJobTest.awaitDownloads;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.AccountJobsTest;
import com.dordero.android.idriveonline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.util.AppPrefs;
import app.util.AppUtils;

/** Restore of a photo missing from the device, chosen in the timeline's action mode. */
@RunWith(RobolectricTestRunner.class)
public class TimelineRestoreJobTest {

    @Test
    public void aPhotoMissingFromTheDeviceIsRestoredWithItsBytes() throws Exception {
        host.StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        app.getSharedPreferences("IDrivePremissionFile", 0).edit().putString("phonestate", "dev" + System.nanoTime()).commit();
        String user = AccountJobsTest.newUser();
        assertNotNull(AccountJobsTest.appLog(), AccountJobsTest.signUp(user));
        TimelineJobTest.photo(user, "a.jpg", System.currentTimeMillis() - 3 * 86400000L);
        AppPrefs.get().edit().putBoolean("isThisDeviceIPTrusted", true).commit();

        TimeLineViewActivity_new timeline = Robolectric.buildActivity(TimeLineViewActivity_new.class, new Intent()).setup().get();
        RecyclerView list = timeline.findViewById(R.id.recyclerView);
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> list.getAdapter().getItemCount() == 2
                && TimelineJobTest.shown(list) != null && list.getChildCount() == 2));
        list.getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        timeline.actionModeCallback.onActionItemClicked(null, new RoboMenuItem(R.id.id_restore));
        // the restore queues the photo's download, which the phone runs
        assertTrue(AccountJobsTest.appLog(), awaitDownloads(timeline));

        File restored = new File(AppUtils.getDownloadRootPath(app) + "/Photos/a.jpg");
        assertTrue(restored + "\n" + AccountJobsTest.appLog(), restored.isFile());
        assertArrayEquals("a.jpg".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(restored.toPath()));
    }
}
