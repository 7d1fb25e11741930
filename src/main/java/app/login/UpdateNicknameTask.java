/*
 * Renames a device on the server and mirrors the new nickname locally: preferences for the current
 * device, the device name, file and rename rows in the provider, and the cached device-list JSON,
 * which is then rebuilt into `DeviceList`. `doInBackground` copies four params into fields, and
 * `updateNickname` posts through `postRequest` and branches on the JSON "message". SUCCESS runs
 * the local updates and then `refreshCachedDevices`, which rewrites the stored JSON and calls
 * `reloadDeviceList`. "INVALID SERVER ADDRESS" starts a relogin on a separate thread without
 * retrying. "INVALID DEVICE ID" recreates the bucket once and recurses. The final string is kept
 * in `result` for `onPostExecute`.
 */
package app.login;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import listeners.NicknameListener;
import app.upload2.BucketDedupCreator;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtils;

public class UpdateNicknameTask extends BackgroundTask<String, Void, Void> {
    private Context context = null;
    private NicknameListener listener = null;
    /**
     * Expected as "name_suffix"; the text after its last underscore is kept when building the new
     * reference name.
     */
    private String oldReference = "";
    private String nickname = "";
    private String uniqueId = "";
    /**
     * Replaced with the stored id after a successful bucket recreation, so that the recursive call
     * and `refreshCachedDevices` target the new id.
     */
    private String deviceIdByServer = "";
    /**
     * Stays "" when the nickname is empty and no request is made.
     */
    private String result = "";
    /**
     * Limits bucket recreation and the recursive retry to one attempt per task.
     */
    private boolean bucketRetried = false;

    /**
     * A null listener is allowed; `onPostExecute` then does nothing.
     */
    public UpdateNicknameTask(Context context, NicknameListener listener) {

        this.context = context;

        if (listener != null) {
            this.listener = listener;
        }
    }

    /**
     * Rebuilds the device table from the "devicelist" JSON under dedupDevices.contents. If any
     * device lacks a required key, `getString` throws, the exception is swallowed, and
     * `DeviceList` is left untouched, because `setDevices` runs only after the whole loop.
     */
    private void reloadDeviceList() {

        String jsonStr = AppPrefs.getPreferences().getString("devicelist", "");

        try {

            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray jsonArray;
            ArrayList<Hashtable<String, String>> al = new ArrayList<Hashtable<String, String>>();

            if (jsonObj.has("dedupDevices")) {

                JSONObject innerObj = jsonObj.getJSONObject("dedupDevices");

                if (innerObj.has("contents")) {

                    jsonArray = innerObj.getJSONArray("contents");

                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {

                        Hashtable<String, String> hm = new Hashtable<String, String>();
                        JSONObject singleDevice = jsonArray.getJSONObject(i);
                        String nickname = singleDevice.getString("nick_name");
                        String os = singleDevice.getString("os");
                        String uniqId = singleDevice.getString("uniqueId");
                        String deviceId = singleDevice.getString("device_id");
                        String serverRoot = singleDevice.getString("server_root");
                        String bucketCreationTime = singleDevice.getString("bucket_ctime");
                        // Builds the folder path for a device; for example, nickname "Tablet" and
                        // id "ABC123" give "/Tablet_ABC123/".
                        String devicereferencepath = "/" + nickname + "_" + uniqId + "/";
                        String nounlinkTime = "";
                        nounlinkTime = (os.equalsIgnoreCase("INSTAGRAM") && singleDevice.has("BackupTime")
                                ? singleDevice.getString("BackupTime") : nounlinkTime);
                        nounlinkTime = (os.equalsIgnoreCase("FACEBOOK") && singleDevice.has("BackupTime") ? singleDevice.getString("BackupTime") : nounlinkTime);
                        String fbStatus = "";
                        fbStatus = (os.equalsIgnoreCase("FACEBOOK") && singleDevice.has("FBStatus") ? singleDevice.getString("FBStatus") : fbStatus);

                        hm.put("Name", nickname);
                        hm.put("Type", os);
                        hm.put("Nickname", nickname);
                        hm.put("ReferencingFolder", devicereferencepath);
                        hm.put("Identifier", uniqId);
                        hm.put("DeviceUniqueId", deviceId);
                        hm.put("ServerRootId", serverRoot);
                        hm.put("BucketCreationTime", bucketCreationTime);
                        // Facebook entries additionally carry BackupTime and FBStatus, each empty
                        // when absent from the JSON.
                        if (os.equalsIgnoreCase("FACEBOOK")) {
                            hm.put("BackupTime", nounlinkTime);
                            hm.put("FBStatus", fbStatus);
                        }
                        al.add(hm);
                    }

                    DeviceList.setDevices(al);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same request pattern as a plain form POST, plus the nickname and "json=yes"; the reply is
     * parsed as a JSONObject by `updateNickname`. `pvtKey` must not be null, since its length is
     * read.
     */
    private InputStream postRequest(String urlString, String uid, String pwd, String pvtKey, String nickname, String deviceId) throws IOException {

        InputStream in = null;
        String postData;

        try {
            postData = "uid=" + URLEncoder.encode(uid, "UTF-8");
            postData += "&pwd=" + URLEncoder.encode(pwd, "UTF-8");
            postData += "&nick_name=" + URLEncoder.encode(nickname, "UTF-8");
            postData += "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");     // device id
            postData += "&json=yes";

            if (pvtKey.length() > 0) {
                postData += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
            }

            URL url = new URL(urlString);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            // All four key and certificate setup failures become the same localized IOException,
            // which the outer catch rethrows with that message.
            try {
                conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getAppVersion(context) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postData);
            wr.flush();
            wr.close();

            in = conn.getInputStream();
            String encoding = conn.getContentEncoding();

            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

        } catch (IOException e) {

            // Guarantees a non-null message for the "Connection refused" check in
            // `updateNickname`.
            String message = e.getMessage();

            if (message != null)
                throw new IOException(message);
            else
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
        }

        return in;
    }

    /**
     * Returns the string stored in `result`: SUCCESS, a server description, a localized error, or
     * "" after a failed bucket recreation. It may call itself once through the invalid-device
     * branch.
     */
    private String updateNickname(String nickname, String deviceId) {

        String serverResponse = "";
        SharedPreferences prefs = AppPrefs.getPreferences();
        SharedPreferences.Editor prefsEdit = prefs.edit();
        String requestUrl;
        String uid = prefs.getString("username", "");
        String pwd = prefs.getString("password", "");
        String serverName = prefs.getString("servername", "");
        String encryptionKey = prefs.getString("encpassword", "");

        if (encryptionKey != null && !encryptionKey.equalsIgnoreCase(""))
            encryptionKey = AppUtils.decryptKey(context.getApplicationContext(), encryptionKey);

        InputStream in = null;
        requestUrl = "https://" + serverName + "/sc/evs/updateNickname";
        ByteArrayOutputStream bos = null;

        try {

            in = postRequest(requestUrl, uid, pwd, encryptionKey, nickname, deviceId);
            bos = new ByteArrayOutputStream();

            byte[] buffer = new byte[8192];
            int size = 0;

            while ((size = in.read(buffer)) >= 0)
                bos.write(buffer, 0, size);

            byte[] result = bos.toByteArray();
            String responseString = new String(result, "UTF-8");

            if (responseString.trim().equals("")) {
                serverResponse = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                return serverResponse;
            }

            // A reply that is not JSON throws here and ends in `ERROR_EXCEPTION`.
            JSONObject jsonObj = new JSONObject(responseString);
            String message = "";

            // For ERROR, the "desc" text replaces the message when present. With no "message" key,
            // the message stays "" and becomes `ERROR_NICKNAME` below.
            if (jsonObj.has("message")) {

                message = jsonObj.getString("message");

                if (message.equalsIgnoreCase("ERROR") && jsonObj.has("desc"))
                    message = jsonObj.getString("desc");

            }

            if (message.equalsIgnoreCase("SUCCESS")) {

                String nameForDatabase = "";
                // The text after the last underscore of oldReference is kept as the device suffix.
                // For example, "Phone_ABC123" renamed to "Tablet" gives deviceSuffix "ABC123" and
                // nameForDatabase "Tablet_ABC123". With no underscore, lastIndexOf is -1 and the
                // whole oldReference is kept.
                String deviceSuffix = oldReference.substring(oldReference.lastIndexOf("_") + 1);

                nameForDatabase = nickname + "_" + deviceSuffix;

                String deviceIdStored = prefs.getString("device_id_byserver", "");

                // Current-device preferences change only when the renamed device is this one.
                if (deviceIdStored != null && deviceIdStored.equalsIgnoreCase(deviceId)) {
                    prefsEdit.putString("current_device", nameForDatabase);
                    prefsEdit.putString("nick_name_of_current_device", nickname);
                    prefsEdit.apply();
                }

                AppUtils.updateDeviceName(context, nickname, deviceSuffix, true);

                // Updates the top-level rows for this device, for example filename "Tablet_ABC123"
                // and devicereferencepath "/Tablet_ABC123/".
                ContentValues values = new ContentValues();
                values.put("filename", nameForDatabase);
                values.put("devicename", nickname);
                values.put("devicereferencepath", "/" + nameForDatabase + "/");

                String where = "device_id_byserver = " + DatabaseUtils.sqlEscapeString(deviceId) +
                        " AND referencefolder = " + DatabaseUtils.sqlEscapeString("/");

                context.getContentResolver()
                        .update(MyIDriveOnlineProvider.FILES_URI, values, where, null);

                ContentValues updateValues = new ContentValues();
                updateValues.put("old", oldReference);
                updateValues.put("new", nameForDatabase);

                // Rewrites every row whose referencefolder starts with the old reference, passing
                // the old and new names as values to the rename URI.
                String whereClause = "referencefolder LIKE " + DatabaseUtils.sqlEscapeString("/" + oldReference + "%");

                context.getContentResolver()
                        .update(MyIDriveOnlineProvider.RENAME_URI, updateValues, whereClause, null);

                // Relies on the `nickname` and `deviceIdByServer` fields, which match this call's
                // arguments, including after the retry.
                refreshCachedDevices();

            } else if (message.contains("INVALID SERVER ADDRESS")) {

                // The relogin runs asynchronously, and the raw "INVALID SERVER ADDRESS" message is
                // returned without retrying.
                reloginInBackground();

            } else if (message.equalsIgnoreCase("INVALID DEVICE ID")) {

                String deviceid = prefs.getString("device_id_byserver", "");

                // Recreation is attempted only for the device that is also stored as this device's
                // id, and only once.
                if (!bucketRetried && deviceIdByServer.equals(deviceid)) {
                    bucketRetried = true;
                    // create dedupment
                    BucketDedupCreator bucketDedupCreator = new BucketDedupCreator();
                    String bucketMessage = bucketDedupCreator.createBucketDedup2(context, false);
                    // Cleared first so that a failed recreation returns "". The empty-message
                    // branch below has already been skipped by this if-else chain.
                    message = "";

                    if (bucketMessage.equalsIgnoreCase("SUCCESS")) {
                        // The recreated bucket's id is re-read, stored in the field, and used as
                        // the target of the recursive call.
                        deviceIdByServer = prefs.getString("device_id_byserver", "");
                        message = updateNickname(nickname, deviceIdByServer);
                    }

                } else {
                    // Reached for another device's id or after the single retry.
                    message = "INVALID DEVICE ID";
                }
            } else if (message.equalsIgnoreCase("Exists")) {

                message = context.getResources().getString(R.string.ERROR_FILE_FOLDER_EXISTS);

            } else if (message.equals("")) {

                message = context.getResources().getString(R.string.ERROR_NICKNAME);
            }

            serverResponse = message;

        } catch (IOException e) {

            // A refused connection is reported as maintenance; other IO failures get the generic
            // connection message.
            if (e.getMessage() != null && e.getMessage().contains("Connection refused"))
                serverResponse = "ACCOUNT IS UNDER MAINTENANCE";
            else
                serverResponse = context.getResources().getString(R.string.server_error_connection_msg);

        } catch (Exception e) {

            serverResponse = context.getResources().getString(R.string.ERROR_EXCEPTION);

        } finally {

            // Close failures are ignored so that they do not override `serverResponse`.
            try {

                if (in != null)
                    in.close();

                if (bos != null)
                    bos.close();

            } catch (Exception e) {
                /*  Do nothing  */
            }
        }

        return serverResponse;
    }

    /**
     * Runs only when "dedup" is set to something other than "no"; a missing key defaults to "no"
     * and skips it.
     */
    private void refreshCachedDevices() {

        SharedPreferences prefs = AppPrefs.getPreferences();
        SharedPreferences.Editor prefsEdit = prefs.edit();

        String isDedupeSet = prefs.getString("dedup", "no");

        if (isDedupeSet.equalsIgnoreCase("no")) {
            return;
        }

        String jsonStr = prefs.getString("devicelist", "");

        try {

            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray jsonArray;

            if (jsonObj.has("dedupDevices")) {

                JSONObject innerObj = jsonObj.getJSONObject("dedupDevices");

                if (innerObj.has("contents")) {

                    jsonArray = innerObj.getJSONArray("contents");

                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {

                        JSONObject singleDevice = jsonArray.getJSONObject(i);
                        String deviceId = singleDevice.getString("device_id");

                        // Ids are compared case-insensitively; only the first matching device is
                        // renamed, because the loop breaks after it.
                        if (deviceId.equalsIgnoreCase(deviceIdByServer)) {
                            singleDevice.remove("nick_name");
                            singleDevice.put("nick_name", nickname);
                        }

                        if (deviceId.equalsIgnoreCase(deviceIdByServer)) {
                            // Stores the same, already modified object back at its index.
                            jsonArray.put(i, singleDevice);
                            break;
                        }

                    }

                    // Written even when no device matched, in which case the JSON is unchanged.
                    // The write must come before `reloadDeviceList`, which reads the string back
                    // from preferences.
                    prefsEdit.putString("devicelist", jsonObj.toString());
                    prefsEdit.commit();

                    reloadDeviceList();
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Does not wait for the relogin thread, so the current task finishes with the invalid-address
     * message.
     */
    private void reloginInBackground() {

        Runnable relogin = new Runnable() {
            @Override
            public void run() {

                SharedPreferences prefs = AppPrefs.getPreferences();
                String uid = prefs.getString("username", "");
                String pwd = prefs.getString("password", "");

                HttpUtils.getServerAddress2(uid, pwd, context, false);
            }
        };

        new Thread(relogin).start();
    }

    @Override
    protected Void doInBackground(String... params) {

        // `params` must hold at least four values, in the order old reference, unique id, nickname
        // and server device id.
        oldReference = params[0];
        uniqueId = params[1];
        nickname = params[2];
        deviceIdByServer = params[3];

        // An empty nickname skips the request entirely and reports an empty result.
        if (nickname.equals(""))
            return null;

        result = updateNickname(nickname, deviceIdByServer);

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {

        if (listener != null) {
            // Passes the original reference and the requested nickname along with the final result
            // string.
            listener.onNicknameUpdated(oldReference, nickname, result);
        }
    }
}
