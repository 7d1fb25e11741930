package com.dordero.android.idriveonline.calllogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.phone.PhoneJobSupport;

import app.calllog.CallLogBackupJobTest;
import app.calllog.CallLogUploader;

@RunWith(RobolectricTestRunner.class)
public class CallLogRestoreJobTest {

    private String user;
    private String folder;

    /** A new user whose three calls were backed up; opens the phone's "Call Logs" folder as the file list does. */
    private CallLogActivity backedUpAndOpened() throws Exception {
        signedIn();
        Application app = RuntimeEnvironment.getApplication();
        host.Phone.call("5550001", CallLog.Calls.INCOMING_TYPE, 30, 1700000000000L);
        host.Phone.call("5550002", CallLog.Calls.OUTGOING_TYPE, 30, 1700000100000L);
        host.Phone.call("5550003", CallLog.Calls.MISSED_TYPE, 30, 1700000200000L);
        backUp();
        return open();
    }

    private void signedIn() throws Exception {
        user = PhoneJobSupport.signUpAndIn(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The upload that the Backup screen queues for call logs (see CallLogBackupJobTest). */
    private void backUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneJobSupport.offMain(() -> new CallLogUploader(app).startUpload());
        Path xml = PhoneJobSupport.serverFile(user, "calllogs.xml");
        assertNotNull(PhoneJobSupport.appLog(), xml);
        folder = PhoneJobSupport.serverFolder(user, xml);
    }

    private CallLogActivity open() {
        return PhoneJobSupport.openPhoneFolder(CallLogActivity.class, "Call Logs", folder);
    }

    private static CalllogListingFragment list(CallLogActivity screen) {
        return (CalllogListingFragment) screen.getSupportFragmentManager().findFragmentById(R.id.id_callloglistfragment);
    }

    /** The screen's list once it shows count calls. */
    private static ListView rows(CallLogActivity screen, int count) throws Exception {
        ListView[] rows = new ListView[1];
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(() -> {
            CalllogListingFragment list = list(screen);
            rows[0] = list == null || list.getView() == null ? null : list.getView().findViewById(R.id.mylist);
            return rows[0] != null && rows[0].getAdapter() != null && rows[0].getAdapter().getCount() == count;
        }, 20000));
        return rows[0];
    }

    @Test
    public void theBackupShowsEachCallWithNumberTypeAndTime() throws Exception {
        ListView rows = rows(backedUpAndOpened(), 3);
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            String number = ((TextView) row.findViewById(R.id.tv_mobile_no)).getText().toString();
            String time = ((TextView) row.findViewById(R.id.tv_call_time)).getText().toString();
            int icon = shadowOf(((ImageView) row.findViewById(R.id.img_call_status)).getDrawable()).getCreatedFromResId();
            assertTrue(time, time.startsWith("2023/11/1"));
            shown.add(number + "/" + icon);
        }
        assertEquals(Set.of("5550001/" + R.drawable.callincome_icon, "5550002/" + R.drawable.calloutgong_icon,
                "5550003/" + R.drawable.misscall_filetype_icon), shown);
    }

    /** Selects every call and asks to restore; returns the dialog that asks how. */
    private static AlertDialog restoreAll(CallLogActivity screen, ListView rows) throws Exception {
        CalllogListingFragment list = list(screen);
        PhoneJobSupport.longPressFirstRow(rows);
        list.mode.getMenu().performIdentifierAction(R.id.id_menu_select_all, 0);
        list.mode.getMenu().performIdentifierAction(R.id.id_menu_restore, 0);
        assertTrue(PhoneJobSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Set<String> deviceCalls() {
        Set<String> have = new HashSet<>();
        for (Map<String, Object> r : host.Phone.rows(CallLog.Calls.CONTENT_URI)) {
            have.add(r.get(CallLog.Calls.NUMBER) + "/" + r.get(CallLog.Calls.TYPE) + "/" + r.get(CallLog.Calls.DATE));
        }
        return have;
    }

    @Test
    public void aRestoreOfTheSelectedCallsBringsThemBack() throws Exception {
        CallLogActivity screen = backedUpAndOpened();
        Application app = RuntimeEnvironment.getApplication();
        ListView rows = rows(screen, 3);
        app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);

        // the restore asks how: restore the call logs (not delete and restore)
        shadowOf(restoreAll(screen, rows)).clickOnItem(0);

        assertTrue(host.Phone.rows(CallLog.Calls.CONTENT_URI).toString(), PhoneJobSupport.waitFor(() -> host.Phone.rows(CallLog.Calls.CONTENT_URI).size() == 3, 10000));
        // the backup keeps the time to the minute
        assertEquals(Set.of("5550001/1/1699999980000", "5550002/2/1700000100000", "5550003/3/1700000160000"), deviceCalls());
    }

    @Test
    public void withoutASimNothingIsRestoredAndDeleteAndRestoreLeavesOnlyTheBackedUpCalls() throws Exception {
        CallLogActivity screen = backedUpAndOpened();
        Application app = RuntimeEnvironment.getApplication();
        ListView rows = rows(screen, 3);
        app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        host.Phone.call("5559999", CallLog.Calls.INCOMING_TYPE, 30, 1700000300000L);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(false);

        CalllogListingFragment list = list(screen);
        PhoneJobSupport.longPressFirstRow(rows);
        list.mode.getMenu().performIdentifierAction(R.id.id_menu_select_all, 0);
        list.mode.getMenu().performIdentifierAction(R.id.id_menu_restore, 0);
        String why = app.getString(R.string.NO_SIM_CARD_CALL_LOG);
        assertTrue(PhoneJobSupport.waitFor(() -> why.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
        list.mode.getMenu().performIdentifierAction(R.id.id_menu_restore, 0);
        assertTrue(PhoneJobSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertTrue(host.Phone.rows(CallLog.Calls.CONTENT_URI).toString(), PhoneJobSupport.waitFor(() -> host.Phone.rows(CallLog.Calls.CONTENT_URI).size() == 3, 10000));
        assertEquals(Set.of("5550001/1/1699999980000", "5550002/2/1700000100000", "5550003/3/1700000160000"), deviceCalls());
    }

    @Test
    public void choosingAnEarlierVersionShowsTheCallsItHeld() throws Exception {
        signedIn();
        Application app = RuntimeEnvironment.getApplication();
        host.Phone.call("5550001", CallLog.Calls.INCOMING_TYPE, 30, 1700000000000L);
        backUp();
        host.Phone.call("5550002", CallLog.Calls.OUTGOING_TYPE, 30, 1700000100000L);
        backUp();
        CallLogActivity screen = open();
        rows(screen, 2);

        list(screen).versionButton.performClick();
        ListView[] versions = new ListView[1];
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(() -> {
            VersionListingCalllogFragment dialog = (VersionListingCalllogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
            versions[0] = dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(android.R.id.list);
            return versions[0] != null && versions[0].getCount() >= 3;
        }, 15000));
        int first = PhoneJobSupport.firstVersionRow(versions[0]);
        assertTrue(String.valueOf(first), first > 0);
        versions[0].performItemClick(versions[0].getAdapter().getView(first, null, versions[0]), first, 0);

        // the list now shows the first backup: the one call it held
        ListView rows = rows(screen, 1);
        assertEquals("5550001", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_mobile_no)).getText().toString());
    }

    @Test
    public void tappingTheVersionListHeaderKeepsTheListOpen() throws Exception {
        signedIn();
        host.Phone.call("5550001", CallLog.Calls.INCOMING_TYPE, 30, 1700000000000L);
        backUp();
        CallLogActivity screen = open();
        rows(screen, 1);

        list(screen).versionButton.performClick();
        ListView[] versions = new ListView[1];
        assertTrue(PhoneJobSupport.appLog(), PhoneJobSupport.waitFor(() -> {
            VersionListingCalllogFragment dialog = (VersionListingCalllogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
            versions[0] = dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(android.R.id.list);
            return versions[0] != null && versions[0].getCount() >= 2;
        }, 15000));
        // the header row holds no version
        versions[0].performItemClick(null, 0, 0);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("dialog") != null);
    }
}
