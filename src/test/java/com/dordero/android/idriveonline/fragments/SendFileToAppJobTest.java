package com.dordero.android.idriveonline.fragments;

import static app.util.DownloadJobTest.appLog;
import static app.util.DownloadJobTest.signIn;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.dev;
import static app.util.DownloadJobTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ShareJobSupport;
import com.dordero.android.idriveonline.activities.PagerActivityNew;

/** Sending a cloud file itself to another app from the viewer's export button, through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class SendFileToAppJobTest {

    @Test
    public void theViewersExportSendsTheFileAsAContentUriWithItsBytes() throws Exception {
        String user = signIn();
        byte[] bytes = ("notes of " + user).getBytes(StandardCharsets.UTF_8);
        ShareJobSupport.upload(user, "/" + dev() + "docs/", "notes.txt", bytes);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // an app on the device that takes text files
        ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.Receive");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, send);

        // the file list: tap the file to open the viewer
        FileListActivity files = Robolectric.buildActivity(FileListActivity.class, new Intent(app, FileListActivity.class)
                .putExtra("drivepath", "/" + dev() + "docs/").putExtra("drivename", "docs")
                .putExtra("device_id", app.getSharedPreferences("IDrivePrefFile", 0).getString("device_id_byserver", ""))).setup().get(); // as the device's row opens it
        RecyclerView list = files.findViewById(R.id.mylistview);
        assertTrue(appLog(), waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 15000));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        Intent open = shadowOf(files).getNextStartedActivity();
        assertEquals(PagerActivityNew.class.getName(), open.getComponent().getClassName());
        PagerActivityNew viewer = Robolectric.buildActivity(PagerActivityNew.class, open).setup().get();
        waitFor(() -> viewer.findViewById(R.id.id_export) != null, 15000);

        // export, then the app in the targets list
        viewer.findViewById(R.id.id_export).performClick();
        waitFor(() -> viewer.getSupportFragmentManager().findFragmentByTag("dialog") != null, 5000);
        ListView targets = viewer.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(android.R.id.list);
        assertEquals(1, targets.getAdapter().getCount());
        targets.performItemClick(null, 0, 0);

        // the file is fetched and handed over as a content URI of the app's provider
        assertTrue(appLog(), waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null, 15000));
        Intent sent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(notes, sent.getComponent());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // read as the receiving app would (left open: closing Robolectric's ParcelFileDescriptor
        // needs --add-opens java.base/java.io on JDK 17)
        InputStream in = app.getContentResolver().openInputStream(uri);
        assertArrayEquals(bytes, in.readAllBytes());
    }
}
