/*
 * Uploads one local file to a server over HTTPS as a Runnable, then records the outcome in the
 * upload database and the notifications. run marks the file as status 2 and starts a background
 * HandlerThread whose looper backs progressHandler. It then calls startUploadProcess, which goes
 * through performUpload (stored file details), uploadFile (file checks) and makeHttpPostRequest
 * (headers plus streamed bytes), where readResponse reduces the reply to one string.
 * completeUploadProcess branches on that string to send status alerts, refresh notifications, post
 * messages to the service handler, or wipe account data. The cancelled flag is polled per chunk,
 * and connection, result and uploadRequest are exposed through getters.
 */
package app.upload3;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.upload2.FilesUploadService;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.UploadColumns;
import upload2.UploadItem;

public class FileUploadHandler implements Runnable {
    /**
     * Colon-separated date-time pattern; the static block below fixes its time zone to UTC when
     * the class loads.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    private FilesUploadService service;
    private BackupNotifier notifier = null;
    private String logTag = "FileUploadHandler";
    private Context context;
    /**
     * Polled after every successful read in makeHttpPostRequest; when true, the output stream is
     * closed and the result becomes "uploading cancelled" instead of the server reply.
     */
    private boolean cancelled = false;
    /**
     * Besides labelling notifications, this is the uploadfilemime value used to filter upload info
     * rows; values 1 and 2 also trigger the dashboard progress broadcast.
     */
    private int uploadCategory;
    /**
     * Map returned by AppUtils.getHeaderMap in performUpload; null before that call, and reset to
     * null by releaseThread.
     */
    private HashMap<String, String> fileDetails = null;
    private String filePath = "";
    private String fileKey = "";
    private String uploadPath = "";
    private String fileName = "";
    private String fileMd5 = "";
    private long startTime = 0;
    private String fileDate = "0";
    /**
     * Holds "latitude x longitude". The default "x" splits into an empty array, so
     * buildLocationJson skips geocoding and returns all-empty fields.
     */
    private String fileLocation = "x";
    /**
     * Application preferences that hold credentials, servername, dedup and device id; read on the
     * upload thread during the request and outcome handling.
     */
    private volatile SharedPreferences prefs = null;
    private SharedPreferences sharedPrefs = null;
    private SharedPreferences.Editor prefsEditor = null;
    private ResponseParser sessionHelper = null;
    private Looper looper;
    private ProgressHandler progressHandler;
    /**
     * True only when the stored flag equals "yes" in any case; a missing key falls back to "no",
     * giving false.
     */
    private boolean newApproach;
    /**
     * Highest percentage broadcast so far; broadcastProgress drops any value that is not strictly
     * above it, so listeners only ever see rising values.
     */
    private int lastProgress = 0;
	/**
	 * Assigned in makeHttpPostRequest and returned by getConnection; stays null until the first
	 * request is opened.
	 */
	private HttpsURLConnection connection = null;
	/**
	 * Final reply string of the last attempt, stored by startUploadProcess and read through
	 * getResult.
	 */
	private String result = null;

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Captures the file identity and resolves the notifier, both preference stores, an editor and
     * a ResponseParser up front; no network or database work happens until run.
     */
    public FileUploadHandler(String filePath, String fileKey, FilesUploadService service, Context context,
                             int uploadCategory) {
        this.filePath = filePath;
        this.fileKey = fileKey;
        this.service = service;
        this.context = context;
        this.uploadCategory = uploadCategory;
        notifier = BackupNotifier.getInstance();
        prefs = AppPrefs.getPreferences();
        sharedPrefs = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
        prefsEditor = sharedPrefs.edit();
        sessionHelper = new ResponseParser(11, context);
        newApproach = prefs.getString("new_backup_approach_android", "no").equalsIgnoreCase("yes") ? true
                : false;
    }


    // **************************** New Upload Process STARTS****************//
    private void startUploadProcess() {
        // Stays null if performUpload throws, and completeUploadProcess routes a null result to
        // the failure case.
        String returnString = null;

        // published 0 as we are starting with this file
        if (uploadCategory == 1 || uploadCategory == 2) {
            // Sent before any byte is read, so the dashboard hears about the file at 0 percent.
            broadcastUploadProgress(context, uploadCategory);
        }
        
        try {

            returnString = performUpload(filePath);
        } catch (Exception e) {
            AppLogger.appendLog(context, "In startUploadProcess() Exception " + e.getMessage());
            e.getStackTrace();
        }
        // lastIndexOf returns -1 for a path without "/", so substring(0) logs the whole path in
        // that case.
        AppLogger.appendLog(context, "Upload Result for " + (returnString != null ? filePath.substring(filePath.lastIndexOf("/") + 1) + ":" + returnString
                : filePath.substring(filePath.lastIndexOf("/") + 1) + ":is null"));
        // Stored before outcome handling. In the INVALID SERVER ADDRESS branch,
        // completeUploadProcess calls back into this method, and the retry overwrites result.
        setResult(returnString);
        completeUploadProcess(returnString);
    }

    // updates the status of the category's entries in the upload category table
    private void resetUploadStatus(int uploadCategory) {
        // Only rows of this category that are flagged as the current upload (value 1) are matched.
        String where = UploadColumns.CATEGORY + " = ? AND " + UploadColumns.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] args = {String.valueOf(uploadCategory), String.valueOf(1)};

        ContentValues cv = new ContentValues();
        // Status 3 is written to the category table, not to the per-file upload info rows.
        cv.put(UploadColumns.STATUS, 3);
        context.getContentResolver().update(MyIDriveOnlineProvider.uploadCategoryTableUri, cv, where, args);
    }

    // marks the category's waiting uploads as cancelled
    private void cancelPendingUploads(int uploadCategory) {
        ContentValues cv = new ContentValues();
        // Only rows of this category still waiting (status 0) are moved to status 6; rows in
        // progress or finished keep their status.
        cv.put("uploadstatus", String.valueOf(6));

        String[] selArgs = {String.valueOf(uploadCategory), String.valueOf(0)};
        int updateCount = context.getContentResolver().update(MyIDriveOnlineProvider.uploadInfoUri, cv,
                "uploadfilemime = ? AND uploadstatus = ?", selArgs);

        // The count is the number of rows the provider updated; zero means nothing was waiting.
        Log.e(logTag, "updated count to cancell:" + updateCount);
    }

    /**
     * Gathers server and account settings, checks the file locally, and returns either the request
     * result or a fixed failure string that completeUploadProcess recognises.
     */
    private String uploadFile(String uploadPath, String filePath, String fileSize, String fileName, String username,
                              String password, String encPassword, String fileOrientation, String md5,
                              String fileDate, String fileMimeType, String fileLocation) {
        String returnString;
        // This local preferences object hides the field of the same name within this method.
        SharedPreferences prefs = AppPrefs.getPreferences();
        String serverName = prefs.getString("servername", "");
        prefs.getString("dedup", "no");
        prefs.getString("current_device", "");
        prefs.getString("device_id_byserver", "");
        SharedPreferences sharedPrefs = service.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
        // Read from the service's own preference file; it becomes the isPeopleEnabled header as
        // "1" or "0".
        boolean isPeopleEnabled = sharedPrefs.getBoolean("people", false);
        
        final String apiEndPoint = "/evs/v1/postFile";
        // The host is whatever servername holds; the path is fixed.
        final String url = "https://" + serverName + apiEndPoint;

        // Forwarded unchanged as the file_lmd header.
        String lastmodified = AppUtils.getLastModifiedString(filePath);
        AppUtils.getMimeType(fileName);

        File fileObj = new File(filePath);

        try {

            // Missing files, directories and unreadable files never reach the network. Their
            // string is routed to failure in completeUploadProcess.
            if (fileObj.exists() && fileObj.canRead() && fileObj.isFile()) {
                // Content length comes from the file on disk, not from the stored size; it is
                // passed as a string and parsed back to a long to compute progress.
                returnString = makeHttpPostRequest(url, fileObj, fileName, fileObj.length() + "", //$NON-NLS-1$
                        md5, fileDate, fileOrientation, uploadPath, username, password, encPassword, lastmodified,
                        fileSize, fileMimeType, fileLocation, isPeopleEnabled);
            } else {
                try {
                    AppLogger.appendLog(context, "In upload(): Unable to read file:" + fileObj.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Exact string matched by completeUploadProcess, so a missing, unreadable or
                // directory path ends as status 5.
                returnString = "unable to read file";
            }
        } catch (Exception e) {
			AppLogger.appendLog(context, "In upload():Exception is---" + fileName + ":size" + fileSize + "::"
                    + e.getMessage());
            e.printStackTrace();
            // Matched case-insensitively in completeUploadProcess as a failure.
            returnString = "Exception occured while processing upload";
		}

        return returnString;
    }

    /**
     * Returns true when any row of this category is in status 7, 0, 2 or 4. The handlers use this
     * to choose between a completed notification and a progress update. A failed query yields
     * false.
     */
    private boolean hasPendingUploads(int uploadCategory) {
        boolean isfileAvailable = false;
        Cursor cursor = null;
        try {
            String selection;

            // For category 1 this builds "uploadfilemime='1' AND uploadstatus IN(?,?,?,?)"; the
            // category is quoted inline, and only the statuses are bound.
            selection = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(uploadCategory))
                    + " AND uploadstatus IN(?,?,?,?)";

            String[] selectionArgs = {String.valueOf(7), String.valueOf(0), String.valueOf(2), String.valueOf(4)};

            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri, null, selection,
                    selectionArgs, null);

            if (cursor != null && cursor.getCount() > 0) {
                isfileAvailable = true;
            }
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isfileAvailable;
    }


    /**
     * Only the first branch that matches the reply runs, so the order matters. For example, a
     * reply of "success" in any case is handled before any substring checks.
     */
    private void completeUploadProcess(String returnString) {

        /**
         * Marks the file upload status according to the result returned by the
         * file upload api.
         **/
        String dedup = prefs.getString("dedup", "no");

        // Without reachable internet, every reply, even a success, is recorded as status 4 through
        // markNoInternet.
        if (AppUtils.isInternetReachable(context)) {
            if (returnString != null && returnString.equalsIgnoreCase("success")) {
                handleSuccess();
            }

            else if (returnString == null
                    || returnString.equals("file details not found in DB") || returnString.equals("unable to read file")
                    || returnString.equalsIgnoreCase("exception occured while processing upload")
                    || returnString.equals("exception occured while uploading")
                    || returnString.equals("input stream is not available")) {
                handleFailureCase();

            } else if (returnString != null && returnString.equals("uploading cancelled")) {
                handleCancelledCase();
            } else if (returnString != null && returnString.toUpperCase().contains("INVALID SERVER ADDRESS")) {
                // The server address is fetched again, and the same file is uploaded again on this
                // thread; the retried reply passes through this method once more.
                reauthenticate();
                AppLogger.appendLog(context, "In completeUploadProcess(): getServerThreadCall() called");
                startUploadProcess();
            } else if (returnString != null && (returnString.equalsIgnoreCase("invalid username or password")
                    || returnString.equalsIgnoreCase("INVALID PASSWORD"))) {
                // Credential errors post a localized message under key "result" to the service's
                // handler and then delete all stored app data.
                Message message = Message.obtain();
                Bundle data = new Bundle();
                data.putString("result", context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                message.setData(data);
                service.messageHandler.sendMessage(message);

                AppUtils.deleteAllData(context);
            } else if (returnString != null && returnString.toUpperCase().contains("ACCOUNT NOT YET CONFIGURED")) {
                Message message = Message.obtain();
                Bundle data = new Bundle();
                data.putString("result", context.getResources().getString(R.string.accountnotyetconfigured));
                message.setData(data);
                service.messageHandler.sendMessage(message);

                AppUtils.deleteAllData(context);
            } else if (returnString != null
                    && returnString.contains("you are trying to access a canceled account")) {
                Message message = Message.obtain();
                Bundle data = new Bundle();
                data.putString("result", context.getResources().getString(R.string.try_to_access_cancelled_account));
                message.setData(data);
                service.messageHandler.sendMessage(message);

                AppUtils.deleteAllData(context);
            }

            else if (returnString != null && returnString.toUpperCase().contains("ACCOUNT IS BLOCKED")) {
                Message message = Message.obtain();
                Bundle data = new Bundle();
                data.putString("result", context.getResources().getString(R.string.account_blocked));
                message.setData(data);
                service.messageHandler.sendMessage(message);

                AppUtils.deleteAllData(context);
            }

            else if (returnString != null && returnString.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Message message = Message.obtain();
                Bundle data = new Bundle();
                data.putString("result", context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                message.setData(data);
                service.messageHandler.sendMessage(message);

                AppUtils.deleteAllData(context);
            }

            else if (returnString != null && returnString.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                Message message = Message.obtain();
                Bundle data = new Bundle();
                data.putString("result", context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                message.setData(data);
                service.messageHandler.sendMessage(message);
            } else if (returnString != null && returnString.contains("Your account is temporarily unavailable")) {
                Message message = Message.obtain();
                Bundle data = new Bundle();
                data.putString("result", context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                message.setData(data);
                service.messageHandler.sendMessage(message);

                AppUtils.deleteAllData(context);
            } else if (returnString != null
                    && returnString.equalsIgnoreCase(context.getResources().getString(R.string.server_error_connection_msg))) {
                Message message = Message.obtain();
                Bundle data = new Bundle();
                data.putString("result", context.getResources().getString(R.string.server_error_connection_msg));
                message.setData(data);
                service.messageHandler.sendMessage(message);
            }

            else if (returnString != null && returnString.contains("File could not be transferred. Used quota reached the limit")) {
                // The isquotafull flag is set to "true" before the paused notification, and the
                // file is then marked failed.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("isquotafull", "true");
                editor.apply();

                // show notification when quota full occurs
                notifier.clearNotifications(context);
                notifier.showPausedNotification(context,
                        context.getResources().getString(R.string.QUOTA_FULL_PAUSED));

                handleFailureCase();
            } else if (returnString != null && returnString.contains("Your files could not be uploaded. Try again later")) {
                // do nothing
            } else if (returnString != null && returnString.contains("FILE ALREADY EXISTS")) {
                // The server already holds the file, so it is recorded like a successful upload
                // (status 7).
                handleSuccess();
            } else if (returnString != null && returnString.contains("INCOMPLETE UPLOAD")) {
                // treat this as failure
                handleFailureCase();
            } else if (returnString != null && returnString.contains("INVALID DEVICE ID")
                    && dedup.equalsIgnoreCase("yes")) {// INVALID DEVICE ID and
                                                       // dedup was yes
                SharedPreferences.Editor editor = prefs.edit();
                // Stored as the string "true", in the same style as isquotafull.
                editor.putString("devicefolderdeldedup", "true");
                editor.apply();

                // The delete has a null selection, so every row of the category table is removed,
                // not only this category's.
                clearCancelledCategory();
                // mark all the pending upload as cancelled before clearing them
                // from db
                resetUploadStatus(uploadCategory);
                cancelPendingUploads(uploadCategory);

                // there might be an active upload so stop
                service.stopUpload(uploadCategory);

                // Waiting rows were just moved to status 6, so hasPendingUploads now sees only
                // rows in status 7, 2 or 4 when it picks the notification.
                handleCancelledCase(); // mark this upload as cancelled

                notifier.clearNotifications(context);
                notifier.showInfoNotification(context, context.getResources().getString(
                        R.string.DELETE_DEVICE_FOLDER_DEDUP_NOTIFICATION));

            } else {
                // do nothing
            }
        } else {
            // Status 4 is recorded for this file only; other waiting rows are left unchanged.
            markNoInternet();
            AppLogger.appendLog(context, logTag + " completeUploadProcess no internet");
		}
	}

    /**
     * Removes only the copy of the same name in the compressed directory; the source at filePath
     * is left alone. performUpload calls it after every attempt that had stored details, whatever
     * the result.
     */
    private void deleteLocalFile(String fileName) {
        String compdir = AppUtils.getCompDirectory(service.getApplicationContext());
        File destFile = new File(compdir + File.separator + fileName);
        if (destFile.exists()) {
            destFile.delete();
        }
    }

    /**
     * quit stops the progress thread's looper, which discards any progress messages still queued,
     * so late percentages may never be broadcast.
     */
    private void releaseThread() {
        if (looper != null) looper.quit();
        looper = null;
        progressHandler = null;
        fileDetails = null;
    }

    // Builds the location JSON from a "latitude x longitude" string.
    private JSONObject buildLocationJson(String fileLocation) {

        String nm, adm, sadm, loc, tf, stf, cn, sloc;
        nm = adm = sadm = loc = tf = stf = cn = sloc = "";

        // A non-numeric part makes parseDouble throw. The exception leaves this method, and the
        // caller's catch then leaves the location JSON without keys.
        String fileLoc[] = fileLocation.split("x");
        if (fileLoc.length > 1 && !fileLoc[0].equals("") && !fileLoc[1].equals("")) {
            double latitude = Double.parseDouble(fileLoc[0]);
            double longitude = Double.parseDouble(fileLoc[1]);

            if (latitude != 0 && longitude != 0 && latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180) {
                Geocoder geocoder = new Geocoder(service.getApplicationContext(), Locale.getDefault());

                List<Address> list = null;
                try {
                    // The Geocoder lookup may block on the network. An IOException leaves list
                    // null, so every field stays empty.
                    list = geocoder.getFromLocation(latitude, longitude, 1);

                } catch (IOException e) {

                    e.printStackTrace();
                }
                Address address = null;
                if (list != null && list.size() > 0 && list.get(0) != null) address = list.get(0);
                if (address != null) {
                    nm = address.getFeatureName() != null ? address.getFeatureName() : "";
                    adm = address.getAdminArea() != null ? address.getAdminArea() : "";
                    sadm = address.getSubAdminArea() != null ? address.getSubAdminArea() : "";
                    loc = address.getLocality() != null ? address.getLocality() : "";
                    sloc = address.getSubLocality() != null ? address.getSubLocality() : "";
                    tf = address.getThoroughfare() != null ? address.getThoroughfare() : "";
                    stf = address.getSubThoroughfare() != null ? address.getSubThoroughfare() : "";
                    cn = address.getCountryName() != null ? address.getCountryName() : "";
                }
            }
        }
        // All eight keys are always written, as empty strings when no address was found.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nm", nm);
            jsonObject.put("adm", adm);
            jsonObject.put("sadm", sadm);
            jsonObject.put("loc", loc);
            jsonObject.put("sloc", sloc);
            jsonObject.put("tf", tf);
            jsonObject.put("stf", stf);
            jsonObject.put("cn", cn);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Fetches the server address again with the stored username and password; nothing happens if
     * context is null.
     */
    private void reauthenticate() {
        if (context != null) {
            String username = prefs.getString("username", "");
            String password = prefs.getString("password", "");
            // fetch the server again
            HttpUtils.getServerAddress2(username, password, context, false);
        }
    }

    private void handleCancelledCase() {
        // Status 6 is recorded for this file.
        AppUtils.sendAlert(context, filePath, "6", fileKey);
        // With no rows left in the active statuses, no further result will refresh the
        // notification, so the completed notification is shown here.
        if (!hasPendingUploads(uploadCategory)) {
            AppLogger.appendLog(context, logTag
                    + ": handleCancelledCase() calling showCompletedNotification() as FileUploadResponseHandler will be not called");
            notifier.showCompletedNotification(context, uploadCategory);
        } else {
            notifier.updateNotification(context, uploadCategory);
        }
    }

    private void handleFailureCase() {
        // Status 5 is recorded for this file; the notification choice below follows the same rule
        // as the cancelled case.
        AppUtils.sendAlert(context, filePath, "5", fileKey);

        if (!hasPendingUploads(uploadCategory)) {
            AppLogger.appendLog(context, logTag
                    + ": handleFailureCase() calling showCompletedNotification() as FileUploadResponseHandler will be not called");
            notifier.showCompletedNotification(context, uploadCategory);
        } else {
            notifier.updateNotification(context, uploadCategory);
        }
    }

    private void markNoInternet() {
        // Status 4 marks the file as stopped for lack of internet.
        AppUtils.sendAlert(context, filePath, "4", fileKey);
    }

    private void handleSuccess() {
        // Status 7 marks success; unlike the failure and cancel paths, this only updates the
        // notification and never switches to the completed one.
        AppUtils.sendAlert(context, filePath, String.valueOf(7), fileKey);
        notifier.updateNotification(context, uploadCategory);
    }

    // Posts the file to the upload api and returns the result string.
    private String makeHttpPostRequest(String url, File file, String fileName, String contentLength, String md5,
                                       String fileDate, String orientation, String uploadPath, String username, String password,
                                       String encPassword, String lastModifiedDate, String recordedFileSize,
                                       String mimeType, String fileLocation, boolean isPeopleEnabled) {
        // Stays at the default failure string whenever an exception escapes before the loop
        // assigns a result, including TLS setup and connect errors.
        InputStream inputStream = null;
        String returnString = "exception occured while uploading";
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
			try {
				// Each of the four TLS setup exceptions is rethrown as an IOException with a
				// localized message, which the outer catch logs.
				connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(service.getApplicationContext()));
			} catch (CertificateException e) {				
				throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {				
				throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {				
				throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {				
				throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

            // Read and connect timeouts are both 180000 ms, three minutes each.
            connection.setReadTimeout(180 * 1000);
            connection.setConnectTimeout(180 * 1000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
			connection.setUseCaches(false);
            // Chunked mode with 1024-byte chunks streams the body without buffering the whole file
            // or sending a fixed Content-Length; the file_size header carries the length instead.
            connection.setChunkedStreamingMode(1024);
            connection.setAllowUserInteraction(false);
			connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("User-Agent",
                    "IDriveOnline-Android(" + AppUtils.getVersionName(service.getApplicationContext()) + ")");
			connection.setRequestProperty("uid", username);
			// Header values that can hold arbitrary text are URL-encoded as UTF-8 so they stay
			// valid header values.
			connection.setRequestProperty("pwd", URLEncoder.encode(password, "UTF-8"));
            if (encPassword != null && !encPassword.equals("")) {
				connection.setRequestProperty("pvtkey", URLEncoder.encode(encPassword, "UTF-8"));
            }
            String _deDupStr = prefs.getString("dedup", "no");
            String _deviceId = prefs.getString("device_id_byserver", "");
			// device_id is sent only when dedup is "yes"; otherwise the header is omitted.
			if (_deDupStr.equalsIgnoreCase("yes")) {
				connection.setRequestProperty("device_id", URLEncoder.encode(_deviceId, "UTF-8"));
            }
			connection.setRequestProperty("p", URLEncoder.encode(uploadPath, "UTF-8"));
			connection.setRequestProperty("file_name", URLEncoder.encode(fileName, "UTF-8"));
			connection.setRequestProperty("file_size", contentLength);
			connection.setRequestProperty("ornt", orientation);
			connection.setRequestProperty("async", "yes");
			connection.setRequestProperty("isRootUpload", "false");
            try {
                // isPeopleEnabled becomes "1" or "0".
                connection.setRequestProperty("isPeopleEnabled", isPeopleEnabled ? "1" : "0");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Photo_MD5 and Camera_upload are sent only when AppUtils reports that the new backup
            // approach is off.
            if (!AppUtils.isNewBackupApproach(service.getApplicationContext())) {
				connection.setRequestProperty("Photo_MD5", md5);
				connection.setRequestProperty("Camera_upload", "Yes");
            }
            JSONObject captureTime = new JSONObject();
            try {
                // Produces {"ct": fileDate, "lc": fileLocation}, using the raw "latitude x
                // longitude" text for lc.
                captureTime.put("ct", fileDate)
                        .put("lc", fileLocation);
            } catch (JSONException e) {
                e.printStackTrace();
            }
			connection.setRequestProperty("capture_time", captureTime.toString());
            JSONObject locJson = new JSONObject();
            try {
                // mimeType is the uploadfilemime value from the database, so only categories "1"
                // and "2" get a geocoded address; others send an empty loc.
                if (mimeType.equals(String.valueOf(1)) || mimeType.equals(String.valueOf(2))) {
                    locJson.put("loc", buildLocationJson(fileLocation)).put("time", "");
                } else {
                    locJson.put("loc", "").put("time", "");
                }
                // For now adding blank, as we are not fetching description.
                locJson.put("desc", "");
            } catch (Exception e) {
                e.printStackTrace();
            }

			// The header holds the loc, time and desc JSON, passed through the toAsciiJson method
			// of the other FileUploadHandler class.
			connection.setRequestProperty("location", com.dordero.android.idriveonline.upload.FileUploadHandler.toAsciiJson(locJson.toString()));
			connection.setRequestProperty("file_lmd", lastModifiedDate);

            // For binary chunk integrity
			connection.setRequestProperty("chk", md5);

            // Output streaming data to the remote server
			DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());

            // Reading input file
            inputStream = new FileInputStream(file);

            // The file is read 16 KiB at a time; each read is written and then reported as
            // progress.
            byte[] buffer = new byte[16 * 1024];

            // An empty file returns -1 on the first read, so the loop ends before the progress
            // division by fileSize is ever reached.
            long bytesTransfered = 0, fileSize = Long.parseLong(contentLength);

            while (true) {
                int read = inputStream.read(buffer);

                // At end of file the stream is flushed and closed to finish the chunked body
                // before the response is read.
                if (read < 0) {
					// Remained bytes (which are lesser than 16*1024) have been
					// flushed
                    dataOutputStream.flush();
					// this will end streaming data
                    dataOutputStream.close();
                    // A cancel that arrives after the last chunk still wins: the response is not
                    // read, and the result is "uploading cancelled".
                    returnString = cancelled ? "uploading cancelled" : readResponse(connection);
                    break;
                }

                // The check comes after the read but before the write, so the chunk just read is
                // never sent.
                if (cancelled) {
                    // Need to close the data uploading to the remote server
                    AppLogger.appendLog(context, "cancelled:" + fileName + " from makeHttpPostRequestUsingClient_UrlConnection()");
                    dataOutputStream.flush();
                    dataOutputStream.close();
                    // cancelled is true inside this block, so the result is always "uploading
                    // cancelled".
                    returnString = cancelled ? "uploading cancelled" : "success";
                    break;
                }

                bytesTransfered = bytesTransfered + read;
                dataOutputStream.write(buffer, 0, read);
                try {
                    // Example for a 40000-byte file: 16384 bytes gives 1638400/40000 = 40, then
                    // 32768 gives 81, then 40000 gives 100.
                    postProgress((int) ((bytesTransfered * 100) / fileSize));
                } catch (Exception e1) {

                    e1.printStackTrace();
                }
            }
        } catch (java.io.IOException e) {
            AppLogger.appendLog(context,
                    "IOException in makeHttpPostRequestUsingClient_UrlConnection:" + fileName + ":" + e.getMessage());
        } catch (Exception e) {
            AppLogger.appendLog(context,
                    "Exception in makeHttpPostRequestUsingClient_UrlConnection:" + fileName + ":" + e.getMessage());
		} finally {
            // Closes only the file stream; the connection stays referenced by the field and
            // reachable through getConnection.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (java.io.IOException e) {

                    e.printStackTrace();
                }
            }
        }

        return returnString;

    }

    // Reads the server's reply: "success" for an OK SUCCESS reply, else the error's desc, the body,
    // or a failure string when empty.
    private String readResponse(HttpsURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // getErrorStream may return null; the null check below then leaves the body empty.
        InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        StringBuilder sb = new StringBuilder();
        if (stream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                reader.close();
            }
        }
        String body = sb.toString().trim();
        ResponseParser parser = new ResponseParser(16, context, uploadPath);
        parser.parseXmlString(body);
        if (code == HttpsURLConnection.HTTP_OK && parser.getMessage().equalsIgnoreCase("SUCCESS")) {
            return "success";
        }
        if (parser.getErrorDesc() != null && parser.getErrorDesc().length() > 0) {
            return parser.getErrorDesc();
        }
        // An empty body, for example a 500 with no content, becomes the default string, which
        // completeUploadProcess treats as a failure.
        return body.length() > 0 ? body : "exception occured while uploading";
    }

    /**
     * Runs on the upload thread for each chunk and hands the value to the progress thread.
     * Categories 1 and 2 also get a dashboard broadcast that carries only the category.
     */
    private void postProgress(Integer progress) {
        Message message = progressHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("value", progress);
        message.setData(bundle);
        progressHandler.sendMessage(message);
        if (uploadCategory == 1 || uploadCategory == 2) {
            broadcastUploadProgress(context, uploadCategory);
        }
    }

    // to clear the cancelled category meta info.
    private void clearCancelledCategory() {
        // The selection is null, so every row of the category table is deleted.
        int count = context.getContentResolver().delete(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null);
        Log.e(logTag, "Cancelled category " + count);
    }

    // **************************** New Upload Process ENDS****************//

    private static void broadcastUploadProgress(Context context, int uploadCategory) {

        final Intent intent = new Intent();
        intent.setAction("com.dordero.android.idriveonline.DashboardActivityNew.updateUploadProgress");
        intent.putExtra("uploadCategory", uploadCategory);
        AppUtils.broadcastIntent(context, intent);

    }

    /**
     * Reads the file details stored for the given path and uploads the file.
     *
     * @param mFilePath - file path name which needs to be uploaded
     * @return the result string of the upload
     */
    private String performUpload(String mFilePath) {
        String returnString;
        // Reset on every attempt, so the INVALID SERVER ADDRESS retry does not reuse the previous
        // path before the new row is read.
        uploadPath = "";

        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String privatekey = prefs.getString("encpassword", "");
        if (!privatekey.equalsIgnoreCase("")) {
            // A non-empty private key is passed through AppUtils.encryptPassword before being sent
            // as pvtkey; an empty one stays empty, and the header is omitted.
            privatekey = AppUtils.encryptPassword(service.getApplicationContext(), privatekey);
		}
        fileDetails = AppUtils.getHeaderMap(service.getApplicationContext(), mFilePath, String.valueOf(2));

        if (fileDetails != null) {// file details available in db
            fileName = fileDetails.get("filename");
            uploadPath = fileDetails.get("uploadpath");
            String fileSize = fileDetails.get("filesize");
            String fileOrientation = fileDetails.get("fileornt");
            fileMd5 = fileDetails.get("filemd5");
            fileDate = fileDetails.get("filedate");
            // This local string hides the int field; it carries the database category into
            // uploadFile as the mime type used for location lookup.
            String uploadCategory = fileDetails.get("uploadfilemime");
            fileLocation = fileDetails.get("filelocation");

            String lastModifiedDate = AppUtils.getLastModifiedString(mFilePath);
            // Built before the transfer starts, so getUploadRequest describes the file while it is
            // still uploading.
            uploadRequest = new UploadItem(fileName, filePath, fileKey, fileSize, lastModifiedDate, fileDate, fileLocation, fileMd5);
            returnString = uploadFile(uploadPath, mFilePath, fileSize, fileName, username, password,
                    privatekey, fileOrientation, fileMd5, fileDate, uploadCategory, fileLocation);

            // delete the file version created in compressed directory
            deleteLocalFile(fileName);

        } else {
            AppLogger.appendLog(context, "In FileUploadHandler:fileDetails = null");
            Log.e(logTag, "fileDetails null for: " + mFilePath);
            returnString = "file details not found in DB";
        }

        return returnString;
    }

    /**
     * Runs on the progress thread's looper, so broadcasts happen off the upload thread. It
     * forwards only values from 1 to 100.
     */
    private class ProgressHandler extends Handler {
        ProgressHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            Bundle b = message.getData();
            // getInt returns 0 when the key is missing, and 0 is then ignored by the range check.
            Integer value = b.getInt("value");

            if (null != service) {

                try {

                    if (value > 0 && value <= 100) {
                        broadcastProgress(value);
                    }

                } catch (Exception e) {
                    AppLogger.appendLog(context, "Exception while publishing progress:"
                            + filePath.substring(filePath.lastIndexOf("/") + 1) + ":" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    private void setResult(String result) {
		this.result = result;
    }
    
    public int getUploadCategory() {
		return uploadCategory;
    }
    
    public Context getContext() {
		return context;
	}
    
    /**
     * Null until makeHttpPostRequest opens a connection; afterwards it keeps returning the last
     * connection.
     */
    public HttpsURLConnection getConnection() {
		return connection;
    }
    
    public String getFilePath() {
		return filePath;
    }
    
    public String getResult() {
		return result;
	}

	/**
	 * Null when performUpload finds no stored details for the path.
	 */
	UploadItem uploadRequest = null;
    
    public UploadItem getUploadRequest() {
		return uploadRequest;
    }
    
    @Override
    public void run() {
        AppLogger.appendLog(context, "In FileUploadHandler run():" + filePath);
        // Status 2 and the notification are set before the work starts. The handler thread must
        // exist before startUploadProcess, because postProgress posts to progressHandler.
        AppUtils.sendAlert(context, filePath, String.valueOf(2), fileKey);
        notifier.updateNotification(context, uploadCategory);
        // The progress thread runs at background priority so that broadcasting does not compete
        // with the transfer.
        final HandlerThread handlerThread = new HandlerThread("Progress Upload Thread",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        looper = handlerThread.getLooper();
        progressHandler = new ProgressHandler(looper);
        startUploadProcess();
        // Runs after the outcome is handled, including any retry, and stops the progress looper
        // for this file.
        releaseThread();
    }

    /**
     * Example: calls with 40, 40, then 81 broadcast only 40 and 81, because the repeated 40 is not
     * above lastProgress.
     */
    public void broadcastProgress(int progress) {
        if (progress > lastProgress) {
            lastProgress = progress;

            Intent intent = new Intent();
            intent.setAction("com.dordero.android.idriveonline.services.FilesUploadService");
            intent.putExtra("path", filePath);
            intent.putExtra("progress", progress);
            AppUtils.broadcastIntent(context, intent);
        }

    }
}
