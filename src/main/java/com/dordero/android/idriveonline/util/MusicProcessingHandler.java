/*
 * Finds music files on the device that are not yet backed up and queues them, in batches of 20, as
 * rows in the upload info table, then starts or nudges the upload pipeline. processMusic picks one
 * of two paths: new accounts compare against the result of the search-files call, older accounts
 * compare against the local MD5 table after the MD5 tree call. Both paths build a destination
 * folder from the album name and skip a file whose lowercased path already maps to an equal value.
 * A ContentObserver on the upload category table runs on a private HandlerThread and sets a
 * volatile cancel flag that the processing loops poll between files. The flag is also copied into
 * both API helpers, so calls in flight can stop early, and handleLoadersCleanup must run
 * afterwards to unregister the observer and stop the thread.
 */
package com.dordero.android.idriveonline.util;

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

import androidx.loader.content.Loader;

import com.dordero.android.idriveonline.apicalls.MD5TreeAPIClass;
import com.dordero.android.idriveonline.apicalls.SearchFilesAPIClass;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.upload.IDriveNotificationHelper;
import com.dordero.android.workmanager.UtilityWorkManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as a loader callback, so a loader with no music rows can cancel processing before or while
 * it runs.
 */
public class MusicProcessingHandler implements Loader.OnLoadCompleteListener<Cursor> {

    /**
     * Used both as the name of the observer's HandlerThread and as the prefix of log lines.
     */
    private String TAG = MusicProcessingHandler.class.getSimpleName();
    private Context context = null;
    private SharedPreferences settings = null;
    private SharedPreferences.Editor editor = null;
    /**
     * Read once at construction; "yes", in any case, makes new accounts upload to "/Music" instead
     * of a folder named after the device.
     */
    private String isDedup = null;
    private String deviceName = null;
    private boolean isFirstTimeServiceCalling = true;
    private SearchFilesAPIClass searchFilesAPIClass = null;
    private MD5TreeAPIClass md5TreeAPIClass = null;
    private IDriveNotificationHelper iDriveNotificationHelper = null;
    private HandlerThread mHandlerThread = null;
    /**
     * Written on the observer's handler thread and by onLoadComplete, and read by the thread that
     * runs processMusic, hence volatile. True means stop: the loops break at the next file or the
     * next full batch.
     */
    private volatile boolean isMusicCanclled = false;
    private MyObserver myObserver = null;
    /**
     * Refreshed before each cursor row and before the last partial batch. It only decides whether
     * a batch triggers a notification update or a broadcast.
     */
    private boolean isBatteryLow = false;
    /**
     * Maps a lowercased file name to the value compared as its checksum for the current run. It
     * lets only the first file with a given name be queued, even if it sits in another album.
     * Static, so every instance shares it; each constructor replaces it and each processing run
     * clears it in its finally block.
     */
    private static HashMap<String, String> checksum_for_music_paths;

    /**
     * Everything the two processing paths need is read or built here, so the dedup setting and
     * device name are fixed for the life of the object.
     */
    public MusicProcessingHandler(Context context) {
        this.context = context;
        settings = this.context.getSharedPreferences("IDrivePrefFile", 0);
        editor = settings.edit();
        isDedup = settings.getString("dedup", "no");
        deviceName = Utility.getdeviceModel_deviceId(context);
        searchFilesAPIClass = new SearchFilesAPIClass(this.context);
        md5TreeAPIClass = new MD5TreeAPIClass(this.context);
        iDriveNotificationHelper = IDriveNotificationHelper.getInstance();
        // The observer needs its own looper, so its callbacks never wait on the thread that runs
        // the long processing loop.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        checksum_for_music_paths = new HashMap<>();
        myObserver = new MyObserver(new Handler(mHandlerThread.getLooper()));
        // Passing true also delivers changes to URIs below the category table URI. Registration
        // starts at once, so cancellation can flip before processMusic is called.
        context.getContentResolver().registerContentObserver(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
                true, myObserver);

    } // MusicProcessingHandler ()

    /**
     * An empty or missing cursor sets the cancel flag, and a loader with rows clears it. A later
     * load can therefore undo an earlier cancel.
     */
    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {

        isMusicCanclled = cursor == null || cursor.getCount() <= 0;

    } // onLoadComplete ()

    /**
     * Call once when processing is over. After quit the handler thread no longer delivers observer
     * callbacks, so the cancel flag stops changing.
     */
    public void handleLoadersCleanup() {
        if (myObserver != null) {
            context.getContentResolver().unregisterContentObserver(myObserver);
        } // if
        mHandlerThread.quit();
    } // handleLoadersCleanup ()

    /**
     * Returns one of "success", "music uptodate", "cancelled", "no music" or "error in serach
     * call". It returns "" if an exception is thrown before any of these is set, for example when
     * the join on the worker thread is interrupted.
     */
    public String processMusic() {

        String result = "";
        boolean isNewlyCreated = Utility.isAccountCreatedNewely(context);

        if (isNewlyCreated) {
            result = processMusic_newUsers();
        } // if
        else {
            result = processMusic_oldUsers();
        } // else

        return result;

    } // processMusic ()

    /**
     * Path for newly created accounts. The files already on the server come from
     * SearchFilesAPIClass, keyed by lowercased destination path.
     */
    private String processMusic_newUsers() {

        Cursor music_cursor = null;
        String result = "";
        int moduleInsert = 1;
        // With dedup the tree root is "/Music". Otherwise it becomes "/" + deviceName + "/Music";
        // for a device name "dev" that gives "/dev/Music".
        boolean fromModule_title = isDedup.equalsIgnoreCase("yes");
        String moduleName = "/Music";

        if (!fromModule_title)
            moduleName = "/" + deviceName + moduleName;

        // Category 6 is music. The row is set to checking (status 1) unless a row for this
        // category is already uploading from outside a module (from_module 0, status 2).
        if (!checkUploadStatusForSelective(6))
            updateStausForChecking(6);

        try {
            music_cursor = UtilityBackupAll.getCursorForMusic(context);

            // moveToFirst is part of the guard, so the do-while below always starts on a valid
            // row.
            if (null != music_cursor && music_cursor.getCount() > 0 && music_cursor.moveToFirst()) {

                // The API call runs on its own thread, but the join makes the caller wait until it
                // finishes. The caller thread still blocks for the whole call.
                Thread t3 = new Thread(new Runnable() {
                    public void run() {
                        searchFilesAPIClass.callSearchFilesAPI(6);
                    }
                });
                t3.start();
                t3.join();
                // Any result other than "SUCCESS", in any case, skips the whole comparison and
                // leaves the error text as the result.
                if (!searchFilesAPIClass.getSearchResult().equalsIgnoreCase("SUCCESS"))
                    result = "error in serach call";
                else
                    result = "success";

                // Checked once before the loop, and again before each file inside it.
                if (!isMusicCanclled) {
                    if (result.equals("success")) {
                        // Holds the server's lowercased path to value mapping that each device
                        // file is compared with.
                        HashMapEntitiy hashMapEntitiyFromSearchFilesAPI = searchFilesAPIClass.getoHashMapEntitiy();

                        String filePath, fileName, checksum;
                        int filesNameColumn;
                        int moduleCount = 0;
                        // One batch of pending rows. A fresh array replaces it after each full
                        // insert, so inserted rows are never touched again.
                        ContentValues[] bufferArray = new ContentValues[20];
                        filesNameColumn = music_cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                        int batch_count = 0;

                        // The guard above ensures the cursor is on its first row when the loop
                        // starts.
                        do {

                            isBatteryLow = Utility.isBatteryLow(context);

                            // Stops on cancel or logout. The module_insertion flag is cleared and
                            // "cancelled" is set only if no batch has been inserted yet; otherwise
                            // the loop just breaks.
                            if (isMusicCanclled || Utility.getLogout()) {

                                if (moduleInsert == 1) {
                                    editor.putBoolean("module_insertion", false);
                                    editor.commit();
                                    moduleInsert = 0;
                                    result = "cancelled";
                                } // if

                                break;
                            } // if

                            // Errors on one file (for example a path with no "/" or a null album)
                            // are printed and the loop goes on to the next row.
                            try {

                                filePath = music_cursor.getString(filesNameColumn);

                                // Everything after the last "/" becomes the name, so
                                // "/storage/Music/a/Song.mp3" gives "Song.mp3".
                                fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

                                // The value from getFileSize is what gets compared with the server
                                // value and stored in both the size and md5 columns of the row.
                                checksum = Utility.getFileSize(filePath);

                                String fileNamePath = filePath.substring(0, filePath.lastIndexOf("/"));

                                String albumName = music_cursor.getString(music_cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));

                                String destination;

                                // Avoids a double slash. With root "/dev/Music" and album "Hits"
                                // the destination is "/dev/Music/Hits".
                                if (!moduleName.endsWith("/"))
                                    destination = moduleName + "/" + albumName;
                                else
                                    destination = moduleName + albumName;

                                String modifiedDate = null;

                                // Lowercased key, for example "/dev/music/hits/song.mp3", so
                                // matching against the server map ignores case.
                                String MD5path = destination.toLowerCase() + "/" + fileName.toLowerCase();

                                // A file is queued when the server has no entry for its path, or
                                // has one whose value differs, ignoring case.
                                if (!hashMapEntitiyFromSearchFilesAPI.conatainsPath(MD5path) ||
                                        !hashMapEntitiyFromSearchFilesAPI.getmd5PathChecksum(MD5path).equalsIgnoreCase(checksum)) {

                                    // A name already queued in this run is skipped, and so is a
                                    // row with no album, since the album is part of the
                                    // destination.
                                    if (!checksum_for_music_paths.containsKey(fileName.toLowerCase()) &&
                                            null != albumName) {

                                        checksum_for_music_paths.put(fileName.toLowerCase(), checksum);

                                        // Each queued row starts at upload status "0" and retry
                                        // count "0". The mime column carries the category number
                                        // 6, which later status updates select on.
                                        ContentValues musicList_values = new ContentValues();
                                        musicList_values.put("uploadfilename", fileName);
                                        musicList_values.put("uploadfilepath", filePath);
                                        musicList_values.put("uploaddestpath", destination);
                                        musicList_values.put("uploadfileornt", "0");
                                        musicList_values.put("uploadfilesize", checksum);
                                        musicList_values.put("uploadstatus", "0");
                                        modifiedDate = Utility.getFileLMD(filePath);
                                        musicList_values.put("uploaddatetime", modifiedDate);

                                        musicList_values.put("isbackupall", "1");
                                        musicList_values.put("uploadfilemime", String.valueOf(6));

                                        musicList_values.put("uploadfilemd5", checksum);

                                        musicList_values.put("uploadusername", "");
                                        musicList_values.put("uploadautoupload", "0");
                                        musicList_values.put("uploadlocation", "x");

                                        musicList_values.put("isphoto", "0");
                                        musicList_values.put("retrycount", "0");

                                        // batch_count stays below 20 here, because it is reset to
                                        // 0 right after the batch that reaches 20 is handled.
                                        bufferArray[batch_count] = musicList_values;

                                        batch_count++;
                                        moduleCount++;

                                        // With 45 new files, two full batches of 20 are inserted
                                        // inside the loop and the last 5 after it; moduleCount
                                        // ends at 45.
                                        if (batch_count == 20) {

                                            // if from module
                                            // update old status

                                            if (isMusicCanclled) {

                                                if (moduleInsert == 1) {
                                                    editor.putBoolean("module_insertion", false);
                                                    editor.commit();
                                                    moduleInsert = 0;
                                                    result = "cancelled";
                                                } // if

                                                break;
                                            } // if

                                            // Only before the first insert of the run: rows of
                                            // category 6 with status "3" are set back to "0", so
                                            // they are queued again with the new rows.
                                            // sqlEscapeString quotes the values for the where
                                            // clause.
                                            if (moduleInsert == 1) {
                                                ContentValues statusValue = new ContentValues();
                                                statusValue.put("uploadstatus", "0");
                                                String category = DatabaseUtils.sqlEscapeString(String.valueOf(6));
                                                String statusWhere = "uploadfilemime=" + category + " AND uploadstatus=" + DatabaseUtils.sqlEscapeString("3");
                                                context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, statusValue, statusWhere, null);
                                            } // if

                                            context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, bufferArray);

                                            // Without Wi-Fi, mobile data counts only if the user's
                                            // upload method setting contains "data".
                                            boolean isUsingWifi = isCurrentlyUsingWifi(context);
                                            boolean isAndUsingMobileData = true;

                                            if (!isUsingWifi) {
                                                isAndUsingMobileData = shouldUploadInDataPlan(context);
                                            } // if

                                            // A notification update is sent only when the network
                                            // is allowed, the quota check returns false and the
                                            // battery is not low. Every other case sends the
                                            // update broadcast instead.
                                            if ((isUsingWifi || isAndUsingMobileData) && !Utility.quotaCheck(context)) {
                                                if (!isBatteryLow) {
                                                    iDriveNotificationHelper.totalRequestUpdate(context, 6);
                                                } else {
                                                    sendBroadcastToBackupAll(context);
                                                } // else
                                            } // if
                                            else {
                                                sendBroadcastToBackupAll(context);
                                            } // else

                                            bufferArray = new ContentValues[20];

                                            // Starts the upload work only when category 6 is not
                                            // already marked as uploading, so later batches do not
                                            // start it a second time.
                                            if (!Utility.isStausUploading(context, 6)) {
                                                UtilityWorkManager.startUploadService(context.getApplicationContext());
                                            } // if

                                            // One-time step after the first insert: the
                                            // module_insertion preference is cleared and the
                                            // category row moves to uploading (status 2).
                                            // moduleInsert then drops to 0, so this and the status
                                            // reset run once per call.
                                            if (moduleInsert == 1) {
                                                moduleInsert = 0;
                                                editor.putBoolean("module_insertion", false);
                                                editor.commit();
                                                updateStausForUploading(6);
                                            } // if

                                            batch_count = 0;

                                        } // if

                                    } // if

                                } // if


                            } catch (Exception e1) {
                                e1.printStackTrace();
                            } // catch

                        } while (music_cursor.moveToNext());

                        // Rows left in a partial last batch. Returning early on cancel or logout
                        // leaves them uninserted; the finally block still closes the cursor and
                        // clears the name map.
                        if (batch_count > 0) {

                            if (isMusicCanclled || !Utility.isLogin(context))
                                return result;

                            if (moduleInsert == 1) {
                                ContentValues statusValue = new ContentValues();
                                statusValue.put("uploadstatus", "0");
                                String category = DatabaseUtils.sqlEscapeString(String.valueOf(6));
                                String statusWhere = "uploadfilemime=" + category + " AND uploadstatus=" + DatabaseUtils.sqlEscapeString("3");
                                context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, statusValue, statusWhere, null);
                            } // if

                            // remaining items of the last batch

                            context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, bufferArray);

                            // Re-read because the battery state may have changed during the loop.
                            isBatteryLow = Utility.isBatteryLow(context);

                            boolean isUsingWifi = isCurrentlyUsingWifi(context);
                            boolean isAndUsingMobileData = true;

                            if (!isUsingWifi) {
                                isAndUsingMobileData = shouldUploadInDataPlan(context);
                            } // if

                            if ((isUsingWifi || isAndUsingMobileData) && !Utility.quotaCheck(context)) {
                                if (!isBatteryLow) {
                                    iDriveNotificationHelper.totalRequestUpdate(context, 6);
                                } else {
                                    sendBroadcastToBackupAll(context);
                                } // else
                            } // if
                            else {
                                sendBroadcastToBackupAll(context);
                            } // else

                            if (!Utility.isStausUploading(context, 6)) {
                                UtilityWorkManager.startUploadService(context.getApplicationContext());
                            } // if

                            if (moduleInsert == 1) {

                                moduleInsert = 0;
                                editor.putBoolean("module_insertion", false);
                                editor.commit();
                                updateStausForUploading(6);
                            } // if

                        } // if
                        else {

                            // No rows are pending, and moduleInsert still 1 means no batch was
                            // ever inserted, so the run is reported as cancelled.
                            if (moduleInsert == 1) {
                                moduleInsert = 0;
                                editor.putBoolean("module_insertion", false);
                                editor.commit();
                                result = "cancelled";
                            } // if

                        } // else

                        // When no file was queued this overrides any result set above in this
                        // block, so an all-matching library reports "music uptodate".
                        if (moduleCount == 0)
                            result = "music uptodate";

                    } // if
                } // if isMusicCancelled
                else
                    result = "cancelled";
            } // if
            else {
                AppLogger.log(context, TAG + " :: " + "no music");
                result = "no music";
            } // else

        } catch (Exception e) {
            // the result reached so far is returned
        } finally {
            // Runs on every exit, including the early return, so the cursor is closed and the
            // static name map starts empty on the next run.
            if (null != music_cursor) {
                music_cursor.close();
            } // if
            checksum_for_music_paths.clear();
        } // finally

        return result;

    } // processMusic_newUsers ()

    /**
     * Path for older accounts. It always uses the device folder and compares files with the local
     * MD5 table after a successful MD5 tree call.
     */
    private String processMusic_oldUsers() {

        String result = "";
        Cursor music_cursor = null;
        String moduleName = null;
        int moduleCount = 0;
        int moduleInsert = 1;

        // Unlike the new-user path, the dedup setting is ignored here.
        moduleName = "/" + deviceName + "/Music";

        if (!checkUploadStatusForSelective(6))
            updateStausForChecking(6);

        try {
            music_cursor = UtilityBackupAll.getCursorForMusic(context);
            if (null != music_cursor && music_cursor.getCount() > 0 && music_cursor.moveToFirst()) {

                // Blocks the caller until the MD5 tree call finishes, the same way as the search
                // call in the new-user path.
                Thread t2 = new Thread(new Runnable() {
                    public void run() {
                        md5TreeAPIClass.callMD5TreeAPI(6);
                    }
                });
                t2.start();
                t2.join();

                if (!md5TreeAPIClass.getApiResult().equalsIgnoreCase("SUCCESS"))
                    result = "error in serach call";
                else
                    result = "success";

                // On a failed call the result stays "error in serach call", unless the flag is
                // set, in which case the else-if below reports "cancelled".
                if (!isMusicCanclled && result.equals("success")) {

                    // Built fresh from the local table. If that table has no rows, the map stays
                    // empty and every named file with an album is queued.
                    HashMapEntitiy hashMapEntitiyFromMD5TreeAPI = new HashMapEntitiy();
                    Cursor old_cursor = null;

                    try {

                        // Rows are read only after the API call reported success.
                        old_cursor = Utility.get_filepath_checksumMD5table(context);

                        if (null != old_cursor && old_cursor.getCount() > 0) {

                            hashMapEntitiyFromMD5TreeAPI.clearmd5CheckBackupALL();
                            hashMapEntitiyFromMD5TreeAPI.clearMd5ChecklistForCommonPath();

                            old_cursor.moveToFirst();

                            do {
                                // Paths are lowercased to match the MD5path keys built below;
                                // checksums keep their case, and the comparison ignores case
                                // anyway.
                                String path_md5 = old_cursor.getString(old_cursor.getColumnIndex("md5filepath")).toLowerCase();
                                String common_path = old_cursor.getString(old_cursor.getColumnIndex("md5filecommonpath")).toLowerCase();
                                String md5_checksum = old_cursor.getString(old_cursor.getColumnIndex("md5filechecksum"));

                                hashMapEntitiyFromMD5TreeAPI.addtomd5CheckBackupALL(md5_checksum, path_md5);

                                // Groups checksums by common path: an existing list gets the new
                                // checksum appended and is stored again, otherwise a one-item list
                                // is stored.
                                if (hashMapEntitiyFromMD5TreeAPI.conatainsCommonpath(common_path)) {
                                    ArrayList<String> tempList = hashMapEntitiyFromMD5TreeAPI.getMd5ChecklistForCommonPath(common_path);
                                    tempList.add(md5_checksum);
                                    hashMapEntitiyFromMD5TreeAPI.addToMd5ChecklistForCommonPath(common_path, tempList);
                                } else {
                                    ArrayList<String> md5Checklist = new ArrayList<String>();
                                    md5Checklist.add(md5_checksum);
                                    hashMapEntitiyFromMD5TreeAPI.addToMd5ChecklistForCommonPath(common_path, md5Checklist);
                                }

                            } while (old_cursor.moveToNext());

                        } // if
                    } catch (Exception e) {
                        // A read error leaves the map only partly filled, and processing still
                        // goes on with it.
                        e.printStackTrace();
                    } finally {
                        if (null != old_cursor) {
                            old_cursor.close();
                        } // if
                    } // finally

                    // From here on the loop is the same as in the new-user path, only the lookup
                    // map comes from the local table.
                    String filePath, fileName, checksum;

                    int filesNameColumn;
                    ContentValues[] batch = new ContentValues[20];

                    filesNameColumn = music_cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

                    int batchCount = 0;

                    do {

                        isBatteryLow = Utility.isBatteryLow(context);

                        // Same cancel and logout handling as the new-user loop: before the first
                        // batch it also clears module_insertion and reports "cancelled".
                        if (isMusicCanclled || Utility.getLogout()) {

                            if (moduleInsert == 1) {

                                moduleInsert = 0;
                                editor.putBoolean("module_insertion", false);
                                editor.commit();
                                result = "cancelled";
                            } // if

                            break;
                        } // if

                        try {

                            filePath = music_cursor.getString(filesNameColumn);

                            fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

                            checksum = Utility.getFileSize(filePath);

                            String fileNamePath = filePath.substring(0, filePath.lastIndexOf("/"));

                            String albumName = music_cursor.getString(music_cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));

                            String destination;

                            if (!moduleName.endsWith("/"))
                                destination = moduleName + "/" + albumName;
                            else
                                destination = moduleName + albumName;

                            String modifiedDate = null;


                            String MD5path = destination.toLowerCase() + "/" + fileName.toLowerCase();
                            // Queues the file when the local table has no entry for the lowercased
                            // path or holds a different value.
                            if (!hashMapEntitiyFromMD5TreeAPI.conatainsPath(MD5path) ||
                                    !hashMapEntitiyFromMD5TreeAPI.getmd5PathChecksum(MD5path).equalsIgnoreCase(checksum)) {

                                // A file name seen earlier in this run is skipped, even if it is
                                // in another album.
                                if (!checksum_for_music_paths.containsKey(fileName.toLowerCase()) &&
                                        null != albumName) {

                                    checksum_for_music_paths.put(fileName.toLowerCase(), checksum);

                                    ContentValues musicList_values = new ContentValues();
                                    musicList_values.put("uploadfilename", fileName);
                                    musicList_values.put("uploadfilepath", filePath);
                                    musicList_values.put("uploaddestpath", destination);
                                    musicList_values.put("uploadfileornt", "0");
                                    musicList_values.put("uploadfilesize", checksum);
                                    musicList_values.put("uploadstatus", "0");
                                    modifiedDate = Utility.getFileLMD(filePath);
                                    musicList_values.put("uploaddatetime", modifiedDate);
                                    musicList_values.put("isbackupall", "1");
                                    musicList_values.put("uploadfilemime", String.valueOf(6));
                                    musicList_values.put("uploadfilemd5", checksum);
                                    musicList_values.put("uploadusername", "");
                                    musicList_values.put("uploadautoupload", "0");
                                    musicList_values.put("uploadlocation", "x");
                                    musicList_values.put("isphoto", "0");
                                    musicList_values.put("retrycount", "0");

                                    batch[batchCount] = musicList_values;

                                    batchCount++;
                                    moduleCount++;

                                    // A full batch follows the same order as the new-user path:
                                    // cancel check, one-time status reset, bulk insert, notify or
                                    // broadcast, start upload, mark uploading.
                                    if (batchCount == 20) {

                                        // if from module
                                        // update old status

                                        if (isMusicCanclled) {

                                            if (moduleInsert == 1) {

                                                moduleInsert = 0;

                                                editor.putBoolean("module_insertion", false);
                                                editor.commit();
                                                result = "cancelled";
                                            } // if

                                            break;
                                        } // if

                                        // Rows of category 6 with status "3" are set back to "0"
                                        // before the first insert only.
                                        if (moduleInsert == 1) {

                                            ContentValues statusValue = new ContentValues();
                                            statusValue.put("uploadstatus", "0");

                                            String category = DatabaseUtils.sqlEscapeString(String.valueOf(6));
                                            String statusWhere = "uploadfilemime=" + category + " AND uploadstatus=" + DatabaseUtils.sqlEscapeString("3");
                                            context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, statusValue, statusWhere, null);

                                        } // if

                                        context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, batch);

                                        boolean isUsingWifi = isCurrentlyUsingWifi(context);
                                        boolean isAndUsingMobileData = true;

                                        if (!isUsingWifi) {
                                            isAndUsingMobileData = shouldUploadInDataPlan(context);
                                        } // if

                                        if ((isUsingWifi || isAndUsingMobileData) && !Utility.quotaCheck(context)) {
                                            if (!isBatteryLow) {
                                                iDriveNotificationHelper.totalRequestUpdate(context, 6);
                                            } else {
                                                sendBroadcastToBackupAll(context);
                                            } // else
                                        } // if
                                        else {
                                            sendBroadcastToBackupAll(context);
                                        } // else

                                        batch = new ContentValues[20];

                                        if (!Utility.isStausUploading(context, 6)) {
                                            UtilityWorkManager.startUploadService(context.getApplicationContext());
                                        } // if

                                        if (moduleInsert == 1) {
                                            moduleInsert = 0;
                                            editor.putBoolean("module_insertion", false);
                                            editor.commit();
                                            updateStausForUploading(6);
                                        } // if

                                        batchCount = 0;
                                    } // if

                                } // if
                            } // if
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        } // catch

                    } while (music_cursor.moveToNext());

                    // A partial batch is inserted unless the run was cancelled or the user is no
                    // longer logged in.
                    if (batchCount > 0) {

                        if (isMusicCanclled || !Utility.isLogin(context))
                            return result;

                        if (moduleInsert == 1) {
                            ContentValues statusValue = new ContentValues();
                            statusValue.put("uploadstatus", "0");

                            String category = DatabaseUtils.sqlEscapeString(String.valueOf(6));
                            String statusWhere = "uploadfilemime=" + category + " AND uploadstatus=" + DatabaseUtils.sqlEscapeString("3");
                            context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, statusValue, statusWhere, null);
                        } // if

                        // remaining items of the last batch
                        context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, batch);

                        // Battery state is read again for the decision after the last insert.
                        isBatteryLow = Utility.isBatteryLow(context);

                        boolean isUsingWifi = isCurrentlyUsingWifi(context);
                        boolean isAndUsingMobileData = true;

                        if (!isUsingWifi) {
                            isAndUsingMobileData = shouldUploadInDataPlan(context);
                        } // if

                        if ((isUsingWifi || isAndUsingMobileData) && !Utility.quotaCheck(context)) {
                            if (!isBatteryLow) {
                                iDriveNotificationHelper.totalRequestUpdate(context, 6);
                            } else {
                                sendBroadcastToBackupAll(context);
                            } // else
                        } // if
                        else {
                            sendBroadcastToBackupAll(context);
                        } // else

                        if (!Utility.isStausUploading(context, 6)) {
                            UtilityWorkManager.startUploadService(context.getApplicationContext());
                        } // if

                        if (moduleInsert == 1) {
                            moduleInsert = 0;
                            editor.putBoolean("module_insertion", false);
                            editor.commit();
                            updateStausForUploading(6);
                        } // if

                    } // if
                    else {

                        // No batch was ever inserted, so the result becomes "cancelled"; the check
                        // below may still replace it.
                        if (moduleInsert == 1) {
                            moduleInsert = 0;
                            editor.putBoolean("module_insertion", false);
                            editor.commit();
                            result = "cancelled";
                        } // if

                    } // else

                    // No queued files means "music uptodate", whatever was set above in this
                    // block.
                    if (moduleCount == 0)
                        result = "music uptodate";

                } // if isMusicCancelled
                else if (isMusicCanclled) {
                    result = "cancelled";
                } // else if
            } // if
            else {
                // The cursor was null or empty; unlike the new-user path nothing is logged here.
                result = "no music";
            } // else

        } catch (Exception e) {
            // the result reached so far is returned
        } finally {
            // Runs on every exit from the method, so the cursor is closed and the static name map
            // is cleared.
            if (null != music_cursor) {
                music_cursor.close();
            } // if
            checksum_for_music_paths.clear();
        } // finally

        return result;

    } // processMusic_oldUsers ()

    /**
     * Runs on the observer's handler thread after any change under the category table URI. It
     * reads the first row marked as the current upload.
     */
    private void getCurrentlyUploadingCategory() {

        Cursor cursor = null;
        // -1 means no current row was read; the cancel rule below checks this.
        int categoryName = -1;
        int fromModule = -1;
        int uploadStatus = 2;

        try {
            String where = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = 1";

            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null,
                    where, null, null);

            if (cursor != null && cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {

                    categoryName = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
                    fromModule = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
                    uploadStatus = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS));

                } // if

            } // if

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            } // if
        } // finally

        // Default is to cancel. Music continues only when the current row is category 6 and its
        // status is anything but 3. No current row or a failed query therefore cancels processing.
        boolean canCancel = true;

        if (categoryName != -1 && fromModule != -1) {
            if (categoryName == 6 && uploadStatus != 3)
                canCancel = false;
        } // if

        // The flag is updated both ways, so a later change that makes music current again clears
        // the cancellation.
        isMusicCanclled = canCancel;

        // Pushed into both API helpers so a call in flight can see the same state as the loops.
        searchFilesAPIClass.setCancelled(isMusicCanclled);
        md5TreeAPIClass.setCancelled(isMusicCanclled);

    } // getCurrentlyUploadingCategory ()

    /**
     * Sets status 1 on the current-upload row of the given category. Rows that are not the current
     * upload are left alone.
     */
    private void updateStausForChecking(int category) {

        String where = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(category), String.valueOf(1)};
        ContentValues values = new ContentValues();
        values.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 1);
        context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, values, where, selectionArgs);

    } // updateStausForChecking ()

    /**
     * Sets status 2 on the current-upload row of the given category; checkUploadStatusForSelective
     * looks for this value.
     */
    private void updateStausForUploading(int category) {

        String where = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(category), String.valueOf(1)};
        ContentValues values = new ContentValues();
        values.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 2);
        context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, values, where, selectionArgs);

    } // updateStausForUploading ()

    /**
     * True when a row exists for the category with from_module 0 and status 2. In that case the
     * processing paths do not set the row back to checking.
     */
    private boolean checkUploadStatusForSelective(int category) {

        Cursor cursor = null;
        boolean isBackingUp = false;

        try {
            String where = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_FROM_MODULE + " = ? AND "
                    + Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " = ?";

            // Values are passed as selection arguments in the order of the placeholders: category,
            // from_module 0, status 2.
            String[] selectionArgs = new String[]{String.valueOf(category), String.valueOf(0), String.valueOf(2)};

            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null,
                    where, selectionArgs, null);

            if (cursor != null && cursor.getCount() > 0) {

                // Any matching row is enough; its contents are not read.
                if (cursor.moveToFirst())
                    isBackingUp = true;

            } // if

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            } // if
        } // finally

        return isBackingUp;

    } // checkUploadStatusForSelective ()

    /**
     * No active network gives null from getNetworkType and so false here, which then leads to the
     * mobile-data preference check.
     */
    private boolean isCurrentlyUsingWifi(final Context context) {

        Integer iNetwortype = getNetworkType(context);

        return iNetwortype != null ? iNetwortype.equals(ConnectivityManager.TYPE_WIFI) : false;

    } // isCurrentlyUsingWifi ()

    private Integer getNetworkType(final Context context) {

        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, which this method passes on
        // as null.
        final NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null) {
            return ni.getType();
        } // if

        return null;

    } // getNetworkType ()


    /**
     * Reads the preference file named for the current user. The default "" does not contain
     * "data", so mobile uploads are off unless the setting is present. The match is
     * case-sensitive.
     */
    private boolean shouldUploadInDataPlan(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
        String method = prefs.getString("UploadMethod", "");
        if (method.contains("data")) {
            return true;
        } else
            return false;
    }

    /**
     * The single place where the batch logic sends the update broadcast when it does not send a
     * notification update.
     */
    private void sendBroadcastToBackupAll(Context context) {

        Utility.sendbroadcastForUpdate(context);

    } // sendBroadcastToBackupAll ()

    /**
     * Each callback re-reads the current upload category and updates the cancel flag. It runs on
     * the handler passed in, which the constructor builds on mHandlerThread's looper.
     */
    private class MyObserver extends ContentObserver {

        MyObserver(Handler handler) {
            super(handler);
        } // MyObserver ()

        /**
         * Older single-argument callback; it does the same work as the Uri overload.
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            getCurrentlyUploadingCategory();
        } // onChange ()

        /**
         * Overload with the changed URI; the URI is not used, and every change under the category
         * table triggers the same re-read.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            getCurrentlyUploadingCategory();
        } // onChange ()

    } // MyObserver {}

} // MusicProcessingHandler {}
