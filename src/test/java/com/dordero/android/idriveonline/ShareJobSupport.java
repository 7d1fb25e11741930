package com.dordero.android.idriveonline;

import static app.util.DownloadJobTest.appLog;
import static app.util.DownloadJobTest.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.RuntimeEnvironment;

import app.login.SignupTask;

/** Sharing tests' setup: files in a user's cloud on the stand-in server. */
public final class ShareJobSupport {
    private ShareJobSupport() {
    }

    /** Puts a file in the user's cloud (password secret123) through the stand-in's plain upload call. */
    public static void upload(String user, String folder, String name, byte[] bytes) throws Exception {
        String q = "uid=" + URLEncoder.encode(user, "UTF-8") + "&pwd=secret123&p=" + URLEncoder.encode(folder, "UTF-8")
                + "&file_name=" + URLEncoder.encode(name, "UTF-8");
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://evs.local.example/evs/postFile?" + q).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(bytes);
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            assertTrue(b.toString("UTF-8"), b.toString("UTF-8").contains("SUCCESS"));
        }
    }

    /** Signs a given address up through the app's SignupTask, which stores the account's prefs. */
    public static void signUp(String user) throws Exception {
        SignupTask signup = new SignupTask(RuntimeEnvironment.getApplication(), "", "", "dev1", user, "secret123", "", "");
        offMain(signup::loadInBackground);
        assertEquals(appLog(), "SUCCESS", signup.getResult());
        RuntimeEnvironment.getApplication().getSharedPreferences("IDrivePrefFile", 0).edit().putString("password", "secret123").commit();
    }
}
