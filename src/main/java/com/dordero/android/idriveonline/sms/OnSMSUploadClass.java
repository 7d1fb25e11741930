/*
 * Backs up the device's text messages: conversations and messages are read from the SMS content
 * provider, written to sms.xml with an XmlSerializer, hashed with MD5, zipped, checked against the
 * server by hash, and uploaded as a multipart request when the server does not already hold that
 * hash. startSmsHandling drives these stages in order, and each stage polls the static
 * isSmsCancelled flag so it can stop early. A ContentObserver on the upload-category table
 * recomputes that flag on a private HandlerThread whenever the table changes. handleResult closes
 * a run: it deletes the working directory, releases the observer and thread, updates notifications
 * and the stored status, reports a summary and asks UploadCategoriesHandler for the next category.
 * Upload progress comes back through the RetrofitUtility callback and goes to the progress
 * notification and an optional listener.
 */
package com.dordero.android.idriveonline.sms;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.work.WorkManager;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.apicalls.SearchFilesForCCCSAPIClass;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.interfaces.UpdateProgressInterface;
import com.dordero.android.idriveonline.phone.Compress;
import com.dordero.android.idriveonline.services.CreateBucketDedupClass;
import com.dordero.android.idriveonline.upload.IDriveNotificationHelper;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.CategoryStatusClass;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.IDriveApplication;
import android.util.Xml;
import com.dordero.android.idriveonline.util.UploadCategoriesHandler;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.retrofit.RetrofitUtility;
import com.dordero.android.workmanager.UtilityWorkManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlSerializer;

import permissions.dispatcher.PermissionUtils;

/**
 * Implements the Retrofit upload callback so that RetrofitUtility can report bytes sent for this
 * instance. The constructor registers an observer and starts a thread, so each run has to end
 * through handleResult or through the explicit unregister-and-quit paths in startSmsHandling to
 * release them.
 */
public class OnSMSUploadClass implements RetrofitUtility.FileUploadCallBackInterface {
    private Context mContext;
    private SharedPreferences settings;
    private String TAG = OnSMSUploadClass.class.getSimpleName();

    private CategoryStatusClass categoryStatusClass;
    /**
     * The notification helper used for progress, finished and cleared notifications of category 4.
     */
    private IDriveNotificationHelper mIDriveNotificationHelper = null;
    private UpdateProgressInterface updateProgressInterface = null;
    /**
     * Last percentage computed by publishProgress; it stays 0 until the first progress callback
     * arrives.
     */
    private int progress = 0;
    /**
     * Shared by every instance. The observer's static callback, the start of startSmsHandling and
     * the dedup retry write it.
     * It is true when the upload-category table has no current, unfinished row for category 4, and
     * every stage polls it through checkStatus() so it can stop early.
     */
    private static volatile boolean isSmsCancelled;
    /**
     * Remote folder for sms.xml, built lazily by the first of isFileExist, startSmsUpload or
     * handleResult to need it: "/SMS/" when the "dedup" preference is "yes", otherwise the device
     * model/id folder followed by "/SMS/". Once set it is reused for the rest of this instance's
     * life.
     */
    private String strXmlUploadPath = null;
    /**
     * Only READ_SMS is checked before the provider is queried.
     */
    private String[] smsPermissions = {Manifest.permission.READ_SMS};
    /**
     * Bound to the main looper so that Toasts are shown from the UI thread while the backup itself
     * runs on a worker thread.
     */
    private Handler mHandler;
    /**
     * Supplies the looper on which the observer's onChange runs; every exit path that ends a run
     * quits it.
     */
    private HandlerThread mHandlerThread = null;
    private long contentLength;
    private MyObserver myObserver = null;
    /**
     * The "abc" start value is replaced in the constructor; the value names the zip file, e.g. an
     * id of "xyz" gives sms/xyz.zip.
     */
    private String deviceId = "abc";
    /**
     * Filled from the same getInstance() call as mIDriveNotificationHelper and used to cancel the
     * special network notification.
     */
    private IDriveNotificationHelper mNotificationHelper_networkchange = null;
    private String PAUSE_REASON_ENABLE_CELLULAR = "";
    /**
     * Written by networkCheck; it changes only while category 4 is the current upload, otherwise
     * it keeps the false set in the constructor.
     */
    private boolean pauseUpload = false;

    /**
     * Performs the server search by folder and hash; isFileExist reads its answer through
     * getSearchResult after the search thread has finished.
     */
    private SearchFilesForCCCSAPIClass searchFilesAPIClass = null;


    /**
     * Sets up preferences, helpers, the handler thread and the observer; it does not compute the
     * cancel flag, which startSmsHandling does first.
     */
    public OnSMSUploadClass(Context ctx) {
        mContext = ctx;
        settings = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        mIDriveNotificationHelper = IDriveNotificationHelper.getInstance();
        deviceId = Utility.getDeviceID(mContext);
        mNotificationHelper_networkchange = IDriveNotificationHelper.getInstance();
        categoryStatusClass = CategoryStatusClass.getInstance();
        PAUSE_REASON_ENABLE_CELLULAR = ctx.getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data);
        mHandler = new Handler(Looper.getMainLooper());
        mHandlerThread = new HandlerThread(TAG);
        // The thread has to be started before getLooper is called below, because the observer's
        // handler is bound to that looper.
        mHandlerThread.start();
        pauseUpload = false;
        searchFilesAPIClass = new SearchFilesForCCCSAPIClass(mContext);
        myObserver = new OnSMSUploadClass.MyObserver(new Handler(mHandlerThread.getLooper()));
        // Registered with notifyForDescendants set to true, so a change to any URI under the
        // upload-category table recomputes the cancel flag.
        mContext.getApplicationContext().getContentResolver().registerContentObserver(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, true, myObserver);

    }

    /**
     * Leaves myObserver assigned and does not quit mHandlerThread; callers quit the thread
     * themselves right after this call.
     */
    public void unregisterObserver() {
        if (myObserver != null)
            mContext.getApplicationContext().getContentResolver().unregisterContentObserver(myObserver);

    }

    /**
     * Entry point of a run; the flow is refresh cancel flag, network check, permission check, XML
     * generation, server hash check, then upload, with every ending routed to handleResult except
     * the paused and logged-out exits.
     */
    public void startSmsHandling() {
        // The flag is static and may still hold a value from an earlier instance, so it is
        // recomputed from the table before any stage reads it.
        isSMSCurrentUploadingCategory(mContext);
        networkCheck();
        // When paused, the category is marked as having no internet, all work tagged
        // "uploadServiceWorkManagerTag" is cancelled and the observer and thread are released;
        // handleResult is skipped, so no notification is shown and no next category is started.
        if (pauseUpload) {
            AppLogger.log(mContext, TAG + " :: Network check failed ");
            Utility.updateStausForNoInternet(mContext, 4);
            WorkManager workManager_main = WorkManager.getInstance(mContext.getApplicationContext());
            workManager_main.cancelAllWorkByTag("uploadServiceWorkManagerTag");
            unregisterObserver();
            mHandlerThread.quit();
            return;
        }
        // Removes any earlier network-change notification before the progress notification for
        // category 4 is shown at 0 percent.
        mNotificationHelper_networkchange.cancelSpecialNotification(mContext);


        mIDriveNotificationHelper.showCCSCProgressNotification(mContext, 4, 0);
        AppLogger.log(mContext, TAG + ":start SMS Handling");
        String smsUploadStatus_isChecking;
        String smsStatus = "";

        // Without READ_SMS the status becomes "Permission Disabled", which showNotification treats
        // like an empty status and reports as a failed backup.
        if (PermissionUtils.hasSelfPermissions(mContext, smsPermissions)) {
            if (!checkStatus())
                smsUploadStatus_isChecking = generateSmsXmlForUpload();
            else
                smsUploadStatus_isChecking = mContext.getResources().getString(R.string.CANCELLED);
        } else {
            AppLogger.log(mContext, TAG + ": SMS permission denied");
            smsUploadStatus_isChecking = "Permission Disabled";
        }

        // "SUCCESS" here means sms.xml was written and zipped and its MD5 stored; the server is
        // then asked whether a file with that hash already exists.
        if (smsUploadStatus_isChecking.equalsIgnoreCase("SUCCESS")) {
            AppLogger.log(mContext, TAG + ": sms.xml generated successfully");
            boolean isFileExist = isFileExist();
            if (!checkStatus()) {
                if (isFileExist) {
                    AppLogger.log(mContext, TAG + ": sms.xml already exist");
                    // The server already holds an identical sms.xml, so nothing is uploaded;
                    // handleResult shows the up-to-date status and sends no summary for this
                    // result.
                    handleResult("FILE ALREADY EXISTS");
                } else if (!Utility.islogout) {
                    if (!checkStatus()) {
                        // startSmsUpload normally returns the upload_in_progress text because
                        // uploadToServer_zip has already called handleResult with the real result,
                        // so smsStatus is not passed on here.
                        smsStatus = startSmsUpload();
                    } else {
                        smsStatus = mContext.getResources().getString(R.string.CANCELLED);
                        AppLogger.log(mContext, TAG + ": startSmsHandling() 1 SMS upload cancelled");
                        handleResult(smsStatus);
                    }
                } else {
                    unregisterObserver();
                    mHandlerThread.quit();
                    return;
                }
            } else {
                smsStatus = mContext.getResources().getString(R.string.CANCELLED);
                AppLogger.log(mContext, TAG + ": startSmsHandling() 2 SMS upload cancelled");
                handleResult(smsStatus);
            }
        } else if (smsUploadStatus_isChecking.equalsIgnoreCase(mContext.getResources().getString(R.string.CANCELLED)) || smsUploadStatus_isChecking.equalsIgnoreCase(mContext.getResources().getString(R.string.ERROR_SMS_EMPTY))) {
            smsStatus = smsUploadStatus_isChecking;
            handleResult(smsStatus);
        } else {
            handleResult(smsUploadStatus_isChecking);
        }

    }

    /**
     * Adds a cancel check in front of XML generation and returns CANCELLED, the generator's
     * status, or whatever that method returns on an error.
     */
    private String generateSmsXmlForUpload() {
        String smsStatus;
        if (checkStatus())
            smsStatus = mContext.getResources().getString(R.string.CANCELLED);
        else
            smsStatus = startGeneratingSmsXml();

        return smsStatus;
    }

    /**
     * Returns true when the server reports a file with the current sms.xml hash under
     * strXmlUploadPath; it returns false without any request once the run is cancelled.
     */
    private boolean isFileExist() {
        String username = settings.getString("username", "");
        String servername = settings.getString("servername", "");
        String isDedupEnabled = settings.getString("dedup", "no");
        String dedupDeviceId = settings.getString("device_id_byserver", "");
        boolean isFileExist = false;
        if (strXmlUploadPath == null) {
            if (isDedupEnabled.equalsIgnoreCase("yes"))
                strXmlUploadPath = "/SMS/";
            else
                strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/SMS/";
        }
        // The hash is the MD5 stored by generateXmlWithSerializer, so this check is meaningful
        // only after sms.xml has been written in the same run.
        final String strHashcode = UtilityBackupAll.getHashkeySms();
        if (!checkStatus()) {
            try {
                // The search runs on a new thread and join blocks the caller until it finishes, so
                // this method still returns synchronously.
                final Thread thread = new Thread(new Runnable() {
                    public void run() {
                        searchFilesAPIClass.callSearchFilesAPI(strXmlUploadPath, strHashcode);
                    }
                });
                thread.start();
                thread.join();
            } catch (InterruptedException e) {
                AppLogger.log(mContext, TAG + ": Exception in isFileExist() -> " + Utility.getStackTrace(e));
            }
            isFileExist = searchFilesAPIClass.getSearchResult();
        }
        return isFileExist;
    }

    /**
     * True means the run must stop; the value is whatever isSMSCurrentUploadingCategory last
     * computed, from this instance or any other.
     */
    private boolean checkStatus() {
        return isSmsCancelled;


    }

    public void addListener(UpdateProgressInterface listener) {
        updateProgressInterface = listener;
    }

    /**
     * Static so that the static observer can call it with the application context. It looks for a
     * row whose name is 4, whose current-upload column is 1 and whose status is not 3. For
     * example, a row (4, 1, 2) gives a count of 1 and clears the flag, while a row (4, 1, 3), no
     * row, or a null cursor sets it.
     */
    private static void isSMSCurrentUploadingCategory(Context context) {
        Cursor cursor = null;
        try {
            String strSelection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " <> ?";
            String strArguments[] = new String[]{String.valueOf(4), String.valueOf(1), String.valueOf(3)};
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, strSelection, strArguments, null);
            if (cursor == null || cursor.getCount() <= 0) {
                isSmsCancelled = true;
            } else
                isSmsCancelled = false;

        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            if (cursor != null)
                cursor.close();
        }
        return;
    }

    /**
     * Reruns generation, the hash check and the upload after the dedup bucket was recreated.
     * Unlike startSmsHandling it returns its status instead of calling handleResult and performs
     * no network check or notification. When it reaches startSmsUpload, the nested upload calls
     * handleResult itself and this method returns upload_in_progress, which the outer handleResult
     * then ignores.
     */
    private String startSmsHandlingDeviceDelete() {
        String smsUploadStatus = "";
        if (ActivityCompat.checkSelfPermission(this.mContext, smsPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
            smsUploadStatus = generateSmsXmlForUpload();
        } else
            smsUploadStatus = "Permission Disabled";

        AppLogger.log(mContext, "start Sms Handling ---->" + smsUploadStatus);

        String smsStatus = smsUploadStatus;
        if (smsUploadStatus.equalsIgnoreCase("SUCCESS")) {
            boolean isFileExist = isFileExist();
            if (!checkStatus()) {
                if (isFileExist) {
                    smsStatus = "FILE ALREADY EXISTS";
                } else if (!checkStatus()) {
                    smsStatus = startSmsUpload();
                } else {
                    smsStatus = mContext.getResources().getString(R.string.CANCELLED);
                }
            } else {
                smsStatus = mContext.getResources().getString(R.string.CANCELLED);
            }
        }

        return smsStatus;
    }

    /**
     * Builds the upload request from stored credentials and hands it to uploadToServer_zip, which
     * finishes the run synchronously by calling handleResult.
     */
    private String startSmsUpload() {
        String uploadStatus = "";
        AppLogger.log(mContext, TAG + ":startSmsUpload ");
        // Sends the update broadcast through Utility before any upload work starts.
        sendBroadcastToBackupAll(mContext);
        File smsDir = getSMSDirectory();
        if (smsDir == null) {

            return "unable to create directory";
        }

        // The same path zipFile writes to, e.g. filesDir/sms/xyz.zip for a deviceId of "xyz";
        // fileName is the part after the last separator, here "xyz.zip".
        String zippedfilePath = smsDir + File.separator + deviceId + ".zip";
        String fileName = zippedfilePath.substring(zippedfilePath.lastIndexOf(File.separator) + 1);
        String username = settings.getString("username", "");
        String servername = settings.getString("servername", "");
        String strPassword = settings.getString("password", "");
        String strEncPassword = settings.getString("encpassword", "");
        String isDedupEnabled = settings.getString("dedup", "no");
        String dedupDeviceId = settings.getString("device_id_byserver", "");

        if (strXmlUploadPath == null) {
            if (isDedupEnabled.equalsIgnoreCase("yes"))
                strXmlUploadPath = "/SMS/";
            else
                strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/SMS/";
        }


        // When "encpassword" is null or empty the stored value is passed unchanged; otherwise it
        // is decrypted through Utility.getDecryptedPvtKey.
        String strDecryptedPassword = strEncPassword;
        if (strEncPassword != null && strEncPassword.equalsIgnoreCase("") == false)
            strDecryptedPassword = Utility.getDecryptedPvtKey(mContext, strEncPassword);
        String strDomainName = "https://" + servername + "/evs/uploadFile";
        String strFileName = "";
        try {
            // UTF-8 is a charset every Java runtime has to support, so the catch below does not
            // change strFileName in practice.
            strFileName = URLEncoder.encode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        final String strHashcode = UtilityBackupAll.getHashkeySms();


        // The returned upload_in_progress text tells callers that handleResult has already run
        // inside uploadToServer_zip and must not be called again.
        if (!checkStatus()) {
            uploadToServer_zip(strDomainName, strXmlUploadPath, strFileName, username, strPassword, strDecryptedPassword, strHashcode, zippedfilePath, isDedupEnabled, dedupDeviceId);
            uploadStatus = mContext.getResources().getString(R.string.upload_in_progress);

        } else
            uploadStatus = mContext.getResources().getString(R.string.CANCELLED);


        return uploadStatus;
    }


    /**
     * Finishes a run for any status except upload_in_progress, which is ignored because the real
     * result reaches this method separately.
     */
    private void handleResult(String uploadStatus) {
        if (uploadStatus.equals(mContext.getResources().getString(R.string.upload_in_progress))) {
            return;
        } else {
            try {
                // Removes the whole working directory, sms.xml and the zip included, before
                // anything is reported, so every run starts from a fresh directory.
                deleteSMSZipFile();

                // The observer and thread are released before the logout check below, so they are
                // freed even when a logout ends the method early.
                if (myObserver != null)
                    mContext.getApplicationContext().getContentResolver().unregisterContentObserver(myObserver);

                mHandlerThread.quit();

                String isDedupEnabled = settings.getString("dedup", "no");
                // After a logout the method returns here, skipping the notification, the summary
                // and the next-category step, because this return leaves the whole method.
                if (Utility.islogout) {
                    return;
                }
                showNotification(uploadStatus);
                File zippedfilePath = getSMSDirectory();
                zippedfilePath = new File(zippedfilePath + File.separator + deviceId + ".zip");

                if (strXmlUploadPath == null) {
                    if (isDedupEnabled.equalsIgnoreCase("yes"))
                        strXmlUploadPath = "/SMS/";
                    else
                        strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/SMS/";
                }

                // Summary mapping with the code "15": null or empty gives "F", "SUCCESS" gives
                // "S", "FILE ALREADY EXISTS" and "No SMS" send nothing, and every other status
                // gives "F".
                if (uploadStatus == null || uploadStatus.equals("")) {
                    Utility.callUploadsummarytask(mContext, "F", "15");
                } else {
                    if (uploadStatus.trim().equalsIgnoreCase("SUCCESS")) {
                        Utility.callUploadsummarytask(mContext, "S", "15");
                    } else if (uploadStatus.trim().equals("FILE ALREADY EXISTS") || uploadStatus.trim().equalsIgnoreCase("No SMS")) {
                        // no summary is reported for these results
                    } else {
                        Utility.callUploadsummarytask(mContext, "F", "15");
                    }
                }

                // Removes the progress notification for category 4; the finished notification
                // shown by showNotification is separate.
                mIDriveNotificationHelper.clearCCSCNotification(mContext, 4);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // When the run was cancelled through the category table, the next category is not started
        // from here; otherwise the current category is removed and the next one is processed.
        if (!isSmsCancelled) {
            AppLogger.log(mContext, TAG + " handleResult ---- >>>> " + uploadStatus);
            UploadCategoriesHandler uploadCategoriesHandler = new UploadCategoriesHandler(mContext);
            uploadCategoriesHandler.removeCurrentAndProcessNext();
        }


    }

    /**
     * Two passes over the SMS provider: the first collects unique thread ids with their message
     * counts, and the second loads every message of each thread. The results go to
     * generateXmlWithSerializer and the XML is then zipped. It returns "SUCCESS", CANCELLED,
     * ERROR_SMS_EMPTY, "unable to create directory", "FAIL" or "" on an unexpected error.
     */
    private String startGeneratingSmsXml() {

        String uploadStatus = "";
        List<Map<Integer, SMSInfo>> smsMaps = new ArrayList<Map<Integer, SMSInfo>>();
        List<String> allThreads = new ArrayList<String>();
        List<String> msgCountList = new ArrayList<String>();

        ArrayList<String> fullPath = new ArrayList<String>();


        allThreads.clear();
        msgCountList.clear();
        Cursor cursorThread = null;
        // Conversations are read newest first, so allThreads and msgCountList keep that order and
        // the same index in both lists refers to the same thread.
        Uri uriStringSMS = Uri.parse("content://sms/conversations");
        try {
            cursorThread = mContext.getContentResolver().query(uriStringSMS, null, null,
                    null, "Date DESC");

            if (cursorThread != null && cursorThread.getCount() > 0 && cursorThread.moveToFirst()) {
                try {
                    do {
                        if (checkStatus()) {
                            return mContext.getResources().getString(R.string.CANCELLED);
                        }

                        // The contains check keeps each thread id once, and msg_count is added in
                        // the same step so the two lists stay aligned.
                        if (!allThreads.contains(cursorThread.getString(cursorThread.getColumnIndexOrThrow("thread_id")))) {
                            allThreads.add(cursorThread.getString(cursorThread.getColumnIndexOrThrow("thread_id")));
                            msgCountList.add(cursorThread.getString(cursorThread.getColumnIndexOrThrow("msg_count")));
                        }
                    } while (cursorThread.moveToNext());
                } catch (IllegalArgumentException e) {
                    AppLogger.log(mContext, TAG + ": Exception in startGeneratingSmsXml() -> " + Utility.getStackTrace(e));
                }
            } else {
                if (checkStatus()) {
                    return mContext.getResources().getString(R.string.CANCELLED);
                }
                return mContext.getResources().getString(R.string.ERROR_SMS_EMPTY);
            }


        } catch (Exception e) {
            AppLogger.log(mContext, TAG + ": Exception in startGeneratingSmsXml() 6-> " + Utility.getStackTrace(e));
            if (checkStatus()) {
                return mContext.getResources().getString(R.string.CANCELLED);
            }
            return uploadStatus;

        } finally {
            try {
                if (cursorThread != null) {
                    cursorThread.close();
                }
            } catch (Exception ex) {
                AppLogger.log(mContext, TAG + ": Exception in startGeneratingSmsXml() 6-> " + Utility.getStackTrace(ex));

            }

        }
        Cursor smsCursor = null;
        int currentIndex = 0;
        String previousThread = null;
        Map<Integer, SMSInfo> map;
        SMSInfo smsInfo;

        // Second pass, one provider query per thread id; currentIndex runs across all threads so
        // every message gets a unique position.
        for (int thread = 0; thread < allThreads.size(); thread++) {

            Uri uriSmsURI = null;
            try {
                if (checkStatus()) {
                    return mContext.getResources().getString(R.string.CANCELLED);
                }
                uriSmsURI = Uri.parse("content://sms/");
                // The query is skipped only when this id is empty and equal to the previous id;
                // any other id is queried.
                if ((allThreads.get(thread).equalsIgnoreCase(previousThread) && allThreads.get(thread).equalsIgnoreCase("")) == false) {

                    // The thread id is put directly into the selection string, and rows come back
                    // newest first.
                    smsCursor = mContext.getContentResolver().query(uriSmsURI, null, "thread_id=" + allThreads.get(thread), null, "date Desc");


                    if (smsCursor != null && smsCursor.getCount() != 0 && smsCursor.moveToFirst()) {
                        try {
                            do {

                                smsInfo = new SMSInfo();
                                map = new HashMap<Integer, SMSInfo>();

                                smsInfo.setEventID(smsCursor.getString(smsCursor.getColumnIndexOrThrow("_id")));
                                smsInfo.setThreadId(smsCursor.getString(smsCursor.getColumnIndexOrThrow("thread_id")));
                                smsInfo.setAddress(smsCursor.getString(smsCursor.getColumnIndexOrThrow("address")));
                                // A null "person" column is stored as "Unknown".
                                if (smsCursor.getString(smsCursor.getColumnIndexOrThrow("person")) == null) {
                                    smsInfo.setContactName("Unknown");
                                } else {
                                    smsInfo.setContactName(smsCursor.getString(smsCursor.getColumnIndexOrThrow("person")));
                                }
                                smsInfo.setDate(smsCursor.getString(smsCursor.getColumnIndexOrThrow("date")));
                                smsInfo.setRead(smsCursor.getString(smsCursor.getColumnIndexOrThrow("read")));
                                smsInfo.setStatus(smsCursor.getString(smsCursor.getColumnIndexOrThrow("status")));
                                smsInfo.setType(smsCursor.getString(smsCursor.getColumnIndexOrThrow("type")));
                                smsInfo.setBody(smsCursor.getString(smsCursor.getColumnIndexOrThrow("body")));

                                // Each map holds one entry whose key equals the map's index in
                                // smsMaps, e.g. the third message loaded overall becomes {2: info}
                                // at index 2; generateXmlWithSerializer looks entries up by that
                                // index.
                                map.put(currentIndex, smsInfo);
                                smsMaps.add(map);
                                currentIndex++;

                            } while (smsCursor.moveToNext());
                        } catch (IllegalArgumentException e) {
                            AppLogger.log(mContext, TAG + ": Exception in startGeneratingSmsXml() 1 -> " + Utility.getStackTrace(e));

                        }

                    }
                }
            } catch (Exception ex) {
                AppLogger.log(mContext, TAG + ": Exception in startGeneratingSmsXml() 2-> " + Utility.getStackTrace(ex));

            } finally {

                try {
                    if (smsCursor != null) {
                        smsCursor.close();
                    }
                } catch (Exception ex) {
                    AppLogger.log(mContext, TAG + ": Exception in startGeneratingSmsXml() 2-> " + Utility.getStackTrace(ex));

                }

            }
            previousThread = allThreads.get(thread);
        }
        try {

            if (checkStatus()) {
                return mContext.getResources().getString(R.string.CANCELLED);
            } else {
                // Threads were found but no message rows were loaded, which is also reported as
                // ERROR_SMS_EMPTY.
                if (smsMaps.size() == 0) {
                    return mContext.getResources().getString(R.string.ERROR_SMS_EMPTY);
                }

                // On "SUCCESS" sms.xml is on disk and its MD5 has been stored for the later hash
                // check and upload.
                uploadStatus = generateXmlWithSerializer(smsMaps, allThreads, msgCountList);

                if (uploadStatus.equalsIgnoreCase("SUCCESS")) {
                    File path = getSMSDirectory();
                    if (path == null) {
                        return "unable to create directory";

                    }
                    // The XML path is put in a one-element list so zipFile can compress it into
                    // the deviceId-named zip next to it.
                    String fullFilePath = path + File.separator + "sms.xml";
                    fullPath.add(fullFilePath);


                    zipFile(fullPath);
                } else
                    return uploadStatus;
            }


        } catch (IllegalArgumentException e) {
            AppLogger.log(mContext, TAG + ": Exception in startGeneratingSmsXml() 3-> " + Utility.getStackTrace(e));

        } catch (IllegalStateException e) {
            AppLogger.log(mContext, TAG + ": Exception in startGeneratingSmsXml() 4-> " + Utility.getStackTrace(e));

        } catch (IOException e) {
            AppLogger.log(mContext, TAG + ": Exception in startGeneratingSmsXml() 5-> " + Utility.getStackTrace(e));

        } catch (Exception e) {
            AppLogger.log(mContext, TAG + ": Exception in startGeneratingSmsXml() 6-> " + Utility.getStackTrace(e));

        }


        // A cancellation seen at the end overrides any status computed above.
        if (checkStatus()) {
            uploadStatus = mContext.getResources().getString(R.string.CANCELLED);
        }
        return uploadStatus;
    }

    /**
     * POSTs the target path and hash as headers and returns true when the parsed reply's error
     * message contains "FILE ALREADY EXISTS". A request failure parses the text "FAIL" instead,
     * and any other reply gives false.
     */
    private boolean hitServerForFileExistCheck(String strDomain,
                                               String strPath, String strHashcode, String strUserName,
                                               String isDedupEnabled, String deviceIdByServer) {

        InputStream is = null;
        HttpsURLConnection urlConnection = null;
        URL url = null;
        StringBuffer response = null;
        String result;
        try {
            url = new URL(strDomain);


            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");

            // Both the read and connect timeouts are 60000 ms, one minute each.
            urlConnection.setReadTimeout(60000);//1min
            urlConnection.setConnectTimeout(60000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // The user agent wraps the app's version name in a fixed product prefix.
            String userAgent = Utility.getVersionName(mContext);
            userAgent = "IDriveOnline-Android(" + userAgent + ")";
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.setRequestProperty("Camera_upload", "Yes");
            // The remote file is the folder plus "sms.xml", e.g. "/SMS/" gives "/SMS/sms.xml".
            urlConnection.setRequestProperty("File_path", strPath + "sms.xml");
            urlConnection.setRequestProperty("Photo_MD5", strHashcode);
            urlConnection.setRequestProperty("User", strUserName);
            // The server-assigned device id is sent only when the "dedup" preference is "yes".
            if (isDedupEnabled.equalsIgnoreCase("yes")) {
                urlConnection.setRequestProperty("device_id", deviceIdByServer);
            }

            is = urlConnection.getInputStream();
            if (is != null) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is));
                response = new StringBuffer();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                result = response.toString();
            } else {
                result = "";
            }


        } catch (Exception ex) {

            ex.printStackTrace();
            AppLogger.log(mContext, TAG + ": Exception in hitServerForFileExistCheck():" + ex.getMessage());
            result = "FAIL";
        } finally {

            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // XMLParser is created with mode 8 and the context, and its getErrorMessage result decides
        // the answer below.
        com.dordero.android.idriveonline.util.XMLParser xmlparser = new com.dordero.android.idriveonline.util.XMLParser(8, mContext);
        xmlparser.parseDocument(result);
        if (xmlparser.getErrorMessage().trim().contains("FILE ALREADY EXISTS"))
            return true;
        else
            return false;
    }

    /**
     * Returns filesDir/sms, creating that single level when missing; null means mkdir failed, and
     * the callers that check turn it into "unable to create directory".
     */
    private File getSMSDirectory() {
        File filesDir = mContext.getFilesDir();
        File smsDirectory = new File(filesDir, "sms");

        // create the storage directory if it does not exist
        if (!smsDirectory.exists()) {
            if (!smsDirectory.mkdir()) {

                return null;
            }

        }
        return smsDirectory;
    }

    /**
     * Uploads the zip with RetrofitUtility when no proxy is configured and then calls handleResult
     * with the server's status. With a proxy present, handleResult gets "", which is reported as a
     * failure.
     */
    private void uploadToServer_zip(String url, String path, String strFileName,
                                    String strUserName, String strPassword,
                                    String strDecryptedPassword, String hashkey, String zippedFilePath, String isDedupEnabled, String deviceIdByServer
    ) {
        try {
            String strProxyDetails = UtilityWorkManager.getProxyDetails(mContext);
            // A proxy setting counts as absent when it is null, empty, or the literal text "null".
            if (strProxyDetails == null || strProxyDetails.equalsIgnoreCase("null") || strProxyDetails.isEmpty()) {
                RetrofitUtility retrofitUtility = new RetrofitUtility(mContext);
                // Passes "sms.xml" as the remote name and this instance as the progress callback,
                // and returns the server's status text synchronously.
                String existsStatus = retrofitUtility.constructRequestBodyForFileUploadMultiPartRequest(url, path, strFileName,
                        strUserName, strPassword, strDecryptedPassword, hashkey, zippedFilePath, isDedupEnabled, deviceIdByServer,
                        "sms.xml", this);
                // With dedup on, "INVALID DEVICE ID" makes the code recreate the dedup bucket;
                // when that returns "SUCCESS" the cancel flag is cleared and the whole generate,
                // check and upload sequence runs again through startSmsHandlingDeviceDelete.
                if (isDedupEnabled != null && isDedupEnabled.equalsIgnoreCase("yes")) {
                    if (existsStatus.equalsIgnoreCase("INVALID DEVICE ID")) {
                        AppLogger.log(mContext, TAG + "INVALID DEVICE ID");
                        String created = new CreateBucketDedupClass().createBucketDedup(mContext, false);
                        if (created.equalsIgnoreCase("SUCCESS")) {
                            isSmsCancelled = false;
                            existsStatus = startSmsHandlingDeviceDelete();
                        }

                    }
                }

                // After a retry the status here is usually upload_in_progress, because the nested
                // upload already called handleResult, and that value is ignored.
                handleResult(existsStatus);
            } else {

                handleResult("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Called by RetrofitUtility during the upload with bytes sent and total bytes, which are
     * forwarded to publishProgress.
     */
    @Override
    public void fileUploadProgressUpdateCallBackMethod(long progress, long contentLength) {
        publishProgress(progress, contentLength);
    }

    /**
     * Turns a final status into the category status text, the per-user "statussms" preference and
     * a finished notification. The branches that return early show at most a Toast and skip the
     * banner update and the finished notification.
     */
    private void showNotification(String smsUploadStatus) {
        mIDriveNotificationHelper.cancelSpecialNotification(mContext);
        mNotificationHelper_networkchange.cancelSpecialNotification(mContext);
        String notificationText = "";
        // This local per-user preference file shadows the field; the field's shared file is still
        // used for the credentials read in the server-address branch.
        SharedPreferences settings = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The "statussms" line is written only when getCurrentUploadingModule returns 3 for
        // category 4.
        int currentUploadingcategory = Utility.getCurrentUploadingModule(mContext, 4);
        Locale locale = new Locale("en");
        // The time is formatted in English as month, day, year and 12-hour time with AM/PM, and it
        // is appended in parentheses to the stored status.
        final String formattedTime = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", locale).format(new Date());

        // null, "", "Permission Disabled" and "unable to create directory" skip this chain and go
        // to the failed-backup branch at the end.
        if (smsUploadStatus != null && smsUploadStatus.equals("") == false && !smsUploadStatus.equalsIgnoreCase("Permission Disabled") && !smsUploadStatus.equals("unable to create directory")) {
            if (smsUploadStatus.equalsIgnoreCase("SUCCESS")) {
                categoryStatusClass.setSms_status(mContext.getResources().getString(R.string.SMS_BACKEDUP));
                notificationText = mContext.getResources().getString(R.string.SMS_BACKEDUP);
                if (currentUploadingcategory == 3) {
                    editor.putString("statussms", mContext.getResources().getString(R.string.BACKED_UP) + " (" + formattedTime + ")");
                    editor.apply();
                }
            } else if (smsUploadStatus.equalsIgnoreCase("FILE ALREADY EXISTS")) {
                categoryStatusClass.setSms_status(mContext.getResources().getString(R.string.SMS_BACKUP_UPDODATE));
                notificationText = mContext.getResources().getString(R.string.SMS_BACKUP_UPDODATE);
                if (currentUploadingcategory == 3) {
                    editor.putString("statussms", mContext.getResources().getString(R.string.BACKUP_UPDODATE) + " (" + formattedTime + ")");
                    editor.apply();
                }
            } else if (smsUploadStatus.equalsIgnoreCase("Upload Cancelled")) {
                categoryStatusClass.setSms_status(mContext.getResources().getString(R.string.CANCELLED_SMS_BACKUP));

                if (currentUploadingcategory == 3) {
                    editor.putString("statussms", mContext.getResources().getString(R.string.CANCELLED_SMS_BACKUP) + " (" + formattedTime + ")");
                    editor.apply();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, R.string.CANCELLED_SMS_BACKUP, Toast.LENGTH_SHORT).show();
                    }
                });

                return;
            } else if (smsUploadStatus.equalsIgnoreCase("FAIL")) {
                categoryStatusClass.setSms_status(mContext.getResources().getString(R.string.SMS_BACKUP_FAILED));
                notificationText = mContext.getResources().getString(R.string.SMS_BACKUP_FAILED);
                if (currentUploadingcategory == 3) {
                    editor.putString("statussms", mContext.getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + formattedTime + ")");
                    editor.apply();
                }
            } else if (smsUploadStatus.equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.MESG_QUOTA_FULL), Toast.LENGTH_SHORT).show();
                    }
                });

                return;

            } else if (smsUploadStatus.equalsIgnoreCase("No SMS")) {
                categoryStatusClass.setSms_status(mContext.getResources().getString(R.string.ERROR_SMS_EMPTY));

                if (currentUploadingcategory == 3) {
                    editor.putString("statussms", mContext.getResources().getString(R.string.ERROR_SMS_EMPTY) + " (" + formattedTime + ")");
                    editor.apply();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, R.string.ERROR_SMS_EMPTY, Toast.LENGTH_SHORT).show();

                    }
                });
                return;
            } else if (smsUploadStatus.equalsIgnoreCase("invalid username or password")
                    || smsUploadStatus.equalsIgnoreCase("INVALID PASSWORD")) {
                Utility.deleteAlldata(mContext);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();

                    }
                });
                return;
            } else if (smsUploadStatus.contains("INVALID SERVER ADDRESS")) {
                HttpUtils.getServerAddress(this.settings.getString("username", ""), this.settings.getString("password", ""), mContext, false);
                return;
            } else if (smsUploadStatus.equalsIgnoreCase("AUTHENTICATION FAILED")) {

                Utility.deleteAlldata(mContext);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        Toast.makeText(mContext, mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (smsUploadStatus.contains("ACCOUNT NOT YET CONFIGURED")) {
                Utility.deleteAlldata(mContext);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (smsUploadStatus.equalsIgnoreCase("you are trying to access a cancelled account.")) {

                Utility.deleteAlldata(mContext);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(mContext, mContext.getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (smsUploadStatus != null && smsUploadStatus.contains("ACCOUNT IS BLOCKED")) {
                Utility.deleteAlldata(mContext);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        Toast.makeText(mContext, mContext.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else {
                if (smsUploadStatus.contains("Your account is temporarily unavailable")) {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return;
            }
        } else {
            categoryStatusClass.setSms_status(mContext.getResources().getString(R.string.SMS_BACKUP_FAILED));
            notificationText = mContext.getResources().getString(R.string.SMS_BACKUP_FAILED);
            if (currentUploadingcategory == 3) {
                editor.putString("statussms", mContext.getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + formattedTime + ")");
                editor.apply();
            }
        }

        // Reached for success, already-up-to-date, "FAIL" and the failed-backup branch, with
        // notificationText set by the branch that matched.
        Utility.changeShowBannerSettings(mContext);
        mIDriveNotificationHelper.showCCSCFinishedNotification(mContext, 4, notificationText);

    }


    /**
     * Sets the status column to 1 on the current row of the given category.
     */
    private void updateStausForChecking(int category) {
        String strSelection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
                + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String strArguments[] = new String[]{String.valueOf(category),
                String.valueOf(1)};
        ContentValues updateValues = new ContentValues();
        updateValues.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS,
                Integer.valueOf(1));
        mContext.getContentResolver()
                .update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, updateValues,
                        strSelection, strArguments);

    }

    /**
     * Writes sms.xml as Conversations (isNew="yes") containing a Timezone/Zone element and one
     * SMSThread per thread id with its threadId and msgCount. Each SMSThread holds the SMS
     * elements whose thread id matches. On completion it stores the file's MD5 and returns
     * "SUCCESS", otherwise CANCELLED, "unable to create directory" or "FAIL".
     */
    private String generateXmlWithSerializer(List<Map<Integer, SMSInfo>> smsMaps, List<String> allThreads, List<String> msgCountList)
            throws IllegalArgumentException, IllegalStateException, IOException {
        XmlSerializer serializer = Xml.newSerializer();
        File path = getSMSDirectory();
        if (path == null) {
            return "unable to create directory";

        }
        String fullPath = path + File.separator + "sms.xml";
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bos = null;
        try {
            fileOutputStream = new FileOutputStream(fullPath);
            bos = new BufferedOutputStream(fileOutputStream);
            serializer.setOutput(bos, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "Conversations");
            serializer.attribute("", "isNew", "yes");
            serializer.startTag("", "Timezone");


            serializer.startTag("", "Zone");
            // The display name of the default time zone, not an offset.
            serializer.attribute("", "value", Calendar.getInstance().getTimeZone().getDisplayName());
            serializer.endTag("", "Zone");
            serializer.endTag("", "Timezone");

            for (int thread = 0; thread < allThreads.size(); thread++) {
                serializer.startTag("", "SMSThread");
                serializer.attribute("", "threadId", allThreads.get(thread));
                serializer.attribute("", "msgCount", msgCountList.get(thread));
                // Every thread scans the whole message list, so the work grows with threads times
                // messages; each step also checks for cancellation, closing the stream and leaving
                // a partial file.
                for (int x = 0; x < smsMaps.size(); x++) {
                    if (checkStatus()) {
                        bos.close();
                        return mContext.getResources().getString(R.string.CANCELLED);
                    }
                    Map<Integer, SMSInfo> k = smsMaps.get(x);
                    if (k != null) {
                        // Looks the entry up by the list index, which matches the key written in
                        // startGeneratingSmsXml.
                        SMSInfo j = k.get(x);

                        // Thread ids are compared as integers; a non-numeric id throws
                        // NumberFormatException, which is not caught in this method and reaches
                        // the caller's general catch.
                        if (j != null && (Integer.parseInt(allThreads.get(thread)) == Integer.parseInt(j.getThreadId()))) {
                            String displayname = j.getAddress();
                            if (displayname == null)
                                displayname = "";
                            // When the address passes Utility.validatePhoneNumber it is replaced
                            // by the contacts display name; a number with no contact becomes "",
                            // and a failed lookup keeps the address.
                            if (Utility.validatePhoneNumber(displayname)) {
                                try {
                                    displayname = getDisplayNameForNumber(displayname);
                                } catch (Exception ex) {
                                }
                            }
                            String strDate = j.getDate();
                            try {
                                // The provider date is epoch milliseconds, shown as "yyyy/MM/dd
                                // HH:mm" in the sdate attribute; a value that does not parse keeps
                                // the raw text.
                                java.util.Date date = new Date(Long.parseLong(strDate));
                                Locale locale = new Locale("en");
                                final String formattedTime = new SimpleDateFormat("yyyy/MM/dd HH:mm", locale).format(date);
                                strDate = formattedTime;
                            } catch (Exception e) {
                                AppLogger.log(mContext, TAG + ": Exception in generateXmlWithSerializer() -> " + Utility.getStackTrace(e));
                            }
                            serializer.startTag("", "SMS");
                            // A null field is written as an empty attribute, except sdate, which
                            // is left out when null.
                            try {
                                if (j.getThreadId() != null)
                                    serializer.attribute("", "threadid", j.getThreadId());
                                else
                                    serializer.attribute("", "threadid", "");
                                if (j.getEventID() != null)
                                    serializer.attribute("", "eventid", j.getEventID());
                                else
                                    serializer.attribute("", "eventid", "");
                                if (j.getAddress() != null)
                                    serializer.attribute("", "address", j.getAddress());
                                else
                                    serializer.attribute("", "address", "");
                                if (j.getType() != null)
                                    serializer.attribute("", "type", j.getType());
                                else
                                    serializer.attribute("", "type", "");
                                if (j.getStatus() != null)
                                    serializer.attribute("", "status", j.getStatus());
                                else
                                    serializer.attribute("", "status", "");
                                if (j.getRead() != null)
                                    serializer.attribute("", "read", j.getRead());
                                else
                                    serializer.attribute("", "read", "");
                                if (j.getDate() != null)
                                    serializer.attribute("", "date", j.getDate());
                                else
                                    serializer.attribute("", "date", "");
                                if (strDate != null)
                                    serializer.attribute("", "sdate", strDate);
                            } catch (Exception e) {
                                AppLogger.log(mContext, TAG + ": Exception in generateXmlWithSerializer() 1-> " + Utility.getStackTrace(e));
                            }
                            serializer.startTag("", "body");

                            try {
                                if (j.getBody() != null)
                                    serializer.text(j.getBody());
                                else
                                    serializer.text("");
                                serializer.endTag("", "body");
                            } catch (IllegalArgumentException e) {
                                serializer.endTag("", "body");
                                AppLogger.log(mContext, TAG + ": Exception in generateXmlWithSerializer() 2-> " + Utility.getStackTrace(e));
                            } catch (Exception e) {
                                AppLogger.log(mContext, TAG + ": Exception in generateXmlWithSerializer() 3-> " + Utility.getStackTrace(e));
                            }
                            serializer.startTag("", "displayname");
                            try {
                                if (displayname != null)
                                    serializer.text(displayname);
                                else
                                    serializer.text("");
                                serializer.endTag("", "displayname");
                            } catch (IllegalArgumentException e) {
                                serializer.endTag("", "displayname");
                                AppLogger.log(mContext, TAG + ": Exception in generateXmlWithSerializer() 4-> " + Utility.getStackTrace(e));
                            } catch (Exception e) {
                                AppLogger.log(mContext, TAG + ": Exception in generateXmlWithSerializer() 5-> " + Utility.getStackTrace(e));
                            }

                            serializer.endTag("", "SMS");
                        }
                    }

                }
                serializer.endTag("", "SMSThread");
            }
            serializer.endTag("", "Conversations");
            serializer.endDocument();

            // The stream is flushed and closed before hashing so the MD5 covers the complete file.
            bos.flush();
            bos.close();

            // The hash is stored through UtilityBackupAll.sethashkeySms and read back by
            // getHashkeySms for both the server check and the upload; a null hash falls through to
            // "FAIL".
            String strHashCode = Utility.getMd5FromFile(fullPath);
            if (strHashCode != null) {
                UtilityBackupAll.sethashkeySms(strHashCode);
                return "SUCCESS";
            }


        } catch (IOException e) {
            AppLogger.log(mContext, TAG + ": Exception in generateXmlWithSerializer() 6-> " + Utility.getStackTrace(e));

        } finally {
            // Closing the buffered stream also closes the file stream under it, so the file stream
            // is closed directly only when the buffer was never created.
            try {
                if (bos != null)
                    bos.close();
                else if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException e) {
                AppLogger.log(mContext, TAG + ": Exception in generateXmlWithSerializer() 7-> " + Utility.getStackTrace(e));
            }
        }
        return "FAIL";
    }

    /**
     * Compresses the listed files into filesDir/sms/<deviceId>.zip, the path startSmsUpload later
     * uploads; a null or empty list writes nothing.
     */
    private void zipFile(ArrayList<String> path) {
        if (path != null && path.size() > 0) {
            File zipPath = getSMSDirectory();
            String zippedfilePath = zipPath + File.separator + deviceId + ".zip";
            Compress compressZipFile = new Compress(path, zippedfilePath);
            compressZipFile.zip();
        }
    }


    /**
     * Sets the status column to 2 on the current row of the given category.
     */
    private void updateStausForUploading(int category) {
        String strSelection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
                + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String strArguments[] = new String[]{String.valueOf(category), String.valueOf(1)};
        ContentValues updateValues = new ContentValues();
        updateValues.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS,
                Integer.valueOf(2));
        mContext.getContentResolver()
                .update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, updateValues,
                        strSelection, strArguments);

    }

    /*Need to show the progress of Upload*/
    private void publishProgress(long totalSent, long contentLength) {
        // Percentage in long arithmetic before the cast, e.g. 512000 of 2048000 bytes gives 25. A
        // contentLength of 0 throws ArithmeticException, which is swallowed, so that update is
        // skipped.
        try {
            int total_progress = (int) (totalSent * 100 / contentLength);
            setProgress(total_progress);
            mIDriveNotificationHelper.showCCSCProgressNotification(mContext, 4, total_progress);
        } catch (Exception ex) {

        }
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Calls the listener synchronously on whatever thread delivered the progress callback.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (null != updateProgressInterface) {
            updateProgressInterface.onUpdateProgress(progress);
        }
    }

    /**
     * Queries PhoneLookup with the encoded number and returns the first match's DISPLAY_NAME, or
     * "" when there is no match or the name is null. The query itself sits outside the try, so an
     * exception from it goes to the caller.
     */
    private String getDisplayNameForNumber(String phoneNumber) {
        String name = "";
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cur = mContext.getContentResolver().query(lookupUri, projection, null,
                null, null);
        try {
            if (cur != null && cur.moveToFirst()) {
                name = cur.getString(cur
                        .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cur != null)
                cur.close();
        }
        if (name == null)
            name = "";
        return name;
    }

    /**
     * Deletes each entry of filesDir/sms and then the directory itself; getSMSDirectory recreates
     * the directory first if it is missing.
     */
    private void deleteSMSZipFile() {
        File directoryPath = getSMSDirectory();
        if (directoryPath != null) {
            File[] files = directoryPath.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            directoryPath.delete();
        }
    }

    private void sendBroadcastToBackupAll(Context context) {
        Utility.sendbroadcastForUpdate(context);
    }

    /**
     * Acts only while category 4 is the current upload. Offline pauses the run; a non-Wi-Fi
     * network pauses it and shows the cellular-data notification unless the upload method allows
     * data. For example, a mobile connection with UploadMethod "wifi" pauses.
     */
    private void networkCheck() {
        int currentlyUploadingCategory = getCurrentlyUploadingCategory(mContext);
        if (currentlyUploadingCategory == 4) {
            if (Utility.isOnline(mContext)) {
                if (!isCurrentlyUsingWifi()) {
                    if (shouldUploadInDataPlan()) {
                        pauseUpload = false;
                    } else {
                        pauseUpload = true;
                        Utility.showNotificationForCellularData(mContext.getApplicationContext());
                    }
                } else {
                    pauseUpload = false;
                }
            } else {
                pauseUpload = true;
            }
        }
    }

    /**
     * Returns the name column of the first row marked as current upload, or -1 when there is no
     * such row or the query fails.
     */
    int getCurrentlyUploadingCategory(Context context) {

        Cursor cursor = null;
        int currentcategory = -1;
        try {
            String strSelection = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
            String[] strSelectionArgs = new String[]{String.valueOf(1)};
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, strSelection, strSelectionArgs, null);


            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

                currentcategory = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (cursor != null)
                cursor.close();
        }
        return currentcategory;
    }

    /**
     * Type of the active network, or null when there is none or the lookup fails.
     */
    private Integer getNetworkType() {
        Integer res = null;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
            if (activeInfo != null)
                res = activeInfo.getType();
        } catch (Exception ignore) {
            // ignore any exceptions, as we won't consider net type if we can't determine it.
        }
        return res;
    }

    private boolean isCurrentlyUsingWifi() {
        Integer n = getNetworkType();
        return n != null && n.equals(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Allows cellular upload when the per-user UploadMethod contains "data", matched
     * case-sensitively; the empty default gives false.
     */
    private boolean shouldUploadInDataPlan() {
        SharedPreferences settings = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
        String strNetwork = settings.getString("UploadMethod", "");

        if (strNetwork.contains("data")) {
            return true;
        }
        return false;
    }


    /**
     * Static, so it holds no reference to an OnSMSUploadClass; it recomputes the shared static
     * flag with the application instance, on the looper of whichever instance registered it.
     */
    private static class MyObserver extends ContentObserver {
        MyObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Recomputes the cancel flag after any change under the category table.
            isSMSCurrentUploadingCategory(IDriveApplication.getInstance());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Same recomputation for callers that report the changed URI; the URI is not used.
            isSMSCurrentUploadingCategory(IDriveApplication.getInstance());
        }
    }

}
