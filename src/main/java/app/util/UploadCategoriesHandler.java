/*
 * Runs a queue of backup categories that is stored as rows (CATEGORY, MODULE, IS_CURRENT, STATUS)
 * in the provider's upload category table, working on one category at a time. Entry points pick a
 * row, set its IS_CURRENT flag and hand it to startUploadingCategory. That method either enqueues
 * the unique upload work request (categories 0, 3, 4, 5) or runs a photo, video, music or document
 * scan (1, 2, 6, 7). When a scan reports nothing left to send, removeCurrentAndProcessNext deletes
 * the current rows and processNextCategory starts the next category number, wrapping round, until
 * the table is empty. Offline paths schedule network and battery jobs so work can resume, and
 * those jobs are cancelled once no category remains.
 */
package app.util;

import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.services.BatteryChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.idriveonline.services.NetworkChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.workmanager.FileuploadWorkManager;
import app.upload.FileUploadHandler;
import app.upload.UtilityWorkManager;
import app.upload3.BackupNotifier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps no queue state in memory; all progress lives in the provider tables, so separate instances
 * of this class read and change the same queue.
 */
public class UploadCategoriesHandler {
    /**
     * Set by the constructor to the application context, so this object never holds on to the
     * caller's activity.
     */
    Context context = null;
    String tag = "UploadCategoriesHandler";
    SharedPreferences prefs = null;
    /**
     * Shared editor used by the auto-camera methods to raise and lower the module_insertion flag;
     * commit() writes synchronously, so the flag is stored before the scan starts and again after
     * it ends.
     */
    SharedPreferences.Editor prefsEditor = null;
    /**
     * Checked for null before every notification call in this class.
     */
    private BackupNotifier uploadManager = null;

    /**
     * ctxt must not be null; only its application context is kept, so passing an Activity does not
     * keep that Activity alive through this object.
     */
    public UploadCategoriesHandler(Context ctxt) {
        context = ctxt.getApplicationContext();
        prefs = AppPrefs.getPrefs();
        uploadManager = BackupNotifier.getInstance();
        prefsEditor = prefs.edit();
    }


    /**
     * Sets STATUS to 2 only on rows of fileCategory whose IS_CURRENT is 1; rows of the same
     * category that are not flagged current keep their STATUS. It is the first step of
     * backupSelectedMedia, before the pending files are reactivated.
     */
    private void resetCategoryStatus(int fileCategory) {
        String where = UploadColumns.CATEGORY + " = ? AND " + UploadColumns.IS_CURRENT + " = ?";
        String[] args = {String.valueOf(fileCategory), String.valueOf(1)};
        ContentValues values = new ContentValues();
        values.put(UploadColumns.STATUS, 2);
        context.getContentResolver().update(MyIDriveOnlineProvider.uploadCategoryTableUri, values, where, args);
    }

    /**
     * Enqueues a FileuploadWorkManager request under the unique name idrive_uploadKeyCCSC; with
     * ExistingWorkPolicy.REPLACE any unfinished work under that name is cancelled and replaced, so
     * repeated calls leave at most one such request queued. Used for category 3.
     */
    private void enqueueUploadWork(Context ctxt) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FileuploadWorkManager.class).addTag("uploadServiceWorkManagerTag").build();
        WorkManager.getInstance(ctxt).beginUniqueWork("idrive_uploadKeyCCSC", ExistingWorkPolicy.REPLACE, workRequest).enqueue();
    }


    /**
     * Same request, unique name and REPLACE policy as enqueueUploadWork, used for category 5, so
     * it also replaces whatever upload work is pending under that name.
     */
    private void enqueueUploadWorkOnRetry(Context ctxt) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FileuploadWorkManager.class).addTag("uploadServiceWorkManagerTag").build();
        WorkManager.getInstance(ctxt).beginUniqueWork("idrive_uploadKeyCCSC", ExistingWorkPolicy.REPLACE, workRequest).enqueue();
    }

    /**
     * Same request, unique name and policy as enqueueUploadWork, used for category 0.
     */
    private void enqueueUploadWorkOnBackup(Context ctxt) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FileuploadWorkManager.class).addTag("uploadServiceWorkManagerTag").build();
        WorkManager.getInstance(ctxt).beginUniqueWork("idrive_uploadKeyCCSC", ExistingWorkPolicy.REPLACE, workRequest).enqueue();
    }

    /**
     * Runs a document scan and then decides whether the documents category is finished. field is
     * the module of the current row, and only module 3 writes a status line. If processDocuments
     * throws, result stays an empty string, which matches none of the checks below, so the queue
     * is left unchanged.
     */
    private void backupDocuments(int field) {
        String result = "";
        DocumentsProcessingHandler docsProcessingHandler = new DocumentsProcessingHandler(context);
        try {
            result = docsProcessingHandler.processDocuments();
        } catch (Exception e) {
            AppLogger.appendLog(context, tag + " :: backupDocuments Exception == " + AppUtils.stackTraceToString(e));
            e.printStackTrace();
        } finally {
            // release() sits in finally, so it runs whether the scan returns or throws.
            if (docsProcessingHandler != null) {
                docsProcessingHandler.release();
            }
        }


        // Only module 3 records a status text here, and only for 'files uptodate', through
        // BackupUtility.setMusicFolder; the text is suffixed with the current time in parentheses.
        if (field == 3) {
            Locale locale = new Locale("en");
            // The English locale keeps month names and the AM/PM marker in English whatever the
            // device language; hh is a 12-hour clock.
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", locale);
            String timestamp = format.format(new Date());
            if (result.equals("files uptodate")) {
                BackupUtility.setMusicFolder(context.getResources().getString(R.string.OTHERFILES_UPTODATE) + " (" + timestamp + ")");
            }
        }

        // These are the three results that end a scan for this category; the strings must match
        // the scan's text character for character, including 'error in serach call'. Any other
        // result leaves the category current and does nothing more here.
        if (result.equals("no files") || result.equals("files uptodate") || result.equals("error in serach call")) {
            // Files of category 7 waiting with uploadstatus 3 take priority over moving to the
            // next category.
            boolean isPendingFiles = hasPendingFiles(7);
            if (isPendingFiles) {
                // The category's module rows are removed from upload info first, then
                // backupSelectedMedia requeues the status-3 rows; the category row stays current.
                deleteCategoryFiles(7);
                backupSelectedMedia(7);
            } else {
                if (AppUtils.isNetworkConnected(context)) {
                    // With a network connected, an error result falls through with no action, so
                    // the category row is neither deleted nor advanced.
                    if (result.equals("no files") || result.equals("files uptodate")) {
                        AppLogger.appendLog(context, tag + " :: backupDocuments removeCurrentAndProcessNext");
                        removeCurrentAndProcessNext();
                        if (uploadManager != null)
                            uploadManager.cancelBackupNotification(context);
                    }
                } else {
                    // Offline, the queue is left as it is and the resume jobs are scheduled.
                    registerNetworkAndBatteryReceivers(context.getApplicationContext());
                }
            }
        }
    }

    /**
     * Queues files already chosen for a category. It sets STATUS 2 on the current category row,
     * moves that category's upload-info rows from uploadstatus 3 to 0 and schedules uploads. For
     * field 6 the selection reads uploadfilemime='6' AND uploadstatus='3', because sqlEscapeString
     * wraps each value in single quotes.
     */
    private void backupSelectedMedia(int field) {
        resetCategoryStatus(field);
        ContentValues val = new ContentValues();
        val.put("uploadstatus", "0");
        String selection = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(field));
        selection += " AND " + "uploadstatus=" + DatabaseUtils.sqlEscapeString("3");
        // update returns the number of rows it changed, which is used as the count of files made
        // ready.
        int files_count = context.getContentResolver().update(MyIDriveOnlineProvider.uploadInfoUri, val, selection, null);

        AppLogger.appendLog(context, "====> UploadCategoriesHandler -> backupMedia_selective() Total files considered for selective upload <=== total_files :: " + files_count);
        // Uploads are scheduled even when no row changed.
        UtilityWorkManager.scheduleUploads(context.getApplicationContext());
        // The notification is posted only for a non-zero count and only while a network is
        // connected; for example, 4 changed rows give '4 File(s) ready to upload'.
        if (files_count != 0) {
            if (AppUtils.isNetworkConnected(context))
                AppUtils.postNotification(context, "", files_count + " File(s) ready to upload", "false");
        }
    }

    /**
     * Same flow as backupDocuments, for category 6 and processMusic. With module 3, both 'no
     * music' and 'music uptodate' write a status line, each from its own string resource, through
     * setAudioBackupPath.
     */
    private void backupMusic(int field) {

        String result = "";
        MusicBackup musicBackUp = new MusicBackup(context);
        try {
            result = musicBackUp.processMusic();
        } catch (Exception e) {
            AppLogger.appendLog(context, tag + " :: backupMusic Exception == " + AppUtils.stackTraceToString(e));
            e.printStackTrace();
        } finally {
            if (musicBackUp != null) {
                musicBackUp.release();
            }
        }
        if (field == 3) {
            Locale locale = new Locale("en");
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", locale);
            String timestamp = format.format(new Date());
            if (result.equals("no music")) {
                BackupUtility.setAudioBackupPath(context.getResources().getString(R.string.NOMUSIC_TOUPLOAD) + " (" + timestamp + ")");
            } else if (result.equals("music uptodate")) {
                BackupUtility.setAudioBackupPath(context.getResources().getString(R.string.MUSIC_UPTODATE) + " (" + timestamp + ")");
            }
        }
        if (result.equals("no music") || result.equals("music uptodate") || result.equals("error in serach call")) {
            // Music files of category 6 waiting with uploadstatus 3 are handled before the
            // category can be removed.
            boolean isPendingFiles = hasPendingFiles(6);
            if (isPendingFiles) {
                deleteCategoryFiles(6);
                backupSelectedMedia(6);
            } else {
                if (AppUtils.isNetworkConnected(context)) {
                    // An error result with network on leaves the music category current.
                    if (result.equals("no music") || result.equals("music uptodate")) {
                        AppLogger.appendLog(context, tag + " :: backupMusic removeCurrentAndProcessNext");
                        removeCurrentAndProcessNext();
                        if (uploadManager != null)
                            uploadManager.cancelBackupNotification(context);
                    }
                } else {
                    registerNetworkAndBatteryReceivers(context.getApplicationContext());
                }
            }
        }
    }

    /**
     * Photo counterpart for category 1, with two differences from the other scans. field is passed
     * into processPhotos2, and result starts as null and becomes an empty string when the scan
     * throws. A null result from processPhotos2 skips both the status text and the queue step.
     */
    private void backupPhotos(int field) {
        String result = null;
        PhotosProcessingHandler photosProcessingHandler = new PhotosProcessingHandler(context.getApplicationContext());
        try {


            // The module is passed in here, unlike backupDocuments and backupMusic, whose scans
            // take no argument.
            result = photosProcessingHandler.processPhotos2(field);
        } catch (Exception e) {
            AppLogger.appendLog(context, tag + " :: backupPhotos Exception == " + AppUtils.stackTraceToString(e));
            e.printStackTrace();
            result = "";
        } finally {
            if (photosProcessingHandler != null)
                photosProcessingHandler.release();
        }
        if (field == 3) {
            Locale locale = new Locale("en");
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", locale);
            String timestamp = format.format(new Date());
            if (result != null && result.equals("no photos")) {
                BackupUtility.setPhotoBackupPath(context.getResources().getString(R.string.no_photos) + " (" + timestamp + ")");
            } else if (result != null && result.equals("photos uptodate"))
                BackupUtility.setPhotoBackupPath(context.getResources().getString(R.string.PHOTOS_All_UPTODATE) + " (" + timestamp + ")");

        }
        // The null check comes first, so a null result never reaches equals.
        if (result != null && (result.equals("no photos") || result.equals("photos uptodate") || result.equals("error in serach call"))) {
            // Photo files of category 1 waiting with uploadstatus 3 take priority over finishing
            // the category.
            boolean isPendingFiles = hasPendingFiles(1);
            if (isPendingFiles) {
                deleteCategoryFiles(1);
                backupSelectedMedia(1);
            } else {
                if (AppUtils.isNetworkConnected(context)) {
                    AppLogger.appendLog(context, tag + " :: string result  = " + result);
                    // With network on, only 'no photos' and 'photos uptodate' complete the
                    // category; an error result is just logged.
                    if (result.equals("no photos") || result.equals("photos uptodate")) {
                        AppLogger.appendLog(context, tag + " :: backupPhotos removeCurrentAndProcessNext");
                        removeCurrentAndProcessNext();
                        if (uploadManager != null)
                            uploadManager.cancelBackupNotification(context);

                    }
                } else {
                    registerNetworkAndBatteryReceivers(context.getApplicationContext());
                }
            }

        }

    }

    /**
     * Same request, unique name and policy as enqueueUploadWork, used for category 4.
     */
    private void enqueueUploadWorkOnCharge(Context ctxt) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FileuploadWorkManager.class).addTag("uploadServiceWorkManagerTag").build();
        WorkManager.getInstance(ctxt).beginUniqueWork("idrive_uploadKeyCCSC", ExistingWorkPolicy.REPLACE, workRequest).enqueue();
    }

    /**
     * Video counterpart for category 2. field is passed through to processVideos, and only module
     * 3 writes a status line, one resource for 'no videos' and another for 'videos uptodate'. An
     * exception leaves result empty, so nothing after the scan acts.
     */
    private void backupVideos(int field) {
        String result = "";
        VideosProcessingHandler videosProcessingHandler = new VideosProcessingHandler(context);
        try {
            result = videosProcessingHandler.processVideos(field);
        } catch (Exception e) {
            AppLogger.appendLog(context, tag + " :: backupVideos Exception == " + AppUtils.stackTraceToString(e));
            e.printStackTrace();
        } finally {
            if (videosProcessingHandler != null)
                videosProcessingHandler.release();
        }
        if (field == 3) {
            Locale locale = new Locale("en");
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", locale);
            String timestamp = format.format(new Date());
            if (result.equals("no videos")) {
                BackupUtility.setVideoBackupPath(context.getResources().getString(R.string.NOVIDEO_TOUPLOAD) + " (" + timestamp + ")");
            } else if (result.equals("videos uptodate")) {
                BackupUtility.setVideoBackupPath(context.getResources().getString(R.string.VIDEO_All_UPTODATE) + " (" + timestamp + ")");
            }
        }
        if (result.equals("no videos") || result.equals("videos uptodate") || result.equals("error in serach call")) {
            // Video files of category 2 waiting with uploadstatus 3 take priority over finishing
            // the category.
            boolean isPendingFiles = hasPendingFiles(2);
            if (isPendingFiles) {
                deleteCategoryFiles(2);
                backupSelectedMedia(2);
            } else {
                if (AppUtils.isNetworkConnected(context)) {
                    AppLogger.appendLog(context, tag + " :: string result  = " + result);
                    // An error result with network on leaves the videos category current.
                    if (result.equals("no videos") || result.equals("videos uptodate")) {
                        AppLogger.appendLog(context, tag + " :: backupVideos removeCurrentAndProcessNext");
                        removeCurrentAndProcessNext();
                        if (uploadManager != null)
                            uploadManager.cancelBackupNotification(context);
                    }
                } else {
                    registerNetworkAndBatteryReceivers(context.getApplicationContext());
                }
            }
        }

    }

    /**
     * Returns the MODULE of the first row for the category whose module is not 0, or -1 when there
     * is none or the query fails. No sort order is given, so when several such rows exist the
     * provider's order decides. Example: rows (2,0) and (2,3) give 3, while a lone (2,0) gives -1,
     * which startUploadingCategory treats as module 0 alone.
     */
    private int getModuleForCategory(int category) {
        int module = -1;
        Cursor cursor = null;
        try {
            String where = UploadColumns.CATEGORY + " = ? AND " + UploadColumns.MODULE + " <> ?";
            String[] args = {String.valueOf(category), String.valueOf(0)};
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, where, args, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    module = cursor.getInt(cursor.getColumnIndex(UploadColumns.MODULE));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return module;
    }

    /**
     * True when upload info has at least one row whose uploadfilemime equals fileCategory and
     * whose uploadstatus is 3, the same pair of values that backupSelectedMedia resets to 0. A
     * failed query returns false.
     */
    private boolean hasPendingFiles(int fileCategory) {
        boolean hasFiles = false;
        Cursor cursor = null;
        try {
            String[] args = {String.valueOf(fileCategory), String.valueOf(3)};
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri, null, "uploadfilemime = ? AND uploadstatus = ?", args, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    hasFiles = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return hasFiles;
    }

    /**
     * True when the category table has any row at all, whatever its status or flag; a failed query
     * returns false. The sort order and moveToFirst have no effect on the answer.
     */
    private boolean hasUnprocessedCategories(Context ctxt) {
        Cursor currentRecord = null;
        try {
            String orderBy = UploadColumns.CATEGORY + "," + UploadColumns.MODULE;
            currentRecord = ctxt.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null, null, orderBy);
            if (currentRecord != null && currentRecord.getCount() > 0) {
                currentRecord.moveToFirst();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (currentRecord != null)
                currentRecord.close();
        }
        return false;
    }

    /**
     * Picks the next category number from the rows still in the table, flags it current and starts
     * it, or schedules the resume jobs when offline. It is called after the finished category's
     * rows are deleted, so the tail set holds only larger numbers; module is only logged. When the
     * table is empty, the network and battery jobs are cancelled and the queue stops.
     */
    private void processNextCategory(int category, int module) {

        // The map's keys are the distinct categories still present in the table.
        HashMap<Integer, ArrayList<Integer>> categoriesModules = getCategoryModules();
        AppLogger.appendLog(context, tag + ":processNextCategory  category =  " + categoriesModules + " module = " + module);
        int next_category = -1;
        TreeSet<Integer> cTree = new TreeSet<>(categoriesModules.keySet());
        if (!cTree.isEmpty()) {
            // next category at or after the current one, wrapping around to the first
            SortedSet<Integer> tt = cTree.tailSet(category);
            // Example: with {1, 6, 7} left after category 2 was removed, tailSet(2) is {6, 7}, so
            // 6 comes next; with {1, 2} left after 7, the tail is empty and the wrap picks 1.
            if (!tt.isEmpty()) {
                next_category = cTree.tailSet(category).first();
            } else {
                next_category = cTree.first();
            }
        }
        if (next_category != -1) {
            AppLogger.appendLog(context, tag + ":processNextCategory  next_category = " + next_category);
            ArrayList<Integer> modules = categoriesModules.get(next_category);
            // Each list is filled in MODULE order and holds at least one entry, so index 0 is the
            // lowest module of that category.
            int next_module = modules.get(0);
            // The row is flagged current even when offline, so later calls to getCurrentCategory
            // find it and do not start a fresh pick.
            updateCurrentUploadingCategory(next_category, next_module);
            if (AppUtils.isNetworkConnected(context)) {
                startUploadingCategory(next_category, next_module);
            } else {
                registerNetworkAndBatteryReceivers(context.getApplicationContext());
            }
        } else {
            AppLogger.appendLog(context, tag + " unRegisterReceivers 2");
            unregisterReceivers(context);
            AppLogger.appendLog(context, tag + ":processNextCategory :: next_category  = -1");
        }
    }

    /**
     * Schedules the network job and then the battery job, each only when its receiver reports that
     * it is not already scheduled, so the many offline paths that call this do not stack duplicate
     * jobs.
     */
    private void registerNetworkAndBatteryReceivers(Context context) {
        NetworkChangeBroadcastReceiverForNougatAndAbove networkChangeReceiverForNAndAbove = new NetworkChangeBroadcastReceiverForNougatAndAbove();
        boolean isAlreadyScheduled = networkChangeReceiverForNAndAbove.isJobScheduled(context);
        if (!isAlreadyScheduled) {
            networkChangeReceiverForNAndAbove.scheduleNetworkJob(context);
        }
        BatteryChangeBroadcastReceiverForNougatAndAbove batteryChangeReceiverForNougatAndAbove = new BatteryChangeBroadcastReceiverForNougatAndAbove();
        boolean isBatteryJobAlreadyScheduled = batteryChangeReceiverForNougatAndAbove.hasScheduledJob(context);
        if (!isBatteryJobAlreadyScheduled) {
            batteryChangeReceiverForNougatAndAbove.scheduleJob(context);
        }
    }

    /**
     * Deletes from upload info the rows whose CATEGORY equals category and whose MODULE is not 0,
     * keeping module-0 rows; a failure is only printed and does not stop the caller.
     */
    private void deleteCategoryFiles(int category) {
        try {

            String where = UploadColumns.CATEGORY + " = ? AND " + UploadColumns.MODULE + " <> ?";
            String[] args = {String.valueOf(category), String.valueOf(0)};
            context.getContentResolver().delete(MyIDriveOnlineProvider.uploadInfoUri, where, args);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Common start step for a category. It calls startBackupIfIdle, registers the resume jobs,
     * clears the quota-full flag and the notification flags, and then dispatches on the category.
     * A category outside 0 to 7 matches no case, so only these common steps run.
     */
    private void startUploadingCategory(int category, int module) {
        AppLogger.appendLog(context.getApplicationContext(), "isWifiEnabledInDevice :: " + AppUtils.isDefaultSmsHandler(context.getApplicationContext()) + ", isUseCellularDataOptionEnabled ::" + " " + AppUtils.isUploadViaData(context.getApplicationContext()));
        long daysSinceLastUpdated = BackupUtility.getDaysSinceUploadTokenFetched(context.getApplicationContext());
        // The last argument is true once getDaysSinceUploadTokenFetched reaches 1; for example, 0
        // days gives false and 1 or 3 days give true.
        AppUtils.startBackupIfIdle(context.getApplicationContext(), false, (daysSinceLastUpdated >= 1 ? true : false));
        // Registered before the dispatch, so the resume jobs are in place whichever path the
        // switch takes.
        registerNetworkAndBatteryReceivers(context.getApplicationContext());
        FileUploadHandler.setQuotaFull(false);
        BackupUtility.clearNotificationFlags();
        switch (category) {

            case 0:
                enqueueUploadWorkOnBackup(context.getApplicationContext());
                break;

            case 1:

                // For photos with module 0 and no other module row, status-3 photo rows are moved
                // to 0 before the scan. This matches the file change in backupSelectedMedia but
                // leaves the category STATUS as it is.
                if (module == 0) {
                    int other_module = getModuleForCategory(1);
                    if (other_module == -1) {
                        AppLogger.appendLog(context.getApplicationContext(), tag + " other_module == " + other_module);

                        ContentValues val = new ContentValues();
                        val.put("uploadstatus", "0");
                        String selection = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(category));
                        selection += " AND " + "uploadstatus=" + DatabaseUtils.sqlEscapeString("3");
                        context.getContentResolver().update(MyIDriveOnlineProvider.uploadInfoUri, val, selection, null);
                    }
                }

                // backupPhotos runs for every photo module, module 0 included, unlike the other
                // media categories.
                backupPhotos(module);
                break;

            case 2:
                // For videos, music and documents, a category holding only module 0 skips the scan
                // and goes to the selected-files path; the break inside the if leaves the switch.
                if (module == 0 && getModuleForCategory(2) == -1) {
                    backupSelectedMedia(category);
                    break;
                }

                backupVideos(module);
                break;

            case 3:
                enqueueUploadWork(context.getApplicationContext());
                break;

            case 4:
                enqueueUploadWorkOnCharge(context.getApplicationContext());
                break;

            case 5:
                enqueueUploadWorkOnRetry(context.getApplicationContext());
                break;

            case 6:
                if (module == 0 && getModuleForCategory(6) == -1) {
                    backupSelectedMedia(category);
                    break;
                }

                backupMusic(module);
                break;

            case 7:
                if (module == 0 && getModuleForCategory(7) == -1) {
                    backupSelectedMedia(category);
                    break;
                }

                backupDocuments(module);
                break;


        }

    }

    /**
     * Cancels the network and battery jobs through JobScheduler by fixed ids, each only when its
     * receiver reports it scheduled; JobScheduler.cancel stops only a job with exactly the id
     * given.
     */
    private void unregisterReceivers(Context ctxt) {
        JobScheduler scheduler = (JobScheduler) ctxt.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        NetworkChangeBroadcastReceiverForNougatAndAbove networkChangeReceiverForNougatAndAbove = new NetworkChangeBroadcastReceiverForNougatAndAbove();
        boolean isAlreadyScheduled = networkChangeReceiverForNougatAndAbove.isJobScheduled(ctxt);
        if (isAlreadyScheduled && scheduler != null) {
            scheduler.cancel(11111000);
        }
        BatteryChangeBroadcastReceiverForNougatAndAbove batteryChangeReceiverForNougatAndAbove = new BatteryChangeBroadcastReceiverForNougatAndAbove();
        boolean isBatteryJobAlreadyScheduled = batteryChangeReceiverForNougatAndAbove.hasScheduledJob(ctxt);
        if (isBatteryJobAlreadyScheduled && scheduler != null) {
            scheduler.cancel(1111100000);
        }

    }

    /**
     * Sets IS_CURRENT to 1 on every row of the category, whatever its module; module is only
     * logged. Rows of other categories keep their flag. When the table is empty, callers pass -1,
     * which targets CATEGORY = -1.
     */
    private void updateCurrentUploadingCategory(int category, int module) {
        String where = UploadColumns.CATEGORY + " = " + category;
        ContentValues val = new ContentValues();
        val.put(UploadColumns.IS_CURRENT, 1);
        // for auto upload categories also set the status
        if (category == 0 || category == 3 || category == 4 || category == 5) {
            // Categories 0, 3, 4 and 5 also get STATUS 1 when flagged; categories 1, 2, 6 and 7
            // keep their STATUS.
            val.put(UploadColumns.STATUS, 1);
            AppLogger.appendLog(context, tag + " updateCurrentUploadingCategory  category :: " + category + " module :: " + module);
        }
        context.getContentResolver().update(MyIDriveOnlineProvider.uploadCategoryTableUri, val, where, null);
    }

    /**
     * Like updateCurrentUploadingCategory, but it always sets STATUS to 1 on every row of the
     * category. As a result, a row resumed from STATUS 4 or 5 no longer matches the resume
     * queries.
     */
    private void markCategoryUploading(int category, int module) {
        String where = UploadColumns.CATEGORY + " = " + category;
        ContentValues val = new ContentValues();
        val.put(UploadColumns.IS_CURRENT, 1);
        val.put(UploadColumns.STATUS, 1);
        context.getContentResolver().update(MyIDriveOnlineProvider.uploadCategoryTableUri, val, where, null);
    }

    /**
     * Resumes the first category whose STATUS is 5, ordered by CATEGORY and then MODULE, flags it
     * current with STATUS 1 and starts it. An empty table does nothing. A table that has rows but
     * none with STATUS 5 cancels the network and battery jobs.
     */
    public void uploadUnprocessedCategoriesWhenLowBattery() {
        Cursor cursor = null;
        int category = -1, module = -1;
        if (hasUnprocessedCategories(context)) {
            AppLogger.appendLog(context, tag + " :uploadUnprocessedCategoriesWhenLowBattery called");
            try {
                String orderBy = UploadColumns.CATEGORY + "," + UploadColumns.MODULE;
                String selection = UploadColumns.STATUS + "=" + String.valueOf(5);
                cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, selection, null, orderBy);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        category = cursor.getInt(cursor.getColumnIndex(UploadColumns.CATEGORY));
                        module = cursor.getInt(cursor.getColumnIndex(UploadColumns.MODULE));
                        markCategoryUploading(category, module);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // -1 in either value means no STATUS 5 row was found or the query failed.
            if (module == -1 || category == -1) {
                AppLogger.appendLog(context, tag + " unRegisterReceivers 5");
                unregisterReceivers(context);
                return;
            } else {
                AppLogger.appendLog(context, tag + " startUploadingCategory no battery");
                startUploadingCategory(category, module);
            }
        }
    }

    /**
     * Same as uploadUnprocessedCategoriesWhenLowBattery, except that it picks rows whose STATUS is
     * 4.
     */
    public void uploadUnprocessedCategoriesWhenNoInternet() {
        Cursor cursor = null;
        int category = -1, module = -1;
        if (hasUnprocessedCategories(context)) {
            try {
                String orderBy = UploadColumns.CATEGORY + "," + UploadColumns.MODULE;
                String selection = UploadColumns.STATUS + "=" + String.valueOf(4);
                cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, selection, null, orderBy);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        category = cursor.getInt(cursor.getColumnIndex(UploadColumns.CATEGORY));
                        module = cursor.getInt(cursor.getColumnIndex(UploadColumns.MODULE));
                        markCategoryUploading(category, module);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            if (module == -1 || category == -1) {
                AppLogger.appendLog(context, tag + " unRegisterReceivers 4");
                unregisterReceivers(context);
            } else {
                AppLogger.appendLog(context, tag + " startUploadingCategory no internet");
                startUploadingCategory(category, module);
            }
        }
    }

    /**
     * Returns the CATEGORY of the first row with IS_CURRENT = 1, or -1 when none is flagged or the
     * query fails; the entry points treat -1 as no category running.
     */
    public int getCurrentCategory() {
        int category = -1;
        Cursor cursor = null;
        try {

            String selection = UploadColumns.IS_CURRENT + "=" + String.valueOf(1);
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    category = cursor.getInt(cursor.getColumnIndex(UploadColumns.CATEGORY));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return category;
    }

    /**
     * Builds a map from category to its modules using all rows, sorted by CATEGORY then MODULE, so
     * each list is in ascending module order. Example: rows (2,3), (1,0) and (1,2) give {1=[0, 2],
     * 2=[3]}. An empty table or a failed query gives an empty map, and a failure during the loop
     * returns the entries read up to that point.
     */
    public HashMap<Integer, ArrayList<Integer>> getCategoryModules() {
        HashMap<Integer, ArrayList<Integer>> categoryModules = new HashMap<>();
        Cursor cursor = null;
        try {
            String orderBy = UploadColumns.CATEGORY + "," + UploadColumns.MODULE;
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null, null, orderBy);
            if (cursor != null && cursor.getCount() > 0) {
                // getCount() > 0 guarantees a first row, so the do-while reads at least one row
                // before moveToNext is tested.
                cursor.moveToFirst();
                do {
                    ArrayList<Integer> module = null;
                    Integer category = cursor.getInt(cursor.getColumnIndex(UploadColumns.CATEGORY));
                    Integer currentModule = cursor.getInt(cursor.getColumnIndex(UploadColumns.MODULE));
                    if (!categoryModules.containsKey(category)) {
                        module = new ArrayList<>();
                        module.add(currentModule);
                    } else {
                        module = categoryModules.get(category);
                        module.add(currentModule);
                    }
                    categoryModules.put(category, module);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return categoryModules;
    }

    /**
     * Adds auto-camera rows to the queue: values[0] is handled under the photo checks (category 1)
     * and values[1], when present, under the video checks (category 2). With no current category,
     * every row is bulk-inserted and a backup starts at once. Otherwise a row is added only when
     * its category has no row with module 1, 2, 3 or 4.
     */
    public void onAutoCameraUploadSelected(ContentValues[] values) {
        int category = getCurrentCategory();
        if (category == -1) {
            context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.uploadCategoryTableUri, values);
            AppLogger.appendLog(context, tag + " currentCategory  :: called from onAutoCameraUploadSelected" + category);
            onBackupNowButtonClicked();
        } else {
            // first check the module for photos category
            HashMap<Integer, ArrayList<Integer>> categoryModulesData = getCategoryModules();
            // In this branch values must hold at least one element, because values[0] is read
            // whenever the photo row is inserted.
            if (categoryModulesData.containsKey(1)) {

                ArrayList<Integer> photoModules = categoryModulesData.get(1);
                // Photo modules 1 to 4 already present mean nothing is added for photos; for
                // example, modules [0] pass the check and [0, 3] do not.
                if (!photoModules.contains(2)) {

                    if (!photoModules.contains(3) && !photoModules.contains(1) && !photoModules.contains(4)) {

                        // When photos are the category being uploaded, the scan runs right away
                        // with module 2 instead of inserting values[0]. module_insertion is set to
                        // true around the scan and reset to false in finally, even if the scan
                        // throws.
                        if (category == 1) {
                            prefsEditor.putBoolean("module_insertion", true);
                            prefsEditor.commit();
                            PhotosProcessingHandler photosProcessingHandler = new PhotosProcessingHandler(context);
                            try {
                                AppLogger.appendLog(context, tag + " :: called from onAutoCameraUploadSelected 1 ");
                                photosProcessingHandler.processPhotos2(2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                photosProcessingHandler.release();
                                prefsEditor.putBoolean("module_insertion", false);
                                prefsEditor.commit();
                            }
                        } else {
                            context.getContentResolver().insert(MyIDriveOnlineProvider.uploadCategoryTableUri, values[0]);
                        }
                    }
                }
            } else {
                context.getContentResolver().insert(MyIDriveOnlineProvider.uploadCategoryTableUri, values[0]);
            }

            // A single-element array stops after the photo step.
            if (values.length > 1) {
                // now check the module for videos category
                if (categoryModulesData.containsKey(2)) {
                    ArrayList<Integer> videoModules = categoryModulesData.get(2);
                    if (!videoModules.contains(2) && !videoModules.contains(3) && !videoModules.contains(1) && !videoModules.contains(4)) {
                        // When videos are the category being uploaded, the scan runs with module 2
                        // under module_insertion instead of inserting values[1].
                        if (category == 2) {
                            AppLogger.appendLog(context, tag + " :: called from onAutoCameraUploadSelected");
                            prefsEditor.putBoolean("module_insertion", true);
                            prefsEditor.commit();
                            VideosProcessingHandler videosProcessingHandler = new VideosProcessingHandler(context);
                            try {
                                videosProcessingHandler.processVideos(2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                prefsEditor.putBoolean("module_insertion", false);
                                prefsEditor.commit();
                                videosProcessingHandler.release();
                            }
                        } else {
                            context.getContentResolver().insert(MyIDriveOnlineProvider.uploadCategoryTableUri, values[1]);
                        }
                    }

                } else {
                    context.getContentResolver().insert(MyIDriveOnlineProvider.uploadCategoryTableUri, values[1]);
                }
            }
        }
    }

    /**
     * Video-only counterpart of onAutoCameraUploadSelected. With no current category the row is
     * inserted and a backup starts. Otherwise the same module 1 to 4 check applies to category 2,
     * and the scan runs right away when videos are current.
     */
    public void onAutoCameraVideosEnable(ContentValues values) {
        int category = getCurrentCategory();
        if (category == -1) {
            context.getContentResolver().insert(MyIDriveOnlineProvider.uploadCategoryTableUri, values);
            AppLogger.appendLog(context, tag + " currentCategory :: called from onAutoCameraVideosEnable" + category);
            onBackupNowButtonClicked();
        } else {
            // now check the module for videos category
            HashMap<Integer, ArrayList<Integer>> categoryModulesData = getCategoryModules();
            if (categoryModulesData.containsKey(2)) {
                ArrayList<Integer> videoModules = categoryModulesData.get(2);
                if (!videoModules.contains(2) && !videoModules.contains(3) && !videoModules.contains(1) && !videoModules.contains(4)) {
                    if (category == 2) {
                        AppLogger.appendLog(context, tag + " :: called from onAutoCameraVideosEnable");
                        prefsEditor.putBoolean("module_insertion", true);
                        prefsEditor.commit();
                        VideosProcessingHandler videosProcessingHandler = new VideosProcessingHandler(context);
                        try {
                            videosProcessingHandler.processVideos(2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            prefsEditor.putBoolean("module_insertion", false);
                            prefsEditor.commit();
                            videosProcessingHandler.release();
                        }
                    } else {
                        // as current category is some other category so just insert the videos category into category table
                        context.getContentResolver().insert(MyIDriveOnlineProvider.uploadCategoryTableUri, values);
                    }
                }
            } else {
                context.getContentResolver().insert(MyIDriveOnlineProvider.uploadCategoryTableUri, values);
            }
        }
    }

    /**
     * With no current category, flags and starts the first row by CATEGORY then MODULE. With a
     * current category and a network connected, AppUtils.getFieldForCode for that category
     * decides: 3 restarts it with module 3, and any other value hands over to
     * UtilityWorkManager.startUploadFromReceivers. A current category while offline gets nothing
     * beyond the cancelled completed notification.
     */
    public void onBackupNowButtonClicked() {
        if (uploadManager != null)
            uploadManager.cancelCompletedNotification(context);

        int current_category = getCurrentCategory();
        if (current_category == -1) {
            AppLogger.appendLog(context, tag + " onBackupNowButtonClicked called " + " current category = " + current_category);
            Cursor cursor = null;
            int category = -1, module = -1;
            try {
                String orderBy = UploadColumns.CATEGORY + "," + UploadColumns.MODULE;
                cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null, null, orderBy);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        category = cursor.getInt(cursor.getColumnIndex(UploadColumns.CATEGORY));
                        module = cursor.getInt(cursor.getColumnIndex(UploadColumns.MODULE));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // This runs before the network check, so the picked category is flagged in both
            // branches.
            updateCurrentUploadingCategory(category, module);

            // Online with an empty table (category -1) cancels the resume jobs instead of starting
            // anything.
            if (AppUtils.isNetworkConnected(context)) {
                //start upload
                if (category != -1 && module != -1) {
                    startUploadingCategory(category, module);
                } else {
                    AppLogger.appendLog(context, tag + " unRegisterReceivers 1");
                    unregisterReceivers(context);
                }


            } else {
                //start scheduler
                if (module == 2 && category != -1) {
                    // Offline, only a module 2 row still goes through startUploadingCategory.
                    // Every offline case then calls markStatusCompleted with the category, -1
                    // included, and schedules the resume jobs.
                    startUploadingCategory(category, module);
                }

                AppUtils.markStatusCompleted(context, category);
                AppLogger.appendLog(context, tag + " onBackupNowButtonClicked called" + " else block");
                registerNetworkAndBatteryReceivers(context.getApplicationContext());
            }
        } else {
            if (AppUtils.isNetworkConnected(context)) {
                //check what uploading module is, start upload based on that
                AppLogger.appendLog(context, tag + " :: called from onBackupNowButtonClicked else case");
                int uploading_module = AppUtils.getFieldForCode(context, current_category);
                if (uploading_module == 3) {
                    //start backup again on click of backup button
                    AppLogger.appendLog(context, tag + " current uploading Module ==  " + uploading_module + " :: AND uploading category == " + current_category);
                    startUploadingCategory(current_category, uploading_module);
                } else {
                    AppLogger.appendLog(context, tag + " :: called from onBackupNowButtonClicked else case 1");
                    UtilityWorkManager.startUploadFromReceivers(context.getApplicationContext());
                }


            }

        }
    }

    /**
     * Same shape as onBackupNowButtonClicked, with three differences. The completed notification
     * is not cancelled, and offline there is no module 2 start. When a category is current, a
     * getFieldForCode result of 4 restarts it with module 4.
     */
    public void onChargeUploadSettingsCheck() {
        int current_category = getCurrentCategory();
        if (current_category == -1) {
            Cursor cursor = null;
            int category = -1, module = -1;
            try {
                String orderBy = UploadColumns.CATEGORY + "," + UploadColumns.MODULE;
                cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null, null, orderBy);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        category = cursor.getInt(cursor.getColumnIndex(UploadColumns.CATEGORY));
                        module = cursor.getInt(cursor.getColumnIndex(UploadColumns.MODULE));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            updateCurrentUploadingCategory(category, module);

            if (AppUtils.isNetworkConnected(context)) {
                //start upload
                if (category != -1 && module != -1) {
                    startUploadingCategory(category, module);
                } else {
                    unregisterReceivers(context);
                }


            } else {
                //start scheduler
                AppUtils.markStatusCompleted(context, category);
                // Offline, the first row stays flagged current and the resume jobs are scheduled.
                registerNetworkAndBatteryReceivers(context.getApplicationContext());
            }
        } else {
            if (AppUtils.isNetworkConnected(context)) {
                //check what uploading module is, start upload based on that
                AppLogger.appendLog(context, tag + " :: called from onChargeUploadSettingsCheck else case");
                int uploading_module = AppUtils.getFieldForCode(context, current_category);
                if (uploading_module == 4) {
                    startUploadingCategory(current_category, uploading_module);
                } else {
                    AppLogger.appendLog(context, tag + " :: called from onChargeUploadSettingsCheck else case 1");
                    UtilityWorkManager.startUploadFromReceivers(context.getApplicationContext());
                }


            }

        }
    }

    /**
     * Ends the current category: it reads the first IS_CURRENT row, deletes every current row of
     * that category and moves on through processNextCategory. With no current row, or a failed
     * read, the resume jobs are cancelled and nothing is deleted.
     */
    public void removeCurrentAndProcessNext() {
        Cursor cursor = null;
        int category = -1, module = -1;
        try {
            String selection = UploadColumns.IS_CURRENT + " = 1";
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    category = cursor.getInt(cursor.getColumnIndex(UploadColumns.CATEGORY));
                    module = cursor.getInt(cursor.getColumnIndex(UploadColumns.MODULE));
                    if (DashboardActivityNew.activeCategories != null && DashboardActivityNew.activeCategories.contains(category)) {
                        DashboardActivityNew.activeCategories.remove(category);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.appendLog(context, tag + ":removeCurrentAndProcessNext exception " + AppUtils.stackTraceToString(e));
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        if (category == -1 || module == -1) {
            unregisterReceivers(context.getApplicationContext());
        } else {
            AppLogger.appendLog(context, tag + ":removeCurrentAndProcessNext " + "" + " category =  " + category + " module = " + module);
            String where = UploadColumns.IS_CURRENT + " = 1 AND " + UploadColumns.CATEGORY + " = " + category;
            // Deleting before processNextCategory keeps the finished category out of the map it
            // builds; otherwise the inclusive tailSet(category) would pick the same category
            // again.
            context.getContentResolver().delete(MyIDriveOnlineProvider.uploadCategoryTableUri, where, null);
            AppLogger.appendLog(context, tag + ":deleted current uploading category = " + category);
            processNextCategory(category, module);
        }
    }


}
