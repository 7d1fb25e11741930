package com.dordero.android.idriveonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.util.IDriveApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
}
