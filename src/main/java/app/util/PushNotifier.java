/*
 * Sends a push-notification broadcast as a BackgroundTask. doInBackground takes a file path, a
 * code and an optional device selector, and passes them to sendPush. sendPush builds a JSON
 * payload with the phone id, a topic, the code and the path, then posts it through postRequest as
 * the payLoad form field to /pns/broadcast on the stored push-server host. The resulting status is
 * kept in result. onPostExecute then sets finished and calls onDone, which is empty here.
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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class PushNotifier extends BackgroundTask<String, Void, Void> {
    Context context;
    private String result = "";
    /**
     * Set to true only in onPostExecute, after sendPush has returned.
     */
    boolean finished = false;

    public PushNotifier(Context context) {
        this.context = context;

    }

    /**
     * Sends action and payLoad as a UTF-8 URL-encoded form over HTTPS. No custom SSL socket
     * factory is set, so the connection's default SSL settings apply.
     */
    private InputStream postRequest(String urlString, String action, String payLoad) throws IOException {
        try {
            String delimiter = "&";
            String equalsTo = "=";

            StringBuffer params = new StringBuffer();
            params.append("action");
            params.append(equalsTo);
            params.append(URLEncoder.encode(action, "UTF-8"));
            params.append(delimiter);
            params.append("payLoad");
            params.append(equalsTo);
            params.append(URLEncoder.encode(payLoad, "UTF-8"));

            // Send out the HTTP POST request
            URL url = new URL(urlString);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Accept-Encoding", "gzip");
            con.setRequestProperty("User-Agent", "CloudBackup-Android(" + AppUtils.getVersionName(context) + ")");
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            // Send request
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(params.toString());
            wr.flush();
            wr.close();
            // Get Response
            InputStream is = con.getInputStream();
            String contentEncoding = con.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }

            return is;
        } catch (ClientProtocolException e) {
            // Rethrown first so that it keeps its ClientProtocolException type rather than
            // becoming a plain IOException below.
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            // The original message is kept so sendPush can detect "Connection refused"; an error
            // with no message gets the localized connection-error text.
            if (e.getMessage() != null) {
                throw new IOException(e.getMessage());
            }
            String title = context.getResources().getString(R.string.server_error_connection_msg);
            throw new IOException(title);
        }
    }

    /**
     * Returns "" for any non-blank reply, because the reply is only logged and never parsed. Topic
     * choice works like this: code 1203 with devices "1" goes to username + "_PHONES", so user
     * "u1" gives "u1_PHONES". Code 1202 also goes to the _PHONES topic and replaces filepath with
     * "password change". Every other case uses the plain username.
     */
    private String sendPush(String filepath, String codeforTitle, String devices) {

        InputStream is = null;
        String statusMsg = "";
        String url = "";
        JSONObject json = new JSONObject();
        SharedPreferences prefs = AppPrefs.getPreferences();
        String pnsUrl = prefs.getString("pns_server", "");
        String username = prefs.getString("idrivesync_username", "");
        // If building the payload throws, the exception is swallowed and any keys already added
        // are still sent.
        try {
            json.put("UID", AppUtils.getPhoneState(context));

            if (codeforTitle.equalsIgnoreCase("1203")) {
                if (devices.equals("1")) {
                    json.put("TOPIC", username + "_PHONES");
                } else {
                    json.put("TOPIC", username);
                }
                json.put("id", codeforTitle);
            } else if (codeforTitle.equalsIgnoreCase("1202")) {
                json.put("TOPIC", username + "_PHONES");
                json.put("id", codeforTitle);
                filepath = "password change";
            } else {
                json.put("TOPIC", username);
                json.put("id", codeforTitle);

            }


            json.put("path", filepath);
        } catch (Exception e) {

        }

        url = "https://" + pnsUrl + "/pns/broadcast";

        ByteArrayOutputStream baos = null;
        try {
            is = postRequest(url, "push", json.toString());
            baos = new ByteArrayOutputStream();
            byte[] readBuf = new byte[8192];
            int numread;
            while ((numread = is.read(readBuf)) >= 0) {
                baos.write(readBuf, 0, numread);
            }
            byte[] data = baos.toByteArray();
            String result = new String(data, "UTF-8");
            // Logs the raw reply at error level under the tag PNS.
            Log.e("PNS", "Inside sendNotification()" + result);
            // Only an empty reply counts as a failure here.
            if (result.trim().equals("")) {
                statusMsg = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
            }
        } catch (ClientProtocolException ex) {
            statusMsg = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException ioex) {
            String exMsg = ioex.getMessage();
            // String.valueOf guards against a null message, which would otherwise make contains()
            // throw.
            if (String.valueOf(exMsg).contains("Connection refused")) {
                statusMsg = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                statusMsg = context.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception ex) {
            statusMsg = context.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception ex) {
            }
        }
        return statusMsg;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(String... params) {
        String devices = "";
        // params[0] is the file path and params[1] the code, and both must be present. Without a
        // third parameter, devices stays "", so code 1203 targets the plain username topic.
        if (params.length > 2) {
            devices = params[2];
        }
        result = sendPush(params[0], params[1], devices);
        return null;
    }

    @Override
    protected void onPostExecute(Void res) {
        // finished is set before the hook runs, so onDone always sees it as true.
        finished = true;
        onDone();
    }

    void onDone() {

    }
}
