/*
 * Keeps the local offline-file table and the temp download area on external storage in step, for
 * files kept offline either from the sync area or from the plain offline list. Each record is
 * keyed by file name, reference folder and an "isfromsync" flag. Most database work goes through
 * SyncFileDao; a flag of "1" picks the Offline/Sync/files/temp tree and other values pick
 * Offline/files/temp. Nearly every DAO call swallows its exceptions and returns a fallback (null,
 * "0", 0 or nothing), so callers cannot tell a failure from an empty result. registerFile ties the
 * parts together: it checks for a finished temp copy, writes a "new" or "finished" row, then makes
 * sure the offline job service is queued.
 */
package app.offline;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.offline.OfflineUtility;

import java.io.File;
import java.util.HashMap;

import app.util.AppUtils;

public class OfflineStore {


    /**
     * Writes the status, version and server device id in one update of the row matched by name,
     * folder and sync flag. A missing row or a database error leaves the table unchanged and
     * nothing is reported.
     */
    public static void updateStatusVersionDevice(Context context, String filename, String referencefolder, String statusfield, String versionField, String isFromSyncValue, String device_id_byserverInfo) {
        SyncFileDao dao = new SyncFileDao(context);
        try {
            ContentValues values = new ContentValues();
            values.put("status", statusfield);
            values.put("version", versionField);
            values.put("device_id_byserver", device_id_byserverInfo);
            dao.updateRecordDefaultFolder(filename, referencefolder, values, isFromSyncValue);
        } catch (Exception ex) {
        }
    }

    /**
     * updateStatusVersionDevice under the name the offline list calls.
     */
    public static void updateStatus(Context context, String filename, String referencefolder, String statusfield, String versionField, String isFromSyncValue, String device_id_byserverInfo) {
        updateStatusVersionDevice(context, filename, referencefolder, statusfield, versionField, isFromSyncValue, device_id_byserverInfo);
    }

    // OfflineUtility's offline-list operations under the names the file lists call.

    /**
     * Records the file described by item (its file-info map) for offline use; true when it has
     * to be downloaded.
     */
    public boolean addToOffline(Context context, HashMap<String, String> item, String isShortcut, String isFromSyncValue) {
        return new OfflineUtility().addToOffine(context, item, isShortcut, isFromSyncValue);
    }

    /**
     * Calls addToOffline, so asking whether an update is needed also records the file for offline
     * use.
     */
    public boolean isOfflineUpdateNeeded(Context context, HashMap<String, String> item, String isShortcut, String isFromSyncValue) {
        return addToOffline(context, item, isShortcut, isFromSyncValue);
    }

    /**
     * The file's offline id, "0" when it is not kept offline.
     */
    public String resolve(Context context, String filename, String refFolder, String isFromSyncValue) {
        return new OfflineUtility().isFileInOffline(context, filename, refFolder, isFromSyncValue);
    }

    /**
     * Same lookup as getFileVersion and getFieldValue, giving the stored version or null.
     */
    public static String getVersion(Context context, String filename, String refFolder, String isFromSyncValue) {
        return getFieldValue(context, filename, refFolder, isFromSyncValue);
    }

    /**
     * Takes the folder before the file name and passes them to removeFromOffline in its order
     * (name, folder), so callers must keep this argument order.
     */
    public static void removeOfflineFile(Context context, String refFolder, String filename, String isFromSyncValue) {
        removeFromOffline(context, filename, refFolder, isFromSyncValue);
    }

    /**
     * Takes the file off the offline list. An empty folder is the root "/", as in
     * OfflineUtility.removeFileFromOfflineDownload. Failures are dropped.
     */
    public static void removeFromOffline(Context context, String filename, String refFolder, String isFromSyncValue) {
        SyncFileDao dao = new SyncFileDao(context);
        try {
            // Only the empty string becomes "/". A null refFolder throws here, but the catch drops
            // it, so nothing is deleted.
            dao.deleteFile(filename, refFolder.equals("") ? "/" : refFolder, isFromSyncValue);
        } catch (Exception e) {
        }
    }

    /**
     * The stored version of the file (getFieldValue), or null.
     */
    public static String getFileVersion(Context context, String filename, String refFolder, String isFromSyncValue) {
        return getFieldValue(context, filename, refFolder, isFromSyncValue);
    }

    /**
     * Moves a file inside the temp tree chosen by isfromsync, into a subfolder named by
     * reNamedFileName. For example, flag "0", folder "/", name "a.txt" and rename "new" move
     * temp/a.txt/a.txt to temp/new/a.txt. That is for these values as they come out of
     * sanitizeFileName. The rename result is ignored.
     */
    public static void moveTempFile(Context context, String referencefolder, String reNamedFileName, String fileName, String isfromsync) {

        File file = null;
        File sourcefile = null;

        // external storage root
        File sdcard = Environment.getExternalStorageDirectory();

        // All three inputs are sanitized before any path is built, so the checks against "/" below
        // see the sanitized values.
        fileName = AppUtils.sanitizeFileName(fileName);
        referencefolder = AppUtils.sanitizeFileName(referencefolder);
        reNamedFileName = AppUtils.sanitizeFileName(reNamedFileName);
        if (isfromsync.equalsIgnoreCase("1"))

        {
            // At the root the source directory is temp/<fileName>. This matches the <name>/<name>
            // layout that findTempFile looks for. Otherwise it is temp<referencefolder>, which
            // relies on the folder starting with "/".
            if (referencefolder.equals("/")) {
                sourcefile = new File(sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline/Sync/files" + "/temp" + "/" + fileName);
            } else {
                sourcefile = new File(sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline/Sync/files" + "/temp" + referencefolder);
            }
            // A rename of "/" means no rename, so the target directory is named after the file
            // itself.
            if (reNamedFileName.equals("/")) {
                file = new File(sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline/Sync/files" + "/temp" + "/" + fileName);
            } else {
                file = new File(sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline/Sync/files" + "/temp" + "/" + reNamedFileName);
            }
        } else {
            if (referencefolder.equals("/")) {
                sourcefile = new File(sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline/" + "files" + "/temp" + "/" + fileName);
            } else {
                sourcefile = new File(sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline/" + "files" + "/temp" + referencefolder);
            }
            if (reNamedFileName.equals("/")) {
                file = new File(sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline/" + "files" + "/temp" + "/" + fileName);
            } else {
                file = new File(sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline/" + "files" + "/temp" + "/" + reNamedFileName);
            }
        }
        // The target directory is created first, so the rename below has a parent to move into.
        if (!file.exists())
            file.mkdirs();
        // The source is always the file named fileName inside the chosen source directory. With
        // folder "/docs" that gives temp/docs/a.txt.
        sourcefile = new File(sourcefile + "/" + fileName);
        // A missing or unreadable source is skipped silently, and no error reaches the caller.
        if (sourcefile.exists() && sourcefile.canRead()) {
            sourcefile.renameTo(new File(file + "/" + fileName));
        }
    }

    /**
     * Renames an entry under the temp tree. oldName selects a subpath below temp ("/" means temp
     * itself), and reFolder names the entry there.
     */
    public static void renameTempFile(Context context, String oldName, String reFolder, String newName, String isfromsync) {

        File sdcard = Environment.getExternalStorageDirectory();

        String baseDir = "";
        if (isfromsync.equalsIgnoreCase("1")) {
            if (!oldName.equals("/")) {
                // oldName is appended as-is, so it needs its leading "/" to form a valid path
                // segment.
                baseDir = sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline/Sync/files" + "/temp" + oldName;
            } else {
                baseDir = sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline/Sync/files" + "/temp";

            }
        } else {
            if (!oldName.equals("/")) {
                baseDir = sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline" + "/files" + "/temp" + oldName;
            } else {
                baseDir = sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline" + "/files" + "/temp";

            }
        }

        // Sanitizing happens after the full base path is built, so it applies to the whole path
        // and not only to oldName.
        baseDir = AppUtils.sanitizeFileName(baseDir);
        reFolder = AppUtils.sanitizeFileName(reFolder);
        newName = AppUtils.sanitizeFileName(newName);

        // The inner file named like its folder (<reFolder>/<reFolder>) is renamed first. If the
        // folder were renamed first, this inner path would no longer exist.
        File sourcefile = new File(baseDir + "/" + reFolder + "/" + reFolder);
        if (sourcefile.exists() && sourcefile.canRead()) {
            sourcefile.renameTo(new File(baseDir + "/" + reFolder + "/" + newName));
        }
        // Then the folder itself is renamed. For example, reFolder "a.txt" and newName "b.txt" end
        // with base/b.txt/b.txt.
        sourcefile = new File(baseDir + "/" + reFolder);
        if (sourcefile.exists() && sourcefile.canRead()) {
            sourcefile.renameTo(new File(baseDir + "/" + newName));
        }
    }

    /**
     * Deletes a directory tree depth-first and returns the result of deleting the top entry. A
     * path that does not exist goes straight to delete(), which returns false.
     */
    public static boolean deleteRecursive(File file) {
        if (file.exists()) {
            File[] fileAndDirs = file.listFiles();

            // listFiles gives null for a plain file or when the listing fails. In that case the
            // method returns true without deleting anything.
            if (fileAndDirs == null) return true;
            for (int index = 0; index < fileAndDirs.length; index++) {
                if (fileAndDirs[index].isDirectory()) {
                    // The results of deleting children are ignored. If a child survives, its
                    // parent stays non-empty and the final delete() returns false.
                    deleteRecursive(fileAndDirs[index]);
                } else {
                    fileAndDirs[index].delete();
                }
            }
        }
        return file.delete();
    }

    /**
     * An empty filename becomes "/". That value goes to deleteFile as the folder argument, and
     * referenceName goes as the name.
     */
    public static void setFolderFlag(Context context, String filename, String referenceName, String isfromsync) {
        SyncFileDao dao = new SyncFileDao(context);
        if (filename.equals(""))
            filename = "/";
        try {
            dao.deleteFile(referenceName, filename, isfromsync);
        } catch (Exception ex) {
        }
    }

    /**
     * Empties the whole offline table first, then both temp trees. A database failure still lets
     * the files be removed.
     */
    public static void clearTempFiles(Context context) {
        SyncFileDao dao = new SyncFileDao(context);
        try {
            dao.deleteAll();
        } catch (Exception e) {
        }
        // Both temp roots are deleted along with their contents. Later writes must recreate them,
        // as moveTempFile does with mkdirs.
        deleteRecursive(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline/" + "Sync" + "/files/temp" + "/"));
        deleteRecursive(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline/" + "files" + "/temp" + "/"));
    }


    /**
     * Returns the DAO cursor for the given sync id, or null on error. Callers must check for null
     * and close any cursor they get.
     */
    public static Cursor queryFiles(Context context, String syncId) {
        SyncFileDao dao = new SyncFileDao(context);
        Cursor cursor = null;
        try {
            cursor = dao.getFilesBySync(syncId);
        } catch (Exception e) {
        }
        return cursor;
    }

    /**
     * Despite its name, this reads the version column. It is null on error, and it is shared by
     * getVersion and getFileVersion.
     */
    public static String getFieldValue(Context context, String filename, String refFolder, String isFromSyncValue) {
        SyncFileDao dao = new SyncFileDao(context);
        String version = null;
        try {
            version = dao.getVersion(filename, refFolder, isFromSyncValue);
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Returns the stored status for the record, or null if the lookup throws.
     */
    public static String getFieldByKey(Context context, String filename, String refFolder, String isFromSyncValue) {
        SyncFileDao dao = new SyncFileDao(context);
        String status = null;
        try {
            status = dao.getStatus(filename, refFolder, isFromSyncValue);
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * Starts at "0", so a failed lookup reads the same as "no such record".
     */
    public static String getCountValue(Context context, String filename, String refFolder, String isFromSyncValue) {
        SyncFileDao dao = new SyncFileDao(context);
        String count = "0";
        try {
            count = dao.existsFile(filename, refFolder, isFromSyncValue);
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Cursor of records matched by name and folder through getFilesByDevice; null on any error.
     */
    public static Cursor queryFolder(Context context, String filename, String refFolder) {
        SyncFileDao dao = new SyncFileDao(context);
        Cursor cursor = null;
        try {
            cursor = dao.getFilesByDevice(filename, refFolder);
        } catch (Exception e) {
        }
        return cursor;
    }

    /**
     * Finished-record count for a sync id from countFinished, or 0 when the query throws.
     */
    public static int countRecords(Context context, String syncId) {
        SyncFileDao dao = new SyncFileDao(context);
        int count = 0;
        try {
            count = dao.countFinished(syncId);
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Despite its name, this returns the isshortcut value. It falls back to "0" on error.
     */
    public static String getStatusField(Context context, String filename, String refFolder, String isFromSyncValue) {
        SyncFileDao dao = new SyncFileDao(context);
        String status = "0";
        try {
            status = dao.getIsShortcut(filename, refFolder, isFromSyncValue);
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * Number of pending records; 0 when the query fails, the same as when none are pending.
     */
    public static int countPending(Context context) {
        SyncFileDao dao = new SyncFileDao(context);
        try {
            return dao.countPending();
        } catch (Exception e) {
            return 0;
        }
    }

    // values: filename, filetype, contentlength, referencefolder, version, lastmodifieddate,
    // isoffline, status, hasthumbnail, isshortcut, isfromsync, device_id_byserver, chk
    public static Uri insertFileRecord(String[] values, Context context) {
        // values must hold at least 13 entries in the order listed above. The indexing sits
        // outside the try, so a shorter array throws to the caller instead of returning null.
        SyncFileDao dao = new SyncFileDao(context);
        ContentValues cv = new ContentValues();
        cv.put("filename", values[0]);
        cv.put("filetype", values[1]);
        cv.put("contentlength", values[2]);
        cv.put("referencefolder", values[3]);
        cv.put("version", values[4]);
        cv.put("lastmodifieddate", values[5]);
        cv.put("isoffline", values[6]);
        cv.put("status", values[7]);
        cv.put("hasthumbnail", values[8]);
        cv.put("isshortcut", values[9]);
        cv.put("isfromsync", values[10]);
        cv.put("device_id_byserver", values[11]);
        cv.put("chk", values[12]);
        try {
            // insertIfAbsent is keyed by filename, referencefolder and isfromsync (indexes 0, 3
            // and 10). The Uri it gives back, or null on error, is what registerFile uses as its
            // success flag.
            return dao.insertIfAbsent(values[0], values[3], values[10], cv);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Moves a record to another folder by rewriting only referencefolder on the row found under
     * the old folder.
     */
    public static void updateReferenceFolder(Context context, String filename, String oldRef, String newRef, String isFromSyncValue) {
        SyncFileDao dao = new SyncFileDao(context);
        ContentValues values = new ContentValues();
        values.put("referencefolder", newRef);
        try {
            dao.updateRecord(filename, oldRef, isFromSyncValue, values);
        } catch (Exception e) {
        }
    }

    /**
     * Writes newName into the filename column. The DAO picks the row from filename, refFolder,
     * oldName and the sync flag.
     */
    public static void updateFileName(Context context, String newName, String filename, String refFolder, String oldName, String isFromSyncValue) {
        SyncFileDao dao = new SyncFileDao(context);
        ContentValues values = new ContentValues();
        values.put("filename", newName);
        try {
            dao.updateRecordWithSync(filename, refFolder, oldName, isFromSyncValue, values);
        } catch (Exception e) {
        }
    }

    /**
     * Updates only lastmodifieddate through the same row match as updateStatusVersionDevice.
     */
    public static void updateLastModified(Context context, String filename, String refFolder, String lastModified, String isFromSyncValue) {
        SyncFileDao dao = new SyncFileDao(context);
        ContentValues values = new ContentValues();
        values.put("lastmodifieddate", lastModified);
        try {
            dao.updateRecordDefaultFolder(filename, refFolder, values, isFromSyncValue);
        } catch (Exception e) {
        }
    }

    /**
     * Passes the caller's ContentValues unchanged to replaceRecord, so the caller decides which
     * columns are written.
     */
    public static void updateWithValues(Context context, String filename, String refFolder, String isFromSyncValue, ContentValues values) {
        SyncFileDao dao = new SyncFileDao(context);
        try {
            dao.replaceRecord(filename, refFolder, isFromSyncValue, values);
        } catch (Exception e) {
        }
    }

    /**
     * Updates only contentlength through the same name, folder and flag match.
     */
    public static void updateContentLength(Context context, String filename, String refFolder, String contentLength, String isFromSyncValue) {
        SyncFileDao dao = new SyncFileDao(context);
        ContentValues values = new ContentValues();
        values.put("contentlength", contentLength);
        try {
            dao.updateRecordDefaultFolder(filename, refFolder, values, isFromSyncValue);
        } catch (Exception e) {
        }
    }


    /**
     * Matches the row by its full reference path, not by the name/folder/flag key the other
     * updates use.
     */
    public void updateSyncStatus(Context context, String reference_file_path, String status, String deive_id_by_server)
    {
        SyncFileDao dao = new SyncFileDao(context);
        ContentValues values = new ContentValues();

        values.put("status", status);
        try {

            // The device id column is written only when a non-empty id is given, so an empty id
            // keeps the stored one. A null id throws here; the generic catch prints it and no
            // update is made.
            if (deive_id_by_server.isEmpty() == false) {
                values.put("device_id_byserver", deive_id_by_server);
            }

            dao.updateRecordByPath(reference_file_path,values);
        }catch (SQLException ex) {
            System.out.println("error sqllite db:::" + ex);
        } catch (Exception ex) {
            System.out.println("error sqllite db:::" + ex);
        }
    }

    /**
     * Turns every row still "new" or "started" into "failed" in one update. It writes through the
     * ContentResolver on offlineInfoUri rather than the DAO.
     */
    public void markPendingFailed(Context context) {
        ContentValues values = new ContentValues();
        values.put("status", "failed");

        // Update rows where status is 'new' or 'started'
        StringBuilder whereStr=new StringBuilder();
        // The two status literals are quoted by sqlEscapeString, so the where clause is built with
        // no selection arguments.
        whereStr.append("status" + "=" + DatabaseUtils.sqlEscapeString("new"))
                .append(" OR ")
                .append("status" + "=" +DatabaseUtils.sqlEscapeString("started"));
        context.getContentResolver().
                update(MyIDriveOnlineProvider.offlineInfoUri, values, whereStr.toString(), null);
        Log.e("","");
    }


    /**
     * Records one file for offline use and returns true only when a "new" row was inserted.
     * Whichever branch runs, it then starts the offline job service if it is not already running.
     */
    public boolean registerFile(Context context, HashMap<String,String> file_Info_Map, String is_shortcut, String isfromsync) {
        boolean insertStatus = false;
        if (file_Info_Map != null) {
            String filename = file_Info_Map.get("filename");
            String reforderName = file_Info_Map.get("referencefolder");
            String filetype = file_Info_Map.get("filetype");
            String contentlength = file_Info_Map.get("contentlength");
            String version = file_Info_Map.get("version");
            String lastmodifieddate = file_Info_Map.get("lastmodifieddate");
            String hasthumnail = file_Info_Map.get("hasthumbnail");
            String device_id_by_server = file_Info_Map.get("device_id_byserver");
            String chksum = file_Info_Map.get("chk");
            // A readable temp copy means the download already happened, which decides between the
            // "new" and "finished" branches.
            File tempFile = findTempFile(context, reforderName, filename, isfromsync);
            if (tempFile == null) {
                // getSyncState gives "0" both for "not offline" and for a lookup error, so an
                // error also leads to an insert.
                String syncState = getSyncState(context, filename,reforderName, isfromsync);
                if (syncState.equals("0")) {
                    // With dedup set to "yes", the server device id is kept for non-sync files. In
                    // every other case the device id is stored as "".
                    if ((AppUtils.getDedupSetting(context)).equalsIgnoreCase("yes")) {
                        // Supported dedupe functionality
                        if (isfromsync.equals("1")) {
                            // isoffline is "1" and status "new", so the job service will download
                            // this file. A flag other than "1" is stored as "0".
                            Uri uri = insertFileRecord(new String[]{filename, filetype, contentlength, reforderName, version, lastmodifieddate, "1", "new", hasthumnail, is_shortcut, "1", "",chksum}, context);
                            insertStatus = uri != null;
                        } else {
                            Uri uri = insertFileRecord(new String[]{filename, filetype, contentlength, reforderName, version, lastmodifieddate, "1", "new", hasthumnail, is_shortcut, "0", device_id_by_server,chksum}, context);
                            insertStatus = uri != null;
                        }
                    } else {
                        // dedupe is not supported
                        if (isfromsync.equals("1")) {
                            Uri uri = insertFileRecord(new String[]{filename, filetype, contentlength, reforderName, version, lastmodifieddate, "1", "new", hasthumnail, is_shortcut, "1", "",chksum}, context);
                            insertStatus = uri != null;
                        } else {
                            Uri uri = insertFileRecord(new String[]{filename, filetype, contentlength, reforderName, version, lastmodifieddate, "1", "new", hasthumnail, is_shortcut, "0", "",chksum}, context);
                            insertStatus = uri != null;
                        }
                    }
                }
            } else {
                // This is the temp-copy path. insertStatus is never set here, so the method
                // returns false even when a row is added.
                if ((AppUtils.getDedupSetting(context)).equalsIgnoreCase("yes")) {
                    // Supported dedupe functionality
                    SyncFileDao dao = new SyncFileDao(context);
                    try {
                        String isoffline = dao.getIsOffline(filename,reforderName, isfromsync);
                        // A "finished" row is written only when the record is not yet offline.
                        // Only SQLException is caught, so other failures reach the caller.
                        if (isoffline.equalsIgnoreCase("0")) {
                            if (isfromsync.equals("1")) {
                                insertFileRecord(new String[]{filename, filetype, contentlength, reforderName, version, lastmodifieddate, "1", "finished", hasthumnail, is_shortcut, "1", "",chksum}, context);
                            } else {
                                insertFileRecord(new String[]{filename, filetype, contentlength, reforderName, version, lastmodifieddate, "1", "finished", hasthumnail, is_shortcut, "0", device_id_by_server,chksum}, context);
                            }
                        }
                    } catch (SQLException ex) {
                    }
                } else {
                    // dedupe is not supported
                    SyncFileDao dao = new SyncFileDao(context);
                    try {
                        String isoffline = dao.getIsOffline(filename,reforderName, isfromsync);
                        if (isoffline.equalsIgnoreCase("0")) {
                            if (isfromsync.equals("1")) {
                                insertFileRecord(new String[]{filename, filetype, contentlength, reforderName, version, lastmodifieddate, "1", "finished", hasthumnail, is_shortcut, "1", "",chksum}, context);
                            } else {
                                insertFileRecord(new String[]{filename, filetype, contentlength, reforderName, version, lastmodifieddate, "1", "finished", hasthumnail, is_shortcut, "0", "",chksum}, context);
                            }
                        }
                    } catch (SQLException ex) {
                    }
                }
            }
        }

        // Start job service if not running
        String serviceClassName = "com.dordero.android.idriveonline.offline.OfflineJobIntentService";
        // The service is checked by its class name string, and it is queued only when not found
        // running. Repeated calls therefore do not queue the job again.
        boolean isOfflineServiceRunning = AppUtils.isServiceRunning(context, serviceClassName);
        /** If offline service is not running, start the service */
        if (!isOfflineServiceRunning) {
            Intent msgIntent = new Intent(context, OfflineJobIntentService.class);
            int JOB_ID = 99004;
            // The application context is used for the enqueue, and the fixed JOB_ID ties each
            // enqueue to the same job.
            OfflineJobIntentService.enqueueJob(context.getApplicationContext(), msgIntent, JOB_ID);
        }

        return insertStatus;
    }

    /**
     * Same as setFolderSyncState: it deletes the single record rather than setting any flag.
     */
    public void setFolderOffline(Context context, String filename,
                                 String referenceName, String isfromsync) {
        setFolderSyncState(context, filename, referenceName, isfromsync);
    }


    // Returns the temp copy at <temp dir><referenceFolder>/<filename>/<filename> if it is readable
    public File findTempFile(Context context, String referenceFolder, String filename, String isFromSyncFlag) {
        File sdcard = Environment.getExternalStorageDirectory();
        String tempFile;
        String path;

        // Only "0" selects the plain offline tree, and any other flag selects the Sync tree. For
        // example, flag "0", folder "/docs" and name "a.txt" give
        // .../Offline/files/temp/docs/a.txt/a.txt.
        if (isFromSyncFlag.equalsIgnoreCase("0")) {
            // A "/" is added only when the folder lacks a trailing one. An empty folder gives
            // temp/ followed by <name>/<name>.
            if (!referenceFolder.isEmpty() && referenceFolder.endsWith("/")) {
                tempFile = sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline/" + "files" + "/temp" + referenceFolder;
            } else {
                tempFile = sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline/" + "files" + "/temp" + referenceFolder + "/";
            }
        } else {
            if (referenceFolder.endsWith("/")) {
                tempFile = sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline/" + "Sync" + "/files/temp" + referenceFolder;
            } else {
                tempFile = sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/Offline/" + "Sync" + "/files/temp" + referenceFolder + "/";
            }
        }

        // final file path
        path = tempFile + filename + "/" + filename;

        // sanitize path
        path = AppUtils.sanitizeFileName(path);

        File file = new File(path);

        if (file.exists() && file.canRead()) {
            return file;
        } else {
            return null;
        }
    }

    /**
     * Starts with a two-element array of nulls, returned unchanged if getFilePathByStatus throws.
     * On success the DAO's array is returned as it is.
     */
    public String[] getPairValues(Context context, String status) {
        SyncFileDao dao = new SyncFileDao(context);
        String[] result = new String[2];
        try {
            result = dao.getFilePathByStatus(status);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * The first argument is the file name and the second the folder. The result is the stored
     * isoffline value, or "0" on error.
     */
    public String getSyncState(Context context, String referenceName, String referenceFolder, String isFromSync) {
        SyncFileDao dao = new SyncFileDao(context);
        String isOffline = "0";
        try {
            isOffline = dao.getIsOffline(referenceName, referenceFolder, isFromSync);
        } catch (Exception ex) {
        }
        return isOffline;
    }

    /**
     * Deletes the one record for the name in the folder, with "" treated as the root "/".
     */
    public void setFolderSyncState(Context context, String referenceName, String referenceFolder, String isFromSync) {
        SyncFileDao dao = new SyncFileDao(context);
        String folder = referenceFolder;
        if (folder.equals("")) {
            folder = "/";
        }
        try {
            dao.deleteFile(referenceName, folder, isFromSync);
        } catch (Exception ex) {
        }
    }

    /**
     * Unlike setFolderSyncState, this calls deleteFolderContents for the name in the folder, again
     * mapping "" to "/".
     */
    public void setFolderSyncFlag(Context context, String referenceName, String referenceFolder, String isFromSync) {
        SyncFileDao dao = new SyncFileDao(context);
        String folder = referenceFolder;
        if (folder.equals("")) {
            folder = "/";
        }
        try {
            dao.deleteFolderContents(referenceName, folder, isFromSync);
        } catch (Exception ex) {
        }
    }

}
