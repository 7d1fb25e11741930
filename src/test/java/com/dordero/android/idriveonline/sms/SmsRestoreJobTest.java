package com.dordero.android.idriveonline.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import androidx.appcompat.app.AlertDialog;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.phone.PhoneJobSupport;

import app.backup.SmsBackupJobTest;
import app.backup.SmsUploader;
import app.util.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class SmsRestoreJobTest {

    private static final android.net.Uri SMS = android.net.Uri.parse("content://sms");
    private String folder;
    private String user;

    /** A new user whose two SMS threads were backed up; opens the phone's "SMS" folder as the file list does. */
    private MySMSActivity backedUpAndOpened() throws Exception {
        signedIn();
        Application app = RuntimeEnvironment.getApplication();
        host.Phone.sms("5551111", "hello from one", 1, 1700000000000L);
        host.Phone.sms("5551111", "reply to one", 2, 1700000060000L);
        host.Phone.sms("5552222", "hi two", 1, 1700000120000L);
        backUp();
        return open();
    }

    private void signedIn() throws Exception {
        user = PhoneJobSupport.signUpAndIn(Manifest.permission.READ_SMS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The upload that the Backup screen queues for SMS (see SmsBackupJobTest). */
    private void backUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneJobSupport.offMain(() -> new SmsUploader(app).startUpload());
        Path xml = PhoneJobSupport.serverFile(user, "sms.xml");
        assertNotNull(PhoneJobSupport.appLog(), xml);
        folder = PhoneJobSupport.serverFolder(user, xml);
    }

    private MySMSActivity open() {
        return PhoneJobSupport.openPhoneFolder(MySMSActivity.class, "SMS", folder);
    }

    private static SmsRestoreFragment list(MySMSActivity screen) {
        return (SmsRestoreFragment) screen.getSupportFragmentManager().findFragmentById(R.id.id_smslistfragment);
    }

    /** The screen's list once it shows count threads. */
    private static ListView rows(MySMSActivity screen, int count) throws Exception {
        ListView[] rows = new ListView[1];
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(() -> {
            SmsRestoreFragment list = list(screen);
            rows[0] = list == null || list.getView() == null ? null : list.getView().findViewById(R.id.mysmslist);
            return rows[0] != null && rows[0].getAdapter() != null && rows[0].getAdapter().getCount() == count;
        }, 20000));
        return rows[0];
    }

    /** The texts a view shows, a list's rows included. */
    private static String text(android.view.View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        if (v instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) v).getAdapter() != null) {
            android.widget.AdapterView<?> a = (android.widget.AdapterView<?>) v;
            for (int i = 0; i < a.getAdapter().getCount(); i++) b.append(text(a.getAdapter().getView(i, null, a)));
        } else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) b.append(text(g.getChildAt(i)));
        }
        return b.toString();
    }

    @Test
    public void theBackupShowsBothThreadsWithTheirMessages() throws Exception {
        MySMSActivity screen = backedUpAndOpened();
        ListView rows = rows(screen, 2);
        String shownRows = text(rows);
        assertTrue(shownRows, shownRows.contains("5551111") && shownRows.contains("5552222"));
        // the header counts the messages backed up, not the threads
        TextView header = list(screen).getView().findViewById(R.id.id_backup_time_sms);
        String messages = "3" + screen.getString(R.string.SMS_backedup_on);
        assertTrue(String.valueOf(header.getText()), PhoneJobSupport.waitFor(() -> header.getText().toString().startsWith(messages), 10000));

        // a tap on the thread of 5551111 opens it with both its messages
        int one = text(rows.getAdapter().getView(0, null, rows)).contains("5551111") ? 0 : 1;
        rows.performItemClick(rows.getAdapter().getView(one, null, rows), one, rows.getAdapter().getItemId(one));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(SMSThreadActivity.class.getName(), opened.getComponent().getClassName());
        SMSThreadActivity thread = Robolectric.buildActivity(SMSThreadActivity.class, opened).setup().get();
        assertTrue(text(thread.getWindow().getDecorView()), PhoneJobSupport.waitFor(() -> {
            String shown = text(thread.getWindow().getDecorView());
            return shown.contains("hello from one") && shown.contains("reply to one") && !shown.contains("hi two");
        }, 5000));
        // the messages' day heads them, not their row ids read as dates
        String day = new java.text.SimpleDateFormat("MMM,dd yyyy", java.util.Locale.ENGLISH).format(new java.util.Date(1700000000000L));
        assertTrue(text(thread.getWindow().getDecorView()), text(thread.getWindow().getDecorView()).contains(day));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h720dp")
    public void onATabletAThreadOpensBesideTheList() throws Exception {
        MySMSActivity screen = backedUpAndOpened();
        ListView rows = rows(screen, 2);
        int one = text(rows.getAdapter().getView(0, null, rows)).contains("5551111") ? 0 : 1;
        rows.performItemClick(rows.getAdapter().getView(one, null, rows), one, rows.getAdapter().getItemId(one));
        assertTrue(PhoneJobSupport.waitFor(() -> {
            androidx.fragment.app.Fragment detail = screen.getSupportFragmentManager().findFragmentById(R.id.id_smsdetailfragment);
            if (!(detail instanceof SmsThreadDetailFragment) || detail.getView() == null) return false;
            String shown = text(detail.getView());
            return shown.contains("hello from one") && shown.contains("reply to one") && !shown.contains("hi two");
        }, 5000));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    /** A phone with SMS, on a trusted device, whose messages app is another one. */
    private static void smsPhone(Application app) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.messages");
        AppPrefs.getPreferences().edit().putBoolean("isThisDeviceIPTrusted", true).commit();
    }

    /** Selects every thread and restores; answers yes to becoming the default SMS app; returns the role request. */
    private static Intent restoreAll(MySMSActivity screen, ListView rows) throws Exception {
        SmsRestoreFragment list = list(screen);
        PhoneJobSupport.longPressFirstRow(rows);
        list.actionMode.getMenu().performIdentifierAction(R.id.id_menu_select_all, 0);
        list.actionMode.getMenu().performIdentifierAction(R.id.id_menu_restore, 0);
        assertTrue(PhoneJobSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        assertTrue(PhoneJobSupport.waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivityForResult()) != null, 5000));
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, started[0].intent.getAction());
        return started[0].intent;
    }

    /** The user's answer to the role request: yes makes this app the default SMS app. */
    private static void answer(MySMSActivity screen, Intent ask, boolean yes) {
        if (yes) ShadowTelephony.ShadowSms.setDefaultSmsPackage(screen.getPackageName());
        shadowOf(screen).receiveResult(ask, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** Waits for the restore to end, when the app hands the default SMS role back; returns to whom. */
    private static String handedBackTo(Application app) throws Exception {
        Intent[] handBack = new Intent[1];
        assertTrue(PhoneJobSupport.waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(i.getAction())) handBack[0] = i;
            }
            return handBack[0] != null;
        }, 10000));
        return handBack[0].getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME);
    }

    private Set<String> deviceMessages() {
        Set<String> have = new HashSet<>();
        for (Map<String, Object> r : host.Phone.rows(SMS)) have.add(r.get("address") + ":" + r.get("body") + ":" + r.get("type"));
        return have;
    }

    @Test
    public void aRestoreAsTheDefaultSmsAppBringsTheMessagesBackAndHandsTheRoleBack() throws Exception {
        MySMSActivity screen = backedUpAndOpened();
        Application app = RuntimeEnvironment.getApplication();
        ListView rows = rows(screen, 2);
        app.getContentResolver().delete(SMS, null, null);
        smsPhone(app);

        answer(screen, restoreAll(screen, rows), true);

        assertEquals("com.example.messages", handedBackTo(app));
        assertEquals(Set.of("5551111:hello from one:1", "5551111:reply to one:2", "5552222:hi two:1"), deviceMessages());
    }

    @Test
    public void withoutTheRoleNothingIsRestoredAndWithItOnlyMissingMessagesAreAdded() throws Exception {
        MySMSActivity screen = backedUpAndOpened();
        Application app = RuntimeEnvironment.getApplication();
        ListView rows = rows(screen, 2);
        app.getContentResolver().delete(SMS, "body = ?", new String[] {"hi two"});
        smsPhone(app);

        answer(screen, restoreAll(screen, rows), false);
        String why = app.getString(R.string.MESG_MAKE_IDRIVE_DEFAULT_TO_RESTORESMS);
        assertTrue(ShadowToast.getTextOfLatestToast(), PhoneJobSupport.waitFor(() -> why.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(2, host.Phone.rows(SMS).size());

        answer(screen, restoreAll(screen, rows), true);
        handedBackTo(app);
        // the messages still on the phone are not added twice
        assertEquals(3, host.Phone.rows(SMS).size());
        assertEquals(Set.of("5551111:hello from one:1", "5551111:reply to one:2", "5552222:hi two:1"), deviceMessages());
    }

    @Test
    public void choosingAnEarlierVersionShowsTheThreadsItHeld() throws Exception {
        signedIn();
        Application app = RuntimeEnvironment.getApplication();
        host.Phone.sms("5551111", "hello from one", 1, 1700000000000L);
        backUp();
        host.Phone.sms("5552222", "hi two", 1, 1700000120000L);
        backUp();
        MySMSActivity screen = open();
        rows(screen, 2);

        list(screen).getView().findViewById(R.id.id_version).performClick();
        ListView[] versions = new ListView[1];
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(() -> {
            SmsVersionFragment dialog = (SmsVersionFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
            versions[0] = dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(android.R.id.list);
            return versions[0] != null && versions[0].getCount() >= 3;
        }, 15000));
        int first = PhoneJobSupport.firstVersionRow(versions[0]);
        assertTrue(text(versions[0]), first > 0);
        versions[0].performItemClick(versions[0].getAdapter().getView(first, null, versions[0]), first, 0);

        // the list now shows the first backup: the one thread it held
        ListView rows = rows(screen, 1);
        String shown = text(rows);
        assertTrue(shown, shown.contains("5551111") && !shown.contains("5552222"));
    }
}
