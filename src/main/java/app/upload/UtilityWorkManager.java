/*
 * Maps local media files to remote bucket paths and records matching files in the gallery table
 * through the content resolver. It also schedules one-time WorkManager jobs for uploads and
 * downloads. recordGalleryItem builds up to three candidate bucket paths from the MIME type, the
 * sync mode and the file path. It inserts a gallery row when a candidate matches the backed-up
 * folders and no row exists yet for that name and source path. The scheduling methods pull pending
 * entries from settings helpers and use the source file path as the unique work name, so repeated
 * calls replace or keep existing work instead of stacking it. The static fields pendingCount,
 * notifier and the last work-state flags are shared by every caller, and startUploadOnSuccess may
 * end by calling startUploadFromReceivers.
 */
package app.upload;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.workmanager.FilesDownloadWorkManager;
import com.dordero.android.workmanager.FileuploadWorkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkInfo;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

import app.upload2.BucketDedupCreator;
import app.upload3.BackupNotifier;

import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackupUtility;
import app.util.EvsDeviceList;
import app.util.UploadInfoDB;
import app.permission.PermissionUtils;

public class UtilityWorkManager {
    /**
     * -1 means not loaded yet. scheduleUploads always reloads it from AppUtils.getPrimaryId, while
     * startUploadOnSuccess loads it only while it is still -1. startUploadFromReceivers uses it as
     * the uploadfilemime filter and passes it to the notifier, so calling that first queries with
     * -1.
     */
    private static int pendingCount = -1;
    /**
     * Set by scheduleUploads and lazily by startUploadFromReceivers when still null; both take
     * BackupNotifier.getInstance().
     */
    private static BackupNotifier notifier;
    /**
     * Written only by startUploadFromReceivers; holds the result of the most recent
     * checkRunningWork call.
     */
    private static boolean hasRunningUpload;
    /**
     * Overwritten by every scheduling method just before it chooses REPLACE or KEEP. Because it is
     * static, it only reflects the latest check made by any caller.
     */
    private static boolean hasPendingWork;
    /**
     * Returns true when one candidate bucket path matches, whether or not a new row was inserted.
     * It returns false when nothing matches or an exception is thrown. contentvalues is filled in
     * place, so the caller sees the keys that were put. With isFormSync "yes", a match needs the
     * lower-cased path as a key in backupMediaFolder and the file name among the first four of the
     * dedup list. With "no", the key or a map value equal to fileNameWithExt is enough. Any other
     * isFormSync value never matches.
     */
    public static boolean recordGalleryItem(HashMap<String, String> backupMediaFolder, Context context, String filePath, String fileName, String isFormSync,
                                     String device, String destFolder, ContentValues contentvalues, String fileMime, String fileNameWithExt, HashMap<String, ArrayList<String>> dedupBucket) {
        try {
            String path;
            String uploadFileMime;
            // The order of the tests decides the category. Anything not containing "image" or
            // "music" falls to the video branch with category "2". For example, "image/jpeg" gives
            // "1", while "audio/mpeg" contains neither word and is treated as video.
            if (fileMime.contains("image")) {
                uploadFileMime = String.valueOf(1);
                // In sync mode the path has no device segment. With destFolder "Camera" and
                // fileName "a", "yes" gives "/Photos/Camera/a", and any other value with device
                // "dev1" gives "/dev1/Photos/Camera/a".
                if (isFormSync.equalsIgnoreCase("yes")) {
                    path = "/Photos/" + destFolder + "/" + fileName;
                } else {
                    path = "/" + device + "/" + "Photos" + "/" + destFolder + "/" + fileName;
                }
            } else if (fileMime.contains("music")) {
                uploadFileMime = String.valueOf(6);
                if (isFormSync.equalsIgnoreCase("yes")) {
                    path = "/Music/" + destFolder + "/" + fileName;
                } else {
                    path = "/" + device + "/" + "Music" + "/" + destFolder + "/" + fileName;
                }
            } else {
                uploadFileMime = String.valueOf(2);
                if (isFormSync.equalsIgnoreCase("yes")) {
                    path = "/Videos/" + destFolder + "/" + fileName;
                } else {
                    path = "/" + device + "/" + "Videos" + "/" + destFolder + "/" + fileName;
                }
            }
            // Lookups lower-case the path, so dedupBucket and backupMediaFolder keys must be
            // stored lower-case to match. A missing key gives null, which is passed unchanged to
            // isInFirstFourItems.
            ArrayList<String> remoteNameList = dedupBucket.get(path.toLowerCase());
            if (backupMediaFolder.containsKey(path.toLowerCase()) && (AppUtils.isInFirstFourItems(fileNameWithExt,remoteNameList)) && isFormSync.equalsIgnoreCase("yes")) {
                contentvalues.put("galleryfilename", fileName);
                contentvalues.put("gallerysourcepath", filePath);
                contentvalues.put("bucketpath", path);
                contentvalues.put("uploadedimagesinfocategory", uploadFileMime);

                // The existence check matches only the file name and source path, so a file
                // already recorded under a different bucket path is not inserted again.
                if (!hasGalleryEntry(context, filePath, fileName, path)) {
                    insertGalleryRow(context, contentvalues);
                }
                return true;
            } else if ((backupMediaFolder.containsKey(path.toLowerCase()) || backupMediaFolder.containsValue(fileNameWithExt)) && isFormSync.equalsIgnoreCase("no")) {
                contentvalues.put("galleryfilename", fileName);
                contentvalues.put("gallerysourcepath", filePath);
                contentvalues.put("bucketpath", path);
                contentvalues.put("uploadedimagesinfocategory", uploadFileMime);
                if (!hasGalleryEntry(context, filePath, fileName, path)) {
                    insertGalleryRow(context, contentvalues);
                }

                return true;
            } else {

                // When the path built from destFolder does not match, a second candidate is
                // derived from the file's real location on the device.
                String buckFolderPath = "";
                String buckFoldName;
                boolean isPhotos = fileMime.contains("image");

                // Files inside a download folder take their bucket path from the media folder onward
                if (isPhotos && ((filePath.contains("IDrive_download") || filePath.contains("IBackup_download")) && filePath.contains("Photos")) && !filePath.contains("IDrive Photos")) {
                    if (isFormSync.equalsIgnoreCase("yes")) {
                        // indexOf takes the first "Photos" in the path, so the cut starts at the
                        // earliest occurrence. For a path ending in "Photos/Trip/a.jpg", sync mode
                        // gives "/Photos/Trip/a.jpg", and otherwise with device "dev1" it gives
                        // "/dev1/Photos/Trip/a.jpg".
                        buckFolderPath = "/" + filePath.substring(filePath.indexOf("Photos"));
                    } else {
                        buckFolderPath = "/" + device + "/" + filePath.substring(filePath.indexOf("Photos"));
                    }

                    // Storage labels can survive the cut when they sit below the media folder, so
                    // the path is passed to stripStoragePrefix only when one is present.
                    if ((buckFolderPath.contains("External Storage") || buckFolderPath.contains("Internal Storage")) && buckFolderPath.contains("Photos")) {
                        buckFolderPath = BackupUtility.stripStoragePrefix(buckFolderPath);
                    }

                } else if (isPhotos) {
                    buckFoldName = "Photos";

                    // replaceStorageRootWith receives the media folder name. The checks that
                    // follow add "Photos" only when the result lacks it. That test is a substring
                    // test, so a segment such as "MyPhotos" already counts as present.
                    buckFolderPath = BackupUtility.replaceStorageRootWith(context, filePath, buckFoldName);

                    if (isFormSync.equalsIgnoreCase("yes")) {
                        if (!buckFolderPath.contains(buckFoldName)) {
                            buckFolderPath = "/" + buckFoldName + buckFolderPath;
                        }
                    } else {
                        // In unsynced mode the device segment is always added, and "Photos" only
                        // when absent. A result of "/Camera/a.jpg" with device "dev1" becomes
                        // "/dev1/Photos/Camera/a.jpg".
                        if (buckFolderPath.contains(buckFoldName)) {
                            buckFolderPath = "/" + device + buckFolderPath;
                        } else {
                            buckFolderPath = "/" + device + "/" + buckFoldName + buckFolderPath;
                        }
                    }
                } else if (fileMime.contains("music")) {
                    // Same derivation as the photo branch, using "Music" as both the folder marker
                    // and the bucket folder.
                    if ((filePath.contains("IDrive_download") || filePath.contains("IBackup_download")) && filePath.contains("Music") && !filePath.contains("IDrive Photos")) {

                        if (isFormSync.equalsIgnoreCase("yes")) {
                            buckFolderPath = "/" + filePath.substring(filePath.indexOf("Music"));
                        } else {
                            buckFolderPath = "/" + device + "/" + filePath.substring(filePath.indexOf("Music"));
                        }

                        if ((buckFolderPath.contains("External Storage") || buckFolderPath.contains("Internal Storage")) && buckFolderPath.contains("Music")) {
                            buckFolderPath = BackupUtility.stripStoragePrefix(buckFolderPath);
                        }

                    } else {
                        buckFoldName = "Music";

                        buckFolderPath = BackupUtility.replaceStorageRootWith(context, filePath, buckFoldName);

                        if (isFormSync.equalsIgnoreCase("yes")) {
                            if (!buckFolderPath.contains(buckFoldName)) {
                                buckFolderPath = "/" + buckFoldName + buckFolderPath;
                            }
                        } else {
                            if (buckFolderPath.contains(buckFoldName)) {
                                buckFolderPath = "/" + device + buckFolderPath;
                            } else {
                                buckFolderPath = "/" + device + "/" + buckFoldName + buckFolderPath;
                            }
                        }
                    }
                } else {

                    // Covers every file that is neither image nor music, using "Videos" as the
                    // marker.
                    if ((filePath.contains("IDrive_download") || filePath.contains("IBackup_download")) && filePath.contains("Videos") && !filePath.contains("IDrive Photos")) {

                        if (isFormSync.equalsIgnoreCase("yes")) {
                            buckFolderPath = "/" + filePath.substring(filePath.indexOf("Videos"));
                        } else {
                            buckFolderPath = "/" + device + "/" + filePath.substring(filePath.indexOf("Videos"));
                        }

                        if ((buckFolderPath.contains("External Storage") || buckFolderPath.contains("Internal Storage")) && buckFolderPath.contains("Videos")) {
                            buckFolderPath = BackupUtility.stripStoragePrefix(buckFolderPath);
                        }

                    } else {
                        buckFoldName = "Videos";

                        buckFolderPath = BackupUtility.replaceStorageRootWith(context, filePath, buckFoldName);

                        if (isFormSync.equalsIgnoreCase("yes")) {
                            if (!buckFolderPath.contains(buckFoldName)) {
                                buckFolderPath = "/" + buckFoldName + buckFolderPath;
                            }
                        } else {
                            if (buckFolderPath.contains(buckFoldName)) {
                                buckFolderPath = "/" + device + buckFolderPath;
                            } else {
                                buckFolderPath = "/" + device + "/" + buckFoldName + buckFolderPath;
                            }
                        }
                    }
                }

             // The second lookup uses the derived path with the same two acceptance rules as the
             // first.
             remoteNameList = dedupBucket.get(buckFolderPath.toLowerCase());

                if (backupMediaFolder.containsKey(buckFolderPath.toLowerCase()) && (AppUtils.isInFirstFourItems(fileNameWithExt,remoteNameList)) && isFormSync.equalsIgnoreCase("yes")) {
                    contentvalues.put("galleryfilename", fileName);
                    contentvalues.put("gallerysourcepath", filePath);
                    contentvalues.put("bucketpath", buckFolderPath);
                    contentvalues.put("uploadedimagesinfocategory", uploadFileMime);
                    if (!hasGalleryEntry(context, filePath, fileName, buckFolderPath)) {
                        insertGalleryRow(context, contentvalues);
                    }
                    return true;
                } else if ((backupMediaFolder.containsKey(buckFolderPath.toLowerCase()) || backupMediaFolder.containsValue(fileNameWithExt)) && isFormSync.equalsIgnoreCase("no")) {
                    contentvalues.put("galleryfilename", fileName);
                    contentvalues.put("gallerysourcepath", filePath);
                    contentvalues.put("bucketpath", buckFolderPath);
                    contentvalues.put("uploadedimagesinfocategory", uploadFileMime);
                    if (!hasGalleryEntry(context, filePath, fileName, buckFolderPath)) {
                        insertGalleryRow(context, contentvalues);
                    }
                    return true;
                } else if ((filePath.contains("IDrive_download") || filePath.contains("IBackup_download")) && filePath.contains("Photos") && !filePath.contains("IDrive Photos")) {
                    String folderPath;
                    if (isFormSync.equalsIgnoreCase("yes")) {
                        String buckFoldName1 = "Photos";
                        String goodFilepath = BackupUtility.replaceStorageRootWith(context, filePath, buckFoldName1);

                        folderPath = goodFilepath;
                    } else {
                        // In unsynced mode everything before the first "Photos" is dropped before
                        // the storage root is replaced, and the device segment is added in front
                        // afterwards.
                        String newFilePath = filePath.substring(filePath.indexOf("Photos"));
                        String goodFilepath = BackupUtility.replaceStorageRootWith(context, newFilePath, "Photos");

                        folderPath = "/" + device + "/" + goodFilepath;
                    }

                    if ((folderPath.contains("External Storage") || folderPath.contains("Internal Storage")) && folderPath.contains("Photos")) {
                        folderPath = BackupUtility.stripStoragePrefix(folderPath);
                    }

                    // If neither rule matches this third path, control leaves the chain and the
                    // method returns false.
                    remoteNameList = dedupBucket.get(folderPath.toLowerCase());

                    if (backupMediaFolder.containsKey(folderPath.toLowerCase()) && (AppUtils.isInFirstFourItems(fileNameWithExt,remoteNameList)) && isFormSync.equalsIgnoreCase("yes")) {
                        contentvalues.put("galleryfilename", fileName);
                        contentvalues.put("gallerysourcepath", filePath);
                        contentvalues.put("bucketpath", folderPath);
                        contentvalues.put("uploadedimagesinfocategory", uploadFileMime);
                        if (!hasGalleryEntry(context, filePath, fileName, folderPath)) {
                            insertGalleryRow(context, contentvalues);
                        }
                        return true;
                    } else if ((backupMediaFolder.containsKey(folderPath.toLowerCase()) || backupMediaFolder.containsValue(fileNameWithExt)) && isFormSync.equalsIgnoreCase("no")) {
                        contentvalues.put("galleryfilename", fileName);
                        contentvalues.put("gallerysourcepath", filePath);
                        contentvalues.put("bucketpath", folderPath);
                        contentvalues.put("uploadedimagesinfocategory", uploadFileMime);
                        if (!hasGalleryEntry(context, filePath, fileName, folderPath)) {
                            insertGalleryRow(context, contentvalues);
                        }
                        return true;
                    }
                } else if ((filePath.contains("IDrive_download") || filePath.contains("IBackup_download")) && filePath.contains("Music") && !filePath.contains("IDrive Photos")) {
                    String folderPath;
                    if (isFormSync.equalsIgnoreCase("yes")) {
                        String buckFoldName1 = "Music";
                        String goodFilepath = BackupUtility.replaceStorageRootWith(context, filePath, buckFoldName1);

                        folderPath = goodFilepath;
                    } else {

                        String newFilePath = filePath.substring(filePath.indexOf("Music"));
                        String goodFilepath = BackupUtility.replaceStorageRootWith(context, newFilePath, "Music");

                        folderPath = "/" + device + "/" + goodFilepath;
                    }

                    if ((folderPath.contains("External Storage") || folderPath.contains("Internal Storage")) && folderPath.contains("Music")) {
                        folderPath = BackupUtility.stripStoragePrefix(folderPath);
                    }

                    remoteNameList = dedupBucket.get(folderPath.toLowerCase());

                    if (backupMediaFolder.containsKey(folderPath.toLowerCase()) && (AppUtils.isInFirstFourItems(fileNameWithExt,remoteNameList)) && isFormSync.equalsIgnoreCase("yes")) {
                        contentvalues.put("galleryfilename", fileName);
                        contentvalues.put("gallerysourcepath", filePath);
                        contentvalues.put("bucketpath", folderPath);
                        contentvalues.put("uploadedimagesinfocategory", uploadFileMime);

                        if (!hasGalleryEntry(context, filePath, fileName, folderPath)) {
                            insertGalleryRow(context, contentvalues);
                        }
                        return true;
                    } else if ((backupMediaFolder.containsKey(folderPath.toLowerCase()) || backupMediaFolder.containsValue(fileNameWithExt)) && isFormSync.equalsIgnoreCase("no")) {
                        contentvalues.put("galleryfilename", fileName);
                        contentvalues.put("gallerysourcepath", filePath);
                        contentvalues.put("bucketpath", folderPath);
                        contentvalues.put("uploadedimagesinfocategory", uploadFileMime);
                        if (!hasGalleryEntry(context, filePath, fileName, folderPath)) {
                            insertGalleryRow(context, contentvalues);
                        }
                        return true;
                    }
                } else if ((filePath.contains("IDrive_download") || filePath.contains("IBackup_download")) && filePath.contains("Videos") && !filePath.contains("IDrive Photos")) {
                    String folderPath;
                    if (isFormSync.equalsIgnoreCase("yes")) {
                        String buckFoldName1 = "Videos";
                        String goodFilepath = BackupUtility.replaceStorageRootWith(context, filePath, buckFoldName1);

                        folderPath = goodFilepath;
                    } else {

                        String newFilePath = filePath.substring(filePath.indexOf("Videos"));
                        String goodFilepath = BackupUtility.replaceStorageRootWith(context, newFilePath, "Videos");

                        folderPath = "/" + device + "/" + goodFilepath;
                    }

                    if ((folderPath.contains("External Storage") || folderPath.contains("Internal Storage")) && folderPath.contains("Videos")) {
                        folderPath = BackupUtility.stripStoragePrefix(folderPath);
                    }

                    remoteNameList = dedupBucket.get(folderPath.toLowerCase());

                    if (backupMediaFolder.containsKey(folderPath.toLowerCase()) && (AppUtils.isInFirstFourItems(fileNameWithExt,remoteNameList)) && isFormSync.equalsIgnoreCase("yes")) {
                        contentvalues.put("galleryfilename", fileName);
                        contentvalues.put("gallerysourcepath", filePath);
                        contentvalues.put("bucketpath", folderPath);
                        contentvalues.put("uploadedimagesinfocategory", uploadFileMime);
                        if (!hasGalleryEntry(context, filePath, fileName, folderPath)) {
                            insertGalleryRow(context, contentvalues);
                        }
                        return true;
                    } else if ((backupMediaFolder.containsKey(folderPath.toLowerCase()) || backupMediaFolder.containsValue(fileNameWithExt)) && isFormSync.equalsIgnoreCase("no")) {
                        contentvalues.put("galleryfilename", fileName);
                        contentvalues.put("gallerysourcepath", filePath);
                        contentvalues.put("bucketpath", folderPath);
                        contentvalues.put("uploadedimagesinfocategory", uploadFileMime);
                        if (!hasGalleryEntry(context, filePath, fileName, folderPath)) {
                            insertGalleryRow(context, contentvalues);
                        }
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            // A null fileMime, isFormSync, filePath, dedupBucket or backupMediaFolder throws on
            // first use. The exception lands here and the method returns false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when the upload-info table has at least one row whose uploadfilemime equals
     * fileType and whose uploadstatus is one of the four listed codes. fileType is concatenated
     * into the clause, while the status codes go through selection arguments. Query errors yield
     * false.
     */
    private static boolean hasUploadsOfType(Context context, int fileType) {
        boolean exists = false;
        Cursor filePathCursor = null;
        try {
            String whereClause = "uploadfilemime=" + fileType + " AND uploadstatus IN(?,?,?,?)";
            String[] whereArgs = {String.valueOf(7),String.valueOf(0),String.valueOf(2),String.valueOf(4)};
            filePathCursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri, null, whereClause, whereArgs, null);
            if (filePathCursor != null && filePathCursor.getCount() > 0) {
                if (filePathCursor.moveToFirst()) {
                    exists = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on every path, including when the query
            // throws.
            if (filePathCursor != null) filePathCursor.close();
        }
        return exists;
    }

    /**
     * Matches on galleryfilename and gallerysourcepath only; bucketPath is not part of the where
     * clause. An exception yields false, so recordGalleryItem would then go ahead and insert.
     */
    public static boolean hasGalleryEntry(Context context, String path, String fileName, String bucketPath) {
        Cursor filePathCursor = null;
        boolean exists = false;
        try {
            String whereClause = "galleryfilename = ? AND gallerysourcepath = ?";
            String[] whereArgs = new String[]{fileName, path};
            filePathCursor = context.getContentResolver()
                    .query(MyIDriveOnlineProvider.galleryImagesPathInfoUri, null, whereClause,
                            whereArgs, null);

            if (filePathCursor != null && filePathCursor.getCount() > 0) {
                if (filePathCursor.moveToFirst()) {
                    exists = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (filePathCursor != null)
                filePathCursor.close();
        }
        return exists;
    }

    /**
     * Runs the same query as hasGalleryEntry, so both the name and the source path must match.
     */
    public static boolean hasGalleryEntryByName(Context context, String path, String fileName) {
        Cursor filePathCursor = null;
        boolean exists = false;
        try {
            String whereClause = "galleryfilename = ? AND gallerysourcepath = ?";
            String[] whereArgs = new String[]{fileName, path};
            filePathCursor = context.getContentResolver()
                    .query(MyIDriveOnlineProvider.galleryImagesPathInfoUri, null, whereClause,
                            whereArgs, null);

            if (filePathCursor != null && filePathCursor.getCount() > 0) {
                if (filePathCursor.moveToFirst()) {
                    exists = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (filePathCursor != null)
                filePathCursor.close();
        }
        return exists;
    }


    /**
     * Only reads: it returns whether UploadInfoDB reports any row with the given status.
     * Exceptions are appended to the app log and give false. startUploadOnSuccess treats false as
     * "no such rows" and moves on to its next fallback.
     */
    private static boolean changeUploadStatus(Context context, String status) {

        boolean filesExists = false;
        try {
            UploadInfoDB uploadInfoDB = new UploadInfoDB(context);
            filesExists = uploadInfoDB.hasUploadStatus(status);
        } catch (Exception e) {
            String format = "Exception in FileUploadHandlerWorkManager -> changeUploadStatus() : " + AppUtils.stackTraceToString(e);
            AppLogger.appendLog(context, format);
        }

        return filesExists;
    }

    /**
     * Uses AppPrefs.getPreferences rather than the passed context. It calls apply only when the
     * key exists, so a missing key causes no write.
     */
    public static void clearCellularRestoreFlag(Context context) {
        SharedPreferences sharedPreferences = AppPrefs.getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (sharedPreferences.contains("notification_cellular_restore")) {
            editor.remove("notification_cellular_restore");
            editor.apply();
        }
    }


    /**
     * Counts gallery rows in one category. The value is quoted by sqlEscapeString, so the column
     * is compared to a string such as '1'. recordGalleryItem stores "1" for images, "6" for music
     * and "2" for everything else. The result is 0 when there are no rows or the query fails.
     */
    public static int countUploadedInCategory(Context context, int category) {
        int uploadImageCount = 0;
        Cursor cursor = null;
        try {
            String whereClause = "uploadedimagesinfocategory = " + DatabaseUtils.sqlEscapeString(String.valueOf(category));
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.galleryImagesPathInfoUri, null, whereClause, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                uploadImageCount = cursor.getCount();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return uploadImageCount;
    }

    /**
     * Performs no duplicate check and ignores the returned Uri. Callers in this class run
     * hasGalleryEntry first.
     */
    public static void insertGalleryRow(Context context, ContentValues contentValues) {
        context.getContentResolver().insert(MyIDriveOnlineProvider.galleryImagesPathInfoUri, contentValues);
    }

    /**
     * Future.get blocks the calling thread until WorkManager answers. An empty list, an
     * ExecutionException or an interruption all give false.
     */
    public static boolean isWorkCancelled(Context context, String uniqueWorkId) {
        boolean cancelled = false;
        WorkManager instance = WorkManager.getInstance(context.getApplicationContext());
        Future<List<WorkInfo>> statuses = instance.getWorkInfosForUniqueWork(uniqueWorkId);
        try {
            List<WorkInfo> workStatusList = statuses.get();
            // Only the state of the last listed work decides the result
            for (WorkInfo workStatus : workStatusList) {
                cancelled = workStatus.getState() == WorkInfo.State.CANCELLED;
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return cancelled;
    }

    /**
     * Callers use the result to choose REPLACE, which discards the existing enqueued or failed
     * work and enqueues the new request, or KEEP. KEEP leaves any unfinished work with that name
     * untouched and inserts the new request only when none is pending. An empty list gives false
     * and therefore KEEP.
     */
    private static boolean hasEnqueuedOrFailedWork(Context context, String uniqueWorkName) {
        boolean isEnqueued = false;

        WorkManager instance = WorkManager.getInstance(context.getApplicationContext());
        Future<List<WorkInfo>> statuses = instance.getWorkInfosForUniqueWork(uniqueWorkName);
        try {
            List<WorkInfo> workStatusList = statuses.get();
            // Only the state of the last listed work decides the result
            for (WorkInfo workStatus : workStatusList) {
                WorkInfo.State currentState = workStatus.getState();
                isEnqueued = currentState == WorkInfo.State.ENQUEUED || currentState == WorkInfo.State.FAILED;
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return isEnqueued;
    }

    /**
     * Has side effects beyond checking. For each FAILED entry it cancels the whole unique work and
     * sends an alert with status "0". It returns true only when the last listed entry is RUNNING,
     * and false on errors.
     */
    private static boolean checkRunningWork(Context context, String uniqueWorkId, String destFilePath) {

        boolean isRunning = false;
        WorkManager instance = WorkManager.getInstance(context.getApplicationContext());
        Future<List<WorkInfo>> statuses = instance.getWorkInfosForUniqueWork(uniqueWorkId);
        try {
            List<WorkInfo> workStatusList = statuses.get();
            // Failed work is cancelled; only the state of the last listed work decides the result
            for (WorkInfo workStatus : workStatusList) {
                WorkInfo.State currentState = workStatus.getState();
                if (currentState == WorkInfo.State.FAILED) {
                    instance.cancelUniqueWork(uniqueWorkId);
                    AppUtils.sendAlert(context, uniqueWorkId, String.valueOf(0), destFilePath);
                }
                isRunning = currentState == WorkInfo.State.RUNNING;
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return isRunning;
    }


    /**
     * Does nothing without a network connection. When no "new" download entry exists, it calls
     * saveKeyValue for the "failed" and "fileinqueue" states with "new" and loads again. At most
     * six entries are scheduled per call, and the loop stops early when a reload returns null or
     * an empty map.
     */
    public static void scheduleDownloads(Context context) {
        HashMap<String, String> newDownloads;
        Constraints intialConstraint;
        try {
            if (AppUtils.isNetworkConnected(context)) {
                String downloadStateType = "new";

                newDownloads = AppUtils.loadSettingsMap(context, downloadStateType);
                if (newDownloads.size() == 0) {
                    AppUtils.saveKeyValue(context, "failed", "new");
                    AppUtils.saveKeyValue(context, "fileinqueue", "new");
                    newDownloads = AppUtils.loadSettingsMap(context, downloadStateType);
                }
                int i = 0;
                while (newDownloads != null && (i < 6) && newDownloads.size() > 0) {

                    String downloadSourcePath = newDownloads.get("downloadsrcfilepath");
                    String downLoadIsFromSync = newDownloads.get("downloadisfromsync");
                    String downloadDestPath = newDownloads.get("downloaddestfilepath");
                    String downloadDevByServer = newDownloads.get("device_id_byserver");
                    String downLoadIsFormShare = newDownloads.get("downloadisfromshare");

                    i++;
                    Data data = new Data.Builder()
                            .putString("downloadsrcfilepath", downloadSourcePath)
                            .putString("downloadisfromsync", downLoadIsFromSync)
                            .putString("downloaddestfilepath", downloadDestPath)
                            .putString("device_id_byserver", downloadDevByServer)
                            .putString("downloadisfromshare", downLoadIsFormShare).build();
                    // The request waits in WorkManager until a connected network is available,
                    // even if the connection checked above has dropped.
                    intialConstraint = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
                    OneTimeWorkRequest downloadRequest = null;
                    WorkContinuation beginUniqueWork;

                    // The entry is marked "fileinqueue" before its work is chosen and before the
                    // next load of "new" entries.
                    AppUtils.updateDownloadStatus(downloadSourcePath, "fileinqueue", context, downLoadIsFromSync);
                    // The unique work name is the download source path, so two downloads of the
                    // same source share a single WorkManager slot.
                    hasPendingWork = hasEnqueuedOrFailedWork(context, downloadSourcePath);
                    if (hasPendingWork) {
                        downloadRequest = new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class)
                                .addTag("downloadServiceWorkManagerTag").setInputData(data).setConstraints(intialConstraint).build();

                        beginUniqueWork = WorkManager.getInstance(context.getApplicationContext()).beginUniqueWork(downloadSourcePath, ExistingWorkPolicy.REPLACE, downloadRequest);
                    } else {
                        downloadRequest = new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class)
                                .addTag("downloadServiceWorkManagerTag").setInputData(data).setConstraints(intialConstraint).build();

                        beginUniqueWork = WorkManager.getInstance(context.getApplicationContext()).beginUniqueWork(downloadSourcePath, ExistingWorkPolicy.KEEP, downloadRequest);

                    }

                    // Building the continuation schedules nothing; the work starts only after
                    // enqueue.
                    beginUniqueWork.enqueue();
                    newDownloads = AppUtils.loadSettingsMap(context, downloadStateType);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules at most one download, and only when isFeatureSupported is false, the all-files
     * permission is granted and the device is online. Unlike scheduleDownloads, it does not call
     * updateDownloadStatus for the entry.
     */
    public static void scheduleDownloadIfAllowed(Context context) {
        HashMap<String, String> newDownloads;
        Constraints intialConstraint;
        try {
            if (!AppUtils.isFeatureSupported(context)) {
                if (PermissionUtils.hasAllFilesPermission(context) && AppUtils.isNetworkConnected(context)) {

                    String downloadStateType = "new";
                    newDownloads = AppUtils.loadSettingsMap(context, downloadStateType);
                    if (newDownloads.isEmpty()) {
                        AppUtils.saveKeyValue(context, "failed", "new");
                        AppUtils.saveKeyValue(context, "fileinqueue", "new");
                        newDownloads = AppUtils.loadSettingsMap(context, downloadStateType);
                    }

                    if (newDownloads != null && !newDownloads.isEmpty()) {

                        String downloadSourcePath = newDownloads.get("downloadsrcfilepath");
                        String downLoadIsFromSync = newDownloads.get("downloadisfromsync");
                        String downloadDestPath = newDownloads.get("downloaddestfilepath");
                        String downloadDevByServer = newDownloads.get("device_id_byserver");
                        String downLoadIsFormShare = newDownloads.get("downloadisfromshare");

                        Data data = new Data.Builder()
                                .putString("downloadsrcfilepath", downloadSourcePath)
                                .putString("downloadisfromsync", downLoadIsFromSync)
                                .putString("downloaddestfilepath", downloadDestPath)
                                .putString("device_id_byserver", downloadDevByServer)
                                .putString("downloadisfromshare", downLoadIsFormShare)
                                .build();
                        intialConstraint = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
                        OneTimeWorkRequest downloadRequest = null;
                        WorkContinuation beginUniqueWork;

                        // Same REPLACE-or-KEEP choice as scheduleDownloads, keyed by the source
                        // path.
                        hasPendingWork = hasEnqueuedOrFailedWork(context, downloadSourcePath);
                        if (hasPendingWork) {
                            downloadRequest = new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class)
                                    .addTag("downloadServiceWorkManagerTag").setInputData(data).setConstraints(intialConstraint).build();
                            beginUniqueWork = WorkManager.getInstance(context.getApplicationContext()).beginUniqueWork(downloadSourcePath, ExistingWorkPolicy.REPLACE, downloadRequest);
                        } else {
                            downloadRequest = new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class)
                                    .addTag("downloadServiceWorkManagerTag").setInputData(data).setConstraints(intialConstraint).build();
                            beginUniqueWork = WorkManager.getInstance(context.getApplicationContext()).beginUniqueWork(downloadSourcePath, ExistingWorkPolicy.KEEP, downloadRequest);

                        }
                        beginUniqueWork.enqueue();

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reloads pendingCount and notifier and clears the completed-notification flag, so a later
     * completion can show that notification again. Work is scheduled only when connected, when
     * either the SMS-handler or upload-via-data check passes, and when isStorageWritable is false.
     * A null status map triggers resetUploadStatus and requeueUploads before a second load.
     */
    public static void scheduleUploads(Context context) {
        HashMap<String, String> newUploads;
        Constraints intialConstraint;

        try {
            pendingCount = AppUtils.getPrimaryId(context);

            notifier = BackupNotifier.getInstance();
            BackupUtility.saveUploadCompletedNotificationShown(context, false);

            boolean isValidUploadConstraints = AppUtils.isNetworkConnected(context) && (AppUtils.isDefaultSmsHandler(context) || AppUtils.isUploadViaData(context))
                    && !AppUtils.isStorageWritable();

            if (isValidUploadConstraints) {
                newUploads = AppUtils.getStatusMap(context);
                if (newUploads == null) {
                    AppUtils.resetUploadStatus(context);
                    AppUtils.requeueUploads(context);
                    newUploads = AppUtils.getStatusMap(context);
                }
                if (newUploads != null) {
                    // Called once per invocation, and only when the first or second load produced
                    // an entry.
                    AppUtils.onPendingUploadsFound(context);
                }
                int i = 0;
                // At most six uploads are enqueued per call. No status is changed here between
                // loads, so whether getStatusMap returns a different entry each pass depends on
                // that helper.
                while ((newUploads != null) && (i < 6)) {

                    String uploadSourcePath = newUploads.get("filepath");
                    String uploadDestPath = newUploads.get("destpath");

                    i++;
                    Data data = new Data.Builder()
                            .putString("filepath", uploadSourcePath)
                            .putString("destpath", uploadDestPath).build();
                    // Charging is explicitly not required; only a connected network is.
                    intialConstraint = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).setRequiresCharging(false).build();

                    OneTimeWorkRequest uploadRequest = null;
                    WorkContinuation beginUniqueWork;
                    hasPendingWork = hasEnqueuedOrFailedWork(context, uploadSourcePath);

                    if (hasPendingWork) {
                        uploadRequest = new OneTimeWorkRequest.Builder(FileuploadWorkManager.class)
                                .setConstraints(intialConstraint)
                                .setInputData(data)
                                .addTag("uploadServiceWorkManagerTag")
                                .build();

                        beginUniqueWork = WorkManager.getInstance(context.getApplicationContext()).beginUniqueWork(uploadSourcePath, ExistingWorkPolicy.REPLACE, uploadRequest);
                    } else {
                        // The alert with status "4" is sent only in the KEEP branch, that is, when
                        // no enqueued or failed work exists for that path.
                        AppUtils.sendAlert(context, uploadSourcePath, String.valueOf(4), uploadDestPath);
                        uploadRequest = new OneTimeWorkRequest.Builder(FileuploadWorkManager.class)
                                .setConstraints(intialConstraint)
                                .setInputData(data)
                                .addTag("uploadServiceWorkManagerTag")
                                .build();
                        beginUniqueWork = WorkManager.getInstance(context.getApplicationContext()).beginUniqueWork(uploadSourcePath, ExistingWorkPolicy.KEEP, uploadRequest);
                    }
                    beginUniqueWork.enqueue();
                    newUploads = AppUtils.getStatusMap(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs two independent attempts and then the completion notification check. The first
     * re-enqueues the getMapValues entry with REPLACE only when its work is already enqueued or
     * failed, and otherwise schedules nothing. The second enqueues the summary entry with REPLACE
     * unless checkRunningWork reports it running.
     */
    public static void startUploadFromReceivers(Context context) {


        AppLogger.appendLog(context, "UtilityWorkManager -> startUploadServiceFromReceivers() called");
        HashMap<String, String> newUploads;

        if (AppUtils.isNetworkConnected(context) && !AppUtils.isStorageWritable()) {

            newUploads = AppUtils.getMapValues(context);
            if (newUploads != null) {
                String filePath = newUploads.get("filepath");
                String destPath = newUploads.get("destpath");

                Data data = new Data.Builder()
                        .putString("filepath", filePath)
                        .putString("destpath", destPath).build();
                Constraints commValConst = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
                OneTimeWorkRequest uploadRequest = null;
                WorkContinuation beginUniqueWork;
                hasPendingWork = hasEnqueuedOrFailedWork(context, filePath);
                if (hasPendingWork) {
                    uploadRequest = new OneTimeWorkRequest.Builder(FileuploadWorkManager.class).setInputData(data).setConstraints(commValConst).addTag("uploadServiceWorkManagerTag").build();
                    beginUniqueWork = WorkManager.getInstance(context.getApplicationContext()).beginUniqueWork(filePath, ExistingWorkPolicy.REPLACE, uploadRequest);
                    beginUniqueWork.enqueue();
                }
            }

            HashMap<String, String> summaryMap = AppUtils.getSummaryMap(context);
            if (summaryMap != null) {
                String filePath = summaryMap.get("filepath");
                String destPath = summaryMap.get("destpath");

                Data data = new Data.Builder()
                        .putString("filepath", filePath)
                        .putString("destpath", destPath)
                        .build();

                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                OneTimeWorkRequest uploadRequest = null;
                WorkContinuation beginUniqueWork;

                // checkRunningWork may cancel failed work for this path before the decision. A
                // not-running result then replaces even enqueued work.
                hasRunningUpload = checkRunningWork(context, filePath, destPath);
                if (!hasRunningUpload) {
                    uploadRequest = new OneTimeWorkRequest.Builder(FileuploadWorkManager.class)
                            .setInputData(data)
                            .setConstraints(constraints)
                            .addTag("uploadServiceWorkManagerTag")
                            .build();
                    beginUniqueWork = WorkManager.getInstance(context.getApplicationContext()).beginUniqueWork(filePath, ExistingWorkPolicy.REPLACE, uploadRequest);
                    beginUniqueWork.enqueue();
                }

            }
        }

        // hasUploadsOfType runs once for this log line and again for the decision below. These are
        // two separate queries, so their results can differ.
        AppLogger.appendLog(context, "UtilityWorkManager -> startUploadServiceFromReceivers() :: " +
                " areFilesWithTransferredStatusExist = " + hasUploadsOfType(context, pendingCount)
                + " :: UtilityBackupAll.isUploadCompletedNotificationShowed = " + BackupUtility.isUploadCompletedNotificationShown(context));

        // This check runs even when the network or storage tests above failed, so the notification
        // can appear without any work being scheduled.
        if ((!hasUploadsOfType(context, pendingCount)) && (!BackupUtility.isUploadCompletedNotificationShown(context))) {
            if (notifier == null) {
                notifier = BackupNotifier.getInstance();
            }

            notifier.showCompletedNotification2(context, pendingCount);
        }

    }

    /**
     * Runs in three stages under the same constraints as scheduleUploads. First, up to three
     * status-map entries are each alerted with "4" and enqueued with REPLACE. Next, when no upload
     * has status "0", up to three cached entries are handled the same way. Finally, when no upload
     * has status "5", it hands over to startUploadFromReceivers. Any exception ends the whole
     * sequence.
     */
    public static void startUploadOnSuccess(Context context) {
        try {

            if (pendingCount == -1) {
                pendingCount = AppUtils.getPrimaryId(context);
            }

            AppLogger.appendLog(context, "UtilityWorkManager -> startUploadServiceOnSuccess() called");


            boolean isValidUploadConstraints = AppUtils.isNetworkConnected(context) && (AppUtils.isDefaultSmsHandler(context) || AppUtils.isUploadViaData(context))
                    && !AppUtils.isStorageWritable();

            HashMap<String, String> nextSuccessFilePathDetails;
            if (isValidUploadConstraints) {

                nextSuccessFilePathDetails = AppUtils.getStatusMap(context);

                int i = 0;
                // The bound i <= 2 allows three passes: i equal to 0, 1 and 2.
                while ((nextSuccessFilePathDetails != null) && (i <= 2)) {

                    String uploadSourcePath = nextSuccessFilePathDetails.get("filepath");
                    String destPath = nextSuccessFilePathDetails.get("destpath");

                    AppUtils.sendAlert(context, uploadSourcePath, String.valueOf(4), destPath);

                    Data data = new Data.Builder()
                            .putString("filepath", uploadSourcePath)
                            .putString("destpath", destPath).build();

                    Constraints intialConstraint = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
                    OneTimeWorkRequest uploadRequest = null;
                    WorkContinuation beginUniqueWork;

                    uploadRequest = new OneTimeWorkRequest.Builder(FileuploadWorkManager.class)
                            .setInputData(data)
                            .setConstraints(intialConstraint)
                            .addTag("uploadServiceWorkManagerTag")
                            .build();

                    // A null source path skips enqueueing but still uses up one of the three
                    // passes.
                    if (uploadSourcePath != null) {
                        beginUniqueWork = WorkManager.getInstance(context.getApplicationContext()).beginUniqueWork(uploadSourcePath, ExistingWorkPolicy.REPLACE, uploadRequest);
                        beginUniqueWork.enqueue();
                    }
                    i++;
                    nextSuccessFilePathDetails = AppUtils.getStatusMap(context);

                }

                if (!changeUploadStatus(context, String.valueOf(0))) {

                    HashMap<String, String> map = AppUtils.getCachedMap(context);
                    int j = 0;
                    // The same three-pass limit applies to the cached entries, with j counting
                    // independently of i.
                    while ((map != null) && (j <= 2)) {

                        AppLogger.appendLog(context, "UtilityWorkManager -> getNextUploadFilePathDetailsForUploadFailed() called :: nextFilePathDetails size = "
                                + map.size());

                        String filePath = map.get("filepath");
                        String destPath = map.get("destpath");

                        Data data = new Data.Builder()
                                .putString("filepath", filePath)
                                .putString("destpath", destPath).build();

                        Constraints commValConst = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
                        OneTimeWorkRequest uploadRequest = null;
                        WorkContinuation beginUniqueWork;

                        AppUtils.sendAlert(context, filePath, String.valueOf(4), destPath);

                        uploadRequest = new OneTimeWorkRequest.Builder(FileuploadWorkManager.class)
                                .setInputData(data)
                                .setConstraints(commValConst)
                                .addTag("uploadServiceWorkManagerTag")
                                .build();

                        if (filePath != null) {
                            beginUniqueWork = WorkManager.getInstance(context.getApplicationContext()).beginUniqueWork(filePath, ExistingWorkPolicy.REPLACE, uploadRequest);
                            beginUniqueWork.enqueue();
                        }
                        j++;
                        map = AppUtils.getCachedMap(context);
                    }


                    // This check is reached only when the status "0" check found nothing, so
                    // startUploadFromReceivers runs only when both statuses are absent.
                    if (!changeUploadStatus(context, String.valueOf(5))){
                        startUploadFromReceivers(context);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteBucketEntries(Context context, String bucketPath) {
        // Removes every gallery row whose bucketpath starts with bucketPath. "/dev1/Photos/Camera"
        // also removes rows under "/dev1/Photos/Camera2". Any % or _ inside bucketPath still acts
        // as a LIKE wildcard after quoting.
        String whereClause = "bucketpath LIKE " + DatabaseUtils.sqlEscapeString(bucketPath + "%");
        context.getContentResolver().delete(MyIDriveOnlineProvider.galleryImagesPathInfoUri, whereClause, null);
        Log.e("", "");
    }

    public static void deleteGalleryEntry(Context context, String filePath, String fileName) {
        // The bucket path is filePath up to its last "/": "/dev1/Photos/Camera/a.jpg" gives
        // "/dev1/Photos/Camera". A filePath with no "/" makes substring throw, and nothing here
        // catches it.
        String whereClause = "bucketpath = " + DatabaseUtils.sqlEscapeString(filePath.substring(0, filePath.lastIndexOf("/"))) +
                " AND " +
                "galleryfilename = " + DatabaseUtils.sqlEscapeString(fileName);
        context.getContentResolver().delete(MyIDriveOnlineProvider.galleryImagesPathInfoUri, whereClause, null);
    }

    /**
     * The "dedup" flag is read on the caller's thread before the thread starts, so the background
     * work sees the value at call time. When it is "yes", bucket dedup data is built. Otherwise
     * the phone state is stored under "evsidentifier" before the device list is requested. The
     * thread is started but not tracked or joined, and its exceptions are only printed.
     */
    public static void startDedupThread(Context context) {
        SharedPreferences appSharedPrefs = AppPrefs.getPreferences();
        SharedPreferences.Editor editor = appSharedPrefs.edit();
        String dedup = appSharedPrefs.getString("dedup", "no");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dedup.equalsIgnoreCase("yes")) {
                        BucketDedupCreator bucketDedupCreator = new BucketDedupCreator();
                        bucketDedupCreator.createBucketDedup2(context.getApplicationContext(),false);

                    } else {
                        editor.putString("evsidentifier", AppUtils.getPhoneState(context));
                        editor.apply();
                        EvsDeviceList deviceList = new EvsDeviceList(context.getApplicationContext(), true, false);
                        deviceList.getDeviceList2();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Reads the JVM http.proxyHost system property and logs it when set. It returns null when the
     * property is unset and an empty string when reading it throws, so callers must handle both
     * values. The context is used only for logging.
     */
    public static String getProxyHost(Context context) {
        try {
            String proxyAddress = System.getProperty("http.proxyHost");
            if (proxyAddress != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("proxy Address ========   ");
                sb.append(proxyAddress);
                AppLogger.appendLog(context, sb.toString());
            }
            return proxyAddress;
        } catch (Exception e) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("Exception in Utility -> getProxyDetails()------> ");
            sb2.append(AppUtils.stackTraceToString(e));
            AppLogger.appendLog(context, sb2.toString());
            return "";
        }
    }
}
