/*
 * Shows the device's photos or videos in a grid, lets the user pick which ones to back up, and
 * saves the picks for later upload. On start, once storage permissions are held, a background task
 * fetches remote checksum data for the chosen media folder, through either a search request or a
 * checksum-tree request. It merges that data into oHashMapEntitiy2 and a local checksum table.
 * When the task ends, the adapter receives that map and the earlier picks, and the MediaStore
 * loader is restarted; the loaded cursor then feeds the grid, whose checkBoxMap drives the count
 * and the upload button. On upload, photo picks become a preference string set and video picks
 * become upload-table rows, and the activity finishes with result 1 and a category extra, or with
 * 2 on cancel.
 */
package com.dordero.android.idriveonline.activities;

import android.Manifest;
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

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.MyDialogfileFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.Task.InternetAvailableOrNotTask;
import com.dordero.android.idriveonline.adapters.GalleryItemsAdapter_New;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.fastscroller.EndlessRecyclerViewScrollListener;
import com.dordero.android.idriveonline.services.CreateBucketDedupClass;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.GetMd5FromThumbnail;
import com.dordero.android.idriveonline.util.HashMapEntitiy;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.idriveonline.util.XMLParser;
import com.dordero.android.idriveonline.widget.AutofitRecyclerView;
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
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import permissions.dispatcher.PermissionUtils;

/**
 * Acts as its own click listener, MediaStore cursor-loader callbacks, connectivity callback and
 * adapter selection listener, so every change to the screen's state goes through the overrides
 * below.
 */
public class LoadImagesFromSDCardActivity_new extends IDriveActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, InternetAvailableOrNotTask.InternetCallBack, GalleryItemsAdapter_New.OnItemSelectedListener {


    /**
     * Prefix for log lines written through AppLogger, such as the invalid-device-id entry in
     * getSearchResultFromServer.
     */
    private String TAG = LoadImagesFromSDCardActivity_new.class.getSimpleName() + "----->";
    /**
     * Remote folder the picks are placed under. It comes from the drivepath extra and is forced to
     * "/" when missing or empty, so the path joins in insertIntoUploadInfoTable never see null.
     */
    private String strSelectedDrivePath;
    /**
     * Grid adapter. Its checkBoxMap maps each selected file path to that file's row position in
     * the current cursor, and insertIntoUploadInfoTable reads metadata back through that position.
     */
    private GalleryItemsAdapter_New galleryItemsAdapter;
    /**
     * Last loader built by onCreateLoader; the LoaderManager owns its lifecycle and delivers
     * results to onLoadFinished.
     */
    private CursorLoader cursorLoader = null;
    private Button imgUpload_but = null;
    private Button imgCancel_but = null;
    private TextView viewNoFiles = null;
    /**
     * Upload-table paths already queued for videos, filled by GetMd5TreeTask. It stays an empty
     * list for photos and is null until that task has run, and changeSelectedCount relies on the
     * task having run first.
     */
    private ArrayList<String> listImageIndex = null;
    //String to store bucket name for selected images
    private String strBucketName = "";
    private String strBucketPath = "";
    /**
     * Media type from the displaytype extra. "photo" and "video", compared ignoring case, pick the
     * MediaStore table, the checksum folder suffix and how picks are saved. Any other value loads
     * images, searches the root folder and saves the picks as video-style upload rows.
     */
    private String strthumbType = "";
    /**
     * Checksum state shared between the background task and the adapter, filled through its
     * common-path checklist calls and checksum calls. getSearchResultFromServer can replace the
     * whole object, so the adapter is given it only after the task ends.
     */
    HashMapEntitiy oHashMapEntitiy2 = new HashMapEntitiy();
    /**
     * Both permissions must be granted before the gallery loads; onStart checks them on every
     * start.
     */
    private String[] storagePermissions = {

            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private Button permission_turn_on_button = null;
    /**
     * A new task object is made on each callMd5Task call; this field holds the latest one.
     */
    private GetMd5TreeTask getMd5TreeTask;
    private ProgressBar progBar = null;
    private TextView count;
    private TextView header_text;
    private LinearLayout info_text = null;
    private Toolbar toolbar = null;
    private ActionBar actionBar = null;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Set only when the loader returns at least one row. While it is false, each onStart shows the
     * loading state and reruns the checksum task, so coming back after granting permission starts
     * a load.
     */
    private boolean isDataLoaded = false;
    /**
     * App preference file; the task reads the dedup flag from it, and so does the video branch of
     * insertIntoUploadInfoTable.
     */
    SharedPreferences settings = null;
    private GridLayoutManager gridLayoutManager = null;
    private AutofitRecyclerView recyclerView = null;
    /**
     * Prefixed to video destination paths when dedup is not "yes".
     */
    private String deviceName = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getClass().getName());

        setContentView(R.layout.gallery_selective_backupall);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);//for tab otherwise give space in tab
        toolbar.setContentInsetsAbsolute(0, 0);

        setSupportActionBar(toolbar);

        Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        recyclerView = (AutofitRecyclerView) findViewById(R.id.recyclerView);

        // Reuses the GridLayoutManager the recycler view already holds instead of making one, and
        // only adds the span lookup to it.
        gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        gridLayoutManager.setSpanSizeLookup(onSpanSizeLookup);
        recyclerView.setLayoutManager(gridLayoutManager);


        deviceName = Utility.getdeviceModel_deviceId(this);

        header_text = (TextView) findViewById(R.id.id_title);
        imgUpload_but = (Button) findViewById(R.id.id_upload);
        imgCancel_but = (Button) findViewById(R.id.id_cancel);
        imgCancel_but.setOnClickListener(this);
        imgUpload_but.setOnClickListener(this);

        progBar = (ProgressBar) findViewById(R.id.title_progress_bar);
        progBar.setVisibility(ProgressBar.GONE);

        count = (TextView) findViewById(R.id.total_count);

        viewNoFiles = (TextView) findViewById(R.id.empty);
        info_text = (LinearLayout) findViewById(R.id.id_backup_header);

        // Grab the selected drive path from the intent
        Intent upIntent = getIntent();
        Bundle extras = upIntent.getExtras();
        // Without extras both values keep their defaults: the drive path is null and is set to "/"
        // below, and the type is empty, which selects the video title.
        if (extras != null) {
            strSelectedDrivePath = extras.getString("drivepath");
            strthumbType = extras.getString("displaytype", "");

        }

        if (strthumbType.contains("photo")) {
            header_text.setText(R.string.photogallerytitle);
        } else {
            header_text.setText(R.string.videogallerytitle);
        }

        if (strSelectedDrivePath == null || "".equals(strSelectedDrivePath)) {
            strSelectedDrivePath = "/";
        }

        settings = getApplicationContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);


        permission_turn_on_button = (Button) findViewById(R.id.permission_turn_on);
        permission_turn_on_button.setVisibility(View.GONE);
        permission_turn_on_button.setOnClickListener(this);

        // The adapter starts with no cursor and an empty bucket name. onLoadFinished later swaps
        // the real cursor in, and onMd5TaskCompleted hands over the checksum map and the earlier
        // picks.
        galleryItemsAdapter = new GalleryItemsAdapter_New(this, null, strSelectedDrivePath, strBucketName, strthumbType);
        recyclerView.setAdapter(galleryItemsAdapter);


        // onLoadMore only writes a log line, because the loader already returns the whole media
        // table in one cursor.
        scrollListener = new EndlessRecyclerViewScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                AppLogger.log(LoadImagesFromSDCardActivity_new.this, "checking");
            }
        };
    }

    /**
     * The grid consults this for each position during layout, after onCreate has already set
     * galleryItemsAdapter.
     */
    GridLayoutManager.SpanSizeLookup onSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // Header rows (view type 0) span the full grid width
            return galleryItemsAdapter.getItemViewType(position) == 0 ? gridLayoutManager.getSpanCount() : 1;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so the screen switches between the permission prompt and the
        // gallery when the user returns from the screen opened by permission_turn_on.
        if (!PermissionUtils.hasSelfPermissions(this, storagePermissions)) {
            viewNoFiles.setText(R.string.no_permission_photo_gallery);
            viewNoFiles.setTextSize(15);
            viewNoFiles.setTypeface(null, Typeface.NORMAL);
            permission_turn_on_button.setVisibility(View.VISIBLE);
            progBar.setVisibility(ProgressBar.GONE);
            imgUpload_but.setVisibility(View.GONE); //only for backupall action bar
            imgCancel_but.setVisibility(View.GONE); //only for backupall action bar
            info_text.setVisibility(View.GONE);

        } else {

            // Upload stays disabled until changeSelectedCount finds either a checked item or
            // queued paths.
            imgUpload_but.setEnabled(false);
            imgUpload_but.setVisibility(View.VISIBLE); //only for backupall action bar
            imgCancel_but.setVisibility(View.VISIBLE); //only for backupall action bar
            info_text.setVisibility(View.VISIBLE);
            permission_turn_on_button.setVisibility(View.GONE);

            // Skipped once a non-empty cursor has arrived, so coming back to the activity does not
            // fetch checksums again.
            if (!isDataLoaded) {
                viewNoFiles.setText(R.string.MESG_LOADING);
                viewNoFiles.setTextSize(16);
                viewNoFiles.setTypeface(null, Typeface.BOLD);
                progBar.setVisibility(ProgressBar.VISIBLE);
                callMd5Task();
            }
        }
    }

    @Override
    protected void onDestroy() {

        try {
            // Empties the checksum lists held by UtilityBackupAll, so the next gallery screen does
            // not start with this screen's checks.
            UtilityBackupAll.clearMd5Checklist();
            UtilityBackupAll.clearMd5Selectivelist();
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The base handler runs first for every key. For back, the activity then reports
        // RESULT_CANCELED and consumes the event; for other keys the base handler runs a second
        // time to supply the return value.
        super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {

                setResult(RESULT_CANCELED);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClick(View arg0) {
        switch (arg0.getId()) {

            // Saves the picks on a worker thread and then finishes with result 1.
            case R.id.id_upload:

                insertIntoUploadInfoTable();

                break;

            // Cancel reports result code 2, which differs from back's RESULT_CANCELED, and clears
            // the same checksum lists that onDestroy clears.
            case R.id.id_cancel:
                setResult(2);

                UtilityBackupAll.clearMd5Checklist();
                UtilityBackupAll.clearMd5Selectivelist();

                finish();
                break;

            // Hands off to Utility.startInstalledAppDetailsActivity. When the user comes back,
            // onStart checks the permissions again.
            case R.id.permission_turn_on:
                Utility.startInstalledAppDetailsActivity(this);
                break;
        }
    }

    /**
     * Runs after GetMd5TreeTask ends. It restores the earlier picks into the adapter, passes the
     * checksum map, and only then restarts the loader, so the grid is first bound with the
     * selection and checksum state already in place.
     */
    public void onMd5TaskCompleted() {


        //call code to get previous selected items..

        if (strthumbType.equalsIgnoreCase("photo")) {
            SharedPreferences mSharedPreference = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            Set<String> oldphotoSelected_set = new HashSet<>();
            // Photo picks come back from the selectiveBackup string set that
            // insertIntoUploadInfoTable saves. An empty or missing set leaves the adapter's
            // selection as it is.
            oldphotoSelected_set = mSharedPreference.getStringSet("selectiveBackup", new HashSet<String>());
            if (oldphotoSelected_set != null && oldphotoSelected_set.size() > 0) {
                galleryItemsAdapter.setPreviousSelectedCheckboxMapForPhotos(oldphotoSelected_set);
            }
        } else if (strthumbType.equalsIgnoreCase("video")) {

            // Video picks come from the queued upload paths that the task loaded into
            // listImageIndex.
            if (listImageIndex != null) {
                galleryItemsAdapter.setPreviousSelectedCheckboxMap(listImageIndex);
            }

        }

        // Must run after the task, because getSearchResultFromServer may have replaced
        // oHashMapEntitiy2 with a new object.
        galleryItemsAdapter.setHashMapEntitiy(oHashMapEntitiy2);

        // restartLoader rather than init, so when onStart reruns the task, loader 0 is rebuilt and
        // queries the media table again.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    private void getServerThreadCall() {

        Runnable myrunnable = new Runnable() {
            public void run() {
                SharedPreferences mSharedPreference = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
                String uName = mSharedPreference.getString("username", "");
                String password = mSharedPreference.getString("password", "");

                HttpUtils.getServerAddress(uName, password, getApplicationContext(), false);
            }
        };
        Thread mythread = new Thread(myrunnable);
        mythread.start();
    }

    @SuppressWarnings("deprecation")
    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

        // Despite its name, this string is passed as the sort order. The selection stays null, so
        // every row of the media table is loaded.
        String selectionString = "";

        String photoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        String SDCardPath = getSDCardDCIMCameraFolderPath();

        String photoVideoCaptureFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";
        String photoVideoCaptureFolderPathOnSDCard = SDCardPath + "/Camera";

        String photoVideoCaptureFolderBucketId = "";

        // The newest image decides which Camera folder counts as the capture folder. If its path
        // lies under the primary DCIM/Camera, that folder's bucket id is used; otherwise the one
        // on the second volume is used. With no second volume SDCardPath is empty, and the
        // fallback folder becomes "/Camera".
        String lastTakenImgPath = getLastTakenPhotoByCamera();

        if (lastTakenImgPath.contains(photoPath + "/Camera")) {

            // The id is the hash code of the lowercased folder path, compared with the bucket_id
            // column in the sort clause. For a folder ending in "/DCIM/Camera", the clause
            // therefore begins with "bucket_id=" followed by that number and " DESC".
            photoVideoCaptureFolderBucketId = String.valueOf(photoVideoCaptureFolderPath.toLowerCase().hashCode());
        } else {
            photoVideoCaptureFolderBucketId = String.valueOf(photoVideoCaptureFolderPathOnSDCard.toLowerCase().hashCode());
        }


        // Under DESC each boolean term sorts true first. Rows from the camera bucket come first,
        // then rows whose path matches a DCIM LIKE pattern, then folders by name ignoring case,
        // newest first within a folder. The SD card DCIM path only adds a second LIKE pattern, and
        // only when a second volume exists.
        if (!SDCardPath.isEmpty()) {
            // sqlEscapeString quotes each LIKE pattern, so a path that contains a quote character
            // cannot break the clause.
            selectionString = "bucket_id=" + photoVideoCaptureFolderBucketId + " DESC,(_data LIKE " + DatabaseUtils.sqlEscapeString(photoPath + "%") + " OR _data LIKE " + DatabaseUtils.sqlEscapeString(SDCardPath + "%") + ") DESC,"
                    + "bucket_display_name COLLATE NOCASE ASC,datetaken DESC";
        } else {
            selectionString = "bucket_id=" + photoVideoCaptureFolderBucketId + " DESC,_data LIKE " + DatabaseUtils.sqlEscapeString(photoPath + "%") + " DESC,"
                    + "bucket_display_name COLLATE NOCASE ASC,datetaken DESC";
        }

        // Only "video", ignoring case, reads the video table; every other type reads images.
        Uri baseUri = strthumbType.equalsIgnoreCase("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // A null projection returns every column. insertIntoUploadInfoTable depends on this for
        // datetaken, _id, latitude, longitude and bucket_display_name.
        cursorLoader = new CursorLoader(this, baseUri, null, null, null, selectionString);

        return cursorLoader;

    }


    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {

        // A null or empty cursor shows the no-files text and leaves isDataLoaded false, so the
        // next onStart tries again.
        if (arg1 != null && (arg1.getCount()) > 0) {
            isDataLoaded = true;
            viewNoFiles.setVisibility(View.GONE);
        } else {
            viewNoFiles.setText(R.string.no_files);
            viewNoFiles.setVisibility(View.VISIBLE);
        }

        // The count is refreshed before the swap; it reads only checkBoxMap and listImageIndex,
        // not the cursor.
        changeSelectedCount();
        progBar.setVisibility(ProgressBar.GONE);
        galleryItemsAdapter.swapCursor(arg1);
        galleryItemsAdapter.notifyDataSetChanged();
    }


    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    /**
     * Builds the DCIM path on the second external volume from its app-specific files directory.
     * Example: files[1] "/storage/ABCD-1234/Android/data/app/files" gives ".../files/DCIM", which
     * is cut before "Android" to "/storage/ABCD-1234/" and then becomes "/storage/ABCD-1234/DCIM".
     * With a single volume, or a path without "Android" (indexOf -1 makes substring throw, and the
     * exception is caught), the result is empty.
     */
    private String getSDCardDCIMCameraFolderPath() {

        String childsdcardpath = "";
        try {

            File[] files = ContextCompat.getExternalFilesDirs(this, null);


            if (files.length > 1) {

                File removesdcard_file = new File(files[1], Environment.DIRECTORY_DCIM);

                String removeSDCardPath = removesdcard_file.toString();
                String removeuptofoldername = removeSDCardPath.substring(0, removeSDCardPath.indexOf("Android"));
                File removeSDCardFile = new File(removeuptofoldername + "DCIM");

                childsdcardpath = removeSDCardFile.toString();
            }

        } catch (Exception e) {

        }

        return childsdcardpath;
    }

    /**
     * Returns the absolute path read from column index 1 of the most recently taken image. It
     * returns "" when there are no images or the query fails. onCreateLoader only tests whether
     * the result contains the primary Camera folder.
     */
    private String getLastTakenPhotoByCamera() {

        Cursor cursor = null;
        String lastCapturedImage_filepath = "";

        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    null, null,
                    MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                String imageLocation = cursor.getString(1);

                String absImageLocation = new File(imageLocation).getAbsolutePath();
                lastCapturedImage_filepath = absImageLocation;
            }
        } catch (Exception e) {
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return lastCapturedImage_filepath;

    }

    /**
     * Sends the checksum-tree POST request and returns the response stream, unwrapped from gzip
     * when the server says so; the caller reads it to the end and closes it. pvtkey is sent only
     * when it is non-empty. Every failure surfaces as an IOException: the four certificate setup
     * errors share one localized message, and other IO errors keep their own message or fall back
     * to the generic connection message.
     */
    private static InputStream OpenHttpConnectionForMd5List_NEW1(String strURL, String strUsername, String strPassword, String strPath, String strPvtkey, Context ctx)
            throws IOException {
        InputStream inputStream = null;
        HttpsURLConnection httpsurlconnection = null;
        String strPostData = "";
        try {
            strPostData =
                    "uid=" + URLEncoder.encode(strUsername, "UTF-8") +
                            "&pwd=" + URLEncoder.encode(strPassword, "UTF-8") +
                            "&p=" + URLEncoder.encode(strPath, "UTF-8");
            if (strPvtkey.length() > 0) {
                strPostData += "&pvtkey=" + URLEncoder.encode(strPvtkey, "UTF-8");
            }

            URL url = new URL(strURL);
            httpsurlconnection = (HttpsURLConnection) url.openConnection();
            try {
                httpsurlconnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(ctx.getApplicationContext()));
            } catch (CertificateException c) {
                throw new IOException((String) ctx.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException n) {
                throw new IOException((String) ctx.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException k) {
                throw new IOException((String) ctx.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException k) {
                throw new IOException((String) ctx.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }


            httpsurlconnection.setRequestMethod("POST");
            httpsurlconnection.setRequestProperty("Accept-Encoding", "gzip");
            httpsurlconnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(ctx) + ")");
            httpsurlconnection.setUseCaches(false);
            httpsurlconnection.setDoInput(true);
            httpsurlconnection.setDoOutput(true);

            // The body is URL-encoded, so every character is ASCII, and writeBytes, which keeps
            // only the low byte of each char, sends it unchanged.
            DataOutputStream wr = new DataOutputStream(httpsurlconnection.getOutputStream());
            wr.writeBytes(strPostData);
            wr.flush();
            wr.close();
            // getInputStream sends the request and throws on an HTTP error status. The catch below
            // turns that into the IOException the caller sees.
            inputStream = httpsurlconnection.getInputStream();
            String contentEncoding = httpsurlconnection.getContentEncoding();

            // Only gzip is unwrapped; a body with any other encoding is returned as received.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {

                inputStream = new GZIPInputStream(inputStream);
            }
        } catch (IOException e) {
            String TmpStr = e.getMessage();
            if (TmpStr != null)
                throw new IOException(TmpStr);


            throw new IOException(ctx.getResources().getString(R.string.server_error_connection_msg));
        }

        return inputStream;
    }

    /**
     * Fetches the remote checksum tree for a folder and reconciles it with the local checksum
     * table and oHashMapEntitiy2. Its effects are all side effects on that table and map. It runs
     * on the task's worker thread, and errors end it without changing either.
     */
    public void getMd5tree1(String p, Context ctx) {

        SharedPreferences mSharedPreference = ctx.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        InputStream inputsource = null;
        ByteArrayOutputStream baos = null;
        String response = "";
        boolean boolNoRecords = false;
        // A stored encrypted private key is decrypted before sending. An empty one is passed
        // through, and the request then leaves out pvtkey.
        String enPvtkeyStr = mSharedPreference.getString("encpassword", "");
        String pvtkeyStr = "";
        if (enPvtkeyStr != null && (!enPvtkeyStr.equalsIgnoreCase(""))) {
            pvtkeyStr = Utility.getDecryptedPvtKey(ctx, enPvtkeyStr);
        } else {
            pvtkeyStr = enPvtkeyStr;
        }

        String uName = mSharedPreference.getString("username", "");
        String password = mSharedPreference.getString("password", "");
        String strUrl = "https://" + mSharedPreference.getString("servername", "") + "/sc/evs/getMD5Tree";

        // The argument is always sent with a trailing slash, e.g. "/Photos" becomes "/Photos/".
        // The no-records branch depends on this when it strips the slash again.
        if (!p.endsWith("/")) {
            p = p + "/";
        }

        try {
            inputsource = OpenHttpConnectionForMd5List_NEW1(strUrl, uName, password, p, pvtkeyStr, ctx);
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int nRead;
            // read returns -1 only at end of stream, so the loop copies the whole body into memory
            // before parsing.
            while ((nRead = inputsource.read(buffer)) >= 0) {
                baos.write(buffer, 0, nRead);
            }
            // Convert ByteArrayOutputStream to byte[]
            byte[] result = baos.toByteArray();
            String xml = new String(result, "UTF-8");

            // check for empty response
            if (xml.trim().equals("")) {
                response = ctx.getResources().getString(R.string.ERROR_NO_RESPONSE);
                return;
            }
            // Only a SUCCESS response from the parser changes any table or map state. Any other
            // response only sets the local error string.
            XMLParser xmlParser = new XMLParser(0x8, ctx);
            xmlParser.parseDocument(xml);
            response = xmlParser.getResponse();
            if (response.equalsIgnoreCase("SUCCESS")) {

                ArrayList<Hashtable<String, String>> pairList = xmlParser.getTotalList();
                boolean apiType_md5 = xmlParser.isApiTypeMd5();
                boolNoRecords = xmlParser.is_noRecords();

                // No records for the folder: every local checksum row under it is deleted, using
                // the folder without its trailing slash, e.g. "/Dev/Photos/" gives "/Dev/Photos".
                if (boolNoRecords) {

                    String con_filepath = p.substring(0, p.lastIndexOf("/"));
                    Utility.deleteMd5Table_allfileswithcommonpath(ctx, con_filepath);
                    return;
                }
                if (apiType_md5) {
                    // Entry 0 of the parsed list is skipped; every other entry supplies its md5
                    // and file_path values.
                    for (int count = 0; count < pairList.size(); count++) {
                        if (count != 0) {
                            //check and add common path
                            Hashtable<String, String> tableList = pairList.get(count);
                            String md5value = tableList.get("md5");
                            String mfilepath = tableList.get("file_path");
                            // Takes the folder part of the file path, e.g.
                            // "/Dev/Photos/Camera/a.jpg" gives "/Dev/Photos/Camera". A path
                            // without a slash makes substring throw, and the outer catch turns
                            // that into the generic error, which ends the loop.
                            String con_filepath = mfilepath.substring(0, mfilepath.lastIndexOf("/"));
                            // The lookup key is lowercased and taken before the storage-name
                            // rewrite below, so lookups use the server's form of the folder.
                            String Md5filecommonpath = con_filepath.toLowerCase();
                            String displayPath_external = "";
                            String displayPath = "";
                            // Folders and files under the External Storage or Internal Storage
                            // names are rewritten through UtilityBackupAll before being written to
                            // the table.
                            if (con_filepath.contains("External Storage") || con_filepath.contains("Internal Storage")) {
                                displayPath = UtilityBackupAll.selectedFile_incrementalCheckForPhotos(con_filepath);
                                con_filepath = displayPath;
                            }
                            if (mfilepath.contains("External Storage") || mfilepath.contains("Internal Storage")) {
                                displayPath_external = UtilityBackupAll.selectedFile_incrementalCheckForPhotos(mfilepath);
                                mfilepath = displayPath_external;
                            }
                            // If the folder's list already holds this checksum, it is removed from
                            // the list, and the folder is dropped once its list is empty, so
                            // entries still listed after the loop were not matched by the server.
                            // A new checksum, or a folder not in the map, gets a new table row.
                            if (oHashMapEntitiy2.conatainsCommonpath(Md5filecommonpath)) {
                                ArrayList<String> tempchecklist = oHashMapEntitiy2.getMd5ChecklistForCommonPath(Md5filecommonpath);
                                int item_idx = tempchecklist.indexOf(md5value);
                                if (item_idx == -1) {
                                    Utility.insertDataToMd5InfoTable(mfilepath, md5value, con_filepath, ctx);
                                } else {

                                    tempchecklist.remove(item_idx);
                                    oHashMapEntitiy2.addToMd5ChecklistForCommonPath(Md5filecommonpath, tempchecklist);
                                    ArrayList<String> checklistt = oHashMapEntitiy2.getMd5ChecklistForCommonPath(Md5filecommonpath);

                                    if (checklistt.size() == 0) {
                                        oHashMapEntitiy2.removeCommonpath(Md5filecommonpath);
                                    }
                                }
                            } else {

                                Utility.insertDataToMd5InfoTable(mfilepath, md5value, con_filepath, ctx);
                            }
                        }
                    }

                    // After inserting, the whole table is read back into the map. Each checksum is
                    // recorded against its lowercased path and appended to its folder's list, and
                    // the list is created the first time the folder appears. For example, two rows
                    // in "/dev/photos/camera" leave that folder with a two-item list.
                    Cursor c = Utility.get_filepath_checksumMD5table(ctx);
                    try {
                        if (c != null) {
                            if (c.getCount() > 0) {
                                c.moveToFirst();
                                do {
                                    String Md5filepath = c.getString(c.getColumnIndex("md5filepath")).toLowerCase();
                                    String Md5filecommonpath = c.getString(c.getColumnIndex("md5filecommonpath")).toLowerCase();
                                    String Md5filechecksum = c.getString(c.getColumnIndex("md5filechecksum"));
                                    oHashMapEntitiy2.addtomd5CheckBackupALL(Md5filechecksum, Md5filepath);
                                    if (oHashMapEntitiy2.conatainsCommonpath(Md5filecommonpath)) {
                                        ArrayList<String> tempchecklist = oHashMapEntitiy2.getMd5ChecklistForCommonPath(Md5filecommonpath);
                                        tempchecklist.add(Md5filechecksum);
                                        oHashMapEntitiy2.addToMd5ChecklistForCommonPath(Md5filecommonpath, tempchecklist);
                                    } else {
                                        ArrayList<String> tempchecklist;
                                        tempchecklist = new ArrayList<String>();
                                        tempchecklist.add(Md5filechecksum);
                                        oHashMapEntitiy2.addToMd5ChecklistForCommonPath(Md5filecommonpath, tempchecklist);
                                    }
                                } while (c.moveToNext());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {

                        // The cursor is closed whether or not reading failed; rows read before a
                        // failure stay in the map.
                        if (c != null) {
                            c.close();
                        }
                    }

                } else {
                    // Any other API type: every checksum still listed under each folder is deleted
                    // from the local table, with one delete call per checksum and folder pair.
                    if (oHashMapEntitiy2.getCommonpathMapSize() > 0) {
                        Set<String> commonkeys = oHashMapEntitiy2.getKeySetForCommonpathMap();
                        for (String key : commonkeys) {
                            ArrayList<String> tempchecklist = oHashMapEntitiy2.getMd5ChecklistForCommonPath(key);
                            for (String castilem : tempchecklist) {
                                Utility.deleteMd5Table_commonpath(ctx, castilem, key);
                            }
                        }
                    }
                }
                return;
            } else {
                response = ctx.getResources().getString(R.string.ERROR_NO_RESPONSE);
            }

        } catch (IOException e) {
            // A refused connection leaves response unchanged; other IO errors set the connection
            // message, and parse or runtime errors set the generic one. String.valueOf turns a
            // null message into "null" instead of throwing.
            String TmpStr = e.getMessage();
            if (!String.valueOf(TmpStr).contains("Connection refused")) {
                // Create a more user-friendly, layperson error message
                response = ctx.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            response = ctx.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {

            // Close errors are ignored, including the null stream left when the connection never
            // opened.
            try {
                inputsource.close();
                baos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Selection callback from the adapter; it refreshes the count label and the upload button.
     */
    @Override
    public void onItemSelected() {
        changeSelectedCount();
    }


    /**
     * Used instead of the checksum tree for newly created accounts. It posts a search for the
     * folder given as searchKey and, on SUCCESS, replaces oHashMapEntitiy2 with the parser's map.
     * When the server answers ERROR with an invalid device id and dedup is "yes", it creates a
     * bucket and, if that returns SUCCESS, runs the whole search again. Other failures end without
     * changing state.
     */
    public void getSearchResultFromServer(Context ctx, String searchKey) {


        SharedPreferences mSharedPreference = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);


        // Same key handling as getMd5tree1: a stored key is decrypted, otherwise the empty value
        // is used. Unlike that request, the search always posts pvtkey, even when it is empty.
        String enPvtkeyStr = mSharedPreference.getString("encpassword", "");
        String pvtkeyStr = "";
        if (enPvtkeyStr != null && (!enPvtkeyStr.equalsIgnoreCase(""))) {
            pvtkeyStr = Utility.getDecryptedPvtKey(getApplicationContext(), enPvtkeyStr);
        } else {
            pvtkeyStr = enPvtkeyStr;
        }
        String uName = mSharedPreference.getString("username", "");
        String password = mSharedPreference.getString("password", "");
        String strUrl = "https://" + mSharedPreference.getString("servername", "") + "/sc/evs/searchFiles";

        // dedup decides whether the server-issued device id is posted; it defaults to "no".
        String dedup = mSharedPreference.getString("dedup", "no");
        String deviceId = mSharedPreference.getString("device_id_byserver", "");

        InputStream inputsource = null;
        try {
            //Open a new connection to get the files and folders list
            inputsource = OpenHttpConnectionForSearch(strUrl, uName, password, pvtkeyStr, searchKey, dedup, deviceId);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8000];
            int nRead = 0;
            while ((nRead = inputsource.read(buffer)) >= 0) {
                baos.write(buffer, 0, nRead);
            }
            // Convert ByteArrayOutputStream to byte[]
            byte[] result = baos.toByteArray();
            String xml = new String(result, "UTF-8");

            // check for empty response
            if (xml.trim().equals("")) {

                @SuppressWarnings("unused")
                String response = getResources().getString(R.string.ERROR_NO_RESPONSE);
                return;
            }
            XMLParser xmlParser = new XMLParser(30, ctx);
            xmlParser.parseDocument(xml);
            String response_str = xmlParser.getResponse();


            if (response_str.equalsIgnoreCase("SUCCESS")) {

                // The adapter picks up this new object in onMd5TaskCompleted.
                oHashMapEntitiy2 = xmlParser.getHashMapEntity();
            } else if (response_str.equalsIgnoreCase("ERROR")) {
                if (xmlParser.getErrorMessage().toUpperCase().contains("INVALID DEVICE ID")) {

                    if (dedup.equalsIgnoreCase("yes")) {
                        AppLogger.log(this, TAG + "INVALID DEVICE ID");

                        //Create Bucket
                        CreateBucketDedupClass createbucketobj = new CreateBucketDedupClass();
                        // createBucketDedup is called with this activity and false. Only its
                        // SUCCESS return starts the retry, so a failed creation ends the search.
                        String storedDeviceIdStr = createbucketobj.createBucketDedup(this, false);

                        if (storedDeviceIdStr.equalsIgnoreCase("SUCCESS")) {

                            getSearchResultFromServer(this, searchKey);
                        }

                    }

                }

            } else {
                String response = getResources().getString(R.string.ERROR_NO_RESPONSE);

            }

        } catch (IOException e) {
            String TmpStr = e.getMessage();
            // Refused connections return quietly. String.valueOf turns a null message into the
            // text "null" instead of throwing.
            if (String.valueOf(TmpStr).contains("Connection refused")) {
                return;
            }
            // Create a more user-friendly, layperson error message
            String response = getResources().getString(R.string.server_error_connection_msg);

        } catch (Exception ex) {
            ex.getStackTrace();

        } finally {
            try {
                inputsource.close();
            } catch (Exception e) {
            }
        }


    }

    /**
     * Sends the search POST and returns its response stream, unwrapped from gzip when the server
     * flags it. The searchkey field is fixed to "*.*", and the caller's search key goes into the p
     * field. pvtkey is always sent, and device_id only when dedup is "yes". Failures become
     * IOException in the same way as in OpenHttpConnectionForMd5List_NEW1.
     */
    private InputStream OpenHttpConnectionForSearch(String strURL, String strUserName, String strPassword, String strPvtKey, String p, String dedup, String device_id_server) throws IOException {

        String key = "*.*";
        String strPostData = "";
        InputStream inputStream = null;
        HttpsURLConnection httpsurlconnection = null;
        try {
            strPostData =
                    "uid=" + URLEncoder.encode(strUserName, "UTF-8") +
                            "&pwd=" + URLEncoder.encode(strPassword, "UTF-8") +
                            "&searchkey=" + URLEncoder.encode(key, "UTF-8") +
                            "&pvtkey=" + URLEncoder.encode(strPvtKey, "UTF-8") +
                            "&p=" + URLEncoder.encode(p, "UTF-8");
            if (dedup.equalsIgnoreCase("yes")) {

                strPostData += "&device_id=" + URLEncoder.encode(device_id_server, "UTF-8");

            }

            URL url = new URL(strURL);

            httpsurlconnection = (HttpsURLConnection) url.openConnection();

            try {
                httpsurlconnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getApplicationContext()));
            } catch (CertificateException c) {
                throw new IOException((String) getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException n) {
                throw new IOException((String) getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException k) {
                throw new IOException((String) getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException k) {
                throw new IOException((String) getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }


            httpsurlconnection.setRequestMethod("POST");
            // The form content type and UTF-8 charset are declared explicitly on this request.
            httpsurlconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            httpsurlconnection.setRequestProperty("Accept-Encoding", "gzip");
            httpsurlconnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(this) + ")");
            httpsurlconnection.setUseCaches(false);
            httpsurlconnection.setDoInput(true);
            httpsurlconnection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(httpsurlconnection.getOutputStream());
            wr.writeBytes(strPostData);
            wr.flush();
            wr.close();
            inputStream = httpsurlconnection.getInputStream();
            String contentEncoding = httpsurlconnection.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
        } catch (IOException e) {

            String TmpStr = e.getMessage();
            if (TmpStr != null)
                throw new IOException(TmpStr);
            else
                throw new IOException(getResources().getString(R.string.server_error_connection_msg));
        }
        return inputStream;
    }

    /**
     * Starts a fresh GetMd5TreeTask on the thread-pool executor; onStart calls this while no data
     * has loaded yet.
     */
    public void callMd5Task() {
        getMd5TreeTask = new GetMd5TreeTask();
        getMd5TreeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Every argument is ignored; any connectivity result disables upload.
     */
    @Override
    public void isInternetAvailable(boolean isInternetAvailable, View view, int key, String errorMesg) {

        imgUpload_but.setEnabled(false);
    }

    /**
     * The background step before the gallery loads. It picks the remote folder for the media type
     * and dedup mode, then fetches checksums through the search request for new accounts or the
     * checksum tree for all others. For videos it also loads the queued upload paths. Afterwards
     * onPostExecute calls onMd5TaskCompleted, which restarts the loader.
     */
    private class GetMd5TreeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            String dedupbackupalltype = settings.getString("dedup", "no");
            String searchPathInMd5Table_suffix = "";

            // Folder examples: photo with dedup "yes" gives "/Photos"; with dedup "no" it gives
            // "/" + Utility.getdeviceModel_deviceId(...) + "/Photos". Video works the same way
            // with "/Videos", and any other type gives "/".
            if (strthumbType.equalsIgnoreCase("photo")) {
                if (dedupbackupalltype.equalsIgnoreCase("yes")) {
                    searchPathInMd5Table_suffix = "/Photos";
                } else {
                    searchPathInMd5Table_suffix = "/" + Utility.getdeviceModel_deviceId(getApplicationContext()) + "/Photos";
                }
            } else if (strthumbType.equalsIgnoreCase("video")) {
                if (dedupbackupalltype.equalsIgnoreCase("yes")) {
                    searchPathInMd5Table_suffix = "/Videos";
                } else {
                    searchPathInMd5Table_suffix = "/" + Utility.getdeviceModel_deviceId(getApplicationContext()) + "/Videos";
                }

            } else {
                searchPathInMd5Table_suffix = "/";
            }
            //Call md5 search method
            if (Utility.isAccountCreatedNewely(getApplicationContext())) {
                getSearchResultFromServer(getApplicationContext(), searchPathInMd5Table_suffix);
            } else {
                getMd5tree1(searchPathInMd5Table_suffix, getApplicationContext());
            }
            // Reset to an empty list on each run. For video it is replaced by getUploadPaths with
            // status "3" and mime "2", the same values the upload rows are written with.
            listImageIndex = new ArrayList<String>();
            if (!strthumbType.equalsIgnoreCase("photo")) {
                if (strthumbType.equalsIgnoreCase("video")) {
                    listImageIndex = UtilityBackupAll.getUploadPaths(getApplicationContext(), "3", String.valueOf(2));

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Hands off before the base implementation runs, so the loader restart happens as the
            // task completes.
            onMd5TaskCompleted();
            super.onPostExecute(aVoid);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes without setting a result, so the caller gets whatever result was
        // set before, RESULT_CANCELED by default.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows "N selected" for N checked items, e.g. 3 gives "3 selected", and clears the label at
     * 0. Upload is enabled when anything is checked or when queued paths exist, because an upload
     * with nothing checked still deletes unchecked queued rows. For example, with queued
     * ["/a.mp4"] and nothing checked, the button is enabled and submitting deletes that row.
     */
    private void changeSelectedCount() {

        int count_int = galleryItemsAdapter.checkBoxMap.size();
        if (count_int > 0) {
            count.setText(count_int + " " + getResources().getString(R.string.selected));
        } else {
            count.setText("");
        }

        if ((count_int > 0) || (listImageIndex.size() > 0)) {//when removing all checked items
            imgUpload_but.setEnabled(true);
        } else {
            imgUpload_but.setEnabled(false);
        }

    }

    /**
     * Shows a dialog the user cannot cancel, turns the adapter's selection into saved state on a
     * worker thread, then finishes on the UI thread. For videos, queued rows that are no longer
     * checked are deleted and newly checked paths are inserted. For photos, the checked set is
     * written to preferences.
     */
    private void insertIntoUploadInfoTable() {

        try {
            showDialogFragment(1);
            new Thread(new Runnable() {
                public void run() {

                    // The picked paths are the keys of checkBoxMap.
                    Set<String> checkedItemsSet = galleryItemsAdapter.checkBoxMap.keySet();

                    Set<String> filteredItemsSet = new HashSet<>();
                    // Example: queued [a, b, c] and checked {b, d}. a and c are deleted from the
                    // upload table, and only d is kept as new.
                    if ((listImageIndex != null) && (listImageIndex.size() > 0)) {
                        //Delete previously queued paths that are no longer selected
                        ArrayList<String> reqToBeRemoved = new ArrayList<String>();
                        reqToBeRemoved.addAll(listImageIndex);
                        Iterator<String> itr = checkedItemsSet.iterator();
                        while (itr.hasNext()) {
                            reqToBeRemoved.remove(itr.next());
                        }
                        if (reqToBeRemoved.size() > 0) {

                            String caseFileSourcePath = "";
                            // One "uploadfilepath = ?" placeholder per path, joined with OR; e.g.
                            // two paths give "uploadfilepath = ? OR uploadfilepath = ?". The
                            // placeholders are bound to the path array, so the paths need no
                            // escaping.
                            String[] array_filepaths_toremove = new String[reqToBeRemoved.size()];
                            array_filepaths_toremove = reqToBeRemoved.toArray(array_filepaths_toremove);
                            for (int ind = 0; ind < reqToBeRemoved.size(); ind++) {
                                if (ind == 0) {
                                    caseFileSourcePath += "uploadfilepath" + " = ?";
                                } else {
                                    caseFileSourcePath += (" OR " + "uploadfilepath" + " = ?");
                                }
                            }
                            // The delete is limited to rows with status "3" and the mime value for
                            // this type (1 for photo, 2 otherwise). For video these are the status
                            // and mime the task used to load the queued paths.
                            String selectionString = "uploadfilemime" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf((strthumbType.equalsIgnoreCase("photo")) ? 1 : 2))
                                    + " AND " + "uploadstatus" + "=" + DatabaseUtils.sqlEscapeString("3")
                                    + " AND (" + caseFileSourcePath + " )";
                            getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, selectionString, array_filepaths_toremove);

                        }

                        itr = checkedItemsSet.iterator();
                        while (itr.hasNext()) {
                            String filepath_loop = itr.next();


                            if (!listImageIndex.contains(filepath_loop)) {
                                filteredItemsSet.add(filepath_loop);
                            }
                        }

                    } else {

                        // Nothing was queued, so every checked path counts as new.
                        Iterator<String> itr = checkedItemsSet.iterator();
                        while (itr.hasNext()) {
                            filteredItemsSet.add(itr.next());
                        }
                    }


                    // Photos are not queued here. The new picks are stored as the selectiveBackup
                    // set, replacing the earlier set, and onMd5TaskCompleted reads it back on the
                    // next visit.
                    if (strthumbType.equalsIgnoreCase("photo")) {
                        SharedPreferences mSharedPreference = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = mSharedPreference.edit();
                        prefsEditor.putStringSet("selectiveBackup", filteredItemsSet);
                        prefsEditor.apply();
                    } else {

                        String dedupBackupAll = settings.getString("dedup", "no");

                        // Each new path becomes one upload row, filled from the adapter's cursor
                        // at the position stored in checkBoxMap.
                        if (filteredItemsSet.size() > 0) {

                            int filteredItems_index = 0;
                            ContentValues[] photos_cv = new ContentValues[filteredItemsSet.size()];
                            Iterator<String> itr = filteredItemsSet.iterator();
                            Cursor cursor = galleryItemsAdapter.getCursor();

                            while (itr.hasNext()) {
                                String filepath_loop = itr.next();

                                // The key is present, because the path came from checkBoxMap's own
                                // keys.
                                int this_pos = galleryItemsAdapter.checkBoxMap.get(filepath_loop);


                                if (cursor == null || cursor.isClosed())
                                    break;  //check again if cursor is closed

                                String capture_ts = null;
                                String mediaId = null;
                                double longitude = 0;
                                double latitude = 0;

                                // If the stored position is no longer in the cursor, the metadata
                                // stays at its defaults: no timestamp, no media id, location "x".
                                // strBucketName also keeps the previous path's bucket.
                                if (cursor.moveToPosition(this_pos)) {
                                    capture_ts = cursor.getString(cursor.getColumnIndex("datetaken"));
                                    mediaId = cursor.getString(cursor.getColumnIndex("_id"));
                                    latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                                    longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                                    strBucketName = cursor.getString(cursor.getColumnIndex("bucket_display_name"));
                                }

                                String location = "";
                                // Location is "x" when both coordinates are 0, otherwise latitude,
                                // "x", longitude; e.g. 12.5 and 77.25 give "12.5x77.25".
                                if (latitude == 0 && longitude == 0) {
                                    location = "x";
                                } else {
                                    location = latitude + "x" + longitude;
                                }
                                photos_cv[filteredItems_index] = new ContentValues();

                                String targetPath = strSelectedDrivePath;
                                Uri image_uri = Uri.fromFile(new File(filepath_loop));
                                String fileName = filepath_loop.substring(filepath_loop.lastIndexOf("/") + 1);
                                String filesize = Utility.getFileSize(filepath_loop);
                                int filerotation = Utility.rotationForImage(getApplicationContext(), image_uri);
                                String bucketFolderServerPath = "";
                                // Example: drive path "/" with bucket "Camera" gives "/Camera",
                                // and drive path "/Backup" gives "/Backup/Camera".
                                if (targetPath.endsWith("/"))
                                    bucketFolderServerPath = targetPath + strBucketName;
                                else
                                    bucketFolderServerPath = targetPath + "/" + strBucketName;

                                String bucketPath_trimmed = "";
                                String bucketPath_untrimmed = "";
                                // Videos under the two download folders keep the part from
                                // "Videos" on. For example, ".../Videos/Trip/a.mp4" gives
                                // "/Videos/Trip/a.mp4", which is trimmed to the folder
                                // "/Videos/Trip". Other files use their own folder.
                                if ((filepath_loop.contains("IDrive_download") || filepath_loop.contains("IBackup_download")) && (filepath_loop.contains("Videos"))) {
                                    String strPrePathCase = "/" + filepath_loop.substring(filepath_loop.indexOf("Videos"));
                                    bucketPath_trimmed = strPrePathCase;
                                    bucketPath_trimmed = bucketPath_trimmed.substring(0, bucketPath_trimmed.lastIndexOf("/"));

                                } else {
                                    bucketPath_trimmed = filepath_loop.substring(0, filepath_loop.lastIndexOf("/"));
                                }

                                bucketPath_untrimmed = bucketPath_trimmed;
                                // Without dedup the device name is prefixed, e.g. "/Videos/Trip"
                                // becomes "/" + deviceName + "/Videos/Trip".
                                if (!dedupBackupAll.equalsIgnoreCase("yes")) {
                                    bucketPath_untrimmed = "/" + deviceName + bucketPath_untrimmed;

                                }

                                String md5 = "";

                                // For new accounts the file size is stored in the md5 field.
                                // Otherwise the checksum is cached in UtilityBackupAll under the
                                // server-side path (bucket folder plus file name), so each file is
                                // computed once. A failure leaves md5 empty.
                                if (Utility.isAccountCreatedNewely(getApplicationContext())) {
                                    md5 = filesize;
                                } else {

                                    try {
                                        if (!UtilityBackupAll.getLocalMd5().containsKey(bucketFolderServerPath + "/" + fileName)) {
                                            md5 = GetMd5FromThumbnail.getMD5(LoadImagesFromSDCardActivity_new.this, filepath_loop, mediaId, "video");
                                            UtilityBackupAll.AddItemToLocalMd5(bucketFolderServerPath + "/" + fileName, md5);
                                        } else {
                                            md5 = (String) UtilityBackupAll.getLocalMd5().get(bucketFolderServerPath + "/" + fileName);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }


                                photos_cv[filteredItems_index].put("uploadfilename", fileName);
                                photos_cv[filteredItems_index].put("uploadfilepath", filepath_loop);

                                ContentValues galleryImage_cv = new ContentValues();
                                galleryImage_cv.put("galleryfilename", fileName);
                                galleryImage_cv.put("gallerysourcepath", filepath_loop);


                                // When a file of the same name already exists, download-folder
                                // videos go to their prefixed path, and other files go to the
                                // drive path plus the trimmed folder from getTrimedPath.
                                // Otherwise, download-folder videos still use the prefixed path
                                // and other files go to the bucket folder. The gallery record
                                // stores the same destination as bucketpath.
                                if (UtilityWorkManager.checkIfFileWithTheSameNameExists(getApplicationContext(), filepath_loop, fileName)) {
                                    if ((filepath_loop.contains("IDrive_download") || filepath_loop.contains("IBackup_download")) && (filepath_loop.contains("Videos"))) {

                                        photos_cv[filteredItems_index].put("uploaddestpath", bucketPath_untrimmed);
                                        galleryImage_cv.put("bucketpath", bucketPath_untrimmed);
                                    } else {

                                        String untrimmedPathWithDeviceNameOfBackupAll = strSelectedDrivePath + UtilityBackupAll.getTrimedPath(getApplicationContext(), bucketPath_trimmed);
                                        photos_cv[filteredItems_index].put("uploaddestpath", untrimmedPathWithDeviceNameOfBackupAll);
                                        galleryImage_cv.put("bucketpath", untrimmedPathWithDeviceNameOfBackupAll);
                                    }
                                } else {
                                    if ((filepath_loop.contains("IDrive_download") || filepath_loop.contains("IBackup_download")) && (filepath_loop.contains("Videos"))) {
                                        photos_cv[filteredItems_index].put("uploaddestpath", bucketPath_untrimmed);
                                        galleryImage_cv.put("bucketpath", bucketPath_untrimmed);
                                    } else {
                                        photos_cv[filteredItems_index].put("uploaddestpath", bucketFolderServerPath);
                                        galleryImage_cv.put("bucketpath", bucketFolderServerPath);
                                    }


                                }
                                // The gallery record is written through its own insert for each
                                // path, separate from the bulkInsert below.
                                UtilityWorkManager.insertDataToImageGalleryDatabase(getApplicationContext(), galleryImage_cv);


                                photos_cv[filteredItems_index].put("uploadfileornt", filerotation + "");
                                photos_cv[filteredItems_index].put("uploadfilesize", filesize);
                                photos_cv[filteredItems_index].put("uploadstatus", "3");

                                // The gallery time is used unless it is null, empty or "-1"; in
                                // those cases the value from Utility.getFileLMD for the file is
                                // sent instead.
                                if ((capture_ts != null) && (!capture_ts.equals("")) && (!capture_ts.equalsIgnoreCase("-1")))
                                    photos_cv[filteredItems_index].put("uploaddatetime", capture_ts);
                                else {
                                    capture_ts = Utility.getFileLMD(filepath_loop); //send from client if not been retrieved from gallery

                                    photos_cv[filteredItems_index].put("uploaddatetime", capture_ts);


                                }
                                // Fixed values for every row from this branch: marked as
                                // backup-all, mime "2", status "3", not auto upload, not a photo,
                                // and an empty user name. Status "3" and mime "2" match the values
                                // the task passes to getUploadPaths, so these rows come back as
                                // queued paths on the next visit.
                                photos_cv[filteredItems_index].put("isbackupall", "1");
                                photos_cv[filteredItems_index].put("uploadfilemime", String.valueOf(2));
                                photos_cv[filteredItems_index].put("uploadfilemd5", md5);
                                photos_cv[filteredItems_index].put("uploadusername", "");
                                photos_cv[filteredItems_index].put("uploadautoupload", "0");
                                photos_cv[filteredItems_index].put("uploadlocation", location);
                                photos_cv[filteredItems_index].put("isphoto", "0");


                                filteredItems_index++;
                            }


                            // All rows go in one bulkInsert; the array holds one entry per new
                            // path built before any break, and the provider skips the empty ones.
                            getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, photos_cv);
                        }
                    }

                    // Back on the UI thread, the dialog is removed and the activity finishes with
                    // result 1. The category extra is 1 for photo and 2 otherwise.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            removeDialogFragment(1);
                            Intent intent = new Intent();
                            if (strthumbType.equalsIgnoreCase("photo")) {
                                intent.putExtra("category", 1);
                            } else {
                                intent.putExtra("category", 2);
                            }

                            setResult(1, intent);
                            finish();


                        }
                    });
                }
            }).start();
        } catch (Exception e) {


        }
    }

    /**
     * Shows a non-cancelable dialog fragment for the given dialog id.
     */
    public void showDialogFragment(int mId) {

        // Create a new fragment and show it as a dialog.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Create and show the dialog.
        String DIALOG_VIEW_TAG = String.valueOf(mId) + "_dialog";
        // Any earlier dialog with the same "<id>_dialog" tag is detached in the same transaction
        // that shows the new one.
        Fragment prevFragment = getSupportFragmentManager().findFragmentByTag(DIALOG_VIEW_TAG);
        if (prevFragment != null) {
            ft.detach(prevFragment);
        }
        // Not cancelable, so the user cannot dismiss it while the worker thread saves the picks.
        MyDialogfileFragment myFragment = new MyDialogfileFragment(mId);
        myFragment.setCancelable(false);

        try {
            // A newly created fragment is not visible yet, so this check depends on isFinishing.
            // Errors from show are only printed.
            if ((!isFinishing()) && (!myFragment.isVisible())) {

                myFragment.show(ft, DIALOG_VIEW_TAG);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the dialog tagged "<mId>_dialog" if it exists. commitAllowingStateLoss lets the
     * commit go through even after the activity's state has been saved, which can happen when the
     * worker finishes while the activity is in the background.
     */
    public void removeDialogFragment(int mId) {
        String DIALOG_VIEW_TAG = String.valueOf(mId) + "_dialog";

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prevFragment = getSupportFragmentManager().findFragmentByTag(DIALOG_VIEW_TAG);
        if (prevFragment != null) {
            ft.detach(prevFragment);
            ft.commitAllowingStateLoss();
        }
    }
}
