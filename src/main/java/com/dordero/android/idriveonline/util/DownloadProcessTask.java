/*
 * Turns a user's restore selection into rows in the local download table and then starts the
 * download work. Each constructor sets the mode flags, and doInBackground uses them to pick one of
 * four insert paths: a single pager file, selected thumbnails, a shared list or a plain list. The
 * thumbnail, list and shared-list paths read each file's version, size, modified date and checksum
 * from a local table and skip files already found in the media store or on disk. Every queued file
 * becomes a ten-slot string list whose order the insert helpers rely on. Selected folders are sent
 * to a server search over HTTPS and its response goes to XMLParser, which reports how many files
 * were already downloaded. Toasts go through a Handler made in onPreExecute, and the result string
 * reaches the caller in onPostExecute.
 */
package com.dordero.android.idriveonline.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.download.DownloadInfoDB;
import com.dordero.android.idriveonline.services.BatteryChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.idriveonline.services.NetworkChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.idriveonline.sharelist.ShareListActivity;
import com.dordero.android.jobIntentService.BatteryChangeService;
import com.dordero.android.workmanager.FilesDownloadWorkManager;
import com.dordero.android.workmanager.UtilityWorkManager;

import java.io.ByteArrayOutputStream;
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class DownloadProcessTask extends AsyncTask<String, Void, String> {
    /**
     * Category codes compared with nCategory only in insertDataToDownloadTableForThumb, where each
     * one picks a source table, a selection and a sort order. Callers of the thumbnail
     * constructors must pass one of these values; any other value leaves cursor null, so the key
     * loop queues nothing and still returns SUCCESS.
     */
    private int TYPE_SEARCH = 1;
    private int TYPE_SHORTCUT = 2;
    private int TYPE_GALLERY = 3;
    private int TYPE_OFFLINE = 4;
    private int TYPE_SHARELIST = 5;
    private int TYPE_SYNC = 6;
    /**
     * Cursor positions of the selected thumbnails. Each is passed to moveToPosition on the
     * category query, so the keys must index rows in the same filtered and sorted order that the
     * query uses.
     */
    private Set<Integer> keySet = null;
    private int nCategory = 0;
    /**
     * isFromPager, isFromThumb and isFromList pick the insert path. isFromShare picks the
     * shared-list path for the shared-list constructor; set with pager or thumb, it only switches
     * slot 6, the duplicate check and the insert call to their share variants.
     */
    private boolean isFromPager = false;
    private boolean isFromThumb = false;
    private boolean isFromList = false;
    private boolean isFromShare = false;
    /**
     * While sharing, picks "2" over "1" for slot 6 of each row and decides whether the search
     * posts account credentials or the stored share cookie.
     */
    private boolean isFromSharedByMe;
    /**
     * Full remote paths chosen in list or shared mode. Each entry in filePath must contain a
     * slash, because the name and folder are split at its last slash; folderPath entries are
     * expanded by a server search.
     */
    private ArrayList<String> filePath = null;
    private ArrayList<String> folderPath = null;
    /**
     * "1" sends folder searches to the sync server with sync credentials, selects the sync parser
     * overloads and is stored in slot 6 of list rows; any other value uses the main account.
     */
    public String isSyncList = "0";
    /**
     * Device id posted with each folder search and stored in slot 9 of list and shared-list rows.
     */
    public String deviceIdbyServ = "";
    public boolean isSynAcc = false;
    private String strSyncEnabled ="";
    /**
     * Query over the thumbnail category's table; opened in insertDataToDownloadTableForThumb and
     * closed in that method's finally block, so it is only valid during that call.
     */
    private Cursor cursor = null;
    /**
     * Folder that the gallery, sync and share-list thumbnail queries filter on; only the
     * eight-argument constructor sets it.
     */
    private String referenceFolder = "";
    private String strSelection = "";
    private String strSortOrder = "";
    /**
     * Created on first use by checkDownloadFileExists or checkStatusForPath and then reused for
     * the rest of the task.
     */
    DownloadInfoDB downloadInfo = null;
    /**
     * Static, so every instance sees the same value; it is unrelated to the isCancelled() method,
     * which the insert paths call to test whether this task was cancelled.
     */
    public static boolean isCancelled;
    private String result;

    /**
     * Receives the result in onPostExecute; when it is null the result is dropped without error.
     */
    DownloadProcessInterface activity;
    Context myCon;

    /**
     * Pager mode, for one file whose details arrive as eleven strings in execute(). The category
     * is kept but not used on this path, and listPosition is not stored.
     */
    public DownloadProcessTask(Context context, DownloadProcessInterface activity, int category, int listPosition, boolean isShare, boolean isFromSharedByMe) {
        this.activity = activity;
        this.myCon = context;
        this.nCategory = category;
        isFromPager = true;
        isFromThumb = false;
        isFromList = false;
        this.isFromShare = isShare;
        this.isFromSharedByMe = isFromSharedByMe;
    }

    /**
     * List mode, with isSyncList and the device id given by the caller and isFromShare cleared, so
     * rows use the plain insert and duplicate check.
     */
    public DownloadProcessTask(Context context, DownloadProcessInterface activity, ArrayList<String> filePath, ArrayList<String> folderPath,
                               String isSyncList, String deviceIdbyServ) {
        this.activity = activity;
        this.myCon = context;
        isFromPager = false;
        isFromThumb = false;
        isFromList = true;
        isFromShare = false;
        this.filePath = filePath;
        this.folderPath = folderPath;
        this.isSyncList = isSyncList;
        this.deviceIdbyServ = deviceIdbyServ;
    }

    /**
     * Shared-list mode. isSyncRestore sets isSynAcc and maps to isSyncList "1" or "0", so a sync
     * restore makes the folder search use the sync parser overload.
     */
    public DownloadProcessTask(Context context, DownloadProcessInterface activity, ArrayList<String> filePath, ArrayList<String> folderPath,
                               boolean isFromsharedbyme, String deviceIdbyServerStr, boolean isSyncRestore) {
        this.activity = activity;
        this.myCon = context;
        isFromPager = false;
        isFromThumb = false;
        isFromList = false;
        isFromShare = true;
        this.filePath = filePath;
        this.folderPath = folderPath;
        this.isFromSharedByMe = isFromsharedbyme;
        deviceIdbyServ = deviceIdbyServerStr;
        isSynAcc = isSyncRestore;
        if (isSynAcc) {
            isSyncList = "1";
        } else {
            isSyncList = "0";
        }
    }

    /**
     * Thumbnail mode without a reference folder, so the gallery, sync and share-list queries
     * filter on referenceFolder's initial value.
     */
    public DownloadProcessTask(Context context, DownloadProcessInterface activity, Set<Integer> keySet, int category, int listPosition, boolean isShare,
                               boolean isFromSharedByMe) {
        this.activity = activity;
        this.myCon = context;
        this.keySet = keySet;
        this.nCategory = category;
        isFromPager = false;
        isFromThumb = true;
        isFromList = false;
        this.isFromShare = isShare;
        this.isFromSharedByMe = isFromSharedByMe;
    }

    /**
     * Thumbnail mode with the folder that the gallery, sync and share-list queries filter by; the
     * other categories ignore it.
     */
    public DownloadProcessTask(Context context, DownloadProcessInterface activity, Set<Integer> keySet, int category, int listPosition, boolean isShare,
                               boolean isFromSharedByMe, String referenceFolder) {
        this.activity = activity;
        this.myCon = context;
        this.keySet = keySet;
        this.nCategory = category;
        isFromPager = false;
        isFromThumb = true;
        isFromList = false;
        this.isFromShare = isShare;
        this.isFromSharedByMe = isFromSharedByMe;
        this.referenceFolder = referenceFolder;
    }




    /**
     * Dispatches on the mode flags and returns the insert path's result, which onPostExecute
     * passes to the callback. Every insert path ends by calling startDownloadService.
     */
    @Override
    protected String doInBackground(String... strings) {
        // When the task was cancelled before it got here, both lists are emptied so the list and
        // shared-list paths queue nothing; this step needs both lists to be non-null.
        if(isCancelled()) {
            isCancelled = true;
            folderPath.clear();
            filePath.clear();
        }
        // Both cancel flags are cleared before any row is queued and before startDownloadService
        // runs at the end of the chosen insert path.
        isCancelled = false;
        FilesDownloadWorkManager.setCancelAllFlag(false);
        // Listeners are registered before any insert, on the application context rather than on
        // myCon.
        registerReceivers(myCon.getApplicationContext());
         // Flags are tested in the order thumb, pager, share, list, so a pager or thumb task with
         // isFromShare set still takes its own path; only the shared-list constructor reaches
         // insertDataToDownloadTableForListShare.
         if(isFromThumb) {
            result = insertDataToDownloadTableForThumb(keySet, referenceFolder);
        } else if(isFromPager) {
            // Pager callers must pass at least eleven strings in this order: name, reference
            // folder, version, status, source path, type, destination folder, sync flag, save
            // name, modified date and device id.
            result = insertDataToDownloadTableForPager(strings[0], strings[1], strings[2], strings[3],
                    strings[4], strings[5],strings[6], strings[7], strings[8], strings[9], strings[10]);
        } else if(isFromShare){
             result = insertDataToDownloadTableForListShare();
         }else if(isFromList) {
             result = insertDataToDownloadTableForList();
         }
        return result;
    }
    private Handler handler;
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A Handler built with no arguments is bound to the looper of the thread that runs
        // onPreExecute; every Toast in this class is posted through it rather than shown from
        // doInBackground.
        handler = new Handler();
    }

    @Override
    protected void onPostExecute(String resp) {
        super.onPostExecute(resp);
        // Forwards the insert path's result to the caller when a callback was given.
        if (activity != null) {
            activity.onDownloadProcessCompleted(resp);
        }
    }



    /**
     * Queues each selected thumbnail: it queries the category's table, moves to each key's row,
     * reads version, size, date and checksum, and skips files that already exist locally. An
     * exception inside the loop is caught outside it, so the remaining keys are skipped, but the
     * cursor is still closed, the toast still shows and the download service still starts.
     */
    private String insertDataToDownloadTableForThumb(Set<Integer> keySet, String referencefolderPath){
        if (nCategory == TYPE_GALLERY) {
            // sqlEscapeString quotes and escapes the folder so it can be concatenated into the
            // selection. Only rows marked with thumbnails are returned, so each key position
            // counts rows in this filtered, sorted set.
            strSelection = "referencefolder=" + DatabaseUtils.sqlEscapeString(referencefolderPath)
                    + " AND hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
            strSortOrder = "capturedate DESC";
            cursor = myCon.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE, null,
                    strSelection, null, strSortOrder);
        } else if(nCategory == TYPE_SYNC) {
            strSelection = "referencefolder=" + DatabaseUtils.sqlEscapeString(referencefolderPath)
                    + " AND hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
            strSortOrder = "capturedate DESC";
            cursor = myCon.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_SYNC_FILE_INFO_TABLE, null,
                    strSelection, null, strSortOrder);
        } else if(nCategory == TYPE_OFFLINE) {
            // The offline, shortcut and search categories do not filter by folder, only by the
            // thumbnail flag, and each has its own sort order.
            strSelection = "hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
            strSortOrder = "filename COLLATE NOCASE";
            cursor = myCon.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, null,
                    strSelection, null, strSortOrder);
        } else if(nCategory == TYPE_SHORTCUT) {
            strSelection = "hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
            strSortOrder = "filename COLLATE NOCASE ASC";
            cursor = myCon.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, null
                    , strSelection, null, strSortOrder);
        } else if(nCategory == TYPE_SEARCH) {
            strSelection = "hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
            strSortOrder = "filetype ,filename COLLATE NOCASE ASC";
            cursor = myCon.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_SEARCH_INFO_TABLE, null
                    , strSelection, null, strSortOrder);
        }else if(nCategory == TYPE_SHARELIST) {
            // Share rows are matched on the refrencepathshare column, not on referencefolder as in
            // the gallery and sync queries.
            strSelection = "refrencepathshare=" + DatabaseUtils.sqlEscapeString(referencefolderPath)
                    + " AND hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
            strSortOrder = "isdevice DESC ,filetype , filename COLLATE NOCASE";
            // Sort order is "isdevice desc ,filetype , filename NOCASE"
            cursor = myCon.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_SHARE_INFO_TABLE, null
                    , strSelection, null, strSortOrder);
        }
        // Counts every skipped file of any type, not only photos; one toast reports the total
        // after the loop.
        int photoCount =0;

        String fileNamePath = "", fileName = "", refFolder = "";
        int i = 0;
        ArrayList<String> alData = new ArrayList<String>();
        String downloadPath = "";
        String contentLength = "", modifiedDate = "", version = "", chk = "";
        try {
            for (Iterator iter = keySet.iterator(); iter.hasNext(); ) {
                i = (Integer) iter.next();
                if(cursor != null) {
                    cursor.moveToPosition(i);
                    alData = new ArrayList<String>();
                    // The folder is read from each row rather than from the referencefolder
                    // argument, so search, shortcut and offline rows keep their own folders.
                    refFolder = cursor.getString(cursor.getColumnIndex("referencefolder"));
                    fileName = cursor.getString(cursor.getColumnIndex("filename"));
                    String fileNameForSave = fileName;
                    String isFromSync = "";
                    // Offline rows carry their own sync flag, the sync category is always "1" and
                    // all others "0". A value of "1" skips reading device_id_byserver from the
                    // row, leaving the device id at its initial value.
                    if(nCategory == TYPE_OFFLINE) {
                        isFromSync = cursor.getString(cursor.getColumnIndex("isfromsync"));
                    }
                    else if(nCategory == TYPE_SYNC) {
                        isFromSync = "1";
                    } else {
                        isFromSync = "0";
                    }

                    String deviceIdbyServer = "";

                    if(!isFromSync.equalsIgnoreCase("1")) {
                        deviceIdbyServer = cursor.getString(cursor
                                .getColumnIndex("device_id_byserver"));
                    }

                    String mimeType = Utility.getMimeTypeFromExtension(fileName);
                    // index is where "image" occurs in the MIME type, or -1 when there is no type;
                    // a value above -1 sends the file down the image branch, which is tested
                    // before video and audio.
                    int index = mimeType != null ? mimeType.indexOf("image") : -1;

                    // Reset for each key so a failed lookup does not carry the previous file's
                    // values; version falls back to "1" when no table row is found.
                    contentLength = "";
                    modifiedDate = "";
                    version = "1";
                    chk = "";
                    // Each category reads its details from its own table through Utility; the
                    // final else covers the gallery category.
                    if(nCategory == TYPE_SEARCH) {
                        HashMap<String, String> hashMap = Utility.getFileSizeVersionFromSearchTable(myCon, fileName, refFolder);
                        if(hashMap != null) {
                            version = hashMap.get("version");
                            contentLength = hashMap.get("contentlength");
                            modifiedDate = hashMap.get("lastmodifieddate");
                            chk = hashMap.get("chk");

                        }
                    } else if(nCategory == TYPE_SHORTCUT) {
                        HashMap<String, String> hashMap = Utility.getFileSizeVersionFromShortcutTable(myCon, fileName, refFolder);
                        if(hashMap != null) {
                            version = hashMap.get("version");
                            contentLength = hashMap.get("contentlength");
                            modifiedDate = hashMap.get("lastmodifieddate");
                            chk = hashMap.get("chk");

                        }
                    } else if(nCategory == TYPE_OFFLINE) {
                        HashMap<String, String> hashMap = Utility.getFileSizeVersionFromOfflineTable(myCon, fileName, refFolder);
                        if(hashMap != null) {
                            version = hashMap.get("version");
                            contentLength = hashMap.get("contentlength");
                            modifiedDate = hashMap.get("lastmodifieddate");
                            chk = hashMap.get("chk");

                        }
                    }else if(nCategory == TYPE_SHARELIST) {
                        HashMap<String, String> hashMap = Utility.getFileSizeVersionFromShareTable(myCon, fileName, refFolder);
                        if(hashMap != null) {
                            version = hashMap.get("version");
                            contentLength = hashMap.get("contentlength");
                            modifiedDate = hashMap.get("lastmodifieddate");
                            chk = hashMap.get("chk");
                        }
                    }
                    else if(nCategory == TYPE_SYNC) {
                        HashMap<String, String> hashMap = Utility.getFileSizeVersionFromSyncFileListTable(myCon, fileName, refFolder);
                        if(hashMap != null) {
                            version = hashMap.get("version");
                            contentLength = hashMap.get("contentlength");
                            modifiedDate = hashMap.get("lastmodifieddate");
                            chk = hashMap.get("chk");
                        }
                    }

                    else {
                        HashMap<String, String> hashMap = Utility.getFileSizeVersionFromFileListTable(myCon, fileName, refFolder);
                        if(hashMap != null) {
                            version = hashMap.get("version");
                            contentLength = hashMap.get("contentlength");
                            modifiedDate = hashMap.get("lastmodifieddate");
                            chk = hashMap.get("chk");

                        }

                    }
                    // Joins folder and name with exactly one slash: "/a/" with "b.jpg" and "/a"
                    // with "b.jpg" both give "/a/b.jpg".
                    if(refFolder.endsWith("/")) {
                        fileNamePath = refFolder + fileName;
                    } else {
                        fileNamePath = refFolder + "/" + fileName;
                    }

                    // Default local destination is the download root followed by the remote
                    // folder; the image and video branches may replace it.
                    downloadPath = Utility.getRootDownloadPath(myCon) + refFolder;
                    // When the checksum is missing or "NA", the content length is passed as chk to
                    // the photo media check instead.
                    if(chk.equalsIgnoreCase("NA") ||chk.equals("")) {
                        chk = contentLength;
                    }
                    // A file with no MIME type for its extension is typed "other" and gets no
                    // media or disk check, so it is queued unless the download table already has
                    // it.
                    if(mimeType == null) {
                        mimeType = "other";
                    } else if(index>-1) {
                        if(Utility.isPhotoExistInMedia(myCon, fileName, contentLength, chk)) {
                            photoCount++;
                            continue;
                        } else {

                            // Files from device storage folders may have been restored into an
                            // incremental folder. When the path from
                            // selectedFile_incrementalCheckForPhotos contains the download-folder
                            // segment, everything from that segment on is appended to the root
                            // that omits the segment, so it appears only once; otherwise the whole
                            // path is appended to the normal root.
                            if(refFolder.contains("External Storage") || refFolder.contains("Internal Storage")) {
                                String path = UtilityBackupAll.selectedFile_incrementalCheckForPhotos(refFolder);
                                if(path.contains("IDrive_download")) {
                                    String downloadDestinationFolder = path.substring(path.indexOf("IDrive_download"));

                                    downloadDestinationFolder = "/"+downloadDestinationFolder;
                                    downloadPath = Utility.getRootDownloadPathIgnoringIDriveDownload(myCon)
                                            + downloadDestinationFolder;
                                } else {
                                    downloadPath = Utility.getRootDownloadPath(myCon) + path;
                                }

                            }

                            // The destination is checked for the plain file name only; a photo
                            // found there counts as restored and is skipped.
                            String p = "";
                            if (downloadPath.endsWith("/")) {
                                p = downloadPath + fileName;
                            } else {
                                p = downloadPath + "/" + fileName;
                            }
                            File photoFile = new File(p);
                            if(photoFile.exists()) {
                                photoCount++;
                                continue;
                            } else {
                                // An image that is not found locally is queued with its type
                                // normalized to "image".
                                mimeType = "image";
                            }
                        }
                    }
                    else if(mimeType.contains("video")) {
                        // Videos follow the same two checks as images: first the media store by
                        // name and size, then the possibly incremental destination folder.
                        if(Utility.isVideoExistInMedia(myCon, fileName,contentLength)) {
                            photoCount++;
                            continue;
                        } else {
                            // check the incremental download folders for videos too
                            if(refFolder.contains("External Storage") || refFolder.contains("Internal Storage")) {
                                String path = UtilityBackupAll.selectedFile_incrementalCheckForPhotos(refFolder);
                                if(path.contains("IDrive_download")) {
                                    String downloadDestinationFolder = path.substring(path.indexOf("IDrive_download"));

                                    downloadDestinationFolder = "/"+downloadDestinationFolder;
                                    downloadPath = Utility.getRootDownloadPathIgnoringIDriveDownload(myCon)
                                            + downloadDestinationFolder;
                                } else {
                                    downloadPath = Utility.getRootDownloadPath(myCon) + path;
                                }
                            }

                            String p = "";
                            if (downloadPath.endsWith("/")) {
                                p = downloadPath + fileName;
                            } else {
                                p = downloadPath + "/" + fileName;
                            }
                            File videoFile = new File(p);
                            if(videoFile.exists()) {
                                photoCount++;
                                continue;
                            } else {
                                mimeType = "video";
                            }
                        }
                    }
                    else if(mimeType.contains("audio")) {
                        // Audio is only looked up in the media store, with no folder check, and a
                        // track that is not found is queued as type "other".
                        if(Utility.isMusicFileExistInMedia(myCon, fileName,contentLength)) {
                            photoCount++;
                            continue;
                        } else {
                            mimeType = "other";
                        }
                    } else {
                        // a file of the same size under this name or a renamed copy counts as already restored
                        ArrayList<String> files = new ArrayList<>();
                        boolean filesAvailable = false;
                        files.add(fileName);
                        boolean fileExists = true;
                        for (int z=1; fileExists; z++) {
                            File file = new File(downloadPath + File.separator + files.get(files.size() - 1));
                            if(file.exists()) {
                                String size = Utility.getFileSize(downloadPath + File.separator + files.get(files.size() - 1));
                                if(size.equalsIgnoreCase(contentLength)) {
                                    filesAvailable = true;
                                    fileExists = false;
                                } else {
                                    files.add(Utility.getFileNameForDownloadIncrementalCheck(files.get(files.size() - 1), z));
                                }
                            } else {
                                filesAvailable = false;
                                fileExists = false;
                            }
                        }
                        if(filesAvailable) {
                            photoCount++;
                            continue;
                        } else {

                            // The first free name becomes the save name, so the download does not
                            // overwrite a same-named local file of a different size.
                            fileNameForSave = files.get(files.size() - 1);
                            mimeType = "other";
                        }
                    }

                    // Fixed slot order: name, folder, version, status "new", source path, type,
                    // source flag, save name, modified date, device id.
                    // insertDataToDownloadTable_forShare maps these indexes to columns, so the
                    // order must not change.
                    alData.add(0, fileName);
                    alData.add(1, refFolder);
                    alData.add(2, version);
                    alData.add(3, "new");
                    alData.add(4, fileNamePath);
                    alData.add(5, mimeType);
                    // Slot 6 holds "2" for shared-by-me, "1" for shared-with-me, and otherwise the
                    // sync flag worked out above.
                    if(isFromShare) {
                        if(isFromSharedByMe) {
                            alData.add(6, "2");
                        } else {
                            alData.add(6, "1");
                        }
                    } else {
                        alData.add(6, isFromSync);
                    }
                    alData.add(7, fileNameForSave);
                    alData.add(8, modifiedDate);
                    alData.add(9, deviceIdbyServer);

                    // A row already in the download table for this path and version, and for the
                    // same flag and device, is not inserted a second time.
                    boolean isFilePresent = checkDownloadFileExists(myCon,fileNamePath,version,isFromSync, deviceIdbyServer);
                    checkStatusForPath(myCon,fileNamePath);
                    if(!isFilePresent) {
                        // Share tasks use Utility's share insert; all other tasks use the plain
                        // one, both with the resolved destination folder.
                        if(isFromShare) {
                            Utility.insertDataToDownldTable_share(alData, myCon, downloadPath);
                        } else {
                            Utility.insertDataToDownldTable(alData, myCon, downloadPath);
                        }
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Built on the worker and posted, so the toast text is fixed before the Runnable runs.
        if(photoCount > 0) {
            final String strToastMsg = photoCount + " "+ myCon.getResources().getString(R.string.FILES_ALREADY_RESTRORED);

            handler.post( new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(myCon, strToastMsg, Toast.LENGTH_LONG).show();
                }
            });

        }
        // Runs even when nothing was queued or the loop failed, so any rows already in the table
        // still get processed.
        UtilityWorkManager.startDownloadService(myCon);

        return "SUCCESS";
    }

    /**
     * Builds one row from the eleven execute() strings, with no media or disk existence checks,
     * and queues it unless the download table already has it; the status and destination come from
     * the caller as given.
     */
    private String insertDataToDownloadTableForPager(String fileName, String refencefolder,
                                                     String version, String status,String fileNamepath,
                                                     String fileType, String downLoadPath, String isFromSync, String fileNameForSave,
                                                     String modifiedDate, String deviceIdFromServerCursor){

        ArrayList<String> alData = new ArrayList<String>();

        alData.add(0, fileName);
            alData.add(1, refencefolder);
        alData.add(2, version);
        alData.add(3, status);
        alData.add(4, fileNamepath);
        alData.add(5, fileType);
        // Same slot 6 rule as the thumbnail path: "2" or "1" for shares, otherwise the caller's
        // sync flag.
        if(isFromShare) {
            if (isFromSharedByMe) {
                alData.add(6, "2");
            } else {
                alData.add(6, "1");
            }
        } else {
            alData.add(6, isFromSync);
        }
            alData.add(7, fileNameForSave);
        alData.add(8, modifiedDate);
        alData.add(9, deviceIdFromServerCursor);

        // The caller's sync flag is passed even for shares; checkDownloadFileExists ignores it
        // when isFromShare is set.
        boolean isFilePresent = checkDownloadFileExists(myCon,fileNamepath,version,isFromSync,deviceIdFromServerCursor);
        checkStatusForPath(myCon,fileNamepath);
        if(!isFilePresent) {
            if(isFromShare) {
                insertDataToDownloadTable_forShare(downLoadPath, alData);
            } else {
                insertDataToDownloadTable(downLoadPath, alData);
            }
        }
        UtilityWorkManager.startDownloadService(myCon);

        return "SUCCESS";
    }

    /**
     * Queues each selected file after the same local checks as the thumbnail path, then expands
     * each folder through a server search. The toast total adds files skipped here to the
     * already-downloaded counts returned by the folder searches.
     */
    private String insertDataToDownloadTableForList() {
        String fileName = "", strLocalLocation = "", fileNamePath = "";

        int photoCount =0, videoCount = 0, otherFilesCount = 0;
        int alreadyRestoredCount = 0;
        if (filePath != null && filePath.size() > 0) {
            for (int i = 0; i < filePath.size(); i++) {
                fileNamePath = this.filePath.get(i);
                // Splits at the last slash: "/Docs/a.txt" gives name "a.txt" and folder "/Docs";
                // "/a.txt" gives an empty folder, which is turned into "/".
                fileName = fileNamePath.substring(
                        fileNamePath.lastIndexOf("/") + 1,
                        fileNamePath.length());
                strLocalLocation = fileNamePath.substring(0,
                        fileNamePath.lastIndexOf("/"));
                if (strLocalLocation.equals("")) {
                    strLocalLocation = "/";
                }

                String contentLength = "", modifiedDate = "", version = "";
                String chk = "";

                String downLoadPath = Utility.getRootDownloadPath(myCon);

                downLoadPath = downLoadPath + strLocalLocation;

                // Looks the file up in the file-list table with isSyncList, so sync and
                // main-account rows stay apart.
                HashMap<String, String> hashMap = Utility.getFileSizeVersionFromFileListTable(myCon, fileName, strLocalLocation, isSyncList);

                String deviceIdFromServerCursor = "";

                // The per-file device id comes only from the table row; without a row it stays at
                // its initial value and the defaults below apply.
                if (hashMap != null) {
                    version = hashMap.get("version");
                    contentLength = hashMap.get("contentlength");
                    modifiedDate = hashMap.get("lastmodifieddate");
                    chk = hashMap.get("chk");
                    deviceIdFromServerCursor =
                            hashMap.get("device_id_byserver");
                } else {
                    contentLength = "";
                    modifiedDate = "";
                    version = "1";
                    chk = "";
                }
                if(chk.equalsIgnoreCase("NA") ||chk.equals("")) {
                    chk = contentLength;
                }

                String mimeType = Utility.getMimeTypeFromExtension(fileName);
                String fileNameForSave = fileName;

                boolean fileExists = false;
                if(mimeType != null) {
                    if(mimeType.contains("image")) {
                        if(Utility.isPhotoExistInMedia(myCon, fileName, contentLength, chk)) {
                            photoCount++;
                            // photoCount, videoCount and otherFilesCount are only ever summed, so
                            // which counter a hit adds to does not change the toast.
                            fileExists = true;
                        } else {
                            if(strLocalLocation.contains("External Storage") || strLocalLocation.contains("Internal Storage")) {
                                String path = UtilityBackupAll.selectedFile_incrementalCheckForPhotos(strLocalLocation);
                                if(path.contains("IDrive_download")) {
                                    String downloadDestinationFolder = path.substring(path.indexOf("IDrive_download"));
                                    downloadDestinationFolder = "/"+downloadDestinationFolder;
                                    downLoadPath = Utility.getRootDownloadPathIgnoringIDriveDownload(myCon)
                                            + downloadDestinationFolder;
                                } else {
                                    downLoadPath = Utility.getRootDownloadPath(myCon) + path;
                                }

                            }

                            String p = "";
                            if (downLoadPath.endsWith("/")) {
                                p = downLoadPath + fileName;
                            } else {
                                p = downLoadPath + "/" + fileName;
                            }
                            File photoFile = new File(p);
                            if(photoFile.exists()) {
                                photoCount++;
                                fileExists = true;
                            } else {
                                mimeType = "image";
                            }
                        }
                    }
                    else if(mimeType.contains("video")) {
                        if(Utility.isVideoExistInMedia(myCon, fileName, contentLength)) {
                            videoCount++;
                            fileExists = true;
                        } else {
                            // check the incremental download folders for videos too
                            if(strLocalLocation.contains("External Storage") || strLocalLocation.contains("Internal Storage")) {
                                String path = UtilityBackupAll.selectedFile_incrementalCheckForPhotos(strLocalLocation);
                                if(path.contains("IDrive_download")) {
                                    String downloadDestinationFolder = path.substring(path.indexOf("IDrive_download"));
                                    downloadDestinationFolder = "/"+downloadDestinationFolder;
                                    downLoadPath = Utility.getRootDownloadPathIgnoringIDriveDownload(myCon)
                                            + downloadDestinationFolder;
                                } else {
                                    downLoadPath = Utility.getRootDownloadPath(myCon) + path;
                                }
                            }

                            String p = "";
                            if (downLoadPath.endsWith("/")) {
                                p = downLoadPath + fileName;
                            } else {
                                p = downLoadPath + "/" + fileName;
                            }
                            File videoFile = new File(p);
                            if(videoFile.exists()) {
                                otherFilesCount++;
                                fileExists = true;
                            } else {
                                mimeType = "video";
                            }
                        }
                    }
                    else if(mimeType.contains("audio")) {
                        if(Utility.isMusicFileExistInMedia(myCon, fileName,contentLength)) {
                            otherFilesCount++;
                            fileExists = true;
                        } else {
                            mimeType = "other";
                        }
                    } else {
                        // check the incremental download folder and renamed copies as well
                        ArrayList<String> files = new ArrayList<>();
                        boolean filesAvailable = false;
                        // Below a folder, both an incremental restore folder and the plain
                        // destination are checked. The device folder name comes from the device id
                        // when one resolves; otherwise it is the first path segment, so
                        // "/Dev/Docs" gives "/Dev". A one-segment location such as "/Docs" has no
                        // second slash, so substring throws and the catch sets an empty name.
                        if(!strLocalLocation.equals("/")) {

                            String rootDrive_deviceName;
                            try {
                                String deviceName = "";
                                if (!deviceIdFromServerCursor.isEmpty()) {
                                    deviceName = Utility.getDeviceFolderName(deviceIdFromServerCursor, DeviceList.getDeviceList(myCon));
                                }

                                if (!deviceName.isEmpty()) {
                                    rootDrive_deviceName = deviceName;
                                } else {
                                    rootDrive_deviceName = strLocalLocation.substring(0, strLocalLocation.indexOf("/", 1));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                rootDrive_deviceName = "";
                            }

                            // The incremental folder is resolved from the remote folder and the
                            // device name, under the root given by getRootDownloadPathNew for this
                            // location.
                            String incrementalPath = UtilityBackupAll.selectedFile_incrementalCheck(strLocalLocation, rootDrive_deviceName);
                            String incrementalDownLoadPath = Utility.getRootDownloadPathNew(myCon, strLocalLocation) + incrementalPath;

                            files.add(fileName);
                            boolean isExists = true;
                            // Each name is tried in the incremental folder first and then in the
                            // plain destination. A size mismatch in either moves to the next
                            // renamed variant; the loop ends when neither folder has the name, or
                            // one of them has it with the expected size.
                            for (int z=1; isExists; z++) {
                                File downFile = new File(incrementalDownLoadPath + File.separator + files.get(files.size() - 1));
                                if(downFile.exists()) {
                                    String downSize = Utility.getFileSize(incrementalDownLoadPath + File.separator + files.get(files.size() - 1));
                                    if(downSize.equalsIgnoreCase(contentLength)) {
                                        filesAvailable = true;
                                        isExists = false;
                                        otherFilesCount++;
                                    } else {
                                        files.add(Utility.getFileNameForDownloadIncrementalCheck(files.get(files.size() - 1), z));
                                    }
                                } else {
                                    File file = new File(downLoadPath + File.separator + files.get(files.size() - 1));
                                    if(file.exists()) {
                                        String size = Utility.getFileSize(downLoadPath + File.separator + files.get(files.size() - 1));
                                        if(size.equalsIgnoreCase(contentLength)) {
                                            filesAvailable = true;
                                            isExists = false;
                                            otherFilesCount++;
                                        } else {
                                            files.add(Utility.getFileNameForDownloadIncrementalCheck(files.get(files.size() - 1), z));
                                        }
                                    } else {
                                        filesAvailable = false;
                                        isExists = false;
                                    }
                                }

                            }
                        } else {
                            // Files directly under "/" skip the incremental folder and only check
                            // the plain destination with the same renaming loop.
                            files.add(fileName);
                            boolean isExists = true;
                            for (int z=1; isExists; z++) {
                                File file = new File(downLoadPath + File.separator + files.get(files.size() - 1));
                                if(file.exists()) {
                                    String size = Utility.getFileSize(downLoadPath + File.separator + files.get(files.size() - 1));
                                    if(size.equalsIgnoreCase(contentLength)) {
                                        filesAvailable = true;
                                        isExists = false;
                                        otherFilesCount++;
                                    } else {
                                        files.add(Utility.getFileNameForDownloadIncrementalCheck(files.get(files.size() - 1), z));
                                    }
                                } else {
                                    filesAvailable = false;
                                    isExists = false;
                                }
                            }
                        }
                        if(filesAvailable) {
                            fileExists = true;
                        } else {
                            fileExists = false;
                            fileNameForSave = files.get(files.size() - 1);
                            mimeType = "other";
                        }

                    }

                } else {
                    mimeType = "other";
                }

                // A file found locally is counted above and never reaches the duplicate check or
                // the insert.
                if(fileExists) {
                    continue;
                }

                ArrayList<String> alData2 = new ArrayList<String>();
                alData2.add(0, fileName);
                alData2.add(1, strLocalLocation);
                alData2.add(2, version);
                alData2.add(3, "new");
                alData2.add(4, fileNamePath);
                alData2.add(5, mimeType);
                // Slot 6 is the task's isSyncList and slot 9 the task-wide deviceIdbyServ, not the
                // per-file id read from the table.
                alData2.add(6, isSyncList);
                alData2.add(7, fileNameForSave);
                alData2.add(8, modifiedDate);
                alData2.add(9, deviceIdbyServ);

                boolean isFilePresent = checkDownloadFileExists(myCon, fileNamePath, version, isSyncList, deviceIdbyServ);
                checkStatusForPath(myCon, fileNamePath);
                if(!isFilePresent) {
                    // For images and videos downLoadPath may already point at the incremental
                    // folder picked above, so the download goes there.
                    insertDataToDownloadTable(downLoadPath, alData2);
                }


            }
            // Only set when files were given; folder results are added below.
            alreadyRestoredCount = photoCount + otherFilesCount + videoCount;
        }


        if (folderPath != null && folderPath.size() > 0) {
            // Folder searches are skipped once the task is cancelled; each search returns its own
            // already-downloaded count for the toast.
            if(!isCancelled()) {
                for (int i = 0; i < folderPath.size(); i++) {
                    fileNamePath = this.folderPath.get(i);
                    alreadyRestoredCount += doSearchForFolder(fileNamePath, "*", deviceIdbyServ);
                }
            }
        }

        if (alreadyRestoredCount != 0) {
            final String strToastMsg =
                    alreadyRestoredCount + " "+ myCon.getResources().getString(R.string.FILES_ALREADY_RESTRORED);

            handler.post( new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(myCon, strToastMsg, Toast.LENGTH_LONG).show();
                }
            });


        }

        // Started after both files and folders are handled, even when nothing new was queued.
        UtilityWorkManager.startDownloadService(myCon);
        return "SUCCESS";
    }

    /**
     * Shared-list variant. Details come from the share table; images and videos are checked in the
     * media store and the plain destination only, while other files always check the incremental
     * folder too. Folders go to the shared search, which shows its own toast and returns no count,
     * and the duplicate check passes an empty sync flag.
     */
    private String insertDataToDownloadTableForListShare() {

        ArrayList<String> alData = null;
        String fileName = "", strLocalLocation = "", filenamepath = "";

        if (filePath != null && filePath.size() > 0) {
            int alreadyRestoredCount = 0;
            String downLoadPath = "";
            String contentLength = "", modifiedDate = "", version = "";
            String chk = "";
            // Declared outside the loop, but every branch below assigns it, so no value carries
            // over from one file to the next.
            boolean isPresent = false;
            for (int i = 0; i < filePath.size(); i++) {
                filenamepath = filePath.get(i);
                fileName = filenamepath.substring(
                        filenamepath.lastIndexOf("/") + 1,
                        filenamepath.length());
                strLocalLocation = filenamepath.substring(0,
                        filenamepath.lastIndexOf("/"));
                if (strLocalLocation.equals("")) {
                    strLocalLocation = "/";
                }

                downLoadPath = Utility.getRootDownloadPath(myCon);

                downLoadPath = downLoadPath + strLocalLocation;

                HashMap<String, String> hashMap = Utility.getFileSizeVersionFromShareTable(myCon, fileName, strLocalLocation);
                String deviceIdFromServerCursor = "";
                if (hashMap != null) {
                    version = hashMap.get("version");
                    contentLength = hashMap.get("contentlength");
                    modifiedDate = hashMap.get("lastmodifieddate");
                    chk = hashMap.get("chk");
                    deviceIdFromServerCursor = hashMap.get("device_id_byserver");

                } else {
                    contentLength = "";
                    modifiedDate = "";
                    version = "1";
                    chk = "";
                }
                if(chk.equalsIgnoreCase("NA") ||chk.equals("")) {
                    chk = contentLength;
                }

                String mimeType = Utility.getMimeTypeFromExtension(fileName);
                String fileNameForSave = fileName;

                if(mimeType != null) {
                    if(mimeType.contains("image")) {
                        isPresent = Utility.isPhotoExistInMedia(myCon, fileName, contentLength, chk);
                        if(!isPresent) {
                            String p = "";
                            if(downLoadPath.endsWith("/")) {
                                p=downLoadPath+fileName;
                            } else {
                                p = downLoadPath+"/"+fileName;
                            }
                            File photoFile = new File(p);
                            if(photoFile.exists()) {
                                isPresent = true;
                            }
                        }
                        // Images and videos keep their normalized type whether or not they were
                        // found; only a found file is skipped.
                        mimeType = "image";
                    }
                    else if(mimeType.contains("video")) {
                        isPresent = Utility.isVideoExistInMedia(myCon, fileName, contentLength);
                        if(!isPresent) {
                            String p = "";
                            if(downLoadPath.endsWith("/")) {
                                p=downLoadPath+fileName;
                            } else {
                                p = downLoadPath+"/"+fileName;
                            }
                            File videoFile = new File(p);
                            if(videoFile.exists()) {
                                isPresent = true;
                            }
                        }
                        mimeType = "video";
                    }
                    else if(mimeType.contains("audio")) {
                        // Audio is looked up in the media store only and queued as "other" when
                        // missing.
                        isPresent = Utility.isMusicFileExistInMedia(myCon, fileName,contentLength);
                        mimeType = "other";
                    } else {
                        // check the incremental download folder and renamed copies as well
                        ArrayList<String> files = new ArrayList<>();
                        boolean filesAvailable = false;
                        // Same device-name rule as the list path, but when substring throws here
                        // the catch leaves the name at its initial value.
                        String rootDrive_deviceName = "";
                        String deviceName = "";
                        if (!deviceIdFromServerCursor.isEmpty()) {
                            deviceName = Utility.getDeviceFolderName(deviceIdFromServerCursor, DeviceList.getDeviceList(myCon));
                        }

                        try {
                            if (!deviceName.isEmpty()) {
                                rootDrive_deviceName = deviceName;
                            } else {
                                rootDrive_deviceName = strLocalLocation.substring(0, strLocalLocation.indexOf("/", 1));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String incrementalPath = UtilityBackupAll.selectedFile_incrementalCheck(strLocalLocation, rootDrive_deviceName);
                        String incrementalDownLoadPath = Utility.getRootDownloadPathNew(myCon, strLocalLocation) + incrementalPath;

                        files.add(fileName);
                        boolean isExists = true;
                        // Same two-folder renaming loop as the list path; it stops at the first
                        // name missing from both folders or matching contentLength in either.
                        for (int z=1; isExists; z++) {
                            File downFile = new File(incrementalDownLoadPath + File.separator + files.get(files.size() - 1));
                            if(downFile.exists()) {
                                String downSize = Utility.getFileSize(incrementalDownLoadPath + File.separator + files.get(files.size() - 1));
                                if(downSize.equalsIgnoreCase(contentLength)) {
                                    filesAvailable = true;
                                    isExists = false;
                                } else {
                                    files.add(Utility.getFileNameForDownloadIncrementalCheck(files.get(files.size() - 1), z));
                                }
                            } else {
                                File file = new File(downLoadPath + File.separator + files.get(files.size() - 1));
                                if(file.exists()) {
                                    String size = Utility.getFileSize(downLoadPath + File.separator + files.get(files.size() - 1));
                                    if(size.equalsIgnoreCase(contentLength)) {
                                        filesAvailable = true;
                                        isExists = false;
                                    } else {
                                        files.add(Utility.getFileNameForDownloadIncrementalCheck(files.get(files.size() - 1), z));
                                    }
                                } else {
                                    filesAvailable = false;
                                    isExists = false;
                                }
                            }

                        }
                        if(filesAvailable) {
                            isPresent =  true;
                        } else {
                            isPresent =  false;
                            fileNameForSave = files.get(files.size() - 1);
                            mimeType = "other";
                        }

                    }

                } else {
                    isPresent = false;
                    mimeType = "other";
                }

                // Found files only raise the toast count and are not queued.
                if(isPresent) {
                    alreadyRestoredCount++;
                    continue;
                }

                alData = new ArrayList<String>();
                alData.add(0, fileName);
                alData.add(1, strLocalLocation);
                alData.add(2, version);
                alData.add(3, "new");
                alData.add(4, filenamepath);
                alData.add(5, mimeType);
                // Slot 6 is always a share marker here: "2" for shared-by-me, else "1".
                if(isFromSharedByMe) {
                    alData.add(6, "2");
                } else {
                    alData.add(6, "1");
                }

                alData.add(7, fileNameForSave);
                alData.add(8, modifiedDate);
                alData.add(9, deviceIdbyServ);

                // With isFromShare set, checkDownloadFileExists uses the share lookup, which
                // ignores the sync flag.
                boolean isFilePresent = checkDownloadFileExists(myCon, filenamepath, version, "", deviceIdbyServ);
                if(!isFilePresent) {
                    insertDataToDownloadTable_forShare(downLoadPath, alData);
                }

            }
            // Counts only the files skipped in this loop; folder searches toast their own counts
            // separately.
            if (alreadyRestoredCount > 0) {
                final String strToastMsg =
                        alreadyRestoredCount + " "+ myCon.getResources().getString(R.string.FILES_ALREADY_RESTRORED);
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(myCon, strToastMsg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }


        // The cancellation test sits in the same condition, so no folder search starts once the
        // task is cancelled.
        if (folderPath != null && folderPath.size() > 0 && !isCancelled()) {
            for (int i = 0; i < folderPath.size(); i++) {
                filenamepath = folderPath.get(i);
                getSearchResultFromServer_froshare(filenamepath, "*", deviceIdbyServ);
            }
        }

        UtilityWorkManager.startDownloadService(myCon);

        return "SUCCESS";
    }

    /**
     * Returns the download status recorded for the path, or null when the lookup throws; it shares
     * the lazily created downloadInfo with checkDownloadFileExists.
     */
    private String checkStatusForPath(Context mContext,String fileNamePath) {
        if (downloadInfo == null) {
            downloadInfo = new DownloadInfoDB(mContext);

        }
        String status = null;
        try {

            status = downloadInfo.getDownloadStatusForPath(fileNamePath);
        } catch (Exception e){

        }

        return status;
    }

    /**
     * isFromShare picks the share lookup, matched on path, version and device id; otherwise the
     * sync flag is matched too. Any exception counts as not present, so the caller inserts the
     * row.
     */
    private boolean checkDownloadFileExists(Context mContext,String fileNamePath,String version,String isFromSync, String deviceIdByserver) {
        boolean isFilePresent = false;
        if (downloadInfo == null) {
            downloadInfo = new DownloadInfoDB(mContext);

        }

        try {
            if(isFromShare) {
                isFilePresent = downloadInfo.isFilePresent_Share(fileNamePath,version,deviceIdByserver);
            } else {
                isFilePresent = downloadInfo.isFilePresent(fileNamePath, version,isFromSync,deviceIdByserver);
            }
        } catch (Exception e){

        }

        return isFilePresent;
    }

    /**
     * Wrapper over Utility.insertDataToDownldTable that swallows any failure, so one bad row does
     * not stop the loop that called it.
     */
    private void insertDataToDownloadTable(String downLoadPath, ArrayList<String> alData) {
        try {
            Utility.insertDataToDownldTable(alData, myCon, downLoadPath);
        } catch (Exception e) {

        }
    }

    /**
     * Maps the ten slots to download-table columns, with the destination taken from the argument
     * and downloadisfromsync always written empty. It opens its own DownloadInfoDB rather than the
     * cached one, and any failure is dropped silently.
     */
    private void insertDataToDownloadTable_forShare(String downLoadPath, ArrayList<String> alData) {
        try {

            ContentValues cv = new ContentValues();
            cv.put("filename", alData.get(0).toString());
            cv.put("referencefolder", alData.get(1).toString());
            cv.put("downloaddestfilepath", downLoadPath);
            cv.put("downloadfileversion", alData.get(2).toString());
            cv.put("downloadfilestatus", alData.get(3).toString());
            cv.put("downloadsrcfilepath", alData.get(4).toString());
            cv.put("downloadfiletype", alData.get(5).toString());
            cv.put("downloadisfromshare", alData.get(6).toString());
            cv.put("downloadisfromsync", "");
            cv.put("downloadfilenameforsave", alData.get(7).toString());
            cv.put("downloadfilelmd", alData.get(8).toString());
            cv.put("device_id_byserver", alData.get(9));
            DownloadInfoDB downloadInfo = new DownloadInfoDB(myCon);
            downloadInfo.insertUploadInfo(cv);

        } catch (Exception e) {

        }
    }

    /**
     * Searches every file in the folder through the main or sync search and returns how many were
     * already downloaded.
     */
    private int doSearchForFolder(String fileName, String searchKey, String deviceIdbyServ) {
        return getSearchResultFromServer(fileName, searchKey, deviceIdbyServ);
    }

    /**
     * Returns the already-downloaded count that getMD5TreeCallFromServer reports for the folder.
     */
    private int doMD5SearchForFolder(String fileName) {
        return getMD5TreeCallFromServer(fileName);
    }

    /**
     * Posts a form-encoded search for remotefile and returns the response body, unwrapped from
     * gzip when the server reports it. Shared-by-me requests carry uid and pwd, and for dedup
     * accounts outside sync a mapped path plus device id; shared-with-me requests send the path,
     * the device id when given, and the share cookie.
     */
    private InputStream OpenHttpConnectionForSearch_share(String urlString, String cookie,
                                                          String searchString, String remotefile, String strUid, String strPwd, String deviceId, String dedupValue) throws IOException {
        InputStream in = null;

        DataOutputStream dos;
        // Forces a trailing slash, so "/Docs" is searched as "/Docs/".
        if (remotefile.endsWith("/")) {

        } else {
            remotefile = remotefile + "/";
        }
        try {
            String strDataToPost = "searchkey="
                    + URLEncoder.encode(searchString, "UTF-8");

            URL url = new URL(urlString);

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {
                // Any of the four key or certificate errors from the socket factory is rethrown as
                // one IOException carrying the client-certificate message, which the callers
                // handle like any other I/O failure.
                conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
            } catch (CertificateException e1) {
                String strError = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(strError);
            } catch (NoSuchAlgorithmException e1) {
                String strError = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(strError);
            } catch (KeyStoreException e1) {
                String strError = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(strError);
            } catch (KeyManagementException e1) {
                String strError = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(strError);
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            if(isFromSharedByMe) {
                strDataToPost += "&uid=" + URLEncoder.encode(strUid, "UTF-8") + "&pwd=" + URLEncoder.encode(strPwd, "UTF-8");

                // This is added for dedup accounts
                if(dedupValue.equalsIgnoreCase("yes") && !isSyncList.equals("1")) {
                    String dedupPath = Utility.getFilePathforDedupUsers(remotefile);
                    strDataToPost +="&p="+ URLEncoder.encode(dedupPath, "UTF-8");
                    strDataToPost +="&device_id="+ URLEncoder.encode(deviceId, "UTF-8");
                } else {
                    strDataToPost +="&p="+ URLEncoder.encode(remotefile, "UTF-8");
                }
            } else {
                if (!deviceId.isEmpty()) {
                    strDataToPost +="&p="+ URLEncoder.encode(remotefile, "UTF-8");
                    strDataToPost +="&device_id="+ URLEncoder.encode(deviceId, "UTF-8");
                } else {
                    strDataToPost +="&p="+ URLEncoder.encode(remotefile, "UTF-8");
                }
                // The cookie header is set only for shared-with-me requests; shared-by-me requests
                // send credentials in the body instead.
                conn.setRequestProperty("Cookie", cookie);
            }
            // Asks for gzip; the Content-Encoding check below decides whether to unwrap the
            // response.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(myCon) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Writing the body before getInputStream sends the request. writeBytes keeps only the
            // low byte of each char, which holds here because URLEncoder leaves only ASCII in the
            // body.
            dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(strDataToPost);
            dos.flush();
            dos.close();
            in = conn.getInputStream();
            String headerEncoding = conn.getContentEncoding();
            if (headerEncoding != null && headerEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

        } catch (ClientProtocolException e) {
            // ClientProtocolException is rethrown as its own type so callers that catch it
            // separately still can.
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            // IOExceptions without a message are replaced by the generic connection-error text, so
            // callers always get a message.
            String msg = e.getMessage();
            if (msg != null) {
                throw new IOException(msg);
            } else {
                String strError = myCon.getResources().getString(
                        R.string.server_error_connection_msg);
                throw new IOException(strError);
            }
        }

        return in;
    }
    /**
     * Same request shape as the share variant, but always with uid and pwd and no cookie.
     * referencePath is sent as given, without the trailing slash the share variant adds, and the
     * dedup mapping applies when dedup is "yes" and this is not a sync list.
     */
    private InputStream OpenHttpConnectionForSearch(String urlString,
                                                    String strUserName, String strPassword, String strRecursive,
                                                    String keyWord, String referencePath, String dedupValue, String deviceId) throws IOException {
        DataOutputStream dos;
        InputStream in = null;
        try {
            String strDataToPost = "uid="
                    + URLEncoder.encode(strUserName, "UTF-8") + "&pwd="
                    + URLEncoder.encode(strPassword, "UTF-8")
                    +  "&searchkey="
                    + URLEncoder.encode(keyWord, "UTF-8");
            // The dedup check matches "yes" without regard to case.
            if(dedupValue.equalsIgnoreCase("yes") && !isSyncList.equals("1")) {
                String dedupRefPath = Utility.getFilePathforDedupUsers(referencePath);
                strDataToPost +="&p="+ URLEncoder.encode(dedupRefPath, "UTF-8");
                strDataToPost +="&device_id="+ URLEncoder.encode(deviceId, "UTF-8");
            } else {
                strDataToPost +="&p="+ URLEncoder.encode(referencePath, "UTF-8");
            }
            URL url = new URL(urlString);

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {
                conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
            } catch (CertificateException e1) {
                String strError = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(strError);
            } catch (NoSuchAlgorithmException e1) {
                String strError = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(strError);
            } catch (KeyStoreException e1) {
                String strError = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(strError);
            } catch (KeyManagementException e1) {
                String strError = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(strError);
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(myCon) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(strDataToPost);
            dos.flush();
            dos.close();
            in = conn.getInputStream();
            String headerEncoding = conn.getContentEncoding();
            if (headerEncoding != null && headerEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
        } catch (IOException e) {
            String msg = e.getMessage();
            if (msg != null) {
                throw new IOException(msg);
            } else {
                String strError = myCon.getResources().getString(
                        R.string.server_error_connection_msg);
                throw new IOException(strError);
            }
        }
        return in;
    }

    /**
     * Sets showPasscode to "y" with commit, which writes synchronously, so the value is stored
     * before the notification that follows is posted.
     */
    void putShowPasscodeInPreferences(final Context context) {
        SharedPreferences pref = context.getSharedPreferences("IDrivePrefFile", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("showPasscode", "y");
        editor.commit();
    }

    /**
     * Runs one folder search on the main or sync account and returns how many files the parser
     * reports as already downloaded, or 0 when the request or parse fails. strVal records each
     * outcome; the user sees toasts and, when the parser has no drive details, a restore
     * notification.
     */
    private int getSearchResultFromServer(String fNamePath, String searchKey, String deviceIdbyServ) {

        SharedPreferences myprefs = myCon.getSharedPreferences("IDrivePrefFile",
                0);
        String username = myprefs.getString("username", "");
        String password = myprefs.getString("password", "");
        strSyncEnabled = myprefs.getString("syncEnabled", "");
        String dedup = myprefs.getString("dedup","no");

        String strVal = "";
        String strSearch = "";
        String searchServerAddress = "";
        // A sync list switches the server and the credentials to the sync account's stored values.
        if (isSyncList.equals("1")) {
            searchServerAddress = myprefs.getString("idrive_sync_server_address", "");
            username = myprefs.getString("idrivesync_username", "");
            password = myprefs.getString("idrivesync_password", "");
        } else {
            searchServerAddress = myprefs.getString("servername", "");
        }
        // The search endpoint is built from the stored host only.
        String searchUrl = "https://" + searchServerAddress + "/sc/evs/searchFiles";

        strSearch = searchKey.trim();
        int alreadyDownloadedCount = 0;
        InputStream in = null;
        try {
            in = OpenHttpConnectionForSearch(searchUrl, username, password, "0", strSearch, fNamePath, dedup, deviceIdbyServ);
            // Callers pass "*" as the key, so the folder search is meant to return every file
            // under fNamePath.
            if (in == null) {
                strVal = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
                return alreadyDownloadedCount;
            } else {

                XMLParser parser = new XMLParser(8,
                        myCon.getApplicationContext());

                // The sync overload takes a boolean and no device id; the main-account overload
                // also gets the device id.
                if (isSyncList.equals("1")) {
                    parser.parseDocument(in, myCon.getApplicationContext(), null, "restore", true);
                } else {
                    parser.parseDocument(in, myCon.getApplicationContext(), null, "restore", false, deviceIdbyServ);
                }
                strVal = parser.getResponse();
                if (strVal.equals("SUCCESS")) {

                    strVal = "SUCCESS";
                    // The count is taken only on SUCCESS; error outcomes return 0.
                    if (parser.getTotalFileCountAlreadyDownloaded() > 0) {
                        alreadyDownloadedCount = parser.getTotalFileCountAlreadyDownloaded();
                    }
                } else if (strVal.equalsIgnoreCase(
                        "ERROR")) {

                    strVal = (parser.getErrorMessage());
                    // The invalid-device-id error gets a specific toast; other errors only set
                    // strVal.
                    if (strVal.equalsIgnoreCase("INVALID DEVICE ID")) {
                        final String finalSearchResult = myCon.getResources().getString(R.string.device_folder_deleted);
                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(myCon, finalSearchResult, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else if (!(strVal.indexOf("INVALID SERVER ADDRESS")
                        == -1)) {
                    strVal = "INVALID SERVER ADDRESS";
                    getServerThreadCall();
                } else {

                    strVal = parser.getErrorMessage();
                }

                Hashtable<String, String> treeitems = parser
                        .getTableDriveDetails();
                String acSizeStr = treeitems != null ? treeitems.get("size") : null;
                // A search that finds no files shows its own toast, whatever the response status
                // was.
                if (parser.getTotalFileCount() == 0) {
                    final String strToastMsg = myCon.getResources().getString(R.string.file_count_zero);
                    handler.post( new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(myCon, strToastMsg, Toast.LENGTH_LONG).show();
                        }
                    });

                }

                // Only a missing drive-details table triggers the notification; otherwise nothing
                // more happens here.
                if (treeitems != null) {

                } else {


                    Context mContext = this.myCon.getApplicationContext();
                    NotificationManager mNotificationManager = (NotificationManager) mContext
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    long when = System.currentTimeMillis();

                    // The same channel id is passed to createNotificationsForOreoAndAbove below,
                    // and the channel is created before notify is called.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(myCon, "435264");

                    builder.setSmallIcon(R.drawable.idrive_logo_ticker);
                    builder.setContentTitle("IDrive Online");
                    builder.setContentText(0 + " files out of " + 0
                            + " files downloaded. ");
                    builder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText("Restored file(s) " + 0 + " out of " + 0));
                    builder.setTicker("Restored file(s) " + 0 + " out of "
                            + 0);
                    builder.setWhen(when);
                    builder.setOnlyAlertOnce(true);
                    builder.setAutoCancel(true);

                    Intent notificationIntent = new Intent(myCon,
                            FileListActivity.class);

                    // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with the same request
                    // code and intent, replacing its extras.
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            myCon, 0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                    putShowPasscodeInPreferences(myCon);
                    Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264", "Restore");
                    // The three search methods all use the same notification id, so each new
                    // notification replaces the previous one.
                    mNotificationManager.notify(123456666, builder.build());
                }
            }
        } catch (ClientProtocolException e) {

            strVal = myCon.getResources().getString(
                    R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {

            // String.valueOf turns a null message into "null", so the contains check cannot throw.
            if (String.valueOf(e.getMessage()).contains("Connection refused")) {
                strVal = "ACCOUNT IS UNDER MAINTENANCE";
            } else
                strVal = myCon.getResources().getString(
                        R.string.server_error_connection_msg);
        } catch (Exception e) {

            StackTraceElement[] errorTrace = e.getStackTrace();
            for (int i = 0; i < errorTrace.length; i++) {

            }
            e.printStackTrace();
            final String strErrorMsg = myCon.getResources().getString(R.string.server_error_connection_msg);
            // Any other failure is printed and shown as the generic connection-error toast; the
            // count stays 0.
            handler.post( new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(myCon, strErrorMsg, Toast.LENGTH_LONG).show();
                }
            });
        } finally {
            // Close errors, including a stream that was never opened, are ignored so the count is
            // still returned.
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return alreadyDownloadedCount;

    }

    /* Requests the MD5 tree of the given folder and returns how many of its files were already downloaded. */
    private int getMD5TreeCallFromServer(String fNamePath) {

        // Same account selection as the folder search, plus a private key decrypted from
        // encpassword when that preference is set.
        SharedPreferences myprefs = myCon.getSharedPreferences("IDrivePrefFile",
                0);
        String username = myprefs.getString("username", "");
        String password = myprefs.getString("password", "");
        strSyncEnabled = myprefs.getString("syncEnabled", "");
        String pwdKey = myprefs.getString("encpassword", "");
        String pvtKeyStr = "";
        if (pwdKey != null && !pwdKey.equalsIgnoreCase("")) {
            pvtKeyStr = Utility.getDecryptedPvtKey(myCon,pwdKey);
        }

        String strVal = "";
        String searchServerAddress = "";
        if (isSyncList.equals("1")) {
            searchServerAddress = myprefs.getString("idrive_sync_server_address", "");
            username = myprefs.getString("idrivesync_username", "");
            password = myprefs.getString("idrivesync_password", "");
        } else {
            searchServerAddress = myprefs.getString("servername", "");
        }

        // MD5-tree endpoint on the chosen server.
        String searchUrl = "https://" + searchServerAddress + "/sc/evs/getMD5Tree";

        int alreadyDownloadedCount = 0;
        InputStream in = null;
        try {
            in = OpenHttpConnectionForMd5List_NEW1(searchUrl,
                    username, password, fNamePath, pvtKeyStr, myCon);

            // The whole response is read into memory in 8 KB chunks until read returns -1, then
            // decoded as UTF-8 so the parser gets a String rather than a stream.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] data = new byte[8 * 1024];
            int b_read;
            while ((b_read = in.read(data)) >= 0) {
                bos.write(data, 0, b_read);
            }
            data = bos.toByteArray();
            String xmlStr = new String(data, "UTF-8");

            if (in == null) {
                strVal = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
                return alreadyDownloadedCount;
            } else {

                XMLParser parser = new XMLParser(8, myCon.getApplicationContext());

                // This parser overload takes the sync flag as the string "1" or "0" instead of a
                // boolean.
                if (isSyncList.equals("1")) {
                    parser.parseDocument(xmlStr, myCon.getApplicationContext(), null, "restore", "1");
                } else {
                    parser.parseDocument(xmlStr, myCon.getApplicationContext(), null, "restore", "0");
                }
                strVal = parser.getResponse();

                if (strVal.equals("SUCCESS")) {

                    strVal = "SUCCESS";
                    // As in the search, only a SUCCESS response yields a count.
                    if (parser.getTotalFileCountAlreadyDownloaded() > 0) {
                        alreadyDownloadedCount = parser.getTotalFileCountAlreadyDownloaded();
                    }
                } else if (strVal.equalsIgnoreCase(
                        "ERROR")) {

                    strVal = (parser.getErrorMessage());
                    if (strVal.equalsIgnoreCase("INVALID DEVICE ID")) {
                        final String finalSearchResult = myCon.getResources().getString(R.string.device_folder_deleted);
                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(myCon, finalSearchResult, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else if (!(strVal.indexOf("INVALID SERVER ADDRESS")
                        == -1)) {
                    strVal = "INVALID SERVER ADDRESS";
                    getServerThreadCall();
                } else {

                    strVal = parser.getErrorMessage();
                }

                Hashtable<String, String> treeitems = parser
                        .getTableDriveDetails();
                String acSizeStr = treeitems != null ? treeitems.get("size") : null;
                if (parser.getTotalFileCount() == 0) {
                    final String strToastMsg = myCon.getResources().getString(R.string.file_count_zero);
                    handler.post( new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(myCon, strToastMsg, Toast.LENGTH_LONG).show();
                        }
                    });

                }

                if (treeitems != null) {

                } else {

                    Context mContext = this.myCon.getApplicationContext();
                    NotificationManager mNotificationManager = (NotificationManager) mContext
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    long when = System.currentTimeMillis();

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(myCon, "435264");

                    builder.setSmallIcon(R.drawable.idrive_logo_ticker);
                    builder.setContentTitle("IDrive Online");
                    builder.setContentText(0 + " files out of " + 0
                            + " files downloaded. ");
                    builder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText("Restored file(s) " + 0 + " out of " + 0));
                    builder.setTicker("Restored file(s) " + 0 + " out of "
                            + 0);
                    builder.setWhen(when);
                    builder.setOnlyAlertOnce(true);
                    builder.setAutoCancel(true);

                    Intent notificationIntent = new Intent(myCon,
                            FileListActivity.class);

                    PendingIntent contentIntent = PendingIntent.getActivity(
                            myCon, 0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                    putShowPasscodeInPreferences(myCon);
                    Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264", "Restore");
                    // Same notification id and channel as the folder search.
                    mNotificationManager.notify(123456666, builder.build());
                }
            }
        } catch (ClientProtocolException e) {

            strVal = myCon.getResources().getString(
                    R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {

            // Connection-refused failures are tagged separately from other I/O errors in strVal.
            if (String.valueOf(e.getMessage()).contains("Connection refused")) {
                strVal = "ACCOUNT IS UNDER MAINTENANCE";
            } else
                strVal = myCon.getResources().getString(
                        R.string.server_error_connection_msg);
        } catch (Exception e) {

            StackTraceElement[] errorTrace = e.getStackTrace();
            for (int i = 0; i < errorTrace.length; i++) {

            }
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return alreadyDownloadedCount;

    }
    /**
     * Folder search for shared items; returns a status string and shows its own already-restored
     * toast instead of returning a count. Shared-by-me uses account credentials, choosing the sync
     * account when the share server address equals the sync server address; shared-with-me sends
     * the stored share cookie to the share server with no credentials.
     */
    private String getSearchResultFromServer_froshare(String fNamePath, String searchKey, String deviceIdbyServ){

        String strVal = "";

        SharedPreferences myprefs = myCon.getSharedPreferences("IDrivePrefFile",
                0);

        String cookiedetailstr = "";
        String logurl = myprefs.getString("shareevsserver", "");
        String username = "";
        String password = "";
        String session_id = "";
        String searchurl = "";
        String strSearch = "";
        String dedup = "";

        if(isFromSharedByMe) {
            String serv = myprefs.getString("servername", "");
            String idrivesyncServer = myprefs.getString("idrive_sync_server_address","");
            String shareEvsServer = myprefs.getString("shareevsserver", "");
            dedup = myprefs.getString("dedup", "no");
            // Example: when the stored share server and sync server addresses match, the sync
            // username, password and server are used.
            if (shareEvsServer.equalsIgnoreCase(idrivesyncServer)) {
                username = myprefs.getString("idrivesync_username", "");
                password=myprefs.getString("idrivesync_password","");
                searchurl = "https://"+idrivesyncServer+"/sc/evs/searchFiles";
            } else {
                username = myprefs.getString("username", "");
                password=myprefs.getString("password","");
                searchurl = "https://" + serv + "/sc/evs/searchFiles";
            }
        } else {
            cookiedetailstr = myprefs.getString("sharecookie", "");
            username = "";
            password = "";
            session_id = myprefs.getString("sharesession", "");
            searchurl = "https://" + logurl + "/sc/evs/searchFiles";
        }

        strSearch = searchKey.trim();
        InputStream in = null;

        try {


            in = OpenHttpConnectionForSearch_share(searchurl, cookiedetailstr,
                    strSearch, fNamePath, username, password, deviceIdbyServ, dedup);

            // Returns early with the no-response message; the finally block still runs.
            if (in == null) {
                strVal = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
                return strVal;
            } else {


                // The parser is built with isFromSharedByMe as well, and parses in "restoreshare"
                // mode instead of "restore".
                XMLParser parser = new XMLParser(8,
                        myCon.getApplicationContext(),isFromSharedByMe);


                if (isSyncList.equals("1")) {
                    parser.parseDocument(in, myCon.getApplicationContext(), null, "restoreshare", true);
                } else {
                    parser.parseDocument(in, myCon.getApplicationContext(), null, "restoreshare", false, deviceIdbyServ);
                }

                if (parser.getResponse().equals("SUCCESS")) {

                    strVal = "SUCCESS";

                    // Unlike the main-account search, the already-downloaded count is shown right
                    // away rather than returned.
                    if(parser.getTotalFileCountAlreadyDownloaded()>0) {
                        final String strToastMsg = parser.getTotalFileCountAlreadyDownloaded() + " "
                                +
                                myCon.getResources().getString(R.string.FILES_ALREADY_RESTRORED);
                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(myCon, strToastMsg, Toast.LENGTH_LONG).show();
                            }
                        });

                    }

                } else {


                    strVal = (parser.getErrorMessage());
                }


                Hashtable<String, String> treeitems = parser
                        .getTableDriveDetails();
                if (treeitems != null) {

                } else {
                    // The notification is only posted on Jelly Bean and later; on those releases
                    // strVal becomes "FAIL" after posting.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        Context mContext = this.myCon.getApplicationContext();

                        NotificationManager mNotificationManager = (NotificationManager) mContext
                                .getSystemService(Context.NOTIFICATION_SERVICE);

                        long when = System.currentTimeMillis();

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(myCon, "435264");

                        builder.setSmallIcon(R.drawable.idrive_logo_ticker);
                        builder.setContentTitle("IDrive Online");
                        builder.setContentText(0 + " files out of " + 0
                                + " files downloaded. ");
                        builder.setStyle(new NotificationCompat.BigTextStyle()
                                .bigText("Restored file(s) " + 0 + " out of " + 0));
                        builder.setTicker("Restored file(s) " + 0 + " out of "
                                + 0);
                        builder.setWhen(when);
                        builder.setOnlyAlertOnce(true);
                        builder.setAutoCancel(true);

                        // Tapping this notification opens the share list rather than the file
                        // list.
                        Intent notificationIntent = new Intent(myCon,
                                ShareListActivity.class);

                        PendingIntent contentIntent = PendingIntent.getActivity(
                                myCon, 0, notificationIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(contentIntent);
                        putShowPasscodeInPreferences(myCon);
                        Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264", "Restore");
                        mNotificationManager.notify(123456666, builder.build());
                        strVal = "FAIL";
                    }
                }
            }
        } catch (IOException e) {

            // Same error tagging as the other searches; failures other than I/O leave strVal at
            // its last value.
            if (String.valueOf(e.getMessage()).contains("Connection refused")) {
                strVal = "ACCOUNT IS UNDER MAINTENANCE";
            } else
                strVal = myCon.getResources().getString(
                        R.string.server_error_connection_msg);
        } catch (Exception e) {

            StackTraceElement[] errorTrace = e.getStackTrace();
            for (int i = 0; i < errorTrace.length; i++) {

            }
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }


        return strVal;
    }

    /**
     * Refreshes the server address on a new, unjoined thread, so the caller carries on at once.
     * The last argument tells getServerAddress which account's credentials it was given.
     */
    private void getServerThreadCall() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SharedPreferences myprefs = myCon.getSharedPreferences(
                        "IDrivePrefFile", 0);
                if(isSyncList.equals("1")) {
                    String idrivesync_uid = myprefs.getString("idrivesync_username",
                            "");
                    String idrivesync_pwd = myprefs.getString("idrivesync_password",
                            "");
                    HttpUtils.getServerAddress(idrivesync_uid, idrivesync_pwd,
                            myCon,true);
                } else {
                    String strUid = myprefs.getString("username", "");
                    String strPwd = myprefs.getString("password", "");
                    HttpUtils.getServerAddress(strUid, strPwd,
                            myCon,false);
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Static request builder for the MD5 tree. The second argument is posted as uid, the third as
     * pwd and the fourth as the folder path p, matching the order getMD5TreeCallFromServer passes
     * username, password and folder.
     */
    private static InputStream OpenHttpConnectionForMd5List_NEW1(
            String urlString, String pwddevice, String strMachineNameOnServer,
            String strNickNameForDevice, String pvtKeyStr, Context myContext)
            throws IOException {
        InputStream in = null;

        DataOutputStream dos;

        try {
            String strUrl = "uid="
                    + URLEncoder.encode(pwddevice, "UTF-8") + "&pwd="
                    + URLEncoder.encode(strMachineNameOnServer, "UTF-8") + "&p="
                    + URLEncoder.encode(strNickNameForDevice, "UTF-8");

            // The private key is posted only when the decryption gave a non-empty string.
            if (pvtKeyStr.length() > 0) {
                strUrl += "&pvtkey=" + URLEncoder.encode(pvtKeyStr, "UTF-8");
            }

            URL url = new URL(urlString);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {
                conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myContext.getApplicationContext()));
            } catch (CertificateException e) {
                String strError = myContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(strError);
            } catch (NoSuchAlgorithmException e) {
                String strError = myContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(strError);
            } catch (KeyStoreException e) {
                String strError = myContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(strError);
            } catch (KeyManagementException e) {
                String strError = myContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(strError);
            }

            conn.setRequestMethod("POST");

            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(myContext) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(strUrl);
            dos.flush();
            dos.close();
            in = conn.getInputStream();
            // A gzip response is unwrapped before being returned, so callers always read plain
            // bytes.
            String headerEncoding = conn.getContentEncoding();
            if (headerEncoding != null && headerEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
        } catch (IOException e) {
            // Message handling matches the search builders: a null message is replaced by the
            // connection-error text.
            String msg = e.getMessage();
            if (msg != null) {
                throw new IOException(msg);
            } else {
                String strError = myContext.getResources().getString(
                        R.string.server_error_connection_msg);
                throw new IOException(strError);
            }
        }
        return in;

    }

    /**
     * On API levels above 23 (Nougat and later) the network and battery job receivers are
     * registered if not already registered. On older levels only BatteryChangeService is started,
     * unless it is already running.
     */
    private void registerReceivers(Context mContext) {
        if (android.os.Build.VERSION.SDK_INT > 23) {

            NetworkChangeBroadcastReceiverForNougatAndAbove networkChangeBroadcastReceiver = new NetworkChangeBroadcastReceiverForNougatAndAbove();

            boolean isNetworkServiceRegistered = networkChangeBroadcastReceiver.isRegistered(mContext);
            if(!isNetworkServiceRegistered) {
                networkChangeBroadcastReceiver.registerJob(mContext);
            }

            BatteryChangeBroadcastReceiverForNougatAndAbove batteryChangeBroadcastReceiverForNougatAndAbove = new BatteryChangeBroadcastReceiverForNougatAndAbove();

            boolean isBatteryServiceRegistered = batteryChangeBroadcastReceiverForNougatAndAbove.isRegistered(mContext);
            if(!isBatteryServiceRegistered) {
                batteryChangeBroadcastReceiverForNougatAndAbove.registerJob(mContext);
            }
        } else {
            Intent intent = new Intent(mContext,BatteryChangeService.class);
            // The running-service check matches the service by its fully qualified name as a
            // string, so renaming or moving that class requires changing this literal.
            boolean isBatteryChangeServiceRunning = Utility.isMyServiceRunning(mContext,"com.dordero.android.jobIntentService.BatteryChangeService");
            if (!isBatteryChangeServiceRunning) {
                mContext.startService(intent);
            }
        }
    }


}
