/*
 * Lists the root folder of the user's account on a remote server as a background task, and hands
 * the outcome to a BrowseFolderListener. doInBackground checks connectivity and calls
 * browseFolder. browseFolder reads credentials from shared preferences and resolves the server
 * name if needed. callBrowseFolderEVS then POSTs a form-encoded request through
 * openEvsListingStream, parses the JSON reply and appends one Hashtable per entry to folderList.
 * onPostExecute passes the status string and that same list to the listener. On failure the list
 * is usually empty and the status is a localized error message or "Error".
 */
package app.browse;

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

import json.JsonResponse;
import json.JsonResponseArray;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtils;

public class BrowseFolderTask extends BackgroundTask<String, Void, String>{

    private Context context;
    private BrowseFolderListener listener;
    /**
     * Filled on the background thread and read by the listener in onPostExecute. Each entry has
     * the keys "name" and "folderCreationTime".
     */
    private ArrayList<Hashtable<String, String>> folderList;
    /**
     * Holds whatever doInBackground returned, the same string that onPostExecute receives.
     */
    private String lastResult = "";

    public BrowseFolderTask(Context context, BrowseFolderListener listener) {
        this.context = context;
        this.listener = listener;
        folderList = new ArrayList<>();
    }

    /**
     * Returns the status string from callBrowseFolderEVS for the root path "/". It returns
     * ERROR_NO_RESPONSE without sending a request when no server name is stored and the address
     * lookup does not report "SUCCESS".
     */
    private String browseFolder() {
        SharedPreferences prefs = AppPrefs.getPreferences();
        String strServerName = prefs.getString("servername", "");
        String strUserName = prefs.getString("username", "");
        String strPassword = prefs.getString("password", "");
        String encryptedPassword = prefs.getString("encpassword", "");
        // The key starts as the stored "encpassword" value and is replaced by
        // AppUtils.encryptPassword output only when non-empty. An empty key stays empty, so
        // openEvsListingStream omits the pvtkey parameter.
        String strPrivateKey = encryptedPassword;

        if (null != encryptedPassword && !encryptedPassword.equalsIgnoreCase("")) {
            strPrivateKey = AppUtils.encryptPassword(context.getApplicationContext(), encryptedPassword);
        }

        if (strServerName.equalsIgnoreCase("")) {
            String serverAddress = HttpUtils.getServerAddress2(strUserName, strPassword, context, false);
            if (serverAddress.equalsIgnoreCase("SUCCESS")) {
                // The server name is read from preferences again after the lookup, falling back to
                // the empty value read earlier.
                strServerName = prefs.getString("servername", strServerName);
            } else {
                return context.getResources().getString(R.string.ERROR_NO_RESPONSE);
            }
        }

        String strBaseURL = "https://" + strServerName + "/sc";
        String strBrowseFolderURL = strBaseURL + "/evs/browseFolder";

        String strResponse = callBrowseFolderEVS(strBrowseFolderURL, strUserName, strPassword, strPrivateKey, "/");

        return strResponse;
    }


    /**
     * To list directories and files in a path
     *
     * @param strURL             browseFolder URL
     * @param strUserName        username
     * @param strPassword        password
     * @param strEncryptedKeyVal private key
     * @param strListPath        path to list files
     */
    private String callBrowseFolderEVS(String strURL, String strUserName, String strPassword, String strEncryptedKeyVal, String strListPath) {
        // The result is the server's "message" value on success, "Error" on a non-success message,
        // or a localized resource string for an empty body or an exception.
        String strResponse = "";
        // Kept outside the try so the finally block can close whichever stream was opened, plain
        // or gzip-wrapped.
        InputStream bis = null;
        try {
            AppLogger.appendLog(context, "BrowseFolderTask callBrowseFolderEVS() called");
            bis = openEvsListingStream(strURL,
                    strUserName,
                    strPassword,
                    strEncryptedKeyVal,
                    strListPath);
            String content;
            // The whole body is buffered before decoding, so a multi-byte UTF-8 character split
            // across two 8192-byte reads still decodes correctly.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read = 0;

            while((read = bis.read(buffer)) >= 0) {
                baos.write(buffer, 0, read);
            }
            byte[] data = baos.toByteArray();
            content = new String(data, "UTF-8");
            // A blank or whitespace-only body yields ERROR_NO_RESPONSE and adds nothing to
            // folderList.
            if(content.trim().equals("")) {
                strResponse = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                return strResponse;
            }
            JsonResponse jsonResponse = new JsonResponse(content);
            String strStatus = jsonResponse.getString("message");
            strResponse = strStatus;

            AppLogger.appendLog(context, "BrowseFolderTask callBrowseFolderEVS() strResponse :: " + strStatus);
            // The comparison ignores case, so "SUCCESS" and "success" both count as success; the
            // returned status keeps the server's own spelling.
            if (strStatus.equalsIgnoreCase("Success")) {

                // all files and folders are sent as an array; loop them
                if (jsonResponse.has("contents")) {

                    JsonResponseArray fileContents = jsonResponse.getArray("contents");
                    for (int j = 0; j < fileContents.length(); j++) {
                        Hashtable<String, String> folderDetails = new Hashtable<>();
                        JsonResponse fileContent = fileContents.getObject(j);

                        // Hashtable rejects null values; a null here would land in the generic
                        // Exception branch. Entries added before that point stay in folderList and
                        // still reach the listener.
                        String strFileName = fileContent.getString("name");
                        String strLastModifiedTime = fileContent.getString("lmd");

                        folderDetails.put("name", strFileName);
                        folderDetails.put("folderCreationTime", strLastModifiedTime);

                        folderList.add(folderDetails);
                    }
                }
            } else {
                // Any non-success message collapses to "Error"; the full body is logged and
                // reported only while a network connection exists.
                strResponse = "Error";
                AppLogger.appendLog(context, "BrowseFolderTask callBrowseFolderEVS() strStatus :: " + content);
                if(AppUtils.isNetworkConnected(context)){
                    AppUtils.reportError(context,strURL,"Error : " + content,"true");
                }
            }
        } catch (IOException e) {
            // The message decides the result. Text containing "Connection refused" gives the
            // maintenance string, and text containing the no-network resource gives
            // NO_INTERNET_CONNECTION. Anything else, including the client certificate message from
            // openEvsListingStream, gives server_error_connection_msg.
            String ioMessage = e.getMessage();
            if (ioMessage != null && ioMessage.contains("Connection refused"))
                strResponse = "ACCOUNT IS UNDER MAINTENANCE";
            else if (ioMessage != null && ioMessage.contains(context.getResources().getString(R.string.server_error_no_network)))
                strResponse = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            else {
                strResponse = context.getResources().getString(R.string.server_error_connection_msg);
            }
            AppLogger.appendLog(context,"Exception in BrowseFolderTask 2 callBrowseFolderEVS() --->> " + AppUtils.stackTraceToString(e));
        } catch (Exception e) {
            // Any non-IO exception raised while reading or parsing becomes ERROR_EXCEPTION.
            strResponse = context.getResources().getString(R.string.ERROR_EXCEPTION);
            AppLogger.appendLog(context,"Exception in BrowseFolderTask 1 callBrowseFolderEVS() --->> " + AppUtils.stackTraceToString(e));
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception ignored) {}
        }
        return strResponse;
    }
    /**
     * Sends the listing POST and returns the response body stream, unwrapped from gzip when the
     * server says so. The caller must close it. Every failure surfaces as an IOException whose
     * message callBrowseFolderEVS inspects.
     */
    private InputStream openEvsListingStream(String strURL, String strUserName, String strPassword, String strEncKey, String strPathToList) throws IOException {
        try {
            // Each value is form-encoded; for example, user "a b" and path "/" produce
            // "uid=a+b&pwd=...&p=%2F&json=yes".
            String strParams = "uid="    + URLEncoder.encode(strUserName,"UTF-8") +
                    "&pwd="  + URLEncoder.encode(strPassword,"UTF-8") +
                    "&p="    + URLEncoder.encode(strPathToList,"UTF-8") +
                    "&json=yes";

            if ((strEncKey != null)&&(!strEncKey.equals(""))) {
                strParams = strParams + "&pvtkey=" + URLEncoder.encode(strEncKey,"UTF-8");
            }


            URL url = new URL(strURL);
            HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
            try {
                con.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch(CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                // Certificate and key-store failures are turned into an IOException so the
                // caller's IO branch handles them. It then ends up in the generic connection-error
                // result.
                throw new IOException(context.getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            }
            con.setRequestMethod("POST");

            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // Asks for a compressed body; the stream is unwrapped only if the Content-Encoding
            // header says gzip.
            con.setRequestProperty("Accept-Encoding","gzip");
            con.setRequestProperty("User-Agent", "BackupClient-Android(" + AppUtils.getVersionName(context) + ")");

            con.setUseCaches(false);

            con.setDoInput(true);
            con.setDoOutput(true);

            // The body must be written and the stream closed before the response is requested,
            // since getResponseCode sends the request.
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(strParams);
            wr.flush();
            wr.close();

            con.getResponseCode();

            InputStream is;

            is = con.getInputStream();

            String contentEncoding = con.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
                is = new GZIPInputStream(is);

            return is;
        } catch (IOException e) {
            AppLogger.appendLog(context,"Exception in BrowseFolderTask openHttpConnectionEvsListing() --->> " + AppUtils.stackTraceToString(e));
            // The message is normalized before rethrowing. A no-network message becomes exactly
            // the resource string that callBrowseFolderEVS checks for, and a null message becomes
            // the generic connection message.
            String ioMessage = e.getMessage();
            if (ioMessage != null && ioMessage.contains(context.getResources().getString(R.string.server_error_no_network)))
                throw new IOException(context.getResources().getString(R.string.server_error_no_network));
            else if (ioMessage != null)
                throw new IOException(ioMessage);
            else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // Without a network no preferences are read and no request is made, so the listener gets
        // NO_INTERNET_CONNECTION with an empty list.
        lastResult = AppUtils.isNetworkConnected(context) ? browseFolder() : context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
        return lastResult;
    }

    @Override
    protected void onPostExecute(String result) {
        if(null != listener) {
            listener.onBrowseResult(result, folderList);
        }
        super.onPostExecute(result);
    }
}
