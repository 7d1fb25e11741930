package com.dordero.android.idriveonline.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.login.LoginTask;
import app.login.SignupTask;

/**
 * The older HttpUtils' server-address lookup against the stand-in server; its reply goes through
 * this package's XMLParser.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    private Context context;
    private String user;
    private final String password = "Secret#123";

    @Before
    public void setUp() throws Exception {
        host.StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        user = "u" + System.nanoTime() + "@example.com";
        SignupTask signup = new SignupTask(context, "Ann", "Lee", "dev1", user, password, "", "captcha");
        LoginTask login = new LoginTask(context, user, password, "captcha");
        Thread t = new Thread(() -> {
            signup.loadInBackground();
            login.loadInBackground();
        });
        t.start();
        t.join(20000);
    }

    @Test
    public void serverAddressIsStoredForTheAccountOrTheSyncAccount() throws Exception {
        com.dordero.android.idriveonline.AccountJobsTest.enableSync();
        SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String server = prefs.getString("servername", "");
        String syncServer = prefs.getString("idrive_sync_server_address", "");
        prefs.edit().putString("servername", "").putString("idrive_sync_server_address", "").commit();

        assertNotEquals("SUCCESS", HttpUtils.getServerAddress(user, "wrong" + password, context, false));
        assertEquals("", prefs.getString("servername", ""));

        assertEquals("SUCCESS", HttpUtils.getServerAddress(user, password, context, false));
        assertEquals(server, prefs.getString("servername", ""));
        assertEquals("", prefs.getString("idrive_sync_server_address", ""));

        String syncUser = prefs.getString("idrivesync_username", "");
        assertEquals("SUCCESS", HttpUtils.getServerAddress(syncUser, password, context, true));
        assertEquals(syncServer, prefs.getString("idrive_sync_server_address", ""));
    }
}
