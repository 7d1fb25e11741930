/*
 * Posts the account's username, password, dedup flag and decrypted key to the face server's
 * updateFilesToDownload endpoint in the background and ignores the reply. doInBackground ignores
 * its arguments and calls OpenHttpConnectionForFaceDownload, which reads everything from shared
 * preferences, builds the JSON body and sends it over HTTPS. The response stream is opened and
 * closed unread, and any failure ends up printed rather than reported.
 */
package com.dordero.android.people.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes string parameters but never reads them; nothing is returned or published.
 */
public class FaceDownloadTask extends AsyncTask<String, Void, Void> {

    private String TAG = FaceDownloadTask.class.getName() + " :: ";
    private Context context;

    public FaceDownloadTask(Context context) {
        this.context = context;
    }


    @Override
    protected Void doInBackground(String... params) {
        // Both the rethrown IOException and any other exception are only printed, so a failed
        // request leaves no trace for the caller.
        try {
            OpenHttpConnectionForFaceDownload();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void OpenHttpConnectionForFaceDownload() throws IOException {
        SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", 0);
        String username = settings.getString("username", "");
        String password = settings.getString("password", "");
        String faceServerName = settings.getString("faceservername", "");
        String isDeDup = settings.getString("dedup", "no");
        String encKey = settings.getString("encpassword", "");
        settings.getString("servername", "");

        // Only a non-empty stored key is decrypted; an empty one stays empty and keeps pvtkey out
        // of the body.
        if (encKey != null && !encKey.equalsIgnoreCase("")) {
            encKey = Utility.getDecryptedPvtKey(context.getApplicationContext(), encKey);
        }

        String urlString = "https://" + faceServerName + "/updateFilesToDownload";

        URL url = null;
        HttpURLConnection conn = null;
        String json = "";
        JSONObject jsonObject = null;

        try {

            try {
                jsonObject = new JSONObject();
                jsonObject.put("username", username);
                jsonObject.put("password", password);
                jsonObject.put("isdedup", isDeDup);
                // pvtkey is added only when a key is present, so accounts without one send just
                // username, password and isdedup.
                if (!encKey.isEmpty() && !encKey.equals("")) {
                    jsonObject.put("pvtkey", encKey);
                }
            } catch (JSONException e) {
                Log.e("json error", e.getLocalizedMessage());
            }

            json = jsonObject.toString();

            url = new URL(urlString);

            conn = (HttpsURLConnection) url.openConnection();

            ((HttpsURLConnection) conn).setSSLSocketFactory(Utility.getTLSContext());

            // Two-minute limits for connecting and reading, as in the face search task.
            conn.setReadTimeout(120000);
            conn.setConnectTimeout(120000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(context) + ")");
            conn.setUseCaches(false);

            conn.setDoInput(true);
            conn.setDoOutput(true);

            Writer writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            // The finally block closes the writer even if writing fails, which also ends the
            // request body.
            try {
                writer.write(json);
                writer.flush();
            } finally {
                writer.close();
            }
            // Opening the input stream completes the request and throws on an error status; the
            // body is discarded unread.
            conn.getInputStream().close();


        } catch (IOException e) {
            // Rethrows with the original message, or with a generic server-connection message when
            // the exception carried none, so doInBackground always has text to print.
            String exceptionMsg = e.getMessage();
            if (exceptionMsg != null) {
                throw new IOException(exceptionMsg);
            } else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnecting in finally frees the connection whether the request succeeded or
            // failed.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Plain HTTP variant posting the same body to a fixed server address instead of the stored
     * face server name, with no custom socket factory, no timeouts and no disconnect.
     */
    private void OpenHttpConnectionForFaceDownloadHTTP() throws IOException {
        SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", 0);
        String username = settings.getString("username", "");
        String password = settings.getString("password", "");
        settings.getString("faceservername", "");
        String isDeDup = settings.getString("dedup", "no");
        String encKey = settings.getString("encpassword", "");

        if (encKey != null && !encKey.equalsIgnoreCase("")) {
            encKey = Utility.getDecryptedPvtKey(context.getApplicationContext(), encKey);
        }

        URL url = null;
        HttpURLConnection conn = null;
        String json = "";
        JSONObject jsonObject = null;

        try {

            try {
                jsonObject = new JSONObject();
                jsonObject.put("username", username);
                jsonObject.put("password", password);
                jsonObject.put("isdedup", isDeDup);
                if (!encKey.isEmpty() && !encKey.equals("")) {
                    jsonObject.put("pvtkey", encKey);
                }
            } catch (JSONException e) {
                Log.e("json error", e.getLocalizedMessage());
            }

            json = jsonObject.toString();
            String updateFileServerName = "203.0.113.10";
            url = new URL("http://" + updateFileServerName + "/updateFilesToDownload");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(context) + ")");
            conn.setUseCaches(false);

            conn.setDoInput(true);
            conn.setDoOutput(true);

            Writer writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            writer.write(json);
            writer.flush();
            writer.close();
            // The returned stream is not kept; the call only forces the request through and
            // surfaces error statuses as exceptions.
            conn.getInputStream();
        } catch (IOException e) {
            String exceptionMsg = e.getMessage();
            if (exceptionMsg != null) {
                throw new IOException(exceptionMsg);
            } else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the allocation straight to HttpUtils.allocateFaceServerAddress, doing nothing when no
     * context is given.
     */
    private void allocateFaceServer(final String username, final String password, String serverAddress,
                                    String isDeDup, final Context context, boolean isAppUpdated) {
        if (context != null) {
            HttpUtils.allocateFaceServerAddress(username, password, serverAddress,
                    isDeDup, context, isAppUpdated);
        }
    }

}
