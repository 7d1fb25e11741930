/*
 * Verifies a one-time code that marks this device as trusted. A background task reads the stored
 * username and password and encrypts both. It posts them with the code as JSON over HTTPS and
 * reduces the reply to a single status string. On the UI thread, a progress dialog covers the
 * request and a "SUCCESS" status goes to the listener. Any other status goes to
 * onVerifyTrustedDeviceOTPTaskCompleted, which clears the session or shows a message depending on
 * the text. The exact success description also sets the isThisDeviceIPTrusted preference.
 */
package com.dordero.android.trustedDevice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ssl.NativeLib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import app.security.AesCipher;
import app.security.EncryptionException;

import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;

/**
 * The task takes no parameters and publishes no progress. Its String result is the status text
 * that makeVerifyTrustedDeviceOTPAPICall produces.
 */
public class VerifyTrustedDeviceOTPTask extends AsyncTask<Void, String, String> {
    /**
     * Only touched through getResult and setResult; onPostExecute's parameter of the same name
     * shadows it and never writes here.
     */
    private String result;
    private Context mContext;
    /**
     * Sent as the plain otp field of the request body, not encrypted like the credentials.
     */
    private String verificationCode;
    private ProgressDialog progressDialog;


    public interface VerifyTrustedDeviceOTPTaskInterface {
        void onVerifyTrustedDeviceOTPTaskCompleted(String status);
    }

    /**
     * May be null; then even a success status falls through to the local handler in onPostExecute.
     */
    public VerifyTrustedDeviceOTPTaskInterface verifyTrustedDeviceOTPTaskInterface;

    public VerifyTrustedDeviceOTPTask(Context context, String verificationCode,
            VerifyTrustedDeviceOTPTaskInterface verifyTrustedDeviceOTPTaskInterface) {
        this.mContext = context;
        this.verificationCode = verificationCode;
        this.verifyTrustedDeviceOTPTaskInterface = verifyTrustedDeviceOTPTaskInterface;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(mContext);
        // Both flags keep the user from dismissing the dialog while the request is still running;
        // only onPostExecute closes it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(mContext.getResources().getString(R.string.verifying_code));
        progressDialog.show();
    }


    @Override
    protected String doInBackground(Void... params) {
        // Runs on a worker thread, since Android forbids network calls on the main thread.
        return makeVerifyTrustedDeviceOTPAPICall();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // A null result (a reply that could not be parsed) shows nothing. Non-success statuses,
        // including a failed connection, and success when no listener is set, go to the local
        // handler.
        if (result != null) {
            // The match ignores case, although the request code only ever produces the exact text
            // "SUCCESS".
            if (result.equalsIgnoreCase("SUCCESS") && verifyTrustedDeviceOTPTaskInterface != null) {
                verifyTrustedDeviceOTPTaskInterface.onVerifyTrustedDeviceOTPTaskCompleted(result);
            } else {
                onVerifyTrustedDeviceOTPTaskCompleted(result);
            }
        }
    }

    private String makeVerifyTrustedDeviceOTPAPICall() {
        String username, password, status = "SUCCESS", encpwd;
        String statusKeyStr = null;
        Context context = this.mContext.getApplicationContext();
        SharedPreferences prefs = AppPrefs.getPreferences();
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        encpwd = prefs.getString("encpassword", "");
        // An empty stored value is left as is rather than passed to encryptPassword.
        if (encpwd != null && !encpwd.equalsIgnoreCase("")) {
            encpwd = AppUtils.encryptPassword(context, encpwd);
        }

        InputStream in = null;
        ByteArrayOutputStream bos = null;

        try {
            in = OpenHttpConnectionForVerifyTrustedDeviceOTPAPICall("https://app.backup.example/backup/login/trusted/verify/otp", username,
                    password, encpwd);
            // A null stream means the connection helper already failed and logged the cause.
            if (in != null) {
                bos = new ByteArrayOutputStream();
                byte[] data = new byte[8192];
                int nbRead;
                // Reads the whole body in 8 KB chunks until read returns -1.
                while((nbRead = in.read(data)) >= 0) {
                    bos.write(data, 0, nbRead);
                }
                byte[] bytes = bos.toByteArray();
                // Decoded with the platform default charset.
                String responseString = new String(bytes);
                if (responseString.trim().equals("")) {
                    status = "There was a some problem. Please try after some time";
                } else if (responseString.equals("RATE_LIMITER_BLOCKED")) {
                    status = mContext.getResources().getString(R.string.otp_rate_limit_exceeded_message);
                } else {
                    // getString throws if a key is missing, which lands in the generic catch. For
                    // example, {"message":"ERROR"} without "desc" returns "ERROR", while a body
                    // without "message" returns null and so shows nothing.
                    JSONObject jsonObject = new JSONObject(responseString);
                    statusKeyStr = jsonObject.getString("message");
                    if (statusKeyStr.equals("ERROR")) {
                        status = jsonObject.getString("desc");
                    } else if (statusKeyStr.equals("SUCCESS")) {
                        status = "SUCCESS";
                        String message = jsonObject.getString("desc");
                        // The trust flag is set only for this exact description; any other success
                        // description still returns "SUCCESS" without setting it.
                        if(message.equals("OTP verified successfully")) {
                            SharedPreferences.Editor editor = AppPrefs.getPreferences().edit();
                            editor.putBoolean("isThisDeviceIPTrusted", true);
                            editor.apply();
                        }
                    } else {
                        // Other server codes, such as "INVALID_OTP", pass through unchanged for
                        // the local handler to match.
                        status = statusKeyStr;
                    }
                }
            } else {
                // The request failed before a response was read (no network or an HTTP error
                // status); that failure is already logged by the connection helper.
                status = mContext.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch(IOException ioException) {
            AppLogger.appendLog(mContext, "Exception in VerifyTrustedDeviceOTPTask 2 -> " + AppUtils.stackTraceToString(ioException));
            // the connection dropped while the reply was read
            status = mContext.getResources().getString(R.string.server_error_connection_msg);
        } catch(Exception exception) {
            AppLogger.appendLog(mContext, "Exception in VerifyTrustedDeviceOTPTask 3 -> " + AppUtils.stackTraceToString(exception));
            // Holds the parsed "message" value if parsing got that far, otherwise null.
            status = statusKeyStr;
        } finally {
            try {
                // Closing in also closes the underlying connection stream when it is wrapped in
                // GZIPInputStream.
                if (in != null)
                    in.close();
                if (bos != null)
                    bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Returns the open response stream on success and null on any failure, in which case the error
     * is logged. The caller owns and must close a returned stream.
     */
    private InputStream OpenHttpConnectionForVerifyTrustedDeviceOTPAPICall(String urlString, String userName, String password,
                                                       String encryptedPassword) {

        InputStream inputStream = null;
        String urlParameters;

        URL url;
        HttpsURLConnection connection = null;
        DataOutputStream wr = null;
        // The same device id is passed as the third argument to both encrypt calls.
        String deviceId = AppUtils.getPhoneState(mContext);
        try {
            AesCipher aesCipher = new AesCipher();
            String secretKey = NativeLib.getSecretKeyFromJNI();
            try {
                byte[] usernameBytes = aesCipher.encrypt(secretKey.getBytes(), userName.getBytes(), deviceId.getBytes());
                byte[] passwordBytes = aesCipher.encrypt(secretKey.getBytes(), password.getBytes(), deviceId.getBytes());
                TrustedDeviceCredential trustedDeviceCredential = new TrustedDeviceCredential();
                // Trimming removes the trailing newline that Base64.DEFAULT appends.
                trustedDeviceCredential.setUsername(Base64.encodeToString(usernameBytes, Base64.DEFAULT).trim());
                trustedDeviceCredential.setPassword(Base64.encodeToString(passwordBytes, Base64.DEFAULT).trim());
                trustedDeviceCredential.setOtp(verificationCode);
                Gson gson = new Gson();
                // The JSON field names come from TrustedDeviceCredential's fields as Gson
                // serializes them.
                urlParameters = gson.toJson(trustedDeviceCredential);
                url = new URL(urlString);
                connection = (HttpsURLConnection) url.openConnection();
                try {
                    connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(mContext));
                } catch(CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException exception) {
                    // SSL setup failures become an IOException so the inner catch logs them and
                    // disconnects, leaving the result null.
                    throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
                }
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("User-Agent", "BackupOnline-Android(" + AppUtils.getVersionName(mContext)+")");
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();
                // HttpsURLConnection throws IOException here for HTTP error statuses, so error
                // bodies are never read.
                inputStream = connection.getInputStream();
                String encoding = connection.getContentEncoding();
                // Decompresses only when the response declares gzip content encoding.
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }
            } catch(IOException ioException) {
                AppLogger.appendLog(mContext, "Exception in VerifyTrustedDeviceOTPTask 1 -> " + AppUtils.stackTraceToString(ioException));
                if (wr != null) {
                    try {
                        wr.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (EncryptionException encryptionException) {
            AppLogger.appendLog(mContext, "Exception in VerifyTrustedDeviceOTPTask 1 -> " + AppUtils.stackTraceToString(encryptionException));
        }
        return inputStream;
    }

    /**
     * Shows the message in a dialog with a single OK button that dismisses it. A period is
     * appended when missing, so "Too many attempts" becomes "Too many attempts.".
     */
    private void showErrorMessageInAlertDialog(Context context, String errorMessage) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        if (!errorMessage.endsWith(".")) {
            errorMessage += ".";
        }
        alertDialog.setMessage(errorMessage);
        alertDialog.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    public String getResult() {
        return result;
    }

    /**
     * Checks run top to bottom and the first match wins. Credential, cancelled-account,
     * authentication and unconfigured-account errors clear the session before informing the user.
     * Anything unmatched is shown as raw text, for example the connection-error message or the
     * blank-reply message.
     */
    public void onVerifyTrustedDeviceOTPTaskCompleted(String status) {
        // Lower-casing lets "Invalid Username or Password." match. The next two checks compare the
        // whole string, ignoring case.
        if (status.toLowerCase().contains("invalid username or password") || status.equalsIgnoreCase("INVALID PASSWORD")
                || status.equalsIgnoreCase("INVALID USER")) {
            AppUtils.clearSession(mContext);
            Toast.makeText(mContext, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
        } else if (status.contains(mContext.getResources().getString(R.string.otp_rate_limit_exceeded_message))) {
            showErrorMessageInAlertDialog(mContext, status);
        } else if (status.equalsIgnoreCase("you are trying to access a canceled account.")) {
            AppUtils.clearSession(mContext);
            Toast.makeText(mContext, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
        } else if (status.contains("INVALID SERVER ADDRESS")) {
            AppUtils.handleInvalidServerAddress(mContext, false);
        } else if (status.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            AppUtils.clearSession(mContext);
            AppUtils.showMessage(mContext, mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (status.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
            AppUtils.clearSession(mContext);
            AppUtils.showMessage(mContext, mContext.getResources().getString(R.string.accountnotyetconfigured));
        } else if (status.contains("Your account is temporarily unavailable")) {
            AppUtils.showMessage(mContext, mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (status.contains("Failed to verify OTP") || status.contains("INVALID_OTP")) {
            AppUtils.showMessage(mContext, mContext.getResources().getString(R.string.invalid_otp_toast));
        } else {
            AppUtils.showMessage(mContext, status);
        }
    }

    public void setResult(String result) {
        this.result = result;
    }

}
