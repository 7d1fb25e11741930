/*
 * Sends a push-notification broadcast for the signed-in user to the server named in preferences,
 * and records an error message if the send fails. doInBackground takes a file path, an operation
 * code and an optional topic flag. sendNotification builds a JSON payload from those values, the
 * stored username and the device ID. OpenHttpConnectionForSendingNotification then POSTs it over
 * HTTPS as the form fields action and payLoad. strResult stays empty on success and holds an error
 * text otherwise; callers read it through getResult once onPostExecute has set completed and
 * called the notify hook.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;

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

public class SendNotificationTask extends AsyncTask<String, Void, Void> {
    /**
     * An empty string means success; any non-empty value is an error text, either a localized
     * resource string or the maintenance message.
     */
    private String strResult = "";
    Context myCon;
    boolean completed = false;

    public SendNotificationTask(Context myCon) {
        this.myCon = myCon;
    }

    public String getResult() {
        return strResult;
    }

    @Override
    protected Void doInBackground(String... params) {
        // The arguments are [0] file path, [1] operation code and [2] an optional topic flag. A
        // missing third argument becomes "", so operation 1203 falls through to the plain-username
        // topic.
        String topicFlag = params.length > 2 ? params[2] : "";
        strResult = sendNotification(params[0], params[1], topicFlag);


        return null;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Void result) {
        completed = true;
        notifyActivityTaskCompleted();
    }

    /**
     * Empty hook that runs right after completed is set; a subclass can override it to react to
     * getResult.
     */
    void notifyActivityTaskCompleted() {
    }

    private String sendNotification(String filePath, String operation, String topicFlag) {
        String strResult = "";
        SharedPreferences prefFile = myCon.getSharedPreferences("IDrivePrefFile", 0);
        String pnsServer = "";
        String targetURL = "";
        String username = "";
        pnsServer = prefFile.getString("pns_server", "");
        username = prefFile.getString("idrivesync_username", "");

        JSONObject jsonData = new JSONObject();

        try {
            jsonData.put("UID", Utility.getDeviceID(myCon));

            // For operation 1203 the flag picks the topic: with username "bob", flag "1" gives
            // "bob_PHONES" and any other flag gives "bob".
            if (operation.equalsIgnoreCase("1203")) {
                if (topicFlag.equals("1")) {
                    jsonData.put("TOPIC", username + "_PHONES");
                } else {
                    jsonData.put("TOPIC", username);
                }
                jsonData.put("id", operation);
                jsonData.put("path", filePath);
            } else if (operation.equalsIgnoreCase("1202")) {
                jsonData.put("TOPIC", username + "_PHONES");
                jsonData.put("id", operation);
                jsonData.put("path", "password change");
            } else {
                jsonData.put("TOPIC", username);
                jsonData.put("id", operation);
                jsonData.put("path", filePath);
            }

        } catch (Exception e) {
        }
        targetURL = "https://" + pnsServer + "/pns/broadcast";


        InputStream iStream = null;
        ByteArrayOutputStream bos = null;

        try {
            iStream = OpenHttpConnectionForSendingNotification(targetURL, "push", jsonData.toString());
            byte[] buffer = new byte[8192];
            bos = new ByteArrayOutputStream();

            // Reads the whole response into memory in 8 KB chunks until read returns -1.
            while (true) {
                int bytesRead = iStream.read(buffer);
                if (bytesRead < 0) {
                    break;
                }

                bos.write(buffer, 0, bytesRead);
            }

            byte[] datarecd = bos.toByteArray();
            String line = new String(datarecd, "UTF-8");
            // Only a blank body counts as a failure; any non-blank content leaves strResult empty,
            // meaning success.
            if (line.trim().equals("")) {
                strResult = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);

            }

        } catch (ClientProtocolException e) {
            strResult = myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {
            String emessage = e.getMessage();
            // String.valueOf turns a null message into "null", so contains cannot throw here.
            if (String.valueOf(emessage).contains("Connection refused")) {
                strResult = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                strResult = myCon.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            strResult = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            // Each close has its own try, so a null or failing stream does not stop the other
            // close or replace the result.
            try {
                bos.close();
            } catch (Exception e) {
            }
            try {
                iStream.close();
            } catch (Exception e1) {
            }


        }

        return strResult;

    }

    /**
     * Returns the response body stream, already unzipped when the server answers with gzip; the
     * caller must close it.
     */
    private InputStream OpenHttpConnectionForSendingNotification(String urlString, String operation, String jsonObj)
            throws IOException, ClientProtocolException {
        InputStream in = null;

        try {
            // Each name and value is URL-encoded with UTF-8, giving a body such as
            // action=push&payLoad=%7B%22UID%22...
            String data = URLEncoder.encode("action", "UTF-8")
                    + "=" + URLEncoder.encode(operation, "UTF-8");
            data += "&" + URLEncoder.encode("payLoad", "UTF-8")
                    + "=" + URLEncoder.encode(jsonObj, "UTF-8");

            URL url = new URL(urlString);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(myCon) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);


            // Send request
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(data);
            wr.flush();
            wr.close();

            in = conn.getInputStream();

            // The body is wrapped in GZIPInputStream only when the Content-Encoding header says
            // gzip; otherwise the raw stream is returned.
            String contentEncoding = conn.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }


        } catch (ClientProtocolException e1) {
            throw new ClientProtocolException(e1.getMessage());
        } catch (IOException e2) {
            // The exception is rethrown with a message in both cases, falling back to the
            // localized connection error when the original has none. This gives the caller's
            // "Connection refused" check real text to test.
            String emessage = e2.getMessage();
            if (emessage != null) {
                throw new IOException(e2.getMessage());
            } else {
                throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
            }
        }
        return in;

    }

}
