/*
 * Shows the device's photos or videos in a grid with group header rows, lets the user pick items,
 * and records the picks for backup. On start, once media permission is granted, LoadMediaTask asks
 * the server what already exists under the Photos or Videos root and stores the answer in md5Map:
 * the search call for dedup accounts, the MD5-tree call otherwise. loadGalleryItems then restores
 * earlier picks and restarts the MediaStore loader, whose cursor feeds the adapter. Upload runs on
 * a worker thread: picked photos go to a preference string set, while picked videos are
 * bulk-inserted into the upload-info table after queued rows the user unpicked are deleted. The
 * activity then finishes with category 1 or 2, and onDestroy clears the shared MD5 and path
 * caches.
 */
package com.dordero.android.idriveonline.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import account.CredentialCheckTask;
import app.adapters.BackupAlbumAdapter;
import app.upload2.BucketDedupCreator;
import listeners.EndlessScrollListener;
import permission.PermissionChecker;
import permission2.PermissionType;
import app.upload.UtilityWorkManager;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.BackupUtility;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.StringListStore;
import app.util.ThumbnailUtils;

import com.dordero.android.idriveonline.FileDialogFragment;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.widget.GalleryRecyclerView;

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
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Serves as the click handler for the cancel, upload and permission buttons, as the loader
 * callback for the MediaStore cursor, and as the adapter's selection listener. It is also the
 * credential-check listener, whose only effect is to disable the upload button.
 */
public class LoadGalleryForBackupAllActivity extends IDriveActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, CredentialCheckTask.ResultListener, BackupAlbumAdapter.SelectionListener {

    /**
     * Prefix for the log line written when the search call reports an invalid device id.
     */
    private String logTag = "::::::::::::::: LoadGalleryForBackupAllActivity :::::::::::::::";

    /**
     * Holds the loader most recently built in onCreateLoader.
     */
    private CursorLoader cursorLoader = null;
    private Button uploadButton = null;
    private Button cancelButton = null;
    private TextView emptyView = null;

    /**
     * For videos, holds the source paths of rows already queued for upload, loaded by
     * LoadMediaTask; for photos it stays an empty list. It decides what is preselected, which rows
     * uploadSelected deletes, and whether the upload button is enabled with nothing picked.
     */
    private ArrayList<String> excludedPaths = null;
    private TextView titleView;

    /**
     * Passed to the adapter as "" in onCreate. During upload it is overwritten with each file's
     * bucket display name and appended to the destination path.
     */
    private String bucketName = "";
    private String lastPath = "";
    /**
     * Comes from the "drivepath" extra; onCreate replaces a missing or empty value with "/".
     */
    private String drivePath;
    //drive path selected for backup

    private String displayType = "";

    /**
     * Index of server-side content that is handed to the adapter through setBackupStore. It is
     * written on the background thread (replaced wholesale by searchFilesOnServer, or rebuilt by
     * fetchMd5Tree) and read on the main thread only after onPostExecute.
     */
    StringListStore md5Map = new StringListStore();
    private Button permissionButton = null;
    private ProgressBar progressBar = null;
    private TextView totalCountView;
    private LinearLayout headerLayout = null;
    private EndlessScrollListener scrollListener;
    BackupAlbumAdapter galleryAdapter;
    private Toolbar toolbar = null;
    private ActionBar actionBar = null;
    /**
     * Set only when the loader returns at least one row. While it stays false, every onStart
     * reloads the media, so an empty gallery is queried again on each return to the screen.
     */
    private boolean loaded = false;
    SharedPreferences preferences = null;
    private GridLayoutManager layoutManager = null;
    private GalleryRecyclerView recyclerView = null;
    /**
     * Read once in onCreate and prefixed to upload destination paths when the "dedup" preference
     * is not "yes".
     */
    private String userFolderName = "";

    /**
     * Assigned to the grid's layout manager in onCreate, after the adapter field exists, because
     * each lookup asks the adapter for the view type.
     */
    GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

        // header rows take the whole width of the grid
        @Override
        public int getSpanSize(int position) {

            // With a span count of 4, an item of view type 0 gets 4 and fills its own row; every
            // other type gets 1, so four items share a row.
            int viewType = galleryAdapter.getItemViewType(position);
            return (viewType == 0 ? layoutManager.getSpanCount() : 1);
        }
    };

    /**
     * The login result and the other arguments are ignored; this callback only disables upload.
     */
    @Override
    public void onResult(boolean isLoggedIn, View regView, int regAction, String regStatus) {
        uploadButton.setEnabled(false);

    }

    /**
     * Upload stays enabled while anything is picked or anything is already queued. For example,
     * with 2 queued videos and 0 picked the button is on, and uploading deletes both queued rows.
     */
    private void updateSelectionUi() {
        int selectedCount = galleryAdapter.selectedPaths.size();
        // Shows the count followed by the "selected" string resource, and blank text when the
        // count is zero.
        totalCountView.setText(selectedCount > 0 ? selectedCount + " " + getResources().getString(R.string.selected) : "");

        boolean hasSelection = selectedCount > 0 || excludedPaths.size() > 0;
        uploadButton.setEnabled(hasSelection);
    }

    /**
     * Runs on the main thread with the MediaStore cursor. A null or empty cursor shows the
     * no-files text and leaves loaded false. The button state is computed before the swap, from
     * the selections that loadGalleryItems restored.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (data != null && data.getCount() > 0) {
            loaded = true;
            emptyView.setVisibility(View.GONE);
        } else {

            emptyView.setText(R.string.no_files);
            emptyView.setVisibility(View.VISIBLE);
        }

        updateSelectionUi();

        progressBar.setVisibility(View.GONE);
        galleryAdapter.swapCursor(data);
        galleryAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing, so the adapter's cursor is not swapped out when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {

    }

    /**
     * Called by the adapter when an item is toggled, so the count and the upload button follow
     * each tap.
     */
    @Override
    public void onSelectionChanged() {
        updateSelectionUi();
    }


    /**
     * Must run on the main thread after LoadMediaTask has filled md5Map and excludedPaths;
     * onPostExecute is its caller. Photos reuse the set that uploadSelected saved under
     * "selectiveBackup", and videos preselect the queued paths.
     */
    public void loadGalleryItems() {

        if (displayType.equalsIgnoreCase("photo")) {
            Set<String> previousSelections = AppPrefs.getPreferences().getStringSet("selectiveBackup", new HashSet<String>());
            if (previousSelections != null && previousSelections.size() > 0)
                galleryAdapter.selectPathSet(previousSelections);

        } else if (displayType.equalsIgnoreCase("video")) {
            if (excludedPaths != null)
                galleryAdapter.selectPaths(excludedPaths);
        }


        // Must come after the background work, because searchFilesOnServer replaces the md5Map
        // object and the adapter has to receive the new one.
        galleryAdapter.setBackupStore(md5Map);
        // restartLoader discards any earlier loader with id 0, so onCreateLoader builds a fresh
        // query each time.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Does its network and database work off the main thread, first the server lookup and then the
     * queued-path query; onPostExecute hands over to loadGalleryItems on the main thread.
     */
    private class LoadMediaTask extends BackgroundTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Chooses the server root. With "dedup" set to "yes" it is "/Photos" or "/Videos".
            // Otherwise the user folder is prefixed: for a folder "abc" the root is "/abc/Videos".
            // Any other displayType keeps "/".
            String dedup = preferences.getString("dedup", "no");
            String rootUtilityPath = "/";
            if (displayType.equalsIgnoreCase("photo")) {
                rootUtilityPath = dedup.equalsIgnoreCase("yes") ? "/Photos" : "/" + AppUtils.getUserFolderName(getApplicationContext()) + "/Photos";

            } else if (displayType.equalsIgnoreCase("video")) {

                rootUtilityPath = dedup.equalsIgnoreCase("yes") ? "/Videos" : "/" + AppUtils.getUserFolderName(getApplicationContext()) + "/Videos";

            }

            // The account check, not the "dedup" preference read above, decides between the search
            // API and the MD5-tree API.
            if (AppUtils.isDedupAccount(getApplicationContext())) {
                searchFilesOnServer(getApplicationContext(), rootUtilityPath);
            } else {
                fetchMd5Tree(rootUtilityPath, getApplicationContext());
            }

            // Reset on every run. The condition below is true only for "video", so for photos the
            // list stays empty.
            excludedPaths = new ArrayList<String>();
            if (!displayType.equalsIgnoreCase("photo") && displayType.equalsIgnoreCase("video")) {
                excludedPaths = BackupUtility.getUploadPaths(getApplicationContext(), "3", String.valueOf(2));

            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {

            // Runs on the main thread, where the adapter and the loader can be touched.
            loadGalleryItems();
            super.onPostExecute(result);
        }

    }

    private LoadMediaTask loadTask = null;

    /**
     * Called from onStart while nothing has loaded yet. Each call starts a new task on the shared
     * BackgroundTask executor.
     */
    public void loadMedia() {
        loadTask = new LoadMediaTask();
        loadTask.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
    }



    /**
     * Shows dialog 1 on the calling thread, does the selection and database work on a new thread,
     * and returns to the UI thread to hide the dialog, set the result and finish.
     */
    private void uploadSelected() {

        try {
            showLoadingDialog(1);

            Thread uploadThread = new Thread(new Runnable() {
                public void run() {

                    // The adapter map links each picked source path to its cursor position; the
                    // position is read back below to fetch that row's columns.
                    Set<String> keys = galleryAdapter.selectedPaths.keySet();

                    int selectedFiles = 0;
                    String selection = "";
                    ContentValues[] values = null;
                    String[] paths = null;
                    Set<String> exclPaths = new HashSet<String>();

                    // Copies the queued paths and removes the current picks, which leaves the
                    // queued paths the user unpicked. With queued {a,b,c} and picked {b,d}, rows a
                    // and c are deleted, d is inserted, and b is left as it is.
                    if (excludedPaths != null && excludedPaths.size() > 0) {
                        ArrayList<String> arrPaths = new ArrayList<String>();
                        arrPaths.addAll(excludedPaths);

                        for (String path : keys) {
                            arrPaths.remove(path);
                        }

                        // earlier queued entries that are no longer selected get removed
                        if (arrPaths.size() > 0) {
                            paths = new String[arrPaths.size()];

                            paths = arrPaths.toArray(paths);
                            selection = "";

                            // Adds one placeholder per path so the paths array binds in order; two
                            // paths give "uploadfilepath = ? OR uploadfilepath = ?".
                            for (int i = 0; i < arrPaths.size(); i++) {
                                if (i == 0)
                                    selection = selection + "uploadfilepath = ?";
                                else
                                    selection = selection + " OR uploadfilepath = ?";
                            }

                            // Limits the delete to rows of this media kind (1 for photo, 2 for
                            // video) with status "3", the values the insert below writes.
                            // sqlEscapeString wraps each value in quotes.
                            selection = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(displayType.equalsIgnoreCase("photo") ? 1 : 2)) + " AND " +
                                    "uploadstatus=" + DatabaseUtils.sqlEscapeString("3") + " AND " +
                                    "(" + selection + " )";

                            getContentResolver().delete(MyIDriveOnlineProvider.uploadInfoUri, selection, paths);
                        }

                        // Only picks that are not already queued go forward, so uploading again
                        // does not duplicate rows.
                        for (String path : keys) {
                            if(!excludedPaths.contains(path)) {
                                exclPaths.add(path);
                            }
                        }

                    } else {
                        // With nothing queued, every pick is new.
                        for (String path : keys) {

                            exclPaths.add(path);
                        }
                    }


                    // Photos get no database rows. The full pick set replaces the stored
                    // "selectiveBackup" set, which loadGalleryItems reads back on the next visit.
                    if (displayType.equalsIgnoreCase("photo")) {

                        SharedPreferences prefs = AppPrefs.getPreferences();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putStringSet("selectiveBackup", exclPaths);
                        editor.apply();

                    } else {

                        String dedup = preferences.getString("dedup", "no");
                        String backupDriveDirPath = "";
                        String filePath = "";
                        if (exclPaths.size() > 0) {
                            // One ContentValues per new path, filled in the set's iteration order
                            // through index.
                            values = new ContentValues[exclPaths.size()];

                            selectedFiles = 0;

                            Cursor cursor = galleryAdapter.getCursor();
                            int index = 0;
                            for (String path : exclPaths) {


                                int pos = galleryAdapter.selectedPaths.get(path);

                                // A missing or closed cursor ends the worker here, before any row
                                // is inserted and before the result is set.
                                if (cursor == null || cursor.isClosed()) {
                                    return;
                                }
                                Uri uri = Uri.fromFile(new File(path));
                                String dateTaken = null;
                                String id = null;
                                double latitude = 0, longitude = 0;
                                // If the position cannot be reached, the date, id and location
                                // stay unset. bucketName then keeps whatever the previous file
                                // assigned to it.
                                if (cursor.moveToPosition(pos)) {

                                    dateTaken = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
                                    id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                                    bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                                    try {
                                        double[] latLong;
                                        if (displayType.equalsIgnoreCase("photo"))
                                            latLong = AppUtils.getImageLatLong(cursor, LoadGalleryForBackupAllActivity.this);
                                        else
                                            latLong = AppUtils.getVideoLatLong(LoadGalleryForBackupAllActivity.this, uri);

                                        // Only a two-element result is used; anything else leaves
                                        // both coordinates at 0.
                                        if (latLong != null && latLong.length == 2) {
                                            latitude = latLong[0];
                                            longitude = latLong[1];
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                                // Stays "x" only when both coordinates are zero. Latitude 12.5 and
                                // longitude 77.25 give "12.5x77.25".
                                String loc = "x";

                                if (latitude != 0.0 || longitude != 0.0)
                                    loc = latitude + "x" + longitude;
                                // The default destination is drivePath plus a slash plus the
                                // bucket: "/Backup" with bucket "Camera" gives "/Backup/Camera",
                                // and "/" gives "/Camera".
                                backupDriveDirPath = drivePath;

                                String fileName = path.substring(path.lastIndexOf("/") + 1);
                                String file_size = AppUtils.getFileSize(path);

                                File destFile = new File(path);

                                // Orientation is read only for an existing, readable regular file;
                                // otherwise 0 is stored.
                                int orientation = 0;
                                if (destFile.exists() && destFile.canRead() && destFile.isFile()) {

                                    orientation = AppUtils.getOrientation(getApplicationContext(), uri);
                                }

                                if (!backupDriveDirPath.endsWith("/"))
                                    backupDriveDirPath = backupDriveDirPath + "/";

                                backupDriveDirPath = backupDriveDirPath + bucketName;

                                // The source's parent directory, used when the file already has a
                                // gallery entry, to derive its drive directory.
                                filePath = path.substring(0, path.lastIndexOf("/"));
                                String current_path = null;

                                // A path under one of the two download folders that contains
                                // "Videos" keeps its tail from the first "Videos". For example,
                                // ".../<download folder>/Videos/Trip/a.mp4" becomes
                                // "/Videos/Trip". Any other path uses its own parent directory.
                                if ((path.contains("IDrive_download") || path.contains("IBackup_download")) && (path.contains("Videos")) && !path.contains("IDrive Photos")) {
                                    current_path = "/" + path.substring(path.indexOf("Videos"));
                                    current_path = current_path.substring(0, current_path.lastIndexOf("/"));
                                } else {
                                    current_path = path.substring(0, path.lastIndexOf("/"));
                                }

                                String md5 = "";
                                // When the "dedup" preference is not "yes", the user folder is
                                // prefixed, so "/Videos/Trip" becomes "/abc/Videos/Trip" for
                                // folder "abc".
                                if (!dedup.equalsIgnoreCase("yes")) {
                                    current_path = "/" + userFolderName + current_path;
                                }

                                boolean isDedup = AppUtils.isDedupAccount(getApplicationContext());

                                // Dedup accounts store the file size in the md5 column. Other
                                // accounts store a thumbnail hash, cached under the destination
                                // directory plus the file name, so a second file with the same
                                // destination key reuses the first hash. A failure leaves md5 as
                                // "".
                                if (isDedup) {
                                    md5 = file_size;

                                } else {
                                    // md5 is computed once per destination file and cached
                                    try {
                                        if (!BackupUtility.getMd5Cache().containsKey(backupDriveDirPath + "/" + fileName)) {
                                            md5 = ThumbnailUtils.getThumbnailHash(LoadGalleryForBackupAllActivity.this, path, id, "video");
                                            BackupUtility.putMd5Cache(backupDriveDirPath + "/" + fileName, md5);

                                        } else {
                                            md5 = (String) BackupUtility.getMd5Cache().get(backupDriveDirPath + "/" + fileName);

                                        }
                                    } catch (Exception e) {

                                        e.printStackTrace();

                                    }
                                }
                                ContentValues mUploadinfoValues = new ContentValues();
                                ContentValues mGalleryBackupValues = new ContentValues();
                                mUploadinfoValues.put("uploadfilename", fileName);
                                mUploadinfoValues.put("uploadfilepath", path);
                                mGalleryBackupValues.put("galleryfilename", fileName);
                                mGalleryBackupValues.put("gallerysourcepath", path);

                                // Picks the destination in three cases. A file with an existing
                                // gallery entry goes to the download-folder path or to drivePath
                                // plus the drive path derived from its parent directory. A new
                                // file under a download folder goes to current_path, and
                                // everything else goes to drivePath plus the bucket.
                                boolean isAlreadyuploaded = UtilityWorkManager.hasGalleryEntryByName(getApplicationContext(), path, fileName);
                                if (isAlreadyuploaded) {
                                    if ((path.contains("IDrive_download") || path.contains("IBackup_download")) && (path.contains("Videos")) && !path.contains("IDrive Photos")) {
                                        mUploadinfoValues.put("uploaddestpath", current_path);
                                        mGalleryBackupValues.put("bucketpath", current_path);
                                    } else {
                                        String driveDirectory = drivePath + BackupUtility.getDrivePath(getApplicationContext(), filePath);
                                        mUploadinfoValues.put("uploaddestpath", driveDirectory);
                                        mGalleryBackupValues.put("bucketpath", driveDirectory);
                                    }


                                } else if ((path.contains("IDrive_download") || path.contains("IBackup_download")) && (path.contains("Videos")) && !path.contains("IDrive Photos")) {


                                    mUploadinfoValues.put("uploaddestpath", current_path);
                                    mGalleryBackupValues.put("bucketpath", current_path);
                                } else {
                                    mUploadinfoValues.put("uploaddestpath", backupDriveDirPath);
                                    mGalleryBackupValues.put("bucketpath", backupDriveDirPath);
                                }

                                // Status "3" and mime "2" match the delete filter above, so
                                // deselecting this video later finds and removes the row.
                                mUploadinfoValues.put("uploadfileornt", String.valueOf(orientation));
                                mUploadinfoValues.put("uploadfilesize", file_size);
                                mUploadinfoValues.put("uploadstatus", "3");
                                // Falls back to the file's last-modified date when the date taken
                                // is null, empty or "-1".
                                if (dateTaken == null || dateTaken.equals("") || dateTaken.equalsIgnoreCase("-1")) {
                                    dateTaken = AppUtils.getLastModifiedDate(path);
                                }
                                mUploadinfoValues.put("uploaddatetime", dateTaken);
                                mUploadinfoValues.put("isbackupall", "1");
                                mUploadinfoValues.put("uploadfilemime", String.valueOf(2));
                                mUploadinfoValues.put("uploadfilemd5", md5);
                                mUploadinfoValues.put("uploadusername", "");
                                mUploadinfoValues.put("uploadautoupload", "0");
                                mUploadinfoValues.put("uploadlocation", loc);
                                mUploadinfoValues.put("isphoto", "0");
                                mUploadinfoValues.put("retrycount", "0");

                                values[index] = mUploadinfoValues;
                                index++;

                                selectedFiles++;
                            }
                            // One call inserts every prepared row for the batch.
                            getContentResolver().bulkInsert(MyIDriveOnlineProvider.uploadInfoUri, values);
                        }
                    }

                    // Runs for both media kinds; selectedFiles counts inserted video rows and
                    // stays 0 for photos.
                    AppLogger.appendLog(getApplicationContext(), "====> LoadGalleryForBackupAllActivity -> insertIntoUploadInfoTable() Total files selected for selective upload <=== total_files :: " + selectedFiles + ", strthumbType :: " + displayType);
                    // The result code is 1 and the "category" extra is 1 for photos, 2 for videos;
                    // dialog 1 is hidden first.
                    runOnUiThread(new Runnable() {
                        public void run() {

                            LoadGalleryForBackupAllActivity.this.hideDialogFragment(1);

                            Intent mIntent = new Intent();
                            if (displayType.equalsIgnoreCase("photo"))
                                mIntent.putExtra("category", 1);
                            else
                                mIntent.putExtra("category", 2);
                            setResult(1, mIntent);
                            finish();
                        }
                    });

                }
            });

            // The catch covers only the dialog and starting the thread; exceptions thrown inside
            // run() do not reach it.
            uploadThread.start();
        } catch (Exception ignored) {

        }

    }





    /**
     * Dialogs are tagged "<id>_dialog", so id 1 removes "1_dialog". commitAllowingStateLoss lets
     * the removal go through even after the activity's state was saved.
     */
    public void hideDialogFragment(int dialogId) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(String.valueOf(dialogId) + "_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Removes any dialog with the same tag in the same transaction, then shows a new
     * non-cancelable one, unless the activity is finishing.
     */
    public void showLoadingDialog(int dialogId) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(String.valueOf(dialogId) + "_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        FileDialogFragment dialogFragment = new FileDialogFragment(dialogId);
        dialogFragment.setCancelable(false);

        try {
            if (!isFinishing() && !dialogFragment.isVisible())
                dialogFragment.show(ft, String.valueOf(dialogId) + "_dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries every column of every row of the image table, or of the video table, with no filter.
     * Only the sort order is built here: camera bucket first, then files under the phone DCIM or
     * SD DCIM, then bucket name case-insensitively, then newest date taken first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int type, Bundle extras) {
        String MBSDCARD = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        String externalPath = getDcimPath();
        String MACTUAL_CAMERA_SOURCE = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";
        String MMCARD_CAMERA_SOURCE = externalPath + "/Camera";

        // If the newest photo sits under the phone's DCIM/Camera, that folder is treated as the
        // camera source; otherwise the SD card's DCIM/Camera is used, which is just "/Camera" when
        // no card path was found.
        String latestImagePath = getLatestImagePath();//Path where the latest image is taken
        if (latestImagePath.contains(MBSDCARD + "/Camera")) {//If the latest image is taken in inbuilt camera, then setting it on Camera folder of mobile memory
            MMCARD_CAMERA_SOURCE = MACTUAL_CAMERA_SOURCE;
        }

        // The lowercased folder path's hashCode is compared with BUCKET_ID in the sort, so rows
        // whose bucket id equals this number rank first.
        int hash = (MMCARD_CAMERA_SOURCE.toLowerCase()).hashCode();
        String s = String.valueOf(hash);
        String CAMERA_BUCKET_ID = s;
        Uri mUri = null;
        String mCondition;

        String mCondition1;
        // An empty SD path, meaning no removable volume, drops the second LIKE term, so only the
        // phone DCIM prefix lifts rows.
        if (!externalPath.isEmpty()) {
            mCondition1 = MBSDCARD + "%";
            // A comparison sorted DESC puts matches (1) before non-matches (0), giving for example
            // "bucket_id=123 DESC,(_data LIKE '/x/DCIM%' OR _data LIKE '/y/DCIM%') DESC,..." as
            // the start of the order.
            mCondition = MediaStore.Images.ImageColumns.BUCKET_ID + "=" + CAMERA_BUCKET_ID + " DESC,";
            mCondition = mCondition + "(" + MediaStore.Images.ImageColumns.DATA + " LIKE " + DatabaseUtils.sqlEscapeString(mCondition1) + " OR " + MediaStore.Images.ImageColumns.DATA + " LIKE ";
            mCondition = mCondition + DatabaseUtils.sqlEscapeString(externalPath + "%") + ") DESC,";
            mCondition = mCondition + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " COLLATE NOCASE ASC," + MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
        } else {
            mCondition1 = MBSDCARD + "%";
            mCondition = MediaStore.Images.ImageColumns.BUCKET_ID + "=" + CAMERA_BUCKET_ID + " DESC,";
            mCondition = mCondition + MediaStore.Images.ImageColumns.DATA + " LIKE ";
            mCondition = mCondition + DatabaseUtils.sqlEscapeString(mCondition1) + " DESC,";
            mCondition = mCondition + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " COLLATE NOCASE ASC," + MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
        }

        if (displayType.equalsIgnoreCase("video")) {
            mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        } else {
            mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        cursorLoader = new CursorLoader(this, mUri, null, null, null, mCondition);
        return cursorLoader;
    }


    /**
     * Uses the second app-specific external directory, the removable volume, and cuts it at
     * "Android" to reach the volume root. "/storage/AB12/Android/data/pkg/files/DCIM" becomes
     * "/storage/AB12/DCIM". With one volume it returns "". If "Android" is absent, substring
     * throws and the caught exception leaves the app-specific DCIM path.
     */
    private String getDcimPath() {
        String path = "";
        try {
            File[] externalStorageVolumes = ContextCompat.getExternalFilesDirs(this, null); // returns external storage and removable storage if available
            if (externalStorageVolumes.length > 1) {
                File f = new File(externalStorageVolumes[1], Environment.DIRECTORY_DCIM); // get the path of removable storage
                path = f.toString();
                int strIndex = path.indexOf("Android");
                String sdcardpath = path.substring(0, strIndex);
                File file = new File(sdcardpath + "DCIM");
                path = file.toString();
            }
        } catch (Exception ignored) {

        }

        return path;
    }

    /**
     * Cancel returns result 2 and clears the MD5 and path caches before finishing; upload starts
     * uploadSelected; the permission button opens the app's system settings.
     */
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.id_cancel) {
            setResult(2);
            BackupUtility.clearMd5Cache();
            BackupUtility.clearPathCache();
            finish();
        } else if (id == R.id.id_upload) {

            uploadSelected();

        } else if (id == R.id.permission_turn_on) {

            AppUtils.openAppSettings(this);
        }
    }

    /**
     * Sets up views only; media loading waits for onStart, where permission is checked. The
     * adapter starts with a null cursor, and the layout manager comes from the recycler view's
     * layout so that the span lookup can be attached to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, this.getClass().getName());

        setContentView(R.layout.gallery_selective_backupall);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);

        setSupportActionBar(toolbar);
        AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        recyclerView = (GalleryRecyclerView) findViewById(R.id.recyclerView);
        layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        recyclerView.setLayoutManager(layoutManager);


        userFolderName = AppUtils.getUserFolderName(this);
        titleView = (TextView) findViewById(R.id.id_title);

        uploadButton = (Button) findViewById(R.id.id_upload);
        cancelButton = (Button) findViewById(R.id.id_cancel);
        cancelButton.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.title_progress_bar);
        progressBar.setVisibility(View.GONE);
        totalCountView = (TextView) findViewById(R.id.total_count);
        emptyView = (TextView) findViewById(R.id.empty);
        headerLayout = (LinearLayout) findViewById(R.id.id_backup_header);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            drivePath = extras.getString("drivepath");
            displayType = extras.getString("displaytype");
        }
        // Any displayType containing "photo" gets the photo title; every other value gets the
        // video title.
        if (displayType.contains("photo")) {
            titleView.setText(R.string.photogallerytitle);
        } else {
            titleView.setText(R.string.videogallerytitle);
        }
        if (drivePath == null || "".equals(drivePath)) {
            drivePath = "/";
        }

        preferences = AppPrefs.getPreferences();
        permissionButton = findViewById(R.id.permission_turn_on);
        permissionButton.setVisibility(View.GONE);
        permissionButton.setOnClickListener(this);


        // bucketName is still "" here, so the adapter receives an empty bucket name.
        galleryAdapter = new BackupAlbumAdapter(LoadGalleryForBackupAllActivity.this, null, drivePath, bucketName, displayType);
        recyclerView.setAdapter(galleryAdapter);

        // onLoadMore only writes a log line; no extra pages are fetched here.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemCount, RecyclerView view) {
                AppLogger.appendLog(LoadGalleryForBackupAllActivity.this, "checking");
            }
        };

    }


    /**
     * Clears the static caches before calling super, so they are cleared however the activity
     * ends.
     */
    @Override
    protected void onDestroy() {


        try {
            BackupUtility.clearMd5Cache();
            BackupUtility.clearPathCache();
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Back sets RESULT_CANCELED and finishes. super.onKeyDown runs first for every key and runs
     * again for keys other than back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Home finishes the activity and then falls through to the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Runs on every start, so returning from the settings screen with permission granted loads the
     * gallery. Without permission the controls are hidden and the settings button is shown. With
     * permission, upload starts disabled until something is picked, and loading runs only while
     * loaded is false.
     */
    @Override
    protected void onStart() {
        super.onStart();

        PermissionType mediaType = displayType.contains("photo") ? PermissionType.PHOTOS : PermissionType.VIDEOS;
        boolean hasPermission = PermissionChecker.INSTANCE.checkCategoryArray(this, mediaType);

        if (!hasPermission) {
            emptyView.setText(R.string.no_permission_photo_gallery);
            emptyView.setTextSize(15);
            emptyView.setTypeface(null, Typeface.NORMAL);
            permissionButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            uploadButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            headerLayout.setVisibility(View.GONE);

        } else {
            uploadButton.setEnabled(false);
            uploadButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            headerLayout.setVisibility(View.VISIBLE);
            permissionButton.setVisibility(View.GONE);
            if (!loaded) {
                emptyView.setText(R.string.MESG_LOADING);
                emptyView.setTextSize(16);
                emptyView.setTypeface(null, Typeface.BOLD);
                progressBar.setVisibility(View.VISIBLE);

                loadMedia();
            }
        }


    }


    /**
     * Returns the file path of the image with the newest date taken, or "" when there are no
     * images or the query fails; the cursor is closed in every case.
     */
    private String getLatestImagePath() {

        String latestImagePath = "";

        Cursor cursor = null;

        try {

            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            if (null != cursor && cursor.moveToFirst()) {
                String bName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                latestImagePath = new File(bName).getAbsolutePath();
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return latestImagePath;
    }

    /**
     * Runs on LoadMediaTask's thread. It posts the account id, account password, root path and
     * decrypted private key, buffers the whole reply and parses it as response type 8. On success
     * it updates the local MD5 table and rebuilds md5Map from it; known error texts either clear
     * all account data or trigger reauthentication.
     */
    public void fetchMd5Tree(String rootPath, Context context) {

        SharedPreferences prefs = AppPrefs.getPreferences();
        String encoded = prefs.getString("encpassword", "");
        String password = encoded;
        // Only a non-empty stored value is decrypted; an empty one stays "", and openPostStream
        // then leaves out the pvtkey field.
        if (encoded != null && !encoded.equalsIgnoreCase("")) {


            password = AppUtils.decryptPassword(context, encoded);

        }

        String username = prefs.getString("username", "");
        String account_password = prefs.getString("password", "");
        String server = prefs.getString("servername", "");

        String url = "https://" + server + "/sc/evs/getMD5Tree";


        InputStream in = null;
        ByteArrayOutputStream mByteOutputStream = null;

        // "/abc/Videos" becomes "/abc/Videos/".
        if (!rootPath.endsWith("/"))
            rootPath = rootPath + "/";


        try {
            in = openPostStream(url, username, account_password, rootPath, password, context);

            mByteOutputStream = new ByteArrayOutputStream();

            byte[] mBytearray = new byte[8192];

            int bytesreadcount = -1;

            // Reads until end of stream, so the full reply is in memory before it is parsed.
            while ((bytesreadcount = in.read(mBytearray)) >= 0) {
                mByteOutputStream.write(mBytearray, 0, bytesreadcount);
            }


            byte[] mResponseInByte = mByteOutputStream.toByteArray();
            String mResponseInStr = new String(mResponseInByte, "UTF-8");

            // A blank or whitespace-only body counts as no response.
            if (mResponseInStr.trim().equals("")) {
                AppUtils.showMessage(context, context.getString(R.string.ERROR_NO_RESPONSE));
            } else {

                ResponseParser parser = new ResponseParser(8, context);

                parser.parse(mResponseInStr);

                String status = parser.getStatus();

                if (status.equalsIgnoreCase("SUCCESS")) {

                    ArrayList<Hashtable<String, String>> metaList = parser.getFileList();

                    boolean isSizeAvailable = parser.isSizeAvailable();

                    // The server has nothing under this root, so local MD5 rows for the root
                    // without its trailing slash are removed: "/abc/Videos/" gives "/abc/Videos".
                    // md5Map is not rebuilt in this case.
                    if (parser.isEmptyTree()) {

                        String remotePath = rootPath.substring(0, rootPath.lastIndexOf("/"));
                        AppUtils.deleteMd5Entries(context, remotePath);

                        return;
                    }

                    if (isSizeAvailable) {

                        // the first entry is skipped
                        for (int j = 0; j < metaList.size(); j++) {
                            if (j == 0) continue;
                            // Each entry's key is its lowercased parent directory:
                            // "/abc/Videos/Trip/a.mp4" gives "/abc/videos/trip". A checksum
                            // already listed for that directory is removed from the list (and the
                            // list is dropped when it empties) instead of being stored again. Any
                            // other checksum is written to the local MD5 table.
                            Hashtable<String, String> entities = metaList.get(j);
                            String checksum = entities.get("md5");
                            String remotePath = entities.get("file_path");
                            String filePath = remotePath.substring(0, remotePath.lastIndexOf("/"));
                            String displayPath = filePath;

                            filePath = filePath.toLowerCase();
                            if (displayPath.contains("External Storage") || displayPath.contains("Internal Storage"))
                                displayPath = BackupUtility.replaceStorageName(displayPath);

                            if (remotePath.contains("External Storage") || remotePath.contains("Internal Storage"))
                                remotePath = BackupUtility.replaceStorageName(remotePath);


                            if (md5Map.hasList(filePath)) {
                                ArrayList<String> pathsChecksums = md5Map.findList(filePath);

                                int pos = pathsChecksums.indexOf(checksum);
                                if (pos != -1) {
                                    pathsChecksums.remove(pos);
                                    md5Map.replaceList(filePath, pathsChecksums);

                                    if (md5Map.findList(filePath).size() == 0) {
                                        md5Map.removeList(filePath);

                                    }

                                    continue;
                                }
                            }


                            AppUtils.insertMd5Entry(remotePath, checksum, displayPath, context);

                        }

                        // Rebuilds md5Map from the local MD5 table. Paths and common paths are
                        // lowercased, so lookups against this store must use lowercase keys.
                        Cursor cursor = AppUtils.getBackedupMD5List(context);

                        try {

                            if (cursor != null && cursor.getCount() > 0) {

                                cursor.moveToFirst();
                                do {
                                    String path = cursor.getString(cursor.getColumnIndex("md5filepath")).toLowerCase();
                                    String commonPath = cursor.getString(cursor.getColumnIndex("md5filecommonpath")).toLowerCase();
                                    String checksum = cursor.getString(cursor.getColumnIndex("md5filechecksum"));

                                    md5Map.addMapping(checksum, path);

                                    ArrayList<String> tempChecksums = null;

                                    // Each common path collects every checksum under it; a
                                    // repeated checksum is appended again rather than merged.
                                    if (md5Map.hasList(commonPath)) {

                                        tempChecksums = md5Map.findList(commonPath);
                                        tempChecksums.add(checksum);

                                    } else {
                                        tempChecksums = new ArrayList<String>();
                                        tempChecksums.add(checksum);
                                    }

                                    md5Map.replaceList(commonPath, tempChecksums);

                                } while (cursor.moveToNext());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }
                    } else {
                        // Without size data, every checksum listed under every md5Map key is
                        // deleted from the local MD5 table.
                        if (md5Map.listCount() > 0) {
                            Set<String> keys = md5Map.listKeys();
                            for (String key : keys) {
                                ArrayList<String> values = md5Map.findList(key);
                                for (String mValues : values) {

                                    AppUtils.deleteMd5Entry(context, mValues, key);


                                }
                            }
                        }
                    }

                } else if (status.equalsIgnoreCase("ERROR")) {
                    // Wrong credentials, a cancelled, blocked or unconfigured account, or failed
                    // authentication wipe all account data and show a message. An invalid server
                    // address starts reauthentication, and an unavailable or maintenance account
                    // shows a dialog. Any other text shows nothing.
                    String errorDesc = parser.getErrorDesc();
                    Toast errorToast = null;
                    if (errorDesc.toLowerCase().contains("invalid username or password") || errorDesc.equalsIgnoreCase("INVALID PASSWORD") || errorDesc.equalsIgnoreCase("INVALID USER")) {
                        AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from LoadGalleryForBackupAllActivity - > getMd5tree1() :: " + errorDesc);

                        AppUtils.deleteAllData(context);
                        AppUtils.showMessage(context, context.getString(R.string.ERROR_PASSWORD_CHANGE));

                    } else if (errorDesc.equalsIgnoreCase("you are trying to access a canceled account.")) {
                        AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from LoadGalleryForBackupAllActivity - > getMd5tree1() 1:: " + errorDesc);

                        AppUtils.deleteAllData(context);
                        AppUtils.showMessage(context, context.getString(R.string.try_to_access_cancelled_account));


                    } else if (errorDesc.contains("ACCOUNT IS BLOCKED")) {
                        AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from LoadGalleryForBackupAllActivity - > getMd5tree1() 2:: " + errorDesc);

                        AppUtils.deleteAllData(context);
                        AppUtils.showMessage(context, context.getString(R.string.account_blocked));

                    } else if (errorDesc.contains("INVALID SERVER ADDRESS")) {
                        reauthenticate();
                    } else if (errorDesc.contains("ACCOUNT NOT YET CONFIGURED")) {
                        AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from LoadGalleryForBackupAllActivity - > getMd5tree1() 3:: " + errorDesc);

                        AppUtils.deleteAllData(context);

                        AppUtils.showMessage(context, context.getString(R.string.accountnotyetconfigured));


                    } else if (errorDesc.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                        AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from LoadGalleryForBackupAllActivity - > getMd5tree1() 4:: " + errorDesc);

                        AppUtils.deleteAllData(context);
                        AppUtils.showAuthenticationFailed(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

                    }
                    else if (errorDesc.contains("Your account is temporarily unavailable")) {

                        AppUtils.showAccountUnavailable(this, context,
                                context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                    } else if (errorDesc.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

                        AppUtils.showAccountMaintenance(this, context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

                    }
                    if (errorToast != null)
                        errorToast.show();

                } else {
                    AppUtils.showMessage(context, context.getString(R.string.ERROR_NO_RESPONSE));
                }
            }

        } catch (IOException e) {

            if (!String.valueOf(e.getMessage()).contains("Connection refused")) {
                AppUtils.showMessage(context, context.getString(R.string.server_error_connection_msg));
            }
        } catch (Exception e) {
            AppUtils.showMessage(context, context.getString(R.string.ERROR_EXCEPTION));
        } finally {
            // If opening failed, in is null and close throws into the empty catch. Closing a
            // ByteArrayOutputStream has no effect, so skipping it loses nothing.
            try {
                in.close();

                mByteOutputStream.close();


            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Builds a URL-encoded form body (uid, pwd, p, and optional pvtkey) and posts it over HTTPS
     * with the app's own socket factory. The response stream is returned unread and gzip-unwrapped
     * if needed, and the caller must close it. Certificate, algorithm, key-store and
     * key-management failures become IOExceptions carrying the client certificate message.
     */
    private static InputStream openPostStream(String postUrl, String account_id, String password,  String rootPath, String encPwd, Context context) throws IOException {


        try {
            StringBuilder dataString = new StringBuilder();

            dataString.append("uid=" + URLEncoder.encode(account_id, "UTF-8"));
            dataString.append("&pwd=" + URLEncoder.encode(password, "UTF-8"));
            dataString.append("&p=" + URLEncoder.encode(rootPath, "UTF-8"));
            // An empty key sends only uid, pwd and p.
            if (encPwd.length() > 0) {
                dataString.append("&pvtkey=" + URLEncoder.encode(encPwd, "UTF-8"));
            }


            URL url = new URL(postUrl);
            HttpsURLConnection con = null;

            con = (HttpsURLConnection) url.openConnection();

            try {

                con.setSSLSocketFactory(AppUtils.getSSLSocketFactory(context.getApplicationContext()));

            } catch (CertificateException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            con.setRequestMethod("POST");

            con.setRequestProperty("Accept-Encoding", "gzip");
            String sAgent = "IDriveOnline-Android(" + AppUtils.getDeviceDetails(context) + ")";
            con.setRequestProperty("User-Agent", sAgent);
            con.setUseCaches(false);

            con.setDoInput(true);
            con.setDoOutput(true);
            // writeBytes keeps the low byte of each char; the body holds only URL-encoded ASCII,
            // so nothing is lost.
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(dataString.toString());
            wr.flush();
            wr.close();


            InputStream responseStream = con.getInputStream();


            // The stream is wrapped only when the server reports gzip, which the Accept-Encoding
            // header invites.
            String contentEncoding = con.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                responseStream = new GZIPInputStream(responseStream);
            }

            return responseStream;

        } catch (IOException e) {
            // Keeps the original message; a null message is replaced by the connection-error text
            // so callers always get one.
            String excep = e.getMessage();
            if (excep != null) {
                throw new IOException(excep);
            } else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }

        }


    }


    /**
     * Logs in again in the background with the stored username and password; this method does
     * nothing with the result.
     */
    private void reauthenticate() {

        Runnable runnable = new Runnable() {
            public void run() {
                SharedPreferences prefs = AppPrefs.getPreferences();
                String uid = prefs.getString("username", "");
                String pwd = prefs.getString("password", "");


                HttpUtils.authenticate(uid, pwd, getApplicationContext(), false);
            }
        };
        Thread clientThread = new Thread(runnable);
        clientThread.start();
    }


    /**
     * Used for dedup accounts. It posts a search for all files under rootPath and parses the reply
     * as response type 30. On success md5Map is replaced by the parser's store; errors follow the
     * same handling as fetchMd5Tree, plus one case for an invalid device id.
     */
    public void searchFilesOnServer(Context context, String rootPath) {


        SharedPreferences prefs = AppPrefs.getPreferences();
        String encoded = prefs.getString("encpassword", "");
        String password = encoded;

        if (encoded != null && !encoded.equalsIgnoreCase("")) {


            password = AppUtils.decryptPassword(getApplicationContext(), encoded);

        }
        String username = prefs.getString("username", "");
        String account_password = prefs.getString("password", "");
        String server = prefs.getString("servername", "");
        AppLogger.appendLog(context, "Search API called LoadGalleryForBackupAllActivity");

        String url = "https://" + server + "/sc/evs/searchFiles";
        InputStream in = null;
        ByteArrayOutputStream mByteOutputStream = null;

        String dedup = prefs.getString("dedup", "no");
        // The server-issued device id is sent only when "dedup" is "yes".
        String deviceID = prefs.getString("device_id_byserver", "");
        try {
            in = openSearchStream(url, username, account_password, password, rootPath, dedup, deviceID);

            mByteOutputStream = new ByteArrayOutputStream();

            byte[] mBytearray = new byte[8000];

            int bytesreadcount = -1;

            while ((bytesreadcount = in.read(mBytearray)) >= 0) {
                mByteOutputStream.write(mBytearray, 0, bytesreadcount);
            }


            byte[] mResponseInByte = mByteOutputStream.toByteArray();
            String mResponseInStr = new String(mResponseInByte, "UTF-8");
            if (mResponseInStr.trim().equals("")) {
                AppUtils.showMessage(context, context.getString(R.string.ERROR_NO_RESPONSE));

            } else {

                ResponseParser parser = new ResponseParser(30, context);

                parser.parse(mResponseInStr);

                String status = parser.getStatus();

                if (status.equalsIgnoreCase("SUCCESS")) {

                    AppLogger.appendLog(getApplicationContext(), "LoadGalleryForBackupAllActivity -> OpenHttpConnectionForSearch() Success response  :: " + status);

                    // Replaces the field with a new object, so the adapter must get the store
                    // through loadGalleryItems after this call.
                    md5Map = parser.getMd5Store();

                } else if (status.equalsIgnoreCase("ERROR")) {

                    AppLogger.appendLog(getApplicationContext(), "LoadGalleryForBackupAllActivity -> OpenHttpConnectionForSearch() Error response  :: " + mResponseInStr);

                    // When server-side logging is enabled, the raw error reply is reported along
                    // with the URL.
                    if (AppUtils.isServerLogEnabled(context)) {
                        AppUtils.logServerError(context, url, "Error : " + mResponseInStr, "true");

                    }
                    String errorDesc = parser.getErrorDesc();
                    Toast errorToast = null;


                    // a new device id is requested and the search is run again
                    if (errorDesc.toUpperCase().contains("INVALID DEVICE ID")) {
                        // Only with the "dedup" preference set to "yes" is a new device bucket
                        // created, and the search is repeated after each successful creation. In
                        // every case the return skips the account-error handling below.
                        if (dedup.equalsIgnoreCase("yes")) {

                            AppLogger.appendLog(LoadGalleryForBackupAllActivity.this, logTag + "INVALID DEVICE ID");

                            String responseStatus = new BucketDedupCreator().createBucketDedup2(LoadGalleryForBackupAllActivity.this, false);

                            if (responseStatus.equalsIgnoreCase("SUCCESS")) {

                                searchFilesOnServer(LoadGalleryForBackupAllActivity.this, rootPath);
                            }
                        }
                        return;
                    }

                    if (errorDesc.toLowerCase().contains("invalid username or password") || errorDesc.equalsIgnoreCase("INVALID PASSWORD") || errorDesc.equalsIgnoreCase("INVALID USER")) {
                        AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from LoadGalleryForBackupAllActivity - > getSearchResultFromServer() :: " + errorDesc);

                        AppUtils.deleteAllData(context);
                        AppUtils.showMessage(context, context.getString(R.string.ERROR_PASSWORD_CHANGE));

                    } else if (errorDesc.equalsIgnoreCase("you are trying to access a canceled account.")) {
                        AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from LoadGalleryForBackupAllActivity - > getSearchResultFromServer() 1:: " + errorDesc);

                        AppUtils.deleteAllData(context);
                        AppUtils.showMessage(context, context.getString(R.string.try_to_access_cancelled_account));


                    } else if (errorDesc.contains("ACCOUNT IS BLOCKED")) {
                        AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from LoadGalleryForBackupAllActivity - > getSearchResultFromServer() 2:: " + errorDesc);

                        AppUtils.deleteAllData(context);
                        AppUtils.showMessage(context, context.getString(R.string.account_blocked));

                    } else if (errorDesc.contains("INVALID SERVER ADDRESS")) {
                        reauthenticate();
                    } else if (errorDesc.contains("ACCOUNT NOT YET CONFIGURED")) {
                        AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from LoadGalleryForBackupAllActivity - > getSearchResultFromServer() 3:: " + errorDesc);

                        AppUtils.deleteAllData(context);

                        AppUtils.showMessage(context, context.getString(R.string.accountnotyetconfigured));


                    } else if (errorDesc.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                        AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from LoadGalleryForBackupAllActivity - > getSearchResultFromServer() 4:: " + errorDesc);

                        AppUtils.deleteAllData(context);
                        AppUtils.showAuthenticationFailed(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

                    }
                    else if (errorDesc.contains("Your account is temporarily unavailable")) {

                        AppUtils.showAccountUnavailable(this, context,
                                context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                    } else if (errorDesc.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

                        AppUtils.showAccountMaintenance(this, context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

                    }
                    if (errorToast != null)
                        errorToast.show();


                } else {
                    AppUtils.showMessage(context, context.getString(R.string.ERROR_NO_RESPONSE));
                }
            }


        } catch (IOException e) {

            AppLogger.appendLog(getApplicationContext(), "IOException in LoadGalleryForBackupAllActivity -> OpenHttpConnectionForSearch(). Exception is  :: " + AppUtils.getExceptionString(e));
            if (!String.valueOf(e.getMessage()).contains("Connection refused")) {
                AppUtils.showMessage(context, context.getString(R.string.server_error_connection_msg));
            }
        } catch (Exception e) {
            // Any other exception ends the call with no message to the user.
            e.getStackTrace();

        } finally {
            try {
                in.close();

                mByteOutputStream.close();


            } catch (Exception ignored) {

            }
        }
    }


    /**
     * Called with the account password as password and the decrypted private key as encKey. The
     * body has uid, pwd, searchkey "*.*", pvtkey (sent even when empty), p, and device_id for
     * dedup. Unlike openPostStream, this request sets the form content type explicitly. The caller
     * owns the returned stream.
     */
    private InputStream openSearchStream(String postUrl, String account_id, String password, String encKey, String currentPath, String dedup, String deviceid) throws IOException {

        try {
            StringBuilder dataString = new StringBuilder();
            dataString.append("uid=" + URLEncoder.encode(account_id, "UTF-8"));
            dataString.append("&pwd=" + URLEncoder.encode(password, "UTF-8"));
            dataString.append("&searchkey=" + URLEncoder.encode("*.*", "UTF-8"));
            dataString.append("&pvtkey=" + URLEncoder.encode(encKey, "UTF-8"));
            dataString.append("&p=" + URLEncoder.encode(currentPath, "UTF-8"));
            if (dedup.equalsIgnoreCase("yes"))
                dataString.append("&device_id=" + URLEncoder.encode(deviceid, "UTF-8"));

            URL url = new URL(postUrl);
            HttpsURLConnection con = null;

            con = (HttpsURLConnection) url.openConnection();

            try {

                con.setSSLSocketFactory(AppUtils.getSSLSocketFactory(getApplicationContext()));

            } catch (CertificateException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }


            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            con.setRequestProperty("Accept-Encoding", "gzip");
            String sAgent = "IDriveOnline-Android(" + AppUtils.getDeviceDetails(this) + ")";
            con.setRequestProperty("User-Agent", sAgent);
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());

            wr.writeBytes(dataString.toString());
            wr.flush();
            wr.close();


            InputStream responseStream = con.getInputStream();

            String contentEncoding = con.getContentEncoding();

            // The stream is unwrapped only when the response declares gzip encoding.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                responseStream = new GZIPInputStream(responseStream);
            }

            return responseStream;

        } catch (IOException e) {
            // The original message is kept; a null message becomes the connection-error text.
            String excep = e.getMessage();
            if (excep != null) {
                throw new IOException(excep);
            } else {
                throw new IOException(getResources().getString(R.string.server_error_connection_msg));
            }

        }


    }

}
