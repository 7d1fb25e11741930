/*
 * Downloads queued files to the device and, for device backups, writes contacts, calendar events,
 * call logs and SMS back into the platform providers. onHandleIntent drains the rows Utility
 * reports as NEW. initiate runs the permission, battery and network checks, then
 * startDownloadProcess picks a route by file name, share flag and sync flag, and each route POSTs
 * a form over HTTPS. Each connection opener sets strRestoreStatus and, for files, contentLength,
 * and callers read these only after it returns. Per-path state lives in downloadTaskMap and
 * downloadSyncncMap. Battery and network receivers toggle pauseUpload and restart the service, and
 * NotificationHelper posts the progress, pause and summary notifications.
 */
package com.dordero.android.idriveonline.download;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.phone.CalendarInfo;
import com.dordero.android.idriveonline.phone.ContactDetails;
import com.dordero.android.idriveonline.phone.Decompress;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import com.dordero.android.idriveonline.phone.AddressDetails;
import com.dordero.android.idriveonline.phone.EmailDetails;
import com.dordero.android.idriveonline.phone.IMDetails;
import com.dordero.android.idriveonline.phone.PhoneDetails;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import com.dordero.android.idriveonline.phone.NicknameDetails;
import com.dordero.android.idriveonline.phone.OrganizationDetails;
import com.dordero.android.idriveonline.phone.PhotoDetails;
import com.dordero.android.idriveonline.phone.WebsiteDetails;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipInputStream;
import android.content.ContentResolver;
import android.database.DatabaseUtils;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.util.Log;
import androidx.core.app.ActivityCompat;
import com.dordero.android.idriveonline.calllogs.CallLogInfo;
import com.dordero.android.idriveonline.sms.SMSInfo;
import java.io.File;
import java.text.ParseException;
import java.util.Date;
import com.dordero.android.idriveonline.util.ContactXMLParser;
import java.util.Vector;
import android.os.Environment;
import com.dordero.android.idriveonline.calllogs.CallLogParser;
import com.dordero.android.idriveonline.util.CalendarXMLParser;
import com.dordero.android.idriveonline.util.SmsXmlParser;
import com.dordero.android.idriveonline.util.XMLParser;
import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import javax.net.ssl.HttpsURLConnection;
import org.apache.http.client.ClientProtocolException;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import android.content.BroadcastReceiver;
import com.dordero.android.idriveonline.settings.SettingsActivity;
import permissions.dispatcher.PermissionUtils;

public class DownloadService extends IntentService {
    private String TAG = DownloadService.class.getName();
    /**
     * Status strings shared by the download table and each DownloadEntity. Every onHandleIntent
     * run first passes FINISHED, CANCELLED and NOT_IN_QUEUE to Utility.removeFileFromDownloadDB
     * and asks Utility to turn FAILED rows into NEW, so failed items are tried again. NOT_IN_QUEUE
     * is also what getDownloadStatusForPath reports for a path that has no entity.
     */
    public final static String NOT_IN_QUEUE = "not in queue";
    public final static String NEW = "new";
    public final static String STARTED = "started";
    public final static String FINISHED = "finished";
    public final static String FAILED = "failed";
    public final static String CANCELLED = "cancelled";
    /**
     * Remote path of the item being downloaded, set by startDownloadProcess. publishProgress
     * reports against it, and coolHandler reads its sync flag after the loop, so at that point it
     * holds the last item processed.
     */
    private String fullPath;
    /**
     * Folder part of fullPath, or "/" when the file sits at the root: "/a.txt" splits into
     * fileName "a.txt" and an empty parent, which is then replaced by "/".
     */
    private String parentPath;
    //get a map for the running downloads as (Path, TaskId)
    private ConcurrentHashMap<String, DownloadEntity> downloadTaskMap = new ConcurrentHashMap<String, DownloadEntity>();
    /**
     * Endpoint shared by all connection openers. startDownloadProcess nulls it for each item, and
     * the first opener called for that item builds it, so later requests for the same item reuse
     * that server.
     */
    private URL url = null;
    // consists of data path and boolean (is it from sync folder or not)
    private ConcurrentHashMap<String, String> downloadSyncncMap = new ConcurrentHashMap<String, String>();
    /**
     * Last percentage passed to setProgress; publishProgress compares each new value against it.
     * startDownloadProcess resets it to 0 for each item.
     */
    private Integer progress;
    /**
     * Total bytes expected for the current file. The openers set it to the resume offset plus the
     * response Content-Length, so percentages stay correct on a resumed download.
     */
    private Long contentLength;
    private SharedPreferences settings;
    private String fileName;
    private String strSyncEnabled = "";
    private String strDriveNameForDownloadingPath = "", strDrivePathForDownloadingPath = "";
    /**
     * Denominator of the "N of M" notification text, kept as a string and parsed with
     * Integer.parseInt. initiate stops refreshing it once a task has been removed during the run,
     * so removals do not shrink M.
     */
    private String totalFiles_selected = "0";
    /**
     * Static, so every instance sees the same value; it is empty when nothing is downloading. The
     * battery receiver lets a non-empty value keep downloads going on battery, and the
     * notifications use it to decide whether to add folder extras.
     */
    public static String runningTaskPath = "";
    private Context mContext;
    private NotificationHelper mNotificationHelper;
    /**
     * restoreList collects the paths restored in this run, and its size is the N in the summary "N
     * out of M". eventid_arraylist holds the event ids from the calendar XML that are still to be
     * inserted.
     */
    private List<String> restoreList, eventid_arraylist;
    /**
     * strRestoreStatus is written by every connection opener from the RESTORE_STATUS header.
     * "ERROR" tells the caller the body is an XML error document, not file data. strDeleteFile is
     * the partial file removed on cancel, pause or failure. strResult is the outcome of the
     * current item and strDownloadPath its local destination.
     */
    private String strRestoreStatus = "", strDeleteFile = "", strResult = "", strDownloadPath = "";
    /**
     * Parsed calendar events keyed by event id string, looked up through the ids in
     * eventid_arraylist.
     */
    private Hashtable<String, CalendarInfo> calendarEventList;
    /**
     * Opened on the photos zip in restoreContacts and read entry by entry in updatePhotos, so it
     * must be set before the contact loop starts.
     */
    private Decompress decompress;
    /**
     * Bound to the main looper, so Toasts and activity starts posted from the worker thread run on
     * the UI thread.
     */
    private Handler handler;
    /**
     * Pending contact operations built by the update helpers. restoreContacts recreates the list
     * for each restore and flushes it with applyBatch in slices of CONTACT_XML_SIZE, so the
     * helpers can only run after restoreContacts has set it.
     */
    private List<ContentProviderOperation> updateContacts;
    /**
     * The four pause texts are loaded from resources in onCreate and combined into notification
     * text. TEMP_FILENAME is the partial file kept in the destination folder; its size becomes the
     * resume offset for the next attempt.
     */
    private String PAUSE_REASON_ENABLE_CELLULAR = "", PAUSE_REASON_NETWORK = "",
            CHARGE_TO_CONTINUE = "", PAUSE_REASON_BATTERY = "", UPLOAD_PAUSED = "", TEMP_FILENAME = "favtempfile.file";
    /**
     * isSomeAsyncTaskRunning stops initiate from starting a second item before onSuccess or
     * onFailure clears it. pauseUpload is set by the permission and battery checks and by both
     * receivers; pauseRestoreNetwork is set only by networkCheck. Either one stops the loop and
     * keeps the queue. With shouldAggregate false, new raw contacts opt out of aggregation. While
     * accountInfoAdded is true, no extra local raw contact insert is queued.
     */
    private boolean isSomeAsyncTaskRunning = false, isRemoveTask_called = false, pauseUpload = false,
            pauseRestoreNetwork = false, isInternetAvailable = true, shouldPause = false,
            shouldAggregate = false, accountInfoAdded = true;
    /**
     * Volatile because a cancel from removeTaskWithPath or removeCurrentRunningTask can arrive
     * from another thread while a copy loop runs. The loops check it after each buffer and reset
     * it when they stop.
     */
    private volatile boolean isCancelled = false;
    /**
     * Null when the network allows downloads. onFailure keeps a failed item queued when this
     * equals PAUSE_REASON_NETWORK.
     */
    private String pauseReason;
    private BatteryChangeReceiver batteryChangeReceiver;
    private NetworkChangeReceiver networkChangeReceiver;
    //number of time user request upload
    private int uploadRequestRunning = 0, CONTACT_XML_SIZE = 400;
    /**
     * Set by NotificationHelper from the share column of the item's row. While it is true, the
     * summary notification gets no tap action.
     */
    public boolean issharefile = false;
    /**
     * permissionCheck lets downloads run only when both of these permissions are granted.
     */
    private String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Set by permissionCheck; initiate stops the loop while it is true.
     */
    private boolean permissionDenied = false;

    /**
     * IntentService uses this name for its worker thread.
     */
    public DownloadService() {
        super("Download Service");
    }

    public DownloadService(String name) {
        super(name);
    }

    /**
     * The receivers registered here stay registered until onDestroy, so battery and connectivity
     * changes can restart downloads for as long as the service exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(getMainLooper());
        isRemoveTask_called = false;
        registerMyReceivers();
        uploadRequestRunning = 0;
        // Mode 0 is MODE_PRIVATE. The sync setting is read once here and again in
        // getFileFromServer.
        settings = getSharedPreferences(
                "IDrivePrefFile", 0);
        strSyncEnabled = settings.getString(
                "syncEnabled", strSyncEnabled);
        PAUSE_REASON_ENABLE_CELLULAR = getResources().getString(
                R.string.wifi_disconnected_cellular_data);
        PAUSE_REASON_NETWORK = getResources().getString(
                R.string.internet_connection_not_available);
        CHARGE_TO_CONTINUE = getResources().getString(
                R.string.charge_to_continue_downloads);
        PAUSE_REASON_BATTERY = getResources().getString(
                R.string.battery_below_percentage);
        UPLOAD_PAUSED = getResources().getString(R.string.restore_paused);
    }

    /**
     * Runs on the IntentService worker thread, once for each start intent, one at a time. mContext
     * is taken from the application context on the first intent and reused after that.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (mContext == null) {
            mContext = this.getApplicationContext();
        }
        // The table is cleaned before every drain, so an item that failed in an earlier run is
        // downloaded again.
        Utility.removeFileFromDownloadDB(mContext, FINISHED);
        Utility.removeFileFromDownloadDB(mContext, CANCELLED);
        Utility.removeFileFromDownloadDB(mContext, NOT_IN_QUEUE);
        Utility.updateFileStatusInDownloadInfo(mContext, FAILED, NEW);
        // Both flags are reset so that a removal or network loss from an earlier run does not
        // carry into this one.
        isRemoveTask_called = false;
        isInternetAvailable = true;
        // Blocks this worker thread until the queue is empty or a pause stops the loop.
        coolHandler();
    }

    /**
     * The binder wraps this instance so bound clients can add, remove and query tasks directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadBinder(this);
    }

    /**
     * Unregisters both receivers, resets the request count and cancels the progress notification.
     * Any exception is printed and not rethrown.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterMyReceivers();
            uploadRequestRunning = 0;
            if (mNotificationHelper != null) {
                mNotificationHelper.completed();
                mNotificationHelper = null;
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drives the queue. It calls initiate while Utility still returns a NEW path and stops early
     * when initiate reports a pause. Each item leaves NEW through onSuccess or onFailure, which is
     * what moves the loop to the next row. Afterwards the table is cleared unless a pause is
     * active. If a progress notification was shown, it is replaced by the summary and a local
     * broadcast is sent.
     */
    private void coolHandler() {
        while (Utility.getNextDownloadPath(mContext, NEW) != null) {
            if (initiate()) {
                break;
            }
        }
        // A paused run keeps its rows so that a receiver's later startService can resume them.
        if (!pauseUpload && !pauseRestoreNetwork) {
            Utility.clearDownloadTable(mContext);
        }
        try {
            // mNotificationHelper is only non-null when initiate picked up at least one item, so
            // an empty run, or one paused at the start, shows no summary.
            if (mNotificationHelper != null && !Utility.getLogout()) {
                mNotificationHelper.completed();
                // fullPath still names the last item processed, so the summary's tap target
                // follows that item's sync flag.
                String isSyncPath = downloadSyncncMap.get(fullPath);
                showNotificationWhenDownloadFinished(uploadRequestRunning,
                        Integer.parseInt(totalFiles_selected), isSyncPath);
                sendbroadcastForDownload(mContext);
                mNotificationHelper = null;
                // Resets the per-run counters so the next run starts a new "N of M".
                uploadRequestRunning = 0;
                restoreList = new ArrayList<String>();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Row fields of the current item. initiate fills them, and startDownloadProcess reads them,
     * clears the map and sets it to null when done.
     */
    HashMap<String, String> mapDownloadData = null;
    /**
     * Remote path of the current item, as read from its row.
     */
    String path = "";

    /**
     * Picks up one NEW row and downloads it. It returns true only when the permission, battery or
     * network check says to stop. Every other path returns false, so coolHandler asks for the next
     * row.
     */
    private boolean initiate() {
        // The checks run in a fixed order and each can stop the run on its own: storage permission
        // first, then battery, then network.
        permissionCheck();
        if (permissionDenied) {
            return true;
        }
        batteryCheck();
        if (pauseUpload) {
            return true;
        }
        networkCheck();
        if (pauseRestoreNetwork) {
            return true;
        }
        // The count is read on every pass, but it is copied into totalFiles_selected only until a
        // task is removed.
        final int totalFiles = Utility.getTotalFilesForDownload(mContext);
        if (!isRemoveTask_called) {
            totalFiles_selected = String.valueOf(totalFiles);
        }

        mapDownloadData = new HashMap<>();
        // No new row is picked up while an item is still marked as running.
        if (!isSomeAsyncTaskRunning && !shouldPause && isInternetAvailable) {
            if (Integer.parseInt(totalFiles_selected) > 0) {
                isCancelled = false;
                // The keys read below are the download table's column names as Utility returns
                // them.
                mapDownloadData = Utility.getFileDetailsOfNextDownloadPath(mContext, NEW);
                path = mapDownloadData.get("downloadsrcfilepath");
                final String isFromSync = mapDownloadData.get("downloadisfromsync");
                //the path is the full name of the file
                //extract parent folder
                if (path != null) {
                    // Splits the remote path. For example, "/Docs/Work/a.txt" gives fileName
                    // "a.txt", drive path "/Docs/Work" and drive name "Work", which the progress
                    // notification passes to the file list.
                    String fileName = path.substring(path.lastIndexOf("/") + 1);
                    String strTemp = path.substring(0, path.lastIndexOf(fileName) - 1);
                    strDrivePathForDownloadingPath = strTemp;
                    strDriveNameForDownloadingPath = strTemp.substring(strTemp.lastIndexOf("/") + 1);
                    runningTaskPath = path;
                    //check the status of all running downloads and append new download
                    if ((downloadTaskMap.get(path) == null) && (!downloadTaskMap.contains(path))) {
                        uploadRequestRunning++;
                        downloadTaskMap.put(path, new DownloadEntity(0, ""));
                    }
                    if (!downloadSyncncMap.containsKey(path)) {
                        downloadSyncncMap.put(path, isFromSync);
                    }
                    // The first item of a run creates the notification and resets restoreList;
                    // later items only refresh its "N of M" text.
                    if (mNotificationHelper == null) {
                        restoreList = new ArrayList<String>();
                        mNotificationHelper = new NotificationHelper(mContext);
                        String isSyncPath = downloadSyncncMap.get(path);
                        mNotificationHelper.createNotification(uploadRequestRunning,
                                Integer.parseInt(totalFiles_selected), path, isSyncPath);
                    } else {
                        int toUpload = Integer.parseInt(totalFiles_selected);
                        mNotificationHelper.totalRequestUpdate(uploadRequestRunning, toUpload, path);
                    }
                    // Cleared again by onSuccess, onFailure, pauseUpload and the remove methods.
                    isSomeAsyncTaskRunning = true;
                    // On API 19 and later only the default SMS app can write SMS. If another app
                    // holds that role, a Toast is posted and the row is marked FINISHED through
                    // onSuccess without downloading. Returning false lets the loop go on to the
                    // next row.
                    if (path.contains("sms.xml")) {
                        if (Build.VERSION.SDK_INT >= 19) {
                            String adpkn = Telephony.Sms.getDefaultSmsPackage(mContext);
                            String idrivepkn = mContext.getPackageName();
                            if (adpkn != null) {
                                if (!adpkn.equals(idrivepkn)) {
                                    // A Toast needs a looper, so it is posted to the main-thread
                                    // handler instead of being shown from the worker.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            if (Utility.whetherDeviceSupportsSim(getApplicationContext())) {

                                                Toast.makeText(mContext, R.string.MESG_MAKE_IDRIVE_DEFAULT_TO_RESTORESMS_GOTO, Toast.LENGTH_SHORT).show();

                                            } else {
                                                Toast.makeText(mContext, R.string.NO_SIM_CARD_SMS, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    onSuccess("SUCCESS", path);
                                    return false;
                                } else {
                                    startDownloadProcess(path, "");
                                }
                            } else {
                                startDownloadProcess(path, "");
                            }
                        } else {
                            startDownloadProcess(path, "");
                        }
                    } else {
                        startDownloadProcess(path, "");
                    }
                }

            }
        }
        return false;
    }

    /**
     * Method to register BroadCast Receivers
     */
    private void registerMyReceivers() {
        // Both filters include CATEGORY_DEFAULT. The battery action is a sticky broadcast, so the
        // battery receiver is called with the current state as soon as it is registered.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, filter);

        final IntentFilter filter1 = new IntentFilter();
        filter1.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter1.addCategory(Intent.CATEGORY_DEFAULT);
        batteryChangeReceiver = new BatteryChangeReceiver();
        registerReceiver(batteryChangeReceiver, filter1);
    }

    /**
     * Method to unregister Broadcast Receivers
     */
    private void unregisterMyReceivers() {
        // Called from onDestroy; both receivers were registered in onCreate.
        unregisterReceiver(networkChangeReceiver);
        unregisterReceiver(batteryChangeReceiver);
    }

    /**
     * Decides whether the network allows downloads and records the result in pauseReason and
     * pauseRestoreNetwork. Being online on Wi-Fi, or on cellular with a data-plan setting, clears
     * both. Cellular without that setting, or no network at all, sets the pause. The notification
     * is posted only when the flag was clear and files are queued, so it appears once per pause.
     */
    private void networkCheck() {
        final int totalFiles = Utility.getTotalFilesForDownload(mContext);
        // This helper is separate from mNotificationHelper and is used only for the pause
        // notifications.
        NotificationHelper mHelper = new NotificationHelper(mContext);
        if (Utility.isOnline(mContext)) {
            if (!isCurrentlyUsingWifi()) {
                // On cellular, shouldUploadInDataPlan decides; the default empty setting pauses.
                if (shouldUploadInDataPlan()) {
                    pauseReason = null;
                    pauseRestoreNetwork = false;
                } else {
                    pauseReason = PAUSE_REASON_ENABLE_CELLULAR;
                    // Drops the partial file and the running flag before the pause takes effect.
                    pauseUpload();
                    // One time notification, autocancel
                    if (totalFiles > 0 && !pauseRestoreNetwork) {
                        pauseRestoreNetwork = true;
                        mHelper.createWifiCellularNotification(PAUSE_REASON_ENABLE_CELLULAR);
                    }
                }
            } else {
                pauseReason = null;
                pauseRestoreNetwork = false;
            }
        } else {
            // The offline case does not call pauseUpload, so a partial temp file is kept and a
            // later attempt can resume from it.
            pauseReason = PAUSE_REASON_NETWORK;
            // One time notification, autocancel
            if (totalFiles > 0 && !pauseRestoreNetwork) {
                pauseRestoreNetwork = true;
                mHelper.createSpecialNotification(pauseReason);
            }
        }
    }

    /**
     * Makes the first batteryCheck start from a paused state.
     */
    boolean first = true;

    /**
     * Sets pauseUpload from the current battery reading. On the first call pauseUpload is set
     * before the reading, and the reading then overwrites it, so it stays set only if reading the
     * battery intent throws. Unplugged and below the user's threshold pauses and posts a
     * notification; plugged in or above the threshold resumes.
     */
    private void batteryCheck() {
        try {
            if (first) {
                first = false;
                pauseUpload = true;
            }
            // A null receiver registers nothing; the call only returns the last sticky battery
            // intent.
            Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            // The defaults apply when an extra is missing. Level 0 with scale 100 reads as 0
            // percent.
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            // EXTRA_PLUGGED is 0 when running on battery and non-zero for any charger type.
            if (chargePlug == 0) {// Battery Charge off
                if (shouldPauseUploadForBattery(level, scale)) {
                    // The threshold is stored per user and defaults to 20 percent. With the
                    // default, the text is PAUSE_REASON_BATTERY, then "20", then
                    // CHARGE_TO_CONTINUE.
                    SharedPreferences prefs = getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), 0);
                    int batcount = prefs.getInt("battercheckpref", 20);
                    NotificationHelper mHelper2 = new NotificationHelper(mContext);
                    mHelper2.createSpecialNotification(PAUSE_REASON_BATTERY + batcount + CHARGE_TO_CONTINUE);
                    pauseUpload = true;
                } else {// Battery level is more than the threshold set by the user
                    pauseUpload = false;
                }
            } else {
                pauseUpload = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells in-process listeners that the queue has finished: one intent goes to the work
     * manager's action and one to the dashboard's restore progress text. Local broadcasts never
     * leave the app process.
     */
    private void sendbroadcastForDownload(Context context) {
        Intent svc = new Intent("com.dordero.android.workmanager.FilesDownloadWorkManager");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(svc);

        Intent localbrdcst = new Intent();
        localbrdcst.setAction("com.dordero.android.idriveonline.DashboardActivity.restoreprogresstext");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(localbrdcst);
    }

    /**
     * Writes the status to the download table first, then to the in-memory entity if the path is
     * still queued.
     */
    private void updateStatus(String fileName, String Status) {
        String isSyncvalue = downloadSyncncMap.get(fileName);
        Utility.updateStatusDownloadInfo(fileName, Status, mContext, isSyncvalue);
        if (downloadTaskMap.containsKey(fileName)) {
            downloadTaskMap.get(fileName).setStatus(Status);
        }
    }

    /**
     * Shows the summary notification once the download queue has been processed.
     *
     * @param totalQueued                   number of downloads that were queued
     * @param totalFilesSelectedForDownload number of files selected for download
     * @param isSyncPath                    "1" if the files come from the sync folder
     */
    private void showNotificationWhenDownloadFinished(int totalQueued, int totalFilesSelectedForDownload, String isSyncPath) {
        // The same channel id string that NotificationHelper uses.
        final String CHANNEL_ID = "435264";
        NotificationManager mNotifyMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.idrive_logo_ticker;
        // If more files were restored than were counted when the run began, the total grows to
        // match. For example, 5 restored out of 3 selected shows "5 out of 5".
        if (restoreList.size() > totalFilesSelectedForDownload) {
            totalFilesSelectedForDownload = restoreList.size();
        }
        // olMsg becomes the ticker; expMsg is the body and the expanded text.
        String olMsg = getResources().getString(R.string.restored_files)
                + " "
                + restoreList.size()
                + getResources().getString(R.string.out_of)
                + totalFilesSelectedForDownload;
        String expMsg = restoreList.size()
                + getResources().getString(R.string.files_out_of)
                + totalFilesSelectedForDownload
                + getResources().getString(R.string.files_downloaded);
        CharSequence contentTitle = getResources().getString(
                R.string.app_name); // message title
        long when = System.currentTimeMillis();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID);

        // The builder and Utility.createNotificationsForOreoAndAbove get the same channel id. From
        // API 26 a notification shows only on a channel that exists.
        Utility.createNotificationsForOreoAndAbove(mNotifyMgr, CHANNEL_ID, "Restore");
        mBuilder.setSmallIcon(icon);
        mBuilder.setContentTitle(contentTitle);
        mBuilder.setContentText(expMsg);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(expMsg));
        mBuilder.setTicker(olMsg);
        mBuilder.setWhen(when);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setAutoCancel(true);

        Intent intent;
        // Sync items open the sync file list and all others the regular file list.
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with request code
        // 0.
        if (isSyncPath.equalsIgnoreCase("1")) {
            intent = new Intent(mContext, SyncFileListActivity.class);
        } else {
            intent = new Intent(mContext, FileListActivity.class);
        }

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Share downloads get no tap action. issharefile reflects the last item NotificationHelper
        // processed.
        if (!issharefile) {
            mBuilder.setContentIntent(contentIntent);
        }
        if (mNotifyMgr != null) {
            mNotifyMgr.notify(123456666, mBuilder.build());
        }
    }

    /**
     * Returns true when the battery percentage is strictly below the per-user threshold, which
     * defaults to 20. Integer division truncates: level 39 of scale 200 is 19 percent and pauses,
     * while level 40 of 200 is 20 percent and does not.
     */
    private boolean shouldPauseUploadForBattery(int level, int scale) {
        final String PREFS_NAME = Utility.getPreferenceNameWithUsername(mContext);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        int batcount = prefs.getInt("battercheckpref", 20);
        int percentage = (level * 100) / scale;

        return percentage < batcount;
    }

    /**
     * True when the per-user "UploadMethod" value contains "data". The empty default returns
     * false, so cellular downloads pause unless the user picked a data option.
     */
    private boolean shouldUploadInDataPlan() {
        final String username = Utility.getPreferenceNameWithUsername(getApplicationContext());
        final SharedPreferences prefs = getSharedPreferences(username, 0);
        String chkpcd = prefs.getString("UploadMethod", "");
        if (chkpcd.contains("data")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes the partial temp file, so the next attempt restarts at offset 0, and frees initiate
     * to pick up a row. Exceptions from the delete are ignored.
     */
    private void pauseUpload() {
        try {
            deleteTemporaryFile();
        } catch (Exception e) {

        }
        isSomeAsyncTaskRunning = false;
    }

    /**
     * A null type, meaning there is no active network, counts as not on Wi-Fi.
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
     * Method to get the network type mobile or wifi
     */
    private Integer getNetworkType() {
        // Returns the active network's type, or null when there is no active network.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.getType();
        } else
            return null;
    }

    /**
     * Runs HttpUtils.getServerAddress on a new thread, with the sync credentials when isSyncPath
     * is "1" and the main credentials otherwise. The caller does not wait for it.
     */
    private void getServerThreadCall(String isSyncPath) {
        Thread idrivethread = new Thread(new Runnable() {
            public void run() {
                String username = null, password;
                // Loads the main preferences file when settings has not been loaded yet.
                if (settings == null) {
                    settings = getSharedPreferences("IDrivePrefFile", 0);
                }
                if (isSyncPath.equals("1")) {
                    username = settings.getString("idrivesync_username", "");
                    password = settings.getString("idrivesync_password", "");
                    HttpUtils.getServerAddress(username, password,
                            getApplicationContext(), true);
                } else {
                    username = settings.getString("username", "");
                    password = settings.getString("password", "");
                    HttpUtils.getServerAddress(username, password,
                            getApplicationContext(), false);
                }

            }
        });
        idrivethread.start();
    }

    /**
     * Removes the stopped download from the queue
     */
    private void removeFromQueue(String fileName) {
        if (downloadTaskMap.containsKey(fileName)) {
            downloadTaskMap.remove(fileName);
        }
    }

    /***
     * Inserts an empty raw contact and stores its id in the contact
     ***/
    private boolean insertRawcontact(ContactDetails contact) {
        boolean status = false;
        ContentValues value = new ContentValues();
        try {
            // A null account type and name make a device-local raw contact.
            value.put(ContactsContract.RawContacts.ACCOUNT_TYPE, (String) null);
            value.put(ContactsContract.RawContacts.ACCOUNT_NAME, (String) null);
            // With shouldAggregate false, the new raw contact is kept out of automatic joining
            // with other contacts.
            if (!shouldAggregate) {
                value.put(ContactsContract.RawContacts.AGGREGATION_MODE,
                        ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
            }
            // The new row's id becomes the contact's ID, which the helpers later use as
            // RAW_CONTACT_ID for its data rows. Any failure returns false and leaves the ID
            // unchanged, and restoreContacts then skips that contact's data.
            long contactId = ContentUris.parseId(mContext.getContentResolver()
                    .insert(ContactsContract.RawContacts.CONTENT_URI, value));
            contact.setID(String.valueOf(contactId));
            status = true;
        } catch (Exception ex) {
        }
        return status;
    }

    /**
     * Queues one structured-name operation for the contact. isNewDevice is the caller's
     * rawContactFound. When it is true and the backed-up name data id still names a name row on
     * the device, that row is updated. Otherwise a row is inserted under rawContactIdToInsert for
     * a found contact, or under the contact's own ID for a freshly inserted raw contact. Returns
     * true unless an exception occurs, whether or not anything was queued.
     */
    private boolean updateName(ContactDetails contact, boolean isNewDevice, String rawContactIdToInsert) {
        boolean querSuccessful = false;
        Cursor mCursor = null;
        boolean isNameEntry = false;
        Uri queryUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = {ContactsContract.Data._ID};
        try {
            // The lookup runs only for contacts matched on the device that have a non-blank name
            // data id. Otherwise isNameEntry stays false and an insert is queued.
            if (isNewDevice && contact.getNameDataID() != null && contact.getNameDataID().trim().length() != 0) {
                try {
                    String[] queryArgs = new String[]{
                            contact.getNameDataID().trim(),
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                    };
                    mCursor = mContext.getContentResolver().query(queryUri, projection,
                            ContactsContract.Data._ID + " == ? and mimetype==?", queryArgs, null);
                    if (mCursor != null) {
                        if (mCursor.getCount() > 0) {
                            isNameEntry = true;
                        } else {
                            isNameEntry = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (mCursor != null) {
                        mCursor.close();
                    }
                }
            }

            boolean validEntry = false;
            ContentValues value = new ContentValues();
            // validEntry becomes true as soon as any name part is present, so a contact with no
            // name parts gets no name operation. Each part is trimmed before it is written.
            if (contact.getFamilyName() != null) {
                value.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getFamilyName().trim());
                validEntry = true;
            }
            if (contact.getGivenName() != null) {
                value.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getGivenName().trim());
                validEntry = true;
            }
            if (contact.getMiddleName() != null) {
                value.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contact.getMiddleName().trim());
                validEntry = true;
            }

            if (contact.getPhoneticFamilyName() != null) {
                value.put(
                        ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
                        contact.getPhoneticFamilyName().trim());
                validEntry = true;
            }
            if (contact.getPhoneticGivenName() != null) {
                value.put(
                        ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                        contact.getPhoneticGivenName().trim());
                validEntry = true;
            }
            if (contact.getPhoneticMiddleName() != null) {
                value.put(
                        ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
                        contact.getPhoneticMiddleName().trim());
                validEntry = true;
            }
            if (contact.getPrefix() != null) {
                value.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, contact.getPrefix().trim());
                validEntry = true;
            }
            if (contact.getSuffix() != null) {
                value.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, contact.getSuffix().trim());
                validEntry = true;
            }
            // An update leaves RAW_CONTACT_ID out so the existing row keeps its owner; an insert
            // needs it.
            if (isNewDevice && !isNameEntry) {
                value.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactIdToInsert);
            } else if (!isNameEntry) {
                value.put(ContactsContract.Data.RAW_CONTACT_ID, contact.getID());
            }
            value.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

            // The update matches on both _id and the name MIME type, so an id that now belongs to
            // another kind of data is not touched.
            if (isNameEntry && validEntry) {
                String selection = ContactsContract.Data._ID + "=? and "
                        + ContactsContract.Data.MIMETYPE + "=?";
                String[] selectionParams = new String[]{
                        contact.getNameDataID().trim(),
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                };
                updateContacts.add(ContentProviderOperation
                        .newUpdate(queryUri).withValues(value)
                        .withSelection(selection, selectionParams).build());
            } else if (validEntry) {
                // When accountInfoAdded is false, one local raw contact insert is queued ahead of
                // the first data insert, and the flag is set so it is not repeated.
                if (!accountInfoAdded) {
                    updateContacts.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                            .build());
                    accountInfoAdded = true;
                }
                updateContacts.add(ContentProviderOperation.newInsert(queryUri)
                        .withValues(value).build());
            }
            // Reached once the operations are queued; nothing is applied to the provider here.
            querSuccessful = true;
        } catch (Exception e) {
            AppLogger.log(mContext, "restoreContacts" + "  Exception " +
                    "updateName ::" + Utility.getStackTrace(e));
        }
        return querSuccessful;
    }


	/**
     * Helper function to update emails for the contact
     *
     * @param phone       the details of the contact
     * @param updateEmail true if email for the contact is to be updated
     * @param id          the id of the contact if the contact is to be updated
     * @return true if the contact has at least one email
     */
    private boolean updateEmail(ContactDetails phone, boolean updateEmail, String id) {
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<EmailDetails> emails = phone.getEmails();
            if (emails != null) {
                boolean updated = false;
                int size = emails.size();
                for (int i = 0; i < size; i++) {
                    EmailDetails email = emails.get(i);

                    boolean emailExsists = false;
                    Cursor c = null;
                    // Only emails of a matched contact that have a non-blank data id are looked
                    // up. The query asks for that _id with the email MIME type.
                    if (updateEmail && (email.getEmailDataID() != null && email.getEmailDataID().trim().length() != 0)) { //Update contact, check if the data id is present, so either add or update
                        try {
                            c = mContext.getContentResolver().query(dataUri,
                                    new String[]{Data._ID,//0
                                            Data.RAW_CONTACT_ID},//1

                                    Data._ID + " == ? and " +
                                            Data.MIMETYPE + "=='" + Email.CONTENT_ITEM_TYPE + "'",
                                    new String[]{email.getEmailDataID().trim()}, null);
                            c.moveToFirst();
                            if (c != null && c.getCount() > 0) {
                                emailExsists = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }

                    // An email without a type is skipped entirely, but it still counts toward a
                    // true result.
                    ContentValues values = new ContentValues();
                    if (email.getEmailType() != null) {
                        values.put(Email.TYPE, email.getEmailType());
                        // The address is written to both DISPLAY_NAME and ADDRESS.
                        values.put(Email.DISPLAY_NAME, email.getEmail());
                        
                        values.put(Email.ADDRESS, email.getEmail());

                        if (email.getCustomLabel() != null) {
                            values.put(Email.LABEL, email.getCustomLabel().trim());
                        }
                        // Example: if a matched contact's backed-up email row "57" still exists,
                        // it gets an update where _id is 57. If row 57 is gone, the email is
                        // inserted under the matched raw id. An unmatched contact's email is
                        // inserted under its new raw contact ID.
                        if (updateEmail && !emailExsists) {
                            values.put(Data.RAW_CONTACT_ID, id);
                        } else if (!emailExsists) {
                            values.put(Data.RAW_CONTACT_ID, phone.getID());
                        }
                        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                        if (emailExsists) {
                            ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(dataUri);
                            op.withValues(values);
                            String where = Data._ID + "=? and " + Data.MIMETYPE + "=?";
                            op.withSelection(where, new String[]{email.getEmailDataID().trim(),
                                            Email.CONTENT_ITEM_TYPE}
                            );
                            updateContacts.add(op.build());
                        } else {
                        	
                        	if(!accountInfoAdded){//Add account name
                        		updateContacts.add(ContentProviderOperation
    							.newInsert(RawContacts.CONTENT_URI)
    							.withValue(RawContacts.ACCOUNT_TYPE, null)
    							.withValue(RawContacts.ACCOUNT_NAME, null).build());
                        		
                        		accountInfoAdded = true;
                        	}
                        	
                            updateContacts.add(ContentProviderOperation.newInsert(dataUri)
                                    .withValues(values).build());
                        }
                    }
                    // updated becomes true once any item is visited. An empty list therefore
                    // returns false, and a null list falls through to return false after the try.
                    updated = true;
                }
                return updated;
            }
        } catch (Exception e) {
            AppLogger.log(mContext, "restoreContacts  Exception updateEmail ::" + Utility.getStackTrace(e));
        }
        return false;
    }

    /**
     * Helper function to update phone for the contact
     *
     * @param phone       the details of the contact
     * @param updatePhone true if phone for the contact is to be updated
     * @param id          the id of the contact if the contact is to be updated
     * @return true if the contact has at least one phone number
     */
    private boolean updatePhone(ContactDetails phone, boolean updatePhone, String id) {
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<PhoneDetails> phones = phone.getPhones();
            // A null list returns false at once; an empty list returns false after the loop.
            if (phones == null) return false;
            boolean updated = false;
            int length = phones.size();
            for (int i = 0; i < length; i++) {
                PhoneDetails phone1 = phones.get(i);

                boolean phoneExists = false;
                Cursor c = null;

                // Same lookup rule as for emails: only a matched contact's phone with a non-blank
                // data id is checked, by _id and the phone MIME type.
                if (updatePhone && (phone1.getPhoneDataID() != null && phone1.getPhoneDataID().trim().length() != 0)) { //Update contact, check if the data id is present
                    try {
                        c = mContext.getContentResolver().query(dataUri,
                                new String[]{Data._ID,
                                        },

                                Data._ID + " == ? and " +
                                        Data.MIMETYPE + "=='" + Phone.CONTENT_ITEM_TYPE + "'",
                                new String[]{phone1.getPhoneDataID().trim()}, null);
                        if (c != null && c.getCount() > 0) {
                            phoneExists = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }

                ContentValues values = new ContentValues();
                // Phones with no type are skipped. The number is written as stored, and the custom
                // label is trimmed.
                if (phone1.getPhoneType() != null) {
                    values.put(Phone.TYPE, phone1.getPhoneType());
                    values.put(Phone.NUMBER, phone1.getPhone());
                    if (phone1.getCustomLabel() != null) {
                        values.put(Phone.LABEL, phone1.getCustomLabel().trim());
                    }

                    // For an insert, RAW_CONTACT_ID is the matched raw id for a matched contact,
                    // or the contact's own ID for a new raw contact. Updates leave it out.
                    if (updatePhone && !phoneExists) {
                        values.put(Data.RAW_CONTACT_ID, id);
                    } else if (!phoneExists) {
                        values.put(Data.RAW_CONTACT_ID, phone.getID());
                    }
                    values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                    if (phoneExists) {
                        ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(dataUri);
                        op.withValues(values);
                        String where = Data._ID + "=? and " + Data.MIMETYPE + "=?";
                        op.withSelection(where, new String[]{
                                        phone1.getPhoneDataID().trim(), Phone.CONTENT_ITEM_TYPE}
                        );
                        updateContacts.add(op.build());
                    } else {
                    	
                    	if(!accountInfoAdded){//Add account information
                    		updateContacts.add(ContentProviderOperation
							.newInsert(RawContacts.CONTENT_URI)
							.withValue(RawContacts.ACCOUNT_TYPE, null)
							.withValue(RawContacts.ACCOUNT_NAME, null).build());
                    		
                    		accountInfoAdded = true;
                    	}
                    	
                        updateContacts.add(ContentProviderOperation.newInsert(dataUri)
                                .withValues(values).build());
                    }
                }
                updated = true;
            }
            return updated;
        } catch (Exception e) {
            AppLogger.log(mContext, "restoreContacts  Exception updatePhone ::" + Utility.getStackTrace(e));
        }
        return false;
    }
    
    /**
     * Helper function to update instant messaging accounts for the contact
     *
     * @param phone    the details of the contact
     * @param updateIm true if the IMs for the contact are to be updated
     * @param id       the id of the contact if the contact is to be updated
     * @return true if the contact has at least one IM
     */
    private boolean updateIMs(ContactDetails phone, boolean updateIm, String id) {
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<IMDetails> ims = phone.getIm();
            if (ims != null) {
                boolean updated = false;
                int size = ims.size();
                for (int i = 0; i < size; i++) {
                    IMDetails im = ims.get(i);

                    boolean imExsists = false;
                    Cursor c = null;
                    // Only IMs of a matched contact that have a non-blank data id are looked up.
                    if (updateIm && (im.getImDataID() != null && im.getImDataID().trim().length() != 0)) { //Update contact, check if the data id is present
                        try {
                            c = mContext.getContentResolver().query(dataUri,
                                    new String[]{Data._ID,
                                            },
                                            Data._ID + " == ? and " + 
                                    Data.MIMETYPE + "=='" + Im.CONTENT_ITEM_TYPE + "'",
                                    new String[]{im.getImDataID().trim()}, null);
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    imExsists = true;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }

                    ContentValues values = new ContentValues();
                    // An IM is written only when its type is set. The service goes to PROTOCOL,
                    // the handle to DATA, and a custom service name to CUSTOM_PROTOCOL.
                    if (im.getImType() != null) {//If Im is set
                        values.put(Im.TYPE, im.getImType());
                        values.put(Im.PROTOCOL, im.getImService());//Field to set the service
                        values.put(Im.DATA, im.getImID());
                        if (im.getCustomService() != null) {
                            values.put(Im.CUSTOM_PROTOCOL, im.getCustomService());
                        }
                        // Same owner rule as the other helpers: an update keeps the existing row's
                        // raw contact.
                        if (updateIm && !imExsists) {
                            values.put(Data.RAW_CONTACT_ID, id);
                        } else if (!imExsists) {
                            values.put(Data.RAW_CONTACT_ID, phone.getID());
                        }
                        values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
                        //Add it to content Provider
                        if (imExsists) {
                            ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(dataUri);
                            op.withValues(values);
                            String where = Data._ID + "=? and " + Data.MIMETYPE + "=?";
                            op.withSelection(where, new String[]{
                                            im.getImDataID().trim(), Im.CONTENT_ITEM_TYPE}
                            );
                            updateContacts.add(op.build());
                        } else {
                        	
                        	if(!accountInfoAdded){//Add account information 
                        		updateContacts.add(ContentProviderOperation
    							.newInsert(RawContacts.CONTENT_URI)
    							.withValue(RawContacts.ACCOUNT_TYPE, null)
    							.withValue(RawContacts.ACCOUNT_NAME, null).build());
                        		
                        		accountInfoAdded = true;
                        	}
                        	
                            updateContacts.add(ContentProviderOperation.newInsert(dataUri)
                                    .withValues(values).build());
                        }
                    }
                    updated = true;
                }
                return updated;
            }
        } catch (Exception e) {
            AppLogger.log(mContext, "restoreContacts  Exception updateIMs ::" + Utility.getStackTrace(e));
        }
        return false;
    }
    
    /**
     * Helper function to update notes for the contact
     *
     * @param phone      the details of the contact
     * @param updateNote true if the notes for the contact are to be updated
     * @param id         the id of the contact if the contact is to be updated
     * @return true if the contact has at least one note
     */
    private boolean updateNote(ContactDetails phone, boolean updateNote, String id) {
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<String[]> notes = phone.getNote();
            if (notes != null) {
                boolean updated = false;
                int size = notes.size();
                for (int i = 0; i < size; i++) {
                    String[] addr = notes.get(i);//0: data id, 1: note text

                    boolean noteExsists = false;
                    Cursor c = null;
                    // Each note entry is a two-string array. A null or blank id in slot 0 means
                    // the note is always inserted.
                    if (updateNote && ((addr[0] != null && addr[0].trim().length() != 0))) { //Update contact, check if the data id is present
                        try {
                            c = mContext.getContentResolver().query(dataUri,
                                    new String[]{Data._ID,
                                            },
                                            Data._ID + " == ? and " + 
                                    Data.MIMETYPE + "=='" + Note.CONTENT_ITEM_TYPE + "'",
                                    new String[]{addr[0].trim()}, null);
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    noteExsists = true;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }

                    ContentValues values = new ContentValues();
                    // Notes with null text are skipped; the text is trimmed before it is written.
                    if (addr[1] != null) {//If note is set
                        values.put(Note.NOTE , addr[1].trim());
                        if (updateNote && !noteExsists) {
                            values.put(Data.RAW_CONTACT_ID, id);
                        } else if (!noteExsists) {
                            values.put(Data.RAW_CONTACT_ID, phone.getID());
                        }
                        values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);

                        //Add it to content Provider
                        if (noteExsists) {
                            ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(dataUri);
                            op.withValues(values);
                            String where = Data._ID + "=? and " + Data.MIMETYPE + "=?";
                            op.withSelection(where, new String[]{
                                            addr[0].trim(), Note.CONTENT_ITEM_TYPE}
                            );
                            updateContacts.add(op.build());
                        } else {
                        	
                        	if(!accountInfoAdded){//Add account information 
                        		updateContacts.add(ContentProviderOperation
    							.newInsert(RawContacts.CONTENT_URI)
    							.withValue(RawContacts.ACCOUNT_TYPE, null)
    							.withValue(RawContacts.ACCOUNT_NAME, null).build());
                        		
                        		accountInfoAdded = true;
                        	}
                        	
                            updateContacts.add(ContentProviderOperation.newInsert(dataUri)
                                    .withValues(values).build());
                        }
                    }
                    updated = true;
                }
                return updated;
            }
        } catch (Exception e) {
            AppLogger.log(mContext, "restoreContacts  Exception updateNote ::" + Utility.getStackTrace(e));
        }
        return false;
    }

    /**
     * Helper function to update postal addresses for the contact
     *
     * @param phone     the details of the contact
     * @param updateAdd true if the addresses for the contact are to be updated
     * @param id        the id of the contact if the contact is to be updated
     * @return true if the contact has at least one address
     */
    private boolean updateAddress(ContactDetails phone, boolean updateAdd, String id) {
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<AddressDetails> address = phone.getAddress();
            if (address != null) {
                boolean updated = false;
                int size = address.size();
                for (int i = 0; i < size; i++) {
                    AddressDetails addr = address.get(i);

                    boolean addExists = false;
                    Cursor c = null;
                    // Addresses are matched by their data id together with the postal MIME type,
                    // and only for a matched contact.
                    if (updateAdd && ((addr.getAddressDataID() != null && addr.getAddressDataID().trim().length() != 0))) { //Update contact, check if the data id is present
                        try {
                            c = mContext.getContentResolver().query(dataUri,
                                    new String[]{Data._ID,},
                                            Data._ID + " == ? and " + 
                                    Data.MIMETYPE + "=='" + StructuredPostal.CONTENT_ITEM_TYPE + "'",
                                            new String[]{addr.getAddressDataID().trim()}, null);
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    addExists = true;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }

                    ContentValues values = new ContentValues();
                    // An address is written only when it has a type. Each null part is left out
                    // instead of being written as empty.
                    if (addr.getType() != null) {//If address type is set
                        values.put(StructuredPostal.TYPE, addr.getType());
                        if (addr.getCity() != null) {
                            values.put(StructuredPostal.CITY, addr.getCity());
                        }
                        if (addr.getCountry() != null) {
                            values.put(StructuredPostal.COUNTRY, addr.getCountry());
                        }
                        if (addr.getNeighbourhood() != null) {
                            values.put(StructuredPostal.NEIGHBORHOOD, addr.getNeighbourhood());
                        }
                        if (addr.getPobox() != null) {
                            values.put(StructuredPostal.POBOX, addr.getPobox());
                        }
                        if (addr.getPostcode() != null) {
                            values.put(StructuredPostal.POSTCODE, addr.getPostcode());
                        }
                        if (addr.getRegion() != null) {
                            values.put(StructuredPostal.REGION, addr.getRegion());
                        }
                        if (addr.getStreet() != null) {
                            values.put(StructuredPostal.STREET, addr.getStreet());
                        }
                        if (addr.getCustomlabel() != null) {
                            values.put(StructuredPostal.LABEL, addr.getCustomlabel());
                        }
                        // For inserts, the row is tied to the matched raw id or to the new raw
                        // contact ID; updates keep the row's current owner.
                        if (updateAdd && !addExists) {
                            values.put(Data.RAW_CONTACT_ID, id);
                        } else if (!addExists) {
                            values.put(Data.RAW_CONTACT_ID, phone.getID());
                        }
                        values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);

                        //Add it to content Provider
                        if (addExists) {
                            ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(dataUri);
                            op.withValues(values);
                            String where = Data._ID + "=? and " + Data.MIMETYPE + "=?";
                            op.withSelection(where, new String[]{
                                            addr.getAddressDataID().trim(),
                                            StructuredPostal.CONTENT_ITEM_TYPE}
                            );
                            updateContacts.add(op.build());
                        } else {
                        	
                        	if(!accountInfoAdded){//Add account information 
                        		updateContacts.add(ContentProviderOperation
    							.newInsert(RawContacts.CONTENT_URI)
    							.withValue(RawContacts.ACCOUNT_TYPE, null)
    							.withValue(RawContacts.ACCOUNT_NAME, null).build());
                        		
                        		accountInfoAdded = true;
                        	}
                        	
                            updateContacts.add(ContentProviderOperation.newInsert(dataUri)
                                    .withValues(values).build());
                        }
                    }
                    updated = true;
                }
                return updated;
            }
        } catch (Exception e) {
            AppLogger.log(mContext, "restoreContacts  Exception updateAddress ::" + Utility.getStackTrace(e));
        }
        return false;
    }

	/**
	 * Queues organization rows for the contact. It updates an existing row when its data id is
	 * still an organization row on the device and inserts a new row otherwise. Returns true after
	 * the whole list has been walked, and false for a null list, an empty list or an exception.
	 */
	private boolean updateOrganizations(ContactDetails contactDetails,
			boolean isContactExist, String mContactId) {

		boolean updateResult = false;

		Uri addOrgnization = ContactsContract.Data.CONTENT_URI;

		try {

			ArrayList<OrganizationDetails> orgList = contactDetails
					.getOrganization();
			if (orgList != null) {
				int listSize = orgList.size();
				OrganizationDetails orgDetails;
				// the result is true only once the whole list has been walked
				boolean listProcessed = false;
				for (int orgCounter = 0; orgCounter < listSize; orgCounter++) {
					orgDetails = orgList.get(orgCounter);
					boolean isDataExist = false;
					if (isContactExist) {
						// check whether Organization is already exist
						if ((orgDetails.getOrgDataID() != null)
								&& (orgDetails.getOrgDataID().trim().length() != 0)) {
							Cursor cursor = null;
							try {
								cursor = mContext.getContentResolver().query(
										addOrgnization,
										new String[] { Data._ID },
										Data._ID
												+ " == ? and "
												+ ContactsContract.Data.MIMETYPE
												+ "=='"
												+ ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
												+ "'",
										new String[] { orgDetails.getOrgDataID()
												.trim() }, null);
								if (cursor != null) {
									if (cursor.getCount() > 0)
										isDataExist = true;
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}

						}
					}

					ContentValues orgValues = new ContentValues();

					// Inserting Organization details
					if (orgDetails.getType() != null) {
						// The StructuredName.DATAn constants are only generic column names. For
						// the organization MIME type, DATA1 is company, DATA2 type, DATA3 label,
						// DATA4 title, DATA5 department, DATA6 job description, DATA7 symbol,
						// DATA8 phonetic name and DATA9 office location.
						orgValues
								.put(StructuredName.DATA2, orgDetails.getType());
						if ((orgDetails.getCompany() != null))
							orgValues
									.put(StructuredName.DATA1, orgDetails.getCompany());
						if ((orgDetails.getDepartment() != null))
							orgValues.put(StructuredName.DATA5,
									orgDetails.getDepartment());
						if ((orgDetails.getJobdesc() != null))
							orgValues.put(StructuredName.DATA6,
									orgDetails.getJobdesc());
						if ((orgDetails.getLocation() != null))
							orgValues.put(StructuredName.DATA9,
									orgDetails.getLocation());
						if ((orgDetails.getPhoneticname() != null))
							orgValues.put(StructuredName.DATA8,
									orgDetails.getPhoneticname());
						if ((orgDetails.getSymbol() != null))
							orgValues.put(StructuredName.DATA7,
									orgDetails.getSymbol());
						if ((orgDetails.getTitle() != null))
							orgValues.put(StructuredName.DATA4,
									orgDetails.getTitle());
						if ((orgDetails.getCustomlabel() != null))
							orgValues.put(StructuredName.DATA3,
									orgDetails.getCustomlabel());

						// isContactExist with !isDataExist uses the matched raw id, an unmatched
						// contact uses its own new raw ID, and an update sets neither.
						if (isContactExist && !isDataExist)
							orgValues.put(
									ContactsContract.Data.RAW_CONTACT_ID,
									mContactId);
						else if (!isDataExist)
							orgValues.put(
									ContactsContract.Data.RAW_CONTACT_ID,
									contactDetails.getID());
						orgValues
								.put(ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

						if (isDataExist) {
							String id = orgDetails.getOrgDataID().trim();
							String selection = Data._ID + "=? and "
									+ ContactsContract.Data.MIMETYPE + "=?";
							String[] selectionArgs = new String[] {
									id,
									ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
							updateContacts.add(ContentProviderOperation
									.newUpdate(addOrgnization)
									.withValues(orgValues)
									.withSelection(selection, selectionArgs)
									.build());
						} else {
							if (!accountInfoAdded) {
								// specifying account type as local phone
								updateContacts
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.RawContacts.CONTENT_URI)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_TYPE,
														null)

												.withValue(
														ContactsContract.RawContacts.ACCOUNT_NAME,
														null).build());
								accountInfoAdded = true;
							}

							updateContacts.add(ContentProviderOperation
									.newInsert(addOrgnization)
									.withValues(orgValues).build());
						}

					}

					// listProcessed is set even for entries skipped for lacking a type.
					listProcessed = true;
				}
				updateResult = listProcessed;
			}

		} catch (Exception e) {
			AppLogger.log(mContext, "restoreContacts"
					+ "  " + "Exception" + " "
					+ "updateOrganiztion" + " ::"
					+ Utility.getStackTrace(e));
		}

		return updateResult;
	}

	/**
	 * Same flow as updateOrganizations, for websites: update the row named by the website data id
	 * if the device still has it, otherwise insert. The result is true only after a non-empty list
	 * has been walked.
	 */
	private boolean updateWebsites(ContactDetails contactDetails,
			boolean isContactExist, String mContactId) {

		boolean updateResult = false;

		Uri addWebsite = ContactsContract.Data.CONTENT_URI;

		try {

			ArrayList<WebsiteDetails> websiteList = contactDetails
					.getWebsite();
			if (websiteList != null) {
				int listSize = websiteList.size();
				WebsiteDetails websiteDetails;
				// the result is true only once the whole list has been walked
				boolean listProcessed = false;
				for (int orgCounter = 0; orgCounter < listSize; orgCounter++) {
					websiteDetails = websiteList.get(orgCounter);
					boolean isDataExist = false;
					if (isContactExist) {
						// check whether Website is already exist
						if ((websiteDetails.getWebsiteDataID() != null)
								&& (websiteDetails.getWebsiteDataID().trim()
										.length() != 0)) {
							Cursor cursor = null;
							try {
								cursor = mContext
										.getContentResolver()
										.query(addWebsite,
												new String[] { Data._ID },
												Data._ID
														+ " == ? and "
														+ ContactsContract.Data.MIMETYPE
														+ "=='"
														+ ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
														+ "'",
												new String[] { websiteDetails
														.getWebsiteDataID()
														.trim() }, null);
								if (cursor != null) {
									if (cursor.getCount() > 0)
										isDataExist = true;
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}

						}
					}

					ContentValues orgValues = new ContentValues();

					// Inserting Website details
					if (websiteDetails.getType() != null) {
						
						// The website TYPE and URL columns are filled from the backup; a null URL
						// is written as null.
						orgValues.put(ContactsContract.CommonDataKinds.Website.TYPE,
								websiteDetails.getType());
						
						orgValues.put(ContactsContract.CommonDataKinds.Website.URL,
								websiteDetails.getWebsite());

						if (isContactExist && !isDataExist)
							orgValues.put(
									ContactsContract.Data.RAW_CONTACT_ID,
									mContactId);
						else if (!isDataExist)
							orgValues.put(
									ContactsContract.Data.RAW_CONTACT_ID,
									contactDetails.getID());
						orgValues
								.put(ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);

						if (isDataExist) {
							String id = websiteDetails.getWebsiteDataID().trim();
							String selection = Data._ID + "=? and "
									+ ContactsContract.Data.MIMETYPE + "=?";
							String[] selectionArgs = new String[] {
									id,
									ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE };
							updateContacts.add(ContentProviderOperation
									.newUpdate(addWebsite)
									.withValues(orgValues)
									.withSelection(selection, selectionArgs)
									.build());
						} else {
							if (!accountInfoAdded) {
								// specifying account type as local phone
								updateContacts
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.RawContacts.CONTENT_URI)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_TYPE,
														null)

												.withValue(
														ContactsContract.RawContacts.ACCOUNT_NAME,
														null).build());
								accountInfoAdded = true;
							}

							updateContacts.add(ContentProviderOperation
									.newInsert(addWebsite)
									.withValues(orgValues).build());
						}

					}

					listProcessed = true;
				}
				updateResult = listProcessed;
			}

		} catch (Exception e) {
			AppLogger.log(mContext, "restoreContacts"
					+ "  " + "Exception" + " "
					+ "updateWebsites" + " ::"
					+ Utility.getStackTrace(e));
		}

		return updateResult;
	}


	/**
	 * Same flow again, for nicknames. The Uri variable named addWebsite points at the Data table
	 * here too.
	 */
	private boolean updateNicknames(ContactDetails contactDetails,
			boolean isContactExist, String mContactId) {

		boolean updateResult = false;

		Uri addWebsite = ContactsContract.Data.CONTENT_URI;

		try {

			ArrayList<NicknameDetails> nicksList = contactDetails
					.getNicks();
			if (nicksList != null) {
				int listSize = nicksList.size();
				NicknameDetails nickNameDetails;
				// the result is true only once the whole list has been walked
				boolean listProcessed = false;
				for (int nickCounter = 0; nickCounter < listSize; nickCounter++) {
					nickNameDetails = nicksList.get(nickCounter);
					boolean isDataExist = false;
					if (isContactExist) {
						// check whether Nickname is already exist
						if ((nickNameDetails.getNickDataID() != null)
								&& (nickNameDetails.getNickDataID().trim()
										.length() != 0)) {
							Cursor cursor = null;
							try {
								cursor = mContext
										.getContentResolver()
										.query(addWebsite,
												new String[] { Data._ID },
												Data._ID
														+ " == ? and "
														+ ContactsContract.Data.MIMETYPE
														+ "=='"
														+ ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
														+ "'",
												new String[] { nickNameDetails
														.getNickDataID()
														.trim() }, null);
								if (cursor != null) {
									if (cursor.getCount() > 0)
										isDataExist = true;
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}

						}
					}

					ContentValues orgValues = new ContentValues();

					// Inserting Nickname details
					if (nickNameDetails.getNickType() != null) {
						
						// A nickname is written only when its type is set.
						orgValues.put(ContactsContract.CommonDataKinds.Nickname.TYPE,
								nickNameDetails.getNickType());
						
						orgValues.put(ContactsContract.CommonDataKinds.Nickname.NAME,
								nickNameDetails.getNick());

						if (isContactExist && !isDataExist)
							orgValues.put(
									ContactsContract.Data.RAW_CONTACT_ID,
									mContactId);
						else if (!isDataExist)
							orgValues.put(
									ContactsContract.Data.RAW_CONTACT_ID,
									contactDetails.getID());
						orgValues
								.put(ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);

						if (isDataExist) {
							String id = nickNameDetails.getNickDataID().trim();
							String selection = Data._ID + "=? and "
									+ ContactsContract.Data.MIMETYPE + "=?";
							String[] selectionArgs = new String[] {
									id,
									ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE };
							updateContacts.add(ContentProviderOperation
									.newUpdate(addWebsite)
									.withValues(orgValues)
									.withSelection(selection, selectionArgs)
									.build());
						} else {
							if (!accountInfoAdded) {
								// specifying account type as local phone
								updateContacts
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.RawContacts.CONTENT_URI)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_TYPE,
														null)

												.withValue(
														ContactsContract.RawContacts.ACCOUNT_NAME,
														null).build());
								accountInfoAdded = true;
							}

							updateContacts.add(ContentProviderOperation
									.newInsert(addWebsite)
									.withValues(orgValues).build());
						}

					}

					listProcessed = true;
				}
				updateResult = listProcessed;
			}

		} catch (Exception e) {
			AppLogger.log(mContext, "restoreContacts"
					+ "  " + "Exception" + " "
					+ "updateNicknames" + " ::"
					+ Utility.getStackTrace(e));
		}

		return updateResult;
	}

	/**
	 * Restores each photo of a contact. Photos are read from the zip opened in restoreContacts,
	 * re-encoded as PNG and applied at once in their own batch, not through updateContacts. The
	 * result reflects the last photo handled: an entry missing from the zip counts as success, and
	 * an exception while decoding or building the operation counts as failure.
	 */
	private boolean updatePhotos(ContactDetails contactDetails,
			boolean isContactExist, String mContactId) {

		String TAG_NAME = "updatePhotos";

		boolean updateResult = false;
		
		// Local batch, emptied after each photo is applied.
		ArrayList<ContentProviderOperation> updatePhotos = new ArrayList<ContentProviderOperation>();

		Uri addContactPhoto = ContactsContract.Data.CONTENT_URI;

		try {
			boolean isDataExist = false;
			Cursor cursor = null;
			PhotoDetails photoDetails;

			ArrayList<PhotoDetails> imageList = contactDetails.getPhoto();
			if (imageList == null)
				return updateResult;
			int listSize = imageList.size();

			ContentValues imagevalues = null;

			for (int imageCounter = 0; imageCounter < listSize; imageCounter++) {
				isDataExist = false;
				photoDetails = imageList.get(imageCounter);

				// Only a matched contact checks for an existing photo row.
				if (isContactExist) {
					// check whether photo is already exist
					if ((photoDetails.getPhotoName() != null)
							&& (photoDetails.getPhotoName().trim().length() != 0)) {

						// the photo file is named after its data row id
						String photoId = photoDetails.getPhotoName();
						// The photo's file name without its extension is used as the data id, so
						// "812.jpg" is looked up as _id 812.
						if (photoId.contains(".")) {
							photoId = photoId.substring(0,
									photoId.lastIndexOf("."));
						}

						cursor = null;
						try {
							cursor = mContext.getContentResolver().query(
									addContactPhoto, new String[] { Data._ID },
									Data._ID + " == ? and "
											+ ContactsContract.Data.MIMETYPE
											+ "=='"
											+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
											+ "'",
									new String[] { photoId.trim() }, null);
							if (cursor != null) {
								if (cursor.getCount() > 0)
									isDataExist = true;
							}
						} catch (Exception e) {
							AppLogger.log(mContext, TAG+":: updatePhotos isContactExist Exception ::" + Utility.getStackTrace(e));
							// A failed lookup is treated as an existing row, which sends the photo
							// down the update path.
							isDataExist = true;
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}

					}
				}

				imagevalues = new ContentValues();

				// Checked after the lookup, so a null or "noimage" entry is skipped without a
				// write.
				if (photoDetails.getPhotoName() == null
						|| photoDetails.getPhotoName().equals("noimage")) { // nothing to restore
					continue;
				}

				ZipInputStream iStream=null;
				try{
					// Opens the entry with this name inside the downloaded photos zip.
					iStream = decompress.getInputStream(photoDetails
							.getPhotoName());
					
				}catch(Exception e){
					AppLogger.log(mContext, TAG+":: updatePhotos Exception ::" + e);
				}
				if (iStream == null) {
					updateResult = true;
					continue;
				}
				
				try {
					Bitmap b = BitmapFactory.decodeStream(iStream);

					ByteArrayOutputStream stream = new ByteArrayOutputStream();

					// PNG is lossless, so the quality argument has no effect.
					b.compress(Bitmap.CompressFormat.PNG, 100, stream);
					// DATA15 is the Photo.PHOTO blob column.
					imagevalues.put(StructuredName.DATA15, stream.toByteArray());

					if (isContactExist && !isDataExist)
						imagevalues.put(ContactsContract.Data.RAW_CONTACT_ID,
								mContactId);
					else if (!isDataExist)
						imagevalues.put(ContactsContract.Data.RAW_CONTACT_ID,
								contactDetails.getID());

					imagevalues
							.put(ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

					// The update selects by getPhotoDataID, while the existence lookup used the id
					// taken from the file name.
					if (isDataExist) {
						String id = photoDetails.getPhotoDataID().trim();
						String selection = Data._ID + "=? and "
								+ ContactsContract.Data.MIMETYPE + "=?";
						String[] selectionArgs = new String[] {
								id,
								ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE };
						updatePhotos
								.add(ContentProviderOperation
										.newUpdate(addContactPhoto)
										.withValues(imagevalues)
										.withSelection(selection, selectionArgs)
										.build());
					} else {
						if (!accountInfoAdded){
							updatePhotos.add((ContentProviderOperation.newInsert(
									ContactsContract.RawContacts.CONTENT_URI))
									.withValue(
											ContactsContract.RawContacts.ACCOUNT_TYPE,
											null)
									.withValue(
											ContactsContract.RawContacts.ACCOUNT_NAME,
											null).build());
							accountInfoAdded = true;
						}
						updatePhotos.add((ContentProviderOperation
								.newInsert(addContactPhoto))
								.withValues(imagevalues).build());
					}

					// Each photo is applied on its own. A failed batch is dropped and the loop
					// moves on.
					if (updatePhotos.size() > 0) {
						try {
							mContext.getContentResolver().applyBatch(
									ContactsContract.AUTHORITY, updatePhotos);
						} catch (Exception e) {
							// a failed batch does not fail the photo restore
						}
						updatePhotos.clear();
					}

				} catch (Exception e) {
					AppLogger.log(mContext, "restoreContacts" + "  "
							+ "Exception1" + " " + TAG_NAME + " ::"
							+ Utility.getStackTrace(e));
					updateResult = false;
					continue;
				}

				updateResult = true;
			}
		} catch (Exception getExisting) {
			AppLogger.log(mContext, "restoreContacts" + "  " + "Exception2"
					+ " " + TAG_NAME + " ::" + Utility.getStackTrace(getExisting));
			updateResult = false;
		}

		return updateResult;
	}

    /**
     * Inserts one calendar event and its reminders unless an event with the same id already exists
     * and is not deleted. It relies on getCalendarUriBase to find a provider authority and on
     * getCalendarId for the target calendar.
     */
    private void restoreEvent(CalendarInfo info) throws ParseException {
        ContentValues values = new ContentValues();
        info.getAccountName().equalsIgnoreCase("Phone Calendar");
        try {
            String[] projection = {"_id"};
            // The id is escaped as a SQL string literal because it is concatenated into the
            // selection.
            String selection = "_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(info.getEventID()))
                    + " AND deleted=0";
            Cursor cursor = null;
            try {
                cursor = getCalendarManagedCursor(projection, selection, "events");
                if (cursor != null && cursor.getCount() > 0) {
                    // the event is already on the device
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            AppLogger.log(mContext, "restoreCalenderEvents ::restoreEvent ::" + Utility.getStackTrace(e));
        }
        // Every restored event goes into the calendar getCalendarId picks, not into the calendar
        // it came from.
        values.put("calendar_id", Integer.valueOf(getCalendarId(mContext)));
        values.put("title", info.gettitle());
        values.put("description", info.getDescription());
        values.put("eventLocation", info.getEventLocation());
        values.put("eventTimezone", info.geteventTimezone());
        // With no start time, the event starts one day after now: 86400000 ms is 24 hours.
        if (info.getStartTime() == null) {
            // no start time: schedule one day from now
            values.put("dtstart", System.currentTimeMillis() + 86400000L);
        } else {
            values.put("dtstart", info.getStartTime());
        }
        values.put("dtend", info.getEndTime());
        // A stored RRULE is used as it is; otherwise a rule is built from the frequency fields.
        if (info.getRrule() != null) {
            values.put("rrule", info.getRrule());
        } else if (info.getFreq() != null) {
            String rule;
            switch (info.getFreq()) {
                case 0:
                    rule = "DAILY";
                    break;
                case 1:
                    rule = "WEEKLY";
                    break;
                case 2:
                    rule = "MONTHLY";
                    break;
                case 3:
                    rule = "YEARLY";
                    break;
                default:
                    rule = "";
                    break;
            }
            // Example: freq 1, interval 2 and by-day "MO,WE" yield
            // "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;".
            rule = rule + ";";
            if (info.getInterval() != null) {
                rule = rule + "INTERVAL=" + info.getInterval() + ";";
            }
            if (info.getByDay() != null) {
                rule = rule + "BYDAY=" + info.getByDay() + ";";
            }
            if (info.getByDate() != null) {
                rule = rule + "BYMONTHDAY=" + info.getByDate() + ";";
            }
            values.put("rrule", "FREQ=" + rule);
        }
        values.put("allDay", info.getAllDay());
        // hasAlarm is set to 1 for every event, whether or not reminders follow.
        values.put("hasAlarm", 1);
        Uri eventsUri = Uri.parse(getCalendarUriBase() + "events");
        // The new event's id is the last path segment of the returned URI, and it links the
        // reminders inserted below.
        Uri insertedEventUri = mContext.getContentResolver().insert(eventsUri, values);
        if (info.getReminderMin() != null && info.getReminderMin().size() > 0) {
            ArrayList<String> reminderMin = info.getReminderMin();
            info.getReminderMethod();
            int size = reminderMin.size();
            for (int i = 0; i < size; i++) {
                ContentValues reminderValues = new ContentValues();
                reminderValues.put("event_id", Long.valueOf(Long.parseLong(insertedEventUri.getLastPathSegment())));
                // Method 0 is passed for every reminder.
                reminderValues.put("method", Integer.valueOf(0));
                // stored in seconds, the provider wants minutes
                reminderValues.put("minutes", Integer.valueOf(reminderMin.get(i)) / 60);
                Uri remindersUri = Uri.parse(getCalendarUriBase() + "reminders");
                mContext.getContentResolver().insert(remindersUri, reminderValues);
            }
        }
    }

    /**
     * Returns the id of the first calendar flagged as primary, or otherwise the id of the last
     * calendar listed. Returns 1 when the query returns no rows or throws.
     */
    private int getCalendarId(Context context) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = CalendarContract.Calendars.CONTENT_URI;
            String[] projection = {"_id", "account_name", "calendar_displayName", "ownerAccount", "isPrimary"};
            ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR);
            cursor = contentResolver.query(uri, projection, null, null, null);
            if (!cursor.moveToFirst()) {
                return 1;
            }
            long calendarId;
            do {
                String displayName = cursor.getString(2);
                calendarId = cursor.getLong(0);
                String isPrimary = cursor.getString(4);
                if (isPrimary != null && isPrimary.equals("1")) {
                    break;
                }
                Log.e("Calendar Id : ", calendarId + " : " + displayName + " : " + isPrimary);
            } while (cursor.moveToNext());
            // the primary calendar, or the last one listed when none is primary
            return (int) calendarId;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private String getCalendarUriBase() {
        Uri uri = Uri.parse("content://calendar/calendars");
        Cursor cursor = null;
        String uriBase = null;
        try {
            try {
                cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            } catch (Exception e) {
            }
            if (cursor != null) {
                uriBase = "content://calendar/";
            } else {
                // newer devices use the com.android.calendar authority
                Uri newUri = Uri.parse("content://com.android.calendar/calendars");
                try {
                    cursor = mContext.getContentResolver().query(newUri, null, null, null, null);
                } catch (Exception e) {
                }
                if (cursor != null) {
                    uriBase = "content://com.android.calendar/";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uriBase;
    }

    /**
     * Inserts each parsed call log, looked up by the keys 0 to size-1, into the call log provider
     * with its original _id. A name of "Unknown" is stored as null. Returns "FAIL" as soon as a
     * cancel is seen, otherwise "SUCCESS", including for an empty table.
     */
    private String restoreLogs(Hashtable<Integer, CallLogInfo> hashtable) {
        ContentValues values = new ContentValues();
        int size = hashtable.size();
        if (hashtable != null && size > 0) {
            for (int i = 0; i < size; i++) {
                // Cancel is checked before each row; rows already inserted stay.
                if (isCancelled) {
                    return "FAIL";
                }
                // The keys are Integers, so the int index is boxed to look each entry up.
                CallLogInfo info = hashtable.get(i);
                // One ContentValues is reused and cleared for every row.
                values.clear();
                values.put("_id", info.getEventID());
                values.put("type", info.getCallLogType());
                values.put("name", info.getName().equals("Unknown") ? null : info.getName());
                values.put("number", info.getNumber());
                // Wrapping the value in a Date and calling getTime returns the same millisecond
                // value.
                values.put("date", new Date(info.getDate()).getTime());
                values.put("duration", info.getDuration());
                mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
            }
            // The downloaded folder is deleted only when it lies under a "Call Logs" path, so a
            // file downloaded elsewhere is kept.
            if (strDownloadPath.indexOf("Call Logs") != -1) {
                deleteRecursive(new File(strDownloadPath));
            }
        }
        return "SUCCESS";
    }

    /**
     * Inserts backed-up messages into the SMS provider, skipping those that appear to exist
     * already. It first indexes every message on the device by date string with its addresses,
     * then walks each conversation. Returns true once at least one non-null conversation has been
     * processed. Returns false on cancel, on any Throwable, or when no conversation is processed.
     */
    private boolean restore(List<List<SMSInfo>> list) {
        Uri uri = Uri.parse("content://sms");
        // The device index is built once before any insert, so messages inserted in this run are
        // not in it; isMessageExist queries the provider at the time of each check.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        // addresses of the messages already on the device, by date
        HashMap<String, ArrayList<String>> addressesByDate = new HashMap<>();
        while (cursor != null && cursor.moveToNext()) {
            if (isCancelled) {
                cursor.close();
                return false;
            }
            String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
            String address = cursor.getString(cursor.getColumnIndex("address"));
            // Messages without an address are indexed under "Unknown".
            if (address == null || address.equals("")) {
                address = "Unknown";
            }
            if (addressesByDate.containsKey(date)) {
                ArrayList<String> addresses = addressesByDate.get(date);
                addresses.add(address);
                addressesByDate.put(date, addresses);
            } else {
                ArrayList<String> addresses = new ArrayList<>();
                addresses.add(address);
                addressesByDate.put(date, addresses);
            }
        }
        boolean restored = false;
        try {
            // Null conversations are skipped and do not count toward the result.
            for (List<SMSInfo> messages : list) {
                if (messages == null) {
                    continue;
                }
                // Each conversation is walked from its last entry to its first.
                for (int i = messages.size() - 1; i >= 0; i--) {
                    if (isCancelled) {
                        return false;
                    }
                    SMSInfo info = messages.get(i);
                    ContentValues values = new ContentValues();
                    values.put("address", info.getAddress());
                    values.put("person", info.getContactName());
                    values.put("date", new Date(Long.parseLong(info.getDate())).getTime());
                    values.put("read", info.getRead());
                    values.put("status", info.getStatus());
                    values.put("type", info.getType());
                    values.put("body", info.getBody());
                    // A message whose date is already on the device is inserted only if no device
                    // message at that date has the same address and no message has the same date
                    // and body. A message with a new date is inserted directly.
                    if (addressesByDate.containsKey(info.getDate())) {
                        String address = info.getAddress();
                        if (!addressesByDate.get(info.getDate()).contains(address)
                                && !isMessageExist(info.getDate(), info.getBody())) {
                            getContentResolver().insert(uri, values);
                        }
                    } else {
                        getContentResolver().insert(uri, values);
                    }
                }
                restored = true;
            }
        } catch (Throwable e) {
            AppLogger.log(mContext, "restoreSMS ::restore Throwable catch block::" + e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return restored;
    }

    /**
     * True when the SMS provider has a message whose date and body both equal the given strings.
     */
    public boolean isMessageExist(String s, String s1) {
        Uri uri = Uri.parse("content://sms");
        String selection = "date = ? AND body = ?";
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, selection, new String[]{s, s1}, null);
            if (cursor != null && cursor.getCount() > 0) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Cancels only when the path is the one downloading: the flag stops the copy loop and the
     * partial file is deleted. The path is dropped from the map either way. Setting
     * isRemoveTask_called freezes the notification total for the rest of the run.
     */
    public void removeTaskWithPath(String s) {
        if (runningTaskPath.equals(s)) {
            runningTaskPath = "";
            isCancelled = true;
            deleteTemporaryFile();
        }
        removeFromQueue(s);
        isSomeAsyncTaskRunning = false;
        isRemoveTask_called = true;
    }

    /**
     * Returns NOT_IN_QUEUE for an unknown path, otherwise the entity's stored status.
     */
    public String getDownloadStatusForPath(String s) {
        DownloadEntity entity = downloadTaskMap.get(s);
        if (entity == null) {
            return NOT_IN_QUEUE;
        }
        return entity.getStatus();
    }

    /**
     * Returns "0" for an unknown path, otherwise the last stored percentage as text.
     */
    public String getProgressForPath(String s) {
        DownloadEntity entity = downloadTaskMap.get(s);
        if (entity == null) {
            return "0";
        }
        return String.valueOf(entity.getProgress());
    }

    /**
     * Works like removeTaskWithPath for whatever is running now, without comparing paths; when
     * nothing is running, the path is empty.
     */
    public void removeCurrentRunningTask() {
        removeFromQueue(runningTaskPath);
        runningTaskPath = "";
        isCancelled = true;
        deleteTemporaryFile();
        isSomeAsyncTaskRunning = false;
        isRemoveTask_called = true;
    }

    /**
     * The map entry makes status queries return NEW at once. startService queues another
     * onHandleIntent, which runs after any current run finishes because IntentService handles
     * intents one at a time.
     */
    public void addTaskWithPath(String s) {
        if (!downloadTaskMap.containsKey(s)) {
            DownloadEntity entity = new DownloadEntity(0, NEW);
            downloadTaskMap.put(s, entity);
        }
        startService(new Intent(mContext, DownloadService.class));
    }

	/**
	 * Downloads one item and acts on the outcome. The route is chosen from the file name, the
	 * destination and the share flag. strResult then selects one of three paths: onSuccess with a
	 * media scan and Toasts, the no-SIM path, or onFailure with handling for each account error.
	 * prefFileName is passed on as the request's version field and is empty when called from
	 * initiate.
	 */
	private void startDownloadProcess(String fullPath, String prefFileName) {
		
		AppLogger.log(mContext, "startDownloadProcess");

		this.fullPath = fullPath;
		// Clearing the cached endpoint lets this item's first connection choose its own server.
		url = null;
		
		strDownloadPath = mapDownloadData.get("downloaddestfilepath");
		if (strDownloadPath == null)
			strDownloadPath = "/";
		// Same split as in initiate: "/Docs/Work/a.txt" gives the parent "/Docs/Work".
		fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1);
		parentPath = fullPath.substring(0, (fullPath.lastIndexOf(fileName) - 1));
		if (parentPath.equals(""))
			parentPath = "/";
		progress = 0;
		// device_id_byserver may be empty; the share branch and the openers send a device id only
		// when it is not.
		String deviceID = mapDownloadData.get("device_id_byserver");

		String syncKey = "0";

		// A backup file is restored into the device only when both its name and its destination
		// match, for example "contacts.xml" into a path containing "Contacts". The same name
		// anywhere else is downloaded as a plain file.
		if ((fileName.equals("contacts.xml") && (strDownloadPath
				.indexOf("Contacts") != -1))
				|| (fileName.equals("events.xml") && (strDownloadPath
						.indexOf("Calendar") != -1))
				|| (fileName.equals("calllogs.xml") && (strDownloadPath
						.indexOf("Call Logs") != -1))
				|| (fileName.equals("sms.xml") && (strDownloadPath
						.indexOf("SMS") != -1))) {
			// The default SMS app check is made again here. If another app holds the role, a Toast
			// is posted and the method returns with strResult set to "FAIL".
			if (fileName.equals("sms.xml")
					&& Build.VERSION.SDK_INT >= 19) {
				// To check if app is set as default messaging app.
				String defaultApplication = Telephony.Sms
						.getDefaultSmsPackage(mContext);
				String packageName = mContext.getPackageName();
				if (defaultApplication != null
						&& !defaultApplication.equals(packageName)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (Utility.whetherDeviceSupportsSim(getApplicationContext()))
								Toast.makeText(
										mContext,
										R.string.MESG_MAKE_IDRIVE_DEFAULT_TO_RESTORESMS_GOTO,
										Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(
										mContext,
										R.string.NO_SIM_CARD_SMS,
										Toast.LENGTH_SHORT).show();
						}
					});
					strResult = "FAIL";
					return;
				}
			}
			strResult = getDeviceFileFromServer(fileName, parentPath, fullPath,
					prefFileName, strDownloadPath, deviceID);
		} else {
			// Flag "2" is passed on as isSharedByMe; flag "1" takes the cookie-authenticated share
			// route. Any other value means the user's own file.
			String downloadFromShare = mapDownloadData.get("downloadisfromshare");
			if (downloadFromShare
					.equalsIgnoreCase("1")) {
				String sharePath = fullPath;
				// A path that contains the device id is converted by
				// Utility.getFilePathforDedupUsers before the request.
				if (!deviceID.isEmpty()) {
					if (fullPath.contains(deviceID)) {
						sharePath = Utility.getFilePathforDedupUsers(fullPath);
					}
				}
				strResult = getFileFromServerFromShare(fileName, parentPath,
						sharePath, prefFileName, strDownloadPath, false, deviceID);				
			} else if (downloadFromShare
					.equalsIgnoreCase("2")) {
				strResult = getFileFromServerFromShare(fileName, parentPath,
						fullPath, prefFileName, strDownloadPath, true, deviceID);
			} else {
				strResult = getFileFromServer(fileName, parentPath, fullPath,
						prefFileName, strDownloadPath, deviceID);
				// Only own-file downloads take the item's sync flag. Other routes keep "0", so a
				// server-address lookup after them uses the main account.
				syncKey = downloadSyncncMap.get(fullPath);
			}
		} 
		try {
			// Clearing the map here means initiate must load a fresh row before
			// startDownloadProcess runs again.
			mapDownloadData.clear();
			mapDownloadData = null;
		} catch (Exception e) {
			
			e.printStackTrace();
		}	
		
		if (strResult.equalsIgnoreCase("SUCCESS")) {
			onSuccess(strResult, fullPath);
			// The scan path is built from the destination and the file name. For restored backups
			// the file may already have been deleted.
			doMediaScan(fileName, strDownloadPath + "/" + fileName);
			if (fileName.equals("contacts.xml")
					&& (strDownloadPath.indexOf("Contacts") != -1)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext,getResources().getString(R.string.SUCCESS_RESTORE_CONTACTS));
					}
				});
			}
			if (fileName.equals("events.xml")
					&& (strDownloadPath.indexOf("Calendar") != -1)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext,getResources().getString(R.string.SUCCESS_RESTORE_CALENDAR_EVENTS));
					}
				});
			}
			if (fileName.equals("calllogs.xml")
					&& (strDownloadPath.indexOf("Call Logs") != -1)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext,getResources().getString(R.string.SUCCESS_RESTORE_CALLLOGS));
					}
				});
			}
			if (fileName.equals("sms.xml")
					&& (strDownloadPath.indexOf("SMS") != -1)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext,getResources().getString(R.string.SUCCESS_RESTORE_SMS));
						/**
						 * restore the default messaging app.
						 */
						if (Build.VERSION.SDK_INT >= 19) {

							// After an SMS restore, if this app is still the default SMS app, the
							// user is asked to switch back to the app saved earlier. The value in
							// the main preferences file wins; the one in the never-deleted file is
							// only the fallback.
							SharedPreferences preferences = getSharedPreferences(
									"IDrivePrefFileNeverdelete",
									MODE_PRIVATE);
							String beforeDefaultApp = preferences.getString(
									"defaultmessagingapp", "");

							String defaultApplication = Telephony.Sms
									.getDefaultSmsPackage(getApplicationContext());
							String packageName = getApplicationContext()
									.getPackageName();
							if (defaultApplication != null
									&& packageName != null
									&& defaultApplication.equals(packageName)) {

								String defaultApp = getApplicationContext()
										.getSharedPreferences(
												"IDrivePrefFile",
												Context.MODE_PRIVATE)
										.getString("defaultmessagingapp",
												beforeDefaultApp);

								Intent mIntent = new Intent(
										Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
								mIntent.putExtra(
										Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
										defaultApp);
								// NEW_TASK is needed because the activity is started from a
								// service context.
								mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(mIntent);
							}
						}
					}
				});
			}
		} else if (strResult.equals("No SIM card")) {
			// Toast to be invoked when no sim card available.
			if (fileName.equals("calllogs.xml"))
				handler.post(new Runnable() {
					@Override
					public void run() {
						AppLogger.log(mContext, "startDownloadProcess calllogs ::" + getResources().getString(R.string.NO_SIM_CARD_CALL_LOG));
						Utility.showToast(mContext,getResources().getString(R.string.NO_SIM_CARD_CALL_LOG));
					}
				});
			if (fileName.equals("sms.xml"))
				handler.post(new Runnable() {
					@Override
					public void run() {
						AppLogger.log(mContext, "startDownloadProcess sms ::" + getResources().getString(R.string.NO_SIM_CARD_SMS));
						
						Utility.showToast(mContext,getResources().getString(R.string.NO_SIM_CARD_SMS));
					}
				});

			// Reached when the result equals the literal "No SIM card"; getDeviceFileFromServer
			// returns the NO_SIM_CARD resource on devices without SIM support. The item is then
			// finished like a success, after a broadcast with value 200.
			sendBroadCast(fullPath, 200);
			onSuccess(strResult, fullPath);
		} else {
			// onFailure runs first, so the item is marked failed, or left queued on network loss,
			// before any account handling.
			onFailure(strResult, fullPath);
			// Credential, configuration, cancelled-account and blocked-account errors call
			// Utility.deleteAlldata. Maintenance and connection errors only show a Toast.
			if (strResult.equalsIgnoreCase("invalid username or password")
					|| strResult.equalsIgnoreCase("INVALID PASSWORD")) {				
				Utility.deleteAlldata(mContext);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext,getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
					}
				});
			} else if (strResult
					.equalsIgnoreCase("AUTHENTICATION FAILED")) {				
				Utility.deleteAlldata(mContext);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext,getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
					}
				});

			} else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {
				// A wrong server address starts a background lookup with this item's sync flag;
				// the item itself has already failed.
				getServerThreadCall(syncKey);
			} else if (strResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				Utility.deleteAlldata(mContext);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext,getResources().getString(R.string.accountnotyetconfigured));
					}
				});
			} else if(strResult.equalsIgnoreCase("you are trying to access a canceled account.")){
				Utility.deleteAlldata(getApplicationContext());
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext,getResources().getString(R.string.try_to_access_cancelled_account));
					}
				});
			}else if (strResult.indexOf("ACCOUNT IS BLOCKED") != -1) {
				Utility.deleteAlldata(getApplicationContext());
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext, getResources().getString(R.string.account_blocked));
					}
				});
			} else if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showLongToast(mContext,getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));						
					}
				});
			}else if (strResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext, getResources().getString(R.string.server_error_connection_msg));						
					}
				});
			}else if(strResult.indexOf("Your account is temporarily unavailable") != -1) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mContext,getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));						
					}
				});
			}else if(strResult.equalsIgnoreCase("INVALID DEVICE ID")){
				handler.post(new Runnable() {					
					@Override
					public void run() {
						Utility.showToast(getApplicationContext(), getResources().getString(R.string.device_folder_deleted));
					}
				});
			}
		}
		
	}

	/**
	 * Marks the item FINISHED and frees initiate to take the next row.
	 */
	private void onSuccess(String requestFileName, String fullPath) {

		isSomeAsyncTaskRunning = false;
		runningTaskPath = "";

		updateStatus(fullPath, FINISHED);
	}

	/**
	 * Drops the partial file and re-checks the network. If the network is gone, the item keeps its
	 * table status and its entity, so a later run retries it. Otherwise it is marked FAILED,
	 * removed from the map, and a -1 progress broadcast is sent; sendBroadCast would send -1
	 * anyway because the entity is gone.
	 */
	private void onFailure(String requestFileName, String fullPath) {

		isSomeAsyncTaskRunning = false;
		runningTaskPath = "";

		deleteTemporaryFile();
		networkCheck();

		if (pauseReason != null
				&& pauseReason.equalsIgnoreCase(PAUSE_REASON_NETWORK))
			return;

		updateStatus(fullPath, FAILED);
		removeFromQueue(fullPath);
		sendBroadCast(fullPath, -1);

	}

	/**
	 * Sends a device backup file to its restore routine. Call logs and SMS need SIM support;
	 * without it the NO_SIM_CARD text is returned without downloading. On success fullPath is
	 * added to restoreList. A name that matches none of the four returns "".
	 */
	private String getDeviceFileFromServer(String fileName, String parentPath,
			String fullPath, String prefFileName, String downloadPath,
			String deviceID) {
		AppLogger.log(mContext, "getDeviceFileFromServer fileName :: " + fileName);
		String finalResult = "";
		if (fileName.equals("contacts.xml")) {
			finalResult = restoreContacts(fileName, parentPath, fullPath,
					prefFileName, downloadPath, deviceID);
			AppLogger.log(mContext, "getDeviceFileFromServer:: restoreContacts  final result :: " + finalResult);

		} else if (fileName.equals("events.xml")) {
			finalResult = restoreCalenderEvents(fileName, parentPath, fullPath,
					prefFileName, downloadPath, deviceID);
			AppLogger.log(mContext, "getDeviceFileFromServer:: restoreCalenderEvents final result :: " + finalResult);

		} else if (fileName.equals("calllogs.xml")) {
			if (Utility.whetherDeviceSupportsSim(mContext)) {
				finalResult = restoreCallLogs(fileName, parentPath, fullPath,
						prefFileName, downloadPath, deviceID);
				AppLogger.log(mContext, "getDeviceFileFromServer:: restoreCallLogs final result :: " + finalResult);

			} else {
				finalResult = getResources().getString(R.string.NO_SIM_CARD);
				AppLogger.log(mContext, "getDeviceFileFromServer:: restoreCallLogs final result :: " + finalResult);
			}
		} else if (fileName.equals("sms.xml")) {
			if (Utility.whetherDeviceSupportsSim(mContext)) {
				finalResult = restoreSMS(fileName, parentPath, fullPath,
						prefFileName, downloadPath, deviceID);
				AppLogger.log(mContext, "getDeviceFileFromServer:: restoreSMS final result :: " + finalResult);
			} else {
				finalResult = getResources().getString(R.string.NO_SIM_CARD);
				AppLogger.log(mContext, "getDeviceFileFromServer:: restoreSMS final result :: " + finalResult);
			}
		}
		if (finalResult.equalsIgnoreCase("SUCCESS")) {
			restoreList.add(fullPath);
		}
		return finalResult;
	}

	/**
	 * Deletes children first, since a directory must be empty before it can be deleted. Any
	 * exception, such as listFiles returning null, stops the walk without a report beyond the
	 * stack trace.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		try {
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					deleteRecursive(child);

			fileOrDirectory.delete();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
			
	}

	/**
	 * Downloads contacts.xml, parses it, fetches all contact photos in one zip and writes every
	 * contact through the update helpers in batches. Each contact is either matched to a raw
	 * contact already on this device or inserted as a new raw contact. Returns "FAIL" on cancel
	 * and the download error when the download fails. Once the download succeeds it returns
	 * "SUCCESS", even if parsing or writing throws later.
	 */
	private String restoreContacts(String fileName, String parentPath,
			String fullPath, String prefFileName, String downloadPath,
			String deviceID) {
		String finalResult = "";

		if (settings == null) {
			settings = getSharedPreferences("IDrivePrefFile", 0);
		}

		// "dedup" is "yes" or "no". It decides how this device is recognised below and how the
		// photo request names its files.
		String dedup = settings.getString("dedup", "no");
		finalResult = downloadXML(fileName, parentPath, fullPath,
				prefFileName, downloadPath, deviceID);
		// A cancel during the XML download stops the restore before anything is parsed or written.
		if (isCancelled) {
			AppLogger.log(mContext, "restoreContacts  isCancelled ::"
					+ isCancelled + " FAIL");
			return "FAIL";
		}
		if (finalResult.equalsIgnoreCase("SUCCESS")) {

			try {
				AppLogger.log(mContext, "restoreContacts XML downloaded ::" + finalResult);

				ArrayList<ContactDetails> contactListFromServer = new ArrayList<ContactDetails>();
				ContactXMLParser cXmlParser = new ContactXMLParser(
						getApplicationContext(), true);
				File xmlFileToBeRestored = new File(downloadPath + "/"
						+ fileName);
				if (xmlFileToBeRestored.exists())
					cXmlParser.parseDocument(xmlFileToBeRestored);

				contactListFromServer = cXmlParser.getContacts();
				if (isCancelled) {
					AppLogger
							.log(mContext,
									"restoreContacts  isCancelled success block ::"
											+ isCancelled + " FAIL");
					return "FAIL";
				}
				updateContacts = new ArrayList<ContentProviderOperation>();
				int count = 0;
				if (contactListFromServer != null
						&& contactListFromServer.size() > 0) {
					if (isCancelled) {
						return "FAIL";
					}

					// Only the first photo of each contact is requested, and "noimage"
					// placeholders are left out.
					Vector<String> photos = new Vector<String>();
					int contactListSize = contactListFromServer.size();
					AppLogger.log(mContext ,"restoreContacts  contactListSize ::" + contactListSize);
					for (int i = 0; i < contactListSize; i++) {
						if (isCancelled) {
							return "FAIL";
						}
						ContactDetails contactInfo = contactListFromServer
								.get(i);
						if (contactInfo != null) {
							ArrayList<PhotoDetails> photoInfosFromServer = contactInfo
									.getPhoto();
							if (photoInfosFromServer != null) {
								PhotoDetails photoIfFromServerFirstIndex = photoInfosFromServer
										.get(0);
								if (photoIfFromServerFirstIndex != null) {
									String photoPaths = photoIfFromServerFirstIndex
											.getPhotoName();
									if (photoPaths != null
											&& !photoPaths
													.equalsIgnoreCase("noimage")) {
										photos.add(photoPaths);
									}

								}
							}
						}
					}
					// One request fetches every photo as temp.zip in the destination folder. The
					// returned path, or an empty or error string, is handed to Decompress.
					String photosFileName = getPhotosFromServer(photos,
							downloadPath, dedup, deviceID, parentPath);
					decompress = new Decompress(photosFileName);
					for (int i = 0; i < contactListFromServer.size(); i++) {
						if (isCancelled) {
							return "FAIL";
						}
						ContactDetails contactDetails = contactListFromServer
								.get(i);
						boolean proceedToUpdate = false;
						// true when the contact already has a raw contact on this device
						boolean rawContactFound = false;
						String rawid = "";
						boolean isInsertRaw = true;
						// Matching is only tried when the backup came from this device. With dedup
						// on, the stored server device id must equal the item's device id. With
						// dedup off, the destination path must contain the string from
						// Utility.getdeviceModel_deviceId.
						if (dedup.equalsIgnoreCase("yes")) {
							if (settings.getString("device_id_byserver",
									"").equalsIgnoreCase(deviceID))
								isInsertRaw = false;
							else
								isInsertRaw = true;
						} else {
							if (downloadPath.contains(Utility
									.getdeviceModel_deviceId(mContext)))
								isInsertRaw = false;
						}

						if (!isInsertRaw) {

							Cursor cursorraw = null;
							try {
								// Looks up the device raw contact for the backup's contact id and
								// uses the first row's raw_contact_id.
								cursorraw = mContext.getContentResolver()
										.query(ContactsContract.Data.CONTENT_URI,
												new String[] { "raw_contact_id" },
												"contact_id == ?",
												new String[] { String.valueOf(contactDetails.getContactID()) },
												null);
								if (cursorraw == null
										|| cursorraw.getCount() <= 0) {
									// The contact id no longer exists here, so a new raw contact
									// is inserted and its data is added as new rows.
									proceedToUpdate = insertRawcontact(contactDetails);
								} else {
									rawContactFound = true;
									cursorraw.moveToFirst();
									rawid = cursorraw
											.getString(cursorraw
													.getColumnIndex("raw_contact_id"));
									proceedToUpdate = true;
								}
							} catch (Exception e) {
								

								e.printStackTrace();
								// A failed lookup still proceeds, with rawContactFound false, so
								// the data rows are inserted under the contact's own ID.
								proceedToUpdate = true;
							} finally {
								if (cursorraw != null)
									cursorraw.close();
								cursorraw = null;
							}
						} else {
							proceedToUpdate = insertRawcontact(contactDetails);
						}
						// The helpers only queue operations into updateContacts, except the photo
						// helper, which applies its own batch.
						if (proceedToUpdate) {
							updateName(contactDetails, rawContactFound, rawid);
							updateEmail(contactDetails, rawContactFound, rawid);
							updatePhone(contactDetails, rawContactFound, rawid);
							updateIMs(contactDetails, rawContactFound, rawid);
							updateNote(contactDetails, rawContactFound, rawid);
							updateAddress(contactDetails, rawContactFound, rawid);
							updateOrganizations(contactDetails, rawContactFound,
									rawid);
							updateWebsites(contactDetails, rawContactFound, rawid);
							updateNicknames(contactDetails, rawContactFound, rawid);
							updatePhotos(contactDetails, rawContactFound, rawid);
						}
						// The flush check runs after every contact, including ones skipped because
						// their raw contact could not be inserted.
						count = updateContacts.size();
						// Example: with 430 queued operations, the first 400 are applied and 30
						// are carried forward. On the last contact the carried operations are
						// applied too, so 950 operations become one batch of 400 and one of 550.
						if (count >= CONTACT_XML_SIZE
								|| i == contactListFromServer.size() - 1) {
							ArrayList<ContentProviderOperation> newList = new ArrayList<ContentProviderOperation>();
							try {
								int contactsSize = updateContacts.size();
								for (int k = CONTACT_XML_SIZE; k < contactsSize; k++) {
									newList.add(updateContacts.get(k));
								}
								// Trims the list to the first CONTACT_XML_SIZE operations; the
								// rest have already been copied into newList.
								if (count > CONTACT_XML_SIZE) {
									List<ContentProviderOperation> contentUpdator = new ArrayList<ContentProviderOperation>();
									contentUpdator.addAll(updateContacts
											.subList(0, CONTACT_XML_SIZE));
									updateContacts = new ArrayList<ContentProviderOperation>(
											contentUpdator);
								}
								// If a batch fails, its operations are dropped; the finally block
								// still carries the remainder forward.
								mContext.getContentResolver().applyBatch(
										ContactsContract.AUTHORITY,
										(ArrayList<ContentProviderOperation>) updateContacts);

							} catch (Exception e) {
								// a failed batch is skipped; the remaining operations are kept below
							} finally {
								updateContacts = newList;
								try {
									if (i == contactListFromServer.size() - 1
											&& updateContacts.size() > 0)
										mContext.getContentResolver()
												.applyBatch(
														ContactsContract.AUTHORITY,
														(ArrayList<ContentProviderOperation>) updateContacts);

								} catch (Exception e2) {

								}
							}

						}
					}
				}

				// After the restore, only downloads under a "Contacts" path are deleted, together
				// with the photos zip in that folder.
				if (downloadPath.indexOf("Contacts") != -1) {// Remove
															// decompressed
															// files
					xmlFileToBeRestored.delete();
					deleteRecursive(new File(downloadPath));

				}
			} catch (Exception e) {
				AppLogger.log(mContext, "restoreContacts  Exception in restoreContacts() ::" + Utility.getStackTrace(e));
				e.printStackTrace();
			}

			return "SUCCESS";

		}
		AppLogger.log(mContext ,"restoreContacts  restoreContacts() else block ::" + finalResult);
		return finalResult;
	}

	/**
	 * Downloads events.xml and inserts the parsed events. When the backup belongs to this device,
	 * ids already present in the events or reminders tables are removed from the list first, and
	 * restoreEvent still skips any remaining id that exists. The parameters are passed in order to
	 * downloadXML. Returns "SUCCESS" after a good download, "FAIL" on cancel, or the download
	 * error.
	 */
	private String restoreCalenderEvents(String serverfilename,
			String strServer, String strUserName, String encryptionType,
			String folderPath, String deviceId) {

		String result = "";

		if (settings == null) {
			settings = this.getSharedPreferences("IDrivePrefFile", 0);
		}

		result = downloadXML(serverfilename, strServer, strUserName,
				encryptionType, folderPath, deviceId);
		AppLogger.log(mContext, "restoreCalenderEvents ::downloadXML result ::"
				+ result);

		if (result.equalsIgnoreCase("SUCCESS")) {
			try {

				calendarEventList = new Hashtable<String, CalendarInfo>();
				eventid_arraylist = new ArrayList<String>();

				Cursor managedCursor = null;
				// This local parser hides the main-thread handler field inside this method.
				CalendarXMLParser handler = new CalendarXMLParser(null);

				File calenderFile = new File(folderPath + "/"
						+ serverfilename);

				if (calenderFile.exists()) {

					AppLogger.log(mContext,
							"restoreCalenderEvents ::calenderFile exists");

					handler.parseDocument(calenderFile);
				}

				calendarEventList = handler.getCalendar_Events();

				eventid_arraylist = handler.getcal_event_info();

				// Same device test as in restoreContacts: with dedup on, the server device id must
				// match; with it off, the destination path must contain the device string.
				boolean dedup = settings.getString("dedup", "no")
						.equalsIgnoreCase("yes") ? settings.getString(
						"device_id_byserver", "").equalsIgnoreCase(deviceId)
						: folderPath.contains(Utility
								.getdeviceModel_deviceId(mContext)) ? true
								: false;

				if (dedup) {
					try {

						managedCursor = getCalendarManagedCursor(
								new String[] { "_id" }, "deleted!=1", "events");

						if (managedCursor != null) {

							if (managedCursor.moveToFirst()) {

								do {
									// Removal is by string, so an event id equal to a row _id in
									// events, and then in reminders, is not restored.
									eventid_arraylist.remove(managedCursor
											.getString(0));
								} while ((managedCursor.moveToNext()));
							}
							managedCursor.close();
						}

						managedCursor = getCalendarManagedCursor(
								new String[] { "_id" }, "deleted!=1",
								"reminders");

						if (managedCursor != null) {
							if (managedCursor.moveToFirst()) {
								do {
									eventid_arraylist.remove(managedCursor
											.getString(0));
								} while ((managedCursor.moveToNext()));
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (managedCursor != null) {
							managedCursor.close();
						}
					}
				}

				if (eventid_arraylist.size() > 0) {
					int arraysize = eventid_arraylist.size();

					for (int i = 0; i < arraysize; i++) {

						if (isCancelled) {
							AppLogger
									.log(mContext,
											"restoreCalenderEvents ::isCancelled ::FAIL");
							return "FAIL";
						}

						// If restoreEvent throws, the outer catch skips the remaining events, and
						// the method still returns "SUCCESS".
						restoreEvent(calendarEventList
								.get(eventid_arraylist.get(i)));
					}
				}
				if (folderPath.indexOf("Calendar") != -1) {
					try {
						calenderFile.delete();
					} catch (Exception e) {
						AppLogger
								.log(mContext,
										"restoreCalenderEvents ::Exception 1 ::"
												+ Utility
														.getStackTrace(e));
						e.printStackTrace();
					}

					try {
						deleteRecursive(new File(folderPath));

					} catch (Exception e) {
						AppLogger
								.log(mContext,
										"restoreCalenderEvents ::Exception 2 ::"
												+ Utility
														.getStackTrace(e));
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				AppLogger.log(mContext,
						"restoreCalenderEvents ::Exception 3 ::"
								+ Utility.getStackTrace(e));

			}
			return "SUCCESS";
		} else {
			AppLogger.log(mContext,
					"restoreCalenderEvents ::result in else block ::" + result);
			return result;
		}
	}

	/**
	 * Downloads calllogs.xml, parses it and passes the entries to restoreLogs, whose result
	 * becomes the return value. The XML is deleted only under a "Call Logs" path. Any exception
	 * turns the result into "FAIL".
	 */
	private String restoreCallLogs(String serverfilename, String strServer,
			String strUserName, String encryptionType, String folderPath,
			String deviceId) {
		String result = "";

		result = downloadXML(serverfilename, strServer, strUserName,
				encryptionType, folderPath, deviceId);
		AppLogger.log(mContext, "restoreCallLogs ::downloadXML result ::"
				+ result);

		if (result.equalsIgnoreCase("SUCCESS")) {
			try {

				CallLogParser parser = new CallLogParser();
				parser.parseXML(mContext, folderPath + "/"
						+ serverfilename);

				result = restoreLogs(parser.getcallLogs());
				AppLogger.log(mContext, "restoreCallLogs ::restoreLogs result ::"
						+ result);
				File file = new File(folderPath + "/" + serverfilename);
				if (file.exists()) {
					if (folderPath.indexOf("Call Logs") != -1) {
						file.delete();
					}
				}
			} catch (Exception e) {
				result = "FAIL";
				AppLogger.log(mContext, "restoreCallLogs ::Exception ::"
						+ Utility.getStackTrace(e));
			}

		}
		return result;

	}

	/**
	 * Downloads sms.xml, parses it into conversations, orders them newest first and restores them.
	 * The file and its folder are deleted under an "SMS" path before the insert, since the data is
	 * already in memory by then. Returns "SUCCESS" only when restore returns true; if no
	 * conversations were parsed, the result is "FAIL".
	 */
	private String restoreSMS(String serverfilename, String strServer,
			String strUserName, String encryptionType, String folderPath,
			String deviceId) {
		String result = "";
		result = downloadXML(serverfilename, strServer, strUserName,
				encryptionType, folderPath, deviceId);
		AppLogger.log(mContext, "restoreSMS ::downloadXML result ::" + result);
		boolean val = false;

		List<List<SMSInfo>> smsList = new ArrayList<List<SMSInfo>>();

		if (result.equalsIgnoreCase("SUCCESS")) {
			try {
				SmsXmlParser handler = new SmsXmlParser(null);
				File smsFile = new File(folderPath + "/" + serverfilename);
				handler.parseDocument(smsFile);
				smsList = handler.getSmsList();

				smsList = sortByDate(smsList);

				if (smsFile.exists()) {
					if (folderPath.indexOf("SMS") != -1) {
						smsFile.delete();

						deleteRecursive(new File(folderPath));
					}
				}
			} catch (Exception e) {
				AppLogger.log(mContext, "restoreSMS ::Exception ::"
						+ Utility.getStackTrace(e));
			}

			if (smsList.size() > 0) {
				val = restore(smsList);

			}

			AppLogger.log(mContext, "restoreSMS ::val result ::" + val);

			if (val) {
				return "SUCCESS";
			} else {
				return "FAIL";
			}

		}

		else {
			return result;
		}
	}

	/**
	 * Queries the com.android.calendar authority first, and the legacy calendar authority when
	 * that gives no cursor or throws. Events are sorted by dtstart; reminders are left unsorted.
	 * Returns null when both queries fail. The caller must close the cursor.
	 */
	private Cursor getCalendarManagedCursor(String[] from, String where,
			String dir) {
		Uri calendars = null;
		Cursor managedCursor = null;

		calendars = Uri.parse("content://com.android.calendar/" + dir);
		try {
			if (dir.equalsIgnoreCase("reminders")) {
				managedCursor = getContentResolver().query(calendars, from,
						where, null, null);
			} else {
				managedCursor = getContentResolver().query(calendars, from,
						where, null, "dtstart");
			}
		} catch (Exception exp) {
			managedCursor = null;
		}
		// fall back to the legacy calendar provider
		if (managedCursor == null) {
			calendars = Uri.parse("content://calendar/" + dir);

			try {

				if (dir.equalsIgnoreCase("reminders")) {
					managedCursor = getContentResolver().query(calendars, from,
							where, null, null);
				} else {
					managedCursor = getContentResolver().query(calendars, from,
							where, null, "dtstart");
				}
			} catch (Exception exp) {

			}

		}
		return managedCursor;
	}

	/**
	 * Bubble sort of the conversations, newest first, comparing the date of each conversation's
	 * first message. Empty conversations are never swapped, and a pair whose dates fail to parse
	 * is left as it is.
	 */
	public List<List<SMSInfo>> sortByDate(List<List<SMSInfo>> smsList) {

		try {

			// bubble sort, newest conversation first
			for (int i = 0; i < smsList.size(); i++) {
				for (int j = 0; j < ((smsList.size()) - 1); j++) {
					try {

						// Example: first dates [100], [300], [200] become [300], [100], [200] at
						// j=0 and [300], [200], [100] at j=1.
						if ((smsList.get(j).size() > 0)
								&& (smsList.get(j + 1).size() > 0)
								&& (Long.parseLong(smsList.get(j).get(0).date) < Long
										.parseLong(smsList.get(j + 1).get(0).date))) {
							// The swap uses remove and add pairs, which leave the list size
							// unchanged once each swap completes.
							List<SMSInfo> temp = smsList.get(j + 1);
							smsList.remove(j + 1);
							smsList.add((j + 1), smsList.get(j));
							smsList.remove(j);
							smsList.add(j, temp);
						}
					} catch (Exception e) {
					}
				}
			}

		} catch (Exception e) {
			AppLogger.log(mContext, "restoreSMS ::sortByDate Exception ::"
					+ Utility.getStackTrace(e));
		}
		return smsList;
	}

	/**
	 * Downloads the listed contact photos as one zip to foldername/temp.zip and returns that path.
	 * On an ERROR status it parses the error XML, handles account errors itself and returns "".
	 * I/O failures return an error text, and any other exception returns "".
	 */
	private String getPhotosFromServer(Vector<String> fileArray,
			String foldername, String dupFlag, String deviceId, String phone_id) {

		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		String result = "";

		try {

			InputStream is = openHttpConnectionForZipDownload(fileArray,
					foldername, dupFlag, deviceId);

			bis = new BufferedInputStream(is);

			// The opener sets strRestoreStatus, so this check has to come after
			// openHttpConnectionForZipDownload returns.
			if (strRestoreStatus.equalsIgnoreCase("ERROR")) {

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				int read = 0;

				byte[] bufferRead = new byte[1024];

				while ((read = is.read(bufferRead)) >= 0) {

					baos.write(bufferRead, 0, read);
				}

				byte[] tmpByte = baos.toByteArray();

				String errorString = new String(tmpByte, "UTF-8");

				if (errorString.trim().equals("")) {
					return result;
				}

				XMLParser xmlparser = new XMLParser(6, mContext);
				xmlparser.parseDocument(errorString);

				String status = xmlparser.getErrorMessage();

				// Credential, configuration, cancelled-account and blocked-account errors call
				// Utility.deleteAlldata. A wrong server address starts a background lookup for the
				// main account. Temporary unavailability only shows a Toast.
				if (status.equalsIgnoreCase("invalid username or password")
						|| status.equalsIgnoreCase("INVALID PASSWORD")) {

					Utility.deleteAlldata(mContext);

					handler.post(new Runnable() {
						public void run() {

							Toast.makeText(mContext,
									R.string.ERROR_PASSWORD_CHANGE,
									Toast.LENGTH_SHORT).show();

						}

					});
				}

				else if (status.indexOf("INVALID SERVER ADDRESS") != -1) {

					getServerThreadCall("0");
				}

				else if (status.equalsIgnoreCase("AUTHENTICATION FAILED")) {

					Utility.deleteAlldata(getApplicationContext());
					handler.post(new Runnable() {
						public void run() {

							Toast.makeText(mContext,
									R.string.MSG_AUTHEHTICATION_FAILED,
									Toast.LENGTH_SHORT).show();

						}

					});

				}

				else if (status.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {

					Utility.deleteAlldata(mContext);

					handler.post(new Runnable() {
						public void run() {

							Utility.showToast(
									mContext,
									getResources().getString(
											R.string.accountnotyetconfigured));

						}
					});
				}

				else if (status
						.equalsIgnoreCase("you are trying to access a canceled account.")) {

					Utility.deleteAlldata(getApplicationContext());
					handler.post(new Runnable() {
						public void run() {

							Toast.makeText(mContext,
									R.string.try_to_access_cancelled_account,
									Toast.LENGTH_SHORT).show();

						}

					});

				} else if (status
						.indexOf("ACCOUNT IS BLOCKED") != -1) {

					Utility.deleteAlldata(getApplicationContext());
					handler.post(new Runnable() {
						public void run() {

							Toast.makeText(mContext,
									R.string.account_blocked,
									Toast.LENGTH_SHORT).show();

						}

					});

				} else if (status
						.indexOf("Your account is temporarily unavailable") != -1) {

					handler.post(new Runnable() {
						public void run() {

							Toast.makeText(mContext,
									R.string.ERROR_ACCOUNT_MAINTENANCE,
									Toast.LENGTH_SHORT).show();

						}
					});

				}

				return result;

			}

			Environment.getExternalStorageDirectory();
			File fileDirectory = new File(foldername);
			if (!fileDirectory.exists()) {
				fileDirectory.mkdirs();
			}

			// Each call overwrites temp.zip in the destination folder.
			String filename = foldername + "/" + "temp.zip";
			fos = new FileOutputStream(filename);

			byte[] buffer = new byte[8 * 1024]; // or other buffer size
			int readCount = 0; // how many bytes

			while ((readCount = bis.read(buffer)) > 0) {
				fos.write(buffer, 0, readCount);
			}
			fos.close();

			result = filename;

		} catch (ClientProtocolException e1) {

			result = getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e1) {

			// A "Connection refused" message maps to the maintenance text the caller recognises;
			// other I/O errors map to the connection error text.
			if (String.valueOf(e1.getMessage()).contains("Connection refused")) {
				result = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				result = getResources().getString(
						R.string.server_error_connection_msg);
			}

		} catch (Exception e) {

		} finally {
			try {
				if (bis != null)
					bis.close();
			} catch (Exception e) {
			}
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * POSTs the account credentials, the decrypted private key, an empty version and zipfile=yes,
	 * plus one p= field per photo. With dedup on, the device id is added and each path goes
	 * through Utility.getFilePathforDedupUsers. Sets strRestoreStatus from the response header and
	 * returns the body stream. Certificate setup errors become IOExceptions with a fixed message.
	 */
	private InputStream openHttpConnectionForZipDownload(
			Vector<String> fileArray, String foldername, String dupFlag,
			String deviceId) throws IOException {
		HttpsURLConnection conn = null;
		InputStream in = null;

		if (settings == null) {
			this.settings = this.mContext.getSharedPreferences(
					"IDrivePrefFile", 0);
		}
		String strSource = "https://" + settings.getString("servername", "")
				+ "/sc/evs/downloadFile";
		String encPassword = settings.getString("encpassword", "");

		// The stored key is decrypted only when one is present; otherwise an empty pvtkey field is
		// sent.
		if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
			encPassword = Utility.getDecryptedPvtKey(mContext, encPassword);
		}

		String username = settings.getString("username", "");
		String pwd = settings.getString("password", "");
		settings.getString("acctype", "");

		try {

			StringBuilder filePath = new StringBuilder();
			filePath.append("uid=" + URLEncoder.encode(username, "UTF-8"));
			filePath.append("&pwd=" + URLEncoder.encode(pwd, "UTF-8"));
			filePath.append("&pvtkey=" + URLEncoder.encode(encPassword, "UTF-8"));
			filePath.append("&version=" + URLEncoder.encode("", "UTF-8"));
			filePath.append("&zipfile=" + URLEncoder.encode("yes", "UTF-8"));

			if (dupFlag.equalsIgnoreCase("yes")) {

				filePath.append("&device_id="
						+ URLEncoder.encode(deviceId, "UTF-8"));

				// Example: folder "/Contacts" with photos "1.jpg" and "2.jpg" and dedup off
				// appends "&p=%2FContacts%2F1.jpg&p=%2FContacts%2F2.jpg".
				for (String fileName : fileArray) {

					filePath.append("&p="
							+ URLEncoder.encode(
									Utility.getFilePathforDedupUsers(foldername
											+ "/" + fileName), "UTF-8"));
				}
			} else {
				for (String fileName : fileArray) {

					filePath.append("&p="
							+ URLEncoder.encode(foldername + "/" + fileName,
									"UTF-8"));
				}
			}

			URL url = new URL(strSource);
			conn = (HttpsURLConnection) url.openConnection();

			// Certificate, algorithm, key store and key management errors are all turned into
			// IOException, so the caller's single IOException handler covers them.
			try {
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(this.mContext
								.getApplicationContext()));

			} catch (CertificateException e) {
				throw new IOException(this.mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(this.mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(this.mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(this.mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			StringBuilder agent = new StringBuilder();
			agent.append("IDriveOnline");
			agent.append('-');
			agent.append("Android");
			agent.append('(');
			agent.append(Utility.getVersionName(mContext));
			agent.append(')');
			conn.setRequestProperty("User-Agent", agent.toString());
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(filePath.toString());
			wr.flush();

			wr.close();

			// Reading a header makes HttpURLConnection complete the request and read the response
			// headers. "ERROR" means the body is an error document.
			String header = conn.getHeaderField("RESTORE_STATUS");

			if (header == null) {
				strRestoreStatus = "";
			} else {
				strRestoreStatus = header;
			}

			in = conn.getInputStream();

		} catch (IOException ex) {

			// Rethrown as a new IOException, so a null message becomes the connection error text;
			// the callers map the message to the result they return.
			String errorMsg = ex.getMessage();

			if (errorMsg != null) {
				throw new IOException(errorMsg);
			} else {
				throw new IOException(
						getResources()
								.getString(
										R.string.server_error_connection_msg));
			}

		}

		return in;
	}

	

	//below method is used for download of private xmldata
	private String downloadXML(String xmldata_fileName, String sharedby, String srcPath, String version, String PATH_FOR_XML_Data, String device_id) {

	       
		// Downloads a backup XML to PATH_FOR_XML_Data/xmldata_fileName. Share rows, with flag "1"
		// or "2", go to downloadXmlFromShare; own files use the main account on the main server.
		// Returns "SUCCESS", the server's error message on an ERROR status, or a text mapped from
		// the exception.
		String result = null;

		// The share flag is looked up again in the download table by srcPath.
		String type = Utility.shareColumnValue_DownloadDB(mContext,srcPath);
		
		if(type.equalsIgnoreCase("1"))
		{
			result = downloadXmlFromShare(xmldata_fileName, sharedby,srcPath, version, PATH_FOR_XML_Data, false, device_id);
		}
		else if(type.equalsIgnoreCase("2"))
		{
			result = downloadXmlFromShare(xmldata_fileName, sharedby,srcPath, version, PATH_FOR_XML_Data, true, device_id);
		}
		else
		{
		File rootFile = new File(PATH_FOR_XML_Data);
		if (!rootFile.exists()) {
			rootFile.mkdirs();
		} else {
			// The .nomedia marker is only created when the folder already existed; a newly created
			// folder gets none.
			File fNoMedia = new File(PATH_FOR_XML_Data + "/" + ".nomedia");
			if (!fNoMedia.exists()) {
				try {
					fNoMedia.createNewFile();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}

		
		// load the account preferences
		if(settings==null)
		settings = mContext.getSharedPreferences("IDrivePrefFile", 0);
		
		
		String temp_uid = settings.getString("username", "");
		String temp_pwd = settings.getString("password", "");
		String temp_encrypted_pvt_key = settings.getString("encpassword", "");
		String dedup = settings.getString("dedup", "no");
		String temp_pvt_key = "";
		// The private key is stored encrypted and decrypted before use; an empty value is passed
		// on as it is.
		if (temp_encrypted_pvt_key != null
				&& !temp_encrypted_pvt_key.equalsIgnoreCase(""))
			temp_pvt_key = Utility.getDecryptedPvtKey(mContext,
					temp_encrypted_pvt_key);
		else
			temp_pvt_key = temp_encrypted_pvt_key;

		
		String servername = "https://" + settings.getString("servername", "");

		String PATH_TO_DOWNLOAD_XML = servername + "/sc/evs/downloadFile";
		FileOutputStream outstream = null;
		InputStream input = null;
		try {

			input = openHttpConnectionForPrivateXMLDownload(PATH_TO_DOWNLOAD_XML,
					temp_uid, temp_pwd, xmldata_fileName, srcPath,
					version, temp_pvt_key, dedup, device_id);
			BufferedInputStream bufferinstream = new BufferedInputStream(input);
			// strRestoreStatus was set by the opener for this request just above.
			if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int nRead;
				byte[] data = new byte[1024];

				while ((nRead = input.read(data)) >= 0) {
					bos.write(data, 0, nRead);
				}
				byte[] bytes = bos.toByteArray();

				String xmlContent = new String(bytes, "UTF-8");
				// An empty error body gives the no-response text instead of a parsed message.
				if (xmlContent.trim().equals("")) {
					result = getResources().getString(
							R.string.ERROR_NO_RESPONSE);
				} else {
					XMLParser parser = new XMLParser(8, mContext);
					parser.parseDocument(xmlContent);

					String errorMsg = parser.getErrorMessage();

					result = errorMsg;
					
				}
			}

			else {

				// rootFile's string form is the folder path, so the name is the folder, "/", and
				// the file name.
				String name = rootFile + "/" + xmldata_fileName;
				// a failure here leaves outstream null and is reported by the generic handler below
				try {
					outstream = new FileOutputStream(name);
				} catch (Exception e) {
				}

				byte[] data = new byte[1024];
				int x = 0;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((x = bufferinstream.read(data)) > 0) {
					outstream.write(data, 0, x);
				}

			
				input.close();
				bufferinstream.close();
				outstream.close();
				result = "SUCCESS";
			}

		} catch (MalformedURLException e) {
			result = Utility.getNoInternetErrorMessage(mContext);
		} catch (ProtocolException e) {
			

			result = Utility.getNoInternetErrorMessage(mContext);
		} catch (FileNotFoundException e) {
			

			result = getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
		} catch (IOException e) {
			

			String strErr = e.getMessage();
			// Same mapping as the other routes: "Connection refused" becomes the maintenance text
			// the caller checks for.
			if (String.valueOf(strErr).contains("Connection refused")) {
				result = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				result = getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			
			result = Utility.getNoInternetErrorMessage(mContext);
		} finally {
			// Both streams are closed again here; errors from streams that are already closed or
			// null are ignored.
			try {
				input.close();
				outstream.close();
			} catch (Exception e) {
			
			}
		}
		
	}
		return result;
	}

   //below method is used to open the connection for private download
	private InputStream openHttpConnectionForPrivateXMLDownload(String downloadURL,
			String username, String password, String fileName, String srcpath,
			String version, String pvtkey, String dedup, String device_id) throws IOException {
		// POSTs uid, pwd, version and iscontacts=yes with the item path. It adds device_id and the
		// dedup form of the path when a device id is given, and pvtkey when a key is set. Sets
		// strRestoreStatus from the response header and returns the body stream.
		InputStream inputStream = null;

		String content = "";
		DataOutputStream out = null;
		String isContactSupported = "";
		try {

			
			if (pvtkey == null)
				pvtkey = "";

			
			content = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8") + "&version="
					+ URLEncoder.encode(version, "UTF-8");

			isContactSupported = "yes";
			content = content + "&iscontacts="
					+ URLEncoder.encode(isContactSupported, "UTF-8");
			{
				// Example: device id "abc" sends "&device_id=abc&p=" followed by the encoded
				// result of Utility.getFilePathforDedupUsers on srcpath. An empty id sends srcpath
				// as it is.
				if (!device_id.isEmpty()) {
				content = content + "&device_id="
                        + URLEncoder.encode(device_id, "UTF-8");
				String strFilePath = Utility.getFilePathforDedupUsers(srcpath);
				content = content + "&p=" + URLEncoder.encode(strFilePath, "UTF-8");
				}
				else {
					content = content + "&p=" + URLEncoder.encode(srcpath, "UTF-8");
				}
			} 

			if (!pvtkey.equals("")) {
				content = content + "&pvtkey="
                        + URLEncoder.encode(pvtkey, "UTF-8");
			}

			
			// The URL is built once per download item. Later calls for the same item reuse it even
			// if they pass a different downloadURL.
			if (url == null)
				url = new URL(downloadURL);
			
			final HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url
					.openConnection();

			try
			{
				httpsURLConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
			}		
			catch(CertificateException e)
			{
				throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				
			} 
			catch(NoSuchAlgorithmException e)
			{
				throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} 
			catch (KeyStoreException e)
			{
				throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyManagementException e)
			{
				throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			

			// The form is sent as URL-encoded UTF-8, which matches the URLEncoder calls above.
			httpsURLConnection.setRequestMethod("POST");
			httpsURLConnection.setRequestProperty("Content-Type",
			"application/x-www-form-urlencoded;charset=UTF-8");
			httpsURLConnection.setRequestProperty("User-Agent", "IDriveOnline-Android("+Utility.getVersionName(mContext)+")");
			httpsURLConnection.setUseCaches(false);
			httpsURLConnection.setDoInput(true);
			httpsURLConnection.setDoOutput(true);

			

			out = new DataOutputStream(httpsURLConnection.getOutputStream());
			out.writeBytes(content);
			out.flush();
			out.close();

			

			// The body stream is opened before the status header is read; both come from the same
			// response.
			inputStream = httpsURLConnection.getInputStream();

			strRestoreStatus = httpsURLConnection.getHeaderField("RESTORE_STATUS");
			if(strRestoreStatus == null)
			{
				strRestoreStatus = "";
			}
			

			
		} catch (IOException e) {

		
			AppLogger.log(mContext, "openHttpConnectionForPrivateXMLDownload IOException :: " +Utility.getStackTrace(e));
			
			
			String strIOExceptionMessage = e.getMessage();
			if(strIOExceptionMessage != null)
			{
				throw new IOException(strIOExceptionMessage);
			}
			else
			{
				throw new IOException(getResources().getString(
					R.string.server_error_connection_msg));
			}
		}

	
		return inputStream;
	}

	/**
	 * Share variant of downloadXML. With bSharedByMe true it downloads a file the user shared,
	 * using account credentials; with false it sends the saved share cookie to the share server.
	 * Result strings follow downloadXML, except that an IOException returns at once.
	 */
	private String downloadXmlFromShare(String xmldata_fileName, String sharedby, String srcPath, String version, String PATH_FOR_XML_Data, boolean bSharedByMe, String device_id) 
	{
		String result = null;

	       // creating folder to store xml data downloads
	       File rootFile = new File(PATH_FOR_XML_Data);
	       if (!rootFile.exists()) {
	              rootFile.mkdirs();
	       } else {
	              File fNoMedia = new File(PATH_FOR_XML_Data + "/" + ".nomedia");
	              if (!fNoMedia.exists()) {
	                 try {
	                       fNoMedia.createNewFile();
	                 }

	                 catch (IOException e) {
	                       e.printStackTrace();
	                 }
	              }
	       }

	       FileOutputStream outstream = null;
	       InputStream input = null;
	       

	       if(settings==null)
	    	  settings = mContext.getSharedPreferences("IDrivePrefFile", 0);
	       String dedup = settings.getString("dedup", "no");
	       try {
	              if (bSharedByMe) {

	                     String temp_uid = "", temp_pwd = "";
	                     String temp_encrypted_pvt_key = "";

	                     String servername = settings.getString("servername", "");
	                     String shareservername = settings.getString("idrive_sync_server_address","");
	                     String sharefranchiseddevice = settings.getString("shareevsserver", "");                                                                                                                                
	
	                     // The stored encrypted value is decrypted, as on the private download
	                     // path.
	                     temp_encrypted_pvt_key = settings.getString("encpassword","");
	                     // The decrypted key is sent only on the shared-by-me route.
	                     if (!temp_encrypted_pvt_key.equalsIgnoreCase(""))
	                            temp_encrypted_pvt_key = Utility.getDecryptedPvtKey(mContext, temp_encrypted_pvt_key);
	                     
	                     // When the share server is not the sync server, the main account and main
	                     // server are used, with the device id. When they are the same, the sync
	                     // account and sync server are used, without a device id.
	                     if (!sharefranchiseddevice.equalsIgnoreCase(shareservername)) {
	                            temp_uid = settings.getString("username", "");
	                            temp_pwd = settings.getString("password", "");


	                            String strURL1 = "https://" + servername
	                                         + "/sc/evs/downloadFile";
	                            input = openHttpConnectionForPrivateXMLDownloadFromSharedByMe(
	                                         strURL1, temp_uid, temp_pwd, srcPath, version,
	                                         temp_encrypted_pvt_key, device_id, dedup);
	                            
	                     }

	                     else {

	                            temp_uid = settings.getString("idrivesync_username", "");
	                            temp_pwd = settings.getString("idrivesync_password", "");


	                            String strURL1 = "https://" + shareservername
	                                         + "/sc/evs/downloadFile";
	                            input = openHttpConnectionForPrivateXMLDownloadFromSharedByMe(
	                                         strURL1, temp_uid, temp_pwd, srcPath, version,
	                                         temp_encrypted_pvt_key, "", dedup); 
	                            
	                     }

	                    
	              } else {

	                     // Received shares authenticate with the saved cookie instead of a user
	                     // name and password.
	                     String sharecookie = settings.getString("sharecookie", "");
	                     String servername = settings.getString("shareevsserver", "");

	                     servername = "https://" + servername + "/sc/evs/downloadFile";
	                     input = openHttpConnectionForPrivateXMLDownloadFromShare(
	                                  servername, sharecookie, srcPath, version, device_id, dedup);

	                    
	              }

	              BufferedInputStream bufferinstream = new BufferedInputStream(input);
	              if (strRestoreStatus.equalsIgnoreCase("ERROR")) {

	                     ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                     int nRead;
	                     byte[] data = new byte[1024];


	                     while ((nRead = input.read(data)) >= 0) {
	                           bos.write(data, 0, nRead);
	                     }
	                     byte[] bytes = bos.toByteArray();


	                     String xmlContent = new String(bytes, "UTF-8");
	                     if (xmlContent.trim().equals("")) {
	                           result = getResources().getString(R.string.ERROR_NO_RESPONSE);
	                     } else {
	                           XMLParser parser = new XMLParser(8, mContext);
	                           parser.parseDocument(xmlContent);

	                           String errorMsg = parser.getErrorMessage();
	                           // A wrong server address also starts a background lookup for the
	                           // main account before the message is returned.
	                           if(errorMsg.indexOf("INVALID SERVER ADDRESS") != -1)
                           	{
	                               getServerThreadCall("0");
	                           	}

	                           result = errorMsg;
	                                                     }

	              } else {

	                     String name = rootFile + "/" + xmldata_fileName;

	                     // a failure here leaves outstream null and is reported by the generic handler below
	                     try {
	                           outstream = new FileOutputStream(name);
	                     } catch (Exception e) {
	                     }

	                     byte[] data = new byte[1024];
	                     int x = 0;
	                     while ((x = bufferinstream.read(data)) > 0) {
	                           outstream.write(data, 0, x);
	                     }

	                    
	                     input.close();
	                     bufferinstream.close();
	                     outstream.close();

	                     result = "SUCCESS";
	              }

	       }
	       // download failure exception handling is done below
	       catch (ClientProtocolException e) {

	              result = getResources().getString(R.string.ERROR_CLIENTPROTOCOL);

	       } catch (MalformedURLException e) {
	              
	              

	              result = getResources().getString(R.string.ERROR_URLMALFUNCTION);
	       } catch (ProtocolException e) {
	              
	              

	              result = getResources().getString(R.string.ERROR_PROTOCOL);

	       } catch (FileNotFoundException e) {
	              
	              

	              result = getResources().getString(R.string.ERROR_DOWNLOADING_FILE);

	       } catch (IOException e) {
	              
	              

	              String strErr = e.getMessage();
	              if (String.valueOf(strErr).contains("Connection refused")) {
	                     result = "ACCOUNT IS UNDER MAINTENANCE";
	              } else {
	                     result = getResources().getString(
	                                  R.string.server_error_connection_msg);
	              }

	              // Returning here still runs the finally block, which closes the streams.
	              return result;
	       }

	       catch (Exception e) {

	              result = getResources().getString(R.string.ERROR_EXCEPTION);
	       } 
	       
	       finally {
	              try {
	                     input.close();
	                     outstream.close();
	              } catch (Exception e) {
	                     
	              }
	       }
	       

	       return result;
	   
	}

    /**
     * POSTs the item path, version and iscontacts=yes, with the share cookie as the Cookie header.
     * With a device id, the dedup form of the path and the device id are sent. Sets
     * strRestoreStatus and returns the body stream.
     */
    private InputStream openHttpConnectionForPrivateXMLDownloadFromShare( String selectedServer,
                                                                         String encodedAuthCode, String output_path, String strVersion
            ,String deviceId, String isMultiDedupShareItem) throws IOException {
        InputStream in = null;
        try {
            String post_data="";
            if(!deviceId.isEmpty()){
                post_data = "p="+URLEncoder.encode(Utility.getFilePathforDedupUsers(output_path),"UTF-8")
                        + "&device_id="+URLEncoder.encode(deviceId, "UTF-8");
            }else{
                post_data = "p="+URLEncoder.encode(output_path, "UTF-8");
            }
            post_data = post_data+ "&version="+URLEncoder.encode( strVersion, "UTF-8" )
                              +"&iscontacts="+URLEncoder.encode("yes","UTF-8");

            if (url == null) {
                url = new URL(selectedServer);
            }

                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                try {
                    urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
                } catch (CertificateException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyStoreException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyManagementException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                }

                urlConnection.setRequestMethod( "POST" );
                urlConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8" );
                // encodedAuthCode is the saved "sharecookie" value and is sent as the whole Cookie
                // header.
                urlConnection.setRequestProperty( "Cookie", encodedAuthCode);
                urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android("+
                        Utility.getVersionName(mContext)+")");
                urlConnection.setUseCaches( false );
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                DataOutputStream localDataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
                localDataOutputStream.writeBytes(post_data);

                localDataOutputStream.flush();
                localDataOutputStream.close();

                in = urlConnection.getInputStream( );
                strRestoreStatus=urlConnection.getHeaderField("RESTORE_STATUS");
                if(strRestoreStatus==null){
                    strRestoreStatus="";
                }

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            String strErrorMsgTxt = e.getMessage();
            if (strErrorMsgTxt != null)
                throw new IOException(strErrorMsgTxt);
            else
                throw new IOException(getResources().getString(R.string.server_error_connection_msg));
        }
        return in;
    }


    /**
     * POSTs uid, pwd, version and iscontacts=yes; strEmail is sent as the pwd field. The private
     * key is added only when it is non-empty. device_id and the dedup form of the path are added
     * only when a device id is given and items_seperation is "yes".
     */
    private InputStream openHttpConnectionForPrivateXMLDownloadFromSharedByMe(String selectedServer, String strUname,
                                                                              String strEmail, String output_path,
                                                                              String  strVersion, String encrKey,
                                                                              String deviceId, String items_seperation) throws IOException {
        InputStream in = null;
        try {
            String post_data="" ;

            post_data = "uid="+URLEncoder.encode( strUname, "UTF-8" );
            post_data += "&pwd="+URLEncoder.encode( strEmail, "UTF-8" )+"&version="+URLEncoder.encode( strVersion, "UTF-8" );
            post_data +="&iscontacts="+URLEncoder.encode("yes","UTF-8");
            if(!encrKey.equals("")){
                post_data +="&pvtkey="+URLEncoder.encode( encrKey, "UTF-8" );
            }

            if(!deviceId.isEmpty() && items_seperation.equalsIgnoreCase("yes")){
                post_data += "&device_id="+URLEncoder.encode( deviceId, "UTF-8" )
                        + "&p="+URLEncoder.encode(Utility.getFilePathforDedupUsers(output_path), "UTF-8" );
            }else{
                post_data += "&p="+URLEncoder.encode(output_path, "UTF-8" );
            }
            if (url == null) {
                url = new URL(selectedServer);
            }
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                try {
                    urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
                } catch (CertificateException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyStoreException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyManagementException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                }

                urlConnection.setRequestMethod( "POST" );
                urlConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8" );

                urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android("+
                        Utility.getVersionName(mContext)+")");
                urlConnection.setUseCaches( false );
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                DataOutputStream localDataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
                localDataOutputStream.writeBytes(post_data);

                localDataOutputStream.flush();
                localDataOutputStream.close();

                in = urlConnection.getInputStream( );
                strRestoreStatus=urlConnection.getHeaderField("RESTORE_STATUS");
                if(strRestoreStatus==null){
                    strRestoreStatus="";
                }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            String strErrorMsgTxt = e.getMessage();
            if (strErrorMsgTxt != null)
                throw new IOException(strErrorMsgTxt);
            else
                throw new IOException(getResources().getString(R.string.server_error_connection_msg));
        }
        return in;
    }

    /**
     * Downloads one of the user's own files to strLocalPath, resuming from a partial temp file
     * when one exists. The item's sync flag picks the sync or the main server and credentials.
     * Data streams into the temp file, which is renamed to the final name when complete, and the
     * path is added to restoreList. strIPath is sent as the version field. Returns "SUCCESS",
     * "ERROR" on cancel, the server's error message, or a mapped error text.
     */
    private String getFileFromServer( String strFilename,
                                      String strIsShared, String strIDPath, String strIPath,
                                      String strLocalPath, String deviceId) {
        InputStream in = null;
        FileOutputStream out = null;
        Environment.getExternalStorageDirectory();
        if (settings == null)
            settings = mContext.getSharedPreferences("IDrivePrefFile", 0);
        String strEncrKey = "";
        String strCurrentServer = "";
        String strEncryptionKey = "";
        String strUname = settings.getString("username", "");
        String strEmail = settings.getString("password", "");
        // "dedup", together with the sync flag, decides whether the dedup path and the device id
        // are sent.
        String item_separation = settings.getString("dedup", "no");
        strEncrKey = settings.getString("encpassword", "");
        if (strEncrKey == null) {
            strEncrKey = "";
        }

        if (strEncrKey != null && !strEncrKey.equalsIgnoreCase("")) {
            strEncryptionKey = Utility.getDecryptedPvtKey(mContext, strEncrKey);
        } else {
            strEncryptionKey = strEncrKey;
        }
        strSyncEnabled = settings.getString("syncEnabled", "");
        String methodType= downloadSyncncMap.get(strIDPath);
        // Sync items replace the main server and credentials with the sync ones.
        if (methodType.equalsIgnoreCase("1")) {
            strCurrentServer = settings.getString("idrive_sync_server_address", "");
            strUname = settings.getString("idrivesync_username", "");
            strEmail = settings.getString("idrivesync_password", "");
        } else {
            strCurrentServer = settings.getString("servername", "");
        }
        String selectedServer = "https://"+strCurrentServer+"/sc/evs/downloadFile";
        // Makes sure the folder path ends in "/" before the file name is appended.
        if (!strLocalPath.endsWith("/"))
            strLocalPath = strLocalPath+"/";
        File cacheDir = new File( Utility.modifiedStringForLinuxSystem(strLocalPath) );
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File outputFileName = new File(cacheDir +"/"+Utility.modifiedStringForLinuxSystem(strFilename));

        try {
            // Refuses to write outside the destination. For example, a file name containing "../"
            // whose canonical path leaves cacheDir gives the download error text.
            if (!isInsideDirectory(cacheDir, outputFileName)) {
                strResult = getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
                return strResult;
            }
        } catch (IOException e) {
            strResult = getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
            return strResult;
        }

        // An older copy of the final file is removed first, so the rename at the end can take its
        // place.
        if ((outputFileName != null) && (outputFileName.exists()) && (outputFileName.canRead())) {
            outputFileName.delete();
        }

        try {
            Long resumePostion = 0L;
            File tempFile = new File(cacheDir +"/"+TEMP_FILENAME);
            if(tempFile.exists()){
                // The temp file's size is the resume offset: 1,048,576 bytes already saved sends
                // "Range: bytes=1048576-". The opener receives strIPath as version, the decrypted
                // key in its fileName parameter, an empty range end, and the sync flag as
                // relativePath.
                resumePostion = Long.parseLong(Utility.getFileSize(cacheDir +"/"+TEMP_FILENAME));
            }
            in = openHttpConnectionForFileDownload(selectedServer, strUname, strEmail,
                            strIDPath, strIPath,strEncryptionKey,resumePostion,"",item_separation, deviceId, methodType);

            AppLogger.log(mContext, TAG+"  getFileFromServer strRestoreStatus ::  "
                            + strRestoreStatus + "  file name =  " +strFilename);
            // strRestoreStatus was set by the opener just called. On "ERROR" the body is an error
            // document, and the partial file is left as it is.
            if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
                // the server sent an error document instead of the file
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                int read = -1;
                byte[] bytes = new byte[8192];

                try {
                    while ( (read = in.read(bytes)) >= 0) {
                        buf.write(bytes, 0, read);
                    }
                    byte[] bufArray = buf.toByteArray();
                    String strBufResult = new String(bufArray, "UTF-8");
                    if (strBufResult.trim().equals("")) {
                        strResult=getResources().getString(R.string.ERROR_NO_RESPONSE);
                    } else {
                        XMLParser xmlParser = new XMLParser(8, mContext);
                        xmlParser.parseDocument(strBufResult);
                        strResult=xmlParser.getErrorMessage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    buf.close();
                }
                return strResult;
            }

            String strSubName = strFilename;
            try {
                // append to the partial temp file so an interrupted download resumes
                strDeleteFile = cacheDir+"/"+TEMP_FILENAME;
                // Appends to the temp file, so the bytes of the ranged response follow the ones
                // already saved.
                out = new FileOutputStream(strDeleteFile, true);
            } catch (Exception e) {
                // If the temp file cannot be opened, a fallback file named from the extension is
                // written from the start in the same folder, after the same containment check.
                strSubName = "sdsdsdf."+strFilename.substring(strFilename.lastIndexOf(".")+1);
                strDeleteFile = cacheDir+"/"+strSubName;
                if (!isInsideDirectory(cacheDir, new File(strDeleteFile))) {
                    throw new FileNotFoundException(strSubName);
                }
                out = new FileOutputStream(strDeleteFile);
            }

            if (isCancelled) {
                in.close();
                out.close();
                isCancelled = false;
                return "ERROR";
            }
            byte[] buf = new byte[8192];
            int count;

            // Counting starts at the resume offset, so the percentage covers the whole file.
            Long currentProgress = resumePostion;
            while ((count = in.read(buf)) > 0) {

                out.write(buf, 0, count);
                currentProgress += count;
                publishProgress(currentProgress);

                // Checked after each 8 KB buffer. A cancel closes both streams, resets the flag
                // and returns "ERROR", which startDownloadProcess hands to onFailure, and
                // onFailure deletes the partial file.
                if (isCancelled) {
                    in.close();
                    out.close();
                    isCancelled = false;
                    return "ERROR";
                }
            }
            in.close();
            out.close();
            isCancelled = false;
            File finalFileSavedPath = new File(strDeleteFile);
            String tempFilePath = cacheDir +"/"+Utility.modifiedStringForLinuxSystem(strSubName);
            File filePathSaved = new File(tempFilePath);
            if (!isInsideDirectory(cacheDir, filePathSaved)) {
                throw new FileNotFoundException(strSubName);
            }
            // The finished temp file is renamed to the final name in the same folder.
            finalFileSavedPath.renameTo(filePathSaved);
            AppLogger.log(mContext, TAG+ "  getFileFromServer filePath =  "+filePathSaved);
            strResult = "SUCCESS";
            if(!isCancelled){
                restoreList.add(tempFilePath);
            }
        }
        catch (ClientProtocolException e) {
            strResult=getResources().getString(R.string.ERROR_CLIENTPROTOCOL);

        } catch (MalformedURLException exception) {
            strResult=getResources().getString(R.string.ERROR_URLMALFUNCTION);

        } catch (ProtocolException e) {
            strResult=getResources().getString(R.string.ERROR_PROTOCOL );
        } catch (FileNotFoundException e2) {
            strResult=getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
        } catch (IOException e3) {
            String strMsg = e3.getMessage();
            // Only a "Connection refused" message maps to the maintenance text. Other IOExceptions
            // get the generic server message.
            if ((strMsg != null) && (strMsg.contains("Connection refused"))) {
                strResult="ACCOUNT IS UNDER MAINTENANCE";
            } else {
                strResult=getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e4) {
            // Any other exception, including a null stream from the opener, gives the generic
            // exception text.
            strResult = getResources().getString(R.string.ERROR_EXCEPTION);
        }
        finally {
            try {
                in.close();
                out.close();
            } catch (Exception e3) {
            }
        }
        return strResult;
    }

    /**
     * True when the file's canonical path lies under dir. The trailing separator keeps a sibling
     * such as "/x/Download2/a" from counting as inside "/x/Download". "/x/Download/../a" resolves
     * to "/x/a" and fails the check.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

	/**
	 * Opens a ranged POST for one file. relativePath carries the sync flag: with dedup on and a
	 * non-sync item, the dedup form of the path and the device id are sent. fileName carries the
	 * private key and is sent as pvtkey when it is non-empty. Sets strRestoreStatus and
	 * contentLength. Other non-I/O exceptions are logged, and the method then returns null.
	 */
	private InputStream openHttpConnectionForFileDownload(String strServer, String username,
			String password, String path, String version, String fileName,
			Long offSet, String strSDSS, String dedup, String deviceId, String relativePath)
			throws IOException {
		InputStream in = null;
		try {

			StringBuilder postParms = new StringBuilder();
			postParms.append("uid=");
			postParms.append(URLEncoder.encode(username, "UTF-8"));
			postParms.append("&pwd=");
			postParms.append(URLEncoder.encode(password, "UTF-8"));
			postParms.append("&version=");
			postParms.append(URLEncoder.encode(version, "UTF-8"));

			if (dedup.equalsIgnoreCase("yes") && !relativePath.equals("1")) {
				postParms.append("&p=");
				postParms.append(URLEncoder
						.encode(Utility.getFilePathforDedupUsers(path), "UTF-8"));
				postParms.append("&device_id=");
				postParms.append(URLEncoder.encode(deviceId, "UTF-8"));
			} else {
				postParms.append("&p=");
				postParms.append(URLEncoder.encode(path, "UTF-8"));
			}

			if (!fileName.equals("")) {
				postParms.append("&pvtkey=");
				postParms.append(URLEncoder.encode(fileName, "UTF-8"));
			}

			// The URL is built only on the first call for each download item. Later calls for
			// that item reuse it whatever strServer they pass.
			if (url == null) {
				url = new URL(strServer);
			}
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			try {
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));

			} catch (CertificateException ce) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException nsae) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException kse) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException kme) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// Asks for an uncompressed response, so Content-Length matches the bytes written to
			// disk.
			conn.setRequestProperty("Accept-Encoding", "identity");
			// Example: offSet 5000 with strSDSS "" asks for "bytes=5000-", the rest of the file.
			conn.setRequestProperty("Range", "bytes=" + offSet + "-"
					+ strSDSS);

			conn.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");

			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(postParms.toString());
			wr.flush();
			wr.close();

			in = conn.getInputStream();
			strRestoreStatus = conn
					.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null) {
				strRestoreStatus = "";
			}
			// getContentLength returns -1 when the size is unknown. On a resume the response
			// covers only the remainder, so the offset is added: 5000 saved plus 15000 returned
			// gives 20000.
			if (offSet == 0) {
				contentLength = (long) conn.getContentLength();
			}else {
				contentLength = offSet + conn.getContentLength();
			}

		} catch (IOException e) {
			String msg = e.getMessage();
			if (msg != null) {
				throw new IOException(msg);
			} else {
				throw new IOException(getResources().getString(
						R.string.server_error_connection_msg));
			}
		} catch (Exception ex) {
			AppLogger.log(mContext, TAG + "  Exception :: " + Utility.getStackTrace(ex));
		}

		return in;
	}

    /**
     * Downloads a shared file into strLocalPath with resume support, like getFileFromServer.
     * isSharedByMe selects the account routes; otherwise the share cookie is used. strSharedPath
     * carries the device id: it is removed from the local path and sent as device_id.
     */
    private String getFileFromServerFromShare(String strFileName, String strUname, String filePath, String version, String strLocalPath, boolean isSharedByMe, String strSharedPath) {
        String strDownloadPath = strLocalPath;
        String strDedup = "no";
        File mFile;
        InputStream inputStream = null;
        FileOutputStream mFileOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        File mShareFolder;
        Environment.getExternalStorageDirectory();
        String userName = "";
        String password = "";
        Long localFileSize = 0l;
        if (settings == null) {
            settings = mContext.getSharedPreferences(
                    "IDrivePrefFile",
                    Context.MODE_PRIVATE);
        }
        strDedup = settings.getString("dedup", "no");
        if (!strLocalPath.endsWith("/")) {
            strDownloadPath = strLocalPath + "/";
        }
        // Example: local path "/sdcard/R/abc123/Photos/" with device id "abc123" becomes
        // "/sdcard/R/Photos/".
        if (!strSharedPath.isEmpty() && strDownloadPath.contains(strSharedPath)) {
            strDownloadPath = strDownloadPath.replace(strSharedPath + "/", "");
        }
        mShareFolder = new File(Utility.modifiedStringForLinuxSystem(strDownloadPath));

        if (!mShareFolder.exists()) {
            mShareFolder.mkdirs();
        }
        mFile = new File(mShareFolder + "/" + Utility.modifiedStringForLinuxSystem(strFileName));
        try {
            // Same containment test as isInsideDirectory; a name that resolves outside the folder
            // is refused.
            if (!isInsideFolder(mShareFolder, mFile)) {
                strResult = getResources().getString(
                        R.string.ERROR_DOWNLOADING_FILE);
                return strResult;
            }
        } catch (IOException e) {
            strResult = getResources().getString(
                    R.string.ERROR_DOWNLOADING_FILE);
            return strResult;
        }
        if (mFile.exists() && mFile.canRead()) {
            mFile.delete();
        }

        try {

            // A partly downloaded temp file sets the offset to resume from
            File mTempFile = new File(
                    mShareFolder + File.separator + TEMP_FILENAME);
            if (mTempFile.exists()) {
                String strSize = Utility.getFileSize(mShareFolder + "/"
                        + TEMP_FILENAME);
                localFileSize = Long.parseLong(strSize);
            }
            String strTempPath = filePath;

            if (isSharedByMe) {
                String idriveServer = settings.getString(
                        "servername",
                        "");
                String idriveSyncServer = settings.getString(
                        "idrive_sync_server_address",
                        "");
                String strShareServer = settings.getString(
                        "shareevsserver",
                        "");
                String strPvtKey = settings.getString("encpassword", "");
                if (!strPvtKey.equalsIgnoreCase("")) {
                    strPvtKey = Utility.getDecryptedPvtKey(mContext, strPvtKey);
                }
                // When the share server is the sync server, the sync account downloads without a
                // device id or dedup, with account type "1". Otherwise the main account sends the
                // device id and the dedup setting with type "0".
                if (strShareServer.equalsIgnoreCase(idriveSyncServer)) {
                    userName = settings.getString(
                            "idrivesync_username",
                            "");
                    password = settings.getString(
                            "idrivesync_password",
                            "");
                    inputStream = openHttpConnectionForFileDownload_sharedByMe(
                            "https://" + idriveSyncServer
                                    + "/sc/evs/downloadFile",
                            userName, password, strTempPath, version,
                            localFileSize, "", strPvtKey, "",
                            "", "1");
                } else {
                    userName = settings.getString(
                            "username", "");
                    password = settings.getString(
                            "password", "");
                    inputStream = openHttpConnectionForFileDownload_sharedByMe(
                            "https://" + idriveServer
                                    + "/sc/evs/downloadFile",
                            userName, password,
                            strTempPath,
                            version, localFileSize, "",
                            strPvtKey, strSharedPath, strDedup, "0");
                }
            } else {

                // Received shares send the saved cookie to the share server.
                String strShareEVS = settings.getString(
                        "shareevsserver", "");
                String strShareCookie = settings.getString(
                        "sharecookie", "");
                inputStream = openHttpConnectionForFileDownload_share(
                        "https://" + strShareEVS
                                + "/sc/evs/downloadFile",
                        strShareCookie, strTempPath, version,
                        localFileSize, "", strSharedPath, strDedup);
            }

            String mFileName = "";

            // On an ERROR status the body is parsed for the error message, and the partial file is
            // kept.
            if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
                byteArrayOutputStream = new ByteArrayOutputStream();
                try {

                    byte bt[] = new byte[8192];

                    int nRead = 0;
                    while ((nRead = inputStream.read(bt)) >= 0) {
                        byteArrayOutputStream.write(bt, 0, nRead);
                    }
                    byte[] resByteArray = byteArrayOutputStream
                            .toByteArray();
                    String strXML = new String(resByteArray, "UTF-8");
                    if (strXML.trim().equals("")) {
                        strResult = getResources().getString(
                                R.string.ERROR_NO_RESPONSE);
                    } else {
                        XMLParser parser = new XMLParser(
                                8, mContext);
                        parser.parseDocument(strXML);
                        strResult = parser.getErrorMessage();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    byteArrayOutputStream.close();
                }

            } else {
                try {
                    strDeleteFile = mShareFolder + "/" + TEMP_FILENAME;
                    mFileOutputStream = new FileOutputStream(
                            strDeleteFile, true);
                    mFileName = strFileName;

                } catch (Exception e) {
                    mFileName = "sdsdsdf."
                            + strFileName.substring(strFileName
                            .lastIndexOf(".") + 1);
                    strDeleteFile = mShareFolder + "/" + mFileName;
                    mFileOutputStream = new FileOutputStream(
                            strDeleteFile);
                }

                if (isCancelled) {
                    inputStream.close();
                    mFileOutputStream.close();
                    isCancelled = false;
                    return "ERROR";
                }
                byte bt[] = new byte[8192];
                int nRead = 0;
                Long progress = localFileSize;
                // Stops on -1 at the end of the stream. The cancel check runs after each buffer,
                // as in getFileFromServer.
                while ((nRead = inputStream.read(bt)) >= 0) {
                    mFileOutputStream.write(bt, 0, nRead);
                    progress = progress + nRead;
                    publishProgress(progress);
                    if (isCancelled) {
                        inputStream.close();
                        mFileOutputStream.close();
                        isCancelled = false;
                        return "ERROR";
                    }
                }
                inputStream.close();
                mFileOutputStream.close();
                isCancelled = false;
                File mfile = new File(strDeleteFile);
                // mFileName becomes the full final path, which is also what restoreList records.
                mFileName = mShareFolder + "/" + Utility.modifiedStringForLinuxSystem(mFileName);
                mfile.renameTo(new File(mFileName));// rename the file
                strResult = "SUCCESS";
                if (!isCancelled) {
                    restoreList.add(mFileName);
                }

            }
        } catch (MalformedURLException mle) {
            strResult = Utility.getNoInternetErrorMessage(mContext);

        } catch (ProtocolException pe) {
            strResult = Utility.getNoInternetErrorMessage(mContext);
        } catch (FileNotFoundException ex) {
            strResult = getResources().getString(
                    R.string.ERROR_DOWNLOADING_FILE);
        } catch (IOException e) {
            if (String.valueOf(e.getMessage()).contains("Connection refused")) {
                strResult = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                strResult = getResources().getString(
                        R.string.server_error_connection_msg);
            }

        } catch (Exception e) {
            strResult = Utility.getNoInternetErrorMessage(mContext);
        } finally {
            try {
                inputStream.close();
                mFileOutputStream.close();
            } catch (Exception e) {
            }

        }
        return strResult;
    }

    /**
     * Same test as isInsideDirectory: true only when the canonical path lies under the folder plus
     * a trailing separator.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * POSTs the path and version with the share cookie and, when given, relativePath as device_id,
     * asking for the range from length onward. A Set-Cookie header in the response replaces the
     * saved share cookie. Sets strRestoreStatus and contentLength.
     */
    private InputStream openHttpConnectionForFileDownload_share(String strServer, String strCooky, String path, String version, Long length, String strSDSS, String relativePath, String dedup) throws IOException {
        InputStream in = null;
        try {
            StringBuilder postParms = new StringBuilder();
            postParms.append("p=");
            postParms.append(URLEncoder.encode(path, "UTF-8"));
            postParms.append("&version=");
            postParms.append(URLEncoder.encode(version, "UTF-8"));
            if (!relativePath.isEmpty()) {
                postParms.append("&device_id=");
                postParms.append(URLEncoder.encode(relativePath, "UTF-8"));
            }
            if (url == null) {
                url = new URL(strServer);
            }
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {
                conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));

            } catch (CertificateException ce) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException nsae) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException kse) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException kme) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Range", "bytes=" + length + "-" + strSDSS);
            conn.setRequestProperty("Cookie", strCooky);
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            conn.setUseCaches(false);

            conn.setDoInput(true);
            conn.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postParms.toString());
            wr.flush();
            wr.close();
            in = conn.getInputStream();
            try {
                String setCookieText = conn.getHeaderField("Set-Cookie");
                if (setCookieText != null && !setCookieText.equalsIgnoreCase("")) {
                    // Throws, and skips saving, when the header has no ";" after the last "="
                    setCookieText.substring(setCookieText.lastIndexOf("=") + 1, setCookieText.lastIndexOf(";"));
                    // When the check passes, the whole header text, not the substring, is saved as
                    // the new share cookie, and settings is reloaded from the main preferences
                    // file.
                    settings = getApplicationContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor cookieEditor = settings.edit();
                    cookieEditor.putString("sharecookie", setCookieText);
                    cookieEditor.commit();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            strRestoreStatus = conn.getHeaderField("RESTORE_STATUS");
            if (strRestoreStatus == null) {
                strRestoreStatus = "";
            }
            // A resumed response covers only the remaining bytes, so length is added to its size.
            if (length == 0l) {
                contentLength = (long) conn.getContentLength();
            } else {
                contentLength = length + conn.getContentLength();
            }
        } catch (ClientProtocolException e) {
            throw new IOException(Utility.getNoInternetErrorMessage(mContext));
        } catch (IOException e) {
            String msg = e.getMessage();
            if (msg != null) {
                throw new IOException(msg);
            } else {
                throw new IOException(getResources().getString(R.string.server_error_connection_msg));
            }
        }
        return in;
    }
	
	/**
	 * Handles battery broadcasts on the main thread. Being plugged in, or having a download in
	 * progress, clears the pause and starts the service again. On battery below the threshold it
	 * pauses, deletes the partial file and, if files are queued, posts the pause notification.
	 * Above the threshold it clears the pause without restarting.
	 */
	@SuppressWarnings("ConstantConditions")
	private class BatteryChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent batteryStatus) {
			try {
				int totalFilesForDownload = Utility.getTotalFilesForDownload(context);
				NotificationHelper notificationHelperObj = new NotificationHelper(context);
				
				int chargePlug = batteryStatus.getIntExtra(
						BatteryManager.EXTRA_PLUGGED, 0);
				// Any non-zero plug type counts as charging
				boolean isPlugged = chargePlug != 0;
				
				int level = batteryStatus.getIntExtra(
						BatteryManager.EXTRA_LEVEL, 0);
				int scale = batteryStatus.getIntExtra(
						BatteryManager.EXTRA_SCALE, 100);
				
				// A running download, meaning runningTaskPath is non-empty, is not paused by low
				// battery.
				if (isPlugged||!(runningTaskPath.equals(""))) {
					
					pauseUpload = false;
					startService(new Intent(context, DownloadService.class));
				} else {
					if (shouldPauseUploadForBattery(level, scale)) {
						
						int batteryPercentValue = getSharedPreferences(
								Utility.getPreferenceNameWithUsername(context), 0).getInt(
								"battercheckpref", 20);
						
						// Setting pause upload flag.
						pauseUpload = true;
						// pauseUpload also clears isSomeAsyncTaskRunning. It does not set
						// isCancelled, so a copy loop in progress is not stopped.
						pauseUpload();
						/*
						 * Notification should be displayed only when Queue has items for download.
						 */
						if (totalFilesForDownload>0) {
							notificationHelperObj.createSpecialNotification(PAUSE_REASON_BATTERY + batteryPercentValue+ CHARGE_TO_CONTINUE);
						}
					} else {
						pauseUpload = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles connectivity broadcasts. Wi-Fi, or cellular with a data-plan setting, clears
	 * pauseUpload and starts the service. Cellular without that setting pauses and deletes the
	 * partial file. Offline only posts a notification when files are queued.
	 */
	@SuppressWarnings("ConstantConditions")
	private class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int totalFilesForDownload = Utility.getTotalFilesForDownload(context);
			
			NotificationHelper notificationHelperObj = new NotificationHelper(context);
			if (Utility.isOnline(context)) {
				if (!isCurrentlyUsingWifi()) {
					if (shouldUploadInDataPlan()) {
						pauseUpload = false;
						startService(new Intent(context, DownloadService.class));
					} else {
						pauseUpload = true;
						pauseUpload();
						if (totalFilesForDownload>0) {
							notificationHelperObj.createWifiCellularNotification(PAUSE_REASON_ENABLE_CELLULAR);
						}
					}
				} else {
					pauseUpload = false;
					startService(new Intent(context, DownloadService.class));
				}
			} else {
				// Offline leaves pauseUpload unchanged; networkCheck handles the offline pause
				// inside the loop.
				if (totalFilesForDownload>0) {
					notificationHelperObj.createSpecialNotification(PAUSE_REASON_NETWORK);
				}
			}
		}
	}
	
	/**
	 * Ranged POST for files the user shared, using account credentials. strAccType "1" sends the
	 * plain path; otherwise, with dedup on, the dedup form of the path and the device id are sent.
	 * The private key goes as pvtkey when it is set. Sets strRestoreStatus and contentLength.
	 */
	private InputStream openHttpConnectionForFileDownload_sharedByMe(
			String authcodURL, final String authusername, final String password,
			final String path, final String version, Long start, String end,
			String PrivateKey,String deviceId,String isDeduplicateEnabled, String strAccType)  throws IOException {
		InputStream in = null;
		try {
			HttpsURLConnection conn = null;
			
			// Request parameters and other properties.
			String param = "uid=" + URLEncoder.encode(authusername, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8") + "&version="
					+ URLEncoder.encode(version, "UTF-8");
			
			if (isDeduplicateEnabled.equalsIgnoreCase("yes") && !strAccType.equals("1")) {
				String strDedupPath = Utility.getFilePathforDedupUsers(path);
				param +=  "&p=" + URLEncoder.encode(strDedupPath, "UTF-8");
				param +=  "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
            } else {
            	param += "&p=" + URLEncoder.encode(path, "UTF-8");
            }
			
			if (!PrivateKey.equals("")) {
				param += "&pvtkey=" + URLEncoder.encode(PrivateKey, "UTF-8");
			}

			// The URL is built on the first call for each download item; later calls for that
			// item reuse it and ignore the authcodURL they pass.
			if (this.url == null) {
				this.url = new URL(authcodURL);
			}

			conn = (HttpsURLConnection) this.url.openConnection();
			try {
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty("Accept-Encoding", "identity");
			// The range is "bytes=start-end"; with end "" it asks for everything from start
			// onward.
			if (start == 0) {
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
			} else {
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
			}
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(mContext) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Send request
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(param);
			dos.flush();
			dos.close();

			in = conn.getInputStream();
			strRestoreStatus = conn.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null) {
				strRestoreStatus = "";
			}
			// A resume adds the offset: start 4096 with 6144 bytes remaining gives 10240.
			if (start == 0) {
				contentLength = (long) conn.getContentLength();
			} else {
				contentLength = conn.getContentLength() + start;
			}
		} catch (ClientProtocolException e) {
			// error handling
			throw new IOException(Utility.getNoInternetErrorMessage(mContext));
		} catch (IOException eio) {
			String error_message = eio.getMessage();
			if (error_message != null) {
				throw new IOException(error_message);
			} else {
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
			}
		}
		return in;
	}
	

	/**
	 * Stores a percentage on the path's entity, if the path is still queued, and as the last
	 * reported value.
	 */
	private void setProgress(String fullPath, Integer progress) {
		DownloadEntity entity;
		entity = downloadTaskMap.get(fullPath);
		if (null != entity) {
			entity.setProgress(progress);
		}
		this.progress = progress;
	}
	
	/**
	 * This method will send the status update
	 * 
	 * @param filePath
	 */
	private void sendBroadCast(String filePath, int value) {
		DownloadEntity entity = downloadTaskMap.get(filePath);

		String syncDownloadStatus = downloadSyncncMap.get(filePath);

		// A path no longer in the map broadcasts -1 whatever value was passed. Listeners receive
		// the path, the value and the sync flag.
		if (null == entity) {
			Intent intent = new Intent("com.dordero.intent.action.idrive.DOWNLOAD_PROGRESS");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("path", filePath);
			intent.putExtra("progress", -1);
			intent.putExtra("isSyncFile", syncDownloadStatus);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		} else {
			Intent intent = new Intent("com.dordero.intent.action.idrive.DOWNLOAD_PROGRESS");
			intent.putExtra("path", filePath);
			intent.putExtra("progress", value);
			intent.putExtra("isSyncFile", syncDownloadStatus);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}
	
	/**
	 * Asks the media scanner to index the downloaded file
	 */
	private void doMediaScan(String fileName, String filePath) {
		try {
			File scanFile = new File(filePath);
			// Broadcasts the file's URI to the media scanner; failures are logged and ignored.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(scanFile));
			sendBroadcast(intent);
		} catch (Exception e) {
			AppLogger.log(mContext, "startDownloadProcess doMediaScan Exception ::" + Utility.getStackTrace(e));
			e.printStackTrace();
		}
	}
	
	
	/**
	 * An inner class, so it can read the service's pause text, folder extras and runningTaskPath,
	 * and set issharefile. All its posts use one notification id, so each replaces the previous
	 * one, and completed removes it.
	 */
	public class NotificationHelper {
	    private NotificationManager mNotificationManager;
	    /**
	     * The summary notification uses a different id, so it remains after completed cancels this
	     * one.
	     */
	    private int NOTIFICATION_ID = 123456777;
	    private Context mContext;

	    public NotificationHelper(Context context) {
	        mContext = context;
	    }

	    /**
	     * Cellular pause notice: tapping it opens the settings screen and dismisses it.
	     */
	    @SuppressWarnings({ "deprecation", "unused" })
		public void createWifiCellularNotification(String text) {
	        
	        if (mNotificationManager == null) {
	            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        }

	        long time = System.currentTimeMillis();

	        String appName = getResources().getString(R.string.app_name);
	    	String tickerText = UPLOAD_PAUSED;

	        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "435264");
	        notificationBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
	        notificationBuilder.setContentTitle(tickerText);
	        notificationBuilder.setContentText(text);
	        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(text));
	        notificationBuilder.setTicker(text);
	        notificationBuilder.setWhen(time);
	        notificationBuilder.setOnlyAlertOnce(true);
	        notificationBuilder.setOngoing(false);
	        
	        Intent settingIntent = new Intent(mContext, SettingsActivity.class);
	        settingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        PendingIntent settingintent = PendingIntent.getActivity(mContext,0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        notificationBuilder.setContentIntent(settingintent);
	        notificationBuilder.setAutoCancel(true);
	        
	        Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264","Restore");
	        
	        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());


	    }
	    
	    /**
	     * Pause notice for network loss and low battery. Tapping it opens the file list; unlike
	     * the cellular notice, it is not auto-cancelled.
	     */
	    @SuppressWarnings({ "deprecation", "unused" })
		public void createSpecialNotification(String text) {
	        
	        if (mNotificationManager == null) {
	            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        }

	        long time = System.currentTimeMillis();

	        String appName = getResources().getString(R.string.app_name);
	    	String tickerText = UPLOAD_PAUSED;

	        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "435264");
	        notificationBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
	        notificationBuilder.setContentTitle(tickerText);
	        notificationBuilder.setContentText(text);
	        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(text));
	        notificationBuilder.setTicker(text);
	        notificationBuilder.setWhen(time);
	        notificationBuilder.setOnlyAlertOnce(true);
	        notificationBuilder.setOngoing(false);
	        
	        Intent settingIntent = new Intent(mContext, FileListActivity.class);
	        settingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        PendingIntent settingintent = PendingIntent.getActivity(mContext,0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        notificationBuilder.setContentIntent(settingintent);
	        
	        Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264","Restore");
	        
	        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());


	    }

	    /**
	     * Put the notification into the status bar
	     */
	    @SuppressWarnings("deprecation")
	    public void createNotification(int successCount, int reqCount, String filePath, String issyncfile) {
	        // Posts the first "Restoring files N of M" notification of a run. Sync items open the
	        // sync file list and other items the regular file list.
	        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

	        String text = getResources().getString(R.string.MESG_RESTORING_FILES)+" "+successCount+getResources().getString(R.string.of)+reqCount;
	        long time = System.currentTimeMillis();

	        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "435264");
	        
	        Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264","Restore");
	        notificationBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
	        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
	        notificationBuilder.setContentText(text);
	        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(text));
	        notificationBuilder.setTicker(text);
	        notificationBuilder.setWhen(time);
	        notificationBuilder.setOnlyAlertOnce(true);
	        notificationBuilder.setOngoing(false);
	        
	        Intent settingIntent;
	        
	        if (issyncfile.equalsIgnoreCase("1")) {
				   settingIntent = new Intent(mContext, SyncFileListActivity.class);
			 } else {
				settingIntent = new Intent(mContext, FileListActivity.class);
			 }
	    
	       // The folder extras are added only when the running item is not one of the four device
	       // backup files.
	       if(runningTaskPath.indexOf("contacts.xml") == -1 && runningTaskPath.indexOf("events.xml") == -1 && runningTaskPath.indexOf("calllogs.xml") == -1 && runningTaskPath.indexOf("sms.xml") == -1){
	           
	           settingIntent.putExtra("drivename", strDriveNameForDownloadingPath);
	           settingIntent.putExtra("drivepath", strDrivePathForDownloadingPath);
	        }

	        PendingIntent settingintent = PendingIntent.getActivity(mContext,0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        //For share files.
	          String value = Utility.shareColumnValue_DownloadDB(mContext, filePath);
	          
	          // Share items, flag "1" or "2", get no tap action; issharefile records this for the
	          // summary notification.
	          if(value.equals("1") || value.equals("2")){
			   	issharefile = true;
			  }else{
				  issharefile = false;
				  notificationBuilder.setContentIntent(settingintent);
			   }
	          
	        try {
	        	mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
			} catch (IllegalArgumentException e) {}	        

	    }
	    
	    
	    /**
	     *
	     * @param current current progress
	     * @param max max of progress bar
	     */
	    public void totalRequestUpdate(int current, int max, String filePath) {
	        // Skips an update whose count is above the total, such as 6 of 5.
	        if (current > max) {
	            return;
	        }
	        
	        
	        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "435264");

	        long time = System.currentTimeMillis();
	        String text =  getResources().getString(R.string.MESG_RESTORING_FILES)+" "+current+getResources().getString(R.string.of)+max;
	        String appName = getResources().getString(R.string.app_name);
	        notificationBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
	        notificationBuilder.setContentTitle(appName);
	        notificationBuilder.setContentText(text);
	        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(text));

	        notificationBuilder.setOnlyAlertOnce(true);
	        notificationBuilder.setWhen(time);
	        notificationBuilder.setOngoing(false);
	        
	        Intent settingIntent = new Intent(mContext, FileListActivity.class);
	        
	        // Same folder-extras rule as createNotification, but this version always opens the
	        // regular file list.
	        if(runningTaskPath.indexOf("contacts.xml") == -1 && runningTaskPath.indexOf("events.xml") == -1 && runningTaskPath.indexOf("calllogs.xml") == -1 && runningTaskPath.indexOf("sms.xml") == -1){
	        	
	        	settingIntent.putExtra("drivename", strDriveNameForDownloadingPath);
	           settingIntent.putExtra("drivepath", strDrivePathForDownloadingPath);
	           
	           
	        }
	        
	        PendingIntent settingintent = PendingIntent.getActivity(mContext,0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        //For share files.
	          String value = Utility.shareColumnValue_DownloadDB(mContext, filePath);
	          
	          if(value.equals("1") || value.equals("2")){
			   	issharefile = true;
			  }else{
				  issharefile = false;
				  notificationBuilder.setContentIntent(settingintent);
			   }
	        
	        Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264","Restore");
	        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
	    }
	    
	    /**
	     *
	     * @param current current progress
	     * @param max max of progress bar
	     */
	    public void totalRequestUpdate(int current, int max) {
	        // Two-argument version: same text, but it always sets a tap action to the file list.
	        if (current > max) {
	            return;
	        }
	        

	        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "435264");

	        long time = System.currentTimeMillis();
	        String text =  getResources().getString(R.string.MESG_RESTORING_FILES)+" "+current+getResources().getString(R.string.of)+max;
	        String appName = getResources().getString(R.string.app_name);
	        notificationBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
	        notificationBuilder.setContentTitle(appName);
	        notificationBuilder.setContentText(text);
	        
	        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
	                                     .bigText(text));
	        
	        notificationBuilder.setOnlyAlertOnce(true);
	        notificationBuilder.setWhen(time);
	        notificationBuilder.setOngoing(false);
	        
	       
	        Intent settingIntent = new Intent(mContext, FileListActivity.class);
	        
	        if(runningTaskPath.indexOf("contacts.xml") == -1 && runningTaskPath.indexOf("events.xml") == -1 && runningTaskPath.indexOf("calllogs.xml") == -1 && runningTaskPath.indexOf("sms.xml") == -1){
	        	
	           settingIntent.putExtra("drivename", strDriveNameForDownloadingPath);
	           settingIntent.putExtra("drivepath", strDrivePathForDownloadingPath);
	           
	        }
	        PendingIntent settingintent = PendingIntent.getActivity(mContext,0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        notificationBuilder.setContentIntent(settingintent);
	        
	        Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264","Restore");
	        
	        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

	    }

	    /**
	     * Cancels the shared notification id and resets the "showPasscode" preference to a single
	     * space. mNotificationManager is set by the create and update methods.
	     */
	    public void completed() {

	        // Removes the notification
	        mNotificationManager.cancel(NOTIFICATION_ID);
	        clearShowPasscodeInPreferences();
	    }
	    
	    private void clearShowPasscodeInPreferences()
	    {
	        if (settings == null) {
	            settings = mContext.getSharedPreferences("IDrivePrefFile",0);
	        }
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString("showPasscode", " ");
	        editor.commit();
	    }
	    
	}

	/**
	 * Converts the bytes received into a percentage of contentLength and reports it when it rose
	 * by more than one point or reached 100. Example: with 2,000,000 bytes expected, 50,000
	 * received is 2 percent, which is reported when the last value was 0; 3 percent is then
	 * skipped until 4 is reached.
	 */
	private void publishProgress(Long version) {
		Integer currentProgress;

		// version holds the byte count. The long product is computed before the cast, so large
		// files do not overflow int.
		currentProgress = (int) (version * 100 / this.contentLength);
		
		// If the diff between previous value and current progress is greater
		// than 1 then will have to update the progress
		int progressDiff = currentProgress - progress;
		if (progressDiff > 1 || currentProgress >= 100) {
			setProgress(fullPath, currentProgress);
			
			// Reaching exactly 100 marks the item FINISHED in the table before the rename; values
			// above 100 only update the progress.
			if (currentProgress == 100) {
				updateStatus(fullPath, FINISHED);
			}
			// After a cancel, no progress broadcast is sent.
			if (!isCancelled) {
				// Push notification
				sendBroadCast(fullPath, currentProgress);
			}
		}
	}
    
    /**
     * Removes the partial or fallback file recorded by the last download, which discards its
     * resume offset.
     */
    private void deleteTemporaryFile() {
    	if (strDeleteFile != null) {
    		File deleteFile = new File(strDeleteFile);
    		if (deleteFile.exists()) {
    			deleteFile.delete();
    		}
    	}
    }

	/**
	 * Checks the storage permissions and pauses when they are missing
	 * 
	 */
	private void permissionCheck() {
		// Sets both flags together, so a granted permission also clears a pause left by an earlier
		// check. batteryCheck and networkCheck run after it in initiate and can set the pause
		// again.
		boolean hasPermission = PermissionUtils.hasSelfPermissions(this,storagePermissions);
		if (!hasPermission) {
			permissionDenied = true;
			pauseUpload = true;
		} else {
			permissionDenied = false;
			pauseUpload = false;
		}
	}
}
