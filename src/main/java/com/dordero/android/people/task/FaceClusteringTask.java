/*
 * Background task that asks the face server to run clustering for the stored account.
 * doInBackground calls the HTTPS method. That method reads the account name, password, face server
 * host and stored key from shared preferences and builds a JSON body. It posts the body and closes
 * the response without reading it. Every exception is printed and swallowed, so doInBackground
 * always returns null and the caller gets no outcome.
 */
package com.dordero.android.people.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceClusteringTask extends AsyncTask<String, Void, Void> {

    private Context context;
    /**
     * Used as a log prefix only by the plain HTTP method.
     */
    private String TAG = FaceClusteringTask.class.getName() + " :: ";

    // ===========================================================
    // Constructors
    // ===========================================================

    public FaceClusteringTask(Context context) {
        this.context = context;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    protected Void doInBackground(String... params) {
        try {
            OpenHttpConnectionForFaceClustering();
        } catch (IOException e) {
            // Both branches only print the stack trace; a failed request cannot be told apart from
            // a successful one.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void OpenHttpConnectionForFaceClustering() throws IOException {
        SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String username = settings.getString("username", "");
        String password = settings.getString("password", "");
        String faceservername = settings.getString("faceservername", "");
        String dedup = settings.getString("dedup", "no");
        String enckey = settings.getString("encpassword", "");
        String servername = settings.getString("servername", "");

        // The decrypted key replaces the stored value only when one was saved.
        if (!(null == enckey || enckey.equalsIgnoreCase(""))) {
            enckey = Utility.getDecryptedPvtKey(context.getApplicationContext(), enckey);
        }

        // The host is whatever is stored under faceservername, inserted with no check.
        final String urlPath = "https://" + faceservername + "/idrive/face/v1/face_clustering_api";
        URL url = null;
        JSONObject obj = null;
        URLConnection urlConnection = null;

        try {
            try {
                // obj is created before any put, so it is non-null after a JSONException, though
                // the body may then lack some fields.
                obj = new JSONObject();
                obj.put("username", username);
                obj.put("password", password);
                // pvtkey is sent only for a non-empty key; without one the body holds only
                // username and password.
                if (!enckey.isEmpty() && !enckey.equals("")) {
                    obj.put("pvtkey", enckey);
                }
            } catch (JSONException ex) {
                Log.e("json error", ex.getLocalizedMessage());
            }

            String data = obj.toString();
            url = new URL(urlPath);
            urlConnection = url.openConnection();
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(Utility.getTLSContext());
            // 2 * 60 * 1000 = 120,000 ms, a two-minute limit for both reading and connecting.
            urlConnection.setReadTimeout(2 * 60 * 1000);
            urlConnection.setConnectTimeout(2 * 60 * 1000);
            ((HttpsURLConnection) urlConnection).setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(context) + ")");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // The body is written as UTF-8, matching the charset in Content-Type.
            Writer writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
            writer.write(data);
            writer.flush();
            writer.close();
            // Opening the input stream sends the request and waits for the response;
            // HttpURLConnection throws IOException here for error status codes, and the body is
            // discarded.
            urlConnection.getInputStream().close();

        } catch (IOException e) {
            // The exception is rethrown with its own message, or with the localized
            // connection-error text when the message is null.
            String msg = e.getMessage();
            if (msg != null) {
                throw new IOException(msg);
            } else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }
        } finally {
            // The instanceof check also covers null, when the URL or openConnection failed before
            // a connection existed.
            if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConnection).disconnect();
            }
        }
    }

    /**
     * Sends the same JSON body and headers as the HTTPS method, but to a fixed address and without
     * a TLS socket factory.
     */
    private void OpenHttpConnectionForFaceClusteringHTTP() throws IOException {
        SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String username = settings.getString("username", "");
        String password = settings.getString("password", "");
        String faceservername = settings.getString("faceservername", "");
        String dedup = settings.getString("dedup", "no");

        String enckey = settings.getString("encpassword", "");

        if (!(null == enckey || enckey.equalsIgnoreCase(""))) {
            enckey = Utility.getDecryptedPvtKey(context.getApplicationContext(), enckey);
        }


        final String urlPath = "http://203.0.113.10/idrive/face/v1/face_clustering_api";
        URL url = null;
        JSONObject obj = null;

        try {
            obj = new JSONObject();
            obj.put("username", username);
            obj.put("password", password);
            if (!enckey.isEmpty() && !enckey.equals("")) {
                obj.put("pvtkey", enckey);
            }
        } catch (JSONException ex) {
            Log.e("json error", ex.getLocalizedMessage());
        }

        String data = obj.toString();

        HttpURLConnection connection = null;
        try {
            url = new URL(urlPath);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(context) + ")");
            // send the POST out
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            Writer writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            writer.write(data);
            writer.flush();
            writer.close();

            // Opening the response stream sends the request and surfaces HTTP errors; nothing is
            // read from it.
            connection.getInputStream();

        } catch (IOException e) {
            // Unlike the HTTPS method, this one logs the full stack trace through AppLogger before
            // rethrowing.
            AppLogger.log(context, TAG + " IOException " + Utility.getStackTrace(e));
            String msg = e.getMessage();
            if (msg != null) {
                throw new IOException(msg);
            } else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }
        }

    }

    /**
     * Passes its arguments unchanged to HttpUtils.allocateFaceServerAddress, and does nothing when
     * context is null.
     */
    private void allocateFaceServer(String username, String password, String servername, String reqFor,
                                    Context context, boolean ConnectTimeout) {
        if (null != context) {
            HttpUtils.allocateFaceServerAddress(username, password, servername, reqFor, context, ConnectTimeout);
        }
    }
}
