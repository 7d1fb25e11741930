/*
 * Backs up the device call log as a zipped XML file and uploads it unless the server already holds
 * a file with the same checksum. startUpload checks the network and permissions.
 * generateCallLogXml reads CallLog.Calls into a table, writeXml writes calllogs.xml and stores its
 * MD5 through BackupUtility, zipFile packs it, and checkFileExists searches the upload folder for
 * that checksum. Otherwise startCallLogUpload and uploadToServerZip post the zip and pass the
 * reply to handleResult, which cleans up, notifies and moves the category queue on. A static
 * cancelled flag is cleared per run, recomputed by a ContentObserver on its own HandlerThread, and
 * polled between steps.
 */
package app.calllog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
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
import android.provider.CallLog;
import android.util.Xml;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.IDriveApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import listeners.UploadProgressListener;

import org.xmlpull.v1.XmlSerializer;

import app.calendar.ZipArchiver;

import androidx.work.WorkManager;

import app.util.AccountSession;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackupUtility;
import app.util.HttpUtils;
import app.util.UploadCategoriesHandler;
import app.util.UploadColumns;

import app.upload2.BucketDedupCreator;
import search.SearchFilesCccsApiClass;
import app.upload3.BackupNotifier;
import com.dordero.android.retrofit.RetrofitUtility;
import app.permission.PermissionUtils;

/**
 * Reads the device call log into calllogs.xml, zips it, skips the upload when a file with the same
 * checksum is found, and otherwise uploads it and reports the result through handleResult.
 */
public class CallLogUploader implements RetrofitUtility.ProgressListener {

    /**
     * Used as a log prefix and as the name of the observer's HandlerThread.
     */
    private String logTag = " <::::::::::::::: OnCallogUploadClass :::::::::::::::> ";
    private Context appContext;
    /**
     * Runs the checksum search in checkFileExists; its getMatched() is read only after the search
     * thread has been joined.
     */
    private SearchFilesCccsApiClass fileUploader;
    private SharedPreferences prefs;
    /**
     * Both notifier fields come from BackupNotifier.getInstance(); showNotification calls
     * cancelBackupNotification through each of them before showing a result.
     */
    private BackupNotifier notificationHelper = null;
    private BackupNotifier progressNotifier = null;
    /**
     * Entries 0 and 1 are checked one by one in startCallLogHandling, while startUpload passes the
     * whole array to PermissionUtils.hasPermissions.
     */
    private String[] permissions = new String[] {
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG };
    /**
     * Base name of the zip, taken from AppUtils.getPhoneState in the constructor. zipFile,
     * generateCallLogXml and startCallLogUpload each build "<calllogs dir>/<zipName>.zip" from it,
     * so the three paths agree only while it stays unchanged.
     */
    private String zipName = "";
    /**
     * Server folder for the search and the upload. With dedup set to "yes", checkFileExists and
     * startCallLogUpload would pick "/Call Logs/" and handleResult "/Contacts/"; whichever of them
     * runs first while this is null decides the value.
     */
    private String uploadFolder = null;
    /**
     * Static, so shared by every instance. It is cleared when a run starts, and the observer's
     * handler thread rewrites it through updateUploadState.
     */
    private static volatile boolean cancelled = false;
    /**
     * Optional; setProgress forwards each percentage to it only when one has been set.
     */
    private UploadProgressListener progressListener = null;
    /**
     * Last percentage passed to setProgress, from 0 to 100 while the total is positive.
     */
    private int progress = 0;
    /**
     * showNotification stores the chosen status text on this instance through setPwd.
     */
    private AccountSession statusNotifications;
    /**
     * Toasts are posted through this main-looper handler, so they are shown on the main thread
     * whichever thread runs showNotification.
     */
    private Handler mainHandler;
    /**
     * Started in the constructor to deliver observer callbacks. It is quit by handleResult, or by
     * startUpload when the network check fails.
     */
    private HandlerThread observerThread = null;
    private CallLogObserver observer = null;
    private String disconnectedMessage = "";
    /**
     * Written only by updateNetworkState and read once in startUpload. It keeps its previous value
     * when the uploading row's category is not 5.
     */
    private boolean networkUnavailable = false;
    /**
     * Each retry flag allows one retry per instance: tokenRetried for an INVALID TOKEN reply in
     * handleResult, and bucketRetried for an INVALID DEVICE ID reply in uploadToServerZip.
     */
    private boolean tokenRetried = false;
    private boolean bucketRetried = false;

    /**
     * Gathers shared helpers and preference values, starts the observer thread and registers the
     * observer. Building an instance therefore already begins watching the upload category table.
     */
    public CallLogUploader(Context context) {
        appContext = context;
        notificationHelper = BackupNotifier.getInstance();
        progressNotifier = BackupNotifier.getInstance();
        prefs = AppPrefs.getPrefs();
        zipName = AppUtils.getPhoneState(appContext);
        statusNotifications = AccountSession.getInstance();
        disconnectedMessage = context.getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data);
        networkUnavailable = false;
        mainHandler = new Handler(Looper.getMainLooper());
        // The thread must be started before getLooper() below, because HandlerThread.getLooper()
        // returns null for a thread that has not started.
        observerThread = new HandlerThread(logTag);
        observerThread.start();
        fileUploader = new SearchFilesCccsApiClass(context);
        observer = new CallLogObserver(new Handler(observerThread.getLooper()));
        // Any change under the upload category table, including descendant URIs, re-evaluates the
        // cancelled flag on observerThread. handleResult, or startUpload when the network check
        // fails, unregisters the observer and quits the thread.
        context.getApplicationContext().getContentResolver().registerContentObserver(MyIDriveOnlineProvider.uploadCategoryTableUri, true, observer);
    }

    /**
     * Builds the xml and zip and returns "SUCCESS" only when writeXml succeeded and the zip exists
     * afterwards. Other returns: "FAIL" when the zip is missing, writeXml's own non-success text,
     * "unable to create directory", the CANCELLED resource string, or the ERROR_CALLLOGS_EMPTY
     * string for a null or empty cursor. When an exception escapes, it returns whatever result
     * held at that point, which is "" if nothing was set yet.
     */
    @SuppressLint("SimpleDateFormat")
    private String generateCallLogXml() {
        String XML_SUCCESSFULL = "SUCCESS";
        String result = "";
        try {
            AppLogger.appendLog(appContext,logTag + "Inside startGeneratingCallLogXml()");
            ArrayList<String> xmlFiles = new ArrayList<>();
            final ContentResolver contentResolver = appContext.getContentResolver();
            // Positions 0 to 5 here match the getString(0..5) reads below, so reordering this
            // array changes which column lands in which field; only DATE is looked up by name.
            final String[] projection = new String[] {
                    CallLog.Calls._ID, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION };
            final String sortOrder = CallLog.Calls.DATE + " DESC";
            // Sorted newest first, so table key 1 holds the most recent call.
            final Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, projection, null,
                    null, sortOrder);

            CallLogEntry objCallLogEntry = null;
            int count = 0;
            String strCallLogType = null;
            // Keys run from 1 up to count in cursor order, and writeXml reads them back with
            // get(i+1). A row that throws before count++ gets no key, so the keys stay contiguous.
            // For example, rows A, B (throws) and C become keys 1 and 2.
            Hashtable<Integer, CallLogEntry> callLogEntryHashTable = new Hashtable<>();
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    cursor.moveToFirst();
                    // Cancellation is checked before each row. A run cancelled midway leaves the
                    // loop, and the partial table is dropped by the cancellation check after the
                    // cursor is closed.
                    while (!isCancelled()) {
                        try {
                            objCallLogEntry = new CallLogEntry();
                            objCallLogEntry.setIdentifier(cursor.getString(0));
                            strCallLogType = cursor.getString(1);
                            // Call types 4, 5 and 6 are written to the xml as incoming calls (type 1).
                            if (strCallLogType.equals("4") || strCallLogType.equals("5") || strCallLogType.equals("6"))
                                strCallLogType = "1";
                            objCallLogEntry.setType(strCallLogType);
                            objCallLogEntry.setName(cursor.getString(2) == null ? "Unknown" : cursor.getString(2));
                            objCallLogEntry.setNumber(cursor.getString(3));
                            Locale locale = new Locale("en");
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", locale);
                            // DATE holds epoch milliseconds. It is formatted year first, down to
                            // the minute, on a 24-hour clock in the device's default time zone. A
                            // non-numeric value throws, and the row is skipped.
                            String dateString = formatter.format(new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)))));
                            objCallLogEntry.setDate(dateString);
                            objCallLogEntry.setDuration(cursor.getString(5));
                            count++;
                            callLogEntryHashTable.put(count, objCallLogEntry);
                        } catch (Exception exp) {
                            AppLogger.appendLog(appContext,logTag + "Exception in startGeneratingCallLogXml() :: " + AppUtils.stackTraceToString(exp));
                        }
                        // moveToNext() returns false after the last row, which is the loop's
                        // normal exit.
                        if (!cursor.moveToNext())
                            break;
                    }
                } catch (Exception exp) {
                    AppLogger.appendLog(appContext,logTag + "Exception in startGeneratingCallLogXml() 1 :: " + AppUtils.stackTraceToString(exp));
                } finally {
                    // Closing in finally releases the cursor even when the loop throws outside the
                    // inner catch.
                    cursor.close();
                }
                if (!isCancelled()) {
                    result = writeXml(callLogEntryHashTable);
                    AppLogger.appendLog(appContext,logTag + "startGeneratingCallLogXml() response :: " + result);
                    if (result.equalsIgnoreCase(XML_SUCCESSFULL)) {
                        File simpleCallLogDir = getCallLogsDirectory();
                        if (simpleCallLogDir != null) {
                            xmlFiles.add(simpleCallLogDir + File.separator + "calllogs.xml");
                            zipFile(xmlFiles);
                            // zipFile logs and swallows its own errors, so the existence of the
                            // zip is the only sign that zipping worked.
                            if (!new File(simpleCallLogDir, zipName + ".zip").exists())
                                result = "FAIL";
                        } else {
                            // getCallLogsDirectory returns null when the directory cannot be
                            // created.
                            return "unable to create directory";
                        }
                    } else {
                        return result;
                    }
                } else {
                    result = appContext.getResources().getString(R.string.CANCELLED);
                }
            } else {
                // The cursor can be non-null but empty here. The finally above covers only the
                // non-empty branch, so it is closed separately.
                if (cursor != null)
                    cursor.close();
                result = appContext.getResources().getString(R.string.ERROR_CALLLOGS_EMPTY);
            }
        } catch (Exception exp) {
            AppLogger.appendLog(appContext,
                    logTag + "Exception in startGeneratingCallLogXml() 2 :: "
                            + AppUtils.stackTraceToString(exp));
        }
        AppLogger.appendLog(appContext,logTag + "startGeneratingCallLogXml() response 1 :: " + result);
        return result;
    }

    /**
     * Sends the zip through RetrofitUtility.uploadMultiPartFile with this object as the progress
     * listener, so onProgress drives the progress notification, then passes the server reply to
     * handleResult. An exception anywhere in the call is only printed, and handleResult is not
     * reached for that run.
     */
    private void uploadToServerZip(String uri, String folder, String name, String user, String pwd,
                                   String enc_password, String uuid, String outputFile, String dedup, String deviceIdByServer) {
        String strResult = "";
        String strFile = "calllogs.xml";
        try {
            AppLogger.appendLog(appContext,logTag + "Inside uploadToServer_zip()");
            RetrofitUtility retrofitUtility = new RetrofitUtility(appContext);
            strResult = retrofitUtility.uploadMultiPartFile(uri, folder, name, user, pwd, enc_password, uuid, outputFile, dedup, deviceIdByServer, strFile, this);
            // Only with dedup on: the first device id rejection rebuilds the bucket and, unless
            // the run was cancelled, reruns the whole handling. The rerun reports through its own
            // nested handleResult, and an upload it starts returns upload_in_progress, which
            // makes the handleResult below return at once.
            if(dedup!=null && dedup.equalsIgnoreCase("yes")&& strResult.equalsIgnoreCase("INVALID DEVICE ID") && !bucketRetried){
                bucketRetried = true;
                AppLogger.appendLog(appContext,logTag+ "INVALID DEVICE ID");
                BucketDedupCreator bucketDedapCreator = new BucketDedupCreator();
                String response = bucketDedapCreator.createBucketDedup2(appContext,false);
                if(response.equalsIgnoreCase("SUCCESS") && !isCancelled()){
                    strResult = startCallLogHandling();
                }
            }
            handleResult(strResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the listed files into "<calllogs dir>/<zipName>.zip" with ZipArchiver; a null or
     * empty list writes nothing. On an exception the partial zip is deleted, which makes the
     * existence check in generateCallLogXml report FAIL.
     */
    private void zipFile(ArrayList<String> fileList) {
        try {
            if (fileList != null && fileList.size() > 0) {
                String zipFolderPath = "";
                File simpleCallLogDir = getCallLogsDirectory();
                zipFolderPath = simpleCallLogDir + File.separator + zipName + ".zip";
                ZipArchiver fileZipObj = new ZipArchiver(fileList, zipFolderPath);
                fileZipObj.writeZip();
            }
        } catch (Exception Ex) {
            AppLogger.appendLog(appContext,logTag + "Exception in zipFile() :: "+ AppUtils.stackTraceToString(Ex));
            new File(getCallLogsDirectory() + File.separator + zipName + ".zip").delete();
        }
    }
    /**
     * Static entry point that CallLogObserver calls on each change, since the nested class holds
     * no uploader instance; it recomputes the shared cancelled flag.
     */
    static void refreshUploadState(Context context) {
        updateUploadState(context);
    }
    /**
     * Reads the static volatile flag, so a value written on the observer thread is seen at the
     * next poll on the working thread.
     */
    private boolean isCancelled() {
        return cancelled;
    }

    /**
     * Deletes each file directly inside the calllogs directory, then the directory itself,
     * ignoring failures. getCallLogsDirectory creates the directory when it is missing, so this
     * call may create it only to remove it.
     */
    private void deleteXmlFile() {
        try {
            File directory;
            directory = getCallLogsDirectory();
            if (directory != null) {
                File[] children = directory.listFiles();
                if (children != null)
                    for (File child : children)
                        child.delete();
                directory.delete();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Checks cancellation once more before the query and returns the CANCELLED resource string,
     * without reading the call log, when it is set.
     */
    private String getCallLogResult() {
        String result = "";
        if (!isCancelled()) {
            result = generateCallLogXml();
        } else {
            result = appContext.getResources().getString(R.string.CANCELLED);
        }
        return result;
    }

    /**
     * Writes one <callLog> root with a <call> element per entry, carrying identifier, name, type,
     * number, date and duration attributes. Returns "SUCCESS" only when every loop step completed
     * and an MD5 of the finished file was computed. Other returns: "unable to create directory"
     * when the output stream cannot be opened, "FAIL" on other errors, and "" for a null or empty
     * table.
     */
    private String writeXml(Hashtable<Integer, CallLogEntry> callLogEntryHashTable) {
        String resultValue = "FAIL";
        FileOutputStream fOut = null;
        XmlSerializer serializer = Xml.newSerializer();
        File directory = getCallLogsDirectory();
        File file = new File(directory, "calllogs.xml");
        try {
            // A failing createNewFile is only logged; the FileOutputStream below decides whether
            // writing can go on.
            file.createNewFile();
        } catch (Exception exp) {
            AppLogger.appendLog(appContext,logTag + "Exception in generateXml() :: "+ AppUtils.stackTraceToString(exp));
        }
        try {
            fOut = new FileOutputStream(file);
        } catch (FileNotFoundException ex) {
            AppLogger.appendLog(appContext,logTag + "FileNotFoundException in generateXml() :: "+ AppUtils.stackTraceToString(ex));
        }
        if (fOut == null) {
            return "unable to create directory";
        }
        // counter starts at 1 so the first loop step opens the root tag. It then counts the steps
        // that finished without an exception.
        int counter = 1;
        if (callLogEntryHashTable != null && callLogEntryHashTable.size() > 0) {
            try {
                serializer.setOutput(fOut, "UTF-8");
                serializer.startDocument(null, Boolean.valueOf(true));
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                int hashTableSize = callLogEntryHashTable.size();
                CallLogEntry CallLogInfo1 = null;
                AppLogger.appendLog(appContext,"===> OnCallogUploadClass -> generateXml() :: Total CallLogs present in the device :: "
                        + hashTableSize + " :: <===");
                for (int i = 0; i < hashTableSize; i++) {
                    try {
                        CallLogInfo1 = callLogEntryHashTable.get(i+1);
                        if (counter == 1) {
                            serializer.startTag("", "callLog");
                        }
                        // A missing key is logged and skipped but still counts as a finished step.
                        if (CallLogInfo1 != null) {
                            serializer.startTag("", "call");
                            serializer.attribute("", "callLogIdentifier",
                                    CallLogInfo1.getIdentifier());
                            serializer.attribute("", "name",
                                    CallLogInfo1.getName());
                            serializer.attribute("", "callLogType",
                                    CallLogInfo1.getType());
                            serializer.attribute("", "number",
                                    CallLogInfo1.getNumber());
                            serializer.attribute("", "date",
                                    CallLogInfo1.getDate());
                            serializer.attribute("", "duration",
                                    CallLogInfo1.getDuration());
                            serializer.endTag("", "call");
                        } else {
                            AppLogger.appendLog(appContext,logTag +"CallLogInfo is null");
                        }
                        counter++;
                    } catch (Exception exp) {
                        AppLogger.appendLog(appContext,logTag + "Exception in generateXml() 1 :: " + AppUtils.stackTraceToString(exp));
                    }
                }
                // counter reaches size + 1 only if every iteration got to counter++ without an
                // exception; otherwise the closing tag, flush and close are skipped, and the
                // result stays FAIL.
                if (counter == (callLogEntryHashTable.size() + 1)) {
                    serializer.endTag("", "callLog");
                    serializer.endDocument();
                    serializer.flush();
                    fOut.close();
                }

                //Compute checksum
                String md5 = AppUtils.computeMd5(file.getAbsolutePath());
                if(md5!=null && counter == (callLogEntryHashTable.size() + 1)) {
                    // BackupUtility.getAccountName() later returns this MD5 as the search key in
                    // checkFileExists and as the uuid sent with the upload.
                    BackupUtility.setAccountName(md5);
                    resultValue = "SUCCESS";
                }
            } catch(Exception Ex) {
                AppLogger.appendLog(appContext,logTag + "Exception in generateXml() 2 :: "+ AppUtils.stackTraceToString(Ex));
            }
        } else {
            // An empty or null table returns "", which handleResult reports as a failure task and
            // showNotification as a failed backup.
            resultValue = "";
        }
        try {
            // Covers the paths that skipped the earlier close. Closing a FileOutputStream a second
            // time has no effect, and any exception here is ignored.
            fOut.close();
        } catch (Exception ex) {
        }
        return resultValue;
    }

    /**
     * Returns a "calllogs" directory under getFilesDir(), creating it with one mkdir when absent.
     * It returns null when that mkdir fails or an exception is thrown. Each call recreates the
     * directory if it is missing.
     */
    private File getCallLogsDirectory() {
        try {
            File callLogsDir = null;
            File filesDir =  appContext.getFilesDir();
            callLogsDir = new File(filesDir, "calllogs");
            if (!callLogsDir.exists()) {
                if (!callLogsDir.mkdir()) {
                    callLogsDir = null;
                }
            }
            return callLogsDir;
        } catch (Exception ex) {
            AppLogger.appendLog(appContext,logTag + "Exception in getCalllogsDirectory() :: "+ AppUtils.stackTraceToString(ex));
            return null;
        }
    }

    /**
     * Returns the ConnectivityManager type constant of the active network, or null when there is
     * none or the lookup throws.
     */
    private Integer getActiveNetworkType() {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.getType();
            }
        } catch (Exception ex) {
        }
        return null;
    }

	/**
	 * Finishes a run. It ignores the in-progress marker, cleans up and stops observing. Then,
	 * unless AppUtils.isEnabled() is true, it shows the notification, sends the task status, moves
	 * the upload queue on and reports errors. It is called from uploadToServerZip, from
	 * startUpload, and recursively for the token retry.
	 */
	private void handleResult(String strResult) {
        final String XML_SUCCESSFULL = "SUCCESS";
        final String XML_FILE_ALREADY_EXISTS = "FILE ALREADY EXISTS";
        final String CALLLOGS_IS_EMPTY = "Call Logs is empty";
        try {
            // upload_in_progress comes back from startCallLogUpload after uploadToServerZip has
            // already passed the real result through this method, so returning here keeps one run
            // from being handled twice.
            if(strResult.equals(appContext.getResources().getString(R.string.upload_in_progress))) {
                return;
            }
            // Cleanup and unregistering run before the AppUtils.isEnabled() check, so they happen even
            // when the notification is skipped.
            deleteXmlFile();
            if(observer!=null){
                appContext.getApplicationContext().getContentResolver().unregisterContentObserver(observer);
            }
            observerThread.quit();
            String dedup = prefs.getString("dedup", "no");
            // A true value returns from inside the try, so the status task, the queue step and the
            // error report after the try are skipped too.
            if(AppUtils.isEnabled()) {
                return;
            }
            showNotification(strResult);
            String filePath = getCallLogsDirectory() + File.separator;
            if (uploadFolder == null)
                if(dedup.equalsIgnoreCase("yes"))
                    uploadFolder = "/Contacts/";
                else
                    uploadFolder = "/" + AppUtils.getDeviceIdentifier(appContext) + "/Call Logs/";

            // Task status after trimming: SUCCESS sends "S"; "" and unmatched results send "F";
            // FILE ALREADY EXISTS and Call Logs is empty send nothing. Example: " SUCCESS " trims
            // to SUCCESS and sends "S", while " " is not "" and ends in the final else as "F".
            if (strResult.equals(""))
                AppUtils.sendTaskInBackground(appContext, "F", "16");
            else if (strResult.trim().equalsIgnoreCase(XML_SUCCESSFULL))
                AppUtils.sendTaskInBackground(appContext, "S", "16");
            else if (strResult.trim().equals(XML_FILE_ALREADY_EXISTS)
                    || strResult.trim().equalsIgnoreCase(CALLLOGS_IS_EMPTY)){
            }
            else if(strResult.toUpperCase().contains("INVALID TOKEN") && !tokenRetried){
                tokenRetried = true;
                AppUtils.callGetUploadTokenTask(appContext, false, true);
                AppLogger.appendLog(appContext,"In OnCallogUploadClass -> handleResult(): Utility.callGetUploadTokenTask() called");
                handleResult(startCallLogHandling());
                return;
            }
            else
                AppUtils.sendTaskInBackground(appContext,"F", "16");

            // Runs after every branch above except the token retry, including FILE ALREADY EXISTS.
            progressNotifier.cancelCategoryNotification(appContext, 5);
        }catch (Exception e){
            e.printStackTrace();
        }
        // A cancelled run does not move the upload queue on, but the error report below can still
        // run.
        if(!isCancelled()) {
            AppLogger.appendLog(appContext,logTag + " handleResult ---- >>>> " +strResult);
            UploadCategoriesHandler handler = new UploadCategoriesHandler(appContext);
            handler.removeCurrentAndProcessNext();
        }
        // Only the literal "CANCELLED" is excluded, compared without case. While the device is
        // online, FILE ALREADY EXISTS, permission and empty-log results are also sent as errors.
        if(AppUtils.isNetworkConnected(appContext) && !strResult.equalsIgnoreCase(XML_SUCCESSFULL) && !strResult.equalsIgnoreCase("CANCELLED")) {
            AppUtils.reportApiError(appContext,"/evs/v1/uploadFile", "Error : " + strResult, "true");
        }
    }

    // Treats the upload as cancelled once no call log category row is still marked as uploading.
    private static void updateUploadState(Context context){
        Cursor cursor = null;
        try{
            // Matches category 5 rows that are marked uploading and whose status is not 3.
            // Example: when the only such row's status changes to 3, the query returns zero rows
            // and cancelled becomes true. A null cursor also sets it true; an exception leaves it
            // unchanged.
            String selection = UploadColumns.CATEGORY + " = ? AND " + UploadColumns.UPLOADING + " = ? AND " + UploadColumns.STATUS + " <> ?";
            String[] selArgs = new String[]{String.valueOf(5), String.valueOf(1), String.valueOf(3)};
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, selection, selArgs, null);
            cancelled = !(cursor != null && cursor.getCount() > 0);
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            if(cursor!=null)
                cursor.close();
        }
    }
	/**
	 * True only when the active network has type TYPE_WIFI; no active network gives false.
	 */
	private boolean isWifiConnected() {
        final Integer activeNetworkType = getActiveNetworkType();
        return activeNetworkType != null
                ? activeNetworkType.equals(ConnectivityManager.TYPE_WIFI) : false;
    }

	/**
	 * Blocks the caller until the checksum search finishes: searchWithRetry runs on a new thread
	 * that is joined at once. Returns getMatched(), or false without searching when the run is
	 * already cancelled. An interrupt during join is printed, and getMatched() is read anyway.
	 */
	private boolean checkFileExists() {
        boolean matchFound = false;
        prefs.getString("username", "");
        prefs.getString("servername", "");
        String dedup = prefs.getString("dedup", "no");
        prefs.getString("device_id_byserver", "");

        // uploadFolder is assigned only while null, so whichever of checkFileExists,
        // startCallLogUpload or handleResult runs first fixes it for this instance.
        if (uploadFolder == null)
            if(dedup.equalsIgnoreCase("yes"))
                uploadFolder = "/Call Logs/";
            else
                uploadFolder = "/" + AppUtils.getDeviceIdentifier(appContext) + "/Call Logs/";

        // This is the MD5 that writeXml stored through BackupUtility.
        final String accountName = BackupUtility.getAccountName();
        if (!isCancelled()) {
            try {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fileUploader.searchWithRetry(uploadFolder,accountName);
                    }
                });
                th.start();
                th.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            matchFound = fileUploader.getMatched();

        }
        return matchFound;
    }

    /**
     * Acts only while the uploading row's category is 5. Being offline sets networkUnavailable.
     * Being online but not on Wi-Fi, with an UploadMethod preference that lacks "data", also sets
     * it and posts the cellular-disconnected notice. Any other online case clears it.
     */
    private void updateNetworkState(){
        int uploadStatus = getUploadStatus(appContext);
        if(uploadStatus == 5) {
            if (AppUtils.isNetworkConnected(appContext))
                if (!isWifiConnected() && !isDataUploadMethod()) {
                    networkUnavailable = true;
                    AppUtils.notifyCellularDisconnected(appContext.getApplicationContext());
                } else {
                    networkUnavailable = false;
                }
            else
                networkUnavailable = true;
        }
    }

	/**
	 * Example: sent 512 of total 2048 gives 51200 / 2048 = 25. The product is computed in long
	 * before the int cast, so large byte counts do not overflow. A total of 0 throws
	 * ArithmeticException, which is swallowed and leaves progress unchanged.
	 */
	private void updateProgress(long sent, long total) {
        try {
            int prog = (int) (sent * 100 / total);
            setProgress(prog);
            progressNotifier.showBackingUpProgress(appContext, 5, prog);
        } catch (Exception ex) {
        }
    }
    private void prepareUpload(Context context){
        AppUtils.notifyBackupAllUpdated(context);
    }

    /**
     * Reads UploadMethod from the preferences file named by AppUtils.getPrefsName. Any value
     * containing "data" counts, and a missing value gives false.
     */
    private boolean isDataUploadMethod() {
        String pref = "";
        SharedPreferences settings = appContext.getSharedPreferences(AppUtils.getPrefsName(appContext), Context.MODE_PRIVATE);
        pref = settings.getString("UploadMethod", "");
        if (pref.contains("data")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps a result string to user feedback after cancelling both backup notifications. Only the
     * failure, SUCCESS, FILE ALREADY EXISTS and FAIL branches reach the end, which marks the first
     * backup done and shows a backup notification. Every other branch returns early after a toast,
     * a data wipe, a server address lookup or a broadcast. Unmatched results return with nothing
     * shown.
     */
    @SuppressLint("SimpleDateFormat")
	private void showNotification(String result) {
        String sMessage;
        String XML_SUCCESS = "SUCCESS";
        String XML_ALREADY_EXISTS = "FILE ALREADY EXISTS";
        progressNotifier.cancelBackupNotification(appContext);
        notificationHelper.cancelBackupNotification(appContext);
        Locale locale = new Locale("en");
        // Timestamp for the statuscallogs line: an English month abbreviation, a 12-hour clock and
        // an AM/PM marker.
        SimpleDateFormat dateFormaat = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa",locale);
        Date date = new Date();
        String sDateTime = dateFormaat.format(date);
        SharedPreferences settings = appContext.getSharedPreferences(AppUtils.getPrefsName(appContext), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // The statuscallogs preference is written only when this field equals 3.
        int callLogsStatus = AppUtils.getFieldForCode(appContext, 5);
        // null is tested first, so the equalsIgnoreCase calls below never see null. An empty
        // result is treated as a failure.
        if ((result == null || result.equals(""))
                || result.equalsIgnoreCase("Permission Disabled")
                || result.equals("unable to create directory")) {

            statusNotifications.setPwd(appContext.getString(R.string.CALLLOGS_BACKUP_FAILED));
            String sStatus = appContext.getResources()
                    .getString(R.string.CALLLOGS_BACKUP_FAILED);
            if (callLogsStatus == 3) {
                editor.putString(
                        "statuscallogs",
                        appContext.getResources().getString(
                                R.string.ERROR_BACKUP_FAILED)
                                + " (" + sDateTime + ")");
                editor.apply();
            }
            sMessage = sStatus;
        } else if (result.equalsIgnoreCase(XML_SUCCESS)) {
            statusNotifications.setPwd(appContext.getResources().getString(
                    R.string.CALLLOGS_BACKEDUP));
            String sStatus = appContext.getResources().getString(
                    R.string.CALLLOGS_BACKEDUP);
            if (callLogsStatus == 3) {
                editor.putString(
                        "statuscallogs",
                        appContext.getResources().getString(
                                R.string.BACKED_UP)
                                + " (" + sDateTime + ")");
                editor.apply();
            }
            sMessage = sStatus;
        } else if (result.equalsIgnoreCase(XML_ALREADY_EXISTS)) {
            statusNotifications.setPwd(appContext.getResources().getString(
                    R.string.CALLLOGS_BACKUP_UPDODATE));
            String sStatus = appContext.getResources().getString(
                    R.string.CALLLOGS_BACKUP_UPDODATE);
            if (callLogsStatus == 3) {
                editor.putString(
                        "statuscallogs",
                        appContext.getResources().getString(
                                R.string.BACKUP_UPDODATE)
                                + " (" + sDateTime + ")");
                editor.apply();
            }
            sMessage = sStatus;
        } else if (result.equalsIgnoreCase("Upload Cancelled")) {
            statusNotifications.setPwd(appContext.getResources().getString(
                    R.string.CANCELLED_CALL_LOG_BACKUP));
            if (callLogsStatus == 3) {
                editor.putString(
                        "statuscallogs",
                        appContext.getResources().getString(
                                R.string.CANCELLED_CALL_LOG_BACKUP)
                                + " (" + sDateTime + ")");
                editor.apply();
            }

            // Toast.makeText needs a thread with a Looper, so the toast is posted to the main
            // handler instead of being shown directly.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, R.string.CANCELLED_CALL_LOG_BACKUP,
                            Toast.LENGTH_SHORT).show();
                }
            });

            return;
        } else if (result
                .equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, appContext.getResources().getString(R.string.MESG_QUOTA_FULL),
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (result.equalsIgnoreCase("FAIL")) {
            statusNotifications.setPwd(appContext.getResources().getString(
                    R.string.CALLLOGS_BACKUP_FAILED));
            String sStatus = appContext.getResources().getString(
                    R.string.CALLLOGS_BACKUP_FAILED);
            if (callLogsStatus == 3) {
                editor.putString(
                        "statuscallogs",
                        appContext.getResources().getString(
                                R.string.ERROR_BACKUP_FAILED)
                                + " (" + sDateTime + ")");
                editor.apply();
            }
            sMessage = sStatus;
        }else if (result.equalsIgnoreCase("Call Logs is empty")) {
            statusNotifications.setPwd(appContext.getResources().getString(
                    R.string.ERROR_CALLLOGS_EMPTY));
            if (callLogsStatus == 3) {
                editor.putString(
                        "statuscallogs",
                        appContext.getResources().getString(
                                R.string.ERROR_CALLLOGS_EMPTY)
                                + " (" + sDateTime + ")");
                editor.apply();
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, R.string.ERROR_CALLLOGS_EMPTY,
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;

        } else if (result.equalsIgnoreCase("invalid username or password") || result.equalsIgnoreCase("INVALID PASSWORD")) {
            AppLogger.appendLog(appContext,"Utility.deleteAlldata() called from OnCallogUploadClass - > showNotification() :: "+result);
            // AppUtils.deleteAllData runs for this reply and for the authentication,
            // not-configured, cancelled-account and blocked replies below, each before its toast.
            AppUtils.deleteAllData(appContext);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, R.string.ERROR_PASSWORD_CHANGE,
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (result.contains("INVALID SERVER ADDRESS")) {
            // Fetches the server address again with the stored username and password; no
            // notification is shown. This branch and the later ones using contains match a
            // case-sensitive substring anywhere in the reply, unlike the whole-string
            // equalsIgnoreCase branches.
            HttpUtils.getServerAddress2(prefs.getString("username", ""),
                    prefs.getString("password", ""), appContext, false);
            return;
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            AppLogger.appendLog(appContext,"Utility.deleteAlldata() called from OnCallogUploadClass - > showNotification() 1:: " + result);
            AppUtils.deleteAllData(appContext);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, R.string.MSG_AUTHEHTICATION_FAILED,
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
            AppLogger.appendLog(appContext,"Utility.deleteAlldata() called from OnCallogUploadClass - > showNotification() 2:: " + result);
            AppUtils.deleteAllData(appContext);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, R.string.accountnotyetconfigured,
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (result.contains("you are trying to access a cancelled account")) {
            AppLogger.appendLog(appContext,"Utility.deleteAlldata() called from OnCallogUploadClass - > showNotification() 3:: " + result);
            AppUtils.deleteAllData(appContext);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, R.string.try_to_access_cancelled_account,
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }else if (result.contains("ACCOUNT IS BLOCKED")) {
            AppLogger.appendLog(appContext,"Utility.deleteAlldata() called from OnCallogUploadClass - > showNotification() 4:: " + result);
            AppUtils.deleteAllData(appContext);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, R.string.account_blocked,
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }else if (result.contains("Your account is temporarily unavailable")) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, R.string.ERROR_ACCOUNT_MAINTENANCE,
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }else if(result.contains("INVALID DEVICE ID")){
            AppUtils.sendErrorDialogBroadcast(appContext);
            return;
        } else {
            return;
        }

        // Reached only from the branches that set sMessage.
        AppUtils.markFirstTimeBackupDone(appContext);
        progressNotifier.showBackupNotification(appContext, 5, sMessage);
    }


    /**
     * Static, so it keeps no reference to an uploader. Both onChange overloads recompute the
     * shared cancelled flag through the application instance, on observerThread's handler.
     */
    private static class CallLogObserver extends ContentObserver {
        CallLogObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            refreshUploadState(IDriveApplication.getInstance());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            refreshUploadState(IDriveApplication.getInstance());
        }
    }
	
    /**
     * Runs the same generate, check and upload chain as startUpload, but without notifications or
     * the AppUtils.isEnabled() check, and returns a result instead of handling it; both retry
     * paths use it. Returns "Permission Disabled" when either permission is missing, the
     * generation result when it is not SUCCESS, "FILE ALREADY EXISTS", the CANCELLED string, or
     * whatever startCallLogUpload returns.
     */
    private String startCallLogHandling() {
        final String noPermission = "Permission Disabled";
        String callLogResult = noPermission;
        String uploadResult = "";

        if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(appContext, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            callLogResult = getCallLogResult();
        }

        AppLogger.appendLog(appContext,"start CallLog Handling ---->" + callLogResult);

        if (callLogResult.equalsIgnoreCase("SUCCESS")) {
            boolean checkResult = checkFileExists();

            // Cancellation is checked again after the blocking search, since the flag may have
            // changed while it ran.
            if (!isCancelled()) {
                if (checkResult) {
                    uploadResult = "FILE ALREADY EXISTS";
                } else {
                    if (!isCancelled()) {
                        uploadResult = startCallLogUpload();
                    } else
                        uploadResult = appContext.getResources().getString(R.string.CANCELLED);
                }
            } else
                uploadResult = appContext.getResources().getString(R.string.CANCELLED);
        } else {
            uploadResult = callLogResult;
        }
        return uploadResult;
    }

    /**
     * Collects credentials from prefs and calls uploadToServerZip synchronously. Unless that call
     * hit an exception, the reply has already gone through handleResult by the time
     * upload_in_progress is returned. When cancelled, nothing is sent and the CANCELLED string is
     * returned.
     */
    private String startCallLogUpload() {
        AppLogger.appendLog(appContext,logTag + "Inside startCallLogUpload()");
        prepareUpload(appContext);
        // Must match the path zipFile writes. Example: ".../calllogs/abc.zip" gives outputFile
        // "abc.zip", which is URL-encoded below as the upload file name.
        String inputFolder = getCallLogsDirectory() + File.separator + zipName + ".zip";
        String outputFile = inputFolder.substring(inputFolder.lastIndexOf(File.separator) + 1);

        String userName = prefs.getString("username", "");
        String server = prefs.getString("servername", "");
        String password = prefs.getString("password", "");
        String enc_password = prefs.getString("encpassword", "");
        // Encrypt Password
        if (enc_password != null && !enc_password.equalsIgnoreCase("")) {
            // Only a non-empty stored encpassword is encrypted; an empty value is sent as it is.
            enc_password = AppUtils.encryptPassword(appContext,enc_password);
        }

        String dedup = prefs.getString("dedup", "no");
        String deviceIdByServer = prefs.getString("device_id_byserver", "");

        if (uploadFolder == null)
            if(dedup.equalsIgnoreCase("yes"))
                uploadFolder = "/Call Logs/";
            else
                uploadFolder = "/" + AppUtils.getDeviceIdentifier(appContext) + "/Call Logs/";

        // The endpoint host comes from the servername preference.
        String uri = "https://"+server+"/evs/v1/uploadFile";

        String fileName = "";
        try {
            // If encoding throws, fileName stays "" and that is sent as the name.
            fileName = URLEncoder.encode(outputFile, "UTF-8");
        } catch (Exception exp) {
            AppLogger.appendLog(appContext,logTag+"Exception in startCallLogUpload() :: " + AppUtils.stackTraceToString(exp));
        }
        // The MD5 written by writeXml, sent as the uuid.
        final String uuid = BackupUtility.getAccountName();
        String uplStatus = "";
        if (!isCancelled()) {
            uploadToServerZip(uri, uploadFolder, fileName, userName, password, enc_password, uuid, inputFolder, dedup, deviceIdByServer);
            uplStatus = appContext.getResources().getString(R.string.upload_in_progress);
        } else {
            uplStatus = appContext.getResources().getString(R.string.CANCELLED);
        }
        return uplStatus;
    }

    /**
     * Called by RetrofitUtility while the zip is sent; it feeds updateProgress.
     */
    @Override
    public void onProgress(long progress, long total) {
        updateProgress(progress, total);
    }
    public void setProgressListener(UploadProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Returns the CATEGORY of the first row marked uploading, in the provider's default order, or
     * -1 when there is none or the query fails. updateNetworkState acts only when this is 5.
     */
    int getUploadStatus(Context context) {
        int status = -1;
        Cursor cursor = null;
        try {
            String exp = UploadColumns.UPLOADING + " = ?";
            String[] args = new String[]{String.valueOf(1)};
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, exp, args, null);
            if(cursor!=null && cursor.getCount()>0 && cursor.moveToFirst())
                status = cursor.getInt(cursor.getColumnIndex(UploadColumns.CATEGORY));
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            if(cursor!=null)
                cursor.close();
        }
        return status;
    }

    /**
     * Stores the percentage and forwards it to the listener when one is set.
     */
    public void setProgress(int prog) {
        this.progress = prog;
	        if(progressListener!=null)
	        	progressListener.onProgress(prog);
    }

    /**
     * Entry point for a run. Clearing the shared cancelled flag first keeps a value left by an
     * earlier run from stopping this one. It then checks the network, generates the backup and
     * hands the outcome to handleResult, or leaves that to uploadToServerZip once an upload
     * starts.
     */
    public void startUpload() {
        cancelled = false;
        updateNetworkState();
        if(networkUnavailable){
            AppLogger.appendLog(appContext,logTag + " :: Network check failed ");
            // On a failed network check the category is marked completed, work tagged
            // uploadServiceWorkManagerTag is cancelled and observing stops. No notification is
            // shown, and handleResult is not called.
            AppUtils.markStatusCompleted(appContext, 5);
            WorkManager.getInstance(appContext.getApplicationContext()).cancelAllWorkByTag("uploadServiceWorkManagerTag");
            if(observer!=null){
                appContext.getApplicationContext().getContentResolver().unregisterContentObserver(observer);
            }
            observerThread.quit();
            return;
        }
        notificationHelper.cancelBackupNotification(appContext);
        // Shows the progress notification at 0 before generation begins.
        progressNotifier.showBackingUpProgress(appContext, 5, 0);
        AppLogger.appendLog(appContext,logTag + ":start Calllogs Handling");
        String result = "";
        String XML_FILE_ALREADY_EXISTS = "FILE ALREADY EXISTS";
        String XML_SUCCESSFULL = "SUCCESS";
        // Both permissions must be granted. Otherwise the run ends through handleResult with
        // "Permission Disabled", which showNotification treats as a failure.
        if (PermissionUtils.hasPermissions(appContext, permissions)){
            if (!isCancelled()) {
                result = getCallLogResult();
            } else {
                AppLogger.appendLog(appContext,logTag +": checkStatus() true");
                result = "";
            }
        } else {
            AppLogger.appendLog(appContext,logTag +": Calllogs permission denied");
            result = "Permission Disabled";
        }

        // Upload path: once startCallLogUpload starts, uploadToServerZip calls handleResult
        // itself, so this method returns without calling it again.
        if (result.equalsIgnoreCase(XML_SUCCESSFULL)) {
            AppLogger.appendLog(appContext,logTag +": calllogs.xml generated successfully");
            // The checksum search blocks here, and cancellation is checked again once it returns.
            boolean checkResult = checkFileExists();
            if (!isCancelled()) {
                if (checkResult) {
                    AppLogger.appendLog(appContext,logTag +": calllogs.xml already exist");
                    result = XML_FILE_ALREADY_EXISTS;
                } else {
                    // With active set, this returns before uploading and before handleResult.
                    if(AppUtils.isEnabled()){
                        return;
                    }
                    if(isCancelled()){
                        result = appContext.getResources().getString(R.string.CANCELLED);
                        AppLogger.appendLog(appContext,logTag +": startCallLogHandling() 1 calllogs upload cancelled");
                    }else{
                        startCallLogUpload();
                        return;
                    }

                        }
            } else {
                result = appContext.getResources().getString(R.string.CANCELLED);
                AppLogger.appendLog(appContext,logTag +": startCallLogHandling() 2 calllogs upload cancelled");
            }
        } else if (result.equalsIgnoreCase(appContext.getResources().getString(R.string.CANCELLED))
                || result.equalsIgnoreCase(appContext.getResources().getString(R.string.ERROR_CALLLOGS_EMPTY))
                || result.equals("Permission Disabled") || result.equalsIgnoreCase("FAIL")
                || result.equals("unable to create directory")) {
        } else
            return;

        // Reached for FILE ALREADY EXISTS, for a cancellation found after the search, and for the
        // listed generation results. Any other result returned above without handleResult, so no
        // notification, task status or queue step follows for it.
        handleResult(result);
    }
}
