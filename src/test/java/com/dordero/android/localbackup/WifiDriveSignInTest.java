package com.dordero.android.localbackup;

import static com.dordero.android.idriveonline.phone.PhoneJobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;

import app.localbackup.LocalBackupHomeActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.ClearableEditText;

import host.StandInDrive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import prefs.AppPrefs;

/** Finding the Wi-Fi drive from the local backup screen and signing in to it. */
@RunWith(RobolectricTestRunner.class)
public class WifiDriveSignInTest {

    /** Opens the drive listing from the local backup screen's restore entry, as the menu row does. */
    static WifiDriveListingActivity openDriveFromHome() {
        LocalBackupHomeActivity home = Robolectric.buildActivity(LocalBackupHomeActivity.class).setup().get();
        home.findViewById(R.id.rl_local_access_restore).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WifiDriveListingActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(WifiDriveListingActivity.class, next).setup().get();
    }

    /**
     * Types the drive's user and password into a new sign-in dialog and presses OK (a new one: its fields are empty).
     */
    static void signIn(WifiDriveListingActivity drive, String password) throws Exception {
        assertTrue(waitFor(() -> drive.passwordDialog != null && drive.passwordDialog.isShowing()
                && drive.usernameField.getText().length() == 0, 60000));
        AlertDialog dialog = drive.passwordDialog;
        ((ClearableEditText) dialog.findViewById(R.id.wifideviceusername)).getText().append("admin");
        ((ClearableEditText) dialog.findViewById(R.id.wifidevicepassword)).getText().append(password);
        dialog.findViewById(R.id.id_but_ok).performClick();
    }

    /** Whether every dialog the screens showed has closed. */
    static boolean noDialogShowing() {
        return org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing);
    }

    @Before
    public void setUp() throws Exception {
        StandInDrive.start(); // the phone is on the drive's Wi-Fi (host.Phone)
    }

    @Test
    public void theDriveIsFoundAndSignedInToWithItsPassword() throws Exception {
        WifiDriveListingActivity drive = openDriveFromHome();
        assertEquals("10.10.10.254", drive.deviceIp);
        // no password kept yet: the sign-in dialog asks for it
        signIn(drive, StandInDrive.PASSWORD);
        // the listing loads and its "Loading…" closes
        assertTrue(waitFor(() -> drive.rootPath.length() > 0 && drive.items != null && noDialogShowing(), 60000));
        assertEquals(StandInDrive.PASSWORD, AppPrefs.get().getString("wifidevice_password", ""));
        assertTrue(drive.rootPath.startsWith("smb://10.10.10.254/drive/"));
    }

    @Test
    public void aWrongPasswordIsRefusedAndItsPasswordSignsInWhenAskedAgain() throws Exception {
        WifiDriveListingActivity drive = openDriveFromHome();
        signIn(drive, "wrong");
        AlertDialog typedInto = drive.passwordDialog;
        String refused = drive.getString(R.string.authentication_to) + "10.10.10.254" + drive.getString(R.string.isfailed);
        assertTrue(waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()) && drive.passwordDialog != typedInto
                && drive.passwordDialog.isShowing(), 60000));
        assertFalse(AppPrefs.get().contains("wifidevice_password"));
        assertEquals("", drive.rootPath);
        // asked again, its password signs in
        signIn(drive, StandInDrive.PASSWORD);
        assertTrue(waitFor(() -> drive.rootPath.length() > 0 && drive.items != null, 60000));
    }

    @Test
    public void theDriveListingLeavesTheVolumeKeysToThePhone() {
        WifiDriveListingActivity drive = openDriveFromHome();
        assertFalse(drive.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void theLocalBackupScreenLeavesTheVolumeKeysToThePhone() {
        LocalBackupHomeActivity home = Robolectric.buildActivity(LocalBackupHomeActivity.class).setup().get();
        assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(home.isFinishing());
    }
}
