/*
 * Links or unlinks this device with the backup account by posting the saved credentials and device
 * details as a form to an HTTPS endpoint, then reading a JSON reply. A task is built with a mode
 * (linkMode or unlinkMode) and an optional device name, id and flags. run calls linkDevice, which
 * reads preferences, picks the device id and URL, and calls postRequest to build the body and open
 * the connection. linkDevice turns the reply or any failure into a result string, and on a
 * successful link records it in preferences; run drops that string.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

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
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class DeviceLinkTask2 implements Runnable {

    /**
     * These values are compared against mode; any mode other than linkMode posts to the unlink
     * endpoint.
     */
    public static String linkMode = "LINK_MODE";
    public static String unlinkMode = "UNLINK_MODE";
    private Context context;
    private String mode = "";
    private String deviceName = "";
    private String deviceId = "";
    /**
     * When dedup is on, nickUpdate makes the body send deviceName with nickUpdate=YES;
     * useDeviceName makes the body use the deviceId field instead of the id passed to postRequest.
     */
    private boolean nickUpdate = false;
    private boolean useDeviceName = false;

    public DeviceLinkTask2(String mode, Context context) {
        this.mode = mode;
        this.context = context;
    }


    public DeviceLinkTask2(String mode, Context context, String devicename, String deviceid, boolean nickUpdt) {
        this.mode = mode;
        this.context = context;
        this.deviceName = devicename;
        this.nickUpdate = nickUpdt;
        this.deviceId = deviceid;
    }

    public DeviceLinkTask2(String mode, Context context, String deviceId, boolean isUseDeviceName) {
        this.mode = mode;
        this.context = context;
        this.useDeviceName = isUseDeviceName;
        this.deviceId = deviceId;
    }

    /**
     * Returns the response stream, unzipped when the server reports gzip; the caller reads and
     * closes it. btArgDeviceId is sent as device_id only when useDeviceName is false and
     * nickUpdate is not used.
     */
    private InputStream postRequest(String urlString, String username, String password, String btArgDeviceId, String enableDedup, String dedupDevice) throws IOException {
        String postBody = "";
        HttpsURLConnection urlConn = null;
        InputStream dis = null;

        try {
            // Each value is URL-encoded, so characters such as & or = in the password cannot split
            // the form fields.
            postBody = "username=" + URLEncoder.encode(username, "UTF-8") +
                    "&password=" + URLEncoder.encode(password, "UTF-8") +
                    "&device_type=" + URLEncoder.encode("5", "UTF-8") +
                    "&app_type=" + URLEncoder.encode("I", "UTF-8");

            // With dedup off the body sends Build.MODEL; with dedup on and nickUpdate it sends
            // deviceName and the deviceId field. With dedup on and no nickUpdate it sends
            // dedupDevice cut at its last underscore, so "Pixel_7_ab12" becomes "Pixel_7". If that
            // value has no underscore, no device fields are sent at all.
            if (useDeviceName) {

                if (enableDedup.equalsIgnoreCase("yes")) {
                    if (!nickUpdate) {
                        if(dedupDevice.contains("_")){
                            String newDeviceName = dedupDevice.substring(0, dedupDevice.lastIndexOf("_"));
                            postBody = postBody +
                                    "&device_name=" + URLEncoder.encode(newDeviceName, "UTF-8") +
                                    "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");

                        }


                    } else {
                        postBody = postBody +
                                "&device_name=" + URLEncoder.encode(deviceName, "UTF-8") +
                                "&device_id=" + URLEncoder.encode(deviceId, "UTF-8") + "&nickUpdate=YES";
                    }

                } else {
                    postBody = postBody +
                            "&device_name=" + URLEncoder.encode(Build.MODEL, "UTF-8") +
                            "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
                }
            } else {
                if (enableDedup.equalsIgnoreCase("yes")) {

                    if (!nickUpdate) {
                        if(dedupDevice.contains("_")){
                            String newDeviceName = dedupDevice.substring(0, dedupDevice.lastIndexOf("_"));
                            postBody = postBody +
                                    "&device_name=" + URLEncoder.encode(newDeviceName, "UTF-8") +
                                    "&device_id=" + URLEncoder.encode(btArgDeviceId, "UTF-8");
                        }

                    } else {
                        postBody = postBody +
                                "&device_name=" + URLEncoder.encode(deviceName, "UTF-8") +
                                "&device_id=" + URLEncoder.encode(deviceId, "UTF-8") + "&nickUpdate=YES";
                    }
                } else {
                    postBody = postBody +
                            "&device_name=" + URLEncoder.encode(Build.MODEL, "UTF-8") +
                            "&device_id=" + URLEncoder.encode(btArgDeviceId, "UTF-8");
                }
            }
            URL urlObj = new URL(urlString);
            urlConn = (HttpsURLConnection) urlObj.openConnection();


            try {
                // Any failure building the client socket factory is turned into an IOException
                // with a localized message, which reaches the caller's IOException handler.
                SSLSocketFactory socketFactory = AppUtils.getSslSocketFactory(context.getApplicationContext());
                //only for https
                urlConn.setSSLSocketFactory(socketFactory);

            } catch (CertificateException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }


            urlConn.setRequestMethod("POST");
            // Asks for a gzip body; the Content-Encoding check below decides whether to unwrap it.
            urlConn.setRequestProperty("Accept-Encoding", "gzip");

            urlConn.setRequestProperty("User-Agent", "CloudBackup-Android" + "(" + AppUtils.getVersionName(context) + ")");
            urlConn.setUseCaches(false);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);

            // writeBytes keeps only the low byte of each char, which is enough because the
            // URL-encoded body is ASCII.
            DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());
            dos.writeBytes(postBody);
            dos.flush();
            dos.close();


            // getInputStream throws an IOException on an HTTP error status; the handler below
            // rewraps it.
            dis = urlConn.getInputStream();


            String responseEncoding = urlConn.getContentEncoding();

            if ((null != responseEncoding) && responseEncoding.equalsIgnoreCase("gzip")) {
                dis = new GZIPInputStream(dis);
            }
        } catch (IOException e) {
            // An IOException with a message is rethrown carrying only that message. One with a
            // null message is rethrown as it is.
            String errMsg = e.getMessage();
            if (errMsg != null) {
                throw new IOException(errMsg);
            }
            throw e;
        }
        return dis;
    }

    /**
     * Returns "SUCCESS", or the server's desc on any other message. It can also return a localized
     * error string or the maintenance notice. The result is empty when sync is not enabled, or
     * when an IOException without "Connection refused" occurs.
     */
    String linkDevice() {


        SharedPreferences twigsPref = AppPrefs.getPreferences();
        String username = twigsPref.getString("username", "");
        String password = twigsPref.getString("password", "");
        String syncEnabled = twigsPref.getString("syncEnabled", "");
        String enableDedup = twigsPref.getString("dedup", "no");
        String dedupDevice = twigsPref.getString("current_device", "");


        InputStream is = null;
        ByteArrayOutputStream baos = null;
        String responseString = "";

        // Nothing is posted unless the syncEnabled preference ends with "YES".
        if (syncEnabled.endsWith("YES")) {
            String deviceid = AppUtils.getPhoneState(context);

            String id = "";
            // id becomes btArgDeviceId, which postRequest reads only when useDeviceName is false,
            // and in that case this test always picks the phone's own id.
            if (!deviceid.equalsIgnoreCase(deviceId) && useDeviceName) {
                id = deviceId;
            } else {
                id = deviceid;
            }
            String postUrl = "";
            if (mode.equals(linkMode)) {
                postUrl = "https://app.backupservice.example/backup/appjsp/deviceLink.jsp";
            } else {
                postUrl = "https://app.backupservice.example/backup/appjsp/deviceUnlink.jsp";
            }




            try {
                is = postRequest(postUrl, username, password, id, enableDedup, dedupDevice);
                baos = new ByteArrayOutputStream();

                byte[] buffer = new byte[8192];
                int alen;

                // read returns -1 at the end of the stream; copying 8 KB at a time collects the
                // whole body, already gunzipped if the server sent gzip.
                while ((alen = is.read(buffer)) >= 0) {
                    baos.write(buffer, 0, alen);
                }
                byte[] responseBytes = baos.toByteArray();
                String responseString_temp = new String(responseBytes, "UTF-8");

                if (responseString_temp.trim().equals("")) {
                    responseString = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                } else {

                    // A reply that is not JSON, or lacks message or desc, throws JSONException and
                    // ends in the generic ERROR_EXCEPTION string.
                    JSONObject generalObject = new JSONObject(responseString_temp);

                    String message = generalObject.getString("message");
                    String desc = generalObject.getString("desc");
                    if (mode.equalsIgnoreCase(linkMode)) {
                        if (message.equalsIgnoreCase("SUCCESS")) {
                            // Only a successful link, not an unlink, marks the device as linked;
                            // commit writes synchronously before enterBackground runs.
                            SharedPreferences.Editor prefsEditor = twigsPref.edit();
                            prefsEditor.putString("islinked", "y");
                            prefsEditor.commit();
                            IDriveApplication.enterBackground();
                        }
                    }

                    if (message.equalsIgnoreCase("SUCCESS")) {
                        responseString = message;
                    } else {
                        responseString = desc;
                    }

                }
            } catch (ClientProtocolException e) {
                // ClientProtocolException is a subclass of IOException, so it has to be caught
                // before the IOException handler to get its own message.
                responseString = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
            } catch (IOException e) {

                String errMsg = e.getMessage();
                // Any other IOException leaves responseString empty.
                if (errMsg != null && errMsg.contains("Connection refused"))
                    responseString = "ACCOUNT IS UNDER MAINTENANCE";
            } catch (Exception e) {

                responseString = context.getResources().getString(R.string.ERROR_EXCEPTION);
            } finally {
                try {
                    is.close();
                    baos.close();
                } catch (Exception e) {
                }
            }
        }


        return responseString;
    }

    @Override
    public void run() {

        // The result string is discarded, so a caller that needs it must call linkDevice directly.
        linkDevice();

    }
}
