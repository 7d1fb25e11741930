package com.dordero.android.idriveonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.dordero.android.trustedDevice.TrustedDeviceActivity;

import app.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ProxySelector;


/** Trusting this device with a mailed code, which a file action on an untrusted device asks for. */
@RunWith(RobolectricTestRunner.class)
public class TrustedDeviceJobTest {

    @Before
    public void setUp() throws Exception {
        host.StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.getSharedPreferences("IDrivePremissionFile", 0).edit().putString("phonestate", "dev" + System.nanoTime()).commit();
    }

    /** The last trusted-device code the stand-in mailed to this user. */
    static String lastTrustCode(String user) throws java.io.IOException {
        String code = null;
        for (String line : java.nio.file.Files.readAllLines(AccountJobsTest.stubData().resolve("outbox.log"))) {
            if (line.contains("\t" + user + "\t") && line.contains("trusted device code ")) {
                code = line.substring(line.lastIndexOf(' ') + 1).trim();
            }
        }
        return code;
    }

    @Test
    public void aMailedCodeTrustsThisDeviceAndAWrongOneIsRefused() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final String user = AccountJobsTest.newUser();
        assertNotNull(AccountJobsTest.signUp(user));

        // What a file action on an untrusted device does (FileListFragment): send a code, then open the code screen.
        final android.app.Activity files = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        AppUtils.sendTrustedDeviceOtp(files, false, resent -> files.startActivityForResult(new Intent(files, TrustedDeviceActivity.class), 3023));
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> shadowOf(files).peekNextStartedActivityForResult() != null
                && AccountJobsTest.mailed(user, "trusted device code ")));
        Intent asked = shadowOf(files).getNextStartedActivityForResult().intent;
        final TrustedDeviceActivity trust = Robolectric.buildActivity(TrustedDeviceActivity.class, asked).setup().get();
        assertTrue(((android.widget.TextView) trust.findViewById(R.id.email_or_mobile)).getText().toString().contains(user));
        String code = lastTrustCode(user);

        // a wrong code is refused and the screen stays
        ShadowToast.reset();
        ((EditText) trust.findViewById(R.id.otp_edit_text)).setText(code.equals("000000") ? "111111" : "000000");
        trust.findViewById(R.id.verify_button).performClick();
        assertTrue(AccountJobsTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app.getString(R.string.invalid_otp_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(trust.isFinishing());

        ((EditText) trust.findViewById(R.id.otp_edit_text)).setText(code);
        trust.findViewById(R.id.verify_button).performClick();
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(trust::isFinishing));
        assertEquals(3023, shadowOf(trust).getResultCode());
        assertEquals("SUCCESS", shadowOf(trust).getResultIntent().getStringExtra("VerifyTrustedDeviceOTPTaskResponse"));
        assertTrue(app.getSharedPreferences("IDrivePrefFile", 0).getBoolean("isThisDeviceIPTrusted", false));
    }

    @Test
    public void aFirstCodeRefusedForAPasswordChangedElsewhereSaysSo() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final String user = AccountJobsTest.newUser();
        assertNotNull(AccountJobsTest.signUp(user));
        app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("password", "changed-elsewhere").commit();

        ShadowToast.reset();
        final android.app.Activity files = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        AppUtils.sendTrustedDeviceOtp(files, false, resent -> files.startActivityForResult(new Intent(files, TrustedDeviceActivity.class), 3023));
        assertTrue(AccountJobsTest.appLog(), AccountJobsTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app.getString(R.string.ERROR_PASSWORD_CHANGE), ShadowToast.getTextOfLatestToast());
        assertEquals("", app.getSharedPreferences("IDrivePrefFile", 0).getString("username", ""));
    }
}
