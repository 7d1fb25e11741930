/*
 * Deletes a folder on the server named in preferences and, when the server reports success for an
 * item, clears the local caches, sync flags, provider rows and bucket entries for the `target`
 * folder. `doInBackground` calls `deleteFile`, which gets the reply stream from `postRequest`,
 * parses it and picks the result string. An "INVALID SERVER ADDRESS" status runs `relogin` on the
 * same thread and retries the whole request once, guarded by the `retried` field. The result
 * string (a status, a server error message or a localized error) goes to the listener in
 * `onPostExecute`, together with `target` and `extra`.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;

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

import listeners.DeleteListener;
import app.offline.OfflineStore;
import app.upload.UtilityWorkManager;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtils;
import app.util.ResponseParser;

public class DeleteFileTask extends BackgroundTask<String, Void, String> {

    /**
     * Read once in the constructor; `deleteFile` uses it both for credentials and for the quota
     * flag.
     */
    private SharedPreferences prefs = null;
    private Context context = null;
    private OfflineStore localFiles = new OfflineStore();
    private DeleteListener listener;
    private String target;
    /**
     * `extra` holds the constructor's isCC argument, which is only passed back unchanged to the
     * listener.
     */
    private String deviceId, extra;
    /**
     * Set before the single retry so that a second invalid-address reply returns its status
     * instead of recursing again.
     */
    private boolean retried = false;

    /**
     * All task inputs come from here; `doInBackground` ignores its params.
     */
    public DeleteFileTask(Context context, DeleteListener listener, String target, String deviceId, String isCC) {

        prefs = AppPrefs.getPreferences();
        this.context = context;
        this.listener = listener;
        this.target = target;
        this.deviceId = deviceId;
        this.extra = isCC;
    }

    /**
     * Builds a form-encoded POST body from the credentials, the device id and a fixed path "/",
     * and returns the reply stream, gunzipped if needed. `pvtKey` must not be null, since `equals`
     * is called on it. A null `deviceId` makes `URLEncoder.encode` throw a `NullPointerException`,
     * which `deleteFile` catches as a general exception.
     */
    private InputStream postRequest(String urlString, String uid, String pwd, String pvtKey) throws IOException {

        InputStream in = null;
        String postData = "";

        try {

            postData = "uid=" + URLEncoder.encode(uid, "UTF-8");
            postData += "&pwd=" + URLEncoder.encode(pwd, "UTF-8");
            postData += "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
            postData += "&p=" + URLEncoder.encode("/", "UTF-8");

            // The key field is sent only when a key is stored, so an account without one posts
            // just uid, pwd, device_id and p.
            if (!pvtKey.equals("")) {
                postData += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
            }

            URL url = new URL(urlString);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            // Each of the four key and certificate setup failures is turned into the same
            // localized IOException. That exception is caught again below and rethrown with the
            // same message.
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

            // `writeBytes` keeps only the low byte of each char; this works because every value
            // was URL-encoded to ASCII first.
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postData);
            wr.flush();
            wr.close();

            in = conn.getInputStream();
            String encoding = conn.getContentEncoding();

            // The stream is wrapped only when the server actually replied with gzip, even though
            // gzip was requested.
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

        } catch (IOException e) {

            // Rewrapping makes sure the caller always sees a non-null message, which `deleteFile`
            // checks for "Connection refused".
            String message = e.getMessage();

            if (message != null)
                throw new IOException(message);
            else
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
        }

        return in;
    }

    /**
     * Returns the string handed to the listener. It is an error message for failures; otherwise it
     * is the parsed status, and the local cleanup runs for each successful result item.
     */
    private String deleteFile() {

        String serverResponse = "";
        String uid = prefs.getString("username", "");
        String pwd = prefs.getString("password", "");
        String serverName = prefs.getString("servername", "");
        String encryptionKey = prefs.getString("encpassword", "");

        // A stored key is decrypted first; an empty value is sent as no key at all.
        if (!encryptionKey.equalsIgnoreCase(""))
            encryptionKey = AppUtils.decryptKey(context.getApplicationContext(), encryptionKey);

        InputStream in = null;

        String requestUrl = "https://" + serverName + "/sc/evs/deleteFile";
        ByteArrayOutputStream bos = null;

        try {

            in = postRequest(requestUrl, uid, pwd, encryptionKey);
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int size = 0;

            // Reads until `read` returns -1, collecting the whole reply in memory before parsing.
            while ((size = in.read(buffer)) >= 0)
                bos.write(buffer, 0, size);

            byte[] result = bos.toByteArray();
            String responseString = new String(result, "UTF-8");

            // A blank or whitespace-only reply returns `ERROR_NO_RESPONSE`; the finally block
            // still closes both streams.
            if (responseString.trim().equals("")) {
                serverResponse = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                return serverResponse;
            }

            ResponseParser responseParser = new ResponseParser(8, context);
            responseParser.parse(responseString);

            String response = responseParser.getStatus();
            serverResponse = response;

            // FAIL or ERROR returns the parser's error message. Invalid address retries once; if
            // it was already retried, the status string itself is returned.
            if (response.equalsIgnoreCase("FAIL") || response.equalsIgnoreCase("ERROR")) {

                serverResponse = responseParser.getErrorMessage();

            } else if (response.contains("INVALID SERVER ADDRESS")) {

                // relogin blocks this thread, then the whole request runs again once against the
                // refreshed server name.
                if (!retried) {
                    retried = true;
                    relogin();
                    serverResponse = deleteFile();
                }
            }

            else {

                // The first entry holds the overall message; if it is not SUCCESS the loop stops
                // and the status string is returned. Each later entry is one item's result. A
                // missing "message" or "result" key throws and ends in `ERROR_EXCEPTION`.
                ArrayList<Hashtable<String, String>> list = responseParser.getResults();

                for (int i = 0; i < list.size(); i++) {

                    Hashtable<String, String> ht = list.get(i);

                    if (i == 0) {

                        if (ht.get("message").equalsIgnoreCase("SUCCESS")) {
                            // Parsing is successful.
                        } else {
                            break;
                        }

                    } else {

                        if (ht.get("result").equalsIgnoreCase("SUCCESS")) {

                            // The local cleanup always uses `target` under the root "/", not the
                            // returned path.
                            String filename = "";
                            String path = ht.get("path");
                            String referencingFolder = "/";
                            filename = target;

                            // deletion completes
                            // mark sync flag to 0
                            localFiles.setFolderSyncFlag(context, filename, "/", "0");
                            AppUtils.clearFolderCache(context, "/" + filename);
                            AppUtils.updateSyncFlag(context, referencingFolder, filename, "0");
                            AppUtils.removeFolderEntry(context, referencingFolder, filename);
                            AppUtils.updateFolderFlag(referencingFolder, filename, context, "0");

                            // The % makes this match every referencefolder starting with "/" plus
                            // the target. For target "Photos", it matches "/Photos/a" and also
                            // "/Photos2".
                            String whereClause = "referencefolder LIKE " + DatabaseUtils.sqlEscapeString("/" + filename + "%");
                            context.getContentResolver().delete(MyIDriveOnlineProvider.downloadInfoUri, whereClause, null);

                            // The pattern "/%" matches any parent path starting with a slash, so
                            // all timeline rows for this device id are removed.
                            String whereClause2 = "fileparentpath LIKE " + DatabaseUtils.sqlEscapeString("/" + "%") + " AND " +
                                    "device_id_byserver=" + DatabaseUtils.sqlEscapeString(deviceId);
                            context.getContentResolver().delete(MyIDriveOnlineProvider.timelineViewInfoUri, whereClause2, null);

                            UtilityWorkManager.deleteBucketEntries(context, "/");

                            AppUtils.removeFolderData(context, "/" + filename, filename);

                            // A missing key defaults to "true", so after a successful delete the
                            // flag is always left as "false"; it is written only when it is not
                            // already "false".
                            if (prefs.getString("isquotafull", "true").equalsIgnoreCase("true")) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("isquotafull", "false");
                                editor.apply();
                            }
                        }
                    }
                }
            }

        } catch (IOException e) {

            // A refused connection is reported as maintenance; any other IO failure gets the
            // generic connection message.
            if (e.getMessage() != null && e.getMessage().contains("Connection refused"))
                serverResponse = "ACCOUNT IS UNDER MAINTENANCE";
            else
                serverResponse = context.getResources().getString(R.string.server_error_connection_msg);

        } catch (Exception e) {

            // Covers parser failures and missing result keys.
            serverResponse = context.getResources().getString(R.string.ERROR_EXCEPTION);

        } finally {

            // Close errors are ignored so that they cannot replace the chosen result.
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
     * Blocks the calling thread while `getServerAddress2` runs. The retry in `deleteFile` then
     * re-reads servername from preferences.
     */
    private void relogin() {

        SharedPreferences prefs = AppPrefs.getPreferences();
        String uid = prefs.getString("username", "");
        String pwd = prefs.getString("password", "");

        HttpUtils.getServerAddress2(uid, pwd, context, false);
    }

    @Override
    protected String doInBackground(String... params) {

        return deleteFile();
    }

    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);
        // `listener` is not null-checked here, so the constructor must get a non-null one.
        listener.onDeleteCompleted(result, target, extra);
    }
}
