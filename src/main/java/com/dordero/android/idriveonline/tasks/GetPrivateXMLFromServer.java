/*
 * Signs a device in to a remote service over HTTPS and then links that device.
 * getPrivateXMLFromServer reads the stored credentials, server address and optional private key
 * from the "IDrivePrefFile" preferences and posts them through openHttpConnectionForPrivateXML.
 * That helper saves the RESTORE_STATUS response header in strRestoreStatus, which decides the
 * outcome, so the connection must be opened before the status is checked. For a single-device
 * sign-in that succeeds, LinkDevice runs on a new thread, posts to a fixed link endpoint through
 * openHttpConnectionForLinkUnlink, and records "islinked" when the server reports success.
 */
package com.dordero.android.idriveonline.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.DeviceListParser;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.util.Utility;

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
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class GetPrivateXMLFromServer  {

    /**
     * Used by openHttpConnectionForPrivateXML for the advertising id, the socket factory, the
     * version name and error strings; getPrivateXMLFromServer uses its own context parameter
     * instead.
     */
    private Context mContext;
    /**
     * RESTORE_STATUS header from the latest private XML request, or "" when the header is absent;
     * an empty value means success. Every call on this instance overwrites it.
     */
    private String strRestoreStatus = "";


    public GetPrivateXMLFromServer(Context context)
    {
        mContext = context;
    }

    /**
     * Returns "SUCCESS", "ERROR", "ACCOUNT IS UNDER MAINTENANCE", a resource message, or "" when
     * the server reports an invalid address. The user argument is sent as the device Name and pwd
     * as the Identifier; the login uid and pwd come from preferences.
     */
    public String getPrivateXMLFromServer(final Context context, String user, String pwd, String toggle,
                                          boolean isMorethanOne)
    {
        String result = "";

        SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

        String userName = settings.getString("username", "");
        String password = settings.getString("password", "");
        String serveraddress = settings.getString("servername", "");

        // Only a non-empty stored key is decrypted; an empty one stays "", so no pvtkey field is
        // posted.
        String pvtkey = settings.getString("encpassword", "");
        if (pvtkey != null && !pvtkey.equalsIgnoreCase("")) {
            pvtkey = Utility.getDecryptedPvtKey(context, pvtkey);
        }

        String URL = "https://" + serveraddress + "/sc/evs/jsp/EVSLiteGetXml_async.jsp";

        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            in = openHttpConnectionForPrivateXML(URL, userName, password, pvtkey, user, pwd, toggle, isMorethanOne);

            out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len = 0;
            // Reads until read returns -1, collecting the whole body in memory in 1 KB chunks.
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }

            byte[] dat = out.toByteArray();
            String AutoLoginResponse = new String(dat, 0, dat.length, "UTF-8");

            // A body that is empty or whitespace only gives the no-response message.
            if (AutoLoginResponse.trim().equals("")) {
                result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
            } else if (AutoLoginResponse.indexOf("INVALID SERVER ADDRESS") != -1) {
                // Starts a background server-address lookup and leaves result as "", so the caller
                // gets an empty string. This test runs before the RESTORE_STATUS test, so it wins
                // even when that header is set.
                getServerThreadCall(context);
            } else if (strRestoreStatus.equals(""))
            {
                result = "SUCCESS";
                // When isMorethanOne is true, only "SUCCESS" is returned: no linking and no
                // parsing of the device list.
                if (!isMorethanOne) {

                    Utility.setLogout(false);

                    // call link
                    Runnable task;
                    // The link result is discarded. The thread runs alongside the parsing below,
                    // so parseDocument does not wait for the link request.
                    task = new Runnable() {
                        @Override
                        public void run() {
                            // calling link device to link device

                            Context appContext = context.getApplicationContext();

                            LinkDevice(appContext);
                        }
                    };

                    new Thread(task).start();

                    // got private XML
                    DeviceListParser devicelistParser = new DeviceListParser(context);
                    devicelistParser.parseDocument(AutoLoginResponse);
                }

            } else {
                // Any non-empty RESTORE_STATUS header gives "ERROR", whatever the body holds.
                result = "ERROR";
            }
        } catch (IOException e) {
            String message = e.getMessage();
            // String.valueOf turns a null message into "null", so the contains check cannot throw.
            if (String.valueOf(message).contains("Connection refused"))
            {
                result = "ACCOUNT IS UNDER MAINTENANCE";
            }
            else {

                result = context.getResources().getString(R.string.server_error_connection_msg);
            }

        } catch (Exception e) {



            // Catches anything else, such as runtime failures raised while parsing the device
            // list.
            result = context.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            // Failures while closing are swallowed so they never replace the computed result.
            try {
                in.close();
                out.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Builds a form-encoded body and sends it as an HTTPS POST. It records RESTORE_STATUS and
     * returns the body stream, gunzipped when needed. The caller owns the returned stream and must
     * close it.
     */
    private InputStream openHttpConnectionForPrivateXML(String strURL, String strUsername,
                                                        String strPassword, String pvtkey, String deviceName, String identifier,
                                                        String toggleValue, boolean isMorethanOne) throws IOException {

        String postParameters = "";

        String advertise = "";
        if (isMorethanOne) {
            //generate 9 digit number
            Random r = new Random();
            // nextInt(900000000) gives 0..899999999, and adding 100000000 gives
            // 100000000..999999999, so the value always has nine digits: 0 becomes 100000000 and
            // 899999999 becomes 999999999.
            int nine_digit = r.nextInt(900000000) + 100000000;
            advertise = String.valueOf(nine_digit);

        } else {
            advertise = Utility.getAdvertisingIdFromDevice(mContext);
        }

        try {

            // Every field but android_id goes through URLEncoder; the advertise value is appended
            // as is.
            postParameters = "uid=" + URLEncoder.encode(strUsername, "UTF-8") + "&pwd="
                    + URLEncoder.encode(strPassword, "UTF-8") + "&Type="
                    + URLEncoder.encode("android", "UTF-8") + "&Identifier="
                    + URLEncoder.encode(identifier, "UTF-8") + "&Name="
                    + URLEncoder.encode(deviceName, "UTF-8") + "&calendar="
                    + URLEncoder.encode("yes", "UTF-8") + "&android_folders="
                    + URLEncoder.encode("yes", "UTF-8") + "&android_id=" + advertise;

            if (!pvtkey.equals("")) {
                postParameters += "&pvtkey=" + URLEncoder.encode(pvtkey, "UTF-8");
            }

            URL url = new URL(strURL);
            HttpsURLConnection conn = null;

            conn = (HttpsURLConnection) url.openConnection();
            try {
                // The four checked exceptions from building the socket factory all become an
                // IOException carrying the client-certificate message. That exception passes
                // through the outer catch below, which rethrows it with the same message.
                conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
            } catch (final CertificateException e) {
                throw new IOException(mContext.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (final NoSuchAlgorithmException e) {
                throw new IOException(mContext.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (final KeyStoreException e) {
                throw new IOException(mContext.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (final KeyManagementException e) {
                throw new IOException(mContext.getResources().getString(
                        R.string.client_certificate_exception));
            }
            conn.setRequestMethod("POST");

            // Asks for gzip; the decompression is done by hand after the response arrives.
            conn.setRequestProperty("Accept-Encoding", "gzip");

            String versionName = Utility.getVersionName(mContext);

            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + versionName + ")");

            conn.setUseCaches(false);
            conn.setDoInput(true);
            // setDoOutput(true) is needed before getOutputStream can be used to send the POST
            // body.
            conn.setDoOutput(true);

            // Send request
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low eight bits of each char, which works here because
            // URLEncoder output is ASCII.
            wr.writeBytes(postParameters);

            wr.flush();
            wr.close();

            // The header is read here, before the body stream is taken, and a null value is stored
            // as "" so the caller can compare with equals.
            strRestoreStatus = conn.getHeaderField("RESTORE_STATUS");
            if(strRestoreStatus == null)
            {
                strRestoreStatus = "";
            }

            // With HttpURLConnection, getInputStream throws an IOException for error statuses,
            // which the catch below handles.
            InputStream in = conn.getInputStream();
            String encoding = conn.getContentEncoding();
            in = (encoding != null && encoding.equalsIgnoreCase("gzip")) ? new GZIPInputStream(in)
                    : in;

            return in;

        } catch (IOException e) {
            // Rethrows with the same message so the caller's "Connection refused" test still
            // works; when there is no message, the connection error string is used.
            String message = e.getMessage();
            if (message != null) {
                throw new IOException(message);
            } else {
                throw new IOException(mContext.getResources().getString(
                        R.string.server_error_connection_msg));
            }
        }
    }

    /**
     * Fire-and-forget: the thread reads the stored credentials again and passes them to
     * HttpUtils.getServerAddress; nothing is returned to the caller.
     */
    private void getServerThreadCall(final Context context) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile",
                        Context.MODE_PRIVATE);

                String userName = settings.getString("username", "");
                String password = settings.getString("password", "");
                HttpUtils.getServerAddress(userName, password, context, false);

            }
        };
        new Thread(task).start();
    }

    /**
     * Returns "" when sync is not enabled. Otherwise it returns "SUCCESS", the server's "desc"
     * text, or an error or maintenance message, following the same IOException mapping as
     * getPrivateXMLFromServer.
     */
    public String LinkDevice(Context context)
    {
        String response = "";

        SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

        String userName = settings.getString("username", "");
        String password = settings.getString("password", "");

        String pvtkey = settings.getString("encpassword", "");

        String syncEnabled = settings.getString("syncEnabled", "");

        // Defaults to "no", which selects the stored EVS identifier as device_id below.
        String dedup = settings.getString("dedup", "no");
        String current_device = settings.getString("current_device", "");
        String evsIdentifier = settings.getString("evsidentifier", "");

        // The test is case-sensitive and only checks the ending, so "YES" passes and "yes" does
        // not.
        if (syncEnabled != null && syncEnabled.endsWith("YES")) {

            String identifier = "";
            // When dedup is anything but "no", device_id is sent empty.
            if (dedup.equalsIgnoreCase("no"))
            {
                identifier = evsIdentifier;
            }
            if (pvtkey != null && !pvtkey.equalsIgnoreCase("")) {
                pvtkey = Utility.getDecryptedPvtKey(context, pvtkey);
            }
            InputStream in = null;
            ByteArrayOutputStream out = null;
            String URL = "https://app.vendor.example/appjsp/deviceLink.jsp";

            try {
                in = openHttpConnectionForLinkUnlink(URL, userName, password, identifier,
                        dedup, current_device, context);

                out = new ByteArrayOutputStream();
                // Uses an 8 KB buffer; like the sign-in path, it keeps the whole body in memory.
                byte[] buf = new byte[8192];
                int len = 0;
                while ((len = in.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }

                byte[] dat = out.toByteArray();
                String linkResponse = new String(dat, 0, dat.length, "UTF-8");

                // Set first, then replaced on a blank body or a non-SUCCESS message.
                response = "SUCCESS";
                if (linkResponse.trim().equals("")) {
                    response = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                } else {

                    // The body must be JSON with a "message" field; when it is missing, getString
                    // throws a JSONException, which the generic catch turns into ERROR_EXCEPTION.
                    JSONObject jObj = new JSONObject(linkResponse);
                    String msg = jObj.getString("message");
                    if (msg.equalsIgnoreCase("SUCCESS")) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("islinked", "y");
                        editor.apply();

                        IDriveApplication.enterBackground();
                    } else
                    {
                        // When the message is not SUCCESS, the server's "desc" text becomes the
                        // return value; getString throws if that field is missing.
                        response = jObj.getString("desc");
                    }
                }
            } catch (IOException e) {
                String message = e.getMessage();
                if (String.valueOf(message).contains("Connection refused")) {
                    response = "ACCOUNT IS UNDER MAINTENANCE";
                } else {

                    response = context.getResources().getString(
                            R.string.server_error_connection_msg);
                }
            } catch (Exception e) {



                response = context.getResources().getString(
                        R.string.ERROR_EXCEPTION);
            } finally {
                try {
                    // The null checks let cleanup reach out even when the connection failed before
                    // in was set.
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                } catch (Exception e) {

                }
            }
        }

        return response;
    }

    /**
     * Same request setup as openHttpConnectionForPrivateXML but with the passed context, and no
     * response header is recorded. The caller closes the returned stream.
     */
    private InputStream openHttpConnectionForLinkUnlink(String strURL, String strUsername,
                                                        String strPassword, String identifier,
                                                        String dedup, String current_device,
                                                        Context context)
            throws IOException {

        String postParameters = "";

        try {

            // The device_type and app_type constants are sent unchanged.
            postParameters = "username=" + URLEncoder.encode(strUsername, "UTF-8") + "&password="
                    + URLEncoder.encode(strPassword, "UTF-8") + "&device_id="
                    + URLEncoder.encode(identifier, "UTF-8") + "&device_type="
                    + URLEncoder.encode("5", "UTF-8") + "&app_type="
                    + URLEncoder.encode("I", "UTF-8");

            // With dedup "yes", the name is current_device up to its last underscore, so
            // "Pixel_7_abc" gives "Pixel_7". A value with no underscore sends an empty name;
            // otherwise the build model is sent.
            if(dedup.equalsIgnoreCase("yes"))
            {
                String deviceName = "";
                if (current_device.contains("_"))
                {
                    deviceName =  current_device.substring(0, current_device.lastIndexOf("_"));
                }
                postParameters += "&device_name=" + URLEncoder.encode(deviceName, "UTF-8");
            }
            else
            {
                String deviceName = Build.MODEL;
                postParameters += "&device_name=" + URLEncoder.encode(deviceName, "UTF-8");
            }

            URL url = new URL(strURL);
            HttpsURLConnection conn = null;

            conn = (HttpsURLConnection) url.openConnection();
            try {
                conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
            } catch (final CertificateException e) {
                throw new IOException(context.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (final NoSuchAlgorithmException e) {
                throw new IOException(context.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (final KeyStoreException e) {
                throw new IOException(context.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (final KeyManagementException e) {
                throw new IOException(context.getResources().getString(
                        R.string.client_certificate_exception));
            }
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Accept-Encoding", "gzip");

            String versionName = Utility.getVersionName(context);

            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + versionName + ")");

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Send request
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postParameters);

            wr.flush();
            wr.close();

            // As in the sign-in helper, error statuses throw here and are rethrown by the catch
            // below with their message.
            InputStream in = conn.getInputStream();
            String encoding = conn.getContentEncoding();
            in = (encoding != null && encoding.equalsIgnoreCase("gzip")) ? new GZIPInputStream(in)
                    : in;

            return in;

        } catch (IOException e) {
            String message = e.getMessage();
            if (message != null) {
                throw new IOException(message);
            } else {
                throw new IOException(context.getResources().getString(
                        R.string.server_error_connection_msg));
            }
        }
    }
}
