package com.dordero.android.idriveonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dordero.android.idriveonline.util.IDriveApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The passcode screen opened from settings: set, change and turn off the passcode on the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeJobTest {

    private Context app;
    private SharedPreferences prefs;

    @Before
    public void signedIn() {
        app = RuntimeEnvironment.getApplication();
        IDriveActivity.checkLock = false;
        IDriveApplication.isForeground = false;
        prefs = app.getSharedPreferences("IDrivePrefFile", 0);
        prefs.edit().putString("username", "lock@example.com").commit();
        app.getSharedPreferences("IDrivePremissionFile", 0).edit().putString("phonestate", "38400000-8cf0-11bd-b23e-10b96e40000d").commit();
    }

    /** Taps the passcode screen's row; returns the lock screen it opened. */
    static Intent tapRow(String key) {
        PasscodeScreenActivity screen = Robolectric.buildActivity(PasscodeScreenActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Types the digits on the lock screen's keys, with the pause the screen takes after the fourth. */
    static void type(LockActivity lock, String digits) {
        int[] keys = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9};
        for (char c : digits.toCharArray()) {
            lock.findViewById(keys[c - '0']).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    static LockActivity lockScreen(Intent intent) {
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    @Test
    public void turningThePasscodeOnAsksForItTwiceAndKeepsIt() {
        Intent open = tapRow("turn_on");
        assertEquals(LockActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("turn_on", open.getStringExtra("category"));
        LockActivity lock = lockScreen(open);
        type(lock, "1234");
        assertFalse(lock.isFinishing());
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals(app.getString(R.string.PASSCODE_SET_SUCCESS), ShadowToast.getTextOfLatestToast());
        assertEquals("y", prefs.getString("passcode", ""));
        assertEquals("1234", prefs.getString("passcode_key", ""));
        // the same row now turns it off
        assertEquals("turn_off", tapRow("turn_on").getStringExtra("category"));
    }

    @Test
    public void aWrongPasscodeIsRefusedAndTheRightOneChangesOrTurnsItOff() {
        prefs.edit().putString("passcode", "y").putString("passcode_key", "1234").commit();

        LockActivity lock = lockScreen(new Intent(app, LockActivity.class));
        type(lock, "9999");
        assertFalse(lock.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.OLD_PASSCODE_MISMATCH)));
        type(lock, "1234");
        assertTrue(lock.isFinishing());

        Intent change = tapRow("change_passcode");
        assertEquals("change_passcode", change.getStringExtra("category"));
        lock = lockScreen(change);
        type(lock, "1234");
        type(lock, "5678");
        type(lock, "5678");
        assertTrue(lock.isFinishing());
        assertEquals("5678", prefs.getString("passcode_key", ""));

        lock = lockScreen(tapRow("turn_on"));
        type(lock, "1234");
        assertFalse(lock.isFinishing());
        assertEquals("y", prefs.getString("passcode", ""));
        type(lock, "5678");
        assertTrue(lock.isFinishing());
        assertEquals("n", prefs.getString("passcode", ""));
        assertEquals("", prefs.getString("passcode_key", "?"));
    }

    @Test
    public void aDigitTakenBackWhileChangingThePasscodeIsNotKept() {
        prefs.edit().putString("passcode", "y").putString("passcode_key", "1234").commit();
        LockActivity lock = lockScreen(tapRow("change_passcode"));
        lock.findViewById(R.id.key9).performClick();
        lock.findViewById(R.id.key_back).performClick();
        type(lock, "1234");
        type(lock, "5678");
        type(lock, "5678");
        assertTrue(lock.isFinishing());
        assertEquals("5678", prefs.getString("passcode_key", ""));
    }

    @Test
    public void theRequirePasscodeRowOpensTheTimeoutChoice() {
        tapRow("require_passcode");
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(app.getString(R.string.AFTER_1_MINUTE), dialog.getListView().getAdapter().getItem(1).toString());
    }
}
