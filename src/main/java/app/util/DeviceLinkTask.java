/*
 * Links or unlinks this device with the stored account when run on whatever thread executes the
 * Runnable. run() passes the linking flag to linkOrUnlink, which calls postForm to send the stored
 * credentials and device details as a URL-encoded HTTPS form. linkOrUnlink then reads the whole
 * reply, which may be gzip-compressed, and reduces it to one status string: "SUCCESS", the
 * server's own description, or a localized error. That string goes to the ResultListener together
 * with the device id and the notify flag. On success the application class is moved into or out of
 * background mode to match the operation.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.IDriveApplication;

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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class DeviceLinkTask implements Runnable {
    private Context context;
    private String deviceId;
    /**
     * linking picks the link endpoint when true and the unlink endpoint when false, while notify
     * is only passed through to the callback.
     */
    private boolean linking, notify;
    private String deviceType;
    private String appType;
    /**
     * Holds the status from the last run(), so it reads "" until the first run finishes.
     */
    String result = "";
    ResultListener callback;

    /**
     * devType and appType are sent unchanged as the device_type and app_type form fields; the
     * device model is read from the platform, not passed in.
     */
    public DeviceLinkTask(Context context, String deviceId,String deviceToken, boolean notify, ResultListener callback, String devType, boolean linking, String appType) {
        this.context = context;
        this.deviceId = deviceId;
        this.callback = callback;
        this.notify = notify;
        this.linking = linking;
        this.deviceType = devType;
        this.appType = appType;
    }

    /**
     * Builds name=value pairs joined by '&', with each value UTF-8 URL-encoded, so a value "a b"
     * is sent as "a+b". It returns the open response stream, which the caller must read and close.
     */
    private InputStream postForm(String urlString, String userName, String password, String deviceid, String deviceType, String appType) throws IOException {
        try {
            String delimiter = "&";
            String equalsTo = "=";

            StringBuffer form = new StringBuffer();
            form.append("username");
            form.append(equalsTo);
            form.append(URLEncoder.encode(userName, "UTF-8"));
            form.append(delimiter);
            form.append("password");
            form.append(equalsTo);
            form.append(URLEncoder.encode(password, "UTF-8"));
            form.append(delimiter);
            form.append("device_name");
            form.append(equalsTo);
            form.append(URLEncoder.encode(android.os.Build.MODEL, "UTF-8"));
            form.append(delimiter);
            form.append("device_id");
            form.append(equalsTo);
            form.append(URLEncoder.encode(deviceid, "UTF-8"));
            form.append(delimiter);
            form.append("device_type");
            form.append(equalsTo);
            form.append(URLEncoder.encode(deviceType, "UTF-8"));
            form.append(delimiter);
            form.append("app_type");
            form.append(equalsTo);
            form.append(URLEncoder.encode(appType, "UTF-8"));

            // Send out the HTTP POST request
            URL url = new URL(urlString);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            try {
                // The socket factory is set before any request data is written. Any of the four
                // certificate or key failures becomes an IOException with the localized
                // client-certificate message, so callers handle it as an ordinary I/O error.
                con.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e) {
                String title = context.getResources().getString(R.string.client_certificate_exception);
                throw new IOException(title);
            } catch (NoSuchAlgorithmException e) {
                String title = context.getResources().getString(R.string.client_certificate_exception);
                throw new IOException(title);
            } catch (KeyStoreException e) {
                String title = context.getResources().getString(R.string.client_certificate_exception);
                throw new IOException(title);
            } catch (KeyManagementException e) {
                String title = context.getResources().getString(R.string.client_certificate_exception);
                throw new IOException(title);
            }
            con.setRequestMethod("POST");
            con.setRequestProperty("Accept-Encoding", "gzip");
            con.setRequestProperty("User-Agent", "CloudBackup-Android(" + AppUtils.getVersionName(context) + ")");
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);

            // Send request
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(form.toString());
            wr.flush();
            wr.close();
            // getInputStream sends the request and throws for an HTTP error status. A gzip-encoded
            // reply is wrapped here, so the caller always reads decompressed bytes.
            InputStream is = con.getInputStream();
            String contentEncoding = con.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }

            return is;
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            // Other I/O errors keep their message, which linkOrUnlink searches for "Connection
            // refused". An error with no message gets the localized connection-error text instead.
            if (e.getMessage() != null) {
                throw new IOException(e.getMessage());
            }
            String title = context.getResources().getString(R.string.server_error_connection_msg);
            throw new IOException(title);
        }
    }

    /**
     * Returns "SUCCESS" only when the JSON "message" field equals SUCCESS, ignoring case.
     * Otherwise it returns the server's "desc" text or a localized error, and credentials that
     * were never stored are sent as empty strings.
     */
    String linkOrUnlink(Boolean link) {
        String statusMsg = "SUCCESS";
        String userName, password;
        SharedPreferences prefs = AppPrefs.getPreferences();
        userName = prefs.getString("username", "");
        password = prefs.getString("password", "");
        String serverUrls = link ? "https://app.vendor.example/cloud/appjsp/deviceLink.jsp"
                : "https://app.vendor.example/cloud/appjsp/deviceUnlink.jsp";
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = postForm(serverUrls, userName, password, deviceId, deviceType, appType);
            baos = new ByteArrayOutputStream();
            byte[] readBuf = new byte[8192];
            int numread;
            // Copies the reply in 8 KB chunks until read returns -1.
            while ((numread = is.read(readBuf)) >= 0) {
                baos.write(readBuf, 0, numread);
            }
            byte[] data = baos.toByteArray();
            String result = new String(data, "UTF-8");
            // statusMsg starts as "SUCCESS", so a blank reply must be turned into an error
            // explicitly.
            if (result.trim().equals("")) {
                statusMsg = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
            } else {
                // A reply that is not JSON, or lacks a message or desc key, throws a
                // JSONException, which the generic catch below maps to ERROR_EXCEPTION.
                JSONObject jObject = new JSONObject(result);
                String message = jObject.getString("message");
                if (message.equalsIgnoreCase("SUCCESS")) {
                    // Background mode changes only on a successful reply: a link enters it and an
                    // unlink leaves it.
                    if (link) {
                        IDriveApplication.enterBackground();
                    } else {
                        IDriveApplication.exitBackground();
                    }

                } else {
                    statusMsg = jObject.getString("desc");
                }
            }
        } catch (ClientProtocolException ex) {
            statusMsg = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException ioex) {
            String exMsg = ioex.getMessage();
            // String.valueOf turns a null message into "null", so contains() cannot throw.
            if (String.valueOf(exMsg).contains("Connection refused")) {
                statusMsg = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                statusMsg = context.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception ex) {
            statusMsg = context.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            // Errors while closing are ignored, so the status already worked out is still
            // returned.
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
    public void run() {
        // The callback runs on the same thread as the request, right after the status is stored in
        // result.
        result = linkOrUnlink(linking);
        callback.onStatus(deviceId, result, notify);
    }


}
