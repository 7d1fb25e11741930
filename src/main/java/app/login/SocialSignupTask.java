/*
 * Runs a sign-up or sign-in through a social login provider and stores the account it gets back.
 * doInBackground calls signUpWithProvider, which posts the e-mail, the device identifier and an
 * AES token to the sign-up endpoint through openSignupConnection. It then reads the JSON reply and
 * writes two-factor, account, device-list and upload settings into several SharedPreferences
 * files. On success it also starts linkAccount on its own thread, and the dedup path starts
 * createDefaultFolders on another. Fields written during the run (resultMessage, appId, loginType,
 * accountEmpty) hold the outcome that onPostExecute passes to the ResultListener. The three
 * open*Connection helpers share one pattern: a form-encoded HTTPS POST with the app's SSL socket
 * factory and optional gzip decoding.
 */
package app.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ssl.NativeLib;
import com.dordero.android.idriveonline.util.IDriveApplication;

import app.security.AesCipher;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;

/**
 * One instance handles one sign-up attempt. The fields below carry results from the background
 * work to onPostExecute, so the listener only sees them after signUpWithProvider has returned.
 */
public class SocialSignupTask extends BackgroundTask<String, Void, Void> {

    private Activity activity = null;
    private Context context = null;
    /**
     * May be null, in which case onPostExecute delivers nothing.
     */
    private ResultListener listener;
    /**
     * Starts empty and is replaced exactly once in doInBackground: with the result of
     * signUpWithProvider, or with the no-internet string.
     */
    private String resultMessage = "";
    /**
     * Set only inside signUpWithProvider. When doInBackground finds no internet, both stay null
     * and the listener receives nulls for them.
     */
    private String appId, loginType;
    /**
     * Set only by the two save methods, and only when a device entry matches this phone's
     * identifier. If no entry matches, it keeps its last value, which is false for a new instance.
     */
    public boolean accountEmpty = false;

    /**
     * The context given here is used for every preference file, resource string, SSL factory and
     * log call in this class.
     */
    public SocialSignupTask(Activity activity, Context context, ResultListener listener) {
        this.activity = activity;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Called once per run from onPostExecute with the final message plus the provider app id and
     * login type the run used.
     */
    public interface ResultListener {
        void onSignupResult(String resultMessage, String appId, String loginType);
    }

    /**
     * Returns "SUCCESS", the server's desc text, the raw reply body (for account types other than
     * evs or empty), or a localized error string. Every failure is turned into a message; no
     * exception leaves this method. Persisted state depends on how far parsing got: a
     * JSONException from a save method stops the SUCCESS branch midway and returns
     * ERROR_EXCEPTION.
     */
    private String signUpWithProvider(String userEmail, String appID, String loginType) {
        this.appId = appID;
        this.loginType = loginType;
        // The provider values are stored before any network call, so they remain saved even when
        // the request fails.
        SharedPreferences.Editor loginEditor = context.getSharedPreferences("IDrivePrefFileSolialLogin", Context.MODE_PRIVATE).edit();
        loginEditor.putString("appID", appID);
        loginEditor.putString("loginType", loginType);
        loginEditor.apply();
        String resultMessage = "";
        InputStream in = null;
        ByteArrayOutputStream result = null;
        // This one value is used four ways: as the Identifier form field, as the third input to
        // the AES encryption, as the stored phonestate, and as the id the save methods compare
        // against each device entry.
        String phoneState = AppUtils.getPhoneState(context);
        String model = Build.MODEL;
        try {
            AesCipher aes = new AesCipher();
            // The e-mail is AES-encrypted with the native key and the phone state, then
            // Base64-encoded. With Base64.DEFAULT the output has line breaks; URLEncoder later
            // escapes them when the token is sent as auth_token.
            String encryptedEmailId = Base64.encodeToString(aes.encrypt(NativeLib.getSecretKeyFromJNI().getBytes(), userEmail.getBytes(), phoneState.getBytes()), Base64.DEFAULT);
            SharedPreferences preferences;
            in = openSignupConnection("https://app.cloudbackup.example/appjsp/LiteEVSFreeSignup.jsp", userEmail, phoneState, model, appID, loginType, encryptedEmailId);
            result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count = -1;
            // prefEditor targets the AppPrefs file. It collects the two-factor keys, and it is
            // also the editor cleared later for other account types.
            preferences = AppPrefs.getPreferences();
            SharedPreferences.Editor prefEditor = preferences.edit();
            SharedPreferences.Editor accountCredentialsEditor = context.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE).edit();
            // Written as soon as the connection opens, so it is stored even if the reply later
            // fails to parse.
            accountCredentialsEditor.putString("phonestate", phoneState);
            accountCredentialsEditor.apply();
            while ((count = in.read(buffer)) >= 0) {
                result.write(buffer, 0, count);
            }
            byte[] response = result.toByteArray();
            // Decoded with the platform default charset. The folder and link responses are decoded
            // explicitly as UTF-8.
            String strRes = new String(response);
            // A body that is not JSON, or a reply without res, throws JSONException. The generic
            // handler turns that into ERROR_EXCEPTION.
            JSONObject jobj = new JSONObject(strRes);
            resultMessage = jobj.getString("res");
            if (resultMessage.equalsIgnoreCase("SUCCESS")) {

                String x2FAStatus = "false";
                // Only a true value is written. A "false" value leaves any previously stored
                // auth_required untouched.
                if (jobj.has("auth_required")) {
                    x2FAStatus = jobj.getString("auth_required");
                    SharedPreferences.Editor authEditor = context.getSharedPreferences("IDriveAuthEncy", Context.MODE_PRIVATE).edit();
                    if (x2FAStatus.equalsIgnoreCase("true")) {
                        authEditor.putBoolean("auth_required", true);
                        authEditor.apply();
                    }
                }
                // Each optional two-factor detail (type, e-mail, phone, alternate mail) is stored
                // only when present. Example: {"is2FAEnabled":"TRUE","2f_type":"email"} stores the
                // type "email" and sets two_factor_authentication to true.
                if (jobj.has("is2FAEnabled")) {
                    String x2FAValidationRequired;
                    x2FAValidationRequired = jobj.getString("is2FAEnabled");
                    if (jobj.has("2f_type")) {
                        String x2FATypeValue = jobj.getString("2f_type");
                        prefEditor.putString("two_factor_authentication_type", x2FATypeValue);
                        AppLogger.appendLog(context, "In HomeScreenActivity -> appleGoogleFacebookSignup() :: 2FA type is  :: " + x2FATypeValue);
                    }
                    if (jobj.has("email")) {
                        String x2FAEmail = jobj.getString("email");
                        prefEditor.putString("two_factor_authentication_type_email_address", x2FAEmail);
                    }
                    if (jobj.has("phone")) {
                        String x2FAPhone = jobj.getString("phone");
                        prefEditor.putString("two_factor_authentication_type_mobile_number", x2FAPhone);
                    }
                    if (jobj.has("alt_mail")) {
                        String x2FAAlternateEmail = jobj.getString("alt_mail");
                        prefEditor.putString("two_factor_alternative_email", x2FAAlternateEmail);
                    }
                    // This apply also commits every detail put into prefEditor above, because they
                    // share the same editor.
                    if (x2FAValidationRequired.equalsIgnoreCase("true")) {
                        prefEditor.putBoolean("two_factor_authentication", true);
                        prefEditor.apply();
                        AppLogger.appendLog(context, "In HomeScreenActivity -> appleGoogleFacebookSignup() :: 2FA is enabled :: true");
                    } else {
                        // Any value other than true (for example "no") turns the flag off and
                        // marks validation as already done.
                        prefEditor.putBoolean("two_factor_authentication", false);
                        prefEditor.putBoolean("two_factor_auth_validated", true);
                        prefEditor.apply();
                        AppLogger.appendLog(context, "In HomeScreenActivity -> appleGoogleFacebookSignup() :: 2FA is enabled :: false");
                    }

                } else {
                    // A reply without is2FAEnabled is stored the same way as a disabled one.
                    prefEditor.putBoolean("two_factor_authentication", false);
                    prefEditor.putBoolean("two_factor_auth_validated", true);
                    prefEditor.apply();
                }

                // Only a dedup value of yes (any case) takes the dedup path; a missing key or any
                // other value takes the device path. Both methods can throw JSONException, which
                // skips everything below and yields ERROR_EXCEPTION.
                if (jobj.has("dedup") && jobj.getString("dedup").equalsIgnoreCase("yes"))
                    saveDedupAccountInfo(jobj, phoneState, userEmail);
                else
                    saveDeviceAccountInfo(jobj, phoneState, userEmail);

                if (AppUtils.isNetworkConnected(context))
                    AppUtils.logServerResponse(context, "https://app.cloudbackup.example/appjsp/LiteEVSFreeSignup.jsp", "Success", "false");


                // face_enabled set to true (any case) gives true, any other present value gives
                // false, and a missing key defaults to true.
                if (jobj.has("face_enabled")) {
                    String faceDetection = jobj.getString("face_enabled");
                    SharedPreferences.Editor editor = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE).edit();
                    editor.putBoolean("people", faceDetection.equalsIgnoreCase("true"));
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE).edit();
                    editor.putBoolean("people", true);
                    editor.apply();
                }

                SharedPreferences preference = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                // The "" default means an unset UploadMethod and an empty one are treated alike
                // below.
                String uploadMethod = preference.getString("UploadMethod", "");
                String uploadQuality = preference.getString("uploadquality", null);
                // Only an unset quality is defaulted. An existing value, even an empty one, is
                // kept.
                if (uploadQuality == null) {
                    editor.putString("uploadquality", "good");
                }
                // The first time (empty method) it chooses wifi and turns automatic camera upload
                // off. setAutoCameraUpload applies its own editor on the same file before this
                // editor applies.
                if (uploadMethod != null && uploadMethod.equalsIgnoreCase("")) {
                    editor.putString("UploadMethod", "wifi");
                    setAutoCameraUpload(false);
                }
                editor.apply();

                // Reads the acctype the save method just stored through AppPrefs. If the reply had
                // no acctype on the device path, an older stored value or "" decides the branch.
                String acType = preferences.getString("acctype", "");

                // evs or an unset type counts as success. Example: acctype "evs" sets strRes to
                // "SUCCESS", so the block below runs.
                if (acType.equalsIgnoreCase("evs") || acType.equalsIgnoreCase("")) {
                    strRes = "SUCCESS";

                } else {
                    // Applying a cleared editor removes every key in the AppPrefs file, including
                    // the account and two-factor values stored above.
                    prefEditor.clear();
                    prefEditor.apply();
                }

                // other account types return the raw server response
                resultMessage = strRes;
                // Only reached with the literal SUCCESS. Linking runs on a plain thread and is not
                // awaited, so the listener can get SUCCESS before linking finishes or even if it
                // fails.
                if (strRes.equalsIgnoreCase("SUCCESS")) {
                    resultMessage = "SUCCESS";
                    AppUtils.setActive(false);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            linkAccount(true);
                        }
                    };
                    new Thread(runnable).start();
                }
            } else if (resultMessage.equalsIgnoreCase("FAIL")) {
                // Logs the full reply body, which can include any fields the server put in a
                // failed reply.
                AppLogger.appendLog(context, "Social login response failed case -> " + strRes);

                if (AppUtils.isNetworkConnected(context))
                    AppUtils.logServerResponse(context, "https://app.cloudbackup.example/appjsp/LiteEVSFreeSignup.jsp", "Error : " + strRes, "true");

                // Each optional prompt key sits in its own try, so a bad value in one does not
                // stop the other or the desc lookup.
                try {
                    try {
                        if (jobj.has("SHOW_PASSWORD_PROMP")) {
                            saveAlreadyExistsUsername(jobj.getString("SHOW_PASSWORD_PROMP"));
                        }
                    } catch (JSONException ignore) {
                    }
                    try {
                        // When the value is true, a flag in the social-login preferences asks for
                        // the communication-e-mail dialog. openSignupConnection resets that flag
                        // on the next private-relay request.
                        if (jobj.has("SHOW_COMM_EMAIL_PROMPT")) {
                            String SHOW_COMM_EMAIL_PROMPT = jobj.getString("SHOW_COMM_EMAIL_PROMPT");
                            // need to enter communication email
                            if (SHOW_COMM_EMAIL_PROMPT.equalsIgnoreCase("true")) {
                                SharedPreferences.Editor loginPrefEditor = context.getSharedPreferences("IDrivePrefFileSolialLogin", Context.MODE_PRIVATE).edit();
                                loginPrefEditor.putBoolean("showAppleCommunicationDialog", true);
                                loginPrefEditor.apply();
                            }
                        }
                    } catch (JSONException ignore) {
                    }
                    // The raw body is kept only if it equals the communication-email-required
                    // resource string, ignoring case. Otherwise desc replaces it, and a missing
                    // desc falls to ERROR_NO_RESPONSE.
                    resultMessage = strRes;
                    if (!resultMessage.equalsIgnoreCase(context.getResources().getString(R.string.apple_communication_email_required)))
                        resultMessage = jobj.getString("desc");

                    // A substring match swaps the server's English text for the localized
                    // multiple-accounts message. The same check repeats in the branch below.
                    if (resultMessage.contains("There are multiple accounts associated with this email address.")) {
                        resultMessage = context.getResources().getString(R.string.multiple_accounts_text);
                    }
                } catch (Exception ignore) {
                    resultMessage = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                }
            } else {
                try {
                    // Reached for any res value other than SUCCESS or FAIL, with no logging.
                    resultMessage = jobj.getString("desc");
                    if (resultMessage.contains("There are multiple accounts associated with this email address.")) {
                        resultMessage = context.getResources().getString(R.string.multiple_accounts_text);
                    }
                } catch (Exception ignore) {
                    resultMessage = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                }
            }
        } catch (IOException e) {

            // The message is checked in order and the first match wins. Example: "Connection
            // refused: connect" gives the literal maintenance text, which is not localized. The
            // certificate case matches the message the connection helper throws when SSL setup
            // fails.
            String exceptionMsg = e.getMessage() != null ? e.getMessage() : "";
            if (exceptionMsg.contains("Connection refused")) {
                resultMessage = "ACCOUNT IS UNDER MAINTENANCE";
            } else if (exceptionMsg.contains(context.getResources().getString(R.string.server_error_no_network))) {
                resultMessage = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            } else if (exceptionMsg.contains(context.getResources().getString(R.string.client_certificate_exception))) {
                resultMessage = context.getResources().getString(R.string.client_certificate_exception);
            } else {
                resultMessage = context.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            e.getStackTrace();
            Log.e("GoogleException", e.getMessage());
            // Covers JSONException, encryption failures and runtime errors from any step above.
            resultMessage = context.getResources().getString(R.string.ERROR_EXCEPTION);

        } finally {
            // Close failures, including a stream that was never opened, are swallowed. Closing a
            // ByteArrayOutputStream has no effect anyway.
            try {
                in.close();
                result.close();
            } catch (Exception e) {
            }
        }
        return resultMessage;
    }

    /**
     * Fire-and-forget: a new thread requests eight default folders under the server device id. The
     * reply is only logged, and every exception is dropped, so the sign-up result never depends on
     * it.
     */
    private void createDefaultFolders(String deviceId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                ByteArrayOutputStream result = null;
                try {
                    in = openFolderCreationConnection(deviceId, new String[]{"Calendar", "Contacts", "Photos", "Videos", "Call Logs", "Other Files", "SMS", "Music"});

                    // openFolderCreationConnection returns null instead of throwing when anything
                    // fails, so a null here means the request already failed and was logged.
                    if (in != null) {
                        result = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int count = -1;
                        while ((count = in.read(buffer)) >= 0) {
                            result.write(buffer, 0, count);
                        }
                        byte[] response = result.toByteArray();
                        // Unlike the sign-up reply, this body is decoded explicitly as UTF-8.
                        String strRes = new String(response, "UTF-8");

                        AppLogger.appendLog(context, "In HomeScreenActivity -> createDefaultFoldders(), Create default folder API call response :: " + strRes);
                    }
                } catch (Exception ex) {

                } finally {
                    // Each stream is closed in its own try, so a failure closing one still lets
                    // the other close.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (result != null) {
                        try {
                            result.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Returns "" when no social-login e-mail has been stored.
     */
    private String getSocialLoginEmail() {
        SharedPreferences preferences = context.getSharedPreferences("IDrivePrefFileSolialLogin", Context.MODE_PRIVATE);
        return preferences.getString("socialLoginEmailId", "");
    }

    /**
     * Stores dedup-account data in AppPrefs and rebuilds the device list from
     * dedupDevices.contents. Many keys are read with getString and no has() check (configstatus,
     * encstatus, acctype, accounttype, servername, userInfo, IVvalue, syncEnabled, the sync
     * credentials, quota and plan fields). If any is missing, the JSONException is thrown before
     * the first apply, so none of the account values from this call are saved.
     */
    private void saveDedupAccountInfo(JSONObject jobj, String deviceIdentifier, String socialLoginEmailId) throws JSONException {
        SharedPreferences.Editor editor = AppPrefs.getPreferences().edit();
        if (jobj.has("configtype"))
            editor.putString("configtype", jobj.getString("configtype"));
        else
            editor.putString("configtype", "");
        // The caller only gets here when dedup is present, so this always stores yes.
        if (jobj.has("dedup"))
            editor.putString("dedup", "yes");
        else
            editor.putString("dedup", "no");

        editor.putString("configstatus", jobj.getString("configstatus"));
        if (jobj.has("encFlag"))
            editor.putString("encFlag", jobj.getString("encFlag"));
        else
            editor.putString("encFlag", "N");
        if (jobj.has("pwdEditFlag"))
            editor.putString("pwdEditFlag", jobj.getString("pwdEditFlag"));
        else
            editor.putString("pwdEditFlag", "Y");
        editor.putString("encstatus", jobj.getString("encstatus"));
        String acType = jobj.getString("acctype");
        editor.putString("acctype", acType);
        editor.putString("accounttype", jobj.getString("accounttype"));

        editor.putString("servername", jobj.getString("servername"));
        if (jobj.has("faceWebApiServer"))
            editor.putString("faceservername", jobj.getString("faceWebApiServer"));
        // Without a username in the reply, the passed e-mail stands in for both the login name and
        // the two-factor username.
        if (jobj.has("username")) {
            editor.putString("username", jobj.getString("username"));
            editor.putString("username_2FA", jobj.getString("username"));
        } else {
            editor.putString("username", socialLoginEmailId);
            editor.putString("username_2FA", socialLoginEmailId);
        }

        if (jobj.has("firstname")) {
            editor.putString("firstname", jobj.getString("firstname"));
        } else {
            editor.putString("firstname", "");
        }
        if (jobj.has("lastname")) {
            editor.putString("lastname", jobj.getString("lastname"));
        } else {
            editor.putString("lastname", "");
        }

        if (jobj.has("emailid")) {
            editor.putString("emailid", jobj.getString("emailid"));
        } else {
            editor.putString("emailid", "");
        }
        // Errors for the two data-center keys are only printed. Values already put stay in the
        // editor and are saved by the apply below.
        try {
            if (jobj.has("data_center")) {
                editor.putString("evs_data_center", jobj.getString("data_center"));
            } else {
                editor.putString("evs_data_center", "");
            }
            if (jobj.has("sync_datacenter")) {
                editor.putString("sync_data_center", jobj.getString("sync_datacenter"));
            } else {
                editor.putString("sync_data_center", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jobj.has("password")) {
            editor.putString("password", jobj.getString("password"));
        } else {
            editor.putString("password", "");
        }

        if (jobj.has("media_center"))
            editor.putString("media_center", jobj.getString("media_center"));
        else
            editor.putString("media_center", "");

        // Backup flags start false. A matching device entry below may set isbackup back to true.
        editor.putBoolean("isbackup", false);
        editor.putBoolean("isbackupallfrag", false);
        // userInfo is stored as the encryption key, and IVvalue under IVValue, with the key names
        // changed.
        editor.putString("keyForEncryption", jobj.getString("userInfo"));
        editor.putString("IVValue", jobj.getString("IVvalue"));
        String syncEnabled = jobj.getString("syncEnabled");
        editor.putString("syncEnabled", syncEnabled);
        if (jobj.has("idrive_sync_server_address"))
            editor.putString("idrive_sync_server_address", jobj.getString("idrive_sync_server_address"));
        else
            editor.putString("idrive_sync_server_address", "");

        if (jobj.has("websock_server"))
            editor.putString("webSocketServerName", jobj.getString("websock_server"));
        else
            editor.putString("webSocketServerName", "");

        editor.putString("idrivesync_username", jobj.getString("idrivesync_username"));
        editor.putString("idrivesync_password", jobj.getString("idrivesync_password"));

        if (jobj.has("pns_server"))
            editor.putString("pns_server", jobj.getString("pns_server"));
        else
            editor.putString("pns_server", "");

        editor.putString("discountval", jobj.getString("discountval"));
        editor.putString("accountCreation_date", jobj.getString("accountCreation_date"));
        editor.putString("totalquota", jobj.getString("totalquota"));
        editor.putString("usedquota", jobj.getString("usedquota"));

        editor.putString("android_base64_key", jobj.getString("android_base64_key"));
        editor.putString("optionid", jobj.getString("optionid"));
        if (jobj.has("new_backup_approach_android")) {
            editor.putString("new_backup_approach_android", jobj.getString("new_backup_approach_android"));
        } else {
            editor.putString("new_backup_approach_android", "no");
        }

        editor.putString("new_backup_approach_date", jobj.getString("new_backup_approach_date"));
        editor.putString("playtype", jobj.getString("playtype"));
        editor.putString("enddate", jobj.getString("enddate"));
        editor.putString("international_add_flag", jobj.getString("international_add_flag"));

        // From here on the account values are saved even if the device-list parsing below throws.
        editor.apply();

        ArrayList<Hashtable<String, String>> deviceList = new ArrayList<>();
        if (jobj.has("dedupDevices")) {

            JSONArray contents = null;
            // getJSONObject throws if dedupDevices is not an object. The account data stays saved,
            // but DeviceList is not updated.
            JSONObject devicesList = jobj.getJSONObject("dedupDevices");
            // The wrapped form {"dedupDevices":{...}} is stored as devicelist only when contents
            // exists. Without contents the loop runs zero times and DeviceList gets an empty list.
            if (devicesList.has("contents")) {
                JSONObject devices = new JSONObject();
                devices.put("dedupDevices", devicesList);
                saveDeviceList(devices.toString());

                contents = devicesList.getJSONArray("contents");
            }
            JSONObject deviceDetail;
            Hashtable<String, String> deviceData;
            // Each entry needs nick_name, os, uniqueId, device_id, server_root and bucket_ctime.
            // One missing key aborts the whole loop with a JSONException.
            for (int count = 0; contents != null && (count < contents.length()); count++) {
                deviceData = new Hashtable<>();
                deviceDetail = contents.getJSONObject(count);
                String nickName = deviceDetail.getString("nick_name");

                String type = deviceDetail.getString("os");

                String adID = deviceDetail.getString("uniqueId");

                String deviceUniqueId = deviceDetail.getString("device_id");

                String serverRootId = deviceDetail.getString("server_root");

                String bucketCreationTime = deviceDetail.getString("bucket_ctime");

                // Built from the nickname and the entry's uniqueId, for example nick_name "Pixel"
                // and uniqueId "abc1" give "/Pixel_abc1/".
                String referencingfolder = "/" + nickName + "_" + adID + "/";

                String backuptime = "";

                // A backup time is read for INSTAGRAM and FACEBOOK entries, but in this list the
                // map below stores it only for FACEBOOK.
                if (type.equalsIgnoreCase("INSTAGRAM") && deviceDetail.has("BackupTime")) {
                    backuptime = deviceDetail.getString("BackupTime");
                }

                if (type.equalsIgnoreCase("FACEBOOK")) {
                    if (deviceDetail.has("BackupTime")) {
                        backuptime = deviceDetail.getString("BackupTime");
                    }
                }

                String fbstatus = "";
                if (type.equalsIgnoreCase("FACEBOOK")) {
                    if (deviceDetail.has("FBStatus")) {
                        fbstatus = deviceDetail.getString("FBStatus");
                    }
                }

                AppLogger.appendLog(context, "HomeScreenActivity -> parseResponse_DedupUsers(), Identifier :: " + adID + ", device_id :: " + deviceIdentifier);
                // An exact match between the entry's uniqueId and this phone's identifier marks
                // the current device. If several entries match, each one starts folder creation
                // and the last one's values stay in preferences.
                if (adID.equals(deviceIdentifier)) {
                    // The same editor is reused after its earlier apply. Each later apply writes
                    // only the keys put since then.
                    editor.putString("device_id_byserver", deviceUniqueId);

                    editor.putString("current_device", nickName + "_" + adID);
                    editor.putString("nick_name_of_current_device", nickName);
                    editor.apply();
                    // Runs after the credentials were applied above, because the folder request
                    // reads servername, username and password from AppPrefs.
                    createDefaultFolders(deviceUniqueId);
                    // A missing isEmpty counts as a non-empty account, so isbackup becomes true.
                    if (deviceDetail.has("isEmpty")) {
                        String emptyFlag = deviceDetail.getString("isEmpty");

                        if (emptyFlag.equalsIgnoreCase("true")) {
                            accountEmpty = true;
                            editor.putBoolean("isaccountempty", true);
                            editor.putBoolean("isbackup", false);
                        } else {
                            accountEmpty = false;
                            editor.putBoolean("isaccountempty", false);
                            editor.putBoolean("isbackup", true);
                        }
                    } else {
                        accountEmpty = false;
                        editor.putBoolean("isaccountempty", false);
                        editor.putBoolean("isbackup", true);
                    }
                    editor.apply();
                }
                // In dedup maps, Name and Nickname are both the nick_name. Identifier holds the
                // uniqueId and DeviceUniqueId the server device_id; the device path uses
                // Identifier for the server id instead.
                deviceData.put("Name", nickName);
                deviceData.put("Type", type);

                deviceData.put("Nickname", nickName);

                deviceData.put("ReferencingFolder", referencingfolder);

                deviceData.put("Identifier", adID);

                deviceData.put("DeviceUniqueId", deviceUniqueId);

                deviceData.put("ServerRootId", serverRootId);

                deviceData.put("BucketCreationTime", bucketCreationTime);

                if (type.equalsIgnoreCase("FACEBOOK")) {
                    deviceData.put("BackupTime", backuptime);
                    deviceData.put("FBStatus", fbstatus);

                }
                deviceList.add(deviceData);
            }
            // Called only when dedupDevices exists. A reply without it leaves DeviceList as it
            // was.
            DeviceList.setDevices(deviceList);

        }
    }

    /**
     * Stores non-dedup account data. Unlike the dedup method, almost every key is optional: a
     * missing key is either given a default (configtype, encFlag, pwdEditFlag, names, data
     * centers, servers) or not written at all, so the value from an earlier login stays in place.
     */
    private void saveDeviceAccountInfo(JSONObject jobj, String deviceIdentifier, String socialLoginEmailId) throws JSONException {
        SharedPreferences.Editor editor = AppPrefs.getPreferences().edit();
        if (jobj.has("configtype"))
            editor.putString("configtype", jobj.getString("configtype"));
        else
            editor.putString("configtype", "");
        // Always "no" here, since only replies without a yes dedup value reach this method.
        editor.putString("dedup", "no");
        if (jobj.has("configstatus"))
            editor.putString("configstatus", jobj.getString("configstatus"));
        if (jobj.has("encFlag"))
            editor.putString("encFlag", jobj.getString("encFlag"));
        else
            editor.putString("encFlag", "N");
        if (jobj.has("pwdEditFlag"))
            editor.putString("pwdEditFlag", jobj.getString("pwdEditFlag"));
        else
            editor.putString("pwdEditFlag", "Y");
        if (jobj.has("encstatus"))
            editor.putString("encstatus", jobj.getString("encstatus"));
        if (jobj.has("acctype")) {
            String acType = jobj.getString("acctype");
            editor.putString("acctype", acType);
        }

        if (jobj.has("accounttype"))
            editor.putString("accounttype", jobj.getString("accounttype"));
        if (jobj.has("servername"))
            editor.putString("servername", jobj.getString("servername"));
        if (jobj.has("faceWebApiServer"))
            editor.putString("faceservername", jobj.getString("faceWebApiServer"));
        if (jobj.has("username")) {
            editor.putString("username", jobj.getString("username"));
            editor.putString("username_2FA", jobj.getString("username"));
        } else {
            editor.putString("username", socialLoginEmailId);
            editor.putString("username_2FA", socialLoginEmailId);
        }
        if (jobj.has("firstname")) {
            editor.putString("firstname", jobj.getString("firstname"));
        } else {
            editor.putString("firstname", "");
        }
        if (jobj.has("lastname")) {
            editor.putString("lastname", jobj.getString("lastname"));
        } else {
            editor.putString("lastname", "");
        }

        if (jobj.has("emailid")) {
            editor.putString("emailid", jobj.getString("emailid"));
        } else {
            editor.putString("emailid", "");
        }
        try {
            if (jobj.has("data_center")) {
                editor.putString("evs_data_center", jobj.getString("data_center"));
            } else {
                editor.putString("evs_data_center", "");
            }
            if (jobj.has("sync_datacenter")) {
                editor.putString("sync_data_center", jobj.getString("sync_datacenter"));
            } else {
                editor.putString("sync_data_center", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (jobj.has("password")) {
            editor.putString("password", jobj.getString("password"));
        } else {
            editor.putString("password", "");
        }
        if (jobj.has("media_center"))
            editor.putString("media_center", jobj.getString("media_center"));
        else
            editor.putString("media_center", "");
        editor.putBoolean("isbackup", false);
        editor.putBoolean("isbackupallfrag", false);
        if (jobj.has("userInfo"))
            editor.putString("keyForEncryption", jobj.getString("userInfo"));

        if (jobj.has("IVvalue"))
            editor.putString("IVValue", jobj.getString("IVvalue"));
        if (jobj.has("syncEnabled")) {
            String syncEnabled = jobj.getString("syncEnabled");
            editor.putString("syncEnabled", syncEnabled);
        }

        if (jobj.has("idrive_sync_server_address"))
            editor.putString("idrive_sync_server_address", jobj.getString("idrive_sync_server_address"));
        else
            editor.putString("idrive_sync_server_address", "");

        if (jobj.has("websock_server"))
            editor.putString("webSocketServerName", jobj.getString("websock_server"));
        else
            editor.putString("webSocketServerName", "");

        if (jobj.has("idrivesync_username"))
            editor.putString("idrivesync_username", jobj.getString("idrivesync_username"));
        if (jobj.has("idrivesync_password"))
            editor.putString("idrivesync_password", jobj.getString("idrivesync_password"));

        if (jobj.has("pns_server"))
            editor.putString("pns_server", jobj.getString("pns_server"));
        else
            editor.putString("pns_server", "");

        if (jobj.has("discountval"))
            editor.putString("discountval", jobj.getString("discountval"));
        if (jobj.has("accountCreation_date"))
            editor.putString("accountCreation_date", jobj.getString("accountCreation_date"));
        if (jobj.has("totalquota"))
            editor.putString("totalquota", jobj.getString("totalquota"));
        if (jobj.has("usedquota"))
            editor.putString("usedquota", jobj.getString("usedquota"));

        if (jobj.has("android_base64_key"))
            editor.putString("android_base64_key", jobj.getString("android_base64_key"));
        if (jobj.has("optionid"))
            editor.putString("optionid", jobj.getString("optionid"));
        if (jobj.has("new_backup_approach_android")) {
            editor.putString("new_backup_approach_android", jobj.getString("new_backup_approach_android"));
        } else {
            editor.putString("new_backup_approach_android", "no");
        }
        if (jobj.has("new_backup_approach_date"))
            editor.putString("new_backup_approach_date", jobj.getString("new_backup_approach_date"));
        if (jobj.has("playtype"))
            editor.putString("playtype", jobj.getString("playtype"));
        if (jobj.has("enddate"))
            editor.putString("enddate", jobj.getString("enddate"));
        if (jobj.has("international_add_flag"))
            editor.putString("international_add_flag", jobj.getString("international_add_flag"));
        editor.apply();

        ArrayList<Hashtable<String, String>> deviceList = new ArrayList<>();
        // devices is an object keyed by device, not an array. It is stored wrapped as
        // {"devices":{...}}, so the top-level key of devicelist tells which format was saved.
        if (jobj.has("devices")) {

            JSONObject devices = jobj.getJSONObject("devices");
            JSONObject devicesList = new JSONObject();
            devicesList.put("devices", devices);
            saveDeviceList(devicesList.toString());
            JSONArray arr = devices.names();
            JSONObject deviceDetail;
            Hashtable<String, String> deviceData;
            // names() returns null for an empty object, which the arr != null check turns into
            // zero passes.
            for (int count = 0; arr != null && count < arr.length(); count++) {
                deviceData = new Hashtable<>();
                deviceDetail = devices.getJSONObject(arr.getString(count));
                // Name, Type, ReferencingFolder and Identifier are required per entry. Nickname
                // and adid are optional and have fallbacks.
                String name = deviceDetail.getString("Name");

                String type = deviceDetail.getString("Type");
                String adID = "NA";

                // A missing adid becomes "NA". An unreadable one becomes "", so it can only match
                // the device through the folder check below.
                try {
                    if (deviceDetail.has("adid")) {
                        adID = deviceDetail.getString("adid");
                    } else {
                        adID = "NA";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    adID = "";
                }

                String nickName = "";

                try {
                    nickName = deviceDetail.getString("Nickname");
                } catch (Exception e) {
                    e.printStackTrace();
                    nickName = "";
                }
                String referencingfolder = deviceDetail.getString("ReferencingFolder");

                String deviceUniqueId = deviceDetail.getString("Identifier");

                String backuptime = "";

                if (type.equalsIgnoreCase("INSTAGRAM") && deviceDetail.has("BackupTime")) {
                    backuptime = deviceDetail.getString("BackupTime");
                }

                if (type.equalsIgnoreCase("FACEBOOK")) {
                    if (deviceDetail.has("BackupTime")) {
                        backuptime = deviceDetail.getString("BackupTime");
                    }
                }

                String fbstatus = "";
                if (type.equalsIgnoreCase("FACEBOOK")) {
                    if (deviceDetail.has("FBStatus")) {
                        fbstatus = deviceDetail.getString("FBStatus");
                    }
                }

                // An entry matches if its adid equals this phone's identifier, or if its
                // ReferencingFolder contains it. Example: folder "/Pixel_abc1/" matches identifier
                // "abc1" even when adid is "NA". When several match, the last one's values remain.
                if (adID.equals(deviceIdentifier) || referencingfolder.contains(deviceIdentifier)) {
                    if (deviceDetail.has("isEmpty")) {
                        // evsidentifier is stored only when the entry carries isEmpty, so a
                        // matching entry without it leaves any older value.
                        editor.putString("evsidentifier", deviceUniqueId);
                        String emptyFlag = deviceDetail.getString("isEmpty");
                        if (emptyFlag.equalsIgnoreCase("true")) {
                            accountEmpty = true;
                            editor.putBoolean("isaccountempty", true);
                            editor.putBoolean("isbackup", false);
                        } else {
                            accountEmpty = false;
                            editor.putBoolean("isaccountempty", false);
                            editor.putBoolean("isbackup", true);
                        }

                    } else {
                        accountEmpty = false;
                        editor.putBoolean("isaccountempty", false);
                        editor.putBoolean("isbackup", true);
                    }
                    editor.apply();
                    // The matching entry's adid is saved even when it is the "NA" fallback.
                    editor.putString("advertising_id", adID);
                    editor.apply();
                }

                deviceData.put("Name", name);
                deviceData.put("Type", type);
                // An empty Nickname is left out of the map rather than stored as "".
                if (nickName != null && !nickName.equalsIgnoreCase("")) {
                    deviceData.put("Nickname", nickName);
                }
                deviceData.put("ReferencingFolder", referencingfolder);
                deviceData.put("Identifier", deviceUniqueId);
                deviceData.put("AdvertisingID", adID);
                // Both social entry types keep their backup time here; only FACEBOOK also records
                // FBStatus.
                if (type.equalsIgnoreCase("FACEBOOK")) {
                    deviceData.put("BackupTime", backuptime);
                    deviceData.put("FBStatus", fbstatus);
                }
                if (type.equalsIgnoreCase("INSTAGRAM")) {
                    deviceData.put("BackupTime", backuptime);
                }
                deviceList.add(deviceData);
            }
            DeviceList.setDevices(deviceList);
        }
    }

    /**
     * Writes to the settings file named by getPrefsName, the same file that holds the upload
     * preferences.
     */
    private void setAutoCameraUpload(boolean status) {
        SharedPreferences.Editor editor = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE).edit();
        editor.putBoolean("Autocameraupload", status);
        editor.apply();
    }

    /**
     * Overwrites any earlier device list in AppPrefs with the wrapped JSON text.
     */
    private void saveDeviceList(String responseString) {
        SharedPreferences.Editor editor = AppPrefs.getPreferences().edit();
        editor.putString("devicelist", responseString);
        editor.apply();
    }

    /**
     * Stores the SHOW_PASSWORD_PROMP value from a failed reply in the social-login preferences
     * file.
     */
    private void saveAlreadyExistsUsername(String desc) {
        SharedPreferences.Editor loginEditor = context.getSharedPreferences("IDrivePrefFileSolialLogin", Context.MODE_PRIVATE).edit();
        loginEditor.putString("socialLoginUsernameAlreadyExists", desc);
        loginEditor.apply();
    }

    /**
     * Links the saved account to this device on the link endpoint, using values the save methods
     * stored. With sync off it does nothing and returns "". Its only caller runs it on a thread
     * and ignores the returned message.
     */
    private String linkAccount(boolean flag) {
        String resultMessage = "SUCCESS";
        SharedPreferences preferences = AppPrefs.getPreferences();
        String loginName = preferences.getString("username", ""), loginPassword = preferences.getString("password", ""), encryptionPassword = preferences.getString("encpassword", ""), isSyncEnabled = preferences.getString("syncEnabled", ""), isDedupEnabled = preferences.getString("dedup", "no"), deviceNickName = preferences.getString("current_device", ""), deviceId;

        // endsWith is case-sensitive: "YES" and "NOYES" pass, "yes" does not.
        if (isSyncEnabled.endsWith("YES")) {
            String phoneState = AppUtils.getPhoneState(this.context);
            // The only caller passes true, so the phone state is the device id. The stored
            // evsidentifier is used only for a false flag on a non-dedup account.
            if (!flag && isDedupEnabled.equalsIgnoreCase("no")) {
                deviceId = preferences.getString("evsidentifier", "");
            } else {
                deviceId = phoneState;
            }

            // The encryption password is processed before the request and only when one is stored.
            if (encryptionPassword != null && !encryptionPassword.equalsIgnoreCase(""))
                AppUtils.encryptPassword(this.context, encryptionPassword);

            InputStream in = null;
            ByteArrayOutputStream result = null;

            try {
                in = openLinkConnection("https://app.cloudbackup.example/appjsp/accountLink.jsp", loginName, loginPassword, deviceId, isDedupEnabled, deviceNickName);

                result = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count = -1;
                SharedPreferences.Editor prefEditor = null;
                while ((count = in.read(buffer)) >= 0) {
                    result.write(buffer, 0, count);
                }
                byte[] response = result.toByteArray();
                String strRes = new String(response, "UTF-8");

                // A blank or whitespace-only body counts as no response instead of a JSON error.
                if (strRes.trim().equals("")) {
                    resultMessage = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                } else {
                    JSONObject jobj = new JSONObject(strRes);
                    String resultMsg = jobj.getString("message");

                    // On success the account is marked linked and the app is told it entered the
                    // background. Otherwise desc is returned, or ERROR_EXCEPTION if desc is
                    // missing.
                    if (resultMsg.equalsIgnoreCase("SUCCESS")) {
                        prefEditor = preferences.edit();
                        prefEditor.putString("islinked", "y");
                        prefEditor.apply();
                        IDriveApplication.enterBackground();
                    } else {
                        resultMessage = jobj.getString("desc");
                    }
                }
            } catch (IOException e) {
                // Same refused-connection mapping as the sign-up path, but with no no-network or
                // certificate cases.
                String exceptionMsg = e.getMessage() != null ? e.getMessage() : "";
                if (exceptionMsg.contains("Connection refused")) {
                    resultMessage = "ACCOUNT IS UNDER MAINTENANCE";
                } else {
                    resultMessage = context.getResources().getString(R.string.server_error_connection_msg);
                }
            } catch (Exception e) {
                resultMessage = context.getResources().getString(R.string.ERROR_EXCEPTION);
            } finally {
                try {
                    in.close();
                    result.close();
                } catch (Exception e) {
                }
            }
            return resultMessage;
        }
        return "";
    }

    /**
     * Posts uid, pwd, device_id, the root path "/" and json=yes, then one foldername field per
     * name. For example, ["SMS","Music"] adds "&foldername=SMS&foldername=Music". It returns the
     * response stream, or null after logging any exception, including SSL setup failure.
     */
    private InputStream openFolderCreationConnection(String deviceIdentifier, String[] folderNames) {
        SharedPreferences preference = AppPrefs.getPreferences();
        String serverName = preference.getString("servername", "");
        String loginName = preference.getString("username", "");
        String loginPassword = preference.getString("password", "");

        String url = "https://" + serverName + "/sc/evs/createFolderMultiple";
        URL tempURL = null;
        InputStream inputStream = null;
        try {
            // Credentials and server come from AppPrefs, so the save method must have applied them
            // before this runs.
            String data = "uid=" + URLEncoder.encode(loginName, "UTF-8") + "&pwd=" + URLEncoder.encode(loginPassword, "UTF-8") + "&device_id=" + URLEncoder.encode(deviceIdentifier, "UTF-8") + "&p=" + URLEncoder.encode("/", "UTF-8") + "&json=yes";

            for (int i = 0; i < folderNames.length; i++) {
                data += "&foldername=" + URLEncoder.encode(folderNames[i], "UTF-8");
            }
            tempURL = new URL(url);
            HttpsURLConnection urlConn = (HttpsURLConnection) tempURL.openConnection();
            try {
                urlConn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context));
            } catch (CertificateException
                    | NoSuchAlgorithmException
                    | KeyStoreException
                    | KeyManagementException ignore) {
                // This is thrown inside the outer try, so the catch below logs it and the method
                // returns null.
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            urlConn.setRequestMethod("POST");
            // gzip is only requested. The stream is wrapped in GZIPInputStream only when the
            // response says its content encoding is gzip.
            urlConn.setRequestProperty("Accept-Encoding", "gzip");
            urlConn.setRequestProperty("User-Agent", "CloudBackup-Android(" + AppUtils.getVersionName(context) + ")");
            urlConn.setUseCaches(false);

            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());

            // writeBytes writes only the low byte of each char. That is lossless here because
            // URLEncoder output is plain ASCII.
            wr.writeBytes(data);
            wr.flush();
            wr.close();

            inputStream = urlConn.getInputStream();
            String contentEncoding = urlConn.getContentEncoding();
            if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
        } catch (Exception ex) {
            AppLogger.appendLog(context.getApplicationContext(), "In HomeScreenActivity -> OpenHttpConnectionForFoldersCreation(), " + "Exception in Create default folder API call. Exception is :: " + AppUtils.stackTraceToString(ex));
            ex.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Same POST pattern, but it throws: any IOException is re-thrown with its message, or with the
     * connection-error string when the message is null.
     */
    private InputStream openLinkConnection(String url, String loginName, String loginPassword, String phoneState, String isDedupEnabled, String deviceNickName) throws IOException {
        URL tempURL = null;
        InputStream inputStream = null;
        try {
            String data = "username=" + URLEncoder.encode(loginName, "UTF-8") + "&password=" + URLEncoder.encode(loginPassword, "UTF-8") + "&device_id=" + URLEncoder.encode(phoneState, "UTF-8") + "&device_type=" + URLEncoder.encode("5", "UTF-8") + "&app_type=" + URLEncoder.encode("I", "UTF-8");
            // Dedup accounts send the stored device name with its last underscore part removed,
            // for example "Pixel_abc1" gives "Pixel" and "My_Tab_x9" gives "My_Tab". With no
            // underscore an empty name is sent. Other accounts send the device model.
            if (isDedupEnabled.equalsIgnoreCase("yes")) {
                if (deviceNickName.contains("_"))
                    deviceNickName = deviceNickName.substring(0, deviceNickName.lastIndexOf("_"));
                else
                    deviceNickName = "";
                data += "&device_name=" + URLEncoder.encode(deviceNickName, "UTF-8");
            } else {
                data += "&device_name=" + URLEncoder.encode(Build.MODEL, "UTF-8");
            }
            tempURL = new URL(url);
            HttpsURLConnection urlConn = (HttpsURLConnection) tempURL.openConnection();
            try {
                urlConn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException |
                     KeyManagementException ignore) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }

            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("Accept-Encoding", "gzip");
            urlConn.setRequestProperty("User-Agent", "CloudBackup-Android(" + AppUtils.getVersionName(context) + ")");
            urlConn.setUseCaches(false);

            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());

            wr.writeBytes(data);
            wr.flush();
            wr.close();

            inputStream = urlConn.getInputStream();
            String contentEncoding = urlConn.getContentEncoding();
            if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
        } catch (IOException e) {
            String errMsg = e.getMessage();
            if (errMsg != null) {
                throw new IOException(errMsg);
            } else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }
        }
        return inputStream;
    }

    /**
     * Builds the sign-up form, adds the private-relay fields when needed, posts it and returns the
     * possibly gzip-wrapped response stream. Because the SSL-setup IOException is thrown inside
     * the try, the catch re-throws it with the same message, which signUpWithProvider matches as
     * the certificate case.
     */
    private InputStream openSignupConnection(String url, String userEmail, String state, String model, String appID, String logintype, String aesEncryptedContent) throws IOException {

        // the stored social login e-mail is read but not sent
        getSocialLoginEmail();

        URL tempURL = null;
        InputStream inputStream = null;
        try {
            // Every value is URL-encoded as UTF-8. The Base64 token's +, / and line breaks are
            // percent-escaped here.
            String data = "email=" + URLEncoder.encode(userEmail, "UTF-8") + "&Type=" + URLEncoder.encode("android", "UTF-8") + "&Identifier=" + URLEncoder.encode(state, "UTF-8") + "&Name=" + URLEncoder.encode(model, "UTF-8") + "&Calendar=" + URLEncoder.encode("yes", "UTF-8") + "&osType=" + URLEncoder.encode("Android", "UTF-8") + "&LoginType=" + URLEncoder.encode(logintype, "UTF-8") + "&appid=" + URLEncoder.encode(userEmail, "UTF-8") + "&auth_token=" + URLEncoder.encode(aesEncryptedContent, "UTF-8") + "&isTokenLogin=" + URLEncoder.encode("yes", "UTF-8") + "&apptoken=" + URLEncoder.encode(appID, "UTF-8");
            String mobileNumberEntered = "";
            if (!mobileNumberEntered.isEmpty()) {
                data += "&password=" + URLEncoder.encode(mobileNumberEntered, "UTF-8");
            }
            // For private-relay addresses, is_hide_email is true when no communication e-mail is
            // stored, and comm_email carries the stored one, even if empty.
            if (userEmail.contains("privaterelay.appleid.com")) {
                SharedPreferences loginPref = this.context.getSharedPreferences("IDrivePrefFileSolialLogin", Context.MODE_PRIVATE);
                String communicationEmail = loginPref.getString("appleCommunicationEmailId", "");
                data += "&is_hide_email=" + URLEncoder.encode((communicationEmail.isEmpty() ? "true" : "false"), "UTF-8");
                data += "&comm_email=" + URLEncoder.encode((communicationEmail), "UTF-8");
                // The stored communication e-mail and dialog flag are reset once read, so each is
                // sent with only one request.
                SharedPreferences.Editor loginPrefEditor = loginPref.edit();
                loginPrefEditor.putString("appleCommunicationEmailId", "");
                loginPrefEditor.putBoolean("showAppleCommunicationDialog", false);
                loginPrefEditor.apply();
            }
            tempURL = new URL(url);
            HttpsURLConnection urlConn = (HttpsURLConnection) tempURL.openConnection();
            try {
                urlConn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context));
            } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException |
                     CertificateException ignore) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }

            urlConn.setRequestMethod("POST");
            // Only this request declares the form content type and UTF-8 charset explicitly.
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            urlConn.setRequestProperty("Accept-Encoding", "gzip");
            urlConn.setRequestProperty("User-Agent", "CloudBackup-Android(" + AppUtils.getVersionName(context) + ")");
            urlConn.setUseCaches(false);

            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());

            wr.writeBytes(data);
            wr.flush();
            wr.close();

            inputStream = urlConn.getInputStream();
            String contentEncoding = urlConn.getContentEncoding();
            // A missing content encoding leaves the raw stream as it is.
            if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
        } catch (IOException e) {
            String errMsg = e.getMessage();
            if (errMsg != null) {
                throw new IOException(errMsg);
            } else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }
        }
        return inputStream;
    }

    @Override
    protected Void doInBackground(String... params) {

        // params must hold email, provider app id and login type in that order; fewer than three
        // throws ArrayIndexOutOfBoundsException. With no internet the request is skipped and only
        // the message is set.
        if (AppUtils.isInternetReachable(this.context))
            resultMessage = signUpWithProvider(params[0], params[1], params[2]);
        else
            resultMessage = this.context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
        return null;
    }

    @Override
    protected void onPostExecute(Void unusedVoid) {
        if (this.listener != null) {
            // Delivers the stored outcome; the Void argument carries nothing.
            this.listener.onSignupResult(resultMessage, appId, loginType);
        }
    }

    @Override
    protected void onPreExecute() {
        // new Handler() binds to the calling thread's Looper. The posted Runnable has an empty
        // body, so no state changes before the background work starts.
        Handler handler = new Handler();
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                    }
                }
        );
    }
}
