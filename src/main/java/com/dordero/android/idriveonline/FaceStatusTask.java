/*
 * Asks a remote JSP endpoint, off the UI thread, whether face recognition is enabled for an
 * account, then records the answer and tells the calling screen. doInBackground takes the
 * username, password and flag from its params, checks reachability and calls fetchFaceStatus.
 * fetchFaceStatus builds a form-encoded body and reads the whole reply through openPostConnection,
 * which sends an HTTPS POST. It turns the reply, or any failure, into a single string kept in
 * resultMessage. onPostExecute reads that string on the UI thread, saves a "people" preference for
 * "true" or "false" and calls FaceActivity.applyNetworkState when the activity is one.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dordero.android.people.activities.FaceActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import com.dordero.android.idriveonline.settings.SettingsPreferenceFragment;
import app.util.AppLogger;
import util.AppUtils;
import app.util.BackgroundTask;

public class FaceStatusTask extends BackgroundTask<String, String, Boolean> {
    /**
     * Held weakly so the task does not keep a finished screen alive; each callback fetches it and
     * stops early if it has been collected.
     */
    public WeakReference<Context> contextRef;
    public WeakReference<Activity> activityRef;
    /**
     * Not read by the task itself; it is handed unchanged as the second argument of
     * FaceActivity.applyNetworkState.
     */
    private boolean faceFlag = false;
    /**
     * Written by doInBackground and read by onPostExecute. It stays "" when the network check
     * fails, because fetchFaceStatus is then never called.
     */
    private String resultMessage = "";
    /**
     * When this equals "true", ignoring case, the flag field is left out of the POST body; any
     * other value sends it.
     */
    private String skipFlag;
    private SettingsPreferenceFragment listener;

    public FaceStatusTask(Context context, Activity activity, String skipFlag, SettingsPreferenceFragment listener, boolean faceFlag) {
        contextRef = new WeakReference<Context>(context);
        activityRef = new WeakReference<Activity>(activity);
        this.skipFlag = skipFlag;
        this.listener = listener;
        this.faceFlag = faceFlag;
    }

    /**
     * Returns the value of "face_enabled" when the JSON reply has it, or else the raw reply text.
     * Failures come back as message strings rather than exceptions, so a caller cannot tell a
     * server value apart from an error message except by its content.
     */
    private String fetchFaceStatus(String username, String password, String servlet, Context context) {
        String result = "";
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            String postQueryString = "";
            // Example: username "a b", password "p&q", flag "1" and skipFlag "false" give
            // "username=a+b&password=p%26q&flag=1"; with skipFlag "true" the "&flag=1" part is
            // dropped.
            postQueryString = (skipFlag.equalsIgnoreCase("true")) ? "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") : "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&flag=" + URLEncoder.encode(servlet, "UTF-8");
            String url = "https://app.example/appjsp/FaceStatus.jsp";
            is = openPostConnection(username, password, url, postQueryString, context);
            baos = new ByteArrayOutputStream();
            // Read the response in chunks of 1024 bytes
            byte[] byteArray = new byte[1024];
            int byteCount;
            while (true) {
                // read returns -1 only at end of stream, so the loop copies the full body whatever
                // its length.
                byteCount = is.read(byteArray);
                if (byteCount < 0) {
                    break;
                }
                baos.write(byteArray, 0, byteCount);
            }

            byte[] buffer = baos.toByteArray();
            // Decodes with the platform default charset.
            String strResponse = new String(buffer);
            result = strResponse;
            JSONObject jObject = null;
            jObject = new JSONObject(strResponse);

            // The response must carry a message; the raw response is kept unless face_enabled is present
            jObject.getString("message");
            String faceEnabled = "";
            if (jObject.has("face_enabled")) {
                faceEnabled = jObject.getString("face_enabled");
                result = faceEnabled;
            }
        } catch (IOException e) {
            String errormsg = e.getMessage();
            StringBuilder infoBuilder = new StringBuilder();
            infoBuilder.append("PeopleEnableTask --->>");
            infoBuilder.append(AppUtils.stackTraceToString(e));
            infoBuilder.append(" :: ErrorMessage = " + errormsg);
            AppLogger.appendLog(context, infoBuilder.toString());
            // String.valueOf turns a null message into "null", so the contains checks cannot
            // throw. Refused connections are reported as maintenance, other failures as no network
            // or a generic connection error.
            if (String.valueOf(errormsg).contains("Connection refused")) {
                result = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                if (String.valueOf(errormsg).contains(context.getResources().getString(R.string.server_error_no_network))) {
                    result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
                } else {
                    result = context.getResources().getString(R.string.server_error_connection_msg);
                }
            }
        } catch (Exception e) {
            // Covers JSON errors and any runtime failure while reading, so the method always
            // returns a string.
            e.getStackTrace();
            result = context.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            try {
                is.close();
                baos.close();
            } catch (Exception e2) {
                Log.e("", "");
            }
        }
        return result;
    }

    /**
     * Sends body as an HTTPS POST using the app's SSL socket factory and returns the response
     * stream, unzipped when the server declares gzip. username and password are not read here;
     * they reach the server only inside body.
     */
    private InputStream openPostConnection(String username, String password, String remoteURL, String body, Context context) throws IOException {
        InputStream inData = null;
        try {
            URL url = new URL(remoteURL);
            HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
            try {
                // Any failure to build the socket factory is rethrown as an IOException carrying
                // the client-certificate message, so the caller handles it through its IOException
                // path.
                httpConn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            DataOutputStream out = new DataOutputStream(httpConn.getOutputStream());
            // writeBytes keeps only the low byte of each char. That loses nothing here, because
            // URLEncoder output is plain ASCII.
            out.writeBytes(body);
            out.flush();
            out.close();
            inData = httpConn.getInputStream();
            String ce = httpConn.getContentEncoding();
            if (ce != null && ce.equalsIgnoreCase("gzip")) {
                inData = new GZIPInputStream(inData);
            }
        } catch (IOException ex) {
            String errormsg = ex.getMessage();
            // Rethrows with the same message. When there is no message, the generic connection
            // text is used instead, so the caller always gets a non-null message.
            if (errormsg != null) {
                throw new IOException(errormsg);
            }
            throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
        }
        return inData;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Get a reference to the context, or return false if it's no longer available
        Context context = contextRef.get();
        if (context == null) {
            return false;
        }
        Boolean b = false;
        String uname = params[0];
        String pass = params[1];
        String flag = params[2];
        // The result is true whenever the fetch was attempted, even if it ended in an error
        // message. It is false only when the reachability check fails.
        if (AppUtils.isInternetReachable(context)) {
            // Fetch the face recognition status of the account
            resultMessage = fetchFaceStatus(uname, pass, flag, context);
            b = true;
        } else {
            b = false;
        }
        return b;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Get a reference to the activity if it is still there
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        super.onPostExecute(result);
        SharedPreferences prefs = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
        // Only an exact "true" or "false" from the server changes the stored "people" flag. Error
        // messages and "" leave the previous value in place.
        if (resultMessage.equalsIgnoreCase("true")) {
            prefsPrivateEditor.putBoolean("people", true);
        } else if (resultMessage.equalsIgnoreCase("false")) {
            prefsPrivateEditor.putBoolean("people", false);
        }
        prefsPrivateEditor.apply();

        if (activity instanceof FaceActivity) {
            // Only "false" reports a disabled state. Every other value, including error text and
            // the "" left after a failed reachability check, calls applyNetworkState(true,
            // faceFlag).
            if (resultMessage.equalsIgnoreCase("false")) {
                ((FaceActivity) activity).applyNetworkState(false, faceFlag);
            } else {
                ((FaceActivity) activity).applyNetworkState(true, faceFlag);
            }
        }
    }
}
