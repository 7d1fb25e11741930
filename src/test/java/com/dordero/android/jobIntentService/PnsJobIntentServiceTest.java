package com.dordero.android.jobIntentService;

import static com.dordero.android.idriveonline.util.CloudFileActionsTest.signUpNewUser;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dordero.android.idriveonline.DeviceItem;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.IDriveApplication;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.util.AppUtils;
import app.util.DeviceLinkTask;
import app.util.ResultListener;

/** A phone unlinked from the account elsewhere signs itself out and wipes its data. */
@RunWith(RobolectricTestRunner.class)
public class PnsJobIntentServiceTest {

    static void link(Application app, String device, boolean on) {
        String[] status = new String[1];
        new DeviceLinkTask(app, device, "", false, new ResultListener() {
            @Override public void onStatus(String d, String result, boolean mobile) { status[0] = result; }
            @Override public void onListLoaded(ArrayList<DeviceItem> l, String s) { }
        }, "5", on, "I").run();
        assertEquals("SUCCESS", status[0]);
    }

    @Test
    public void aRemoteUnlinkSignsThePhoneOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the phone's advertising id (Play services is not in the host)
        app.getSharedPreferences("IDrivePremissionFile", 0).edit().putString("phonestate", "adid-" + System.nanoTime()).commit();
        signUpNewUser(app);
        // what a sign-in with Sync on and this phone linked stores
        app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("syncEnabled", "YES").putString("islinked", "y").commit();
        String phone = AppUtils.getPhoneState(app);
        link(app, phone, true);
        // the account owner unlinks this phone from another device
        link(app, phone, false);

        IDriveApplication.isForeground = false;
        // the app's process starts again with Sync on: it enqueues the notices job, which the phone runs
        app.onCreate();
        waitFor(() -> !AppUtils.hasValidUsername(app));
        assertEquals(app.getString(R.string.DEVICE_UNLINKED), ShadowToast.getTextOfLatestToast());
    }
}
