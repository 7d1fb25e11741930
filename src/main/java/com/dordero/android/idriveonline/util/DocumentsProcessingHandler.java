/*
 * Scans device storage for files other than images, audio and video (files ending in MOV are still
 * kept) and queues each new or changed file as a row in the upload-info table, flushing in batches
 * of 20. processDocuments picks one of two paths. For new accounts, the already-backed-up map
 * comes from SearchFilesAPIClass. For older accounts, the map is rebuilt from the local MD5 table
 * after an MD5TreeAPIClass call. A ContentObserver runs on a private HandlerThread and re-reads
 * the current upload category on each change, keeping a volatile cancel flag that the scan loop
 * polls. After each flush the class either updates the notification or sends a broadcast, and
 * starts the upload service. handleLoadersCleanup must be called once the instance is no longer
 * needed, to unregister the observer and stop its thread.
 */
package com.dordero.android.idriveonline.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;
import androidx.loader.content.Loader;

import com.dordero.android.idriveonline.apicalls.MD5TreeAPIClass;
import com.dordero.android.idriveonline.apicalls.SearchFilesAPIClass;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.upload.IDriveNotificationHelper;
import com.dordero.android.workmanager.UtilityWorkManager;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

class DocumentsProcessingHandler implements Loader.OnLoadCompleteListener<Cursor>
{
    /**
     * Serves as both the HandlerThread name and the prefix of every AppLogger message written
     * here.
     */
    private String TAG = DocumentsProcessingHandler.class.getSimpleName();

    /**
     * Both are read once in the constructor. isDedup comes from the "dedup" preference, which
     * defaults to "no". In the new-account path it decides whether destinations start at "/Other
     * Files" or at "/<deviceName>/Other Files".
     */
    private String isDedup = null, deviceName = null;

    private Context context;

    private boolean isFirstTimeServiceCalling = true;

    private SearchFilesAPIClass searchFilesAPIClass = null;

    private MD5TreeAPIClass md5TreeAPIClass = null;

    private IDriveNotificationHelper iDriveNotificationHelper = null;

    private HandlerThread mHandlerThread = null;

    /**
     * This flag is written from the observer's HandlerThread and from onLoadComplete, and read by
     * whichever thread runs processDocuments. volatile makes each loop iteration see the latest
     * value without locking.
     */
    private volatile boolean isDocumentsCanclled = false;

    // content observer for current uploading category while cancelling
    private MyObserver myObserver = null;

    /**
     * This editor is for "IDrivePrefFile" and writes the "module_insertion" flag. Inside the
     * first-flush blocks a local variable with the same name briefly shadows it. That local goes
     * out of scope before the later module_insertion writes, so those writes still reach this
     * file.
     */
    private SharedPreferences.Editor editor = null;

    SharedPreferences settings = null;

    /**
     * The scan loop refreshes this for every file, and again before the final partial flush. Its
     * value at flush time decides between a notification update and a broadcast.
     */
    private boolean isBatteryLow = false;

    /**
     * The order matters. The preferences and the two API helpers must exist before the observer
     * can fire, because getCurrentlyUploadingCategory writes into both helpers. The thread must be
     * started before getLooper is called, since the looper is only created once the thread runs.
     */
    DocumentsProcessingHandler(Context context)
    {
        this.context = context;

        // Mode 0 is Context.MODE_PRIVATE, so this preference file is readable only by this app.
        settings = context.getSharedPreferences("IDrivePrefFile", 0);
        editor = settings.edit();

        isDedup = settings.getString("dedup", "no");
        deviceName = Utility.getdeviceModel_deviceId(context);

        searchFilesAPIClass = new SearchFilesAPIClass(context);
        md5TreeAPIClass = new MD5TreeAPIClass(context);
        iDriveNotificationHelper = IDriveNotificationHelper.getInstance();

        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();

        // get current uploading category
        myObserver = new MyObserver(new Handler(mHandlerThread.getLooper()));
        // Passing true for notifyForDescendants means changes to any URI beneath the category
        // table URI also trigger the observer, not only the table URI itself.
        context.getContentResolver().registerContentObserver(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, true, myObserver);
    }

    /**
     * Both callbacks run on the HandlerThread's looper, because that Handler is passed to the
     * superclass. The category query therefore never runs on the thread doing the scan.
     */
    private class MyObserver extends ContentObserver
    {

        MyObserver(Handler handler)
        {
            super(handler);
        }

        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            getCurrentlyUploadingCategory();
        }

        /**
         * This two-argument overload is the one newer platforms deliver. It gets the same
         * treatment as the older overload, so each change notification leads to a fresh query of
         * the category table.
         */
        public void onChange(boolean selfChange, Uri uri)
        {
            super.onChange(selfChange, uri);
            getCurrentlyUploadingCategory();
        }
    }

    /**
     * After this call the cancel flag stops tracking the category table. quit also drops any
     * observer callbacks still queued on the thread, so call it only after processing has
     * returned.
     */
    void handleLoadersCleanup()
    {
        if (myObserver != null)
            context.getContentResolver().unregisterContentObserver(myObserver);
        mHandlerThread.quit();
    }

    /**
     * A null or empty cursor from the loader counts as cancellation, and any row at all clears it.
     * Unlike getCurrentlyUploadingCategory, this path changes only the local flag and does not
     * pass it to the two API helpers.
     */
    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor data)
    {
        if (data == null || data.getCount() <= 0)
            isDocumentsCanclled = true;
        else
            isDocumentsCanclled = false;
    }

    // get cancelled status of current uploading category from db
    private void getCurrentlyUploadingCategory()
    {
        Cursor cursor = null;

        String selection;
        int moduleId = -1;
        int fromModule = -1;
        // These defaults make "no current row" read as cancelled. With moduleId left at -1, the
        // first half of the test below is false, so the negation yields true.
        int uploadStatus = 2;

        try
        {
            selection = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = 1";
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, selection, null, null);
            // moveToFirst is checked as well as getCount, so the three reads below always run on a
            // valid row.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
            {
                moduleId = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
                fromModule = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
                uploadStatus = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS));
            }
        }
        catch (Exception e)
        {
            // On failure, any values already read are kept and the rest stay at their defaults. A
            // failure before moduleId is set therefore still ends as cancelled.
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        // category 7 is other files; status 3 means cancelled
        isDocumentsCanclled = !((moduleId != -1 && fromModule != -1) && (moduleId == 7 && uploadStatus != 3));
        // The same flag is handed to both API helpers. How it affects their requests is decided
        // inside those classes.
        searchFilesAPIClass.setCancelled(isDocumentsCanclled);
        md5TreeAPIClass.setCancelled(isDocumentsCanclled);
    }

    /**
     * Dispatches on whether the account was newly created. The possible results are "cancelled",
     * "success", "files uptodate", "no files" and "error in serach call". This method runs the
     * storage scan and a blocking network call on the calling thread.
     */
    @SuppressWarnings("synthetic-access")
    String processDocuments()
    {
        if (Utility.isAccountCreatedNewely(context))
            return processDocuments_newUsers();
        else
            return processDocuments_oldUsers();
    }

    // for newly created users
    private String processDocuments_newUsers()
    {
        String status = "";
        String moduleSDPath = null;

        HashMapEntitiy oHashMapEntitiy;

        // The dedup check is case-insensitive, so "YES" also selects the shared "/Other Files"
        // root.
        if (isDedup.equalsIgnoreCase("yes"))
            moduleSDPath = "/Other Files";
        else
            moduleSDPath = "/" + deviceName + "/Other Files";

        // The category-7 status is set to 1 only when no row already has name 7, from-module 0 and
        // status 2. This keeps an upload already marked as status 2 from being reset.
        if (!checkUploadStatusForSelective(7))
            updateStausForChecking(7);

        ArrayList<String> DocumentsList;
        try
        {
            // The whole storage tree is walked before any network call. A null or empty list goes
            // straight to "no files".
            DocumentsList = getDocumentsList();
            if (DocumentsList != null && DocumentsList.size() > 0)
            {
                // The API call runs on its own thread, but join makes this method wait until it
                // finishes. If the wait is interrupted, the InterruptedException falls into the
                // outer catch, which restores the interrupt flag.
                Thread searchFileApiCallThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        searchFilesAPIClass.callSearchFilesAPI(7);
                    }
                });
                searchFileApiCallThread.start();
                searchFileApiCallThread.join();

                String searchResult = "";
                if (!searchFilesAPIClass.getSearchResult().equalsIgnoreCase("SUCCESS"))
                    searchResult = "error in serach call";
                else
                    searchResult = "success";

                // Cancellation is checked after the network call and before any database write. A
                // cancel here returns at once and leaves module_insertion unchanged.
                if (isDocumentsCanclled)
                    return "cancelled";


                if (searchResult.equals("success"))
                {
                    status = searchResult;
                    oHashMapEntitiy = searchFilesAPIClass.getoHashMapEntitiy();

                    // updateProtect counts every file queued across all batches and decides the
                    // "files uptodate" result. insertProtect is the fill level of the current
                    // 20-slot array. firstTime stays true until the first batch is flushed or a
                    // cancel is recorded.
                    boolean bAlreadyExists = false;
                    int updateProtect = 0, insertProtect = 0;
                    ContentValues[] initialValues;
                    int batchCount = 20;
                    initialValues = new ContentValues[batchCount];

                    boolean firstTime = true;


                    for (int i = 0; i < DocumentsList.size(); i++)
                    {
                        try
                        {

                            isBatteryLow = Utility.isBatteryLow(context);

                            // A stop caused by cancel or logout writes module_insertion and the
                            // "cancelled" status only while firstTime is still true. If a batch
                            // was already flushed, the status stays "success" and the loop simply
                            // exits.
                            if (isDocumentsCanclled || Utility.getLogout())
                            {
                                if (firstTime)
                                {
                                    editor.putBoolean("module_insertion", false);
                                    editor.commit();
                                    status = "cancelled";
                                    firstTime = false;
                                }
                                break;
                            }

                            String strSystemSelectedfileName, strSystemSelectedFilePath;
                            strSystemSelectedFilePath = DocumentsList.get(i);

                            // Example: "/storage/emulated/0/Docs/a.pdf" gives the name "a.pdf" and
                            // the parent "/storage/emulated/0/Docs". The parent is then passed
                            // through UtilityBackupAll.getTrimedPath and appended to the module
                            // root to form the destination.
                            int lastIndexOfSlash = strSystemSelectedFilePath.lastIndexOf("/");
                            strSystemSelectedfileName = strSystemSelectedFilePath.substring(lastIndexOfSlash + 1);
                            int lastIndex = strSystemSelectedFilePath.lastIndexOf("/");
                            String absoluteFilePath = strSystemSelectedFilePath.substring(0, lastIndex);
                            String strFileSize = Utility.getFileSize(strSystemSelectedFilePath);
                            String MoudultrimedPath = moduleSDPath + UtilityBackupAll.getTrimedPath(context, absoluteFilePath);
                            String strFileTimeStamp = Utility.getFileLMD(strSystemSelectedFilePath);
                            // This key is not a content digest. It is the String.hashCode of the
                            // last-modified value, the size and the name joined together, and it
                            // can be negative. Renaming a file, resizing it or touching its
                            // timestamp changes the key, so the file is queued again.
                            String strTmpMd5 = String.valueOf((strFileTimeStamp + strFileSize + strSystemSelectedfileName).hashCode());

                            String lowerCaseTrimedPath = MoudultrimedPath.toLowerCase();
                            String lowerCaseFileName = strSystemSelectedfileName.toLowerCase();

                            // A file counts as already backed up only if its lowercased
                            // destination path exists in the map and the stored checksum equals
                            // the key, ignoring case. Paths that differ only in letter case share
                            // one map entry.
                            bAlreadyExists = oHashMapEntitiy.conatainsPath(lowerCaseTrimedPath + "/" + lowerCaseFileName) &&
                                    oHashMapEntitiy.getmd5PathChecksum(lowerCaseTrimedPath + "/" + lowerCaseFileName).equalsIgnoreCase(strTmpMd5);

                            if (!bAlreadyExists)
                            {
                                // Only the name, paths, size, timestamp and key vary between rows.
                                // Every other column gets the same fixed value, and uploadfilemime
                                // is 7 for every row.
                                ContentValues values = new ContentValues();
                                values.put("uploadfilename", strSystemSelectedfileName);
                                values.put("uploadfilepath", strSystemSelectedFilePath);
                                values.put("uploaddestpath", MoudultrimedPath);
                                values.put("uploadfileornt", "0");
                                values.put("uploadfilesize", strFileSize);
                                values.put("uploadstatus", "0");
                                values.put("uploaddatetime", strFileTimeStamp);
                                values.put("isbackupall", "1");
                                values.put("uploadfilemime", String.valueOf(7));
                                values.put("uploadfilemd5", strTmpMd5);
                                values.put("uploadusername", "");
                                values.put("uploadautoupload", "0");
                                values.put("uploadlocation", "x");
                                values.put("isphoto", "0");
                                values.put("retrycount", "0");

                                initialValues[insertProtect] = values;
                                insertProtect++;
                                updateProtect++;

                            }


                        }
                        catch (Exception e)
                        {
                            // A failure while handling one file skips only that file. The batch
                            // check below sits outside this try, so it still runs.
                            e.printStackTrace();
                        }

                        // Flushing happens exactly when the array is full. Example: with 45 new
                        // files, two batches of 20 are inserted here and the remaining 5 wait for
                        // the final flush.
                        if (insertProtect == batchCount)
                        {
                            try
                            {
                                // When a cancel is found at flush time, continue skips the insert
                                // for this batch. The next iteration's check at the loop top then
                                // ends the loop.
                                if (isDocumentsCanclled)
                                {
                                    if (firstTime)
                                    {
                                        editor.putBoolean("module_insertion", false);
                                        editor.commit();
                                        status = "cancelled";
                                        firstTime = false;
                                    }
                                    continue;
                                }

                                // Only on the first flush, rows of type 7 whose uploadstatus is
                                // "3" are reset to "0", so they are sent again along with the new
                                // rows. sqlEscapeString quotes both values as '7' and '3'.
                                if (firstTime)
                                {
                                    ContentValues values = new ContentValues();
                                    values.put("uploadstatus", "0");
                                    String selection = "uploadfilemime=" +
                                            DatabaseUtils.sqlEscapeString(String.valueOf(7)) + " AND " +
                                            "uploadstatus=" + DatabaseUtils.sqlEscapeString("3");
                                    context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, values,
                                            selection, null);

                                    // clear number of files left message for device other fies
                                    SharedPreferences pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putString("otherfilescountnotprotected", null);
                                    editor.commit();
                                }

                                // At this point all 20 slots are filled, because this branch is
                                // reached only when insertProtect equals batchCount.
                                context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, initialValues);

                                // A notification update happens only when Wi-Fi is active or the
                                // user allows mobile data, quotaCheck is false, and the battery is
                                // not low. Every other case sends a broadcast instead. Example: on
                                // mobile data with an UploadMethod that does not contain "data", a
                                // broadcast is sent.
                                boolean bNW = isCurrentlyUsingWifi(context);
                                if ((bNW || shouldUploadInDataPlan(context)) && !Utility.quotaCheck(context))
                                {
                                    if (!isBatteryLow)
                                        iDriveNotificationHelper.totalRequestUpdate(context, 7);
                                    else
                                        sendBroadcastToBackupAll(context);
                                }
                                else
                                    sendBroadcastToBackupAll(context);

                                // A new array is allocated because the previous one was passed to
                                // bulkInsert. Reusing it would leave old rows in slots the next
                                // batch has not refilled yet.
                                initialValues = new ContentValues[batchCount];
                                insertProtect = 0;

                                // start upload service
                                if (!Utility.isStausUploading(context, 7))
                                    UtilityWorkManager.startUploadService(context.getApplicationContext());

                                // After the first successful flush, module_insertion is set to
                                // false and the category is marked with status 2. Clearing
                                // firstTime stops later flushes from repeating the requeue and
                                // this bookkeeping.
                                if (firstTime)
                                {
                                    editor.putBoolean("module_insertion", false);
                                    editor.commit();
                                    firstTime = false;
                                    updateStausForUploading(7);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    // This handles the leftover rows below 20. The array still has all 20 slots,
                    // and only the first insertProtect of them were filled this round.
                    if (insertProtect > 0)
                    {

                        // Here logout is checked with isLogin, unlike the loop, which uses
                        // getLogout. Both conditions must hold for the leftover rows to be
                        // inserted.
                        if (!isDocumentsCanclled && Utility.isLogin(context))
                        {
                            if (firstTime)
                            {
                                ContentValues values = new ContentValues();
                                values.put("uploadstatus", "0");
                                String selection = "uploadfilemime=" +
                                        DatabaseUtils.sqlEscapeString(String.valueOf(7)) + " AND " +
                                        "uploadstatus=" + DatabaseUtils.sqlEscapeString("3");
                                context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, values,
                                        selection, null);

                                // clear number of files left message for device other fies
                                SharedPreferences pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("otherfilescountnotprotected", null);
                                editor.commit();
                            }

                            context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, initialValues);

                            // The battery is read again because the last per-file reading may be
                            // from long before this final flush.
                            isBatteryLow = Utility.isBatteryLow(context);

                            boolean bNW = isCurrentlyUsingWifi(context);
                            if ((bNW || shouldUploadInDataPlan(context)) && !Utility.quotaCheck(context))
                            {
                                if (!isBatteryLow)
                                    iDriveNotificationHelper.totalRequestUpdate(context, 7);
                                else
                                    sendBroadcastToBackupAll(context);
                            }
                            else
                                sendBroadcastToBackupAll(context);

                            // start upload service
                            if (!Utility.isStausUploading(context, 7))
                                UtilityWorkManager.startUploadService(context.getApplicationContext());

                            // firstTime is still true here only when no full batch was flushed.
                            // Example: 5 new files in total, so the requeue, the preference writes
                            // and status 2 all happen in this block.
                            if (firstTime)
                            {
                                editor.putBoolean("module_insertion", false);
                                editor.commit();
                                updateStausForUploading(7);
                            }
                        }
                        else
                        {

                            if (firstTime)
                            {
                                editor.putBoolean("module_insertion", false);
                                editor.commit();
                                status = "cancelled";
                            }

                        }
                    }

                    // This check comes last, so "files uptodate" replaces any earlier status,
                    // "cancelled" included, whenever no file was queued.
                    if (updateProtect == 0)
                        status = "files uptodate";
                }
                else
                    status = searchResult;
            }
            else
                status = "no files";

        }
        catch (Exception e)
        {
            // Only InterruptedException restores the thread's interrupt flag. Every failure,
            // whatever its cause, is logged and reported as a search error.
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            AppLogger.log(context, TAG + "processDocuments_newUsers exception = " + Utility.getStackTrace(e));
            status = "error in serach call";
        }

        return status;
    }


    // for older users
    private String processDocuments_oldUsers()
    {
        String status = "";
        String moduleSDPath = null;

        HashMapEntitiy oHashMapEntitiy;

        moduleSDPath = "/" + deviceName + "/Other Files";

        if (!checkUploadStatusForSelective(7))
            updateStausForChecking(7);

        ArrayList<String> DocumentsList;
        try
        {
            DocumentsList = getDocumentsList();
            if (DocumentsList != null && DocumentsList.size() > 0)
            {
                Thread searchFileApiCallThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // After this call returns, only getApiResult is read from the helper. The
                        // map below comes from whatever the local MD5 table holds at that point.
                        md5TreeAPIClass.callMD5TreeAPI(7);
                    }
                });
                searchFileApiCallThread.start();
                searchFileApiCallThread.join();

                String searchResult = "";
                if (!md5TreeAPIClass.getApiResult().equalsIgnoreCase("SUCCESS"))
                    searchResult = "error in serach call";
                else
                    searchResult = "success";

                if (isDocumentsCanclled)
                    return "cancelled";


                if (searchResult.equals("success"))
                {
                    status = searchResult;
                    // The map is created fresh for each run, so nothing carries over from an
                    // earlier call.
                    oHashMapEntitiy = new HashMapEntitiy();

                    Cursor c_md5tablevalues = null;
                    try
                    {
                        c_md5tablevalues = Utility.get_filepath_checksumMD5table(context);
                        if ((c_md5tablevalues != null) && (c_md5tablevalues.getCount() > 0))
                        {
                            String path;
                            String checksum, commonpath;

                            oHashMapEntitiy.clearmd5CheckBackupALL();
                            oHashMapEntitiy.clearMd5ChecklistForCommonPath();

                            // moveToFirst is required before the do-while, because the body reads
                            // the current row before the first moveToNext.
                            c_md5tablevalues.moveToFirst();
                            ArrayList<String> md5Checklist = null;
                            do
                            {
                                // Paths and common paths are lowercased to match the lowercased
                                // lookup keys used in the loop. Checksums keep their case, because
                                // the comparison ignores case.
                                path = c_md5tablevalues.getString(
                                        c_md5tablevalues
                                                .getColumnIndex("md5filepath")).toLowerCase();
                                commonpath = c_md5tablevalues.getString(
                                        c_md5tablevalues
                                                .getColumnIndex("md5filecommonpath")).toLowerCase();
                                checksum = c_md5tablevalues.getString(
                                        c_md5tablevalues
                                                .getColumnIndex("md5filechecksum"));

                                // The checksum comes first and the path second here. Lookups later
                                // go through conatainsPath and getmd5PathChecksum using the
                                // lowercased path.
                                oHashMapEntitiy.addtomd5CheckBackupALL(checksum, path);
                                // Each common path maps to a list of every checksum seen under it.
                                // An existing list is fetched, extended and stored again, and
                                // duplicate checksums are kept.
                                if (oHashMapEntitiy.conatainsCommonpath(commonpath))
                                {
                                    md5Checklist = oHashMapEntitiy.getMd5ChecklistForCommonPath(commonpath);
                                    md5Checklist.add(checksum);
                                    oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath, md5Checklist);
                                }
                                else
                                {
                                    md5Checklist = new ArrayList<String>();
                                    md5Checklist.add(checksum);
                                    oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath, md5Checklist);
                                }

                            }
                            while (c_md5tablevalues.moveToNext());
                        }
                    }
                    catch (Exception e)
                    {
                        // If reading fails partway, the map holds only the rows read so far. Files
                        // missing from it are queued as new.
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (c_md5tablevalues != null)
                            c_md5tablevalues.close();
                    }


                    boolean bAlreadyExists = false;
                    int updateProtect = 0, insertProtect = 0;
                    ContentValues[] initialValues;
                    int batchCount = 20;
                    initialValues = new ContentValues[batchCount];

                    String absoluteFilePath,MoudultrimedPath ,strSystemSelectedfileName, strSystemSelectedFilePath;
                    boolean firstTime = true;

                    // The loop below matches the new-account loop step for step, including the
                    // break on cancel or logout and the flush every 20 rows.
                    for (int i = 0; i < DocumentsList.size(); i++)
                    {
                        try
                        {

                            isBatteryLow = Utility.isBatteryLow(context);

                            if (isDocumentsCanclled || Utility.getLogout())
                            {
                                if (firstTime)
                                {
                                    editor.putBoolean("module_insertion", false);
                                    editor.commit();
                                    status = "cancelled";
                                    firstTime = false;
                                }
                                break;
                            }


                            strSystemSelectedFilePath = DocumentsList.get(i);

                            int lastIndexOfSlash = strSystemSelectedFilePath.lastIndexOf("/");
                            strSystemSelectedfileName = strSystemSelectedFilePath.substring(lastIndexOfSlash + 1);
                            int lastIndex = strSystemSelectedFilePath.lastIndexOf("/");
                            absoluteFilePath = strSystemSelectedFilePath.substring(0, lastIndex);
                            String strFileSize = Utility.getFileSize(strSystemSelectedFilePath);
                            String strFileUploadStatus = "0";
                            MoudultrimedPath = moduleSDPath + UtilityBackupAll.getTrimedPath(context, absoluteFilePath);
                            String strFileTimeStamp = Utility.getFileLMD(strSystemSelectedFilePath);
                            String strTmpMd5 = String.valueOf((strFileTimeStamp + strFileSize + strSystemSelectedfileName).hashCode());

                            String lowerCaseTrimedPath = MoudultrimedPath.toLowerCase();
                            String lowerCaseFileName = strSystemSelectedfileName.toLowerCase();
                            bAlreadyExists = oHashMapEntitiy.conatainsPath(lowerCaseTrimedPath + "/" + lowerCaseFileName) &&
                                    oHashMapEntitiy.getmd5PathChecksum(lowerCaseTrimedPath + "/" + lowerCaseFileName).equalsIgnoreCase(strTmpMd5);

                            if (!bAlreadyExists)
                            {
                                ContentValues values = new ContentValues();
                                values.put("uploadfilename", strSystemSelectedfileName);
                                values.put("uploadfilepath", strSystemSelectedFilePath);
                                values.put("uploaddestpath", MoudultrimedPath);
                                values.put("uploadfileornt", "0");
                                values.put("uploadfilesize", strFileSize);
                                values.put("uploadstatus", strFileUploadStatus);
                                values.put("uploaddatetime", strFileTimeStamp);
                                values.put("isbackupall", "1");
                                values.put("uploadfilemime", String.valueOf(7));
                                values.put("uploadfilemd5", strTmpMd5);
                                values.put("uploadusername", "");
                                values.put("uploadautoupload", "0");
                                values.put("uploadlocation", "x");
                                values.put("isphoto", "0");
                                values.put("retrycount", "0");
                                initialValues[insertProtect] = values;
                                insertProtect++;
                                updateProtect++;
                            }

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        if (insertProtect == batchCount)
                        {
                            try
                            {

                                if (isDocumentsCanclled)
                                {
                                    if (firstTime)
                                    {
                                        editor.putBoolean("module_insertion", false);
                                        editor.commit();
                                        status = "cancelled";
                                        firstTime = false;
                                    }
                                    continue;
                                }

                                // Like the other path, this requeues type-7 rows with status "3"
                                // on the first flush. It does not touch the per-user
                                // "otherfilescountnotprotected" preference.
                                if (firstTime)
                                {
                                    ContentValues values = new ContentValues();
                                    values.put("uploadstatus", "0");
                                    String selection = "uploadfilemime=" +
                                            DatabaseUtils.sqlEscapeString(String.valueOf(7)) + " AND " +
                                            "uploadstatus=" + DatabaseUtils.sqlEscapeString("3");
                                    context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, values,
                                            selection, null);
                                }

                                context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, initialValues);

                                boolean bNW = isCurrentlyUsingWifi(context);
                                if ((bNW || shouldUploadInDataPlan(context)) && !Utility.quotaCheck(context))
                                {
                                    if (!isBatteryLow)
                                        iDriveNotificationHelper.totalRequestUpdate(context, 7);
                                    else
                                        sendBroadcastToBackupAll(context);
                                }
                                else
                                    sendBroadcastToBackupAll(context);

                                initialValues = new ContentValues[batchCount];
                                insertProtect = 0;

                                // start upload service
                                if (!Utility.isStausUploading(context, 7))
                                    UtilityWorkManager.startUploadService(context.getApplicationContext());

                                if (firstTime)
                                {
                                    editor.putBoolean("module_insertion", false);
                                    editor.commit();
                                    firstTime = false;
                                    updateStausForUploading(7);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (insertProtect > 0)
                    {

                        if (!isDocumentsCanclled && Utility.isLogin(context))
                        {

                            if (firstTime)
                            {
                                ContentValues values = new ContentValues();
                                values.put("uploadstatus", "0");
                                String selection = "uploadfilemime=" +
                                        DatabaseUtils.sqlEscapeString(String.valueOf(7)) + " AND " +
                                        "uploadstatus=" + DatabaseUtils.sqlEscapeString("3");
                                context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, values,
                                        selection, null);
                            }

                            context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, initialValues);

                            isBatteryLow = Utility.isBatteryLow(context);

                            boolean bNW = isCurrentlyUsingWifi(context);
                            if ((bNW || shouldUploadInDataPlan(context)) && !Utility.quotaCheck(context))
                            {
                                if (!isBatteryLow)
                                    iDriveNotificationHelper.totalRequestUpdate(context, 7);
                                else
                                    sendBroadcastToBackupAll(context);
                            }
                            else
                                sendBroadcastToBackupAll(context);

                            // In this path, the category is marked with status 2 before the
                            // upload-service check. The new-account path does these two steps in
                            // the reverse order.
                            if (firstTime)
                            {
                                editor.putBoolean("module_insertion", false);
                                editor.commit();
                                updateStausForUploading(7);
                            }

                            // start upload service
                            if (!Utility.isStausUploading(context, 7))
                                UtilityWorkManager.startUploadService(context.getApplicationContext());
                        }
                        else
                        {
                            if (firstTime)
                            {
                                editor.putBoolean("module_insertion", false);
                                editor.commit();
                                status = "cancelled";
                            }
                        }
                    }

                    if (updateProtect == 0)
                        status = "files uptodate";
                }
                else
                    status = searchResult;
            }
            else
                status = "no files";

        }
        catch (Exception e)
        {
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            AppLogger.log(context, TAG + "processDocuments_oldUsers exception = " + Utility.getStackTrace(e));
            status = "error in serach call";
        }

        return status;
    }


    /**
     * Collects the primary external storage, only when its state is exactly MEDIA_MOUNTED, plus at
     * most one secondary volume root. The primary tree is walked first, so its files come first in
     * the list.
     */
    @SuppressLint("SdCardPath")
    private ArrayList<String> getDocumentsList()
    {

        File externalDir = null;
        File rootList1 = null;

        boolean isSdPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (isSdPresent)
            externalDir = Environment.getExternalStorageDirectory();

        // on kitkat or above sdk
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Passing false asks for secondary volumes only. The primary root can still come back
            // when it is the only volume and is not emulated. Only the first entry returned is
            // used.
            List<String> s = getSdCardPaths(false);
            if (s != null && s.size() > 0)
            {
                String externalSdCard = s.get(0);
                if (externalSdCard != null)
                {
                    // keep only the part before the first colon
                    if (externalSdCard.contains(":"))
                    {
                        int colIndex = externalSdCard.indexOf(":");
                        externalSdCard = externalSdCard.substring(0, colIndex);
                    }

                    rootList1 = new File(externalSdCard);

                }
            }
        }
        else
        {
            // old devices before kitkat
            Environment2.updateDevices();

            String externalSD = "";
            String externalSDPath = "";

            try
            {
                externalSD = Environment2.getSecondaryExternalStorageDirectory().getName();
                externalSDPath = Environment2.getSecondaryExternalStorageDirectory().getPath();
            }
            catch (NoSecondaryStorageException e)
            {
                e.printStackTrace();
                externalSD = "";
                externalSDPath = "";
            }

            try
            {
                // An empty name means no secondary storage was found. The card is scanned only
                // when it is also reported as available and its state is "mounted", ignoring case.
                if (!externalSD.equals(""))
                {
                    if (Environment2.isSecondaryExternalStorageAvailable())
                    {
                        if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase("mounted"))
                            rootList1 = new File(externalSDPath);
                    }
                }
            }
            catch (NoSecondaryStorageException e)
            {
                e.printStackTrace();
            }
        }

        ArrayList<String> documentsList = new ArrayList<String>();

        if (externalDir != null)
            browseDirectory(externalDir, documentsList);

        if (rootList1 != null)
            browseDirectory(rootList1, documentsList);

        return documentsList;

    }


    /**
     * ContextCompat.getExternalCacheDirs returns one app cache folder per storage volume, with the
     * primary at index 0. An entry can be null when its volume is unavailable. Each mounted folder
     * is walked up to its volume root.
     */
    @SuppressLint("NewApi")
    private List<String> getSdCardPaths(boolean includePrimaryExternalStorage)
    {
        final File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);
        if (externalCacheDirs == null || externalCacheDirs.length == 0)
            return null;

        // only the primary storage is present
        if (externalCacheDirs.length == 1)
        {
            if (externalCacheDirs[0] == null)
                return null;

            String storageState = EnvironmentCompat.getStorageState(externalCacheDirs[0]);

            if (!Environment.MEDIA_MOUNTED.equals(storageState))
                return null;

            //handle SD Card
            if (!includePrimaryExternalStorage && Environment.isExternalStorageEmulated())
                return null;
        }

        List<String> result = new ArrayList<String>();

        if (includePrimaryExternalStorage || externalCacheDirs.length == 1)
            result.add(getRootOfInnerSdCardFolder(externalCacheDirs[0]));

        // Index 0 is skipped here, because it was already handled above. A null entry leaves
        // storageState null, so it fails the mounted check and is left out.
        for (int i = 1; i < externalCacheDirs.length; ++i)
        {
            String storageState = null;
            if (externalCacheDirs[i] != null)
                storageState = EnvironmentCompat.getStorageState(externalCacheDirs[i]);

            if (Environment.MEDIA_MOUNTED.equals(storageState))
                result.add(getRootOfInnerSdCardFolder(externalCacheDirs[i]));
        }
        // An empty result becomes null, which the caller treats the same as no secondary storage.
        if (result.isEmpty())
        {
            return null;
        }
        return result;
    }

    /**
     * Walks up from the cache folder while each parent reports the same total space, meaning it is
     * on the same filesystem. The last folder before the size changes is returned. Example:
     * ".../XXXX/Android/data/pkg/cache" climbs to "/storage/XXXX", because "/storage" reports a
     * different total.
     */
    private String getRootOfInnerSdCardFolder(File file)
    {
        if (file == null)
            return null;

        final long totalSpace = file.getTotalSpace();

        while (true)
        {
            final File parentFile = file.getParentFile();
            if (parentFile == null || parentFile.getTotalSpace() != totalSpace)
                return file.getAbsolutePath();
            file = parentFile;
        }
    }


    /**
     * A recursive depth-first walk that adds the files of each folder before going into its
     * subfolders. Results are appended to the caller's list. Any path containing "/Android/data"
     * is left out, along with everything under it.
     */
    private void browseDirectory(File fileObj, ArrayList<String> list)
    {
        try
        {
            FilenameFilter directoryFilter = new FilenameFilter()
            {
                public boolean accept(File dir, String filename)
                {
                    File f = new File(dir, filename);
                    if (!f.getPath().contains("/Android/data"))
                    {
                        return f.isDirectory();
                    }
                    else
                        return false;
                }
            };

            FilenameFilter fileFilter = new FilenameFilter()
            {
                public boolean accept(File dir, String filename)
                {
                    File f = new File(dir, filename);
                    String mimeType = Utility.getMimeTypeFromExtension(filename);

                    // The extension is everything after the last dot. A name without a dot gives
                    // index 0 and so the whole name, for example "notes" becomes "notes" and
                    // "clip.MOV" becomes "MOV".
                    int mimeIndex = filename.lastIndexOf(".") + 1;
                    String strfileExt = filename.substring(mimeIndex);

                    boolean bMimeFilter = false;

                    // Files ending in MOV are kept even though they are video. Any other image,
                    // video or audio MIME type is excluded, and every other type is included.
                    if (strfileExt.equalsIgnoreCase("MOV"))
                        bMimeFilter = true;
                    else if (mimeType.contains("image") || mimeType.contains("video") || mimeType.contains("audio"))
                        bMimeFilter = false;
                    else
                        bMimeFilter = true;

                    // Files that are missing, unreadable or empty are dropped whatever their type.
                    if (!f.exists() || !f.canRead() || f.length() <= 0)
                        bMimeFilter = false;

                    return f.isFile() && bMimeFilter;
                }
            };


            // File.list returns null when the path is not a folder or cannot be read, which is why
            // null is checked before the loop.
            String[] filenames = fileObj.list(fileFilter);
            if (filenames != null && filenames.length > 0)
            {
                for (String name : filenames)
                {
                    list.add(fileObj.getPath() + File.separator + name);
                }
            }

            String[] directoryNames = fileObj.list(directoryFilter);
            if (directoryNames != null && directoryNames.length > 0)
            {
                for (String directoryName : directoryNames)
                {
                    File fdir = new File(fileObj, directoryName);
                    browseDirectory(fdir, list);
                }
            }
        }
        catch (Exception ex)
        {
            // An error stops the walk of this folder only. Paths already added to the list are
            // kept, and the caller continues with the next storage root.
            AppLogger.log(context, TAG + "browseDirectory exception = " + Utility.getStackTrace(ex));
        }
    }

    /**
     * Sets the upload status to 1 only on the current row for this category. If that category is
     * not the current one, nothing changes.
     */
    private void updateStausForChecking(int moduletype)
    {
        String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ?" + " AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] selectionArgs = {String.valueOf(moduletype), String.valueOf(1)};
        ContentValues values = new ContentValues();
        values.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 1);
        context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, values, selection, selectionArgs);
    }

    /**
     * Sets the upload status to 2 on the same current row that updateStausForChecking targets.
     */
    private void updateStausForUploading(int moduletype)
    {
        String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ?" + " AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] selectionArgs = {String.valueOf(moduletype), String.valueOf(1)};
        ContentValues values = new ContentValues();
        values.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 2);
        context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, values, selection, selectionArgs);
    }

    // check if uploading status exists in table
    private boolean checkUploadStatusForSelective(int moduletype)
    {
        boolean isUploadingStatusExists = false;
        Cursor cursor = null;
        try
        {
            String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ?" + " AND " + Constants.UPLOAD_CATEGORY_COL_FROM_MODULE + " = ?" +
                                " AND " + Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " = ?";
            String[] selectionArgs = {String.valueOf(moduletype), String.valueOf(0), String.valueOf(2)};


            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null,
                    selection, selectionArgs, null);
            if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst())
                isUploadingStatusExists = true;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return isUploadingStatusExists;
    }

    /**
     * Returns false when there is no active network. A null type cannot equal TYPE_WIFI.
     */
    private boolean isCurrentlyUsingWifi(Context context)
    {
        Integer networkType = getNetworkType(context);
        return networkType != null ? networkType.equals(ConnectivityManager.TYPE_WIFI) : false;
    }

    private Integer getNetworkType(final Context context)
    {
        ConnectivityManager watchDog = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when the device has no active connection. That null is
        // passed on as the network type.
        NetworkInfo netInfo = watchDog.getActiveNetworkInfo();
        if (netInfo != null)
            return netInfo.getType();
        else
            return null;
    }

    private boolean shouldUploadInDataPlan(Context context)
    {
        boolean shouldUploadInDataPlan = false;

        SharedPreferences preferences = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
        // This comes from the per-user preference file. Any value containing "data" allows mobile
        // uploads, and the empty default does not.
        String string = preferences.getString("UploadMethod", "");

        if (string.contains("data"))
            shouldUploadInDataPlan = true;

        return shouldUploadInDataPlan;
    }

    /**
     * Used in every flush case that does not update the notification: no allowed network, quota
     * reached, or low battery.
     */
    private void sendBroadcastToBackupAll(Context context)
    {
        Utility.sendbroadcastForUpdate(context);
    }
}
