/*
 * Shows the device's photo or video folders as a list. On every resume a LoadAlbumsTask calls
 * loadPhotoAlbums or loadVideoAlbums, chosen by the "displaytype" extra; these scan MediaStore and
 * group files by parent directory with a count for each. showAlbums then binds the result to
 * AlbumListAdapter, or shows an empty or missing-permission message. Tapping a folder opens
 * LoadGalleryForBackupAllActivity with request code 1. Result codes 1 and 2 from it, or the back
 * key, close this activity with a result for its own caller.
 */
package com.dordero.android.idriveonline;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AlbumItem;
import app.util.AlbumListAdapter;
import app.util.AppUtils;
import app.util.BackgroundTask;

import com.dordero.android.idriveonline.activities.LoadGalleryForBackupAllActivity;

import app.permission.PermissionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class AlbumListDailogActivity extends IDriveActivity implements AlbumListAdapter.OnAlbumClickListener, View.OnClickListener {
    /**
     * Both come from the launch extras. drivePath is only forwarded to the next activity, while
     * displayType ("photo" or "video") picks the loader, the header and the empty-list text.
     */
    private String drivePath = "";
    private String displayType = "";
    private TextView emptyView = null;
    private AlbumListAdapter adapter = null;
    private ProgressBar progressBar = null;
    /**
     * The list the adapter is built on; showAlbums replaces it with each loaded result.
     */
    private ArrayList<AlbumItem> albums = null;
    private Button permissionButton = null;
    /**
     * Used only to choose between the no-permission and the no-media message. Nothing here
     * requests these permissions; the button just opens the app settings.
     */
    private String[] permissions =
            {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};

    private Dialog dialog = null;

    /**
     * Builds one AlbumItem per folder that holds at least one image and returns them sorted by
     * folder name. Folders are keyed by the parent directory of each image's DATA path, not by
     * BUCKET_ID. counterAlbums holds the count per directory, and the keys of tempAlbum2 are the
     * distinct directories.
     */
    private ArrayList<AlbumItem> loadPhotoAlbums() {
        ArrayList<AlbumItem> albums = new ArrayList<AlbumItem>();
        HashMap<String, Integer> counterAlbums;
        Cursor photoCursor = null;
        Map<String, String> tempAlbum2 = null;
        String[] projection = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA};
        try {
            Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Only BUCKET_DISPLAY_NAME and DATA are read. The rows arrive ordered by bucket name,
            // but the HashMaps below discard that order.
            photoCursor = this.getContentResolver().query(queryUri, projection,
                    "", null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC");
            counterAlbums = new HashMap<String, Integer>();
            tempAlbum2 = new HashMap<String, String>();
            // A null cursor or one with no rows leaves the list empty.
            if ((photoCursor != null) && (photoCursor.getCount() > 0)) {
                if (photoCursor.moveToFirst()) {
                    int bucket = photoCursor
                            .getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    int datacolindex = photoCursor
                            .getColumnIndex(MediaStore.Images.Media.DATA);
                    do {
                        String bucketVal = photoCursor.getString(bucket);
                        String image_path = photoCursor.getString(datacolindex);
                        // "/storage/emulated/0/DCIM/Camera/a.jpg" gives
                        // "/storage/emulated/0/DCIM/Camera". A file directly under the root, such
                        // as "/a.jpg", gives "", which is turned into "/".
                        String album_path = image_path.substring(0, image_path.lastIndexOf("/"));
                        if (album_path.equals(""))
                            album_path = "/";

                        // The first file seen in a directory starts its count at 1 and records the
                        // bucket name; later files only increment the count, so two images in
                        // Camera end with a count of 2.
                        if (counterAlbums.containsKey(album_path)) {
                            int temp = counterAlbums.get(album_path) + 1;
                            counterAlbums.put(album_path, temp);
                        } else {
                            counterAlbums.put(album_path, 1);
                            tempAlbum2.put(album_path, bucketVal);
                        }
                    } while (photoCursor.moveToNext());
                }
                for (String path : tempAlbum2.keySet()) {
                    // The item's name is the last path segment, e.g. "Camera", and its count is
                    // passed as a string, "2". For the root "/" the name is empty.
                    String name = path.substring(path.lastIndexOf("/") + 1);
                    AlbumItem item = new AlbumItem(name, counterAlbums.get(path) + "", path, 0);
                    albums.add(item);
                }
                // HashMap key order is arbitrary, so the list is sorted here. String.compareTo is
                // case-sensitive, so "Camera" sorts before "Downloads", and both sort before
                // "screenshots".
                Collections.sort(albums, new Comparator<AlbumItem>() {
                    @Override
                    public int compare(AlbumItem a, AlbumItem b) {
                        return a.getName().compareTo(b.getName());
                    }
                });
            }
        } catch (Exception e) {

        } finally {
            // Any exception, such as a SecurityException from the query, is dropped and the list
            // built so far is returned. Items are added only after the scan ends, so a failure
            // mid-scan returns an empty list. The cursor is closed in every case.
            if (photoCursor != null) photoCursor.close();
        }
        return albums;
    }

    /**
     * Applies the same grouping, counting and sorting as loadPhotoAlbums to MediaStore.Video.
     * Unlike the photo version, it keeps an empty directory path as "" instead of turning it into
     * "/".
     */
    private ArrayList<AlbumItem> loadVideoAlbums() {
        ArrayList<AlbumItem> albums = new ArrayList<AlbumItem>();
        HashMap<String, Integer> counterAlbums;
        Cursor videoCursor = null;
        Map<String, String> tempAlbum2 = null;
        String[] projection = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATA};
        try {
            Uri queryUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            videoCursor = this.getContentResolver().query(queryUri, projection,
                    "", null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " ASC");
            counterAlbums = new HashMap<String, Integer>();
            tempAlbum2 = new HashMap<String, String>();
            // this.albums here is the activity's field, not the local list this method returns.
            this.albums = new ArrayList<AlbumItem>();
            if ((videoCursor != null) && (videoCursor.getCount() > 0)) {
                if (videoCursor.moveToFirst()) {
                    int bucket = videoCursor
                            .getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                    int datacolindex = videoCursor
                            .getColumnIndex(MediaStore.Video.Media.DATA);
                    do {
                        String bucketVal = videoCursor.getString(bucket);
                        String image_path = videoCursor.getString(datacolindex);

                        String album_path = image_path.substring(0,
                                image_path.lastIndexOf("/"));

                        if (counterAlbums.containsKey(album_path)) {
                            int temp = counterAlbums.get(album_path) + 1;
                            counterAlbums.put(album_path, temp);
                        } else {
                            counterAlbums.put(album_path, 1);
                            tempAlbum2.put(album_path, bucketVal);
                        }
                    } while (videoCursor.moveToNext());
                }
                for (String path : tempAlbum2.keySet()) {
                    String name = path.substring(path.lastIndexOf("/") + 1);
                    AlbumItem item = new AlbumItem(name, counterAlbums.get(path) + "", path, 0);
                    albums.add(item);
                }
                Collections.sort(albums, new Comparator<AlbumItem>() {
                    @Override
                    public int compare(AlbumItem a, AlbumItem b) {
                        return a.getName().compareTo(b.getName());
                    }
                });
            }
        } catch (Exception e) {

        } finally {
            if (videoCursor != null) videoCursor.close();
        }
        return albums;
    }

    /**
     * An inner (non-static) class, so onPreExecute uses the activity's progressBar and emptyView
     * directly. The loaded list is kept in the task's own albums field from doInBackground until
     * onPostExecute.
     */
    private class LoadAlbumsTask extends BackgroundTask<Uri, Void, String> {
        private ArrayList<AlbumItem> albums = null;

        private AlbumListDailogActivity activity = null;

        private LoadAlbumsTask(AlbumListDailogActivity activity) {
            this.activity = activity;
        }

        /**
         * Hands the stored list, which may be null, to showAlbums of the activity given to the
         * constructor.
         */
        private void deliverAlbums() {
            if (activity != null) {
                activity.showAlbums(albums);
            }
        }

        @Override
        protected void onPreExecute() {
            // The spinner and loading text stay until showAlbums hides the spinner and replaces
            // the text.
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.MESG_LOADING);
        }

        @Override
        protected String doInBackground(Uri... params) {
            ArrayList<AlbumItem> allAlbums = null;

            // The match is exact apart from case. Any other value, including one that merely
            // contains "photo", returns with albums still null, which showAlbums treats as an
            // empty result.
            if (displayType.equalsIgnoreCase("video")) {
                allAlbums = loadVideoAlbums();
            } else if (displayType.equalsIgnoreCase("photo")) {
                allAlbums = loadPhotoAlbums();
            } else
                return null;

            albums = allAlbums;
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            deliverAlbums();
        }

    }

    /**
     * Stores the list on the activity, then picks one of three states. With items present, it
     * clears the text and rebinds the adapter. If the list is empty and the storage permissions
     * are missing, it shows the permission message and the settings button. If the list is empty
     * but the permissions are granted, it shows the no-photos or no-videos text and rebinds the
     * adapter.
     */
    private void showAlbums(ArrayList<AlbumItem> albums) {
        this.albums = albums;
        progressBar.setVisibility(View.GONE);
        if (albums == null || albums.size() <= 0) {
            // set the empty view text if we don't have any data
            if (!PermissionUtils.hasPermissions(this, permissions)) {
                emptyView.setText(R.string.no_permission_albumn_listing);
                emptyView.setTextSize(15);
                emptyView.setTypeface(null, Typeface.NORMAL);
                permissionButton.setVisibility(View.VISIBLE);
            } else {

                // This uses contains, not equals, so any displayType containing "photo" gets the
                // photo message; every other value gets the video one.
                if (displayType.contains("photo"))
                    emptyView.setText(R.string.no_photos);
                else
                    emptyView.setText(R.string.NOVIDEO_TOUPLOAD);
                adapter.setItems(this.albums);
                adapter.notifyDataSetChanged();
                permissionButton.setVisibility(View.GONE);
            }
        } else {
            emptyView.setText("");
            permissionButton.setVisibility(View.GONE);
            adapter.setItems(this.albums);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getClass().getName());
        setContentView(R.layout.galleryalbumlist);

        Bundle extras = getIntent().getExtras();
        // Without extras both fields keep their "" defaults, so the header shows the video title
        // and the loader returns no albums.
        if (extras != null) {
            drivePath = extras.getString("drivepath");
            displayType = extras.getString("displaytype");
        }

        albums = new ArrayList<>();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);

        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayHomeAsUpEnabled(true);
        }

        emptyView = (TextView) findViewById(R.id.empty);
        permissionButton = (Button) findViewById(R.id.permission_turn_on);
        permissionButton.setVisibility(View.GONE);
        permissionButton.setOnClickListener(this);
        dialog = new Dialog(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.id_gallery_album_list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        TextView headerText = (TextView) findViewById(R.id.id_header_text);
        // The null check covers extras that lack "displaytype". Null or non-photo values fall
        // through to the video title.
        if (displayType != null && displayType.contains("photo")) {
            headerText.setText(R.string.photogallerytitle);
        } else {
            headerText.setText(R.string.videogallerytitle);
        }
        // The adapter starts on the empty albums list; showAlbums later passes each loaded list in
        // with setItems.
        adapter = new AlbumListAdapter(this, albums);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(mLayoutManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading on every resume, rather than once in onCreate, means fresh folders and counts
        // appear after returning from app settings or from the folder screen.
        new LoadAlbumsTask(this).executeOnExecutor(BackgroundTask.executor);
    }

    @Override
    public void onAlbumClick(String bucketpath) {
        // The tapped folder's path goes out as "bucketpath", together with the forwarded drivePath
        // and displayType. Request code 1 is the one onActivityResult handles.
        Intent intent = new Intent(this, LoadGalleryForBackupAllActivity.class);
        intent.putExtra("bucketpath", bucketpath);
        intent.putExtra("drivepath", drivePath);
        intent.putExtra("displaytype", displayType);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Only request code 1 is handled. Result 1 copies the returned intent as this activity's
        // result, then falls through into case 2, so both codes finish the activity. Result 2
        // finishes without setting a result, and any other code leaves the album list open.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case 1:
                        setResult(1, returnedIntent);
                    case 2:
                        finish();
                        break;
                }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        switch (keyCode) {
            // Back sets result 2 and finishes, so the caller sees the same code as when the folder
            // screen returns 2. Returning true consumes the key.
            case KeyEvent.KEYCODE_BACK: {
                setResult(2);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes without setResult, so the caller receives
        // RESULT_CANCELED rather than the 2 the back key sends.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Opens the system settings for this app; the reload in onResume picks up any permission
        // granted there.
        if (view.getId() == R.id.permission_turn_on) {
            AppUtils.openAppSettings(this);
        }
    }

}
