package com.dordero.android.idriveonline.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dordero.android.idriveonline.AccountJobsTest;
import com.dordero.android.idriveonline.activities.LauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign out from the settings screen: local data goes and the first screen comes back. */
@RunWith(RobolectricTestRunner.class)
public class SignOutJobTest {

    @Before
    public void setUp() throws Exception {
        host.StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.getSharedPreferences("IDrivePremissionFile", 0).edit().putString("phonestate", "dev" + System.nanoTime()).commit();
    }

    @Test
    public void signOutWipesTheSessionAndOpensTheFirstScreen() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        String user = AccountJobsTest.newUser();
        assertNotNull(AccountJobsTest.signUp(user));
        assertEquals(user, app.getSharedPreferences("IDrivePrefFile", 0).getString("username", ""));
        shadowOf(app).clearNextStartedActivities();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && "logout".equals(((Preference) item).getKey())) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        list.performItemClick(null, position, adapter.getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("true", next.getStringExtra("fromLogout"));
        assertEquals("", app.getSharedPreferences("IDrivePrefFile", 0).getString("username", ""));
    }
}
