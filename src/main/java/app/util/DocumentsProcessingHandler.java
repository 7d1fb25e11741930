/*
 * Scans device storage for files that are not images, video or audio and queues each one missing
 * from a reference map as an upload row in category 7. processDocuments picks one of two scans.
 * Each scan marks the category row, lists local files from primary and secondary storage, and runs
 * a blocking search call on a helper thread. It then inserts rows in batches of 20 and either
 * starts the upload or shows a notification, depending on network and settings. A content observer
 * on a private HandlerThread watches the upload category table and sets the volatile cancelJob
 * flag that the scan loops check, so release must follow construction.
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
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.os.EnvironmentCompat;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import app.upload3.BackupNotifier;
import androidx.loader.content.Loader;
import app.search.Md5TreeClient;
import app.search.SearchFilesApiClient;
import app.upload.UtilityWorkManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Also a loader listener: onLoadComplete sets cancelJob from whether the loaded cursor has rows.
 */
class DocumentsProcessingHandler implements Loader.OnLoadCompleteListener<Cursor> {

    private Context context;
    /**
     * Used both as the HandlerThread name and as the prefix of log lines written here.
     */
    private String TAG =
            " =====>>> ::::::::::::::: DocumentsProcessingHandler ::::::::::::::: <<<=====";
    /**
     * deDup holds the "dedup" preference, read once at construction with default "no"; only "yes"
     * (any case) drops the device segment from the new-scan destination path. userName is the
     * device identifier and becomes the folder under the category root.
     */
    private String deDup = null, userName = null;
    private boolean isEnabled = true;
    private SearchFilesApiClient search_FilesAPI = null;
    private Md5TreeClient search_MetaTreeMD5 = null;
    private BackupNotifier uploadManager = null;
    /**
     * Runs the content observer's callbacks; started in the constructor and stopped by release.
     */
    private HandlerThread thread = null;
    /**
     * Written by the observer thread and by onLoadComplete, and read by the scan loops on the
     * caller's thread, hence volatile. It starts false, so a scan runs until a change says
     * otherwise.
     */
    private volatile boolean cancelJob = false;
    private ContentChangeObserver contentObserver = null;
    private SharedPreferences.Editor prefsEditor = null;
    SharedPreferences prefs = null;
    /**
     * Refreshed from AppUtils.isFeatureSupported on each loop pass. When it is false and Wi-Fi or
     * the data upload method is in effect, a batch only raises the remaining-files notification
     * instead of starting the upload.
     */
    private boolean fileUpload_Via_Mobile = false;

    /**
     * Construction has side effects: it starts the handler thread and registers the observer on
     * the upload category table, descendant URIs included, so each instance needs a matching
     * release call.
     */
    DocumentsProcessingHandler(Context context) {
        this.context = context;
        this.prefsEditor = (prefs = AppPrefs.get()).edit();
        this.deDup = prefs.getString("dedup", "no");
        this.userName = AppUtils.getDeviceIdentifier(context);
        this.search_FilesAPI = new SearchFilesApiClient(context);
        this.search_MetaTreeMD5 = new Md5TreeClient(context);
        this.uploadManager = BackupNotifier.getInstance();
        thread = new HandlerThread(TAG);
        thread.start();
        // The observer's Handler is bound to the new thread's looper, so updateCancelState and its
        // provider query run there, not on the thread that runs the scan.
        this.contentObserver = new ContentChangeObserver(new Handler(thread.getLooper()));
        context.getContentResolver().registerContentObserver(MyIDriveOnlineProvider.uploadCategoryTableUri, true, contentObserver);
    }


    /**
     * Builds the candidate list from at most two roots: the primary external storage directory
     * when it is mounted, and the first root returned by getStorageRoots(false). The primary tree
     * is walked first, so its paths come first in the result. When neither root is available the
     * result is an empty list, not null.
     */
    private ArrayList<String> listLocalFiles() {
        File extSdCardStorageFile = null;
        File localStorageFile = null;
        String _directoryPath = null;
        boolean SDCardStorageFileExists = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (SDCardStorageFileExists) {
            localStorageFile = Environment.getExternalStorageDirectory();
        }
        List<String> dataDirs = getStorageRoots(false);
        if (dataDirs != null && dataDirs.size() > 0) {
            if (dataDirs.get(0) != null) {
                _directoryPath = dataDirs.get(0);
                // A root containing a colon is cut just before it, e.g. "/storage/ABCD-1234:x"
                // becomes "/storage/ABCD-1234".
                if (_directoryPath.contains(":")) {
                    extSdCardStorageFile = new File(_directoryPath.substring(0, _directoryPath.indexOf(":")));
                } else {
                    extSdCardStorageFile = new File(_directoryPath);
                }
            }
        }
        ArrayList<String> filePaths = new ArrayList();
        if (localStorageFile != null) {
            browseDirectory(localStorageFile, filePaths);
        }
        if (extSdCardStorageFile != null) {
            browseDirectory(extSdCardStorageFile, filePaths);
        }
        return filePaths;
    }

    /**
     * Depth-first walk that appends the full paths of qualifying files to filePaths, adding a
     * directory's files before visiting its subdirectories. Directories whose path contains
     * /Android/data are not entered. An exception is logged and ends the walk of this directory
     * only. Paths already added stay, and a parent call goes on with its next subdirectory because
     * each recursive call catches its own failures.
     */
    private void browseDirectory(File file, ArrayList<String> filePaths) {
        try {
            FilenameFilter filter = (dir, filename) -> {
                File sel = new File(dir, filename);
                return (!sel.getPath().contains("/Android/data") && sel.isDirectory());
            };
            String[] files = file.list((dir, filename) -> {
                File sel = new File(dir, filename);
                String ext;
                ext = AppUtils.getMimeType(filename);
                String extension = "";
                // With no dot in the name, lastIndexOf gives -1, so the whole name counts as the
                // extension; for "notes" the extension is "notes".
                extension = filename.substring(filename.lastIndexOf(".") + 1);
                // skip media files (except wma) and unreadable or empty files
                boolean skip = (!extension.equalsIgnoreCase("wma") && (ext.contains("image") || ext.contains("video") || ext.contains("audio") || extension.equalsIgnoreCase("MOV") || extension.equalsIgnoreCase("vob")))
                        || !sel.exists() || !sel.canRead() || sel.length() <= 0;
                // Only regular files pass. A wma file is kept even if its MIME type says audio,
                // while MOV and vob files are dropped whatever their MIME type.
                return (sel.isFile() && !skip);
            });
            if (files != null && files.length > 0) {
                for (String filename : files) {
                    // Paths are rebuilt from the directory's own path plus the name, so they keep
                    // the root exactly as it was passed in.
                    String fileFullpath = file.getPath() + File.separator + filename;
                    filePaths.add(fileFullpath);
                }
            }

            File path = file;
            String[] directories = file.list(filter);
            if (directories != null && directories.length > 0) {
                for (String directory : directories) {
                    File dirPath = new File(path, directory);
                    browseDirectory(dirPath, filePaths);
                }
            }
        } catch (Exception e) {
            AppLogger.appendLog(context, TAG + "browseDirectory exception = " + AppUtils.stackTraceToString(e));
        }
    }

    /**
     * Returns true when the upload category table has a row for the given category with the module
     * column at 0 and state 2. A failed query is printed and counts as false, which makes the
     * callers run markFilesPending.
     */
    private boolean hasPendingRecord(int category) {
        Cursor cursor = null;
        boolean alreadyPending = false;
        try {
            String whereCaluse =
                    UploadColumns.category + " = ? AND " +
                            UploadColumns.UPLOAD_CATEGORY_COL_FROM_MODULE + " = ? AND " +
                            UploadColumns.state + " = ?";
            String[] whereArgs =
                    {
                            String.valueOf(category),
                            String.valueOf(0),
                            String.valueOf(2)
                    };
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null,
                    whereCaluse,
                    whereArgs,
                    null);
            // The result turns true only when a row can be reached; the row's columns are not
            // read.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                alreadyPending = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return alreadyPending;
    }

    /**
     * Reads the first row flagged as the current upload and derives cancelJob from its category
     * and state. With no such row or a failed query, cat and status stay -1 and the job is
     * cancelled. Category 7 in any state other than 3 keeps it running, while state 3 or any other
     * category cancels it. Both search clients then receive the same flag through setCancelled.
     */
    private void updateCancelState() {
        Cursor cursor = null;
        int cat = -1;
        int status = -1;
        int state = 2;
        try {
            String whereCaluse = UploadColumns.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = 1";
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null,
                    whereCaluse,
                    null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                // Only the first flagged row is read; any further rows flagged as current are
                // ignored.
                cat = cursor.getInt(cursor.getColumnIndex(UploadColumns.category));
                status = cursor.getInt(cursor.getColumnIndex(UploadColumns.UPLOAD_CATEGORY_COL_FROM_MODULE));
                state = cursor.getInt(cursor.getColumnIndex(UploadColumns.state));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // keep running only while category 7 is the flagged one and its state is not 3
        if (cat == -1 || status == -1) {
            cancelJob = true;
        } else if (cat == 7 && state != 3) {
            cancelJob = false;
        } else {
            cancelJob = true;
        }
        search_FilesAPI.setCancelled(cancelJob);
        search_MetaTreeMD5.setCancelled(cancelJob);
    }

    /**
     * Old-approach scan: the reference map comes from the local checksum table, which is read only
     * after the MD5 tree call succeeds, and every destination sits under /<device>/Other Files.
     * Returns "no files", "error in serach call", "cancelled", "files uptodate" or "success", or
     * an empty string when listing or the fetch throws.
     */
    private String processOldUserFiles() {
        String status = "";
        ArrayList listAllFiles = null;
        StringListStore filesMap = null;
        Cursor cursor = null;
        String search_response = null;
        // E.g. a device identifier D gives "/D/Other Files" as the prefix of every destination
        // path.
        String categoryBasePath = "/" + userName + "/Other Files";
        // Marking happens before listing and searching, so the category row is set to state 1 even
        // when the method then returns "no files".
        boolean recordPendingState = hasPendingRecord(7);
        if (!recordPendingState) {
            markFilesPending(7);
        }
        try {
            listAllFiles = listLocalFiles();
            if (listAllFiles == null || listAllFiles.size() <= 0) {
                return "no files";
            }
            // The fetch runs on its own thread, but join blocks this one until it ends, so the
            // call stays synchronous for the caller. An interrupt during join lands in the catch
            // below.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    search_MetaTreeMD5.fetchWithRetry(7);
                }
            });
            thread.start();
            thread.join();
            search_response = search_MetaTreeMD5.getResult();
            if (!search_response.equalsIgnoreCase("SUCCESS")) {
                status = "error in serach call";
            } else {
                status = "success";
            }
        } catch (Exception ex) {
            // Reached when listing, starting or joining the thread, or reading the result throws;
            // status is still empty at this point.
            return status;
        }
        try {
            // Cancellation is checked only after the blocking fetch, so a cancel that arrives
            // during it still waits for the fetch to end. A cancelled job reports "cancelled" even
            // when the fetch failed.
            if (cancelJob) {
                return "cancelled";
            }
            AppLogger.appendLog(context, TAG + " :: GetMD5tree API result :: " + search_response);
            if (!status.equals("success")) {
                return status;
            }
            // Built afresh on each run. Each checksum table row adds a mapping from its checksum
            // to its lowercased path, and appends its checksum to the list kept under its
            // lowercased common path.
            filesMap = new StringListStore();
            try {
                cursor = AppUtils.getChecksumTableCursor(context);
                if (cursor != null && cursor.getCount() > 0) {
                    filesMap.clearAll();
                    filesMap.clearLists();
                    // The body runs for the first row and then for each further row until
                    // moveToNext fails; the count check above guarantees one row. A read failure
                    // partway keeps the entries gathered so far, and the scan continues with them.
                    for (cursor.moveToFirst(); ; ) {
                        String filepath_md5 = cursor.getString(cursor.getColumnIndex("md5filepath")).toLowerCase();
                        String filename_md5 = cursor.getString(cursor.getColumnIndex("md5filecommonpath")).toLowerCase();
                        String checksum_md5 = cursor.getString(cursor.getColumnIndex("md5filechecksum"));
                        filesMap.addMapping(checksum_md5, filepath_md5);
                        ArrayList<String> checksumList;
                        if (filesMap.hasList(filename_md5)) {
                            checksumList = filesMap.findList(filename_md5);
                            checksumList.add(checksum_md5);
                        } else {
                            checksumList = new ArrayList<>();
                            checksumList.add(checksum_md5);
                        }
                        filesMap.replaceList(filename_md5, checksumList);
                        if (!cursor.moveToNext()) break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }

            AppLogger.appendLog(context, TAG + " ::::: Uploaded other files server count old users ==== " + filesMap.mappingCount() + " ::::: total local other files in device  ==== " + listAllFiles.size());
            int total_docs = 0;
            int uploadArrayCount = 0;
            // Rows are flushed in groups of 20. With 45 new files, two bulk inserts of 20 happen
            // inside the loop and the last 5 are inserted after it.
            final int UPLOAD_BUFFER_LEN = 20;
            ContentValues[] bulkToUpload = new ContentValues[UPLOAD_BUFFER_LEN];
            String filepath = "", destPath = "";
            String fileSizeInBytes = "";
            // Stays true until the first batch or cancel is handled. It limits the one-time steps
            // (resetting status-3 rows, clearing module_insertion, marking category 7 ready) to at
            // most one run per scan, and it also records that a cancel was already reported.
            boolean allocatedLocalUuid = true;
            for (int i = 0; i < listAllFiles.size(); i++) {
                String md5checksum = "";
                fileUpload_Via_Mobile = AppUtils.isFeatureSupported(context);
                // Before each file the loop stops when cancelJob is set or AppUtils.isEnabled()
                // returns true. The first such stop clears module_insertion and reports cancelled,
                // and any buffered rows are left to the block after the loop.
                if (cancelJob || AppUtils.isEnabled()) {
                    if (allocatedLocalUuid) {
                        prefsEditor.putBoolean("module_insertion", false);
                        prefsEditor.commit();
                        status = "cancelled";
                        allocatedLocalUuid = false;
                    }
                    break;
                }
                // A failure on one file is printed and the loop moves on, so that file is not
                // queued.
                try {
                    filepath = (String) listAllFiles.get(i);
                    // Name and folder are split at the last slash. Paths from browseDirectory are
                    // joined with File.separator, so each one contains a slash.
                    String filename = filepath.substring(filepath.lastIndexOf("/") + 1);
                    String storagePath = filepath.substring(0, filepath.lastIndexOf("/"));
                    fileSizeInBytes = AppUtils.getFileLength(filepath);
                    // The destination mirrors the local folder under the category root after
                    // shortenStoragePath rewrites the device part.
                    destPath = categoryBasePath + BackupUtility.shortenStoragePath(context, storagePath);
                    String last_modfied_datetime = AppUtils.getLastModifiedString(filepath);
                    // The value stored as uploadfilemd5 is the String.hashCode of modified time,
                    // size and name joined together. For "a.txt" of size "5", the time string
                    // followed by "5a.txt" is hashed, so the comparison below looks at those three
                    // values, not at file contents.
                    md5checksum = String.valueOf((last_modfied_datetime + fileSizeInBytes + filename).hashCode());
                    String lowerFilename = filename.toLowerCase();
                    String lowerDestPath = destPath.toLowerCase();
                    // A file is queued unless filesMap holds an entry under its lowercased
                    // destination path, a slash and its lowercased name, and that entry equals
                    // this hash ignoring case. A missing entry and a different value both lead to
                    // an upload row.
                    if (!(filesMap.hasMapping(lowerDestPath + "/" + lowerFilename) && filesMap.getMapping(lowerDestPath + "/" + lowerFilename).equalsIgnoreCase(md5checksum))) {

                        // Each row is a new upload in category 7 (uploadfilemime "7") with upload
                        // status "0" and retry count "0".
                        ContentValues syncDataToDatabase = new ContentValues();
                        syncDataToDatabase.put("uploadfilename", filename);
                        syncDataToDatabase.put("uploadfilepath", filepath);
                        syncDataToDatabase.put("uploaddestpath", destPath);
                        syncDataToDatabase.put("uploadfileornt", "0");
                        syncDataToDatabase.put("uploadfilesize", fileSizeInBytes);
                        syncDataToDatabase.put("uploadstatus", "0");
                        syncDataToDatabase.put("uploaddatetime", last_modfied_datetime);
                        syncDataToDatabase.put("isbackupall", "1");
                        syncDataToDatabase.put("uploadfilemime", String.valueOf(7));
                        syncDataToDatabase.put("uploadfilemd5", md5checksum);
                        syncDataToDatabase.put("uploadusername", "");
                        syncDataToDatabase.put("uploadautoupload", "0");
                        syncDataToDatabase.put("uploadlocation", "x");
                        syncDataToDatabase.put("isphoto", "0");
                        syncDataToDatabase.put("retrycount", "0");

                        bulkToUpload[uploadArrayCount++] = syncDataToDatabase;
                        total_docs++;
                        // When the buffer fills while cancelJob is set, the batch is not inserted
                        // and the buffer is not reset.
                        if (uploadArrayCount == UPLOAD_BUFFER_LEN) {
                            if (cancelJob) {
                                if (allocatedLocalUuid) {
                                    prefsEditor.putBoolean("module_insertion", false);
                                    prefsEditor.commit();
                                    status = "cancelled";
                                    allocatedLocalUuid = false;
                                }
                            } else {
                                // Before the first insert, category 7 upload rows with status 3
                                // are set back to status 0, so they share the status of the new
                                // rows.
                                if (allocatedLocalUuid) {
                                    ContentValues otherFilesUploadStatus = new ContentValues();
                                    otherFilesUploadStatus.put("uploadstatus", "0");
                                    String where = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(7)) + " AND uploadstatus="
                                            + DatabaseUtils.sqlEscapeString("3");
                                    context.getContentResolver().update(MyIDriveOnlineProvider.uploadInfoUri, otherFilesUploadStatus, where, null);
                                }
                                context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.uploadInfoUri, bulkToUpload);
                                // Routing: with no Wi-Fi and no data upload method, the upload
                                // starts at once. Otherwise it starts only when
                                // fileUpload_Via_Mobile is true, and if not, the remaining-files
                                // notification for category 7 is shown.
                                if (!isWifiConnected(context) && !isDataUploadMethod(context)) {
                                    startUploadService(context);
                                } else {
                                    if (!fileUpload_Via_Mobile) {
                                        uploadManager.showRemainingNotification(context, 7);
                                    } else {
                                        startUploadService(context);
                                    }
                                }
                                // A fresh array replaces the one just handed to bulkInsert, and
                                // the count starts again from zero.
                                bulkToUpload = new ContentValues[UPLOAD_BUFFER_LEN];
                                uploadArrayCount = 0;
                                // Upload work is scheduled only when AppUtils.hasRecordWithStatus
                                // reports no matching record for category 7.
                                if (!AppUtils.hasRecordWithStatus(context, 7)) {
                                    UtilityWorkManager.scheduleUploads(context.getApplicationContext());
                                }
                                // After the first inserted batch, the category row moves from
                                // state 1 (set at the start) to state 2.
                                if (allocatedLocalUuid) {
                                    prefsEditor.putBoolean("module_insertion", false);
                                    prefsEditor.commit();
                                    allocatedLocalUuid = false;
                                    markFilesReady(7);
                                    allocatedLocalUuid = false;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Handles the partial last batch. It needs a valid username and no cancel. If either
            // is missing, the buffered rows are not inserted, and the scan reports cancelled only
            // when no earlier batch ran.
            if (uploadArrayCount > 0) {
                if (!cancelJob && AppUtils.hasValidUsername(context)) {
                    if (allocatedLocalUuid) {
                        ContentValues otherFilesUploadStatus = new ContentValues();
                        otherFilesUploadStatus.put("uploadstatus", "0");
                        String where = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(7)) + " AND uploadstatus="
                                + DatabaseUtils.sqlEscapeString("3");
                        context.getContentResolver().update(MyIDriveOnlineProvider.uploadInfoUri, otherFilesUploadStatus, where, null);
                    }
                    context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.uploadInfoUri, bulkToUpload);
                    fileUpload_Via_Mobile = AppUtils.isFeatureSupported(context);
                    if (!isWifiConnected(context) && !isDataUploadMethod(context)) {
                        startUploadService(context);
                    } else {
                        if (!fileUpload_Via_Mobile) {
                            uploadManager.showRemainingNotification(context, 7);
                        } else {
                            startUploadService(context);
                        }
                    }
                    if (allocatedLocalUuid) {
                        prefsEditor.putBoolean("module_insertion", false);
                        prefsEditor.commit();
                        markFilesReady(7);
                    }
                    if (!AppUtils.hasRecordWithStatus(context, 7)) {
                        UtilityWorkManager.scheduleUploads(context.getApplicationContext());
                    }
                } else {
                    if (allocatedLocalUuid) {
                        prefsEditor.putBoolean("module_insertion", false);
                        prefsEditor.commit();
                        status = "cancelled";
                    }
                }
            }
            AppLogger.appendLog(context, "====> DocumentsProcessingHandler -> processDocuments_oldUsers() " + "Total Other files considered for upload <=== total_docs :: " + total_docs);
            // When nothing was queued, this overrides any earlier status, including cancelled.
            if (total_docs == 0) {
                status = "files uptodate";
            }
            // The banner counts every queued row, e.g. 45 gives "45 File(s) ready to upload",
            // including rows of a last batch that was not inserted.
            if (total_docs != 0 && AppUtils.isNetworkConnected(context)) {
                String bannerText = total_docs + " File(s) ready to upload";
                AppUtils.showStatusBanner(context, "", bannerText, "false");
            }
            return status;
        } catch (Exception ex) {
            // report the status reached so far
        }
        return status;
    }


    /**
     * Returns the ConnectivityManager type of the active network, or null when there is none.
     */
    private Integer getNetworkType(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.getType();
        }
        return null;
    }

    private boolean isWifiConnected(Context context) {
        Integer _networkType = getNetworkType(context);
        if (_networkType != null) {
            // Any other active network type, or no network at all, counts as not Wi-Fi.
            return _networkType.equals(ConnectivityManager.TYPE_WIFI);
        }
        return false;
    }

    /**
     * Derives root paths from the app's external cache dirs, one per volume, with index 0 the
     * primary. With a single volume it returns null unless that volume is mounted and, when
     * includePrimary is false, not emulated; otherwise it returns that one root. With several
     * volumes, index 0 is included only when includePrimary is true, and each later mounted volume
     * adds its root. An empty result becomes null.
     */
    private List<String> getStorageRoots(boolean includePrimary) {
        File[] roots = androidx.core.content.ContextCompat.getExternalCacheDirs(context);
        if (roots == null || roots.length == 0) {
            return null;
        }

        if (roots.length == 1) {
            File firstRoot = roots[0];
            if (firstRoot == null) {
                return null;
            }

            if (!Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(firstRoot))) {
                return null;
            }

            if (!includePrimary && Environment.isExternalStorageEmulated()) {
                return null;
            }
        }

        List<String> paths = new ArrayList<>();
        if (includePrimary || roots.length == 1) {
            paths.add(findMountRoot(roots[0]));
        }
        for (int i = 1; i < roots.length; i++) {
            File file = roots[i];
            if (file != null && Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(file))) {
                paths.add((findMountRoot(roots[i])));
            }
        }

        if (paths.isEmpty()) {
            return null;
        }

        return paths;
    }

    /**
     * Climbs parent directories while each reports the same total space as the start and returns
     * the highest one that matches. E.g. a cache dir inside /storage/ABCD-1234/Android/data climbs
     * to /storage/ABCD-1234 when /storage reports a different total.
     */
    private String findMountRoot(File file) {
        if (file == null) {
            return null;
        }

        long originalSize = file.getTotalSpace();
        while (true) {
            File parent = file.getParentFile();
            if (parent == null || originalSize != parent.getTotalSpace()) {
                return file.getAbsolutePath();
            }
            file = parent;
        }
    }

    /**
     * Both batch paths start the upload by notifying AppUtils that the backup-all set changed.
     */
    private void startUploadService(Context context) {
        AppUtils.notifyBackupAllUpdated(context);
    }

    /**
     * True when the "UploadMethod" value in the app's named preferences contains "data"; a missing
     * value reads as "" and gives false.
     */
    private boolean isDataUploadMethod(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
        String uploadMethod = prefs.getString("UploadMethod", "");
        if (uploadMethod.contains("data")) {
            return true;
        }
        return false;
    }

    /**
     * Sets state 1 on the category's row flagged as the current upload; markFilesReady below is
     * the same update with state 2.
     */
    private void markFilesPending(int category) {
        String whereCaluse = UploadColumns.category + " = ? AND " + UploadColumns.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] whereArgs =
                {String.valueOf(category), String.valueOf(1)};
        ContentValues values = new ContentValues();
        values.put(UploadColumns.state, 1);
        context.getContentResolver().update(MyIDriveOnlineProvider.uploadCategoryTableUri, values, whereCaluse, whereArgs);
    }

    private void markFilesReady(int category) {
        String whereCaluse = UploadColumns.category + " = ? AND " + UploadColumns.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] whereArgs =
                {String.valueOf(category), String.valueOf(1)};
        ContentValues values = new ContentValues();
        values.put(UploadColumns.state, 2);
        context.getContentResolver().update(MyIDriveOnlineProvider.uploadCategoryTableUri, values, whereCaluse, whereArgs);
    }

    /**
     * New-approach scan with the same flow and status strings as processOldUserFiles. The
     * reference map is the search client's result, and the destination root depends on the dedup
     * setting. On the first flush it also clears the "otherfilescountnotprotected" preference.
     */
    private String processNewUserFiles() {
        String status = "";
        ArrayList<String> listAllFiles = null;
        StringListStore filesMap = null;
        String search_response = null;
        boolean deDuplicate = deDup.equalsIgnoreCase("yes") ? true : false;
        // E.g. dedup "yes" gives "/Other Files", while otherwise a device identifier D gives
        // "/D/Other Files".
        String categoryBasePath = (deDuplicate ? "" : ("/" + userName)) + "/Other Files";
        boolean recordPendingState = hasPendingRecord(7);
        if (!recordPendingState) {
            markFilesPending(7);
        }
        try {
            listAllFiles = listLocalFiles();
            if (listAllFiles == null || listAllFiles.size() <= 0) {
                return "no files";
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    search_FilesAPI.searchWithRetry(7);
                }
            });
            thread.start();
            thread.join();
            // Any status other than "SUCCESS" yields "error in serach call", but only after the
            // cancel check, so a cancelled job reports cancelled even when the search failed.
            search_response = search_FilesAPI.getStatus();
            if (!search_response.equalsIgnoreCase("SUCCESS")) {
                status = "error in serach call";
            } else {
                status = "success";
            }
            if (cancelJob) {
                return "cancelled";
            }
            AppLogger.appendLog(context, TAG + " :: Search file API result :: " + search_response);
            if (!status.equals("success")) {
                return status;
            }

            // filesMap comes straight from the search client; the per-file lookup below reads it
            // by lowercased destination path and name.
            filesMap = search_FilesAPI.getSearchResult();
            AppLogger.appendLog(context, TAG + " :::::  Uploaded other files server count ==== " + filesMap.mappingCount() + " ::::: total local other files in device  ==== " + listAllFiles.size());
            int total_docs = 0;
            int uploadArrayCount = 0;
            final int UPLOAD_BUFFER_LEN = 20;
            ContentValues[] bulkToUpload = new ContentValues[UPLOAD_BUFFER_LEN];
            String filepath = "", destPath = "";
            String fileSizeInBytes = "";
            boolean allocatedLocalUuid = true;
            for (int i = 0; i < listAllFiles.size(); i++) {
                String md5checksum = "";
                fileUpload_Via_Mobile = AppUtils.isFeatureSupported(context);
                if (cancelJob || AppUtils.isEnabled()) {
                    if (allocatedLocalUuid) {
                        prefsEditor.putBoolean("module_insertion", false);
                        prefsEditor.commit();
                        status = "cancelled";
                        allocatedLocalUuid = false;
                    }
                    break;
                }
                try {
                    filepath = (String) listAllFiles.get(i);
                    String filename = filepath.substring(filepath.lastIndexOf("/") + 1);
                    String storagePath = filepath.substring(0, filepath.lastIndexOf("/"));
                    fileSizeInBytes = AppUtils.getFileLength(filepath);
                    destPath = categoryBasePath + BackupUtility.shortenStoragePath(context, storagePath);
                    String last_modfied_datetime = AppUtils.getLastModifiedString(filepath);
                    md5checksum = String.valueOf((last_modfied_datetime + fileSizeInBytes + filename).hashCode());
                    String lowerFilename = filename.toLowerCase();
                    String lowerDestPath = destPath.toLowerCase();
                    // The same queue rule as the old scan: a missing entry or a different hash
                    // both produce a row.
                    if (!(filesMap.hasMapping(lowerDestPath + "/" + lowerFilename) && filesMap.getMapping(lowerDestPath + "/" + lowerFilename).equalsIgnoreCase(md5checksum))) {

                        ContentValues syncDataToDatabase = new ContentValues();
                        syncDataToDatabase.put("uploadfilename", filename);
                        syncDataToDatabase.put("uploadfilepath", filepath);
                        syncDataToDatabase.put("uploaddestpath", destPath);
                        syncDataToDatabase.put("uploadfileornt", "0");
                        syncDataToDatabase.put("uploadfilesize", fileSizeInBytes);
                        syncDataToDatabase.put("uploadstatus", "0");
                        syncDataToDatabase.put("uploaddatetime", last_modfied_datetime);
                        syncDataToDatabase.put("isbackupall", "1");
                        syncDataToDatabase.put("uploadfilemime", String.valueOf(7));
                        syncDataToDatabase.put("uploadfilemd5", md5checksum);
                        syncDataToDatabase.put("uploadusername", "");
                        syncDataToDatabase.put("uploadautoupload", "0");
                        syncDataToDatabase.put("uploadlocation", "x");
                        syncDataToDatabase.put("isphoto", "0");
                        syncDataToDatabase.put("retrycount", "0");

                        bulkToUpload[uploadArrayCount++] = syncDataToDatabase;
                        total_docs++;
                        // As in the old scan, a full buffer during a cancel is neither inserted
                        // nor cleared.
                        if (uploadArrayCount == UPLOAD_BUFFER_LEN) {
                            if (cancelJob) {
                                if (allocatedLocalUuid) {
                                    prefsEditor.putBoolean("module_insertion", false);
                                    prefsEditor.commit();
                                    status = "cancelled";
                                    allocatedLocalUuid = false;
                                }
                            } else {
                                if (allocatedLocalUuid) {
                                    ContentValues otherFilesUploadStatus = new ContentValues();
                                    otherFilesUploadStatus.put("uploadstatus", "0");
                                    String where = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(7)) + " AND uploadstatus="
                                            + DatabaseUtils.sqlEscapeString("3");
                                    context.getContentResolver().update(MyIDriveOnlineProvider.uploadInfoUri, otherFilesUploadStatus, where, null);
                                    // Null Status For Other Files count
                                    SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getPrefsName(context), context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // Storing null through a SharedPreferences editor removes the
                                    // key, so later reads see it as absent.
                                    editor.putString("otherfilescountnotprotected", null);
                                    // apply writes in the background, unlike the commit calls on
                                    // prefsEditor, which block until written.
                                    editor.apply();
                                }
                                context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.uploadInfoUri, bulkToUpload);
                                if (!isWifiConnected(context) && !isDataUploadMethod(context)) {
                                    startUploadService(context);
                                } else {
                                    if (!fileUpload_Via_Mobile) { // WiFi Only upload, Hence Show Notification
                                        uploadManager.showRemainingNotification(context, 7);
                                    } else { // Mobile/Data Upload, Hence start the upload
                                        startUploadService(context);
                                    }
                                }
                                bulkToUpload = new ContentValues[UPLOAD_BUFFER_LEN];
                                uploadArrayCount = 0;
                                if (!AppUtils.hasRecordWithStatus(context, 7)) {
                                    UtilityWorkManager.scheduleUploads(context.getApplicationContext());
                                }
                                if (allocatedLocalUuid) {
                                    prefsEditor.putBoolean("module_insertion", false);
                                    prefsEditor.commit();
                                    allocatedLocalUuid = false;
                                    markFilesReady(7);
                                    allocatedLocalUuid = false;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Same username and cancel gate as the old scan; without it the buffered rows are
            // dropped.
            if (uploadArrayCount > 0) {
                if (!cancelJob && AppUtils.hasValidUsername(context)) {
                    if (allocatedLocalUuid) {
                        ContentValues otherFilesUploadStatus = new ContentValues();
                        otherFilesUploadStatus.put("uploadstatus", "0");
                        String where = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(7)) + " AND uploadstatus="
                                + DatabaseUtils.sqlEscapeString("3");
                        context.getContentResolver().update(MyIDriveOnlineProvider.uploadInfoUri, otherFilesUploadStatus, where, null);
                        // Null Status For Other Files count
                        SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getPrefsName(context), context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("otherfilescountnotprotected", null);
                        editor.apply();
                    }
                    context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.uploadInfoUri, bulkToUpload);
                    // Re-read just before routing the final batch, as the loop does on each pass.
                    fileUpload_Via_Mobile = AppUtils.isFeatureSupported(context);
                    if (!isWifiConnected(context) && !isDataUploadMethod(context)) {
                        startUploadService(context);
                    } else {
                        if (!fileUpload_Via_Mobile) {
                            uploadManager.showRemainingNotification(context, 7);
                        } else {
                            startUploadService(context);
                        }
                    }
                    if (!AppUtils.hasRecordWithStatus(context, 7)) {
                        UtilityWorkManager.scheduleUploads(context.getApplicationContext());
                    }
                    // Here the state-2 mark comes after scheduling, while the old scan marks
                    // first.
                    if (allocatedLocalUuid) {
                        prefsEditor.putBoolean("module_insertion", false);
                        prefsEditor.commit();
                        markFilesReady(7);
                    }
                } else {
                    if (allocatedLocalUuid) {
                        prefsEditor.putBoolean("module_insertion", false);
                        prefsEditor.commit();
                        status = "cancelled";
                    }
                }
            }
            AppLogger.appendLog(context, "====> DocumentsProcessingHandler -> processDocuments_newUsers() " + "Total Other files considered for upload <=== total_docs :: " + total_docs);
            if (total_docs == 0) {
                status = "files uptodate";
            }
            // Shown only when something was queued and AppUtils reports a network connection.
            if (total_docs != 0 && AppUtils.isNetworkConnected(context)) {
                String bannerText = total_docs + " File(s) ready to upload";
                AppUtils.showStatusBanner(context, "", bannerText, "false");
            }
            return status;
        } catch (Exception e) {
            // report the status reached so far
        }
        return status;
    }

    /**
     * Pairs with the constructor: it unregisters the observer and quits the handler thread. After
     * this, cancelJob changes only through onLoadComplete.
     */
    void release() {
        if (contentObserver != null) {
            this.context.getContentResolver().unregisterContentObserver(contentObserver);
        }
        thread.quit();
    }

    /**
     * Runs one full scan on the calling thread, blocking through listing, the search call and all
     * inserts, and returns the chosen scan's status string.
     */
    String processDocuments() {
        if (AppUtils.isNewBackupApproach(context)) {
            return processNewUserFiles();
        } else {
            return processOldUserFiles();
        }
    }

    /**
     * Both onChange overloads do the same thing, so it makes no difference which one the platform
     * calls.
     */
    private class ContentChangeObserver extends ContentObserver {
        ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateCancelState();
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            super.onChange(selfChange, uri);
            updateCancelState();
        }
    }

    /**
     * A null or empty cursor cancels the job and a non-empty one clears the flag. Unlike
     * updateCancelState, this does not pass the flag to the two search clients.
     */
    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        if (cursor == null || cursor.getCount() <= 0) {
            cancelJob = true;
        } else {
            cancelJob = false;
        }
    }
}
