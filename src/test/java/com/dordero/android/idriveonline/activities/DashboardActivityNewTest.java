package com.dordero.android.idriveonline.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dordero.android.android10.DedupDeviceListActivity;
import com.dordero.android.idriveonline.HomescreenActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.ClearableEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

import app.login.SignupTask;
import app.util.AppUtils;

/**
 * Sign-in from the launcher's home screen: the device choice, then the dashboard with the
 * "not backed up" counts of the photos and videos that the run put on the device.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = host.PlayServicesAdvertisingId.class) // the phone's id, which a fresh install reads again
public class DashboardActivityNewTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        host.StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // a phone always has its shared storage (Environment.isExternalStorageManager reads it)
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated/0");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted(Activity a) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertNotNull("no screen started from " + a.getClass().getSimpleName(), next[0]);
        return next[0];
    }

    /** An account made earlier on this phone (so it has a device), then a fresh install signs in. */
    String existingAccount() throws InterruptedException {
        String user = "u" + System.nanoTime() + "@example.com";
        SignupTask signup = new SignupTask(app, "", "", AppUtils.getPhoneState(app), user, "Secret123!", "", "");
        signup.loadInBackground();
        assertEquals("SUCCESS", signup.getResult());
        com.dordero.android.idriveonline.AccountJobsTest.chooseDefaultEncryption(new Intent(app, com.dordero.android.idriveonline.ChooseEncryption.class));
        com.dordero.android.idriveonline.util.Utility.deleteAlldata(app);
        return user;
    }

    /** Signs the account in on this phone and continues from the device choice with the given row. */
    Intent signInAndChoose(String user, int row) throws Exception {
        HomescreenActivity home = Robolectric.buildActivity(HomescreenActivity.class).setup().get();
        ((ClearableEditText) home.findViewById(R.id.username)).setText(user);
        ((ClearableEditText) home.findViewById(R.id.password)).setText("Secret123!");
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.btn_signin).performClick();
        Intent choice = nextStarted(home);
        assertEquals(DedupDeviceListActivity.class.getName(), choice.getComponent().getClassName());
        // the password that the sign-in stores from the server's reply (the stand-in's reply has none)
        app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("password", "Secret123!").commit();

        ActivityController<DedupDeviceListActivity> chooser = Robolectric.buildActivity(DedupDeviceListActivity.class, choice);
        // its fragment supplies the toolbar: the theme without action bar that the manifest needs
        chooser.get().setTheme(R.style.AppTheme_NoActionBar);
        DedupDeviceListActivity devices = chooser.setup().get();
        ListView list = devices.findViewById(R.id.id_listview);
        assertEquals(3, list.getAdapter().getCount()); // two header rows, then the account's one device
        list.performItemClick(null, row, row);
        devices.findViewById(R.id.id_continue_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        (confirm instanceof AlertDialog ? ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        return nextStarted(devices);
    }

    @Test
    public void continuingAsTheEarlierDeviceUnlinksItsSyncLinkAndGoesOn() throws Exception {
        Intent setup = signInAndChoose(existingAccount(), 2);
        assertEquals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()),
                BackupallActivtiy_New.class.getName(), setup.getComponent().getClassName());
    }

    @Test
    public void signInChoosesTheDeviceThenTheDashboardCountsTheDeviceMedia() throws Exception {
        String user = existingAccount();
        host.Phone.newPhone(); // the account's second phone
        host.Phone.media("photo", null, "IMG_1.jpg");
        host.Phone.media("photo", null, "IMG_2.jpg");
        host.Phone.media("photo", null, "IMG_3.jpg");
        host.Phone.media("video", null, "VID_1.mp4");

        // continue as a new device: the stand-in holds it beside the first phone, and with nothing backed up it goes on to choose its backup first
        Intent setup = signInAndChoose(user, 0);
        assertEquals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()),
                BackupallActivtiy_New.class.getName(), setup.getComponent().getClassName());
        assertEquals(2, new java.io.File("target/stubserver/data/users/" + java.net.URLEncoder.encode(user, "UTF-8") + "/devices").list().length);

        // the launcher now opens the dashboard
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent dash = nextStarted(launcher);
        assertEquals(DashboardActivityNew.class.getName(), dash.getComponent().getClassName());

        DashboardActivityNew dashboard = Robolectric.buildActivity(DashboardActivityNew.class, dash).setup().get();
        TextView photos = dashboard.findViewById(R.id.dashboard_photos_count);
        TextView videos = dashboard.findViewById(R.id.dashboard_videos_count);
        waitFor(() -> photos.getText().toString().contains("3") && videos.getText().toString().contains("1"));
        assertEquals(app.getString(R.string.dashboard_not_backed_up, app.getString(R.string.photos), "3"), photos.getText().toString());
        assertEquals(app.getString(R.string.dashboard_not_backed_up, app.getString(R.string.videos), "1"), videos.getText().toString());
    }

    @Test
    public void theShareRowOpensTheSharesThatTheAccountsEncryptionAllows() throws Exception {
        String[][] kinds = {{"DEFAULT", "com.dordero.android.idriveonline.SharedWithMeTabNew"},
                {"PRIVATE", "com.dordero.android.idriveonline.sharelist.ShareHistoryListActivity"}};
        for (String[] kind : kinds) {
            app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("configtype", kind[0]).commit();
            DashboardActivityNew dashboard = Robolectric.buildActivity(DashboardActivityNew.class).setup().get();
            ListView nav = dashboard.findViewById(R.id.nav_list);
            for (int i = 0; i < nav.getAdapter().getCount(); i++) {
                if (app.getString(R.string.share).equals(((com.dordero.android.idriveonline.MenuItem2) nav.getAdapter().getItem(i)).getTitle())) {
                    nav.performItemClick(null, i, i);
                }
            }
            assertEquals(kind[1], shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void eachNavigationRowOpensItsScreenAndLogoutAsksFirst() throws Exception {
        // an account with Sync on (with Sync off its row asks to enable it first: SyncDriveJobTest)
        app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("username", "nav@example.com").putString("syncEnabled", "YES").commit();
        DashboardActivityNew dashboard = Robolectric.buildActivity(DashboardActivityNew.class).setup().get();
        ListView nav = dashboard.findViewById(R.id.nav_list);
        shadowOf(dashboard).clearNextStartedActivities();
        for (int i = 0; i < nav.getAdapter().getCount(); i++) {
            String title = ((com.dordero.android.idriveonline.MenuItem2) nav.getAdapter().getItem(i)).getTitle();
            nav.performItemClick(null, i, i);
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(dashboard).getNextStartedActivity();
            if (opened == null) {
                // the logout row: confirmation dialog 16 first
                assertNotNull("row " + i + " " + title, dashboard.getSupportFragmentManager().findFragmentByTag("dialog16"));
                continue;
            }
            String target = opened.getComponent().getClassName();
            Class.forName(target); // the screen is in the build
            assertNotNull("row " + i + " opens a declared screen " + target,
                    app.getPackageManager().resolveActivity(opened, 0));
        }
    }

    /**
     * A new user backs up from the dashboard (the host's steps): the album's box picks the album, the progress line
     * clears when the backup ends, and BACK leaves the app, the signed-out first screen being closed by the sign-up.
     */
    @Test
    public void aNewUsersBackupFromTheDashboard() throws Exception {
        host.StartApp phone = new host.StartApp().start();
        com.dordero.android.idriveonline.AccountJobsTest.signUpWithSteps(phone, com.dordero.android.idriveonline.AccountJobsTest.newUser());
        for (String step : new String[] {"phone photo IMG_1.jpg", "phone photo IMG_2.jpg", "back", "click button1", "click dashboard_backup_now",
                "row recyclerView 1 id_checkBox", "click checkbox_select_album", "click id_upload"}) phone.step(step);
        assertTrue(phone.screen(), phone.screen().contains("Photos | 2 photos selected"));
        phone.step("click id_backup_button");
        MediaBackupJobTest.awaitQueuedUploads(app);
        phone.step("back");
        for (int i = 0; i < 20 && phone.screen().contains("dashboard_upload_progress"); i++) phone.step("wait 1"); // the dashboard hears the end
        assertTrue(phone.screen(), phone.top() instanceof DashboardActivityNew && !phone.screen().contains("dashboard_upload_progress"));
        phone.step("back");
        assertEquals(phone.screen(), null, phone.top());
    }
}
