/*
 * Backs up the device's calendar events. The run reads events and their reminders from the
 * calendar content provider, writes them to events.xml and zips that file. It then asks the
 * server, through a file search by MD5, whether the same content is already stored, and uploads
 * the zip with a Retrofit multipart request only if it is not. startCalendarHandling is the entry
 * point, and every path ends in handleResult, which removes the temporary files, releases the
 * observer and its thread, updates status text and notifications, and moves the upload queue on. A
 * static cancel flag, set by a content observer on the upload category table, is checked between
 * the long steps so a run can stop part way.
 */
package com.dordero.android.idriveonline.phone;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.work.WorkManager;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.apicalls.SearchFilesForCCCSAPIClass;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.interfaces.UpdateProgressInterface;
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
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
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

import permissions.dispatcher.PermissionUtils;

/**
 * Implementing the Retrofit callback lets this instance be passed to the multipart upload, which
 * reports byte progress back through fileUploadProgressUpdateCallBackMethod.
 */
public class OnCalendarUploadClass implements
        RetrofitUtility.FileUploadCallBackInterface {


    private Context context;
    private String TAG = OnCalendarUploadClass.class.getSimpleName();
    /**
     * Static, so every instance shares it. Only the observer sets it, and the constructor and the
     * device-id retry reset it to false. Each long step checks it again, so a cancel takes effect
     * at the next check.
     */
    private static boolean isCalendarCancelled;
    private long contentLength;
    //Obtain the shared Preferences object in private mode
    private SharedPreferences settings;
    private IDriveNotificationHelper mNotificationHelper_networkchange = null;
    private IDriveNotificationHelper mIDriveNotificationHelper = null;
    /**
     * Bound to the main looper; every Toast in showNotification is posted through it so it shows
     * on the main thread whatever thread reached showNotification.
     */
    private Handler mHandler;
    private String[] calendarPermissions = {Manifest.permission.READ_CALENDAR,
                                            Manifest.permission.WRITE_CALENDAR};

    /**
     * Remote folder for the upload, computed lazily and then reused: "/Calendar/" when the dedup
     * preference is "yes", otherwise "/" plus Utility.getdeviceModel_deviceId plus "/Calendar/".
     */
    private String strXmlUploadPath = null;
    /**
     * The constructor replaces this initial value; it is the base name of the zip file, so a
     * device id d1 gives d1.zip inside the calendar directory.
     */
    private String deviceId = "abc";
    /**
     * Background looper on which the content observer receives its change callbacks; handleResult
     * quits it at the end of a run.
     */
    private HandlerThread mHandlerThread = null;
    /**
     * Kept so the same instance can be unregistered by unregisterObserver or handleResult.
     */
    private OnCalendarUploadClass.MyObserver myObserver = null;
    // progress related
    private int progress = 0;
    /**
     * Single progress listener set by addListener; setProgress notifies it when it is non-null.
     */
    private UpdateProgressInterface updateProgressInterface = null;
    private String PAUSE_REASON_ENABLE_CELLULAR = "";
    /**
     * Set by networkCheck and read straight after it by startCalendarHandling to decide whether
     * the run stops before any work.
     */
    private boolean pauseUpload = false;
    /**
     * Stateful helper: callSearchFilesAPI stores its outcome and getSearchResult reads it later,
     * so the two calls must run in that order.
     */
    private SearchFilesForCCCSAPIClass searchFilesAPIClass = null;
    private CategoryStatusClass categoryStatusClass;

    /**
     * Builds a run: loads preferences and strings, starts a background thread for the observer and
     * registers it on the upload category table with descendants included. It also clears the
     * static cancel flag, so creating a new instance discards a cancel left by an earlier run.
     */
    public OnCalendarUploadClass(Context context) {
        this.context = context;
        this.mNotificationHelper_networkchange = IDriveNotificationHelper.getInstance();
        this.mIDriveNotificationHelper = IDriveNotificationHelper.getInstance();
        this.settings = context.getSharedPreferences("IDrivePrefFile", 0);
        this.deviceId = Utility.getDeviceID(context);
        this.PAUSE_REASON_ENABLE_CELLULAR = context.getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data);
        this.categoryStatusClass = CategoryStatusClass.getInstance();
        mHandler = new Handler(Looper.getMainLooper());
        // The thread is started before the observer's Handler is built because
        // HandlerThread.getLooper returns null until the thread is alive.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        this.pauseUpload = false;
        // Reset here and not per call, so a cancel seen by any instance's observer affects every
        // instance until the next constructor runs.
        isCalendarCancelled = false;
        myObserver = new OnCalendarUploadClass.MyObserver(
                new Handler(mHandlerThread.getLooper()));
        searchFilesAPIClass = new SearchFilesForCCCSAPIClass(context);

        //Register MyObserver to receive content change notifications for the upload category table
        context.getApplicationContext().getContentResolver().registerContentObserver(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, true, myObserver);

    }

    /**
     * Lets a caller release the observer for a run that will not reach handleResult; handleResult
     * performs the same unregistration on its own.
     */
    public void unregisterObserver() {
        if (myObserver != null) {
            context.getApplicationContext().getContentResolver().unregisterContentObserver(myObserver);
        }
    }

    /**
     * Runs one calendar backup from start to end on the calling thread; network, file search and
     * upload all block here. The flow is network check, permission check, XML generation, server
     * existence check, upload, and every outcome string is passed to handleResult except on
     * logout.
     */
    public void startCalendarHandling() {
        // networkCheck only changes pauseUpload when the current category is 3; for any other
        // category pauseUpload keeps the false set by the constructor.
        networkCheck();
        // No network, or cellular without permission to use data: the status is marked and all
        // work with the upload service tag is cancelled, without calling handleResult.
        if (pauseUpload) {
            AppLogger.log(context, TAG + " :: Network check failed ");
            Utility.updateStausForNoInternet(context, 3);
            WorkManager.getInstance(context.getApplicationContext()).cancelAllWorkByTag("uploadServiceWorkManagerTag");
            return;
        }

        // cancel the network change notification
        mNotificationHelper_networkchange.cancelSpecialNotification(context);
        // show notification as progress with starting of service
        mIDriveNotificationHelper.showCCSCProgressNotification(context, 3, 0);
        // Stays empty if generation throws, and handleResult treats an empty message as a failure.
        String status = "";
        AppLogger.log(context, TAG + ":start Calendar Handling");

        // Both READ_CALENDAR and WRITE_CALENDAR must be granted; missing either gives "Permission
        // Disabled", which showNotification reports as a failed backup.
        if (PermissionUtils.hasSelfPermissions(context, calendarPermissions)) {


            try {

                // Checked before generation since the observer may already have set the flag; a
                // cancelled run leaves status empty here.
                if (!checkStatus()) {
                    status = generateCalendarXmlForUpload();
                }


            } catch (Exception e) {

                // The exception is only printed; status keeps its "" value and reaches
                // handleResult below as a failure.
                e.printStackTrace();


            }

        } else {
            AppLogger.log(context, TAG + ": Calendar permission denied");
            status = "Permission Disabled";
        }

        // Other results, such as Permission Disabled, FAIL, or "" after an exception, are also
        // passed to handleResult.
        if (status.equalsIgnoreCase("SUCCESS")) {
            AppLogger.log(context, TAG + ": calendar.xml generated successfully");
            // The server search runs before the cancel check that follows, so it happens even if a
            // cancel arrived during generation.
            boolean isFileAlreadyExist = isFileExist();

            if (!checkStatus()) {

                if (isFileAlreadyExist) {
                    //No need to upload the calendar, it's upload up to date
                    AppLogger.log(context, TAG + ": calendar.xml already exist");

                    handleResult("FILE ALREADY EXISTS");

                } else {
                    // On logout the method returns without handleResult, so no notification,
                    // summary or move to the next category happens from this path.
                    if (Utility.islogout) {
                        // user logged out
                        return;
                    }
                    if (!checkStatus()) {
                        // start upload if not cancelled
                        startCalendarUpload();
                    } else {
                        status = context.getResources().getString(R.string.CANCELLED);
                        AppLogger.log(context, TAG + ": startCalendarHandling() 1 Calendar upload cancelled");
                        handleResult(status);
                    }
                }

            } else {
                status = context.getResources().getString(R.string.CANCELLED);
                AppLogger.log(context, TAG + ": startCalendarHandling() 2 Calendar upload cancelled");
                handleResult(status);
            }
        } else {


            handleResult(status);

        }


    }

    /**
     * Returns the result of startGeneratingCalendarXml, or the CANCELLED string without touching
     * the calendar when the flag is already set.
     */
    private String generateCalendarXmlForUpload() {
        String status;

        status = !checkStatus() ? startGeneratingCalendarXml() : context.getResources().getString(R.string.CANCELLED);

        return status;
    }

    /**
     * Method is used to check whether file is already exists or not
     *
     * @return Returns true or false based on file exists status
     */
    private boolean isFileExist() {

        // Asks the server whether a file with the MD5 of the freshly written events.xml already
        // exists in the upload folder. It must run after generateXml, which stores that hash
        // through UtilityBackupAll.sethashkeyCalendar. When cancelled it skips the search and
        // returns false.
        boolean isFileExist = false;
        final String md5;
        if (settings == null)
            settings = context.getSharedPreferences(
                    "IDrivePrefFile", 0);

        String userName = settings.getString("username", "");

        String userServer = settings.getString("servername", "");

        String dedup = settings.getString("dedup", "no");

        String deviceIdByServer = settings.getString("device_id_byserver", "");

        // Same lazy path rule as startCalendarUpload and handleResult; whichever runs first fixes
        // the folder for the rest of the run.
        if (strXmlUploadPath == null) {
            if (dedup.equalsIgnoreCase("yes")) {
                strXmlUploadPath = "/Calendar/";
            } else {
                strXmlUploadPath = "/"
                        + Utility.getdeviceModel_deviceId(context) + "/Calendar/";
            }
        }
        md5 = UtilityBackupAll.getHashkeyCalendar();

        if (!checkStatus()) {


            try {
                // The search runs on its own thread and join blocks until it finishes, so
                // getSearchResult below reads a completed result.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        searchFilesAPIClass.callSearchFilesAPI(strXmlUploadPath, md5);

                    }
                });

                t.start();
                t.join();
            } catch (InterruptedException ie) {
                // Even after an interrupt, getSearchResult is still read, possibly before the
                // search thread has finished.
                ie.printStackTrace();
            }
            isFileExist = searchFilesAPIClass.getSearchResult();

        }


        return isFileExist;
    }

    /**
     * Method is used to check whether upload is cancelled or not
     *
     * @return Returns true or false based on upload cancel status
     */
    private boolean checkStatus() {
        return isCalendarCancelled;
    }

    /**
     * Method is used to check whether Calendar is in the current uploading category or not
     */
    private static void isCalendarCurrentUploadingCategory(Context context) {

        Cursor cursor = null;
        try {
            // Matches a row whose name is 3, whose current-upload column is 1 and whose status is
            // anything but 3. No such row means the cancel flag is set; at least one row clears
            // it. An exception leaves the flag unchanged.
            String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ?" + " AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?" + " AND " + Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " <> ?";
            String[] selectionArgs = {String.valueOf(3), String.valueOf(1), String.valueOf(3)};
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, selection, selectionArgs, null);
            isCalendarCancelled = !(cursor != null && cursor.getCount() > 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the upload request for the zip and sends it through uploadToServer_zip, which passes
     * the server's answer to handleResult itself. The upload_in_progress string returned
     * afterwards only tells handleResult callers that the run is already finished.
     */
    private String startCalendarUpload() {
        AppLogger.log(context, TAG + ":startCalendarUpload");
        //Sending broadcast message that calendar backup started
        sendBroadcastToBackupAll(context);

        String message = "";
        // A null directory means mkdir failed; the caller in startCalendarHandling ignores this
        // return value, so that case ends without handleResult.
        File calendarDirectory = getCalendarDirectory();
        if (calendarDirectory == null) {
            return "unable to create directory";
        }
        // With a device id d1 the zip is at <files dir>/calendar/d1.zip and the upload file name
        // is d1.zip.
        String zipFile = calendarDirectory + File.separator + deviceId + ".zip";
        String filename = zipFile.substring(zipFile.lastIndexOf(File.separator) + 1);

        if (settings == null)
            settings = context.getSharedPreferences(
                    "IDrivePrefFile", 0);

        String userName = settings.getString("username", "");
        String userServer = settings.getString("servername", "");
        String userPassword = settings.getString("password", "");
        String encPwd = settings.getString("encpassword", "");
        String dedup = settings.getString("dedup", "no");
        String deviceIdByServer = settings.getString("device_id_byserver", "");


        if (strXmlUploadPath == null) {
            if (dedup.equalsIgnoreCase("yes")) {
                strXmlUploadPath = "/Calendar/";
            } else {
                strXmlUploadPath = "/"
                        + Utility.getdeviceModel_deviceId(context) + "/Calendar/";
            }
        }
        // Only a non-empty stored value is decrypted; an empty one is sent as is.
        if (encPwd != null && !encPwd.equalsIgnoreCase("")) {
            encPwd = Utility.getDecryptedPvtKey(context, encPwd);
        }

        String url = "https://" + userServer + "/evs/uploadFile";

        try {
            // URL-encoding the file name; if UTF-8 were unsupported the name becomes empty.
            filename = URLEncoder.encode(filename, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            filename = "";
        }
        // Same hash that isFileExist searched for, so the server stores the zip under the MD5 of
        // events.xml, not of the zip.
        final String md5 = UtilityBackupAll.getHashkeyCalendar();

        if (!checkStatus()) {

            uploadToServer_zip(url,
                    strXmlUploadPath, filename, userName,
                    userPassword, encPwd, md5, zipFile, dedup, deviceIdByServer);

            // uploadToServer_zip has already handed its real result to handleResult; this string
            // makes any later handleResult call return early, which keeps a run from being
            // finished twice.
            message = context.getResources().getString(R.string.upload_in_progress);

        } else {
            message = context.getResources().getString(R.string.CANCELLED);

        }

        return message;
    }

    /**
     * Ends a run: deletes the zip and XML, unregisters the observer, quits the observer thread,
     * shows the outcome, reports an upload summary and, unless cancelled, advances the upload
     * queue.
     */
    private void handleResult(String message) {
        try {
            // Early return for the marker from startCalendarUpload; the nested handleResult call
            // for that upload has already done all of the work below.
            if (message.equals(context.getResources().getString(R.string.upload_in_progress))) {
                return;
            }
            deleteCalendarZipFile();
            // Make sure unregister the myObserver
            if (myObserver != null) {
                context.getApplicationContext().getContentResolver().unregisterContentObserver(myObserver);
            }

            // After quit the observer's looper stops, so no further cancel changes arrive for this
            // instance.
            mHandlerThread.quit();

            String dedup = settings.getString("dedup", "no");
            // A logged-out user gets no notification or summary, but the queue step after the try
            // block still runs.
            if (Utility.islogout) {
                // user logged out
                return;
            }

            showNotification(message);



            String filePath = getCalendarDirectory() + File.separator + deviceId + ".zip";


            if (strXmlUploadPath == null) {
                if (dedup.equalsIgnoreCase("yes")) {
                    strXmlUploadPath = "/Calendar/";
                } else {
                    strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(context) + "/Calendar/";
                }
            }
            // Summary rule: SUCCESS is reported as "S"; "FILE ALREADY EXISTS" and "No Calendar
            // Events found" report nothing; every other text, and null or empty, reports "F".
            if (message != null && !message.equals("")) {

                if (message.trim().equalsIgnoreCase("SUCCESS")) {
                    Utility.callUploadsummarytask(context, "S", "14");
                } else if (!message.trim().equals("FILE ALREADY EXISTS") && !message.trim().equalsIgnoreCase("No Calendar Events found")) {
                    Utility.callUploadsummarytask(context, "F", "14");
                }
            } else {
                Utility.callUploadsummarytask(context, "F", "14");
            }
            mIDriveNotificationHelper.clearCCSCNotification(context, 3);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Move on to the next category unless the calendar upload was cancelled
        if (!isCalendarCancelled) {
            AppLogger.log(context, TAG + " handleResult ---- >>>> " + message);
            // Removes the current category and starts the next one; a cancelled run leaves the
            // queue as it is.
            new UploadCategoriesHandler(context).removeCurrentAndProcessNext();
        }

    }

    /**
     * Removes both temporary files from the calendar directory; missing files are ignored by
     * File.delete.
     */
    private void deleteCalendarZipFile() {
        File calendarDirectory = getCalendarDirectory();
        if (calendarDirectory != null) {
            new File(calendarDirectory, deviceId + ".zip").delete();
            new File(calendarDirectory, "events.xml").delete();
            // deleteOnExit only registers the directory for removal when the VM exits, and File
            // deletion then succeeds only if the directory is empty.
            calendarDirectory.deleteOnExit();
        }

    }

    /**
     * Reads every non-deleted event, ordered by dtstart, into CalendarInfo objects, adds their
     * reminders, writes events.xml and zips it. It returns SUCCESS, FAIL, CANCELLED, the no-events
     * string, "unable to create directory", or "" when a resource lookup fails.
     */
    private String startGeneratingCalendarXml() {
        Cursor calEvents = null;
        ArrayList<String> pathList = new ArrayList<>();
        String status = "";
        ArrayList<String> eventID = new ArrayList<>();
        // Column order matters: the loop reads values by index 0 to 12 in exactly this order.
        String[] projection = new String[]{"_id", "account_type", "account_name", "title", "eventLocation", "description", "eventTimezone", "rrule", "hasAlarm", "dtstart", "dtend", "calendar_id", "allDay"};

        try {

            calEvents = getCalendarManagedCursor(projection, "deleted=0", "events");
            // The Hashtable holds the data by event id while eventID keeps the cursor's dtstart
            // order, which generateXml follows when writing.
            Hashtable<String, CalendarInfo> calendarData = new Hashtable<String, CalendarInfo>();
            if (calEvents != null && calEvents.moveToFirst()) {

                try {

                    do {
                        // A cancel stops reading at the next row; the events read so far are then
                        // discarded by the check after the loop.
                        if (checkStatus()) {
                            break;
                        }

                        final CalendarInfo calInfo = new CalendarInfo();
                        calInfo.setEventID(calEvents.getString(0));
                        calInfo.setAccountType(calEvents.getString(1));

                        try {
                            // An account name holding "@" is kept; any other value, and a null
                            // that throws here, becomes "Phone Calendar".
                            if (calEvents.getString(2).contains("@")) {
                                calInfo.setAccountName(calEvents.getString(2));
                            } else {
                                calInfo.setAccountName("Phone Calendar");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            calInfo.setAccountName("Phone Calendar");
                        }
                        calInfo.settitle(calEvents.getString(3));
                        calInfo.setEventLocation(calEvents.getString(4));
                        calInfo.setDescription(calEvents.getString(5));
                        calInfo.seteventTimezone(calEvents.getString(6));
                        // Parses the RRULE text by its parts separated by ";". Example
                        // "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO": substring(5) gives WEEKLY and
                        // frequency 1, substring(9) gives interval 2, substring(6) gives byDay
                        // "MO".
                        if (calEvents.getString(7) != null && calEvents.getString(7).length() > 0) {
                            String[] ruleParts = calEvents.getString(7).split(";");
                            for (int j = 0; j < ruleParts.length; j++) {

                                if (ruleParts[j].contains("FREQ")) {
                                    String tempFreq = ruleParts[j].substring(5);
                                    if (tempFreq.equalsIgnoreCase("DAILY")) {
                                        calInfo.setFreq(0);
                                    } else if (tempFreq.equalsIgnoreCase("WEEKLY")) {
                                        calInfo.setFreq(1);
                                    } else if (tempFreq.equalsIgnoreCase("MONTHLY")) {
                                        calInfo.setFreq(2);
                                    } else if (tempFreq.equalsIgnoreCase("YEARLY")) {
                                        calInfo.setFreq(3);
                                    }
                                } else if (ruleParts[j].contains("INTERVAL")) {
                                    // A non-numeric interval throws NumberFormatException, which
                                    // the outer catch logs and which ends reading of all remaining
                                    // events.
                                    calInfo.setInterval(Integer.valueOf(ruleParts[j].substring(9)));
                                } else if (ruleParts[j].contains("BYDAY")) {
                                    // Reads the frequency set by an earlier FREQ part, so the
                                    // result depends on FREQ preceding BYDAY. Any BYDAY on a
                                    // monthly rule, or a weekly rule on exactly MO,TU,WE,TH,FR,
                                    // clears both byDay and the frequency.
                                    if ((calInfo.getFreq() == 2 && ruleParts[j].substring(6) != null) || ((calInfo.getFreq() == 1) && ruleParts[j].substring(6).equalsIgnoreCase("MO,TU,WE,TH,FR"))) {
                                        calInfo.setByDay(null);
                                        calInfo.setFreq(null);
                                    } else {
                                        calInfo.setByDay(ruleParts[j].substring(6));
                                    }
                                } else if (ruleParts[j].contains("BYMONTHDAY")) {
                                    // "BYMONTHDAY=15" gives "15" after the 11-character prefix;
                                    // the name does not contain "BYDAY", so the earlier branch
                                    // does not catch it.
                                    calInfo.setByDate(ruleParts[j].substring(11));
                                }
                            }
                        }
                        calInfo.setRrule(calEvents.getString(7));
                        calInfo.setHasAlarm(calEvents.getString(8));
                        calInfo.setStartTime(calEvents.getLong(9));
                        if (calEvents.getLong(10) == 0) {
                            // no end time: default to one hour after the start
                            calInfo.setEndTime(calEvents.getLong(9) + 3600000L);
                        } else {
                            calInfo.setEndTime(calEvents.getLong(10));
                        }


                        calInfo.setCalendarID(calEvents.getString(11));
                        calInfo.setAllDay(calEvents.getString(12));

                        // One reminders query per event, so the cost grows with the number of
                        // events.
                        getRemainder(calInfo);

                        calendarData.put(calEvents.getString(0), calInfo);

                        eventID.add(calEvents.getString(0));

                    } while (calEvents.moveToNext());

                } catch (Exception e) {
                    // The loop stops at the first failing row, and the events collected before it
                    // are still written out below.
                    AppLogger.log(context, TAG + ": Exception in startGeneratingCalendarXml() -> " + Utility.getStackTrace(e));
                } finally {
                    if (calEvents != null) {
                        calEvents.close();
                    }
                }
                // Cancel is checked once more after reading, so a cancel during the loop yields
                // CANCELLED and no file.
                if (!checkStatus()) {
                    status = generateXml(calendarData, eventID);

                    if (status.equalsIgnoreCase("SUCCESS")) {
                        File calendarDirectory = getCalendarDirectory();
                        if (calendarDirectory != null) {
                            String xmlFilePath = calendarDirectory + File.separator + "events.xml";
                            pathList.add(xmlFilePath);

                            // Zipped only after SUCCESS, so the zip always holds the events.xml
                            // whose MD5 was just stored.
                            zipFile(pathList);
                        } else {
                            return "unable to create directory";
                        }
                    }
                } else {
                    status = context.getResources().getString(R.string.CANCELLED);
                }
            } else {

                // A null or empty events cursor yields the no-events string, which handleResult
                // reports without a failure summary.
                status = context.getResources().getString(R.string.ERROR_NO_CALENDAR_EVENTS_FOUND);
            }


        } catch (Resources.NotFoundException e) {
            // Only resource lookup failures are caught here; status stays "" in that case.
            AppLogger.log(context, TAG + ": Exception in startGeneratingCalendarXml() 1-> " + Utility.getStackTrace(e));
        } finally {
            if (calEvents != null) calEvents.close();
        }
        return status;

    }

    /**
     * This method makes a http connection to server with file exist check API.
     *
     * @return Returns true or false based on file existence status.
     */
    private boolean hitServerForFileExistCheck(String url, String folderPath, String md5,
                                               String userName, String dedup, String deviceIdByServer) {

        // Starts as "fail" so that a connection failure still passes a string to the parser below.
        String response = "fail";
        StringBuilder sb;
        InputStream is = null;

        try {
            URL checkUrl = new URL(url);

            final HttpsURLConnection urlConnection = (HttpsURLConnection) checkUrl.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Camera_upload", "Yes");
            // The server checks for calendar.xml in the folder even though the uploaded zip
            // carries a different file name.
            urlConnection.setRequestProperty("File_path", folderPath + "calendar.xml");
            urlConnection.setRequestProperty("Photo_MD5", md5);
            urlConnection.setRequestProperty("User", userName);
            // With dedup the request also carries the server-assigned device id.
            if (dedup.equalsIgnoreCase("yes")) {
                urlConnection.setRequestProperty("device_id", deviceIdByServer);
            }
            urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(context) + ")");
            is = urlConnection.getInputStream();
            if (is != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                sb = new StringBuilder();
                String content;
                while ((content = reader.readLine()) != null) {
                    sb.append(content);
                }
                response = sb.toString();

            } else {
                response = "";
            }


        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log(context, TAG + ": Exception in hitServerForFileExistCheck():"
                    + e.getMessage());
        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // The answer is parsed as XML and reduced to its error message; the file exists only when
        // that message contains "FILE ALREADY EXISTS".
        XMLParser parser = new XMLParser(8, context);
        parser.parseDocument(response);
        String errorCode = parser.getErrorMessage().trim();
        return errorCode.contains("FILE ALREADY EXISTS");
    }

    /**
     * Streams one <event> element per id, in eventID order, into events.xml and records the file's
     * MD5 after the last one. The status is set in the last loop pass, so it is "" when there are
     * no events.
     */
    private String generateXml(Hashtable<String, CalendarInfo> calendarData, ArrayList<String> eventID) {

        String status = "";
        StringBuilder builder;
        File calendarDirectory = getCalendarDirectory();
        if (calendarDirectory == null) {
            return "unable to create directory";
        }
        String xmlFilePath = calendarDirectory + File.separator + "events.xml";
        BufferedWriter out;
        try {
            // If the file cannot be opened, FAIL is returned before anything is written.
            out = new BufferedWriter(new FileWriter(xmlFilePath));
        } catch (IOException e1) {
            status = "FAIL";
            return status;

        }
        builder = new StringBuilder();
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
        // An empty map skips the loop and leaves an empty file and status "".
        if (calendarData != null && calendarData.size() > 0) {

            int size = eventID.size();
            for (int i = 0; i < size; i++) {
                try {
                    // The XML header and opening <events> tag are written only with the first
                    // event, the closing tag only after the last.
                    if (i == 0) {
                        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\n");
                        out.write("<events>" + "\n");

                    }
                    // Assumes every id in eventID is a key in the map; startGeneratingCalendarXml
                    // adds both together for each row.
                    CalendarInfo eventListDetails = calendarData.get(eventID.get(i));


                    builder.append("<event>").append("\n");
                    builder.append("<calendar>").append("\n");

                    appendXML("calendarType", String.valueOf(eventListDetails.getCalendarID()), null, builder);
                    appendXML("calendarTitle", eventListDetails.getAccountName(), null, builder);

                    builder.append("</calendar>").append("\n");
                    appendXML("eventIdentifier", eventListDetails.getEventID(), null, builder);
                    appendXML("account_type", eventListDetails.getAccountType(), null, builder);
                    appendXML("title", eventListDetails.gettitle(), null, builder);
                    appendXML("location", eventListDetails.getEventLocation(), null, builder);
                    appendXML("notes", eventListDetails.getDescription(), null, builder);
                    appendXML("startDate", eventListDetails.getStartTime() + "", null, builder);
                    appendXML("endDate", eventListDetails.getEndTime() + "", null, builder);
                    appendXML("timeZone", eventListDetails.geteventTimezone(), null, builder);
                    appendXML("isAllDay", String.valueOf(eventListDetails.getAllDay()), null, builder);
                    getRemainderXml(eventListDetails, builder);
                    getRRuleXml(eventListDetails, builder);
                    builder.append("</event>").append("\n");
                    // Each event is built in the reusable builder, written, then cleared so the
                    // next event starts empty.
                    out.write(builder.toString());
                    builder.delete(0, builder.length());

                    if (i == (size - 1)) {
                        out.write("</events>" + "\n");
                        out.flush();
                        out.close();

                        // The hash is taken only after flush and close, so it covers the complete
                        // file; a null hash gives FAIL.
                        final String md5 = Utility.getMd5FromFile(xmlFilePath);
                        if (md5 != null) {
                            UtilityBackupAll.sethashkeyCalendar(md5);
                            status = "SUCCESS";
                        } else
                            status = "FAIL";
                    }
                } catch (Exception e) {
                    AppLogger.log(context, TAG + ": Exception in generateXml() -> " + Utility.getStackTrace(e));
                    // A failure on one event marks FAIL, but later passes continue and the last
                    // pass sets the final status.
                    status = "FAIL";
                }
            }

        }

        try {
            // Needed for the empty-map case; after the in-loop close, closing a BufferedWriter
            // again has no effect.
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * An empty or null path list creates no zip.
     */
    private void zipFile(ArrayList<String> path) {
        if (path != null && path.size() > 0) {
            File calendarDirectory = getCalendarDirectory();

            // The output path matches the one startCalendarUpload uploads and
            // deleteCalendarZipFile removes.
            Compress compress = new Compress(path, calendarDirectory + File.separator + deviceId + ".zip");
            compress.zip();
        }

    }

    /**
     * Sends the zip and hands the outcome to handleResult. A dedup account whose device id the
     * server rejects gets a new bucket, and the whole generate, check and upload sequence runs
     * once more.
     */
    private void uploadToServer_zip(String urlString, String destinationPath, String filename, String userName,
                                    String password, String encryptedPassword, String MD5, String filePath, String dedup, String deviceIdByServer) {

        String resultFromCallbackClass = null;


        try {
            String proxyDetails = UtilityWorkManager.getProxyDetails(context);
            // Proxy details that are not null, not empty and not the text "null" skip the upload,
            // and handleResult("") reports it as a failure.
            if (proxyDetails != null && !proxyDetails.equalsIgnoreCase("null") && !proxyDetails.isEmpty()) {
                //proxy is enabled, so the upload is skipped
                handleResult("");
            } else {
                RetrofitUtility retrofitUtility = new RetrofitUtility(context);
                // Passing this as the callback routes upload progress to
                // fileUploadProgressUpdateCallBackMethod; the returned string is the server
                // result.
                resultFromCallbackClass = retrofitUtility.constructRequestBodyForFileUploadMultiPartRequest(urlString, destinationPath, filename, userName,
                        password, encryptedPassword, MD5, filePath, dedup, deviceIdByServer, "calendar.xml", this);
                if (dedup != null && dedup.equalsIgnoreCase("yes")) {
                    // The retry happens only for dedup accounts and only for the exact text
                    // INVALID DEVICE ID, case ignored.
                    if (resultFromCallbackClass.equalsIgnoreCase("INVALID DEVICE ID")) {
                        AppLogger.log(context, TAG + "INVALID DEVICE ID");
                        CreateBucketDedupClass createBucketDedupClass = new CreateBucketDedupClass();
                        // Only SUCCESS starts the retry; any other result keeps INVALID DEVICE ID,
                        // which showNotification ends silently.
                        String resultFromCreateBucketDedup = createBucketDedupClass.createBucketDedup(context, false);
                        if (resultFromCreateBucketDedup.equalsIgnoreCase("SUCCESS")) {
                            //Bucket id created successfully so, resetting cancel status of the CCSC service and start the upload again.
                            isCalendarCancelled = false;
                            // The retry's upload calls handleResult itself and returns
                            // upload_in_progress, so the handleResult below then returns at once.
                            resultFromCallbackClass = startCalendarHandlingDeviceDelete();
                        }
                    }
                }

                handleResult(resultFromCallbackClass);
            }

        } catch (Exception e) {
            // An exception is only printed; handleResult is not reached on that path.
            e.printStackTrace();
        }
    }

    // method related when retrofit callback for each %age of file uploading
    @Override
    public void fileUploadProgressUpdateCallBackMethod(long uploadedBytes, long totalBytes) {
        // Called by the upload with running byte counts; publishProgress turns them into a
        // percentage.
        publishProgress(uploadedBytes, totalBytes);
    }

    /**
     * Called after the device id was deleted from the server and a new bucket was created.
     * Generates the calendar XML again and uploads it, returning the resulting status.
     */
    private String startCalendarHandlingDeviceDelete() {
        // Same flow as startCalendarHandling but without network check or notifications, returning
        // the status string to uploadToServer_zip instead of calling handleResult on its own.
        String status = "";

        // Checks each permission through ActivityCompat; both must be granted, as in
        // startCalendarHandling.
        if (ActivityCompat.checkSelfPermission(context, calendarPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, calendarPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            status = generateCalendarXmlForUpload();
        } else {
            status = "Permission Disabled";
        }


        AppLogger.log(context, "start Calendar Handling------>" + status);

        if (status.equalsIgnoreCase("SUCCESS")) {
            boolean isFileAlreadyExist = isFileExist();
            if (!checkStatus()) {

                if (isFileAlreadyExist) {
                    //No need to upload the calendar, it's upload up to date
                    status = "FILE ALREADY EXISTS";
                } else {
                    if (!checkStatus()) {

                        // Yields upload_in_progress, since the nested upload has already finished
                        // through handleResult.
                        status = startCalendarUpload();

                    } else {
                        status = context.getResources().getString(R.string.CANCELLED);
                    }
                }

            } else {
                status = context.getResources().getString(R.string.CANCELLED);
            }
        }

        return status;
    }

    /**
     * Maps a result string to status text, a saved status preference, a toast and a finished
     * notification. Only the failure, SUCCESS, FAIL and FILE ALREADY EXISTS branches fall through
     * to the banner and notification; all other branches return early.
     */
    private void showNotification(String message) {

        String contentText = "";

        //cancel the network change notification
        mIDriveNotificationHelper.cancelSpecialNotification(context);
        // A fixed English locale keeps the month abbreviation and AM/PM marker the same on every
        // device language.
        Locale locale = new Locale("en");
        SimpleDateFormat sdfDate = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", locale);
        Date now = new Date();
        String strTimestamp = sdfDate.format(now);


        final SharedPreferences.Editor editor = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE).edit();
        // The saved "statuscalendar" text is written only when this call returns 3.
        int currentUploadingModule = Utility.getCurrentUploadingModule(context, 3);

        // Null, empty, permission and directory failures are all shown as a failed backup.
        if (message == null || message.equals("") || message.equalsIgnoreCase("Permission Disabled") || message.equals("unable to create directory")) {

            categoryStatusClass.setCalendar_status(context.getResources().getString(R.string.EVENTS_BACKUP_FAILED));
            contentText = context.getResources().getString(R.string.EVENTS_BACKUP_FAILED);
            if (currentUploadingModule == 3) {
                editor.putString("statuscalendar", context.getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + strTimestamp + ")");
                editor.apply();
            }

        } else if (message.equalsIgnoreCase("SUCCESS")) {

            categoryStatusClass.setCalendar_status(context.getResources().getString(R.string.CALENDAR_EVENTS_BACKEDUP_NOTIFICATION));
            contentText = context.getResources().getString(R.string.CALENDAR_EVENTS_BACKEDUP_NOTIFICATION);
            if (currentUploadingModule == 3) {
                editor.putString("statuscalendar", context.getResources().getString(R.string.BACKED_UP) + " (" + strTimestamp + ")");
                editor.apply();
            }

        } else if (message.equalsIgnoreCase("FILE ALREADY EXISTS")) {

            categoryStatusClass.setCalendar_status(context.getResources().getString(R.string.EVENTS_UPTODATE));
            contentText = context.getResources().getString(R.string.EVENTS_UPTODATE);
            if (currentUploadingModule == 3) {
                editor.putString("statuscalendar", context.getResources().getString(R.string.BACKUP_UPDODATE) + " (" + strTimestamp + ")");
                editor.apply();
            }

        } else if (message.equalsIgnoreCase("Upload Cancelled")) {

            categoryStatusClass.setCalendar_status(context.getResources().getString(R.string.CANCELLED_CALENDAR_BACKUP));
            if (currentUploadingModule == 3) {
                editor.putString("statuscalendar", context.getResources().getString(R.string.CANCELLED_CALENDAR_BACKUP) + " (" + strTimestamp + ")");
                editor.apply();
            }
            // Cancel shows only a toast and returns before the finished notification.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, R.string.CANCELLED_CALENDAR_BACKUP, Toast.LENGTH_SHORT).show();
                }
            });
            return;

        } else if (message.equalsIgnoreCase("No Calendar Events found")) {

            categoryStatusClass.setCalendar_status(context.getResources().getString(R.string.ERROR_NO_CALENDAR_EVENTS_FOUND));

            if (currentUploadingModule == 3) {
                editor.putString("statuscalendar", context.getResources().getString(R.string.ERROR_NO_CALENDAR_EVENTS_FOUND) + " (" + strTimestamp + ")");
                editor.apply();
            }
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, R.string.ERROR_NO_CALENDAR_EVENTS_FOUND, Toast.LENGTH_SHORT).show();
                }
            });
            return;

        } else if (message.equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.MESG_QUOTA_FULL), Toast.LENGTH_SHORT).show();
                }
            });
            return;

        } else if (message.equalsIgnoreCase("FAIL")) {
            categoryStatusClass.setCalendar_status(context.getResources().getString(R.string.EVENTS_BACKUP_FAILED));
            contentText = context.getResources().getString(R.string.EVENTS_BACKUP_FAILED);
            if (currentUploadingModule == 3) {
                editor.putString("statuscalendar", context.getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + strTimestamp + ")");
                editor.apply();
            }

        } else if (message.equalsIgnoreCase("INVALID PASSWORD")
                || message.equalsIgnoreCase("invalid username or password")) {
            // Credential errors wipe the app's data through Utility.deleteAlldata before showing
            // the toast.
            Utility.deleteAlldata(context);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT)
                            .show();
                }
            });
            return;

        } else if (message.contains("INVALID SERVER ADDRESS")) {
            // Only requests the server address again; nothing is shown to the user.
            HttpUtils.getServerAddress(settings.getString("username", ""), settings.getString("password", ""), context, false);
            return;
        } else if (message.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(context);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT)
                            .show();
                }
            });
            return;
        } else if (message.contains("ACCOUNT NOT YET CONFIGURED")) {
            Utility.deleteAlldata(context);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, R.string.accountnotyetconfigured, Toast.LENGTH_SHORT)
                            .show();
                }
            });
            return;
        } else if (message.equalsIgnoreCase("you are trying to access a cancelled account.")) {
            Utility.deleteAlldata(context);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (message.contains("ACCOUNT IS BLOCKED")) {
            Utility.deleteAlldata(context);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, R.string.account_blocked, Toast.LENGTH_SHORT).show();
                }
            });
            return;


        } else if (message.contains("Your account is temporarily unavailable")) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
                }
            });
            return;

        } else {
            // Any unmatched text, such as INVALID DEVICE ID or the in-progress marker, changes
            // nothing.
            return;
        }

        // Reached only by the four branches that set contentText.
        Utility.changeShowBannerSettings(context);

        mIDriveNotificationHelper.showCCSCFinishedNotification(context, 3, contentText);


    }

    /**
     * Sets the status column to 1 on the current-upload row of the given category.
     */
    private void updateStausForChecking(int categoryId) {
        String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ?" + " AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] selectionArgs = {String.valueOf(categoryId), String.valueOf(1)};
        ContentValues contentValues = new ContentValues();
        contentValues.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 1);
        context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, contentValues, selection, selectionArgs);
    }

    /**
     * Queries a calendar table, sorted by dtstart for every table except reminders. The selection
     * is passed unchanged as the raw where clause, with no arguments. Null is returned when
     * neither provider gives a cursor or a query throws.
     */
    private Cursor getCalendarManagedCursor(String projection[], String id, String tableName) {
        Uri calendars = Uri.parse("content://com.android.calendar/" + tableName);
        Cursor managedCursor = null;
        try {
            if (tableName.equalsIgnoreCase("reminders")) {
                managedCursor = context.getContentResolver().query(calendars, projection, id, null, null);
            } else {
                managedCursor = context.getContentResolver().query(calendars, projection, id, null, "dtstart");
            }
            // An empty cursor is closed and treated as missing so the legacy provider is tried
            // too.
            if (managedCursor != null && managedCursor.getCount() == 0) {
                managedCursor.close();
                managedCursor = null;
            }
            if (managedCursor == null) {


                // fall back to the legacy calendar provider
                calendars = Uri.parse("content://calendar/" + tableName);
                // The legacy provider's cursor is returned as is, even when empty.
                if (tableName.equalsIgnoreCase("reminders")) {
                    managedCursor = context.getContentResolver().query(calendars, projection, id, null, null);
                } else {
                    managedCursor = context.getContentResolver().query(calendars, projection, id, null, "dtstart");
                }

            }
        } catch (Exception e) {

            AppLogger.log(context, TAG + ": Exception in getCalendarManagedCursor() -> " + Utility.getStackTrace(e));

        }
        return managedCursor;
    }

    /**
     * Collects an event's reminders into two lists filled in the same order, so index i pairs
     * minutes with method. Empty lists are stored when there are none or the query fails.
     */
    private CalendarInfo getRemainder(CalendarInfo calInfo) {
        Cursor calendarAlarm = null;
        ArrayList<String> minutes = new ArrayList<String>();
        ArrayList<String> method = new ArrayList<String>();
        try {
            // The event id is concatenated into the selection, for example "event_id=42".
            calendarAlarm = getCalendarManagedCursor(new String[]{"minutes", "method"}, "event_id=" + calInfo.getEventID(), "reminders");
            if (calendarAlarm != null) {
                try {
                    if (calendarAlarm.moveToFirst()) {
                        do {
                            minutes.add(calendarAlarm.getString(0));
                            method.add(calendarAlarm.getString(1));


                        } while (calendarAlarm.moveToNext());
                    }

                } catch (Exception e) {

                    AppLogger.log(context, TAG + ": Exception in getRemainder() -> " + Utility.getStackTrace(e));

                } finally {
                    if (calendarAlarm != null) {
                        calendarAlarm.close();
                    }
                }
            }
            // Always set, so getRemainderXml sees an empty list rather than null for events
            // without reminders.
            calInfo.setReminderMin(minutes);
            calInfo.setReminderMethod(method);
        } finally {
            if (calendarAlarm != null) {
                calendarAlarm.close();
            }
        }

        return calInfo;
    }

    /**
     * Sets the status column to 2 on the current-upload row of the given category.
     */
    private void updateStausForUploading(int categoryId) {
        String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ?" + " AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
        String[] selectionArgs = {String.valueOf(categoryId), String.valueOf(1)};
        ContentValues contentValues = new ContentValues();
        contentValues.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 2);
        context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, contentValues, selection, selectionArgs);
    }

    private void publishProgress(long bytesUploaded, long contentLength) {
        try {
            // The long multiply keeps large byte counts from overflowing: 512 of 2048 bytes gives
            // 51200 / 2048 = 25. A total of 0 throws ArithmeticException, which the catch
            // swallows, leaving progress unchanged.
            int progress = (int) (bytesUploaded * 100 / contentLength);
            setProgress(progress);
            mIDriveNotificationHelper.showCCSCProgressNotification(context, 3, progress);
        } catch (Exception e) {
            // Fail silently
        }
    }

    public int getProgress() {
        return progress;
    }

    /**
     * The listener is called on the same thread that reports the progress.
     */
    public void setProgress(int progress) {
        this.progress = progress;

        if (updateProgressInterface != null) {
            updateProgressInterface.onUpdateProgress(progress);
        }
    }

    /**
     * Writes <name>CDATA</name>, with an id attribute when val is non-null. For example "a]]>b"
     * becomes <![CDATA[a]]]]><![CDATA[>b]]>, which reads back as a]]>b.
     */
    private void appendXML(String name, String contents, String val, StringBuilder builder) {
        // Null or blank content drops the whole element. The text goes inside CDATA, split
        // wherever it holds the CDATA end sequence.
        if (contents != null && contents.trim().length() > 0) {
            if (val != null) {
                builder.append("<");
                builder.append(name);
                builder.append(" id=\"");
                builder.append(val);
                builder.append("\">");
            } else {
                builder.append("<");
                builder.append(name);
                builder.append(">");
            }
            builder.append("<![CDATA[");
            builder.append(contents.replace("]]>", "]]]]><![CDATA[>"));
            builder.append("]]>");
            builder.append("</");
            builder.append(name);
            builder.append(">");
            builder.append("\n");
        }

    }

    /**
     * Writes one <alarm> per reminder, reading the method at the same index as the minutes, so
     * both lists must have equal length.
     */
    private void getRemainderXml(CalendarInfo calendarInfo, StringBuilder builder) {

        if (calendarInfo.getReminderMin() != null && calendarInfo.getReminderMin().size() > 0) {
            ArrayList<String> reminder = calendarInfo.getReminderMin();
            ArrayList<String> reminderMethod = calendarInfo.getReminderMethod();
            for (int i = 0; i < reminder.size(); i++) {
                builder.append("<alarm>").append("\n");
                appendXML("alarmtype", reminderMethod.get(i), null, builder);
                try {
                    // Minutes become seconds: "15" gives 900. A non-numeric value is logged and
                    // only relativeOffset is left out, not the alarm.
                    appendXML("relativeOffset", String.valueOf(Long.valueOf(reminder.get(i)) * 60), null, builder);
                } catch (NumberFormatException e) {

                    AppLogger.log(context, TAG + ": Exception in getRemainderXml() -> " + Utility.getStackTrace(e));

                }
                builder.append("</alarm>").append("\n");
            }


        }

    }

    /**
     * Written only when the event has an RRULE. Where a getter returns a null reference,
     * String.valueOf turns it into the text null, which appendXML keeps because it is not blank.
     */
    private void getRRuleXml(CalendarInfo calendarInfo, StringBuilder builder) {

        if (calendarInfo.getRrule() != null) {
            builder.append("<recurrenceRule>").append("\n");
            appendXML("rrule", calendarInfo.getRrule(), null, builder);
            // Holds 0 to 3 for DAILY, WEEKLY, MONTHLY and YEARLY, as set while parsing the RRULE.
            appendXML("frequency", String.valueOf(calendarInfo.getFreq()), null, builder);
            appendXML("interval", String.valueOf(calendarInfo.getInterval()), null, builder);
            appendXML("byDate", String.valueOf(calendarInfo.getByDate()), null, builder);
            appendXML("byDay", String.valueOf(calendarInfo.getByDay()), null, builder);
            builder.append("</recurrenceRule>").append("\n");
        }

    }

    /**
     * Returns <files dir>/calendar, creating it when absent; null when mkdir fails, which callers
     * turn into "unable to create directory".
     */
    private File getCalendarDirectory() {
        File cacheDir = context.getFilesDir();
        File calendarDirectory = new File(cacheDir, "calendar");
        if (!calendarDirectory.exists()) {
            // mkdir creates only the last level, so this relies on the app's files directory
            // already existing.
            boolean success = calendarDirectory.mkdir();
            if (success) {
                return calendarDirectory;
            } else {

                AppLogger.log(context, TAG + ": getCalendarDirectory() unable to create directory");
                return null;
            }
        }

        return calendarDirectory;
    }

    /**
     * Replaces any earlier listener; passing null stops progress callbacks.
     */
    public void addListener(UpdateProgressInterface updateProgressInterface) {
        this.updateProgressInterface = updateProgressInterface;
    }

    /**
     * Sends the update broadcast for the backup status
     */

    private void sendBroadcastToBackupAll(Context context) {
        Utility.sendbroadcastForUpdate(context);
    }

    /**
     * Decides pauseUpload only when the current category is 3: offline pauses, Wi-Fi continues,
     * and any other network continues only if the user allowed data uploads, otherwise it pauses
     * and shows the cellular notification.
     */
    private void networkCheck() {

        int currentUploadingCategory = getCurrentlyUploadingCategory(context);
        if (currentUploadingCategory == 3) {
            if (Utility.isOnline(context)) {
                if (!isCurrentlyUsingWifi()) {
                    if (shouldUploadInDataPlan()) {
                        this.pauseUpload = false;
                    } else {
                        this.pauseUpload = true;
                        Utility.showNotificationForCellularData(context.getApplicationContext());

                    }
                } else {
                    this.pauseUpload = false;
                }
            } else {
                this.pauseUpload = true;
            }
        }
    }

    /**
     * Returns the name column of the first row whose current-upload column is 1, or -1 when there
     * is no such row or the query fails.
     */
    int getCurrentlyUploadingCategory(Context context) {
        int categoryId = -1;
        Cursor cursor = null;
        try {
            String selection = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
            String[] selectionArgs = {String.valueOf(1)};
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                categoryId = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return categoryId;
    }

    private boolean shouldUploadInDataPlan() {
        SharedPreferences settings = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        String uploadMethodValue = settings.getString("UploadMethod", "");
        // Any UploadMethod value containing "data" allows cellular uploads; a missing preference
        // reads as "" and does not.
        if (uploadMethodValue.contains("data")) {
            return true;
        }
        return false;
    }

    /**
     * No active network, or a failure reading it, counts as not Wi-Fi.
     */
    private boolean isCurrentlyUsingWifi() {

        Integer networkType = getNetworkType();
        if (networkType != null) {
            return networkType.equals(ConnectivityManager.TYPE_WIFI);
        } else {
            return false;
        }
    }

    /**
     * Returns the active network's type, or null when there is none or the system service throws.
     */
    private Integer getNetworkType() {
        try {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                return activeNetwork.getType();
            }
        } catch (Exception e) {
// Fail silently
        }

        return null;
    }

    // watches the upload category table to detect when the calendar upload gets cancelled

    private static class MyObserver extends ContentObserver {


        /**
         * Static nested class, so it keeps no reference to a run and reaches the database through
         * the application instance. Both onChange overloads recompute the shared cancel flag on
         * the observer thread for every change under the table's URI.
         */
        MyObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            OnCalendarUploadClass.isCalendarCurrentUploadingCategory(IDriveApplication.getInstance());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            OnCalendarUploadClass.isCalendarCurrentUploadingCategory(IDriveApplication.getInstance());

        }
    }
}
