/*
 * Reports the outcome of one backup to a remote report endpoint as a background task.
 * doInBackground takes a status flag and a backup type, reads the saved credentials, derives
 * success and failure counts, and calls sendUploadSummary. sendUploadSummary builds a URL-encoded
 * form body, POSTs it over HTTPS using the app's SSL socket factory, and returns the response
 * lines joined together. Failures are logged rather than raised, and the task's result is always
 * null.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class UploadSummaryTask extends BackgroundTask<String, Void, String> {

    Context context;
    private String logTag = BackupLogConfig.class.getName() + " :: ";

    public UploadSummaryTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        // params needs at least two elements; fewer throws before the try block is reached.
        String uploadSummStatus = params[0];
        String backupType = params[1];
        String response = null;
        SharedPreferences prefs = AppPrefs.getPreferences();
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String encPassword = prefs.getString("encpassword", "");

        if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
            AppUtils.encryptPassword(context, encPassword);
        }

        int status1;
        int status0;
        // Example: "S" or "s" gives status1 1 and status0 0; any other value gives 0 and 1,
        // because XOR with 1 flips the single bit.
        status1 = uploadSummStatus.equalsIgnoreCase("S") ? 1:0;
        status0 = status1 ^ 1;
        try {
            // The status string goes into the backupType parameter (sent as backup_status), while
            // backupType goes into backupTypeAuto (sent as backup_type).
            response = sendUploadSummary("https://reports.example/appjsp/BackupReportInput.jsp",
                    username, password, uploadSummStatus, status1, status0, backupType);

            AppLogger.appendLog(context, logTag + "UploadSummary Status = " + response + " Backup type = " + backupType);
            if (response.contains("success")) {
            }

        } catch (Exception ex) {
            AppLogger.appendLog(context, logTag + "Exception = " + AppUtils.stackTraceToString(ex));
        }

        return null;
    }

    private String sendUploadSummary(String url, String username,
                                     String password, String backupType, int success_status, int fail_status, String backupTypeAuto) throws IOException {
        String res = "";
        String param = "";
        InputStream is = null;
        StringBuffer buffer = null;

        try {
            // With the counts from doInBackground, one is always 1 and the other 0, so the total
            // is 1.
            int totalFiles = success_status + fail_status;
            // Each value is encoded as UTF-8 form data; quota and existing file count are sent as
            // fixed values.
            param = "username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&backup_status=" + URLEncoder.encode(backupType, "UTF-8")
                    + "&backup_type=" + URLEncoder.encode(backupTypeAuto, "UTF-8")
                    + "&backup_quota=" + URLEncoder.encode("0 B", "UTF-8")
                    + "&backup_date="
                    + URLEncoder.encode(AppUtils.formatDate("yyyy-MM-dd HH:mm:ss"), "UTF-8")
                    + "&device_name="
                    + URLEncoder.encode(AppUtils.getDeviceModel(), "UTF-8")
                    + "&backup_file_count="
                    + URLEncoder.encode("" + totalFiles, "UTF-8")
                    + "&backup_success_file_count="
                    + URLEncoder.encode("" + success_status, "UTF-8")
                    + "&backup_failure_file_count=" +
                    URLEncoder.encode("" + fail_status, "UTF-8")
                    + "&existing_file_count=" + URLEncoder.encode("0", "UTF-8")
                    + "&device_id=" +
                    URLEncoder.encode(AppUtils.getPhoneState(context), "UTF-8");

            // The device_type code is 6 for a tablet layout and 5 otherwise.
            if (AppUtils.isTabletLayout(context)) {
                param += "&device_type=" + URLEncoder.encode("6", "UTF-8");
            } else {
                param += "&device_type=" + URLEncoder.encode("5", "UTF-8");
            }
            URL urlIns = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) urlIns.openConnection();
            try {
                // The checked SSL setup exceptions become an IOException with a localized message,
                // which the IOException handler below logs and rethrows.
                conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            // setDoOutput must be true before getOutputStream, or the request body cannot be
            // written.
            conn.setDoOutput(true);
            DataOutputStream dataOutputStream = new DataOutputStream(
                    conn.getOutputStream());
            // writeBytes keeps only the low byte of each char, which is enough here because the
            // body holds only URL-encoded ASCII.
            dataOutputStream.writeBytes(param);
            dataOutputStream.flush();
            dataOutputStream.close();

            is = conn.getInputStream();

            if (is != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is));
                buffer = new StringBuffer();
                String line = null;
                // readLine drops line terminators, so a multi-line response is joined with no
                // separators.
                while ((line = reader.readLine()) != null)
                    buffer.append(line);

                return buffer.toString();
            }

        } catch (ClientProtocolException ex) {
            // ClientProtocolException extends IOException, so it has to be caught first to keep
            // its own type; only its message is carried over.
            throw new ClientProtocolException(ex.getMessage());
        } catch (IOException ex) {
            AppLogger.appendLog(context, "Exception in UploadSummaryTask" + AppUtils.stackTraceToString(ex));
            // A null message is replaced with the localized connection-error text, so callers
            // always get a readable message.
            if (ex.getMessage() != null) {
                throw new IOException(ex.getMessage());
            } else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }
        } finally {
            // The stream is closed on both success and failure, and an error on close is only
            // printed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // This is reached only when no input stream was returned, and it gives an empty string.
        return res;
    }
}
