/*
 * Asks the server over an HTTPS POST whether this device's current IP address is trusted, and
 * caches the answer in shared preferences. doInBackground hands off to
 * makeCheckIPIsTrustedOrNotAPICall, which reads the stored credentials and has
 * OpenHttpConnectionForCheckIPIsTrustedOrNotAPICall encrypt them and open the connection. It then
 * reads the whole reply and parses it as JSON. A SUCCESS reply stores isThisDeviceIPTrusted and
 * deviceTrustedIPAddress. An ERROR reply stores the address but clears the flag only when
 * is_trusted is absent or "false". onPostExecute does nothing with the returned string, so the
 * preference writes are the lasting effect.
 */
package com.dordero.android.trustedDevice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ssl.NativeLib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import app.security.AesCipher;
import app.security.EncryptionException;

import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;

/**
 * Class for calling check IP trusted or not API
 */
public class CheckIPIsTrustedOrNotTask extends AsyncTask<Void, String, String> {
    /**
     * Supplies the application context, the resources, the logger, the phone state value and the
     * SSL socket factory.
     */
    private Context mContext;

    public CheckIPIsTrustedOrNotTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        String result;
        result = makeCheckIPIsTrustedOrNotAPICall();
        return result;
    }

    private String makeCheckIPIsTrustedOrNotAPICall() {
        // Every branch below overwrites the initial "SUCCESS". message stays null until the JSON
        // is parsed, so an exception before that returns null, and an exception after it returns
        // the parsed message.
        String result = "SUCCESS", message = null;
        InputStream is = null;
        // Stays "" when an ERROR reply has no is_trusted key, and the ERROR branch treats that as
        // untrusted.
        String isTrusted = "";
        String ip = "";
        String username, password, encPassword;
        SharedPreferences preferences = AppPrefs.getPreferences();
        username = preferences.getString("username", "");
        password = preferences.getString("password", "");
        encPassword = preferences.getString("encpassword", "");
        // Only a non-empty stored encpassword goes through AppUtils.encryptPassword; an empty one
        // is passed on as "".
        if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
            encPassword = AppUtils.encryptPassword(mContext.getApplicationContext(), encPassword);
        }
        ByteArrayOutputStream buffer = null;
        try {
            is = OpenHttpConnectionForCheckIPIsTrustedOrNotAPICall("https://app.example/service/login/trusted/check/ip", username, password, encPassword);
            // A null stream means the connection or encryption step failed and was already logged
            // in the helper, so this method returns null.
            if (is != null) {
                buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[8192];
                // read returns -1 at end of stream. Reading in 8 KB chunks until then collects the
                // full body, already decompressed if the helper wrapped it in GZIPInputStream.
                while ((nRead = is.read(data)) >= 0) {
                    buffer.write(data, 0, nRead);
                }
                byte[] responseData = buffer.toByteArray();
                String responseString = new String(responseData);
                // A blank body yields a fixed user-facing text instead of failing in the JSON
                // parser.
                if (responseString.trim().equals("")) {
                    result = "There was a some problem. Please try after some time";
                } else {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // If "message" is missing, getString throws JSONException. The generic catch
                    // then returns null, because message is still unset.
                    message = jsonObject.getString("message");

                    if (message.equals("SUCCESS")) {
                        result = message;
                        JSONObject desc = jsonObject.getJSONObject("desc");
                        ip = desc.getString("ip");
                        isTrusted = desc.getString("is_trusted");
                        SharedPreferences sharedPref = AppPrefs.getPreferences();
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Only the exact lowercase text "true" marks the IP trusted; "TRUE" or any
                        // other value stores false.
                        if (isTrusted.equals("true")) {
                            editor.putBoolean("isThisDeviceIPTrusted", true);
                        } else {
                            editor.putBoolean("isThisDeviceIPTrusted", false);
                        }
                        editor.putString("deviceTrustedIPAddress", ip);
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background.
                        editor.apply();
                    } else if (message.equals("ERROR")) {
                        result = message;
                        JSONObject desc = jsonObject.getJSONObject("desc");
                        // An ERROR reply may omit both keys. A missing ip stores "" as
                        // deviceTrustedIPAddress.
                        if (desc.has("ip")) {
                            ip = desc.getString("ip");
                        }
                        if (desc.has("is_trusted")) {
                            isTrusted = desc.getString("is_trusted");
                        }
                        SharedPreferences sharedPref = AppPrefs.getPreferences();
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // When is_trusted is "true" or some other non-false text, the stored flag
                        // keeps its earlier value, while the address is still overwritten.
                        if (isTrusted.isEmpty() || isTrusted.equals("false")) {
                            editor.putBoolean("isThisDeviceIPTrusted", false);
                        }
                        editor.putString("deviceTrustedIPAddress", ip);
                        editor.apply();
                    } else {
                        result = message;
                    }
                }
            } else {
                result = null;
            }

        } catch (IOException e) {
            AppLogger.appendLog(mContext, "Exception in CheckIPIsTrustedOrNotTask 2 -> " + AppUtils.stackTraceToString(e));
            // On failure the last parsed server message is returned
            result = message;
        } catch (Exception e) {
            AppLogger.appendLog(mContext, "Exception in CheckIPIsTrustedOrNotTask 3 -> " + AppUtils.stackTraceToString(e));
            result = message;
        } finally {
            // Both streams are closed whether or not parsing succeeded. A failure while closing is
            // only printed.
            try {
                if (is != null)
                    is.close();
                if (buffer != null)
                    buffer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return result;
    }

    /**
     * The result is not used here.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    private InputStream OpenHttpConnectionForCheckIPIsTrustedOrNotAPICall(String strURL, String username, String password, String encPassword
    ) {
        InputStream inputStream = null;
        URL url;
        // Passed as the third argument to each encrypt call below.
        String imeiNumber = AppUtils.getPhoneState(mContext);

        try {
            AesCipher aes = new AesCipher();
            // Each credential is encrypted with the key from NativeLib. It is then Base64-encoded,
            // and trim removes the trailing newline that Base64.DEFAULT adds.
            byte[] encUsername = aes.encrypt(NativeLib.getSecretKeyFromJNI().getBytes(), username.getBytes(), imeiNumber.getBytes());
            byte[] encPass = aes.encrypt(NativeLib.getSecretKeyFromJNI().getBytes(), password.getBytes(), imeiNumber.getBytes());

            TrustedDeviceCredential trustedDeviceCredential = new TrustedDeviceCredential();
            trustedDeviceCredential.setUsername(Base64.encodeToString(encUsername, Base64.DEFAULT).trim());
            trustedDeviceCredential.setPassword(Base64.encodeToString(encPass, Base64.DEFAULT).trim());
            String jsonString = new Gson().toJson(trustedDeviceCredential);

            url = new URL(strURL);
            HttpsURLConnection httpConn;
            DataOutputStream request;

            httpConn = (HttpsURLConnection) url.openConnection();
            try {
                // Key store and certificate errors become an IOException with a localized text, so
                // the outer catch logs them and the method returns null.
                httpConn.setSSLSocketFactory(AppUtils.getSSLSocketFactory(mContext));
            } catch (CertificateException | KeyStoreException | KeyManagementException
                    | NoSuchAlgorithmException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            }
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestProperty("User-Agent", "CloudBackup-Android(" + AppUtils.getVersionName(mContext) + ")");
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            try {
                // getInputStream throws IOException for HTTP error status codes. In that case the
                // error stream is closed, the connection dropped, and the exception rethrown to
                // the outer catch, so an error status returns a null stream.
                request = new DataOutputStream(httpConn.getOutputStream());
                request.writeBytes(jsonString);
                request.flush();
                request.close();
                inputStream = httpConn.getInputStream();
            } catch (IOException e) {
                InputStream errorStream = httpConn.getErrorStream();
                if (errorStream != null) {
                    try {
                        errorStream.close();
                    } catch (IOException ignored) {
                    }
                }
                httpConn.disconnect();
                throw e;
            }
            // A gzip-encoded body is wrapped so the caller reads plain bytes.
            String encoding = httpConn.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
        } catch (IOException | EncryptionException e) {
            AppLogger.appendLog(mContext, "Exception in CheckIPIsTrustedOrNotTask 1 -> " + AppUtils.stackTraceToString(e));

        }
        // Null after any logged failure.
        return inputStream;

    }
}
