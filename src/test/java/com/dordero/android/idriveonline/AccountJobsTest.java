package com.dordero.android.idriveonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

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

import java.util.function.BooleanSupplier;

/** The account jobs from their screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    public static final String PASSWORD = "secret123";

    @Before
    public void setUp() throws Exception {
        host.StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The device's id, which a phone with Play services gives as its advertising id.
        app.getSharedPreferences("IDrivePremissionFile", 0).edit().putString("phonestate", "dev" + System.nanoTime()).commit();
    }

    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The app's own log (AppLogger), shown when a step fails. */
    public static String appLog() {
        try {
            java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "Applogger/idrive_log.txt");
            StringBuilder text = new StringBuilder();
            for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
                if (line.contains(" UTC : ") && !line.contains("sslTrustallCertificate") && !line.contains("KeyStore")) {
                    text.append(line.length() > 300 ? line.substring(0, 300) : line).append('\n');
                }
            }
            return text.length() > 6000 ? text.substring(text.length() - 6000) : text.toString();
        } catch (java.io.IOException e) {
            return "";
        }
    }

    public static String newUser() {
        return "u" + System.nanoTime() + "@example.com";
    }

    /** Signs up through the Signup screen; returns the screen it started. */
    public static Intent signUp(String email) throws InterruptedException {
        Signup signup = Robolectric.buildActivity(Signup.class, new Intent()).setup().get();
        ((EditText) signup.findViewById(R.id.signup_email)).setText(email);
        ((EditText) signup.findViewById(R.id.signup_password)).setText(PASSWORD);
        ((EditText) signup.findViewById(R.id.signup_confirm_password)).setText(PASSWORD);
        signup.findViewById(R.id.btn_create_account).performClick();
        final Activity a = signup;
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
        return shadowOf(signup).getNextStartedActivity();
    }

    static HomescreenActivity signIn(String user, String password) {
        HomescreenActivity home = Robolectric.buildActivity(HomescreenActivity.class, new Intent()).setup().get();
        ((ClearableEditText) home.findViewById(R.id.username)).editText.setText(user);
        ((ClearableEditText) home.findViewById(R.id.password)).editText.setText(password);
        home.findViewById(R.id.btn_signin).performClick();
        return home;
    }

    @Test
    public void signUpLeadsToTheEncryptionChoice() throws Exception {
        Intent next = signUp(newUser());
        assertNotNull("toast: " + ShadowToast.getTextOfLatestToast() + "\n" + appLog(), next);
        assertEquals(ChooseEncryption.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signInWithTheRightPasswordOpensTheDeviceChoiceOrDashboard() throws Exception {
        String user = newUser();
        signUp(user);
        RuntimeEnvironment.getApplication().getSharedPreferences("IDrivePrefFile", 0).edit().clear().commit();
        final HomescreenActivity home = signIn(user, PASSWORD);
        assertTrue("toast: " + ShadowToast.getTextOfLatestToast() + "\n" + appLog(),
                waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        String next = shadowOf(home).getNextStartedActivity().getComponent().getClassName();
        assertTrue(next, next.equals(DedupDeviceListActivity.class.getName()) || next.equals(DashboardActivityNew.class.getName()));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        String user = newUser();
        signUp(user);
        RuntimeEnvironment.getApplication().getSharedPreferences("IDrivePrefFile", 0).edit().clear().commit();
        ShadowToast.reset();
        final HomescreenActivity home = signIn(user, "wrong-password");
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("invalid username or password", ShadowToast.getTextOfLatestToast().toLowerCase());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreCaughtBeforeAnyRequest() {
        Application app = RuntimeEnvironment.getApplication();
        signIn("", PASSWORD);
        assertEquals(app.getString(R.string.ERROR_EMPTY_USERNAME), ShadowToast.getTextOfLatestToast());
        signIn("someone@example.com", "");
        assertEquals(app.getString(R.string.ERROR_EMPTY_PASSWORD), ShadowToast.getTextOfLatestToast());
    }

    /** The last code the stand-in mailed to this user. */
    static String lastCode(String user) throws java.io.IOException {
        String code = null;
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("target/stubserver/data/outbox.log"))) {
            if (line.contains("\t" + user + "\t") && line.contains("sign-in code ")) {
                code = line.substring(line.lastIndexOf(' ') + 1).trim();
            }
        }
        return code;
    }


    static boolean mailed(String user, String what) {
        try {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("target/stubserver/data/outbox.log"))) {
                if (line.contains("\t" + user + "\t") && line.contains(what)) {
                    return true;
                }
            }
        } catch (java.io.IOException e) {
            // no mail yet
        }
        return false;
    }




    /** Opens the account dialog (as the contact, calendar and call-log screens do) over a plain app screen. */
    static android.widget.TextView showAccountInfo() throws InterruptedException {
        HomescreenActivity host = Robolectric.buildActivity(HomescreenActivity.class, new Intent()).setup().get();
        AccountSettingsDialog dialog = new AccountSettingsDialog();
        dialog.show(host.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return (android.widget.TextView) dialog.requireView().findViewById(R.id.id_usedquota_val);
    }


    @Test
    public void aPasswordChangedElsewhereSignsOutFromAccountInfo() throws Exception {
        String user = newUser();
        signUp(user);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("IDrivePrefFile", 0).edit().putString("password", "changed-elsewhere").commit();
        ShadowToast.reset();
        showAccountInfo();
        assertTrue(appLog(), waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app.getString(R.string.ERROR_PASSWORD_CHANGE), ShadowToast.getTextOfLatestToast());
        assertEquals("", app.getSharedPreferences("IDrivePrefFile", 0).getString("username", ""));
    }

    @Test
    public void appleSignInWithAMailAddressOpensTheAccount() throws Exception {
        final HomescreenActivity home = Robolectric.buildActivity(HomescreenActivity.class, new Intent()).setup().get();
        home.findViewById(R.id.btn_apple_signin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((ClearableEditText) dialog.findViewById(R.id.id_communication_email_address)).editText.setText(newUser());
        dialog.findViewById(android.R.id.button1).performClick();
        assertTrue("toast: " + ShadowToast.getTextOfLatestToast() + "\n" + appLog(),
                waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        String next = shadowOf(home).getNextStartedActivity().getComponent().getClassName();
        assertTrue(next, next.equals(DedupDeviceListActivity.class.getName()) || next.equals(DashboardActivityNew.class.getName())
                || next.equals(ChooseEncryption.class.getName()));
    }

    static String taskState(ChooseEncryption screen) {
        try {
            java.lang.reflect.Field f = ChooseEncryption.class.getDeclaredField("enctask");
            f.setAccessible(true);
            Object task = f.get(screen);
            if (task == null) {
                return "none";
            }
            java.lang.reflect.Field r = task.getClass().getDeclaredField("strResult");
            r.setAccessible(true);
            StringBuilder where = new StringBuilder();
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                if (java.util.Arrays.toString(e.getValue()).contains("ChooseEncryption")) {
                    for (int i = 0; i < Math.min(12, e.getValue().length); i++) {
                        where.append("\n  ").append(e.getValue()[i]);
                    }
                }
            }
            return ((com.dordero.android.idriveonline.util.AsyncTask<?, ?, ?>) task).getStatus() + " result=" + r.get(task) + where;
        } catch (Exception e) {
            return e.toString();
        }
    }
}
