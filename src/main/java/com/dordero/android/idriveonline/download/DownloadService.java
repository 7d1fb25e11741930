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

public class DownloadService extends IntentService {
    private String TAG = DownloadService.class.getName();
    public final static String NOT_IN_QUEUE = "not in queue";
    public final static String NEW = "new";
    public final static String STARTED = "started";
    public final static String FINISHED = "finished";
    public final static String FAILED = "failed";
    public final static String CANCELLED = "cancelled";
    private String fullPath;
    private String parentPath;
    //get a map for the running downloads as (Path, TaskId)
    private ConcurrentHashMap<String, DownloadEntity> downloadTaskMap = new ConcurrentHashMap<String, DownloadEntity>();
    private URL url;
    // consists of data path and boolean (is it from sync folder or not)
    private ConcurrentHashMap<String, String> downloadSyncncMap = new ConcurrentHashMap<String, String>();
    private Integer progress;
    private Long contentLength;
    private SharedPreferences settings;
    private String fileName;
    private String strSyncEnabled = "";
    private String strDriveNameForDownloadingPath = "", strDrivePathForDownloadingPath = "";
    private String totalFiles_selected = "0";
    public static String runningTaskPath = "";
    private Context mContext;
    private NotificationHelper mNotificationHelper;
    private List<String> restoreList, eventid_arraylist;
    private String strRestoreStatus = "", strDeleteFile = "", strResult = "", strDownloadPath = "";
    private Hashtable<String, CalendarInfo> calendarEventList;
    private Decompress decompress;
    private Handler handler;
    private List<ContentProviderOperation> updateContacts;
    private String PAUSE_REASON_ENABLE_CELLULAR = "", PAUSE_REASON_NETWORK = "",
            CHARGE_TO_CONTINUE = "", PAUSE_REASON_BATTERY = "", UPLOAD_PAUSED = "", TEMP_FILENAME = "favtempfile.file";
    private boolean isSomeAsyncTaskRunning = false, isRemoveTask_called = false, pauseUpload = false,
            pauseRestoreNetwork = false, isInternetAvailable = true, shouldPause = false,
            shouldAggregate = false, accountInfoAdded = true;
    private volatile boolean isCancelled = false;
    private String pauseReason;
    private BatteryChangeReceiver batteryChangeReceiver;
    private NetworkChangeReceiver networkChangeReceiver;
    //number of time user request upload
    private int uploadRequestRunning = 0, CONTACT_XML_SIZE = 400;
    public boolean issharefile = false;
    private String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    private boolean permissionDenied = false;

    public DownloadService() {
        super("Download Service");
    }

    public DownloadService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(getMainLooper());
        isRemoveTask_called = false;
        registerMyReceivers();
        uploadRequestRunning = 0;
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (mContext == null) {
            mContext = this.getApplicationContext();
        }
        // Each run starts by purging finished, cancelled and not-in-queue rows and turning failed
        // rows back into new ones, so earlier failures are retried in this run.
        Utility.removeFileFromDownloadDB(mContext, FINISHED);
        Utility.removeFileFromDownloadDB(mContext, CANCELLED);
        Utility.removeFileFromDownloadDB(mContext, NOT_IN_QUEUE);
        Utility.updateFileStatusInDownloadInfo(mContext, FAILED, NEW);
        isRemoveTask_called = false;
        isInternetAvailable = true;
        // The queue is processed on this worker thread; onHandleIntent returns only after
        // coolHandler has drained or paused the queue.
        coolHandler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadBinder(this);
    }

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
     * Loops while a new entry remains in the download table. initiate() returns true to stop the
     * loop for a denied permission, low battery or a network pause; otherwise the loop keeps
     * asking for the next new path.
     */
    private void coolHandler() {
        while (Utility.getNextDownloadPath(mContext, NEW) != null) {
            if (initiate()) {
                break;
            }
        }
        // The table is cleared only when the loop did not stop for battery or network, so paused
        // entries remain to be picked up by a later run.
        if (!pauseUpload && !pauseRestoreNetwork) {
            Utility.clearDownloadTable(mContext);
        }
        try {
            // The summary is shown once per batch: mNotificationHelper is set when the first file
            // starts and reset to null here, so the next batch creates a new progress
            // notification.
            if (mNotificationHelper != null && !Utility.getLogout()) {
                mNotificationHelper.completed();
                String isSyncPath = downloadSyncncMap.get(fullPath);
                showNotificationWhenDownloadFinished(uploadRequestRunning,
                        Integer.parseInt(totalFiles_selected), isSyncPath);
                sendbroadcastForDownload(mContext);
                mNotificationHelper = null;
                uploadRequestRunning = 0;
                restoreList = new ArrayList<String>();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    HashMap<String, String> mapDownloadData = null;
    String path = "";

    /**
     * Returns true only when downloading must stop (permission denied, battery pause or network
     * pause); false keeps the caller's loop running, including when the file is skipped or
     * started.
     */
    private boolean initiate() {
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
        final int totalFiles = Utility.getTotalFilesForDownload(mContext);
        // totalFiles_selected is only refreshed while isRemoveTask_called is false, so the total
        // shown in notifications stays fixed after a removal.
        if (!isRemoveTask_called) {
            totalFiles_selected = String.valueOf(totalFiles);
        }

        mapDownloadData = new HashMap<>();
        if (!isSomeAsyncTaskRunning && !shouldPause && isInternetAvailable) {
            if (Integer.parseInt(totalFiles_selected) > 0) {
                isCancelled = false;
                mapDownloadData = Utility.getFileDetailsOfNextDownloadPath(mContext, NEW);
                path = mapDownloadData.get("downloadsrcfilepath");
                final String isFromSync = mapDownloadData.get("downloadisfromsync");
                //the path is the full name of the file
                //extract parent folder
                if (path != null) {
                    // Splits the full path, e.g. "/Docs/Work/a.txt" gives fileName "a.txt",
                    // strTemp "/Docs/Work" and drive name "Work". The "- 1" drops the slash before
                    // the file name.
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
                    // The first sync flag recorded for a path is kept; later entries for the same
                    // path do not replace it.
                    if (!downloadSyncncMap.containsKey(path)) {
                        downloadSyncncMap.put(path, isFromSync);
                    }
                    // The first file of a batch creates the progress notification and a fresh
                    // restoreList; later files only update the counts on it.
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
                    isSomeAsyncTaskRunning = true;
                    // On API 19 and above, SMS can only be written by the default SMS app. If
                    // another app is the default, the file is reported as a success without
                    // downloading so the queue moves on, and false keeps the loop going.
                    if (path.contains("sms.xml")) {
                        if (Build.VERSION.SDK_INT >= 19) {
                            String adpkn = Telephony.Sms.getDefaultSmsPackage(mContext);
                            String idrivepkn = mContext.getPackageName();
                            if (adpkn != null) {
                                if (!adpkn.equals(idrivepkn)) {
                                    // Toasts must be shown on the main looper, since this code
                                    // runs on the IntentService worker thread.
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
        // Both receivers are registered in onCreate and unregistered in onDestroy; the pair must
        // stay matched or unregisterReceiver throws.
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
        unregisterReceiver(networkChangeReceiver);
        unregisterReceiver(batteryChangeReceiver);
    }

    /**
     * While online on a non-Wi-Fi network, downloading continues only if the UploadMethod
     * preference contains "data". Offline or disallowed cellular sets pauseRestoreNetwork, which
     * makes initiate() stop the queue.
     */
    private void networkCheck() {
        final int totalFiles = Utility.getTotalFilesForDownload(mContext);
        NotificationHelper mHelper = new NotificationHelper(mContext);
        if (Utility.isOnline(mContext)) {
            if (!isCurrentlyUsingWifi()) {
                if (shouldUploadInDataPlan()) {
                    pauseReason = null;
                    pauseRestoreNetwork = false;
                } else {
                    pauseReason = PAUSE_REASON_ENABLE_CELLULAR;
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
            pauseReason = PAUSE_REASON_NETWORK;
            // One time notification, autocancel
            if (totalFiles > 0 && !pauseRestoreNetwork) {
                pauseRestoreNetwork = true;
                mHelper.createSpecialNotification(pauseReason);
            }
        }
    }

    boolean first = true;

    /**
     * On the first call pauseUpload is set to true before the battery is read. If reading the
     * battery throws, it stays true and the queue pauses; otherwise the checks below overwrite it.
     */
    private void batteryCheck() {
        try {
            if (first) {
                first = false;
                pauseUpload = true;
            }
            // Registering a null receiver for ACTION_BATTERY_CHANGED returns the current sticky
            // battery intent without listening for updates.
            Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            // EXTRA_PLUGGED is 0 when no charger is connected. Any charger source lets downloads
            // run regardless of level.
            if (chargePlug == 0) {// Battery Charge off
                if (shouldPauseUploadForBattery(level, scale)) {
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

    private void sendbroadcastForDownload(Context context) {
        // Notifies the work manager and the dashboard in-process through LocalBroadcastManager;
        // these broadcasts do not leave the app.
        Intent svc = new Intent("com.dordero.android.workmanager.FilesDownloadWorkManager");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(svc);

        Intent localbrdcst = new Intent();
        localbrdcst.setAction("com.dordero.android.idriveonline.DashboardActivity.restoreprogresstext");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(localbrdcst);
    }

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
        final String CHANNEL_ID = "435264";
        NotificationManager mNotifyMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.idrive_logo_ticker;
        // The total is raised to the restored count so the message never reads more restored than
        // selected. For example, 5 restored with 3 selected gives "5 out of 5".
        if (restoreList.size() > totalFilesSelectedForDownload) {
            totalFilesSelectedForDownload = restoreList.size();
        }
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
        // "1" marks a sync-folder download, so tapping opens the sync file list instead of the
        // normal one. isSyncPath must not be null here.
        if (isSyncPath.equalsIgnoreCase("1")) {
            intent = new Intent(mContext, SyncFileListActivity.class);
        } else {
            intent = new Intent(mContext, FileListActivity.class);
        }

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // For shared files the notification gets no tap action.
        if (!issharefile) {
            mBuilder.setContentIntent(contentIntent);
        }
        if (mNotifyMgr != null) {
            // A fixed notification id means each new summary replaces the previous one instead of
            // stacking.
            mNotifyMgr.notify(123456666, mBuilder.build());
        }
    }

    /**
     * The threshold is a percentage from the user's preferences, defaulting to 20. Integer
     * division: level 19 with scale 100 gives 19, which pauses; level 20 does not. scale must not
     * be 0.
     */
    private boolean shouldPauseUploadForBattery(int level, int scale) {
        final String PREFS_NAME = Utility.getPreferenceNameWithUsername(mContext);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        int batcount = prefs.getInt("battercheckpref", 20);
        int percentage = (level * 100) / scale;

        return percentage < batcount;
    }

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
     * Deletes the partial temporary file and ignores any failure, then clears
     * isSomeAsyncTaskRunning so a later pass of initiate() can start a new download.
     */
    private void pauseUpload() {
        try {
            deleteTemporaryFile();
        } catch (Exception e) {

        }
        isSomeAsyncTaskRunning = false;
    }

    /**
     * With no active network, getNetworkType() returns null, which is treated as not Wi-Fi.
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
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.getType();
        } else
            return null;
    }

    /**
     * The server address lookup runs on its own thread and the method returns at once. "1" selects
     * the sync account credentials and the matching flag for HttpUtils.getServerAddress.
     */
    private void getServerThreadCall(String isSyncPath) {
        Thread idrivethread = new Thread(new Runnable() {
            public void run() {
                String username = null, password;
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
        // Removing by key only affects the running-task map; the download table row is left
        // unchanged.
        if (downloadTaskMap.containsKey(fileName)) {
            downloadTaskMap.remove(fileName);
        }
    }

    /***
     * Inserts an empty raw contact and stores its id in the contact
     ***/
    private boolean insertRawcontact(ContactDetails contact) {
        // Returns false and leaves the contact's id unset if the insert fails; the exception is
        // swallowed.
        boolean status = false;
        ContentValues value = new ContentValues();
        try {
            // A null account type and name store the raw contact in the device-local account.
            value.put(ContactsContract.RawContacts.ACCOUNT_TYPE, (String) null);
            value.put(ContactsContract.RawContacts.ACCOUNT_NAME, (String) null);
            // Unless shouldAggregate is set, aggregation is disabled so the restored contact is
            // not merged with existing ones.
            if (!shouldAggregate) {
                value.put(ContactsContract.RawContacts.AGGREGATION_MODE,
                        ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
            }
            long contactId = ContentUris.parseId(mContext.getContentResolver()
                    .insert(ContactsContract.RawContacts.CONTENT_URI, value));
            contact.setID(String.valueOf(contactId));
            status = true;
        } catch (Exception ex) {
        }
        return status;
    }

    /**
     * Queues an update or insert of the StructuredName row in updateContacts instead of writing it
     * here. Returns true even when no operation was queued, and false only if building an
     * operation throws.
     */
    private boolean updateName(ContactDetails contact, boolean isNewDevice, String rawContactIdToInsert) {
        boolean querSuccessful = false;
        Cursor mCursor = null;
        boolean isNameEntry = false;
        Uri queryUri = ContactsContract.Data.CONTENT_URI;
        String[] projection = {ContactsContract.Data._ID};
        try {
            // On a new device, the stored name row id is reused only if a row with that id and the
            // StructuredName mimetype still exists; otherwise a new name row is inserted.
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

            // validEntry becomes true only if at least one name part is non-null; a contact with
            // no name parts adds no operation.
            boolean validEntry = false;
            ContentValues value = new ContentValues();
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
            // RAW_CONTACT_ID is set only for inserts. On a new device the caller's raw contact id
            // is used, otherwise the contact's own id. Updates keep the existing row's raw
            // contact.
            if (isNewDevice && !isNameEntry) {
                value.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactIdToInsert);
            } else if (!isNameEntry) {
                value.put(ContactsContract.Data.RAW_CONTACT_ID, contact.getID());
            }
            value.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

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
                // The raw contact insert is added at most once until accountInfoAdded is reset, so
                // later name inserts in the batch do not create extra raw contacts.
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
            querSuccessful = true;
        } catch (Exception e) {
            AppLogger.log(mContext, "restoreContacts" + "  Exception " +
                    "updateName ::" + Utility.getStackTrace(e));
        }
        return querSuccessful;
    }

}
