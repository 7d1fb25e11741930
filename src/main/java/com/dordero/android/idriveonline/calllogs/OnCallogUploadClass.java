/*
 * Backs up the phone's call log: it reads every row from the system call log, writes the rows to
 * calllogs.xml in an app-private folder, records the file's MD5 and zips it as <deviceId>.zip. It
 * then asks the server whether a file with that hash already exists and, if not, uploads the zip
 * through RetrofitUtility, which reports progress back through the callback. Control runs
 * startCallLogHandling, then XML generation and zipping, then isFileExist, then startCallLogUpload
 * and uploadToServer_zip, and every outcome ends in handleResult. handleResult deletes the
 * temporary files, updates notifications and status text, records an upload summary and advances
 * the upload queue. A static cancel flag is refreshed by a ContentObserver on the upload category
 * table, running on a private HandlerThread, and checkStatus reads it between steps so a change of
 * current category stops the work. The constructor registers the observer and starts the thread,
 * and the end paths unregister and quit them.
 */
package com.dordero.android.idriveonline.calllogs;

import android.Manifest;
import android.content.ContentResolver;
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
import android.provider.CallLog;
import android.util.Xml;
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
import com.dordero.android.idriveonline.util.UploadCategoriesHandler;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.idriveonline.util.XMLParser;
import com.dordero.android.retrofit.RetrofitUtility;
import com.dordero.android.workmanager.UtilityWorkManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlSerializer;

import permissions.dispatcher.PermissionUtils;

/**
 * Implements the Retrofit upload callback so the multipart upload can report bytes sent through
 * fileUploadProgressUpdateCallBackMethod.
 */
public class OnCallogUploadClass implements RetrofitUtility.FileUploadCallBackInterface {
    /**
     * Used as the prefix of every log line and as the name of the background HandlerThread.
     */
    private String TAG = OnCallogUploadClass.class.getName();

    private Context context;
    private SharedPreferences settings;
    /**
     * Both helper fields are filled from IDriveNotificationHelper.getInstance(); this one is used
     * to cancel the cellular/network notification before and after the run.
     */
    private IDriveNotificationHelper mNotificationHelper_networkchange = null;
    private IDriveNotificationHelper mIDriveNotificationHelper = null;
    /**
     * Bound to the main looper so Toasts can be posted from whatever thread runs the backup.
     */
    private Handler mHandler;
    private CategoryStatusClass categoryStatusClass;
    /**
     * Both read and write access are required; startCallLogHandlingDeviceDelete checks index 0 and
     * index 1 separately.
     */
    private String[] callLogsPermissions = {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};
    /**
     * Names the zip file, so zipFile, startCallLogUpload and deleteCalllogsZipFile all build the
     * same <deviceId>.zip path.
     */
    private String deviceId = "";
    /**
     * Remote folder, set lazily by the first of isFileExist or startCallLogUpload and reused after
     * that: "/Call Logs/" when dedup is "yes", otherwise "/<model_deviceId>/Call Logs/".
     */
    private String strXmlUploadPath = null;
    private UpdateProgressInterface updateProgressInterface = null;
    /**
     * Last upload percentage passed to setProgress, between 0 and 100 while an upload runs.
     */
    private int progress = 0;
    private long contentLength;
    /**
     * Supplies the looper on which MyObserver callbacks run, so the category-table query in the
     * observer stays off the main thread.
     */
    private HandlerThread mHandlerThread = null;
    /**
     * Static, so it is shared by every instance. It is written by MyObserver and reset in the
     * constructor and uploadToServer_zip. true means the call logs category is no longer the
     * active, unfinished upload. Each instance starts it as false until the category table changes.
     */
    private static volatile boolean isCalllogsCancelled;
    /**
     * Kept in a field so handleResult and unregisterObserver can unregister the same instance that
     * the constructor registered.
     */
    private MyObserver myObserver = null;
    private String PAUSE_REASON_ENABLE_CELLULAR = "";
    /**
     * Written by networkCheck; true makes startCallLogHandling abort before any XML is generated.
     */
    private boolean pauseUpload = false;
    /**
     * Performs the server-side search by path and MD5; isFileExist reads its result after the
     * search thread finishes.
     */
    private SearchFilesForCCCSAPIClass searchFilesAPIClass = null;

    /**
     * Each new instance clears the shared cancel flag, starts its own HandlerThread and registers
     * an observer, so a caller must finish with handleResult or unregisterObserver to release
     * them.
     */
    public OnCallogUploadClass(Context context) {
        this.context = context;
        mNotificationHelper_networkchange = IDriveNotificationHelper.getInstance();
        mIDriveNotificationHelper = IDriveNotificationHelper.getInstance();
        this.settings = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        deviceId = Utility.getDeviceID(context);
        categoryStatusClass = CategoryStatusClass.getInstance();
        PAUSE_REASON_ENABLE_CELLULAR = context.getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data);
        pauseUpload = false;
        // The flag is static, so this reset also clears any cancellation left behind by an earlier
        // instance.
        isCalllogsCancelled = false;
        mHandler = new Handler(Looper.getMainLooper());
        // The thread must be started before getLooper is called for the observer's Handler on the
        // next lines.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        searchFilesAPIClass = new SearchFilesForCCCSAPIClass(context);
        myObserver = new MyObserver(new Handler(mHandlerThread.getLooper()));
        // notifyForDescendants is true, so changes to any URI under the category table also
        // refresh the cancel flag.
        context.getApplicationContext().getContentResolver().registerContentObserver(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, true, myObserver);
    }

    /**
     * Only unregisters the observer; the HandlerThread keeps running until quit is called
     * elsewhere.
     */
    public void unregisterObserver() {
        if (myObserver != null) {
            context.getApplicationContext().getContentResolver().unregisterContentObserver(myObserver);
        }
    }

    /**
     * start call logs handling
     * 1. generate call logs xml
     * 2. zip it
     * 3. upload it
     */
    public void startCallLogHandling() {
        // networkCheck changes pauseUpload only when the current category is 5; for any other
        // category it stays false and the run continues.
        networkCheck();

        // On a failed network check no summary is recorded and the queue is not advanced here; all
        // work tagged "uploadServiceWorkManagerTag" is cancelled and the observer and thread are
        // released.
        if (pauseUpload) {
            AppLogger.log(context, TAG + " :: Network check failed ");
            Utility.updateStausForNoInternet(context, 5);
            WorkManager.getInstance(context.getApplicationContext()).cancelAllWorkByTag("uploadServiceWorkManagerTag");
            unregisterObserver();
            mHandlerThread.quit();
            return;
        } else {
            mNotificationHelper_networkchange.cancelSpecialNotification(context);
        }
        // Shows the category-5 progress notification at 0% before generation starts.
        mIDriveNotificationHelper.showCCSCProgressNotification(context, 5, 0);

        String status = "";
        AppLogger.log(context, TAG + ":" + "start Calllogs Handling");
        // hasSelfPermissions passes only when both READ_CALL_LOG and WRITE_CALL_LOG are granted.
        if (PermissionUtils.hasSelfPermissions(context, callLogsPermissions)) {
            if (!checkStatus()) {
                status = generateCallLogXmlForUpload();
            } else {
                status = context.getResources().getString(R.string.CANCELLED);
            }
        } else {
            AppLogger.log(context, TAG + ": " + "Calllogs permission denied");
            status = "Permission Disabled";
        }
        // "SUCCESS" means the XML was written, its MD5 stored and the zip step run; only then is
        // the server asked about the file.
        if (status.equalsIgnoreCase("SUCCESS")) {
            AppLogger.log(context, TAG + ": " + "calllogs.xml generated successfully");
            // isFileExist blocks on a network search and compares the MD5 stored during
            // generateXml with files already in the remote folder.
            boolean isFileExist_bool = isFileExist();
            if (!checkStatus()) {
                if (isFileExist_bool) {
                    AppLogger.log(context, TAG + ": " + "calllogs.xml already exist");
                    // An unchanged backup is reported as up to date; handleResult records no
                    // summary for this result.
                    handleResult("FILE ALREADY EXISTS");
                } else {
                    // When Utility.islogout is true this branch does nothing further.
                    if (!Utility.islogout) {
                        if (!checkStatus()) {
                            // The returned status is not needed here because uploadToServer_zip
                            // calls handleResult itself once the upload finishes.
                            startCallLogUpload(); //start normal flow and uploading call logs
                        } else {
                            String result = context.getResources().getString(R.string.CANCELLED);
                            AppLogger.log(context, TAG + ": " + "startCallLogHandling() 1 calllogs upload cancelled");
                            handleResult(result);
                        }
                    }
                }
            } else {
                String result = context.getResources().getString(R.string.CANCELLED);
                AppLogger.log(context, TAG + ": " + "startCallLogHandling() 2 calllogs upload cancelled");
                handleResult(result);
            }
        } else if (status.equalsIgnoreCase(context.getResources().getString(R.string.CANCELLED))) {
            handleResult(status);
        } else
            handleResult(status);

    }

    /**
     * generate CallLog xml for upload
     *
     * @return status SUCCESS, FAIL, an error message, or "CANCELLED"
     */
    private String generateCallLogXmlForUpload() {
        String status = "";
        // The cancel flag is checked before the call log is queried, so a run cancelled in the
        // meantime never touches the provider.
        if (!checkStatus()) {
            //generate call logs xml file
            status = startGeneratingCallLogXml();
        } else {
            status = context.getResources().getString(R.string.CANCELLED);
        }

        return status;
    }

    /**
     * start generate call log xml
     * 1. zip the xml file
     *
     * @return SUCCESS, FAIL, the call logs empty message, an error message, or "CANCELLED"
     */
    private String startGeneratingCallLogXml() {
        // Builds the XML from the call log provider and then zips it; it returns the first
        // non-success status met along the way.
        Cursor managedCursor;
        ArrayList<String> filesToBeZipped = new ArrayList<>();

        ContentResolver contentResolver = context.getContentResolver();
        // Newest calls come first, and because the table keys follow cursor order the XML also
        // lists the newest call first.
        String strOrder = android.provider.CallLog.Calls.DATE + " DESC";
        // The projection order fixes the column indexes 0 to 5 read below; DATE is looked up by
        // name instead.
        String[] reqEvents = new String[]{CallLog.Calls._ID, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION};
        managedCursor = contentResolver.query(CallLog.Calls.CONTENT_URI, reqEvents, null, null, strOrder);

        String result;
        Hashtable<Integer, CallLogInfo> callLogDataArray = new Hashtable<Integer, CallLogInfo>();

        // A null cursor or zero rows gives the ERROR_CALLLOGS_EMPTY string without writing any
        // file.
        if ((managedCursor != null) && (managedCursor.getCount() > 0)) {
            managedCursor.moveToFirst();
            int index = 0;
            //traverse each call log and store in hashtable
            try {
                // Runs until the cancel flag is set or moveToNext reports no further row.
                while (true) {
                    // The double negation means: stop as soon as checkStatus reports cancellation.
                    if (!(!checkStatus()))
                        break;
                    // A failure in one row skips only that row; index is incremented only after a
                    // row has been fully read, so the keys stay contiguous from 1, which
                    // generateXml depends on.
                    try {
                        CallLogInfo callLogInfo = new CallLogInfo();

                        String id = managedCursor.getString(0);
                        callLogInfo.setEventID(id);

                        String callType = managedCursor.getString(1);
                        // Android defines types 4, 5 and 6 as voicemail, rejected and blocked;
                        // they are written as type 1, incoming. A null TYPE throws here and the
                        // row is skipped.
                        if (callType.equals("4") || callType.equals("5") || callType.equals("6")) {
                            callType = "1";
                        }
                        callLogInfo.setCallLogType(callType);

                        String name = managedCursor.getString(2);
                        // Calls without a cached contact name are written with the name "Unknown".
                        if (name == null) {
                            name = "Unknown";
                        }
                        callLogInfo.setName(name);

                        String number = managedCursor.getString(3);
                        callLogInfo.setNumber(number);

                        // An English locale keeps the formatted digits ASCII whatever the device
                        // language; HH is 24-hour, so a call at 3:05 pm in the device time zone is
                        // written with the time "15:05".
                        Locale locale = new Locale("en");
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", locale);
                        // Long.valueOf on a null or non-numeric DATE throws, which skips the row.
                        long millis = Long.valueOf(managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.DATE)));
                        String date = simpleDateFormat.format(new Date(millis));
                        callLogInfo.setDate(date);

                        String duration = managedCursor.getString(5);
                        callLogInfo.setDuration(duration);

                        // Incremented before put, so the first row is stored under key 1.
                        index++;
                        callLogDataArray.put(index, callLogInfo);

                    } catch (Exception e) {
                    }


                    if (!managedCursor.moveToNext()) {
                        break;
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                managedCursor.close();
            }

            // Re-checked after the loop so that a run cancelled mid-loop does not write a partial
            // XML.
            if (!checkStatus()) {
                //generate xml from hashtable
                result = generateXml(callLogDataArray);
                // Passes back generateXml's "" (no rows stored), "FAIL" or "unable to create
                // directory" unchanged.
                if (!result.equalsIgnoreCase("SUCCESS")) {
                    return result;
                }

                File callLogsDirectory = getCalllogsDirectory();
                if (callLogsDirectory == null) {
                    result = "unable to create directory";
                    return result;
                }
                // Only calllogs.xml goes into the zip; the list exists because Compress takes a
                // list of paths.
                filesToBeZipped.add(callLogsDirectory + File.separator + "calllogs.xml");

                // The zip outcome is not checked, so result stays "SUCCESS" once the XML has been
                // written.
                zipFile(filesToBeZipped);
            } else
                result = context.getResources().getString(R.string.CANCELLED);
        } else {
            if (managedCursor != null) {
                managedCursor.close();
            }
            result = context.getResources().getString(R.string.ERROR_CALLLOGS_EMPTY);
        }
        return result;
    }

    /**
     * zip the call logs list
     *
     * @param filesToBeZipped- list of files to be zipped
     */
    private void zipFile(ArrayList<String> filesToBeZipped) {
        // A null or empty list produces no zip file.
        if (filesToBeZipped != null && filesToBeZipped.size() > 0) {
            String outputfile = null;
            File callLogsDirectory = getCalllogsDirectory();
            // Produces <filesDir>/calllogs/<deviceId>.zip, the same path startCallLogUpload
            // uploads and deleteCalllogsZipFile removes.
            outputfile = callLogsDirectory + File.separator + deviceId + ".zip";

            new Compress(filesToBeZipped, outputfile).zip();
        }
    }

    /**
     * get call logs directory path
     *
     * @return calllogs directory path, or null if it could not be created
     */
    private File getCalllogsDirectory() {
        // Returns <filesDir>/calllogs, creating it when missing; it returns null only when the
        // folder is missing and mkdir fails.
        File filesDir = context.getFilesDir();
        File callLogsDirectory = new File(filesDir, "calllogs");

        if (!callLogsDirectory.exists()) {
            boolean isDirectoryCreated = callLogsDirectory.mkdir();
            if (isDirectoryCreated) {
                return callLogsDirectory;
            } else
                return null;
        } else {
            return callLogsDirectory;
        }
    }

    /**
     * generate xml file from call log details
     *
     * @param callLogDataArray - call logs details
     * @return "SUCCESS" if calllogs.xml can be generated, "" if call logs empty
     */
    private String generateXml(Hashtable<Integer, CallLogInfo> callLogDataArray) {
        // Writes the whole table as one <callLog> root with one <call> element per entry, then
        // stores the file's MD5 for the existence check and upload.
        XmlSerializer xmls = Xml.newSerializer();
        FileOutputStream fostream = null;
        int counter = 1;


        File callLogsDirectory = getCalllogsDirectory();
        File xmlFile = new File(callLogsDirectory, "calllogs.xml");
        try {
            // The createNewFile result is ignored; the FileOutputStream below truncates an
            // existing file anyway.
            xmlFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fostream = new FileOutputStream(xmlFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // A file that cannot be opened is reported as "unable to create directory", which
        // showNotification treats as a failed backup.
        if (fostream == null) {
            String result = "unable to create directory";
            return result;
        }

        // Stays "FAIL" when serialization throws or no MD5 can be computed.
        String xmlString = "FAIL";

        // An empty table, possible when every row was skipped, returns "", which handleResult
        // records as a failed summary.
        if (callLogDataArray != null && callLogDataArray.size() > 0) {
            try {
                xmls.setOutput(fostream, "UTF-8");
                // Writes an XML declaration with UTF-8 encoding and standalone="yes".
                xmls.startDocument(null, true);
                xmls.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                int totalRecord = callLogDataArray.size();

                // hashtable keys start at 1
                for (int rec = 0; rec < totalRecord; ) {

                    // counter is 1 only on the first pass, so the root element is opened once.
                    if (counter == 1) {
                        xmls.startTag("", "callLog");
                    }
                    ++rec;

                    CallLogInfo callLogData = callLogDataArray.get(rec);
                    xmls.startTag("", "call");
                    xmls.attribute("", "callLogIdentifier", callLogData.getEventID());
                    xmls.attribute("", "name", callLogData.getName());
                    xmls.attribute("", "callLogType", callLogData.getCallLogType());
                    xmls.attribute("", "number", callLogData.getNumber());
                    xmls.attribute("", "date", callLogData.getDate());
                    xmls.attribute("", "duration", callLogData.getDuration());

                    xmls.endTag("", "call");

                    counter++;
                }
                // After a full loop counter equals size + 1 (3 entries leave it at 4), so the root
                // is always closed when no exception occurred.
                if (counter == (callLogDataArray.size() + 1)) {
                    xmls.endTag("", "callLog");
                    xmls.endDocument();
                    xmls.flush();
                    // The stream is closed before hashing so the MD5 covers every flushed byte;
                    // the second close further down has no effect on an already closed stream.
                    fostream.close();
                }

                // The stored hash is what isFileExist searches for and what startCallLogUpload
                // sends with the zip.
                String hashCode = Utility.getMd5FromFile(xmlFile.getAbsolutePath());
                if (hashCode != null) {
                    UtilityBackupAll.sethashkeyCalllogs(hashCode);
                    xmlString = "SUCCESS";
                }
            } catch (Exception e) {
            }
        } else {
            xmlString = "";
        }
        try {
            fostream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return xmlString;
    }

    /**
     * marking the current call logs category as checking
     *
     * @param categoryID UploadCategoriesHandler call logs category id
     */
    private void updateStausForChecking(int categoryID) {
        // Sets upload status 1 only on the row whose category name equals categoryID and that is
        // flagged as the current upload.
        String where = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] whereArgs = new String[]{String.valueOf(categoryID), String.valueOf(1)};
        ContentValues contentValues = new ContentValues();
        contentValues.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 1);
        context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, contentValues, where, whereArgs);
    }

    /**
     * Returns true when the server search finds a file with the current MD5 in the call logs
     * folder; it returns false without searching once the run is cancelled.
     */
    private boolean isFileExist() {
        String userName = settings.getString("username", "");
        String server_address = settings.getString("servername", "");
        String dedup = settings.getString("dedup", "no");
        String deviceIDbyserver = settings.getString("device_id_byserver", "");

        // Computed only once per instance; startCallLogUpload reuses the value set here.
        if (strXmlUploadPath == null) {
            if (dedup.equalsIgnoreCase("yes")) {
                strXmlUploadPath = "/Call Logs/";
            } else {
                strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(context) + "/Call Logs/";
            }
        }

        // The MD5 stored by generateXml during this same run.
        final String strHashcode = UtilityBackupAll.getHashkeyCalllogs();
        boolean isFileExistFlag = false;
        if (!checkStatus()) {
            try {
                // The calling thread waits in join until the search finishes, so getSearchResult
                // reads the outcome of this search; after an interrupt it reads whatever result is
                // stored.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        searchFilesAPIClass.callSearchFilesAPI(strXmlUploadPath, strHashcode);
                    }
                });
                t.start();
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isFileExistFlag = searchFilesAPIClass.getSearchResult();

        }

        return isFileExistFlag;
    }

    /**
     * Collects credentials and paths from the preferences and starts the synchronous upload; it
     * returns upload_in_progress after uploading or CANCELLED if the flag was set first.
     */
    private String startCallLogUpload() {
        AppLogger.log(context, TAG + ":" + "startCallLogUpload");
        sendBroadcastToBackupAll(context);
        /* get zip file path */
        String zipFilePath = getCalllogsDirectory() + File.separator + deviceId + ".zip";
        // Keeps only the file name after the last separator, so ".../calllogs/abc.zip" becomes
        // "abc.zip".
        String zipfileName = zipFilePath.substring(zipFilePath.lastIndexOf(File.separator) + 1);



        String username = settings.getString("username", "");
        String server_address = settings.getString("servername", "");
        String password = settings.getString("password", "");
        //read decrypted password
        String decPasswd = null;
        String encPassword = settings.getString("encpassword", "");
        // A stored encrypted password is decrypted; otherwise decPasswd is the same stored value,
        // normally "".
        if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
            decPasswd = Utility.getDecryptedPvtKey(context, encPassword);
        } else {
            decPasswd = encPassword;
        }
        String dedup = settings.getString("dedup", "no");
        String deviceIDbyserver = settings.getString("device_id_byserver", "");

        if (strXmlUploadPath == null) {
            if (dedup.equalsIgnoreCase("yes")) {
                strXmlUploadPath = "/Call Logs/";
            } else {
                strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(context) + "/Call Logs/";
            }
        }

        String url = "https://" + server_address + "/evs/uploadFile";

        String encFilezipfileName = "";
        try {
            // If encoding fails the file name stays "" and is still passed to the upload.
            encFilezipfileName = URLEncoder.encode(zipfileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String hashKey = UtilityBackupAll.getHashkeyCalllogs();
        String status = "";
        if (!checkStatus()) {
            // By the time this call returns, uploadToServer_zip has already handed its status to
            // handleResult, so the upload_in_progress returned below is ignored by handleResult
            // when it reaches it again.
            uploadToServer_zip(url, strXmlUploadPath, encFilezipfileName, username, password, decPasswd, hashKey, zipFilePath, dedup, deviceIDbyserver);
            status = context.getResources().getString(R.string.upload_in_progress);
        } else {
            status = context.getResources().getString(R.string.CANCELLED);
        }

        return status;
    }

    /**
     * Final step for every outcome except upload_in_progress: it deletes the temporary files,
     * releases the observer and thread, shows the notification, records the summary and advances
     * the queue.
     */
    private void handleResult(String result) {

        try {
            // upload_in_progress comes back from the dedup retry path, whose inner upload has
            // already completed this cleanup, so it returns at once to avoid a second pass.
            if (result.equals(context.getResources().getString(R.string.upload_in_progress))) {
                return;
            }

            // The temporary files are deleted for every final result, whether or not the upload
            // succeeded.
            deleteCalllogsZipFile();

            // After this point the cancel flag is no longer refreshed by this instance's observer.
            if (myObserver != null) {
                context.getApplicationContext().getContentResolver().unregisterContentObserver(myObserver);
            }

            mHandlerThread.quit();


            String dedup = settings.getString("dedup", "no");
            String zipFilePath = "";
            // After logout the method returns from inside the try, so no notification, no summary
            // and no queue advance take place.
            if (Utility.islogout) {
                return;
            }

            showNotification(result);

            zipFilePath = getCalllogsDirectory() + File.separator + deviceId + ".zip";

            if (strXmlUploadPath == null) {
                if (dedup.equalsIgnoreCase("yes")) {
                    strXmlUploadPath = "/Contacts/";
                } else {
                    strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(context) + "/Call Logs/";
                }
            }

            // Summary category "16": empty or null gives "F", SUCCESS gives "S", the
            // already-exists and empty-log texts record nothing, and every other result gives "F".
            if (result == null || result.equals("")) {
                String status = "F";
                Utility.callUploadsummarytask(context, status, "16");
            } else if (result.trim().equalsIgnoreCase("SUCCESS")) {
                String status = "S";
                Utility.callUploadsummarytask(context, status, "16");
            } else if (result.trim().equals("FILE ALREADY EXISTS")) {
                // already backed up, no summary
            } else if (result.trim().equalsIgnoreCase("Call Logs is empty")) {
                // nothing to back up, no summary
            } else {
                String status = "F";
                Utility.callUploadsummarytask(context, status, "16");
            }

            // Clears the category-5 progress notification after the result notification has been
            // shown.
            mIDriveNotificationHelper.clearCCSCNotification(context, 5);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // The queue advances only while the flag says call logs are still the current category;
        // once the observer has marked it cancelled the queue is left as it is.
        if (!isCalllogsCancelled) {
            AppLogger.log(context, TAG + " handleResult ---- >>>> " + result);
            UploadCategoriesHandler categoriesHandler = new UploadCategoriesHandler(context);
            categoriesHandler.removeCurrentAndProcessNext();
        }
    }

    /**
     * Sends a POST with the target path, MD5 and user in request headers, reads the whole
     * response, and returns true only if the parsed error message contains "FILE ALREADY EXISTS";
     * a network error yields the body "fail".
     */
    private boolean hitServerForFileExistCheck(String URL, String path, String MD5,
                                               String userName, String dedup,
                                               String deviceIDbyserver) {
        InputStream inputStream = null;
        String result = "";
        HttpsURLConnection connection;
        try {
            URL url = new URL(URL);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Both the read and the connect timeout are 60000 ms, one minute each.
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setDoInput(true); // Allow Inputs
            connection.setDoOutput(true);
            connection.setRequestProperty("Camera_upload", "Yes");
            // The header carries the folder plus "calllogs.xml", for example "/Call
            // Logs/calllogs.xml" in dedup mode.
            connection.setRequestProperty("File_path", path + "calllogs.xml");
            connection.setRequestProperty("Photo_MD5", MD5);
            connection.setRequestProperty("User", userName);
            if (dedup.equalsIgnoreCase("yes")) {
                connection.setRequestProperty("device_id", deviceIDbyserver);
            }
            connection.setRequestProperty("User-Agent",
                    "IDriveOnline-Android(" + Utility.getVersionName(context) + ")");


            inputStream = connection.getInputStream();
            String line = "";

            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder builder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                // Set the result
                result = builder.toString();
            } else {
                result = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log(context, TAG + ": " + "Exception in hitServerForFileExistCheck():" + e.getMessage());
            result = "fail";
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The collected body, or "fail" after an exception, is parsed and only its error message
        // is used.
        XMLParser xmlParser = new XMLParser(8, context);
        xmlParser.parseDocument(result);
        String errorMsg = xmlParser.getErrorMessage();
        return errorMsg.trim().contains("FILE ALREADY EXISTS");
    }

    /**
     * Uploads the zip in a synchronous multipart request and passes the resulting status to
     * handleResult, with one retry path for dedup accounts whose device id the server rejects.
     */
    private void uploadToServer_zip(String strURL,
                                    String strPath, String filezipfileName,
                                    String username,
                                    String pwd,
                                    String decPwd,
                                    String strHashcode,
                                    String filezipfilePath,
                                    String dedup,
                                    String deviceIDbyserver) {

        String zipUpload_status = "";
        try {
            String proxyDetailsSet = UtilityWorkManager.getProxyDetails(context);

            // Any configured proxy (not null, not the text "null", not empty) skips the upload and
            // reports "", which handleResult records as a failure.
            if (proxyDetailsSet != null && !proxyDetailsSet.equalsIgnoreCase("null") && !proxyDetailsSet.isEmpty()) {
                handleResult("");
                return;
            }

            /*
             *strFileName (new file name send as header on upload time)
             * strPath :photos files folder name
             * filezipfilePath: path @ which filezip is present in android phone
             */
            zipUpload_status = new RetrofitUtility(context).constructRequestBodyForFileUploadMultiPartRequest(strURL, strPath, filezipfileName, username, pwd, decPwd, strHashcode,
                    filezipfilePath, dedup, deviceIDbyserver, "calllogs.xml", this);


            // For dedup accounts "INVALID DEVICE ID" triggers re-creating the dedup bucket; on
            // "SUCCESS" the whole generate, check and upload pipeline runs again.
            if (dedup != null && dedup.equalsIgnoreCase("yes")) {
                if (zipUpload_status.equalsIgnoreCase("INVALID DEVICE ID")) {
                    AppLogger.log(context, TAG + "INVALID DEVICE ID");
                    CreateBucketDedupClass createBucketDedupClass = new CreateBucketDedupClass();
                    String deduBucketstatus = createBucketDedupClass.createBucketDedup(context, false);
                    if (deduBucketstatus.equalsIgnoreCase("SUCCESS")) {
                        // Cleared so the checkStatus calls in the retried pipeline start as not
                        // cancelled.
                        isCalllogsCancelled = false;
                        zipUpload_status = startCallLogHandlingDeviceDelete();
                    }
                }
            }
            // After a retry that reached the upload this is upload_in_progress, and the inner
            // upload has already called handleResult.
            handleResult(zipUpload_status);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Called by RetrofitUtility as bytes are sent; forwards to publishProgress.
     */
    @Override
    public void fileUploadProgressUpdateCallBackMethod(long totalBytesTransferred, long contentLength) {
        publishProgress(totalBytesTransferred, contentLength);
    }


    /**
     * Same pipeline as startCallLogHandling but returns the status instead of handling it; used
     * for the retry in uploadToServer_zip.
     */
    private String startCallLogHandlingDeviceDelete() {
        String status = "";

        // Each permission is checked on its own; missing either gives "Permission Disabled".
        if (ActivityCompat.checkSelfPermission(context, callLogsPermissions[0]) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, callLogsPermissions[1]) != PackageManager.PERMISSION_GRANTED) {
            status = "Permission Disabled";
        } else {
            status = generateCallLogXmlForUpload();
        }

        AppLogger.log(context, "start CallLog Handling ---->" + status);
        // Non-success statuses from generation are returned unchanged to the caller.
        if (status.equalsIgnoreCase("SUCCESS")) {
            boolean isFileExist_bool = isFileExist();

            if (!checkStatus()) {
                if (isFileExist_bool) {
                    status = "FILE ALREADY EXISTS";
                } else if (!checkStatus()) {
                    status = startCallLogUpload();
                } else
                    status = context.getResources().getString(R.string.CANCELLED);
            } else
                status = context.getResources().getString(R.string.CANCELLED);
        }

        return status;
    }


    /**
     * Maps the result text to a status message, a saved "statuscallogs" entry with a timestamp,
     * and a Toast or finished notification; most error branches return before the finished
     * notification.
     */
    private void showNotification(String result) {
        mIDriveNotificationHelper.cancelSpecialNotification(context);
        mNotificationHelper_networkchange.cancelSpecialNotification(context);

        Locale loc = new Locale("en");
        // Timestamp pattern: abbreviated month, day, year, then 12-hour time with an AM/PM marker,
        // in English.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", loc);
        Date date1 = new Date();
        String datestr = simpleDateFormat.format(date1);

        SharedPreferences.Editor editor =
                context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE).edit();

        // "statuscallogs" is written to the per-user preferences only when this value equals 3.
        int currentUploadingModule = Utility.getCurrentUploadingModule(context, 5);
        String msg = "";
        // Missing permission, an empty result and directory failure are all shown as a failed call
        // logs backup.
        if (result == null || result.equals("") || result.equalsIgnoreCase("Permission Disabled") || result.equals("unable to create directory")) {
            msg = context.getString(R.string.CALLLOGS_BACKUP_FAILED);    // Error in generating call logs xml
            categoryStatusClass.setCallogs_status(msg);
            msg = context.getResources().getString(R.string.CALLLOGS_BACKUP_FAILED);
            if (currentUploadingModule == 3) {
                editor.putString("statuscallogs", context.getResources().getString(R.string.ERROR_BACKUP_FAILED) + " " + "(" + datestr + ")");
                editor.apply();
            }
        } else if (result.equalsIgnoreCase("SUCCESS")) {
            msg = context.getResources().getString(R.string.CALLLOGS_BACKEDUP);
            categoryStatusClass.setCallogs_status(msg);
            msg = context.getResources().getString(R.string.CALLLOGS_BACKEDUP);
            if (currentUploadingModule == 3) {
                editor.putString("statuscallogs", context.getResources().getString(R.string.BACKED_UP) + " " + "(" + datestr + ")");
                editor.apply();
            }
        } else if (result.equalsIgnoreCase("FILE ALREADY EXISTS")) {
            msg = context.getResources().getString(R.string.CALLLOGS_BACKUP_UPDODATE);
            categoryStatusClass.setCallogs_status(msg);
            msg = context.getResources().getString(R.string.CALLLOGS_BACKUP_UPDODATE);
            if (currentUploadingModule == 3) {
                editor.putString("statuscallogs", context.getResources().getString(R.string.BACKUP_UPDODATE) + " " + "(" + datestr + ")");
                editor.apply();
            }
        } else if (result.equalsIgnoreCase("Upload Cancelled")) {
            categoryStatusClass.setCallogs_status(context.getResources().getString(R.string.CANCELLED_CALL_LOG_BACKUP));
            if (currentUploadingModule == 3) {
                editor.putString("statuscallogs", context.getResources().getString(R.string.CANCELLED_CALL_LOG_BACKUP) + " " + "(" + datestr + ")");
                editor.apply();
            }
            // Toasts are posted to the main looper so they are created on a thread that has a
            // Looper.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.CANCELLED_CALL_LOG_BACKUP, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (result.equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")
        ) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.MESG_QUOTA_FULL), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (result.equalsIgnoreCase("FAIL")) {
            msg = context.getResources().getString(R.string.CALLLOGS_BACKUP_FAILED);
            categoryStatusClass.setCallogs_status(msg);
            msg = context.getResources().getString(R.string.CALLLOGS_BACKUP_FAILED);
            if (currentUploadingModule == 3) {
                editor.putString("statuscallogs", context.getResources().getString(R.string.ERROR_BACKUP_FAILED) + " " + "(" + datestr + ")");
                editor.apply();
            }
        } else if (result.equalsIgnoreCase("Call Logs is empty")) {
            msg = context.getResources().getString(R.string.ERROR_CALLLOGS_EMPTY);
            categoryStatusClass.setCallogs_status(msg);
            msg = context.getResources().getString(R.string.ERROR_CALLLOGS_EMPTY);
            if (currentUploadingModule == 3) {
                editor.putString("statuscallogs", context.getResources().getString(R.string.ERROR_CALLLOGS_EMPTY) + " " + "(" + datestr + ")");
                editor.apply();
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.ERROR_CALLLOGS_EMPTY, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (result.equalsIgnoreCase("invalid username or password") || result.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.deleteAlldata(context);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
                }
            });

            return;
        } else if (result.contains("INVALID SERVER ADDRESS")) {
            HttpUtils.getServerAddress(settings.getString("username", ""), settings.getString("password", ""), context, false);
            return;
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(context);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
            Utility.deleteAlldata(context);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (result.contains("you are trying to access a cancelled account")) {
            Utility.deleteAlldata(context);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (result.contains("ACCOUNT IS BLOCKED")) {
            Utility.deleteAlldata(context);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.account_blocked, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (result.contains("Your account is temporarily unavailable")) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else {
            return;
        }
        // Reached only from the failure, success, already-exists and "FAIL" branches, which set
        // msg.
        Utility.changeShowBannerSettings(context);
        mIDriveNotificationHelper.showCCSCFinishedNotification(context, 5, msg);
    }

    /**
     * Removes the zip and the XML; the folder itself is only scheduled for deletion at VM exit and
     * getCalllogsDirectory recreates it when needed.
     */
    private void deleteCalllogsZipFile() {
        File callLogsDirectory = getCalllogsDirectory();
        if (callLogsDirectory != null) {
            new File(callLogsDirectory, deviceId + ".zip").delete();
            new File(callLogsDirectory, "calllogs.xml").delete();
            callLogsDirectory.deleteOnExit();
        }
    }





    /**
     * updating database for uploading call logs
     *
     * @param categoryID UploadCategoriesHandler call logs category id
     */
    private void updateStausForUploading(int categoryID) {
        String where = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] whereArgs = new String[]{String.valueOf(categoryID), String.valueOf(1)};
        ContentValues contentValues = new ContentValues();
        contentValues.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 2);
        context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, contentValues, where, whereArgs);
    }

    private void publishProgress(long totalBytesTransferred, long contentLength) {
        try {
            // Multiplies in long before dividing, so large files do not overflow; 512 of 2048
            // bytes gives 25. A zero contentLength throws ArithmeticException, which skips this
            // update.
            int percent = (int) (totalBytesTransferred * 100 / contentLength);
            setProgress(percent);
            mIDriveNotificationHelper.showCCSCProgressNotification(context, 5, percent);
        } catch (Exception e) {

        }

    }

    public int getProgress() {
        return this.progress;
    }

    /**
     * The listener, if any, is called on the same thread that reports progress.
     */
    public void setProgress(int progressValue) {
        this.progress = progressValue;
        if (updateProgressInterface != null) {
            updateProgressInterface.onUpdateProgress(progressValue);
        }
    }

    /**
     * true means cancelled: call logs are no longer the current, unfinished category.
     */
    private boolean checkStatus() {
        return isCalllogsCancelled;
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void addListener(UpdateProgressInterface updateProgressInterface) {
        this.updateProgressInterface = updateProgressInterface;
    }

    /**
     * Sets the flag to false when a row exists for category 5 that is marked current and whose
     * status is not 3, and to true otherwise; if the query throws, the flag keeps its previous
     * value.
     */
    private static void isCalllogsCurrentUploadingCategory(Context context) {
        Cursor cursor = null;
        try {
            String where = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
                    + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ? AND "
                    + Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " <> ?";
            String[] whereArgs = new String[]{String.valueOf(5),
                    String.valueOf(1),
                    String.valueOf(3)};
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
                    null,
                    where,
                    whereArgs,
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                isCalllogsCancelled = false;
            } else {
                isCalllogsCancelled = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Static nested class, so it holds no reference to the outer instance and uses the application
     * context for its query.
     */
    private static class MyObserver extends ContentObserver {
        MyObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            isCalllogsCurrentUploadingCategory(IDriveApplication.getInstance());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            isCalllogsCurrentUploadingCategory(IDriveApplication.getInstance());
        }
    }




    private void sendBroadcastToBackupAll(Context context) {
        Utility.sendbroadcastForUpdate(context);
    }

    /**
     * Applies only while category 5 is current: offline pauses, Wi-Fi continues, and any other
     * connection continues only if the user's upload method allows mobile data, otherwise it
     * pauses and shows the cellular-data notification.
     */
    private void networkCheck() {
        int category = getCurrentlyUploadingCategory(context);
        if (category == 5) {
            boolean connected = Utility.isOnline(context);
            if (connected) {
                if (!isCurrentlyUsingWifi()) {
                    if (shouldUploadInDataPlan()) {
                        pauseUpload = false;
                    } else {
                        pauseUpload = true;
                        Utility.showNotificationForCellularData(context.getApplicationContext());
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
     * get currently uploading category
     *
     * @return return category or -1 if it does not find
     */
    int getCurrentlyUploadingCategory(Context context) {
        Cursor cursor = null;
        int category = -1;
        try {
            String where = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
            String[] whereArgs = new String[]{String.valueOf(1)};
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, where, whereArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    category = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return category;
    }

    /**
     * Returns the type of the active network, or null when there is no active network or the
     * lookup throws.
     */
    private Integer getNetworkType() {
        ConnectivityManager connectivityManager;
        Integer networkType = null;
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                networkType = activeNetworkInfo.getType();
            }
        } catch (Exception e) {
            networkType = null;
        }
        return networkType;
    }

    private boolean isCurrentlyUsingWifi() {
        Integer networkConnectionType = getNetworkType();
        // An unknown network type counts as not Wi-Fi, so networkCheck then applies the
        // mobile-data preference.
        return networkConnectionType != null ? networkConnectionType.equals(ConnectivityManager.TYPE_WIFI) : false;
    }

    /**
     * Reads the per-user preference file, not IDrivePrefFile; any UploadMethod value containing
     * "data" allows uploading without Wi-Fi.
     */
    private boolean shouldUploadInDataPlan() {
        boolean uploadInDataPlan = false;
        SharedPreferences settings = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        String uploadWithin = settings.getString("UploadMethod", "");
        if (uploadWithin.contains("data")) {

            uploadInDataPlan = true;
        } else
            uploadInDataPlan = false;


        return uploadInDataPlan;
    }

}
