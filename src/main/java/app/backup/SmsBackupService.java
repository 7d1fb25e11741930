/*
 * Backs up the device's SMS messages to the user's server account as an IntentService, but only
 * while the active upload-category row is category 4. onHandleIntent checks that row and
 * reachability, then startSmsHandling runs the steps in order. It reads conversations and their
 * messages from the SMS provider and writes them as XML in the app's private "sms" directory. It
 * stores the XML's MD5 through BackupUtility and zips the file. It asks the server whether the
 * file already exists, and if not, streams the zip as a multipart POST. The status string then
 * goes to handleUploadResult, which notifies the user through signalStatus, reports or queues the
 * result and advances UploadCategoriesHandler. A ContentObserver on a worker HandlerThread sets
 * the volatile uploadCancelled flag, which the collection, XML and upload loops poll, and a
 * connectivity receiver flags network loss.
 */
package app.backup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import listeners.ProgressListener;

import org.xmlpull.v1.XmlSerializer;

import androidx.loader.content.CursorLoader;
import app.calendar.ZipArchiver;
import app.upload2.BucketDedupCreator;
import app.upload3.BackupNotifier;
import app.upload3.WeakBinder;
import app.permission.PermissionUtils;
import app.util.AccountSession;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackupUtility;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.UploadCategoriesHandler;
import app.util.UploadColumns;
import android.util.Xml;

/**
 * Collects the SMS conversations into an XML file, zips it and uploads it to the server.
 */
public class SmsBackupService extends IntentService {

    /**
     * Multipart boundary. It is written in the Content-Type header and before every part of the
     * upload body, and the final delimiter appends two dashes.
     */
    private static final String STRING_BOUNDARY = "AaB03x";
    /**
     * Remote file name sent in the File_path header by both the existence check and the upload,
     * although the local file streamed is the zip named after zipBaseName.
     */
    private static final String FILE_NAME = "sms.xml";

    private Context appContext;
    private String logTag = SmsBackupService.class.getSimpleName();
    /**
     * Set in onCreate from BackupNotifier.getInstance(), the same call that fills networkNotifier;
     * it shows progress and the final notification for category 4.
     */
    private BackupNotifier statusReporter = null;
    private CursorLoader uploadTask = null;
    /**
     * Written by SmsChangeObserver on the worker HandlerThread and read on the IntentService
     * thread, hence volatile; true means the active category-4 row is gone or has status 3.
     */
    private volatile boolean uploadCancelled = false;
    /**
     * Reset at the start of each startSmsHandling run so that the invalid-device-id retry in
     * startSmsUpload happens at most once per backup.
     */
    private boolean bucketRetried = false;
    /**
     * Replaced in onCreate by AppUtils.getPhoneState; the local archive is always <sms
     * directory>/<zipBaseName>.zip, built the same way by zipSmsFiles, startSmsUpload and
     * handleUploadResult.
     */
    private String zipBaseName = "abc";
    private ProgressListener progressListener = null;
    /**
     * Length of the zip being streamed, set just before the copy loop; it is the divisor in
     * publishProgress.
     */
    private long totalBytes;
    private SharedPreferences prefs;
    /**
     * Filled lazily by whichever of startSmsUpload, checkSmsFileExists or handleUploadResult runs
     * first, using the same rule: "/SMS/" when dedup is "yes", otherwise "/<device
     * identifier>/SMS/". It then keeps that value for the life of the service instance.
     */
    private String remoteFolder = null;
    private IntentFilter networkFilter;
    private NetworkChangeReceiver networkReceiver;
    /**
     * Only READ_SMS; runSmsHandlingCheck checks element 0 directly, so it depends on this single
     * entry.
     */
    private String[] smsPermissions = new String[]{Manifest.permission.READ_SMS};
    private HandlerThread workerThread = null;
    private SmsChangeObserver smsObserver = null;
    /**
     * Set by checkNetworkState and NetworkChangeReceiver; startSmsHandling reads it right after
     * calling checkNetworkState and stops the backup when it is true.
     */
    private boolean networkUnavailable = false;
    private BackupNotifier networkNotifier = null;
    private String wifiDisconnectedMessage = "";
    private String networkUnavailableMessage = "";
    /**
     * Last percentage passed to setProgress, from 0 to 100 as computed by publishProgress.
     */
    private int progress = 0;
    private AccountSession notifier;
    private Handler handler;

    public SmsBackupService() {
        // IntentService uses this name for its worker thread, on which onHandleIntent runs one
        // intent at a time.
        super(SmsBackupService.class.getSimpleName());
    }

    /**
     * check upload via data setting enable
     */
    private boolean isUploadingViaData() {
        // Reads the app's named preferences file, not the AppPrefs instance held in prefs.
        SharedPreferences appSharedPref = this.getSharedPreferences(AppUtils.getPrefsName(SmsBackupService.this), MODE_PRIVATE);
        String category = appSharedPref.getString("UploadMethod", "");
        // Substring match, so any stored value containing "data" enables cellular uploads; a
        // missing key gives "" and therefore false.
        return category.contains("data");
    }

    /**
     * show backup status as notifcation
     */
    @SuppressLint("SimpleDateFormat")
    private void showUploadStatus(String status) {
        // Both notifiers are cleared first so the progress notification and any Wi-Fi or network
        // notice do not remain beside the result.
        statusReporter.cancelBackupNotification(getApplicationContext());
        networkNotifier.cancelBackupNotification(getApplicationContext());
        SharedPreferences appSharedPref = getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), MODE_PRIVATE);
        Editor editor = appSharedPref.edit();
        // Only the value 3 makes signalStatus persist a "statussms" line with the timestamp.
        int Scheduletype = AppUtils.getFieldForCode(appContext, 4);
        String message = "";
        Locale locale = new Locale("en");
        // Pattern gives the abbreviated month, day, year and 12-hour time with an AM/PM marker;
        // the English locale keeps the month names and marker independent of the device language.
        String formatDate = "MMM dd, yyyy, hh:mm aa";
        SimpleDateFormat format = new SimpleDateFormat(formatDate, locale);
        String date = format.format(new Date());
        // message is passed in empty and signalStatus fills it only for the branches that end in
        // the final notification.
        signalStatus(status, message, Scheduletype, editor, date);
    }

    /**
     * signal the status to the user
     */
    private void signalStatus(String status, String message, int Scheduletype, Editor editor, String date) {
        // Null, empty, "Permission Disabled" and "unable to create directory" skip every named
        // case and fall to the last else, which reports a failed backup. All other statuses are
        // matched in order, some exactly ignoring case and some by substring.
        if (status != null && !status.equals("") && !status.equalsIgnoreCase("Permission Disabled") && !status.equals("unable to create directory")) {
            if (status.equalsIgnoreCase("SUCCESS")) {
                // The success text goes to AccountSession.setEmail and also becomes the
                // notification message shown at the end.
                notifier.setEmail(getResources().getString(R.string.SMS_BACKEDUP));
                message = getResources().getString(R.string.SMS_BACKEDUP);

                if (Scheduletype == 3) {
                    // Stores the localized "backed up" text followed by the date in parentheses,
                    // read back under the key "statussms".
                    editor.putString("statussms", getResources().getString(R.string.BACKED_UP) + " (" + date + ")");
                    editor.apply();
                }
            } else if (status.equalsIgnoreCase("FILE ALREADY EXISTS")) {
                notifier.setEmail(getResources().getString(R.string.SMS_BACKUP_UPDODATE));
                message = getResources().getString(R.string.SMS_BACKUP_UPDODATE);
                if (Scheduletype == 3) {
                    editor.putString("statussms", getResources().getString(R.string.BACKUP_UPDODATE) + " (" + date + ")");
                    editor.apply();
                }
            } else if (status.equalsIgnoreCase("Upload Cancelled")) {
                notifier.setEmail(getResources().getString(R.string.CANCELLED_SMS_BACKUP));
                if (Scheduletype == 3) {
                    editor.putString("statussms", getResources().getString(R.string.CANCELLED_SMS_BACKUP) + " (" + date + ")");
                    editor.apply();
                }
                // The toast is posted to the Handler created in onCreate, which runs on the main
                // thread, because this code runs on the IntentService worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.CANCELLED_SMS_BACKUP, Toast.LENGTH_SHORT).show();
                    }
                });
                // Returning here skips markFirstTimeBackupDone and the final notification, as
                // every branch that returns does.
                return;

            } else if (status.equalsIgnoreCase("FAIL")) {
                notifier.setEmail(getResources().getString(R.string.SMS_BACKUP_FAILED));
                message = getResources().getString(R.string.SMS_BACKUP_FAILED);
                if (Scheduletype == 3) {
                    editor.putString("statussms", getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + date + ")");
                    editor.apply();
                }
            } else if (status.equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, getResources().getString(R.string.MESG_QUOTA_FULL), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (status.equalsIgnoreCase("No SMS")) {
                notifier.setEmail(getResources().getString(R.string.ERROR_SMS_EMPTY));
                if (Scheduletype == 3) {
                    editor.putString("statussms", getResources().getString(R.string.ERROR_SMS_EMPTY) + " (" + date + ")");
                    editor.apply();
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.ERROR_SMS_EMPTY, Toast.LENGTH_SHORT).show();
                    }
                });
                return;


            } else if (status.equalsIgnoreCase("invalid username or password") || status.equalsIgnoreCase("INVALID PASSWORD")) {

                // Clears the stored account data through AppUtils.deleteAllData before telling the
                // user, so later runs start without the old credentials.
                AppUtils.deleteAllData(getApplicationContext());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
                    }
                });

                return;
            } else if (status.contains("INVALID SERVER ADDRESS")) {

                // Re-resolves the server with the stored username and password through
                // HttpUtils.getServerAddress2, without showing any message for this run.
                String userName = prefs.getString("username", "");
                String password = prefs.getString("password", "");
                HttpUtils.getServerAddress2(userName, password, getApplicationContext(), false);
                return;

            } else if (status.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                AppUtils.deleteAllData(getApplicationContext());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (status.contains("ACCOUNT NOT YET CONFIGURED")) {
                AppUtils.deleteAllData(getApplicationContext());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (status.equalsIgnoreCase("you are trying to access a cancelled account.")) {
                AppUtils.deleteAllData(getApplicationContext());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (status.contains("ACCOUNT IS BLOCKED")) {
                AppUtils.deleteAllData(getApplicationContext());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.account_blocked, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else {
                if (status.contains("Your account is temporarily unavailable")) {

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return;
            }
        } else {

            // Reached for null, empty, permission-denied and directory-creation statuses, so each
            // of these is shown as a failed backup.
            notifier.setEmail(getResources().getString(R.string.SMS_BACKUP_FAILED));
            message = getResources().getString(R.string.SMS_BACKUP_FAILED);
            if (Scheduletype == 3) {
                editor.putString("statussms", getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + date + ")");
                editor.apply();
            }
        }

        // Reached only from the SUCCESS, FILE ALREADY EXISTS and FAIL branches and from the
        // failure else, each of which set message.
        AppUtils.markFirstTimeBackupDone(appContext);
        statusReporter.showBackupNotification(appContext, 4, message);

    }

    /**
     * Collect Sms from messages table and store it into xml file.
     */
    @SuppressLint("UseSparseArrays")
    private String collectSmsThreads() {
        // Each element is a one-entry map whose key equals the element's own position in the list;
        // writeSmsXml reads entry i of element i and relies on that.
        List<Map<Integer, SmsMessage>> smsmessageList = new ArrayList<Map<Integer, SmsMessage>>();
        ArrayList<String> filepaths = new ArrayList<String>();
        String threadId = null;
        String res = "";
        List<String> threadIdList = new ArrayList<String>();
        List<String> msgCountList = new ArrayList<String>();
        threadIdList.clear();

        msgCountList.clear();
        // Sets status 1 on the active category-4 row before reading; the observer then sees a
        // non-3 status, so the cancel flag stays false.
        markUploadStarted(4);
        Uri uri = Uri.parse("content://sms/conversations");
        Cursor c = null;
        try {

            // One row per conversation, newest first; msg_count from each row is kept for the
            // thread's XML attribute.
            c = getApplicationContext().getContentResolver().query(uri, null, null, null, "Date DESC");
            // No conversations skips all work and returns the empty-SMS text set in the else
            // branch.
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                do {

                    if (isCancelled()) {
                        break;
                    }
                    // Keeps only the first row per thread id and adds its msg_count at the same
                    // time, so threadIdList and msgCountList stay index-aligned for writeSmsXml.
                    if (!threadIdList.contains(c.getString(c.getColumnIndexOrThrow("thread_id")))) {
                        threadIdList.add(c.getString(c.getColumnIndexOrThrow("thread_id")));
                        msgCountList.add(c.getString(c.getColumnIndexOrThrow("msg_count")));
                    }

                } while (c.moveToNext());
                try {
                    // Closed early because the per-thread queries follow; the finally block closes
                    // c only if it is still open.
                    c.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                int size = threadIdList.size();
                int index = 0;
                for (int i = 0; i < size; i++) {

                    Uri uri1 = Uri.parse("content://sms/");
                    if (isCancelled()) {
                        break;
                    }

                    try {
                        // threadId holds the id from the previous pass, so a blank id equal to the
                        // previous one is skipped.
                        if (threadIdList.get(i).equalsIgnoreCase(threadId)) {
                            if (threadIdList.get(i).equalsIgnoreCase(""))
                                continue;

                        }
                        threadId = threadIdList.get(i);
                        // Messages of a single thread, newest first, with the id placed directly
                        // in the selection string.
                        Cursor cur = getContentResolver().query(uri1, null, "thread_id" + "=" + threadIdList.get(i), null,
                                "date Desc");
                        if (cur != null && cur.getCount() != 0) {
                            if (cur.moveToFirst()) {

                                do {
                                    SmsMessage smsMessage = new SmsMessage();
                                    Map<Integer, SmsMessage> map = new HashMap<>();
                                    smsMessage.setEventId(cur.getString(cur.getColumnIndexOrThrow("_id")));
                                    smsMessage.setThreadId(cur.getString(cur.getColumnIndexOrThrow("thread_id")));
                                    smsMessage.setAddress(cur.getString(cur.getColumnIndexOrThrow("address")));
                                    // A null person column is stored as "Unknown"; the display
                                    // name written to XML comes from a separate contact lookup.
                                    smsMessage.setName(cur.getString(cur.getColumnIndexOrThrow("person")) == null ? "Unknown" : cur.getString(cur.getColumnIndexOrThrow("person")));
                                    smsMessage.setDate(cur.getString(cur.getColumnIndexOrThrow("date")));
                                    smsMessage.setRead(cur.getString(cur.getColumnIndexOrThrow("read")));
                                    smsMessage.setStatus(cur.getString(cur.getColumnIndexOrThrow("status")));
                                    smsMessage.setType(cur.getString(cur.getColumnIndexOrThrow("type")));
                                    smsMessage.setBody(cur.getString(cur.getColumnIndexOrThrow("body")));
                                    // index counts across all threads. For example, a first thread
                                    // with two messages gives keys 0 and 1 at positions 0 and 1,
                                    // and the next thread's first message gets key 2 at position
                                    // 2.
                                    map.put(index, smsMessage);
                                    smsmessageList.add(map);
                                    index++;
                                } while (cur.moveToNext());

                            }
                        }
                        if (cur != null) {
                            try {
                                cur.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                try {
                    // Checked before writing so a cancel during the queries leaves no XML or zip
                    // from this run.
                    if (isCancelled()) {
                        return getResources().getString(R.string.CANCELLED);
                    }
                    // Returns "SUCCESS", "FAIL", the cancel text or the directory error; only
                    // "SUCCESS" leads to zipping.
                    res = writeSmsXml(smsmessageList, threadIdList, msgCountList);
                    if (res.equalsIgnoreCase("SUCCESS")) {
                        File contactFile = getSmsDirectory();
                        if (contactFile == null) {
                            return "unable to create directory";
                        }

                        String xmlFile = contactFile + File.separator + "sms.xml";
                        filepaths.add(xmlFile);
                        // Zips the XML into <zipBaseName>.zip in the same directory; res is left
                        // as "SUCCESS" for the caller.
                        zipSmsFiles(filepaths);

                    } else {
                        return res;
                    }

                } catch (IllegalArgumentException e) {

                    e.printStackTrace();
                } catch (IllegalStateException e) {

                    e.printStackTrace();
                }
            } else {
                res = getResources().getString(R.string.ERROR_SMS_EMPTY);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        // A cancel at any point overrides the result, so the caller always sees the cancel text.
        if (isCancelled()) {
            return getResources().getString(R.string.CANCELLED);
        }

        return res;
    }

    /**
     * start the SMS work
     */
    private void startSmsHandling() {

        // checkNetworkState changes networkUnavailable only when the active category is 4;
        // otherwise the flag keeps its previous value.
        checkNetworkState();
        bucketRetried = false;
        if (networkUnavailable) {
            AppLogger.appendLog(getApplicationContext(), logTag + " :: Network check failed ");
            // Marks category 4 completed and returns without calling handleUploadResult.
            AppUtils.markStatusCompleted(getApplicationContext(), 4);
            return;
        }

        statusReporter.cancelBackupNotification(getApplicationContext());
        AppLogger.appendLog(appContext, logTag + ":" + "start SMS Handling");

        // Stays "Permission Disabled" when READ_SMS is missing, which signalStatus shows as a
        // failed backup.
        String resultLog = "Permission Disabled";
        boolean serversmsfileexist = false;
        if (PermissionUtils.hasPermissions(this, smsPermissions)) {
            resultLog = runSmsCollection();
        } else {
            AppLogger.appendLog(appContext, logTag + ": SMS permission denied");
        }

        // Only a successful collection and zip go on to the server; every other status is handed
        // to handleUploadResult unchanged.
        if (resultLog.equalsIgnoreCase("SUCCESS")) {
            AppLogger.appendLog(appContext, logTag + ": sms.xml generated successfully");

            // A failed check request counts as "not present", so the upload is then attempted.
            serversmsfileexist = checkSmsFileExists();

            if (!isCancelled()) {
                if (!serversmsfileexist) {
                    // When AppUtils.isEnabled() is true, this returns without reporting a status or
                    // advancing the upload queue.
                    if (AppUtils.isEnabled()) {
                        return;
                    }
                    if (!isCancelled()) {
                        resultLog = startSmsUpload();
                    } else {
                        resultLog = getResources().getString(R.string.CANCELLED);
                        AppLogger.appendLog(appContext, logTag + ": startSmsHandling() 1 SMS upload cancelled");
                    }
                } else {
                    AppLogger.appendLog(appContext, logTag + ": sms.xml already exist");
                    // handleUploadResult neither queues nor reports this status, and signalStatus
                    // shows it as up to date.
                    resultLog = "FILE ALREADY EXISTS";
                }

            } else {
                resultLog = getResources().getString(R.string.CANCELLED);
                AppLogger.appendLog(appContext, logTag + ": startSmsHandling() 2 SMS upload cancelled");
            }


        }
        // Reached on every path except the network-check failure and the isEnabled return, so the
        // queue advances after each finished run.
        handleUploadResult(resultLog);
    }

    /**
     * Collects the SMS and uploads them unless the file already exists on the server.
     */
    private String runSmsHandlingCheck() {

        // Used for the retry after a device id reset. It runs the same steps as startSmsHandling
        // without the network check or reporting, and the caller gets the status.
        String status = "Permission Disabled";
        // Uses ContextCompat directly on the single READ_SMS entry instead of PermissionUtils.
        if (ContextCompat.checkSelfPermission(this, smsPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
            status = runSmsCollection();
        }
        AppLogger.appendLog(appContext, "start Sms Handling ----" + ">" + status);
        boolean checkfileSms = false;
        if (status.equalsIgnoreCase("SUCCESS")) {
            checkfileSms = checkSmsFileExists();
            if (!isCancelled()) {
                if (!checkfileSms) {
                    if (!isCancelled()) {
                        status = startSmsUpload();
                    } else {
                        status = getResources().getString(R.string.CANCELLED);
                    }
                } else {
                    status = "FILE ALREADY EXISTS";
                }
            } else {
                status = getResources().getString(R.string.CANCELLED);

            }
        }

        // Can return any status from collection, the existence check or the upload. Because
        // bucketRetried is already true, the nested startSmsUpload does not retry again.
        return status;
    }

    /**
     * Uploads the zipped SMS file.
     */
    private String startSmsUpload() {
        AppLogger.appendLog(appContext, logTag + ":" + "startSmsUpload ");
        // Creates the sms directory if missing; null means creation failed.
        File file = getSmsDirectory();
        if (file == null) {
            return "unable to create directory";
        }
        String smsPath = String.valueOf(file);
        String zipPath = smsPath + File.separator + zipBaseName + ".zip";
        // Keeps only the last path segment, for example ".../sms/<zipBaseName>.zip" becomes
        // "<zipBaseName>.zip", which is URL-encoded below.
        String zipName = zipPath.substring(zipPath.lastIndexOf(File.separator) + 1);
        String uid = prefs.getString("username", "");
        String server = prefs.getString("servername", "");
        String rawpwd = prefs.getString("password", "");
        // When non-empty, this stored value is passed through AppUtils.encryptPassword and sent as
        // the optional "pvtkey" part; rawpwd goes as the "pwd" part.
        String pwd = prefs.getString("encpassword", "");
        String dedup = prefs.getString("dedup", "no");
        String deviceId = prefs.getString("device_id_byserver", "");
        if (remoteFolder == null) {
            if (dedup.equalsIgnoreCase("yes")) {
                remoteFolder = "/SMS/";
            } else {
                remoteFolder = "/" + AppUtils.getDeviceIdentifier(appContext) + "/SMS/";
            }
        }
        if (pwd != null && !pwd.equalsIgnoreCase("")) {
            pwd = AppUtils.encryptPassword(appContext, pwd);
        }
        // The same endpoint serves the existence check; the upload differs by carrying a multipart
        // body.
        String host = "https://" + server + "/evs/v1/uploadFile";
        String encodedfileName = "";
        try {
            // If encoding fails, encodedfileName stays "" and the file part is sent with an empty
            // quoted filename.
            encodedfileName = URLEncoder.encode(zipName, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        // The MD5 that writeSmsXml stored for the XML; it is sent as Photo_MD5 in both headers and
        // body.
        String inputPvtKey = BackupUtility.getSelectedFileName();
        String res = null;
        if (!isCancelled()) {
            res = uploadZipToServer(host, remoteFolder, encodedfileName, uid, rawpwd, pwd, inputPvtKey, zipPath, dedup, deviceId);
            //retry if result is invalid device id
            try {
                // On INVALID DEVICE ID with dedup, the device bucket is recreated. If that
                // succeeds, collection, zip, existence check and upload all run again through
                // runSmsHandlingCheck, whose status replaces this result. This runs at most once
                // per backup, and a cancel made before it stops the retry.
                if (dedup.equalsIgnoreCase("yes") && res.equalsIgnoreCase("INVALID DEVICE ID") && !bucketRetried) {
                    // Set before the bucket request so that a second INVALID DEVICE ID from the
                    // nested upload cannot recurse.
                    bucketRetried = true;
                    AppLogger.appendLog(appContext, logTag + "INVALID DEVICE ID");
                    BucketDedupCreator deviceIdCreator = new BucketDedupCreator();
                    String returnStatus = deviceIdCreator.createBucketDedup2(appContext, false);
                    if (returnStatus.equalsIgnoreCase("SUCCESS") && !isCancelled()) {
                        res = runSmsHandlingCheck();
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            AppLogger.appendLog(appContext, logTag + ":" + "startSmsUpload ::uploadToServer_zip result ::" + res);
        } else {
            res = getResources().getString(R.string.CANCELLED);
        }
        return res;

    }

    /**
     * Unregister network changes.
     */
    private void unregisterNetworkReceiver() {
        AppUtils.unregisterReceiverSafely(appContext, networkReceiver);
    }

    /**
     * Sets status 1 on the active row of the given upload category.
     */
    private void markUploadStarted(int refNo) {
        // Matches only the active row of the category; rows with active other than 1 are
        // untouched.
        String selection = UploadColumns.category + " = ? AND "
                + UploadColumns.active + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(refNo),
                String.valueOf(1)};
        ContentValues values = new ContentValues();
        // Status 1 marks collection started; updateCancelState treats any status other than 3 as
        // still running.
        values.put(UploadColumns.status, 1);
        getContentResolver().update(MyIDriveOnlineProvider.uploadCategoryTableUri,
                values, selection, selectionArgs);
    }

    /**
     * Sets status 2 on the active row of the given upload category.
     */
    private void markUploadFinished(int refNo) {
        String selection = UploadColumns.category + " = ? AND "
                + UploadColumns.active + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(refNo),
                String.valueOf(1)};
        ContentValues values = new ContentValues();
        // Status 2 is written when uploadZipToServer starts, before any bytes are sent. This table
        // change also fires the observer, which re-checks the cancel state.
        values.put(UploadColumns.status, 2);
        getContentResolver().update(MyIDriveOnlineProvider.uploadCategoryTableUri,
                values, selection, selectionArgs);
    }

    /**
     * zip SMS files
     */
    private void zipSmsFiles(ArrayList<String> fileNamesList) {
        // A null or empty list writes no archive.
        if (fileNamesList != null && fileNamesList.size() > 0) {
            File file = getSmsDirectory();
            String filePath = file + File.separator + zipBaseName + ".zip";
            // ZipArchiver writes the listed files into a single archive at filePath.
            ZipArchiver zipArchiver = new ZipArchiver(fileNamesList, filePath);
            zipArchiver.writeZip();
        }
    }

    /**
     * check has service being cancelled
     */
    private boolean isCancelled() {

        return uploadCancelled;
    }

    /**
     * Deletes the local SMS directory if present.
     */
    private void deleteSmsFile() {
        // Called from onDestroy to remove the local XML and zip once the service finishes.
        File file ;
        try {
            file = getSmsDirectory();
            if (file != null) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        // Only direct children are deleted, which is enough since the directory
                        // holds just the XML and zip; failures are ignored.
                        child.delete();
                    }
                }
                // The directory delete succeeds only if every child was removed.
                file.delete();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * run collections of SMS
     */
    private String runSmsCollection() {
        String message;
        if (!isCancelled()) {
            // Returns the cancel text without touching the provider if a cancel arrived first.
            message = collectSmsThreads();
        } else {
            message = getResources().getString(R.string.CANCELLED);
        }
        return message;
    }

    /**
     * Writing the SMS as an XML file.
     */
    @SuppressLint("SimpleDateFormat")
    private String writeSmsXml(List<Map<Integer, SmsMessage>> smsmessageList, List<String> threadIdList, List<String> msgCountList) {
        String filePath = "";
        XmlSerializer smsSerializer = Xml.newSerializer();
        File contactFile = getSmsDirectory();
        if (contactFile == null) {
            return "unable to create directory";
        }

        // The XML always goes to <sms directory>/sms.xml, overwriting the previous run's file.
        String xmlFile = contactFile + File.separator + "sms.xml";
        filePath = xmlFile;
        BufferedOutputStream buf = null;
        try {
            buf = new BufferedOutputStream(new FileOutputStream(filePath));
            smsSerializer.setOutput(buf, "UTF-8");
            smsSerializer.startDocument("UTF-8", true);
            // Root element Conversations, then a Timezone/Zone block, then one SMSThread per
            // thread id holding its SMS elements, each with body and displayname children.
            smsSerializer.startTag("", "Conversations");
            smsSerializer.attribute("", "isNew", "yes");
            smsSerializer.startTag("", "Timezone");

            smsSerializer.startTag("", "Zone");
            // The device's default time zone display name; sdate values below use that zone.
            TimeZone timezone = Calendar.getInstance().getTimeZone();
            smsSerializer.attribute("", "value", timezone.getDisplayName());
            smsSerializer.endTag("", "Zone");
            smsSerializer.endTag("", "Timezone");

            int threadCount = threadIdList.size();
            Map<Integer, SmsMessage> smsmessageMap = null;
            SmsMessage smsMessage = null;
            // Each thread scans the whole message list, so the work is threads times messages; for
            // example, three threads and 100 messages give 300 comparisons.
            for (int s = 0; s < threadCount; s++) {
                smsSerializer.startTag("", "SMSThread");
                smsSerializer.attribute("", "threadId", threadIdList.get(s));
                smsSerializer.attribute("", "msgCount", msgCountList.get(s));
                int count = smsmessageList.size();
                for (int i = 0; i < count; i++) {
                    // On cancel the stream is closed and the partial file left; the caller returns
                    // the cancel text before zipping.
                    if (isCancelled()) {
                        buf.close();
                        return getResources().getString(R.string.CANCELLED);
                    }
                    String phoneNumber = "";
                    Date date = null;
                    SimpleDateFormat sdf = null;

                    smsmessageMap = smsmessageList.get(i);
                    if (smsmessageMap == null)
                        continue;
                    // Works because the key of element i is i, as built by collectSmsThreads.
                    smsMessage = smsmessageMap.get(i);
                    if (smsMessage == null) continue;
                    // Thread ids are compared as integers; a non-numeric id throws
                    // NumberFormatException, which collectSmsThreads catches as
                    // IllegalArgumentException.
                    if ((Integer.parseInt(threadIdList.get(s)) == (Integer.parseInt(smsMessage.getThreadId())))) {
                        phoneNumber = smsMessage.getAddress();
                        phoneNumber = phoneNumber == null ? "" : phoneNumber;
                        // A valid number is replaced by the contact's display name, or "" when no
                        // contact matches; a lookup that throws keeps the raw number.
                        if (AppUtils.isValidPhoneNumber(phoneNumber)) {
                            try {
                                phoneNumber = lookupContactName(phoneNumber);
                            } catch (Exception ex) {
                            }
                        }

                        String dateString = smsMessage.getDate();
                        try {
                            // Converts the millisecond timestamp to "yyyy/MM/dd HH:mm". On a null
                            // or non-numeric date the exception is swallowed and dateString keeps
                            // the raw value, so a null date leaves out sdate.
                            date = new Date(Long.parseLong(dateString));
                            Locale locale = new Locale("en");

                            sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", locale);
                            dateString = sdf.format(date);

                        } catch (Exception ex) {
                        }


                        // Every attribute is always written, with "" for a null field, so readers
                        // see the same attribute set on each SMS; only sdate may be missing.
                        smsSerializer.startTag("", "SMS");
                        try {
                            if (smsMessage.getThreadId() != null)
                                smsSerializer.attribute("", "threadid", smsMessage.getThreadId());
                            else
                                smsSerializer.attribute("", "threadid", "");
                            if (smsMessage.getEventId() != null)
                                smsSerializer.attribute("", "eventid", smsMessage.getEventId());
                            else
                                smsSerializer.attribute("", "eventid", "");
                            if (smsMessage.getAddress() != null)
                                smsSerializer.attribute("", "address", smsMessage.getAddress());
                            else
                                smsSerializer.attribute("", "address", "");
                            if (smsMessage.getType() != null)
                                smsSerializer.attribute("", "type", smsMessage.getType());
                            else
                                smsSerializer.attribute("", "type", "");
                            if (smsMessage.getStatus() != null)
                                smsSerializer.attribute("", "status", smsMessage.getStatus());
                            else
                                smsSerializer.attribute("", "status", "");
                            if (smsMessage.getRead() != null)
                                smsSerializer.attribute("", "read", smsMessage.getRead());
                            else
                                smsSerializer.attribute("", "read", "");
                            if (smsMessage.getDate() != null)
                                smsSerializer.attribute("", "date", smsMessage.getDate());
                            else
                                smsSerializer.attribute("", "date", "");
                            if (dateString != null) {
                                smsSerializer.attribute("", "sdate", dateString);
                            }


                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        smsSerializer.startTag("", "body");
                        try {
                            if (smsMessage.getBody() != null) {
                                smsSerializer.text(smsMessage.getBody());
                            } else {
                                smsSerializer.text("");
                            }

                            smsSerializer.endTag("", "body");

                        } catch (IllegalArgumentException e) {

                            // If text() throws IllegalArgumentException for content the serializer
                            // rejects, the element is still closed so the document stays balanced.
                            smsSerializer.endTag("", "body");
                        } catch (Exception ex) {
                            ex.printStackTrace();

                        }
                        smsSerializer.startTag("", "displayname");
                        try {
                            if (phoneNumber != null) {
                                smsSerializer.text(phoneNumber);
                            } else {
                                smsSerializer.text("");
                            }

                            smsSerializer.endTag("", "displayname");

                        } catch (IllegalArgumentException e) {

                            // Same recovery as for body: the displayname element is closed even
                            // when its text is rejected.
                            smsSerializer.endTag("", "displayname");
                        } catch (Exception ex) {
                            ex.printStackTrace();

                        }
                        smsSerializer.endTag("", "SMS");

                    }
                }
                smsSerializer.endTag("", "SMSThread");
            }
            smsSerializer.endTag("", "Conversations");
            smsSerializer.endDocument();
            // Flushed and closed before hashing so the MD5 covers the complete file.
            buf.flush();
            buf.close();

            // The MD5 is stored through BackupUtility.setSelectedFileName; the existence check,
            // the upload and the upload queue read it back from there.
            String md5Value = AppUtils.computeMd5(filePath);
            if (md5Value != null) {
                BackupUtility.setSelectedFileName(md5Value);
                return "SUCCESS";
            }
        } catch (IOException e) {

        }
        // Reached when hashing returns null or an IOException occurs during writing.
        return "FAIL";
    }

    /**
     * converting phone no to contactname
     */
    private String lookupContactName(String Phoneno) {
        String contactName = "";
        Cursor cursor = null;
        try {
            // PhoneLookup matches the encoded number against the contacts; only the first match's
            // display name is used.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(Phoneno));
            cursor = getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        // A null display name becomes "" so callers always get a string.
        if (contactName == null) {
            contactName = "";
        }

        return contactName;
    }

    /**
     * get active network type.
     */
    private Integer getActiveNetworkType() {
        Integer networkType = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) this
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // Returns the legacy ConnectivityManager type constant of the active network; null
            // when there is none or the service lookup throws.
            if (ni != null)
                return ni.getType();
        } catch (Exception ex) {
        }
        return networkType;
    }

    /**
     * get the sms.xml directory
     */
    private File getSmsDirectory() {
        File contactFile ;

        // Uses internal app storage, so no storage permission is needed.
        contactFile = getFilesDir();
        contactFile = new File(contactFile, "sms");

        if (!contactFile.exists()) {
            // Returns null only when the directory is missing and mkdir fails; an existing
            // directory is reused.
            if (contactFile.mkdir()) {
                return contactFile;
            }
            return null;
        }
        return contactFile;
    }

    /**
     * handle upload result
     */
    private void handleUploadResult(String resultLog) {
        String zipPath = null;
        try {

            String dedup = prefs.getString("dedup", "no");
            // When AppUtils.isEnabled() is true, no status is shown and removeCurrentAndProcessNext is
            // not called.
            if (AppUtils.isEnabled()) {
                return;
            }
            // The user-facing status is shown first, even for results that are then neither queued
            // nor reported.
            showUploadStatus(resultLog);
            zipPath = getSmsDirectory() + File.separator + zipBaseName + ".zip";
            if (remoteFolder == null) {
                if (dedup.equalsIgnoreCase("yes")) {
                    remoteFolder = "/SMS/";
                } else {
                    remoteFolder = "/" + AppUtils.getDeviceIdentifier(appContext) + "/SMS/";

                }
            }
            // A null or empty result, such as a cancel during streaming, is reported as "F" with
            // code "15".
            if (resultLog == null || resultLog.equals("")) {
                AppUtils.sendTaskInBackground(getApplicationContext(), "F", "15");
            } else if (resultLog.trim().equalsIgnoreCase("SUCCESS")) {
                // On success the zip path, remote folder and MD5 are queued through BackupUtility
                // and "S" is reported.
                BackupUtility.queueFileForUpload(appContext, zipPath, remoteFolder, BackupUtility.getSelectedFileName());
                AppUtils.sendTaskInBackground(getApplicationContext(), "S", "15");
            } else if (resultLog.trim().equals("FILE ALREADY EXISTS")) {

            } else if (resultLog.trim().equalsIgnoreCase("No SMS")) {

            } else {
                AppUtils.sendTaskInBackground(getApplicationContext(), "F", "15");
            }
            statusReporter.cancelCategoryNotification(appContext, 4);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        AppLogger.appendLog(appContext, logTag + " handleResult ---- >>>> " + resultLog);
        // Runs even after an exception above, so one failed result does not stall the remaining
        // categories.
        new UploadCategoriesHandler(appContext).removeCurrentAndProcessNext();
    }

    /**
     * checks if file exists in the server
     */
    private boolean checkFileExistsOnServer(String webAddress, String remoteFolder, String inputPvtKey, String uid, String dedup, String deviceId) {
        if (appContext == null) {
            appContext = getApplicationContext();
        }
        String output = "";
        InputStream is = null;
        HttpsURLConnection con = null;
        try {
            URL urlLink = new URL(webAddress);
            con = (HttpsURLConnection) urlLink.openConnection();
            // A POST with no body; the path, MD5, user and optional device id travel only as
            // headers.
            con.setRequestMethod("POST");
            // Both timeouts are 60 seconds, so a stalled server delays the backup by at most about
            // a minute per phase.
            con.setReadTimeout(60000);
            con.setConnectTimeout(60000);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestProperty("User-Agent",
                    "CloudVault-Android("
                            + AppUtils.getVersionName(appContext) + ")");
            con.setRequestProperty("Camera_upload", "Yes");
            con.setRequestProperty("File_path", remoteFolder + FILE_NAME);
            con.setRequestProperty("Photo_MD5", inputPvtKey);
            con.setRequestProperty("User", uid);
            if (dedup.equalsIgnoreCase("yes")) {
                con.setRequestProperty("device_id", deviceId);
            }

            is = con.getInputStream();
            if (is != null) {
                BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
                String tmp = "";
                StringBuffer sb = new StringBuffer();
                while ((tmp = bufferReader.readLine()) != null) {
                    sb.append(tmp);
                }
                output = sb.toString();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.appendLog(appContext, logTag + ": Exception in hitServerForFileExistCheck():" + ex.getMessage());
            // On any failure the parser is given "FAIL", which never holds the exists marker, so
            // the check reports false.
            output = "FAIL";
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        ResponseParser responseParser = new ResponseParser(8, appContext);
        responseParser.parseXmlString(output);
        String error = responseParser.getErrorDesc();
        // True only when the error description contains "FILE ALREADY EXISTS"; every other reply
        // means upload.
        return error.trim().contains("FILE ALREADY EXISTS");

    }

    /**
     * Checks whether the active network is Wi-Fi.
     */
    private boolean isOnWifi() {

        Integer networkType = getActiveNetworkType();
        // Any non-Wi-Fi type, and no network at all, gives false.
        if (networkType != null)
            return networkType.equals(ConnectivityManager.TYPE_WIFI);
        return false;
    }

    /**
     * check file exists in server
     */
    private boolean checkSmsFileExists() {

        String uid = prefs.getString("username", "");
        String server = prefs.getString("servername", "");
        boolean fileExistOnServer = false;
        String dedup = prefs.getString("dedup", "no");
        String deviceId = prefs.getString("device_id_byserver", "");

        // Same folder rule as startSmsUpload, so the check and the upload name the same remote
        // path.
        if (remoteFolder == null) {
            if (dedup.equalsIgnoreCase("yes")) {
                remoteFolder = "/SMS/";
            } else {
                remoteFolder = "/" + AppUtils.getDeviceIdentifier(getApplicationContext()) + "/SMS/";
            }
        }
        String host = "https://" + server + "/evs/v1/uploadFile";
        String inputPvtKey = BackupUtility.getSelectedFileName();
        // When cancelled, no request is sent and false is returned; the caller then sees the
        // cancel flag.
        if (!isCancelled()) {
            fileExistOnServer = checkFileExistsOnServer(host, remoteFolder, inputPvtKey, uid, dedup, deviceId);
        }
        return fileExistOnServer;
    }

    /**
     * check cancel status of Upload category status.
     */
    private void updateCancelState(Context context) {

        String selection = null;
        String[] selectionArgs = null;
        Cursor c = null;
        try {

            // A running SMS backup has an active category-4 row whose status is not 3.
            selection = UploadColumns.category + " = ? AND "
                    + UploadColumns.active + " = ? AND "
                    + UploadColumns.status + " <> ?";
            selectionArgs = new String[]{String.valueOf(4),
                    String.valueOf(1), String.valueOf(3)};

            c = context.getContentResolver().query(
                    MyIDriveOnlineProvider.uploadCategoryTableUri, null, selection, selectionArgs,
                    null);

            // No matching row means cancelled. This covers status set to 3, another category
            // becoming active, or the row being removed. A query that throws leaves the flag
            // unchanged.
            if (c == null || c.getCount() <= 0) {
                uploadCancelled = true;
            } else {
                uploadCancelled = false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * checks if the network is present
     */
    private void checkNetworkState() {
        // Only checks while SMS is the active category; otherwise networkUnavailable is left as it
        // was.
        if (getUploadState(appContext) != 4) {
            return;
        }

        if (!AppUtils.isNetworkConnected(getApplicationContext())) {
            networkUnavailable = true;
            return;
        }
        if (!isOnWifi()) {
            if (isUploadingViaData()) {
                networkUnavailable = false;
                // Cellular uploads allowed: another start of this service is queued, which
                // IntentService handles after the current intent.
                getApplicationContext().startService(new Intent(getApplicationContext(), SmsBackupService.class));
            } else {
                // Cellular without permission to use data stops this run and shows the
                // Wi-Fi-disconnected notice.
                networkUnavailable = true;
                if (networkNotifier != null) {
                    networkNotifier.showWifiNotification(getApplicationContext(), wifiDisconnectedMessage);
                }
                return;
            }
        } else {
            networkUnavailable = false;
        }
    }

    /**
     * publish the progress
     */
    private void publishProgress(long noOfBytesRead) {
        // Multiplies before dividing to keep integer precision. For example, 4096 of 16384 bytes
        // gives 409600 / 16384 = 25. A zero totalBytes throws ArithmeticException, which is
        // swallowed, so no progress is shown.
        long scaledBytes = noOfBytesRead * 100;
        int value = 0;
        try {
            value = (int) (scaledBytes / totalBytes);
            setProgress(value);
            statusReporter.showBackingUpProgress(appContext, 4, value);
        } catch (Exception ex) {

        }
    }

    /**
     * register the network change
     */
    private void registerNetworkReceiver() {

        networkFilter = new IntentFilter();
        // Legacy connectivity broadcast; each change re-runs the checks in NetworkChangeReceiver.
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkFilter.addCategory(Intent.CATEGORY_DEFAULT);
        networkReceiver = new NetworkChangeReceiver();
        if (networkFilter != null)
            AppUtils.registerReceiverCompat(getApplicationContext(),
                    networkReceiver, networkFilter);
    }

    /**
     * Applies the same rules as checkNetworkState on each connectivity change while category 4 is
     * active. It also restarts the service when Wi-Fi returns and shows the no-internet notice
     * when all connectivity is lost.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            try {

                // Ignored unless SMS is the active upload category.
                if (getUploadState(appContext) == 4) {
                    if (AppUtils.isNetworkConnected(getApplicationContext())) {
                        if (!isOnWifi()) {

                            if (!isUploadingViaData()) {
                                networkUnavailable = true;
                                if (networkNotifier != null) {
                                    networkNotifier.showWifiNotification(getApplicationContext(),
                                            wifiDisconnectedMessage);
                                }
                            } else {
                                networkUnavailable = false;
                                getApplicationContext()
                                        .startService(
                                                new Intent(
                                                        getApplicationContext(), SmsBackupService.class));
                            }
                        } else {
                            boolean prevState = networkUnavailable;
                            networkUnavailable = false;
                            // On Wi-Fi a new start is queued so the backup resumes after the
                            // connection returns.
                            getApplicationContext()
                                    .startService(
                                            new Intent(
                                                    getApplicationContext(), SmsBackupService.class));
                        }
                    } else {

                        networkUnavailable = true;
                        if (networkNotifier != null) {
                            networkNotifier.showNetworkNotification(getApplicationContext(),
                                    networkUnavailableMessage);
                        }
                    }
                }

            } catch (Exception exception) {
            }
        }
    }

    /**
     * This method uploads a file from local storage to specified remote folder
     *
     * @return the server message, or the error description when the server reports an error
     */
    public String uploadZipToServer(String webAddress, String remoteFolder, String fileName, String uid, String rawpwd,
                                    String rawpvtkey, String inputPvtKey, String localFilepath, String dedup, String deviceId) {

        // Marks the row status 2 before connecting, so the observer treats the row as still
        // running during the transfer.
        markUploadFinished(4);
        HttpsURLConnection con = null;
        InputStream is = null;
        int noOfBytesRead = -1;
        // Quoted for the Content-Disposition filename parameter of the file part.
        fileName = "\"" + fileName + "\"";
        String output = "";

        try {
            URL Url = new URL(webAddress);
            con = (HttpsURLConnection) Url.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setAllowUserInteraction(false);
            con.setRequestMethod("POST");
            // Chunked streaming sends the body as it is written, so the zip is not buffered in
            // memory and no Content-Length is needed.
            con.setChunkedStreamingMode(1024);
            con.setUseCaches(false);

            con.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=" + STRING_BOUNDARY);
            con.setRequestProperty("User-Agent", "CloudVault-Android("
                    + AppUtils.getVersionName(appContext) + ")");
            con.setRequestProperty("Camera_upload", "Yes");
            con.setRequestProperty("File_path", remoteFolder + FILE_NAME);
            if (dedup.equalsIgnoreCase("yes")) {
                con.setRequestProperty("device_id", deviceId);

            }
            con.setRequestProperty("Photo_MD5", inputPvtKey);
            con.setRequestProperty("User", uid);
            DataOutputStream outStream = new DataOutputStream(con.getOutputStream());
            byte[] buffer = new byte[8192];

            // Part order: uid, pwd, optional pvtkey, p (remote folder), device_id when dedup is
            // "yes", iscontacts, Camera_upload, Photo_MD5, and finally the "definition" file part.
            outStream.writeBytes("--" + STRING_BOUNDARY + "\r\n");
            outStream.writeBytes("Content-Disposition: form-data; name=\"uid\"\r\n\r\n");
            outStream.writeBytes(uid);

            // Every later part begins with CRLF, the boundary and CRLF, which also closes the
            // previous part's value.
            outStream.writeBytes("\r\n--" + STRING_BOUNDARY + "\r\n");
            outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pwd\"\r\n\r\n");
            // Non-ASCII-capable values are written as UTF-8 bytes, because
            // DataOutputStream.writeBytes keeps only the low byte of each char.
            outStream.write(rawpwd.getBytes(StandardCharsets.UTF_8));

            if (rawpvtkey != null && !rawpvtkey.equalsIgnoreCase("")) {
                outStream.writeBytes("\r\n--" + STRING_BOUNDARY + "\r\n");
                outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pvtkey\"\r\n\r\n");
                outStream.write(rawpvtkey.getBytes(StandardCharsets.UTF_8));
            }

            outStream.writeBytes("\r\n--" + STRING_BOUNDARY + "\r\n");
            outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"p\"\r\n\r\n");
            outStream.write(remoteFolder.getBytes(StandardCharsets.UTF_8));

            if (dedup.equalsIgnoreCase("yes")) {
                outStream.writeBytes("\r\n--" + STRING_BOUNDARY + "\r\n");
                outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"device_id\"\r\n\r\n");
                outStream.write(deviceId.getBytes(StandardCharsets.UTF_8));

            }

            outStream.writeBytes("\r\n--" + STRING_BOUNDARY + "\r\n");
            outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"iscontacts\"\r\n\r\n");
            outStream.write("yes".getBytes(StandardCharsets.UTF_8));

            outStream.writeBytes("\r\n--" + STRING_BOUNDARY + "\r\n");
            outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Camera_upload\"\r\n\r\n");
            outStream.write("yes".getBytes(StandardCharsets.UTF_8));

            outStream.writeBytes("\r\n--" + STRING_BOUNDARY + "\r\n");
            outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Photo_MD5\"\r\n\r\n");
            outStream.write(inputPvtKey.getBytes(StandardCharsets.UTF_8));

            outStream.writeBytes("\r\n--" + STRING_BOUNDARY + "\r\n");
            outStream.write(("Content-Disposition: form-data; charset=UTF-8; name=\"definition\"; filename=" + fileName + "\r\n").getBytes(StandardCharsets.UTF_8));
            outStream.write("Content-Type: application/octet-stream\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            File uploadFile = new File(localFilepath);
            is = new FileInputStream(uploadFile);
            long totalFileTransferred = 0;
            totalBytes = uploadFile.length();

            // Copies the zip in 8192-byte chunks until read returns -1, adding each chunk to the
            // running total for progress.
            while ((noOfBytesRead = is.read(buffer)) >= 0) {

                if (isCancelled()) {
                    // Returning here skips the response parsing, so a cancel during streaming
                    // gives an empty result. startSmsHandling passes it on, and
                    // handleUploadResult and signalStatus treat it as a failure.
                    return "";
                }
                outStream.write(buffer, 0, noOfBytesRead);
                totalFileTransferred = totalFileTransferred + noOfBytesRead;
                // Updates the progress notification and any listener after every chunk.
                publishProgress(totalFileTransferred);
            }

            // Closing delimiter: the boundary followed by two dashes marks the end of the
            // multipart body.
            outStream.writeBytes("\r\n--" + STRING_BOUNDARY + "--\r\n");
            outStream.flush();
            outStream.close();
            // Reading the response completes the request; the reply lines are joined without
            // separators before parsing.
            InputStream postIs = con.getInputStream();
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(postIs));
            String tmp = "";
            StringBuilder sb = new StringBuilder();
            while ((tmp = bufferReader.readLine()) != null) {
                sb.append(tmp);
            }
            output = sb.toString();
            postIs.close();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.appendLog(appContext, " Exception while transferring sms.zip " + e.getMessage());
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (con != null)
                    con.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        ResponseParser responseParser = new ResponseParser(16, appContext);
        responseParser.parseXmlString(output);
        String result = responseParser.getMessage();
        String error = responseParser.getErrorDesc();
        // An empty message becomes "fail". "ERROR" or "fail" is replaced by the error description,
        // so callers receive strings such as the ones startSmsUpload and signalStatus compare
        // against.
        if (result.trim().equals("")) {
            result = "fail";
        } else if (result.trim().equalsIgnoreCase("ERROR") || result.trim().equalsIgnoreCase("fail")) {
            result = error;
        }
        return result;
    }

    /**
     * get the upload category state
     */
    int getUploadState(Context context) {
        int category = -1;
        String selection = null;
        String[] selectionArgs = null;
        Cursor c = null;
        try {
            // Returns the category of the first active row, or -1 when there is none or the query
            // throws.
            selection = UploadColumns.active + " = ?";
            selectionArgs = new String[]{String.valueOf(1)};
            c = context.getContentResolver().query(
                    MyIDriveOnlineProvider.uploadCategoryTableUri, null, selection, selectionArgs,
                    null);

            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                category = c.getInt(c
                        .getColumnIndex(UploadColumns.category));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return category;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // The listener is optional and is notified with the same percentage stored in progress.
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    /**
     * call on binding the service
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new WeakBinder<>(this);
    }

    /**
     * call on creating the Service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before the other fields are set; the receiver reads appContext and the
        // notifiers when it runs.
        registerNetworkReceiver();
        prefs = AppPrefs.getPreferences();
        statusReporter = BackupNotifier.getInstance();
        appContext = getApplicationContext();
        String imeiNo = AppUtils.getPhoneState(getApplicationContext());
        // The zip's base name comes from AppUtils.getPhoneState and replaces the default.
        zipBaseName = imeiNo;
        notifier = AccountSession.getInstance();
        // Created on the main thread, so toasts posted from the worker thread are shown there.
        handler = new Handler();
        networkNotifier = BackupNotifier.getInstance();
        wifiDisconnectedMessage = getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data);
        networkUnavailableMessage = getApplicationContext().getResources().getString(R.string.internet_connection_not_available);
        workerThread = new HandlerThread(logTag);
        workerThread.start();
        // The observer runs on its own HandlerThread because the IntentService thread is busy in
        // onHandleIntent and cannot receive change callbacks while the backup runs.
        smsObserver = new SmsChangeObserver(new Handler(workerThread.getLooper()));
        // true also reports changes to URIs below the table URI, so every row update triggers
        // updateCancelState.
        getContentResolver().registerContentObserver(MyIDriveOnlineProvider.uploadCategoryTableUri, true, smsObserver);
        // With redelivery on, a process killed before onHandleIntent returns gets the intent
        // delivered again after restart.
        setIntentRedelivery(true);
    }

    /**
     * call on service destory
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        try {
            // Runs once IntentService has no intents left, removing the local XML and zip.
            deleteSmsFile();
            unregisterNetworkReceiver();
            if (smsObserver != null) {
                getContentResolver().unregisterContentObserver(smsObserver);
            }
            // Stops the observer's thread; no further cancel checks run after this.
            workerThread.quit();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * start SMS handling process
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        int state = -1;
        state = getUploadState(appContext);
        // Only category 4 runs the backup. With no active row (-1) the queue advances; any other
        // category does nothing here.
        if (state == 4) {
            if (AppUtils.isInternetReachable(getApplicationContext())) {
                statusReporter.showBackingUpProgress(appContext, 4, 0);
                startSmsHandling();
            } else {
                // When the internet is unreachable, category 4 is marked completed and the queue
                // is not advanced from here.
                AppUtils.markStatusCompleted(getApplicationContext(), 4);
                return;
            }

        } else if (state == -1) {
            AppLogger.appendLog(appContext, logTag + ":" + "onHandleIntent(): not sms");
            new UploadCategoriesHandler(appContext).removeCurrentAndProcessNext();
        }

    }

    /**
     * observer goes for cancel service
     */
    private class SmsChangeObserver extends ContentObserver {

        SmsChangeObserver(Handler h) {

            super(h);
        }

        @Override
        public void onChange(boolean isSelfChange) {
            super.onChange(isSelfChange);
            updateCancelState(appContext);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            updateCancelState(appContext);
        }

    }

}
