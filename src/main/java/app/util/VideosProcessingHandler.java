/*
 * Builds the upload queue for the device's videos and watches the backup module table to decide
 * whether that work should go on. processVideos picks one of two scans depending on whether a
 * valid username exists. Each scan fetches a remote listing, walks the media-store video cursor
 * and skips files already matched remotely, already in the upload table or already in the local
 * files table. It bulk-inserts the remaining rows into the upload table in batches of 20 and
 * starts or schedules the upload service. Before scanning, the module's processing row for
 * category 2 is set to status 1, and it is set to status 2 once the first batch goes in. A content
 * observer registered in the constructor runs checkProcessing on its own handler thread at every
 * module change, and the resulting uploadDone flag is the cancel signal both scans and both API
 * clients read; release must be called to unregister it and stop that thread.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import app.upload3.BackupNotifier;
import app.search.Md5TreeClient;
import app.search.SearchFilesApiClient;
import app.upload.UtilityWorkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import androidx.loader.content.Loader;

/**
 * Queues the device videos for upload and follows the state of the videos backup module.
 */
public class VideosProcessingHandler implements Loader.OnLoadCompleteListener<Cursor> {

    /**
     * Also used as the name of the observer's HandlerThread, besides prefixing log lines.
     */
    private String logTag = " =====>>> ::::::::::::::: VideosProcessingHandler ::::::::::::::: <<<===== ";

    private SharedPreferences prefs = null;
    private SharedPreferences.Editor prefsEditor = null;
    /**
     * Read once in the constructor; "yes" drops the device folder from remote paths throughout,
     * and a later change to the "dedup" preference is seen only by a new instance.
     */
    private String dedupMode = null;
    /**
     * Device identifier folder that prefixes remote paths when dedupMode is not "yes", e.g.
     * "/dev1/Videos/Camera".
     */
    private String userFolder = null;
    private boolean active = true;
    private SearchFilesApiClient searchClient = null;
    private Md5TreeClient md5Client = null;
    private HandlerThread observerThread = null;
    /**
     * Cancel flag shared across threads: written by checkProcessing on the observer thread and by
     * onLoadComplete, and read by the scans before each row and before each batch insert. It
     * starts false, so a scan runs until a module change or a load result says otherwise.
     */
    private boolean uploadDone = false;
    private MediaObserver observer = null;
    private BackupNotifier scheduler = null;
    /**
     * Refreshed from isFeatureSupported at each row; when false and the wifi/mobile-data test does
     * not start the service first, the remaining-files notification is shown instead.
     */
    private boolean onNetwork = false;
    /**
     * Used for every content-resolver, preference and service call and kept for the life of the
     * instance.
     */
    private Context context;

    public VideosProcessingHandler(Context context) {

        this.context = context;

        prefs = AppPrefs.getPreferences();
        // A single editor is kept and reused for every "module_insertion" commit.
        prefsEditor = prefs.edit();

        dedupMode = prefs.getString("dedup", "no");
        // Device folder name used in every remote path built below when dedup is off.
        userFolder = AppUtils.getDeviceIdentifier(context);

        // Both clients later receive setCancelled from checkProcessing, so a running search or
        // fetch sees the same cancel state as the scans.
        searchClient = new SearchFilesApiClient(context);
        md5Client = new Md5TreeClient(context);

        // Shared notifier, used here only to show the remaining-files notification for category 2.
        scheduler = BackupNotifier.getInstance();

        // Register ContentObserver for the module table
        observerThread = new HandlerThread(logTag);
        // start must come before getLooper, which returns null for a thread that has not been
        // started.
        observerThread.start();
        // The Handler binds the observer's callbacks to this thread's looper, so checkProcessing
        // runs there and not on the caller's thread.
        observer = new MediaObserver(new Handler(observerThread.getLooper()));
        // Passing true for notifyForDescendants makes changes to any URI under the module URI
        // trigger the observer as well.
        context.getContentResolver().registerContentObserver(
                MyIDriveOnlineProvider.MODULE_CONTENT_URI,
                true,
                observer);
    }

    /**
     * Returns true when at least one module row has the given category, from-module 0 and upload
     * status 2. A failed query is logged and reads as false. Both scans call it with 2, and on
     * false they mark the processing row as queued before scanning.
     */
    private boolean fileExistsToUpload(int uploadFileCategory) {

        Cursor moduleCursor = null;
        boolean fileExists = false;
        try {
            String whereClause = UploadColumns.CATEGORY + " = ? AND "
                    + UploadColumns.UPLOAD_CATEGORY_COL_FROM_MODULE + " = ? AND "
                    + UploadColumns.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " = ?";

            // Bound in order to the three placeholders: category, from-module 0 and status 2.
            String[] selectionArgs = {String.valueOf(uploadFileCategory), String.valueOf(0), String.valueOf(2)};

            moduleCursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.MODULE_CONTENT_URI,
                    null,
                    whereClause,
                    selectionArgs,
                    null
            );
            // A null cursor and an empty result both leave the answer false.
            if (moduleCursor != null && moduleCursor.getCount() > 0) {
                if (moduleCursor.moveToFirst()) {
                    fileExists = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (moduleCursor != null) {
                moduleCursor.close();
            }
        }
        return fileExists;
    }

    /**
     * Decides whether a local video is already on the server by looking up as many as three
     * candidate remote paths in the store, plus any stored checksum in the anonymous branch. The
     * parameter named fileSize is compared with the stored value: the named-user scan passes the
     * file length, the other scan passes the computed checksum. The first match returns true.
     */
    private boolean checkIfMovedOrRename(StringListStore obj, String destinationPath, String uploadfileName, String fileSize, String imagePath) {

        if (AppUtils.hasValidUsername(this.context)) {

            // First candidate: destination folder plus file name, e.g. "/dev1/videos/camera" and
            // "a.mp4" give "/dev1/videos/camera/a.mp4". A path hit counts only if the stored value
            // equals fileSize, ignoring case.
            if (obj.containsPath(destinationPath + "/" + uploadfileName)) {
                if (obj.getChecksum(destinationPath + "/" + uploadfileName).equalsIgnoreCase(fileSize)) {
                    return true;
                }
            }

            String folderPath = "";
            String remoteImagePath = imagePath;

            // Second candidate for files under either download-folder marker that also contain
            // "Videos": the remote path is rebuilt from the "Videos" segment onward and keeps the
            // file name.
            if (((imagePath.contains("IDrive_download"))
                    || (imagePath.contains("IBackup_download"))) && imagePath.contains("Videos")) {

                if (dedupMode.equalsIgnoreCase("yes")) {
                    // Example: ".../x_download/Videos/Trip/a.mp4" gives "/Videos/Trip/a.mp4".
                    // indexOf is case-sensitive, but the enclosing condition guarantees that
                    // "Videos" is present, so the substring cannot fail.
                    folderPath = "/" + remoteImagePath.substring(remoteImagePath.indexOf("Videos"));
                } else {

                    if (remoteImagePath.startsWith("/" + userFolder)) {

                        // Strips "/<device>/" so the folder is not doubled when it is prefixed
                        // again below; replace removes every occurrence, not only the leading one.
                        remoteImagePath = remoteImagePath.replace("/" + userFolder + "/", "");
                    }

                    folderPath = "/" + userFolder + "/" + remoteImagePath.substring(remoteImagePath.indexOf("Videos"));
                }
            } else {

                // Otherwise the candidate starts from the parent of destinationPath, e.g.
                // "/dev1/videos/camera" gives "/dev1/videos". Both callers build destinationPath
                // with a leading slash, so lastIndexOf finds at least index 0.
                folderPath = destinationPath.substring(0, destinationPath.lastIndexOf("/"));

                if (remoteImagePath.startsWith("/" + userFolder)) {

                    remoteImagePath = remoteImagePath.replace("/" + userFolder, "");
                }

                // The relative folder of the local path, with the device prefix removed, decides
                // the rest. Without "Videos" it is appended to the parent. With "Videos" it
                // replaces the parent and gets the device prefix unless dedup is on.
                String parentPath = BackupUtility.getRelativeFolderPath(this.context, remoteImagePath);
                if (!parentPath.contains("Videos")) {
                    folderPath = folderPath + parentPath;
                } else {

                    folderPath = parentPath;
                    if (dedupMode.equalsIgnoreCase("no")) {

                        folderPath = "/" + userFolder + parentPath;

                    }
                }
            }

            // The candidate is lowered before lookup, matching the lowercase paths the
            // checksum-tree scan puts into the store.
            if (obj.containsPath(folderPath.toLowerCase())) {
                if (obj.getChecksum(folderPath.toLowerCase()).equalsIgnoreCase(fileSize)) {
                    return true;
                }
            }
            // Third candidate, tried whichever second-candidate branch ran: parent of
            // destinationPath plus the relative folder of the local path, with no "Videos" special
            // case. remoteImagePath may already be stripped; stripping again changes it only if it
            // still starts with the device folder.
            folderPath = destinationPath.substring(0, destinationPath.lastIndexOf("/"));

            if (remoteImagePath.startsWith("/" + userFolder)) {

                remoteImagePath = remoteImagePath.replace("/" + userFolder, "");
            }

            remoteImagePath = BackupUtility.getRelativeFolderPath(this.context, remoteImagePath);

            folderPath = folderPath + remoteImagePath;
            if (obj.containsPath(folderPath.toLowerCase())) {
                if (obj.getChecksum(folderPath.toLowerCase()).equalsIgnoreCase(fileSize)) {
                    return true;
                }
            }

        } else {
            // Anonymous

            if (obj.containsPath(destinationPath + "/" + uploadfileName)) {
                if (obj.getChecksum(destinationPath + "/" + uploadfileName).equalsIgnoreCase(fileSize)) {
                    return true;
                }
            }

            // Same first two candidates as the named-user branch, with remoteImagePath declared
            // separately in each case.
            String folderPath = "";

            if (((imagePath.contains("IDrive_download"))
                    || (imagePath.contains("IBackup_download"))) && imagePath.contains("Videos")) {

                if (dedupMode.equalsIgnoreCase("yes")) {
                    // Example as above: ".../x_download/Videos/Trip/a.mp4" gives
                    // "/Videos/Trip/a.mp4".
                    folderPath = "/" + imagePath.substring(imagePath.indexOf("Videos"));
                } else {

                    String remoteImagePath = imagePath;
                    if (remoteImagePath.startsWith("/" + userFolder)) {

                        remoteImagePath = remoteImagePath.replace("/" + userFolder + "/", "");
                    }

                    folderPath = "/" + userFolder + "/" + remoteImagePath.substring(remoteImagePath.indexOf("Videos"));
                }
            } else {

                // Parent of the destination folder, extended below by the relative folder of the
                // local path.
                folderPath = destinationPath.substring(0, destinationPath.lastIndexOf("/"));

                String remoteImagePath = imagePath;
                if (remoteImagePath.startsWith("/" + userFolder)) {

                    remoteImagePath = remoteImagePath.replace("/" + userFolder, "");
                }

                String parentPath = BackupUtility.getRelativeFolderPath(this.context, remoteImagePath);
                if (!parentPath.contains("Videos")) {
                    folderPath = folderPath + parentPath;
                } else {

                    folderPath = parentPath;
                    if (dedupMode.equalsIgnoreCase("no")) {

                        folderPath = "/" + userFolder + parentPath;
                    }
                }
            }

            // In this branch, a miss on the second candidate goes straight to the checksum
            // fallback; there is no third path.
            if (obj.containsPath(folderPath.toLowerCase())) {
                if (obj.getChecksum(folderPath.toLowerCase()).equalsIgnoreCase(fileSize)) {
                    return true;
                }
            }
            // Last check, for anonymous users only: the value matching any stored checksum,
            // whatever its path, counts as already uploaded. A null checksum collection counts as
            // no match.
            if (obj.getChecksums() != null) {

                if ((obj.getChecksums()).contains(fileSize)) {
                    return true;
                }
            }
        }
        // Reached when no candidate matched, and also when a path exists but its stored value
        // differs.
        return false;
    }

    /**
     * Looks for a local files row at "/<device>" plus folderPath (folderPath alone when it already
     * starts with the device folder) with the same name. Folder and
     * name are both compared case-insensitively, and both values go through sqlEscapeString.
     */
    private boolean inFolderExists(String folderPath, String fileName) {

        boolean isParentFolderExists = false;

        // Example with device "dev1": "/DEV1/videos/cam" is kept unchanged because the prefix test
        // ignores case, and "/videos/cam" becomes "/dev1/videos/cam".
        String referenceFolder = folderPath.toLowerCase().startsWith(("/" + userFolder + "/").toLowerCase())
                ? folderPath : "/" + userFolder + folderPath;
        String whereClause = "referencefolder = " + DatabaseUtils.sqlEscapeString(referenceFolder) + " COLLATE NOCASE AND " +
                "filename = " + DatabaseUtils.sqlEscapeString(fileName) + " COLLATE NOCASE";


        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.FILES_CONTENT_URI,
                    null, whereClause, null, null);
            // Any row, even one of several, means the file is already known locally.
            if (cursor != null && cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    isParentFolderExists = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isParentFolderExists;
    }

    /**
     * Returns true when the upload table already holds a row for this file. The name is compared
     * ignoring case and the path exactly. Callers pass the lowercased name but the raw local path,
     * so a path that differs only in case counts as a different file. A failed query reads as
     * false.
     */
    private boolean isUploadQueuedFile(String uploadfileName, String uploadfilePath) {

        boolean isQueued = false;

        String whereClause = "uploadfilename = " + DatabaseUtils.sqlEscapeString(uploadfileName) + " COLLATE NOCASE AND " +
                "uploadfilepath = " + DatabaseUtils.sqlEscapeString(uploadfilePath);


        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.UPLOAD_CONTENT_URI,
                    null, whereClause, null, null);
            if (cursor != null && cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    isQueued = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isQueued;
    }

    /**
     * Counts every row in the upload table, whatever its status or category; 0 for a null cursor,
     * an empty table or a failed query. The scans use it to decide whether known files should
     * still kick the upload service and whether a run ends as "videos uptodate".
     */
    private int fileExistsToUpload() {

        Cursor moduleCursor = null;
        int counter = 0;
        try {

            moduleCursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.UPLOAD_CONTENT_URI,
                    null,
                    null,
                    null,
                    null
            );
            if (moduleCursor != null && moduleCursor.getCount() > 0) {
                if (moduleCursor.moveToFirst()) {
                    // moveToFirst only guards the read here; the result is the full row count.
                    counter = moduleCursor.getCount();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (moduleCursor != null) {
                moduleCursor.close();
            }
        }
        return counter;
    }

    /**
     * Reads the first module row flagged as processing, sets uploadDone from it and forwards the
     * flag to both API clients so an in-flight search or fetch can stop. Runs on the observer
     * thread at each change to the module table.
     */
    private void checkProcessing() {

        int uploadFileCategory = -1;
        int uploadFileMime = -1;
        // This default matters only if no row is read, and then category stays -1, so the outcome
        // is cancel whatever this holds.
        int uploadFileAutoupload = 2;

        Cursor moduleCursor = null;
        try {
            // If several rows are flagged, only the first one returned is considered.
            String whereClause = UploadColumns.IS_PROCESSING + " = " + 1;

            moduleCursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.MODULE_CONTENT_URI,
                    null,
                    whereClause,
                    null,
                    null
            );
            if (moduleCursor != null && moduleCursor.getCount() > 0) {
                if (moduleCursor.moveToFirst()) {

                    uploadFileCategory = moduleCursor.getInt(moduleCursor.getColumnIndex(UploadColumns.CATEGORY));
                    uploadFileMime = moduleCursor.getInt(moduleCursor.getColumnIndex(UploadColumns.UPLOAD_CATEGORY_COL_FROM_MODULE));
                    uploadFileAutoupload = moduleCursor.getInt(moduleCursor.getColumnIndex(UploadColumns.UPLOAD_CATEGORY_COL_UPLOAD_STATUS));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (moduleCursor != null) {
                moduleCursor.close();
            }
        }

        // Processing goes on only while the videos module is active and not finished
        if (uploadFileCategory != -1 &&
                uploadFileMime != -1 &&
                uploadFileCategory == 2 &&
                uploadFileAutoupload != 3) {
            // Examples: a row with category 2 and status 2 keeps scanning going (false); status 3,
            // any other category or no row at all (category -1) gives true. The from-module column
            // must also have been read, i.e. not -1.
            uploadDone = false;

        } else {
            uploadDone = true;
        }

        // Clearing happens here too: a later change that makes the module active again un-cancels
        // both clients.
        searchClient.setCancelled(uploadDone);
        md5Client.setCancelled(uploadDone);

    }


    // ── Network helpers ──────────────────────────────────────────────────

    private Integer getActiveNetworkType(Context context) {
        // Returns the type constant of the active network, or null when there is no active
        // network, which callers treat as not on wifi.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNw = cm.getActiveNetworkInfo();
        if (activeNw != null) {
            return activeNw.getType();
        }
        return null;
    }

    /**
     * True only for an active wifi network; a null type from no connection gives false.
     */
    private boolean isOnWifi(Context context) {
        Integer type = getActiveNetworkType(context);
        return type != null && type.equals(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Queues unuploaded videos for a user with a valid username, using the search API result as
     * the remote listing. Possible results are "cancelled", "success", "error in serach call", "no
     * videos", "videos uptodate" or the search status reached when an exception ended the scan.
     * backupType 2 sets uploadautoupload to "1", uses status 4 when offline and lets scanning go
     * on after a failed search when offline.
     */
    private String processVideos_newUsers(final int backupType) {

        String returnString = "";
        String searchStatus = "";
        String checkDeviceFolderInSearchData = null;

        // With dedup on, remote video paths are rooted at "/Videos"; otherwise at
        // "/<device>/Videos", e.g. "/dev1/Videos".
        if (dedupMode.equalsIgnoreCase("yes")) {

            checkDeviceFolderInSearchData = "/Videos";
        } else {

            checkDeviceFolderInSearchData = "/" + userFolder + "/Videos";
        }

        // Before scanning, the processing row for category 2 goes to status 1, unless a category-2
        // row with from-module 0 already has status 2.
        if (!fileExistsToUpload(2)) {

            markQueued(2);
        }

        Cursor moduleCursor = null;
        try {
            // Closed in the finally block on every exit, including the early "cancelled" and error
            // returns.
            moduleCursor = BackupUtility.queryVideosCursor(context);

            if (moduleCursor != null && moduleCursor.getCount() > 0 && moduleCursor.moveToFirst()) {

                // The search runs on its own thread, but join blocks until it ends, so the call is
                // synchronous here. An interrupt during join lands in the outer catch and returns
                // the empty status.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        searchClient.searchWithRetry(2);
                    }
                });
                thread.start();
                thread.join();

                String serverResult = searchClient.getStatus();
                // Any result other than "SUCCESS", ignoring case, counts as a search error.
                if (serverResult.equalsIgnoreCase("SUCCESS")) {
                    searchStatus = "success";
                } else {
                    searchStatus = "error in serach call";
                }

                // Checked after the search because checkProcessing may have cancelled the clients
                // while it ran.
                if (uploadDone) {
                    return "cancelled";
                }

                AppLogger.appendLog(this.context, logTag + " :: Search file API result :: " + serverResult);

                // A failed search ends the scan unless backupType is 2 and there is no network;
                // only in that case does scanning go on with whatever the search result holds.
                // Example: backupType 1, offline, failed search returns "error in serach call".
                if ((AppUtils.isNetworkConnected(this.context) || backupType != 2)
                        && !searchStatus.equals("success")) {
                    return searchStatus;
                }

                // Remote listing that checkIfMovedOrRename consults to skip videos already on the
                // server.
                StringListStore obj = searchClient.getSearchResult();

                AppLogger.appendLog(this.context, logTag + " :::::  Uploaded videos server files count ==== " + obj.getCount() + " ::::: total local videos in device  ==== " + moduleCursor.getCount());

                // BUCKET_DISPLAY_NAME is the media-store album folder name, not the file name; it
                // becomes the last segment of the remote folder path.
                int indexVideoFileName = moduleCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                int indexVideoPath = moduleCursor.getColumnIndex(MediaStore.Video.Media.DATA);
                int indexVideoDateTaken = moduleCursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);

                int indexVideoTakenLat = moduleCursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE);
                int indexVideoTakenLong = moduleCursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE);

                // Fixed buffer of 20 rows. A full buffer is bulk-inserted and replaced, and a
                // partial one is flushed after the loop.
                ContentValues[] moduleValue = new ContentValues[20];
                // Stays true until the first batch is inserted or the scan is cancelled; it guards
                // the one-time "module_insertion" commit and module status change.
                boolean moduleInit = true;
                int iterationCounter = 0;
                // counterIndex counts every row queued in this run; uploadTriggerCount caps
                // service kicks for known files at two.
                int counterIndex = 0;
                int uploadTriggerCount = 0;

                do {

                    onNetwork = AppUtils.isFeatureSupported(this.context);

                    // Tested before each row, so a cancel from the observer thread stops the scan
                    // at the next row. The first time, it commits "module_insertion" false and
                    // reports "cancelled".
                    if (uploadDone || AppUtils.isEnabled()) {

                        if (moduleInit) {
                            prefsEditor.putBoolean("module_insertion", false);
                            prefsEditor.commit();
                            searchStatus = "cancelled";
                            moduleInit = false;
                        }
                        break;
                    }

                    // A failure on one row is logged, and the scan moves on to the next row.
                    try {
                        String bucketName = moduleCursor.getString(indexVideoFileName);
                        String filePath = moduleCursor.getString(indexVideoPath);
                        String fileModifiedTime = moduleCursor.getString(indexVideoDateTaken);

                        Uri videoUri = Uri.fromFile(new File(filePath));

                        double imagLatitude = 0;
                        double imageLongitude = 0;

                        try {
                            // Coordinates stay 0 when the lookup throws, returns null or returns
                            // anything but two values.
                            double[] locationCoords = AppUtils.getLocationFromMedia(context, videoUri);

                            Log.e("Location", "Location -> " + Arrays.toString(locationCoords));

                            if (locationCoords != null && locationCoords.length == 2) {
                                imagLatitude = locationCoords[0];
                                imageLongitude = locationCoords[1];
                            }

                            if (imagLatitude == 0) {
                                imagLatitude = 0;
                            }
                            if (imageLongitude == 0) {
                                imageLongitude = 0;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The file name is the last path segment, e.g.
                        // "/storage/emulated/0/DCIM/Camera/a.mp4" gives "a.mp4".
                        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

                        String fileSize = AppUtils.getFileLength(filePath);

                        File file = new File(filePath);

                        // Rows whose file is gone, unreadable or not a regular file are skipped
                        // silently and do not count.
                        if (file.exists()) {

                            if (file.canRead()) {

                                if (file.isFile()) {

                                    int imageRotation = AppUtils.getImageRotation(context, videoUri);

                                    String folderPath;
                                    // checkDeviceFolderInSearchData always ends with "Videos"
                                    // here, so this branch is taken; e.g. "/dev1/Videos" and
                                    // bucket "Camera" give "/dev1/Videos/Camera".
                                    if (!checkDeviceFolderInSearchData.endsWith("/")) {

                                        folderPath = checkDeviceFolderInSearchData + "/" + bucketName;
                                    } else {

                                        folderPath = checkDeviceFolderInSearchData + bucketName;
                                    }

                                    String parentFolderPath = filePath.substring(0, filePath.lastIndexOf("/"));

                                    // Videos under a download-folder marker with a "Videos"
                                    // segment keep their remote layout. Paths containing the
                                    // excluded photos folder name are handled as ordinary device
                                    // videos.
                                    boolean isDownloadedVideo = ((filePath.contains("IDrive_download"))
                                            || (filePath.contains("IBackup_download")))
                                            && (filePath.contains("Videos"))
                                            && !(filePath.contains("IDrive Photos"));

                                    String uploadFolderPath;
                                    if (isDownloadedVideo) {
                                        // Example: ".../x_download/Videos/Trip/a.mp4" gives
                                        // "/Videos/Trip/a.mp4" and then "/Videos/Trip".
                                        uploadFolderPath = "/" + filePath.substring(filePath.indexOf("Videos"));
                                        uploadFolderPath = uploadFolderPath.substring(0, uploadFolderPath.lastIndexOf("/"));
                                    } else {
                                        uploadFolderPath = parentFolderPath;
                                    }

                                    // For ordinary device videos this prefixed parent is replaced
                                    // below once the row is queued, so the prefix survives only
                                    // for downloaded videos.
                                    if (!(dedupMode.equalsIgnoreCase("yes"))) {

                                        uploadFolderPath = "/" + userFolder + uploadFolderPath;
                                    }

                                    String lowerFileName = fileName.toLowerCase();
                                    String lowerFolderPath = folderPath.toLowerCase();

                                    // The row is queued only if none of three checks finds the
                                    // file: a remote match, an existing upload row or a local
                                    // files-table entry. The checks run in this order and stop at
                                    // the first true.
                                    if (!checkIfMovedOrRename(obj, lowerFolderPath, lowerFileName, fileSize, filePath)
                                            && !isUploadQueuedFile(lowerFileName, filePath)
                                            && !inFolderExists(lowerFolderPath, lowerFileName)) {

                                        ContentValues values = new ContentValues();

                                        values.put("uploadfilename", fileName);
                                        values.put("uploadfilepath", filePath);

                                        // For ordinary device videos the destination depends on
                                        // this: with a gallery entry it is the Videos root plus
                                        // the relative folder of the local parent, otherwise the
                                        // bucket-based folderPath.
                                        boolean inGallery = UtilityWorkManager.hasGalleryEntryByName(context, filePath, fileName);

                                        if (!isDownloadedVideo) {
                                            if (inGallery) {
                                                uploadFolderPath = checkDeviceFolderInSearchData + BackupUtility.getRelativeFolderPath(this.context, parentFolderPath);
                                            } else {
                                                uploadFolderPath = folderPath;
                                            }
                                        }

                                        values.put("uploaddestpath", uploadFolderPath);
                                        values.put("uploadfileornt", imageRotation + "");
                                        values.put("uploadfilesize", fileSize);
                                        // Status "0" unless backupType is 2 and there is no
                                        // network, in which case 4 is stored.
                                        if (backupType != 2) {
                                            values.put("uploadstatus", "0");
                                        } else {

                                            if (AppUtils.isNetworkConnected(this.context)) {

                                                values.put("uploadstatus", "0");
                                            } else {

                                                values.put("uploadstatus", 4);
                                            }
                                        }

                                        // The media-store DATE_TAKEN value is preferred; a missing
                                        // or empty value falls back to the file's last-modified
                                        // string.
                                        if (fileModifiedTime != null && !fileModifiedTime.equals("")) {
                                            values.put("uploaddatetime", (fileModifiedTime));

                                        } else {
                                            values.put("uploaddatetime", AppUtils.getLastModifiedString(filePath));
                                        }
                                        values.put("isbackupall", "1");

                                        values.put("uploadfilemime", String.valueOf(2));

                                        // In this scan the md5 column holds the file length, the
                                        // same value checkIfMovedOrRename compared against.
                                        values.put("uploadfilemd5", fileSize);

                                        values.put("uploadusername", "");

                                        if (backupType != 2) {

                                            values.put("uploadautoupload", "0");
                                        } else {
                                            values.put("uploadautoupload", "1");
                                        }

                                        // A 0,0 pair is stored as "x"; otherwise latitude and
                                        // longitude are joined by "x", e.g. 12.5 and 77.25 give
                                        // "12.5x77.25".
                                        if ((imagLatitude == 0) && (imageLongitude == 0)) {

                                            values.put("uploadlocation", "x");

                                        } else {

                                            values.put("uploadlocation", "" + imagLatitude + "x" + imageLongitude);
                                        }

                                        values.put("isphoto", "0");
                                        values.put("retrycount", "0");
                                        // Rows fill the buffer from index 0, and iterationCounter
                                        // is the next free slot.
                                        moduleValue[iterationCounter] = values;
                                        iterationCounter = iterationCounter + 1;
                                        counterIndex = counterIndex + 1;
                                        // Full batch: insert it unless the scan was cancelled in
                                        // the meantime. On cancel, only the one-time commit
                                        // happens, the buffer is kept and the loop breaks at the
                                        // next row.
                                        if (iterationCounter == 20) {
                                            if (uploadDone) {

                                                if (moduleInit) {
                                                    prefsEditor.putBoolean("module_insertion", false);
                                                    prefsEditor.commit();
                                                    searchStatus = "cancelled";
                                                    moduleInit = false;
                                                }
                                            } else {

                                                this.context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.UPLOAD_CONTENT_URI,
                                                        moduleValue);

                                                // Start choice: not on wifi and no mobile-data
                                                // upload method starts the service; otherwise
                                                // onNetwork false shows the remaining-files
                                                // notification; otherwise the service starts.
                                                boolean onWifi = isOnWifi(this.context);
                                                if (!onWifi && !isUsingMobileData(this.context)) {
                                                    startUploadService(this.context);
                                                } else if (!onNetwork) {
                                                    scheduler.showRemainingNotification(this.context, 2);
                                                } else {
                                                    startUploadService(this.context);
                                                }

                                                // The buffer is reset only on the insert path, after
                                                // the rows are handed to the provider.
                                                iterationCounter = 0;
                                                moduleValue = new ContentValues[20];

                                                // Work is scheduled only when
                                                // hasRecordWithStatus(..., 2) is false.
                                                if (!AppUtils.hasRecordWithStatus(this.context, 2)) {

                                                    UtilityWorkManager.scheduleUploads(this.context.getApplicationContext());
                                                }

                                                // First batch of the run: commit "module_insertion"
                                                // false and move the module row to status 2; later
                                                // batches skip this.
                                                if (moduleInit) {

                                                    prefsEditor.putBoolean("module_insertion", false);
                                                    prefsEditor.commit();
                                                    moduleInit = false;
                                                    markUploading(2);
                                                }
                                            }
                                        }
                                    } else if (fileExistsToUpload() > 0 && uploadTriggerCount < 2) {

                                        // The file is already known, so make sure pending uploads get started
                                        boolean onWifi = isOnWifi(this.context);

                                        if (!onWifi && !isUsingMobileData(this.context)) {

                                            startUploadService(this.context);
                                        } else if (!onNetwork) {

                                            scheduler.showRemainingNotification(this.context.getApplicationContext(), 2);
                                        } else {

                                            startUploadService(this.context);
                                        }
                                        // Each kick also marks the module uploading and schedules
                                        // work. uploadTriggerCount limits this to two known files
                                        // per run, and it happens only while the upload table has
                                        // rows.
                                        markUploading(2);
                                        uploadTriggerCount = uploadTriggerCount + 1;
                                        UtilityWorkManager.scheduleUploads(this.context.getApplicationContext());
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (moduleCursor.moveToNext());

                // A partial last batch is flushed here; if nothing is left over, the search status
                // is returned as it stands.
                if (iterationCounter > 0) {

                    // Leftover rows are inserted only when the scan is not cancelled and the user
                    // is logged in; otherwise they are dropped.
                    if (!uploadDone && AppUtils.isLoggedIn(this.context)) {

                        this.context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.UPLOAD_CONTENT_URI,
                                moduleValue);

                        // Refreshed because the last row may have been read some time before.
                        onNetwork = AppUtils.isFeatureSupported(this.context);
                        boolean onWifi = isOnWifi(this.context);
                        if (!onWifi && !isUsingMobileData(this.context)) {
                            startUploadService(this.context);
                        } else if (!onNetwork) {
                            scheduler.showRemainingNotification(this.context, 2);
                        } else {
                            startUploadService(this.context);
                        }

                        if (!AppUtils.hasRecordWithStatus(this.context, 2)) {

                            UtilityWorkManager.scheduleUploads(this.context.getApplicationContext());
                        }

                        // This is the first insert of the run when fewer than 20 rows were queued
                        // in total, so the one-time commit and status change happen here.
                        if (moduleInit) {

                            prefsEditor.putBoolean("module_insertion", false);
                            prefsEditor.commit();
                            markUploading(2);
                        }
                        returnString = searchStatus;
                    } else if (moduleInit) {

                        // Leftover rows were dropped before any batch went in, so the run reports
                        // "cancelled".
                        prefsEditor.putBoolean("module_insertion", false);
                        prefsEditor.commit();
                        returnString = "cancelled";
                    } else {
                        // moduleInit is false here because a batch already went in or a cancel set
                        // searchStatus to "cancelled".
                        returnString = searchStatus;
                    }
                } else {
                    returnString = searchStatus;
                }

                try {
                    AppLogger.appendLog(this.context, "====> VideosProcessingHandler -> processVideos_newUsers() Total Videos considered for upload <=== " + "total_videos :: " + counterIndex + ", fileExistsToUpload() :: " + fileExistsToUpload());

                    // No row queued and an empty upload table override any earlier result with
                    // "videos uptodate", even "cancelled". Example: every video matched and the
                    // queue drained gives "videos uptodate"; if 5 rows still wait, the earlier
                    // status is kept.
                    if (counterIndex == 0) {
                        if (fileExistsToUpload() == 0) {
                            returnString = "videos uptodate";
                        }
                    }

                    if (counterIndex != 0) {

                        if (AppUtils.isNetworkConnected(this.context)) {

                            // Shows the count queued in this run, e.g. 23 rows give "23 File(s)
                            // ready to upload", and only while connected.
                            AppUtils.showNotification(this.context, "", counterIndex + " File(s) ready to upload", "false");
                        }
                    }
                } catch (Exception e) {
                    // the result computed so far is kept
                }
            } else {
                // The media store returned no video rows or a null cursor, so no search call is
                // made.
                returnString = "no videos";
            }
        } catch (Exception e) {
            // report the search status reached before the failure
            returnString = searchStatus;
        } finally {
            if (moduleCursor != null) {
                moduleCursor.close();
            }
        }

        return returnString;
    }

    /**
     * Scan for users without a valid username. It follows the named-user scan, except that the
     * remote listing is built from the local checksum table after the checksum-tree fetch and each
     * video is identified by a cached thumbnail hash. Upload rows for type "2" with status "3" are
     * set back to "0" before the first insert of the run.
     */
    private String processVideos_oldUsers(final int backupType) {

        String returnString = "";
        String searchStatus = "";
        // Always rooted at the device folder in this scan, whatever dedupMode says; only
        // uploadFolderPath for downloaded videos follows dedupMode.
        String checkDeviceFolderInSearchData = "/" + userFolder + "/Videos";

        if (!fileExistsToUpload(2)) {

            markQueued(2);
        }

        Cursor moduleCursor = null;
        try {
            moduleCursor = BackupUtility.queryVideosCursor(context);

            if (moduleCursor != null && moduleCursor.getCount() > 0 && moduleCursor.moveToFirst()) {

                // Same synchronous pattern as the search call: started on a thread, then joined.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        md5Client.fetchWithRetry(2);
                    }
                });
                thread.start();
                thread.join();

                String serverResult = md5Client.getResult();
                if (serverResult.equalsIgnoreCase("SUCCESS")) {
                    searchStatus = "success";
                } else {
                    searchStatus = "error in serach call";
                }

                // Checked after the fetch because a module change may have cancelled the clients
                // while it ran.
                if (uploadDone) {
                    return "cancelled";
                }

                AppLogger.appendLog(this.context, logTag + " :: GetMD5tree API result :: " + serverResult);

                // Same rule as the named-user scan: only backupType 2 while offline continues
                // after a failed fetch.
                if ((AppUtils.isNetworkConnected(this.context) || backupType != 2)
                        && !searchStatus.equals("success")) {
                    return searchStatus;
                }

                // Filled from the local checksum table and not from the client, so an empty table
                // leaves every path unmatched and every video eligible.
                StringListStore obj = new StringListStore();

                // Build the lookup of already uploaded checksums
                Cursor md5Cursor = null;
                try {
                    md5Cursor = AppUtils.getMd5Cursor(this.context);
                    if (md5Cursor != null && md5Cursor.getCount() > 0) {
                        obj.clearChecksums();
                        obj.clearFolders();
                        md5Cursor.moveToFirst();
                        do {
                            // Paths and common paths are lowercased; checksums are kept as stored.
                            String md5FilePath = md5Cursor.getString(md5Cursor.getColumnIndex("md5filepath")).toLowerCase();
                            String md5CommonPath = md5Cursor.getString(md5Cursor.getColumnIndex("md5filecommonpath")).toLowerCase();
                            String checksum = md5Cursor.getString(md5Cursor.getColumnIndex("md5filechecksum"));
                            // Each checksum is keyed by its file path and also added to its
                            // common-path list; e.g. "c1" and "c2" under "/dev1/videos" give the
                            // list ["c1", "c2"].
                            obj.putChecksum(checksum, md5FilePath);
                            ArrayList<String> checksumList;
                            if (obj.containsFolder(md5CommonPath)) {
                                checksumList = obj.getFolderChecksums(md5CommonPath);
                                checksumList.add(checksum);
                            } else {
                                checksumList = new ArrayList<>();
                                checksumList.add(checksum);
                            }
                            // Storing the list again changes nothing for an existing folder and is
                            // needed for a new one.
                            obj.putFolderChecksums(md5CommonPath, checksumList);
                        } while (md5Cursor.moveToNext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (md5Cursor != null) {
                        md5Cursor.close();
                    }
                }

                AppLogger.appendLog(this.context, logTag + " ::::: Uploaded videos server files count old users ==== " + obj.getCount() + " ::::: total local videos in device  ==== " + moduleCursor.getCount());

                int indexVideoFileName = moduleCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                int indexVideoPath = moduleCursor.getColumnIndex(MediaStore.Video.Media.DATA);
                // Media-store id, passed with the path when computing the thumbnail hash.
                int indexVideoId = moduleCursor.getColumnIndex(MediaStore.Video.Media._ID);
                int indexVideoDateTaken = moduleCursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);

                int indexVideoTakenLat = moduleCursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE);
                int indexVideoTakenLong = moduleCursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE);

                ContentValues[] moduleValue = new ContentValues[20];
                boolean moduleInit = true;
                int iterationCounter = 0;
                int counterIndex = 0;
                int uploadTriggerCount = 0;

                do {

                    // Refreshed each row, as in the named-user scan.
                    onNetwork = AppUtils.isFeatureSupported(this.context);

                    // Cancel is tested before each row; the first time, it commits
                    // "module_insertion" false and reports "cancelled".
                    if (uploadDone || AppUtils.isEnabled()) {

                        if (moduleInit) {
                            prefsEditor.putBoolean("module_insertion", false);
                            prefsEditor.commit();
                            searchStatus = "cancelled";
                            moduleInit = false;
                        }
                        break;
                    }

                    try {
                        String bucketName = moduleCursor.getString(indexVideoFileName);
                        String filePath = moduleCursor.getString(indexVideoPath);
                        String videoId = moduleCursor.getString(indexVideoId);
                        String fileModifiedTime = moduleCursor.getString(indexVideoDateTaken);

                        Uri videoUri = Uri.fromFile(new File(filePath));

                        double imagLatitude = 0;
                        double imageLongitude = 0;

                        try {
                            double[] locationCoords = AppUtils.getLocationFromMedia(context, videoUri);

                            if (locationCoords != null && locationCoords.length == 2) {
                                imagLatitude = locationCoords[0];
                                imageLongitude = locationCoords[1];
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Last path segment, e.g. ".../Camera/a.mp4" gives "a.mp4"; it also serves
                        // as the checksum fallback below.
                        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

                        String fileSize = AppUtils.getFileLength(filePath);

                        File file = new File(filePath);

                        if (file.exists()) {

                            if (file.canRead()) {

                                if (file.isFile()) {

                                    int imageRotation = AppUtils.getImageRotation(context, videoUri);

                                    String folderPath;
                                    if (!checkDeviceFolderInSearchData.endsWith("/")) {

                                        folderPath = checkDeviceFolderInSearchData + "/" + bucketName;
                                    } else {

                                        folderPath = checkDeviceFolderInSearchData + bucketName;
                                    }

                                    // Local parent folder, later turned into a relative folder for
                                    // gallery entries.
                                    String parentFolderPath = filePath.substring(0, filePath.lastIndexOf("/"));

                                    boolean isDownloadedVideo = ((filePath.contains("IDrive_download"))
                                            || (filePath.contains("IBackup_download")))
                                            && (filePath.contains("Videos"))
                                            && !(filePath.contains("IDrive Photos"));

                                    String uploadFolderPath;
                                    if (isDownloadedVideo) {
                                        uploadFolderPath = "/" + filePath.substring(filePath.indexOf("Videos"));
                                        uploadFolderPath = uploadFolderPath.substring(0, uploadFolderPath.lastIndexOf("/"));
                                    } else {
                                        uploadFolderPath = parentFolderPath;
                                    }

                                    if (!(dedupMode.equalsIgnoreCase("yes"))) {

                                        uploadFolderPath = "/" + userFolder + uploadFolderPath;
                                    }

                                    // Checksums are cached per local path
                                    String checksum;
                                    // The cache key is the local file path.
                                    if (BackupUtility.hasCachedChecksum(filePath)) {
                                        // A cache hit with a null or empty value falls back to the
                                        // file name and is not stored again. A miss computes the
                                        // thumbnail hash, falls back to the file name when it is
                                        // empty and caches the result. Example: an unhashable
                                        // "a.mp4" is identified by "a.mp4".
                                        checksum = (String) BackupUtility.getChecksumCache().get(filePath);
                                        if (checksum == null || checksum.equals("")) {
                                            checksum = fileName;
                                        }
                                    } else {
                                        checksum = ThumbnailUtils.getThumbnailHash(this.context, filePath, videoId,
                                                AppUtils.getMimeType(filePath));
                                        if (checksum.equals("")) {
                                            checksum = fileName;
                                        }
                                        BackupUtility.putCachedChecksum(filePath, checksum);
                                    }

                                    String lowerFileName = fileName.toLowerCase();
                                    String lowerFolderPath = folderPath.toLowerCase();

                                    // This scan compares the checksum, not the length, against the
                                    // stored values.
                                    if (!checkIfMovedOrRename(obj, lowerFolderPath, lowerFileName, checksum, filePath)
                                            && !isUploadQueuedFile(lowerFileName, filePath)
                                            && !inFolderExists(lowerFolderPath, lowerFileName)) {

                                        ContentValues values = new ContentValues();

                                        values.put("uploadfilename", fileName);
                                        values.put("uploadfilepath", filePath);

                                        boolean inGallery = UtilityWorkManager.hasGalleryEntryByName(context, filePath, fileName);

                                        if (!isDownloadedVideo) {
                                            if (inGallery) {
                                                uploadFolderPath = checkDeviceFolderInSearchData + BackupUtility.getRelativeFolderPath(this.context, parentFolderPath);
                                            } else {
                                                uploadFolderPath = folderPath;
                                            }
                                        }

                                        values.put("uploaddestpath", uploadFolderPath);
                                        values.put("uploadfileornt", imageRotation + "");
                                        values.put("uploadfilesize", fileSize);
                                        // Status "0" unless backupType is 2 and there is no
                                        // network, in which case 4 is stored.
                                        if (backupType != 2) {
                                            values.put("uploadstatus", "0");
                                        } else {

                                            if (AppUtils.isNetworkConnected(this.context)) {

                                                values.put("uploadstatus", "0");
                                            } else {

                                                values.put("uploadstatus", 4);
                                            }
                                        }

                                        // Same fallback as the named-user scan: a missing or empty
                                        // DATE_TAKEN uses the last-modified string.
                                        if (fileModifiedTime != null && !fileModifiedTime.isEmpty()) {
                                            values.put("uploaddatetime", (fileModifiedTime));

                                        } else {
                                            values.put("uploaddatetime", AppUtils.getLastModifiedString(filePath));
                                        }
                                        values.put("isbackupall", "1");

                                        values.put("uploadfilemime", String.valueOf(2));

                                        // The same checksum is stored as the row's md5.
                                        values.put("uploadfilemd5", checksum);

                                        values.put("uploadusername", "");

                                        if (backupType != 2) {

                                            values.put("uploadautoupload", "0");
                                        } else {
                                            values.put("uploadautoupload", "1");
                                        }

                                        // A 0,0 pair is stored as "x"; otherwise the form is
                                        // "<lat>x<long>".
                                        if ((imagLatitude == 0) && (imageLongitude == 0)) {

                                            values.put("uploadlocation", "x");

                                        } else {

                                            values.put("uploadlocation", "" + imagLatitude + "x" + imageLongitude);
                                        }

                                        values.put("isphoto", "0");
                                        values.put("retrycount", "0");
                                        // Rows fill the buffer from index 0, and iterationCounter
                                        // is the next free slot.
                                        moduleValue[iterationCounter] = values;
                                        iterationCounter = iterationCounter + 1;
                                        counterIndex = counterIndex + 1;
                                        // Full batch, handled in this order: cancel check,
                                        // one-time status reset, insert, service start,
                                        // scheduling, one-time module status change.
                                        if (iterationCounter == 20) {
                                            if (!uploadDone) {

                                                if (moduleInit) {
                                                    // Put interrupted uploads back in the queue
                                                    ContentValues statusValues = new ContentValues();
                                                    statusValues.put("uploadstatus", "0");
                                                    // Both values go through sqlEscapeString, giving the
                                                    // quoted literals '2' and '3'; this runs only before
                                                    // the first batch.
                                                    String selection = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(2))
                                                            + " AND uploadstatus=" + DatabaseUtils.sqlEscapeString("3");
                                                    this.context.getContentResolver().update(MyIDriveOnlineProvider.UPLOAD_CONTENT_URI,
                                                            statusValues, selection, null);
                                                }

                                                this.context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.UPLOAD_CONTENT_URI,
                                                        moduleValue);

                                                // Same start choice as elsewhere: no wifi and no
                                                // mobile-data upload method starts the service,
                                                // otherwise onNetwork decides.
                                                boolean onWifi = isOnWifi(this.context);
                                                if (!onWifi && !isUsingMobileData(this.context)) {
                                                    startUploadService(this.context);
                                                } else if (!onNetwork) {
                                                    scheduler.showRemainingNotification(this.context, 2);
                                                } else {
                                                    startUploadService(this.context);
                                                }

                                                // The buffer is reset only after a real insert.
                                                iterationCounter = 0;
                                                moduleValue = new ContentValues[20];

                                                if (!AppUtils.hasRecordWithStatus(this.context, 2)) {

                                                    UtilityWorkManager.scheduleUploads(this.context.getApplicationContext());
                                                }

                                                // First batch of the run: commit "module_insertion"
                                                // false and move the module row to status 2.
                                                if (moduleInit) {

                                                    prefsEditor.putBoolean("module_insertion", false);
                                                    prefsEditor.commit();
                                                    moduleInit = false;
                                                    markUploading(2);
                                                }
                                            } else if (moduleInit) {

                                                // Cancelled with a full buffer: nothing is inserted,
                                                // and the break at the next row ends the scan.
                                                prefsEditor.putBoolean("module_insertion", false);
                                                prefsEditor.commit();
                                                searchStatus = "cancelled";
                                                moduleInit = false;
                                            }
                                        }
                                    } else if (fileExistsToUpload() > 0 && uploadTriggerCount < 2) {

                                        // The file is already known, so make sure pending uploads get started
                                        if (!isOnWifi(this.context) && !isUsingMobileData(this.context)) {

                                            startUploadService(this.context);
                                        } else if (!onNetwork) {

                                            scheduler.showRemainingNotification(this.context.getApplicationContext(), 2);
                                        } else {

                                            startUploadService(this.context);
                                        }
                                        // Limited, as in the named-user scan, to two known files
                                        // per run, and only while the upload table has rows.
                                        markUploading(2);
                                        uploadTriggerCount = uploadTriggerCount + 1;
                                        UtilityWorkManager.scheduleUploads(this.context.getApplicationContext());
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (moduleCursor.moveToNext());

                if (iterationCounter > 0) {

                    if (!uploadDone && AppUtils.isLoggedIn(this.context)) {

                        // If no full batch went in, the status reset has not run yet, so it runs
                        // before this final insert.
                        if (moduleInit) {
                            ContentValues statusValues = new ContentValues();
                            statusValues.put("uploadstatus", "0");
                            String selection = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(2))
                                    + " AND uploadstatus=" + DatabaseUtils.sqlEscapeString("3");
                            this.context.getContentResolver().update(MyIDriveOnlineProvider.UPLOAD_CONTENT_URI,
                                    statusValues, selection, null);
                        }

                        this.context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.UPLOAD_CONTENT_URI,
                                moduleValue);

                        onNetwork = AppUtils.isFeatureSupported(this.context);
                        boolean onWifi = isOnWifi(this.context);
                        if (!onWifi && !isUsingMobileData(this.context)) {
                            startUploadService(this.context);
                        } else if (!onNetwork) {
                            scheduler.showRemainingNotification(this.context, 2);
                        } else {
                            startUploadService(this.context);
                        }

                        if (!AppUtils.hasRecordWithStatus(this.context, 2)) {

                            UtilityWorkManager.scheduleUploads(this.context.getApplicationContext());
                        }

                        // The one-time commit and status change happen here when fewer than 20
                        // rows were queued in total.
                        if (moduleInit) {

                            prefsEditor.putBoolean("module_insertion", false);
                            prefsEditor.commit();
                            markUploading(2);
                        }
                        returnString = searchStatus;
                    } else if (moduleInit) {

                        // Leftover rows were dropped before any batch went in, so the run reports
                        // "cancelled".
                        prefsEditor.putBoolean("module_insertion", false);
                        prefsEditor.commit();
                        returnString = "cancelled";
                    } else {
                        returnString = searchStatus;
                    }
                } else {
                    returnString = searchStatus;
                }

                try {
                    AppLogger.appendLog(this.context, "====> VideosProcessingHandler -> processVideos_oldUsers() Total Videos considered for upload <=== " + "total_videos :: " + counterIndex + ", fileExistsToUpload() :: " + fileExistsToUpload());

                    // No row queued and an empty upload table override the result with "videos
                    // uptodate".
                    if (counterIndex == 0) {
                        if (fileExistsToUpload() == 0) {
                            returnString = "videos uptodate";
                        }
                    }

                    if (counterIndex != 0) {

                        if (AppUtils.isNetworkConnected(this.context)) {

                            // Shows the count queued in this run, and only while connected.
                            AppUtils.showNotification(this.context, "", counterIndex + " File(s) ready to upload", "false");
                        }
                    }
                } catch (Exception e) {
                    // the result computed so far is kept
                }
            } else {
                // No video rows, so the checksum-tree fetch never ran.
                returnString = "no videos";
            }
        } catch (Exception e) {
            // report the search status reached before the failure
            returnString = searchStatus;
        } finally {
            if (moduleCursor != null) {
                moduleCursor.close();
            }
        }

        return returnString;
    }

    /**
     * Single start point used by every branch of both scans.
     */
    private void startUploadService(Context context) {
        AppUtils.startUploadService(context);
    }

    private boolean isUsingMobileData(Context context) {
        // True when the stored "UploadMethod" preference contains "data"; a missing value reads as
        // "" and gives false. Mode 0 is MODE_PRIVATE.
        if (context.getSharedPreferences(AppUtils.getPreferencesName(context), 0).getString("UploadMethod", "").contains("data")) {
            return true;
        }
        return false;
    }

    /**
     * Sets upload status 1 on the row of this category that is flagged as processing; unflagged
     * rows are left alone. Called before scanning.
     */
    private void markQueued(int uploadFileCategory) {
        String whereClause = UploadColumns.CATEGORY + " = ? AND " + UploadColumns.IS_PROCESSING + " = ?";
        String[] selectionArgs = {String.valueOf(uploadFileCategory), String.valueOf(1)};
        ContentValues values = new ContentValues();
        values.put(UploadColumns.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 1);
        context.getContentResolver().update(MyIDriveOnlineProvider.MODULE_CONTENT_URI, values, whereClause, selectionArgs);
    }

    /**
     * Same selection as markQueued, but sets status 2; called after the first batch or after a
     * service kick for a known file.
     */
    private void markUploading(int uploadFileCategory) {
        String whereClause = UploadColumns.CATEGORY + " = ? AND " + UploadColumns.IS_PROCESSING + " = ?";
        String[] selectionArgs = {String.valueOf(uploadFileCategory), String.valueOf(1)};
        ContentValues values = new ContentValues();
        values.put(UploadColumns.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 2);
        context.getContentResolver().update(MyIDriveOnlineProvider.MODULE_CONTENT_URI, values, whereClause, selectionArgs);
    }

    /**
     * Unregisters the observer so checkProcessing stops running, then ends the observer thread;
     * after this, module changes no longer update uploadDone.
     */
    public void release() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        // quit discards callbacks still waiting on the looper instead of running them.
        observerThread.quit();
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty load result sets the cancel flag, and any row clears it; e.g. 0 rows
        // give true, 3 rows give false.
        uploadDone = cursor == null || cursor.getCount() <= 0;
    }

    /**
     * A valid username selects the search-based scan, otherwise the checksum-tree scan; the chosen
     * scan's status string is returned unchanged.
     */
    String processVideos(int backupType) {
        AppLogger.appendLog(context, logTag + " :: processVideos uploading module ----->>>> " + backupType);
        if (AppUtils.hasValidUsername(context)) {
            return processVideos_newUsers(backupType);
        }
        return processVideos_oldUsers(backupType);
    }

    /**
     * Routes both onChange overloads to checkProcessing; its callbacks run on the observer
     * thread's looper.
     */
    private class MediaObserver extends ContentObserver {
        public MediaObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Each change under the module URI re-reads the processing row, so a quick run of
            // changes causes one query each.
            VideosProcessingHandler.this.checkProcessing();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            VideosProcessingHandler.this.checkProcessing();
        }
    }
}
