package com.dordero.android.idriveonline.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.RuntimeEnvironment;

import com.dordero.android.idriveonline.HomescreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private Intent launch(Intent intent) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void signedOutStartOpensTheHomeScreen() {
        Intent next = launch(new Intent());
        assertEquals(HomescreenActivity.class.getName(), next.getComponent().getClassName());
        // and the home screen opens with its layout
        HomescreenActivity home = Robolectric.buildActivity(HomescreenActivity.class, next).setup().get();
        assertTrue(home.getWindow().getDecorView().findViewById(android.R.id.content) != null);
    }

    @Test
    public void aStoredSessionOpensTheDashboardButLogoutDoesNot() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE).edit().putString("username", "someone@example.com").commit();
        assertEquals(DashboardActivityNew.class.getName(), launch(new Intent()).getComponent().getClassName());
        Intent afterLogout = launch(new Intent().putExtra("fromLogout", "true"));
        assertEquals(HomescreenActivity.class.getName(), afterLogout.getComponent().getClassName());
    }

    @Test
    public void aPhotoSharedFromAnAppWhoseProviderHasNoFilePathDoesNotCrashTheLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE).edit().putString("username", "someone@example.com").commit();
        // a FileProvider answers only display name and size, no file path column
        File photo = new File(context.getFilesDir(), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        Uri uri = FileProvider.getUriForFile(context, "com.dordero.android.idriveonline.provider", photo);
        Intent next = launch(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));
        assertEquals(DashboardActivityNew.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aMultipleShareWithoutStreamsDoesNotCrashTheLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE).edit().putString("username", "someone@example.com").commit();
        Intent next = launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*"));
        assertEquals(DashboardActivityNew.class.getName(), next.getComponent().getClassName());
    }
}
