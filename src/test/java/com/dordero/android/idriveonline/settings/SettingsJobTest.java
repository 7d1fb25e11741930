package com.dordero.android.idriveonline.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dordero.android.idriveonline.AccountJobsTest;
import com.dordero.android.idriveonline.ExportActivity;
import com.dordero.android.idriveonline.FreeSpaceDetailsActivity;
import com.dordero.android.idriveonline.ManageDeviceActivity;
import com.dordero.android.idriveonline.MyHelpActivity;
import com.dordero.android.idriveonline.PasscodeScreenActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ReferFriends;
import com.dordero.android.idriveonline.backupreport.BackupReportMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ProxySelector;

/** The settings screen of a new user: its rows open what the code says, and a choice is kept after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    private Application app;

    @Before
    public void signedUp() throws Exception {
        app = AccountJobsTest.signUpOnThisPhone(AccountJobsTest.newUser());
        shadowOf(app).clearNextStartedActivities();
    }

    /** The screen's quota lookup ends in its own test: one left running showed its error in the next test's sign-up. */
    @After
    public void backgroundDone() throws Exception {
        AccountJobsTest.waitFor(AccountJobsTest::backgroundIdle);
    }

    static SettingsActivity open() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    static Preference row(SettingsActivity settings, String key) {
        ListAdapter adapter = ((ListView) settings.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return (Preference) item;
            }
        }
        return null;
    }

    /** Taps the row with this key; returns the screen it started, if any. */
    static Intent click(SettingsActivity settings, String key) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(settings).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void aDateFormatChosenIsKeptAfterARestart() {
        SettingsActivity settings = open();
        click(settings, "dateformat");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        shadowOf(dialog).clickOnItem(1);
        assertEquals(app.getString(R.string.date_first), row(settings, "dateformat").getSummary().toString());

        SettingsActivity again = open();
        assertEquals(app.getString(R.string.date_first), row(again, "dateformat").getSummary().toString());
    }

    @Test
    public void theRowsOpenTheirScreens() throws Exception {
        // device management is a row of accounts with Sync on
        AccountJobsTest.enableSync();
        SettingsActivity settings = open();
        assertEquals(MyHelpActivity.class.getName(), click(settings, "help").getComponent().getClassName());
        assertEquals(BackupReportMainActivity.class.getName(), click(settings, "activityreport").getComponent().getClassName());
        assertEquals(ManageDeviceActivity.class.getName(), click(settings, "managedevice").getComponent().getClassName());
        assertEquals(PasscodeScreenActivity.class.getName(), click(settings, "passcode").getComponent().getClassName());
        Intent freeSpace = click(settings, "freespace");
        assertEquals(FreeSpaceDetailsActivity.class.getName(), freeSpace.getComponent().getClassName());
        Robolectric.buildActivity(FreeSpaceDetailsActivity.class, freeSpace).setup();
        assertEquals(ReferFriends.class.getName(), click(settings, "referfriends").getComponent().getClassName());
        Intent report = click(settings, "reportproblem");
        assertEquals(ExportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("yes", report.getStringExtra("mail"));
        Intent rate = click(settings, "rateus");
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
    }

    @Test
    public void followingOnTwitterWithoutAConnectionSaysSo() throws Exception {
        app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("user_token", "t").putString("user_secret", "s").commit();
        FreeSpaceDetailsActivity freeSpace = Robolectric.buildActivity(FreeSpaceDetailsActivity.class).setup().get();
        assertTrue(AccountJobsTest.waitFor(AccountJobsTest::backgroundIdle));
        ProxySelector direct = AccountJobsTest.unreachable();
        try {
            ShadowToast.reset();
            ListView rows = freeSpace.findViewById(R.id.list_freeSpace);
            rows.performItemClick(null, 1, rows.getAdapter().getItemId(1));
            assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
            assertEquals(app.getString(R.string.NO_INTERNET_CONNECTION), ShadowToast.getTextOfLatestToast());
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    @Test
    public void helpListsTheStandInsQuestionsAndClosesItsLoadingDialog() throws Exception {
        MyHelpActivity help = Robolectric.buildActivity(MyHelpActivity.class, click(open(), "help")).setup().get();
        ListView questions = help.findViewById(R.id.listView);
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> questions.getAdapter().getCount() == 5));
        assertEquals(false, org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cellularDataTurnedOnOrOffIsKept() {
        String prefs = com.dordero.android.idriveonline.util.Utility.getPreferenceNameWithUsername(app);
        SettingsActivity settings = open();
        boolean was = ((CheckBoxPreference) row(settings, "cellular_data")).isChecked();
        click(settings, "cellular_data");
        assertEquals(was ? "wifi" : "wifi+data", app.getSharedPreferences(prefs, 0).getString("UploadMethod", ""));
        SettingsActivity again = open();
        assertEquals(!was, ((CheckBoxPreference) row(again, "cellular_data")).isChecked());
    }
}
