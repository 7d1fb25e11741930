/*
 * Creates an account as an AndroidX loader and reports the outcome as a status string.
 * loadInBackground checks reachability and then calls signup, which posts the form built by
 * openSignupStream, parses the JSON reply and leaves "SUCCESS", a server description or a
 * localized message in result for getResult. On a successful reply, parseDedupUsers or
 * parseRegularUsers copies account settings and the device list into the AppPrefs shared
 * preferences. Later steps read those values back, so each parse must run before them. linkAccount
 * then runs on its own thread, and createDefaultFolders may run on another; neither outcome
 * reaches result. The three open...Stream methods share a pattern: the AppUtils socket factory, a
 * form-encoded POST and gzip unwrapping when the response declares it.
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
import utils.AppPrefs;
import utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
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

/*
 * Signup loader task - background task.
 * Creates the account and stores the returned account settings.
 */
public class SignupTask extends AsyncTaskLoader {
    /**
     * Held weakly so the loader does not keep the context reachable. If the context has been
     * collected, loadInBackground returns at once and result keeps its earlier value.
     */
    private WeakReference<Context> contextRef = null;
    private String firstName;
    private String lastName;
    private String deviceId;
    private String email;
    private String password;
    /**
     * Has two thresholds. openSignupStream sends encType "private" only when the length is 4 or
     * more. The parse methods store configtype "private" for any non-null, non-empty value.
     */
    private String privateKey = null;
    /**
     * Starts as "" and stays so if no load has run with a live context. After a run it holds
     * "SUCCESS", the server's desc text or one of the localized error strings.
     */
    private String result = "";
    /**
     * Sent to the server as the token form field. openSignupStream receives it under the parameter
     * name gcmId.
     */
    private String token = "";

    public SignupTask(Context context,
                      String firstName,
                      String lastName,
                      String deviceId,
                      String email,
                      String password,
                      String privateKey,
                      String token) {
        super(context);
        contextRef = new WeakReference<Context>(context);
        this.firstName = firstName;
        this.lastName = lastName;
        this.deviceId = deviceId;
        this.email = email;
        this.password = password;
        this.privateKey = privateKey;
        this.token = token;
    }

    /**
     * Runs on the loader's worker thread. The return value is always null, so callers must read
     * the outcome through getResult once the load has finished.
     */
    @Override
    public Object loadInBackground() {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        // When AppUtils.isInternetReachable reports false, no request is made and result becomes
        // the NO_INTERNET_CONNECTION string.
        if (AppUtils.isInternetReachable(context))
            result = signup(firstName, lastName, deviceId, email, password,
                    token, context);
        else
            result = context.getResources().getString(
                    R.string.NO_INTERNET_CONNECTION);
        return null;
    }

    public String getResult() {
        return result;
    }

    /**
     * Every start forces a new load; no earlier result is delivered from a cache. Restarting the
     * loader therefore sends the signup request again.
     */
    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    /**
     * Performs the request, stores preferences and starts follow-up threads. It returns "SUCCESS"
     * unless a branch below replaces ErrorMessage. Each exception is caught here and turned into a
     * message, so the method never throws to loadInBackground.
     */
    private String signup(String firstName,
                          String lastName,
                          String deviceId,
                          String email,
                          String password,
                          String token,
                          Context context) {

        // The identifier from AppUtils.getPhoneState is used four ways: encrypted into the auth
        // token, sent as the Identifier field, saved as phonestate, and matched against each dedup
        // device's uniqueId.
        String Identifier = AppUtils.getPhoneState(context);
        String Name = Build.MODEL;

        InputStream instream = null;
        ByteArrayOutputStream bos = null;
        String ErrorMessage = "SUCCESS";

        try {
            String secretKey = "";
            AesCipher mCipher = new AesCipher();
            // The auth_token value is AesCipher.encrypt over three byte arrays: the NativeLib
            // value, the email and the identifier. The result is Base64 encoded with DEFAULT
            // flags, which wrap lines at 76 characters and append a newline. URLEncoder later
            // turns those newlines into %0A.
            secretKey = Base64.encodeToString(
                    mCipher.encrypt(NativeLib.getSecretKeyFromJNI().getBytes(),
                            email.getBytes(), Identifier.getBytes()),
                    Base64.DEFAULT);

            // Open connection
            instream = openSignupStream(
                    "https://app.backup-service.example/appsvc/appjsp/freeSignup.jsp",
                    firstName, lastName, deviceId, email, password, Identifier, Name, token, secretKey,
                    context);

            // Create buffer for stream
            bos = new ByteArrayOutputStream();
            // The read loop copies 1024 bytes at a time into bos until read returns -1.
            byte[] buffer = new byte[1024];
            int count;

            // Phone state.
            String phoneStateIdentifier = Identifier;

            SharedPreferences loadedPrefs = AppPrefs.getPreferences();

            SharedPreferences.Editor prefsEditor = loadedPrefs.edit();
            // phonestate is written before the response body is read. It is therefore saved even
            // when the reply turns out empty or reports an error.
            SharedPreferences prefs = context.getSharedPreferences("IDrivePremissionFile", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("phonestate", phoneStateIdentifier);
            editor.apply();

            // Read to send to a String.
            while ((count = instream.read(buffer)) >= 0) {
                bos.write(buffer, 0, count);
            }
            byte[] raw = bos.toByteArray();
            // This decode uses the platform default charset. createDefaultFolders and linkAccount
            // name UTF-8 explicitly.
            String strResp = new String(raw);

            // A blank or whitespace-only body returns ERROR_NO_RESPONSE straight away. The finally
            // block still closes both streams.
            if (strResp.trim().equals("")) {
                return context.getResources().getString(
                        R.string.ERROR_NO_RESPONSE);
            }
            // Malformed JSON or a missing "res" key throws JSONException. The generic catch below
            // turns it into ERROR_EXCEPTION.
            JSONObject obj = new JSONObject(strResp);
            String message = obj.getString("res");
            AppLogger.appendLog(context, "Signup response = " + message);
            // The test ignores case, so "success" and "Success" also take the success branch.
            if (!(message.equalsIgnoreCase("SUCCESS"))) {
                // A missing "desc" throws before ErrorMessage changes, and the catch sets
                // ERROR_NO_RESPONSE. If reportApiStatus throws after desc was read, that desc is
                // also replaced by ERROR_NO_RESPONSE.
                try {
                    AppLogger.appendLog(context, "********* SignupLTask 1 --->> :: ErrorMessage = "
                            + strResp + " *********");
                    ErrorMessage = obj.getString("desc");
                    if (AppUtils.isNetworkConnected(context)) {
                        // Report the API result
                        AppUtils.reportApiStatus(context,
                                "https://app.backup-service.example/appsvc/appjsp/freeSignup.jsp",
                                "Error : " + ErrorMessage, "true");
                    }
                } catch (Exception e) {
                    ErrorMessage = context.getResources().getString(
                            R.string.ERROR_NO_RESPONSE);
                }
            } else {
                prefsEditor.putBoolean("launchfromdevicefragmentdedup", true);
                prefsEditor.apply();

                // auth_required is only ever written as true here. A "false" value or an absent
                // key leaves any stored value unchanged.
                if (obj.has("auth_required")) {
                    String auth_required_str = obj.getString("auth_required");

                    SharedPreferences auth_pref = context.getSharedPreferences(
                            "IDriveAuthEncy", 0);
                    SharedPreferences.Editor auth_pref_edit = auth_pref.edit();

                    if (auth_required_str.equalsIgnoreCase("true")) {
                        auth_pref_edit.putBoolean("auth_required", true);
                        auth_pref_edit.apply();
                    }

                }

                prefsEditor.apply();

                // Chooses the parser. A dedup value of "yes" in any case, for example "YES", goes
                // to parseDedupUsers. "no", any other value or an absent key goes to
                // parseRegularUsers.
                if (obj.has("dedup")) {
                    String dedupStatus = obj.getString("dedup");
                    if (dedupStatus.equalsIgnoreCase("yes")) {
                        parseDedupUsers(obj, phoneStateIdentifier, context);
                    } else {
                        parseRegularUsers(obj, context);
                    }
                } else {
                    parseRegularUsers(obj, context);
                }
                // Both parse methods catch their own JSONException. Success is therefore reported,
                // and "SUCCESS" returned, even when some or all account settings were not saved.
                if (AppUtils.isNetworkConnected(context)) {
                    // Report the API result
                    AppUtils.reportApiStatus(context,
                            "https://app.backup-service.example/appsvc/appjsp/freeSignup.jsp",
                            "Success", "false");
                }

                // An is2FAEnabled value of "true" in any case sets two_factor_authentication and
                // leaves two_factor_auth_validated as it was. Any other value, or no key, clears
                // the first and sets the second to true.
                if (obj.has("is2FAEnabled")) {
                    String is2FAEnabled = obj.getString("is2FAEnabled");
                    if (is2FAEnabled.equalsIgnoreCase("true")) {
                        prefsEditor.putBoolean("two_factor_authentication", true);
                    } else {
                        prefsEditor.putBoolean("two_factor_authentication", false);
                        prefsEditor.putBoolean("two_factor_auth_validated", true);
                    }
                } else {
                    prefsEditor.putBoolean("two_factor_authentication", false);
                    prefsEditor.putBoolean("two_factor_auth_validated", true);
                }

                prefsEditor.apply();
                prefsEditor.putBoolean("isaccountempty", true);
                prefsEditor.apply();
                // These defaults fill gaps only in the store named by AppUtils.getPrefsName.
                // Values the user already set are kept.
                SharedPreferences mPrefs = context.getSharedPreferences(
                        AppUtils.getPrefsName(context), 0);
                // set preference default values
                SharedPreferences.Editor mPrefsEditor = mPrefs.edit();
                String strUploadMethod = mPrefs.getString("UploadMethod", "");
                String noUploadQtyType = mPrefs.getString("uploadquality", null);
                // uploadquality is written as "good" only when no value is stored.
                if (noUploadQtyType == null) {
                    mPrefsEditor.putString("uploadquality", "good");
                }
                // The lookup default is "", so both an absent and an empty UploadMethod become
                // "wifi".
                if (strUploadMethod != null
                        && strUploadMethod.equalsIgnoreCase("")) {
                    mPrefsEditor.putString("UploadMethod", "wifi");
                }
                mPrefsEditor.apply();
                setAutoCameraUpload(false, context);
                AppUtils.setActive(false);
                // linkAccount runs on a separate thread and its returned message is discarded. It
                // reads username, password, syncEnabled, dedup and current_device written above.
                // apply updates the in-memory preferences at once, so the thread sees them, but
                // only because the parse calls come before this start.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        linkAccount(context);
                    }
                };
                Thread thr = new Thread(runnable);
                thr.start();

            }

        } catch (IOException e) {
            // Maps the IOException text to a message, checking in order. An error containing
            // "Connection refused" gives the maintenance text. One containing the no-network
            // string gives NO_INTERNET_CONNECTION. An SSL setup failure, which openSignupStream
            // rethrows with the client_certificate_exception text, matches the third branch.
            // Anything else gives server_error_connection_msg.
            AppLogger
                    .appendLog(
                            context,
                            "********* SignupLTask 2 --->> :: ErrorMessage = "
                                    + AppUtils.stackTraceToString(e) + " *********");
            String error = e.getMessage() != null ? e.getMessage() : "";
            if (error.contains("Connection refused"))
                ErrorMessage = "ACCOUNT IS UNDER MAINTENANCE";
            else if (error.contains(context.getResources().getString(
                    R.string.server_error_no_network)))
                ErrorMessage = context.getResources().getString(
                        R.string.NO_INTERNET_CONNECTION);
            else if (error.contains(context.getResources().getString(
                    R.string.client_certificate_exception)))
                ErrorMessage = context.getResources().getString(
                        R.string.client_certificate_exception);
            else
                ErrorMessage = context.getResources().getString(
                        R.string.server_error_connection_msg);

        } catch (Exception e) {
            // Every other failure, including JSONException and runtime exceptions from parsing or
            // encryption, ends as ERROR_EXCEPTION after the stack trace is logged.
            AppLogger.appendLog(context, "********* SignupLTask 3 --->> :: ErrorMessage = " + AppUtils.stackTraceToString(e) + " *********");
            ErrorMessage = context.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {

            // Failures while closing are ignored, so they cannot replace the message already
            // chosen.
            try {
                if (instream != null) {
                    instream.close();
                }
                if (bos != null) {
                    bos.close();
                }

            } catch (Exception ex) {
            }
        }

        return ErrorMessage;
    }

    /**
     * Builds the signup form, posts it and returns the response stream, gzip-decoded when needed.
     * The caller owns the stream and closes it. The connection object is not kept once this method
     * returns.
     */
    private InputStream openSignupStream(String url,
                                         String firstName,
                                         String lastName,
                                         String deviceId,
                                         String email,
                                         String password,
                                         String Identifier,
                                         String Name,
                                         String gcmId,
                                         String secretKey,
                                         Context context)
            throws IOException {

        HttpsURLConnection httpConnection = null;
        InputStream responseStream = null;
        try {
            // Format parameters
            StringBuilder params = new StringBuilder();

            // The form body has a fixed layout. Type, Calendar, android_folders, osType and
            // isTokenLogin are literals, and auth_token is the Base64 value built in signup.
            params.append("email=");
            params.append(URLEncoder.encode(email, "UTF-8"));// email
            params.append("&password=");
            params.append(URLEncoder.encode(password, "UTF-8"));// password
            params.append("&Type=");
            params.append(URLEncoder.encode("android", "UTF-8"));// "android"
            params.append("&Identifier=");
            params.append(URLEncoder.encode(Identifier, "UTF-8"));
            params.append("&Name=");
            params.append(URLEncoder.encode(Name, "UTF-8"));// Model[Android
            // Model]
            params.append("&Calendar=");
            params.append(URLEncoder.encode("yes", "UTF-8"));// yes
            params.append("&android_folders=");
            params.append(URLEncoder.encode("yes", "UTF-8"));// yes
            params.append("&osType=");
            params.append(URLEncoder.encode("Android", "UTF-8"));// Android

            params.append("&auth_token=");
            params.append(URLEncoder.encode(secretKey, "UTF-8"));

            params.append("&isTokenLogin=");
            params.append(URLEncoder.encode("yes", "UTF-8"));

            params.append("&token=");
            params.append(gcmId);

            String pvtKey = "";
            // Selects the key mode by length. An empty key or one like "abc" (length 3) appends
            // encType=default. "abcd" (length 4) appends encType=private followed by the
            // URL-encoded pvtkey.
            if (privateKey.length() < 4) {
                pvtKey = params.toString() + "&encType="
                        + URLEncoder.encode("default", "UTF-8");
            } else {
                pvtKey = params.toString() + "&encType="
                        + URLEncoder.encode("private", "UTF-8") + "&pvtkey="
                        + URLEncoder.encode(privateKey, "UTF-8");
            }

            // Open connection
            httpConnection = (HttpsURLConnection) new URL(url).openConnection();
            // Each of the four checked exceptions from the socket factory becomes an IOException
            // carrying the client_certificate_exception text. That exception is thrown inside the
            // outer try, so the catch below rethrows it with the same text, and signup matches it
            // there.
            try {
                httpConnection.setSSLSocketFactory(AppUtils
                        .getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getResources().getString(
                        R.string.client_certificate_exception));
            }
            // Set Request Method
            httpConnection.setRequestMethod("POST");

            // Set the content type
            httpConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // gzip is requested here; the Content-Encoding check after the request decides whether
            // to unwrap it.
            httpConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpConnection.setRequestProperty("User-Agent", "CloudBackup-Android("
                    + AppUtils.getVersionName(context) + ")");

            // Set HTTP header fields
            httpConnection.setUseCaches(false);
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);

            // Send the request
            DataOutputStream outputStream = new DataOutputStream(
                    httpConnection.getOutputStream());

            // writeBytes keeps only the low eight bits of each char. The body therefore reaches
            // the server unchanged only while it is ASCII, as URLEncoder output is.
            outputStream.writeBytes(pvtKey);
            outputStream.flush();
            outputStream.close();
            // getResponseCode sends the request and waits for the status line, so the code is
            // logged before the body is read.
            AppLogger.appendLog(context,
                    "Signup API response code :: " + httpConnection.getResponseCode());

            // get response input stream
            responseStream = httpConnection.getInputStream();
            String encoding = httpConnection.getContentEncoding();
            // The stream is wrapped only when the server declares gzip, case-insensitively.
            // Otherwise the raw stream is returned.
            boolean gzip = (encoding != null && encoding
                    .equalsIgnoreCase("gzip"));
            responseStream = gzip ? new GZIPInputStream(responseStream)
                    : responseStream;

        } catch (IOException e) {
            // The exception is rethrown as a plain IOException with the same message, or with
            // server_error_connection_msg when the message is null. Callers can only tell causes
            // apart by message text.
            String exception = e.getMessage();
            if (exception != null) {
                throw new IOException(exception);
            } else {
                throw new IOException(context.getResources().getString(
                        R.string.server_error_connection_msg));
            }
        }

        return responseStream;
    }

    /**
     * Copies a dedup account reply into preferences and builds the device list. Every put up to
     * the apply below waits in one editor. If a required getString throws first, the JSONException
     * skips that apply and none of those values are saved.
     */
    private void parseDedupUsers(JSONObject obj,
                                 String Identifier,
                                 Context context) {

        try {
            AppLogger.appendLog(context, "In SignupLTask parseResponse_DedupUsers() called :: ");
            SharedPreferences loadedPrefs = AppPrefs.getPreferences();
            SharedPreferences.Editor prefsEditor = loadedPrefs.edit();

            // This configtype is always overwritten further down, so its stored value depends only
            // on privateKey.
            if (obj.has("configtype"))
                prefsEditor
                        .putString("configtype", obj.getString("configtype"));
            else
                prefsEditor.putString("configtype", "");

            // This method is only reached when the reply has a dedup key, so the stored value here
            // is always "yes".
            if (obj.has("dedup"))
                prefsEditor.putString("dedup", "yes");
            else
                prefsEditor.putString("dedup", "no");

            // configstatus, encstatus and the other getString calls without a has check are
            // required. A missing one aborts the method with nothing from this editor saved.
            prefsEditor
                    .putString("configstatus", obj.getString("configstatus"));
            // Defaults apply when the keys are absent: encFlag "N" and pwdEditFlag "Y".
            prefsEditor.putString("encFlag",
                    obj.has("encFlag") ? obj.getString("encFlag") : "N");
            prefsEditor
                    .putString("pwdEditFlag",
                            obj.has("pwdEditFlag") ? obj
                                    .getString("pwdEditFlag") : "Y");
            prefsEditor.putString("encstatus", obj.getString("encstatus"));

            // A non-empty privateKey sets configtype to "private" and is handed to
            // AppUtils.saveEncryptedPassword. That call does not go through this editor, so it is
            // not undone if parsing fails later. Otherwise configtype becomes "default" and
            // encpassword is cleared.
            if (null != privateKey && !privateKey.equals("")) {
                prefsEditor.putString("configtype", "private");
                AppUtils.saveEncryptedPassword(context.getApplicationContext(), privateKey);

            } else {
                prefsEditor.putString("configtype", "default");
                prefsEditor.putString("encpassword", "");

            }

            prefsEditor.putString("acctype", obj.getString("acctype"));
            prefsEditor.putString("accounttype",
                    obj.getString("accounttype"));
            prefsEditor.putString("servername",
                    obj.getString("servername"));

            if (obj.has("faceWebApiServer")) {
                prefsEditor.putString("faceservername",
                        obj.getString("faceWebApiServer"));
            }
            prefsEditor.putString("username", obj.getString("username"));
            if (obj.has("firstname")) {
                prefsEditor
                        .putString("firstname", obj.getString("firstname"));
            } else {
                prefsEditor.putString("firstname", "");
            }
            if (obj.has("lastname")) {
                prefsEditor.putString("lastname", obj.getString("lastname"));
            } else {
                prefsEditor.putString("lastname", "");
            }
            if (obj.has("emailid")) {
                prefsEditor.putString("emailid", obj.getString("emailid"));
            } else {
                prefsEditor.putString("emailid", "");
            }
            // password is overwritten only when the reply contains it. Otherwise the stored value
            // is kept, and openFolderCreationStream and linkAccount send that value.
            if (obj.has("password")) {
                prefsEditor.putString("password", obj.getString("password"));
            }
            if (obj.has("media_center")) {
                prefsEditor.putString("media_center", obj.getString("media_center"));
            } else {
                prefsEditor.putString("media_center", "");
            }
            // The inner try keeps a failure on data_center from aborting the remaining copies.
            try {
                if (obj.has("data_center")) {
                    prefsEditor.putString("evs_data_center", obj.getString("data_center"));
                } else {
                    prefsEditor.putString("evs_data_center", "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            prefsEditor.putBoolean("isbackup", false);
            prefsEditor.putBoolean("isbackupallfrag", false);
            // Stored under new names: userInfo as keyForEncryption, and IVvalue as IVValue with
            // different casing. Readers must use the stored names.
            prefsEditor
                    .putString("keyForEncryption", obj.getString("userInfo"));
            prefsEditor.putString("IVValue", obj.getString("IVvalue"));

            // The people flag uses its own editor and is applied straight away. A face_enabled
            // value of "true" in any case sets it, any other value clears it, and an absent key
            // sets it. The flag survives even if the main editor is later discarded.
            if (obj.has("face_enabled")) {
                String faceIsEnb = obj.getString("face_enabled");
                SharedPreferences faceEnbShrdPref = context.getSharedPreferences(AppUtils.getPrefsName(context), 0);
                SharedPreferences.Editor faceEnbShrdPrefEditor = faceEnbShrdPref.edit();
                if (faceIsEnb.equalsIgnoreCase("true")) {
                    faceEnbShrdPrefEditor.putBoolean("people", true);
                } else {
                    faceEnbShrdPrefEditor.putBoolean("people", false);
                }
                faceEnbShrdPrefEditor.apply();
            } else {
                SharedPreferences faceEnbShrdPref = context.getSharedPreferences(AppUtils.getPrefsName(context), 0);
                SharedPreferences.Editor faceEnbShrdPrefEditor = faceEnbShrdPref.edit();
                faceEnbShrdPrefEditor.putBoolean("people", true);
                faceEnbShrdPrefEditor.apply();
            }

            prefsEditor.putString("syncEnabled",
                    obj.getString("syncEnabled"));

            if (obj.has("idrive_sync_server_address")) {
                String idriveSyncAddress = obj
                        .getString("idrive_sync_server_address");
                prefsEditor
                        .putString("idrive_sync_server_address",
                                idriveSyncAddress);
            } else {
                prefsEditor.putString("idrive_sync_server_address", "");
            }

            if (obj.has("websock_server")) {
                prefsEditor.putString("webSocketServerName",
                        obj.getString("websock_server"));
            } else {
                prefsEditor.putString("webSocketServerName", "");
            }

            prefsEditor.putString("idrivesync_username",
                    obj.getString("idrivesync_username"));
            prefsEditor.putString("idrivesync_password",
                    obj.getString("idrivesync_password"));

            if (obj.has("pns_server")) {
                prefsEditor.putString("pns_server",
                        obj.getString("pns_server"));
            } else {
                prefsEditor.putString("pns_server", "");
            }

            prefsEditor.putString("discountval",
                    obj.getString("discountval"));
            prefsEditor.putString("accountCreation_date",
                    obj.getString("accountCreation_date"));
            prefsEditor.putString("totalquota", obj.getString("totalquota"));
            prefsEditor.putString("usedquota", obj.getString("usedquota"));
            prefsEditor.putString("android_base64_key",
                    obj.getString("android_base64_key"));
            prefsEditor.putString("optionid", obj.getString("optionid"));
            // new_backup_approach_android falls back to "no" when absent. new_backup_approach_date
            // below is required.
            if (obj.has("new_backup_approach_android")) {
                String newBackupOption = obj
                        .getString("new_backup_approach_android");
                prefsEditor.putString("new_backup_approach_android",
                                newBackupOption);
            } else {
                prefsEditor.putString("new_backup_approach_android",
                            "no");
            }
            prefsEditor.putString("new_backup_approach_date",
                    obj.getString("new_backup_approach_date"));

            prefsEditor.putString("playtype", obj.getString("playtype"));
            prefsEditor.putString("enddate", obj.getString("enddate"));
            prefsEditor.putString("international_add_flag", obj.getString("international_add_flag"));
            // This is the only commit for the account fields above. Failures in the device loop
            // afterwards do not undo them.
            prefsEditor.apply();// Committing Shared preferences.

            // Storing Devices
            ArrayList<Hashtable<String, String>> devices = new ArrayList<Hashtable<String, String>>();

            // The dedupDevices object is saved only when it has a contents array. Without one,
            // currentDevice stays null, the loop does not run, and DeviceList.setDevices receives
            // an empty list.
            if (obj.has("dedupDevices")) {
                JSONObject contents = null;
                JSONArray currentDevice = null;
                contents = obj.getJSONObject("dedupDevices");
                if (contents.has("contents")) {
                    JSONObject devicelistJsonObj = null;
                    devicelistJsonObj = new JSONObject();
                    // The saved devicelist JSON is wrapped under the key dedupDevices, while
                    // parseRegularUsers wraps under devices. A reader can tell the two shapes
                    // apart by that key.
                    devicelistJsonObj.put("dedupDevices", contents);
                    saveDeviceList(devicelistJsonObj.toString(), context);
                    currentDevice = contents.getJSONArray("contents");
                }

                for (int i = 0; currentDevice != null
                        && i < currentDevice.length(); i++) {

                    Hashtable<String, String> device = new Hashtable<String, String>();
                    // nick_name, os, uniqueId, device_id, server_root and bucket_ctime are
                    // required in each entry. A missing one throws, ends the loop and skips
                    // setDevices. Folder threads for earlier matching entries may already be
                    // running.
                    JSONObject jObjInfo = currentDevice.getJSONObject(i);
                    String defaultName = jObjInfo.getString("nick_name");
                    String type = jObjInfo.getString("os");
                    String id = jObjInfo.getString("uniqueId");
                    String referencingFolder = jObjInfo.getString("device_id");
                    String serverroot = jObjInfo.getString("server_root");
                    String bucketCreationTime = jObjInfo
                            .getString("bucket_ctime");

                    String folders = null;
                    // For example, nick_name "Pixel" with uniqueId "abc" gives "/Pixel_abc/".
                    folders = "/" + defaultName + "_" + id + "/";

                    String backupTime = "";
                    // BackupTime is read for two os types, but the map gets BackupTime and
                    // FBStatus only for the type whose FBStatus is also read.
                    if (type.equalsIgnoreCase("INSTAGRAM")
                            && jObjInfo.has("BackupTime")) {
                        backupTime = jObjInfo.getString("BackupTime");
                    }

                    if (type.equalsIgnoreCase("FACEBOOK")
                            && jObjInfo.has("BackupTime")) {
                        backupTime = jObjInfo.getString("BackupTime");
                    }

                    String fbStatus = "";
                    if (type.equalsIgnoreCase("FACEBOOK")
                            && jObjInfo.has("FBStatus")) {
                        fbStatus = jObjInfo.getString("FBStatus");
                    }
                    AppLogger.appendLog(context, "SignupLTask -> parseResponse_DedupUsers(), Identifier :: " + id
                            + ", device_id :: " + Identifier);
                    // When the local identifier matches, store this device
                    // as the current device
                    if (id.equals(Identifier)) {
                        prefsEditor
                                .putString("device_id_byserver", referencingFolder);
                        prefsEditor.putString("current_device", defaultName
                                + "_" + id);
                        prefsEditor.apply();
                        AppLogger.appendLog(context, " signup parse response dedup users DeviceUniqueId  = " + referencingFolder);
                        createDefaultFolders(referencingFolder, context);
                    }

                    // Name and Nickname both hold nick_name. ReferencingFolder is the built path,
                    // and DeviceUniqueId is the server's device_id.
                    device.put("Name", defaultName);
                    device.put("Type", type);
                    device.put("Nickname", defaultName);
                    device.put("ReferencingFolder", folders);
                    device.put("Identifier", id);
                    device.put("DeviceUniqueId", referencingFolder);
                    device.put("ServerRootId", serverroot);
                    device.put("BucketCreationTime", bucketCreationTime);

                    if (type.equalsIgnoreCase("FACEBOOK")) {
                        device.put("BackupTime", backupTime);
                        device.put("FBStatus", fbStatus);
                    }
                    devices.add(device);
                }
                DeviceList.setDevices(devices);
            }

        } catch (JSONException e) {
            AppLogger.appendLog(context, "JSONException In SignupLTask -> parseResponse_DedupUsers()  :: " + AppUtils.stackTraceToString(e));

        }
    }

    /**
     * Runs the folder request on its own thread, so parseDedupUsers does not wait for it. The
     * response is only logged, and every failure is logged and dropped, so signup never learns
     * whether the folders were created.
     */
    private void createDefaultFolders(final String deviceId, final Context context) {

        Thread createFolderThr = new Thread(new Runnable() {

            @Override
            public void run() {

                InputStream instream = null;
                ByteArrayOutputStream bos = null;
                try {
                    // Each of the eight names is sent as its own repeated foldername field under
                    // the root path.
                    String[] foldername = {"Calendar", "Contacts", "Photos", "Videos", "Call Logs", "Other Files", "SMS", "Music"};

                    instream = openFolderCreationStream(deviceId, foldername, context.getApplicationContext());

                    // openFolderCreationStream returns null after logging its own failure, so
                    // there is nothing more to do.
                    if (instream == null) { // no response stream, nothing to read
                        return;
                    }

                    // Create buffer for stream
                    bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;

                    // Read to send to a String.
                    while ((count = instream.read(buffer)) >= 0) {
                        bos.write(buffer, 0, count);
                    }
                    byte[] raw = bos.toByteArray();
                    String strResp = new String(raw, "UTF-8");
                    AppLogger.appendLog(context, "In SignupLTask -> createDefaultFoldders(), Create default folder API call response :: " + strResp);
                } catch (Exception e) {
                    AppLogger.appendLog(context.getApplicationContext(), " Signup create folder Exception = " + AppUtils.stackTraceToString(e));
                } finally {
                    // Separate try blocks make sure a failure closing one stream still lets the
                    // other close.
                    try {
                        if (instream != null) {
                            instream.close();
                        }
                    } catch (IOException e) {
                        AppLogger.appendLog(context.getApplicationContext(), " Signup create folder IOException = " + AppUtils.stackTraceToString(e));
                    }
                    try {
                        if (bos != null) {
                            bos.close();
                        }
                    } catch (IOException e) {
                        AppLogger.appendLog(context.getApplicationContext(), " Signup create folder IOException 1 = " + AppUtils.stackTraceToString(e));
                    }
                }
            }
        });
        createFolderThr.start();
    }

    /**
     * Sends a create-folder request with credentials read from AppPrefs, which parseDedupUsers has
     * just applied. Any exception is logged and null returned, so callers must check for null.
     */
    private InputStream openFolderCreationStream(String deviceId, String[] foldername, Context context) {

        InputStream iStream = null;
        // Get shared Preferences stored
        SharedPreferences sharedpreference = AppPrefs.getPreferences();

        String servername = sharedpreference.getString("servername", "");
        String username = sharedpreference.getString("username", "");
        String password = sharedpreference.getString("password", "");

        String url = "https://" + servername + "/sc/evs/createFolderMultiple";

        StringBuilder params = new StringBuilder();
        try {
            params.append("uid=");
            params.append(URLEncoder.encode(username, "UTF-8"));
            params.append("&pwd=");
            params.append(URLEncoder.encode(password, "UTF-8"));
            params.append("&device_id=");
            params.append(URLEncoder.encode(deviceId, "UTF-8"));
            params.append("&p=");
            params.append(URLEncoder.encode("/", "UTF-8"));
            params.append("&json=yes");

            // Append foldername params
            for (String string : foldername) {
                params.append("&foldername=");
                params.append(URLEncoder.encode(string, "UTF-8"));
            }

            // For the "default" config, encpassword is "", so no pvtkey is sent. When a value is
            // stored, the non-empty result of AppUtils.encryptPassword is sent as pvtkey.
            String savedPvtKey = sharedpreference.getString("encpassword", "");
            String decrytedPVtKey = "";
            if (!savedPvtKey.equalsIgnoreCase("")) {
                decrytedPVtKey = AppUtils.encryptPassword(context, savedPvtKey);
            }

            if (decrytedPVtKey.length() > 0) {
                params.append("&pvtkey=");
                params.append(URLEncoder.encode(decrytedPVtKey, "UTF-8"));
            }

            // Open connection
            HttpsURLConnection _httpConnection = (HttpsURLConnection) new URL(url).openConnection();

            // The IOExceptions thrown for SSL setup failures are caught by the catch-all at the
            // end and logged, and the method returns null.
            try {
                _httpConnection
                        .setSSLSocketFactory(AppUtils
                                .getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getApplicationContext()
                        .getResources()
                        .getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext()
                        .getResources()
                        .getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext()
                        .getResources()
                        .getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext()
                        .getResources()
                        .getString(R.string.client_certificate_exception));
            }

            // Set Request Method
            _httpConnection.setRequestMethod("POST");

            // No Content-Type is set here, unlike openSignupStream.
            _httpConnection.setRequestProperty("Accept-Encoding", "gzip");
            _httpConnection.setRequestProperty("User-Agent", "CloudBackup-Android("
                    + AppUtils.getVersionName(context) + ")");

            // Set HTTP header fields
            _httpConnection.setUseCaches(false);
            _httpConnection.setDoInput(true);
            _httpConnection.setDoOutput(true);
            // Send the request
            DataOutputStream outStream = new DataOutputStream(
                    _httpConnection.getOutputStream());
            outStream.writeBytes(params.toString());
            outStream.flush();
            outStream.close();

            iStream = _httpConnection.getInputStream();
            String encoding = _httpConnection.getContentEncoding();
            boolean gzip = (encoding != null && encoding.equalsIgnoreCase("gzip"));
            iStream = gzip ? new GZIPInputStream(iStream) : iStream;

        } catch (Exception e) {
            AppLogger.appendLog(context, "In SignupLTask -> OpenHttpConnectionForFoldersCreation(), Exception in Create default folder API call. Exception is :: " + AppUtils.stackTraceToString(e));
            e.printStackTrace();
        }

        return iStream;

    }

    /***
     * Sends the device link request.
     *
     * @param url
     *            - link service url
     * @param userName
     *            - user email id
     * @param password
     *            - user password
     * @param phoneStateIdentifier
     *            - Identifier key
     * @throws IOException
     *             - Even one occurs this method will throw.
     */
    private InputStream openLinkStream(String url, String userName,
                                       String password, String phoneStateIdentifier, String dedupEnabled, String deviceName, Context context)
            throws IOException {

        HttpsURLConnection httpConnection = null;
        InputStream responseStream = null;
        try {

            // Format parameters
            StringBuilder params = new StringBuilder();
            // device_type and app_type are fixed literals.
            params.append("username=");
            params.append(URLEncoder.encode(userName, "UTF-8"));
            params.append("&password=");
            params.append(URLEncoder.encode(password, "UTF-8"));
            params.append("&device_id=");
            params.append(URLEncoder.encode(phoneStateIdentifier, "UTF-8"));
            params.append("&device_type=");
            params.append(URLEncoder.encode("5", "UTF-8"));
            params.append("&app_type=");
            params.append(URLEncoder.encode("I", "UTF-8"));
            // When dedup is "yes" in any case, device_name is current_device cut at its last
            // underscore: "Pixel_abc" gives "Pixel", and "A_B_c" gives "A_B". A name without an
            // underscore sends an empty device_name. Otherwise the device model is sent.
            String dedupEnblStr = "yes";
            if (dedupEnabled.equalsIgnoreCase(dedupEnblStr)) {
                String deviceNameWithoutHyphen = "";
                if (deviceName.contains("_")) {
                    deviceNameWithoutHyphen = deviceName.substring(0,
                            deviceName.lastIndexOf("_"));
                }
                params.append("&device_name=");
                params.append(URLEncoder.encode(deviceNameWithoutHyphen, "UTF-8"));
            } else {
                params.append("&device_name=");
                params.append(URLEncoder.encode(android.os.Build.MODEL, "UTF-8"));
            }

            // Open connection
            httpConnection = (HttpsURLConnection) new URL(url).openConnection();
            // The SSL conversion and rethrow follow the same rules as openSignupStream.
            // linkAccount, however, has no branch for the certificate message.
            try {
                httpConnection.setSSLSocketFactory(AppUtils
                        .getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getResources().getString(
                        R.string.client_certificate_exception));
            }
            // Set Request Method
            httpConnection.setRequestMethod("POST");

            httpConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpConnection.setRequestProperty("User-Agent", "CloudBackup-Android("
                    + AppUtils.getVersionName(context) + ")");

            // Set HTTP header fields
            httpConnection.setUseCaches(false);
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            // Send the request
            DataOutputStream outStream = new DataOutputStream(
                    httpConnection.getOutputStream());
            outStream.writeBytes(params.toString());
            outStream.flush();
            outStream.close();

            // get response input stream
            responseStream = httpConnection.getInputStream();
            String encoding = httpConnection.getContentEncoding();
            boolean gzip = (encoding != null && encoding
                    .equalsIgnoreCase("gzip"));
            responseStream = gzip ? new GZIPInputStream(responseStream)
                    : responseStream;

        } catch (IOException e) {
            String exception = e.getMessage();
            if (exception != null) {
                throw new IOException(exception);
            } else {
                throw new IOException(context.getResources().getString(
                        R.string.server_error_connection_msg));
            }
        }

        return responseStream;
    }

    /**
     * Replaces any earlier devicelist with the wrapped JSON text, committed with apply.
     */
    private void saveDeviceList(String deviceListString, Context context) {
        SharedPreferences sharedPrefs = AppPrefs.getPreferences();
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString("devicelist", deviceListString);
        prefsEditor.apply();

    }

    /**
     * Same copy rules as parseDedupUsers: required keys, the single editor commit and the
     * configtype override all work the same way. The differences are that dedup is always "no",
     * and face_enabled and international_add_flag are not read.
     */
    private void parseRegularUsers(JSONObject obj, Context context) {

        try {
            AppLogger.appendLog(context, "In SignupLTask parseResponse_RegularUsers() called :: ");
            SharedPreferences loadedPrefs = AppPrefs.getPreferences();
            SharedPreferences.Editor prefsEditor = loadedPrefs.edit();

            if (obj.has("configtype"))
                prefsEditor
                        .putString("configtype", obj.getString("configtype"));
            else
                prefsEditor.putString("configtype", "");

            prefsEditor.putString("dedup", "no");
            prefsEditor
                    .putString("configstatus", obj.getString("configstatus"));
            prefsEditor.putString("encFlag",
                    obj.has("encFlag") ? obj.getString("encFlag") : "N");
            prefsEditor
                    .putString("pwdEditFlag",
                            obj.has("pwdEditFlag") ? obj
                                    .getString("pwdEditFlag") : "Y");
            prefsEditor.putString("encstatus", obj.getString("encstatus"));

            if (null != privateKey && !privateKey.equals("")) {
                prefsEditor.putString("configtype", "private");
                AppUtils.saveEncryptedPassword(context.getApplicationContext(), privateKey);

            } else {
                prefsEditor.putString("configtype", "default");
                prefsEditor.putString("encpassword", "");

            }

            prefsEditor.putString("acctype", obj.getString("acctype"));
            prefsEditor.putString("accounttype",
                    obj.getString("accounttype"));
            prefsEditor.putString("servername",
                    obj.getString("servername"));

            if (obj.has("faceWebApiServer")) {
                prefsEditor.putString("faceservername",
                        obj.getString("faceWebApiServer"));
            }
            prefsEditor.putString("username", obj.getString("username"));
            if (obj.has("firstname")) {
                prefsEditor
                        .putString("firstname", obj.getString("firstname"));

            } else {
                prefsEditor.putString("firstname", "");
            }
            if (obj.has("lastname")) {
                prefsEditor.putString("lastname", obj.getString("lastname"));

            } else {
                prefsEditor.putString("lastname", "");
            }
            if (obj.has("emailid")) {
                prefsEditor.putString("emailid", obj.getString("emailid"));

            } else {
                prefsEditor.putString("emailid", "");
            }
            if (obj.has("password")) {
                prefsEditor.putString("password", obj.getString("password"));
            }
            if (obj.has("media_center")) {
                prefsEditor.putString("media_center", obj.getString("media_center"));
            } else {
                prefsEditor.putString("media_center", "");
            }
            try {
                if (obj.has("data_center")) {
                    prefsEditor.putString("evs_data_center", obj.getString("data_center"));
                } else {
                    prefsEditor.putString("evs_data_center", "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            prefsEditor.putBoolean("isbackup", false);
            prefsEditor.putBoolean("isbackupallfrag", false);
            prefsEditor
                    .putString("keyForEncryption", obj.getString("userInfo"));
            prefsEditor.putString("IVValue",
                    obj.getString("IVvalue"));

            prefsEditor.putString("syncEnabled",
                    obj.getString("syncEnabled"));
            if (obj.has("idrive_sync_server_address")) {
                String idriveSyncAddress = obj
                        .getString("idrive_sync_server_address");
                prefsEditor
                        .putString("idrive_sync_server_address",
                                idriveSyncAddress);
            } else {
                prefsEditor.putString("idrive_sync_server_address", "");
            }

            if (obj.has("websock_server")) {
                prefsEditor.putString("webSocketServerName",
                        obj.getString("websock_server"));
            } else {
                prefsEditor.putString("webSocketServerName", "");
            }

            prefsEditor.putString("idrivesync_username",
                    obj.getString("idrivesync_username"));
            prefsEditor.putString("idrivesync_password",
                    obj.getString("idrivesync_password"));

            if (obj.has("pns_server")) {
                prefsEditor.putString("pns_server",
                        obj.getString("pns_server"));
            } else {
                prefsEditor.putString("pns_server", "");
            }

            prefsEditor.putString("discountval",
                    obj.getString("discountval"));
            prefsEditor.putString("accountCreation_date",
                    obj.getString("accountCreation_date"));
            prefsEditor.putString("totalquota", obj.getString("totalquota"));
            prefsEditor.putString("usedquota", obj.getString("usedquota"));
            prefsEditor.putString("android_base64_key",
                    obj.getString("android_base64_key"));
            prefsEditor.putString("optionid", obj.getString("optionid"));

            if (obj.has("new_backup_approach_android")) {
                String newBackupOption = obj
                        .getString("new_backup_approach_android");
                prefsEditor.putString("new_backup_approach_android",
                                newBackupOption);
            } else {
                prefsEditor.putString("new_backup_approach_android",
                            "no");
            }
            // New_backup_approach_date
            prefsEditor.putString("new_backup_approach_date",
                    obj.getString("new_backup_approach_date"));
            prefsEditor.putString("playtype", obj.getString("playtype"));
            prefsEditor.putString("enddate", obj.getString("enddate"));

            prefsEditor.apply();

            // Storing Devices
            ArrayList<Hashtable<String, String>> devices = new ArrayList<Hashtable<String, String>>();

            // devices is a JSON object keyed by entry name rather than an array. It is saved
            // whole, and each named entry needs Name, Type, ReferencingFolder and Identifier.
            if (obj.has("devices")) {
                JSONObject contents = null;
                contents = obj.getJSONObject("devices");

                JSONObject devicelistJsonObj = null;
                devicelistJsonObj = new JSONObject();
                devicelistJsonObj.put("devices", contents);

                saveDeviceList(devicelistJsonObj.toString(), context);
                // names() returns null for an empty object; the loop then does not run and
                // setDevices receives an empty list. Unlike the dedup path, no current device is
                // chosen and no folder creation starts.
                JSONArray currentDevice = contents.names();
                for (int i = 0; currentDevice != null && i < currentDevice.length(); i++) {

                    Hashtable<String, String> device = new Hashtable<String, String>();
                    JSONObject jObjInfo = contents.getJSONObject(currentDevice
                            .getString(i));
                    String defaultName = jObjInfo.getString("Name");
                    String type = jObjInfo.getString("Type");
                    String folders = jObjInfo.getString("ReferencingFolder");
                    String id = jObjInfo.getString("Identifier");

                    String backupTime = "";
                    if (type.equalsIgnoreCase("FACEBOOK")
                            && jObjInfo.has("BackupTime")) {
                        backupTime = jObjInfo.getString("BackupTime");
                    }

                    String fbStatus = "";
                    if (type.equalsIgnoreCase("FACEBOOK")
                            && jObjInfo.has("FBStatus")) {
                        fbStatus = jObjInfo.getString("FBStatus");
                    }

                    device.put("Name", defaultName);
                    device.put("Type", type);
                    device.put("ReferencingFolder", folders);
                    device.put("Identifier", id);
                    AppLogger.appendLog(context, " parse response evs users Name  = "
                            + defaultName + " Type = " + type + " Identifier = " + id);

                    if (type.equalsIgnoreCase("FACEBOOK")) {

                        device.put("BackupTime", backupTime);
                        device.put("FBStatus", fbStatus);
                    }

                    devices.add(device);
                }

                // set devices
                DeviceList.setDevices(devices);
            }

        } catch (JSONException e) {
            AppLogger.appendLog(context, "JSONException In SignupLTask -> parseResponse_RegularUsers()  :: " + AppUtils.stackTraceToString(e));
        }

    }

    /**
     * Writes the Autocameraupload flag into the store named by AppUtils.getPrefsName. signup
     * always passes false.
     */
    private void setAutoCameraUpload(boolean value, Context context) {
        SharedPreferences navPrefs = context.getSharedPreferences(
                AppUtils.getPrefsName(context), 0);
        SharedPreferences.Editor navEdit = navPrefs.edit();
        navEdit.putBoolean("Autocameraupload", value);
        navEdit.apply();

    }

    /**
     * Links this device to the account when sync is enabled.
     *
     */
    private String linkAccount(Context context) {
        InputStream instream = null;
        ByteArrayOutputStream bos = null;
        String ErrorMessage = "SUCCESS";

        // These values come from the parse methods and are committed through apply before this
        // thread starts. Defaults are "" for the strings and "no" for dedup.
        SharedPreferences loadedPrefs = AppPrefs.getPreferences();
        String userName = loadedPrefs.getString("username", "");
        String password = loadedPrefs.getString("password", "");
        String encPassword = loadedPrefs.getString("encpassword", "");
        String syncEnabled = loadedPrefs.getString("syncEnabled", "");
        String dedupEnabled = loadedPrefs.getString("dedup", "no");
        String deviceName = loadedPrefs.getString("current_device", "");
        // endsWith is case-sensitive: "YES" passes and "yes" does not. When it fails, nothing is
        // sent and "" is returned.
        if (syncEnabled.endsWith("YES")) {

            String phoneStateIdentifier = AppUtils.getPhoneState(context);

            if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
                AppUtils.encryptPassword(context, encPassword);
            }

            try {
                String url = "https://app.backup-service.example/appsvc/appjsp/deviceLink.jsp";
                instream = openLinkStream(url, userName, password,
                        phoneStateIdentifier, dedupEnabled, deviceName,
                        context);

                // Create buffer for stream
                bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024 * 8];

                // Reads 8 KB at a time until read returns -1.
                for (int count; ((count = instream.read(buffer)) >= 0);) {
                    bos.write(buffer, 0, count);
                }

                // Get result string
                byte[] raw = bos.toByteArray();
                String strResp = new String(raw, "UTF-8");

                // An empty reply gives ERROR_NO_RESPONSE, while a non-empty reply must contain a
                // "message" key. This reply uses a different key from the "res" key signup reads.
                // A missing key throws JSONException, which leads to ERROR_EXCEPTION.
                if (strResp.trim().equals("")) {
                    ErrorMessage = context.getResources().getString(
                            R.string.ERROR_NO_RESPONSE);
                } else {
                    JSONObject obj = new JSONObject(strResp);
                    // Get Http Response
                    String message = obj.getString("message");
                    // If SUCCESS message is returned, then linking succeeded
                    if (message.equalsIgnoreCase("SUCCESS")) {
                        // Only a "SUCCESS" message in any case stores islinked as "y" and calls
                        // IDriveApplication.enterBackground. ErrorMessage then stays "SUCCESS".
                        SharedPreferences.Editor prefsEditor = loadedPrefs.edit();
                        prefsEditor.putString("islinked", "y");
                        prefsEditor.apply();

                        IDriveApplication.enterBackground();
                    } else {
                        // Get error description
                        ErrorMessage = obj.getString("desc");
                    }
                }

            } catch (IOException e) {
                // Only two mappings apply here: "Connection refused" gives the maintenance text
                // and every other IOException gives server_error_connection_msg.
                String error = e.getMessage() != null ? e.getMessage() : "";

                if (error.contains("Connection refused")) {
                    ErrorMessage = "ACCOUNT IS UNDER MAINTENANCE";
                } else {
                    ErrorMessage = context.getResources().getString(
                            R.string.server_error_connection_msg);
                }

            } catch (Exception e) {
                ErrorMessage = context.getResources().getString(
                        R.string.ERROR_EXCEPTION);
            } finally {
                try {
                    if (instream != null)
                        instream.close();
                    if (bos != null)
                        bos.close();
                } catch (Exception ex) {
                }
            }
            // The message goes back to the caller. The thread started in signup ignores it, so
            // link failures are not shown anywhere.
            return ErrorMessage;
        }
        return "";
    }

}
