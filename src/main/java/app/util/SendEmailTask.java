/*
 * Asks the server to send an app email to the account stored under the "username" preference,
 * while a non-cancelable progress dialog is shown. onPreExecute shows the dialog, and
 * doInBackground runs sendAppEmail. That method posts the uid through requestStream, reads the
 * whole reply, possibly gzipped, and parses its JSON "result". onPostExecute dismisses the dialog
 * and has the activity show its sent toast, whatever the outcome. sendAppEmail returns "SUCCESS"
 * or an error message, kept in status; the parsed result is kept for getResult.
 */
package app.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.dordero.android.idriveonline.FreeSpaceDetailsActivity;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task to send an app email
 */
public class SendEmailTask extends BackgroundTask<String, Void, String> {

    String status = "";
    String result = "";
    ProgressDialog progressDialog = null;
    Context context;
    FreeSpaceDetailsActivity activity;

    /**
     * The dialog is only built here; it is shown in onPreExecute and dismissed in onPostExecute.
     */
    public SendEmailTask(Context c, FreeSpaceDetailsActivity activity) {
        this.context = c;
        this.activity = activity;
        this.progressDialog = new ProgressDialog(this.context);

    }

    /**
     * POSTs a form body of the URL-encoded uid, so "a b@x" is sent as "uid=a+b%40x", and asks for
     * gzip. The caller owns the returned stream and must close it. On an IOException, the error
     * stream is closed, the connection is dropped, and the exception is rethrown with its message
     * or, if there is none, the connection-error string.
     */
    private InputStream requestStream(String url, String uid) throws IOException {
        DataOutputStream wr = null;
        HttpsURLConnection conn = null;
        InputStream inputStream = null;
        InputStream finalInputStream = null;
        try {
            final String p_uid = "uid=" + URLEncoder.encode(uid, "UTF-8");
            URL server = new URL(url);
            conn = (HttpsURLConnection) server.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "CloudBackup-Android(" + AppUtils.getVersionName(context) + ")");
            conn.setUseCaches (false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            wr = new DataOutputStream(conn.getOutputStream ());
            wr.writeBytes(p_uid);
            wr.flush();
            wr.close();
            inputStream = conn.getInputStream();
            String encoding = conn.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                finalInputStream = new GZIPInputStream(inputStream);
            } else {
                finalInputStream = inputStream;
            }
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            if (conn != null) {
                InputStream errorStream = conn.getErrorStream();
                if (errorStream != null) {
                    try {
                        errorStream.close();
                    } catch (IOException ignored) {}
                }
                conn.disconnect();
            }
            String msg = e.getMessage();
            if (msg != null) {
                throw new IOException(msg);
            }
            throw new IOException(this.context.getResources().getString(R.string.server_error_connection_msg));
        }
        return finalInputStream;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage(this.context.getResources().getString(R.string.MESG_LOADING));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        status = sendAppEmail();
        return status;
    }

    public String getResult() {
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        activity.showEmailSentToast();
    }

    String sendAppEmail() {
        String email = AppPrefs.getPreferences().getString("username", "");
        InputStream inputStream = null;
        ByteArrayOutputStream os = null;
        String status = "";
        try {
            inputStream = requestStream("https://app.service.example/appjsp/sendAppEmail.jsp", email);
            os = new ByteArrayOutputStream();
            byte[] buffer = new byte[8*1024];
            // Reads in 8 KB chunks until read returns -1, collecting the full body before it is
            // decoded as UTF-8.
            for (int size; (size = inputStream.read(buffer)) >= 0;) {
                os.write(buffer, 0, size);
            }
            byte[] raw = os.toByteArray();
            String jsonBuf = new String(raw, "UTF-8");
            // A blank body is reported as no response instead of being handed to the JSON parser.
            if (jsonBuf.trim().equals("")) {
                status = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                return status;
            }
            // A reply that is not JSON or has no "result" key throws JSONException, which is also
            // reported as no response.
            JSONObject jsonObject = new JSONObject(jsonBuf);
            result = jsonObject.getString("result").toString();
            status = "SUCCESS";
        } catch (ClientProtocolException e) {
            status = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (JSONException e) {
            status = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
        } catch (IOException e) {
            String msg = e.getMessage();
            // A refused connection is reported as the maintenance status; every other I/O failure
            // gets the generic connection message.
            if (msg != null && msg.contains("Connection refused")) {
                status = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                status = context.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            status = context.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            try {
                inputStream.close();
            } catch (Exception ex) {}
            try {
                os.close();
            } catch (Exception ex) {}
        }
        return status;
    }
}
