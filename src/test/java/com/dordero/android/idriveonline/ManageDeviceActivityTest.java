package com.dordero.android.idriveonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import app.login.SignupTask;
import app.util.AppUtils;
import app.util.DeviceLinkTask;
import app.util.ResultListener;

/** Linked devices: the list from the stand-in server, and unlinking one of them from its row. */
@RunWith(RobolectricTestRunner.class)
public class ManageDeviceActivityTest {

    private Application app;
    private String user;

    @Before
    public void signUp() throws Exception {
        host.StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        user = "u" + System.nanoTime() + "@example.com";
        // the phone's advertising id (Play services is not in the host)
        app.getSharedPreferences("IDrivePremissionFile", 0).edit().putString("phonestate", "adid-" + System.nanoTime()).commit();
        SignupTask signup = new SignupTask(app, "", "", AppUtils.getPhoneState(app), user, "Secret123!", "", "");
        signup.loadInBackground();
        assertEquals("SUCCESS", signup.getResult());
        // the password that the app's sign-in stores
        app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("password", "Secret123!").commit();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another phone links itself to the account, as the app does with sync on. */
    void linkOtherDevice(String id) {
        String[] status = new String[1];
        new DeviceLinkTask(app, id, "", false, new ResultListener() {
            @Override public void onStatus(String device, String result, boolean mobile) { status[0] = result; }
            @Override public void onListLoaded(java.util.ArrayList<DeviceItem> l, String s) { }
        }, "5", true, "I").run();
        assertEquals("SUCCESS", status[0]);
    }

    String links() throws Exception {
        Path p = Paths.get("target/stubserver/data/users", URLEncoder.encode(user.toLowerCase(), "UTF-8"), "links.properties");
        return Files.exists(p) ? new String(Files.readAllBytes(p), "UTF-8") : "";
    }

    static int rowOf(ListView list, String deviceId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((DeviceItem) list.getAdapter().getItem(i)).getDeviceId().equals(deviceId)) return i;
        return -1;
    }

    @Test
    public void listsTheLinkedDevicesAndUnlinksOne() throws Exception {
        linkOtherDevice("phone-two");
        linkOtherDevice("tablet-three");

        ManageDeviceActivity screen = Robolectric.buildActivity(ManageDeviceActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.mydevicelist);
        waitFor(() -> list.getAdapter() != null && rowOf(list, "phone-two") >= 0 && rowOf(list, "tablet-three") >= 0);
        assertTrue(rowOf(list, "tablet-three") >= 0);

        int row = rowOf(list, "phone-two");
        android.view.View rowView = list.getAdapter().getView(row, null, list);
        assertEquals(android.os.Build.MODEL, ((TextView) rowView.findViewById(R.id.editHeader1)).getText().toString());
        rowView.findViewById(R.id.id_unlink).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.contentnew)).getText().toString().contains(android.os.Build.MODEL));
        confirm.findViewById(R.id.okbutton).performClick();

        waitFor(() -> rowOf(list, "phone-two") < 0 && list.getVisibility() == android.view.View.VISIBLE);
        assertEquals(-1, rowOf(list, "phone-two"));
        assertTrue(rowOf(list, "tablet-three") >= 0);
        assertEquals(app.getString(R.string.selected_device_unlinked), ShadowToast.getTextOfLatestToast());
        assertFalse(links().contains("phone-two"));
        assertTrue(links().contains("tablet-three"));
    }

    @Test
    public void aFailedListKeepsTheScreenEmptyAndSaysWhy() throws Exception {
        app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("password", "wrong").commit();
        ManageDeviceActivity screen = Robolectric.buildActivity(ManageDeviceActivity.class).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        ListView list = screen.findViewById(R.id.mydevicelist);
        assertTrue(list.getAdapter() == null);
        assertEquals("", ((TextView) screen.findViewById(R.id.empty)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast() != null);
    }
}
