/*
 * Runs a background request that sets the star value on a set of remote paths and reports the
 * outcome to a ResponseListener. doInBackground copies the credential array and the path array
 * into fields. sendStarUpdate then replaces the credentials and server from shared preferences
 * according to mode, posts the request through postStarRequest, and maps the parsed XML reply to a
 * result string. When the reply reports an invalid server address, it calls
 * HttpUtils.getServerAddress2 and, if that returns SUCCESS, calls itself again; the retry writes
 * into the shared result field. onPostExecute routes the outcome to onResponse or onError.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dordero.android.idriveonline.R;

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
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class UpdateStarTask extends BackgroundTask<Object, Void, String> {
    String username = "";
    String dedup = "no";
    String password = "";
    /**
     * Outcome text shared between nested sendStarUpdate calls, so a retry's outcome is visible to
     * the caller that started it. onPostExecute passes this field, not its argument, to onError.
     */
    String result;
    String serverAddress = "";
    String[] paths;
    String privateKey = "";
    ResponseListener listener;
    String star = "";
    String[] callbackArgs = null;
    /**
     * In sendStarUpdate, "1" selects the sync-account preference keys and any other value selects
     * the default keys. In postStarRequest, "0" combined with dedup "yes" selects the device-path
     * request form.
     */
    String mode;
    String[] lastParams;
    Context context;
    /**
     * Fallback device id for the dedup form, used when splitting the first path yields no
     * device_id.
     */
    String deviceId;

    public UpdateStarTask(ResponseListener responseListener, Context context, String mode, String deviceId) {
        listener = responseListener;
        result = "";
        this.context = context;
        this.mode = mode;
        this.deviceId = deviceId;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(Object... params) {
        // params[0] must be a String array with at least six entries; indices 0 to 3 and 5 are
        // read, and index 4 is not read here. params[1] is the array of paths.
        String[] getXMLParams = (String[]) params[0];
        lastParams = getXMLParams;
        // Username and password only serve as defaults for the preference lookup in
        // sendStarUpdate. The server address is a default only when mode is not "1".
        username = getXMLParams[0];
        password = getXMLParams[1];
        serverAddress = getXMLParams[2];
        privateKey = getXMLParams[3];


        star = getXMLParams[5];
        String[] paths = (String[]) params[1];
        this.paths = paths;

        String result = sendStarUpdate();
        Log.e("result", result);
        return result;

    }

    @Override
    protected void onPostExecute(String result) {
        // The comparison ignores case, so the "SUCCESS" that sendStarUpdate returns counts as
        // success.
        if (result.equalsIgnoreCase("success")) {
            listener.onResponse(result, callbackArgs);
        } else {
            listener.onError(this.result, callbackArgs);
        }

    }

    /**
     * Sends http request to update star
     *
     * @return String result of operation
     */
    private String sendStarUpdate() {

        SharedPreferences prefs = AppPrefs.getPreferences();
        // The preferences are read again on every call, including the retry. This lets a retry
        // pick up a server address that was stored after the first attempt.
        if (mode.equals("1")) {
            username = prefs.getString("idrivesync_username", username);
            password = prefs.getString("idrivesync_password", password);
            serverAddress = prefs.getString("idrive_sync_server_address", "");
        } else {
            username = prefs.getString("username",username);
            password = prefs.getString("password", password);
            serverAddress = prefs.getString("servername",serverAddress);
        }

        // Defaults to "no" when the preference is absent, which selects the plain path form in
        // postStarRequest.
        dedup = prefs.getString("dedup", "no");
        String urlStr = "https://" + serverAddress + "/sc/evs/updateStar";
        ByteArrayOutputStream byteArrayOS = null;
        InputStream responseStream = null;
        try {
            responseStream = postStarRequest(urlStr, username, password, privateKey, paths, star, dedup, deviceId);
            byteArrayOS = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n = 0;
            // Copies the whole body into memory until read returns -1. This works the same way for
            // a plain stream and for a gzip-wrapped one.
            while ((n = responseStream.read(b)) >= 0) {
                byteArrayOS.write(b, 0, n);
            }
            String respText = new String(byteArrayOS.toByteArray(), "UTF-8");
            // A body that is empty or only whitespace is reported as no response, without parsing.
            if (respText.trim().equals("")) {
                result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                return result;
            }
            ResponseParser respParser = new ResponseParser(8, context);
            respParser.parseXmlString(respText);
            String resp = respParser.getMessage();
            // The first four checks ignore case. The invalid-address check below uses a
            // case-sensitive substring match on the message.
            if (resp.equalsIgnoreCase("SUCCESS")) {
                result = "SUCCESS";
                return result;
            } else if (resp.equalsIgnoreCase("EXISTS")) {
                result = context.getResources().getString(R.string.ERROR_FILE_FOLDER_EXISTS);
                return result;
            } else if (resp.equalsIgnoreCase("FAIL")) {
                result = respParser.getErrorDesc();
                return result;
            } else if (resp.contains("INVALID SERVER ADDRESS")) {
                String serverAddress2 = HttpUtils.getServerAddress2(username, password, context, mode.equals("1"));
                if (serverAddress2.equalsIgnoreCase("SUCCESS")) {
                    // Retry with the refreshed server address; the retry stores its outcome in result
                    sendStarUpdate();
                    return result;
                } else {
                    result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                    return result;
                }
            } else if (resp.equalsIgnoreCase("ERROR")) {
                result = respParser.getErrorDesc();
                // An ERROR reply whose description mentions an invalid server address gets the
                // same recovery and retry as the branch above.
                if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
                    String serverAddress2 = HttpUtils.getServerAddress2(username, password, context, mode.equals("1"));
                    if (serverAddress2.equalsIgnoreCase("SUCCESS")) {
                        sendStarUpdate();
                        return result;
                    } else {
                        result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                        return result;
                    }

                } else {
                    return result;
                }
            }


        } catch (IOException ioe) {
            String ioeMsg = ioe.getMessage();
            // String.valueOf turns a null message into the text "null", so the check cannot throw.
            // For example, a rethrown certificate failure lands in the else branch and becomes the
            // generic connection message.
            if (String.valueOf(ioeMsg).contains("Connection refused")) {
                result = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                result = context.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            result = context.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (Exception e) {
                }
            }
            if (byteArrayOS != null) {
                try {
                    byteArrayOS.close();
                } catch (Exception e) {
                }
            }
        }
        // This line is reached after a caught exception, or when the message matched none of the
        // branches. In the second case, result keeps its earlier value, which starts as the empty
        // string set by the constructor.
        return result;

    }

    /**
     * Sends http request with parameter value pairs to update star
     *
     * @param urlStr   HTTP request URL
     * @param username account username
     * @param password account password
     * @param star     new value for star option
     * @param paths    array of paths of files/folder for which star need to be set
     * @return InputStream object with response
     * @throws IOException
     */
    private InputStream postStarRequest(String urlStr, String username, String password, String privateKey, String[] paths, String star, String dedup, String deviceId) throws IOException {
        InputStream result = null;
        String urlParameters = null;

        try {
            // The request body is form-encoded, and each value is URL-encoded as UTF-8. For
            // example, a star value of "1" gives "&star=1".
            urlParameters = "uid=" + URLEncoder.encode(username, "UTF-8")
                    + "&pwd=" + URLEncoder.encode(password, "UTF-8")
                    + "&star=" + URLEncoder.encode(star, "UTF-8");
            if (dedup.equalsIgnoreCase("yes") && mode.equalsIgnoreCase("0")) {
                // In this form, only the first path is split into a device id and a directory
                // path. Each later path contributes just its suffix from AppUtils.getPathSuffix.
                HashMap<String, String> p = AppUtils.splitDevicePath(context, paths[0]);
                String did = "";
                try {
                    did = p.get("device_id");
                } catch (Exception ex) {
                    did = deviceId;
                }
                // Covers both a missing key and an empty value by falling back to the
                // constructor's deviceId.
                if (did == null || did.isEmpty()) {
                    did = deviceId;
                }
                String dirPath = p.get("path");
                urlParameters = urlParameters + "&device_id=" + URLEncoder.encode(did, "UTF-8");
                urlParameters = urlParameters + "&p=" + URLEncoder.encode(dirPath, "UTF-8");
                for (int j = 1; j < paths.length; j++) {
                    urlParameters = urlParameters + "&p=" + URLEncoder.encode(AppUtils.getPathSuffix(paths[j]), "UTF-8");
                }
            } else {
                for (int i = 0; i < paths.length; i++) {
                    // A null entry ends the list. For example, with paths {"/a", null, "/b"} only
                    // "p=/a" is sent.
                    if (paths[i] == null) break;
                    urlParameters = urlParameters + "&p=" + URLEncoder.encode(paths[i], "UTF-8");
                }
            }
            // The pvtkey parameter is added only when a private key was supplied.
            if(!privateKey.equals("")) {
                urlParameters += "&pvtkey=" + URLEncoder.encode(privateKey, "UTF-8");
            }
            URL url = new URL(urlStr);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {
                // All four certificate and key-store failures become an IOException carrying the
                // localized client-certificate message. The catch below then rethrows it, so the
                // caller treats it as a connection error.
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
            // Asks the server for gzip. The stream is unwrapped below only when the response
            // actually declares gzip encoding.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "SampleCloud-Android(" + AppUtils.getVersionName(context) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            result = conn.getInputStream();
            String encoding = conn.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                result = new GZIPInputStream(result);
            }
        } catch (IOException ioe) {
            // Every IOException is rethrown with a non-null message: either the original one or
            // the localized connection message. This gives the caller's "Connection refused" check
            // text to inspect.
            String msg = ioe.getMessage();
            if (msg != null) {
                throw new IOException(msg);
            } else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }
        }

        return result;
    }
}
