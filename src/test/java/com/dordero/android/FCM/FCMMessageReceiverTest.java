package com.dordero.android.FCM;

import static org.junit.Assert.assertEquals;

import android.app.NotificationManager;
import android.content.Context;

import com.dordero.android.idriveonline.R;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.util.AppUtils;

/** A push that says this device was deleted from the account signs the app out and wipes it. */
@RunWith(RobolectricTestRunner.class)
public class FCMMessageReceiverTest {

    private Context app;

    @Before
    public void signedIn() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("username", "push@example.com")
                .putString("password", "Secret123!").commit();
        app.getSharedPreferences("IDrivePremissionFile", 0).edit().putString("phonestate", "adid-push").commit();
    }

    void push(String device) throws Exception {
        String body = new JSONObject().put("appname", "IDrive_Regular")
                .put("message", app.getString(R.string.device_deleted))
                .put("username", "PUSH@example.com").put("device", device).toString();
        FCMMessageReceiver receiver = Robolectric.buildService(FCMMessageReceiver.class).create().get();
        receiver.onMessageReceived(new RemoteMessage.Builder("app@push").addData("body", body).build());
    }

    @Test
    public void aDeviceDeletedPushForThisDeviceSignsOut() throws Exception {
        push(AppUtils.getPhoneState(app));
        assertEquals(false, AppUtils.hasValidUsername(app));
        assertEquals("", app.getSharedPreferences("IDrivePrefFile", 0).getString("username", ""));
    }

    @Test
    public void aPushForAnotherDeviceKeepsTheAccount() throws Exception {
        push("adid-other");
        assertEquals(true, AppUtils.hasValidUsername(app));
    }

    @Test
    public void aPushForAnotherDeviceShowsNoInvalidDeviceNotice() throws Exception {
        push("adid-other");
        assertEquals(false, app.getSharedPreferences(AppUtils.getPrefsName(app), 0).getBoolean("FCMNotification", false));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, Shadows.shadowOf(nm).getAllNotifications().size());
    }
}
