/*
 * Scans the device's image store, decides which photos still need uploading, and inserts upload
 * rows into the app's content provider in bulk batches, then wakes the upload scheduler or shows a
 * notification. processPhotos2 chooses one of three paths: the user's saved selection (module 0),
 * a scan matched against a server file search, or a scan matched against a locally stored checksum
 * table. A volatile cancelled flag is checked before and during each scan. The observer recomputes
 * it on a private HandlerThread from the upload category table, and onLoadComplete also sets it.
 * As scanning starts and rows are inserted, the photos category row moves to status 1 and then to
 * status 2. Call release when finished to unregister the observer and stop the thread.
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

import app.search.Md5TreeClient;
import app.search.SearchFilesApiClient;
import app.upload.UtilityWorkManager;
import app.upload3.BackupNotifier;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import androidx.loader.content.Loader;

/**
 * Implements the loader listener so that a loader's result can switch the cancelled flag. The
 * class uses no locks. cancelled is the only field written from the worker thread and the loader
 * callback while a scan reads it, which is why it is volatile.
 */
public class PhotosProcessingHandler implements Loader.OnLoadCompleteListener<Cursor> {

    /**
     * Holds the application context rather than the caller's, so the observer and worker thread do
     * not keep the passed context alive.
     */
    private Context appContext;
    /**
     * Used both as the worker thread's name and as the prefix of the scan log lines.
     */
    private String logTag = " =====>>> ::::::::::::::: PhotosProcessingHandler ::::::::::::::: <<<===== ";
    private SharedPreferences prefs = null;
    /**
     * A single editor is created here and shared by every commit in the scan methods.
     * processPhotosSelective replaces it with a fresh editor before clearing the saved selection.
     */
    private SharedPreferences.Editor prefsEditor = null;
    /**
     * Read once at construction from "dedup", defaulting to "no", so a changed setting only
     * applies to a new instance. The scans compare it with "yes" and isAlreadyBackedUp also
     * compares it with "no". The value decides whether server paths carry the "/" + userFolder
     * prefix.
     */
    private String dedupSetting = null;
    /**
     * Computed once from AppUtils.getDeviceIdentifier. When dedup is not "yes", server folders
     * start with it, e.g. "/dev1/Photos/Camera" for userFolder "dev1".
     */
    private String userFolder = null;
    private boolean setupPending = true;


    /**
     * Server search client used only by the new-approach scan. updateUploadState pushes every
     * recomputed cancelled value into it.
     */
    private SearchFilesApiClient searchManager = null;
    /**
     * Fetch client used only by the old-approach scan, which then reads the local checksum table.
     * It receives cancelled the same way as searchManager.
     */
    private Md5TreeClient md5Manager = null;


    /**
     * Singleton used here only to show the remaining-files notification for module 1 when no
     * backup is scheduled.
     */
    private BackupNotifier syncScheduler = null;

    /**
     * Its looper runs the observer's callbacks, so updateUploadState never runs on the caller's
     * thread. It is started in the constructor and stopped only by release.
     */
    private HandlerThread workerThread = null;

    /**
     * True makes the scans stop at their next check. Both full-batch and final flushes skip their
     * insert while it is set.
     */
    private volatile boolean cancelled = false;

    private PhotoObserver observer = null;
    /**
     * Refreshed from AppUtils.isFeatureSupported before each row and before each final flush.
     * Together with the wifi state and the upload method, it decides between scheduleBackup and
     * the notification.
     */
    private boolean dataConnected = false;


    /**
     * cancelled starts false and is recomputed only when the upload category table or its
     * descendants change, or when onLoadComplete runs. Observer callbacks run on workerThread, not on the
     * caller's thread.
     */
    public PhotosProcessingHandler(Context context) {
        this.appContext = context.getApplicationContext();

        // This store holds "dedup" and "selectiveBackup". isDataUploadMethod reads a separately
        // named preferences file.
        prefs = AppPrefs.getPrefs();
        prefsEditor = prefs.edit();

        dedupSetting = prefs.getString("dedup", "no");
        userFolder = AppUtils.getDeviceIdentifier(context);
        searchManager = new SearchFilesApiClient(context);
        md5Manager = new Md5TreeClient(context);
        syncScheduler = BackupNotifier.getInstance();

        // The thread must be started before getLooper is called, because a HandlerThread that is
        // not running returns a null looper.
        workerThread = new HandlerThread(logTag);
        workerThread.start();
        observer = new PhotoObserver(new Handler(workerThread.getLooper()));
        // The registration lasts until release. The inner observer holds an implicit reference to
        // this handler, so the handler stays reachable for as long as the observer is registered.
        context.getContentResolver().registerContentObserver(MyIDriveOnlineProvider.uploadCategoryTableUri, true, observer);
    }

    /**
     * Returns true when a category row exists with name equal to module, from-module 0 and upload
     * status 2. A null cursor, no rows or an exception all give false; the exception is logged.
     * Callers skip updateStatusForChecking when this is true, so a row already at status 2 is not
     * moved back to 1.
     */
    private boolean isUploadPending(int module) {
        Cursor c = null;
        boolean uploadPending = false;
        try {
            String where = UploadColumns.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
                    + UploadColumns.UPLOAD_CATEGORY_COL_FROM_MODULE + " = ? AND "
                    + UploadColumns.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " = ?";

            // Bound in placeholder order. For example, isUploadPending(1) queries with ("1", "0",
            // "2").
            String[] args = {String.valueOf(module), String.valueOf(0), String.valueOf(2)};
            c = appContext.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, where, args, null);
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    uploadPending = true;
                }

            }

        } catch (Exception ex) {
            AppLogger.appendLog(appContext, "Exception in PhotoProcessingHandler -> checkUploadStatusForSelective() : " + AppUtils.stackTraceToString(ex));
        } finally {
            // The cursor is closed in finally, so it is released even when the query or getCount
            // throws.
            if (c != null)
                c.close();
        }
        return uploadPending;
    }

    /**
     * Returns true when serverCheckSumHashmap shows the file under one of several derived server
     * paths. source is the lowercased bucket path and fileName the lowercased name. checksum is
     * the size string in the new approach, and the thumbnail hash or file name in the old one. The
     * new approach tries up to three keys, each matching only when AppUtils.isInFirstFourItems
     * finds checksum in that key's list. The old approach tries a direct path mapping, then
     * whether checksum is one of the store's keys.
     */
    private boolean isAlreadyBackedUp(StringListStore serverCheckSumHashmap, String source, String fileName, String checksum, String destFolder) {
        String originalSource = destFolder;
        String candidatePath;
        if (AppUtils.isNewBackupApproach(appContext)) {
            // The first key is the bucket path plus name, e.g. "/dev1/photos/camera/a.jpg".
            ArrayList<String> list = serverCheckSumHashmap.getList(source + "/" + fileName);
            if (serverCheckSumHashmap.hasMapping(source + "/" + fileName) && AppUtils.isInFirstFourItems(checksum, list)) {
                return true;
            }
            // Because && binds tighter than ||, this branch runs when destFolder contains neither
            // download folder name, or when it lacks "Photos" entirely. The else branch is
            // therefore reached only with "Photos" in destFolder, so its indexOf calls cannot
            // return -1. Both contains tests are case-sensitive.
            if (!destFolder.contains("IDrive_download") && !destFolder.contains("IBackup_download") || !destFolder.contains("Photos")) {
                // Drops the last segment of the bucket path, e.g. "/dev1/photos/camera" gives
                // "/dev1/photos". The bucket path always contains a slash because it is built from
                // destPath.
                String parentPath = source.substring(0, source.lastIndexOf("/"));
                // Removes the device prefix so shortenStoragePath sees the device path, e.g.
                // "/dev1/storage/emulated/0/DCIM/Camera" becomes
                // "/storage/emulated/0/DCIM/Camera". replace removes every occurrence of "/" +
                // userFolder, not only the leading one.
                if (destFolder.startsWith("/" + userFolder)) {
                    originalSource = destFolder.replace("/" + userFolder, "");
                }
                String fileSourcePath = BackupUtility.shortenStoragePath(appContext, originalSource);
                // There are three key shapes. A shortened folder without "Photos" goes under the
                // bucket's parent. One with "Photos" goes under "/" + userFolder when dedup is
                // "no". Otherwise it is used as is.
                if (!fileSourcePath.contains("Photos")) {
                    candidatePath = parentPath + fileSourcePath.toLowerCase() + "/" + fileName;
                } else if (dedupSetting.equalsIgnoreCase("no")) {
                    candidatePath = "/" + userFolder + fileSourcePath.toLowerCase() + "/" + fileName;
                } else {
                    candidatePath = fileSourcePath.toLowerCase() + "/" + fileName;
                }
            } else {
                // For download photos with dedup "yes", the key is destFolder from "Photos" on,
                // e.g. "/Photos/Trip" gives "/Photos/Trip/a.jpg".
                if (dedupSetting.equalsIgnoreCase("yes")) {
                    candidatePath = "/" + originalSource.substring(originalSource.indexOf("Photos")) + "/" + fileName;
                } else {
                    if (destFolder.startsWith("/" + userFolder)) {
                        // The trailing slash is removed along with the prefix, so
                        // "/dev1/Photos/Trip" becomes "Photos/Trip" and the key comes out as
                        // "/dev1/Photos/Trip/a.jpg" with no doubled slash.
                        originalSource = destFolder.replace("/" + userFolder + "/", "");
                    }
                    candidatePath = "/" + userFolder + "/" + originalSource.substring(originalSource.indexOf("Photos")) + "/" + fileName;
                }
            }

            // The key is lowercased at lookup because the download branch keeps destFolder's
            // original case.
            ArrayList<String> list1 = serverCheckSumHashmap.getList(candidatePath.toLowerCase());
            if (serverCheckSumHashmap.hasMapping(candidatePath.toLowerCase()) && AppUtils.isInFirstFourItems(checksum, list1)) {
                return true;
            }

            // The third try always builds the key under the bucket's parent from the device path,
            // whichever shape the second key took. A "Photos" folder that the second key placed
            // under "/" + userFolder is therefore also tried under the bucket's parent.
            String dummyPath = originalSource;
            if (dummyPath.startsWith("/" + userFolder)) {
                dummyPath = dummyPath.replace("/" + userFolder, "");
            }
            String fallbackPath = source.substring(0, source.lastIndexOf("/")) + BackupUtility.shortenStoragePath(appContext, dummyPath).toLowerCase() + "/" + fileName;

            ArrayList<String> list2 = serverCheckSumHashmap.getList(fallbackPath.toLowerCase());
            if (serverCheckSumHashmap.hasMapping(fallbackPath.toLowerCase()) && AppUtils.isInFirstFourItems(checksum, list2)) {
                return true;
            }
        } else {
            // The old approach first compares the single value mapped to the bucket path key with
            // checksum, ignoring case.
            if (serverCheckSumHashmap.hasMapping(source + "/" + fileName) && serverCheckSumHashmap.getMapping(source + "/" + fileName).equalsIgnoreCase(checksum)) {
                return true;
            }
            // Same condition as in the new approach: no download folder name in destFolder, or no
            // "Photos" in it.
            if (!destFolder.contains("IDrive_download") && !destFolder.contains("IBackup_download") || !destFolder.contains("Photos")) {
                String parentPath = source.substring(0, source.lastIndexOf("/"));
                String dummyPath = originalSource;
                if (dummyPath.startsWith("/" + userFolder)) {
                    dummyPath = dummyPath.replace("/" + userFolder, "");
                }
                String fileSourcePath = BackupUtility.shortenStoragePath(appContext, dummyPath);
                if (!fileSourcePath.contains("Photos")) {
                    candidatePath = parentPath + fileSourcePath.toLowerCase() + "/" + fileName;
                } else if (dedupSetting.equalsIgnoreCase("no")) {
                    candidatePath = "/" + userFolder + fileSourcePath.toLowerCase() + "/" + fileName;
                } else {
                    candidatePath = fileSourcePath.toLowerCase() + "/" + fileName;
                }
            } else if (!dedupSetting.equalsIgnoreCase("yes")) {
                if (destFolder.startsWith("/" + userFolder)) {
                    originalSource = destFolder.replace("/" + userFolder + "/", "");
                }
                candidatePath = "/" + userFolder + "/" + originalSource.substring(originalSource.indexOf("Photos")) + "/" + fileName;
            } else {
                candidatePath = "/" + destFolder.substring(destFolder.indexOf("Photos")) + "/" + fileName;
            }

            serverCheckSumHashmap.getList(candidatePath.toLowerCase());
            // A key equal to checksum counts as backed up, and a null key set counts as not found.
            // processPhotosOldUsers passes each checksum as the first argument of addMapping.
            if (serverCheckSumHashmap.getKeys() != null && serverCheckSumHashmap.getKeys().contains(checksum)) {
                return true;
            }
        }
        // Reached only when no derived key matched, so the caller goes on to its local table
        // checks.
        return false;
    }

    /**
     * The folder is prefixed with "/" + userFolder unless it already starts with it. Folder and
     * name are compared without case, and values are quoted by sqlEscapeString. Errors count as
     * not present.
     */
    private boolean hasFileInFolder(String folder, String fileName) {
        // The prefix test ignores case and includes the trailing slash. For userFolder "dev1",
        // "/photos/camera" becomes "/dev1/photos/camera", while "/DEV1/photos/x" is kept as is.
        String refFolder = folder.toLowerCase().startsWith(("/" + userFolder + "/").toLowerCase()) ? folder : "/" + userFolder + folder;
        // Values are inlined with sqlEscapeString instead of selection arguments, which is why the
        // query passes null args.
        String where = "referencefolder = " + DatabaseUtils.sqlEscapeString(refFolder) + " COLLATE NOCASE "
                + "AND filename = " + DatabaseUtils.sqlEscapeString(fileName) + " COLLATE NOCASE";
        Cursor cursor = null;
        boolean fileExistsInFolder = false;

        try {
            cursor = appContext.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, null, where, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {

                    fileExistsInFolder = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return fileExistsInFolder;
    }

    /**
     * Returns true when the upload table already has a row with this name (case ignored) and this
     * path. The path gets no COLLATE NOCASE, so the column's own collation applies to it. Callers
     * pass the lowercased name and the path exactly as read from the image store. A null cursor,
     * no rows or an error give false.
     */
    private boolean hasUploadEntry(String fileName, String filePath) {
        String where = "uploadfilename = " + DatabaseUtils.sqlEscapeString(fileName) + " COLLATE NOCASE "
                + "AND uploadfilepath = " + DatabaseUtils.sqlEscapeString(filePath);
        Cursor cursor = null;
        boolean fileExistsInUploadTable = false;

        try {
            cursor = appContext.getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri, null, where, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {

                    fileExistsInUploadTable = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return fileExistsInUploadTable;
    }

    /**
     * Counts every row in the upload table, whatever its status. It returns 0 on a null cursor, no
     * rows or an error. The scans use it to decide whether an already-known photo should still
     * wake the uploader and whether to report "photos uptodate".
     */
    private int countFilesToUpload() {
        int noOfFiles = 0;
        Cursor cursor = null;
        try {
            cursor = appContext.getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    noOfFiles = cursor.getCount();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return noOfFiles;
    }

    /**
     * Derives cancelled from the first enabled category row only (IS_ENABLED = 1), then pushes the
     * value to both server clients so a running search or fetch can see it too. It runs on the
     * worker thread for each observed change.
     */
    private void updateUploadState() {

        Cursor cursor = null;
        int id = -1;
        int status = -1;
        int enabledStatus = 2;
        try {
            String where = UploadColumns.IS_ENABLED + " = 1";
            cursor = appContext.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, where, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {

                    // The values of the name, from-module and status columns are read as ints.
                    // When no row is found or reading fails, the defaults -1, -1 and 2 remain.
                    id = cursor.getInt(cursor.getColumnIndex(UploadColumns.UPLOAD_CATEGORY_COL_NAME));
                    status = cursor.getInt(cursor.getColumnIndex(UploadColumns.UPLOAD_CATEGORY_COL_FROM_MODULE));
                    enabledStatus = cursor.getInt(cursor.getColumnIndex(UploadColumns.UPLOAD_CATEGORY_COL_UPLOAD_STATUS));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // processing goes on only while the photos module is enabled and not stopped
        cancelled = !(id != -1 && status != -1 && id == 1 && enabledStatus != 3);
        // For example, a first enabled row with name 1 and status 2 gives cancelled false. Status
        // 3, a name other than 1, or no enabled row at all (id stays -1) gives true.
        searchManager.setCancelled(cancelled);
        md5Manager.setCancelled(cancelled);
    }

    /**
     * True only when the active network's type equals TYPE_WIFI. With no active network it is
     * false, so the scans take their non-wifi branch.
     */
    private boolean isWifiConnected(Context context) {
        Integer networkStatus = getActiveNetworkType(context);
        return networkStatus != null ? networkStatus.equals(ConnectivityManager.TYPE_WIFI) : false;
    }

    /**
     * Returns null when there is no active network, which is why isWifiConnected checks for null
     * before comparing.
     */
    private Integer getActiveNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null ? activeNetwork.getType() : null;
    }

    /**
     * Both onChange overloads are overridden, and each recomputes cancelled on the worker thread's
     * looper whichever one the platform calls.
     */
    private class PhotoObserver extends ContentObserver {

        PhotoObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateUploadState();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            updateUploadState();
        }

    }

    /**
     * Unregisters the observer and quits the worker looper. After this, only onLoadComplete
     * changes cancelled. quit drops messages still queued, so pending observer callbacks may never
     * run.
     */
    public void release() {
        if (observer != null) {
            appContext.getContentResolver().unregisterContentObserver(observer);
        }
        workerThread.quit();
    }

    /**
     * New-approach scan. It walks every image row, skips unreadable files and ones found on the
     * server, in the upload table or in the local file table, and bulk-inserts the rest 20 at a
     * time. The size string serves as the checksum. It returns "no photos" for an empty store,
     * "cancelled", "error in serach call" when the search fails and the offline exception does not
     * apply, "photos uptodate" when nothing was queued and the upload table is empty, and
     * otherwise "success" or the failed-search text.
     */
    private String processPhotosNewUsers(int module)
    {
        AppLogger.appendLog(appContext, this.logTag + " processPhotos_newUsers() called");

        int total_photos = 0;
        int count = 0;
        int index = 0;
        String errMsg = "";
        boolean _setInsertFlag = true;

        // The destination root is "/dev1/Photos" normally and "/Photos" when dedup is "yes".
        String destPath = "/" + userFolder + "/Photos";
        if (dedupSetting.equalsIgnoreCase("yes")) {
            destPath = "/Photos";
        }


        // The photos category moves to status 1 only when no status-2 row with from-module 0
        // exists and AppUtils.hasRecordWithStatus(appContext, 1) is false. This happens before the
        // image store is read, so it also happens when the result is "no photos".
        boolean uploadPending = isUploadPending(1);
        if (!uploadPending) {
            if (!AppUtils.hasRecordWithStatus(appContext, 1))
                updateStatusForChecking(1);
        }

        Cursor cursor = null;
        try {
            cursor = BackupUtility.queryImagesCursor(appContext);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {

                    // Batches hold 20 rows. cvArray is replaced after each insert rather than
                    // refilled in place.
                    int maxNoOfRecords = 20;
                    ContentValues cv;
                    ContentValues[] cvArray;
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            searchManager.searchWithRetry(1);
                        }
                    };
                    // The search runs on its own thread, but join blocks this one until it ends,
                    // so the step is effectively synchronous. An interrupt during join goes to the
                    // outer catch, and the method returns errMsg still set to "".
                    Thread thread1 = new Thread(r);
                    thread1.start();
                    thread1.join();
                    String serachFilesApiStatus = searchManager.getStatus();

                    AppLogger.appendLog(appContext, this.logTag + " processPhotos_newUsers() module --->>> " + module);
                    AppLogger.appendLog(appContext, this.logTag + " processPhotos_newUsers() searchFilesAPIClass result --->>> " + serachFilesApiStatus + " <<<---");

                    // Any status other than "SUCCESS" (case ignored) counts as a failed search.
                    if (!serachFilesApiStatus.equalsIgnoreCase("SUCCESS")) {
                        errMsg = "error in serach call";
                    } else {
                        errMsg = "success";
                    }

                    // cancelled may change during the blocking search, both from the observer
                    // thread and from onLoadComplete, so it is checked again before any rows are built.
                    if (cancelled) {
                        errMsg = "cancelled";
                        return errMsg;
                    }
                    // Because && binds tighter than ||, rows are processed when the search
                    // succeeded, or when the device is offline and module is 2. For example,
                    // module 1 with a failed search skips the scan and returns "error in serach
                    // call".
                    if (!AppUtils.isNetworkConnected(appContext) && module == 2 || errMsg.equals("success")) {
                        StringListStore serverCheckSumHashmap = searchManager.getSearchResult();

                        AppLogger.appendLog(appContext, this.logTag + " ::::: Backed up server files count ==== " + serverCheckSumHashmap.mappingCount() + " ::::: " + "total files in device  ==== " + cursor.getCount());

                        // Column indexes are looked up once, before the loop, and reused for every
                        // row.
                        int idxBucketName = cursor.getColumnIndex("bucket_display_name");
                        int idxFile = cursor.getColumnIndex("_data");
                        int idxDate = cursor.getColumnIndex("datetaken");
                        cursor.getColumnIndex("latitude");
                        cursor.getColumnIndex("longitude");
                        cvArray = new ContentValues[maxNoOfRecords];

                        // This check runs before every row. cancelled or AppUtils.isEnabled() ends
                        // the scan. The first such stop also commits module_insertion false and
                        // sets "cancelled"; later ones just break.
                        do {
                            dataConnected = AppUtils.isFeatureSupported(appContext);
                            if (cancelled || AppUtils.isEnabled()) {
                                if (_setInsertFlag) {
                                    prefsEditor.putBoolean("module_insertion", false);
                                    prefsEditor.commit();
                                    errMsg = "cancelled";
                                    _setInsertFlag = false;
                                }
                                break;
                            }

                            // An exception in one row is logged and the loop moves on to the next
                            // row.
                            try {
                                String bucketName = cursor.getString(idxBucketName);
                                String filePath = cursor.getString(idxFile);
                                String addedDate = cursor.getString(idxDate);

                                double latitude = 0.0;
                                double longitude = 0.0;
                                // Location is optional. A failure, or an array whose length is not
                                // 2, leaves both values at 0.0.
                                try {
                                    double[] locArr = AppUtils.readGeoLocation(cursor, appContext);
                                    if (locArr != null && locArr.length == 2) {
                                        latitude = locArr[0];
                                        longitude = locArr[1];
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Uri fileUri = Uri.fromFile(new File(filePath));
                                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                                String fileSize = AppUtils.getFileLength(filePath);
                                File file = new File(filePath);
                                // In a do-while, continue still evaluates cursor.moveToNext, so
                                // skipped rows advance the cursor normally.
                                if (!file.exists() || !file.canRead() || !file.isFile())
                                    continue;
                                int rotation = AppUtils.getImageRotation(appContext, fileUri);
                                // For example, destPath "/dev1/Photos" and bucket "Camera" give
                                // "/dev1/Photos/Camera". A null bucket name is concatenated as
                                // "null".
                                String bucketPath = destPath.endsWith("/") ? destPath + bucketName : destPath + "/" + bucketName;

                                // photos inside the app's own download folders keep their "Photos" sub path on the server
                                boolean isDownloadedPhoto = (filePath.contains("IDrive_download") || filePath.contains("IBackup_download"))
                                        && filePath.contains("Photos") && !filePath.contains("IDrive Photos");
                                String destFolder;
                                // For a download photo at ".../Photos/Trip/a.jpg", photosPath is
                                // "/Photos/Trip/a.jpg" and destFolder becomes "/Photos/Trip".
                                // indexOf uses the first "Photos" in the path.
                                if (isDownloadedPhoto) {
                                    String photosPath = "/" + filePath.substring(filePath.indexOf("Photos"));
                                    destFolder = photosPath.substring(0, photosPath.lastIndexOf("/"));
                                } else {
                                    // For an ordinary photo, destFolder is its device folder, e.g.
                                    // "/storage/emulated/0/DCIM/Camera".
                                    destFolder = filePath.substring(0, filePath.lastIndexOf("/"));
                                }
                                if (!dedupSetting.equalsIgnoreCase("yes")) {
                                    // The device prefix gives, e.g.,
                                    // "/dev1/storage/emulated/0/DCIM/Camera". isAlreadyBackedUp
                                    // strips it again when deriving its keys.
                                    destFolder = "/" + userFolder + destFolder;
                                }

                                String parentPath = filePath.substring(0, filePath.lastIndexOf("/"));
                                String lowerFileName = fileName.toLowerCase();
                                String lowerBucketPath = bucketPath.toLowerCase();

                                // The checks short-circuit in order: the server store, then the
                                // upload table by name and path, then the file table by bucket
                                // folder and name. The database queries run only when the earlier
                                // checks find nothing.
                                if (!isAlreadyBackedUp(serverCheckSumHashmap, lowerBucketPath, lowerFileName, fileSize, destFolder)
                                        && !hasUploadEntry(lowerFileName, filePath)
                                        && !hasFileInFolder(lowerBucketPath, lowerFileName)) {

                                    cv = new ContentValues();
                                    cv.put("uploadfilename", fileName);
                                    cv.put("uploadfilepath", filePath);
                                    // destFolder is replaced only for non-download photos. One
                                    // with a gallery entry goes under destPath plus its shortened
                                    // device folder; any other goes under its bucket path.
                                    if (UtilityWorkManager.hasGalleryEntryByName(appContext, filePath, fileName)) {
                                        if (!isDownloadedPhoto) {
                                            destFolder = destPath + BackupUtility.shortenStoragePath(appContext, parentPath);
                                        }
                                    } else if (!isDownloadedPhoto) {
                                        destFolder = bucketPath;
                                    }

                                    cv.put("uploaddestpath", destFolder);
                                    cv.put("uploadfileornt", Integer.toString(rotation));
                                    cv.put("uploadfilesize", fileSize);
                                    // A module 2 row gets status 4 when offline and "0" otherwise.
                                    // The 4 is stored as an Integer and the "0" as a String.
                                    if (module == 2) {
                                        if (AppUtils.isNetworkConnected(appContext))
                                            cv.put("uploadstatus", "0");
                                        else
                                            cv.put("uploadstatus", 4);
                                    } else
                                        cv.put("uploadstatus", "0");
                                    // A null or empty date taken falls back to the file's
                                    // last-modified string.
                                    if (addedDate != null && !addedDate.isEmpty())
                                        cv.put("uploaddatetime", addedDate);
                                    else
                                        cv.put("uploaddatetime", AppUtils.getLastModifiedString(filePath));
                                    cv.put("isbackupall", "1");
                                    cv.put("uploadfilemime", String.valueOf(1));
                                    // Storing the size string in the md5 column keeps it
                                    // consistent with what isAlreadyBackedUp compares in this
                                    // approach.
                                    cv.put("uploadfilemd5", fileSize);
                                    cv.put("uploadusername", "");
                                    if (module == 2)
                                        cv.put("uploadautoupload", "1");
                                    else
                                        cv.put("uploadautoupload", "0");

                                    // A location of exactly 0.0, 0.0 cannot be told apart from a
                                    // missing one and is stored as "x". Otherwise the value looks
                                    // like "12.5x77.25".
                                    if (latitude == 0.0 && longitude == 0.0) {
                                        cv.put("uploadlocation", "x");
                                    } else {
                                        cv.put("uploadlocation", latitude + "x" + longitude);
                                    }

                                    cv.put("isphoto", "1");
                                    cv.put("retrycount", "0");
                                    cvArray[index] = cv;
                                    index++;

                                    total_photos++;
                                    // The insert happens only when the batch reaches 20. Smaller
                                    // remainders wait for the flush after the loop.
                                    if (index == maxNoOfRecords) {
                                        if (!cancelled) {
                                            // Only before the first inserted batch, photo rows
                                            // (uploadfilemime "1") at uploadstatus "3" are reset
                                            // to "0", so they join the new queue. Later batches
                                            // skip this because _setInsertFlag is false by then.
                                            if (_setInsertFlag) {
                                                ContentValues uploadCv = new ContentValues();
                                                uploadCv.put("uploadstatus", "0");
                                                String uploadWhere = "uploadfilemime=" +
                                                        DatabaseUtils.sqlEscapeString(String.valueOf(1)) + " AND " +
                                                        "uploadstatus" + "=" +
                                                        DatabaseUtils.sqlEscapeString(String.valueOf(3));
                                                appContext.getContentResolver().update(MyIDriveOnlineProvider.uploadInfoUri, uploadCv, uploadWhere, null);
                                            }

                                            appContext.getContentResolver().bulkInsert(MyIDriveOnlineProvider.uploadInfoUri, cvArray);
                                            // After each insert the decision is the same. Off wifi
                                            // with an upload method not containing "data",
                                            // scheduleBackup runs. In every other case it runs
                                            // only when dataConnected, and otherwise the
                                            // notification is shown. For example, wifi with
                                            // dataConnected false shows the notification.
                                            if (!isWifiConnected(appContext)) {
                                                if (!isDataUploadMethod(appContext)) {
                                                    scheduleBackup(appContext);
                                                } else {
                                                    if (dataConnected) {
                                                        scheduleBackup(appContext);
                                                    } else {
                                                        syncScheduler.showRemainingNotification(appContext.getApplicationContext(), 1);
                                                    }
                                                }

                                            } else {
                                                if (dataConnected) {
                                                    scheduleBackup(appContext);
                                                } else {
                                                    syncScheduler.showRemainingNotification(appContext.getApplicationContext(), 1);
                                                }
                                            }
                                            cvArray = new ContentValues[maxNoOfRecords];
                                            index = 0;

                                            // scheduleUploads runs only when
                                            // AppUtils.hasRecordWithStatus(appContext, 1) is
                                            // false.
                                            if (!AppUtils.hasRecordWithStatus(appContext, 1))
                                                UtilityWorkManager.scheduleUploads(appContext.getApplicationContext());
                                            // The first insert commits module_insertion false and
                                            // moves the photos category to status 2 through
                                            // markForUpload.
                                            if (_setInsertFlag) {
                                                prefsEditor.putBoolean("module_insertion", false);
                                                prefsEditor.commit();
                                                _setInsertFlag = false;

                                                markForUpload(1);
                                            }

                                        } else {
                                            // When cancelled at a full batch, these 20 rows are
                                            // not inserted. errMsg becomes "cancelled" only if no
                                            // earlier batch cleared the flag, and the next row
                                            // check then breaks the loop.
                                            if (_setInsertFlag) {
                                                prefsEditor.putBoolean("module_insertion", false);
                                                prefsEditor.commit();
                                                errMsg = "cancelled";
                                                _setInsertFlag = false;

                                            }

                                        }
                                    }
                                } else {
                                    // An already-known photo still wakes the uploader while the
                                    // upload table has rows. count limits this to two photos per
                                    // scan, e.g. 500 known photos trigger it twice, not 500 times.
                                    if (countFilesToUpload() > 0) {
                                        if (count < 2) {
                                            if (!isWifiConnected(appContext)) {
                                                if (!isDataUploadMethod(appContext)) {
                                                    scheduleBackup(appContext);
                                                } else {
                                                    if (dataConnected) {
                                                        scheduleBackup(appContext);
                                                    } else {
                                                        syncScheduler.showRemainingNotification(appContext.getApplicationContext(), 1);
                                                    }
                                                }

                                            } else {
                                                if (dataConnected) {
                                                    scheduleBackup(appContext);
                                                } else {
                                                    syncScheduler.showRemainingNotification(appContext.getApplicationContext(), 1);
                                                }
                                            }
                                            markForUpload(1);
                                            count++;
                                            UtilityWorkManager.scheduleUploads(appContext.getApplicationContext());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                AppLogger.appendLog(appContext, "Exception 1 in PhotoProcessingHandler -> processPhotos_newUsers() : " + AppUtils.stackTraceToString(e));
                            }

                        } while (cursor.moveToNext());

                        // The leftover partial batch is inserted only when not cancelled and
                        // AppUtils.isInFirstFourItems2(appContext) is true. The array still has 20
                        // slots, and those from index on are null.
                        if (index > 0) {
                            if (!cancelled && AppUtils.isInFirstFourItems2(appContext)) {
                                if (_setInsertFlag) {
                                    ContentValues uploadCv = new ContentValues();
                                    uploadCv.put("uploadstatus", "0");
                                    String uploadWhere = "uploadfilemime=" +
                                            DatabaseUtils.sqlEscapeString(String.valueOf(1)) + " AND " + "uploadstatus" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(3));
                                    appContext.getContentResolver().update(MyIDriveOnlineProvider.uploadInfoUri, uploadCv, uploadWhere, null);
                                }

                                appContext.getContentResolver().bulkInsert(MyIDriveOnlineProvider.uploadInfoUri, cvArray);
                                // dataConnected is read again because the last row may have been
                                // checked well before this flush.
                                dataConnected = AppUtils.isFeatureSupported(appContext);
                                if (!isWifiConnected(appContext)) {
                                    if (!isDataUploadMethod(appContext)) {
                                        scheduleBackup(appContext);
                                    } else {
                                        if (dataConnected) {
                                            scheduleBackup(appContext);
                                        } else {
                                            syncScheduler.showRemainingNotification(appContext.getApplicationContext(), 1);
                                        }
                                    }

                                } else {

                                    if (dataConnected) {
                                        scheduleBackup(appContext);
                                    } else {
                                        syncScheduler.showRemainingNotification(appContext.getApplicationContext(), 1);
                                    }
                                }

                                if (!AppUtils.hasRecordWithStatus(appContext, 1))
                                    UtilityWorkManager.scheduleUploads(appContext.getApplicationContext());
                                if (_setInsertFlag) {
                                    prefsEditor.putBoolean("module_insertion", false);
                                    prefsEditor.commit();
                                    _setInsertFlag = false;

                                    markForUpload(1);
                                }
                            } else {

                                // The leftover rows are dropped. "cancelled" is set only if no
                                // earlier batch cleared the flag, so 25 photos with one batch
                                // already inserted keep "success".
                                if (_setInsertFlag) {
                                    prefsEditor.putBoolean("module_insertion", false);
                                    prefsEditor.commit();
                                    errMsg = "cancelled";
                                    _setInsertFlag = false;

                                }

                            }
                        }
                        AppLogger.appendLog(appContext, "====> PhotoProcessingHandler -> processPhotos_newUsers() Total photos considered for upload <===" + " total_photos :: " + total_photos + ", " + "fileExistsToUpload() :: " + countFilesToUpload());
                        // total_photos counts rows built, including rows dropped by cancellation.
                        // So "photos uptodate" requires that no row was built and that the upload
                        // table is empty.
                        if (total_photos == 0) {
                            if (countFilesToUpload() == 0) {
                                errMsg = "photos uptodate";
                            }
                        }

                        // The ready-to-upload message is passed to AppUtils.placeholder only when
                        // online.
                        if (total_photos != 0) {
                            if (AppUtils.isNetworkConnected(appContext)) {
                                AppUtils.placeholder(appContext, "", total_photos + " File(s) ready to upload", "false");
                            }
                        }
                    }
                } else {
                    // A cursor that fails moveToFirst gives the same result as an empty one, and
                    // the server search is skipped in both cases.
                    errMsg = "no photos";
                    return errMsg;
                }
            }
            else {
                errMsg = "no photos";
                return errMsg;
            }

        } catch (Exception ex) {
            // Exceptions after the search leave errMsg at its last value. The cursor is still
            // closed in finally.
            AppLogger.appendLog(appContext, "Exception in PhotoProcessingHandler -> getCursorForVideos() : " + AppUtils.stackTraceToString(ex));
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return errMsg;
    }

    /**
     * Old-approach scan. It follows the same batch, scheduling and return rules as
     * processPhotosNewUsers, with these differences: the match data comes from the local checksum
     * table after md5Manager's fetch, each photo's key value is a cached thumbnail hash, destPath
     * always carries the device prefix, and status 1 is set without the hasRecordWithStatus check.
     */
    private String processPhotosOldUsers(int module) {
        AppLogger.appendLog(appContext, this.logTag + " processPhotos_oldUsers() called");

        boolean _setInsertFlag = true;
        // Unlike the new approach, this root keeps "/" + userFolder even when dedup is "yes".
        // destFolder below still follows the dedup setting.
        String destPath = "/" + userFolder + "/Photos";
        String errMsg = "";
        int total_photos = 0;
        boolean uploadPending = isUploadPending(1);
        // Moves the category to status 1 whenever no status-2 row with from-module 0 exists.
        if (!uploadPending) {
            updateStatusForChecking(1);
        }
        Cursor cursor = null;
        try {
            cursor = BackupUtility.queryImagesCursor(appContext);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {

                    int maxNoOfRecords = 20;
                    ContentValues cv;

                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            md5Manager.fetchWithRetry(1);
                        }
                    };

                    // Blocks until the fetch ends; an interrupt goes to the outer catch with
                    // errMsg still "".
                    Thread thread = new Thread(r);
                    thread.start();
                    thread.join();

                    String status = md5Manager.getResult();

                    AppLogger.appendLog(appContext, this.logTag + " processPhotos_oldUsers() module --->>> " + module);
                    AppLogger.appendLog(appContext, this.logTag + " processPhotos_oldUsers() md5TreeAPIClass result --->>> " + status + " <<<---");

                    if (!status.equalsIgnoreCase("SUCCESS")) {
                        errMsg = "error in serach call";
                    } else {
                        errMsg = "success";
                    }

                    if (cancelled) {
                        errMsg = "cancelled";
                        return errMsg;
                    }
                    // Same rule as the new approach: a successful fetch, or offline with module 2.
                    if (!AppUtils.isNetworkConnected(appContext) && module == 2 || errMsg.equals("success")) {

                        // Built from the checksum table rather than from md5Manager's result. It
                        // stays empty when the table has no rows, and then only the upload table
                        // and file table checks can skip photos.
                        StringListStore serverCheckSumHashmap = new StringListStore();
                        int idxBucketName = cursor.getColumnIndex("bucket_display_name");
                        int idxFile = cursor.getColumnIndex("_data");
                        int idxId = cursor.getColumnIndex("_id");
                        int idxDate = cursor.getColumnIndex("datetaken");
                        cursor.getColumnIndex("latitude");
                        cursor.getColumnIndex("longitude");
                        ContentValues[] cvArray = new ContentValues[maxNoOfRecords];

                        Cursor c = null;
                        try {
                            c = AppUtils.getChecksumTableCursor(appContext);
                            if (c != null && c.getCount() > 0) {
                                // Both parts of the store are cleared only when the checksum table
                                // returned rows.
                                serverCheckSumHashmap.clearAll();
                                serverCheckSumHashmap.clearLists();
                                c.moveToFirst();

                                do {
                                    // Paths are lowercased to match the lowercased keys that
                                    // isAlreadyBackedUp builds. Checksums keep their case.
                                    String filePath = c.getString(c.getColumnIndex("md5filepath")).toLowerCase();
                                    String fileCommonPath = c.getString(c.getColumnIndex("md5filecommonpath")).toLowerCase();
                                    String fileCheckSum = c.getString(c.getColumnIndex("md5filechecksum"));

                                    // The checksum is the mapping key and the path its value,
                                    // which the old branch of isAlreadyBackedUp tests through
                                    // getKeys.
                                    serverCheckSumHashmap.addMapping(fileCheckSum, filePath);
                                    ArrayList<String> list;
                                    // Checksums are grouped per common path in table order. Two
                                    // rows sharing "/dev1/photos/camera/a.jpg" give the list [h1,
                                    // h2]. replaceList stores the list in both the found and the
                                    // new case.
                                    if (serverCheckSumHashmap.hasList(fileCommonPath)) {
                                        list = serverCheckSumHashmap.findList(fileCommonPath);
                                        list.add(fileCheckSum);
                                    } else {
                                        list = new ArrayList<>();
                                        list.add(fileCheckSum);
                                    }

                                    serverCheckSumHashmap.replaceList(fileCommonPath, list);
                                } while (c.moveToNext());

                            }

                        } catch (Exception ex) {
                            // A failure partway keeps the rows read so far, and the scan still
                            // goes ahead.
                            AppLogger.appendLog(appContext, "processPhotos_oldUsers  Exception 1----->>>>" + AppUtils.stackTraceToString(ex));
                            ex.printStackTrace();
                        } finally {
                            if (c != null)
                                c.close();
                        }
                        AppLogger.appendLog(appContext, this.logTag + " ::::: Backed up server files count old users ==== " + serverCheckSumHashmap.mappingCount() + " :::::" + "total files in device  ==== " + cursor.getCount());

                        int index = 0;
                        int count = 0;
                        // The per-row stop check and the skip rules match processPhotosNewUsers.
                        do {
                            dataConnected = AppUtils.isFeatureSupported(appContext);
                            if (cancelled || AppUtils.isEnabled()) {
                                if (_setInsertFlag) {
                                    prefsEditor.putBoolean("module_insertion", false);
                                    prefsEditor.commit();
                                    errMsg = "cancelled";
                                    _setInsertFlag = false;

                                }
                                break;
                            }

                            try {
                                String bucketName = cursor.getString(idxBucketName);
                                String filePath = cursor.getString(idxFile);
                                String mediaId = cursor.getString(idxId);
                                String addedDate = cursor.getString(idxDate);

                                double latitude = 0.0;
                                double longitude = 0.0;
                                try {
                                    double[] locArr = AppUtils.readGeoLocation(cursor, appContext);
                                    if (locArr != null && locArr.length == 2) {
                                        latitude = locArr[0];
                                        longitude = locArr[1];
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Uri fileUri = Uri.fromFile(new File(filePath));
                                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                                String fileSize = AppUtils.getFileLength(filePath);
                                File file = new File(filePath);
                                if (!file.exists() || !file.canRead() || !file.isFile())
                                    continue;
                                int rotation = AppUtils.getImageRotation(appContext, fileUri);
                                String bucketPath = destPath.endsWith("/") ? destPath + bucketName : destPath + "/" + bucketName;

                                // photos inside the app's own download folders keep their "Photos" sub path on the server
                                boolean isDownloadedPhoto = (filePath.contains("IDrive_download") || filePath.contains("IBackup_download"))
                                        && filePath.contains("Photos") && !filePath.contains("IDrive Photos");
                                String destFolder;
                                if (isDownloadedPhoto) {
                                    String photosPath = "/" + filePath.substring(filePath.indexOf("Photos"));
                                    destFolder = photosPath.substring(0, photosPath.lastIndexOf("/"));
                                } else {
                                    destFolder = filePath.substring(0, filePath.lastIndexOf("/"));
                                }
                                if (!dedupSetting.equalsIgnoreCase("yes")) {
                                    destFolder = "/" + userFolder + destFolder;
                                }

                                // Hashes are cached by the bucket path and name in original case,
                                // e.g. "/dev1/Photos/Camera/a.jpg". The first scan computes the
                                // hash with the MIME part from AppUtils.getMimePart; later scans
                                // reuse it. An empty hash is replaced by the file name, and that
                                // replacement is what gets cached.
                                String hashKey = bucketPath + "/" + fileName;
                                String md5HashValues;
                                if (!BackupUtility.hasRemoteFileHash(hashKey)) {
                                    md5HashValues = ThumbnailUtils.getThumbnailHash(appContext, filePath, mediaId, AppUtils.getMimePart(filePath));
                                    if (md5HashValues.equals("")) {
                                        md5HashValues = fileName;
                                    }
                                    BackupUtility.addRemoteFileHash(hashKey, md5HashValues);
                                } else {
                                    md5HashValues = (String) BackupUtility.getRemoteFileHashes().get(hashKey);
                                    if (md5HashValues.equals("")) {
                                        md5HashValues = fileName;
                                    }
                                }

                                String parentPath = filePath.substring(0, filePath.lastIndexOf("/"));
                                String lowerFileName = fileName.toLowerCase();
                                String lowerBucketPath = bucketPath.toLowerCase();

                                // The hash, or its file-name fallback, is the value matched
                                // against the store.
                                if (!isAlreadyBackedUp(serverCheckSumHashmap, lowerBucketPath, lowerFileName, md5HashValues, destFolder)
                                        && (!hasUploadEntry(lowerFileName, filePath) && !hasFileInFolder(lowerBucketPath, lowerFileName))) {

                                    cv = new ContentValues();
                                    cv.put("uploadfilename", fileName);
                                    cv.put("uploadfilepath", filePath);
                                    // These are the same destination rules as the new approach,
                                    // with the branches tested in reverse order.
                                    if (!UtilityWorkManager.hasGalleryEntryByName(appContext, filePath, fileName)) {
                                        if (!isDownloadedPhoto) {
                                            destFolder = bucketPath;
                                        }
                                    } else if (!isDownloadedPhoto) {
                                        destFolder = destPath + BackupUtility.shortenStoragePath(appContext, parentPath);
                                    }

                                    cv.put("uploaddestpath", destFolder);
                                    cv.put("uploadfileornt", Integer.toString(rotation));
                                    cv.put("uploadfilesize", fileSize);
                                    if (module == 2) {
                                        if (AppUtils.isNetworkConnected(appContext))
                                            cv.put("uploadstatus", "0");
                                        else
                                            cv.put("uploadstatus", 4);
                                    } else
                                        cv.put("uploadstatus", "0");
                                    if (addedDate != null && !addedDate.isEmpty())
                                        cv.put("uploaddatetime", addedDate);
                                    else
                                        cv.put("uploaddatetime", AppUtils.getLastModifiedString(filePath));
                                    cv.put("isbackupall", "1");
                                    cv.put("uploadfilemime", String.valueOf(1));
                                    // The hash goes in the md5 column, unlike the size string used
                                    // by the new approach.
                                    cv.put("uploadfilemd5", md5HashValues);
                                    cv.put("uploadusername", "");
                                    if (module == 2)
                                        cv.put("uploadautoupload", "1");
                                    else
                                        cv.put("uploadautoupload", "0");

                                    if (latitude == 0.0 && longitude == 0.0) {
                                        cv.put("uploadlocation", "x");
                                    } else {
                                        cv.put("uploadlocation", latitude + "x" + longitude);
                                    }

                                    cv.put("isphoto", "1");
                                    cv.put("retrycount", "0");

                                    cvArray[index] = cv;
                                    index++;
                                    total_photos++;
                                    // The first-batch reset, insert, scheduling choice and flag
                                    // handling match processPhotosNewUsers.
                                    if (index == maxNoOfRecords) {
                                        if (!cancelled) {
                                            if (_setInsertFlag) {
                                                ContentValues uploadCv = new ContentValues();
                                                uploadCv.put("uploadstatus", "0");
                                                String uploadWhere = "uploadfilemime=" +
                                                        DatabaseUtils.sqlEscapeString(String.valueOf(1)) + " AND " +
                                                        "uploadstatus" + "=" +
                                                        DatabaseUtils.sqlEscapeString(String.valueOf(3));
                                                appContext.getContentResolver().update(MyIDriveOnlineProvider.uploadInfoUri, uploadCv, uploadWhere, null);
                                            }

                                            appContext.getContentResolver().bulkInsert(MyIDriveOnlineProvider.uploadInfoUri, cvArray);
                                            if (!isWifiConnected(appContext)) {
                                                if (!isDataUploadMethod(appContext)) {
                                                    scheduleBackup(appContext.getApplicationContext());
                                                } else {
                                                    if (dataConnected) {
                                                        scheduleBackup(appContext.getApplicationContext());
                                                    } else {
                                                        syncScheduler.showRemainingNotification(appContext.getApplicationContext(), 1);
                                                    }
                                                }

                                            } else {
                                                if (dataConnected) {
                                                    scheduleBackup(appContext.getApplicationContext());
                                                } else {
                                                    syncScheduler.showRemainingNotification(appContext.getApplicationContext(), 1);
                                                }
                                            }
                                            cvArray = new ContentValues[maxNoOfRecords];
                                            index = 0;


                                            if (!AppUtils.hasRecordWithStatus(appContext, 1))
                                                UtilityWorkManager.scheduleUploads(appContext.getApplicationContext());
                                            if (_setInsertFlag) {
                                                prefsEditor.putBoolean("module_insertion", false);
                                                prefsEditor.commit();
                                                _setInsertFlag = false;

                                                markForUpload(1);
                                            }
                                        } else {
                                            if (_setInsertFlag) {
                                                prefsEditor.putBoolean("module_insertion", false);
                                                prefsEditor.commit();
                                                errMsg = "cancelled";
                                                _setInsertFlag = false;

                                            }
                                        }

                                    }
                                } else {
                                    // Already-known photos wake the uploader at most twice per
                                    // scan while the upload table has rows.
                                    if (countFilesToUpload() > 0) {
                                        if (count < 2) {
                                            if (!isWifiConnected(appContext)) {
                                                if (!isDataUploadMethod(appContext)) {
                                                    scheduleBackup(appContext);
                                                } else {
                                                    if (dataConnected) {
                                                        scheduleBackup(appContext);
                                                    } else {
                                                        syncScheduler.showRemainingNotification(appContext.getApplicationContext(), 1);
                                                    }
                                                }
                                            } else {
                                                if (dataConnected) {
                                                    scheduleBackup(appContext);
                                                } else {
                                                    syncScheduler.showRemainingNotification(appContext.getApplicationContext(), 1);
                                                }
                                            }
                                            markForUpload(1);
                                            count++;
                                            UtilityWorkManager.scheduleUploads(appContext.getApplicationContext());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                AppLogger.appendLog(appContext, "processPhotos_oldUsers  Exception 2----->>>>" + AppUtils.stackTraceToString(e));
                                e.printStackTrace();
                            }
                        } while (cursor.moveToNext());
                        // The leftover batch is inserted under the same condition as in the new
                        // approach, and dropped otherwise.
                        if (index > 0) {
                            if (!cancelled && AppUtils.isInFirstFourItems2(appContext)) {
                                if (_setInsertFlag) {
                                    ContentValues uploadCv = new ContentValues();
                                    uploadCv.put("uploadstatus", "0");
                                    String uploadWhere = "uploadfilemime=" +
                                            DatabaseUtils.sqlEscapeString(String.valueOf(1)) + " AND " + "uploadstatus" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(3));
                                    appContext.getContentResolver().update(MyIDriveOnlineProvider.uploadInfoUri, uploadCv, uploadWhere, null);
                                }

                                appContext.getContentResolver().bulkInsert(MyIDriveOnlineProvider.uploadInfoUri, cvArray);
                                dataConnected = AppUtils.isFeatureSupported(appContext);
                                if (!isWifiConnected(appContext)) {
                                    if (!isDataUploadMethod(appContext)) {
                                        scheduleBackup(appContext);
                                    } else {
                                        if (dataConnected) {
                                            scheduleBackup(appContext);
                                        } else {
                                            syncScheduler.showRemainingNotification(appContext.getApplicationContext(), 1);
                                        }
                                    }

                                } else {

                                    if (dataConnected) {
                                        scheduleBackup(appContext);
                                    } else {
                                        syncScheduler.showRemainingNotification(appContext.getApplicationContext(), 1);
                                    }
                                }

                                if (!AppUtils.hasRecordWithStatus(appContext, 1))
                                    UtilityWorkManager.scheduleUploads(appContext.getApplicationContext());
                                if (_setInsertFlag) {
                                    prefsEditor.putBoolean("module_insertion", false);
                                    prefsEditor.commit();
                                    _setInsertFlag = false;

                                    markForUpload(1);

                                }
                            } else {
                                if (_setInsertFlag) {
                                    prefsEditor.putBoolean("module_insertion", false);
                                    prefsEditor.commit();
                                    errMsg = "cancelled";
                                    _setInsertFlag = false;

                                }

                            }
                        }

                        AppLogger.appendLog(appContext, "====> PhotoProcessingHandler -> processPhotos_oldUsers() Total photos considered for upload <===" + " total_photos :: " + total_photos + ", " + "fileExistsToUpload() :: " + countFilesToUpload());
                        // The result is "photos uptodate" only when no row was built and the
                        // upload table is empty.
                        if (total_photos == 0) {
                            if (countFilesToUpload() == 0) {
                                errMsg = "photos uptodate";
                            }
                        }
                        if (total_photos != 0) {
                            if (AppUtils.isNetworkConnected(appContext)) {
                                AppUtils.placeholder(appContext, "", total_photos + " File(s) ready to upload", "false");
                            }
                        }
                    }
                } else {
                    errMsg = "no photos";
                    return errMsg;
                }
            }
            else {
                errMsg = "no photos";
                return errMsg;
            }

        } catch (Exception ex) {
            AppLogger.appendLog(appContext, "processPhotos_oldUsers  Exception 3----->>>>" + AppUtils.stackTraceToString(ex));
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return errMsg;
    }

    /**
     * Queues exactly the paths saved in "selectiveBackup", in batches of 50, without consulting
     * the server, the upload table or the file table, then removes the saved set. Each path is
     * looked up in the image store only for date, id, bucket and location. An empty or missing set
     * instead marks the category checked and schedules uploads. Nothing is returned; an exception
     * is printed and ends the method with the set still saved.
     */
    private void processPhotosSelective() {
        try {
            AppLogger.appendLog(appContext, this.logTag + " processPhotos_selective() called");
            ContentValues cv;


            // Paths are processed in the set's iteration order, which is not the order in which
            // they were saved.
            Set<String> selectedPhotoPaths = AppPrefs.getPrefs().getStringSet("selectiveBackup", new HashSet<String>());
            int total_photos = 0;
            String destPath = "/Photos";
            if (!dedupSetting.equalsIgnoreCase("yes")) {
                destPath = "/" + userFolder + "/Photos";
            }

            Cursor cursor = null;
            if (selectedPhotoPaths != null && selectedPhotoPaths.size() > 0) {
                // Batches here hold 50 rows, not the 20 used by the scans.
                int maxNoOfRecords = 50;
                ContentValues[] cvArray = new ContentValues[maxNoOfRecords];
                // Shown once before any row is built, whatever the connectivity.
                syncScheduler.showRemainingNotification(appContext.getApplicationContext(), 1);
                int index = 0;

                boolean _setInsertFlag = true;
                for (String filePath : selectedPhotoPaths) {
                    cursor = BackupUtility.queryImagesByPath(appContext, filePath);
                    // A null or closed cursor for any path returns at once. Rows already in
                    // cvArray are not inserted, and "selectiveBackup" stays saved.
                    if (cursor == null || cursor.isClosed())
                        return;
                    String serverFileName;
                    String md5HashValues;
                    double latitude = 0.0;
                    double longitude = 0.0;
                    String dateTaken = null;
                    String fileId = null;
                    String bucketName = "";
                    double[] locArr;
                    // A path the image store does not know still gets a row, with no date, id or
                    // location and an empty bucket, so bucketPath becomes destPath + "/", e.g.
                    // "/Photos/".
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        dateTaken = cursor.getString(cursor.getColumnIndex("datetaken"));
                        fileId = cursor.getString(cursor.getColumnIndex("_id"));
                        bucketName = cursor.getString(cursor.getColumnIndex("bucket_display_name"));
                        try {
                            locArr = AppUtils.readGeoLocation(cursor, appContext);
                            if (locArr != null && locArr.length == 2) {
                                latitude = locArr[0];
                                longitude = locArr[1];
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Closed before the file checks, so the cursor is released for paths skipped
                    // below as well.
                    cursor.close();

                    String locationToString = "x";
                    if (latitude != 0.0 || longitude != 0.0) {
                        locationToString = latitude + "x" + longitude;
                    }

                    Uri fileUri = Uri.fromFile(new File(filePath));
                    serverFileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                    String fileSize = AppUtils.getFileLength(filePath);
                    File file = new File(filePath);
                    if (!file.exists() || !file.canRead() || !file.isFile())
                        continue;
                    int rotation = AppUtils.getImageRotation(appContext, fileUri);
                    String bucketPath = destPath.endsWith("/") ? destPath + bucketName : destPath + "/" + bucketName;
                    // In the old approach, the hash comes from the cache or is computed with MIME
                    // "image" and cached. A failure leaves "" in the row. Unlike the scans, an
                    // empty hash is not replaced by the file name. The new approach uses the size
                    // string.
                    if (!AppUtils.isNewBackupApproach(appContext)) {
                        md5HashValues = "";
                        try {
                            if (BackupUtility.getRemoteFileHashes().containsKey(bucketPath + "/" + serverFileName)) {
                                md5HashValues = (String) BackupUtility.getRemoteFileHashes().get(bucketPath + "/" + serverFileName);
                            } else {
                                md5HashValues = ThumbnailUtils.getThumbnailHash(appContext, filePath, fileId, "image");
                                BackupUtility.addRemoteFileHash(bucketPath + "/" + serverFileName, md5HashValues);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else
                        md5HashValues = fileSize;

                    // photos inside the app's own download folders keep their "Photos" sub path on the server
                    boolean isDownloadedPhoto = (filePath.contains("IDrive_download") || filePath.contains("IBackup_download"))
                            && filePath.contains("Photos") && !filePath.contains("IDrive Photos");
                    String destFolder;
                    if (isDownloadedPhoto) {
                        String photosPath = "/" + filePath.substring(filePath.indexOf("Photos"));
                        destFolder = photosPath.substring(0, photosPath.lastIndexOf("/"));
                    } else {
                        destFolder = filePath.substring(0, filePath.lastIndexOf("/"));
                    }
                    if (!dedupSetting.equalsIgnoreCase("yes"))
                        destFolder = "/" + userFolder + destFolder;
                    String parentPath = filePath.substring(0, filePath.lastIndexOf("/"));

                    ContentValues cv2 = new ContentValues(); // gallery table
                    cv2.put("galleryfilename", serverFileName);
                    cv2.put("gallerysourcepath", filePath);

                    cv = new ContentValues();//upload table
                    cv.put("uploadfilename", serverFileName);
                    cv.put("uploadfilepath", filePath);

                    // The same destination rules as the scans decide the destination folder: a
                    // gallery entry, the bucket path, or the download "Photos" folder.
                    if (UtilityWorkManager.hasGalleryEntryByName(appContext, filePath, serverFileName)) {
                        if (!isDownloadedPhoto) {
                            destFolder = destPath + BackupUtility.shortenStoragePath(appContext, parentPath);
                        }
                        cv.put("uploaddestpath", destFolder);
                        cv2.put("bucketpath", destFolder);

                    } else if (!isDownloadedPhoto) {
                        cv.put("uploaddestpath", bucketPath);
                        cv2.put("bucketpath", bucketPath);
                    } else {
                        cv.put("uploaddestpath", destFolder);
                        cv2.put("bucketpath", destFolder);
                    }

                    cv.put("uploadfileornt", String.valueOf(rotation));
                    cv.put("uploadfilesize", fileSize);
                    // Status is "0" whatever the module or connectivity.
                    cv.put("uploadstatus", "0");
                    // A date taken of "-1" also falls back to the file's last-modified time.
                    if (dateTaken != null && !dateTaken.equals("") && !dateTaken.equalsIgnoreCase("-1"))
                        cv.put("uploaddatetime", dateTaken);
                    else
                        cv.put("uploaddatetime", AppUtils.getLastModifiedString(filePath));
                    cv.put("isbackupall", "1");
                    cv.put("uploadfilemime", String.valueOf(1));
                    cv.put("uploadfilemd5", md5HashValues);
                    cv.put("uploadusername", "");
                    cv.put("uploadautoupload", "0"); // 1 for auto upload, 0 for manual upload
                    cv.put("uploadlocation", locationToString);
                    cv.put("isphoto", "1");
                    cv.put("retrycount", "0");
                    cvArray[index] = cv;
                    index++;
                    total_photos++;

                    if (index == maxNoOfRecords) {

                        // A full batch is inserted and handled as in the scans: scheduling choice,
                        // scheduleUploads, then module_insertion and markForUpload on the first
                        // insert.
                        if (!cancelled) {
                            appContext.getContentResolver().bulkInsert(MyIDriveOnlineProvider.uploadInfoUri, cvArray);
                            dataConnected = AppUtils.isFeatureSupported(appContext);
                            if (!isWifiConnected(appContext)) {
                                if (!isDataUploadMethod(appContext)) {
                                    scheduleBackup(appContext);
                                } else {
                                    if (dataConnected) {
                                        scheduleBackup(appContext);
                                    } else {
                                        syncScheduler.showRemainingNotification(appContext.getApplicationContext(), 1);
                                    }
                                }

                            } else {
                                if (dataConnected) {
                                    scheduleBackup(appContext);
                                } else {
                                    syncScheduler.showRemainingNotification(appContext.getApplicationContext(), 1);
                                }
                            }
                            cvArray = new ContentValues[maxNoOfRecords];
                            index = 0;


                            if (!AppUtils.hasRecordWithStatus(appContext, 1))
                                UtilityWorkManager.scheduleUploads(appContext.getApplicationContext());
                            if (_setInsertFlag) {
                                prefsEditor.putBoolean("module_insertion", false);
                                prefsEditor.commit();
                                _setInsertFlag = false;

                                markForUpload(1);
                            }
                        } else {
                            // When cancelled, the 50 rows are dropped and the array is reset.
                            // There is no per-row stop check, so later paths keep filling batches,
                            // and those are dropped too while cancelled.
                            if (_setInsertFlag) {
                                prefsEditor.putBoolean("module_insertion", false);
                                prefsEditor.commit();
                                _setInsertFlag = false;


                            }
                            cvArray = new ContentValues[maxNoOfRecords];
                            index = 0;

                        }
                    }

                }
                if (index > 0) {

                    // The remainder is inserted only when not cancelled and
                    // AppUtils.isInFirstFourItems2(appContext) is true. Its slots past index are
                    // null.
                    if (!cancelled && AppUtils.isInFirstFourItems2(appContext)) {
                        appContext.getContentResolver().bulkInsert(MyIDriveOnlineProvider.uploadInfoUri, cvArray);
                        dataConnected = AppUtils.isFeatureSupported(appContext);
                        if (!isWifiConnected(appContext)) {
                            if (!isDataUploadMethod(appContext)) {
                                scheduleBackup(appContext);
                            } else {
                                if (dataConnected) {
                                    scheduleBackup(appContext);
                                } else {
                                    syncScheduler.showRemainingNotification(appContext.getApplicationContext(), 1);
                                }
                            }

                        } else {

                            if (dataConnected) {
                                scheduleBackup(appContext);
                            } else {
                                syncScheduler.showRemainingNotification(appContext.getApplicationContext(), 1);
                            }
                        }

                        if (!AppUtils.hasRecordWithStatus(appContext, 1))
                            UtilityWorkManager.scheduleUploads(appContext.getApplicationContext());
                        if (_setInsertFlag) {
                            prefsEditor.putBoolean("module_insertion", false);
                            prefsEditor.commit();
                            _setInsertFlag = false;

                            markForUpload(1);
                        }
                    } else {

                        if (_setInsertFlag) {
                            prefsEditor.putBoolean("module_insertion", false);
                            prefsEditor.commit();
                            _setInsertFlag = false;

                        }

                    }
                }
            } else {
                // With nothing selected, the category is enabled and set to status 2 directly, and
                // uploads are scheduled.
                markChecked(1);
                UtilityWorkManager.scheduleUploads(appContext.getApplicationContext()); // trigger to upload
            }

            prefsEditor = prefs.edit();
            // Writing null for a string set removes the key. apply writes asynchronously, so the
            // removal may reach disk after this method returns.
            prefsEditor.putStringSet("selectiveBackup", null);
            prefsEditor.apply();


            AppLogger.appendLog(appContext, "====> PhotoProcessingHandler -> processPhotos_selective() Total photos considered for upload <===" + " total_photos :: " + total_photos + ", " + "fileExistsToUpload() :: " + countFilesToUpload());
            if (total_photos != 0) {
                if (AppUtils.isNetworkConnected(appContext)) {
                    AppUtils.placeholder(appContext, "", total_photos + " File(s) ready to upload", "false");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "UploadMethod" from the preferences file named by AppUtils.getPrefsName, not from the
     * AppPrefs store. Any value containing "data" (case-sensitive) counts; a missing value
     * defaults to "" and does not.
     */
    private boolean isDataUploadMethod(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
        String uploadMethod = prefs.getString("UploadMethod", "");
        return uploadMethod.contains("data");
    }

    /**
     * Only forwards to AppUtils.notifyBackupAllUpdated. Every schedule decision in the scans ends
     * here.
     */
    private void scheduleBackup(Context context) {
        AppUtils.notifyBackupAllUpdated(context);
    }

    /**
     * Sets IS_ENABLED to 1 and status to 2 on every category row whose name equals module. Unlike
     * markForUpload, it does not require the row to be enabled first. Errors are not caught here
     * and reach processPhotosSelective's catch.
     */
    private void markChecked(int module) {
        String where = UploadColumns.UPLOAD_CATEGORY_COL_NAME + " = " + module;
        ContentValues cv = new ContentValues();
        cv.put(UploadColumns.IS_ENABLED, 1);
        cv.put(UploadColumns.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 2);
        appContext.getContentResolver().update(MyIDriveOnlineProvider.uploadCategoryTableUri, cv, where, null);
    }

    /**
     * Sets status 1 on enabled category rows of module and leaves disabled rows untouched. Status
     * 1 is neither the 2 that isUploadPending looks for nor the 3 that updateUploadState treats as
     * stopped, so the scan keeps running. Errors are logged.
     */
    private void updateStatusForChecking(int module) {

        try {
            String where = UploadColumns.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
                    + UploadColumns.IS_ENABLED + " = ?";

            String[] args = {String.valueOf(module), String.valueOf(1)};

            ContentValues cv = new ContentValues();
            cv.put(UploadColumns.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 1);
            appContext.getContentResolver().update(MyIDriveOnlineProvider.uploadCategoryTableUri, cv, where, args);

        } catch (Exception ex) {
            AppLogger.appendLog(appContext, "Exception in PhotoProcessingHandler -> updateStausForChecking() : "
                    + AppUtils.stackTraceToString(ex));
        }
    }

    /**
     * Sets status 2 on enabled category rows of module. Afterwards isUploadPending(module) can be
     * true for rows with from-module 0, which stops the next scan from moving them back to status
     * 1. Exceptions go to the caller's per-row or outer catch.
     */
    private void markForUpload(int module) {
        String where = UploadColumns.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
                + UploadColumns.IS_ENABLED + " = ?";

        String[] args = {String.valueOf(module), String.valueOf(1)};

        ContentValues cv = new ContentValues();
        cv.put(UploadColumns.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 2);
        appContext.getContentResolver().update(MyIDriveOnlineProvider.uploadCategoryTableUri, cv, where, args);
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
        // A non-empty result clears cancelled, overriding the last value from updateUploadState.
        // Unlike updateUploadState, it does not pass the value on to the server clients.
        cancelled = data == null || data.getCount() <= 0;
    }

    /**
     * Entry point, running on the caller's thread and blocking during the server call. Module 0
     * runs the selective path and returns "". Any other module runs the scan that matches
     * AppUtils.isNewBackupApproach and returns its status. Module 2 marks rows as auto upload and
     * is the only module that lets an offline device scan after a failed server call.
     */
    public String processPhotos2(int module) {
        String status = "";
        AppLogger.appendLog(appContext, "PhotosProcessingHandler -> processPhotos() ----->>>> " + module);
        if (module == 0)
            processPhotosSelective();
        else {
            if (AppUtils.isNewBackupApproach(appContext))
                status = processPhotosNewUsers(module);
            else
                status = processPhotosOldUsers(module);
        }

        return status;
    }
}
