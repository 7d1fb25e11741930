/*
 * Reacts to new photos and videos in the media store through a content-triggered JobScheduler job.
 * scheduleJob builds one job watching the image and video content URIs, and onStartJob hands the
 * job parameters to a background task. When auto camera upload is on and AppUtils.isEnabled() is
 * false, each triggered URI is read from the media store and turned into an upload row or an
 * upload-category row, and the stored counts are refreshed. When both are off and a network is up,
 * the task posts a search request to the server and records which gallery items it already holds.
 * After the task ends, the job is finished and scheduled again, because a content-trigger job
 * fires only once per schedule.
 */
package com.dordero.android.idriveonline.services;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import app.upload.UtilityWorkManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import app.util.HttpUtils;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BackupUtility;
import app.util.ResponseParser;
import app.util.ThumbnailUtils;
import app.util.UploadCategoriesHandler;
import app.util.UploadColumns;

@SuppressLint("SpecifyJobSchedulerIdRange")
public class AutoCameraEventReceiverForNougatAndAbove extends JobService {
    /**
     * Set to the application context in onStartJob and read by the task and by JobFinishTask; it
     * is null until the first job starts.
     */
    Context context;
    /**
     * Set to true when processImageUri finds a media row for a triggered URI.
     */
    boolean imageProcessed = false;
    /**
     * Set to true when processVideoUri finds a media row for a triggered URI.
     */
    boolean videoProcessed = false;
    private String logTag = AutoCameraEventReceiverForNougatAndAbove.class.getName() + " ****** ";
    /**
     * Holds the URIs of the latest trigger and is replaced on each run that reports media changes.
     */
    Uri[] triggeredUris = null;
    AutoUploadTask uploadTask;
    /**
     * Static, so the built JobInfo outlives this service instance; rescheduleJob submits it after
     * every run, and hasPendingJob overwrites it with the scheduler's copy.
     */
    static JobInfo pendingJob;

    /**
     * Posts a form-encoded search request over HTTPS and returns the response body. It wraps the
     * body in a GZIP reader when the reply is gzip-encoded, and the caller must close the stream.
     * With dedup "yes" it searches the shared /Photos/ and /Videos/ folders and sends the
     * server-issued device id. Otherwise it searches both folders under the device's own
     * identifier, so an id d1 gives /d1/Photos/ and /d1/Videos/.
     */
    private static InputStream openServerStream(String url, String username,
                                               String password, String queryString,
                                               String searchString, String dedupstr,
                                               String deviceidbyserver, Context context) throws IOException {
        // Read up front because the non-dedup branch builds both folder paths from it.
        String deviceidbydevice = AppUtils.getDeviceIdentifier(context);
        try {
            String postData = "";
            postData += "uid=" + URLEncoder.encode(username, "UTF-8");
            postData += "&pwd=" + URLEncoder.encode(password, "UTF-8");
            postData += "&searchkey=" + URLEncoder.encode(searchString, "UTF-8");
            if (dedupstr.equalsIgnoreCase("yes") == true) {
                postData += "&p=" + URLEncoder.encode("/Photos/", "UTF-8");
                postData += "&p=" + URLEncoder.encode("/Videos/", "UTF-8");
                postData += "&device_id=" + URLEncoder.encode(deviceidbyserver, "UTF-8");
            } else {
                postData += "&p=" + URLEncoder.encode("/" + deviceidbydevice + "/Photos/", "UTF-8");
                postData += "&p=" + URLEncoder.encode("/" + deviceidbydevice + "/Videos/", "UTF-8");
            }
            URL _url = new URL(url);
            // The cast needs an https URL; getSearchResultFromServer2 always builds the URL with
            // an https prefix.
            HttpsURLConnection connection = (HttpsURLConnection) _url
                    .openConnection();
            try {
                // Any of the four certificate setup failures becomes an IOException with the same
                // localized message, so callers deal with only one exception type.
                connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(context) + ")");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // The body is written and closed before getInputStream sends the request and waits for
            // the reply.
            DataOutputStream out = new DataOutputStream(connection
                    .getOutputStream());
            out.writeBytes(postData);
            out.flush();
            out.close();

            InputStream stream = connection.getInputStream();
            String contentEncoding = connection.getContentEncoding();
            // Accept-Encoding only requests gzip, so the stream is unwrapped only when the reply
            // header says gzip, and a plain reply is returned as it is.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                stream = new GZIPInputStream(stream);
            }
            return stream;
        } catch (IOException e) {
            String msg = e.getMessage();
            if (msg != null) {
                throw new IOException(msg);
            }
            msg = context.getResources().getString(
                    R.string.server_error_connection_msg);
            throw new IOException(msg);
        }
    }

    /**
     * Returns the category column of the first upload-category row whose IS_CURRENT is 1. If there
     * is no such row or the query throws, it returns -1.
     */
    private int getCurrentCategory(Context context) {
        int category_id = -1;
        Cursor cursor = null;
        try {
            {
                String whereClause = "";
                whereClause += UploadColumns.IS_CURRENT + " = 1";
                cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, whereClause, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        category_id = cursor.getInt(cursor.getColumnIndex(UploadColumns.UPLOAD_CATEGORY_COL_NAME));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return category_id;
    }

    /**
     * Asks the server for the checksums of every file under the backup folders, using search key
     * "*". It then walks every local image and then every video, passing each to
     * UtilityWorkManager.recordGalleryItem with the server's maps. It stores how many items still
     * lack a gallery entry under photoscountnotprotected and videoscountnotprotected. An ERROR
     * reply is matched against known account messages, and most of them wipe local data. Returns
     * the server message, its error description or a localized connection message.
     */
    private String getSearchResultFromServer2()
    {
        String serverMessage = null;
        InputStream is = null;
        Cursor cursor = null;
        ResponseParser parser;
        String username, password, servername, dedup, deviceidbyserver, deviceidbydevice;
        String serverUrl2;

        SharedPreferences appSharedPreferences = AppPrefs.getAppPreferences();
        // Two preference stores are in use: credentials and settings are read from AppPrefs, while
        // the counts below are written to the named app preferences.
        SharedPreferences reference = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = reference.edit();
        username = appSharedPreferences.getString("username", "");
        password = appSharedPreferences.getString("password", "");
        servername = appSharedPreferences.getString("servername", "");
        dedup = appSharedPreferences.getString("dedup", "no");
        deviceidbyserver = appSharedPreferences.getString("device_id_byserver", "");
        deviceidbydevice = AppUtils.getDeviceIdentifier(context);
        AppLogger.appendLog(context, "Search API called AutoCameraEventReceiverForNougatAndAbove");
        serverUrl2 = "https://" + servername + "/sc/evs/searchFiles";

        try {
            is = openServerStream(serverUrl2, username, password, "0", "*", dedup, deviceidbyserver, context.getApplicationContext());
            if (is == null) {
                serverMessage = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
            } else {
                // The parser consumes the whole stream; SUCCESS and ERROR are the two messages
                // handled below, and any other message is returned as it is.
                parser = new ResponseParser(26,context.getApplicationContext());
                parser.parseChecksums(is);
                serverMessage = parser.getMessage();
                if (serverMessage.equalsIgnoreCase("SUCCESS") == true) {
                    HashMap<String, String> hashmap = parser.getChecksumByPath();
                    HashMap<String, ArrayList<String>> hashmaplist = parser.getChecksumListsByPath();

                    cursor = null;
                    String filePath = "";
                    String thumbnailPath = "";
                    String bucketName = "";
                    ContentValues values = new ContentValues();
                    // The image cursor comes from BackupUtility; if it is null, the photo walk is
                    // skipped and no photo count is written.
                    cursor = BackupUtility.queryImagesCursor(context.getApplicationContext());
                    if (cursor != null) {
                        String fileChsum = "";
                        int count = 0;
                        // An empty gallery stores "0" at once, without walking the cursor.
                        if (cursor.getCount() == 0) {
                            prefsEditor.putString("photoscountnotprotected","0");
                            prefsEditor.apply();
                        } else {
                            // The count check above ensures there is a first row, so the do-while
                            // body runs at least once.
                            cursor.moveToFirst();
                            do
                            {
                                int nameColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                                int fileNameColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                                // The _ID value is stored in thumbnailPath and passed with the
                                // file path to getThumbnailHash.
                                int filePathColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
                                bucketName = cursor.getString(nameColumnIndex);
                                filePath = cursor.getString(fileNameColumnIndex);
                                thumbnailPath = cursor.getString(filePathColumnIndex);
                                // The older backup approach uses a thumbnail hash as the checksum.
                                // The new approach uses the file length string, the same value
                                // processImageUri stores in uploadfilemd5.
                                if(!AppUtils.isNewBackupApproach(context))
                                {
                                    fileChsum = ThumbnailUtils.getThumbnailHash(context, filePath, thumbnailPath, "image");
                                }
                                else
                                {
                                    fileChsum = AppUtils.getFileLength(filePath);
                                }

                                // Keeps the text after the last slash, so /dcim/a.jpg gives a.jpg;
                                // with no slash, lastIndexOf returns -1 and the whole path is
                                // kept.
                                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                                String mime = AppUtils.getMimeType(fileName);
                                UtilityWorkManager.recordGalleryItem(hashmap,context,filePath,fileName,dedup,deviceidbydevice,bucketName,values,mime,fileChsum,hashmaplist);

                                // Checked after recordGalleryItem, so only items that still have
                                // no gallery entry once recorded are counted.
                                if(!UtilityWorkManager.hasGalleryEntry(context,filePath,fileName,bucketName))
                                {
                                    count++;
                                }

                            }
                            while (cursor.moveToNext());
                            // Written once after the loop, so the preference only ever holds a
                            // finished count.
                            prefsEditor.putString("photoscountnotprotected",String.valueOf(count));
                            prefsEditor.apply();
                        }
                        cursor.close();
                    }

                    // Same walk for videos, reusing hashmap, values and the editor; here a single
                    // apply covers both the empty and non-empty branches.
                    cursor = BackupUtility.queryVideosCursor(context.getApplicationContext());
                    if (cursor != null)
                    {
                        if (cursor.getCount() == 0)
                        {
                            prefsEditor.putString("videoscountnotprotected","0");
                        }
                        else
                        {
                            String fileChsum = "";
                            int count = 0;
                            cursor.moveToFirst();
                            do
                            {
                                int nameColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                                int fileNameColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                                int filePathColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
                                bucketName = cursor.getString(nameColumnIndex);
                                filePath = cursor.getString(fileNameColumnIndex);
                                thumbnailPath = cursor.getString(filePathColumnIndex);
                                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                                String mime = AppUtils.getMimeType(fileName);
                                if(!AppUtils.isNewBackupApproach(context))
                                {
                                    fileChsum = ThumbnailUtils.getThumbnailHash(context, filePath, thumbnailPath, "video");
                                }
                                else
                                {
                                    fileChsum = AppUtils.getFileLength(filePath);
                                }
                                UtilityWorkManager.recordGalleryItem(hashmap,context,filePath,fileName,dedup,deviceidbydevice,bucketName,values,mime,fileChsum,hashmaplist);

                                if(!UtilityWorkManager.hasGalleryEntry(context,filePath,fileName,bucketName))
                                {
                                    count++;
                                }
                            }
                            while (cursor.moveToNext());
                            prefsEditor.putString("videoscountnotprotected",String.valueOf(count));
                        }
                        prefsEditor.apply();
                        cursor.close();
                    }
                } else if (serverMessage.equalsIgnoreCase("ERROR") == true) {
                    // The description replaces "ERROR", so the caller gets the server's error
                    // text.
                    serverMessage = parser.getErrorDesc();
                    // The error is reported through logServerError only while a network is
                    // connected.
                    if (AppUtils.isNetworkConnected(context)) {
                        AppUtils.logServerError(context, serverUrl2, "Error : " + serverMessage, "true");
                    }
                    if (serverMessage == null) {
                        // An ERROR reply without a description matches none of the cases below.
                    } else if ((serverMessage.toLowerCase().contains("invalid username or password"))
                            || serverMessage.equalsIgnoreCase("INVALID PASSWORD")
                            || serverMessage.equalsIgnoreCase("INVALID USER")) {
                        // Rejected credentials delete all local data and then show a toast. The
                        // checks run in this order, so the first matching message decides the
                        // action.
                        AppLogger.appendLog(context, "Utility.deleteAlldata() called from AutoCameraEventReceiverForNougatAndAbove - > getSearchResultFromServer() :: " + serverMessage);
                        AppUtils.deleteAllData(context);
                        AppUtils.showToast(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                    } else if (serverMessage.equalsIgnoreCase("you are trying to access a canceled account.")) {
                        AppLogger.appendLog(context, "Utility.deleteAlldata() called from AutoCameraEventReceiverForNougatAndAbove - > getSearchResultFromServer() 1:: " + serverMessage);
                        AppUtils.deleteAllData(context);
                        AppUtils.showToast(context, context.getResources().getString(R.string.try_to_access_cancelled_account));
                    } else if (serverMessage.contains("ACCOUNT IS BLOCKED")) {
                        AppLogger.appendLog(context, "Utility.deleteAlldata() called from AutoCameraEventReceiverForNougatAndAbove - > getSearchResultFromServer() 2:: " + serverMessage);
                        AppUtils.deleteAllData(context);
                        AppUtils.showToast(context, context.getResources().getString(R.string.account_blocked));
                    } else if (serverMessage.contains("INVALID SERVER ADDRESS")) {
                        // A wrong server address keeps local data; the server address is looked up
                        // again on a new thread with the stored credentials.
                        reloginInBackground();
                    } else if (serverMessage.contains("ACCOUNT NOT YET CONFIGURED")) {
                        AppLogger.appendLog(context, "Utility.deleteAlldata() called from AutoCameraEventReceiverForNougatAndAbove - > getSearchResultFromServer() 3:: " + serverMessage);
                        AppUtils.deleteAllData(context);
                        AppUtils.showToast(context, context.getResources().getString(R.string.accountnotyetconfigured));
                    } else if (serverMessage.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                        AppLogger.appendLog(context, "Utility.deleteAlldata() called from AutoCameraEventReceiverForNougatAndAbove - > getSearchResultFromServer() 4:: " + serverMessage);
                        AppUtils.deleteAllData(context);
                        AppUtils.notifyUser(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                    } else if (serverMessage.contains("Your account is temporarily unavailable")) {
                        // Temporary unavailability and maintenance only inform the user, and local
                        // data is kept.
                        AppUtils.notifyUser(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                    } else if (serverMessage.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                        AppUtils.showToast(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                    }
                }
            }
        } catch (IOException e) {
            // A refused connection is reported as maintenance; any other I/O failure gives the
            // localized connection error.
            String err = e.getMessage();

            // String.valueOf turns a null message into "null", so contains can run without a null
            // check.
            if (String.valueOf(err).contains("Connection refused")) {
                serverMessage = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                serverMessage = context.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
        }
        finally {
            // cursor holds the latest query, so a failure in the middle of the video walk still
            // closes it here, along with the server stream.
            try {
                if (cursor != null) {
                    cursor.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {

            }
        }
        return serverMessage;
    }

    /**
     * Starts HttpUtils.getServerAddress on a new plain thread with the stored username and
     * password, and returns without waiting for it.
     */
    private void reloginInBackground() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SharedPreferences appSharedPreferences = AppPrefs.getAppPreferences();
                String username = appSharedPreferences.getString("username", "");
                String passwrd = appSharedPreferences.getString("password", "");
                HttpUtils.getServerAddress(username, passwrd, context, false);
            }
        };
        Thread backgroundThread = new Thread(runnable);
        backgroundThread.start();
    }

    /**
     * Builds a map from each category id to its module ids, in the query's category-then-module
     * order. For example, rows (1,2), (1,3) and (2,2) give {1:[2,3], 2:[2]}. An empty table or a
     * failed query yields an empty map.
     */
    private HashMap<Integer, ArrayList<Integer>> getCategoryMap(Context context) {
        HashMap<Integer, ArrayList<Integer>> categoryMap = new HashMap<>();
        Cursor cursor = null;
        try {
            {
                String orderBy = UploadColumns.UPLOAD_CATEGORY_COL_NAME + "," + UploadColumns.MODULE_ID;
                cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null, null, orderBy);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        Integer category_id = cursor.getInt(cursor.getColumnIndex(UploadColumns.UPLOAD_CATEGORY_COL_NAME));
                        Integer module_id = cursor.getInt(cursor.getColumnIndex(UploadColumns.MODULE_ID));
                        ArrayList<Integer> moduleArray;
                        // The first row of a category starts a new list and later rows append to
                        // it; put then stores the same list again.
                        if (categoryMap.containsKey(category_id) == false) {
                            moduleArray = new ArrayList<>();
                            moduleArray.add(module_id);
                        } else {
                            moduleArray = categoryMap.get(category_id);
                            moduleArray.add(module_id);
                        }
                        categoryMap.put(category_id, moduleArray);
                    }
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return categoryMap;
    }

    /**
     * Reads the media row for a triggered image and derives its destination path, orientation,
     * date, location and checksum. It queues an upload only when category 1 exists and is current.
     * Otherwise it may add a category row (category 1, module 2, not current) and start the
     * backup-now flow. Any exception is printed and swallowed, and the cursor is always closed.
     */
    private void processImageUri(Context ctx, Uri uri) {
        Cursor cursor = null;
        try {
            {
                cursor = AppUtils.queryMediaWithDatesAndLocation(uri, ctx);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        // Set as soon as a row is found, before any later step that could throw.
                        imageProcessed = true;
                        String id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        String imageLocationPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        String backupName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                        Uri mediaUrl = Uri.fromFile(new File(imageLocationPath));
                        String uploadFileName = imageLocationPath.substring(imageLocationPath.lastIndexOf('/') + 1);
                        AppUtils.getMimeType(uploadFileName);
                        String uploadFileSize = AppUtils.getFileLength(imageLocationPath);
                        String destPath;
                        String dedupstr = AppUtils.getDedupSetting(ctx);
                        // With dedup the image goes to the shared Photos folder named after its
                        // bucket; otherwise it goes under the device identifier, so bucket Camera
                        // and device d1 give /d1/Photos/Camera.
                        if (dedupstr.equalsIgnoreCase("yes")) {
                            destPath = "/Photos/" + backupName;
                        } else {
                            String deviceId = AppUtils.getDeviceIdentifier(ctx);
                            destPath = "/" + deviceId + "/" + "Photos/" + backupName;
                        }
                        int uploadFileOrientation = AppUtils.getImageRotation(ctx, mediaUrl);
                        String datetaken = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
                        // Starts at (0,0), so a failed read leaves a zero location; a null or
                        // wrongly sized result is replaced by a fresh two-element zero array.
                        double[] loc = {0.0, 0.0};
                        try {
                            loc = AppUtils.readGeoLocation(cursor, ctx);
                            if (loc == null || loc.length != 2)
                                loc = new double[2];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        double lat = loc[0];
                        double lon = loc[1];
                        // The file length is the checksum by default. Under the older backup
                        // approach it is the thumbnail hash, or the file name when the hash is
                        // empty, and it is registered as the remote hash of destPath/fileName.
                        String uploadFileMd5 = uploadFileSize;
                        if (!AppUtils.isNewBackupApproach(ctx)) {
                            uploadFileMd5 = ThumbnailUtils.getThumbnailHash(ctx, imageLocationPath, id, AppUtils.getMimeType(imageLocationPath));
                            if (uploadFileMd5.equals("")) {
                                uploadFileMd5 = uploadFileName;
                            }
                            BackupUtility.addRemoteFileHash(destPath + "/" + uploadFileName, uploadFileMd5);
                        }
                        // Both lookups query the category table again for each triggered item, so
                        // they see rows added while handling earlier URIs.
                        HashMap<Integer, ArrayList<Integer>> categoryMap = getCategoryMap(ctx);
                        int currentCategory = getCurrentCategory(ctx);
                        ContentValues values;
                        // Four cases. Category 1 present and current: queue the upload. Present
                        // while another is current: add the row only if category 1 holds none of
                        // modules 1 to 4. Present with none current: add the row and start backup
                        // now. Absent: add the row, and start backup now only if none is current.
                        if (categoryMap.containsKey(1)) {
                            if (currentCategory != -1) {
                                if (currentCategory == 1) {
                                    values = new ContentValues();
                                    values.put("uploadfilename", uploadFileName);
                                    values.put("uploadfilepath", imageLocationPath);
                                    values.put("uploaddestpath", destPath);
                                    values.put("uploadfileornt", "" + uploadFileOrientation);
                                    values.put("uploadfilesize", uploadFileSize);
                                    boolean isNetworkConnected = AppUtils.isNetworkConnected(ctx);
                                    if (isNetworkConnected) {
                                        // Status "0" (a string) when a network is connected, 4 (an
                                        // integer) when offline.
                                        values.put("uploadstatus", "0");
                                    } else
                                        values.put("uploadstatus", 4);
                                    // DATE_TAKEN is used when it is non-empty; otherwise the
                                    // file's last-modified time is stored.
                                    if (datetaken != null && !datetaken.isEmpty()) {
                                        values.put("uploaddatetime", datetaken);
                                    } else
                                        values.put("uploaddatetime", AppUtils.getLastModifiedString(imageLocationPath));

                                    values.put("isbackupall", "1");
                                    // Value 1 marks a photo row; AutoUploadTask later counts rows
                                    // with countUploadFilesByMime using 1 for photos and 2 for
                                    // videos.
                                    values.put("uploadfilemime", String.valueOf(1));
                                    values.put("uploadfilemd5", uploadFileMd5);
                                    values.put("uploadusername", "");
                                    values.put("uploadautoupload", "1");
                                    // A location of exactly (0,0) is stored as "x" alone;
                                    // otherwise it is latitude, x, longitude, so 12.5 and 77.25
                                    // give 12.5x77.25.
                                    if (lat == 0 && lon == 0) {
                                        values.put("uploadlocation", "x");
                                    } else {
                                        String location = lat + "x" + lon;
                                        values.put("uploadlocation", location);
                                    }
                                    values.put("isphoto", "1");
                                    values.put("retrycount", "0");
                                    // The row is inserted first; uploads are then scheduled and
                                    // the new capture count is broadcast.
                                    ctx.getContentResolver().insert(MyIDriveOnlineProvider.uploadInfoUri, values);
                                    UtilityWorkManager.scheduleUploads(ctx.getApplicationContext());
                                    AppUtils.broadcastNewCaptureCount(ctx);
                                } else {
                                    ArrayList<Integer> modules = categoryMap.get(1);
                                    if (!modules.contains(2) && !modules.contains(3) && !modules.contains(1) && !modules.contains(4)) {
                                        values = new ContentValues();
                                        values.put(UploadColumns.UPLOAD_CATEGORY_COL_NAME, 1);
                                        values.put(UploadColumns.MODULE_ID, 2);
                                        values.put(UploadColumns.IS_CURRENT, 0);
                                        ctx.getContentResolver().insert(MyIDriveOnlineProvider.uploadCategoryTableUri, values);
                                    }
                                }
                            } else {
                                values = new ContentValues();
                                values.put(UploadColumns.UPLOAD_CATEGORY_COL_NAME, 1);
                                values.put(UploadColumns.MODULE_ID, 2);
                                values.put(UploadColumns.IS_CURRENT, 0);
                                ctx.getContentResolver().insert(MyIDriveOnlineProvider.uploadCategoryTableUri, values);
                                // After the category row is inserted, the backup-now flow of
                                // UploadCategoriesHandler is started with the same context.
                                UploadCategoriesHandler uploadCategoriesHandler = new UploadCategoriesHandler(ctx);
                                AppLogger.appendLog(ctx, "AutocameraUploadService currentCategory  :: called from onAutoCameraVideosEnable 1" + currentCategory);
                                uploadCategoriesHandler.onBackupNowButtonClicked();
                            }
                        } else {
                            values = new ContentValues();
                            values.put(UploadColumns.UPLOAD_CATEGORY_COL_NAME, 1);
                            values.put(UploadColumns.MODULE_ID, 2);
                            values.put(UploadColumns.IS_CURRENT, 0);
                            ctx.getContentResolver().insert(MyIDriveOnlineProvider.uploadCategoryTableUri, values);
                            if (currentCategory == -1) {
                                UploadCategoriesHandler uploadCategoriesHandler = new UploadCategoriesHandler(ctx);
                                AppLogger.appendLog(ctx, logTag + "currentCategory  :: called from onAutoCameraVideosEnable 2 " + currentCategory);
                                uploadCategoriesHandler.onBackupNowButtonClicked();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Handles a triggered video URI the same way processImageUri handles images, but with category
     * 2, the Videos folder, mime value 2 and isphoto 0. It queries with queryMediaWithLocation. It
     * reads the location through getLocationFromMedia on the file URI rather than from the cursor.
     * The same four-way category branching applies, keyed on 2.
     */
    private void processVideoUri(Context ctx, Uri uri) {
        Cursor cursor = null;
        try
        {
            String dedupstr;
            HashMap<Integer, ArrayList<Integer>> categoryMap;
            int currentCategory;
            {
                cursor = AppUtils.queryMediaWithLocation(uri, ctx);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        videoProcessed = true;
                        // The MediaStore.Images column constants used here name the same columns
                        // as the video ones (_id, _data, bucket_display_name, datetaken), so they
                        // also read video rows.
                        String id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        String videoLocationPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        String backupName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                        Uri mediaUrl = Uri.fromFile(new File(videoLocationPath));
                        String uploadFileName = videoLocationPath.substring(videoLocationPath.lastIndexOf('/') + 1);
                        AppUtils.getMimeType(uploadFileName);
                        String uploadFileSize = AppUtils.getFileLength(videoLocationPath);
                        String destPath;
                        dedupstr = AppUtils.getDedupSetting(ctx);
                        if (dedupstr.equalsIgnoreCase("yes")) {
                            destPath = "/Videos/" + backupName;
                        } else {
                            String deviceId = AppUtils.getDeviceIdentifier(ctx);
                            destPath = "/" + deviceId + "/" + "Videos/" + backupName;
                        }
                        // Rotation is read for videos too, through the same helper used for
                        // images.
                        int uploadFileOrientation = AppUtils.getImageRotation(ctx, mediaUrl);
                        String datetaken = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
                        double[] loc = {0.0, 0.0};
                        try {
                            loc = AppUtils.getLocationFromMedia(ctx, mediaUrl);
                            if (loc == null || loc.length != 2)
                                loc = new double[2];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        double lat = loc[0];
                        double lon = loc[1];
                        String uploadFileMd5 = uploadFileSize;
                        if (!AppUtils.isNewBackupApproach(ctx)) {
                            uploadFileMd5 = ThumbnailUtils.getThumbnailHash(ctx, videoLocationPath, id, AppUtils.getMimeType(videoLocationPath));
                            if (uploadFileMd5.equals("")) {
                                uploadFileMd5 = uploadFileName;
                            }
                            BackupUtility.addRemoteFileHash(destPath + "/" + uploadFileName, uploadFileMd5);
                        }
                        categoryMap = getCategoryMap(ctx);
                        currentCategory = getCurrentCategory(ctx);
                        ContentValues values;
                        // Same branching as for images: queue only when category 2 exists and is
                        // current, otherwise add the (2, module 2) row or start backup now.
                        if (categoryMap.containsKey(2)) {
                            if (currentCategory != -1) {
                                if (currentCategory == 2) {
                                    values = new ContentValues();
                                    values.put("uploadfilename", uploadFileName);
                                    values.put("uploadfilepath", videoLocationPath);
                                    values.put("uploaddestpath", destPath);
                                    values.put("uploadfileornt", "" + uploadFileOrientation);
                                    values.put("uploadfilesize", uploadFileSize);
                                    boolean isNetworkConnected = AppUtils.isNetworkConnected(ctx);
                                    if (isNetworkConnected) {
                                        values.put("uploadstatus", "0");
                                    } else
                                        values.put("uploadstatus", 4);
                                    if (datetaken != null && !datetaken.equals("")) {
                                        values.put("uploaddatetime", datetaken);
                                    } else
                                        values.put("uploaddatetime", AppUtils.getLastModifiedString(videoLocationPath));

                                    values.put("isbackupall", "1");
                                    // Value 2 marks a video row; this is the value AutoUploadTask
                                    // counts for the video total.
                                    values.put("uploadfilemime", String.valueOf(2));
                                    values.put("uploadfilemd5", uploadFileMd5);
                                    values.put("uploadusername", "");
                                    values.put("uploadautoupload", "1");
                                    if (lat == 0 && lon == 0) {
                                        values.put("uploadlocation", "x");
                                    } else {
                                        String location = lat + "x" + lon;
                                        values.put("uploadlocation", location);
                                    }
                                    values.put("isphoto", "0");
                                    values.put("retrycount", "0");
                                    ctx.getContentResolver().insert(MyIDriveOnlineProvider.uploadInfoUri, values);
                                    UtilityWorkManager.scheduleUploads(ctx.getApplicationContext());
                                    AppUtils.broadcastNewCaptureCount(ctx);
                                } else {
                                    ArrayList<Integer> modules = categoryMap.get(2);
                                    if (!modules.contains(2) && !modules.contains(3) && !modules.contains(1) && !modules.contains(4)) {
                                        values = new ContentValues();
                                        values.put(UploadColumns.UPLOAD_CATEGORY_COL_NAME, 2);
                                        values.put(UploadColumns.MODULE_ID, 2);
                                        values.put(UploadColumns.IS_CURRENT, 0);
                                        ctx.getContentResolver().insert(MyIDriveOnlineProvider.uploadCategoryTableUri, values);
                                    }
                                }
                            } else {
                                values = new ContentValues();
                                values.put(UploadColumns.UPLOAD_CATEGORY_COL_NAME, 2);
                                values.put(UploadColumns.MODULE_ID, 2);
                                values.put(UploadColumns.IS_CURRENT, 0);
                                ctx.getContentResolver().insert(MyIDriveOnlineProvider.uploadCategoryTableUri, values);
                                UploadCategoriesHandler uploadCategoriesHandler = new UploadCategoriesHandler(ctx);
                                AppLogger.appendLog(ctx, "AutocameraUploadService currentCategory  :: called from onAutoCameraVideosEnable 3" + currentCategory);
                                uploadCategoriesHandler.onBackupNowButtonClicked();
                            }
                        } else {
                            values = new ContentValues();
                            values.put(UploadColumns.UPLOAD_CATEGORY_COL_NAME, 2);
                            values.put(UploadColumns.MODULE_ID, 2);
                            values.put(UploadColumns.IS_CURRENT, 0);
                            ctx.getContentResolver().insert(MyIDriveOnlineProvider.uploadCategoryTableUri, values);
                            if (currentCategory == -1) {
                                UploadCategoriesHandler uploadCategoriesHandler = new UploadCategoriesHandler(ctx);
                                AppLogger.appendLog(ctx, "AutocameraUploadService currentCategory  :: called from onAutoCameraVideosEnable 4" + currentCategory);
                                uploadCategoriesHandler.onBackupNowButtonClicked();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }



    /**
     * Scans the scheduler's pending jobs for id 111100. If found, it stores that JobInfo in
     * pendingJob and returns true. A null list or no match returns false.
     */
    public boolean hasPendingJob(Context applicationContext) {
        JobScheduler js = applicationContext.getSystemService(android.app.job.JobScheduler.class);
        List<JobInfo> pendingJobs = js.getAllPendingJobs();
        if (pendingJobs == null)
        {
            return false;
        }
        for(int jn = 0; jn < pendingJobs.size(); jn++)
        {
            if (pendingJobs.get(jn).getId() == 111100)
            {
                pendingJob = pendingJobs.get(jn);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the content-trigger job only when none with this id is pending. Flag 1 on each
     * trigger URI is FLAG_NOTIFY_FOR_DESCENDANTS, so changes to items under the image and video
     * collections fire the job. Either way rescheduleJob then submits pendingJob.
     */
    public void scheduleJob(Context applicationContext) {
        if (hasPendingJob(applicationContext) == false) {
            JobInfo.Builder jobis = new JobInfo.Builder(111100, new ComponentName(applicationContext.getApplicationContext(), AutoCameraEventReceiverForNougatAndAbove.class.getName()));
            jobis.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
            jobis.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.INTERNAL_CONTENT_URI, 1));
            jobis.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1));
            jobis.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Video.Media.INTERNAL_CONTENT_URI, 1));
            pendingJob = jobis.build();
        }
        if(applicationContext != null)
        {
            rescheduleJob(applicationContext.getApplicationContext());
        }
    }

    /**
     * Submits pendingJob, which replaces any scheduled job with the same id. When pendingJob is
     * still null it calls scheduleJob, which always leaves pendingJob set, so the call back into
     * here schedules instead of looping. Errors are printed and ignored.
     */
    public void rescheduleJob(Context applicationContext) {
        try
        {
            JobScheduler js = applicationContext.getSystemService(android.app.job.JobScheduler.class);
            if (pendingJob != null)
            {
                if (js != null) {
                    js.schedule(pendingJob);
                }
            }
            else
            {
                scheduleJob(applicationContext);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * context must be assigned before the task starts, since the task and JobFinishTask read it.
     * Returning true keeps the job active until JobFinishTask calls jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters jobParams) {
        context = getApplicationContext();
        uploadTask = new JobFinishTask(this, jobParams);
        uploadTask.executeOnExecutor(BackgroundTask.executor, jobParams);
        return true;
    }

    /**
     * Returning true asks the scheduler to reschedule the job when the system stops it early.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    /**
     * The job's background work. It returns false only when an exception escapes, which
     * JobFinishTask turns into a retry request.
     */
    class AutoUploadTask extends BackgroundTask<JobParameters, Void, Boolean> {
        @Override
        protected Boolean doInBackground(JobParameters... jobParams) {
            int photoscount = 0, videoscount = 0;
            try {
                SharedPreferences reference = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
                AppPrefs.getAppPreferences().edit();
                boolean autoCameraUploadEnabled = reference.getBoolean("Autocameraupload", false);
                String uploadVideo = reference.getString("UploadVideo", "");
                // A run with no triggered authorities does nothing and returns true.
                if (jobParams[0].getTriggeredContentAuthorities() != null) {
                    if (!AppUtils.isEnabled() && autoCameraUploadEnabled) {
                        List<String> triggeredAuthorities = Arrays.asList(jobParams[0].getTriggeredContentAuthorities());
                        if (triggeredAuthorities.contains("media") && jobParams[0].getTriggeredContentUris() != null) {
                            triggeredUris = null;
                            triggeredUris = jobParams[0].getTriggeredContentUris();
                            if (triggeredUris != null) {
                                for (Uri uri : triggeredUris) {
                                    String urlFull = uri.toString();
                                    // URIs are routed by substring. Text containing "images" is
                                    // processed as a photo. Text containing "video" is processed
                                    // only when the UploadVideo preference contains "enable".
                                    // Other URIs are skipped.
                                    if (urlFull.contains("images")) {
                                        processImageUri(context, uri);
                                    } else if (urlFull.contains("video") && uploadVideo.contains("enable")) {
                                        processVideoUri(context, uri);
                                    }
                                }
                                // Refresh the stored photo and video counts after handling the new media
                                try {
                                    // Totals are counted from the upload table by mime value, so
                                    // they include rows added above. With videos off, the video
                                    // count stays 0; 5 photos and 3 videos give a total of 8 with
                                    // videos on and 5 with them off.
                                    photoscount = AppUtils.countUploadFilesByMime(context, 1);
                                    if (uploadVideo.contains("enable")) {
                                        videoscount = AppUtils.countUploadFilesByMime(context, 2);
                                        BackupUtility.saveTotalPhotosVideosCount(context, photoscount + videoscount);
                                    } else {
                                        BackupUtility.saveTotalPhotosVideosCount(context, photoscount);
                                    }
                                    BackupUtility.saveTotalPhotosCount(context, photoscount);
                                    BackupUtility.saveTotalVideosCount(context, videoscount);
                                    BackupUtility.saveOtherUploadsPhotosCount(context, photoscount);
                                    BackupUtility.saveOtherUploadsVideosCount(context, videoscount);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // Reached when trigger authorities are present but auto upload is off or
                        // isEnabled() is true; the server search needs a network and both flags
                        // false.
                        if (AppUtils.isNetworkConnected(context) && !AppUtils.isEnabled() && !autoCameraUploadEnabled) {
                            getSearchResultFromServer2();
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.appendLog(context, logTag + "Exception block----->" + e);
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }
}
