/*
 * Sends a delete request for one image path to the face server in the background, cleans up local
 * records when the server confirms, and hands the outcome to a callback. The constructor reads
 * stored preferences and creates a main-looper handler. doInBackground runs deletePhoto, which
 * POSTs through openHttpConnectionForDelete, reads the reply with parseJSONResponse_Inputstream
 * and reacts to account-level errors. The parser and doInBackground both write the shared result
 * field, and onPostExecute and getResult read it. The path sent to the server comes from execute's
 * first argument, while local cleanup uses the strFilePath given to the constructor.
 */
package com.dordero.android.people.task;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.Log;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.people.interfaces.FaceDeleteInterface;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceDeleteTask extends AsyncTask<String, Void, Void> {
    private Context context = null;
    private SharedPreferences settings = null;
    private Activity activity = null;
    private String isDedup = "no";
    private Handler handler = null;
    private String strFilePath = "";
    private String parsingResponse = null;
    /**
     * Starts empty and is filled by the parser, which also reads it back, so a "message" value is
     * only kept once a failed status has already set it to "FAIL".
     */
    String result = "";
    public OfflineUtility oOfflineUtility = new OfflineUtility();
    String deviceIDbyServer = "";
    private FaceDeleteInterface faceDeleteInterface;

    public FaceDeleteTask(Context applicationContext, FaceDeleteInterface callback, String strFilePath, String deviceIDbyServer) {
        context = applicationContext;
        faceDeleteInterface = callback;
        this.strFilePath = strFilePath;
        // The same preferences file supplies the credentials and the server host that deletePhoto
        // reads on each run.
        settings = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        isDedup = settings.getString("dedup", "no");
        this.deviceIDbyServer = deviceIDbyServer;
        // Bound to the main looper so that the Runnables posted from the background work can show
        // toasts.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected Void doInBackground(String... params) {
        // The field ends up holding "SUCCESS", "FAIL", the server's message, an empty string or
        // null; the Void return is not used.
        result = deletePhoto(params[0]);
        return null;
    }

    /**
     * Before the task runs this is the empty string, and afterwards it can be null when no reply
     * was parsed.
     */
    public String getResult() {
        return result;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The callback receives the status text or server message with the constructor's path and
        // device id, and it is skipped when no callback was given.
        if (faceDeleteInterface != null) {
            faceDeleteInterface.onTaskFaceDeleteCompleted(this.result, strFilePath, deviceIDbyServer);
        }
    }

    private String deletePhoto(String jsonfilepath) {
        InputStream stream = null;
        try {
            String username = settings.getString("username", "");
            String password = settings.getString("password", "");
            String domain = settings.getString("faceservername", "");
            String dedup = settings.getString("dedup", "no");

            String strurl = "https://" + domain + "/idrive/face/v1/delete_api";

            stream = openHttpConnectionForDelete(strurl, username, password, dedup, jsonfilepath);
            if (stream != null)
                parsingResponse = parseJSONResponse_Inputstream(stream);
            // Null, empty and "SUCCESS" are only logged; a plain "FAIL" with no message matches
            // none of the branches below, so nothing else happens.
            if (parsingResponse == null || parsingResponse.equals("") || parsingResponse.equalsIgnoreCase("SUCCESS")) {
                AppLogger.log(context, "FaceDelete Response" + parsingResponse);
            } else if (parsingResponse.contains("invalid username or password")
                || parsingResponse.contains("INVALID PASSWORD")) {
                // Account-level errors wipe local data and tell the user why
                Utility.deleteAlldata(context);

                // A Toast has to be created on a thread with a looper, so it is posted to the
                // main-looper handler rather than shown here.
                handler.post(new Runnable() {
                    public void run() {

                        Toast.makeText(context,
                            context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (parsingResponse.contains("ACCOUNT NOT YET CONFIGURED")) {
                Utility.deleteAlldata(context);
                handler.post(new Runnable() {
                    public void run() {

                        Toast.makeText(context,
                            context.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (parsingResponse.contains("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(context);
                handler.post(new Runnable() {
                    public void run() {

                        Toast.makeText(context,
                            context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED), Toast.LENGTH_SHORT)
                            .show();
                    }
                });
            } else if (parsingResponse.toUpperCase().contains("YOU ARE TRYING TO ACCESS A CANCELED ACCOUNT")) {
                Utility.deleteAlldata(context);
                handler.post(new Runnable() {
                    public void run() {

                        Toast.makeText(context,
                            context.getResources().getString(R.string.cancelled_account), Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (parsingResponse.contains("ACCOUNT IS BLOCKED")) {
                Utility.deleteAlldata(context);
                handler.post(new Runnable() {
                    public void run() {

                        Toast.makeText(context,
                            context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (parsingResponse.contains("ACCOUNT IS UNDER MAINTENANCE")) {
                // Unlike the other account errors, maintenance keeps local data and only informs
                // the user.
                handler.post(new Runnable() {
                    public void run() {

                        Toast.makeText(context,
                            context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE),
                            Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } catch (Exception ex) {
            // Every failure, including the no-internet IOException thrown by
            // openHttpConnectionForDelete, ends here, and the method still returns whatever
            // parsingResponse holds.
            ex.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return parsingResponse;
    }

    private InputStream openHttpConnectionForDelete(String strURL, String username, String password, String dedup, String path) throws IOException  {
        try {
            JSONObject jsonParam = null;
            try {
                jsonParam = new JSONObject();
                jsonParam.put("username", username);
                jsonParam.put("pwd", password);
                jsonParam.put("imgpath", path);

            } catch (JSONException e) {
                Log.e("json error", e.getLocalizedMessage());
            }
            String parameters = jsonParam.toString();

            HttpsURLConnection connection;
            URL url = new URL(strURL);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(Utility.getTLSContext());

            // Both limits work out to 120000 ms, two minutes each for reading and connecting.
            connection.setReadTimeout(1 * 120000);
            connection.setConnectTimeout(2 * 60000);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("User-Agent", "" + "IDriveOnline-Android(" + Utility.getVersionName(context) + ")");

            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(parameters.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            // Asking for the code sends the request and reads the status line; getInputStream then
            // throws an IOException for an error status such as 404 or 500.
            connection.getResponseCode();

            return connection.getInputStream();
        } catch (IOException e) {
            // Each IOException, an HTTP error status among them, is replaced by the app's
            // no-internet message.
            throw new IOException(Utility.getNoInternetErrorMessage(context));
        }
    }

    /**
     * Reads the top-level "status" key, and after a failed one the server's "message" (so that
     * deletePhoto can match the account errors); it skips every other value. A success status also
     * clears the offline and MD5 entries for strFilePath.
     */
    private String parseJSONResponse_Inputstream(InputStream in) {
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            // Lenient mode lets the reader accept a reply that is not strict JSON.
            reader.setLenient(true);
            reader.beginObject();

            String name = "";
            // Key order matters: for {"status":"Failure","message":"ACCOUNT IS BLOCKED"} the
            // result becomes "FAIL" and then "ACCOUNT IS BLOCKED", but if "message" comes first it
            // is skipped and the result stays "FAIL".
            while (reader.hasNext()) {
                name = reader.nextName();
                if (name.equalsIgnoreCase("status")) {
                    String strStatus = reader.nextString();
                    if (strStatus.equalsIgnoreCase("Success")) {
                        result = "SUCCESS";
                        // For "/Photos/a.jpg" the name is "a.jpg" and the folder "/Photos"; for
                        // "/Photos/" the name is empty and the folder is "/Photos".
                        String strFileName = strFilePath.substring(strFilePath.lastIndexOf("/") + 1);
                        String strFilePathmodified = strFilePath.substring(0, strFilePath.lastIndexOf("/"));
                        if (strFilePathmodified.equalsIgnoreCase(""))
                            strFilePathmodified = "";
                        oOfflineUtility.deleteFileFromOfflineTable(context, strFileName, strFilePathmodified, "0");
                        // A trailing slash marks a folder, so its MD5 entries are cleared by
                        // folder path; otherwise the single file's entry is cleared by its full
                        // path.
                        if (strFilePath.endsWith("/"))
                            Utility.deleteMd5Table_folderpath(context, strFilePathmodified);
                        else
                            Utility.deleteMd5Table(context, strFilePath);
                    } else
                        result = "FAIL";
                } else if (name.equalsIgnoreCase("message") && result.equals("FAIL"))
                    result = reader.nextString();
                else
                    reader.skipValue();
            }
            reader.endObject();
        } catch (UnsupportedEncodingException uniEncoding) {
            uniEncoding.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A reply without a "status" key leaves the result as the empty string, which deletePhoto
        // only logs.
        return result;
    }
}
