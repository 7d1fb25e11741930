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

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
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

    /** Lets the phone run (the host's tick: its clock, the app's messages and background work) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            host.Background.tick();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Whether the app's background tasks have ended: a test waits for it, so that none runs on into the next test's app. */
    public static boolean backgroundIdle() {
        return idle(android.os.AsyncTask.THREAD_POOL_EXECUTOR) && idle(com.dordero.android.idriveonline.util.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static boolean idle(Executor pool) {
        return ((ThreadPoolExecutor) pool).getActiveCount() == 0 && ((ThreadPoolExecutor) pool).getQueue().isEmpty();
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

    /**
     * The phone still shows its Wi-Fi, but its connection reaches nothing: every socket the app opens goes through a
     * proxy that is not there. Gives back the selector to restore (ProxySelector.setDefault) once the phone is back.
     */
    public static ProxySelector unreachable() {
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress proxy, IOException e) {
            }
        });
        return direct;
    }

    public static String newUser() {
        return "u" + System.nanoTime() + "@example.com";
    }

    /** A new user signs up on the phone with the host's steps, through to the default encryption. */
    public static void signUpWithSteps(host.StartApp phone, String user) throws Exception {
        for (String step : new String[] {"click btn_signup", "type signup_email " + user, "type signup_password " + PASSWORD,
                "type signup_confirm_password " + PASSWORD, "click btn_create_account", "click id_default_enc_button"}) {
            phone.step(step);
        }
        // the backup screen it ends on selects its categories once the phone has answered its permission request
        for (int i = 0; i < 20 && !(phone.top() instanceof BackupallActivtiy_New && ((BackupallActivtiy_New) phone.top()).adapter.selection != null
                && ((BackupallActivtiy_New) phone.top()).adapter.selection.getSelectedCount() > 0); i++) phone.step("wait 1");
    }

    /** Signs the given new user up through the app on a phone whose state (its device id) the app may read. */
    public static Application signUpOnThisPhone(String user) throws Exception {
        host.StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.getSharedPreferences("IDrivePremissionFile", 0).edit().putString("phonestate", "dev" + System.nanoTime()).commit();
        assertNotNull(appLog(), signUp(user));
        return app;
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

    /** The encryption choice a new account makes on the screen its sign-up opens: default encryption. */
    public static void chooseDefaultEncryption(Intent choose) throws InterruptedException {
        ChooseEncryption screen = Robolectric.buildActivity(ChooseEncryption.class, choose).setup().get();
        screen.findViewById(R.id.id_default_enc_button).performClick();
        assertTrue(appLog(), waitFor(screen::isFinishing));
        // its device lookup thread (getDeviceIDForDuplicateCheck) reads the phone's id: let it end first
        assertTrue(waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith("com.dordero.android.workmanager.UtilityWorkManager$"))));
        // the screen is gone with its progress dialog and the next screen it started
        shadowOf(screen).clearNextStartedActivities();
        org.robolectric.shadows.ShadowDialog.reset();
        org.robolectric.shadows.ShadowAlertDialog.reset();
    }

    /** Turns Sync on for the signed-in account, as the dashboard's "Enable sync" does (SyncConfigurationTask). */
    public static void enableSync() throws InterruptedException {
        new com.dordero.android.idriveonline.util.SyncConfigurationTask(RuntimeEnvironment.getApplication())
                .executeOnExecutor(app.util.BackgroundTask.THREAD_POOL_EXECUTOR);
        assertTrue(appLog(), waitFor(() -> "YES".equals(app.util.AppPrefs.getPrefs().getString("syncEnabled", ""))));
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
        chooseDefaultEncryption(signUp(user));
        RuntimeEnvironment.getApplication().getSharedPreferences("IDrivePrefFile", 0).edit().clear().commit();
        final HomescreenActivity home = signIn(user, PASSWORD);
        assertTrue("toast: " + ShadowToast.getTextOfLatestToast() + "\n" + appLog(),
                waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        String next = shadowOf(home).getNextStartedActivity().getComponent().getClassName();
        assertTrue(next, next.equals(DedupDeviceListActivity.class.getName()) || next.equals(DashboardActivityNew.class.getName()));
    }

    @Test
    public void anAccountThatLeftTheEncryptionChoiceIsAskedForItAtSignIn() throws Exception {
        String user = newUser();
        signUp(user);
        RuntimeEnvironment.getApplication().getSharedPreferences("IDrivePrefFile", 0).edit().clear().commit();
        final HomescreenActivity home = signIn(user, PASSWORD);
        assertTrue(appLog(), waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        assertEquals(ChooseEncryption.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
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

    /** The running stand-in server's data folder. */
    static java.nio.file.Path stubData() {
        return java.nio.file.Paths.get("target/stubserver/data");
    }

    /** The last code the stand-in mailed to this user. */
    static String lastCode(String user) throws java.io.IOException {
        String code = null;
        for (String line : java.nio.file.Files.readAllLines(stubData().resolve("outbox.log"))) {
            if (line.contains("\t" + user + "\t") && line.contains("sign-in code ")) {
                code = line.substring(line.lastIndexOf(' ') + 1).trim();
            }
        }
        return code;
    }


    static boolean mailed(String user, String what) {
        try {
            for (String line : java.nio.file.Files.readAllLines(stubData().resolve("outbox.log"))) {
                if (line.contains("\t" + user + "\t") && line.contains(what)) {
                    return true;
                }
            }
        } catch (java.io.IOException e) {
            // no mail yet
        }
        return false;
    }




    @Test
    public void forgotPasswordMailsAResetAndLeadsBackToSignIn() throws Exception {
        final String user = newUser();
        signUp(user);
        final String sent = RuntimeEnvironment.getApplication().getString(R.string.forget_password_text);
        final ForgotPassword screen = Robolectric.buildActivity(ForgotPassword.class, new Intent()).setup().get();
        ((ClearableEditText) screen.findViewById(R.id.id_getpassword)).editText.setText(user);
        screen.findViewById(R.id.id_getpassword_button).performClick();
        // the progress dialog is an alert dialog too: wait for the one that says the mail went out
        assertTrue("toast: " + ShadowToast.getTextOfLatestToast() + "\n" + appLog(), waitFor(() -> mailed(user, "password reset")
                && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && sent.contentEquals(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HomescreenActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void singleSignOnSignsInThroughTheAccountsSignInPage() throws Exception {
        String user = newUser();
        signUp(user);
        java.nio.file.Files.write(stubData().resolve("users").resolve(java.net.URLEncoder.encode(user.toLowerCase(), "UTF-8")).resolve("account.properties"),
                "sso=yes\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        RuntimeEnvironment.getApplication().getSharedPreferences("IDrivePrefFile", 0).edit().clear().commit();
        final SSOSignin screen = Robolectric.buildActivity(SSOSignin.class, new Intent()).setup().get();
        ((EditText) screen.findViewById(R.id.sso_email)).setText(user);
        screen.findViewById(R.id.btn_sso_signin).performClick();
        assertTrue("toast: " + ShadowToast.getTextOfLatestToast() + "\n" + appLog(), waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SSOValidatingActiivty.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("URL"), next.getStringExtra("URL").endsWith("?token=" + EncryptionJobTest.account(user).getProperty("ssotoken")));

        // the page signs the account in; the sign-in screen then opens it, with the password the reply hands over
        SSOValidatingActiivty page = Robolectric.buildActivity(SSOValidatingActiivty.class, next).setup().get();
        assertTrue(appLog(), waitFor(page::isFinishing));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, shadowOf(page).getResultCode(), null);
        assertTrue(appLog(), waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null));
        assertEquals(ChooseEncryption.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PASSWORD, RuntimeEnvironment.getApplication().getSharedPreferences("IDrivePrefFile", 0).getString("password", ""));
    }

    /** Turns on two-step sign-in with e-mailed codes for the account, as the service's web settings would. */
    static void turnOnTwoStep(String user) throws java.io.IOException {
        java.nio.file.Path account = stubData().resolve("users").resolve(java.net.URLEncoder.encode(user.toLowerCase(), "UTF-8")).resolve("account.properties");
        java.nio.file.Files.write(account, "twostep=1\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
    }

    @Test
    public void signInWithATwoStepCodeOpensTheAccountAndAWrongCodeIsRefused() throws Exception {
        final String user = newUser();
        chooseDefaultEncryption(signUp(user));
        turnOnTwoStep(user);
        RuntimeEnvironment.getApplication().getSharedPreferences("IDrivePrefFile", 0).edit().clear().commit();
        final HomescreenActivity home = signIn(user, PASSWORD);
        assertTrue("toast: " + ShadowToast.getTextOfLatestToast() + "\n" + appLog(), waitFor(() -> mailed(user, "sign-in code ")
                && home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof app.filebrowser.TwoStepVerificationFragment));
        android.view.View codeScreen = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView();
        String code = lastCode(user);

        ShadowToast.reset();
        ((EditText) codeScreen.findViewById(R.id.otp_edit_text)).setText(code.equals("000000") ? "111111" : "000000");
        codeScreen.findViewById(R.id.verify_button).performClick();
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("INVALID OTP", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).peekNextStartedActivity());

        ((EditText) codeScreen.findViewById(R.id.otp_edit_text)).setText(code);
        codeScreen.findViewById(R.id.verify_button).performClick();
        assertTrue("toast: " + ShadowToast.getTextOfLatestToast() + "\n" + appLog(),
                waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        String next = shadowOf(home).getNextStartedActivity().getComponent().getClassName();
        assertTrue(next, next.equals(DedupDeviceListActivity.class.getName()) || next.equals(DashboardActivityNew.class.getName()));
        // the code's sign-in names the same phone as the sign-up did: one device
        try (java.util.stream.Stream<java.nio.file.Path> devices = java.nio.file.Files.list(stubData().resolve("users")
                .resolve(java.net.URLEncoder.encode(user.toLowerCase(), "UTF-8")).resolve("devices"))) {
            assertEquals(1, devices.count());
        }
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
    public void accountInfoShowsTheQuotaAndChangesThePassword() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String user = newUser();
        signUp(user);
        app.getSharedPreferences("IDrivePrefFile", 0).edit().remove("totalquota").remove("usedquota").commit();
        HomescreenActivity host = Robolectric.buildActivity(HomescreenActivity.class, new Intent()).setup().get();
        AccountSettingsDialog info = new AccountSettingsDialog();
        info.show(host.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        final android.widget.TextView quota = info.requireView().findViewById(R.id.id_usedquota_val);
        final String loading = app.getString(R.string.MESG_LOADING);
        assertTrue(appLog(), waitFor(() -> !quota.getText().toString().equals(loading)));
        assertTrue(quota.getText().toString(), quota.getText().toString().endsWith(app.getString(R.string.of) + "10.0 GB"));

        info.requireView().findViewById(R.id.id_row_changepwd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View form = ((ChangePasswordDialog) host.getSupportFragmentManager().findFragmentByTag("dialog")).requireView();
        ((ClearableEditText) form.findViewById(R.id.oldpassword)).editText.setText(PASSWORD);
        ((ClearableEditText) form.findViewById(R.id.newpassword)).editText.setText(PASSWORD);
        ((ClearableEditText) form.findViewById(R.id.confirmnewpassword)).editText.setText(PASSWORD);
        form.findViewById(R.id.id_but_ok).performClick();
        assertEquals(app.getString(R.string.ERROR_CURRENT_PASSWORD_MATCH), ShadowToast.getTextOfLatestToast());

        ((ClearableEditText) form.findViewById(R.id.newpassword)).editText.setText("newsecret45");
        ((ClearableEditText) form.findViewById(R.id.confirmnewpassword)).editText.setText("newsecret45");
        form.findViewById(R.id.id_but_ok).performClick();
        final String changed = app.getString(R.string.SUCCESS_PASS_CHANGED);
        assertTrue(appLog(), waitFor(() -> changed.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("newsecret45", EncryptionJobTest.account(user).getProperty("password"));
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
