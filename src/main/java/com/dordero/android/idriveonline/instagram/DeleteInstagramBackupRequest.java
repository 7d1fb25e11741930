/*
 * A background task that asks the account's server to delete the item whose id is passed as the
 * first parameter, then reports the outcome. It builds an HTTPS POST with the stored username,
 * password and optional decrypted key, using a socket factory from
 * Utility.getSSLSocketFactory_Certificate, and parses the XML reply. A null result means the reply
 * was handled here: on success a message is shown and a file-list refresh is broadcast, and on an
 * invalid-server reply a thread is started to refresh the server address. Any non-null result is
 * an error text for the caller to show.
 */
package com.dordero.android.idriveonline.instagram;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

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

import util.AppUtils;

import org.apache.http.client.ClientProtocolException;

public class DeleteInstagramBackupRequest extends AsyncTask<String, Void, String> {
    /**
     * Application Execution Context
     */
    private Context context;

    public DeleteInstagramBackupRequest(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first argument is used; calling with no arguments throws
        // ArrayIndexOutOfBoundsException.
        String id = params[0];

        return this.deleteInstagramStatus(id);

    }

    private String deleteInstagramStatus(String id) {
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        String resultData = null;
        SharedPreferences prefs = context.getSharedPreferences(
                "IDrivePrefFile", 0);
        String userName = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String server = prefs.getString("servername", "");
        String epwd = prefs.getString("encpassword", "");
        // If decryption returns null, the epwd.length() call in the request method throws
        // NullPointerException, which is reported as ERROR_EXCEPTION.
        if (epwd != null && !epwd.equalsIgnoreCase("")) {
            epwd = Utility.getDecryptedPvtKey(context, epwd);

        }
        // The stored server name must be a bare host; the scheme and path are added here.
        server = "https://" + server + "/sc/evs/deleteInstagramRequest";

        try {

            inputStream = this.OpenHttpConnectionToDeleteFBStatus(server, userName, password, id, epwd);
            baos = new ByteArrayOutputStream();
            byte[] buff = new byte[8192];
            int len = -1;
            while ((len = inputStream.read(buff)) >= 0) {
                baos.write(buff, 0, len);
            }
            byte[] outBuff = baos.toByteArray();
            String xmlResponse = new String(outBuff, "UTF-8");
            // An empty or whitespace-only body gives ERROR_NO_RESPONSE without running the parser.
            if (xmlResponse.trim().equals("")) {
                resultData = context.getResources().getString(
                        R.string.ERROR_NO_RESPONSE);
                return resultData;
            }

            XMLParser xmlParser = new XMLParser(
                    27, context);
            xmlParser.parseDocument(xmlResponse);
            String response = xmlParser.getResponse();
            xmlParser.getForgotPassMessage();

            // Returning null tells the caller there is no error to display, since the message was
            // already shown here.
            if (response.equalsIgnoreCase("SUCCESS")) {
                AppUtils.showMessage(context,
                        context.getString(R.string.MESG_QUOTA_FULL));
                Utility.sendbroadcastForUpdateFilelist(context);
                return null;
            } else if (response.indexOf("INVALID SERVER ADDRESS") != -1) {
                // Invalid Server ADDRESS error msg
                getServerThreadCall();
                return null;

            } else {
                resultData = context.getResources().getString(
                        R.string.ERROR_NO_RESPONSE);
                return resultData;
            }

        } catch (ClientProtocolException e) {
            resultData = context.getResources().getString(
                    R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {
            resultData = Utility.getNoInternetErrorMessage(context);
        } catch (Exception e) {
            resultData = context.getResources().getString(
                    R.string.ERROR_EXCEPTION);
        } finally {
            // If the connection never opened, inputStream.close throws and is ignored, so baos is
            // not closed; closing a ByteArrayOutputStream has no effect anyway.
            try {
                inputStream.close();
                baos.close();
            } catch (Exception e) {
            }
        }
        return resultData;

    }

    private InputStream OpenHttpConnectionToDeleteFBStatus(String serverURL,
                                                           String opp_userName, String opp_Password, String id,
                                                           String epwd) throws IOException, ClientProtocolException {
        InputStream inputStream = null;
        try {
            URL url = null;
            String urlParameters = "uid="
                    + URLEncoder.encode(opp_userName, "UTF-8") + "&"
                    + "pwd="
                    + URLEncoder.encode(opp_Password, "UTF-8") + "&"
                    + "instagram_id" + "=" + URLEncoder.encode(id, "UTF-8");
            // The pvtkey field is sent only when a key is present.
            if (epwd.length() > 0) {
                urlParameters += "&" + "pvtkey" + "="
                        + URLEncoder.encode(epwd, "UTF-8");
            }

            url = new URL(serverURL);

            HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
            try {
                // The four certificate failures become IOExceptions here, but the outer
                // IOException handler below replaces their message with the no-internet text, so
                // the caller never sees client_certificate_exception.
                SSLSocketFactory sslFact = Utility
                        .getSSLSocketFactory_Certificate(context
                                .getApplicationContext());
                httpConn.setSSLSocketFactory(sslFact);
            } catch (CertificateException e) {
                throw new IOException(context.getApplicationContext()
                        .getResources().getString(
                                R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext()
                        .getResources().getString(
                                R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext()
                        .getResources().getString(
                                R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext()
                        .getResources().getString(
                                R.string.client_certificate_exception));
            }
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Accept-Encoding",
                    "gzip");

            httpConn.setRequestProperty("User-Agent",
                    "IDriveOnline-Android" + "(" + Utility.getVersionName(context) + ")");
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(
                    httpConn.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            // HTTP error statuses make getInputStream throw IOException, which is turned into the
            // no-internet message below.
            inputStream = httpConn.getInputStream();

            // The body was requested with gzip, so a gzip Content-Encoding is unwrapped before the
            // caller reads it.
            String encodingHeader = httpConn.getContentEncoding();
            if ((encodingHeader != null)
                    && (encodingHeader
                    .equalsIgnoreCase("gzip"))) {

                inputStream = new GZIPInputStream(inputStream);
            }

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            throw new IOException(Utility.getNoInternetErrorMessage(context));
        }

        return inputStream;

    }

    /**
     * Fire-and-forget: nothing joins the thread or uses its result, and the current task returns
     * straight away.
     */
    private void getServerThreadCall() {
        Runnable serverThread = new Runnable() {

            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences(
                        "IDrivePrefFile", 0);
                String userName = prefs.getString(
                        "username", "");
                String passWord = prefs.getString(
                        "password", "");

                // Reads the credentials again on the new thread instead of reusing the values from
                // the request.
                HttpUtils.getServerAddress(userName, passWord, context,
                        false);
            }
        };
        Thread thread = new Thread(serverThread);
        thread.start();
    }

}
