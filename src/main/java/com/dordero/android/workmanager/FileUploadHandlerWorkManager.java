/*
 * Uploads one queued local file to the storage server and records the outcome in the upload
 * database. startUploadProcess checks the quota, battery, permission, connectivity and current
 * status gates, marks the row, and calls sendFileToServer, which loads the file's details from the
 * database. upload then may compress an image and picks a transport: a hand-built
 * HttpsURLConnection POST for video and RetrofitUtility for everything else. completeUploadProcess
 * maps the returned string onto database status, notifications and account handling. Progress from
 * the byte loops or the Retrofit callback reaches setProgress through a main-thread Handler, and
 * the static cancel flags are shared by every instance.
 */
package com.dordero.android.workmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.UploadUtility.UploadingFileInfo;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.upload.FileUploadHandler;
import com.dordero.android.idriveonline.upload.IDriveNotificationHelper;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.UploadInfoDB;
import com.dordero.android.idriveonline.util.UploadStatus;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;
import com.dordero.android.retrofit.RetrofitUtility;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import permission.PermissionChecker;
import permission2.PermissionType;

public class FileUploadHandlerWorkManager implements RetrofitUtility.FileUploadCallBackInterface {

    /**
     * Log tag prefixed to messages that completeUploadProcess writes through AppLogger.
     */
    private String TAG = FileUploadHandlerWorkManager.class.getSimpleName();
    /**
     * Local source path of the file this instance uploads. The database status updates, the
     * progress broadcasts and the WorkManager unique-work name all use it as the key.
     */
    private String path = "";
    /**
     * Destination path handed to every changeUploadStatus call, and to UploadingFileInfo as the
     * remote folder for the success bookkeeping.
     */
    private String destPath = "";
    /**
     * Holder for getInstance. It is built with the no-argument constructor, so it has no context,
     * path or preferences.
     */
    private static FileUploadHandlerWorkManager fileUploadHandlerWorkManager;
    private IDriveNotificationHelper mNotificationHelper = null;
    private HashMap<String, String> fileDetails = null;
    private String strImageName = "";
    private String fmd5 = "";
    /**
     * Static, so setCancelFlag on any instance stops whichever transfer loop next checks it. The
     * loops reset it to false when they act on it, so one request cancels one file.
     */
    private static boolean isCancelled = false;
    /**
     * Capture date and location start at "0" and "x". sendFileToServer overwrites both with
     * database values before any request uses them.
     */
    private String captured_date = "0";
    private String location = "x";
    /**
     * Main preference file, which holds the credentials, dedup setting, device id and quota flag.
     * The constructor opens it, so it is null on the singleton.
     */
    private volatile SharedPreferences settings_log_count = null;
    /**
     * Per-user preference file, named by getPreferenceNameWithUsername. upload reads its
     * "uploadquality" key.
     */
    private SharedPreferences settings_username = null;
    private Context context = null;
    /**
     * Shared parser for the upload replies. parseUploadResponse reuses it for each reply instead
     * of building a new one.
     */
    private XMLParser responseParser = null;
    /**
     * Highest percentage broadcast so far. setProgress only ever raises it, so it starts at 0 for
     * each new instance.
     */
    private int progress = 0;
    private ProgressUploadHandler progressUploadHandler;
    private Looper looper;
    /**
     * Upload id and auth token stored by getUploadID. The PUT request and the uploaded-size check
     * send them back as headers or form fields.
     */
    private String myUploadID;
    private String myUploadAuth;
    /**
     * Byte count that the server reports in checkUploadedSize as already received for the current
     * upload id.
     */
    private Long number_uploaded_bytes;
    /**
     * One connection field is shared by the PUT and POST paths and by
     * getUploadResponseFromResponse. Each of them disconnects it and sets it to null when it
     * finishes.
     */
    private HttpsURLConnection urlConnection = null;
    /**
     * Static cancel-everything flag. Unlike isCancelled, the loops never reset it, so it stays in
     * force until setCancelAllFlag(false) is called.
     */
    private static boolean cancelAll = false;
    private String uploadResult = null;
    /**
     * Name, paths, size, dates, location and checksum of the file being sent. It is set in
     * sendFileToServer, renamed by upload after compression, and read by handleSuccessCase.
     */
    private UploadingFileInfo uploadingFileInfo = null;
    private FileuploadWorkManager workManagerService = null;
    private int category;
    private String PROGRESS = "PROGRESS";
    /**
     * Limits completeUploadProcess to one automatic retry after an "INVALID SERVER ADDRESS" reply
     * for this instance.
     */
    private boolean serverRetried = false;
    /**
     * Pattern matches the EXIF date-time layout. It is used to re-format the original capture date
     * into the compressed copy.
     */
    private static SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    static {
        // UTC is used for both parse and format, so the round-trip in compressFile does not shift
        // the time.
        sFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Destination folder read from the database row. sendFileToServer resets it first so that a
     * missing row does not leave an older value behind.
     */
    private String selectedDrivePath = "";

    public FileUploadHandlerWorkManager() {
    }

    /**
     * Opens both preference files and the response parser right away. The context must therefore
     * be non-null, and the main file's stored username picks the per-user file.
     */
    public FileUploadHandlerWorkManager(String path, String destPath,FileuploadWorkManager workManagerService,
                                        Context context, int category) {
        this.path = path;
        this.destPath = destPath;
        this.workManagerService = workManagerService;
        this.context = context;
        this.category = category;
        mNotificationHelper = IDriveNotificationHelper.getInstance();
        settings_log_count = this.context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        settings_username = this.context.getSharedPreferences(getPreferenceNameWithUsername(context),
                Context.MODE_PRIVATE);
        responseParser = new XMLParser(11, this.context);
    }

  /**
   * Creates the shared instance lazily through the no-argument constructor. Methods that need
   * context or preferences will not work on it.
   */
  public static FileUploadHandlerWorkManager getInstance(){
        if(fileUploadHandlerWorkManager == null){
            fileUploadHandlerWorkManager = new FileUploadHandlerWorkManager();
        }
        return fileUploadHandlerWorkManager;
  }

    /**
     * Runs on the main looper so the toasts posted by completeUploadProcess from a worker thread
     * are shown on the UI thread. Messages without a "result" string are ignored.
     */
    Handler showToastHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            if (result != null) {
                try {
                    Toast.makeText(context.getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public Context getContext() {
        return context;
    }

    public String getPath() {
        return path;
    }

    /**
     * Broadcasts only increases: with the stored value at 40, a call with 35 or 40 sends nothing
     * and 41 sends. Listeners therefore never see progress go backwards for this path.
     */
    public void setProgress(int progress) {
        if (progress > this.progress) {
            this.progress = progress;
            final Intent intent = new Intent();
            intent.setAction("com.dordero.android.idriveonline.services.FilesUploadService");
            intent.putExtra("path", path);
            intent.putExtra("progress", progress);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Same monotonic rule and the same local broadcast action as setProgress. The stored value is
     * shared, so a percentage sent through either method blocks equal or lower ones through the
     * other.
     */
    public void setProgressBackupAllActivity(int progress) {
        if (progress > this.progress) {
            this.progress = progress;
            final Intent intent = new Intent();
            intent.setAction("com.dordero.android.idriveonline.services.FilesUploadService");
            intent.putExtra("path", path);
            intent.putExtra("progress", progress);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Case-insensitive match on the source path. Any other path reads as 0, not as an error.
     */
    public int getProgress(String path) {
        if (this.path.equalsIgnoreCase(path)) {
            return this.progress;
        } else {
            return 0;
        }

    }

    public String getUploadResult() {
        return uploadResult;
    }

    private void setUploadResult(String uploadResult) {
        this.uploadResult = uploadResult;
    }

    public String getDestPath() {
        return destPath;
    }

    public int getCategory() {
        return category;
    }

    public UploadingFileInfo getUploadingFileInfo() {
        return uploadingFileInfo;
    }

    /**
     * Quits the stored looper if one was set and drops the cached database details.
     */
    private void finish() {
        if (looper != null) {
            looper.quit();
        }
        this.looper = null;
        this.fileDetails = null;
    }

    /**
     * Entry point for one file. When a gate fails or the row is already in status 2 or 6, nothing
     * is sent and null is returned. When it proceeds, the result comes from sendFileToServer, or
     * "" when a proxy is configured.
     */
    public String startUploadProcess() {
        String uploadResult = null;
        // Categories 1 and 2 get a dashboard refresh up front. publishProgress repeats it for
        // every chunk.
        if (category == 1 || category == 2) {
            sendBroadcastToDashboardToUpdateCircleProgrss(context, category);
        }
        // The status is read before the row is changed. A missing row gives "", which passes the
        // check below.
        String originalStatus = isStatusUploadingOrCanceled(category, path);
        // A status of 2 is written below before the transfer starts, so a second call for the same
        // path while the first is running sees 2 and returns without sending.
        if (!quotaCheck(context) && !isBatteryLow(context) && storagePermissionEnabled(context) &&
                Utility.isOnline(context) && !originalStatus.equalsIgnoreCase(String.valueOf(2))
                && !originalStatus.equalsIgnoreCase(String.valueOf(6))) {
            mNotificationHelper.totalRequestUpdate(context, category);
            changeUploadStatus(context, path, String.valueOf(2), destPath);

            try {
                AppLogger.log(context, " start Upload  source path = " + path);
                // When a proxy is configured no transfer is attempted. The empty result then goes
                // through handleFailureCase.
                String proxySettings = UtilityWorkManager.getProxyDetails(context);

                if (proxySettings == null || proxySettings.equalsIgnoreCase("null") ||
                        proxySettings.isEmpty()) {
                    uploadResult = sendFileToServer(path);
                } else {
                    uploadResult = "";
                }
                if (uploadResult != null) {
                    AppLogger.log(context, "Upload Result for "
                            + path.substring(path.lastIndexOf("/") + 1) + ":" + uploadResult);
                } else {
                    AppLogger.log(context, "Upload Result for "
                            + path.substring(path.lastIndexOf("/") + 1) + ":is null");
                }
                // Only an empty string is treated as failure here. Null and other strings are
                // classified later by completeUploadProcess.
                if (uploadResult != null) {
                    if (uploadResult.isEmpty()) {
                        handleFailureCase();
                    }
                }
                setUploadResult(uploadResult);
                // The result is stored before this check, so getUploadResult reports it even when
                // completion is skipped because the user is logged out.
                if (Utility.isLogin(context.getApplicationContext())) {
                    completeUploadProcess(uploadResult);
                }
            } catch (Exception e) {
                AppLogger.log(context, "In startUploadProcess() Exception " + e.getMessage());
                // The row is reset to 4 only if it still shows 2. A status such as 6, written
                // elsewhere while the upload ran, is not overwritten.
                if (String.valueOf(2).equals(isStatusUploadingOrCanceled(category, path))) {
                    changeUploadStatus(context, path, String.valueOf(4), destPath);
                }
                e.getStackTrace();
            }
        }
        return uploadResult;
    }

    /**
     * Loads the file's row and credentials, fills the per-file fields and delegates to upload. It
     * returns the server or error string that completeUploadProcess understands.
     */
    private String sendFileToServer(String strFileName) {
        String response;
        selectedDrivePath = "";
        String username = settings_log_count.getString("username", "");
        String password = settings_log_count.getString("password", "");
        // The stored private key is decrypted only when one exists. Otherwise the empty value goes
        // on and the POST header code omits "pvtkey".
        String private_key = settings_log_count.getString("encpassword", "");
        if (!private_key.equalsIgnoreCase("")) {
            private_key = Utility.getDecryptedPvtKey(context.getApplicationContext(), private_key);
        }

        // The database row supplies name, destination folder, size, orientation, checksum, capture
        // date, MIME group and location. A failed lookup returns null and ends in the "not found"
        // reply.
        fileDetails = getFileDetailsForUpload(context.getApplicationContext(), strFileName, String.valueOf(2));
        if (fileDetails != null) {

            strImageName = fileDetails.get("filename");
            selectedDrivePath = fileDetails.get("uploadpath");
            String fileSize = fileDetails.get("filesize");
            String orientation = fileDetails.get("fileornt");
            fmd5 = fileDetails.get("filemd5");
            captured_date = fileDetails.get("filedate");
            String fileIcon = fileDetails.get("uploadfilemime");
            location = fileDetails.get("filelocation");
            String file_lmd = Utility.getFileLMD(strFileName);
            // This snapshot is taken before upload runs, because upload edits its name and size
            // when it sends a compressed copy.
            uploadingFileInfo = new UploadingFileInfo(strImageName, path, destPath, fileSize, file_lmd, captured_date, location, fmd5);

            response = upload(selectedDrivePath, strFileName, fileSize,
                    strImageName, username, password, private_key, orientation,
                    fmd5, captured_date, fileIcon, location);
            // The compressed copy is written under the original file name, while upload only
            // renames the name it sends. Deleting by strImageName, which upload never changes,
            // therefore removes that copy whether or not compression happened.
            deleteCompressFile(strImageName);
        } else {
            AppLogger.log(context, "In FileUploadHandler:fileDetails = null");
            // completeUploadProcess maps this exact text to handleFailureCase.
            response = "file details not found in DB";
        }

        return response;
    }

    /**
     * Builds the POST URL from the stored server name, optionally swaps in a compressed JPEG, and
     * sends the file. Any exception becomes the fixed text that completeUploadProcess treats as an
     * incomplete upload.
     */
    private String upload(String uploadPath, String localPath,
                          String strFileSize, String strImageName, String username, String password, String private_key,
                          String orientation, String filemd5, String capturedDate, String fileIcon, String location) {
        SharedPreferences fileServerPref = getContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String servername = fileServerPref.getString("servername", "");

        String dedup = fileServerPref.getString("dedup", "no");
        String currentdevice = fileServerPref.getString("current_device", "");
        String deviceId = fileServerPref.getString("device_id_byserver", "");

        String faceServerName = fileServerPref.getString("faceservername", "");

        /*
        People ON/OFF
         */

        SharedPreferences settings = getContext().getSharedPreferences(getPreferenceNameWithUsername(getContext()),
                Context.MODE_PRIVATE);

        // Face grouping defaults to on when the per-user preference is missing. The value becomes
        // the "isPeopleEnabled" header.
        boolean people = settings.getBoolean("people", true);

        String myServerUrl_prefix = "https://";
        String myServerUrl_suffix = "/evs/postFile";
        String myServerUrl = myServerUrl_prefix + servername + myServerUrl_suffix;
        String response = null;
        // The last-modified time is read from the original path, so a compressed copy still
        // reports the source file's time.
        String lastModifiedTime = Utility.getFileLMD(localPath);
        File file = null;
        String originalFileSize = strFileSize;
        String mime = Utility.getMimeTypeFromExtension(strImageName);

        /*
        Compress Image File before upload if upload preference is set as good quality
         */
        if (mime.contains("image")) {
            // A missing upload quality preference counts the same as "good", so compression is on
            // by default.
            String uploadQuality = settings_username.getString("uploadquality", null);
            if (uploadQuality == null || uploadQuality.equalsIgnoreCase("good")) {
                try {
                    File fileOrg = new File(localPath);
                    // Images are compressed only from 512000 bytes up and never for GIF. With the
                    // default quality, a 600 KB PNG is recompressed and a 400 KB one is sent as
                    // is.
                    if(fileOrg.exists() && fileOrg.length()>=512000 && !strImageName.substring(strImageName.lastIndexOf(".") + 1).equalsIgnoreCase("gif")) {
                        file = compressFile(fileOrg.getAbsolutePath(), strImageName);
                    }
                } catch (Exception e) {
                    AppLogger.log(context, "error while compressing file:::" + localPath + ":::" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        // A null result, whether from no compression, a decode failure or an exception, falls back
        // to the original file.
        if (file == null) {
            file = new File(localPath);
        } else {
            //set file name from compress file
            String extension = strImageName.substring(strImageName.lastIndexOf(".") + 1).toUpperCase();
            // The sent name keeps a JPEG-family extension in upper case and otherwise gets JPG.
            // For example "beach.png" becomes "beach.JPG" and "beach.jpeg" becomes "beach.JPEG",
            // which matches the JPEG bytes compressFile wrote.
            if (!extension.equals("JPG") && !extension.equals("JPEG") && !extension.equals("JFIF")) {
                extension = "JPG";
            }
            strImageName = strImageName.substring(0, strImageName.lastIndexOf(".")) + "." + extension;
            // The snapshot used for the success bookkeeping takes the new name and the compressed
            // byte count.
            uploadingFileInfo.setFileName(strImageName);
            uploadingFileInfo.setSize(String.valueOf(file.length()));
        }

        try {

            // A missing, unreadable or non-regular file is not sent. handleUnableToReadFileCase
            // handles it through the fixed text below.
            if(file.exists() && file.canRead() && file.isFile()) {

                // The size header and the progress denominator use the length of the file actually
                // sent, which is the compressed size when compression happened.
                String lenghtOfFile = file.length() + "";

                // Any MIME type containing "video" goes through the hand-built streaming
                // connection. Everything else, including compressed images, goes through Retrofit.
                if (mime.contains("video")) {
                    response = makeHttpPostRequestUsingClient_UrlConnection(myServerUrl, file, strImageName,
                            lenghtOfFile, filemd5, capturedDate, orientation, uploadPath, username,
                            password, private_key, lastModifiedTime, originalFileSize, fileIcon, location, faceServerName, people);
                } else {
                    response = makeHttpPostRequestUsing_Retrofit(myServerUrl, file, strImageName,
                            lenghtOfFile, filemd5, capturedDate, orientation, uploadPath, username,
                            password, private_key, lastModifiedTime, originalFileSize, fileIcon, location, faceServerName, people, mime);
                }
                AppLogger.log(context, "In upload(): strResponse = :" + response + " filename = " + file.getName());

            } else {
                AppLogger.log(context, "In upload(): Unable to read file:" + file.getName());
                response="unable to read file";
            }
        } catch (Exception e) {
            AppLogger.log(context, "In upload():Exception is---" + strImageName + ":size" + strFileSize + "::" + e.getMessage());
            e.printStackTrace();
            response = "Exception occured while processing upload";
        }

        return response;
    }

    /**
     * Resumable PUT variant. It continues sending from a byte offset using the upload id and auth
     * from getUploadID, optionally scoped to a device id. It returns "success", "uploading
     * cancelled" or the default failure text.
     */
    private String makeHttpPutRequestUsingClient_urlConnection(String serverUrl, Long offset, File file,
                                                               String filename, String fileIcon, String location, String deviceUtility,
                                                               String deviceId, String uploadPath, String fileSize, String orientation,
                                                               String filemd5, boolean people) {
        String response = "exception occured while uploading";
        InputStream is = null;

        DataOutputStream outputStream = null;
        RandomAccessFile raf = null;

        try {

            URL url = new URL(serverUrl);
            urlConnection = (HttpsURLConnection) url.openConnection();
            try {
                // Any of the four certificate setup failures becomes an IOException with a
                // localized message. The outer catch then logs it and returns the default failure
                // text.
                urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            urlConnection.setRequestMethod("PUT");
            urlConnection.setReadTimeout(180000);
            urlConnection.setConnectTimeout(60000);

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setAllowUserInteraction(false);

            // Chunked streaming with 1024-byte chunks makes the connection send the body as it is
            // written instead of buffering the whole file in memory.
            urlConnection.setChunkedStreamingMode(1024);
            urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(context.getApplicationContext()) + ")");

            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            // upload_id and auth obtained from getUploadID
            urlConnection.setRequestProperty("upload_id", myUploadID);
            urlConnection.setRequestProperty("auth", myUploadAuth);
            if (deviceUtility.equalsIgnoreCase("yes")) {
                urlConnection.setRequestProperty("device_id", deviceId);
            }

            // A non-zero offset adds an open-ended range such as "bytes=1048576-". Offset 0 sends
            // the full body without a range header.
            if (!offset.equals(0L)) {
                urlConnection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            // Path and file name are URL-encoded because they travel as header values and may
            // contain spaces or non-ASCII characters.
            String encodedUriPath = URLEncoder.encode(uploadPath, "UTF-8");
            urlConnection.setRequestProperty("p", encodedUriPath);

            String encodedFilename = URLEncoder.encode(filename, "UTF-8");
            urlConnection.setRequestProperty("file_name", encodedFilename);

            urlConnection.setRequestProperty("file_size", fileSize);
            urlConnection.setRequestProperty("ornt", orientation);
            urlConnection.setRequestProperty("async", "yes");
            urlConnection.setRequestProperty("isRootUpload", "false");

            AppLogger.log(context, " start Upload put request  destination path = " + deviceId + uploadPath + "/" + filename);

            if (people) {
                try {
                    urlConnection.setRequestProperty("isPeopleEnabled", "1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    urlConnection.setRequestProperty("isPeopleEnabled", "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // For newly created accounts the checksum and camera-upload headers are left out.
            boolean isAccountCreatedNewely = Utility.isAccountCreatedNewely(context.getApplicationContext());

            if (!isAccountCreatedNewely) {
                urlConnection.setRequestProperty("Photo_MD5", filemd5);
                urlConnection.setRequestProperty("Camera_upload", "Yes");
            }

            // Location is resolved to an address only when the MIME group is 1 or 2. Otherwise
            // "loc" is an empty string. If geocoding throws, the JSON stays empty and the request
            // still proceeds.
            JSONObject jLoc_desc = new JSONObject();

            try {
                if (fileIcon.equals(String.valueOf(1)) || fileIcon.equals(String.valueOf(2))) {
                    jLoc_desc.put("loc", getAddressLine(location)).put("time", "")
                            .put("desc", "");
                } else {
                    jLoc_desc.put("loc", "").put("time", "")
                            .put("desc", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            urlConnection.setRequestProperty("location", FileUploadHandler.toAsciiJson(jLoc_desc.toString()));

            outputStream = new DataOutputStream(
                    urlConnection.getOutputStream());

            // A RandomAccessFile is used so the read can start at the offset the server already
            // holds.
            raf = new RandomAccessFile(file, "r");
            // continue the upload from the given offset
            raf.seek(offset);
            byte[] buf = new byte[1024 * 16];
            int read = 0;

            // Progress counts from the offset, so a resume at 600 of 1000 bytes first reports
            // about 60 percent after the next chunk.
            long position = offset;
            long length = file.length();
            AppLogger.log(context, "Starting Uploading for:" + filename
                    + ":from makeHttpPutRequestUsingClient_urlConnection()");
            // Before each 16 KB chunk is written, the loop stops if a cancel flag is set, if the
            // active network is not Wi-Fi and uploading over data is off, or if the battery flag
            // is set.
            while ((read = raf.read(buf)) >= 0) {

                // stop on cancel, on a data connection when data plan upload is off, or on low battery
                if (isCancelled || cancelAll
                        || (!isCurrentlyUsingWifi(context) && !shouldUploadInDataPlan(context))
                        || isBatteryLow(context)) {
                    // reset isCancelled flag to false so as to start uploading from next file from queue
                    isCancelled = false;
                    AppLogger.log(context, "cancelled:" + filename
                            + " from makeHttpPutRequestUsingClient_urlConnection()");
                    break;
                }

                // Example: with 49152 of 100000 bytes written, progress is 49152*100/100000, which
                // is 49 after integer division. A failed write ends the loop but still goes on to
                // read the reply.
                position += read;
                try {
                    //write output
                    outputStream.write(buf, 0, read);
                    //published progress
                    int progress = (int) ((position * 100) / length);

                    publishProgress(progress);
                } catch (Exception e) {
                    break; //stop sending on a write failure
                }
            }

            // The body is closed before getInputStream so the request completes and the server
            // reply can be read and parsed. An IOException here also queries the response code and
            // is only logged.
            try {
                outputStream.flush();
                outputStream.close();
                is = urlConnection.getInputStream();
                if (is != null) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(is));
                    StringBuilder out = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                    }
                    parseUploadResponse(out.toString());
                }
            } catch (IOException ioe) {
                urlConnection.getResponseCode();
                AppLogger.log(context, "IOException in makeHttpPutRequestUsingClient_urlConnection:" + filename + ":" + ioe.getMessage());
            } catch (Exception ex) {
                AppLogger.log(context, "IOException in makeHttpPutRequestUsingClient_urlConnection:" + filename + ":" + ex.getMessage());
            }

            if (!isCancelled) {
                response = "success";
            } else {
                // reset isCancelled flag to false so as to start uploading from next file from queue
                isCancelled = false;
                response = "uploading cancelled";
            }

        } catch (IOException ioe) {
            AppLogger.log(context, "IOException in makeHttpPutRequestUsingClient_urlConnection:" + filename + ":" + ioe.getMessage());
        } catch (Exception e) {
            AppLogger.log(context, "Exception in makeHttpPutRequestUsingClient_urlConnection:" + filename + ":" + e.getMessage());
        } finally {
            // The output stream is closed here only when the file was opened, so a failure before
            // opening the file skips that close.
            if (raf != null) {
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The shared connection field is always cleared, so a later
            // getUploadResponseFromResponse cannot reuse a finished connection.
            if (urlConnection != null)
                urlConnection.disconnect();
            urlConnection = null;

        }
        AppLogger.log(context, "makeHttpPutRequestUsingClient_UrlConnection response: " + filename + " :: response = " + response);
        return response;

    }

    /**
     * Resumable PUT through RetrofitUtility. This object is passed as the progress callback,
     * together with the source path and destination folder from the last sendFileToServer.
     */
    private String makeHttpPutRequestUsing_Retrofit(String serverUrl, String localPath, String path,
                                                    Long offset, File file, String fileIcon, String location,
                                                    String destinationPath, String size, String orientation,
                                                    String captured_date, String deviceUtility, String deviceId, String username,
                                                    boolean people, String password, String private_key) {

        RetrofitUtility retrofitUtility = new RetrofitUtility(context);
        return retrofitUtility.constructHeadersForFileUploadPutRequest(serverUrl, localPath, path,
                offset, file, fileIcon, location, destinationPath, size, orientation,
                captured_date, deviceUtility, deviceId, username, people,
                this.path, selectedDrivePath, false, this, password, private_key);
    }

    /**
     * Sends the whole file in one streamed POST, used by upload for video. Credentials, dedup
     * device id, checksum, times and location go in headers. The result is the parsed server
     * reply, "uploading cancelled", "fail" or the default failure text.
     */
    private String makeHttpPostRequestUsingClient_UrlConnection(String serverUrl, File file, String filename,
                                                                String fileSize, String filemd5, String capturedDate,
                                                                String orientation, String uploadPath, String username,
                                                                String password, String private_key, String lastModifiedTime,
                                                                String originalFileSize, String fileIcon, String location,
                                                                String faceServerName, boolean people) {
        // This default is what completeUploadProcess sees when an exception skips every later
        // assignment, and it maps that to handleIncompleteUploads.
        String response = "exception occured while uploading";
        InputStream is = null;
        BufferedOutputStream outputStream = null;
        FileInputStream fileInputStream = null;

        try {
            URL url = new URL(serverUrl);
            // Open a HTTP connection to the URL
            urlConnection = (HttpsURLConnection) url.openConnection();
            // Read and connect both wait up to 180000 ms, which suits long video bodies.
            urlConnection.setReadTimeout(180000);
            urlConnection.setConnectTimeout(180000);
            // Allow Outputs
            urlConnection.setDoOutput(true);

            urlConnection.setDoInput(true);

            // Don't use a cached copy.
            urlConnection.setUseCaches(false);
            urlConnection.setChunkedStreamingMode(1024);
            // Asking for an identity encoding keeps the reply as plain text for the line reader
            // below.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(context.getApplicationContext()) + ")");
            urlConnection.setRequestProperty("uid", username);
            // The password is URL-encoded because it travels as a header value. The private key is
            // added only when non-empty.
            urlConnection.setRequestProperty("pwd", URLEncoder.encode(password, "UTF-8"));
            if (private_key != null) {
                if (!private_key.equals(""))
                    urlConnection.setRequestProperty("pvtkey", URLEncoder.encode(private_key, "UTF-8"));
            }
            String dedup = settings_log_count.getString("dedup", "no");
            String device_id = settings_log_count.getString("device_id_byserver", "");

            // With dedup on, the server-assigned device id is sent so the server can scope the
            // upload to that device.
            if (dedup.equalsIgnoreCase("yes")) {
                urlConnection.setRequestProperty("device_id", URLEncoder.encode(device_id, "UTF-8"));
            }
            String encodedUri = URLEncoder.encode(uploadPath, "UTF-8");
            urlConnection.setRequestProperty("p", encodedUri);

            String encodedFilename = URLEncoder.encode(filename, "UTF-8");

            urlConnection.setRequestProperty("file_name", encodedFilename);

            urlConnection.setRequestProperty("file_size", fileSize);
            urlConnection.setRequestProperty("ornt", orientation);
            urlConnection.setRequestProperty("async", "yes");
            urlConnection.setRequestProperty("isRootUpload", "false");

            if (people) {
                try {
                    urlConnection.setRequestProperty("isPeopleEnabled", "1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    urlConnection.setRequestProperty("isPeopleEnabled", "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            boolean isAccountCreatedNewely = Utility.isAccountCreatedNewely(context.getApplicationContext());
            if (!isAccountCreatedNewely) {
                urlConnection.setRequestProperty("Photo_MD5", filemd5);
                urlConnection.setRequestProperty("Camera_upload", "Yes");
            }

            // The capture time and raw location string are sent as a small JSON object, for
            // example {"ct":"…","lc":"12.5x77.3"}.
            JSONObject jparam = new JSONObject();

            try {

                jparam.put("ct", capturedDate).put("lc", location);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            urlConnection.setRequestProperty("capture_time", jparam.toString());

            JSONObject jLoc_desc = new JSONObject();

            try {
                if (fileIcon.equals(String.valueOf(1)) || fileIcon.equals(String.valueOf(2))) {
                    jLoc_desc.put("loc", getAddressLine(location)).put("time", "")
                            .put("desc", "");
                } else {
                    jLoc_desc.put("loc", "").put("time", "")
                            .put("desc", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            urlConnection.setRequestProperty("location", FileUploadHandler.toAsciiJson(jLoc_desc.toString()));

            // The last-modified time and checksum headers come from sendFileToServer and upload.
            // filemd5 is sent both as "chk" and, for older accounts, as "Photo_MD5".
            urlConnection.setRequestProperty("file_lmd", lastModifiedTime);

            urlConnection.setRequestProperty("chk", filemd5);

            // Open a stream which can write to the URL
            outputStream = new BufferedOutputStream(urlConnection.getOutputStream());

            // Open a stream to read the file
            fileInputStream = new FileInputStream(file);

            byte[] buf = new byte[1024 * 16];
            int read = 0;

            // Progress counts from zero, so the first 16 KB chunk of a 1638400-byte video reports
            // 1 percent.
            long position = 0;
            // Taken from the length string built in upload, so it matches the bytes actually read.
            // An empty file reads -1 at once, so the division below never runs with zero.
            long totalLength = Long.parseLong(fileSize);
            boolean work_cancelled = false;
            // The network, battery and cancel conditions are checked before each chunk is written.
            while ((read = fileInputStream.read(buf)) >= 0) {

                // stop on cancel, on a data connection when data plan upload is off, or on low battery
                if (isCancelled || cancelAll || work_cancelled
                        || (!isCurrentlyUsingWifi(context) && !shouldUploadInDataPlan(context))
                        || isBatteryLow(context)) {
                    // Cancelling here resets the one-shot flag, removes the unique work named
                    // after the source path, and returns directly. The finally block still closes
                    // the streams and the connection.
                    isCancelled = false;
                    WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(path);
                    return "uploading cancelled";
                }

                // The WorkManager state is sampled after the check above, so a cancellation seen
                // now stops the loop one chunk later.
                work_cancelled = UtilityWorkManager.isWorkCancelled(context.getApplicationContext(), path);
                position += read;
                try {
                    outputStream.write(buf, 0, read);

                    int progress = (int) ((position * 100) / totalLength);

                    publishProgress(progress);
                } catch (Exception e) {
                    // A failed write ends the loop. The flush below may then throw, and the outer
                    // catch keeps the default failure text.
                    break; //stop sending on a write failure
                }
            }

            outputStream.flush();
            outputStream.close();
            // Cancellation is checked again after the last chunk, because the flags may change
            // while the final bytes are sent. In that case the server reply is not read.
            boolean workCancelled = UtilityWorkManager.isWorkCancelled(context.getApplicationContext(), path);
            if (isCancelled || cancelAll || workCancelled) {
                isCancelled = false;
                response = "uploading cancelled";
            } else {
                String uploadResponse;
                try {
                    is = urlConnection.getInputStream();
                    // A null stream and read errors each produce a text that completeUploadProcess
                    // routes to handleIncompleteUploads.
                    if (is == null) {
                        uploadResponse = "input stream is not available";
                    } else {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(is));
                        StringBuilder out = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            out.append(line);
                        }
                        uploadResponse = parseUploadResponse(out.toString());
                    }
                } catch (IOException ioe) {
                    urlConnection.getResponseCode();
                    AppLogger.log(context, "IOException in makeHttpPostRequestUsingClient_UrlConnection:" + filename + ":" + ioe.getMessage());
                    ioe.printStackTrace();
                    uploadResponse = "exception occured while uploading";
                } catch (Exception e) {
                    AppLogger.log(context, "IOException in makeHttpPostRequestUsingClient_UrlConnection:" + filename + ":" + e.getMessage());
                    e.printStackTrace();
                    uploadResponse = "exception occured while uploading";
                }

                // A blank parsed reply becomes "fail". completeUploadProcess has no branch for
                // that, so the row status is left unchanged.
                response = uploadResponse.trim().equals("") ? "fail" : uploadResponse;
            }

        } catch (IOException e1) {
            AppLogger.log(context, "IOException in makeHttpPostRequestUsingClient_UrlConnection:" + filename + ":" + e1.getMessage());
        } catch (Exception e4) {
            final Exception e = e4;
            AppLogger.log(context, "Exception in makeHttpPostRequestUsingClient_UrlConnection:" + filename + ":" + e.getMessage());

        } finally {

            // The output stream is closed here only when the file stream was opened. An early
            // connection failure leaves only the connection to close.
            if (fileInputStream != null) {
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                try {
                    fileInputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null)
                urlConnection.disconnect();
            urlConnection = null;

        }
        AppLogger.log(context, "makeHttpPostRequestUsingClient_UrlConnection response: " + filename + " :: response = " + response);
        return response;
    }

    /**
     * Default upload path for non-video files. It adds the stored dedup flag and device id and
     * hands everything to RetrofitUtility, with this object as the progress callback. The string
     * it returns goes through the same completeUploadProcess mapping as the POST path.
     */
    private String makeHttpPostRequestUsing_Retrofit(String serverUrl, File file, String filename,
                                                     String fileSize, String filemd5, String capturedDate,
                                                     String orientation, String uploadPath, String username,
                                                     String password, String private_key, String lastModifiedTime,
                                                     String originalFileSize, String fileIcon, String location,
                                                     String faceServerName, boolean people, String mime) {

        String dedup = settings_log_count.getString("dedup", "no");
        String device_id = settings_log_count.getString("device_id_byserver", "");
        RetrofitUtility retrofitUtility = new RetrofitUtility(context);
        return retrofitUtility.constructHeadersForFileUploadPostRequest(serverUrl, file, filename,
                fileSize, filemd5, capturedDate, orientation, uploadPath, username,
                password, private_key, lastModifiedTime,
                fileIcon, location, people, dedup, device_id, path,
                selectedDrivePath, false, false, this, mime);
    }

    /**
     * Retrofit reports raw byte counts, for example 3 MB of 12 MB gives 25. A totalBytes of zero
     * makes the long division throw ArithmeticException.
     */
    @Override
    public void fileUploadProgressUpdateCallBackMethod(long bytesUploaded, long totalBytes) {
        publishProgress((int) (bytesUploaded * 100L / totalBytes));
    }

    /**
     * Falls back to the unencoded value if UTF-8 is reported as unsupported.
     */
    private String encodeString(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }

    // location is "latitudexlongitude"; resolves it to an address description
    private JSONObject getAddressLine(String location) {
        // Split on "x": "12.97x77.59" yields two parts. "x" and "12.97x" yield fewer, which leaves
        // every address field empty. A non-numeric part makes parseDouble throw to the caller.
        String[] latLong = location.split("x");
        String featureName = "";
        String adminArea = "";
        String subAdminArea = "";
        String locality = "";
        String subLocality = "";
        String thoroughfare = "";
        String subThoroughfare = "";
        String countryName = "";
        if (latLong.length > 1) {
            String latitudeText = latLong[0];
            String longitudeText = latLong[1];
            if (!latitudeText.equals("") && !longitudeText.equals("")) {
                double latitude = Double.parseDouble(latitudeText);
                double longitude = Double.parseDouble(longitudeText);
                // Exact zeros and values outside the latitude range -90..90 or the longitude range
                // -180..180 skip geocoding. The JSON is then returned with empty strings.
                if (latitude != 0.0 && longitude != 0.0 && latitude >= -90.0 && latitude <= 90.0
                        && longitude >= -180.0 && longitude <= 180.0) {
                    Geocoder geocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());
                    Address address = null;
                    List<Address> addresses;
                    try {
                        // Asks the platform geocoder for at most one address. An IOException, such
                        // as no backend or no network, is treated as no result.
                        addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                        addresses = null;
                    }
                    if (addresses != null && addresses.size() > 0 && addresses.get(0) != null) {
                        address = addresses.get(0);
                    }
                    if (address != null) {
                        featureName = address.getFeatureName() != null ? address.getFeatureName() : "";
                        adminArea = address.getAdminArea() != null ? address.getAdminArea() : "";
                        subAdminArea = address.getSubAdminArea() != null ? address.getSubAdminArea() : "";
                        locality = address.getLocality() != null ? address.getLocality() : "";
                        subLocality = address.getSubLocality() != null ? address.getSubLocality() : "";
                        thoroughfare = address.getThoroughfare() != null ? address.getThoroughfare() : "";
                        subThoroughfare = address.getSubThoroughfare() != null ? address.getSubThoroughfare() : "";
                        if (address.getCountryName() != null) {
                            countryName = address.getCountryName();
                        }
                    }
                }
            }
        }
        // The keys are always all present: each missing address part becomes "", so the receiver
        // gets a fixed set of keys.
        JSONObject jAddress = new JSONObject();
        try {
            jAddress.put("nm", featureName);
            jAddress.put("adm", adminArea);
            jAddress.put("sadm", subAdminArea);
            jAddress.put("loc", locality);
            jAddress.put("sloc", subLocality);
            jAddress.put("tf", thoroughfare);
            jAddress.put("stf", subThoroughfare);
            jAddress.put("cn", countryName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jAddress;
    }

    /**
     * Callable from any thread. It hops to the main looper, hands the value to a fresh
     * ProgressUploadHandler, and for categories 1 and 2 also refreshes the dashboard on every
     * call.
     */
    private void publishProgress(final Integer progress) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    /*
                    Inform progresshandler to update ui
                     */
                    progressUploadHandler = new ProgressUploadHandler(Looper.getMainLooper());
                    // The value goes through a second message on the same main looper, so
                    // setProgress and its broadcast run on the UI thread after this post.
                    Message msg = progressUploadHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", progress);
                    msg.setData(bundle);
                    progressUploadHandler.sendMessage(msg);

                    /*
                    Inform dashboard for file type to update ui
                     */
                    if (category == 1 || category == 2) {
                        sendBroadcastToDashboardToUpdateCircleProgrss(context, category);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Main-looper handler that forwards a percentage from publishProgress into setProgress.
     */
    private class ProgressUploadHandler extends Handler {

        ProgressUploadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final int value = msg.getData().getInt("value");
            if (context != null) {
                // Only values from 1 to 100 are forwarded, so a zero from the first small chunk or
                // an out-of-range value from a callback is dropped. It also does nothing when
                // context is null.
                if (value > 0 && value <= 100) {
                    try {
                        setProgress(value);
                    } catch (Exception e) {
                        AppLogger.log(context, "Exception while publishing progress:" + path.substring(path.lastIndexOf("/") + 1) + ":" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Turns the upload result string into database status, notifications and account actions. It
     * checks connectivity, battery and permission first, and when any fails the row goes to 4
     * whatever the result was. Strings with no matching branch, such as "Empty Response", leave
     * the row as it is.
     */
    private void completeUploadProcess(String response) {
        String dedup = settings_log_count.getString("dedup", "no");

        if (!Utility.isOnline(context) || isBatteryLow(context)
                || !storagePermissionEnabled(context)) {
            handleNoInternetCase();
            AppLogger.log(context, TAG + " completeUploadProcess else block");
            return;
        }


        // A null result, which occurs when fileDetails existed but upload returned null, is
        // handled as a failure.
        if (response == null) {
            handleFailureCase();
        } else if (response.equalsIgnoreCase("SUCCESS")) {
            handleSuccessCase();
        } else if (response.equals("file details not found in DB")) {
            handleFailureCase();
        } else if (response.equals("unable to read file")) {
            handleUnableToReadFileCase();
        } else if (response.equalsIgnoreCase("exception occured while processing upload")) {
            // Processing exceptions, transport exceptions, a missing input stream, invalid
            // uploaded data and incomplete uploads all end in status 4 unless the row is already
            // in status 6.
            handleIncompleteUploads();
        } else if (response.equals("exception occured while uploading")) {
            handleIncompleteUploads();
        } else if (response.equals("uploading cancelled")) {
            handleCancelledCase();
        } else if (response.equals("input stream is not available")) {
            handleIncompleteUploads();
        } else if (response.equalsIgnoreCase("UPLOADED DATA IS INVALID")) {
            handleIncompleteUploads();
        } else if (response.toUpperCase().contains("INVALID SERVER ADDRESS")) {
            // The server address is refreshed, the row is set to 4, and startUploadProcess runs
            // once more. Status 4 passes the status gate there, and serverRetried stops a second
            // retry if the new server gives the same reply.
            getServerThreadCall();
            AppLogger.log(context, "In completeUploadProcess(): getServerThreadCall() called");
            changeUploadStatus(context, path, String.valueOf(4), destPath);
            if (!serverRetried) {
                serverRetried = true;
                startUploadProcess();
            }
        } else if (response.equalsIgnoreCase("invalid username or password") || response.equalsIgnoreCase("INVALID PASSWORD")) {
            // For account and credential replies, a localized toast is shown on the main thread
            // and Utility.deleteAlldata is called. The row status is not changed in these
            // branches.
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("result", context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            msg.setData(bundle);
            showToastHandler.sendMessage(msg);
            Utility.deleteAlldata(context);
        } else if (response.toUpperCase().contains("ACCOUNT NOT YET CONFIGURED")) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("result", context.getResources().getString(R.string.accountnotyetconfigured));
            msg.setData(bundle);
            showToastHandler.sendMessage(msg);
            Utility.deleteAlldata(context);
        } else if (response.contains("you are trying to access a canceled account")) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("result", context.getResources().getString(R.string.try_to_access_cancelled_account));
            msg.setData(bundle);
            showToastHandler.sendMessage(msg);
            Utility.deleteAlldata(context);
        } else if (response.toUpperCase().contains("ACCOUNT IS BLOCKED")) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("result", context.getResources().getString(R.string.account_blocked));
            msg.setData(bundle);
            showToastHandler.sendMessage(msg);
            Utility.deleteAlldata(context);
        } else if (response.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("result", context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            msg.setData(bundle);
            showToastHandler.sendMessage(msg);
            Utility.deleteAlldata(context);
        } else if (response.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("result", context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            msg.setData(bundle);
            showToastHandler.sendMessage(msg);
            Utility.deleteAlldata(context);
        } else if (response.contains("Your account is temporarily unavailable")) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("result", context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            msg.setData(bundle);
            showToastHandler.sendMessage(msg);
            Utility.deleteAlldata(context);
        } else if (response.equalsIgnoreCase(context.getResources().getString(R.string.server_error_connection_msg))) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("result", context.getResources().getString(R.string.server_error_connection_msg));
            msg.setData(bundle);
            showToastHandler.sendMessage(msg);
        } else if (response.contains("File could not be transferred. Used quota reached the limit")) {
            // Saving "true" makes quotaCheck fail at the next startUploadProcess, so later files
            // are not sent until the flag is cleared elsewhere. This file's row goes to 4.
            SharedPreferences.Editor editor = settings_log_count.edit();
            editor.putString("isquotafull", "true");
            editor.apply();
            Utility.quotaCheck(context);
            handleQuotaFullCase();
        } else if (response.contains("Your files could not be uploaded. Try again later")) {
            // status is left unchanged for this response
        } else if (response.contains("FILE ALREADY EXISTS")) {
            // An existing copy on the server counts as success: the row gets status 1 and the
            // file-info rows are written.
            handleSuccessCase();
        } else if (response.contains("INCOMPLETE UPLOAD")) {
            handleIncompleteUploads();
        } else if (response.contains("INVALID DEVICE ID")) {
            // Only applies when dedup is on. It clears all category rows, marks current categories
            // 3 and waiting files 6, and cancels every job tagged for uploads before the
            // notifications are updated.
            if (dedup.equalsIgnoreCase("yes")) {
                SharedPreferences.Editor editor = settings_log_count.edit();
                editor.putString("devicefolderdeldedup", "true");
                editor.apply();
                removeAllUploadCategories();
                updateCategoryStausForCancelling(category);
                updateUploadFilesStatusToCancel(category);
                // The cancellation covers all upload work with this tag, not only this file's
                // unique work, so the rest of the queue stops too.
                WorkManager.getInstance(context.getApplicationContext()).cancelAllWorkByTag("uploadServiceWorkManagerTag");
                handleCancelledCase();
                mNotificationHelper.completed(context);
                mNotificationHelper.deleteFolderDedupNotification(context, context.getResources().getString(R.string.DELETE_DEVICE_FOLDER_DEDUP_NOTIFICATION));
            }
        }
    }

    /**
     * Writes a JPEG copy at quality 60 into the app's compress folder under the original name,
     * carrying over orientation, date and GPS from the source EXIF. It returns null if decoding
     * fails or on IO errors or out-of-memory, so upload falls back to the original.
     */
    private File compressFile(String path, String strImageName) {
        Bitmap bitmap = null;
        File file = null;
        FileOutputStream outStream = null;
        try {

            // The first decode only fills outWidth and outHeight without allocating pixels, so the
            // returned bitmap is null at this point.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeFile(path, o);

            int width_tmp = o.outWidth, height_tmp = o.outHeight;

            // The source's own size is passed as the required size, so the cap is twice the pixel
            // count. For example 4000x3000 gives 12,000,000 ≤ 24,000,000, and the sample size
            // stays 1.
            o.inSampleSize = calculateInSampleSize(o, width_tmp, height_tmp);
            o.inJustDecodeBounds = false;
            o.inPurgeable = true;
            o.inInputShareable = true;

            // A 16 KB scratch buffer is supplied for the decoder.
            o.inTempStorage = new byte[16 * 1024];
            // An out-of-memory error on the full decode is caught here and leaves the bitmap null,
            // which returns null so the caller sends the original.
            try {
                bitmap = BitmapFactory.decodeFile(path, o);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            if (bitmap == null) {
                return null;
            }
            File compressFolder = new File(getCompressFolderPath(context.getApplicationContext()));
            try {
                compressFolder.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The .nomedia marker is created so that media scanners skip the temporary copies in
            // this folder.
            File file_nomedia = new File(compressFolder, ".nomedia");
            if (!file_nomedia.exists()) {
                try {
                    file_nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The copy keeps the source file name even when its extension is not a JPEG one.
            // deleteCompressFile depends on this name.
            file = new File(getCompressFolderPath(context.getApplicationContext()), strImageName);
            file.createNewFile();
            outStream = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outStream);

            try {
                ExifInterface oldExif = new ExifInterface(path);

                String exifDate = null;
                String exifGPSLatitude = null;
                String exifGPSLatitudeRef = null;
                String exifGPSLongitude = null;
                String exifGPSLongitudeRef = null;

                // Orientation defaults to ORIENTATION_UNDEFINED when the source has none, so the
                // tag is always written.
                String exifOrientation = String.valueOf(oldExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));
                exifGPSLatitude = oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                exifGPSLatitudeRef = oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                exifGPSLongitude = oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                exifGPSLongitudeRef = oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                exifDate = oldExif.getAttribute(ExifInterface.TAG_DATETIME);

                try {
                    ExifInterface newExif = new ExifInterface(file.getAbsolutePath());
                    newExif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation);
                    if (exifDate != null) {
                        try {
                            // The date is parsed and re-formatted with the shared UTC formatter. A
                            // value that does not match the pattern only logs and leaves the date
                            // out.
                            newExif.setAttribute(ExifInterface.TAG_DATETIME, sFormatter.format(sFormatter.parse(exifDate)));
                        } catch (Exception e) {
                            AppLogger.log(context, "Exception occurred while adding date to Exif info::" + e.getMessage());
                        }
                    }

                    // GPS is copied only when all four latitude and longitude values and refs are
                    // present, so the copy never gets a partial position.
                    if (exifGPSLatitude != null && exifGPSLatitudeRef != null && exifGPSLongitude != null && exifGPSLongitudeRef != null) {
                        newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exifGPSLatitude);
                        newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifGPSLatitudeRef);

                        newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exifGPSLongitude);
                        newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifGPSLongitudeRef);
                    }
                    // The EXIF changes reach the new file only through this save. If any step
                    // above throws, the compressed image is still returned, without the copied
                    // tags.
                    newExif.saveAttributes();
                } catch (Exception e) {
                    AppLogger.log(context, "Exception occurred while adding Exif info::" + e.getMessage());
                }


            } catch (Exception e) {
                AppLogger.log(context, "Exception occurred while adding Exif info::" + e.getMessage());
            }
        } catch (IOException e) {
            // IOException and OutOfMemoryError discard the result. Other exceptions keep the file
            // object, so a copy that was created can still be returned.
            e.printStackTrace();
            file = null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            file = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed and the bitmap recycled on every path, including the early null
            // return after a failed decode.
            try {
                if (outStream != null) {
                    outStream.flush();
                    outStream.close();
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Grows the sample size one step at a time until width*height divided by its square is at most
     * twice reqWidth*reqHeight. For 8000x6000 against 2000x1500 the cap is 6,000,000: at 2 the
     * count is 12,000,000, at 3 it is about 5,333,333, so the result is 3.
     */
    private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        // width*height is multiplied as int before widening to float.
        float totalPixels = width * height;

        /* More downsampling pixels is considered than required */
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Removes the compressed copy for this name if one exists. Errors are only printed, so a
     * missing folder or a failed delete does not affect the upload result.
     */
    private void deleteCompressFile(String strImageName) {
        try {
            String path = getCompressFolderPath(context.getApplicationContext()) + File.separator + strImageName;
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server how many bytes it holds for the current upload id and auth. Equal sizes or
     * an "ERROR" reply give "". A partial upload gives "SUCCESS" and leaves the count in
     * number_uploaded_bytes. A bad server address returns null after a refresh, and other failures
     * give localized error text.
     */
    private String checkUploadedSize() {
        String response = "";
        String result = "";
        SharedPreferences fileServerPref = getContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String servername = fileServerPref.getString("servername", "");
        String myServerUrl_prefix = "https://";
        String myServerUrl_suffix = "/sc/evs/checkUploadedSize";
        String myServerUrl = myServerUrl_prefix + servername + myServerUrl_suffix;
        try {

            // The helper always rethrows with a non-null message, so the getMessage() call in the
            // IOException catch below gets text.
            String data = openHttpConnectionForCheckingUploadSize(myServerUrl);
            if (data.trim().equals("")) {
                result = context.getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);
            } else {
                XMLParser parser = new XMLParser(8, context.getApplicationContext());
                parser.parseDocument(data);

                response = parser.getResponse();
                // For example, 400 of 1000 bytes uploaded gives "SUCCESS" with
                // number_uploaded_bytes at 400, while 1000 of 1000 gives "".
                if (response.equalsIgnoreCase("SUCCESS")) {
                    Hashtable<String, String> table = parser.getTotalList().get(0);
                    number_uploaded_bytes = Long.parseLong(table.get("uploaded_file_size"));

                    AppLogger.log(context.getApplicationContext(), TAG + " uploaded bytes = " + number_uploaded_bytes);

                    Long actualFileSize = Long.parseLong(table.get("actual_file_size"));
                    if (number_uploaded_bytes.equals(actualFileSize)) {
                        result = "";
                    } else {
                        // partial upload
                        result = "SUCCESS";
                    }
                } else {
                    int i = response.indexOf("INVALID SERVER ADDRESS");
                    if (i != -1) {
                        getServerThreadCall();
                        return null;
                    }
                    if (response.equalsIgnoreCase("ERROR")) {
                        result = "";
                    } else {
                        result = context.getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);
                    }
                }
            }

        } catch (IOException e) {
            // A refused connection is reported as account maintenance. Any other IO failure
            // becomes the localized connection-error text.
            String error_msg = e.getMessage();
            error_msg = error_msg.contains("Connection refused") ? "ACCOUNT IS UNDER MAINTENANCE" : context.getApplicationContext().getResources().getString(R.string.server_error_connection_msg);
            result = error_msg;
        } catch (Exception e) {
            result = context.getApplicationContext().getResources().getString(R.string.ERROR_EXCEPTION);
        }
        return result;
    }

    /**
     * Registers an upload with the server before a resumable PUT. On success it stores the
     * returned id and auth in fields, the upload table and the resume record, and returns
     * "SUCCESS". Otherwise it returns the parser's error text, a localized error, or null after an
     * IOException.
     */
    private String getUploadID(String fileSize, String uploadPath, String fileName,
                               String orientation, String filePath, String filemd5,
                               String image_captured_date, String fileIcon, String file_lmd, String capturedDate,
                               String captured_type, String location,
                               String deviceUtility, String currentdevice, String deviceId) {

        AppLogger.log(context, "getUploadID::" + fileName);
        String response = null;
        InputStream is = null;
        SharedPreferences fileServerPref = getContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String username = fileServerPref.getString("username", "");
        String password = fileServerPref.getString("password", "");
        String servername = fileServerPref.getString("servername", "");
        // Credentials are read again from the main preferences. The private key is decrypted only
        // when one is stored.
        String private_key = fileServerPref.getString("encpassword", "");

        if (private_key != null && !private_key.equalsIgnoreCase("")) {
            private_key = Utility.getDecryptedPvtKey(context.getApplicationContext(), private_key);
        }
        String myServerUrl_prefix = "https://";
        String myServerUrl_suffix = "/sc/evs/getUploadID";
        String myServerUrl = myServerUrl_prefix + servername + myServerUrl_suffix;

        String image_captured_date_copy = image_captured_date;
        String file_lmd_copy = file_lmd;

        // A capture date of "-1" and a last-modified time that is empty or "-1" are replaced with
        // the current time. Only the copies are changed.
        if (image_captured_date.equalsIgnoreCase("-1")) {
            image_captured_date_copy = Utility.getCurrentTimeinlong().toString();
        }

        if (file_lmd.equals("") || file_lmd.equalsIgnoreCase("-1")) {
            file_lmd_copy = Utility.getCurrentTimeinlong().toString();
        }

        try {
            URL url = new URL(myServerUrl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            try {
                connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            }
            connection.setRequestMethod("POST");
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);

            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(context.getApplicationContext()) + ")");

            // The parameters are form-encoded into the POST body rather than sent as headers.
            // Uri.Builder does the percent-encoding.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", username)
                    .appendQueryParameter("pwd", password)
                    .appendQueryParameter("p", uploadPath)
                    .appendQueryParameter("file_name", fileName)
                    .appendQueryParameter("file_size", fileSize)
                    .appendQueryParameter("ornt", orientation);

            if (!private_key.equals("")) {
                builder.appendQueryParameter("pvtkey", private_key);
            }

            /*
             * Dedup Mobile Upload
             */

            if (deviceUtility.equalsIgnoreCase("yes")) {
                builder.appendQueryParameter("device_id", deviceId);
            }

            // A checksum of "0" is replaced by the file size string, so the server gets a non-zero
            // value for both "Photo_MD5" and "chk".
            if (filemd5.equalsIgnoreCase("0")) {
                filemd5 = fileSize;
            }

            boolean isAccountCreatedNewely = Utility.isAccountCreatedNewely(context.getApplicationContext());
            if (!isAccountCreatedNewely) {
                builder.appendQueryParameter("Photo_MD5", filemd5);
                builder.appendQueryParameter("Camera_upload", "Yes");
            }

            builder.appendQueryParameter("file_lmd", file_lmd_copy);

            JSONObject jparam_time = new JSONObject();

            try {
                jparam_time.put("ct", image_captured_date_copy).put("lc", location);

            } catch (JSONException e) {
                AppLogger.log(context, "getUploadID::" + fileName + "JSONException :: " + Utility.getStackTrace(e));
            } catch (Exception e2) {
                AppLogger.log(context, "getUploadID::" + fileName + "Exception :: " + Utility.getStackTrace(e2));
                e2.printStackTrace();
            }

            builder.appendQueryParameter("capture_time", jparam_time.toString());
            if (captured_type.equals("3")) {
                builder.appendQueryParameter("chk", filemd5);
            } else {
                builder.appendQueryParameter("chk", filemd5);
            }
            // getEncodedQuery returns the "a=b&c=d" form written as the request body in UTF-8.
            String query = builder.build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            is = connection.getInputStream();
            if (is != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is));
                String line = "";
                StringBuffer buffer = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                response = buffer.toString();
                // An empty body becomes the localized no-response text instead of being parsed.
                if (response.trim().equals("")) {
                    response = context.getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);
                } else {

                    XMLParser parser = new XMLParser(8, context.getApplicationContext());
                    parser.parseDocument(response);
                    String strResponse = parser.getResponse();
                    if (strResponse.equalsIgnoreCase("SUCCESS")) {
                        Hashtable<String, String> sections = parser.getTotalList().get(0);
                        myUploadID = sections.get("upload_id");
                        myUploadAuth = sections.get("auth");

                        // With dedup on, the database and resume keys get a "/" and the current
                        // device name as a prefix, for example "/Tablet" plus "/DCIM/a.jpg".
                        if (deviceUtility.equalsIgnoreCase("yes")) {
                            updateUploadIDInDb("/" + currentdevice + filePath,
                                    myUploadID, myUploadAuth);
                            // make the upload resumable
                            Utility.setFileResumable(context.getApplicationContext(),
                                    "/" + currentdevice + filePath, myUploadAuth, myUploadID);
                        } else {
                            updateUploadIDInDb(filePath, myUploadID, myUploadAuth);
                            // make the upload resumable
                            Utility.setFileResumable(context.getApplicationContext(),
                                    filePath, myUploadAuth, myUploadID);
                        }

                        response = "SUCCESS";
                    } else {
                        // The server's error text is returned as is. An invalid server address
                        // also starts a server lookup.
                        response = parser.getErrorMessage();
                        int i = response.indexOf("INVALID SERVER ADDRESS");
                        if (i != -1) {
                            getServerThreadCall();
                        }

                    }
                }
            }
        } catch (IOException e) {
            // The rethrown IOException is caught at once, so only the log and stack trace remain.
            // The method returns whatever response held, which is null when the failure came
            // before the body was read.
            AppLogger.log(context, "getUploadID::" + fileName + "IOException :: " + Utility.getStackTrace(e));
            String error_msg = e.getMessage();
            try {
                if (error_msg != null) {
                    throw new IOException(error_msg);
                }
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.server_error_connection_msg));
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            AppLogger.log(context, "getUploadID::" + fileName + "Exception 1 :: " + Utility.getStackTrace(e));
            response = context.getApplicationContext().getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    /**
     * Saves the upload id and auth on the upload row for this path. Exceptions are only printed.
     */
    private void updateUploadIDInDb(String strFileName, String strUploadID,
                                    String strUploadAuth) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("uploadid", strUploadID);
            cv.put("uploadauth", strUploadAuth);
            Utility.updateUploadtable(context.getApplicationContext(), strFileName, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored upload record for the source and destination pair, or null when the
     * lookup throws.
     */
    private UploadStatus getUploadIDFromDbNotEqualStatus(String strFileName, String destPath) {
        UploadStatus mupp = null;
        try {
            mupp = Utility.getUploadIdForfilepath(context.getApplicationContext(), strFileName, destPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mupp;
    }


    /**
     * Static setter. It stops the next chunk check in whichever instance is transferring, and that
     * loop then resets it.
     */
    public static void setCancelFlag(boolean value) {
        isCancelled = value;

    }

    /**
     * Static setter for the stop-everything flag. The transfer loops check it but never clear it.
     */
    public static void setCancelAllFlag(boolean value) {
        cancelAll = value;

    }

    /**
     * Looks up the server address again with the stored credentials. It does nothing on an
     * instance without a context, such as the singleton.
     */
    private void getServerThreadCall() {
        if (context != null) {
            HttpUtils.getServerAddress(settings_log_count.getString("username", ""),
                    settings_log_count.getString("password", ""), context, false);
        }
    }

    /**
     * Posts the upload id and auth, plus the device id when dedup is on, and returns the raw reply
     * text, or "" if no stream came back. Every IOException is rethrown with a non-null message.
     */
    private String openHttpConnectionForCheckingUploadSize(
            String myServerUrl) throws IOException {

        InputStream is = null;
        String result = "";
        try {
            URL url = new URL(myServerUrl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            try {
                connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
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
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);

            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(context.getApplicationContext()) + ")");

            Uri.Builder builder = new Uri.Builder()

                    .appendQueryParameter("upload_id", myUploadID)
                    .appendQueryParameter("auth", myUploadAuth);

            String dedup = settings_log_count.getString("dedup", "no");
            String device_id = settings_log_count.getString("device_id_byserver", "");

            if (dedup.equalsIgnoreCase("yes")) {
                builder.appendQueryParameter("device_id", device_id);
            }

            String query = builder.build().getEncodedQuery();

            OutputStream os = connection.getOutputStream();

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            is = connection.getInputStream();

            if (is != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is));
                String line = "";
                StringBuffer buffer = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                result = buffer.toString();
            }
        } catch (IOException e) {

            // An exception without a message is replaced by the localized connection-error text.
            String error_msg = e.getMessage();
            if (error_msg != null) {
                throw new IOException(error_msg);
            }
            throw new IOException(context.getApplicationContext().getResources().getString(R.string.server_error_connection_msg));

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Marks the row with status 5 unless it is already in status 6, then refreshes the totals
     * notification.
     */
    private void handleFailureCase() {

        if (!isStatusCancelled(category, path)) {

            // Also writes the path to the platform log at error level, in addition to the status
            // change below.
            Log.e("handleFailureCase", ""+" path = " + path);
            changeUploadStatus(context, path, "5", destPath);
        }

        mNotificationHelper.totalRequestUpdate(context, category);
    }

    private void handleUnableToReadFileCase() {

        // Status 8 is written unconditionally, even over status 6. The completed notification
        // follows when no file of this category is still waiting.
        changeUploadStatus(context, path, String.valueOf(8), destPath);
        if (!areFilesWithTransferredStatusExist(category)) {

            AppLogger.log(context, TAG + ": handleFailureCase() calling showCompletedNotification() ");
            mNotificationHelper.showCompletedNotification(context, category);
        } else {
            mNotificationHelper.totalRequestUpdate(context, category);
        }
    }

    /**
     * Resets the row to 4 unless it is in status 6, then refreshes the totals notification.
     */
    private void handleIncompleteUploads() {

        if (!isStatusCancelled(category, path))
            changeUploadStatus(context, path, String.valueOf(4), destPath);
        mNotificationHelper.totalRequestUpdate(context, category);

    }

    /**
     * True only when a row with this category and source path has status 6. Query errors count as
     * not cancelled.
     */
    private boolean isStatusCancelled(int category, String path) {

        boolean isCancelled = false;
        Cursor cursor = null;
        try {
            // The path is escaped with sqlEscapeString because it is joined into the SQL text, and
            // quotes in file names would otherwise break the clause.
            String where = "uploadfilemime" + "=" + String.valueOf(category) +
                    " AND " + "uploadstatus" + "=" + String.valueOf(6)
                    + " AND " + "uploadfilepath" + "=" + DatabaseUtils.sqlEscapeString(path);
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null, where, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    isCancelled = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isCancelled;
    }

    /**
     * Quota exhaustion only resets this row to 4. The saved quota flag is what stops later files.
     */
    private void handleQuotaFullCase() {

        changeUploadStatus(context, path, "4", destPath);
    }

    private void handleNoInternetCase() {
        changeUploadStatus(context, path, "4", destPath);
    }

    /**
     * Marks the row 1 and adds the file-info rows from the snapshot built in sendFileToServer,
     * with any compressed name and size. It then shows completion once no file of this category is
     * pending, or refreshes the totals otherwise.
     */
    private void handleSuccessCase() {

        changeUploadStatus(context, path, String.valueOf(1), destPath);
        insertintoFileInfoDB(uploadingFileInfo.getDestPath(), uploadingFileInfo.getFileName(),
                uploadingFileInfo.getLmd(), uploadingFileInfo.getSize(), uploadingFileInfo.getCapture_date(),
                uploadingFileInfo.getLocation(), uploadingFileInfo.getChk());
        if (!areFilesWithTransferredStatusExist(category)) {
            mNotificationHelper.showCompletedNotification(context, category);
        } else {
            mNotificationHelper.totalRequestUpdate(context, category);
        }
    }

    /**
     * Leaves the row status alone and only decides between the completed notification and a totals
     * refresh.
     */
    private void handleCancelledCase() {

        if (!areFilesWithTransferredStatusExist(category)) {
            AppLogger.log(context, TAG + ": handleCancelledCase() calling showCompletedNotification()");
            mNotificationHelper.showCompletedNotification(context, category);
        } else {
            mNotificationHelper.totalRequestUpdate(context, category);
        }

    }

    /**
     * Sets status 3 on every category row for this category that has the current-upload column at
     * 1, using bound selection arguments.
     */
    private  void updateCategoryStausForCancelling(int category) {

        String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ?"
                + " AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";

        String selectionArgs[] = {category + "", String.valueOf(1)};
        ContentValues values = new ContentValues();
        values.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 3);

        context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, values, selection, selectionArgs);
    }

    /**
     * Moves every row of this category that is still in status 0 to status 6. Rows in other
     * statuses are not touched.
     */
    private void updateUploadFilesStatusToCancel(int category) {
        ContentValues values = new ContentValues();
        values.put("uploadstatus", String.valueOf(6));
        String selectionArgs[] = {category + "", "0"};
        context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, values,
                "uploadfilemime" + " = ?"
                        + " AND " + "uploadstatus" + " = ?", selectionArgs);
    }

    /**
     * A null selection deletes every category row, not just this category's.
     */
    private void removeAllUploadCategories() {
        context.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, null);
    }

    /**
     * True when any row of this category is in status 7, 0, 2 or 4. The handlers use it to choose
     * between the completed notification and a totals refresh.
     */
    private boolean areFilesWithTransferredStatusExist(int category) {

        boolean isFileExist = false;
        Cursor cursor = null;

        try {
            String where = "uploadfilemime" + "=" + String.valueOf(category) +
                    " AND " + "uploadstatus" + " IN(?,?,?,?)";
            String[] whereArgs = {String.valueOf(7), String.valueOf(0), String.valueOf(2), String.valueOf(4)};
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null, where, whereArgs, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    isFileExist = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isFileExist;
    }

    // send broadcast to the dashboard to update circle progress
    private static void sendBroadcastToDashboardToUpdateCircleProgrss(Context context, int category) {
        // Only the category goes with the broadcast. The dashboard receiver works out the progress
        // itself.
        final Intent intent = new Intent();
        intent.setAction("com.dordero.android.idriveonline.DashboardActivityNew.updateUploadProgress");
        intent.putExtra("uploadCategory", category);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sets status 6 for this source and destination pair through Utility.
     */
    private void updateUploadFilesStatusToCancel(String path, String destPath) {
        Utility.changeUploadStatus(context, path, "6", destPath);

    }

    /**
     * True when a row matches both the escaped source and destination paths with status 6. Query
     * errors count as false.
     */
    private boolean ifFilesStatusCancelled(String path, String destPath) {
        boolean isCancelled = false;
        Cursor cursor = null;
        try {
            String where = "uploadfilepath" + "=" + DatabaseUtils.sqlEscapeString(path) +
                    " AND " + "uploaddestpath" + "=" + DatabaseUtils.sqlEscapeString(destPath) +
                    " AND " + "uploadstatus" + "=" + String.valueOf(6);
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null, where, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                isCancelled = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isCancelled;
    }

    /**
     * Reads and parses the reply from the shared connection field, then disconnects it and clears
     * the field. Read errors keep the default failure text, and a null stream gives "input stream
     * is not available".
     */
    private String getUploadResponseFromResponse() {
        String response = "exception occured while uploading";
        InputStream is = null;
        try {
            is = urlConnection.getInputStream();
            if (is != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is));
                String line = "";
                StringBuilder buffer = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                response = parseUploadResponse(buffer.toString());
            } else {
                response = "input stream is not available";
            }
        } catch (IOException ex) {
            // keep the default failure response
        } catch (Exception ex) {
            // keep the default failure response
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null)
                urlConnection.disconnect();
            urlConnection = null;
        }
        return response;
    }

    /**
     * Reduces an XML reply to one string for completeUploadProcess. "ERROR" gives the server's
     * message. "SUCCESS" stays only if the table's message is also SUCCESS; otherwise it becomes
     * desc, or "Empty Response" when desc or message is missing. Null or empty input gives "Empty
     * Response".
     */
    private String parseUploadResponse(String data) {
        String response = "Empty Response";
        if (data != null && !data.equals("")) {
            responseParser.parseDocument(data);
            response = responseParser.getResponse();
            if (response.equalsIgnoreCase("ERROR")) {
                response = responseParser.getErrorMessage();
            } else if (response.equalsIgnoreCase("SUCCESS")) {
                // Example: a SUCCESS reply whose table message is "FILE ALREADY EXISTS" with that
                // same desc returns the desc, which completeUploadProcess treats as success.
                Hashtable<String, String> table = responseParser.getTableData();
                if (table.containsKey("message")) {
                    if (!table.get("message").equalsIgnoreCase("SUCCESS")) {
                        if (table.containsKey("desc")) {
                            response = table.get("desc");
                        } else {
                            response = "";
                        }
                    }
                } else {
                    response = "";
                }
            }

            if (response == null || response.equals("")) {
                response = "Empty Response";
            }
        }
        return response;
    }

    /**
     * Returns the raw status of the first row matching category and escaped path, or "" when no
     * row exists or the query fails.
     */
    private String isStatusUploadingOrCanceled(int category, String path) {
        Cursor cursor = null;
        String status = "";
        try {
            String where = "uploadfilemime" + "=" + String.valueOf(category) +
                     " AND " + "uploadfilepath" + "=" + DatabaseUtils.sqlEscapeString(path);
            String[] projection = {"uploadstatus"};
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, projection, where, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    status = cursor.getString(cursor.getColumnIndex("uploadstatus"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * Reads a battery flag kept in the main preferences. This class only reads it and never sets
     * it.
     */
    private boolean isBatteryLow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        if (prefs.getBoolean("isBatteryLow", false)) {
            return true;
        }
        return false;
    }

    /**
     * Data-plan uploads are allowed when the per-user "UploadMethod" value contains "data". An
     * empty or missing value means Wi-Fi only.
     */
    private boolean shouldUploadInDataPlan(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        String uploadPref = prefs.getString("UploadMethod", "");
        if (uploadPref.contains("data")) {
            return true;
        }
        return false;
    }

    /**
     * No active network counts as not Wi-Fi. Combined with data uploads being off, this stops the
     * transfer loops.
     */
    private boolean isCurrentlyUsingWifi(Context context) {
        Integer networkType = getNetworkType(context);
        if (networkType != null) {
            return networkType.equals(ConnectivityManager.TYPE_WIFI);
        }
        return false;
    }

    /**
     * Returns the active network's legacy type constant, or null when there is no connectivity
     * service or no active network.
     */
    private Integer getNetworkType(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (connManager != null) {
            activeNetwork = connManager.getActiveNetworkInfo();
        }
        if (activeNetwork != null) {
            return activeNetwork.getType();
        }
        return null;
    }

    private boolean storagePermissionEnabled(Context context) {
        // Categories 1, 2 and 6 map to the photos, videos and music permission. Every other
        // category checks the general media permission.
        PermissionType media = category == 1 ? PermissionType.PHOTOS : category == 2 ? PermissionType.VIDEOS : category == 6 ? PermissionType.MUSIC : PermissionType.MEDIA;
        if (PermissionChecker.INSTANCE.checkCategoryArray(context, media)) {
            return true;
        }
        return false;
    }

    private boolean quotaCheck(Context context) {
        SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String full = settings.getString("isquotafull", "false");

        // Any stored value other than "false" counts as full, including "true" written by
        // completeUploadProcess.
        if (!full.equals("false")) {
            AppLogger.log(context, "quotaCheck():Quota is full");
            return true;
        }
        return false;
    }

    /**
     * Delegates to UploadInfoDB. Failures are only logged, so callers carry on even when the
     * status was not saved.
     */
    private void changeUploadStatus(Context context, String filePath,
                                    String uploadStatus, String newFileName) {

        try {
            // update upload status
            UploadInfoDB uploadDB = new UploadInfoDB(context);
            uploadDB.changeUploadStatus(filePath, uploadStatus, newFileName);
        } catch (Exception e) {
            AppLogger.log(context, "Exception in FileUploadHandlerWorkManager -> changeUploadStatus() : "
                    + Utility.getStackTrace(e));

        }
    }

    /**
     * Returns the database details for the path, or null on any exception. sendFileToServer turns
     * null into its "not found" reply.
     */
    private HashMap<String, String> getFileDetailsForUpload(Context context, String filePath, String uploadFileMime) {
        UploadInfoDB uploadDB = new UploadInfoDB(context);
        HashMap<String, String> fileDetails;
        try {
            fileDetails = uploadDB.getFileDetailsForPath(filePath, uploadFileMime);

        } catch (Exception e) {
            AppLogger.log(context, "Exception in FileUploadHandlerWorkManager -> getFileDetailsForUpload() : "
                    + Utility.getStackTrace(e));
            fileDetails = null;

        }

        return fileDetails;

    }

    /**
     * Builds the compress folder under the app-specific directory on external storage, ending in
     * the "comp" folder.
     */
    private String getCompressFolderPath(Context context) {
        return Environment.getExternalStorageDirectory().getPath() + File.separator +
                "Android/data" + File.separator + context.getPackageName() + File.separator + "comp";
    }

    /**
     * The per-user preference name is a fixed prefix, an underscore and the stored username. With
     * no stored username it ends in just the underscore.
     */
    private String getPreferenceNameWithUsername(Context context) {
        return "IDrivePref" + "_" + context.getSharedPreferences("IDrivePrefFile",
                Context.MODE_PRIVATE).getString("username", "");
    }

    /**
     * Records an uploaded file in the file-info table as two rows, one for the file and one for
     * its destination folder, then broadcasts the destination path. The path must contain "/",
     * because substring(0, -1) throws otherwise.
     */
    private void insertintoFileInfoDB(String path, String fileName, String filelmd, String size,
                                      String captured_type, String location, String md5) {
        final Intent intent = new Intent("com.dordero.android.idriveonline.upload.MyUploadQueue");

        String deviceId = settings_log_count.getString("device_id_byserver", "");
        Utility.getdeviceModel_deviceId(context);

        String extension = Utility.getExtensionFromFileName(fileName);
        String thumbnail = "N";

        // Only the listed image and raw extensions, compared case-insensitively, get a thumbnail
        // flag of Y. Everything else gets N.
        if (extension.equalsIgnoreCase("jpg") ||
                extension.equalsIgnoreCase("tif") || extension.equalsIgnoreCase("jpeg")
                || extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("gif")
                || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("tiff")
                || extension.equalsIgnoreCase("jfif") || extension.equalsIgnoreCase("HEIC")
                || extension.equalsIgnoreCase("HEIF") || extension.equalsIgnoreCase("AVCI")
                || extension.equalsIgnoreCase("NEF")) {

            thumbnail = "Y";
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String dat = filelmd;
        // A non-empty modified time is read as epoch milliseconds and shown in the device's local
        // time zone. An empty one is stored as "". A non-numeric value throws
        // NumberFormatException.
        if (!filelmd.equals("")) {
            Date date = new Date(Long.parseLong(filelmd));
            dat = df.format(date);
        }
        ContentValues cv[] = new ContentValues[2];
        // File row: type 1, version 1, the snapshot's size and checksum, and the destination path
        // as its parent folder.
        ContentValues c = new ContentValues();
        c.put("filename", fileName);
        c.put("filetype", "1");
        c.put("contentlength", size);
        c.put("referencefolder", path);
        c.put("version", "1");
        c.put("lastmodifieddate", dat);
        c.put("insertiondate", Utility.now("yyyy-MM-dd"));
        c.put("isshortcut", "0");
        c.put("hasthumbnail", thumbnail);
        c.put("isdevice", "0");
        c.put("iscurrentdevice", "0");
        c.put("devicetype", "folder");
        c.put("devicename", fileName);
        c.put("devicereferencepath", "noname");
        c.put("savedate", "0");
        c.put("capturedate", captured_type);
        c.put("device_id_byserver", deviceId);

        if (md5 != null) {
            c.put("chk", md5);
        } else {
            c.put("chk", "");
        }
        cv[0] = c;

        ContentValues values = new ContentValues();
        // For "/Camera/Trips" the folder row is named "Trips" under "/Camera", with type 0 and
        // placeholder size, version and checksum.
        String temp_path = path.substring(path.lastIndexOf("/") + 1);
        String filepath = path.substring(0, path.lastIndexOf("/"));

        values.put("filename", temp_path);
        values.put("filetype", "0");
        values.put("contentlength", "-");
        values.put("referencefolder", filepath);
        values.put("version", "-");
        values.put("lastmodifieddate", dat);
        values.put("insertiondate", Utility.now("yyyy-MM-dd"));
        values.put("isshortcut", "0");
        values.put("hasthumbnail", "N");
        values.put("isdevice", "0");
        values.put("iscurrentdevice", "0");
        values.put("devicetype", "folder");
        values.put("devicename", temp_path);
        values.put("devicereferencepath", "noname");
        values.put("savedate", "0");
        values.put("capturedate", "0");
        values.put("device_id_byserver", deviceId);
        values.put("chk", "NA");
        cv[1] = values;

        // Both rows go in one bulkInsert. The queue broadcast is sent afterwards, so receivers see
        // the new rows.
        context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE, cv);
        intent.putExtra("uploadpath", path);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
