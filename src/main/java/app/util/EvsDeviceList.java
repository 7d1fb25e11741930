/*
 * Fetches the devices registered to the account from the backup service over HTTPS. It parses the
 * JSON reply into one table per device and, unless refresh was skipped, links this device to the
 * account on a background thread. getDeviceList2 is the entry point: it resolves the server
 * address if none is stored, posts the request through openDeviceListConnection, and passes the
 * reply to parseDeviceList. parseDeviceList stores the devices JSON and per-device flags in shared
 * preferences and hands the list to DeviceList. linkAccount posts through openLinkConnection and
 * records the link state; the instance's editor and retry flag are shared across calls.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.IDriveApplication;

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

/*****************************
 * <p>
 * This class pulls out the devices registered with the account, like Facebook and Instagram backups,
 * and their information
 *****************************/
public class EvsDeviceList {

    /**
     * Read once in the constructor. prefsEditor is the one editor that parseDeviceList and
     * saveDeviceList both write through, so edits queued by one are written by whichever commit or
     * apply runs next.
     */
    SharedPreferences prefs = null;
    SharedPreferences.Editor prefsEditor = null;

    Context context = null;
    boolean verbose = false;
    /**
     * Set from the constructor's refresh argument. When true, the listing request adds
     * no_folder=yes and parseDeviceList does not start linkAccount.
     */
    boolean skipRefresh = false;
    /**
     * Guards the single address-refresh retry in getDeviceList2. Nothing resets it, so after one
     * retry, later calls on the same instance return the server's reply text without retrying.
     */
    private boolean serverAddressRetried = false;

    /**
     * The editor created here is reused by every later write that goes through the shared
     * prefsEditor field.
     */
    public EvsDeviceList(Context ctx, boolean verbose, boolean refresh) {
        this.context = ctx;
        prefs = AppPrefs.getPreferences();
        prefsEditor = prefs.edit();
        this.verbose = verbose;
        skipRefresh = refresh;

    }

    /*******************************************
     * LINK EVS DEVICE TO THE ACCOUNT.
     *
     * @return RESULT STRING
     */
    private String linkAccount() {
        // Every path overwrites this except a successful reply, which sets SUCCESS again
        // explicitly.
        String returnedResult = "SUCCESS";

        SharedPreferences prefs = AppPrefs.getPreferences();

        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String encpassword = prefs.getString("encpassword", "");

        String isSyncRunning = prefs.getString("syncEnabled", "");
        String dedup = prefs.getString("dedup", "no");
        String caption = prefs.getString("current_device", "");


        // Linking runs only when the stored syncEnabled value ends with uppercase YES, a
        // case-sensitive match. Otherwise the method returns an empty string without any network
        // call.
        if (isSyncRunning.endsWith("YES")) {

            // This phone-state identifier is sent as device_id.
            String imeino = AppUtils.getPhoneState(context.getApplicationContext());

            if (encpassword != null && !encpassword.equalsIgnoreCase("")) {
                AppUtils.encryptPassword(context.getApplicationContext(), encpassword);
            }


            String urlString = "https://app.backup.example/appsvc/appjsp/accountLink.jsp";

            InputStream is = null;
            ByteArrayOutputStream bis = null;

            try {
                is = openLinkConnection(urlString, username, password, imeino, dedup, caption);

                // Reads the whole reply, already gunzipped if needed, into memory in 8 KB chunks
                // until read returns -1, then decodes it as UTF-8.
                bis = new ByteArrayOutputStream();

                byte[] buf = new byte[8192];
                while (true) {
                    int r = is.read(buf);
                    if (r < 0) {
                        break;
                    }

                    bis.write(buf, 0, r);
                }

                byte[] data = bis.toByteArray();

                String result = new String(data, "UTF-8");


                // A reply of only whitespace counts as no response. The finally block still closes
                // the streams before this returns.
                if (result.trim().equals("")) // IF RESULT IS EMPTY THEN ERROR MESSAGE
                {
                    returnedResult = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                    return returnedResult;
                }

                // A reply that is not JSON, or one missing the message key, throws JSONException.
                // That lands in the generic Exception handler and yields the ERROR_EXCEPTION text.
                JSONObject json = new JSONObject(result);

                // On success, islinked is stored as y with a synchronous commit before
                // IDriveApplication.enterBackground is called. Any other message returns the
                // server's desc field.
                if (json.getString("message").equalsIgnoreCase("SUCCESS")) {
                    returnedResult = "SUCCESS";
                    // This editor comes from a fresh preferences handle, not from the shared
                    // prefsEditor field.
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString("islinked", "y");
                    prefsEditor.commit();

                    IDriveApplication.enterBackground();


                } else {
                    returnedResult = json.getString("desc");
                }

            } catch (IOException e) {

                // openLinkConnection rethrows with the original message kept when it is non-null,
                // so the refused-connection text can be matched here. A null message gets the
                // generic connection error.
                if (e.getMessage() != null && e.getMessage().contains("Connection refused"))
                    returnedResult = "ACCOUNT IS UNDER MAINTENANCE";
                else
                    returnedResult = context.getResources().getString(R.string.server_error_connection_msg);


            } catch (Exception e) {
                returnedResult = context.getResources().getString(R.string.ERROR_EXCEPTION);

            } finally {
                // Close failures, including those for streams that were never opened, are ignored
                // so the result computed above is still returned.
                try {
                    is.close();
                    bis.close();
                } catch (Exception exp) {

                }
            }// end of catch
        } else {
            // An empty result marks that linking was skipped because sync is off.
            returnedResult = "";
        }

        return returnedResult;
    }

    /****************************************************************************************
     * THIS METHOD CREATES THE HTTPSURLCONNECTION
     * @param urlString
     * @param uname
     * @param password
     * @return INPUTSTREAM
     *****************************************************************************************/
    private InputStream openLinkConnection(String urlString, String uname, String password,
                                           String device_id, String dedup, String current_device_name) throws IOException {
        InputStream is = null;
        HttpsURLConnection connection = null;

        try {


            // Builds a form-encoded body: each value is URL-encoded as UTF-8 and joined with &.
            String params = "username=" + URLEncoder.encode(uname, "UTF-8");
            params += "&password=" + URLEncoder.encode(password, "UTF-8");
            params += "&device_id=" + URLEncoder.encode(device_id, "UTF-8");
            params += "&device_type=" + URLEncoder.encode("5", "UTF-8");
            params += "&app_type=" + URLEncoder.encode("I", "UTF-8");
            // When dedup is yes, the device name is the stored current_device up to its last
            // underscore, so Office_PC_42 gives Office_PC. Otherwise the hardware model from
            // Build.MODEL is sent.
            if (dedup.equalsIgnoreCase("yes")) {
                // Without a "_" suffix the device name is sent empty
                String device_name = "";
                if (current_device_name.contains("_")) {
                    device_name = current_device_name.substring(0, current_device_name.lastIndexOf("_"));
                }
                params += "&device_name=" + URLEncoder.encode(device_name, "UTF-8");
            } else {
                params += "&device_name=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
            }

            URL url = new URL(urlString);

            connection = (HttpsURLConnection) url.openConnection();

            // Add SSL Socket Factory to the HttpsURLConnection
            try {
                // The four security exceptions from building the socket factory become
                // IOExceptions carrying the client-certificate message. The outer catch then
                // rethrows them with that same message, so callers only ever see IOException.
                connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (CertificateException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }

            connection.setRequestMethod("POST");

            // Requests a gzip body. The Content-Encoding header is checked after the response to
            // decide whether to unwrap it.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "BackupApp-Android(" + AppUtils.getVersionName(context) + ")");
            connection.setUseCaches(false);

            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(
                    connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, which is enough because URLEncoder
            // output is ASCII.
            wr.writeBytes(params);
            wr.flush();
            wr.close();


            is = connection.getInputStream();


            // Wraps the stream in GZIPInputStream only when the server reports a gzip body. The
            // caller reads the returned stream and closes it.
            String encoding = connection.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }


        } catch (IOException e) {

            // Each IOException is replaced by a new one with the same message, or with the
            // connection error text when the message is null, so callers can test the message
            // string.
            String message = e.getMessage();
            if (message != null) {
                throw new IOException(message);
            } else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }
        }
        return is;
    }


    /*******************************************
     * GET DEVICE LISTING FROM THE SERVER
     *
     * @return RESULT STRING
     */
    public String getDeviceList2() {
        String result = "";

        InputStream is = null;
        ByteArrayOutputStream bis = null;

        try {

            // Credentials and the server name come from the field preferences. servername may be
            // rewritten by getServerAddress2 below.
            String serverName = prefs.getString("servername", "");
            String username = prefs.getString("username", "");
            String password = prefs.getString("password", "");
            String encpassword = prefs.getString("encpassword", "");

            String encryptedPassword = encpassword;

            // When an encpassword is stored, the value AppUtils.encryptPassword returns for it is
            // sent as pvtkey. An empty stored value is passed on as an empty pvtkey.
            if (!encryptedPassword.equalsIgnoreCase("")) {
                String decryptedPassword = AppUtils.encryptPassword(context, encryptedPassword);

                encryptedPassword = decryptedPassword;
            }


            // With no stored server name, an address lookup runs first. Only a SUCCESS return
            // leads to servername being reread from preferences; any other return ends the call
            // with the no-response text.
            if (serverName.equalsIgnoreCase("")) {
                String xmlResult = HttpUtils.getServerAddress2(username, password, context, false);
                if (xmlResult.equalsIgnoreCase("SUCCESS")) {
                    serverName = prefs.getString("servername", "");

                } else {
                    return context.getResources().getString(R.string.ERROR_NO_RESPONSE);

                }
            }

            String urlString = "https://app.backup.example/appsvc/appjsp/DeviceListNew.jsp";

            try {
                AppLogger.appendLog(context, "GetEVSDeviceListClass getDeviceList() called");
                is = openDeviceListConnection(urlString, username, password, encryptedPassword, serverName, skipRefresh);
                // Same 8 KB read-to-end loop as in linkAccount.
                bis = new ByteArrayOutputStream();

                byte[] buf = new byte[8192];
                while (true) {
                    int r = is.read(buf);
                    if (r < 0) {
                        break;
                    }
                    bis.write(buf, 0, r);
                }

                byte[] data = bis.toByteArray();

                String responseString = new String(data, "UTF-8");
                // Unlike linkAccount, a whitespace-only reply is not caught here. It reaches the
                // JSON parser, which fails, and parseDeviceList returns an empty string.
                if (responseString.equals("")) // IF RESULT IS EMPTY THEN ERROR MESSAGE
                {
                    result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                    return result;
                }

                // Returns SUCCESS or a server description. It may also write preferences, publish
                // the device list and start linking as side effects.
                result = parseDeviceList(context, responseString);

                // An INVALID SERVER ADDRESS reply triggers a fresh address lookup, and on SUCCESS
                // the whole request is issued again, once.
                if (!result.equalsIgnoreCase("SUCCESS")) {
                    // Example: the first reply says INVALID SERVER ADDRESS and the flag is false,
                    // so the flag is set and the lookup runs. If the lookup succeeds, the
                    // recursive call rereads servername and posts again. If that reply is also
                    // invalid, the flag stops a second retry and its text is returned.
                    if (result.contains("INVALID SERVER ADDRESS") && !serverAddressRetried) {
                        serverAddressRetried = true;
                        String xmlResult = HttpUtils.getServerAddress2(username, password, context, false);

                        if (xmlResult.equalsIgnoreCase("SUCCESS")) {
                            result = getDeviceList2();
                        } else {
                            result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                        }
                    }
                }


            } catch (IOException e) {

                // The no-network check looks for the localized server_error_no_network text inside
                // the exception message. Refused connections are checked first.
                String message = e.getMessage() != null ? e.getMessage() : "";

                if (message.contains("Connection refused"))
                    result = "ACCOUNT IS UNDER MAINTENANCE";

                else if (message.contains(context.getResources().getString(R.string.server_error_no_network))) {
                    result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);

                } else {
                    result = context.getResources().getString(R.string.server_error_connection_msg);

                }

                AppLogger.appendLog(context, "Exception in GetEVSDeviceListClass getDeviceList() 1--->> " + AppUtils.stackTraceToString(e));
            } catch (Exception e) {
                // Any non-IO exception maps to the generic ERROR_EXCEPTION text and is logged with
                // its stack trace.
                result = context.getResources().getString(R.string.ERROR_EXCEPTION);
                AppLogger.appendLog(context, "Exception in GetEVSDeviceListClass getDeviceList() --->> " + AppUtils.stackTraceToString(e));
            }


        } finally {
            // Only the input stream is closed, since closing a ByteArrayOutputStream has no
            // effect. A failure to close a null stream is ignored.
            try {
                is.close();
            } catch (Exception exp) {

            }
        }// end of catch

        return result;
    }

    /****************************************************************************************
     * THIS METHOD CREATES THE HTTPSURLCONNECTION
     * @param urlString
     * @param uname
     * @param password
     * @return INPUTSTREAM
     *****************************************************************************************/
    private InputStream openDeviceListConnection(String urlString, String uname, String password,
                                                 String pvt_key, String serverAddress, boolean skipRefresh) throws IOException {
        InputStream is = null;
        HttpsURLConnection connection = null;

        String phoneModel = android.os.Build.MODEL;

        // Identifier is the evsidentifier that parseDeviceList stored from an earlier listing. It
        // is an empty string until a listing has matched this device.
        String androidID = AppPrefs.getPreferences().getString("evsidentifier", "");

        String advId = AppUtils.getAdvertisingId(context);

        try {


            String params = "username=" + URLEncoder.encode(uname, "UTF-8");
            params += "&password=" + URLEncoder.encode(password, "UTF-8");
            params += "&Type=" + URLEncoder.encode("android", "UTF-8");
            params += "&Identifier=" + URLEncoder.encode(androidID, "UTF-8");
            params += "&";
            params += "Name=" + URLEncoder.encode(phoneModel, "UTF-8");
            params += "&Calendar=" + URLEncoder.encode("yes", "UTF-8");
            params += "&osType=" + URLEncoder.encode("Android", "UTF-8");
            params += "&android_folders=" + URLEncoder.encode("yes", "UTF-8");
            params += "&idriveServerAddress=" + URLEncoder.encode(serverAddress, "UTF-8");
            params += "&android_id=" + advId;

            // A null or empty pvt_key both send an empty pvtkey value, so the parameter is present
            // in every request.
            if (pvt_key == null || pvt_key.equals("")) {
                params += "&pvtkey=" + URLEncoder.encode("", "UTF-8");
            } else {
                params += "&pvtkey=" + URLEncoder.encode(pvt_key, "UTF-8");
            }

            // no_folder=yes is added only when refresh is skipped.
            if (skipRefresh)
                params += "&no_folder=" + URLEncoder.encode("yes", "UTF-8");

            params += "&json=yes";


            URL url = new URL(urlString);

            connection = (HttpsURLConnection) url.openConnection();


            // Add SSL Socket Factory to the HttpsURLConnection
            try {
                // Same mapping as in the link request: the security exceptions become IOExceptions
                // carrying the client-certificate message.
                connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }

            connection.setRequestMethod("POST");

            // Unlike the link request, this one declares the form content type with the UTF-8
            // charset.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "BackupApp-Android(" + AppUtils.getVersionName(context) + ")");
            connection.setUseCaches(false);

            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(
                    connection.getOutputStream());
            wr.writeBytes(params);
            wr.flush();
            wr.close();


            is = connection.getInputStream();


            // Unwraps gzip only when the response header says so. The caller reads and closes the
            // stream.
            String encoding = connection.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }


        } catch (IOException e) {

            // Logs the failure, then rethrows with the same message, or with the connection error
            // text when the message is null.
            AppLogger.appendLog(context, "Exception in GetEVSDeviceListClass openHttpConnectionRootListing() --->> " + AppUtils.stackTraceToString(e));
            String message = e.getMessage();
            if (message != null) {
                throw new IOException(message);
            } else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }
        }
        return is;
    }

    /*******************************************
     * GET DEVICE LISTING FROM THE JSON RESPONSE
     *
     * @param context
     * @param result
     * @return "SUCCESS" OR THE ERROR DESCRIPTION
     */
    private String parseDeviceList(Context context, String result) {

        String returnResult = "";
        JSONObject jsonObject = null;
        try {
            // A reply that is not a JSON object throws JSONException, which is caught at the end,
            // and the method returns an empty string.
            jsonObject = new JSONObject(result);

            ArrayList<Hashtable<String, String>> deviceList = new ArrayList<>();
            Hashtable<String, String> device = null;

            // This identifier decides which listed device is the current phone.
            String myIMEINO = AppUtils.getPhoneState(context);


            // A devices object marks a successful listing. Each of its keys names one device
            // entry, which is itself an object.
            if (jsonObject.has("devices")) {
                JSONObject jsonDevices = jsonObject.getJSONObject("devices");

                // The devices object is rewrapped under a devices key and committed before any
                // entry is read, so it is saved even if a later entry fails to parse.
                JSONObject object = new JSONObject();
                object.put("devices", jsonDevices);
                saveDeviceList(object.toString());

                JSONArray array = jsonDevices.names();
                for (int i = 0; i < array.length(); i++) {
                    device = new Hashtable<String, String>();
                    JSONObject jsonDevice = jsonDevices.getJSONObject(array.getString(i));

                    // These four keys are required. A missing one throws JSONException and
                    // abandons the loop: DeviceList is not updated and the result stays empty.
                    String strName = jsonDevice.getString("Name");
                    String strType = jsonDevice.getString("Type");
                    String strRefFolder = jsonDevice.getString("ReferencingFolder");
                    String strIdentifier = jsonDevice.getString("Identifier");
                    String strAdID = "";

                    // A missing adid is recorded as NA, and a read error records it as an empty
                    // string.
                    try {
                        if (jsonDevice.has("adid")) {
                            strAdID = jsonDevice.getString("adid");
                        } else {
                            strAdID = "NA";
                        }
                    } catch (Exception e) {
                        strAdID = "";
                        e.printStackTrace();
                    }

                    String strBackupTime = "";
                    String strFBStatus = "";


                    // BackupTime is read only for these two types. For any other type the empty
                    // default is never added to the table below.
                    if (strType.equalsIgnoreCase("INSTAGRAM")) {
                        if (jsonDevice.has("BackupTime")) {
                            strBackupTime = jsonDevice.getString("BackupTime");
                        }
                    }

                    if (strType.equalsIgnoreCase("FACEBOOK")) {
                        if (jsonDevice.has("BackupTime")) {
                            strBackupTime = jsonDevice.getString("BackupTime");
                        }
                    }


                    // Only this type carries FBStatus. A missing key leaves an empty string, which
                    // is still stored in the table.
                    if (strType.equalsIgnoreCase("FACEBOOK")) {
                        if (jsonDevice.has("FBStatus")) {
                            strFBStatus = jsonDevice.getString("FBStatus");
                        }
                    }


                    // A device counts as this phone when its adid equals the identifier or its
                    // ReferencingFolder contains it, so folder backup_123 matches identifier 123.
                    // Each match overwrites evsidentifier, so the last matching entry wins.
                    if (strAdID.equals(myIMEINO) || strRefFolder.contains(myIMEINO)) {
                        prefsEditor.putString("evsidentifier", strIdentifier);
                        // An isEmpty of true, in any case, marks the account empty with no backup
                        // and commits at once. Any other value, or a missing key, marks a backup
                        // as present and leaves the write to the apply below.
                        if (jsonDevice.has("isEmpty")) {
                            if (jsonDevice.getString("isEmpty").equalsIgnoreCase("true")) {
                                prefsEditor.putBoolean("isaccountempty", true);
                                prefsEditor.putBoolean("isbackup", false);
                                prefsEditor.commit();

                            } else {
                                prefsEditor.putBoolean("isaccountempty", false);
                                prefsEditor.putBoolean("isbackup", true);

                            }
                        } else {
                            prefsEditor.putBoolean("isaccountempty", false);
                            prefsEditor.putBoolean("isbackup", true);
                        }

                        // apply writes these edits asynchronously, together with any earlier
                        // unwritten edits on the shared editor.
                        prefsEditor.putString("advertising_id", strAdID);
                        prefsEditor.apply();
                    }


                    // Each table holds the five common keys; type-specific keys are added only for
                    // their own type.
                    device.put("Name", strName);
                    device.put("Type", strType);
                    device.put("ReferencingFolder", strRefFolder);
                    device.put("Identifier", strIdentifier);
                    device.put("AdvertisingID", strAdID);


                    if (strType.equalsIgnoreCase("FACEBOOK")) {
                        device.put("BackupTime", strBackupTime);
                        device.put("FBStatus", strFBStatus);
                    }

                    if (strType.equalsIgnoreCase("INSTAGRAM")) {
                        device.put("BackupTime", strBackupTime);
                    }


                    deviceList.add(device);
                }

                // SUCCESS is set only after every entry has parsed, and then the full list is
                // passed to DeviceList.setDevices.
                returnResult = "SUCCESS";
                DeviceList.setDevices(deviceList);

                // When refresh is not skipped, AppUtils.setActive(false) runs and linkAccount
                // starts on a new thread. Its result is discarded, and this method returns without
                // waiting for it.
                if (!skipRefresh) {
                    AppUtils.setActive(false);
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            linkAccount();
                        }
                    };
                    new Thread(run).start();
                }

            } else {
                // Without devices, a res of FAIL returns the server's desc. Any other res value,
                // or no res key, gives an empty string.
                if (jsonObject.has("res")) {
                    if (jsonObject.getString("res").equalsIgnoreCase("FAIL")) {
                        returnResult = jsonObject.getString("desc");
                    } else {
                        returnResult = "";
                    }
                }
            }

            // A message of Error replaces any earlier outcome with the desc text, even SUCCESS
            // after a full listing, and the raw reply is logged.
            if (jsonObject.has("message")) {
                if (jsonObject.getString("message").equalsIgnoreCase("Error")) {
                    returnResult = jsonObject.getString("desc");
                    AppLogger.appendLog(context, "Error in File listing response from parseResponseRootListing_Dedup() :: " + result);

                }
            }
        } catch (JSONException e) {
            // A JSON failure leaves the result as last set. It is empty if the failure came during
            // device parsing, and SUCCESS if only the final desc read failed.
            e.printStackTrace();
        }


        return returnResult;
    }

    /**
     * Stores the rewrapped devices JSON with a synchronous commit, which also writes any edits
     * already queued on the shared editor.
     */
    private void saveDeviceList(String value) {
        prefsEditor.putString("devicelist", value);
        prefsEditor.commit();
    }


}
