/*
 * Backs up the device calendar as one item of an upload queue. When the queue's active category is
 * 3, it reads non-deleted events and their reminders from the calendar provider, writes them to
 * events.xml, zips that file, asks the server whether the file's MD5 is already present, and
 * otherwise posts the zip as a multipart HTTPS upload. onHandleIntent drives startCalendarBackup,
 * which chains runCollectEvents, fileAlreadyOnServer and uploadCalendarFile and, unless it returns
 * early, passes the result string to finishBackup. A volatile cancelled flag is shared between the
 * worker thread and a content observer on its own HandlerThread; the observer recomputes the flag
 * whenever the upload-category table changes, and the stages check it before continuing. Results
 * reach the user through notifications, toasts posted to a main-thread handler and a status
 * preference, and finishBackup then tells the queue handler to move to the next category.
 */
package app.calendar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.os.IBinder;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import app.util.AccountSession;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackupUtility;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.UploadCategoriesHandler;
import app.util.UploadColumns;
import app.upload3.BackupNotifier;
import app.upload3.WeakBinder;
import app.upload2.BucketDedupCreator;
import app.permission.PermissionUtils;
import listeners.ProgressListener;

/**
 * Runs on the IntentService worker thread, so intents are handled one at a time in arrival order.
 * onCreate sets up state and listeners that last until onDestroy deletes the generated files and
 * unregisters them.
 */
public class CalendarBackupService extends IntentService {

    private String TAG = CalendarBackupService.class.getSimpleName();
    private SharedPreferences prefs;
    private Context appContext;
    private BackupNotifier statusNotifier = null;
    private IntentFilter wifiStateFilter;
    private NetworkChangeReceiver wifiReceiver;
    /**
     * Volatile because the observer thread writes it through refreshPendingState while the worker
     * thread reads it through isCancelled. It starts false, so a backup proceeds until a table
     * change says otherwise.
     */
    private volatile boolean cancelled = false;
    /**
     * Limits the dedup bucket-creation retry in uploadCalendarFile to one attempt.
     * startCalendarBackup resets it at the start of each backup; the nested rerun through
     * runCalendarBackupNow does not reset it.
     */
    private boolean bucketRetried = false;
    /**
     * Base name of the zip, replaced in onCreate by AppUtils.getPhoneState. zipEvents,
     * uploadCalendarFile and finishBackup each rebuild the same path, calendar/<name>.zip under
     * getFilesDir, from it.
     */
    private String zipFileName = "abc";
    private ProgressListener progressListener = null;
    private int progress = 0;
    private HandlerThread mObserverThread = null;
    private CalendarObserver mObserver = null;
    /**
     * Set by whichever of uploadCalendarFile, finishBackup or fileAlreadyOnServer runs first, then
     * kept for the life of this service instance. A later change to the dedup preference does not
     * alter it until the service is created again.
     */
    private String remotePath = null;
    /**
     * Both calendar permissions must be granted before any events are read. runCalendarBackupNow
     * checks the two entries by index 0 and 1.
     */
    private String[] PERMISSION = new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    private AccountSession accountSession;
    /**
     * Set to the zip length just before streaming starts; reportProgress divides by it.
     */
    private long calendarFilesize = 0;
    /**
     * Created in onCreate, which runs on the main thread, so the toasts posted through it are
     * shown there and not on the worker thread.
     */
    private Handler mHandler;

    /**
     * Written by checkNetWorkStateOnCalenderHandle and by the network receiver;
     * startCalendarBackup abandons a run when it is true.
     */
    private boolean wifiDisconnected = false;
    private BackupNotifier backupNotifier = null;
    /**
     * Loaded from resources in onCreate and shown by the Wi-Fi and no-internet notifications.
     */
    private String NETWORK_NOTIFICATION_MESG = "";
    private String NO_INTERNET_NOTIFICATION_MESG = "";

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public CalendarBackupService() {
        super(CalendarBackupService.class.getSimpleName());
    }

    /**
     * Re-evaluates the cancel flag on every change to the upload-category table. Its handler runs
     * on mObserverThread, so it can flip the flag while the worker thread is busy reading events
     * or streaming the upload.
     */
    private class CalendarObserver extends ContentObserver {

        CalendarObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            refreshPendingState(appContext);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            refreshPendingState(appContext);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerNetWorkStateReceiver();
        prefs = AppPrefs.getPreferences();
        statusNotifier = BackupNotifier.getInstance();
        appContext = getApplicationContext();
        zipFileName = AppUtils.getPhoneState(appContext);
        accountSession = AccountSession.getInstance();
        mHandler = new Handler();

        backupNotifier = BackupNotifier.getInstance();
        NETWORK_NOTIFICATION_MESG = getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data);
        NO_INTERNET_NOTIFICATION_MESG = getApplicationContext().getResources().getString(R.string.internet_connection_not_available);

        // The observer gets its own looper thread, so table notifications are not queued behind
        // the worker or main thread. The true argument to registerContentObserver also delivers
        // changes for URIs below the table URI.
        mObserverThread = new HandlerThread(TAG);
        mObserverThread.start();
        mObserver = new CalendarObserver(new Handler(mObserverThread.getLooper()));
        getContentResolver().registerContentObserver(MyIDriveOnlineProvider.uploadCategoryTableUri, true, mObserver);
        // With redelivery on, an intent whose handling is cut short by the process being killed is
        // delivered again when the service restarts, and the backup then runs from the beginning.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int status = getCalendarStatus(appContext);
        if (status == 3) {
            if (AppUtils.isInternetReachable(getApplicationContext())) {
                statusNotifier.showBackingUpProgress(appContext, 3, 0);
                startCalendarBackup();
            } else {
                AppUtils.markStatusCompleted(getApplicationContext(), 3);
            }
        } else if (status == -1) {
            AppLogger.appendLog(appContext, TAG + ":onHandleIntent(): not calendar");
            new UploadCategoriesHandler(appContext).removeCurrentAndProcessNext();
        }
    }

    /**
     * Runs the whole pipeline for one intent: network check, event collection, server existence
     * check, upload, then finishBackup with the resulting string. For example, if collection
     * returns SUCCESS and the server reports the hash as present, finishBackup receives FILE
     * ALREADY EXISTS and queues nothing. An exception while collecting leaves result empty, which
     * showUploadResult treats as a failed backup.
     */
    private void startCalendarBackup() {

        checkNetWorkStateOnCalenderHandle();
        bucketRetried = false;
        // The network check sets wifiDisconnected only for category 3. This early return marks the
        // row completed but skips finishBackup and its call to removeCurrentAndProcessNext, so no
        // result notification comes from this path.
        if (wifiDisconnected) {
            AppLogger.appendLog(getApplicationContext(), TAG + " :: Network check failed ");
            AppUtils.markStatusCompleted(getApplicationContext(), 3);
            return;
        }

        // Clears any earlier backup notification before a new run starts.
        statusNotifier.cancelBackupNotification(getApplicationContext());
        String result = "";
        AppLogger.appendLog(appContext, TAG + ":start Calendar Handling");
        if (PermissionUtils.hasPermissions(this, PERMISSION)) {
            try {
                result = runCollectEvents();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppLogger.appendLog(appContext, TAG + ": Calendar permission denied");
            result = "Permission Disabled";
        }

        if (result.equalsIgnoreCase("SUCCESS")) {
            AppLogger.appendLog(appContext, TAG + ": calendar.xml generated successfully");
            // fileAlreadyOnServer returns false without sending a request when the run is already
            // cancelled. The isCancelled test below is what turns a cancel into the CANCELLED
            // result rather than an upload.
            boolean fileAlreadyExist = fileAlreadyOnServer();
            if (!isCancelled()) {
                if (fileAlreadyExist) {
                    AppLogger.appendLog(appContext, TAG + ": calendar.xml already exist");
                    result = "FILE ALREADY EXISTS";
                } else {
                    // While AppUtils.isEnabled() is true, this returns before uploading and before
                    // finishBackup, so no result is reported for this run.
                    if (AppUtils.isEnabled()) {
                        return;
                    }
                    if (!isCancelled()) {
                        result = uploadCalendarFile();
                    } else {
                        result = getResources().getString(R.string.CANCELLED);
                        AppLogger.appendLog(appContext, TAG + ": startCalendarHandling() 1 Calendar upload cancelled");
                    }
                }
            } else {
                result = getResources().getString(R.string.CANCELLED);
                AppLogger.appendLog(appContext, TAG + ": startCalendarHandling() 2 Calendar upload cancelled");
            }
        }
        finishBackup(result);
    }

    /**
     * Wraps collectCalendarEvents with a cancel check. It has no catch, so exceptions from
     * collecting, other than Resources.NotFoundException, reach the catch in startCalendarBackup,
     * or the try around the bucket retry when runCalendarBackupNow is the caller.
     */
    private String runCollectEvents() {
        String response = "";
        if (!isCancelled()) {
            response = collectCalendarEvents();
        } else {
            response = getResources().getString(R.string.CANCELLED);
        }
        return response;
    }

    /**
     * Reads credentials and paths from preferences and sends the zip through uploadCalendarZip. It
     * returns the server-derived result string, CANCELLED, or the directory error. The local path
     * is <filesDir>/calendar/<zipFileName>.zip. Only its last segment, URL-encoded as UTF-8,
     * becomes the multipart filename, so a name such as my phone.zip is sent as my+phone.zip.
     */
    private String uploadCalendarFile() {
        AppLogger.appendLog(appContext, TAG + ":startCalendarUpload");

        File calendarDirectory = getCalendarDirectory();
        if (calendarDirectory == null) {
            return "unable to create directory";
        }

        String zipFileToServer = calendarDirectory
                + File.separator + zipFileName + ".zip";
        String zippedFileToServer = zipFileToServer.substring(zipFileToServer
                .lastIndexOf(File.separator) + 1);
        String uid = "";
        String pwd = "";
        String decryptedPwd = "";
        String pvtKey = "";
        String dedup = "no";
        String devId = "";
        if (prefs == null) {
            prefs = AppPrefs.getPreferences();
        }
        uid = prefs.getString("username", "");
        String servername = prefs.getString("servername", "");
        pwd = prefs.getString("password", "");
        pvtKey = prefs.getString("encpassword", "");
        dedup = prefs.getString("dedup", "no");
        devId = prefs.getString("device_id_byserver", "");
        // With dedup set to yes the file goes under /Calendar/, otherwise under /<device
        // identifier>/Calendar/. The same rule is repeated in finishBackup and
        // fileAlreadyOnServer, and whichever runs first fixes the value.
        if (remotePath == null) {
            if (dedup.equalsIgnoreCase("yes")) {
                remotePath = "/" + "Calendar" + "/";
            } else {
                remotePath = "/" + AppUtils.getDeviceIdentifier(appContext) + "/" + "Calendar" + "/";
            }
        }

        // A non-empty encpassword preference is passed through AppUtils.encryptPassword and sent
        // as the pvtkey part. An empty one stays empty, and uploadCalendarZip then leaves that
        // part out.
        if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
            decryptedPwd = AppUtils.encryptPassword(appContext, pvtKey);
        } else {
            decryptedPwd = pvtKey;
        }

        final String upLoadServerUri = "https://" + servername + "/evs/v1/uploadFile";

        String serverResponseMessage = "";
        try {

            zippedFileToServer = URLEncoder.encode(zippedFileToServer, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If UTF-8 encoding fails, the filename falls back to empty, and the multipart header
            // then carries filename="".
            zippedFileToServer = "";
        }
        // writeEventsXml set this token to the MD5 of events.xml, so it must be read after
        // collection. uploadCalendarZip sends it as Photo_MD5.
        String currentToken = BackupUtility.getSessionToken();
        if (!isCancelled()) {
            serverResponseMessage = uploadCalendarZip(upLoadServerUri, remotePath, zippedFileToServer, uid,
                    pwd, decryptedPwd, currentToken, zipFileToServer, dedup, devId);

            try {
                // After a successful bucket creation the whole backup runs again. It regenerates
                // the file, rechecks the server and uploads. This path runs at most once per
                // backup.
                if (dedup.equalsIgnoreCase("yes") && serverResponseMessage.equalsIgnoreCase("INVALID DEVICE ID") && !bucketRetried) {
                    bucketRetried = true;
                    AppLogger.appendLog(appContext, TAG + "INVALID DEVICE ID");
                    // createBucketDedup2 returns a result string. Only SUCCESS starts the rerun;
                    // any other value keeps INVALID DEVICE ID as this method's result.
                    String result = new BucketDedupCreator().createBucketDedup2(appContext, false);
                    if (result.equalsIgnoreCase("SUCCESS")) {
                        // The flag is read again from the queue, so the rerun stops only on a
                        // cancel that still stands.
                        refreshPendingState(appContext);
                        // runCalendarBackupNow re-enters this method. Its final string, not the
                        // INVALID DEVICE ID reply, is what this call returns.
                        serverResponseMessage = runCalendarBackupNow();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            AppLogger.appendLog(appContext, TAG + ":startCalendarUploaduploadToServer_zip result :: "
                    + serverResponseMessage);
        } else {
            serverResponseMessage = getResources().getString(R.string.CANCELLED);
        }

        return serverResponseMessage;
    }

    private boolean isCancelled() {
        return cancelled;
    }

    @SuppressLint("InlinedApi")
    private String collectCalendarEvents() {
        String result = "";
        final String deletedFilter = "deleted=0";
        ArrayList<String> zipList;
        Cursor eventsCursor = null;
        try {
            // The getString and getLong indexes below depend on this exact column order.
            final String[] EVENT_PROJECTION = {Events._ID, Events.ACCOUNT_TYPE,
                    Events.ACCOUNT_NAME, Events.TITLE, Events.EVENT_LOCATION,
                    Events.DESCRIPTION, Events.EVENT_TIMEZONE, Events.RRULE,
                    Events.HAS_ALARM, Events.DTSTART, Events.DTEND,
                    Events.CALENDAR_ID, Events.ALL_DAY};
            zipList = new ArrayList<String>();

            // A Hashtable does not keep insertion order, so this list records event ids in cursor
            // order, which is DTSTART order. writeEventsXml walks the list to emit events in that
            // order.
            ArrayList<String> eventIdList = new ArrayList<String>();
            // Sets status 1 on the active category-3 row before the provider is queried.
            markBackupStarted(3);
            eventsCursor = queryCalendarProvider(EVENT_PROJECTION, deletedFilter, "events");
            Hashtable<String, Profile> table = new Hashtable<String, Profile>();

            if (eventsCursor != null && eventsCursor.moveToFirst()) {
                Profile temp = null;
                do {
                    // Checked on each row, so a cancel stops reading at the next event, and the
                    // partly filled table is discarded below.
                    if (isCancelled()) {
                        break;
                    }
                    temp = new Profile();
                    try {
                        temp.setEmail(eventsCursor.getString(0));
                        temp.setNickname(eventsCursor.getString(1));
                        try {
                            // An account name containing @ is kept as the calendar title. Any
                            // other name, or a null name that makes contains throw, becomes Phone
                            // Calendar.
                            if (eventsCursor.getString(2).contains("@")) {
                                temp.setStatus(eventsCursor.getString(2));
                            } else {
                                temp.setStatus("Phone Calendar");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            temp.setStatus("Phone Calendar");
                        }
                        temp.setFullName(eventsCursor.getString(3));
                        temp.setPhone(eventsCursor.getString(4));
                        temp.setAvatar(eventsCursor.getString(5));
                        temp.setTitle(eventsCursor.getString(6));

                        // RRULE parts are split on semicolons and matched by substring. For
                        // example, FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE gives frequency code 1,
                        // interval 2 and byDay MO,WE. The substring offsets 5, 9, 6 and 11 skip
                        // the FREQ=, INTERVAL=, BYDAY= and BYMONTHDAY= prefixes.
                        if (eventsCursor.getString(7) != null
                                && eventsCursor.getString(7).length() > 0) {
                            String[] recur = eventsCursor.getString(7).split(";");

                            for (int i = 0; i < recur.length; i++) {
                                if (recur[i].contains("FREQ")) {

                                    String freq = recur[i].substring(5);
                                    Integer freqInt = null;
                                    // A FREQ value outside these four, such as HOURLY, leaves the
                                    // frequency code unset.
                                    if (freq.equalsIgnoreCase("DAILY")) {
                                        freqInt = 0;
                                    } else if (freq.equalsIgnoreCase("WEEKLY")) {
                                        freqInt = 1;
                                    } else if (freq.equalsIgnoreCase("MONTHLY")) {
                                        freqInt = 2;
                                    } else if (freq.equalsIgnoreCase("YEARLY")) {
                                        freqInt = 3;
                                    }

                                    if (freqInt != null) {
                                        temp.setCount(freqInt);
                                    }
                                }

                                else if (recur[i].contains("INTERVAL")) {
                                    // Integer.valueOf throws on a non-numeric interval; the
                                    // per-row catch then drops this whole event from the table.
                                    temp.setTotal(Integer.valueOf(recur[i]
                                            .substring(9)));
                                } else if (recur[i].contains("BYDAY")) {
                                    // The comparison uses the frequency code already parsed from
                                    // an earlier part of the same rule. A monthly rule (code 2),
                                    // or a weekly one (code 1) on exactly MO,TU,WE,TH,FR, clears
                                    // both byDay and the frequency code. Any other day list is
                                    // kept, so FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR ends with neither
                                    // value set.
                                    if (temp.getCount() == 2
                                            && recur[i].substring(6) != null) {
                                        temp.setSyncNote(null);
                                        temp.setCount(null);

                                    } else if (temp.getCount() == 1
                                            && recur[i].substring(6).equalsIgnoreCase(
                                            "MO,TU,WE,TH,FR")) {
                                        temp.setSyncNote(null);
                                        temp.setCount(null);
                                    } else {
                                        temp.setSyncNote(recur[i].substring(6));
                                    }

                                } else if (recur[i].contains("BYMONTHDAY")) {
                                    temp.setSyncStatus(recur[i].substring(11));
                                }
                            }
                        }
                        // The raw RRULE is kept as well; appendRecurrenceRule writes a recurrence
                        // block only when it is non-null.
                        temp.setDescription(eventsCursor.getString(7));
                        temp.setSummary(eventsCursor.getString(8));
                        temp.setCreatedTime(eventsCursor.getLong(9));
                        // A DTEND read as 0 is replaced by DTSTART plus one hour. For example, a
                        // start of 1,000,000 ms gives an end of 4,600,000 ms.
                        temp.setUpdatedTime(eventsCursor.getLong(10) == 0 ? eventsCursor
                                .getLong(9) + (60 * 60 * 1000)
                                : eventsCursor.getLong(10));
                        temp.setToken(eventsCursor.getString(11));
                        temp.setVersion(eventsCursor.getString(12));

                        // Query Reminders
                        temp = loadReminders(temp);
                        // Keys and list entries use the event _ID string. A row that threw earlier
                        // in this block is neither stored nor listed.
                        table.put(eventsCursor.getString(0), temp);
                        eventIdList.add(eventsCursor.getString(0));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (eventsCursor.moveToNext());
                // After a cancel, the collected events are dropped and CANCELLED is returned
                // without writing the file.
                if (!isCancelled()) {
                    result = writeEventsXml(table, eventIdList);
                    if (result.equalsIgnoreCase("SUCCESS")) {
                        File dir = getCalendarDirectory();
                        if (dir == null) {
                            return "unable to create directory";
                        }

                        // Only events.xml is zipped, and this path must match the one
                        // writeEventsXml writes.
                        String filePath = dir + File.separator + "events.xml";
                        zipList.add(filePath);
                        zipEvents(zipList);
                    }
                } else {
                    result = getResources().getString(R.string.CANCELLED);
                }

            } else {
                // Reached when queryCalendarProvider returns null, which includes the case where
                // both authorities give no rows.
                result = getResources().getString(
                        R.string.ERROR_NO_CALENDAR_EVENTS_FOUND);
            }

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } finally {
            if (eventsCursor != null) {
                eventsCursor.close();
            }
        }
        return result;
    }

    /**
     * Writes one <event> element per id in eventIdList to calendar/events.xml, building each
     * element in a reused StringBuilder before writing it. On the last event it closes the
     * document and stores the file's MD5 as the session token, which later serves as Photo_MD5 in
     * both server requests. It returns SUCCESS, FAIL, the directory error, or an empty string when
     * the table is empty, and the empty string ends up reported as a failed backup.
     */
    private String writeEventsXml(Hashtable<String, Profile> table,
                                  ArrayList<String> eventIdList) {
        BufferedWriter bufferedWriter = null;
        int i;
        Profile event;
        String filePath;
        File calendarPath = getCalendarDirectory();
        if (calendarPath == null) {
            return "unable to create directory";
        }

        filePath = calendarPath + File.separator + "events.xml";
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(filePath));
        } catch (IOException e) {
            return "FAIL";
        }

        String result = "";
        StringBuilder builder = new StringBuilder();
        java.text.DateFormat dfa = DateFormat.getDateFormat(CalendarBackupService.this);
        java.text.DateFormat dfa1 = DateFormat.getTimeFormat(CalendarBackupService.this);

        if (table != null && table.size() > 0) {
            final int eventIdSize = eventIdList.size();
            for (i = 0; i < eventIdSize; i++) {
                try {
                    // The XML header is written only on the first index and the closing tag only
                    // on the last one. A failure on any event sets FAIL and stops the loop.
                    if (i == 0) {
                        bufferedWriter
                                .write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<events>\n");
                    }

                    event = table.get(eventIdList.get(i));
                    builder.append("<event>\n");

                    //Calendar Info
                    builder.append("<calendar>\n");
                    // calendarType carries CALENDAR_ID and isAllDay carries ALL_DAY.
                    // String.valueOf turns a null into the text null, which appendXmlTag then
                    // writes because it is not empty.
                    appendXmlTag("calendarType", String.valueOf(event.getToken()), null, builder);
                    appendXmlTag("calendarTitle", event.getStatus(), null, builder);
                    builder.append("</calendar>\n");

                    appendXmlTag("eventIdentifier", event.getEmail(), null, builder);
                    appendXmlTag("account_type", event.getNickname(), null, builder);

                    appendXmlTag("title", event.getFullName(), null, builder);
                    appendXmlTag("location", event.getPhone(), null, builder);
                    appendXmlTag("notes", event.getAvatar(), null, builder);
                    appendXmlTag("startDate", event.getCreatedTime() + "", null, builder);
                    appendXmlTag("endDate", event.getUpdatedTime() + "", null, builder);
                    appendXmlTag("timeZone", event.getTitle(), null, builder);
                    appendXmlTag("isAllDay", String.valueOf(event.getVersion()), null, builder);

                    appendAlarms(event, builder);
                    appendRecurrenceRule(event, builder);

                    builder.append("</event>\n");

                    // Writing and clearing the builder after each event keeps only one event's
                    // text in memory at a time.
                    bufferedWriter.write(builder.toString());
                    builder.delete(0, builder.length());

                    if (i == eventIdSize - 1) {
                        bufferedWriter.write("</events>\n");
                        bufferedWriter.flush();
                        bufferedWriter.close();

                        // hash of the written file
                        String md5hash = AppUtils.computeMd5(filePath);
                        if (md5hash != null) {
                            // The hash is taken only after close, so it covers the complete file,
                            // closing tag included.
                            BackupUtility.setSessionToken(md5hash);
                            result = "SUCCESS";
                        } else {
                            result = "FAIL";
                            break;
                        }
                    }
                } catch (Exception e) {
                    result = "FAIL";
                    break;
                }
            }
        }
        try {
            // Closes the writer again for paths that broke out early. On the success path it is
            // already closed, and a second close of a BufferedWriter has no effect.
            bufferedWriter.close();
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Emits the raw rule plus its parsed frequency code (0 daily, 1 weekly, 2 monthly, 3 yearly),
     * the interval, byDate from BYMONTHDAY and byDay. Unset fields appear as the text null.
     */
    private void appendRecurrenceRule(Profile event, StringBuilder builder) {
        if (event.getDescription() == null)
            return;
        builder.append("<recurrenceRule>\n");
        appendXmlTag("rrule", event.getDescription(), null, builder);
        appendXmlTag("frequency", String.valueOf(event.getCount()), null, builder);
        appendXmlTag("interval", String.valueOf(event.getTotal()), null, builder);
        appendXmlTag("byDate", String.valueOf(event.getSyncStatus()), null, builder);
        appendXmlTag("byDay", String.valueOf(event.getSyncNote()), null, builder);

        builder.append("</recurrenceRule>\n");
    }

    /**
     * Pairs each reminder offset in tags with the method at the same index in items. Both lists
     * come from one cursor pass in loadReminders, so they have equal length. Offsets are minutes
     * converted to seconds, so 15 becomes 900. A non-numeric or null offset throws
     * NumberFormatException and leaves that alarm without relativeOffset.
     */
    private void appendAlarms(Profile event, StringBuilder builder) {
        if (event.getTags() != null && event.getTags().size() > 0) {
            ArrayList<String> temp = event.getTags();
            ArrayList<String> method = event.getItems();

            for (int i = 0; i < temp.size(); i++) {
                builder.append("<alarm>\n");

                //alarmtype
                appendXmlTag("alarmtype", method.get(i), null, builder);

                //relativeOffset
                try {
                    long minutes = Long.valueOf(temp.get(i));
                    long seconds = minutes * 60;
                    appendXmlTag("relativeOffset", String.valueOf(seconds), null, builder);
                } catch (NumberFormatException e) {
                }
                builder.append("</alarm>\n");
            }
        }
    }

    @SuppressLint("InlinedApi")
    private Profile loadReminders(Profile temp) {
        Cursor cursor = null;
        try {
            ArrayList<String> alarmList = new ArrayList<String>();
            ArrayList<String> methodList = new ArrayList<String>();

            cursor = queryCalendarProvider(new String[]{Reminders.MINUTES,
                            Reminders.METHOD}, "event_id="
                            + temp.getEmail(), "reminders");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    alarmList.add(cursor.getString(0));
                    methodList.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
            temp.setTags(alarmList);
            temp.setItems(methodList);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return temp;
    }

    @SuppressLint("SimpleDateFormat")
    private void showUploadResult(String response) {

        statusNotifier.cancelBackupNotification(getApplicationContext());
        Locale locale = new Locale("en");
        // The fixed English locale keeps month names and AM/PM text in English whatever the device
        // language is.
        String currentTime = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", locale).format(new Date());
        SharedPreferences.Editor editor = getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), 0).edit();
        String statusMessage = "";
        int uploadOverWifi = AppUtils.getFieldForCode(appContext, 3);
        if (response == null || response.equals("") || response.equalsIgnoreCase("Permission Disabled") || response.equals("unable to create directory")) {
            accountSession.setUid(getResources().getString(R.string.EVENTS_BACKUP_FAILED));
            statusMessage = getResources().getString(R.string.EVENTS_BACKUP_FAILED);
            if (uploadOverWifi == 3) {
                editor.putString("statuscalendar", getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + currentTime + ")");
                editor.apply();
            }
        } else if (response.equalsIgnoreCase("SUCCESS")) {
            accountSession.setUid(getResources().getString(R.string.CALENDAR_EVENTS_BACKEDUP_NOTIFICATION));
            statusMessage = getResources().getString(R.string.CALENDAR_EVENTS_BACKEDUP_NOTIFICATION);
            if (uploadOverWifi == 3) {
                editor.putString("statuscalendar", getResources().getString(R.string.BACKED_UP) + " (" + currentTime + ")");
                editor.apply();
            }
        } else if (response.equalsIgnoreCase("FILE ALREADY EXISTS")) {
            accountSession.setUid(getResources().getString(R.string.EVENTS_UPTODATE));
            statusMessage = getResources().getString(R.string.EVENTS_UPTODATE);
            if (uploadOverWifi == 3) {
                editor.putString("statuscalendar", getResources().getString(R.string.BACKUP_UPDODATE) + " (" + currentTime + ")");
                editor.apply();
            }
        } else if (response.equalsIgnoreCase("Upload Cancelled")) {
            accountSession.setUid(getResources().getString(R.string.CANCELLED_CALENDAR_BACKUP));
            if (uploadOverWifi == 3) {
                editor.putString("statuscalendar", getResources().getString(R.string.CANCELLED_CALENDAR_BACKUP) + " (" + currentTime + ")");
                editor.apply();
            }
            // A toast needs a looper thread, so it is posted to the main-thread handler and not
            // shown from the worker thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.CANCELLED_CALENDAR_BACKUP, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (response.equalsIgnoreCase("No Calendar Events found")) {
            accountSession.setUid(getResources().getString(R.string.ERROR_NO_CALENDAR_EVENTS_FOUND));

            if (uploadOverWifi == 3) {
                editor.putString("statuscalendar", getResources().getString(R.string.ERROR_NO_CALENDAR_EVENTS_FOUND) + " (" + currentTime + ")");
                editor.apply();
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.ERROR_NO_CALENDAR_EVENTS_FOUND, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (response.equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, getResources().getString(R.string.MESG_QUOTA_FULL), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (response.equalsIgnoreCase("FAIL")) {
            accountSession.setUid(getResources().getString(R.string.EVENTS_BACKUP_FAILED));
            statusMessage = getResources().getString(R.string.EVENTS_BACKUP_FAILED);
            if (uploadOverWifi == 3) {
                editor.putString("statuscalendar", getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + currentTime + ")");
                editor.apply();
            }
        } else if (response.equalsIgnoreCase("invalid username or password") || response.equalsIgnoreCase("INVALID PASSWORD")) {
            // This and the other credential or account branches below call AppUtils.deleteAllData
            // before the toast. They return without the result notification.
            AppUtils.deleteAllData(getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (response.contains("INVALID SERVER ADDRESS")) {
            // Asks HttpUtils.getServerAddress2 to look up the server again with the stored
            // username and password; no toast or notification follows.
            HttpUtils.getServerAddress2(prefs.getString("username", ""), prefs.getString("password", ""), getApplicationContext(), false);
            return;
        } else if (response.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            AppUtils.deleteAllData(getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (response.contains("ACCOUNT NOT YET CONFIGURED")) {
            AppUtils.deleteAllData(getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (response.equalsIgnoreCase("you are trying to access a cancelled account.")) {
            AppUtils.deleteAllData(getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (response.contains("ACCOUNT IS BLOCKED")) {
            AppUtils.deleteAllData(getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.account_blocked, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (response.contains("Your account is temporarily unavailable")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else {
            // Any other response, such as an unlisted server message, returns with no notification
            // or status update.
            return;
        }
        AppUtils.markFirstTimeBackupDone(appContext);
        statusNotifier.showBackupNotification(appContext, 3, statusMessage);
    }

    @SuppressLint("InlinedApi")
    private Cursor queryCalendarProvider(String[] projection, String selection, String table) {

        Cursor c = null;
        Uri uri;
        try {
            uri = Uri.parse("content://com.android.calendar/" + table);

            if (table.equalsIgnoreCase("reminders")) {
                c = getContentResolver().query(uri, projection, selection, null,
                        null);
            } else {
                c = getContentResolver().query(uri, projection, selection, null,
                        Events.DTSTART);
            }
            if (c != null) {
                if (c.getCount() == 0) {
                    c.close();
                    c = null;
                }
            }
            // fall back to the legacy calendar provider when the first one gives nothing
            if (c == null) {
                uri = Uri.parse("content://calendar/" + table);
                if (table.equalsIgnoreCase("reminders")) {
                    c = getContentResolver().query(uri, projection, selection, null,
                            null);
                } else {
                    c = getContentResolver().query(uri, projection, selection, null,
                            Events.DTSTART);
                }
            }
        } catch (Exception e) {
        }
        return c;
    }

    /**
     * Hands the file list to ZipArchiver with the target <calendar dir>/<zipFileName>.zip; a null
     * or empty list creates nothing. uploadCalendarFile later streams the file at this same path.
     */
    private void zipEvents(ArrayList<String> filenames) {
        if (filenames != null && filenames.size() > 0) {
            File calendarDirectory = getCalendarDirectory();
            new ZipArchiver(filenames,
                    calendarDirectory + File.separator + zipFileName
                            + ".zip").zip();
        }
    }

    /**
     * Listens for connectivity broadcasts for the life of the service; onDestroy removes the
     * receiver through unregisterWifiReceiver.
     */
    private void registerNetWorkStateReceiver() {
        wifiStateFilter = new IntentFilter();
        wifiStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        wifiStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
        wifiReceiver = new NetworkChangeReceiver();
        if (wifiStateFilter != null) {
            AppUtils.registerReceiverCompat(getApplicationContext(), wifiReceiver, wifiStateFilter);
        }
    }

    private void unregisterWifiReceiver() {
        AppUtils.unregisterReceiverSafely(getApplicationContext(), wifiReceiver);
    }

    /**
     * Returns <filesDir>/calendar, creating it with mkdir when absent, and returns null only when
     * creation fails. All code that writes or reads events.xml and the zip goes through here, so
     * deleteCalendarFile may recreate the directory just before removing it.
     */
    private File getCalendarDirectory() {
        File fMainApplicationDir = new File(getFilesDir(), "calendar");
        if (!fMainApplicationDir.exists()) {
            if (fMainApplicationDir.mkdir()) {
                return fMainApplicationDir;
            } else {
                AppLogger.appendLog(appContext, TAG + ": getCalendarDirectory() unable to create directory");
                return null;
            }
        }
        return fMainApplicationDir;
    }

    /**
     * Reacts to connectivity changes only while the active queue category is 3. Wi-Fi, or a
     * non-Wi-Fi network when UploadMethod contains data, clears wifiDisconnected and sends another
     * start intent to this service. A network that is not allowed sets the flag and shows the
     * Wi-Fi notice, and no network sets it and shows the no-internet notice. Exceptions are
     * swallowed, so a failed check leaves the flag unchanged.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int activeUploadCode = getCalendarStatus(appContext);
                if (activeUploadCode == 3) {
                    if (AppUtils.isNetworkConnected(getApplicationContext())) {
                        if (!isOnWifi()) {
                            if (isUploadOverData()) {
                                wifiDisconnected = false;
                                // Each start intent queues a new onHandleIntent call behind the
                                // current one, and the worker thread handles them one at a time.
                                getApplicationContext().startService(new Intent(getApplicationContext(), CalendarBackupService.class));
                            } else {
                                wifiDisconnected = true;
                                if (backupNotifier != null) {
                                    backupNotifier.showWifiNotification(getApplicationContext(), NETWORK_NOTIFICATION_MESG);
                                }
                            }
                        } else {
                            wifiDisconnected = false;
                            getApplicationContext().startService(new Intent(getApplicationContext(), CalendarBackupService.class));
                        }
                    } else {
                        wifiDisconnected = true;
                        if (backupNotifier != null) {
                            backupNotifier.showNetworkNotification(getApplicationContext(), NO_INTERNET_NOTIFICATION_MESG);
                        }
                    }
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the category of the first upload-category row whose active column is 1. It returns -1
     * when the query fails, returns null or has no rows, and callers treat -1 as no calendar work.
     */
    int getCalendarStatus(Context context) {
        Cursor cursor = null;
        int status = -1;
        try {
            String selection = UploadColumns.COLUMN_ACTIVE + " = ?";
            String[] selectionArgs = {String.valueOf(1)};
            cursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.uploadCategoryTableUri,
                    null, selection, selectionArgs, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndex(UploadColumns.COLUMN_CATEGORY));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * Returns the ConnectivityManager type of the active network, or null when none is active or
     * the lookup throws. isOnWifi treats null as not Wi-Fi.
     */
    private Integer getActiveNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                return activeNetwork.getType();
            }
        } catch (Exception ex) {
        }

        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new WeakBinder<CalendarBackupService>(
                CalendarBackupService.this);
    }

    /**
     * Tears down what onCreate set up and removes the generated calendar files. All steps share
     * one try block, so an exception in an earlier step skips the later ones.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterWifiReceiver();
            deleteCalendarFile();
            if (mObserver != null) {
                getContentResolver().unregisterContentObserver(mObserver);
            }
            mObserverThread.quit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the status column to 1 on the active row of the given category, and markUploadStarted
     * sets 2 on the same row once uploading begins. refreshPendingState counts only a status of 3
     * on that row as no pending work, so the observer callbacks these updates trigger leave the
     * run uncancelled.
     */
    private void markBackupStarted(int uploadCategory) {
        String where = UploadColumns.COLUMN_CATEGORY + " = ? AND " + UploadColumns.COLUMN_ACTIVE + " = ?";
        String[] selectionArgs = {String.valueOf(uploadCategory), String.valueOf(1)};
        ContentValues values = new ContentValues();
        values.put(UploadColumns.COLUMN_STATUS, 1);
        getContentResolver().update(MyIDriveOnlineProvider.uploadCategoryTableUri,
                values, where, selectionArgs);
    }

    /**
     * Called first in uploadCalendarZip, before any connection is opened.
     */
    private void markUploadStarted(int uploadCategory) {
        String where = UploadColumns.COLUMN_CATEGORY + " = ? AND " + UploadColumns.COLUMN_ACTIVE + " = ?";
        String[] selectionArgs = {String.valueOf(uploadCategory), String.valueOf(1)};
        ContentValues values = new ContentValues();
        values.put(UploadColumns.COLUMN_STATUS, 2);
        getContentResolver().update(MyIDriveOnlineProvider.uploadCategoryTableUri,
                values, where, selectionArgs);
    }

    /**
     * Writes <tag>value</tag> with the value wrapped in CDATA, or <tag id="..."> when an id is
     * given; every call in this class passes a null id. A null or whitespace-only value produces
     * no element at all. For example, tag title with value a]]>b becomes
     * <title><![CDATA[a]]]]><![CDATA[>b]]></title>.
     */
    private void appendXmlTag(String tagName, String tagValue, String id, StringBuilder builder) {
        if (tagValue != null) {
            if (tagValue.trim().length() > 0) {
                builder.append("<");
                builder.append(tagName);
                if (id != null) {
                    builder.append(" id=\"");
                    builder.append(id);
                    builder.append("\">");
                } else {
                    builder.append(">");
                }
                builder.append("<![CDATA[");
                // a "]]>" inside the value would end the CDATA section early
                builder.append(tagValue.replace("]]>", "]]]]><![CDATA[>"));
                builder.append("]]>");
                builder.append("</");
                builder.append(tagName);
                builder.append(">");
                builder.append("\n");
            }
        }
    }

    /**
     * True when the UploadMethod preference contains the substring data anywhere. A missing
     * preference reads as empty and gives false.
     */
    private boolean isUploadOverData() {
        String method = getSharedPreferences(AppUtils.getPrefsName(this), 0).getString("UploadMethod", "");
        if (method.contains("data")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets cancelled to true unless there is an active category-3 row whose status is not 3. For
     * example, if the row is deleted or its status becomes 3, the query returns no rows, and the
     * running backup stops at its next isCancelled check. A null cursor also cancels, while an
     * exception leaves the flag as it was.
     */
    private void refreshPendingState(Context context) {
        Cursor cursor = null;
        try {
            String selection = UploadColumns.COLUMN_CATEGORY + " = ? AND " + UploadColumns.COLUMN_ACTIVE + " = ? AND " + UploadColumns.COLUMN_STATUS + " <> ?";
            String[] selectionArgs = {String.valueOf(3), String.valueOf(1), String.valueOf(3)};
            cursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.uploadCategoryTableUri,
                    null, selection, selectionArgs, null);

            if (cursor == null || cursor.getCount() <= 0) {
                cancelled = true;
            } else {
                cancelled = false;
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
     * Repeats the collect, existence-check and upload sequence of startCalendarBackup without the
     * network check, notifications or finishBackup, and returns the result to uploadCalendarFile.
     * It checks the two permissions directly with ContextCompat instead of through
     * PermissionUtils.
     */
    private String runCalendarBackupNow() {
        String result = "";
        if ((ContextCompat.checkSelfPermission(this, PERMISSION[0]) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, PERMISSION[1]) == PackageManager.PERMISSION_GRANTED)) {
            result = runCollectEvents();
        } else {
            result = "Permission Disabled";
        }

        AppLogger.appendLog(appContext, "start Calendar Handling------>" + result);
        if (result.equalsIgnoreCase("SUCCESS")) {

            boolean fileAlreadyExist = fileAlreadyOnServer();
            if (!isCancelled()) {
                if (fileAlreadyExist) {
                    result = "FILE ALREADY EXISTS";
                } else {
                    if (!isCancelled()) {
                        result = uploadCalendarFile();
                    } else {
                        result = getResources().getString(R.string.CANCELLED);
                    }
                }
            } else {
                result = getResources().getString(R.string.CANCELLED);
            }
        }
        return result;
    }

    /**
     * Only an active network of TYPE_WIFI counts; mobile, ethernet or no network all give false.
     */
    private boolean isOnWifi() {
        Integer networkType = getActiveNetworkType();
        if (networkType != null) {
            return networkType.equals(ConnectivityManager.TYPE_WIFI);
        }
        return false;
    }

    /**
     * The final step for a backup result. It reports the result, passes the zip path, remote path
     * and session token to BackupUtility.queueFileForUpload on SUCCESS, sends a background task
     * with S or F and code 14, and clears the category notification. FILE ALREADY EXISTS and No
     * Calendar Events found send no task. removeCurrentAndProcessNext sits outside the try, so an
     * exception while reporting still advances the queue.
     */
    private void finishBackup(String result) {
        try {
            File calendarDir = null;
            String dedup = prefs.getString("dedup", "no");
            // While AppUtils.isEnabled() is true, nothing is reported and the queue is not advanced.
            if (AppUtils.isEnabled()) {
                return;
            }
            showUploadResult(result);
            String zipFileToServer;
            // getCalendarDirectory is called again here and recreates the directory if it is
            // missing. The path built from it must match the one zipEvents wrote.
            calendarDir = getCalendarDirectory();
            zipFileToServer = calendarDir
                    + File.separator + zipFileName + ".zip";
            if (remotePath == null) {
                if (dedup.equalsIgnoreCase("yes")) {
                    remotePath = "/" + "Calendar" + "/";
                } else {
                    remotePath = "/" + AppUtils.getDeviceIdentifier(appContext) + "/" + "Calendar" + "/";
                }
            }

            // A null or empty result, such as the one left by a cancelled upload stream, sends F.
            if (result != null && !result.equals("")) {
                if (result.trim().equalsIgnoreCase("SUCCESS")) {
                    BackupUtility.queueFileForUpload(appContext, zipFileToServer, remotePath,
                            BackupUtility.getSessionToken());
                    AppUtils.sendTaskInBackground(getApplicationContext(), "S", "14");
                } else if (result.trim().equals("FILE ALREADY EXISTS") || result.trim().equalsIgnoreCase("No Calendar Events found")) {
                    //do nothing
                } else {
                    AppUtils.sendTaskInBackground(getApplicationContext(), "F", "14");
                }
            } else {
                AppUtils.sendTaskInBackground(getApplicationContext(), "F", "14");
            }
            statusNotifier.cancelCategoryNotification(appContext, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLogger.appendLog(appContext, TAG + " handleResult ---- >>>> " + result);
        new UploadCategoriesHandler(appContext).removeCurrentAndProcessNext();
    }

    /**
     * Builds the same endpoint and remote path as the upload and sends the remote calendar.xml
     * path and current MD5 through hitServerForFileExistCheck. It returns false without a request
     * when the run is cancelled, so the caller then relies on its own cancel check.
     */
    private boolean fileAlreadyOnServer() {
        String uid = "";
        String servername = "";
        String dedup = "no";
        String devId = "";
        if (prefs == null) {
            prefs = AppPrefs.getPreferences();
        }
        uid = prefs.getString("username", "");
        servername = prefs.getString("servername", "");
        dedup = prefs.getString("dedup", "no");
        devId = prefs.getString("device_id_byserver", "");
        if (remotePath == null) {
            if (dedup.equalsIgnoreCase("yes")) {
                remotePath = "/" + "Calendar" + "/";
            } else {
                remotePath = "/" + AppUtils.getDeviceIdentifier(appContext) + "/" + "Calendar" + "/";
            }
        }

        final String upLoadServerUri = "https://" + servername + "/evs/v1/uploadFile";
        String currentToken = BackupUtility.getSessionToken();

        if (!isCancelled()) {
            boolean response = hitServerForFileExistCheck(upLoadServerUri, remotePath, currentToken, uid, dedup, devId);
            if (response) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Posts to the upload endpoint with headers only and no body. File_path is the remote path
     * plus calendar.xml, Photo_MD5 is the events.xml hash and User is the username, with device_id
     * added when dedup is yes. Any network, TLS or read error sets the response to fail, which is
     * parsed like any other reply. The method returns true only when the parsed error description
     * contains FILE ALREADY EXISTS, so every error path leads to an upload.
     */
    private boolean hitServerForFileExistCheck(String serverUrl, String pathToServer, String currentToken, String uid, String dedup, String devId) {
        if (appContext == null) {
            appContext = getApplicationContext();
        }
        URL url = null;
        HttpsURLConnection con = null;
        String serverResponse = null;
        try {
            url = new URL(serverUrl);
            con = (HttpsURLConnection) url.openConnection();
            try {
                // Socket-factory setup errors are rethrown as IOException with a localized
                // message. They then land in the outer catch and count as a fail response.
                con.setSSLSocketFactory(AppUtils.getSslSocketFactory(appContext.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(appContext.getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(appContext.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(appContext.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(appContext.getResources().getString(R.string.client_certificate_exception));
            }

            con.setRequestMethod("POST");
            con.setReadTimeout(60000);
            con.setConnectTimeout(60000);
            con.setDoInput(true);
            con.setDoOutput(true);

            con.setRequestProperty("Camera_upload", "Yes");
            con.setRequestProperty("File_path", pathToServer + "calendar.xml");
            con.setRequestProperty("Photo_MD5", currentToken);
            con.setRequestProperty("User", uid);
            if (dedup.equalsIgnoreCase("yes")) {
                con.setRequestProperty("device_id", devId);
            }
            con.setRequestProperty("User-Agent", "VaultSync-Android("
                    + AppUtils.getVersionName(appContext) + ")");

            InputStream is = null;
            try {

                is = con.getInputStream();
                // The request is sent when getInputStream is called. An HTTP error status throws
                // there, which also becomes fail.
                if (is != null) {
                    BufferedReader responseReader = new BufferedReader(new InputStreamReader(is));

                    StringBuilder serverResponseBuilder = new StringBuilder();
                    String line = null;
                    while ((line = responseReader.readLine()) != null) {
                        serverResponseBuilder.append(line);
                    }
                    serverResponse = serverResponseBuilder.toString();
                } else {

                    serverResponse = "";
                }

            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.appendLog(appContext, TAG + ": Exception in hitServerForFileExistCheck():" + e.getMessage());
                serverResponse = "fail";
            } finally {
                if (is != null) {
                    try {
                        is.close();

                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.appendLog(appContext, TAG + ": Exception in hitServerForFileExistCheck():" + e.getMessage());
            serverResponse = "fail";
        }

        ResponseParser rp = new ResponseParser(8, appContext);
        rp.parseXmlString(serverResponse);
        String errorDescription = rp.getErrorDesc();
        if (errorDescription.trim().contains("FILE ALREADY EXISTS")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes each direct child of the calendar directory, then the directory itself; File.delete
     * does not remove a non-empty directory, so the children go first. All errors are ignored.
     */
    private void deleteCalendarFile() {
        try {
            File calendarFile = getCalendarDirectory();
            if (calendarFile != null) {
                File[] children = calendarFile.listFiles();
                if (children != null) {
                    for (File child : children) {
                        child.delete();
                    }
                }
                calendarFile.delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The percentage is bytes*100/calendarFilesize in long arithmetic, so 4,096 of 8,192 bytes
     * gives 50. A zero file size throws ArithmeticException, which is swallowed, and streaming
     * continues without progress updates.
     */
    private void reportProgress(Long bytes) {
        try {
            int progress = (int) ((bytes * 100) / calendarFilesize);
            setProgress(progress);

            statusNotifier.showBackingUpProgress(appContext, 3, progress);
        } catch (Exception ignored) {

        }

    }

    /**
     * Stores the percentage and forwards it to progressListener when one is set.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    /**
     * Uses the same decision table as NetworkChangeReceiver, run synchronously at the start of a
     * backup, with two differences: on Wi-Fi it only clears the flag, and with no network it sets
     * the flag without a notification. In the allowed mobile-data case it still sends a start
     * intent, which queues another run of this service behind the current one.
     */
    private void checkNetWorkStateOnCalenderHandle() {
        int activeUploadCode = getCalendarStatus(appContext);
        if (activeUploadCode == 3) {
            if (AppUtils.isNetworkConnected(getApplicationContext())) {
                if (!isOnWifi()) {
                    if (isUploadOverData()) {

                        wifiDisconnected = false;
                        getApplicationContext().startService(new Intent(getApplicationContext(), CalendarBackupService.class));

                    } else {
                        wifiDisconnected = true;
                        if (backupNotifier != null) {
                            backupNotifier.showWifiNotification(getApplicationContext(), NETWORK_NOTIFICATION_MESG);
                        }
                    }
                } else {
                    wifiDisconnected = false;
                }
            } else {
                wifiDisconnected = true;
            }
        }
    }

    /**
     * Marks the row as uploading, then streams a multipart/form-data POST with boundary AaB03x in
     * 1024-byte chunked mode. The form parts, in order, are uid, pwd, optional pvtkey, p (remote
     * path), optional device_id, iscontacts and Camera_upload both set to yes, Photo_MD5, and
     * finally the file part named definition. The method returns fail for an empty parsed message,
     * the error description when the message is ERROR or fail, and the message itself otherwise.
     */
    public String uploadCalendarZip(String serverUrl, String pathToServer, String fileName,
                                    String uid, String pwd, String encPwd, String currentToken, String zipFilePath, String dedup,
                                    String devId) {
        markUploadStarted(3);

        int bytesRead;
        byte[] buffer;
        String response = "";
        int maxBufferSize = 8192;
        String attachmentName = "definition";
        String attachmentFileName = "\"" + fileName + "\"";
        String crlf = "\r\n";
        String lineEnd = "\r\n";
        String boundary = "AaB03x";
        DataOutputStream outputStream = null;

        HttpsURLConnection con = null;
        InputStream fis = null;
        try {
            URL url = new URL(serverUrl);
            con = (HttpsURLConnection) url.openConnection();
            con.setSSLSocketFactory(AppUtils.getSslSocketFactory(appContext.getApplicationContext()));
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setAllowUserInteraction(false);
            con.setRequestMethod("POST");
            con.setChunkedStreamingMode(1024);

            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=AaB03x");
            con.setRequestProperty("User-Agent", "VaultSync-Android("
                    + AppUtils.getVersionName(appContext) + ")");
            con.setRequestProperty("Camera_upload", "Yes");
            con.setRequestProperty("File_path", pathToServer + "calendar.xml");
            if (dedup.equalsIgnoreCase("yes")) {
                con.setRequestProperty("device_id", devId);
            }
            con.setRequestProperty("Photo_MD5", currentToken);
            con.setRequestProperty("User", uid);
            outputStream = new DataOutputStream(con.getOutputStream());

            outputStream.writeBytes("--" + boundary + crlf);

            //userId write
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uid\"" + crlf + crlf);
            // writeBytes keeps only the low eight bits of each char, whereas the parts below are
            // encoded with getBytes("UTF-8").
            outputStream.writeBytes(uid);
            outputStream.writeBytes(lineEnd + "--" + boundary + crlf);


            //userPwd write
            outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pwd\"" + crlf + crlf);
            outputStream.write(pwd.getBytes("UTF-8"));

            //pvtKey write
            if (encPwd != null && !encPwd.equalsIgnoreCase("")) {
                outputStream.writeBytes(lineEnd + "--" + boundary + crlf);
                outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pvtkey\"" + crlf + crlf);
                outputStream.write(encPwd.getBytes("UTF-8"));
            }

            // file path 
            outputStream.writeBytes(lineEnd + "--" + boundary + crlf);

            outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"p\"" + crlf + crlf);
            outputStream.write(pathToServer.getBytes("UTF-8"));

            if (dedup.equalsIgnoreCase("yes")) {
                // device id
                outputStream.writeBytes(lineEnd + "--" + boundary + crlf);
                outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"device_id\"" + crlf + crlf);
                outputStream.write(devId.getBytes("UTF-8"));
            }

            //Contacts
            outputStream.writeBytes(lineEnd + "--" + boundary + crlf);
            outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"iscontacts\"" + crlf + crlf);
            outputStream.write("yes".getBytes("UTF-8"));


            //Camera_upload
            outputStream.writeBytes(lineEnd + "--" + boundary + crlf);
            outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Camera_upload\"" + crlf + crlf);
            outputStream.write("yes".getBytes("UTF-8"));


            //Photo_MD5
            outputStream.writeBytes(lineEnd + "--" + boundary + crlf);
            outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Photo_MD5\"" + crlf + crlf);
            outputStream.write(currentToken.getBytes("UTF-8"));

            //zip file
            outputStream.writeBytes(lineEnd + "--" + boundary + crlf);
            // These are the headers of the file part; the filename was URL-encoded in
            // uploadCalendarFile. The blank line written next separates them from the raw zip
            // bytes.
            outputStream.write(("Content-Disposition: form-data; charset=UTF-8; name=\""
                    + attachmentName + "\"; filename=" + attachmentFileName + lineEnd)
                    .getBytes("UTF-8"));
            outputStream
                    .write("Content-Type: application/octet-stream".getBytes("UTF-8"));
            outputStream.write((lineEnd + lineEnd).getBytes("UTF-8"));

            final File file = new File(zipFilePath);

            fis = new FileInputStream(file);

            buffer = new byte[maxBufferSize];
            calendarFilesize = file.length();
            long done = 0;

            // Reads up to 8,192 bytes at a time and ends when read returns -1. Each chunk is
            // checked against the cancel flag before it is written, and a cancel returns an empty
            // string at once without parsing any reply; the finally still closes the file and
            // disconnects.
            while ((bytesRead = fis.read(buffer)) >= 0) {
                if (isCancelled()) {
                    return "";
                }

                outputStream.write(buffer, 0,
                        bytesRead);
                done += bytesRead;
                // done is cumulative, so reportProgress receives the total bytes sent so far, not
                // the chunk size.
                reportProgress(done);
            }
            // The trailing -- after the boundary ends the multipart body.
            outputStream
                    .writeBytes(lineEnd + "--" + boundary + "--" + lineEnd);

            outputStream.flush();
            outputStream.close();
            // read the input stream from the connection
            InputStream is = con.getInputStream();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is));

            StringBuilder buildReader = new StringBuilder();
            String sCurrentLine = "";
            while ((sCurrentLine = reader.readLine()) != null) {
                buildReader.append(sCurrentLine);
            }

            response = buildReader.toString();

            is.close();

        } catch (Exception e) {

            // Any failure while connecting, writing or reading leaves response as an empty string,
            // and the parse below still runs on it.
            AppLogger.appendLog(appContext, " Exception while transferring calendar.zip "
                    + e.getMessage());
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                    fis = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (con != null) {
                try {
                    con.disconnect();
                    con = null;
                } catch (Exception exe) {
                    exe.printStackTrace();
                }
            }
        }

        ResponseParser rp = new ResponseParser(16, appContext);
        rp.parseXmlString(response);
        String errorCode = rp.getMessage();
        String errorDesc = rp.getErrorDesc();

        // For example, a reply whose message is ERROR with the description INVALID DEVICE ID
        // yields INVALID DEVICE ID, which is the value uploadCalendarFile checks before its bucket
        // retry.
        if (errorCode.trim().equals("")) {
            errorCode = "fail";
        } else if (errorCode.trim().equalsIgnoreCase("ERROR")) {
            AppLogger.appendLog(appContext, "calender service server response:::" + response);
            AppLogger.appendLog(appContext, "calender service error message:::" + errorDesc);
            errorCode = errorDesc;
        } else if (errorCode.trim().equalsIgnoreCase("fail")) {
            AppLogger.appendLog(appContext, "calender service server response:::" + response);
            AppLogger.appendLog(appContext, "calender service error message:::" + errorDesc);
            errorCode = errorDesc;
        }

        return errorCode;
    }
}
