package com.dordero.android.idriveonline.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.CloudFileActionsTest;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The dashboard's storage permission: the counts wait for it; a denial leaves them
 * uncounted, a grant counts the device's photos.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardPermissionsTest {

    @Test
    public void theCountsRunOnlyOnceStorageIsGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudFileActionsTest.signUpNewUser(app);
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated/0");
        host.Phone.media("photo", null, "IMG_1.jpg");
        host.Phone.media("photo", null, "IMG_2.jpg");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);

        DashboardActivityNew dashboard = Robolectric.buildActivity(DashboardActivityNew.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dashboard).getLastRequestedPermission();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertArrayEquals(storage, asked.requestedPermissions);
        TextView photos = dashboard.findViewById(R.id.dashboard_photos_count);
        String pending = app.getString(R.string.dashboard_count_pending, app.getString(R.string.photos));

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        dashboard.onRequestPermissionsResult(asked.requestCode, storage, denied);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(pending, photos.getText().toString());

        shadowOf(app).grantPermissions(storage);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        dashboard.onRequestPermissionsResult(asked.requestCode, storage, granted);
        String counted = app.getString(R.string.dashboard_not_backed_up, app.getString(R.string.photos), "2");
        DashboardActivityNewTest.waitFor(() -> counted.equals(photos.getText().toString()));
        assertEquals(counted, photos.getText().toString());
    }
}
