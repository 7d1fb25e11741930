package com.dordero.android.idriveonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.settings.SettingsActivity;
import com.dordero.android.idriveonline.util.IDriveApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;

/** The passcode lock: LockActivity opens over the screen when the app comes back to the front. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeLockTest {

    private Context app;

    @Before
    public void signedIn() {
        app = RuntimeEnvironment.getApplication();
        // a phone always has its shared storage (Environment.isExternalStorageManager reads it)
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated/0");
        IDriveActivity.checkLock = false;
        IDriveActivity.isBackPressed = false;
        IDriveApplication.isForeground = false;
        IDriveApplication.isDebugMode = false;
        // what a sign-in stores: the user and the phone's id
        app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("username", "lock@example.com").commit();
        app.getSharedPreferences("IDrivePremissionFile", 0).edit().putString("phonestate", "38400000-8cf0-11bd-b23e-10b96e40000d").commit();
    }

    void setPasscode(boolean on) {
        app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("passcode", on ? "y" : "").commit();
    }

    /** Home button, then back to the app: returns the screen the app opened on coming back. */
    static Intent leaveAndComeBack(ActivityController<DashboardActivityNew> screen) {
        shadowOf(screen.get()).clearNextStartedActivities();
        screen.pause().windowFocusChanged(false).stop();
        screen.restart().resume().windowFocusChanged(true);
        return shadowOf(screen.get()).getNextStartedActivity();
    }

    @Test
    public void comingBackWithThePasscodeSetOpensTheLock() {
        setPasscode(true);
        ActivityController<DashboardActivityNew> screen = Robolectric.buildActivity(DashboardActivityNew.class).setup();
        Intent lock = leaveAndComeBack(screen);
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        // and the lock screen opens with its layout
        Robolectric.buildActivity(LockActivity.class, lock).setup();
    }

    @Test
    public void noPasscodeOrAMoveInsideTheAppDoesNotLock() {
        setPasscode(false);
        ActivityController<DashboardActivityNew> screen = Robolectric.buildActivity(DashboardActivityNew.class).setup();
        assertNull(leaveAndComeBack(screen));

        setPasscode(true);
        ActivityController<DashboardActivityNew> other = Robolectric.buildActivity(DashboardActivityNew.class).setup();
        // a screen of the app opened over it, then closed again
        other.get().startActivity(new Intent(app, ManageDeviceActivity.class));
        shadowOf(other.get()).clearNextStartedActivities();
        other.pause().windowFocusChanged(false).stop();
        other.restart().resume().windowFocusChanged(true);
        assertNull(shadowOf(other.get()).getNextStartedActivity());
    }

    /**
     * The screens as the platform moves them: the screen left pauses, and loses its window's focus after the
     * screen shown has resumed, before it stops; Home pauses the top screen, takes its focus and stops it.
     * (The app reads "left the app" off these focus changes: IDriveActivity.onWindowFocusChanged/onStop.)
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    private Activity top() {
        return screens.peek().get();
    }

    private void open(Intent intent) throws Exception {
        ActivityController<? extends Activity> left = screens.peek();
        if (left != null) left.pause();
        screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        if (left != null) left.windowFocusChanged(false).stop();
        screens.peek().windowFocusChanged(true);
        settle();
    }

    /** Opens what the top screen started, and closes it when it finished. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(top()).getNextStartedActivity();
        if (next != null) {
            open(next);
        } else if (screens.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> left = screens.pop().pause();
            screens.peek().restart().resume();
            left.windowFocusChanged(false).stop().destroy();
            screens.peek().windowFocusChanged(true);
            settle();
        }
    }

    private void homeAndBack() throws Exception {
        screens.peek().pause().windowFocusChanged(false).stop();
        screens.peek().restart().resume().windowFocusChanged(true);
        settle();
    }

    private void tap(String key) throws Exception {
        ListView list = (ListView) top().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private void backKey() throws Exception {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    private void type(String digits) throws Exception {
        PasscodeJobTest.type((LockActivity) top(), digits);
        settle();
    }

    @Test
    public void aPasscodeSetInSettingsLocksOnReturnUntilTurnedOff() throws Exception {
        open(new Intent(app, SettingsActivity.class));
        tap("passcode");
        tap("turn_on");
        type("1234");
        type("1234");
        backKey();
        assertEquals(SettingsActivity.class, top().getClass());

        homeAndBack();
        assertEquals(LockActivity.class, top().getClass());
        type("9999");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.OLD_PASSCODE_MISMATCH)));
        assertEquals(LockActivity.class, top().getClass());
        type("1234");
        assertEquals(SettingsActivity.class, top().getClass());

        tap("passcode");
        tap("turn_on");
        type("1234");
        backKey();
        homeAndBack();
        assertEquals(SettingsActivity.class, top().getClass());
    }
}
