/*
 * Registers this device with a remote service and logs the reply. doInBackground calls
 * runRegistration, which calls postRegistration. postRegistration sends the stored credentials, a
 * device identifier and the messaging token as a form-encoded HTTPS POST, and returns the response
 * stream, or null on any failure. runRegistration reads that whole stream, writes it to the app
 * log and closes it. Nothing is returned to the caller, so success and failure show only in the
 * log.
 */
package app.register;

import android.content.Context;
import android.content.SharedPreferences;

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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import app.util.AppPrefs;
import app.util.AppLogger;
import app.util.BackgroundTask;
import app.util.AppUtils;

public class RegisterDeviceTask extends BackgroundTask<Void, Void, Void> {

    /**
     * Used for the SSL socket factory, device identifier, version name, error string lookup and
     * logging.
     */
    private final Context context;
    /**
     * Sent as clientMessagingToken. URLEncoder.encode throws on a null token, which
     * postRegistration catches, so it then returns a null stream.
     */
    private String messagingToken;

    //<editor-fold desc="Constructors">
    public RegisterDeviceTask(Context context, String token) {
        this.context = context;
        this.messagingToken = token;
    }
    //</editor-fold>

    //<editor-fold desc="Internal Helper Methods">

    private InputStream postRegistration() {
        // Stays null if any step below throws, so callers must handle a null return.
        InputStream is = null;
        SharedPreferences appPrefs = AppPrefs.getPreferences();
        String username = appPrefs.getString("username", "");
        String password = appPrefs.getString("password", "");
        // Missing keys read as the empty string, so these three values are never null.
        String pvtKey = appPrefs.getString("encpassword", "");

        String encrypted = "";
        // The stored key is only encrypted when present. A null result from encryptPassword is
        // then turned into the empty string, so the equals check before appending pvtkey cannot
        // fail on null.
        if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
            encrypted = AppUtils.encryptPassword(context, pvtKey);
        }
        if (encrypted == null) {
            encrypted = "";
        }

        HttpsURLConnection con = null;
        try {
            // Every value is URL-encoded as UTF-8, so characters such as & or = inside a password
            // cannot split a field.
            String data = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&deviceId=" + URLEncoder.encode(AppUtils.getPhoneState(context), "UTF-8") +
                    "&clientMessagingToken=" + URLEncoder.encode(messagingToken, "UTF-8")
                    + "&clientType=" + URLEncoder.encode("ANDROID", "UTF-8");

            // The pvtkey field is added only when an encrypted value exists.
            if (!encrypted.equals("")) {
                data += "&pvtkey=" + URLEncoder.encode(encrypted, "UTF-8");
            }
            URL url = new URL("https://app.backupservice.example/service/registerDevice");
            try {
                con = (HttpsURLConnection) url.openConnection();
                // The four checked SSL-setup exceptions become one IOException carrying a
                // localized message, which the outer catch then handles like any other failure.
                SSLSocketFactory sslSocketFactory = AppUtils.getSslSocketFactory(context);
                con.setSSLSocketFactory(sslSocketFactory);
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }
            con.setRequestMethod("POST");
            // Because gzip is requested, the response encoding is checked below before the stream
            // is returned.
            con.setRequestProperty("Accept-Encoding", "gzip");
            con.setRequestProperty("User-Agent", "BackupApp-Android(" + AppUtils.getVersionName(context) + ")");
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            // Closed in finally so the request body stream is released even if writing fails.
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            try {
                wr.writeBytes(data);
                wr.flush();
            } finally {
                wr.close();
            }

            is = con.getInputStream();
            String encoding = con.getContentEncoding();
            // The stream is wrapped only when the server reports gzip; otherwise the raw stream is
            // returned.
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }
        } catch (Exception ex) {
            // The failure only reaches stderr; the caller just sees null.
            ex.printStackTrace();
            if (con != null) {
                con.disconnect();
            }
        }


        return is;
    }

    /**
     * Reads the whole reply into memory in 8 KB chunks and decodes it as UTF-8. If
     * postRegistration returned null, the first read throws a NullPointerException, which is
     * logged as a failed registration.
     */
    private void runRegistration() {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = postRegistration();
            baos = new ByteArrayOutputStream();
            int r = 0;
            byte[] buffer = new byte[8192];
            // read returns -1 only at end of stream; a zero-byte read just loops again.
            while ((r = is.read(buffer)) >= 0) {
                baos.write(buffer, 0, r);
            }
            byte[] responseByteArray = baos.toByteArray();
            String response = new String(responseByteArray, "UTF-8");
            AppLogger.appendLog(context, "FCM Register Device Response -> " + response);
        } catch (Exception ex) {
            AppLogger.appendLog(context, "FCM Register Device failed -> " + ex);
        } finally {
            // Errors while closing are ignored, so they cannot replace the outcome already logged.
            try {
                if (is != null) {
                    is.close();
                }
                if (baos != null)
                    baos.close();
            } catch (Exception ex) {
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="BackgroundTask implementation">
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The whole registration runs here; the result is always null because the outcome goes
        // only to the log.
        runRegistration();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
    //</editor-fold>
}
