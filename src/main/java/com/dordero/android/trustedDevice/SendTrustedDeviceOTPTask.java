/*
 * Asks the server to send a one-time code for trusted-device login, showing a progress dialog
 * while it runs and user feedback afterwards. onPreExecute shows a non-cancelable dialog.
 * doInBackground posts the encrypted credentials with a resend flag, turns the reply into a result
 * string and stores it in the result field. onPostExecute dismisses the dialog, shows feedback and
 * then notifies the listener. A SUCCESS reply saves the returned email under
 * trustedDeviceEmailAddress, an ERROR reply yields its desc text, and a RATE_LIMITER_BLOCKED body
 * yields a localized message. onSendTrustedDeviceOTPTaskCompleted maps failure texts to toasts, an
 * alert dialog, a data wipe or a sync start.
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
 * Class for calling send otp API and display the message accordingly
 */
public class SendTrustedDeviceOTPTask extends AsyncTask<Void, String, String> {

    /**
     * Both dialogs are built from this context, so it must be one that can show windows, such as
     * an Activity.
     */
    private Context mContext;
    /**
     * The outcome of the last run, set through setResult when the background call returns.
     */
    private String result;
    /**
     * Chooses the progress text and the resend value sent to the server. It also decides whether
     * onPostExecute reports a success itself.
     */
    private boolean resendOTP;
    /**
     * Created and shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
     */
    private ProgressDialog progressDialog;
    /**
     * May be null, in which case onPostExecute skips the callback.
     */
    private SendTrustedDeviceOTPTaskInterface sendTrustedDeviceOTPTaskInterface;

    public SendTrustedDeviceOTPTask(Context context, boolean resendOTP, SendTrustedDeviceOTPTaskInterface sendTrustedDeviceOTPTaskInterface) {
        this.mContext = context;
        this.resendOTP = resendOTP;
        this.sendTrustedDeviceOTPTaskInterface = sendTrustedDeviceOTPTaskInterface;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        if (resendOTP) {
            progressDialog.setMessage(mContext.getResources().getString(R.string.resending_code));
        } else {
            progressDialog.setMessage("Loading...");
        }
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        String result;
        result = makeSendTrustedDeviceOTPAPICall();
        // Stored before onPostExecute runs, so getResult returns the same value the UI step
        // receives.
        setResult(result);
        return result;
    }

    private String makeSendTrustedDeviceOTPAPICall() {
        // Every branch overwrites the initial "SUCCESS". An exception returns whatever message was
        // parsed so far, or null if none was.
        String result = "SUCCESS", message = null;
        InputStream is = null;
        String trustedDeviceEmailAddress = "";
        String username, password, encPassword;
        SharedPreferences preferences = AppPrefs.getPreferences();
        username = preferences.getString("username", "");
        password = preferences.getString("password", "");
        encPassword = preferences.getString("encpassword", "");
        if (!encPassword.equalsIgnoreCase("")) {
            encPassword = AppUtils.encryptPassword(mContext.getApplicationContext(), encPassword);
        }
        ByteArrayOutputStream buffer = null;
        try {
            is = OpenHttpConnectionForSendTrustedDeviceOTPAPICall("https://app.example/service/login/trusted/send/otp", username, password, encPassword);
            if (is != null) {
                buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[8192];
                while ((nRead = is.read(data)) >= 0) {
                    buffer.write(data, 0, nRead);
                }
                byte[] responseData = buffer.toByteArray();
                String responseString = new String(responseData);
                // The blank check trims the body, but the rate-limit check compares the raw body
                // exactly. For example, "RATE_LIMITER_BLOCKED\n" falls through to the JSON parse,
                // which throws, and the method returns null.
                if (responseString.trim().equals("")) {
                    result = "There was a some problem. Please try after some time";
                }else if(responseString.equals("RATE_LIMITER_BLOCKED")){
                    result = mContext.getResources().getString(R.string.otp_rate_limit_exceeded_message);
                } else {
                    JSONObject jsonObject = new JSONObject(responseString);
                    message = jsonObject.getString("message");
                    if (message.equals("SUCCESS")) {
                        result = message;
                        // message is already "SUCCESS" at this point. If "email" is missing,
                        // getString throws and the catch still returns "SUCCESS", but no address
                        // is stored.
                        trustedDeviceEmailAddress = jsonObject.getString("email");
                        SharedPreferences sharedPref = AppPrefs.getPreferences();
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("trustedDeviceEmailAddress", trustedDeviceEmailAddress);
                        editor.apply();
                    } else if (message.equals("ERROR")) {
                        // The desc text becomes the result that
                        // onSendTrustedDeviceOTPTaskCompleted matches against, or shows as is.
                        result = jsonObject.getString("desc");
                    } else {
                        result = message;
                    }
                }

            } else {
                // No stream could be opened, and onPostExecute shows nothing for a null result.
                result = null;
            }

        } catch (IOException e) {
            AppLogger.appendLog(mContext, "Exception in SendTrustedDeviceOTPTask 2 -> " + AppUtils.stackTraceToString(e));
            // On failure the last parsed server message is returned
            result = message;
        } catch (Exception e) {
            AppLogger.appendLog(mContext, "Exception in SendTrustedDeviceOTPTask 3 -> " + AppUtils.stackTraceToString(e));
            result = message;
        } finally {
            try {
                if (is != null)
                    is.close();
                if (buffer != null)
                    buffer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return result;
    }

    private InputStream OpenHttpConnectionForSendTrustedDeviceOTPAPICall(String strURL, String username, String password, String encPassword
    ) {
        InputStream inputStream = null;
        URL url;
        String imeiNumber = AppUtils.getPhoneState(mContext);

        try {
            AesCipher aes = new AesCipher();
            byte[] encUsername = aes.encrypt(NativeLib.getSecretKeyFromJNI().getBytes(), username.getBytes(), imeiNumber.getBytes());
            byte[] encPass = aes.encrypt(NativeLib.getSecretKeyFromJNI().getBytes(), password.getBytes(), imeiNumber.getBytes());

            TrustedDeviceCredential trustedDeviceCredential = new TrustedDeviceCredential();
            trustedDeviceCredential.setUsername(Base64.encodeToString(encUsername, Base64.DEFAULT).trim());
            trustedDeviceCredential.setPassword(Base64.encodeToString(encPass, Base64.DEFAULT).trim());
            // Sent as the text "true" or "false", not as a JSON boolean.
            if (resendOTP) {
                trustedDeviceCredential.setResend("true");
            } else {
                trustedDeviceCredential.setResend("false");
            }
            String jsonString = new Gson().toJson(trustedDeviceCredential);

            url = new URL(strURL);
            HttpsURLConnection httpConn;
            DataOutputStream request;

            httpConn = (HttpsURLConnection) url.openConnection();
            try {
                httpConn.setSSLSocketFactory(AppUtils.getSSLSocketFactory(mContext));
            } catch (CertificateException | KeyStoreException | KeyManagementException
                    | NoSuchAlgorithmException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            }
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestProperty("User-Agent", "CloudBackup-Android(" + AppUtils.getVersionName(mContext) + ")");
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            try {
                request = new DataOutputStream(httpConn.getOutputStream());
                request.writeBytes(jsonString);
                request.flush();
                request.close();
                // For an error status the connection is dropped without reading the error body,
                // and the outer catch logs the exception and returns null.
                inputStream = httpConn.getInputStream();
            } catch (IOException e) {
                httpConn.disconnect();
                throw e;
            }
            String encoding = httpConn.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
        } catch (IOException | EncryptionException e) {
            AppLogger.appendLog(mContext, "Exception in SendTrustedDeviceOTPTask 1 -> " + AppUtils.stackTraceToString(e));

        }
        return inputStream;

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The dialog is dismissed before any toast or alert so it does not cover them.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        // Resend runs report every outcome here, the first send only a failure; a null result
        // shows nothing.
        if (resendOTP || !"SUCCESS".equalsIgnoreCase(result)) {
            if (result != null) {
                onSendTrustedDeviceOTPTaskCompleted(result);
            }
        }
        // Runs after any feedback, whatever the outcome, and receives resendOTP rather than
        // success. For example, a failed first send passes false.
        if (sendTrustedDeviceOTPTaskInterface != null) {
            sendTrustedDeviceOTPTaskInterface.onSendTrustedDeviceOTPTaskCompleted(resendOTP);
        }

    }

    /**
     * The checks run in order and the first match wins, so the rate-limit text is tested before
     * the credential and account texts.
     */
    public void onSendTrustedDeviceOTPTaskCompleted(String result) {
        if (result != null && result.equalsIgnoreCase("SUCCESS")) {
            // Inform that a code has been sent to the verified email address
            AppUtils.showToast2(mContext, mContext.getResources().getString(R.string.otp_resend_message));
        } else {
            // Matches the localized text that makeSendTrustedDeviceOTPAPICall returns for a
            // RATE_LIMITER_BLOCKED body. It is shown in a dialog that stays until the user taps
            // OK.
            if(result!=null&&result.contains(mContext.getResources().getString(R.string.otp_rate_limit_exceeded_message))){
                showErrorMessageInAlertDialog(mContext, result);
            }else if (result != null && (result.toLowerCase().contains("invalid username or password")
                    || result.equalsIgnoreCase("INVALID PASSWORD")
                    || result.equalsIgnoreCase("INVALID USER"))) {
                // Display password changed message so the user re-enters login credentials
                AppUtils.deleteAllData(mContext);
                Toast.makeText(mContext, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
            } else if (result != null && result.equalsIgnoreCase("you are trying to access a canceled account.")) {
                AppUtils.deleteAllData(mContext);
                Toast.makeText(mContext, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
            } else if (result != null && result.contains("INVALID SERVER ADDRESS")) {
                // A case-sensitive substring match. A sync thread is started instead of showing
                // any message.
                AppUtils.startSyncThread(mContext, false);
            } else if (result != null && result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                // Stored data is deleted before the toast is shown, as in the other credential and
                // account branches.
                AppUtils.deleteAllData(mContext);
                AppUtils.showToast2(mContext, mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (result != null && result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                AppUtils.deleteAllData(mContext);
                AppUtils.showToast2(mContext, mContext.getResources().getString(R.string.accountnotyetconfigured));
            } else if (result != null && result.contains("Your account is temporarily unavailable")) {
                    // A case-sensitive substring match. It shows a localized maintenance text, and
                    // stored data is kept.
                    AppUtils.showToast2(mContext, mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else {
                // Any other text is shown unchanged, such as an ERROR desc from the server.
                AppUtils.showToast2(mContext, result);
            }

        }
    }
    /**
     * The parameter shadows the field of the same name. A period is appended only when missing:
     * "Limit reached" becomes "Limit reached.", while "Try later." is unchanged.
     */
    private void showErrorMessageInAlertDialog(Context mContext, String message) {
        final Context context = mContext;
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        StringBuilder sb = new StringBuilder(message);
        if (!message.endsWith(".")) {
            sb.append(".");
        }

        mBuilder.setMessage(sb.toString());
        mBuilder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog mAlertDialog = mBuilder.create();
        mAlertDialog.show();
    }
    /**
     * Null until doInBackground has finished.
     */
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Receives the resendOTP flag the task was built with, not whether the request succeeded.
     */
    public interface SendTrustedDeviceOTPTaskInterface {
        void onSendTrustedDeviceOTPTaskCompleted(boolean responseStatus);
    }
}
