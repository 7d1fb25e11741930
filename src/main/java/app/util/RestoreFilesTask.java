/*
 * Queues restore downloads of remote files into a local download table, skipping each file that
 * already exists on the device, and then schedules the download work. The constructor fixes one of
 * four modes, and doInBackground dispatches on the mode flags. The modes are a single file
 * described by eleven execute() strings, a set of row positions in one of several content-provider
 * views, a list of paths for a restore, and a list of paths for a folder task. Each mode counts
 * the files it finds already present and posts that count to the UI through the Handler made in
 * onPreExecute. Folder entries are expanded by POSTing a "*" search to a server and letting
 * ResponseParser handle the returned list; certain server error descriptions show a message and
 * then delete all app data.
 */
package app.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.services.BatteryChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.idriveonline.services.NetworkChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.idriveonline.sharelist.ShareListActivity;
import com.dordero.android.workmanager.FilesDownloadWorkManager;
import app.db.DownloadDao;
import app.upload.UtilityWorkManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * The String params are read only in single-file mode, where eleven values are expected in
 * queueFile's order. The String result is the status that onPostExecute hands to the callback.
 */
public class RestoreFilesTask extends BackgroundTask<String, Void, String> {

    /**
     * Remote file paths in "folder/name" form, used in the path-list modes. Each entry must
     * contain a "/", because the path is split at its last slash and substring(0, -1) throws when
     * there is none.
     */
    private ArrayList<String> pathList = null;
    /**
     * Remote folders that are expanded by a server-side "*" search after the individual files in
     * pathList have been handled.
     */
    private ArrayList<String> folderPaths = null;
    /**
     * Used for resources, the content resolver, and the DAO. On ChromeOS devices it is cast to
     * Activity to show a dialog, so on that path it must be an Activity.
     */
    Context context;
    /**
     * Created in onPreExecute on the thread that starts the task. Every UI message from the
     * background methods is posted through it, so it must exist before doInBackground runs.
     */
    private Handler handler = null;
    /**
     * Receives the doInBackground result in onPostExecute; null is allowed and simply skipped.
     */
    UrlListener callback;
    /**
     * Mode flags, set only by the constructors. doInBackground tests isIdList, then isFileList,
     * then isRestoreTask, then isFolderTask, and takes the first one that is true.
     */
    private boolean isFileList;
    private boolean isIdList;
    private boolean isFolderTask;
    private boolean isRestoreTask;
    /**
     * In restore mode this chooses "2" over "1" for row slot 6. In searchFromServer it also
     * chooses account credentials over a session cookie.
     */
    private boolean isShare;
    private String result;
    /**
     * "1" selects the sync variants: the sync parser, the sync account and server in
     * searchCountFromServer and retryLogin, and the plain path parameter instead of the dedup
     * form. In folder-task mode this field holds the constructor's isImage string as given.
     */
    public String syncFlag = "0"; 
    /**
     * Passed to the server searches as the folder argument, which the connection methods place in
     * device_id. In the path-list modes it is also stored in row slot 9 and used as the device
     * argument of the duplicate check.
     */
    public String downloadPath = "";
    public boolean restoreSyncFlag = false;
    /**
     * View identifiers compared against viewType in restoreFromCursor. Each one selects a provider
     * URI, a selection and a sort order.
     */
    private int sortByType = 1, sortByName = 2, folderView = 3, allByName = 4, shareView = 5, folderViewAlt = 6;
    private String syncEnabled = "";
    /**
     * Row positions in the cursor that restoreFromCursor opens; only the position constructors set
     * it.
     */
    private Set<Integer> positions = null;
    private  int viewType = 0;
    /**
     * Opened by restoreFromCursor for the chosen view and closed in that method's finally block.
     */
    private Cursor cursor = null;
    /**
     * folderPath filters the folder and share views by reference folder. With the constructor that
     * takes no path it stays "", so the selection becomes referencefolder=''.
     */
    private String folderPath = "", selection = "", sortOrder = "";
    /**
     * Both counters accumulate across the searchCountFromServer calls made within one
     * processPathList run. They are compared against the size of folderPaths to detect the last
     * folder, and are reset to zero once all folders are done.
     */
    private int processedCount =0, processedFolders = 0;
    /**
     * Static, so it is shared by every instance. It is raised on cancellation and then lowered
     * again at the start of every run.
     */
    public static boolean stopRequested = false;
    /**
     * Created lazily by isAlreadyDownloaded or lookupRecord and reused for later checks.
     */
    DownloadDao downloadDb = null;

    /**
     * Single-file mode. The task must then be executed with eleven strings in queueFile's
     * parameter order. isRestore still decides how slot 6 is filled and which insert is used.
     */
    public RestoreFilesTask(Context context, UrlListener callback, int viewType,
            int zoomView, boolean isRestore, boolean isShare) {
        this.context = context;
        this.callback = callback;
        this.viewType = viewType;
        isFileList = true;
        isIdList = false;
        isFolderTask = false;
        this.isRestoreTask = isRestore;
        this.isShare = isShare;
    }

    /**
     * Position mode for views filtered by folder or share path. The path becomes the reference
     * folder in the selection of folderView, folderViewAlt and shareView.
     */
    public RestoreFilesTask(Context context, UrlListener callback, 
            Set<Integer> pos, int viewType,
            int zoomView, boolean isRestore, boolean isShare, String path) {
        this.context = context;
        this.callback = callback;
        this.positions = pos;
        this.viewType = viewType;
        isFileList = false;
        isIdList = true;
        isFolderTask = false;
        this.isRestoreTask = isRestore;
        this.isShare = isShare;
        folderPath = path;
    }

    /**
     * Position mode for views that need no path. folderPath keeps its "" default.
     */
    public RestoreFilesTask(Context context, UrlListener callback,
            Set<Integer> pos, int viewType,
            int zoomView, boolean isRestore, boolean isShare) {
        this.context = context;
        this.callback = callback;
        this.positions = pos;
        this.viewType = viewType;
        isFileList = false;
        isIdList = true;
        isFolderTask = false;
        this.isRestoreTask = isRestore;
        this.isShare = isShare;
    }

    /**
     * Folder-task mode, handled by processPathList. isImage is stored unchanged as syncFlag, so
     * passing "1" switches parsing and credentials to the sync variants.
     */
    public RestoreFilesTask(Context context,
            UrlListener callback, ArrayList<String> filelist,
            ArrayList<String> folderList, String isImage, String downloadPath) {
        
        this.context = context;
        this.callback = callback;
        isFileList = false;
        isIdList = false;
        isFolderTask = true;
        isRestoreTask = false;
        this.pathList = filelist;
        this.folderPaths = folderList;
        syncFlag = isImage;
        this.downloadPath = downloadPath;
    }

    /**
     * Restore mode, handled by processFolderList. The boolean isSync is turned into the string
     * form used everywhere else: true gives "1" and false gives "0".
     */
    public RestoreFilesTask(Context context, UrlListener callback, ArrayList<String> filelist, ArrayList<String> folderList, boolean isShare, String download_path, boolean isSync) {
        this.context = context;
        this.callback = callback;
        isFileList = false;
        isIdList = false;
        isFolderTask = false;
        isRestoreTask = true;
        pathList = filelist;
        folderPaths = folderList;
        this.isShare = isShare;
        downloadPath = download_path;
        restoreSyncFlag = isSync;
        if(isSync)
            syncFlag = "1";
        else
            syncFlag = "0";
    }

    /**
     * new Handler() binds to the Looper of the calling thread. That is why the task must be
     * started from a thread with a Looper, normally the main thread, for the toasts and dialogs to
     * work.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        handler = new Handler();
    }
    
    @Override
    protected String doInBackground(String... params) {

        // When the task was cancelled before starting, the queued lists are emptied, so the later
        // loops find nothing to do.
        if (isCancelled()) {
            stopRequested = true;
            folderPaths.clear();
            pathList.clear();
        }
        // Clears both the shared flag and the download manager's stopped flag, so work queued by
        // this run is not blocked by an earlier stop.
        stopRequested = false;
        FilesDownloadWorkManager.setDownloadStopped(false);
        
        // Registers the network and battery jobs with the application context, so the registration
        // is not tied to the Activity's lifetime.
        startReceivers(context.getApplicationContext());
        // The order of the tests matters. Position mode can also carry isRestoreTask = true, but
        // isIdList wins here, and isRestoreTask then only changes slot 6 and which insert is used.
        if (isIdList)
            result = restoreFromCursor(positions,  folderPath);
        else if (isFileList)
            result = queueFile(params[0], params[1], params[2],
                    params[3], params[4], params[5], params[6], params[7],
                    params[8], params[9], params[10]);
        else if (isRestoreTask)
            result = processFolderList();
        else if (isFolderTask)
            result = processPathList();
        return result;
    }

    /**
     * Restore-mode worker. Each path in pathList is checked against local media stores and local
     * files; any file not found is inserted straight into the download table. The method then
     * posts the already-restored count, searches each folder on the server, schedules downloads
     * and always returns "SUCCESS".
     */
    private String processFolderList() {

        String errorCode = "SUCCESS";
        if (pathList != null && pathList.size() > 0) {
            int alreadyRestoredCount = 0;
            
            for (int i = 0; i < pathList.size(); i++) {
                String detailsPath = pathList.get(i);
                // For example, "/Dev/Pictures/a.jpg" gives fileName "a.jpg" and referenceFolder
                // "/Dev/Pictures". "/a.jpg" gives an empty folder, which the next step turns into
                // "/".
                String fileName = detailsPath.substring(
                        detailsPath.lastIndexOf("/") + 1,
                        detailsPath.length());
                String referenceFolder  = detailsPath.substring(0,
                        detailsPath.lastIndexOf("/"));
                if (referenceFolder.equals(""))
                    referenceFolder = "/";
                String downloadFilePath = AppUtils.getDownloadPath(context) + referenceFolder;
                // Server-side details for this file. When no record is found, the defaults apply:
                // version "1", with empty size, date, checksum and device.
                HashMap<String, String> resultCursor = AppUtils.getDetailsFromProvider(
                        context, fileName, referenceFolder);
                String version = "1";
                String fileSize = "";
                String lmd = "";
                String chkSum = "";
                String deviceName = "";
                if (resultCursor != null)
                {
                    version = resultCursor.get("version");
                    fileSize = resultCursor.get("contentlength");
                    lmd = resultCursor.get("lastmodifieddate");
                    chkSum = resultCursor.get("chk");
                    deviceName = resultCursor.get("device_id_byserver");
                }
                // With no usable checksum ("NA" or empty), the size string takes its place, so the
                // media check compares size against size.
                if(chkSum.equalsIgnoreCase("NA") || chkSum.equals(""))
                    chkSum = fileSize;
                // The MIME type picks the existence check. A null type matches no branch, so
                // isRestored stays false and the file is always queued.
                String mtype = AppUtils.getMimeType(fileName);
                boolean isRestored = false;
                String originalFileName = fileName;
                String fileType = "other";
                if (mtype != null && mtype.contains("image")) {
                    fileType = "image";
                    // The media-store lookup comes first. Only if it fails is the expected
                    // download location checked, with a single "/" inserted between folder and
                    // name.
                    if (AppUtils.mediaExists(context, fileName, fileSize, chkSum)) 
                        isRestored = true;                    
                    else {
                        String mediaPath;
                        if (downloadFilePath.endsWith("/")) {
                            mediaPath = downloadFilePath + fileName;
                        } else {
                            mediaPath = downloadFilePath + "/"
                                    + fileName;
                        }
                        File mediaFile = new File(mediaPath);
                        if (mediaFile.exists()) {
                            isRestored = true;
                        }
                    }
                }
                else if (mtype != null && mtype.contains("video")) { 
                    fileType = "video"; 
                    // Videos are checked by name and size only; the checksum is not passed.
                    if (AppUtils.videoExists(context, fileName, fileSize)) 
                        isRestored = true;                    
                    else {
                        String mediaPath;
                        if (downloadFilePath.endsWith("/")) {
                            mediaPath = downloadFilePath + fileName;
                        } else {
                            mediaPath = downloadFilePath + "/"
                                    + fileName;
                        }
                        File mediaFile = new File(mediaPath);
                        if (mediaFile.exists()) {
                            isRestored = true;
                        }
                    }
                }else if (mtype != null && mtype.contains("audio")) { 
                    // Audio is recorded with type "other", and only the audio store is checked; no
                    // file path on disk is tested.
                    fileType = "other"; 
                    if (AppUtils.audioExists(context, fileName, fileSize)) 
                        isRestored = true;                    
                }
                else if (mtype != null) {
                    // Non-media files need a device name to find their local storage path. The
                    // server device id is looked up in the device list first.
                    String deviceId = "";
                    if (!deviceName.isEmpty()) {
                        deviceId = AppUtils.getDeviceName(deviceName,
                                com.dordero.android.idriveonline.DeviceList
                                        .getDevices(context));
                    }
                    try {
                        // Fallback that uses the first path segment: "/Dev/Docs" gives "/Dev"
                        // because indexOf("/", 1) is 4. Without a second slash, indexOf returns
                        // -1, the substring throws, and the catch leaves the id empty.
                        if (deviceId.isEmpty())
                            deviceId = referenceFolder.substring(0,
                                    referenceFolder.indexOf("/", 1));
                    } catch (Exception e) {
                        deviceId = "";
                        e.printStackTrace();
                    }
                           
                    // The device part is removed from the remote folder and the remainder is
                    // placed under the local storage path for that folder.
                    String filePath = BackupUtility.stripOtherFilesPrefix(
                            referenceFolder, deviceId);
                    String storagePath = AppUtils.getStoragePath(context, referenceFolder)
                            + filePath; 
                    File file = null;
                    int count = 1;
                    // Looks for a free save name. If a file with the name exists and its length
                    // string equals the server size, the file is restored. Otherwise the name gets
                    // a counter and the check repeats, first in storagePath and then in
                    // downloadFilePath. The loop stops at the first name missing from both places,
                    // and that name is saved in slot 7.
                    do {
                        file = new File(storagePath + File.separator + originalFileName); 
                        if (file.exists()) {
                            
                            String localFileLength1 = AppUtils
                                    .getFileLength(storagePath
                                            + File.separator
                                            + originalFileName); 
                            
                            // Sizes are compared as strings. A local length of "1024" matches only
                            // a server contentlength of exactly "1024".
                            if (localFileLength1.equalsIgnoreCase(fileSize)) {
                                isRestored = true;
                                break; 
                            } 
                            originalFileName = AppUtils
                                    .appendCounterToName(
                                            originalFileName, count);
                            count++;
                        } else {
                            file = new File(downloadFilePath
                                    + File.separator + originalFileName);
                            if (file.exists()) { 
                                String localFileLength2 = AppUtils
                                        .getFileLength(downloadFilePath
                                                + File.separator
                                                + originalFileName);
                                if (localFileLength2
                                        .equalsIgnoreCase(fileSize)) {
                                    isRestored = true;
                                    break;
                                } else {
                                    originalFileName = AppUtils
                                            .appendCounterToName(
                                                    originalFileName,
                                                    count);
                                    count++;
                                }
                            } else
                                break; 
                        }
                    } while (true);
                }
                // Unlike processPathList, no isAlreadyDownloaded check comes before this insert.
                // The row goes to the download table through the ContentValues mapping below.
                if (!isRestored) {
                    insertDownloadRecord(downloadFilePath, setValuesForDownload(
                            fileName, referenceFolder, version, detailsPath, fileType,
                            syncFlag, originalFileName, lmd, downloadPath));
                } else {
                    alreadyRestoredCount++;
                }
            }
            if (alreadyRestoredCount > 0) {
                final String msg = alreadyRestoredCount
                        + " "
                        + context.getResources().getString(R.string.FILES_ALREADY_RESTRORED);
                // The toast or dialog must run on the thread that owns the Handler, because this
                // method runs in the background.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.isChromeOsDevice(context.getApplicationContext()))
                            AppUtils.showMessageDialog((Activity) context,
                            		context.getApplicationContext(), msg);
                        else
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }

                });
            }
        }

        // Folders are skipped once the task is cancelled. Each folder is searched for "*" with
        // downloadPath as the folder argument, and the returned error code is not inspected here.
        if (folderPaths != null && folderPaths.size() > 0 && !isCancelled()) {
            for (int i = 0; i < folderPaths.size(); i++) {
                searchFromServer(folderPaths.get(i), "*", downloadPath);
            }
        }
        // Called on every path, even when nothing was queued, so earlier pending rows also get
        // scheduled.
        UtilityWorkManager.scheduleDownloads(context);
        return errorCode;
    }

    /**
     * Folder-task worker. It matches processFolderList, with four differences: it resolves
     * storage-prefixed folders to local paths, checks for an existing download row before
     * queueing, and adds the server's matched counts for folders. It then shows one combined
     * already-restored message.
     */
    private String processPathList() {

        int totalCount = 0;
        String errorCode = "SUCCESS";
        if (pathList != null && pathList.size() > 0) {
            int alreadyRestoredCount = 0;
            
            for (int i = 0; i < pathList.size(); i++) {
                String detailsPath = pathList.get(i);
                String originalFileName = detailsPath.substring(
                        detailsPath.lastIndexOf("/") + 1,
                        detailsPath.length());
                String referenceFolder  = detailsPath.substring(0,
                        detailsPath.lastIndexOf("/"));
                if (referenceFolder.equals(""))
                    referenceFolder = "/";
                // The default local folder. The image and video branches may replace it, and the
                // replaced value is also used as the download destination when the file is queued.
                String thumbnailPath = AppUtils.getDownloadPath(context) + referenceFolder;
                // This lookup takes syncFlag, so sync and non-sync entries can resolve to
                // different records for the same name and folder.
                HashMap<String, String> resultCursor = AppUtils.getMapForType(
                        originalFileName, referenceFolder, context, syncFlag);
                String version = "1";
                String fileSize = "";
                String lmd = "";
                String chkSum = "";
                String deviceId = "";
                if (resultCursor != null)
                {
                    version = resultCursor.get("version");
                    fileSize = resultCursor.get("contentlength");
                    lmd = resultCursor.get("lastmodifieddate");
                    chkSum = resultCursor.get("chk");
                    deviceId = resultCursor.get("device_id_byserver");
                }
                if(chkSum.equalsIgnoreCase("NA") || chkSum.equals(""))
                    chkSum = fileSize;
                String mtype = AppUtils.getMimeType(originalFileName);
                boolean isRestored = false;
                String fileName = originalFileName;
                String fileType = "other";
                if (mtype != null && mtype.contains("image")) {
                    fileType = "image";
                    if (AppUtils.mediaExists(context, originalFileName, fileSize, chkSum)) 
                        isRestored = true; 
                    
                    else {
                        // Folders carrying a storage prefix are mapped back to the device. The
                        // prefix is stripped, and if the rest contains the download-folder marker,
                        // the path from the marker onward goes under the storage root. Otherwise
                        // the stripped path goes under the download root.
                        if (referenceFolder.contains("External Storage")
                                || referenceFolder.contains("Internal Storage")) {
                            String thumbnailPath1 = BackupUtility
                                    .stripStoragePrefix(referenceFolder);
                            if (thumbnailPath1.contains("IDrive_download")) {
                                // For example, a stripped path "/A/B/<marker>/C" becomes storage
                                // root + "/<marker>/C"; anything before the marker is dropped.
                                String fullPath = thumbnailPath1
                                        .substring(thumbnailPath1
                                                .indexOf("IDrive_download"));
                                fullPath = AppUtils.getStorageRoot(context)
                                        + "/" + fullPath;
                                thumbnailPath = fullPath;
                            } else {
                                thumbnailPath1 = AppUtils.getDownloadPath(context)
                                        + thumbnailPath1;
                                thumbnailPath = thumbnailPath1;
                            }
                        }
                        String mediaPath;
                        if (thumbnailPath.endsWith("/")) {
                            mediaPath = thumbnailPath + originalFileName;
                        } else {
                            mediaPath = thumbnailPath + "/"
                                    + originalFileName;
                        }
                            
                            File mediaFile = new File(mediaPath);
                            if (mediaFile.exists()) {
                                isRestored = true;
                            } 
                        }
                        
                }
                else if (mtype != null && mtype.contains("video")) { 
                    fileType = "video"; 
                    if (AppUtils.videoExists(context, originalFileName, fileSize)) 
                        isRestored = true; 
                    
                    else {
                        // Same path mapping as for images. The rewritten thumbnailPath also
                        // becomes the destination passed to queueDownload.
                        if (referenceFolder.contains("External Storage")
                                || referenceFolder.contains("Internal Storage")) {
                            String thumbnailPath1 = BackupUtility
                                    .stripStoragePrefix(referenceFolder);
                            if (thumbnailPath1.contains("IDrive_download")) {
                                String fullPath = thumbnailPath1
                                        .substring(thumbnailPath1
                                                .indexOf("IDrive_download"));
                                fullPath = AppUtils.getStorageRoot(context)
                                        + "/" + fullPath;
                                thumbnailPath = fullPath;
                            } else {
                                thumbnailPath1 = AppUtils.getDownloadPath(context)
                                        + thumbnailPath1;
                                thumbnailPath = thumbnailPath1;
                            }
                        }
                        String mediaPath;
                        if (thumbnailPath.endsWith("/")) {
                            mediaPath = thumbnailPath + originalFileName;
                        } else {
                            mediaPath = thumbnailPath + "/"
                                    + originalFileName;
                        }
                            
                            File mediaFile = new File(mediaPath);
                            if (mediaFile.exists()) {
                                isRestored = true;
                            } 
                       }
                    
                }
                else if (mtype != null && mtype.contains("audio")) { 
                    fileType = "other"; 
                    if (AppUtils.audioExists(context, originalFileName, fileSize)) {
                        isRestored = true; 
                    }
               }
               else if (mtype != null) {
                    ArrayList<Integer> excludedDuplicateFileTypes = new ArrayList<>();
                       
                    // Non-root folders are resolved through the device name and storage path, like
                    // in processFolderList. A root folder has no device segment, so only
                    // thumbnailPath is probed.
                    if (!referenceFolder.equals("/")) {
                        String deviceId1 = "";
                        try {
                            if (deviceId != null && !deviceId.isEmpty()) {
                                  deviceId1 = AppUtils.getDeviceName(deviceId,
                                            com.dordero.android.idriveonline.DeviceList
                                                    .getDevices(context));
                            }
                            // When the device id yields no name, the first segment of the folder
                            // is used instead; a missing second slash throws and is caught,
                            // leaving the name empty.
                            if (deviceId1.isEmpty())
                                  deviceId1 = referenceFolder.substring(0,
                                        referenceFolder.indexOf("/", 1));
                        } catch (Exception e) {
                              deviceId1 = "";
                            e.printStackTrace();
                        }
                              
                        String filePath = BackupUtility.stripOtherFilesPrefix(
                                  referenceFolder, deviceId1);
                        String storagePath = AppUtils.getStoragePath(context, referenceFolder)
                                  + filePath; 
                        File file = null;
                        int count = 1;
                        // Walks counter-suffixed names. A size match in storagePath or
                        // thumbnailPath ends the loop as restored, and the first name absent from
                        // both becomes the save name in slot 7.
                        do {
                              file = new File(storagePath + File.separator + fileName); 
                            if (file.exists()) {
                                
                                String localFileLength1 = AppUtils
                                          .getFileLength(storagePath
                                                  + File.separator
                                                  + fileName); 
                                
                                if (localFileLength1.equalsIgnoreCase(fileSize)) {
                                    isRestored = true;
                                    break; 
                                } 
                                fileName = AppUtils
                                          .appendCounterToName(
                                                  fileName, count);
                                count++;
                            } else {
                                file = new File(thumbnailPath
                                          + File.separator + fileName);
                                if (file.exists()) { 
                                    String sd1Length = AppUtils
                                            .getFileLength(thumbnailPath
                                                    + File.separator
                                                    + fileName);
                                    if (sd1Length
                                              .equalsIgnoreCase(fileSize)) {
                                        isRestored = true;
                                        break;
                                    } else {
                                        fileName = AppUtils
                                                  .appendCounterToName(
                                                          fileName,
                                                          count);
                                        count++;
                                    }
                                } else {
                                    break; 
                                }
                            }
                          } while (true);
                       }
                       else {
                          // Root-folder variant of the name walk, which only looks under
                          // thumbnailPath.
                          int count = 1;
                             do {
                              File file = new File(thumbnailPath + File.separator + fileName);
                            if (file.exists()) {
                                String plainLength = AppUtils
                                      .getFileLength(thumbnailPath
                                              + File.separator
                                              + fileName);
                                if (plainLength.equalsIgnoreCase(fileSize))
                                {
                                    isRestored = true;
                                    break;
                                 }
                                 else {                          
                                      fileName = AppUtils
                                        .appendCounterToName(fileName,
                                              count);
                                    count++;
                                }
                             } else {
                                break;
                             }
                          } while (true);
                    }
                }
                if (!isRestored) {
                    // Slot 0 keeps the server name and slot 7 the possibly suffixed local name.
                    // downloadPath fills slot 9 and is also the device argument of the duplicate
                    // check.
                    ArrayList<String> row = setValuesForDownload(
                            originalFileName, referenceFolder, version, detailsPath, fileType,
                            syncFlag, fileName, lmd, downloadPath);
                    boolean isExist = isAlreadyDownloaded(context,
                            detailsPath, version, syncFlag, downloadPath);
                    lookupRecord(context, detailsPath);
                    // The row is queued only when no matching download row exists yet, so running
                    // the same selection twice does not add duplicates.
                    if (!isExist)
                        queueDownload(thumbnailPath, row);
                }
                else
                    alreadyRestoredCount++;
            }
            if (alreadyRestoredCount > 0) {
                totalCount = totalCount + alreadyRestoredCount;
            }
        }

        // processedFolders is raised before each search, so the last searchCountFromServer call
        // sees it equal to folderPaths.size() and can report that nothing was processed.
        if (folderPaths != null && folderPaths.size() > 0 && !isCancelled()) {
            for (int i = 0; i < folderPaths.size(); i++) {
                processedFolders++;
                int alreadyDownloadedFileCount = 0;
                alreadyDownloadedFileCount = searchCount(folderPaths.get(i), "*", downloadPath);
                if (alreadyDownloadedFileCount > 0)
                    totalCount += alreadyDownloadedFileCount;
            }
        }
        // Cleared after all folders, so the next run starts its accumulation from zero.
        processedCount = 0;
        processedFolders = 0;
        // A single message sums the local matches and the server-reported matches. For example, 2
        // local files plus 3 from folders gives "5 ...".
        if (totalCount != 0) {
            final String msg = totalCount
                    + " "
                    + context.getResources().getString(R.string.FILES_ALREADY_RESTRORED);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppUtils.isChromeOsDevice(context.getApplicationContext()))
                        AppUtils.showMessageDialog((Activity) context,
                        		context.getApplicationContext(), msg);
                    else
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }

            });
        }
        UtilityWorkManager.scheduleDownloads(context);
        return errorCode;
    }

    /**
     * Single-file mode. Builds the ten-slot row and checks for an existing download row keyed by
     * source path, version, sync flag and server device name. If none exists, the row is inserted
     * by the restore or the generic path, and downloads are then scheduled. The result is always
     * "SUCCESS".
     */
    private String queueFile(String fileName, String referenceFolder,
            String version, String downloadFileStatus,
            String downloadSrcFilePath, String downloadFileType,
            String destFilePath, String isFromSync,
            String fileNameForSave, String lmd, String deviceNameByServer) {
        
        ArrayList<String> row = new ArrayList<String>();
        row.add(0, fileName);
        row.add(1, referenceFolder);
        row.add(2, version);
        row.add(3, downloadFileStatus);
        row.add(4, downloadSrcFilePath);
        row.add(5, downloadFileType);
        // Slot 6 is the share marker in restore mode ("2" for share, "1" otherwise); in other
        // modes it carries the caller's sync flag.
        if(isRestoreTask){
            if(isShare)
                row.add(6, "2");
            else
                row.add(6, "1");
        }
        else
            row.add(6, isFromSync);
        row.add(7, fileNameForSave);
        row.add(8, lmd);
        row.add(9, deviceNameByServer);
        boolean isExist = isAlreadyDownloaded(context,
                downloadSrcFilePath, version, isFromSync, deviceNameByServer);
       
        lookupRecord(context, downloadSrcFilePath);
       
        if (!isExist) {
            // Restore rows go through the local ContentValues mapping, which stores slot 6 as
            // downloadisfromshare. Other rows go through AppUtils.insertDownloadRecord.
            if (isRestoreTask)
                insertDownloadRecord(destFilePath, row);
            else
                queueDownload(destFilePath, row);
        }
        UtilityWorkManager.scheduleDownloads(context);
        return "SUCCESS";
    }

    /**
     * Position mode. It queries the provider table for the current view and walks the requested
     * row positions. Each row is checked against local media and files like in the path modes, and
     * its download row is inserted unless one already exists. It then reports the already-present
     * count and schedules downloads.
     */
    private String restoreFromCursor(Set<Integer> pos,
            String referenceFolder) {

        // Each view uses its own URI, filter and sort order. If viewType matches none of them, the
        // cursor stays null, every position is skipped, and only the scheduling runs.
        if (viewType == folderView) {
            // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
            // "O'Neil" becomes 'O''Neil' in the selection.
            selection = "referencefolder="
                    + DatabaseUtils.sqlEscapeString(referenceFolder) + " AND "
                    + "hasthumbnail" + "="
                    + DatabaseUtils.sqlEscapeString("Y");
            sortOrder = "capturedate DESC";
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.FOLDER_FILES_URI,
                    null, selection, null, sortOrder);

        } else if (viewType == folderViewAlt) {
            selection = "referencefolder="
                    + DatabaseUtils.sqlEscapeString(referenceFolder) + " AND "
                    + "hasthumbnail" + "="
                    + DatabaseUtils.sqlEscapeString("Y");
            sortOrder = "capturedate DESC";
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.SYNC_FOLDER_FILES_URI,
                    null, selection, null, sortOrder);

        } else if (viewType == allByName) {
            selection = "hasthumbnail" + "="
                    + DatabaseUtils.sqlEscapeString("Y");
            sortOrder = "filename COLLATE NOCASE";
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.offlineInfoUri,
                    null, selection, null, sortOrder);

        } else if (viewType == sortByName) {
            selection = "hasthumbnail" + "="
                    + DatabaseUtils.sqlEscapeString("Y");
            sortOrder = "filename COLLATE NOCASE ASC";
            cursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.favInfoUri,
                    null, selection, null, sortOrder);
        } else if (viewType == sortByType) {
            selection = "hasthumbnail" + "="
                    + DatabaseUtils.sqlEscapeString("Y");
            sortOrder = "filetype ,filename COLLATE NOCASE ASC";
            cursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.searchInfoUri,
                    null, selection, null, sortOrder);
        } else if (viewType == shareView) {
            selection = ""
                    + "refrencepathshare"
                    + "="
                    + DatabaseUtils.sqlEscapeString(referenceFolder)
                    + " AND "
                    + "hasthumbnail"
                    + "="
                    + DatabaseUtils.sqlEscapeString("Y");
            sortOrder = "isdevice DESC ,filetype , filename COLLATE NOCASE";
            cursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.SHARE_FILES_URI,
                    null, selection, null, sortOrder);
        }
        // Positions must refer to the same query and sort order the UI showed, because
        // moveToPosition is applied to a freshly queried cursor.
        int alreadyDownloadedFileCount = 0;
        // One try block covers the whole loop. An exception on any row, such as a position outside
        // the cursor, stops the remaining positions, while the count, message and scheduling below
        // still run.
        try {
            Iterator<Integer> iterator = pos.iterator();
            while (iterator.hasNext()) {
                Integer position = iterator.next();
                if (cursor != null) {
                    cursor.moveToPosition(position);
                    ArrayList<String> row = new ArrayList<String>();
                    String curReferenceFolder = cursor
                            .getString(cursor
                                    .getColumnIndex("referencefolder"));
                    String fileName = cursor
                            .getString(cursor
                                    .getColumnIndex("filename"));
                    // The sync marker comes from the row in allByName, is fixed to "1" for
                    // folderViewAlt, and is "0" for every other view.
                    String isFromSync = "0";
                    if (viewType == allByName) {
                        isFromSync = cursor.getString(cursor
                                .getColumnIndex("isfromsync"));
                    } else if (viewType == folderViewAlt) {
                        isFromSync = "1";
                    }
                    String deviceName = "";
                    // The server device id is read only for non-sync rows; sync rows keep an empty
                    // device name.
                    if (!isFromSync.equalsIgnoreCase("1"))
                        deviceName = cursor.getString(cursor
                                .getColumnIndex("device_id_byserver"));
                    String fileType = AppUtils.getMimeType(fileName);
                    String fileType1 = "other";
                    if (fileType.indexOf("image") != -1) {

                    }
                    String version1 = "1";
                    String lastModifiedDate = "";
                    String fileSize = "";
                    String checkSum = "";
                    // Each view reads details from its own lookup. When a lookup returns null, the
                    // defaults apply: version "1" with empty size, date and checksum.
                    if (viewType == sortByType) {
                        HashMap<String, String> map = AppUtils
                        		.getDetailsMap(context, fileName,
                                curReferenceFolder);
                        if (map != null) {
                            version1 = map.get("version");
                            fileSize = map.get("contentlength");
                            lastModifiedDate = map.get("lastmodifieddate");
                            checkSum = map.get("chk");
                        }
                    } else if (viewType == sortByName) {
                        HashMap<String, String> map = AppUtils
                        		.getDetailsWithDefaults(context,
                                fileName, curReferenceFolder);
                        if (map != null) {
                            version1 = map.get("version");
                            fileSize = map.get("contentlength");
                            lastModifiedDate = map.get("lastmodifieddate");
                            checkSum = map.get("chk");
                        }
                    } else if (viewType == allByName) {
                        HashMap<String, String> map = AppUtils.getMapWithDefault(
                                context, fileName, curReferenceFolder);
                        if (map != null) {
                            version1 = map.get("version");
                            fileSize = map.get("contentlength");
                            lastModifiedDate = map.get("lastmodifieddate");
                            checkSum = map.get("chk");
                        }
                    } else if (viewType == shareView) {
                        HashMap<String, String> map = AppUtils
                        		.getDetailsFromProvider(context,
                                fileName, curReferenceFolder);
                        if (map != null) {
                            version1 = map.get("version");
                            fileSize = map.get("contentlength");
                            lastModifiedDate = map.get("lastmodifieddate");
                            checkSum = map.get("chk");
                        }
                    } else if (viewType == folderViewAlt) {
                        HashMap<String, String> map = AppUtils.queryHashMap(
                                context, fileName, curReferenceFolder);
                        if (map != null) {
                            version1 = map.get("version");
                            fileSize = map.get("contentlength");
                            lastModifiedDate = map.get("lastmodifieddate");
                            checkSum = map.get("chk");
                        }
                    } else {
                        HashMap<String, String> map = AppUtils.getSettingsMap(
                                context, fileName, curReferenceFolder);
                        if (map != null) {
                            version1 = map.get("version");
                            fileSize = map.get("contentlength");
                            lastModifiedDate = map.get("lastmodifieddate");
                            checkSum = map.get("chk");
                        }
                    }
                    // Joins folder and name with exactly one "/", for example "/Dev/Pics" +
                    // "a.jpg" gives "/Dev/Pics/a.jpg".
                    String detailsPath = "";
                    if (curReferenceFolder.endsWith("/"))
                        detailsPath = curReferenceFolder + fileName;
                    else
                        detailsPath = curReferenceFolder + "/" + fileName;
                    boolean isRestored = false;
                    String destFilePath = AppUtils.getDownloadPath(context)
                            + curReferenceFolder;
                    String fileNameForSave = fileName;
                    // As in the path modes, a missing or "NA" checksum is replaced by the size.
                    if(checkSum.equalsIgnoreCase("NA") || checkSum.equals(""))
                        checkSum = fileSize;
                    if (fileType.indexOf("image") != -1) {
                        fileType1 = "image";
                        if (AppUtils.mediaExists(context, fileName,
                			fileSize, checkSum)) {
                            isRestored = true;
                        } else {
                            // Same storage-prefix remapping as processPathList. Here it rewrites
                            // destFilePath, which becomes the insert destination if the file is
                            // queued.
                            if (curReferenceFolder
                                    .contains("External Storage")
                                    || curReferenceFolder
                                            .contains("Internal Storage")) {
                                String thumbnailPath1 = BackupUtility
                                        .stripStoragePrefix(curReferenceFolder);
                                if (thumbnailPath1
                                        .contains("IDrive_download")) {
                                    String fullPath = thumbnailPath1
                                            .substring(thumbnailPath1
                                                    .indexOf("IDrive_download"));
                                    fullPath = AppUtils.getStorageRoot(context)
                                            + "/" + fullPath;
                                    destFilePath = fullPath;
                                } else {
                                    thumbnailPath1 = AppUtils.getDownloadPath(context)
                                            + thumbnailPath1;
                                    destFilePath = thumbnailPath1;
                                }
                            }
                            String mediaPath;
                            if (destFilePath.endsWith("/")) {
                                mediaPath = destFilePath + fileName;
                            } else {
                                mediaPath = destFilePath + "/" + fileName;
                            }

                            File mediaFile = new File(mediaPath);
                            if (mediaFile.exists()) {
                                isRestored = true;
                            }
                        }

                    }else if (fileType.indexOf("video") != -1) { 
                        fileType1 = "video"; 
                        if (AppUtils.videoExists(context, fileName, fileSize)) 
                            isRestored = true; 
                        
                        else {
                            if (curReferenceFolder
                                    .contains("External Storage")
                                    || curReferenceFolder
                                            .contains("Internal Storage")) {
                                String thumbnailPath = BackupUtility
                                        .stripStoragePrefix(curReferenceFolder);
                                if (thumbnailPath
                                        .contains("IDrive_download")) {
                                    String fullPath = thumbnailPath.substring(thumbnailPath
                                                    .indexOf("IDrive_download"));
                                    fullPath = AppUtils.getStorageRoot(context)
                                            + "/" + fullPath;
                                    destFilePath = fullPath;
                                } else {
                                    thumbnailPath = AppUtils.getDownloadPath(context)
                                            + thumbnailPath;
                                    destFilePath = thumbnailPath;
                                }
                            }
                            String mediaPath;
                            if (destFilePath.endsWith("/")) {
                                mediaPath = destFilePath + fileName;
                            } else {
                                mediaPath = destFilePath + "/"
                                        + fileName;
                            }
                                File mediaFile = new File(mediaPath);
                                if (mediaFile.exists()) {
                                    isRestored = true;
                                }
                        }
                        
                    }else if (fileType.indexOf("audio") != -1) { 
                        fileType1 = "other"; 
                        if (AppUtils.audioExists(context, fileName, fileSize)) {
                            isRestored = true;  
                        }
                   }
                    else {
                        // Files that are neither image, video nor audio are probed only under
                        // destFilePath, with counter-suffixed names until one is free or a size
                        // matches.
                        int count = 1;
                        do {
                            File file = new File(destFilePath + File.separator
                                    + fileNameForSave);
                            if (file.exists()) {
                                String sd1Length = AppUtils
                                        .getFileLength(destFilePath
                                                + File.separator
                                                + fileNameForSave);
                                if (sd1Length.equalsIgnoreCase(fileSize)) {
                                    isRestored = true;
                                    break;
                                } else {
                                    fileNameForSave = AppUtils
                                            .appendCounterToName(
                                                    fileNameForSave, count);
                                    count++;
                                }
                            } else {
                                break;
                            }
                        } while (true);
                    }
                	// The row gets status "new", and slot 6 is filled like in queueFile. The
                	// duplicate check uses the row's own sync flag and device name.
                	if (!isRestored) {
                    row.add(0, fileName);
                    row.add(1, curReferenceFolder);
                    row.add(2, version1);
                    row.add(3, "new");
                    row.add(4, detailsPath);
                    row.add(5, fileType1);
                    if(isRestoreTask){
                        if(isShare)
                            row.add(6, "2");
                        else
                            row.add(6, "1");
                    }
                    else
                        row.add(6, isFromSync);
                    row.add(7, fileNameForSave);
                    row.add(8, lastModifiedDate);
                    row.add(9, deviceName);
                    boolean isAlreadyExist = isAlreadyDownloaded(context,
                            detailsPath, version1, isFromSync, deviceName);                    
                    lookupRecord(context, detailsPath);                    
                    if (!isAlreadyExist) {
                        // Restore mode writes through the synced-record insert; other modes write
                        // through the plain insert. Both take the destination resolved above.
                        if (isRestoreTask)
                            AppUtils.insertSyncedDownloadRecord(row, context, destFilePath);
                        else
                            AppUtils.insertDownloadRecord(row, context,
                                    destFilePath);                        
                    }
                } else {
                    alreadyDownloadedFileCount++;                    
                }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            // Closed here whether the loop finished or threw, so the provider query is released on
            // every path.
            if (cursor != null)
                cursor.close();
        }
        if (alreadyDownloadedFileCount > 0) {
            final String msg = alreadyDownloadedFileCount
                    + " "
                    + context.getResources().getString(R.string.FILES_ALREADY_RESTRORED);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppUtils.isChromeOsDevice(context.getApplicationContext()))
                        AppUtils.showMessageDialog((Activity) context,
                        		context.getApplicationContext(), msg);
                    else
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            });
        }
        // Scheduling runs even when every position was already present or the loop failed.
        UtilityWorkManager.scheduleDownloads(context);
        return "SUCCESS";
    }

    /**
     * Builds the ten-slot row in the layout shared by every insert in this class: name, folder,
     * version, status "new", source path, type, share or sync marker, save name, lmd and device.
     */
    private ArrayList<String> setValuesForDownload(String fileName, String referenceFolder,
            String version, String downloadSrcFilePath, String downloadFileType,
            String isFromSync,
            String fileNameForSave,
            String lmd, String deviceNameByServer) {
        
        ArrayList<String> row = new ArrayList<String>();
        row.add(0, fileName);
        row.add(1, referenceFolder);
        row.add(2, version);
        row.add(3, "new");
        row.add(4, downloadSrcFilePath);
        row.add(5, downloadFileType);
        if(isRestoreTask){
            if(isShare)
                row.add(6, "2");
            else
                row.add(6, "1");
        }
        else
            row.add(6, isFromSync);
        row.add(7, fileNameForSave);
        row.add(8, lmd);
        row.add(9, deviceNameByServer);
        return row;
    }

    /**
     * Inserts through AppUtils; any exception is dropped, so a failed insert just leaves the file
     * unqueued.
     */
    private void queueDownload(String destFilePath,
            ArrayList<String> value) {
        
        try {
                AppUtils.insertDownloadRecord(value, context, destFilePath);
        } catch (Exception e) {
        }
    }

    /**
     * Maps a ten-slot row to download-table columns; value is the destination directory.
     * downloadisfromsync is always written empty, and slot 6 is stored as downloadisfromshare.
     */
    private void insertDownloadRecord(String value,
            ArrayList<String> dnldCV) {
        
        try {
            ContentValues cv = new ContentValues();
                // Slots 0 to 8 are converted with toString(), so a null there throws and the
                // silent catch skips the whole insert. Slot 9 is passed as is, so a null device is
                // allowed.
                cv.put("filename", dnldCV
                        .get(0).toString());
                cv.put("referencefolder", dnldCV
                        .get(1).toString());
                cv.put("downloaddestfilepath", value);
                cv.put("downloadfileversion", dnldCV
                        .get(2).toString());
                cv.put("downloadfilestatus", dnldCV
                        .get(3).toString());
                cv.put("downloadsrcfilepath", dnldCV
                        .get(4).toString());
                cv.put("downloadfiletype", dnldCV
                        .get(5).toString());
                cv.put("downloadisfromshare", dnldCV
                        .get(6).toString());
                cv.put("downloadisfromsync", "");
                cv.put("downloadfilenameforsave", dnldCV.get(7).toString());
                cv.put("downloadfilelmd", dnldCV.get(8).toString());
                cv.put("device_id_byserver", dnldCV.get(9));
            // A fresh DAO for each insert, separate from the cached downloadDb used by the
            // duplicate checks.
            DownloadDao db = new DownloadDao(context);
            db.insert(cv);
            
        } catch (Exception e) {
        }
    }

    /**
     * Runs the server search for one folder in restore mode. It picks credentials or a session,
     * POSTs the search, and lets ResponseParser process the returned file list under the
     * "restoreshare" tag. It reports matches or account errors and returns a status or error text
     * that callers here do not inspect.
     */
    private String searchFromServer(String pathh, String searchText,
            String curFolderPath) {
        SharedPreferences pref = AppPrefs.getPreferences();
        String userName = "";

        String password = "";
        String serverAddress = "";
        String sessionId = "";
        String dedup = "";
        // With isShare, account credentials are sent. The sync account is used when the share
        // server equals the stored sync server address; otherwise the main account is used with
        // the main server.
        if (isShare) {
            String loginServerAddress = pref.getString(
                    "servername", "");
            String shareLoginServerAddress = pref.getString(
                    "idrive_sync_server_address", "");
            String shareEvsServerName = pref.getString(
                    "shareevsserver", "");
            dedup = pref.getString(
                    "dedup", "no");
            
            if (shareEvsServerName.equalsIgnoreCase(shareLoginServerAddress)) {
                userName = pref.getString(
                        "idrivesync_username", "");
                password = pref.getString(
                        "idrivesync_password", "");
                serverAddress = "https://" + shareLoginServerAddress
                        + "/"
                        + "sc/evs/searchFiles";
            } else {
                userName = pref.getString("username", "");
                password = pref.getString("password", "");
                serverAddress = "https://" + loginServerAddress
                        + "/"
                        + "sc/evs/searchFiles";
                
            }
        } else {
            // Without isShare, the stored share cookie authenticates the request against the
            // stored share server.
            sessionId = pref.getString(
                    "sharecookie", "");
            pref.getString(
                    "sharesession", "");
            String evsServerName = pref.getString(
                    "shareevsserver", "");
            serverAddress = "https://" + evsServerName + "/"
                    + "sc/evs/searchFiles";
        }
        searchText = searchText.trim();
        InputStream is = null;
        String errorCode = "SUCCESS";
        // failures before the response status is read give an empty result
        boolean statusRead = false;
        try {
            AppLogger.appendLog(context, "Search API called DownloadProcessTask1");
            is = openShareConnection(serverAddress, sessionId, searchText,
                    pathh, userName, password, curFolderPath, dedup);

            if (is == null) {
                errorCode = context
                        .getResources().getString(
                                R.string.ERROR_NO_RESPONSE);
            } else {
                
                // syncFlag decides which parser method processes the stream. Both receive the
                // application context, not the Activity.
                ResponseParser rp = new ResponseParser(
                        8, context.getApplicationContext(), isShare);
                if(syncFlag.equals("1"))
                {
                	rp.parseSyncFileList(is, context.getApplicationContext(), null,
               		"restoreshare", true);
                }else
               	 rp.parseFileList(is, context.getApplicationContext(), null,
               	 "restoreshare", Boolean.FALSE, curFolderPath);
                // On "SUCCESS" the matched count is the number of files the parser found already
                // present, and it is shown as the already-restored message.
                if (rp.getResponseStatus().equals("SUCCESS")) {
                    statusRead = true;
                    if (rp.getMatchedCount() > 0) {
                        final String msg = rp.getMatchedCount()
                                + " "
                                + context.getResources().getString(R.string.FILES_ALREADY_RESTRORED);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (AppUtils.isChromeOsDevice(context.getApplicationContext()))
                                    AppUtils.showMessageDialog((Activity) context,
                                    		context.getApplicationContext(), msg);
                                else
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    if (AppUtils.isNetworkConnected(context))
                        AppUtils.logServerResponse(context,
                                serverAddress, "Success", "false");
                }
                else {
                    // Error descriptions are matched in order. The credential, not-configured,
                    // cancelled, blocked and authentication errors show a message and then delete
                    // all app data. Maintenance only shows a message, and an invalid server
                    // address starts a background re-login.
                    errorCode = rp.getErrorDesc();
                    statusRead = true;
                    if (AppUtils.isNetworkConnected(context))
                        AppUtils.logServerResponse(context,
                            serverAddress, "Error : " + errorCode,
                            "true");
                    if (errorCode
                            .equalsIgnoreCase("invalid username or password")
                            || errorCode
                                    .equalsIgnoreCase("INVALID PASSWORD")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        context.getApplicationContext(),
                                        context.getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.ERROR_PASSWORD_CHANGE),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        AppLogger.appendLog(context.getApplicationContext(),
                                "Utility.deleteAlldata() called from DownloadProcessTask - > getSearchResultFromServer_froshare() :: "
                                        + errorCode);
                        // deleteAllData runs right after the toast is posted, not after it is
                        // shown.
                        AppUtils.deleteAllData(context
                                .getApplicationContext());

                    } else if (errorCode.toUpperCase().contains(
                            "ACCOUNT NOT YET CONFIGURED")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        context.getApplicationContext(),
                                        context.getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.accountnotyetconfigured),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                        AppLogger.appendLog(context.getApplicationContext(),
                                "Utility.deleteAlldata() called from DownloadProcessTask - > getSearchResultFromServer_froshare() 1:: "
                                        + errorCode);
                        AppUtils.deleteAllData(context
                                .getApplicationContext());
                    } else if (errorCode
                            .contains("You are trying to access a cancelled account")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        context.getApplicationContext(),
                                        context.getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.try_to_access_cancelled_account),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        AppLogger.appendLog(context.getApplicationContext(),
                                "Utility.deleteAlldata() called from DownloadProcessTask - > getSearchResultFromServer_froshare() 2:: "
                                        + errorCode);
                        AppUtils.deleteAllData(context
                                .getApplicationContext());
                    } else if (errorCode.toUpperCase().contains(
                            "ACCOUNT IS BLOCKED")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        context.getApplicationContext(),
                                        context.getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.account_blocked),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        AppLogger.appendLog(context.getApplicationContext(),
                                "Utility.deleteAlldata() called from DownloadProcessTask - > getSearchResultFromServer_froshare() 3:: "
                                        + errorCode);
                        AppUtils.deleteAllData(context
                                .getApplicationContext());
                    } else if (errorCode
                            .equalsIgnoreCase("AUTHENTICATION FAILED")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        context.getApplicationContext(),
                                        context.getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.MSG_AUTHEHTICATION_FAILED),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        AppLogger.appendLog(context.getApplicationContext(),
                                "Utility.deleteAlldata() called from "
                                        + "DownloadProcessTask - > getSearchResultFromServer_froshare() 4:: "
                                        + errorCode);
                        AppUtils.deleteAllData(context
                                .getApplicationContext());
                    } else if (errorCode
                            .equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")
                            ||
                            errorCode.contains("Your account is temporarily unavailable")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        context.getApplicationContext(),
                                        context.getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.ERROR_ACCOUNT_MAINTENANCE),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (errorCode.toUpperCase().contains("INVALID SERVER ADDRESS")) {
                        retryLogin();
                    }
                }
                // When the parser holds no current item, a "0 out of 0" notification is posted
                // that opens the share list, and the result becomes "FAIL". Within this block that
                // applies after a success with nothing to restore as well as after an error.
                if (rp.getCurrentItem() == null) {
                    NotificationManager notificationManager = (NotificationManager) context
                            .getApplicationContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    long when = System.currentTimeMillis();
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(
                            context, "435264");
                    builder.setSmallIcon(R.drawable.idrive_logo_ticker);
                    builder.setContentTitle("CloudVault");
                    builder.setContentText("0 files out of 0 files downloaded. ");
                    builder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText("Restored file(s) 0 out of 0"));
                    builder.setTicker("Restored file(s) 0 out of 0");
                    builder.setWhen(when);
                    builder.setOnlyAlertOnce(true);
                    builder.setAutoCancel(true);
                    Intent intent = new Intent(context, ShareListActivity.class);
                    // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions,
                    // and FLAG_UPDATE_CURRENT refreshes an existing one with the same request
                    // code.
                    builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    markPasscodeShown(context);
                    // The channel is created before notify because on Android 8 and later a
                    // notification on a missing channel is not shown.
                    AppUtils.createNotificationChannel(notificationManager, "435264", "Restore");
                    notificationManager.notify(123456666, builder.build());
                    errorCode = "FAIL";
                }
            }
        } catch (IOException ie) {
            // A refused connection is reported as account maintenance; any other I/O failure gets
            // the generic connection message.
            if (ie.getMessage() != null && ie.getMessage().contains("Connection refused"))
                errorCode = "ACCOUNT IS UNDER MAINTENANCE";
            else
                errorCode = context.getResources().getString(
                        R.string.server_error_connection_msg);
        } 

        catch (Exception ex) {
            // After the status was read, the parser's description is kept; otherwise the error
            // becomes an empty string.
            if (!statusRead)
                errorCode = "";
        }
        finally {
            try {
                // Runs even when no stream was opened; the NullPointerException from a null stream
                // is swallowed by the catch.
                is.close();
            } catch (Exception e) {
            }
        }
        return errorCode;
    }

    /**
     * Creates a helper for each receiver and registers its job only if it is not already
     * registered, so repeated tasks do not register twice.
     */
    private void startReceivers(Context context) {
        NetworkChangeBroadcastReceiverForNougatAndAbove m_networkReceiver = new NetworkChangeBroadcastReceiverForNougatAndAbove();
        if (!m_networkReceiver.isRegistered(context))
            m_networkReceiver.registerJob(context);

        BatteryChangeBroadcastReceiverForNougatAndAbove m_batteryChangeBroadcastReceiver = new BatteryChangeBroadcastReceiverForNougatAndAbove();
        if (!m_batteryChangeBroadcastReceiver.isRegistered(context))
            m_batteryChangeBroadcastReceiver.registerJob(context);

    }

    /**
     * POSTs a form-encoded search with account credentials to the given server and returns the
     * response body. The body is unzipped when the server replies with gzip content encoding.
     */
    private InputStream openSearchConnection(String serverAddress,
            String userName, String password, String sessionId,
            String searchText, String curFolderPath, String dedup, String deviceName) throws IOException {
        
        try {
            String queryParameters = "uid="
                    + URLEncoder.encode(userName, "UTF-8") + "&pwd="
                    + URLEncoder.encode(password, "UTF-8") + "&searchkey="
                    + URLEncoder.encode(searchText, "UTF-8");
            // With dedup "yes" and non-sync, p carries only the suffix of the folder from
            // getPathSuffix, plus device_id. Otherwise p is the full folder path and no device_id
            // is sent.
            if(dedup.equalsIgnoreCase("yes") && !syncFlag.equals("1"))
                queryParameters += "&p="
                +	URLEncoder.encode(AppUtils.getPathSuffix(curFolderPath), "UTF-8")+
                "&device_id="+ URLEncoder.encode(deviceName,"UTF-8");
            else
                queryParameters += "&p="
                +	URLEncoder.encode(curFolderPath, "UTF-8");
            HttpsURLConnection connection_ = null;
            URL url = new URL(serverAddress);
            connection_ = (HttpsURLConnection) url.openConnection();
            // The app's own socket factory is installed. Certificate and keystore failures become
            // an IOException with a localized message, so callers handle them like network errors.
            try {
                connection_.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            // Headers and method must be set before getOutputStream, because that call connects,
            // and later setRequestProperty calls would throw IllegalStateException.
            connection_.setRequestMethod("POST");
            connection_.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            connection_.setRequestProperty("Accept-Encoding", "gzip");
            connection_.setRequestProperty("User-Agent",
                    "CloudVault-Android(" + AppUtils.getVersionName(context) + ")");
            connection_.setUseCaches(false);
            connection_.setDoInput(true);
            connection_.setDoOutput(true);
            DataOutputStream request = new DataOutputStream(
                    connection_.getOutputStream());
            request.writeBytes(queryParameters);
            request.flush();
            request.close();
            InputStream inputStream_ = connection_.getInputStream();
            String encoding = connection_.getContentEncoding();
            // Only a reported gzip encoding is unwrapped. For example, Content-Encoding "GZIP"
            // matches because the comparison ignores case, while a missing header returns the raw
            // stream.
            return (encoding != null && encoding.equalsIgnoreCase("gzip")) ? new GZIPInputStream(
                    inputStream_) : inputStream_;
                
            
        } catch (IOException e) {
            
            // Rethrows with the original message, or with a localized default when the exception
            // had none.
            String msg = e.getMessage();
            if (msg != null)
                throw new IOException(msg);
            else
                throw new IOException(context.getResources().getString(
                        R.string.server_error_connection_msg));
        }
    }

    /**
     * Search request for the restore path. With isShare it sends credentials in the body;
     * otherwise it sends the session cookie as a header. The response stream is returned the same
     * way as in openSearchConnection.
     */
    private InputStream openShareConnection(String serverAddress,
            String sessionId, String searchText, String curFolderPath,
            String userName, String password, String deviceName, String dedup) throws IOException {
        
    	// The folder always ends with "/", so "/Dev/Pics" is sent as "/Dev/Pics/".
    	if (!curFolderPath.endsWith("/")) {
			curFolderPath = curFolderPath + "/";
		}
        try {
            String queryParameters = "searchkey="
                    + URLEncoder.encode(searchText, "UTF-8");
            javax.net.ssl.HttpsURLConnection connection_ = null;
            URL url = new URL(serverAddress);
            connection_ = (javax.net.ssl.HttpsURLConnection) url
                    .openConnection();
            try {
                connection_.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            connection_.setRequestMethod("POST");
            connection_.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            if (isShare) {
            	queryParameters += "&uid="
                        + URLEncoder.encode(userName, "UTF-8") + "&pwd="
                        + URLEncoder.encode(password, "UTF-8");
                if(dedup.equalsIgnoreCase("yes") && !syncFlag.equals("1"))
	                queryParameters += "&p="
	                +	URLEncoder.encode(AppUtils.getPathSuffix(curFolderPath), "UTF-8")+
	                "&device_id="+ URLEncoder.encode(deviceName,"UTF-8");
                else
	                queryParameters += "&p="
	                +	URLEncoder.encode(curFolderPath, "UTF-8");
            } else {
                // In cookie mode device_id is added only when a device name is given; otherwise
                // only p is sent.
                if(!deviceName.isEmpty())
                    queryParameters += "&p="
                    +	URLEncoder.encode(curFolderPath, "UTF-8")+
                    "&device_id="+ URLEncoder.encode(deviceName,"UTF-8");
                else
                    queryParameters += "&p="
                    +	URLEncoder.encode(curFolderPath, "UTF-8");
                connection_.setRequestProperty("Cookie", sessionId);
            }
            connection_.setRequestProperty("Accept-Encoding", "gzip");
            connection_.setRequestProperty("User-Agent",
                    "CloudVault-Android(" + AppUtils.getVersionName(context) + ")");
            connection_.setUseCaches(false);
            connection_.setDoInput(true);
            connection_.setDoOutput(true);
            DataOutputStream request = new DataOutputStream(
                    connection_.getOutputStream());
            request.writeBytes(queryParameters);
            request.flush();
            request.close();
            InputStream inputStream_ = connection_.getInputStream();
            String encoding = connection_.getContentEncoding();
            return (encoding != null && encoding.equalsIgnoreCase("gzip")) ? new GZIPInputStream(
                    inputStream_) : inputStream_;
                
            
        } catch (ClientProtocolException e) {
            
            throw new ClientProtocolException(e.getMessage());
        } 

        catch (IOException e) {
            
            String msg = e.getMessage();
            if (msg != null)
                throw new IOException(msg);
            else
                throw new IOException(context.getResources().getString(
                        R.string.server_error_connection_msg));
        }
    }
    /**
     * Runs the server-address lookup on a new thread with the sync or main account, chosen by
     * syncFlag. It does not wait and does not repeat the search that failed.
     */
    private void retryLogin() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                SharedPreferences pref = AppPrefs.getPreferences();
                String username = "";

                String password = "";

                if (syncFlag.equals("1")) {
                    username = pref.getString("idrivesync_username", "");
                    password = pref.getString("idrivesync_password", "");
                    HttpUtils.getServerAddress2(username, password, context, true);
                } else {
                    username = pref.getString("username", "");
                    password = pref.getString("password", "");
                    HttpUtils.getServerAddress2(username, password, context, false);
                }
            }
        });
        thread.start();
    }

    /**
     * Restore mode checks shared records by path, version and device, ignoring the sync flag;
     * other modes also match the sync flag. Any exception counts as not found, so the file gets
     * queued.
     */
    private boolean isAlreadyDownloaded(
            Context context, String name, String version, String isFromSync, String deviceId) {
        boolean isExist = false;
        if (downloadDb == null)
            downloadDb = new DownloadDao(context);
        try {
            if(isRestoreTask)
                isExist = downloadDb.existsShared(name, version, deviceId);         
            else
                isExist = downloadDb.exists(name, version,isFromSync,deviceId);          
        } catch (Exception e) {
        }
        return isExist;
    }

    /**
     * Returns the stored status for the source path, or null when there is none or the lookup
     * fails.
     */
    private String lookupRecord(Context context, String name) {
        String status = null;
        if(downloadDb == null)
            downloadDb = new DownloadDao(context);
        try {
                status = downloadDb.findStatusByPath(name);
          } catch (Exception e) {
        }
        return status;
    }
    /**
     * Runs on the main thread. The callback gets the mode's status first, then the number of
     * pending records is read and logged when a network is available.
     */
    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);
        if (callback != null)
            callback.onUrlReceived(result);
        int settingsCount = AppUtils.getSettingsCount(context);
        if(settingsCount != 0)
        {
            if (AppUtils.isNetworkConnected(context))
                AppUtils.logServerResponse(context,
                    "", settingsCount + " File(s) ready to restore",
                    "false");
        }
    }
    
    /**
     * Returns the server's already-present count for one folder; a failure yields 0.
     */
    private int searchCount(String folderPath, String searchTxt, String configPath){
        int alreadyDownloadedFileCount = 0;
        alreadyDownloadedFileCount = searchCountFromServer(folderPath, searchTxt, configPath);
        return alreadyDownloadedFileCount;
    }
    
    /**
     * Counting variant of the server search used by processPathList. It always uses account
     * credentials with the main or sync server, chosen by syncFlag, and parses under the "restore"
     * tag. It returns the matched count and accumulates processedCount across folders.
     */
    private int searchCountFromServer(String pathh, String searchText,
            String curFolderPath) {
        SharedPreferences pref = AppPrefs.getPreferences();
        String userName = pref.getString("username", "");
        String password = pref.getString("password", "");
        // Stored in the field on every call; nothing else in this method reads it.
        syncEnabled = pref.getString("syncEnabled", "");
        String dedup = pref.getString("dedup", "no");
        String loginServerAddress = "";
        if (!syncFlag.equals("1")) {
            loginServerAddress = pref.getString(
                    "servername", "");
            
        } else {
           
            loginServerAddress = pref.getString(
                    "idrive_sync_server_address", "");
            userName = pref.getString(
                    "idrivesync_username", "");
            password = pref.getString(
                    "idrivesync_password", "");
        }
        AppLogger.appendLog(context, "Search API called DownloadProcessTask");
        String serverAddress = "https://" + loginServerAddress + "/"
                + "sc/evs/searchFiles";
        searchText = searchText.trim();
        InputStream is = null;
        int alreadyRestoredCount = 0;
        String errorCode = "SUCCESS";
        try {
            is = openSearchConnection(serverAddress, userName, password, "0",
                    searchText, pathh, dedup, curFolderPath);

            if (is == null) {
                errorCode = context
                        .getResources().getString(
                                R.string.ERROR_NO_RESPONSE);
            } else {
                ResponseParser rp = new ResponseParser(
                        8, context.getApplicationContext());
                if(syncFlag.equals("1"))
                {
                	rp.parseSyncFileList(is, context.getApplicationContext(), null,
                		"restore", true);
                }else
                	 rp.parseFileList(is, context.getApplicationContext(), null,
                	 "restore", Boolean.FALSE, curFolderPath);
                // The status takes one of three routes: success records the matched count, "ERROR"
                // is matched against known descriptions, and a status containing "INVALID SERVER
                // ADDRESS" starts a re-login.
                String response = rp.getResponseStatus();
                if (response.equals("SUCCESS")) {
                    if (rp.getMatchedCount() > 0) {
                        alreadyRestoredCount = rp.getMatchedCount();
                    }
                    if (AppUtils.isNetworkConnected(context))
                        AppUtils.logServerResponse(context,
                                serverAddress, "Success", "false");
                    
                } 
                else if (response.equalsIgnoreCase("ERROR")) {
                    errorCode=rp.getErrorDesc();
                    AppLogger.appendLog(context, "DownloadProcessTask -> getSearchResultFromServer() Search API error response :: " + errorCode);
                    if (AppUtils.isNetworkConnected(context))
                        AppUtils.logServerResponse(context,
                            serverAddress, "Error : " + errorCode,
                            "true");
                    // A missing device only shows a message and still goes on to the
                    // processed-count check below.
                    if (errorCode.equalsIgnoreCase("INVALID DEVICE ID")){
                    	final String errorMsg = context.getResources()
                                .getString(R.string.device_folder_deleted);
                    	handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        context,
                                        errorMsg,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    else if (errorCode
                            .equalsIgnoreCase("invalid username or password")
                            || errorCode
                                    .equalsIgnoreCase("INVALID PASSWORD")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        context.getApplicationContext(),
                                        context.getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.ERROR_PASSWORD_CHANGE),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        AppLogger.appendLog(context.getApplicationContext(),
                                "Utility.deleteAlldata() called from DownloadProcessTask - > getSearchResultFromServer() :: "
                                        + errorCode);
                        AppUtils.deleteAllData(context
                                .getApplicationContext());

                    } else if (errorCode.toUpperCase().contains(
                            "ACCOUNT NOT YET CONFIGURED")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        context.getApplicationContext(),
                                        context.getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.accountnotyetconfigured),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                        AppLogger.appendLog(context.getApplicationContext(),
                                "Utility.deleteAlldata() called from DownloadProcessTask - > getSearchResultFromServer() 1:: "
                                        + errorCode);
                        AppUtils.deleteAllData(context
                                .getApplicationContext());
                    } else if (errorCode
                            .contains("You are trying to access a cancelled account")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        context.getApplicationContext(),
                                        context.getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.try_to_access_cancelled_account),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        AppLogger.appendLog(context.getApplicationContext(),
                                "Utility.deleteAlldata() called from DownloadProcessTask - > getSearchResultFromServer() 2:: "
                                        + errorCode);
                        AppUtils.deleteAllData(context
                                .getApplicationContext());
                    } else if (errorCode.toUpperCase().contains(
                            "ACCOUNT IS BLOCKED")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        context.getApplicationContext(),
                                        context.getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.account_blocked),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        AppLogger.appendLog(context.getApplicationContext(),
                                "Utility.deleteAlldata() called from DownloadProcessTask - > getSearchResultFromServer() 3:: "
                                        + errorCode);
                        AppUtils.deleteAllData(context
                                .getApplicationContext());
                    } else if (errorCode
                            .equalsIgnoreCase("AUTHENTICATION FAILED")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        context.getApplicationContext(),
                                        context.getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.MSG_AUTHEHTICATION_FAILED),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        AppLogger.appendLog(context.getApplicationContext(),
                                "Utility.deleteAlldata() called from "
                                        + "DownloadProcessTask - > getSearchResultFromServer() 4:: "
                                        + errorCode);
                        AppUtils.deleteAllData(context
                                .getApplicationContext());
                    } else if (errorCode
                            .equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        context.getApplicationContext(),
                                        context.getApplicationContext()
                                                .getResources()
                                                .getString(
                                                        R.string.ERROR_ACCOUNT_MAINTENANCE),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // any other error ends the search without updating the counters
                        return alreadyRestoredCount;
                    }
                }
                else if (response.contains("INVALID SERVER ADDRESS")) {
                    retryLogin();
                }
                else {
                    rp.getErrorDesc();
                }
                String size = rp.getCurrentItem() != null
                        ? (String) rp.getCurrentItem().get("size") : null;
                // For example, with three folders that each report 0 processed, the message
                // appears only on the third call, when processedFolders equals 3.
                int restoreCount = rp.getProcessedCount();
                processedCount += restoreCount;
                if (processedCount == 0 && processedFolders == folderPaths.size())
                {
                	final String msg = context
                            .getResources().getString(
                                    R.string.file_count_zero);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    context,
                                    msg,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        } catch (ClientProtocolException cpe) {
            // Connection failures leave the count at zero. A refused connection leaves errorCode
            // unchanged, but only the count is returned, so errors show up only as messages.
            errorCode = context.getResources().getString(
                            R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException ie) {
            if (!String.valueOf(ie.getMessage()).contains(
                   "Connection refused")) {
                    errorCode = context.getResources().getString(
                            R.string.server_error_connection_msg);
                }
        }

        catch (Exception ex) {
        }
        finally {
            try {
                // Closes the stream if one was opened; a null stream throws and the exception is
                // swallowed.
                is.close();
            } catch (Exception e) {
            }
        }
        return alreadyRestoredCount;
    }
    /**
     * commit() writes the flag synchronously, so it is stored before the notification that follows
     * is posted.
     */
    void markPasscodeShown(Context context) {
        SharedPreferences.Editor editor = AppPrefs.getPreferences().edit();
        editor.putString("showPasscode", "y");
        editor.commit();
    }
}
