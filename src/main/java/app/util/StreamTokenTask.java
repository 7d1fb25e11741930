/*
 * Requests a streaming token for one file from the server's getStreamToken endpoint and hands the
 * outcome to a LoginListener. doInBackground takes the file path, item id and mp4 flag from its
 * parameters, and fetchStreamToken then picks one of two requests. The account request sends
 * credentials from preferences, and the share request sends a stored cookie. The reply, which may
 * be gzip-compressed, is read into a string and parsed, and the token from the first result row is
 * kept in a field. onPreExecute and onPostExecute wrap the run with the listener's start and end
 * callbacks, and onPostExecute delivers the message, token and request details.
 */
package app.util;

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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * doInBackground fills filePath, itemId, mp4Flag, fileName and streamToken, and onPostExecute
 * reads them. streamToken stays null unless the reply message is SUCCESS and has at least one row.
 */
public class StreamTokenTask extends BackgroundTask<String, Void, String> {

    Context context;
    /**
     * Chooses the request in fetchStreamToken: true means postAccountRequest with stored
     * credentials, false means postShareRequest with the stored cookie.
     */
    private boolean useAccount;
    String deviceId;
    private String filePath;
    private String itemId;
    private String streamToken;
    private String fileName;
    /**
     * Both post methods call equalsIgnoreCase on this field, so doInBackground must set it before
     * either runs. A value of "y" or "Y" adds mp4_stream=yes to the body.
     */
    private String mp4Flag;


    LoginListener listener;
    String pending = "";
    private String result;
    public String errorCode = "0";

    public StreamTokenTask(Context context, LoginListener listener, boolean isAccountLogin, String devID) {
        this.listener = listener;
        this.context = context;
        this.useAccount = isAccountLogin;
        this.deviceId = devID;
    }

    /**
     * The form body is p plus device_id when deviceId is non-empty. For example, path "/a b.mp4",
     * an empty deviceId and flag "Y" give "p=%2Fa+b.mp4&mp4_stream=yes". The method returns the
     * response stream, unwrapped from gzip when the server says so.
     */
    private InputStream postShareRequest(String url, String cook, String path, String deviceId) throws IOException {
        try {
            AppUtils.getDedupSetting(context);

            String data;
            if ((deviceId == null) || deviceId.isEmpty()) {
                data = "p=" + URLEncoder.encode(path, "UTF-8");
            } else {
                data = "p=" + URLEncoder.encode(path, "UTF-8") + "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
            }

            if (mp4Flag.equalsIgnoreCase("y")) {
                data += "&mp4_stream=" + URLEncoder.encode("yes", "UTF-8");
            }

            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            try {
                // Each certificate and key-setup failure is turned into an IOException with the
                // client-certificate message, so callers only have to handle IOException.
                conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e) {
                IOException exce = new IOException(context.getApplicationContext().getResources().getString(
                        R.string.client_certificate_exception));
                throw exce;
            } catch (NoSuchAlgorithmException e) {
                IOException exce = new IOException(context.getApplicationContext().getResources().getString(
                        R.string.client_certificate_exception));
                throw exce;
            } catch (KeyStoreException e) {
                IOException exce = new IOException(context.getApplicationContext().getResources().getString(
                        R.string.client_certificate_exception));
                throw exce;
            } catch (KeyManagementException e) {
                IOException exce = new IOException(context.getApplicationContext().getResources().getString(
                        R.string.client_certificate_exception));
                throw exce;
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Cookie", cook);
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(context) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body is written and closed before getInputStream. writeBytes keeps only the low
            // byte of each char, which is enough because URL-encoded text is ASCII.
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(data);
            wr.flush();
            wr.close();

            // HttpURLConnection throws IOException here for 4xx and 5xx statuses, and that
            // exception goes to the catch below.
            InputStream inputStream = conn.getInputStream();
            String contentEncoding = conn.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            return inputStream;
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage != null) {
                throw new IOException(errorMessage);
            } else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }
        }
    }

    /**
     * Sends uid and pwd in the body with no cookie. The full path is sent only when the dedup
     * setting is not "yes" and deviceId is empty. Otherwise only AppUtils.getPathSuffix(path) is
     * sent, together with device_id. deviceId must be non-null on both branches, because isEmpty
     * or URLEncoder.encode is called on it.
     */
    private InputStream postAccountRequest(String url, String usrnam, String pwd, String pvtKey, String path, String deviceId) throws IOException {
        try {
            String data;
            String isForDedup = AppUtils.getDedupSetting(context);
            if (!isForDedup.equalsIgnoreCase("yes") && deviceId.isEmpty()) {
                data = "uid=" + URLEncoder.encode(usrnam, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8")
                        + "&p=" + URLEncoder.encode(path, "UTF-8");
            } else {
                String fileName = AppUtils.getPathSuffix(path);

                data = "uid=" + URLEncoder.encode(usrnam, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8")
                        + "&p=" + URLEncoder.encode(fileName, "UTF-8") +
                        "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
            }

            // fetchStreamToken passes the stored "encpassword" value here, and it is added only
            // when non-empty.
            if (!(pvtKey.equals(""))) {
                data += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
            }

            if (mp4Flag.equalsIgnoreCase("y")) {
                data += "&mp4_stream=" + URLEncoder.encode("yes", "UTF-8");
            }

            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            try {
                conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e) {
                IOException exce = new IOException(context.getApplicationContext().getResources().getString(
                        R.string.client_certificate_exception));
                throw exce;
            } catch (NoSuchAlgorithmException e) {
                IOException exce = new IOException(context.getApplicationContext().getResources().getString(
                        R.string.client_certificate_exception));
                throw exce;
            } catch (KeyStoreException e) {
                IOException exce = new IOException(context.getApplicationContext().getResources().getString(
                        R.string.client_certificate_exception));
                throw exce;
            } catch (KeyManagementException e) {
                IOException exce = new IOException(context.getApplicationContext().getResources().getString(
                        R.string.client_certificate_exception));
                throw exce;
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(context) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(data);
            wr.flush();
            wr.close();

            InputStream inputStream = conn.getInputStream();
            String contentEncoding = conn.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            return inputStream;
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage != null) {
                throw new IOException(errorMessage);
            } else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onTaskStart();
    }

    @Override
    protected String doInBackground(String... param) {
        // param must hold at least three elements, in order: file path, item id and mp4 flag.
        filePath = param[0];
        itemId = param[1];
        mp4Flag = param[2];
        // Takes the text after the last "/", so "/docs/clip.mp4" gives "clip.mp4". A path with no
        // slash gives lastIndexOf -1, which keeps the whole string.
        fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        result = fetchStreamToken();
        return result;
    }

    /**
     * Returns a message string for the listener and never throws. Failures become user-facing
     * messages, and on success the token is left in streamToken as a side effect.
     */
    String fetchStreamToken() {
        SharedPreferences prefs = AppPrefs.getPreferences();
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        String result;

        try {
            if (useAccount) {
                String userName = prefs.getString("username", "");
                String password = prefs.getString("password", "");
                String encPassword = prefs.getString("encpassword", "");
                String server = prefs.getString("servername", "");
                inputStream = postAccountRequest("https://" + server + "/sc/evs/getStreamToken", userName, password,
                        encPassword, filePath, deviceId);
            } else {
                String server = prefs.getString("shareevsserver", "");
                String cook = prefs.getString("sharecookie", server);
                inputStream = postShareRequest("https://" + server + "/sc/evs/getStreamToken", cook, filePath, deviceId);
            }
            baos = new ByteArrayOutputStream();
            byte[] dataBuffer = new byte[8192];
            int bytesRead;
            // Reads until read returns -1, buffering the whole reply in memory 8192 bytes at a
            // time.
            while ((bytesRead = inputStream.read(dataBuffer)) >= 0) {
                baos.write(dataBuffer, 0, bytesRead);
            }
            byte[] byteArray = baos.toByteArray();
            String xmlString = new String(byteArray, "UTF-8");
            // A reply that is empty or only whitespace is reported as the no-response message and
            // is not parsed.
            if (xmlString.trim().equals("")) {
                result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
            } else {
                ResponseParser parser = new ResponseParser(8, this.context);
                parser.parseXmlString(xmlString);
                result = parser.getMessage();
                // The parser's message is returned whatever it is, but the token is read only when
                // that message equals SUCCESS, ignoring case.
                if (result.equalsIgnoreCase("SUCCESS")) {
                    // the token is taken from the first result row only
                    ArrayList<Hashtable<String, String>> countItems = parser.getResults();
                    for (int i = 0; i < countItems.size(); i++) {
                        if (i == 0) {
                            streamToken = countItems.get(i).get("token");
                        }
                    }
                }
            }
        } catch (IOException ie) {
            String ermessage = ie.getMessage();
            // String.valueOf turns a null message into "null", which fails the check and falls
            // through to the generic connection message.
            if (String.valueOf(ermessage).contains("Connection refused")) {
                result = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                result = context.getResources().getString(R.string.server_error_connection_msg);
            }

        } catch (Exception e) {
            result = AppUtils.getNoInternetMessage(context);
        } finally {
            // If the request threw before reading, inputStream and baos are still null. Any
            // exception from closing is ignored, and closing a ByteArrayOutputStream has no effect
            // anyway.
            try {
                inputStream.close();
                baos.close();
            } catch (Exception e) {

            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        listener.onTaskEnd();
        if (listener != null) {
            // The listener receives the result message with the token, which is null on failure,
            // and the item id, file name, mp4 flag and request kind, so it can tell which file the
            // reply belongs to.
            listener.onLogin(result, itemId, streamToken, fileName, mp4Flag, useAccount);
        }
    }
}
