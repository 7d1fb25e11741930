/*
 * Runs a background task that asks the account's server to replace this device's unique id, stores
 * the id the server returns, and then, unless started from the reset-id settings path, links the
 * device on a separate thread. doInBackground calls the update routine. That routine reads
 * credentials from the "IDrivePrefFile" preferences, posts form parameters over HTTPS through the
 * open-connection helper, and parses the JSON reply. The resulting message, new id and device name
 * are kept in fields and handed to the callback in onPostExecute. LinkDevice does its network work
 * only when the stored sync flag ends with "YES", and marks the account linked on success. Both
 * network paths report failures as returned message strings, not as exceptions to the caller.
 */
package com.dordero.android.android10;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type arguments declare string parameters, no progress values and no result value, so the
 * outcome travels to onPostExecute through the fields below instead.
 */
public class UpdateUniqueIdWithAdIdForDedupAccountsTask extends AsyncTask<String, Void, Void> {
    private Context mContext;
    /**
     * Sent unchanged to the server as the device_id form parameter.
     */
    private String deviceIDByServer;
    /**
     * Sent as old_unique_id so the server can tell which id is being replaced.
     */
    private String oldUniqueID;
    private UpdateUniqueIDInterface updateUniqueIDInterface = null;
    /**
     * Holds the server's message field or a localized error text; it stays empty until
     * doInBackground has run and is read in onPostExecute.
     */
    private String strResult = "";
    /**
     * Filled from the uniqueId of the reply's contents entries; it stays empty when the call fails
     * or the reply has no contents.
     */
    private String updateUniqueID = "";
    /**
     * Sent as nick_name and passed back to the callback unchanged.
     */
    private String deviceName = "";
    /**
     * Chooses between a random nine-digit id and Utility.getDeviceID, and also decides whether
     * linking follows a successful update.
     */
    private boolean isFromResetIDSettings = false;

    public UpdateUniqueIdWithAdIdForDedupAccountsTask(Context context, String deviceIDByServer, String oldUniqueID, UpdateUniqueIDInterface mUpdateUniqueIDInterface, String deviceName, boolean isFromSettings) {
        this.mContext = context;
        this.deviceIDByServer = deviceIDByServer;
        this.oldUniqueID = oldUniqueID;
        this.updateUniqueIDInterface = mUpdateUniqueIDInterface;
        this.deviceName = deviceName;
        this.isFromResetIDSettings = isFromSettings;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The varargs are not read; everything the request needs comes from constructor fields and
     * stored preferences.
     */
    protected Void doInBackground(String... params) {
        strResult = makeServerCalToUpdateUniqueIdWithAdIdForDedupAccounts();
        return null;
    }

    /**
     * Builds the target from the stored server name, reads the whole response into memory, and
     * returns "SUCCESS" or an error text; on success it also persists the new id and nickname and
     * may start linking.
     */
    private String makeServerCalToUpdateUniqueIdWithAdIdForDedupAccounts() {
        String strReturn = "";
        SharedPreferences mySharedPreferencesIDrivePrefFile;
        SharedPreferences.Editor EditorPrefFile;
        String accountEmail, accountPassword, serverName, encPassword, pvtKey, targetURL;
        mySharedPreferencesIDrivePrefFile = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        EditorPrefFile = mySharedPreferencesIDrivePrefFile.edit();
        accountEmail = mySharedPreferencesIDrivePrefFile.getString("username", "");
        accountPassword = mySharedPreferencesIDrivePrefFile.getString("password", "");
        serverName = mySharedPreferencesIDrivePrefFile.getString("servername", "");
        encPassword = mySharedPreferencesIDrivePrefFile.getString("encpassword", "");
        // pvtKey falls back to the stored value, which is only decrypted when non-empty; an empty
        // key later means no pvtkey parameter is sent.
        pvtKey = encPassword;
        if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
            pvtKey = Utility.getDecryptedPvtKey(mContext.getApplicationContext(), encPassword);
        }
        targetURL = "https://" + serverName + "/sc/evs/updateUid";
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        try {
            inputStream = openHttpConnectionForToUpdateUniqueIdWithAdIdForDedupAccounts(targetURL, accountEmail, accountPassword, pvtKey, isFromResetIDSettings);
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // Reads until read returns -1 at end of stream; a zero-length read keeps the loop
            // going.
            while ((len = inputStream.read(buffer)) >= 0) {
                baos.write(buffer, 0, len);
            }
            byte[] byteArray = baos.toByteArray();
            String response = new String(byteArray, "UTF-8");
            // A blank or whitespace-only body is reported as no response, without trying to parse
            // JSON.
            if (response.trim().equals("")) {
                strReturn = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
            } else {
                JSONObject json = new JSONObject(response);
                // getString throws when "message" is absent, which lands in the generic catch and
                // yields ERROR_EXCEPTION.
                strReturn = json.getString("message");
                if (strReturn.equalsIgnoreCase("SUCCESS")) {
                    if (json.has("contents")) {
                        JSONArray jArray = json.getJSONArray("contents");
                        // Each entry overwrites the stored id and nickname, so with several
                        // entries the last one wins; a missing desc or status key also throws and
                        // fails the whole call.
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jobj = jArray.getJSONObject(i);
                            jobj.getString("desc");
                            jobj.getString("status");
                            String nick_name = jobj.getString("nick_name");
                            updateUniqueID = jobj.getString("uniqueId"); // used to update new deviceId
                            // The new id goes to a separate preferences file under "phonestate",
                            // while the nickname goes to the main account file.
                            SharedPreferences myPref = mContext.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = myPref.edit();
                            editor.putString("phonestate", updateUniqueID);
                            editor.apply();
                            EditorPrefFile.putString("nick_name_of_current_device", nick_name);
                            EditorPrefFile.apply();
                        }
                    }
                    // Linking runs on its own thread, so doInBackground returns without waiting
                    // for it and LinkDevice's result string is never reported back.
                    if (!isFromResetIDSettings) {
                        Utility.setLogout(false);
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                LinkDevice(mContext.getApplicationContext());
                            }
                        };
                        new Thread(runnable).start();
                    }
                }
            }

        } catch (IOException e) {
            // String.valueOf turns a null message into the text "null", so the contains check
            // cannot throw.
            if (String.valueOf(e.getMessage()).contains("Connection refused")) {
                strReturn = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                strReturn = mContext.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception ex) {
            strReturn = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            // Closing happens in finally so streams are released on success and on every caught
            // failure.
            try {
                inputStream.close();
                baos.close();
            } catch (Exception ex) {
            }
        }
        return strReturn;
    }

    /**
     * Sends the form POST and returns the body stream, wrapped in a gzip decoder when the server
     * compressed it.
     */
    private InputStream openHttpConnectionForToUpdateUniqueIdWithAdIdForDedupAccounts(String targetURL, String accountEmail, String accountPassword, String pvtKey, boolean isFromResetIDSettings) throws IOException {
        String deviceId = deviceIDByServer;
        String finalUniqueID;
        // nextInt(900000000) yields 0 to 899999999; adding 100000000 gives 100000000 to 999999999,
        // so the id always has nine digits, e.g. 42 becomes 100000042.
        if (isFromResetIDSettings) {
            Random generator = new Random();
            int n = 100000000;
            int random = generator.nextInt(900000000) + n;
            finalUniqueID = String.valueOf(random);
        } else {
            finalUniqueID = Utility.getDeviceID(mContext);
        }
        try {
            // Every value is URL-encoded so characters such as & or = in the password cannot split
            // the form body.
            String urlParameters = "uid=" + URLEncoder.encode(accountEmail, "UTF-8") +
                    "&pwd=" + URLEncoder.encode(accountPassword, "UTF-8") +
                    "&os=" + URLEncoder.encode("android", "UTF-8") +
                    "&nick_name=" + URLEncoder.encode(deviceName, "UTF-8") +
                    "&device_id=" + URLEncoder.encode(deviceId, "UTF-8") +
                    "&old_unique_id=" + URLEncoder.encode(oldUniqueID, "UTF-8") +
                    "&json=" + URLEncoder.encode("yes", "UTF-8") +
                    "&unique_id=" + URLEncoder.encode(finalUniqueID, "UTF-8") +
                    "&update_uid=" + URLEncoder.encode("yes", "UTF-8");

            // The private key parameter is appended only when a non-empty key was passed in.
            if (!pvtKey.equals(""))
                urlParameters += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
            URL url = new URL(targetURL);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            try {
                // The helper's checked certificate and keystore exceptions are converted to
                // IOException so the caller's IOException branch reports them.
                connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            connection.setRequestMethod("POST");
            // Gzip is requested here; the reply is only decoded as gzip when the Content-Encoding
            // header says so.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            // The returned status is discarded; getInputStream then throws an IOException for
            // error statuses, which the catch below rethrows.
            connection.getResponseCode();
            InputStream inputStream = connection.getInputStream();
            String contentEncoding = connection.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                GZIPInputStream gzipStream = new GZIPInputStream(inputStream);
                return gzipStream;
            }
            return inputStream;
        } catch (IOException e) {
            String errMsg = e.getMessage();
            if (errMsg != null) {
                throw new IOException(errMsg);
            } else {
                throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
            }
        }
    }

    /**
     * Runs after doInBackground and forwards the result, new id and device name; nothing is
     * reported when no callback was given.
     */
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (updateUniqueIDInterface != null)
            updateUniqueIDInterface.updatedUniqueID(strResult, updateUniqueID, deviceName);
    }

    /**
     * Returns an empty string without any network call when sync is not enabled; otherwise it
     * returns "SUCCESS", the server's desc text or an error message.
     */
    public String LinkDevice(Context context) {
        String result = "";
        String accountEmail, accountPassword, encPassword, targetURL, syncEnabled;
        SharedPreferences mySharedPreferencesIDrivePrefFile;
        String dedup;
        String currentDevice, nickNameOfCurrentDevice, devName;
        mySharedPreferencesIDrivePrefFile = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        accountEmail = mySharedPreferencesIDrivePrefFile.getString("username", "");
        accountPassword = mySharedPreferencesIDrivePrefFile.getString("password", "");
        encPassword = mySharedPreferencesIDrivePrefFile.getString("encpassword", "");
        syncEnabled = mySharedPreferencesIDrivePrefFile.getString("syncEnabled", "");
        dedup = mySharedPreferencesIDrivePrefFile.getString("dedup", "no");
        // The current_device value is preferred; the nickname saved by the update step is used
        // only when it is empty.
        currentDevice = mySharedPreferencesIDrivePrefFile.getString("current_device", ""); // To get the device name after dedup.
        nickNameOfCurrentDevice = mySharedPreferencesIDrivePrefFile.getString("nick_name_of_current_device", "");
        if (currentDevice.isEmpty()) {
            devName = nickNameOfCurrentDevice;
        } else {
            devName = currentDevice;
        }

        // endsWith is case-sensitive, so a stored value ending in "yes" skips linking.
        if (syncEnabled != null && syncEnabled.endsWith("YES")) {
            String deviceId = Utility.getDeviceID(context);
            if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
                Utility.getDecryptedPvtKey(context, encPassword);
            }
            targetURL = "https://link.example/appjsp/deviceLink.jsp";
            InputStream inputStream = null;
            ByteArrayOutputStream baos = null;
            try {
                inputStream = OpenHttpConnectionForLinkUnlink(targetURL, accountEmail, accountPassword, deviceId, dedup, devName, context);
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = inputStream.read(buffer)) >= 0) {
                    baos.write(buffer, 0, len);
                }
                byte[] byteArray = baos.toByteArray();
                String response = new String(byteArray, "UTF-8");
                if (response.trim().equals("")) {
                    result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                } else {
                    JSONObject json = new JSONObject(response);
                    String strReturn = json.getString("message");
                    // On success the account is marked linked with islinked "y" and
                    // IDriveApplication.enterBackground is called; any other message returns the
                    // server's desc field.
                    if (strReturn.equalsIgnoreCase("SUCCESS")) {
                        result = "SUCCESS";
                        SharedPreferences.Editor editor = mySharedPreferencesIDrivePrefFile.edit();
                        editor.putString("islinked", "y");
                        editor.apply();
                        IDriveApplication.enterBackground();
                    } else {
                        result = json.getString("desc");
                    }
                }
            } catch (IOException e) {
                if (String.valueOf(e.getMessage()).contains("Connection refused")) {
                    result = "ACCOUNT IS UNDER MAINTENANCE";
                } else {
                    result = context.getResources().getString(R.string.server_error_connection_msg);
                }
            } catch (Exception ex) {
                result = context.getResources().getString(R.string.ERROR_EXCEPTION);
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (baos != null)
                        baos.close();
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    /**
     * Same POST, compression and error-wrapping flow as the update helper, but with link
     * parameters and no explicit response-code read before getInputStream.
     */
    private InputStream OpenHttpConnectionForLinkUnlink(String targetURL, String accountEmail, String accountPassword, String deviceId, String dedup, String devName, Context context) throws IOException {
        try {
            String app_type = "I";
            String urlParameters = "username=" + URLEncoder.encode(accountEmail, "UTF-8") +
                    "&password=" + URLEncoder.encode(accountPassword, "UTF-8") +
                    "&device_id=" + URLEncoder.encode(deviceId, "UTF-8") +
                    "&device_type=" + URLEncoder.encode("5", "UTF-8") +
                    "&app_type=" + URLEncoder.encode(app_type, "UTF-8");
            // For dedup accounts the device name is cut at the last underscore, e.g.
            // "Pixel_7_ab12" becomes "Pixel_7"; a name without an underscore becomes empty.
            if (dedup.equalsIgnoreCase("yes")) {
                String strNickNameSubstring;
                if (devName.contains("_")) {
                    strNickNameSubstring = devName.substring(0, devName.lastIndexOf("_"));
                } else {
                    strNickNameSubstring = "";
                }
                urlParameters = urlParameters + "&device_name=" + URLEncoder.encode(strNickNameSubstring, "UTF-8");
            } else {
                // Non-dedup accounts send the hardware model name from Build.MODEL instead of the
                // stored name.
                urlParameters = urlParameters + "&device_name=" + URLEncoder.encode(Build.MODEL, "UTF-8");
            }
            URL url = new URL(targetURL);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            try {
                connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(context) + ")");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            // getInputStream sends the request itself and throws an IOException for error
            // statuses.
            InputStream inputStream = connection.getInputStream();
            String contentEncoding = connection.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                GZIPInputStream gzipStream = new GZIPInputStream(inputStream);
                return gzipStream;
            }
            return inputStream;
        } catch (IOException e) {
            // As in the update helper, a null message is replaced with the connection-error text
            // so callers always get a readable message.
            String errMsg = e.getMessage();
            if (errMsg != null) {
                throw new IOException(errMsg);
            } else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }
        }
    }
}
