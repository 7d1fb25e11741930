/*
 * Shows the images and videos from MediaStore's external volume in a grid grouped by album, lets
 * the user tick items, and queues the ticked ones for upload to a remote folder. On start,
 * GetMd5TreeTask first fetches what the remote side already holds. For newly created accounts that
 * is a folder listing stored in oHashMapEntitiy2; for other accounts it is a checksum list merged
 * into the UtilityBackupAll checklist. Only after that does onMd5TreeTaskCompleted restart the
 * MediaStore loader, so GalleryItemsAdapter can shield items that are already uploaded and record
 * ticked items in checkBoxMap. The upload button runs AddToUploadAsyncTask, which builds at most
 * 200 upload rows; when it finds no duplicates, startUploadService bulk-inserts them and enqueues
 * a job service. The isFromSyncListing extra switches credentials, server address, tables and
 * service between the sync and regular paths.
 */
package com.dordero.android.idriveonline.upload;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import android.graphics.drawable.Drawable;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.MyDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.Task.InternetAvailableOrNotTask;
import com.dordero.android.idriveonline.adapters.SectionedCursorAdapter;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.GetMd5FromThumbnail;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.HashMapEntitiy;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.idriveonline.util.XMLParser;
import com.dordero.android.idriveonline.widget.AutofitRecyclerView;
import com.dordero.android.idriveonline.widget.FastScrollRecyclerView;
import com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService;
import com.dordero.android.jobIntentService.SyncFileUploadJobIntentService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

import app.util.AppUtils;

/**
 * Serves as the grid screen, the loader callback for the MediaStore cursor and the receiver of the
 * upgrade token callback. The internet callback is implemented with an empty body. Remote lookups
 * and upload preparation run on AsyncTask workers, and their results come back through
 * onMd5TreeTaskCompleted and AddToUploadAsyncTask.onPostExecute on the UI thread.
 */
public class LoadGalleryForSelectiveBackupActivity extends IDriveActivity implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.GetTokenTaskInterface,
        InternetAvailableOrNotTask.InternetCallBack {
    /**
     * ORDER BY fragment that sorts images by capture time, newest first; the video constant below
     * does the same for videos.
     */
    public static final String DEFAULT_IMAGE_SORT_ORDER = MediaStore.Images.Media.DATE_TAKEN
            + " DESC";
    public static final String DEFAULT_VIDEO_SORT_ORDER = MediaStore.Video.Media.DATE_TAKEN
            + " DESC";
    private static final String IMAGE_CACHE_DIR = "upld_thumbs";
    /**
     * Label showing "N selected". It is kept hidden while nothing is ticked, as set by
     * changeSelectedFilesCount.
     */
    TextView count;
    /**
     * Built once in onCreate with no cursor. Its checkBoxMap is the single record of what the user
     * has ticked, and it is read by every upload routine here.
     */
    private GalleryItemsAdapter galleryImageAdapter;
    private GetMd5TreeTask getMd5TreeTask;
    private JSONObject jsonObject;
    private ImageCache mImageCache;
    private LayoutInflater mInflater;
    private Bitmap mLoadingBitmap;
    private ProgressBar progBar;
    /**
     * Remote destination folder taken from the launch extras. onCreate turns a missing or empty
     * value into "/" so the path joins below always have a base.
     */
    private String strSelectedDrivePath;
    private String strSyncEnabled = "";
    /**
     * Set only when the loader returns at least one row. onStart checks it to decide whether to
     * run the remote fetch again, so an empty gallery is re-fetched on every start.
     */
    private boolean isDataLoaded = false;
    private GridLayoutManager gridLayoutManager = null;
    public ArrayList<String> FileDestinationPathsForMd5Call_selective = new ArrayList<String>();
    private Button imgUpload_but = null;
    private Button imgCancel_but = null;
    String upgradeurl = "https://www.idrive.com";
    private ProgressDialog progressDialog = null;
    private TextView viewNoFiles = null;
    private ArrayList<String> listImageIndex = null;
    private String strType = "";
    /**
     * Second MediaStore cursor, queried on the worker thread by GetMd5TreeTask, with the same
     * filter and order as the loader. uploadFromListing and uploadFromSyncListing read selected
     * positions from it. It is closed before each replacement and in onDestroy.
     */
    Cursor photosVideosCursor = null;
    private String strSelectedDriveName = "";
    private final Object mPauseWorkLock = new Object();
    protected boolean mPauseWork = false;
    private boolean mExitTasksEarly = false;
    private String strBucketName = "";
    private String strBucketPath = "";
    private String strLaunchType = "";
    private String strthumbType = "";
    Boolean isSelectAll = null;
    /**
     * Read from the "isFromSync" extra with a default of false. When true, every network call,
     * table and job service in this class uses the sync variant.
     */
    boolean isFromSyncListing = false;
    /**
     * Remote folder listing, replaced wholesale by getSearchResultFromServer when the server
     * reports SUCCESS. Lookups into it always use lowercased "destination/filename" paths, both
     * for the shield in the adapter and for the duplicate checks before upload.
     */
    HashMapEntitiy oHashMapEntitiy2 = new HashMapEntitiy();
    private Toolbar toolbar = null;
    private ActionBar actionBar = null;
    /**
     * Column positions in the order of the PROJECTION arrays in onCreateLoader and
     * getCursorForPhotosVideos, from _ID at 0 to longitude at 8. Reordering either projection
     * shifts every getX(INDEX_...) read in the upload routines.
     */
    private int INDEX_ID = 0,
            INDEX_BUCKET_ID = 1,
            INDEX_DATA = 2,
            INDEX_PARENT = 3,
            INDEX_MEDIA_TYPE = 4,
            INDEX_DATE_TAKEN = 5,
            INDEX_ORIENTATION = 6,
            INDEX_LATITUDE = 7,
            INDEX_LONGITUDE = 8;
    private CursorLoader cursorLoader = null;
    private String duplicateFileName = "";
    /**
     * Rows for the upload table. The duplicate-check routines fill it and startUploadService
     * consumes it. Each run replaces it with a fresh 200-slot array, so the slots past the last
     * filled index are null.
     */
    private ContentValues[] contentValues = new ContentValues[200];
    private AutofitRecyclerView recyclerView = null;
    /**
     * Makes header rows span the full width of the grid while each media item takes one cell. For
     * example, with a span count of 4 an album header occupies a row by itself and its items fill
     * rows of four beneath it.
     */
    GridLayoutManager.SpanSizeLookup onSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            int viewType = galleryImageAdapter.getItemViewType(position);
            // headers (view type 0) take the whole row
            return viewType == 0
                    ? gridLayoutManager.getSpanCount()
                    : 1;
        }
    };

    /**
     * Builds the screen without loading data. The remote fetch starts in onStart and the cursor
     * arrives later through onLoadFinished. The steps run in this order: read the launch extras,
     * default the paths, wire the buttons, then create the adapter with the final drive path and
     * bucket name.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, getClass().getName());
        setContentView(R.layout.uploadgallerylocal);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Zeroing both the padding and the content insets lets the custom toolbar layout start at
        // the left edge instead of after the default inset.
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        imgUpload_but = (Button) findViewById(R.id.id_upload);
        imgCancel_but = (Button) findViewById(R.id.id_cancel);
        // Upload stays disabled until changeSelectedFilesCount sees at least one ticked item.
        imgUpload_but.setEnabled(false);
        imgCancel_but.setOnClickListener(this);
        imgUpload_but.setOnClickListener(this);
        Bundle extras = getIntent().getExtras();
        mLoadingBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                R.drawable.jpeg);
        // Every extra is optional; the string values can come back null and are normalized below.
        if (extras != null) {
            this.strSelectedDrivePath = extras.getString("drivepath");
            strSelectedDriveName = extras.getString("drivename");
            this.strBucketPath = extras.getString("bucketname");
            strthumbType = extras.getString("displaytype");// either photo or
            // video
            strLaunchType = extras.getString("launchedFrom");
            // Bundle.getBoolean yields false when the key is absent, and the result is autoboxed
            // into the Boolean field.
            isSelectAll = extras.getBoolean("selectall");
            isFromSyncListing = extras.getBoolean("isFromSync",
                    false);
            // Keeps the last path segment as the album name. For example,
            // "/storage/emulated/0/DCIM/Camera" gives "Camera". A path with no slash gives
            // lastIndexOf -1, and +1 makes it 0, so the whole string is kept.
            if (null != this.strBucketPath) {
                this.strBucketName = this.strBucketPath.substring(
                        this.strBucketPath.lastIndexOf("/") + 1,
                        this.strBucketPath.length());
            } else {
                this.strBucketPath = "";
            }
        }
        // Both null and "" mean the remote root, which every later join treats as "/".
        if (this.strSelectedDrivePath == null || "".equals(this.strSelectedDrivePath)) {
            this.strSelectedDrivePath = "/";
        }

        ArrayList<String> listPvt = new ArrayList<String>();

        // Normalized so the equalsIgnoreCase and equals checks on the launch type elsewhere never
        // see null.
        if (null == strLaunchType) {
            strLaunchType = "";
        }
        SharedPreferences sharedPreferences = getApplicationContext()
                .getSharedPreferences("IDrivePrefFile", 0);
        strSyncEnabled = sharedPreferences.getString("syncEnabled", "");
        imgUpload_but.setText(R.string.uploadtext);

        // With no launch type, the root contributes an empty entry and any other folder
        // contributes its own path. With a launch type, the target is the drive path joined with
        // the album name. For example, "/Backup" and "Camera" give "/Backup/Camera", and "/" and
        // "Camera" give "/Camera".
        if (strLaunchType.equalsIgnoreCase("")) {
            if (this.strSelectedDrivePath.equalsIgnoreCase("/")) {
                listPvt.add("");
            } else {
                listPvt.add(this.strSelectedDrivePath);
            }
        } else {
            ArrayList<String> listPvt2 = new ArrayList<String>();
            String destPath = "";
            if (this.strSelectedDrivePath.endsWith("/")) {
                destPath = this.strSelectedDrivePath + this.strBucketName;
            } else {
                destPath = this.strSelectedDrivePath + "/" + this.strBucketName;
            }
            listPvt2.add(destPath);
        }
        progBar = (ProgressBar) findViewById(R.id.title_progress_bar);
        viewNoFiles = (TextView) findViewById(R.id.empty);

        // Spinner and count stay hidden here; onStart shows the spinner and onLoadFinished hides
        // it again.
        progBar.setVisibility(View.GONE);
        count = (TextView) findViewById(R.id.total_count);
        count.setVisibility(View.GONE);

        recyclerView = (AutofitRecyclerView) findViewById(R.id.recyclerView);
        // The grid manager is the one AutofitRecyclerView already created. Only the span lookup is
        // added, so headers fill a row without replacing the auto-fit column count.
        gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        gridLayoutManager.setSpanSizeLookup(onSpanSizeLookup);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter gets the raw drive path and the album name and joins them itself. With a
        // null cursor it shows nothing until swapCursor is called in onLoadFinished.
        galleryImageAdapter = new GalleryItemsAdapter(this,
                null,
                strSelectedDrivePath,
                strBucketName,
                strthumbType);
        recyclerView.setAdapter(galleryImageAdapter);
    }

    /**
     * The md5 checklist is held in UtilityBackupAll, beyond this activity, so it is cleared before
     * teardown. Any exception from that or from super is only logged, and the finally block still
     * closes the background-queried cursor.
     */
    @Override
    protected void onDestroy() {
        try {
            UtilityBackupAll.clearMd5Checklist();
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (photosVideosCursor != null) {
                photosVideosCursor.close();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * super.onKeyDown is invoked first for every key. Back finishes the screen only when no launch
     * type was given; otherwise the key is consumed by returning true and the screen stays open.
     * Menu and other keys fall through to super a second time.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // For example, launchedFrom="backupall" makes Back do nothing here, leaving Cancel
                // or the home arrow as the ways out.
                if (strLaunchType.equals("")) {
                    finish();
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                return super.onKeyDown(keyCode, event);

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on every start. It disables upload and shows both buttons, and fetches remote state
     * only while no rows have been loaded. Because of that, after a successful load the upload
     * button stays disabled until the next tick or reload calls changeSelectedFilesCount.
     */
    @Override
    protected void onStart() {
        super.onStart();
        imgUpload_but.setEnabled(false);

        imgUpload_but.setVisibility(View.VISIBLE);
        imgCancel_but.setVisibility(View.VISIBLE);
        // Shows the loading message and spinner before the background fetch. onLoadFinished later
        // replaces the message or hides it.
        if (!isDataLoaded) {
            viewNoFiles.setText(R.string.MESG_LOADING);
            viewNoFiles.setTextSize(16);
            viewNoFiles.setTypeface(null, Typeface.BOLD);
            progBar.setVisibility(View.VISIBLE);
            callMd5TreeTask();
        }
    }

    /**
     * A new task is created on each call because an AsyncTask instance can execute only once. The
     * drive path is captured at creation time.
     */
    private void callMd5TreeTask() {
        getMd5TreeTask = new GetMd5TreeTask(this.strSelectedDrivePath);
        // On API 14 and above the task uses the thread-pool executor so it does not queue behind
        // other serial tasks. Older versions use the plain execute call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getMd5TreeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            getMd5TreeTask.execute(new Void[0]);
        }
    }


    /**
     * Legacy managed-dialog hook. Id 2 produces a loading spinner that cannot be dismissed by Back
     * or by an outside touch, and any other id goes to the platform default.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getResources().getString(R.string.MESG_LOADING));
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Any fragment tagged with the dialog id is detached in the same transaction. The new dialog
     * is always tagged "dialog", which is the tag removeDialog dismisses.
     */
    public void showDialogFromFragment(int dialogID) {
        // DialogFragment will handle dialogID
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag(String.valueOf(dialogID));

        // Detaching rather than removing keeps the old fragment in the manager. It only drops its
        // view within this transaction.
        if (prev != null) {
            ft.detach(prev);
        }

        MyDialogFragment newFragment = new MyDialogFragment(dialogID);
        newFragment.show(ft, "dialog");

    }

    /**
     * Same pattern as showDialogFromFragment, but passes the message text and the sync flag to
     * MyDialogFragment. Every call in this class uses id 51 for duplicate-file notices.
     */
    public void showDialogFromFragmentForDuplicateFiles(int id, String res) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag(String.valueOf(id));

        if (prev != null) {
            ft.detach(prev);
        }

        MyDialogFragment newFragment = new MyDialogFragment(id, res, getApplicationContext(), isFromSyncListing);
        newFragment.show(ft, "dialog");
    }

    /**
     * Dismisses whichever dialog was last shown under the shared "dialog" tag. Any exception
     * during lookup or dismissal is ignored.
     */
    public void removeDialog() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            DialogFragment fragment = (DialogFragment) fragmentManager
                    .findFragmentByTag("dialog");
            if (fragment != null) {
                fragment.dismiss();
            }
        } catch (Exception ex) {
        }
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    /**
     * Called by restartLoader(0) in onMd5TreeTaskCompleted, and the id is not inspected. It
     * queries the external Files table for rows whose media type is image or video. The projection
     * also carries DURATION at index 9, which onBindViewHolder reads by name for videos.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // all photos and videos, items of the camera folder first
        String[] PROJECTION = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.BUCKET_ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.DATE_TAKEN,
                MediaStore.Files.FileColumns.ORIENTATION,
                "latitude",
                "longitude",
                MediaStore.Video.Media.DURATION
        };
        // The public DCIM folder as an absolute path, used to float camera-folder items to the top
        // of the order.
        final String cameraFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        Uri EXTERNAL_CONTENT_URI = MediaStore.Files.getContentUri("external");
        final String cameraFolderBucketId = cameraFolderPath + "%";
        // The first ORDER BY term is the LIKE test, which is 1 for paths under DCIM and 0
        // otherwise, so DESC puts them first. Then bucket id DESC keeps each album contiguous,
        // which createHeadersForCursor needs to emit one header per album. Last, capture time DESC
        // sorts within an album. For example, with the pattern "/storage/emulated/0/DCIM%", the
        // path "/storage/emulated/0/DCIM/Camera/a.jpg" sorts first.
        final String orderBy = MediaStore.Files.FileColumns.DATA + " LIKE " + DatabaseUtils.sqlEscapeString(cameraFolderBucketId) + " DESC," + MediaStore.Files.FileColumns.BUCKET_ID + " DESC," + MediaStore.Files.FileColumns.DATE_TAKEN + " DESC";

        // sqlEscapeString quotes the pattern so any apostrophe in the storage path cannot break
        // the ORDER BY text. The selection uses no arguments because it only compares against two
        // integer constants.
        cursorLoader = new CursorLoader(
                LoadGalleryForSelectiveBackupActivity.this,
                EXTERNAL_CONTENT_URI,
                PROJECTION,
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                        MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                null,
                orderBy
        );
        return cursorLoader;
    }

    /**
     * An empty or null result keeps isDataLoaded false and shows the "no files" text. The cursor
     * is then handed to the adapter, which builds headers from it. The adapter does not copy the
     * rows, so positions in checkBoxMap refer to this cursor.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            isDataLoaded = true;
            viewNoFiles.setVisibility(View.GONE);
        } else {
            viewNoFiles.setText(R.string.no_files);
            viewNoFiles.setVisibility(View.VISIBLE);
        }
        progBar.setVisibility(View.GONE);
        // checkBoxMap survives reloads, so the count and the upload button are recomputed here,
        // before the new cursor is swapped in.
        changeSelectedFilesCount();
        galleryImageAdapter.swapCursor(cursor);
        galleryImageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void isInternetAvailable(boolean isAvailable, View view, int id, String message) {

    }


    /**
     * The count comes from checkBoxMap.size(). For example, three ticked items give "3 " followed
     * by the localized "selected" text, and the upload button is enabled. Zero hides the label and
     * disables upload.
     */
    private void changeSelectedFilesCount() {
        int count_selected = galleryImageAdapter.checkBoxMap.size();
        if (count_selected > 0) {

            imgUpload_but.setEnabled(true);
            count.setVisibility(View.VISIBLE);
            count.setTextColor(Color.WHITE);
            count.setText(count_selected + " " + getResources().getString(R.string.selected));
        } else {
            count.setVisibility(View.GONE);
            imgUpload_but.setEnabled(false);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancel clears the shared md5 checklist and finishes. Upload first checks connectivity, and
     * only then disables the button and starts AddToUploadAsyncTask on the thread pool.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i != R.id.id_cancel) {
            if (i == R.id.id_upload) {
                if (Utility.isOnline1(getApplicationContext())) {
                    // Disabling before the task starts blocks a second tap from queuing the same
                    // selection twice. The button is not re-enabled here; the task either finishes
                    // the screen or shows a dialog.
                    imgUpload_but.setEnabled(false);
                    new AddToUploadAsyncTask(
                            LoadGalleryForSelectiveBackupActivity.this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

                } else {
                    Utility.showToast(
                            getApplicationContext(),
                            getResources().getString(R.string.NO_INTERNET_CONNECTION));
                }
            }
        } else {
            // Cleared here as well as in onDestroy, so the next screen that builds the checklist
            // starts empty.
            UtilityBackupAll.clearMd5Checklist();
            finish();
        }
    }

    /**
     * The response has the form "STATUS:message". Only the text between the first and second colon
     * is used as the message. For example, "SUCCESS:abc123" opens the upgrade page with token
     * abc123, and "FAILURE:ACCOUNT IS UNDER MAINTENANCE" shows the maintenance toast. A response
     * with no colon is ignored after the upgrade dialog is removed.
     */
    @Override
    public void onGetTokenTaskCompleted(String response) {
        removeUpgradeDialog();
        // Splitting only when a colon is present ensures resString has at least two elements,
        // since a non-empty part follows the colon.
        if (response.indexOf(":") != -1) {

            String resString[] = response.split(":");
            // response from server in the form status:message
            String resultMessage = resString[1];

            if (resString[0].equalsIgnoreCase("SUCCESS")) {
                gotoUpgradePage(resultMessage);
            } else if (resultMessage
                    .equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                Utility.showLongToast(getApplicationContext(), getResources()
                        .getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (resultMessage
                    .equalsIgnoreCase(getResources().getString(
                            R.string.server_error_connection_msg))) {
                Utility.showToast(getApplicationContext(), getResources()
                        .getString(R.string.server_error_connection_msg));
            } else {
                Utility.showToast(getApplicationContext(), resultMessage);
            }
        }


    }

    /**
     * The token is appended to a fixed upgrade address without URL-encoding and opened with
     * ACTION_VIEW, which hands it to whatever app handles that URI.
     */
    public void gotoUpgradePage(String token) {
        String upgradeurl = "https://www.idrive.com/idrive/desktop/Auto?token=";
        Uri u = Uri.parse(upgradeurl + token);
        Intent urlIntent = new Intent(Intent.ACTION_VIEW);
        urlIntent.setData(u);
        startActivity(urlIntent);
    }

    /**
     * Removes the fragment tagged "upgrade" if one is attached; the transaction is committed
     * asynchronously.
     */
    void removeUpgradeDialog() {
        androidx.fragment.app.Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag("upgrade");
        if (fragment != null) {
            androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.remove(fragment).commit();
        }

    }

    /**
     * Runs on the UI thread after the remote state is in place. restartLoader, rather than
     * initLoader, discards any previous result and queries again, so shields are decided against
     * the data just fetched.
     */
    public void onMd5TreeTaskCompleted() {
        getSupportLoaderManager().restartLoader(
                0, null, this);

    }

    /**
     * Starts a plain thread that passes either the sync or the regular stored credentials to
     * HttpUtils.getServerAddress. The boolean argument matches isFromSyncListing. Nothing here
     * waits for or reads its result.
     */
    private void getServerThreadCall() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = getSharedPreferences("IDrivePrefFile", 0);
                if (isFromSyncListing)
                    HttpUtils.getServerAddress(sharedPreferences.getString("idrivesync_username", ""),
                            sharedPreferences.getString("idrivesync_password", ""), getApplicationContext(), true);
                else
                    HttpUtils.getServerAddress(sharedPreferences.getString("username", ""),
                            sharedPreferences.getString("password", ""), getApplicationContext(), false);
            }
        };
        new Thread(r).start();
    }

    /**
     * Batch variant of upload preparation. It walks every ticked position in photosVideosCursor
     * and skips names found in the remote listing, posting a duplicate dialog for each one. Every
     * other file gets a file-info row, and its upload row goes into batches of 50 that are
     * bulk-inserted into the selective upload table, with the gallery job enqueued (id 99002)
     * after each flush.
     */
    private void uploadFromListing() {
        try {


            if (photosVideosCursor != null && photosVideosCursor.getCount() > 0) {

                // This local array shadows the 200-slot field; batches here hold 50.
                ContentValues[] contentValues = new ContentValues[50];
                Set<Integer> set = galleryImageAdapter.checkBoxMap.keySet();
                Iterator<Integer> iterator = set.iterator();
                int count = 0;
                int i = 0;

                while (iterator.hasNext()) {
                    ContentValues values = new ContentValues();
                    Integer item = iterator.next();
                    // checkBoxMap keys are positions in the adapter's cursor. photosVideosCursor
                    // was queried with the same filter and order, so the positions line up only
                    // while MediaStore has not changed between the two queries.
                    photosVideosCursor.moveToPosition(item);
                    String id = photosVideosCursor.getString(INDEX_ID);
                    int usedId = photosVideosCursor.getInt(INDEX_MEDIA_TYPE);
                    String imagepath = photosVideosCursor.getString(INDEX_DATA);
                    String dateTaken = photosVideosCursor.getString(INDEX_DATE_TAKEN);
                    double latitude = photosVideosCursor.getDouble(INDEX_LATITUDE);
                    double longitude = photosVideosCursor.getDouble(INDEX_LONGITUDE);
                    int orientation = photosVideosCursor.getInt(INDEX_ORIENTATION);
                    String destPath = strSelectedDrivePath;
                    // The file name is everything after the last "/"; for example,
                    // "/sdcard/DCIM/Camera/a.jpg" gives "a.jpg".
                    String fileName = imagepath.substring(imagepath.lastIndexOf("/") + 1);
                    String filePath;
                    if (destPath.endsWith("/")) {
                        filePath = destPath + fileName;
                    } else {
                        filePath = destPath + "/" + fileName;
                    }

                    // "x" marks an unknown location. Otherwise the two values are joined by "x";
                    // for example, 12.5 and 77.25 give "12.5x77.25". A spot exactly at 0,0 is
                    // treated as unknown.
                    String latlong = "x";// 123.345x34.556

                    if (latitude != 0 || longitude != 0) {
                        latlong = latitude + "x" + longitude;
                    }

                    String md5value = "";
                    String filesize = Utility.getFileSize(imagepath);
                    // For newly created accounts the size stands in for the checksum. This is the
                    // same value the adapter compares against the remote listing.
                    if (Utility.isAccountCreatedNewely(getApplicationContext())) {
                        // newly created accounts use the file size instead of md5
                        md5value = filesize;
                    } else {
                        try {


                            String actualmd5path = "";

                            if (destPath.endsWith("/")) {
                                actualmd5path = destPath + fileName;
                            } else {
                                actualmd5path = destPath + "/" + fileName;
                            }
                            // Checksums are cached under "destination/filename", so a file already
                            // hashed while binding its thumbnail, or in an earlier pass, is not
                            // hashed again. A hashing failure is only logged and leaves md5value
                            // as "".
                            if (UtilityBackupAll.getLocalMd5().containsKey(actualmd5path)) {
                                md5value = UtilityBackupAll.getLocalMd5().get(actualmd5path);

                            } else {
                                md5value = GetMd5FromThumbnail.getMD5(this, imagepath, id, Utility.getMimeTypeFromExtension(imagepath));
                                UtilityBackupAll.AddItemToLocalMd5(actualmd5path, md5value);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // The lookup key is lowercased, matching the lowercased keys the adapter uses.
                    // oHashMapEntitiy2 is filled only by getSearchResultFromServer, which
                    // GetMd5TreeTask calls for newly created accounts.
                    if (oHashMapEntitiy2.conatainsPath(filePath.toLowerCase())) {
                        count++;
                        // The single-file wording is chosen only when this is the first duplicate
                        // and the cursor has exactly one row. Otherwise the running count is
                        // shown. Each duplicate posts its own dialog through runOnUiThread because
                        // this work may be off the UI thread.
                        if (count == 1 && photosVideosCursor.getCount() == 1) {
                            final String temp = getApplicationContext().getResources().getString(R.string.duplicate_file) + fileName + getApplicationContext().getResources().getString(R.string.duplicate_file_1);
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    showDialogFromFragmentForDuplicateFiles(51, temp);


                                }
                            });
                        } else {
                            final int temp = count;
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    showDialogFromFragmentForDuplicateFiles(51, temp + getApplicationContext().getResources().getString(R.string.duplicate_files));

                                }
                            });
                        }

                    } else {
                        values.put("uploadfilename",
                                fileName);
                        values.put(
                                "uploadfilepath",
                                imagepath);
                        values.put(
                                "uploaddestpath",
                                destPath);
                        values.put(
                                "uploadfileornt",
                                orientation + "");
                        values.put(
                                "uploadfilesize",
                                filesize);

                        String mdatetime = Utility.getFileLMD(imagepath);

                        if (dateTaken == null || dateTaken.equals("")) {
                            values.put(
                                    "uploaddatetime",
                                    mdatetime);
                        } else {
                            values.put(
                                    "uploaddatetime",
                                    dateTaken);
                        }
                        values.put(
                                "uploadfilemd5",
                                md5value);
                        values.put(
                                "uploadlocation",
                                latlong);

                        // MediaStore media type 1 is an image. Any other value, which the query
                        // limits to video, gets the opposite pair of flags: isphoto "0" and
                        // uploadfilemime "1".
                        if (usedId == 1)// image
                        {
                            values.put(
                                    "isphoto",
                                    "1");
                            values.put(
                                    "uploadfilemime",
                                    "0");
                        } else// video
                        {
                            values.put(
                                    "isphoto",
                                    "0");
                            values.put(
                                    "uploadfilemime",
                                    "1");
                        }
                        values.put(
                                "uploadstatus",
                                "0");

                        // Values are added by explicit index, so each has a fixed slot. This list
                        // has 20 slots, 0 to 19, with slot 16 empty and the size in 17. The sync
                        // variants use 19 slots with the size in 16.
                        ArrayList<String> listInfo = new ArrayList<String>();
                        listInfo.add(0, fileName);
                        listInfo.add(1, "1");
                        listInfo.add(2, filesize);
                        listInfo.add(3, destPath);
                        listInfo.add(4, "1");
                        listInfo.add(5, mdatetime); // mdatetime
                        listInfo.add(6, Utility.now("yyyy-MM-dd")); // timestamp
                        listInfo.add(7, "0");// favsyn
                        listInfo.add(8, "Y");// flag
                        listInfo.add(9, "0"); // shared
                        listInfo.add(10, "0");// isShared
                        listInfo.add(11, "folder");// filetype
                        listInfo.add(12, fileName); // filenmewithoutextn
                        listInfo.add(13, "noname");// devicename
                        listInfo.add(14, mdatetime); // mdatetimnew
                        if (dateTaken == null || dateTaken.equals("")) {
                            listInfo.add(15, mdatetime);
                        } else {
                            listInfo.add(15, dateTaken);
                        }
                        listInfo.add(16, "");
                        listInfo.add(17, filesize); // osize
                        // syncstatus
                        listInfo.add(18, "new");
                        listInfo.add(19, imagepath);
                        Utility.insertDataToFileInfo(listInfo,
                                getApplicationContext());
                        contentValues[i] = values;
                        i++;
                        // Flushes at exactly 50 rows and then starts a fresh array, so the next
                        // batch does not resend these rows. The job is enqueued after every flush.
                        // For example, 120 new files flush at 50 and 100, and the last 20 are sent
                        // after the loop.
                        if (i == 50) {
                            getApplicationContext().getContentResolver().bulkInsert(
                                    MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE,
                                    contentValues);
                            contentValues = new ContentValues[50];
                            i = 0;
                            Intent serviceIntent = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
                            GalleryFileUploadJobIntentService.enqueueUpload(getApplicationContext(), serviceIntent, 99002);

                        }

                    }
                }
                // Finishing only schedules the teardown, so the leftover batch below is still
                // inserted and enqueued by this same call.
                finish();
                // insert the rows left over from the last incomplete batch
                if (i > 0) {
                    // The leftover array is 50 slots long, with entries past i still null.
                    getApplicationContext().getContentResolver().bulkInsert(
                            MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE,
                            contentValues);
                    Intent serviceIntent = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
                    GalleryFileUploadJobIntentService.enqueueUpload(getApplicationContext(), serviceIntent, 99002);

                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sync variant of the batch routine. Instead of the remote listing it asks Utility whether the
     * destination already has a row with this checksum, and it skips matches silently with no
     * dialog. It writes to the sync tables, enqueues the sync job with id 99003 per 50-row flush,
     * and does not finish the screen.
     */
    private void uploadFromSyncListing() {
        int i = 0;
        try {

            if (photosVideosCursor != null && !photosVideosCursor.isClosed() && photosVideosCursor.getCount() > 0) {
                ContentValues[] contentValues = new ContentValues[50];
                Set<Integer> set = galleryImageAdapter.checkBoxMap.keySet();
                Iterator<Integer> iterator = set.iterator();
                while (iterator.hasNext()) {
                    ContentValues values = new ContentValues();
                    Integer item = iterator.next();
                    photosVideosCursor.moveToPosition(item);
                    String id = photosVideosCursor.getString(INDEX_ID);
                    int usedId = photosVideosCursor.getInt(INDEX_MEDIA_TYPE);
                    String imagepath = photosVideosCursor.getString(INDEX_DATA);
                    String dateTaken = photosVideosCursor.getString(INDEX_DATE_TAKEN);
                    double latitude = photosVideosCursor.getDouble(INDEX_LATITUDE);
                    double longitude = photosVideosCursor.getDouble(INDEX_LONGITUDE);
                    int orientation = photosVideosCursor.getInt(INDEX_ORIENTATION);
                    String destPath = strSelectedDrivePath;
                    String fileName = imagepath.substring(imagepath.lastIndexOf("/") + 1);

                    String latlong = "x";// 123.345x34.556

                    if (latitude != 0 || longitude != 0) {
                        latlong = latitude + "x" + longitude;
                    }
                    String md5value = "";
                    String filesize = Utility.getFileSize(imagepath);
                    if (Utility.isAccountCreatedNewely(getApplicationContext())) {
                        // newly created accounts use the file size instead of md5
                        md5value = filesize;
                    } else {
                        try {
                            String actualmd5path = "";
                            if (destPath.endsWith("/")) {
                                actualmd5path = destPath + fileName;
                            } else {
                                actualmd5path = destPath + "/" + fileName;
                            }
                            if (UtilityBackupAll.getLocalMd5().containsKey(actualmd5path)) {
                                md5value = UtilityBackupAll.getLocalMd5().get(actualmd5path);
                            } else {
                                md5value = GetMd5FromThumbnail.getMD5(this, imagepath, id, Utility.getMimeTypeFromExtension(imagepath));
                                UtilityBackupAll.AddItemToLocalMd5(actualmd5path, md5value);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // The existence check uses the destination folder and the checksum, not the
                    // file name. A renamed copy of an already queued file is therefore still
                    // skipped.
                    if (!Utility.CheckSyncUploadFileExists_UploadpathChecksumCheck(getApplicationContext(), destPath, md5value, "0")) {
                        values.put("uploadfilename",
                                fileName);
                        values.put(
                                "uploadfilepath",
                                imagepath);
                        values.put(
                                "uploaddestpath",
                                destPath);
                        values.put(
                                "uploadfileornt",
                                orientation + "");
                        values.put(
                                "uploadfilesize",
                                filesize);

                        String mdatetime = Utility.getFileLMD(imagepath);

                        if (dateTaken == null || dateTaken.equals("")) {
                            values.put(
                                    "uploaddatetime",
                                    mdatetime);
                        } else {
                            values.put(
                                    "uploaddatetime",
                                    dateTaken);
                        }
                        values.put(
                                "uploadfilemd5",
                                md5value);
                        values.put(
                                "uploadlocation",
                                latlong);

                        if (usedId == 1)// image
                        {
                            values.put(
                                    "isphoto",
                                    "1");
                            values.put(
                                    "uploadfilemime",
                                    "0");
                        } else// video
                        {
                            values.put(
                                    "isphoto",
                                    "0");
                            values.put(
                                    "uploadfilemime",
                                    "1");
                        }
                        values.put(
                                "uploadstatus",
                                "0");

                        ArrayList<String> listInfo = new ArrayList<String>();
                        listInfo.add(0, fileName);
                        listInfo.add(1, "1");
                        listInfo.add(2, filesize);
                        listInfo.add(3, destPath);
                        listInfo.add(4, "1");
                        listInfo.add(5, mdatetime); // mdatetime
                        listInfo.add(6, Utility.now("yyyy-MM-dd")); // timestamp
                        listInfo.add(7, "0");// favsyn
                        listInfo.add(8, "Y");// flag
                        listInfo.add(9, "0"); // shared
                        listInfo.add(10, "0");// isShared
                        listInfo.add(11, "folder");// filetype
                        listInfo.add(12, fileName); // filenmewithoutextn
                        listInfo.add(13, "noname");// devicename
                        listInfo.add(14, mdatetime); // mdatetimnew

                        if (dateTaken == null || dateTaken.equals("")) {
                            listInfo.add(15, mdatetime);
                        } else {
                            listInfo.add(15, dateTaken);
                        }
                        // 19-slot layout for the sync file-info table: no empty slot, the size at
                        // 16, the status at 17 and the local path at 18.
                        listInfo.add(16, filesize);
                        // syncstatus
                        listInfo.add(17, "new");
                        listInfo.add(18, imagepath);
                        Utility.insertDataToSyncFileInfo(listInfo,
                                getApplicationContext());
                        // i is declared outside the try so the leftover flush after the loop sees
                        // the count of the last partial batch.
                        contentValues[i] = values;
                        i++;
                        if (i == 50) {
                            getApplicationContext().getContentResolver().bulkInsert(
                                    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
                                    contentValues);
                            contentValues = new ContentValues[50];
                            i = 0;
                            Intent serviceIntent = new Intent(getApplicationContext(), SyncFileUploadJobIntentService.class);
                            SyncFileUploadJobIntentService.enqueueUpload(getApplicationContext(), serviceIntent, 99003);
                        }

                    }
                }
                // insert the rows left over from the last incomplete batch
                if (i > 0) {
                    getApplicationContext().getContentResolver().bulkInsert(
                            MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
                            contentValues);
                    Intent serviceIntent = new Intent(getApplicationContext(), SyncFileUploadJobIntentService.class);
                    SyncFileUploadJobIntentService.enqueueUpload(getApplicationContext(), serviceIntent, 99003);

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Synchronous twin of the loader query, without DURATION, run on the caller's thread. Columns
     * 0 to 8 match the INDEX_ fields and the order matches onCreateLoader, so positions agree with
     * the grid. Returns null if the query throws; the caller owns and closes the cursor.
     */
    public Cursor getCursorForPhotosVideos(Context context) {
        Cursor cursor = null;
        try {
            // "latitude" and "longitude" are raw column names read by position 7 and 8, so their
            // order must stay as is.
            final String[] PROJECTION = {
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.BUCKET_ID,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.DATE_TAKEN,
                    MediaStore.Files.FileColumns.ORIENTATION,
                    "latitude",
                    "longitude"
            };
            final String cameraFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            Uri EXTERNAL_CONTENT_URI = MediaStore.Files.getContentUri("external");
            final String cameraFolderBucketId = cameraFolderPath + "%";
            final String orderBy = MediaStore.Files.FileColumns.DATA + " LIKE " + DatabaseUtils.sqlEscapeString(cameraFolderBucketId) + " DESC," + MediaStore.Files.FileColumns.BUCKET_ID + " DESC," + MediaStore.Files.FileColumns.DATE_TAKEN + " DESC";

            cursor = context.getContentResolver().query(
                    EXTERNAL_CONTENT_URI,
                    PROJECTION,
                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                            MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                    null,
                    orderBy);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cursor;
    }

    /**
     * Opens a gzip-capable HTTPS POST carrying the user id, password, path and optional private
     * key as a URL-encoded form, and returns the response stream for the caller to read and close.
     */
    private static InputStream OpenHttpConnectionForMd5List_NEW1(String urlString,
                                                                 String forUID, String forPWD, String forPath, String PvtKey,
                                                                 String md5data, Context context, boolean isForSyncListing)
            throws IOException, ClientProtocolException {

        // Both account branches build the same body. For example, uid "u", pwd "p w" and path
        // "/A/" encode to "uid=u&pwd=p+w&p=%2FA%2F".
        String dataforpost = "";
        if (Utility.isAccountCreatedNewely(context)) {

            dataforpost = "uid="
                    + URLEncoder.encode(forUID, "UTF-8") + "&"
                    + "pwd="
                    + URLEncoder.encode(forPWD, "UTF-8") + "&"
                    + "p="
                    + URLEncoder.encode(forPath, "UTF-8");
        } else {
            dataforpost = "uid="
                    + URLEncoder.encode(forUID, "UTF-8") + "&"
                    + "pwd="
                    + URLEncoder.encode(forPWD, "UTF-8") + "&"
                    + "p="
                    + URLEncoder.encode(forPath, "UTF-8");
        }

        // The private-key field is sent only when the key is non-empty.
        if (PvtKey.length() > 0) {

            dataforpost = dataforpost + "&"
                    + "pvtkey="
                    + URLEncoder.encode(PvtKey, "UTF-8");
        }
        try {
            URL url = new URL(urlString);
            HttpsURLConnection httpConn = (HttpsURLConnection) url
                    .openConnection();

            // The socket factory comes from Utility. The four certificate and keystore failures
            // are turned into an IOException with one localized message, so callers handle a
            // single exception type.
            try {
                httpConn.setSSLSocketFactory(Utility
                        .getSSLSocketFactory_Certificate(context
                                .getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context
                        .getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context
                        .getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context
                        .getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context
                        .getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            }
            // Writing to getOutputStream below is what sends the request; the body has to be fully
            // written before the response stream is requested.
            httpConn.setRequestMethod("POST");
            // The server may answer gzip. The stream is wrapped in GZIPInputStream only when
            // Content-Encoding says so, so callers always read plain bytes.
            httpConn.setRequestProperty("Accept-Encoding", "gzip");
            String userAgent = "IDriveOnline-Android" + "(" + Utility.getVersionName(context) + ")";

            httpConn.setRequestProperty("User-Agent", userAgent);
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            DataOutputStream output = new DataOutputStream(
                    httpConn.getOutputStream());

            output.writeBytes(dataforpost);
            output.flush();
            output.close();
            InputStream inStr = httpConn.getInputStream();
            String encoding = httpConn.getContentEncoding();
            boolean isZipped = encoding != null
                    && encoding.equalsIgnoreCase("gzip");
            // The HTTP connection is not disconnected here; closing the returned stream is the
            // caller's job.
            InputStream in = (isZipped ? new GZIPInputStream(inStr) : inStr);
            return in;
        } catch (ClientProtocolException e) {

            throw new ClientProtocolException(e.getMessage());

        } catch (IOException e) {
            String message = e.getMessage();
            if (message != null) {
                throw new IOException(message);
            } else {
                throw new IOException(context.getResources().getString(
                        R.string.server_error_connection_msg));
            }
        }
    }

    /**
     * Runs on GetMd5TreeTask's worker thread. It picks credentials and endpoint, posts the folder,
     * reads the whole reply into memory and parses it with XMLParser mode 8. For accounts that are
     * not new it rebuilds the UtilityBackupAll checklist of remote checksum to path, which the
     * adapter uses for shields. In the other branch it reconciles the local md5 table for the
     * folder with the remote list.
     */
    public void getMd5tree1(String contentPath, Context context,
                            String md5data, Cursor cursorForMd5Path) {

        String urlStr = "";
        String USERNAME = "", PASSWORD = "", filechecksum = "", destinationPathFromDB = "";
        String pvtKey = "";
        InputStream in = null;
        ByteArrayOutputStream out = null;
        SharedPreferences shrprf2 = context.getSharedPreferences(
                "IDrivePrefFile", Context.MODE_PRIVATE);
        // The stored private key is encrypted. It is decrypted only when present; an empty string
        // is sent through as is and then left out of the request.
        pvtKey = shrprf2.getString("encpassword", "");

        if (null != pvtKey && !pvtKey.equalsIgnoreCase("")) {
            pvtKey = Utility.getDecryptedPvtKey(context, pvtKey);
        }

        SharedPreferences shrprf = context.getSharedPreferences(
                "IDrivePrefFile", Context.MODE_PRIVATE);
        String strSyncEnabled = shrprf.getString("syncEnabled", "");
        // Newly created accounts use the getMD5Tree endpoint with the regular credentials.
        // Otherwise it is getMD5List, with the sync credentials and sync server address when
        // isFromSyncListing is true.
        if (Utility.isAccountCreatedNewely(context)) {
            USERNAME = shrprf2.getString("username", "");
            PASSWORD = shrprf2.getString("password", "");
            String serverAddress = shrprf
                    .getString("servername", "");
            urlStr = "https://" + serverAddress
                    + "/sc/evs/getMD5Tree";

        } else {

            if (isFromSyncListing) {
                USERNAME = shrprf2.getString("idrivesync_username", "");
                PASSWORD = shrprf2.getString("idrivesync_password", "");
                String strServerAddress = shrprf
                        .getString("idrive_sync_server_address", "");
                urlStr = "https://" + strServerAddress + "/sc/evs/getMD5List";
            } else {
                USERNAME = shrprf2.getString("username", "");
                PASSWORD = shrprf2.getString("password", "");
                String strServerAddress = shrprf
                        .getString("servername", "");
                urlStr = "https://" + strServerAddress + "/sc/evs/getMD5List";
            }
        }
        // A trailing slash lets server names join directly to the folder. For example, "/Photos"
        // becomes "/Photos/", so the checklist path for "a.jpg" is "/Photos/a.jpg".
        if (!contentPath.endsWith("/"))
            contentPath = contentPath + "/";

        try {
            in = OpenHttpConnectionForMd5List_NEW1(urlStr, USERNAME, PASSWORD,
                    contentPath, pvtKey, md5data, context, isFromSyncListing);

            // The whole reply is buffered before parsing because XMLParser takes a single string.
            // read() returns -1 at end of stream, which ends the loop.
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len = 0;
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }

            byte[] gzipbytesdata = out.toByteArray();

            String responseAsString = new String(gzipbytesdata, "UTF-8");
            // A blank reply ends the fetch without touching the checklist or the md5 table.
            if (responseAsString.trim().equals("")) {
                String responseFailure = context.getResources()
                        .getString(R.string.ERROR_NO_RESPONSE);
                return;
            } else {

                // Mode 8 is the parser variant this call uses for the checksum list. getTotalList
                // and isApiTypeMd5 below read what it collected.
                XMLParser xmlparser = new XMLParser(
                        8, context);
                xmlparser.parseDocument(responseAsString);
                if (xmlparser.getResponse().equalsIgnoreCase("SUCCESS")) {

                    if (!Utility.isAccountCreatedNewely(context)) {


                        ArrayList<Hashtable<String, String>> totalList = xmlparser.getTotalList();
                        boolean isMd5 = xmlparser.isApiTypeMd5();
                        // The checklist is cleared and refilled only when the screen was opened
                        // without a launch type. In other modes the reply is parsed but the
                        // checklist keeps its current contents.
                        if (strLaunchType.equalsIgnoreCase("")) {

                            UtilityBackupAll.clearMd5Checklist();
                        }
                        for (int i = 0; i < totalList.size(); i++) {
                            if (i == 0) // skip the first item
                                continue;
                            else {
                                String checksum, filename, resname, size;
                                Hashtable<String, String> hs = totalList.get(i);
                                if (isMd5) {
                                    checksum = hs.get("md5");
                                    filename = hs.get("name");
                                    filechecksum = checksum;
                                    // Stored as checksum to full path. The adapter's shield test
                                    // looks only at the checksum values, so any remote file with
                                    // the same content shields a local one.
                                    if (strLaunchType.equalsIgnoreCase(""))
                                        UtilityBackupAll.addToMd5Checklist(filechecksum, contentPath + filename);
                                } else {
                                    resname = hs.get("resname");
                                    size = hs.get("size");
                                }

                            }
                        }

                    } else {
                        ArrayList<Hashtable<String, String>> totalList = xmlparser.getTotalList();
                        Boolean isMd5 = xmlparser.isApiTypeMd5();

                        HashMapEntitiy oHashMapEntitiy = new HashMapEntitiy();


                        // With no remote records, every local md5 row under the folder is deleted.
                        // The trailing slash added earlier is removed first, so "/Photos/" becomes
                        // "/Photos".
                        if (xmlparser.is_noRecords()) {

                            String filePath = contentPath.substring(0, contentPath.lastIndexOf("/"));
                            Utility.deleteMd5Table_allfileswithcommonpath(context, filePath);
                            if (null != cursorForMd5Path)
                                cursorForMd5Path.close();

                            return;
                        }
                        // Groups the local md5 rows by lowercased folder into lists of checksums,
                        // so each remote entry below can consume one matching local row.
                        if (isMd5) {
                            if (null != cursorForMd5Path && cursorForMd5Path.getCount() > 0) {

                                cursorForMd5Path.moveToFirst();
                                do {
                                    // Paths are lowercased before grouping, so folders that differ
                                    // only in case share one list.
                                    destinationPathFromDB = cursorForMd5Path.getString(cursorForMd5Path.getColumnIndex("md5filepath")).toLowerCase();
                                    String commonpath = cursorForMd5Path.getString(cursorForMd5Path.getColumnIndex("md5filecommonpath")).toLowerCase();
                                    String md5Checksum = cursorForMd5Path.getString(cursorForMd5Path.getColumnIndex("md5filechecksum"));
                                    oHashMapEntitiy.addtomd5CheckBackupALL(md5Checksum, destinationPathFromDB);
                                    if (oHashMapEntitiy.conatainsCommonpath(commonpath)) {
                                        ArrayList<String> listInfo = oHashMapEntitiy.getMd5ChecklistForCommonPath(commonpath);
                                        listInfo.add(md5Checksum);
                                        oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath, listInfo);
                                    } else {
                                        ArrayList<String> listInfo = new ArrayList<String>();
                                        listInfo.add(md5Checksum);
                                        oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath, listInfo);
                                    }

                                } while (cursorForMd5Path.moveToNext());


                            }

                        } else {

                            if (oHashMapEntitiy.getCommonpathMapSize() > 0) {
                                Set<String> mapKeySet = oHashMapEntitiy.getKeySetForCommonpathMap();
                                for (String key : mapKeySet) {

                                    ArrayList<String> checksumsForPath = oHashMapEntitiy.getMd5ChecklistForCommonPath(key);
                                    for (String checksum : checksumsForPath) {
                                        Utility.deleteMd5Table_commonpath(context, checksum, key);
                                    }

                                }
                            }

                        }


                        // The cursor is closed here once its rows are copied into the map.
                        // GetMd5TreeTask closes it again in its finally block.
                        if (null != cursorForMd5Path) {
                            cursorForMd5Path.close();
                            cursorForMd5Path = null;
                        }
                        // For each remote entry the folder is the text before the last "/" of
                        // file_path. If that folder's local list contains the checksum, one
                        // occurrence is removed and the folder is dropped when its list becomes
                        // empty; otherwise a new md5 row is inserted. For example, with local
                        // "/photos" holding [A, B], remote "/Photos/x.jpg" with A consumes A, and
                        // "/Photos/y.jpg" with C inserts C.
                        for (int i = 0; i < totalList.size(); i++) {
                            if (i == 0) // skip the first item
                            {
                                continue;
                            } else {
                                String checksum, filename, resname, size;
                                Hashtable<String, String> hs = totalList.get(i);
                                if (isMd5) {

                                    checksum = hs.get("md5");
                                    filename = hs.get("file_path");
                                    filechecksum = checksum;
                                    destinationPathFromDB = filename;
                                    // The lookup uses the lowercased folder, but the inserted row
                                    // keeps the server's original case.
                                    String commonpath = filename.substring(0, filename.lastIndexOf("/"));

                                    String commonpathforlooking = commonpath.toLowerCase();
                                    if (oHashMapEntitiy.conatainsCommonpath(commonpathforlooking)) {
                                        ArrayList<String> listInfo = oHashMapEntitiy.getMd5ChecklistForCommonPath(commonpathforlooking);
                                        // indexOf and remove act on the first matching checksum
                                        // only. Two remote files with the same content therefore
                                        // consume two local rows.
                                        int index = listInfo.indexOf(checksum);
                                        if (index == -1) {
                                            Utility.insertDataToMd5InfoTable(destinationPathFromDB, filechecksum, commonpath, context);
                                        } else {
                                            listInfo.remove(index);
                                            oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpathforlooking, listInfo);
                                            if (oHashMapEntitiy.getMd5ChecklistForCommonPath(commonpathforlooking).size() == 0) {
                                                oHashMapEntitiy.removeCommonpath(commonpathforlooking);
                                            }

                                        }

                                    } else {
                                        Utility.insertDataToMd5InfoTable(destinationPathFromDB, filechecksum, commonpath, context);
                                    }


                                } else {
                                    resname = hs.get("resname");
                                    size = hs.get("size");
                                }

                            }

                        }

                    }
                } else {

                    String responseFailure = context.getResources()
                            .getString(R.string.ERROR_NO_RESPONSE);

                    return;
                }

            }

        } catch (ClientProtocolException e) {
            String exceptionString = context.getResources().getString(
                    R.string.ERROR_CLIENTPROTOCOL);

        } catch (IOException e) {
            if (String.valueOf(e.getMessage()).contains("Connection refused")) {

            } else {
                String exceptionString = context.getResources().getString(
                        R.string.server_error_connection_msg);

            }
        } catch (Exception e) {
            String exceptionString = context.getResources().getString(
                    R.string.ERROR_EXCEPTION);
        } finally {

            // If the connection failed, in is null, the close throws, and the exception is
            // ignored.
            try {
                in.close();
                out.close();
            } catch (Exception e2) {
            }

        }

        return;
    }

    /**
     * Used for newly created accounts. It posts the folder to the browseFolder endpoint with sync
     * or regular credentials, reads the reply fully and parses it with XMLParser mode 25. On
     * SUCCESS it replaces oHashMapEntitiy2 with the parsed map; on any other status the previous
     * map is kept.
     */
    public void getSearchResultFromServer(Context context, String folderPath) {
        String urlStr;
        String USERNAME = "", PASSWORD = "";
        String pvtKey = "";
        InputStream in = null;
        SharedPreferences shrprf2 = getSharedPreferences("IDrivePrefFile",
                Context.MODE_PRIVATE);
        pvtKey = shrprf2.getString("encpassword", "");
        if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
            pvtKey = Utility.getDecryptedPvtKey(getApplicationContext(), pvtKey);
        }
        SharedPreferences shrprf = getSharedPreferences("IDrivePrefFile",
                Context.MODE_PRIVATE);
        String strSyncEnabled = shrprf.getString("syncEnabled", "");

        // The sync branch uses the sync username, password and server address; the other branch
        // uses the regular ones.
        if (isFromSyncListing) {
            USERNAME = shrprf2.getString("idrivesync_username", "");
            PASSWORD = shrprf2.getString("idrivesync_password", "");
            String strServerAddress = shrprf.getString(
                    "idrive_sync_server_address", "");
            urlStr = "https://" + strServerAddress
                    + "/sc/evs/browseFolder";
        } else {
            USERNAME = shrprf2.getString("username", "");
            PASSWORD = shrprf2.getString("password", "");
            String strServerAddress = shrprf
                    .getString("servername", "");
            urlStr = "https://" + strServerAddress
                    + "/sc/evs/browseFolder";
        }

        try {

            in = OpenHttpConnectionForSearch(urlStr, USERNAME, PASSWORD,
                    pvtKey, folderPath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8000];
            int len = 0;
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }

            byte[] gzipbytesdata = out.toByteArray();
            String responseAsString = new String(gzipbytesdata, "UTF-8");
            // A blank reply is reported through AppUtils.showMessage and oHashMapEntitiy2 is left
            // unchanged.
            if (responseAsString.trim().equals("")) {
                String responseFailure = getResources().getString(
                        R.string.ERROR_NO_RESPONSE);
                AppUtils.showMessage(context, responseFailure);
                return;

            } else {

                XMLParser xmlparser = new XMLParser(
                        25, context);

                xmlparser.parseDocument(responseAsString);
                // Assigning the new map as a whole means the adapter and the duplicate checks see
                // either the old listing or the complete new one.
                if (xmlparser.getResponse().equalsIgnoreCase("SUCCESS")) {
                    oHashMapEntitiy2 = xmlparser.getHashMapEntity();

                } else {
                    String responseFailure = getResources().getString(
                            R.string.ERROR_NO_RESPONSE);

                    return;
                }

            }
        } catch (ClientProtocolException e) {
            String exceptionString = getResources().getString(
                    R.string.ERROR_CLIENTPROTOCOL);
            AppUtils.showMessage(context, exceptionString);

        } catch (IOException e) {
            // "Connection refused" is not reported; every other IOException shows the generic
            // server connection message.
            if (String.valueOf(e.getMessage()).contains("Connection refused")) {

            } else {
                String exceptionString = getResources().getString(
                        R.string.server_error_connection_msg);
                AppUtils.showMessage(context, exceptionString);

            }
        } catch (Exception e) {
            e.getStackTrace();
            AppUtils.showMessage(context, getResources().getString(R.string.ERROR_EXCEPTION));

        } finally {
            try {
                in.close();
            } catch (Exception e2) {

            }

        }
    }

    /**
     * Same request pattern as the md5 list call, but always sends pvtkey, even when empty, and
     * sets an explicit form Content-Type. It uses the activity's own context for the socket
     * factory and user agent.
     */
    private InputStream OpenHttpConnectionForSearch(String urlString,
                                                    String forUID, String forPWD, String pvtKey, String folderPath)
            throws IOException, ClientProtocolException {
        // The folder is sent with a trailing slash, for example "/Camera" becomes "/Camera/",
        // matching the format the md5 list call sends.
        if (!folderPath.endsWith("/")) {
            folderPath += "/";
        }
        String dataforpost = "";
        // Every field is URL-encoded with UTF-8, so slashes and spaces in folder names travel as
        // %2F and +.
        dataforpost = "uid="
                + URLEncoder.encode(forUID, "UTF-8") + "&"
                + "pwd="
                + URLEncoder.encode(forPWD, "UTF-8") + "&"
                + "pvtkey="
                + URLEncoder.encode(pvtKey, "UTF-8") + "&"
                + "p="
                + URLEncoder.encode(folderPath, "UTF-8");

        try {
            URL url = new URL(urlString);
            HttpsURLConnection httpConn = (HttpsURLConnection) url
                    .openConnection();

            try {
                httpConn.setSSLSocketFactory(Utility
                        .getSSLSocketFactory_Certificate(getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            }
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            httpConn.setRequestProperty("Accept-Encoding", "gzip");
            String userAgent = "IDriveOnline-Android" + "(" + Utility.getVersionName(this) + ")";

            httpConn.setRequestProperty("User-Agent", userAgent);
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            DataOutputStream output = new DataOutputStream(
                    httpConn.getOutputStream());
            output.writeBytes(dataforpost);
            output.flush();
            output.close();
            InputStream inStr = httpConn.getInputStream();
            String encoding = httpConn.getContentEncoding();
            boolean isZipped = encoding != null
                    && encoding.equalsIgnoreCase("gzip");
            InputStream in = (isZipped ? new GZIPInputStream(inStr) : inStr);
            return in;
        } catch (ClientProtocolException e) {

            // A protocol failure is reported with the no-internet message rather than the original
            // text.
            throw new ClientProtocolException(Utility.getNoInternetErrorMessage(getApplicationContext()));

        } catch (IOException e) {
            String message = e.getMessage();
            if (message != null) {
                throw new IOException(message);
            } else {
                throw new IOException(getResources().getString(
                        R.string.server_error_connection_msg));
            }
        }
    }

    /**
     * Runs on AddToUploadAsyncTask's worker thread. It returns the number of ticked files whose
     * names are already in the remote listing, or -1 as soon as a 201st new file appears.
     * Non-duplicates fill the contentValues field for startUploadService, and their file-info rows
     * are written only after the whole selection passes the limit. For example, 205 new files
     * return -1 with no file-info rows written, and 5 files with 2 duplicates return 2.
     */
    private int uploadFromListingWithDuplicateCheck() {
        int i = 0;
        int duplicateFilesCount = 0;
        // the rows the user ticked are positions in the loader's cursor that the grid shows
        Cursor photosVideosCursor = galleryImageAdapter.getCursor();
        // A fresh array on each run keeps rows from an earlier attempt from being sent again.
        contentValues = new ContentValues[200];
        // File-info rows are collected here and inserted only after the loop, so an over-limit
        // selection leaves the file-info table untouched.
        ArrayList<ArrayList<String>> fileInfos = new ArrayList<ArrayList<String>>();
        try {

            if (photosVideosCursor != null && photosVideosCursor.getCount() > 0) {

                Set<Integer> set = galleryImageAdapter.checkBoxMap.keySet();
                Iterator<Integer> iterator = set.iterator();
                i = 0;
                while (iterator.hasNext()) {

                    Integer item = iterator.next();
                    // Each key is a cursor position stored when the item was ticked. Moving the
                    // shared adapter cursor here changes its position on this worker thread.
                    photosVideosCursor.moveToPosition(item);
                    String id = photosVideosCursor.getString(INDEX_ID);
                    int usedId = photosVideosCursor.getInt(INDEX_MEDIA_TYPE);
                    String imagepath = photosVideosCursor.getString(INDEX_DATA);
                    String dateTaken = photosVideosCursor.getString(INDEX_DATE_TAKEN);
                    double latitude = photosVideosCursor.getDouble(INDEX_LATITUDE);
                    double longitude = photosVideosCursor.getDouble(INDEX_LONGITUDE);
                    int orientation = photosVideosCursor.getInt(INDEX_ORIENTATION);
                    String destPath = strSelectedDrivePath;
                    String fileName = imagepath.substring(imagepath.lastIndexOf("/") + 1);
                    String filePath;
                    if (destPath.endsWith("/")) {
                        filePath = destPath + fileName;
                    } else {
                        filePath = destPath + "/" + fileName;
                    }

                    String latlong = "x";// 123.345x34.556

                    if (latitude != 0 || longitude != 0) {
                        latlong = latitude + "x" + longitude;
                    }
                    String md5value = "";
                    String filesize = Utility.getFileSize(imagepath);
                    if (Utility.isAccountCreatedNewely(getApplicationContext())) {
                        // newly created accounts use the file size instead of md5
                        md5value = filesize;
                    } else {
                        try {

                            String actualmd5path = "";

                            if (destPath.endsWith("/")) {
                                actualmd5path = destPath + fileName;
                            } else {
                                actualmd5path = destPath + "/" + fileName;
                            }
                            if (UtilityBackupAll.getLocalMd5().containsKey(actualmd5path)) {
                                md5value = UtilityBackupAll.getLocalMd5().get(actualmd5path);

                            } else {
                                md5value = GetMd5FromThumbnail.getMD5(this, imagepath, id, Utility.getMimeTypeFromExtension(imagepath));
                                UtilityBackupAll.AddItemToLocalMd5(actualmd5path, md5value);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Only the last duplicate name is kept; the single-file dialog in
                    // onPostExecute uses it when exactly one file was ticked.
                    if (oHashMapEntitiy2.conatainsPath(filePath.toLowerCase())) {
                        duplicateFilesCount++;
                        duplicateFileName = fileName;
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("uploadfilename",
                                fileName);
                        values.put(
                                "uploadfilepath",
                                imagepath);
                        values.put(
                                "uploaddestpath",
                                destPath);
                        values.put(
                                "uploadfileornt",
                                orientation + "");
                        values.put(
                                "uploadfilesize",
                                filesize);

                        String mdatetime = Utility.getFileLMD(imagepath);

                        if (dateTaken == null || dateTaken.equals("")) {
                            values.put(
                                    "uploaddatetime",
                                    mdatetime);
                        } else {
                            values.put(
                                    "uploaddatetime",
                                    dateTaken);
                        }
                        values.put(
                                "uploadfilemd5",
                                md5value);
                        values.put(
                                "uploadlocation",
                                latlong);

                        if (usedId == 1)// image
                        {
                            values.put(
                                    "isphoto",
                                    "1");
                            values.put(
                                    "uploadfilemime",
                                    "0");
                        } else// video
                        {
                            values.put(
                                    "isphoto",
                                    "0");
                            values.put(
                                    "uploadfilemime",
                                    "1");
                        }
                        values.put(
                                "uploadstatus",
                                "0");

                        ArrayList<String> listInfo = new ArrayList<String>();
                        listInfo.add(0, fileName);
                        listInfo.add(1, "1");
                        listInfo.add(2, filesize);
                        listInfo.add(3, destPath);
                        listInfo.add(4, "1");
                        listInfo.add(5, mdatetime); // mdatetime
                        listInfo.add(6, Utility.now("yyyy-MM-dd")); // timestamp
                        listInfo.add(7, "0");// favsyn
                        listInfo.add(8, "Y");// flag
                        listInfo.add(9, "0"); // shared
                        listInfo.add(10, "0");// isShared
                        listInfo.add(11, "folder");// filetype
                        listInfo.add(12, fileName); // filenmewithoutextn
                        listInfo.add(13, "noname");// devicename
                        listInfo.add(14, mdatetime); // mdatetimnew
                        if (dateTaken == null || dateTaken.equals("")) {
                            listInfo.add(15, mdatetime);
                        } else {
                            listInfo.add(15, dateTaken);
                        }
                        listInfo.add(16, "");
                        listInfo.add(17, filesize); // osize
                        // syncstatus
                        listInfo.add(18, "new");
                        listInfo.add(19, imagepath);
                        // at most 200 files per upload
                        if (i >= 200) {
                            // Duplicates do not count toward the 200, only rows that would be
                            // uploaded. On -1, onPostExecute only shows the limit toast, so the
                            // partly filled array is never inserted.
                            return -1;
                        }
                        fileInfos.add(listInfo);
                        contentValues[i] = values;
                        i++;
                    }

                }
                // This runs whether or not duplicates were found. The upload rows themselves are
                // inserted only by startUploadService, which is called only when the count is 0.
                for (ArrayList<String> listInfo : fileInfos)
                    Utility.insertDataToFileInfo(listInfo, getApplicationContext());
            }
        } catch (Exception e) {
            // An exception returns the duplicates counted so far. contentValues keeps whatever
            // rows were added before the failure.
            return duplicateFilesCount;
        }

        return duplicateFilesCount;

    }

    /**
     * Sync counterpart of uploadFromListingWithDuplicateCheck. It has the same 200-row limit, the
     * same -1 result and the same deferred file-info insert, but uses the 19-slot layout and the
     * sync file-info table. It also requires the adapter cursor to be open.
     */
    private int uploadFromSyncListingWithDuplicateCheck() {
        int i = 0, duplicateFilesCount = 0;
        Cursor photosVideosCursor = galleryImageAdapter.getCursor();
        contentValues = new ContentValues[200];
        ArrayList<ArrayList<String>> fileInfos = new ArrayList<ArrayList<String>>();
        try {

            // The closed check matters because the adapter cursor can be swapped on the UI thread
            // while this runs in the background.
            if (photosVideosCursor != null && photosVideosCursor.isClosed() == false && photosVideosCursor.getCount() > 0) {

                Set<Integer> set = galleryImageAdapter.checkBoxMap.keySet();
                Iterator<Integer> iterator = set.iterator();
                while (iterator.hasNext()) {
                    Integer item = iterator.next();
                    photosVideosCursor.moveToPosition(item);
                    String id = photosVideosCursor.getString(INDEX_ID);
                    int usedId = photosVideosCursor.getInt(INDEX_MEDIA_TYPE);
                    String imagepath = photosVideosCursor.getString(INDEX_DATA);
                    String dateTaken = photosVideosCursor.getString(INDEX_DATE_TAKEN);
                    double latitude = photosVideosCursor.getDouble(INDEX_LATITUDE);
                    double longitude = photosVideosCursor.getDouble(INDEX_LONGITUDE);
                    int orientation = photosVideosCursor.getInt(INDEX_ORIENTATION);
                    String destPath = strSelectedDrivePath;
                    String fileName = imagepath.substring(imagepath.lastIndexOf("/") + 1);

                    String filePath;
                    if (destPath.endsWith("/")) {
                        filePath = destPath + fileName;
                    } else {
                        filePath = destPath + "/" + fileName;
                    }

                    String latlong = "x";// 123.345x34.556

                    if (latitude != 0 || longitude != 0) {
                        latlong = latitude + "x" + longitude;
                    }
                    String md5value = "";
                    String filesize = Utility.getFileSize(imagepath);
                    if (Utility.isAccountCreatedNewely(getApplicationContext())) {
                        // newly created accounts use the file size instead of md5
                        md5value = filesize;
                    } else {
                        try {
                            String actualmd5path = "";
                            if (destPath.endsWith("/")) {
                                actualmd5path = destPath + fileName;
                            } else {
                                actualmd5path = destPath + "/" + fileName;
                            }
                            if (UtilityBackupAll.getLocalMd5().containsKey(actualmd5path)) {
                                md5value = UtilityBackupAll.getLocalMd5().get(actualmd5path);
                            } else {
                                md5value = GetMd5FromThumbnail.getMD5(this, imagepath, id, Utility.getMimeTypeFromExtension(imagepath));
                                UtilityBackupAll.AddItemToLocalMd5(actualmd5path, md5value);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // The test is on the lowercased remote listing, like the non-sync variant, and
                    // not on the sync table checksum check used by uploadFromSyncListing.
                    if (!oHashMapEntitiy2.conatainsPath(filePath.toLowerCase())) {
                        ContentValues values = new ContentValues();
                        values.put("uploadfilename", fileName);
                        values.put("uploadfilepath", imagepath);
                        values.put("uploaddestpath", destPath);
                        values.put("uploadfileornt", orientation + "");
                        values.put("uploadfilesize", filesize);

                        String mdatetime = Utility.getFileLMD(imagepath);

                        if (dateTaken == null || dateTaken.equals("")) {
                            values.put("uploaddatetime", mdatetime);
                        } else {
                            values.put("uploaddatetime", dateTaken);
                        }
                        values.put("uploadfilemd5", md5value);
                        values.put("uploadlocation", latlong);

                        if (usedId == 1)// image
                        {
                            values.put("isphoto", "1");
                            values.put("uploadfilemime", "0");
                        } else// video
                        {
                            values.put("isphoto", "0");
                            values.put("uploadfilemime", "1");
                        }
                        values.put("uploadstatus", "0");

                        ArrayList<String> listInfo = new ArrayList<String>();
                        listInfo.add(0, fileName);
                        listInfo.add(1, "1");
                        listInfo.add(2, filesize);
                        listInfo.add(3, destPath);
                        listInfo.add(4, "1");
                        listInfo.add(5, mdatetime); // mdatetime
                        listInfo.add(6, Utility.now("yyyy-MM-dd")); // timestamp
                        listInfo.add(7, "0");// favsyn
                        listInfo.add(8, "Y");// flag
                        listInfo.add(9, "0"); // shared
                        listInfo.add(10, "0");// isShared
                        listInfo.add(11, "folder");// filetype
                        listInfo.add(12, fileName); // filenmewithoutextn
                        listInfo.add(13, "noname");// devicename
                        listInfo.add(14, mdatetime); // mdatetimnew

                        if (dateTaken == null || dateTaken.equals("")) {
                            listInfo.add(15, mdatetime);
                        } else {
                            listInfo.add(15, dateTaken);
                        }
                        // The size goes in slot 16 here, where the selective layout has an empty
                        // slot.
                        listInfo.add(16, filesize);
                        // syncstatus
                        listInfo.add(17, "new");
                        listInfo.add(18, imagepath);
                        // at most 200 files per upload
                        if (i >= 200) {
                            return -1;
                        }
                        fileInfos.add(listInfo);
                        contentValues[i] = values;
                        i++;

                    } else {
                        duplicateFileName = fileName;
                        duplicateFilesCount++;
                    }
                }
                for (ArrayList<String> listInfo : fileInfos)
                    Utility.insertDataToSyncFileInfo(listInfo, getApplicationContext());

            }
        } catch (Exception e) {
            e.printStackTrace();
            return duplicateFilesCount;
        }

        return duplicateFilesCount;
    }

    /**
     * Inserts the whole 200-slot array in one bulkInsert, then enqueues the sync job (id 99003) or
     * the gallery job (id 99002), and finishes the screen. It relies on contentValues having just
     * been filled by the matching duplicate-check routine.
     */
    public void startUploadService(boolean isFromSyncListing) {
        if (isFromSyncListing) {
            getApplicationContext().getContentResolver()
                    .bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME, contentValues);
            Intent serviceIntent = new Intent(getApplicationContext(), SyncFileUploadJobIntentService.class);
            SyncFileUploadJobIntentService.enqueueUpload(getApplicationContext(), serviceIntent, 99003);
        } else {
            getApplicationContext().getContentResolver()
                    .bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, contentValues);
            Intent serviceIntent = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
            GalleryFileUploadJobIntentService.enqueueUpload(getApplicationContext(), serviceIntent, 99002);
        }
        finish();
    }

    /**
     * Returns true when the selective upload table has at least one row. The cursor is closed in
     * finally on every path, including the early return.
     */
    private boolean checkForSelectiveUploadTableCount(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, null, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (null != cursor)
                cursor.close();
        }
        return false;
    }

    /**
     * Same check against the sync upload table.
     */
    private boolean checkForSyncUploadTableCount(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME, null, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (null != cursor)
                cursor.close();
        }
        return false;
    }

    /**
     * Sectioned grid adapter over the MediaStore cursor, with one header per album and media cells
     * under it. It keeps three pieces of selection state: checkBoxMap, from cursor position to
     * file path; per-album selected counts; and per-album counts of items not yet uploaded.
     * Together these decide when an album header shows as fully ticked.
     */
    class GalleryItemsAdapter extends SectionedCursorAdapter<GalleryItemsAdapter.ViewHolder>
            implements FastScrollRecyclerView.SectionedAdapter {

        private LayoutInflater layoutInflater = null;
        private Context context = null;
        /**
         * Wrapped in a synchronized map because the upload routines read it from a worker thread
         * while taps change it on the UI thread.
         */
        private Map<Integer, String> checkBoxMap;
        private String destinationPath = "";
        private String strthumbType = "";
        /**
         * Same media-type column position as the activity's INDEX_MEDIA_TYPE.
         */
        private int INDEX_MEDIA_TYPE = 4;
        /**
         * Joins the destination with the album name once. For example, "/" and "Camera" give
         * "/Camera", and "/Backup" and "Camera" give "/Backup/Camera". The lookups below add their
         * own trailing slash before the file name.
         */
        GalleryItemsAdapter(Context context, Cursor cursor, String destinationPath, String strBucketName, String strthumbType) {
            super(context, cursor);
            this.context = context;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            checkBoxMap = new HashMap<>();
            checkBoxMap = Collections.synchronizedMap(checkBoxMap);
            if (destinationPath.endsWith("/")) {
                this.destinationPath = destinationPath + strBucketName;
            } else {
                this.destinationPath = destinationPath + "/" + strBucketName;
            }
            this.strthumbType = strthumbType;

            listOfHeaderPositions = new HashSet<>();
            selectedItemsInHeaderMap = new HashMap<Long, Integer>();
            shieldLessItemsMap = new HashMap<Long, Integer>();

            // Stable ids let RecyclerView keep item identity across the frequent
            // notifyDataSetChanged calls; the ids come from super.getItemId.
            setHasStableIds(true);
        }

        /**
         * Despite its name, this holds album bucket ids, not positions. An id is present while
         * that album's header checkbox is ticked.
         */
        public Set<Long> listOfHeaderPositions;
        // key is album id and value is count of images that are not having shield icon in an album
        private HashMap<Long, Integer> shieldLessItemsMap;
        // key is album id and value is count of selected items in the album
        private HashMap<Long, Integer> selectedItemsInHeaderMap;

        /**
         * Supplies the text of the fast-scroll bubble: the album display name of the row behind
         * the given adapter position, or "" when there is no cursor or the move fails.
         */
        @Override
        public String getSectionName(int position) {
            int cursorPosition = getCursorPositionForPosition(position);
            Cursor cursor = getCursor();
            String bucketname = "";
            if (cursor != null && cursor.moveToPosition(cursorPosition)) {
                bucketname = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME));
            }
            return bucketname;
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        /**
         * View type 0 is a header, matching the span lookup in the activity; any other type is a
         * media cell.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 0) {
                View view = layoutInflater.inflate(R.layout.backupall_selective_backup_header, parent, false);
                return new LoadGalleryForSelectiveBackupActivity.GalleryItemsAdapter.HeaderViewHolder(view);
            } else {
                View view = layoutInflater.inflate(R.layout.gallery_selective_backupall_item, parent, false);
                return new LoadGalleryForSelectiveBackupActivity.GalleryItemsAdapter.ItemViewHolder(view);
            }
        }

        /**
         * Ticks or unticks every item from the row after the header up to the next header or the
         * end. Ticking sets the album's selected count to its uploadable count and adds each item
         * not yet on the server. Unticking clears the album count and removes items by path.
         */
        private void selectAllImagesInTheAlbum(int headerPosition, boolean isSelectAlbumSelected) {
            int cursorPositionForItem = getCursorPositionForPosition(headerPosition + 1);
            // moves cursor forward
            getCursor().moveToPosition(cursorPositionForItem);
            long albumId = getCursor().getLong(getCursor().getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID));
            if (isSelectAlbumSelected) {
                // createHeadersForCursor adds an entry for every album of the current cursor, so
                // this unboxing finds a value for any header shown.
                int itemsCount = shieldLessItemsMap.get(albumId);
                selectedItemsInHeaderMap.put(albumId, itemsCount);
            } else {
                selectedItemsInHeaderMap.remove(albumId);
            }
            // For example, with a header at 0, items at 1 to 3 and the next header at 4, the loop
            // handles positions 1, 2 and 3. After the third, isHeaderPosition(4) is true and the
            // loop stops.
            do {
                String imagepath = getCursor().getString(mdataIdColumn);
                if (isSelectAlbumSelected) {
                    String filesize = Utility.getFileSize(imagepath);
                    String fileName = imagepath.substring(imagepath.lastIndexOf("/") + 1, imagepath.length());
                    String destPath = destinationPath;

                    if (!destPath.endsWith("/")) {
                        destPath += "/";
                    }

                    // An item is ticked when its path is missing remotely, or when the remote
                    // checksum differs from the local size, the value newly created accounts use
                    // in place of md5.
                    if (!oHashMapEntitiy2.conatainsPath(destPath.toLowerCase() + fileName.toLowerCase())) {
                        checkBoxMap.put(cursorPositionForItem, imagepath);

                    } else if (!oHashMapEntitiy2.getmd5PathChecksum(destPath.toLowerCase() + fileName.toLowerCase()).equals(filesize)) {
                        checkBoxMap.put(cursorPositionForItem, imagepath);
                    }
                } else {
                    // Removal is by path through the values view, so it works even when the stored
                    // key came from a different cursor position.
                    checkBoxMap.values().remove(imagepath);
                }
                // Both counters advance together, so headerPosition + 1 is always the adapter
                // position of the next row to inspect.
                cursorPositionForItem = cursorPositionForItem + 1;
                headerPosition = headerPosition + 1;
            } while (headerPosition < getItemCount() && !isHeaderPosition(headerPosition + 1) && getCursor().moveToNext());
            notifyDataSetChanged();
        }

        /**
         * Walks the cursor from its current row, which must be a valid row because the do body
         * runs before moveToNext. A header is added the first time each bucket id appears, and
         * uploadable items are counted per album. Each header position is the row index plus the
         * number of earlier headers. For example, buckets A, A, B give headers at 0 and 3, with A
         * items at 1 and 2 and the B item at 4.
         */
        @Override
        protected List<Integer> createHeadersForCursor(Cursor cursor) {
            List<Integer> list = new ArrayList<>();
            final List<Long> bucketIds = new ArrayList<>();
            int startIndex = 0;
            do {
                long bucket_id = 0;
                String imagepath = "";
                try {
                    // Columns are looked up by name, so this works with both projections, the
                    // loader's and the synchronous query.
                    bucket_id = cursor
                            .getLong(cursor
                                    .getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID));
                    imagepath = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Files.FileColumns.DATA));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed read leaves bucket id 0 and an empty path, so the row still counts
                    // toward album 0 and no exception leaves the loop.
                    imagepath = "";
                }
                String filesize = Utility.getFileSize(imagepath);
                String fileName = imagepath.substring(imagepath.lastIndexOf("/") + 1, imagepath.length());

                String destPath = destinationPath;

                if (!destPath.endsWith("/")) {
                    destPath += "/";
                }

                // A linear contains is enough because the loader's order keeps albums contiguous;
                // a bucket that reappeared later would not get a second header.
                if (!bucketIds.contains(Long.valueOf(bucket_id))) {
                    // list.size() is the number of headers already placed, so each new header
                    // shifts by one slot per earlier album.
                    list.add(startIndex + list.size());
                    bucketIds.add(bucket_id);
                    // The first item of a new album seeds its uploadable count with 1 or 0.
                    if (!oHashMapEntitiy2.conatainsPath(destPath.toLowerCase() + fileName.toLowerCase())) {
                        shieldLessItemsMap.put(bucket_id, 1);
                    } else if (!oHashMapEntitiy2.getmd5PathChecksum(destPath.toLowerCase() + fileName.toLowerCase()).equals(filesize)) {
                        shieldLessItemsMap.put(bucket_id, 1);
                    } else {
                        shieldLessItemsMap.put(bucket_id, 0);
                    }
                } else {
                    // Later items add 1 for each file missing remotely or whose remote checksum
                    // differs from its size. Items already on the server are not counted.
                    if (!oHashMapEntitiy2.conatainsPath(destPath.toLowerCase() + fileName.toLowerCase())) {
                        int count = shieldLessItemsMap.get(bucket_id);
                        count = count + 1;
                        shieldLessItemsMap.put(bucket_id, count);
                    } else if (!oHashMapEntitiy2.getmd5PathChecksum(destPath.toLowerCase() + fileName.toLowerCase()).equals(filesize)) {
                        int count = shieldLessItemsMap.get(bucket_id);
                        count = count + 1;
                        shieldLessItemsMap.put(bucket_id, count);
                    }
                }

                startIndex++;
            } while (cursor.moveToNext());

            return list;
        }

        /**
         * Binds one row; the cursor passed in is already on that row. Headers show the album name
         * and a tick when the album id is in listOfHeaderPositions. Media cells load a thumbnail,
         * mark videos, decide the shield, and draw the selection state from checkBoxMap.
         */
        @Override
        protected void onBindViewHolder(ViewHolder holder, Cursor cursor, int cursorPosition, boolean isHeader) {
            int position = getCursorPositionForPosition(cursorPosition);
            String imagepath = cursor.getString(mdataIdColumn);
            String thumb_id = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Files.FileColumns._ID));
            String fileName = imagepath.substring(imagepath.lastIndexOf("/") + 1, imagepath.length());
            String filesize = Utility.getFileSize(imagepath);
            // Headers take their album name and bucket id from the same row as the first item that
            // follows them.
            if (isHeader) {
                String bucketname = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME));
                LoadGalleryForSelectiveBackupActivity.GalleryItemsAdapter.HeaderViewHolder headerViewHolder = (LoadGalleryForSelectiveBackupActivity.GalleryItemsAdapter.HeaderViewHolder) holder;
                headerViewHolder.albumHeader.setText(bucketname);
                long bucket_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID));
                // The header tick is driven by bucket id, so it survives rebinding and recycling.
                if (listOfHeaderPositions.contains(bucket_id))
                    headerViewHolder.selectAlbum_checkbox.setChecked(true);
                else
                    headerViewHolder.selectAlbum_checkbox.setChecked(false);
            } else {
                int mediaType = cursor.getInt(INDEX_MEDIA_TYPE);
                // Media type 3 is video; those cells show the video icon and the duration, and the
                // others hide both.
                if (mediaType == 3) {
                    String video_duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    LoadGalleryForSelectiveBackupActivity.GalleryItemsAdapter.ItemViewHolder itemViewHolder = (LoadGalleryForSelectiveBackupActivity.GalleryItemsAdapter.ItemViewHolder) holder;
                    itemViewHolder.vdoIcon.setVisibility(View.VISIBLE);
                    itemViewHolder.videoDuration.setVisibility(View.VISIBLE);

                    if (video_duration != null) {
                        // DURATION is in milliseconds and is converted by UtilityBackupAll; a null
                        // value leaves the text empty.
                        itemViewHolder.videoDuration.setText(UtilityBackupAll.convertMilliSecondsToHHMMSSFormat(Long.parseLong(video_duration)));
                    } else {
                        itemViewHolder.videoDuration.setText("");
                    }
                } else {
                    LoadGalleryForSelectiveBackupActivity.GalleryItemsAdapter.ItemViewHolder itemViewHolder = (LoadGalleryForSelectiveBackupActivity.GalleryItemsAdapter.ItemViewHolder) holder;
                    itemViewHolder.vdoIcon.setVisibility(View.GONE);
                    itemViewHolder.videoDuration.setVisibility(View.GONE);
                }

                Uri uri = Uri.fromFile(new File(imagepath));
                // Loads the thumbnail from the local file with a placeholder, caching the decoded
                // resource on disk, and cross-fades it in. Glide's into call manages the target
                // for a recycled ImageView.
                RequestBuilder<Drawable> thumbnailRequest = Glide.with(context).load(uri).placeholder(R.drawable.placeholder_bg_selective).diskCacheStrategy(DiskCacheStrategy.RESOURCE).transition(DrawableTransitionOptions.withCrossFade());
                LoadGalleryForSelectiveBackupActivity.GalleryItemsAdapter.ItemViewHolder itemViewHolder = (LoadGalleryForSelectiveBackupActivity.GalleryItemsAdapter.ItemViewHolder) holder;
                thumbnailRequest.into(itemViewHolder.imageView);

                // For accounts that are not new, the variable is cleared and then reused below to
                // hold the checksum.
                if (!Utility.isAccountCreatedNewely(context)) {
                    filesize = "";
                }

                if (Utility.isAccountCreatedNewely(context)) {
                    String destPath = destinationPath;
                    if (!destPath.endsWith("/")) {
                        destPath += "/";
                    }

                    // For newly created accounts, an item is shielded only when the remote listing
                    // has the same lowercased path and its stored checksum equals the local size.
                    // A shielded item is also dropped from the selection and made unclickable.
                    if (oHashMapEntitiy2.conatainsPath(destPath.toLowerCase() + fileName.toLowerCase())) {
                        if (oHashMapEntitiy2.getmd5PathChecksum(destPath.toLowerCase() + fileName.toLowerCase()).equals(filesize)) {
                            String path = imagepath;
                            if (checkBoxMap.containsValue(path)) {
                                checkBoxMap.values().remove(path);
                            }
                            itemViewHolder.checkboxImage.setVisibility(View.GONE);
                            itemViewHolder.itemView.setClickable(false);
                            itemViewHolder.shieldedImage.setVisibility(View.VISIBLE);
                        } else {
                            itemViewHolder.checkboxImage.setVisibility(View.VISIBLE);
                            itemViewHolder.itemView.setClickable(true);
                            itemViewHolder.shieldedImage.setVisibility(View.GONE);
                        }
                    } else {
                        itemViewHolder.checkboxImage.setVisibility(View.VISIBLE);
                        itemViewHolder.itemView.setClickable(true);
                        itemViewHolder.shieldedImage.setVisibility(View.GONE);
                    }
                } else {
                    // For other accounts the checksum comes from the local cache or is computed
                    // from the file. The item is shielded when that checksum appears among the
                    // values of the checklist filled by getMd5tree1, whatever the remote file's
                    // name.
                    String theDestDir = destinationPath;
                    if (!theDestDir.equalsIgnoreCase("/")) {
                        theDestDir = theDestDir.substring(0, theDestDir.lastIndexOf("/"));
                    }
                    try {
                        if (!UtilityBackupAll.getLocalMd5().containsKey(theDestDir + fileName)) {
                            filesize = GetMd5FromThumbnail
                                    .getMD5(LoadGalleryForSelectiveBackupActivity.this.getApplicationContext(),
                                            imagepath,
                                            thumb_id,
                                            Utility.getMimeTypeFromExtension(imagepath));
                            UtilityBackupAll.AddItemToLocalMd5(destinationPath + fileName, filesize);
                        } else {
                            filesize = UtilityBackupAll.getLocalMd5().get(destinationPath + fileName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    // A shielded item is removed from checkBoxMap by path, so a file that turns
                    // out to be uploaded cannot stay ticked.
                    if (UtilityBackupAll.getmd5List().containsValue(filesize)) {

                        String path = imagepath;
                        checkBoxMap.values().remove(path);
                        itemViewHolder.checkboxImage.setVisibility(View.GONE);
                        itemViewHolder.itemView.setClickable(false);
                        itemViewHolder.shieldedImage.setVisibility(View.VISIBLE);

                    } else {
                        itemViewHolder.checkboxImage.setVisibility(View.VISIBLE);
                        itemViewHolder.itemView.setClickable(true);
                        itemViewHolder.shieldedImage.setVisibility(View.GONE);
                    }
                }
                // The file path is stored as the tag because ItemViewHolder.onClick identifies the
                // item by path rather than by position.
                holder.itemView.setTag(imagepath);
                // Selection is tested by path against the map's values, matching the way every
                // removal here works.
                if (checkBoxMap.containsValue(imagepath)) {
                    itemViewHolder.checkboxImage
                            .setBackgroundResource(R.drawable.checkbox_selected_bg);

                } else {
                    itemViewHolder.checkboxImage
                            .setBackgroundResource(R.drawable.checkbox_not_selected_bg);
                }
            }
        }

        /**
         * Common base type so the sectioned adapter can hold both header and item holders.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Holds the parts of a media cell and toggles the cell's selection on tap.
         */
        private class ItemViewHolder extends ViewHolder implements View.OnClickListener {

            private ImageView imageView = null;
            private ImageView shieldedImage = null;
            private ImageView vdoIcon = null;
            private ImageView checkboxImage = null;
            private TextView videoDuration;

            public ItemViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.thumbImage);
                shieldedImage = (ImageView) itemView.findViewById(R.id.id_shielded_image);
                vdoIcon = (ImageView) itemView.findViewById(R.id.vdoIcon);
                checkboxImage = (ImageView) itemView.findViewById(R.id.id_checkbox_image);
                videoDuration = (TextView) itemView.findViewById(R.id.id_video_duration);
                itemView.setOnClickListener(this);
            }

            /**
             * Toggles the tapped item by path and keeps the per-album selected count in step. The
             * header tick is added when the count reaches the album's uploadable count and removed
             * on any untick. For example, in an album with 4 uploadable items, the fourth tick
             * marks the header. Errors are only logged.
             */
            @Override
            public void onClick(View v) {
                try {
                    int viewPos = getAdapterPosition();
                    if (!isHeaderPosition(viewPos)) {
                        // Header positions are filtered out first, so only media cells reach the
                        // cursor lookup.
                        int cursorPosition = getCursorPositionForPosition(viewPos);
                        getCursor().moveToPosition(cursorPosition);
                        long albumId = getCursor().getLong(getCursor().getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID));

                        String imagepath = (String) v.getTag();
                        // Unticking lowers the album count but never below 0, and always clears
                        // the header tick for that album.
                        if (checkBoxMap.containsValue(imagepath)) {
                            checkBoxMap.values().remove(imagepath);
                            if (selectedItemsInHeaderMap.containsKey(albumId)) {
                                int selectedCount = selectedItemsInHeaderMap.get(albumId);
                                selectedCount = selectedCount - 1;
                                // A count can fall under zero when items were ticked before the
                                // album had an entry, so it is clamped at 0.
                                if (selectedCount < 0) {
                                    selectedCount = 0;
                                }
                                selectedItemsInHeaderMap.put(albumId, selectedCount);
                            }
                            listOfHeaderPositions.remove(albumId);
                        } else {
                            checkBoxMap.put(cursorPosition, imagepath);
                            if (selectedItemsInHeaderMap.containsKey(albumId)) {
                                int selectedCount = selectedItemsInHeaderMap.get(albumId);
                                selectedCount = selectedCount + 1;
                                selectedItemsInHeaderMap.put(albumId, selectedCount);
                            } else {
                                selectedItemsInHeaderMap.put(albumId, 1);
                            }

                            // Both maps are keyed by the same album id. shieldLessItemsMap has an
                            // entry for every album in the cursor, so the comparison unboxes
                            // safely once the selected count exists.
                            if (selectedItemsInHeaderMap.get(albumId).intValue() == shieldLessItemsMap.get(albumId).intValue()) {
                                listOfHeaderPositions.add(albumId);
                            }
                        }

                        // Refreshes the count and button first, then rebinds every row so header
                        // ticks and checkmarks match the new state.
                        changeSelectedFilesCount();
                        notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Header row whose tap toggles the whole album; the checkbox mirrors the state but has no
         * listener of its own.
         */
        private class HeaderViewHolder extends ViewHolder implements View.OnClickListener {
            private TextView albumHeader = null;
            private CheckBox selectAlbum_checkbox;
            private RelativeLayout layout_header;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                layout_header = (RelativeLayout) itemView.findViewById(R.id.layout_header);
                layout_header.setOnClickListener(this);
                albumHeader = (TextView) itemView.findViewById(R.id.album_header_text);
                selectAlbum_checkbox = (CheckBox) itemView.findViewById(R.id.checkbox_select_album);
            }

            /**
             * Reads the album id from the first item after the header. When the album has
             * uploadable items it toggles the whole album; when it has none it unticks the box and
             * shows the "all files are uploaded" toast.
             */
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.layout_header) {
                    try {
                        int viewPosition = getAdapterPosition();
                        // the first item after the header belongs to the album
                        int albumPositionInCursor = getCursorPositionForPosition(viewPosition + 1);
                        getCursor().moveToPosition(albumPositionInCursor);
                        long albumId = getCursor().getLong(getCursor().getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID));
                        // A count of 0 means every item in the album is already on the server, so
                        // there is nothing to select.
                        if (shieldLessItemsMap.get(albumId) != 0) {
                            if (listOfHeaderPositions.contains(albumId)) {
                                listOfHeaderPositions.remove(albumId);
                                selectAlbum_checkbox.setChecked(false);
                                selectAllImagesInTheAlbum(viewPosition, false);
                            } else {
                                listOfHeaderPositions.add(albumId);
                                selectAlbum_checkbox.setChecked(true);
                                selectAllImagesInTheAlbum(viewPosition, true);
                            }
                        } else {
                            // The box is forced off because a tap on the layout can leave a stale
                            // tick from an earlier bind.
                            selectAlbum_checkbox.setChecked(false);
                            Toast.makeText(context, R.string.all_files_are_uploaded, Toast.LENGTH_SHORT).show();
                        }

                        changeSelectedFilesCount();

                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Background fetch of remote state, started from onStart. For newly created accounts it loads
     * the folder listing; otherwise it reads the local md5 rows for the folder and calls
     * getMd5tree1. Either way it then re-queries the gallery into photosVideosCursor.
     * onPostExecute restarts the loader on the UI thread, so the grid binds only after remote data
     * is ready.
     */
    private class GetMd5TreeTask extends AsyncTask<Void, Void, Void> {

        private String strSelectedDrivePath;

        public GetMd5TreeTask(String strSelectedDrivePath) {
            this.strSelectedDrivePath = strSelectedDrivePath;
        }

        /**
         * Works entirely off the UI thread. The network calls, the md5 table reads and writes and
         * the MediaStore query all block this worker.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Cursor cursorForMd5Path = null;
            String actualPath = strSelectedDrivePath;
            // In "backupall" mode the remote folder is built from the device identifier, then
            // "Photos/" or "Videos/" by display type, then the album name. Any other display type
            // leaves just the device folder.
            if (strLaunchType.equalsIgnoreCase("backupall")) {
                actualPath = "/" + Utility.getdeviceModel_deviceId(getApplicationContext()) + "/";
                if (strthumbType.equalsIgnoreCase("photo"))
                    actualPath = actualPath + "Photos/" + strBucketName;
                else if (strthumbType.equalsIgnoreCase("video")) {
                    actualPath = actualPath + "Videos/" + strBucketName;
                }
            }
            // Newly created accounts compare by listing and size, so only the folder listing is
            // fetched; other accounts use checksum lists.
            if (Utility.isAccountCreatedNewely(getApplicationContext())) {
                getSearchResultFromServer(getApplicationContext(), actualPath);
            } else {
                cursorForMd5Path = Utility.get_files_commonpath(getApplicationContext(), actualPath);

                try {
                    int count = 0;
                    if (cursorForMd5Path != null) {
                        count = cursorForMd5Path.getCount();
                    }
                    if (count > 0) {
                        // The local row count is passed as a string, "0" when there are none. The
                        // cursor goes along so getMd5tree1 can reconcile against it.
                        getMd5tree1(actualPath, getApplicationContext(), count + "", cursorForMd5Path);
                    } else {
                        getMd5tree1(actualPath, getApplicationContext(), "0", cursorForMd5Path);

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (null != cursorForMd5Path)
                        cursorForMd5Path.close();
                }
            }
            // The previous cursor is closed before the new one is assigned. The replacement is
            // read later by the upload routines on the UI thread.
            if (photosVideosCursor != null)
                photosVideosCursor.close();
            photosVideosCursor = getCursorForPhotosVideos(LoadGalleryForSelectiveBackupActivity.this);
            return null;
        }

        /**
         * Runs on the UI thread, so restarting the loader here is valid.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            onMd5TreeTaskCompleted();
            super.onPostExecute(aVoid);
        }

    }

    /**
     * Prepares the upload off the UI thread and then decides between showing the limit toast,
     * showing a duplicate dialog, or starting the upload service.
     */
    private class AddToUploadAsyncTask extends AsyncTask<Void, Void, Integer> {

        WeakReference<LoadGalleryForSelectiveBackupActivity> activity;

        private AddToUploadAsyncTask(LoadGalleryForSelectiveBackupActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        /**
         * Shows progress dialog id 1 before the work starts. The activity is read through the weak
         * reference and the step is skipped if it is gone.
         */
        @Override
        protected void onPreExecute() {
            LoadGalleryForSelectiveBackupActivity activity = this.activity.get();
            if (activity == null)
                return;
            super.onPreExecute();
            try {
                // Showing a fragment after the activity has saved its state throws
                // IllegalStateException; that case is ignored and the task continues without a
                // dialog.
                activity.showDialogFromFragment(1);
            } catch (IllegalStateException ex) {
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Returns null if the activity is gone. Otherwise it picks the sync or regular
            // duplicate-check routine, whose result is -1, 0 or a duplicate count.
            if (this.activity.get() == null)
                return null;

            if (isFromSyncListing)
                return uploadFromSyncListingWithDuplicateCheck();
            else
                return uploadFromListingWithDuplicateCheck();
        }

        /**
         * Dismisses the progress dialog and acts on the result. For example, -1 shows the 200-file
         * limit toast; 1 duplicate with exactly one ticked file names that file; 3 duplicates
         * shows "3" plus the plural text. Only 0 starts the upload, so any duplicate stops the
         * whole selection.
         */
        @Override
        protected void onPostExecute(Integer fileCount) {
            LoadGalleryForSelectiveBackupActivity activity = this.activity.get();
            if (activity == null)
                return;
            super.onPostExecute(fileCount);
            activity.removeDialog();
            // The limit toast text is fixed English, not a string resource.
            if (fileCount == -1) {
                Utility.showToast(getApplicationContext(), "Not more than 200 files can be given for upload in one go");
            } else if (fileCount == 1 && galleryImageAdapter.checkBoxMap.size() == 1) {
                // Uses duplicateFileName, the last duplicate recorded by the routine, between two
                // localized fragments.
                final String temp = getApplicationContext().getResources().getString(R.string.duplicate_file) + duplicateFileName + getApplicationContext().getResources().getString(R.string.duplicate_file_1);
                showDialogFromFragmentForDuplicateFiles(51, temp);
            } else if (fileCount > 0) {
                showDialogFromFragmentForDuplicateFiles(51, fileCount + getApplicationContext().getResources().getString(R.string.duplicate_files));
            } else {
                startUploadService(isFromSyncListing);
            }
            // Runs after every outcome, so the next fetch or screen starts with an empty
            // checklist.
            UtilityBackupAll.clearMd5Checklist();
        }
    }
}
