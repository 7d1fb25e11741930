package app.util;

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

/** The server-address lookup of app.util.HttpUtils against the stand-in server. */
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
    public void serverAddressIsAskedOfTheDataCentreAndStored() {
        SharedPreferences prefs = AppPrefs.getPreferences();
        String dataCentre = prefs.getString("evs_data_center", "");
        String server = prefs.getString("servername", "");
        prefs.edit().putString("servername", "").putString("evs_data_center", "").commit();

        // without a data centre there is no host to ask
        assertEquals("FAIL", HttpUtils.getServerAddress2(user, password, context, false));

        prefs.edit().putString("evs_data_center", dataCentre).commit();
        assertNotEquals("", dataCentre);
        assertNotEquals("FAIL", HttpUtils.getServerAddress2(user, "wrong" + password, context, false));
        assertEquals("", prefs.getString("servername", ""));

        assertEquals("SUCCESS", HttpUtils.getServerAddress2(user, password, context, false));
        assertEquals(server, prefs.getString("servername", ""));
    }

    @Test
    public void syncModeAsksTheSyncDataCentreAndStoresTheSyncServer() throws Exception {
        com.dordero.android.idriveonline.AccountJobsTest.enableSync();
        SharedPreferences prefs = AppPrefs.getPreferences();
        String syncUser = prefs.getString("idrivesync_username", "");
        String syncServer = prefs.getString("idrive_sync_server_address", "");
        String dataCentre = prefs.getString("sync_data_center", "");
        assertNotEquals("", dataCentre);
        prefs.edit().putString("idrive_sync_server_address", "").commit();

        assertEquals("SUCCESS", HttpUtils.getServerAddress2(syncUser, password, context, true));
        assertEquals(syncServer, prefs.getString("idrive_sync_server_address", ""));
    }
}
