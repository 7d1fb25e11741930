/*
 * Signs a user in on a loader's background thread by sending credentials and device details over
 * HTTPS, then stores the account settings from the JSON reply in shared preferences.
 * loadInBackground checks reachability and a per-user count, then calls login, which builds an
 * encrypted auth value, opens the connection, reads the whole reply and branches on its "res"
 * field. When a reply needs no two-factor step, it goes to parseRegularUsers or parseDedupUsers,
 * chosen by the "dedup" field. Each parser writes account fields, saves and publishes the device
 * list, and the dedup parser may start a background folder-creation request. The outcome string is
 * kept in result for callers to read through getResult after the load.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ssl.NativeLib;
import com.dordero.android.idriveonline.util.IDriveApplication;

import app.security.AesCipher;
import androidx.loader.content.AsyncTaskLoader;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loader whose loadInBackground always returns null; callers read the outcome from getResult and
 * the device id from getAndroidId instead of the loader's data.
 */
public class LoginTask extends AsyncTaskLoader {
    /**
     * Used for preferences, string resources, logging and the HTTPS socket factory throughout,
     * including from the folder-creation thread.
     */
    Context context;

    private String username;
    /**
     * The password typed by the user; besides the login request, both parsers pass this value, not
     * the one in the reply, to AppUtils.enqueueTransfer.
     */
    private String password;
    private String token;
    /**
     * Holds "SUCCESS", the reply's "res" value, or a localized error message; it stays empty when
     * loadInBackground skips the login because the per-user count reached 10.
     */
    private String result = "";
    /**
     * Filled from AppUtils.getPhoneState by openLoginConnection before the request is sent, so it
     * is set even when the request then fails.
     */
    private String androidId = "";
    /**
     * Set only by parseRegularUsers, and only for a device entry that matches the current phone
     * state.
     */
    boolean accountEmpty = false;
    /**
     * Built from the reply's "token" and also stored under "urlForLegacyAccount"; stays null when
     * no token was read.
     */
    private String legacyUrl = null;


    /**
     * Only stores the arguments; no network or preference work happens until the loader is
     * started.
     */
    public LoginTask(Context context, final String username,
                     final String password, final String token) {
        super(context);
        this.context = context;
        this.username = username;
        this.password = password;
        this.token = token;
    }

    /**
     * POSTs a form-encoded request that repeats "foldername" once per entry, e.g. {"Calendar",
     * "Call Logs"} gives "&foldername=Calendar&foldername=Call+Logs", since URLEncoder turns
     * spaces into "+". Returns null when anything fails, so callers must check for null.
     */
    private InputStream openFolderCreationConnection(
            final String device_id, final String[] folderList) {
        // Server name and credentials come from the stored preferences, not from the fields, so
        // they must have been written by a parser before this runs.
        SharedPreferences preferences = AppPrefs.getPreferences();
        String server_name = preferences.getString("servername", "");
        String username = preferences.getString("username", "");
        String password = preferences.getString("password", "");
        String address = "https://" + server_name + "/sc/evs/createFolderMultiple";
        InputStream in = null;
        try {
            // Every value is URL-encoded as UTF-8, and the path parameter is always the root "/".
            String urlParameters = "uid=" + URLEncoder.encode(username, "UTF-8")
                    + "&pwd=" + URLEncoder.encode(password, "UTF-8")
                    + "&device_id=" + URLEncoder.encode(device_id, "UTF-8")
                    + "&p=" + URLEncoder.encode("/", "UTF-8")
                    + "&json=" + URLEncoder.encode("yes", "UTF-8");
            for (int i = 0; i < folderList.length; i++) {
                urlParameters = urlParameters + "&foldername=" + URLEncoder.encode(folderList[i], "UTF-8");
            }
            URL url = new URL(address);
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
            try {
                httpsConnection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                // Certificate setup failures become an IOException carrying the localized
                // certificate message; here the outer catch turns it into a null return.
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            httpsConnection.setRequestMethod("POST");
            // Asks for a compressed reply; the stream is unwrapped below only when the server
            // reports gzip.
            httpsConnection.setRequestProperty("Accept-Encoding", "gzip");
            String appVersion = AppUtils.getVersionName(context);
            httpsConnection.setRequestProperty("User-Agent", "CloudBackup-Android(" + appVersion + ")");
            httpsConnection.setUseCaches(false);
            httpsConnection.setDoInput(true);
            httpsConnection.setDoOutput(true);
            // The body has to be written and closed before getInputStream, which sends the request
            // and throws an IOException for error statuses.
            DataOutputStream dataOutputStream = new DataOutputStream(httpsConnection.getOutputStream());
            dataOutputStream.writeBytes(urlParameters);
            dataOutputStream.flush();
            dataOutputStream.close();
            in = httpsConnection.getInputStream();
            String contentEncoding = httpsConnection.getContentEncoding();
            // The encoding check ignores case, and a missing header leaves the raw stream in
            // place.
            if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

        } catch (Exception e) {
            // If the gzip wrapper fails after the raw stream was opened, that raw stream is still
            // returned; on earlier failures the return is null.
            AppLogger.appendLog(context, "In LoginLTask -> OpenHttpConnectionForFoldersCreation(), Exception in Create default folder API call. Exception is :: " + AppUtils.stackTraceToString(e));
            e.printStackTrace();
        }

        return in;
    }

    /**
     * Sends the login form and returns the reply stream, unzipped when needed. Unlike the folder
     * request, failures are thrown to login as IOException with a message it can match on.
     */
    private InputStream openLoginConnection(final String address, final String user,
                                            final String pwd, final String identifier, final String token, final String authToken) throws IOException {
        // The device model is sent as the device "Name", and the phone state goes out both as
        // "Identifier" (via the caller) and as "android_id".
        final String model = Build.MODEL;
        final String phone_state = AppUtils.getPhoneState(context);
        // Set before the try, so getAndroidId reflects the last attempt even when the request
        // fails.
        androidId = phone_state;
        try {
            // The authToken passed in is Base64.DEFAULT output, which ends in a newline;
            // URLEncoder sends it as "%0A".
            String urlParameters = "username=" + URLEncoder.encode(user, "UTF-8")
                    + "&password=" + URLEncoder.encode(pwd, "UTF-8")
                    + "&Identifier=" + URLEncoder.encode(identifier, "UTF-8")
                    + "&Type=" + URLEncoder.encode("android", "UTF-8")
                    + "&Name=" + URLEncoder.encode(model, "UTF-8")
                    + "&Calendar=" + URLEncoder.encode("yes", "UTF-8")
                    + "&android_folders=" + URLEncoder.encode("yes", "UTF-8")
                    + "&auth_token=" + URLEncoder.encode(authToken, "UTF-8")
                    + "&isTokenLogin=" + URLEncoder.encode("yes", "UTF-8")
                    + "&token=" + token
                    + "&android_id=" + phone_state;

            URL url = new URL(address);
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url
                    .openConnection();
            try {
                httpsConnection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                // Carries the localized certificate text so that login's IOException handler can
                // match the message and show it as is.
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }
            httpsConnection.setRequestMethod("GET");
            httpsConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            httpsConnection.setRequestProperty("Accept-Encoding", "gzip");
            final String appVersion = AppUtils.getVersionName(context);
            httpsConnection.setRequestProperty("User-Agent", "CloudBackup-Android(" + appVersion + ")");
            httpsConnection.setUseCaches(false);
            httpsConnection.setDoInput(true);
            httpsConnection.setDoOutput(true);
            DataOutputStream dataOutputStream = new DataOutputStream(
                    httpsConnection.getOutputStream());
            dataOutputStream.writeBytes(urlParameters);
            dataOutputStream.flush();
            dataOutputStream.close();

            // Reading the response code sends the request; the code is logged before the body is
            // read, so failed logins still leave a logged status.
            int responseCode = httpsConnection.getResponseCode();
            AppLogger.appendLog(context, "Login API response code :: " + responseCode);

            // For error statuses this call throws, and the catch below rewraps the exception.
            InputStream inputStream = httpsConnection.getInputStream();
            final String contentEncoding = httpsConnection.getContentEncoding();
            if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            return inputStream;
        } catch (IOException e) {
            String errorMsg = e.getMessage();
            AppLogger.appendLog(context, "Exception in LoginLTask -> OpenHttpConnectionForLoginEncryted() : error = "
                    + errorMsg + " stack trace = " + AppUtils.stackTraceToString(e));
            if (errorMsg != null) {
                throw new IOException(errorMsg);
            } else {
                throw new IOException(context.getResources().getString(
                        R.string.server_error_connection_msg));
            }
        }
    }

    /**
     * Runs the default-folder request on a new, unmanaged thread and returns at once. The reply is
     * only logged, every exception is swallowed, and login's result does not depend on it. It is
     * started from parseDedupUsers after the preferences it reads have been applied.
     */
    private void createDefaultFolders(final String device_id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                ByteArrayOutputStream byteArrayOutputStream = null;
                try {
                    // Creates eight fixed top-level folders in one request.
                    String[] folderList = {"Calendar", "Contacts", "Photos",
                            "Videos", "Call Logs", "Other Files", "SMS", "Music"};
                    inputStream = openFolderCreationConnection(device_id, folderList);
                    // A null stream means the request failed and was already logged, so nothing is
                    // read.
                    if (null != inputStream) {
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int bytesRead = -1;
                        // Copies the whole reply into memory in 8 KB chunks until read returns -1.
                        while ((bytesRead = inputStream.read(buffer)) >= 0) {
                            byteArrayOutputStream.write(buffer, 0, bytesRead);
                        }
                        byte[] responseBuffer = byteArrayOutputStream
                                .toByteArray();
                        String response = new String(responseBuffer, "UTF-8");
                        AppLogger.appendLog(context, "In LoginLTask -> " +
                                "createDefaultFoldders(), Create default folder API call response :: " + response);
                    }
                } catch (Exception e) {

                } finally {
                    // Each stream is closed in its own try so that a failure closing the first
                    // does not stop the second from closing.
                    if (null != inputStream) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (null != byteArrayOutputStream) {
                        try {
                            byteArrayOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Performs the login request and turns its outcome into one string. It returns "SUCCESS" for
     * "evs" accounts, the reply's "res" value for other successes or a pending two-factor step,
     * and otherwise a server or localized error message. Preferences are written on the way as
     * side effects.
     */
    private String login(final String user, final String pAssword, final String token) {
        String message = null;
        // The phone state is the device identifier sent to the server, the plaintext of the auth
        // value, and the key the parsers use to find this device in the device list.
        String phone_state = AppUtils.getPhoneState(context);
        String response = null;
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            String policy_url = "https://app.backup.example/evs/appjsp/EVSLogin.jsp";
            AesCipher aesCipher = new AesCipher();

            // AES input: the key comes from NativeLib, the user name bytes serve as the IV and the
            // phone state is the plaintext; the result is Base64-encoded with DEFAULT flags, which
            // include line breaks.
            byte[] secretKey = NativeLib.getSecretKeyFromJNI().getBytes();
            byte[] iv = user.getBytes();
            byte[] password = phone_state.getBytes();
            byte[] encryptedBytes = aesCipher.encrypt(secretKey, iv, password);
            String base64encrytedAuth = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);

            // Any IOException here jumps to the IOException handler below, skipping every
            // preference write that follows.
            inputStream = openLoginConnection(policy_url, user, pAssword, phone_state, token, base64encrytedAuth);
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            SharedPreferences preferences = AppPrefs.getPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            // The phone state is saved in a separate permissions file right after the connection
            // opens, so it is kept even if the reply later fails to parse.
            SharedPreferences preferencesPermissions = context.getSharedPreferences("IDrivePremissionFile", 0);
            SharedPreferences.Editor editPermission = preferencesPermissions.edit();
            editPermission.putString("phonestate", phone_state);
            editPermission.apply();
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) >= 0) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            byte[] responseBuffer = byteArrayOutputStream.toByteArray();
            // Decoded with the platform default charset, unlike the folder reply, which is decoded
            // as UTF-8.
            response = new String(responseBuffer);
            // A body that is not JSON, or one without "res", throws a JSONException that only the
            // final catch handles, giving ERROR_EXCEPTION.
            JSONObject object = new JSONObject(response);
            String resultString = object.getString("res");
            // Any case of "success" counts, e.g. "Success", and the original spelling is what gets
            // returned for non-evs accounts.
            if (resultString.equalsIgnoreCase("SUCCESS")) {
                // A reply with "is2FAEnabled" first stores the two-factor details; the account
                // itself is parsed only when the flag is not "true".
                if (object.has("is2FAEnabled")) {
                    AppLogger.appendLog(context, "In LoginLTask -> login1() :: Inside is2FAEnabled  block :: ");
                    if (object.has("password")) {
                        // The server-provided password replaces the stored one whenever the reply
                        // includes it.
                        editor.putString("password", object.getString("password"));
                    }
                    editor.putString("username_2FA", user);
                    if (object.has("2f_type")) {
                        String twoFAtype = object.getString("2f_type");
                        editor.putString("two_factor_authentication_type", twoFAtype);
                        AppLogger.appendLog(context, "In LoginLTask -> login1() :: 2FA type is  :: " + twoFAtype);
                    }
                    if (object.has("email")) {
                        editor.putString("two_factor_authentication_type_email_address", object.getString("email"));
                    }
                    if (object.has("phone")) {
                        editor.putString("two_factor_authentication_type_mobile_number", object.getString("phone"));
                    }
                    if (object.has("alt_mail")) {
                        editor.putString("two_factor_alternative_email", object.getString("alt_mail"));
                    }
                    String is2FAEnabled = object.getString("is2FAEnabled");
                    // When two-factor is on, no account or device data is parsed; execution falls
                    // through to return the "res" value with two_factor_authentication set to
                    // true.
                    if (is2FAEnabled.equalsIgnoreCase("true")) {
                        editor.putBoolean("two_factor_authentication", true);
                        editor.apply();
                        AppLogger.appendLog(context, "In LoginLTask -> login1() :: 2FA is enabled :: true");
                    } else {
                        editor.putBoolean("two_factor_authentication", false);
                        editor.putBoolean("two_factor_auth_validated", true);
                        editor.apply();
                        AppLogger.appendLog(context, "In LoginLTask -> login1() :: 2FA is enabled :: false");

                        if (object.has("dedup") && object.getString("dedup").equalsIgnoreCase("yes")) {
                            AppLogger.appendLog(context, "In LoginLTask -> login1() :: calling parseResponse_DedupUsers() from 2FA if block :: ");
                            // Only the exact value "yes", ignoring case, selects the dedup parser;
                            // a missing or different value uses the regular parser.
                            parseDedupUsers(object, phone_state);
                        } else {
                            AppLogger.appendLog(context, "In LoginLTask -> login1() :: calling parseResponse_RegularUsers() from 2FA else block :: ");
                            parseRegularUsers(object, phone_state);
                        }
                        // "people" is true when face_enabled is absent or "true" in any case, e.g.
                        // "false" stores false and a missing key stores true.
                        if (object.has("face_enabled")) {
                            String faceEnabled = object.getString("face_enabled");
                            SharedPreferences sp = context.getSharedPreferences(AppUtils.getPrefsName(context), 0);
                            SharedPreferences.Editor editor1 = sp.edit();
                            editor1.putBoolean("people", faceEnabled.equalsIgnoreCase("true") ? true : false);
                            editor1.apply();
                        } else {
                            SharedPreferences sp = context.getSharedPreferences(AppUtils.getPrefsName(context), 0);
                            SharedPreferences.Editor editor1 = sp.edit();
                            editor1.putBoolean("people", true);
                            editor1.apply();
                        }
                        SharedPreferences sp = context.getSharedPreferences(AppUtils.getPrefsName(context), 0);
                        SharedPreferences.Editor editor1 = sp.edit();
                        // Upload defaults fill only unset values: quality becomes "good" when
                        // absent, and an empty or absent upload method becomes "wifi" with
                        // automatic camera upload turned off.
                        String upload_method = sp.getString("UploadMethod", "");
                        String uploadQuality = sp.getString("uploadquality", null);

                        if (uploadQuality == null) {
                            editor1.putString("uploadquality", "good");
                        }

                        if (upload_method != null) {
                            if (upload_method.equalsIgnoreCase("")) {
                                editor1.putString("UploadMethod", "wifi");
                                setAutoCameraUpload(false);
                            }
                        }
                        editor1.apply();

                        // Reads back the acctype the parser just stored; an "evs" account ends the
                        // login here with "SUCCESS" and keeps every stored preference.
                        String acctype = preferences.getString("acctype", "");
                        if (acctype != null) {
                            if (acctype.equalsIgnoreCase("evs")) {
                                message = "SUCCESS";
                                return message;
                            }
                        }
                        // Other account types clear the preferences behind editor, the AppPrefs
                        // ones the parsers also write, so only urlForLegacyAccount is written back
                        // when the reply has a token.
                        editor.clear();
                        editor.apply();

                        try {
                            if (object.has("token")) {
                                legacyUrl = "https://www.backup.example/mobile/m_loginValidate?token=" + object.getString("token");
                                editor.putString("urlForLegacyAccount", legacyUrl);
                                editor.apply();
                            }
                        } catch (Exception e) {
                            AppLogger.appendLog(context, "LoginLTask urlForLegacyAccount1 --->>" + AppUtils.stackTraceToString(e)
                                    + " :: ErrorMessage = " + resultString);
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Replies without any two-factor field are treated as already validated and go
                    // straight to account parsing.
                    AppLogger.appendLog(context, "In LoginLTask -> login1() :: Inside else  block :: ");
                    editor.putBoolean("two_factor_authentication", false);
                    editor.putBoolean("two_factor_auth_validated", true);
                    editor.apply();

                    if (object.has("dedup") && object.getString("dedup").equalsIgnoreCase("yes")) {
                        AppLogger.appendLog(context, "In LoginLTask -> login1() :: parseResponse_DedupUsers() if block :: ");
                        parseDedupUsers(object, phone_state);
                    } else {
                        AppLogger.appendLog(context, "In LoginLTask -> login1() :: parseResponse_RegularUsers() else block :: ");
                        parseRegularUsers(object, phone_state);
                    }
                    // Only this branch reports a successful login through logApiResponse, and only
                    // while a network connection is present.
                    if (AppUtils.isNetworkConnected(context)) {
                        AppUtils.logApiResponse(context,
                                policy_url, "Success", "false");
                    }
                    if (object.has("face_enabled")) {
                        String faceEnabled = object.getString("face_enabled");
                        SharedPreferences sp = context.getSharedPreferences(AppUtils.getPrefsName(context), 0);
                        SharedPreferences.Editor editor1 = sp.edit();
                        editor1.putBoolean("people", faceEnabled.equalsIgnoreCase("true") ? true : false);
                        editor1.apply();
                    } else {
                        SharedPreferences sp = context.getSharedPreferences(AppUtils.getPrefsName(context), 0);
                        SharedPreferences.Editor editor1 = sp.edit();
                        editor1.putBoolean("people", true);
                        editor1.apply();
                    }
                    SharedPreferences sp = context.getSharedPreferences(AppUtils.getPrefsName(context), 0);
                    SharedPreferences.Editor editor1 = sp.edit();
                    String upload_method = sp.getString("UploadMethod", "");
                    String uploadQuality = sp.getString("uploadquality", null);

                    if (uploadQuality == null) {
                        editor1.putString("uploadquality", "good");
                    }

                    if (upload_method != null) {
                        if (upload_method.equalsIgnoreCase("")) {
                            editor1.putString("UploadMethod", "wifi");
                            setAutoCameraUpload(false);
                        }
                    }
                    editor1.apply();

                    // Same rule as the two-factor branch: "evs" returns "SUCCESS" early, while
                    // other types clear the preferences and may keep only the legacy URL.
                    String acctype = preferences.getString("acctype", "");
                    if (acctype != null) {
                        if (acctype.equalsIgnoreCase("evs")) {
                            message = "SUCCESS";
                            return message;
                        }
                    }

                    editor.clear();
                    editor.apply();

                    try {
                        if (object.has("token")) {
                            legacyUrl = "https://www.backup.example/mobile/m_loginValidate?token=" + object.getString("token");
                            editor.putString("urlForLegacyAccount", legacyUrl);
                            editor.apply();
                        }
                    } catch (Exception e) {
                        AppLogger.appendLog(context, "LoginLTask urlForLegacyAccount2 --->>" + AppUtils.stackTraceToString(e)
                                + " :: ErrorMessage = " + resultString);
                        e.printStackTrace();
                    }
                }
                // Reached by non-evs accounts and by pending two-factor logins; both return the
                // raw "res" text.
                message = resultString;
            } else {
                // Failure branch: "desc" supplies the message, and a missing "desc" sends control
                // to the catch, which returns ERROR_NO_RESPONSE at once.
                String errorMsg;
                try {
                    AppLogger.appendLog(context, "********* LoginLTask 1 --->> :: ErrorMessage = " + response + " *********");
                    if (AppUtils.isNetworkConnected(context)) {
                        AppUtils.logApiResponse(context,
                                policy_url, "Error : " + response, "true");
                    }
                    errorMsg = object.getString("desc");
                    // The auth_required flag is written to a separate preferences file and only
                    // ever set to true here, never reset to false.
                    if (object.has("auth_required")) {
                        String auth_required = object.getString("auth_required");
                        SharedPreferences sharedPreferences = context.getSharedPreferences("IDriveAuthEncy", 0);
                        SharedPreferences.Editor prefAuthEncyEditor = sharedPreferences.edit();
                        if (auth_required.equalsIgnoreCase("true")) {
                            prefAuthEncyEditor.putBoolean("auth_required", true);
                            prefAuthEncyEditor.apply();
                        }
                    }
                    // The server's multiple-accounts sentence is swapped for the localized string;
                    // every other "desc" is returned as the server sent it.
                    if (errorMsg.contains("There are multiple accounts associated with this email address."))
                        errorMsg = context.getResources().getString(R.string.multiple_accounts_text);
                } catch (Exception e) {
                    errorMsg = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                    AppLogger.appendLog(context, "LoginLTask 3 --->>" + AppUtils.stackTraceToString(e) + " :: ErrorMessage = " + errorMsg);
                    message = errorMsg;
                    return message;
                }
                try {
                    // A missing token makes getString throw, which is only logged, so the error
                    // message is still returned.
                    legacyUrl = "https://www.backup.example/mobile/m_loginValidate?token=" + object.getString("token");
                    editor.putString("urlForLegacyAccount", legacyUrl);
                    editor.apply();
                } catch (Exception e) {
                    AppLogger.appendLog(context, "LoginLTask 2 --->>" + AppUtils.stackTraceToString(e) + " :: ErrorMessage = " + errorMsg);
                    e.printStackTrace();
                }
                message = errorMsg;
                return message;
            }
        } catch (ClientProtocolException e) {
            message = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
            AppLogger.appendLog(context, "ClientProtocolException Exception in LoginLTask 4 --->> :: ErrorMessage = " + message);
        } catch (IOException e) {
            // Maps the message text to user-facing strings, e.g. an error message containing
            // "Connection refused" yields "ACCOUNT IS UNDER MAINTENANCE", and an unmatched message
            // yields the generic connection error.
            String errorMsg = e.getMessage() != null ? e.getMessage() : "";
            if (errorMsg.contains("Connection refused"))
                message = "ACCOUNT IS UNDER MAINTENANCE";
            else if (errorMsg
                    .contains(context.getResources().getString(R.string.server_error_no_network)))
                message = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            else if (errorMsg.contains(context.getResources().getString(R.string.client_certificate_exception))) {
                message = context.getResources().getString(R.string.client_certificate_exception);
            } else {
                message = context.getResources().getString(R.string.server_error_connection_msg);
            }
            AppLogger.appendLog(context, "LoginLTask 5 --->>" + AppUtils.stackTraceToString(e) + " :: ErrorMessage = " + message);
        } catch (Exception e) {
            e.getStackTrace();
            message = context.getResources().getString(R.string.ERROR_EXCEPTION);
            AppLogger.appendLog(context, "LoginLTask 6 --->>" + AppUtils.stackTraceToString(e) + " :: ErrorMessage = " + message);
        } finally {
            // Also runs on the early returns inside the try, so the streams are closed on every
            // path.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (Exception e) {
                AppLogger.appendLog(context, "LoginLTask 7 --->>" + AppUtils.stackTraceToString(e) + " :: ErrorMessage = " + message);
            }
        }
        return message;
    }

    /**
     * Copies the fields of a non-dedup reply into the AppPrefs preferences, then builds the device
     * list from the "devices" object. A missing required key throws a JSONException that ends the
     * method with a log entry; if that happens before the apply below, none of the writes are
     * saved.
     */
    private void parseRegularUsers(JSONObject object, String phone_state) {
        try {
            AppLogger.appendLog(context, "In LoginLTask parseResponse_RegularUsers() called :: ");
            String configType = "";
            if (object.has("configtype")) {
                configType = object.getString("configtype");
            }
            SharedPreferences preferences = AppPrefs.getPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("configtype", configType);
            // The regular path always records dedup as "no".
            String deduplication = "no";
            editor.putString("dedup", deduplication);
            String configstatus = object.getString("configstatus");
            editor.putString("configstatus", configstatus);
            String encFlag;
            // Optional flags fall back to defaults: encFlag "N" and pwdEditFlag "Y".
            if (object.has("encFlag"))
                encFlag = object.getString("encFlag");
            else
                encFlag = "N";
            editor.putString("encFlag", encFlag);

            String pwdEditFlag;
            if (object.has("pwdEditFlag"))
                pwdEditFlag = object.getString("pwdEditFlag");
            else
                pwdEditFlag = "Y";
            editor.putString("pwdEditFlag", pwdEditFlag);

            String encstatus = object.getString("encstatus");
            editor.putString("encstatus", encstatus);
            String acctype = object.getString("acctype");
            editor.putString("acctype", acctype);
            String accounttype = object.getString("accounttype");
            editor.putString("accounttype", accounttype);
            String servername = object.getString("servername");
            editor.putString("servername", servername);
            if (object.has("faceWebApiServer")) {
                String faceservername = object.getString("faceWebApiServer");
                editor.putString("faceservername", faceservername);
            }

            String username = object.getString("username");
            editor.putString("username", username);
            // username_2FA is kept equal to the account user name from the reply, not the name the
            // user typed.
            editor.putString("username_2FA", username);

            if (object.has("firstname")) {
                editor.putString("firstname", object.getString("firstname"));
            } else {
                editor.putString("firstname", "");
            }
            if (object.has("lastname")) {
                editor.putString("lastname", object.getString("lastname"));
            } else {
                editor.putString("lastname", "");
            }
            if (object.has("emailid")) {
                editor.putString("emailid", object.getString("emailid"));
            } else {
                editor.putString("emailid", "");
            }
            // Data-center and sync-server fields are optional; each missing one is stored as an
            // empty string rather than left at an older value.
            try {
                if (object.has("data_center")) {
                    String data_center = object.getString("data_center");
                    editor.putString("evs_data_center", data_center);
                } else {
                    editor.putString("evs_data_center", "");
                }

                if (object.has("sync_datacenter")) {
                    String sync_datacenter = object.getString("sync_datacenter");
                    editor.putString("sync_data_center", sync_datacenter);
                } else {
                    editor.putString("sync_data_center", "");
                }

                /*
                 * synchronization server
                 */
                if (object.has("idrive_sync_websock_server")) {
                    String idrive_sync_websock_server = object.getString("idrive_sync_websock_server");
                    editor.putString("syncWebSocketServerName", idrive_sync_websock_server);
                } else {
                    editor.putString("syncWebSocketServerName", "");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            if (object.has("password")) {
                editor.putString("password", object.getString("password"));
            }

            String media_center;
            if (object.has("media_center")) {
                media_center = object.getString("media_center");
            } else {
                media_center = "";
            }
            editor.putString("media_center", media_center);
            // Both backup flags start as false; isbackup is set again below when a device entry
            // matches this device.
            boolean isbackup = false;
            editor.putBoolean("isbackup", isbackup);
            boolean isBackuploading = false;
            editor.putBoolean("isbackupallfrag", isBackuploading);

            // The encryption key and IV from the reply are stored under the keys
            // "keyForEncryption" and "IVValue".
            String userInfo = object.getString("userInfo");
            editor.putString("keyForEncryption", userInfo);
            String value = object.getString("IVvalue");
            editor.putString("IVValue", value);
            String syncEnabled = object.getString("syncEnabled");
            editor.putString("syncEnabled", syncEnabled);
            /*
             * Synchronisation server name
             */
            if (object.has("idrive_sync_server_address")) {
                editor.putString("idrive_sync_server_address", object.getString("idrive_sync_server_address"));
            } else {
                editor.putString("idrive_sync_server_address", "");
            }

            /*
             * Synchronisation socket server name
             */
            if (object.has("websock_server")) {
                editor.putString("webSocketServerName", object.getString("websock_server"));
            } else {
                editor.putString("webSocketServerName", "");
            }

            // These two values are the reply's idrivesync username and password, stored under
            // matching keys and passed to enqueueTransfer.
            String webSocketServerName = object.getString("idrivesync_username");
            editor.putString("idrivesync_username", webSocketServerName);

            String pushnotificationServerName = object.getString("idrivesync_password");
            editor.putString("idrivesync_password", pushnotificationServerName);
            if (object.has("pns_server")) {
                editor.putString("pns_server", object.getString("pns_server"));
            } else {
                editor.putString("pns_server", "");
            }
            String ads = object.getString("discountval");
            editor.putString("discountval", ads);
            String accountCreation_date = object.getString("accountCreation_date");
            editor.putString("accountCreation_date", accountCreation_date);
            String totalquota = object.getString("totalquota");
            editor.putString("totalquota", totalquota);
            String usedquota = object.getString("usedquota");
            editor.putString("usedquota", usedquota);
            String android_base64_key = object.getString("android_base64_key");
            editor.putString("android_base64_key", android_base64_key);
            String optionid = object.getString("optionid");
            editor.putString("optionid", optionid);
            String new_backup_approach = "no";
            if (object.has("new_backup_approach_android")) {
                new_backup_approach = object.getString("new_backup_approach_android");
            }
            editor.putString("new_backup_approach_android", new_backup_approach);
            String new_backup_approach_date = object.getString("new_backup_approach_date");
            editor.putString("new_backup_approach_date", new_backup_approach_date);
            String playtype = object.getString("playtype");
            editor.putString("playtype", playtype);
            String typeofaccount = object.getString("planCode");
            editor.putString("typeofaccount", typeofaccount);
            String enddate = object.getString("enddate");
            editor.putString("enddate", enddate);
            String international_add_flag = object.getString("international_add_flag");
            editor.putString("international_add_flag", international_add_flag);

            // Called before the apply below, with the typed password from the constructor rather
            // than any password in the reply.
            AppUtils.enqueueTransfer(context, username, this.password, webSocketServerName, pushnotificationServerName,
                    null, null, null, null, null, null);

            // Persists all account fields before device parsing, so a bad device entry later
            // cannot undo them.
            editor.apply();

            ArrayList<Hashtable<String, String>> deviceList = new ArrayList<Hashtable<String, String>>();

            // Without a "devices" key, neither the saved device list nor DeviceList is touched, so
            // earlier values remain.
            if (object.has("devices")) {
                JSONObject devices = object.getJSONObject("devices");
                JSONObject wrapper = new JSONObject();
                // Wrapped as {"devices": {...}} before saving, which records in "devicelist" which
                // reply shape it came from.
                wrapper.put("devices", devices);
                saveDeviceList(wrapper.toString());
                JSONArray array = devices.names();
                // names() is null for an empty devices object, so the loop is skipped and
                // DeviceList gets an empty list.
                for (int i = 0; array != null && i < array.length(); i++) {
                    Hashtable<String, String> device = new Hashtable<String, String>();
                    JSONObject deviceObject = devices.getJSONObject(array
                            .getString(i));
                    // Name, Type, ReferencingFolder and Identifier are required for each device;
                    // one missing key aborts the rest of the method, and DeviceList is then not
                    // updated.
                    String name = deviceObject.getString("Name");
                    String type = deviceObject.getString("Type");
                    String adId = "";
                    try {
                        // A device without "adid" is recorded with the advertising id "NA".
                        if (deviceObject.has("adid"))
                            adId = deviceObject.getString("adid");
                        else
                            adId = "NA";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String nickName = "";
                    try {
                        if (deviceObject.has("Nickname")) {
                            nickName = deviceObject.getString("Nickname");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String referenceFolder = deviceObject.getString("ReferencingFolder");
                    String identifier = deviceObject.getString("Identifier");
                    String backupTime = "";
                    String fbFolderStatus = "";
                    // BackupTime is read for FACEBOOK and INSTAGRAM entries and FBStatus for
                    // FACEBOOK entries, with case ignored in both checks.
                    if (type.equalsIgnoreCase("FACEBOOK")) {
                        if (deviceObject.has("BackupTime"))
                            backupTime = deviceObject.getString("BackupTime");
                    }
                    if (type.equalsIgnoreCase("INSTAGRAM")) {
                        if (deviceObject.has("BackupTime"))
                            backupTime = deviceObject.getString("BackupTime");
                    }
                    if (type.equalsIgnoreCase("FACEBOOK")) {
                        if (deviceObject.has("FBStatus"))
                            fbFolderStatus = deviceObject.getString("FBStatus");
                    }

                    AppLogger.appendLog(context, " login parse response for EVS users Identifier  = " + name + "_"
                            + identifier);

                    /*
                     * check whether login device is evs device or not.
                     */
                    if (adId.equals(phone_state) || referenceFolder.contains(phone_state)) {

                        // A device counts as this one when its adid equals the phone state or its
                        // referencing folder contains it, e.g. folder "/Pixel_ab12/" matches phone
                        // state "ab12"; when several match, the last one's values win.
                        AppLogger.appendLog(context, " login parse response for EVS users aId  = " + adId + " device_id =  " + phone_state);

                        editor.putString("evsidentifier", identifier);

                        // An "isEmpty" of "true" marks the account empty with backup off; any
                        // other value, or no key, marks it non-empty with backup on.
                        if (deviceObject.has("isEmpty")) {
                            if (deviceObject.getString("isEmpty").equalsIgnoreCase("true")) {
                                accountEmpty = true;
                                editor.putBoolean("isaccountempty", true);
                                editor.putBoolean("isbackup", false);
                            } else {
                                accountEmpty = false;
                                editor.putBoolean("isaccountempty", false);
                                editor.putBoolean("isbackup", true);
                            }
                            // commit writes synchronously, unlike the apply calls elsewhere, and
                            // includes the evsidentifier put just above.
                            editor.commit();
                        } else {
                            accountEmpty = false;
                            editor.putBoolean("isaccountempty", false);
                            editor.putBoolean("isbackup", true);
                            editor.commit();
                        }
                        editor.putString("advertising_id", adId);
                        editor.apply();
                    }
                    device.put("Name", name);
                    device.put("Type", type);
                    // Nickname is added only when non-empty, so readers of the table must allow
                    // for it to be absent.
                    if (null != nickName && !nickName.equalsIgnoreCase("")) {
                        device.put("Nickname", nickName);
                    }
                    device.put("ReferencingFolder", referenceFolder);
                    device.put("Identifier", identifier);
                    device.put("AdvertisingID", adId);
                    if (type.equalsIgnoreCase("FACEBOOK")) {
                        device.put("BackupTime", backupTime);
                        device.put("FBStatus", fbFolderStatus);
                    }
                    if (type.equalsIgnoreCase("INSTAGRAM")) {
                        device.put("BackupTime", backupTime);
                    }
                    deviceList.add(device);
                }
                // Publishes the built list; the entries follow the order of devices.names().
                DeviceList.setDevices(deviceList);
            }
        } catch (JSONException e) {
            AppLogger.appendLog(context, "JSONException In LoginLTask -> parseResponse_RegularUsers()  :: " + AppUtils.stackTraceToString(e));
        }
    }

    /**
     * Writes to the preferences named by AppUtils.getPrefsName, the same file that holds the
     * upload and "people" settings.
     */
    private void setAutoCameraUpload(boolean enable) {
        SharedPreferences sp = context.getSharedPreferences(AppUtils.getPrefsName(context), 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("Autocameraupload", enable);
        editor.apply();
    }

    /**
     * Dedup counterpart of parseRegularUsers, reading devices from "dedupDevices.contents" instead
     * of "devices". Account fields follow the same rules: a missing required key ends the method
     * before anything is applied. For the entry that matches this device, it stores the server's
     * device id and starts default-folder creation.
     */
    private void parseDedupUsers(JSONObject object, String phone_state) {
        try {
            AppLogger.appendLog(context, "In LoginLTask parseResponse_DedupUsers() called :: ");
            SharedPreferences preferences = AppPrefs.getPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            if (object.has("configtype")) {
                String configType = object.getString("configtype");
                editor.putString("configtype", configType);
            } else {
                editor.putString("configtype", "");
            }
            String deduplication;
            // login calls this only when dedup is "yes", so in practice "yes" is stored here.
            if (object.has("dedup")) {
                AppLogger.appendLog(context, "In parseResponse_DedupUsers() dedup :: yes");
                deduplication = "yes";
            } else {
                AppLogger.appendLog(context, "In parseResponse_DedupUsers() dedup :: no");
                deduplication = "no";
            }

            editor.putString("dedup", deduplication);
            String configstatus = object.getString("configstatus");
            editor.putString("configstatus", configstatus);
            String encFlag = "N";
            if (object.has("encFlag"))
                encFlag = object.getString("encFlag");
            editor.putString("encFlag", encFlag);

            String pwdEditFlag = "Y";
            if (object.has("pwdEditFlag"))
                pwdEditFlag = object.getString("pwdEditFlag");
            editor.putString("pwdEditFlag", pwdEditFlag);

            String encstatus = object.getString("encstatus");
            editor.putString("encstatus", encstatus);
            String acctype = object.getString("acctype");
            editor.putString("acctype", acctype);
            String accounttype = object.getString("accounttype");
            editor.putString("accounttype", accounttype);
            String servername = object.getString("servername");
            editor.putString("servername", servername);
            if (object.has("faceWebApiServer")) {
                String faceservername = object.getString("faceWebApiServer");
                editor.putString("faceservername", faceservername);
            }
            String username = object.getString("username");
            editor.putString("username", username);
            editor.putString("username_2FA", username);

            if (object.has("firstname")) {
                String firstname = object.getString("firstname");
                editor.putString("firstname", firstname);
            } else {
                editor.putString("firstname", "");
            }

            if (object.has("lastname")) {
                String lastname = object.getString("lastname");
                editor.putString("lastname", lastname);
            } else {
                editor.putString("lastname", "");
            }

            if (object.has("emailid")) {
                String emailid = object.getString("emailid");
                editor.putString("emailid", emailid);
            } else {
                editor.putString("emailid", "");
            }

            try {
                String evs_data_center = "";
                if (object.has("data_center")) {
                    evs_data_center = object.getString("data_center");
                    editor.putString("evs_data_center", evs_data_center);
                } else {
                    editor.putString("evs_data_center", "");
                }

                String sync_data_center = "";
                if (object.has("sync_datacenter")) {
                    sync_data_center = object.getString("sync_datacenter");
                    editor.putString("sync_data_center", sync_data_center);
                } else {
                    editor.putString("sync_data_center", "");
                }

                /*
                 * synchronization server
                 */
                String idrive_sync_websock_server = "";
                if (object.has("idrive_sync_websock_server")) {
                    idrive_sync_websock_server = object.getString("idrive_sync_websock_server");
                    editor.putString("syncWebSocketServerName", idrive_sync_websock_server);
                } else {
                    editor.putString("syncWebSocketServerName", "");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            if (object.has("password")) {
                String pwd = object.getString("password");
                editor.putString("password", pwd);
            }

            String media_center = "";
            if (object.has("media_center")) {
                media_center = object.getString("media_center");
                editor.putString("media_center", media_center);
            } else {
                editor.putString("media_center", "");
            }

            boolean isbackup = false;
            editor.putBoolean("isbackup", isbackup);
            boolean isBackuploading = false;
            editor.putBoolean("isbackupallfrag", isBackuploading);
            String userInfo = object.getString("userInfo");
            editor.putString("keyForEncryption", userInfo);
            String value = object.getString("IVvalue");
            editor.putString("IVValue", value);
            String syncEnabled = object.getString("syncEnabled");
            editor.putString("syncEnabled", syncEnabled);

            String sync_address = "";
            if (object.has("idrive_sync_server_address")) {
                sync_address = object.getString("idrive_sync_server_address");
                editor.putString("idrive_sync_server_address", sync_address);
            } else {
                editor.putString("idrive_sync_server_address", "");
            }

            String websock_server = "";
            if (object.has("websock_server")) {
                websock_server = object.getString("websock_server");
                editor.putString("webSocketServerName", websock_server);
            } else {
                editor.putString("webSocketServerName", "");
            }

            String webSocketServerName = object.getString("idrivesync_username");
            editor.putString("idrivesync_username", webSocketServerName);

            String pushnotificationServerName = object.getString("idrivesync_password");
            editor.putString("idrivesync_password", pushnotificationServerName);

            String pns_server_address = "";
            if (object.has("pns_server")) {
                pns_server_address = object.getString("pns_server");
                editor.putString("pns_server", pns_server_address);
            } else {
                editor.putString("pns_server", "");
            }
            String ads = object.getString("discountval");
            editor.putString("discountval", ads);
            String accountCreation_date = object.getString("accountCreation_date");
            editor.putString("accountCreation_date", accountCreation_date);
            String totalquota = object.getString("totalquota");
            editor.putString("totalquota", totalquota);
            String usedquota = object.getString("usedquota");
            editor.putString("usedquota", usedquota);
            String android_base64_key = object.getString("android_base64_key");
            editor.putString("android_base64_key", android_base64_key);
            String optionid = object.getString("optionid");
            editor.putString("optionid", optionid);
            String new_backup_approach = "no";
            if (object.has("new_backup_approach_android")) {
                new_backup_approach = object.getString("new_backup_approach_android");
            }
            editor.putString("new_backup_approach_android", new_backup_approach);

            // The account-level "isEmpty" sets isaccountempty here, but an empty device list below
            // overrides it with true.
            if (object.has("isEmpty")) {
                if (object.getString("isEmpty").equalsIgnoreCase("true")) {
                    editor.putBoolean("isaccountempty", true);
                } else {
                    editor.putBoolean("isaccountempty", false);
                }
            } else {
                editor.putBoolean("isaccountempty", false);
            }

            String new_backup_approach_date = object.getString("new_backup_approach_date");
            editor.putString("new_backup_approach_date", new_backup_approach_date);
            String playtype = object.getString("playtype");
            editor.putString("playtype", playtype);
            String typeofaccount = object.getString("planCode");
            editor.putString("typeofaccount", typeofaccount);
            String enddate = object.getString("enddate");
            editor.putString("enddate", enddate);
            String international_add_flag = object.getString("international_add_flag");
            editor.putString("international_add_flag", international_add_flag);

            // As in the regular parser, this call receives the constructor's password and comes
            // before the apply.
            AppUtils.enqueueTransfer(context, username, this.password, webSocketServerName, pushnotificationServerName,
                    null, null, null, null, null, null);

            // Applied before device parsing; createDefaultFolders depends on this, because it
            // reads servername, username and password from these preferences.
            editor.apply();

            ArrayList<Hashtable<String, String>> deviceList = new ArrayList<Hashtable<String, String>>();
            // Returns without saving a device list, updating DeviceList or running the empty-list
            // check below.
            if (!object.has("dedupDevices")) {
                AppLogger.appendLog(context, "LoginLTask -> parseResponse_DedupUsers() :: dedupDevices key is not present in Login response");
                return;
            }
            JSONObject dedupDevices = object.getJSONObject("dedupDevices");
            JSONArray deviceArray = null;
            // Without "contents", nothing is saved and the loop is skipped, so the empty list
            // below marks the account empty and clears DeviceList.
            if (dedupDevices.has("contents")) {
                JSONObject wrapper = new JSONObject();
                wrapper.put("dedupDevices", dedupDevices);
                saveDeviceList(wrapper.toString());
                deviceArray = dedupDevices.getJSONArray("contents");
            }

            for (int i = 0; null != deviceArray && i < deviceArray.length(); i++) {
                Hashtable<String, String> device = new Hashtable<String, String>();
                JSONObject deviceObject = deviceArray.getJSONObject(i);

                // Every device needs nick_name, os, uniqueId, device_id, server_root and
                // bucket_ctime; one missing key aborts the method before DeviceList is set.
                String device_name = deviceObject.getString("nick_name");
                String device_type = deviceObject.getString("os");
                String assigned_id = deviceObject.getString("uniqueId");
                String device_id = deviceObject.getString("device_id");
                String referenceFolder = deviceObject.getString("server_root");
                String bucketCTime = deviceObject.getString("bucket_ctime");
                // Builds the folder-style identifier, e.g. nick_name "Pixel" with uniqueId "ab12"
                // gives "/Pixel_ab12/", stored as ReferencingFolder while uniqueId goes into
                // Identifier.
                String Identifier = "/" + device_name + "_" + assigned_id + "/";
                String backupTime = "";
                String fbFolderStatus = "";
                if (device_type.equalsIgnoreCase("INSTAGRAM")) {
                    if (deviceObject.has("BackupTime"))
                        backupTime = deviceObject.getString("BackupTime");
                }
                if (device_type.equalsIgnoreCase("FACEBOOK")) {
                    if (deviceObject.has("BackupTime"))
                        backupTime = deviceObject.getString("BackupTime");
                }
                if (device_type.equalsIgnoreCase("FACEBOOK")) {
                    if (deviceObject.has("FBStatus"))
                        fbFolderStatus = deviceObject.getString("FBStatus");
                }
                // Only an exact uniqueId match with the phone state marks the current device; each
                // match starts its own folder-creation thread.
                if (assigned_id.equals(phone_state)) {
                    editor.putString("device_id_byserver", device_id);
                    editor.putString("current_device", device_name + "_" + assigned_id);
                    editor.putString("nick_name_of_current_device", device_name);
                    editor.apply();
                    createDefaultFolders(device_id);
                }
                device.put("Name", device_name);
                device.put("Type", device_type);
                device.put("Nickname", device_name);
                device.put("ReferencingFolder", Identifier);
                device.put("Identifier", assigned_id);
                device.put("DeviceUniqueId", device_id);
                device.put("ServerRootId", referenceFolder);
                device.put("BucketCreationTime", bucketCTime);
                // BackupTime and FBStatus are put into the table only for FACEBOOK entries.
                if (device_type.equalsIgnoreCase("FACEBOOK")) {
                    device.put("BackupTime", backupTime);
                    device.put("FBStatus", fbFolderStatus);
                }
                deviceList.add(device);
            }
            try {
                SharedPreferences preferences_ = AppPrefs.getPreferences();
                SharedPreferences.Editor editor_ = preferences_.edit();
                // An empty list forces isaccountempty to true; a non-empty list leaves the value
                // set from "isEmpty".
                if (deviceList.size() == 0) {
                    editor_.putBoolean("isaccountempty", true);
                    editor_.apply();
                }
            } catch (Exception e) {

            }
            DeviceList.setDevices(deviceList);
        } catch (JSONException e) {
            AppLogger.appendLog(context, "JSONException In LoginLTask -> parseResponse_DedupUsers()  :: " + AppUtils.stackTraceToString(e));
        }
    }

    /**
     * Stores the wrapped device JSON as raw text under "devicelist"; the top-level key shows which
     * parser wrote it.
     */
    private void saveDeviceList(String deviceList) {
        SharedPreferences preferences = AppPrefs.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("devicelist", deviceList);
        editor.apply();
    }

    /**
     * Runs off the main thread. The outcome goes into result rather than the return value, which
     * is always null.
     */
    @Override
    public Object loadInBackground() {
        // When the internet is unreachable, no request is made and result gets the localized
        // no-connection message.
        if (AppUtils.isInternetReachable(context)) {
            int userCount = 0;
            try {
                // Reads a per-user count from the application's intCache; a missing entry or any
                // exception, such as a non-Integer value, counts as 0.
                if (((Integer) IDriveApplication.intCache.get(username)) != null) {
                    userCount = ((Integer) IDriveApplication.intCache
                            .get(username)).intValue();
                }
            } catch (Exception e) {
            }
            // A count of 10 or more skips the login and leaves result unchanged, e.g. 9 still
            // proceeds and 10 does not.
            if (userCount >= 10)
                return null;
            result = login(username, password, token);
        } else {
            result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
        }
        return null;
    }

    /**
     * The phone state sent with the last login request; empty until openLoginConnection has run.
     */
    public String getAndroidId() {
        return androidId;
    }

    /**
     * Meaningful only after loadInBackground has finished; before that, or when the login was
     * skipped, it is the empty string.
     */
    public String getResult() {
        return result;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

}
