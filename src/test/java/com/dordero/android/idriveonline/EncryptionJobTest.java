package com.dordero.android.idriveonline;

import static com.dordero.android.idriveonline.AccountJobsTest.appLog;
import static com.dordero.android.idriveonline.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dordero.android.android10.DedupDeviceListActivity;
import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.util.ClearableEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Properties;

/** The encryption choice after sign-up, and the private key entered again at sign-in. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionJobTest {

    @Before
    public void setUp() throws Exception {
        host.StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.getSharedPreferences("IDrivePremissionFile", 0).edit().putString("phonestate", "dev" + System.nanoTime()).commit();
    }

    /** The account as the stand-in server keeps it. */
    static Properties account(String user) throws Exception {
        Properties p = new Properties();
        try (java.io.Reader r = java.nio.file.Files.newBufferedReader(AccountJobsTest.stubData().resolve("users")
                .resolve(java.net.URLEncoder.encode(user.toLowerCase(), "UTF-8")).resolve("account.properties"))) {
            p.load(r);
        }
        return p;
    }

    static String next(final Activity from) throws InterruptedException {
        assertTrue("toast: " + ShadowToast.getTextOfLatestToast() + "\n" + appLog(), waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void defaultEncryptionConfiguresTheAccountAndOpensBackupSetup() throws Exception {
        String user = AccountJobsTest.newUser();
        Intent choose = AccountJobsTest.signUp(user);
        ChooseEncryption screen = Robolectric.buildActivity(ChooseEncryption.class, choose).setup().get();
        screen.findViewById(R.id.id_default_enc_button).performClick();
        assertEquals(BackupallActivtiy_New.class.getName(), next(screen));
        assertEquals("DEFAULT", account(user).getProperty("enctype"));
    }

    @Test
    public void aPrivateKeySetAfterSignUpIsAskedForAtSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String user = AccountJobsTest.newUser();
        Intent choose = AccountJobsTest.signUp(user);
        ChooseEncryption screen = Robolectric.buildActivity(ChooseEncryption.class, choose).setup().get();
        screen.findViewById(R.id.id_priv_enc_button).performClick();
        Intent set = shadowOf(screen).getNextStartedActivity();
        SetPrivateEncryption keyScreen = Robolectric.buildActivity(SetPrivateEncryption.class, set).setup().get();
        ((ClearableEditText) keyScreen.findViewById(R.id.enter_priv_key)).editText.setText("my-key-123");
        ((ClearableEditText) keyScreen.findViewById(R.id.confirm_priv_key)).editText.setText("my-key-124");
        keyScreen.findViewById(R.id.set_priv_enc_button).performClick();
        assertEquals(app.getString(R.string.ENCRYPTION_KEY_DONOT_MATCh), ShadowToast.getTextOfLatestToast());
        ((ClearableEditText) keyScreen.findViewById(R.id.confirm_priv_key)).editText.setText("my-key-123");
        keyScreen.findViewById(R.id.set_priv_enc_button).performClick();
        assertEquals(BackupallActivtiy_New.class.getName(), next(keyScreen));
        assertEquals("PRIVATE", account(user).getProperty("enctype"));

        app.getSharedPreferences("IDrivePrefFile", 0).edit().clear().commit();
        while (shadowOf(keyScreen).getNextStartedActivityForResult() != null) {
            // screens the earlier steps opened
        }
        HomescreenActivity home = AccountJobsTest.signIn(user, AccountJobsTest.PASSWORD);
        assertTrue(appLog(), waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null));
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ValidateEncryptionKey.class.getName(), ask.intent.getComponent().getClassName());
        final ValidateEncryptionKey validate = Robolectric.buildActivity(ValidateEncryptionKey.class, ask.intent).setup().get();
        ShadowToast.reset();
        ((ClearableEditText) validate.findViewById(R.id.confirm_priv_key)).editText.setText("not-my-key");
        validate.findViewById(R.id.priv_enc_button).performClick();
        assertTrue(appLog(), waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app.getString(R.string.ERROR_INVALID_ENCRYPTION_KEY), ShadowToast.getTextOfLatestToast());
        assertTrue(!validate.isFinishing());
        ((ClearableEditText) validate.findViewById(R.id.confirm_priv_key)).editText.setText("my-key-123");
        validate.findViewById(R.id.priv_enc_button).performClick();
        assertTrue(appLog(), waitFor(validate::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(validate).getResultCode());
        shadowOf(home).receiveResult(ask.intent, shadowOf(validate).getResultCode(), shadowOf(validate).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        String opened = next(home);
        assertTrue(opened, opened.equals(DedupDeviceListActivity.class.getName()) || opened.equals(DashboardActivityNew.class.getName()));
    }
}
