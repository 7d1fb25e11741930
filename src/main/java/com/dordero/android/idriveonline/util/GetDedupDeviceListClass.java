/*
 * Fetches the account's device list over HTTPS, stores it on the device, and starts follow-up work
 * in background threads. getDeviceList_DedupUsers reads the credentials and server name from the
 * "IDrivePrefFile" preferences, posts them through openHttpConnectionRootListing, and passes the
 * JSON body to parseResponse_Devicelist_dedup. The parser saves the raw JSON and can clear the
 * current device's local data first. It builds the list published to DeviceList and records the
 * entry matching this device's ID. That match starts createDefaultFoldders, which can then browse
 * the device root through getDataFromServerForFiles, and a separate thread runs LinkDevice. Each
 * request helper turns certificate-setup failures into an IOException carrying a resource message,
 * and wraps gzip bodies before returning the stream.
 */
package com.dordero.android.idriveonline.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Build;
import android.util.Log;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.workmanager.UtilityWorkManager;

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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the context, one preferences handle and one editor for the request and parse steps; the
 * two flags passed to the constructor steer what parseResponse_Devicelist_dedup writes.
 */
public class GetDedupDeviceListClass {

    Context mContext;
    /**
     * Opened once in the constructor; the main request reads the credentials and server name from
     * it.
     */
    SharedPreferences mainSharedPref = null;
    /**
     * Single shared editor: storeDeviceListInPreferences and the current-device branch of the
     * parser both commit through it, so their writes go to the same "IDrivePrefFile" file.
     */
    SharedPreferences.Editor editor = null;

    /**
     * isFromListing decides whether each parsed device is inserted as a file-table row.
     * createNewBucket decides whether the previous current device's local data is cleared, and
     * whether folder creation is followed by a root listing.
     */
    public GetDedupDeviceListClass(Context context, boolean isFromListing, boolean createNewBucket) {
        mContext = context;
        mainSharedPref = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        editor = mainSharedPref.edit();
        this.isFromListing = isFromListing;
        this.createNewBucket = createNewBucket;
    }

    /**
     * These initializers run before the constructor body, so the false defaults are always
     * replaced by the constructor arguments.
     */
    boolean isFromListing = false;
    boolean createNewBucket = false;

    /**
     * Returns "SUCCESS" when the list was parsed, and otherwise a message string: a server
     * description, a resource error text, or "" when the parser set nothing. IO and other
     * exceptions are caught here and mapped to strings, so callers never see them.
     */
    public String getDeviceList_DedupUsers() {
        String strResponse = "";

        // Missing keys read as "", which the checks below treat as "not yet known".
        String serverAddress = mainSharedPref.getString("servername", "");
        String userName = mainSharedPref.getString("username", "");
        String password = mainSharedPref.getString("password", "");
        String pvtKey = mainSharedPref.getString("encpassword", "");

        //Get pvt key from encrypted pvt key  
        if (!pvtKey.equalsIgnoreCase("")) {
            // Only a stored key is decrypted; an empty value stays empty, and
            // openHttpConnectionRootListing then leaves the pvtKey parameter out.
            pvtKey = Utility.getDecryptedPvtKey(mContext, pvtKey);
        }

        if (serverAddress.equalsIgnoreCase("")) {
            // With no cached server, a lookup runs first; on "SUCCESS" the code re-reads
            // "servername", relying on the lookup having stored it there.
            strResponse = HttpUtils.getServerAddress(userName, password, mContext, false);
            if (strResponse.equalsIgnoreCase("SUCCESS")) {
                serverAddress = mainSharedPref.getString("servername", "");
            } else {
                return mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
            }
        }

        InputStream is = null;
        try {
            // The list request goes to a fixed host; the account's server address travels only as
            // a form parameter.
            String deviceListURL = "https://app.idrive.com/idrivee/appjsp/IDEVSDedupDevices.jsp";
            is = openHttpConnectionRootListing(deviceListURL, userName, password, pvtKey, serverAddress);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int length;
            // Copies the body in 8192-byte chunks until read returns -1; for example a 20000-byte
            // body is read as 8192, 8192 and 3616 bytes, then -1 ends the loop.
            while ((length = is.read(buf)) >= 0) {
                baos.write(buf, 0, length);
            }

            //Read Byte Array output stream to String.  
            byte[] responseBytes = baos.toByteArray();
            strResponse = new String(responseBytes, "UTF-8");

            // An empty body is reported as no response and skips parsing entirely.
            if (strResponse.equals("")) {
                return mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
            } else {
                AppLogger.log(mContext, "IDEVSDedupDevices:" + strResponse);
                String strDeviceListParsingResult = parseResponse_Devicelist_dedup(strResponse);
                if (strDeviceListParsingResult.equalsIgnoreCase("SUCCESS")) {
                    return strDeviceListParsingResult;
                } else if (strDeviceListParsingResult.contains("INVALID SERVER ADDRESS")) {
                    strResponse = HttpUtils.getServerAddress(userName, password, mContext, false);
                    if (strResponse.equalsIgnoreCase("SUCCESS")) {
                        //Recursive call  
                        return getDeviceList_DedupUsers();

                    } else {
                        return mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                    }
                } else {
                    return strDeviceListParsingResult;
                }
            }
        } catch (IOException ex) {
            // Messages are matched by substring in this order; String.valueOf turns a null message
            // into the text "null", so contains never receives null.
            String errorMsg = ex.getMessage();
            if (String.valueOf(errorMsg).contains("Connection refused")) {
                strResponse = "ACCOUNT IS UNDER MAINTENANCE";

            } else if (String.valueOf(errorMsg).contains(mContext.getResources().getString(R.string.server_error_no_network))) {
                strResponse = mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);

            } else if (String.valueOf(errorMsg).contains(mContext.getResources().getString(R.string.client_certificate_exception))) {
                // Matches the message that the connection helper throws when building the
                // certificate socket factory fails, so the caller gets that same text back.
                strResponse = mContext.getResources().getString(R.string.client_certificate_exception);
            } else {
                strResponse = mContext.getResources().getString(R.string.server_error_connection_msg);
            }

            return strResponse;
        } catch (Exception e) {
            // Any other failure, such as a JSONException escaping the parser path, yields the
            // generic exception text.
            return mContext.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            try {
                // When the connection failed, is is still null and the resulting exception is
                // swallowed by the empty catch.
                is.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Posts username, password, this device's identifier, type, model name and server address,
     * plus the private key when present. It returns the response stream, which the caller must
     * read and close.
     */
    private InputStream openHttpConnectionRootListing(String deviceListURL, String userName, String password, String pvtKey, String serverAddress) throws IOException {
        String deviceName = Build.MODEL;
        String deviceUniqueId = Utility.getDeviceID(mContext);
        try {
            // Every value is URL-encoded as UTF-8, so a space becomes "+" and "&" becomes "%26",
            // and no value can break the parameter boundaries.
            String OPEN_REQUEST_Parameters = "username=" + URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&identifier=" + URLEncoder.encode(deviceUniqueId, "UTF-8") + "&type=" + URLEncoder.encode("android", "UTF-8") + "&name=" + URLEncoder.encode(deviceName, "UTF-8") + "&serverAddress=" + URLEncoder.encode(serverAddress, "UTF-8");

            if (pvtKey != null && !pvtKey.equals("")) {
                OPEN_REQUEST_Parameters += "&pvtKey=" + URLEncoder.encode(pvtKey, "UTF-8");
            }
            // json=yes is always appended last; the parser that follows reads the body as JSON.
            OPEN_REQUEST_Parameters += "&json=yes";

            URL url = new URL(deviceListURL);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            try {
                // Each of the four checked exceptions from building the socket factory becomes an
                // IOException with the same certificate message.
                connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));

            } catch (NoSuchAlgorithmException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));

            } catch (KeyStoreException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));

            } catch (KeyManagementException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            }

            // Form POST without caching; setDoOutput must be set before getOutputStream, or the
            // body cannot be written.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, which loses nothing here because
            // URL-encoded text is pure ASCII.
            wr.writeBytes(OPEN_REQUEST_Parameters);
            wr.flush();
            wr.close();

            // HttpURLConnection throws an IOException here for error status codes, which the catch
            // below rethrows with its message.
            InputStream in = connection.getInputStream();
            String contentEncoding = connection.getContentEncoding();
            // The stream is unwrapped only when the server actually answered with gzip
            // Content-Encoding; otherwise the raw stream is returned.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
            return in;
        } catch (IOException e) {
            // Rethrows with the original message, or with a resource message when that is null, so
            // callers' substring checks always receive text; the original cause is not kept.
            String strError = e.getMessage();
            if (strError != null) {
                throw new IOException(strError);
            } else {
                throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
            }
        }
    }

    /**
     * Returns at once: a new thread posts the default folder names for the server-side device ID.
     * On a "SUCCESS" message, and only when createNewBucket is set, it then lists the current
     * device's root. Failures are swallowed and nothing is reported back.
     */
    private void createDefaultFoldders(final String deviceUniqueId) {
        Thread addFoldersThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each of these eight names becomes its own foldername parameter in the request
                // body.
                String[] foldersList = {"Calendar", "Contacts", "Photos", "Videos", "Call Logs", "Other Files", "SMS", "Music"};
                InputStream is = null;
                ByteArrayOutputStream baos = null;
                try {
                    is = OpenHttpConnectionForFoldersCreation(deviceUniqueId, foldersList);
                    // The helper catches its own errors and returns null, so a failed connection
                    // simply skips the reading.
                    if (is != null) {
                        baos = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        int length;
                        while ((length = is.read(buf)) >= 0) {
                            baos.write(buf, 0, length);
                        }

                        //Read Byte Array output stream to String.
                        byte[] responseBytes = baos.toByteArray();
                        String strResponse = new String(responseBytes, "UTF-8");

                        // The body must be a JSON object with a "message" key; otherwise a
                        // JSONException falls to the empty catch below.
                        JSONObject obj = new JSONObject(strResponse);
                        String strFoldersParsing_Result = obj.getString("message");
                        if (strFoldersParsing_Result.equalsIgnoreCase("SUCCESS")) {
                            if (createNewBucket) {
                                SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
                                // Read fresh here, because the parser commits the new
                                // "current_device" before starting this thread, so the listing
                                // path is the just-matched device, for example "/Pixel_abc".
                                String currentDevice = prefs.getString("current_device", "");
                                getDataFromServerForFiles(mContext, "/" + currentDevice, deviceUniqueId);
                                Log.e("strResponse", strFoldersParsing_Result);
                            }
                        }
                        Log.e("aftr enc validatn/config", strResponse);
                    }
                } catch (Exception ex) {
                } finally {
                    // Each stream is closed in its own try, so a failure closing one does not
                    // prevent closing the other.
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (baos != null) {
                            baos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        addFoldersThread.start();
    }

    /**
     * Builds the createFolderMultiple request against the stored server, rooted at "/". Unlike the
     * other helpers it never throws: any exception is printed and the method returns whatever
     * stream it had, often null.
     */
    private InputStream OpenHttpConnectionForFoldersCreation(String deviceUniqueId, String[] foldersList) {
        InputStream in = null;
        String basePath = "/";
        SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String serverName = prefs.getString("servername", "");
        String userName = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        // The private key is decrypted only when one is stored; an empty value leaves the pvtkey
        // parameter out below.
        String pvtKey = prefs.getString("encpassword", "");
        if (!pvtKey.equalsIgnoreCase("")) {
            pvtKey = Utility.getDecryptedPvtKey(mContext, pvtKey);
        }
        String apiUrl = "https://" + serverName + "/sc/evs/createFolderMultiple";
        try {
            String urlParameters = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&device_id=" + URLEncoder.encode(deviceUniqueId, "UTF-8") + "&p=" + URLEncoder.encode(basePath, "UTF-8") + "&json=yes";
            // Repeats the same key once per folder, for example
            // "&foldername=Calendar&foldername=Contacts"; "Call Logs" is encoded as "Call+Logs".
            for (int i = 0; i < foldersList.length; i++) {
                urlParameters += "&foldername=" + URLEncoder.encode(foldersList[i], "UTF-8");

            }
            if (pvtKey.length() > 0) {
                // This helper uses the lowercase name "pvtkey", as the browse request does, while
                // the root listing sends "pvtKey".
                urlParameters += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
            }

            URL url = new URL(apiUrl);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            try {
                conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (NoSuchAlgorithmException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyStoreException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyManagementException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            in = conn.getInputStream();
            String contentEncoding = conn.getContentEncoding();

            // If the GZIPInputStream constructor fails, in already holds the raw stream from
            // getInputStream, so that unwrapped stream is returned after the catch.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return in;
    }


    /**
     * Saves the full response JSON under "devicelist"; commit writes synchronously before the
     * parser continues.
     */
    private void storeDeviceListInPreferences(String strDevicelist) {
        editor.putString("devicelist", strDevicelist);
        editor.commit();
    }

    /**
     * Lists a folder on the account's own server and parses it with XMLParser, returning "SUCCESS"
     * or an error text. The parameter mContext shadows the field of the same name; the
     * folder-creation thread calls this with "/" plus the current device name.
     */
    private String getDataFromServerForFiles(Context mContext, String filePathForList, String deviceUniqueId) {
        String strResponse = "";
        InputStream is = null;

        SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String serverName = prefs.getString("servername", "");
        String userName = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String pvtKey = prefs.getString("encpassword", "");
        String isDedup = prefs.getString("dedup", "no");

        //Get pvt key from encrypted pvt key  
        if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
            pvtKey = Utility.getDecryptedPvtKey(mContext.getApplicationContext(), pvtKey);
        }

        // Same server lookup as the main request: on "SUCCESS" the name is re-read from
        // preferences, otherwise the method stops with no response.
        if (serverName.equalsIgnoreCase("")) {
            strResponse = HttpUtils.getServerAddress(userName, password, mContext, false);
            if (strResponse.equalsIgnoreCase("SUCCESS")) {
                serverName = prefs.getString("servername", "");
            } else {
                return mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
            }
        }

        String apiUrl = "https://" + serverName + "/sc/evs/browseFolder";
        try {
            is = openHttpConnectionEvsListing(mContext, apiUrl, userName, password, pvtKey, filePathForList, deviceUniqueId);
            if (is == null) {
                // Returns the no-response text without parsing when no stream came back.
                return mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
            } else {
                XMLParser objXMLParser = new XMLParser(8, mContext.getApplicationContext());
                // The parser consumes the stream and keeps its own outcome, which is read back
                // through getResponse just below.
                objXMLParser.parseDocument(is, mContext.getApplicationContext(), filePathForList, "file",
                        false, deviceUniqueId);

                String strResponse_Parsing = objXMLParser.getResponse();
                // "SUCCESS" maps to "SUCCESS"; "ERROR" and any other outcome both return the
                // parser's error message.
                if (strResponse_Parsing.equalsIgnoreCase("SUCCESS")) {
                    strResponse = "SUCCESS";
                } else if (strResponse_Parsing.equalsIgnoreCase("ERROR")) {
                    strResponse = objXMLParser.getErrorMessage();
                } else {
                    strResponse = objXMLParser.getErrorMessage();
                }
            }

        } catch (IOException ex) {
            // Unlike the main request, there is no certificate case here, so a certificate failure
            // ends up as the generic connection message.
            String strErrorMessage = ex.getMessage();
            if (String.valueOf(strErrorMessage).contains("Connection refused")) {
                strResponse = "ACCOUNT IS UNDER MAINTENANCE";
            } else if (String.valueOf(strErrorMessage).contains(mContext.getResources().getString(R.string.server_error_no_network))) {
                strResponse = mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            } else {
                strResponse = mContext.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            strResponse = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            try {
                // A null stream after a failed connection throws, and the empty catch swallows it.
                is.close();
            } catch (Exception e) {
            }
        }
        return strResponse;
    }


    /**
     * Builds a browseFolder request. For accounts whose "dedup" preference is "yes", p is the
     * device-relative path and device_id is added; otherwise p is the listing path ending in "/".
     * The devices flag is added for the root.
     */
    private InputStream openHttpConnectionEvsListing(Context mContext, String apiUrl, String userName, String password, String pvtKey, String filePathForList, String deviceUniqueId) throws IOException {
        if (filePathForList.equals("")) {
            // An empty path is treated as the root "/".
            filePathForList = "/";
        }

        SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String isDedup = prefs.getString("dedup", "no");
        HashMap<String, String> hashMapDevInfo = null;
        String devID = "", filePath = "";
        if (isDedup.equalsIgnoreCase("yes")) {
            // A known device ID is used directly with a path derived from the listing path;
            // otherwise both the ID and the path come from the map returned by
            // getDeviceUniqueIdforDedupUsers under "device_id" and "path".
            if (deviceUniqueId != null && !deviceUniqueId.equals("")) {
                devID = deviceUniqueId;
                filePath = Utility.getFilePathforDedupUsers(filePathForList);
            } else {
                hashMapDevInfo = Utility.getDeviceUniqueIdforDedupUsers(mContext, filePathForList);
                devID = hashMapDevInfo.get("device_id");
                filePath = hashMapDevInfo.get("path");
            }
        }
        // Runs after the dedup branch, so that path is derived from the unslashed value; for
        // example "/Photos" becomes "/Photos/", while "/" stays "/".
        if (!filePathForList.endsWith("/")) {
            filePathForList = filePathForList + "/";
        }

        try {
            String OPEN_REQUEST_Parameters = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8");

            if (isDedup.equalsIgnoreCase("yes")) {
                OPEN_REQUEST_Parameters += "&p=" + URLEncoder.encode(filePath, "UTF-8");
            } else {
                OPEN_REQUEST_Parameters += "&p=" + URLEncoder.encode(filePathForList, "UTF-8");
            }

            if (pvtKey != null && !pvtKey.equals("")) {
                OPEN_REQUEST_Parameters += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
            }
            // Checked after normalisation, so both "" and "/" add devices=yes; "/Pixel_abc" from
            // the folder-creation thread does not.
            if (filePathForList.equals("/")) {
                //Request param for 'ROOT / REQUEST'   
                OPEN_REQUEST_Parameters += "&devices=" + URLEncoder.encode("yes", "UTF-8");
            }

            if (isDedup.equalsIgnoreCase("yes")) {
                OPEN_REQUEST_Parameters += "&device_id=" + URLEncoder.encode(devID, "UTF-8");
            }
            URL url = new URL(apiUrl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            try {
                connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (NoSuchAlgorithmException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyStoreException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyManagementException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(OPEN_REQUEST_Parameters);
            wr.flush();
            wr.close();

            InputStream in = connection.getInputStream();
            String contentEncoding = connection.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
            return in;
        } catch (IOException e) {
            String strError = e.getMessage();
            if (strError != null) {
                throw new IOException(strError);
            } else {
                throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
            }
        }
    }

    /**
     * Runs only when the "syncEnabled" preference ends with "YES"; otherwise it returns "". On a
     * "SUCCESS" message it stores islinked "y", calls enterBackground and returns "SUCCESS";
     * otherwise it returns the server's desc. The parser runs it on its own thread and discards
     * the result.
     */
    private String LinkDevice() {
        String strResponse = "";
        InputStream inputStream = null;
        SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String userName = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String encPassword = prefs.getString("encpassword", "");
        String isSyncEnabled = prefs.getString("syncEnabled", "");

        String isDedup = prefs.getString("dedup", "no");
        String currentDevice = prefs.getString("current_device", "");

        // endsWith is case-sensitive, so "yes" in lowercase does not pass.
        if (isSyncEnabled.endsWith("YES")) {

            String deviceUniqueId = Utility.getDeviceID(mContext.getApplicationContext());

            String pvtKey = "";
            //Get pvt key from encrypted pvt key
            if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
                pvtKey = Utility.getDecryptedPvtKey(mContext.getApplicationContext(), encPassword);
            }

            ByteArrayOutputStream baos = null;
            try {
                String deviceLinkUrl = "https://app.idrive.com/idrivee/appjsp/idriveLink.jsp";
                inputStream = OpenHttpConnectionForLinkUnlink(deviceLinkUrl, userName, password, deviceUniqueId, isDedup, currentDevice);

                baos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int length;
                while ((length = inputStream.read(buf)) >= 0) {
                    baos.write(buf, 0, length);
                }
                //Read Byte Array output stream to String.
                byte[] responseBytes = baos.toByteArray();
                strResponse = new String(responseBytes, "UTF-8");

                // trim makes a whitespace-only body count as empty.
                if (strResponse.trim().equals("")) {
                    return mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                }
                JSONObject jObject = new JSONObject(strResponse);
                String strDeviceMessage = jObject.getString("message");
                if (strDeviceMessage.equalsIgnoreCase("SUCCESS")) {
                    // A local editor on the context's preferences; it shadows the field editor.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("islinked", "y");
                    editor.commit();
                    IDriveApplication.enterBackground();
                    return "SUCCESS";
                } else {
                    return jObject.getString("desc");
                }
            } catch (IOException ex) {
                String errorMessage = ex.getMessage();
                // Only two outcomes here: the maintenance text for a refused connection, and the
                // generic connection message for every other IO failure.
                if (String.valueOf(errorMessage).contains("Connection refused")) {
                    strResponse = "ACCOUNT IS UNDER MAINTENANCE";
                } else {
                    strResponse = mContext.getResources().getString(R.string.server_error_connection_msg);
                }

            } catch (Exception e) {
                strResponse = mContext.getResources().getString(R.string.ERROR_EXCEPTION);

            } finally {
                try {
                    // Both streams are closed in one try; when the connection failed, inputStream
                    // is null and the exception ends the block in the empty catch.
                    inputStream.close();
                    baos.close();
                } catch (Exception e) {
                }
            }
        }
        return strResponse;
    }

    /**
     * Posts username, password, this device's ID, fixed device_type and app_type values, and a
     * device name. For dedup accounts the name is taken from current_device; otherwise it is the
     * hardware model.
     */
    private InputStream OpenHttpConnectionForLinkUnlink(String deviceLinkUrl, String userName, String password, String deviceUniqueId, String isDedup, String currentDevice) throws IOException {
        try {
            String OPEN_REQUEST_Parameters = "username=" + URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&device_id=" + URLEncoder.encode(deviceUniqueId, "UTF-8") + "&device_type=" + URLEncoder.encode("5", "UTF-8") + "&app_type=" + URLEncoder.encode("I", "UTF-8");

            if (isDedup.equalsIgnoreCase("yes")) {
                // Strips the text after the last underscore: "My_Phone_abc" gives "My_Phone",
                // "Pixel_abc" gives "Pixel", and a name with no "_" gives "".
                currentDevice = currentDevice.contains("_") ? currentDevice.substring(0, currentDevice.lastIndexOf("_")) : "";
                OPEN_REQUEST_Parameters += "&device_name=" + URLEncoder.encode(currentDevice, "UTF-8");
            } else {
                OPEN_REQUEST_Parameters += "&device_name=" + URLEncoder.encode(Build.MODEL, "UTF-8");
            }

            URL url = new URL(deviceLinkUrl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            try {
                connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));

            } catch (KeyStoreException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));

            } catch (KeyManagementException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));

            } catch (CertificateException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            }

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(OPEN_REQUEST_Parameters);
            wr.flush();
            wr.close();

            InputStream in = connection.getInputStream();
            String contentEncoding = connection.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

            return in;
        } catch (IOException e) {
            String strError = e.getMessage();
            if (strError != null) {
                throw new IOException(strError);
            } else {
                throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
            }
        }
    }

    /**
     * Returns "SUCCESS", a server desc, or "" when no branch sets a result. "SUCCESS" is assigned
     * before the device entries are read, so a JSONException raised while processing them still
     * returns "SUCCESS" after the stack trace.
     */
    private String parseResponse_Devicelist_dedup(String strResponse) {
        String strDeviceListParsing_Result = "";
        try {
            JSONObject jObject = new JSONObject(strResponse);
            ArrayList<Hashtable<String, String>> arrayDeviceList = new ArrayList<Hashtable<String, String>>();
            // This device's ID, compared below with each entry's uniqueId to find the current
            // device.
            String strCurrentDeviceID = Utility.getDeviceID(mContext);
            if (jObject.has("dedupDevices")) {
                JSONObject jObjectDedupDevices = jObject.getJSONObject("dedupDevices");
                String strDevicelist_Deedup_Message = jObjectDedupDevices.getString("message");
                if (strDevicelist_Deedup_Message.equalsIgnoreCase("SUCCESS")) {
                    strDeviceListParsing_Result = "SUCCESS";
                    if (jObjectDedupDevices.has("contents")) {
                        // The raw response is stored only when the dedupDevices object has a
                        // "contents" key; without it nothing is stored, published or linked.
                        storeDeviceListInPreferences(jObject.toString());
                        JSONArray jArray = jObjectDedupDevices.getJSONArray("contents");
                        // Runs before the loop that updates "current_device" and
                        // "device_id_byserver", so the clearing targets the previously stored
                        // device.
                        if (jArray.length() > 0 && createNewBucket) {
                            //Clear the local data of the current device
                            SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
                            String device_id_byserver = prefs.getString("device_id_byserver", "");
                            String currentDeviceName = prefs.getString("current_device", "");
                            OfflineUtility objOfflineUtility = new OfflineUtility();
                            objOfflineUtility.removeFolderFromOfflineDownload(mContext, currentDeviceName, "/", "0");
                            Utility.deleteMd5Table_folderpath(mContext, "/" + currentDeviceName);
                            Utility.deleteFileDataForDelete(mContext, "/", currentDeviceName, "0");
                            Utility.deleteCacheDataForDelete(mContext, "/", currentDeviceName);
                            Utility.deleteFileDataForFav("/", currentDeviceName, mContext, "0");

                            // sqlEscapeString quotes the value and doubles single quotes; the
                            // appended % stays a LIKE wildcard, so every reference folder starting
                            // with "/Name" matches.
                            String selectionClause = "referencefolder LIKE " + DatabaseUtils.sqlEscapeString("/" + currentDeviceName + "%");
                            mContext.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE, selectionClause, null);
                            // The upload and selective-upload tables are emptied entirely, since
                            // no selection is given.
                            mContext.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null, null);
                            mContext.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, null, null);

                            // Removes timeline rows whose parent path starts with "/" and that
                            // belong to the previous server device ID.
                            String selectionClause2 = "fileparentpath LIKE " + DatabaseUtils.sqlEscapeString("/" + "%") + " AND device_id_byserver=" + DatabaseUtils.sqlEscapeString(device_id_byserver);
                            mContext.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE, selectionClause2, null);

                            UtilityWorkManager.deleteFileFromUploadedImagesTable(mContext,"/");
                            Utility.deleteFileFromCache(mContext, "/" + currentDeviceName, currentDeviceName);

                            //this when we are in quote full limit, so when trying to delete. need to change to false
                            if (prefs.getString("isquotafull", "true").equalsIgnoreCase("true")) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("isquotafull", "false");
                                editor.apply();
                            }
                        }
                        //PUT DEVICE LIST IN ARRAYLIST WITH HASHTABLE
                        for (int nIndex = 0; jArray != null && nIndex < jArray.length(); nIndex++) {
                            Hashtable<String, String> hasTableDevicelist = new Hashtable<String, String>();
                            JSONObject jsnDeviceObject = jArray.getJSONObject(nIndex);

                            ContentValues objValues = new ContentValues();
                            String deviceNickName = jsnDeviceObject.getString("nick_name");

                            // Entries whose nick_name is the text "null" are skipped entirely.
                            // This includes a JSON null, which Android's getString returns as
                            // "null". A skipped entry is not listed, not inserted and not matched
                            // as the current device.
                            if (!deviceNickName.equalsIgnoreCase("null")) {
                                String strOs = jsnDeviceObject.getString("os");
                                String strUniqueID = jsnDeviceObject.getString("uniqueId");
                                String strDeviceIDByServer = jsnDeviceObject.getString("device_id");
                                String strServer_Root = jsnDeviceObject.getString("server_root");
                                String strBucketCreationTime = jsnDeviceObject.getString("bucket_ctime");
                                String strReferencingFolder = "";

                                // For example nick_name "Pixel" and uniqueId "abc" give
                                // "/Pixel_abc/", the same name-underscore-ID form stored as
                                // "current_device".
                                strReferencingFolder = "/" + deviceNickName + "_" + strUniqueID + "/";

                                String strBackupTime = "", strFBStatus = "";

                                // BackupTime is read for both INSTAGRAM and FACEBOOK entries, but
                                // only FACEBOOK entries put it into the table further down.
                                if (strOs.equalsIgnoreCase("INSTAGRAM")) {
                                    if (jsnDeviceObject.has("BackupTime")) {
                                        strBackupTime = jsnDeviceObject.getString("BackupTime");
                                    }
                                }

                                if (strOs.equalsIgnoreCase("FACEBOOK")) {
                                    if (jsnDeviceObject.has("BackupTime")) {
                                        strBackupTime = jsnDeviceObject.getString("BackupTime");
                                    }
                                }

                                if (strOs.equalsIgnoreCase("FACEBOOK")) {
                                    if (jsnDeviceObject.has("FBStatus")) {
                                        strFBStatus = jsnDeviceObject.getString("FBStatus");
                                    }
                                }

                                // The commit happens before createDefaultFoldders starts its
                                // thread, so that thread reads the new "current_device"; each
                                // matching entry starts its own folder-creation thread.
                                if (strUniqueID.equals(strCurrentDeviceID)) {
                                    editor.putString("device_id_byserver", strDeviceIDByServer);
                                    editor.putString("current_device", deviceNickName + "_" + strUniqueID);
                                    editor.putString("nick_name_of_current_device", deviceNickName);
                                    editor.commit();
                                    createDefaultFoldders(strDeviceIDByServer);
                                }

                                // Name and Nickname both hold the nickname.
                                hasTableDevicelist.put("Name",  deviceNickName);
                                hasTableDevicelist.put("Type", strOs);
                                hasTableDevicelist.put("Nickname", deviceNickName);
                                hasTableDevicelist.put("ReferencingFolder", strReferencingFolder);
                                hasTableDevicelist.put("Identifier", strUniqueID);
                                hasTableDevicelist.put("DeviceUniqueId", strDeviceIDByServer);
                                hasTableDevicelist.put("ServerRootId", strServer_Root);
                                hasTableDevicelist.put("BucketCreationTime", strBucketCreationTime);

                                if (strOs.equalsIgnoreCase("FACEBOOK")) {
                                    hasTableDevicelist.put("BackupTime", strBackupTime);
                                    hasTableDevicelist.put("FBStatus", strFBStatus);
                                }

                                arrayDeviceList.add(hasTableDevicelist);
                                // Each listed device becomes one row at reference folder "/",
                                // marked with isdevice "1". Fields with no value in this response
                                // are filled with "0" or "-".
                                if (isFromListing) {
                                    //DEVICELIST DATA-INSERT MY DEVICE LISTS INTO DATABASE
                                    objValues.put("filename", deviceNickName + "_" + strUniqueID);
                                    objValues.put("filetype", "0");
                                    objValues.put("contentlength", "-");
                                    objValues.put("referencefolder", "/");
                                    objValues.put("version", "0");
                                    objValues.put("lastmodifieddate", "0");
                                    objValues.put("insertiondate", "0");
                                    objValues.put("isshortcut", "0");
                                    objValues.put("hasthumbnail", "N");
                                    objValues.put("isdevice", "1");

                                    if (strUniqueID.equals(strCurrentDeviceID)) {
                                        objValues.put("iscurrentdevice", "1");
                                    } else {
                                        objValues.put("iscurrentdevice", "0");
                                    }

                                    objValues.put("devicetype", strOs);
                                    objValues.put("devicename", deviceNickName);
                                    objValues.put("devicereferencepath", strReferencingFolder);
                                    objValues.put("savedate", "0");
                                    objValues.put("capturedate", "0");
                                    objValues.put("device_identifier", strUniqueID);
                                    objValues.put("device_id_byserver", strDeviceIDByServer);

                                    mContext.getContentResolver().insert(MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE, objValues);
                                }
                            }
                        }
                        // Published even when every entry was skipped, which leaves an empty list.
                        DeviceList.setDeviceList(arrayDeviceList);

                        //Store logout data as false  
                        Utility.setLogout(false);

                        //Run link in a separate thread
                        Thread thLink = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LinkDevice();
                            }
                        });

                        thLink.start();
                    }
                } else if (strDevicelist_Deedup_Message.equalsIgnoreCase("ERROR")) {
                    // A server "ERROR" returns its desc. Any other message leaves the result "",
                    // and the contents are not processed.
                    strDeviceListParsing_Result = jObjectDedupDevices.getString("desc");
                }
            } else {
                if (jObject.has("res")) {
                    // Without a dedupDevices object, only a "res" of "FAIL" sets a result, namely
                    // its desc.
                    if (jObject.getString("res").equalsIgnoreCase("FAIL")) {
                        strDeviceListParsing_Result = jObject.getString("desc");
                    }
                }
            }

            // Recorded whichever branch ran above, provided no JSONException stopped the method
            // first; "true" in any letter case stores true, and any other value stores false.
            if (jObject.has("isEmpty")) {
                SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                if (jObject.getString("isEmpty").equalsIgnoreCase("true")) {
                    editor.putBoolean("isaccountempty", true);
                } else {
                    editor.putBoolean("isaccountempty", false);
                }
                editor.apply();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strDeviceListParsing_Result;
    }
}
