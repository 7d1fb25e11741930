/*
 * Lists music folders, grouped by album name from MediaStore audio rows and sorted by name, and
 * opens MusicFilesListingActivity for the album the user picks. Each onResume starts
 * AlbumLoadTask, which runs loadAlbums off the UI thread and passes the list to showAlbums on the
 * UI thread. An empty result shows either a no-permission message with a settings button or a
 * no-music message. Leaving by the up button or the back key deletes the provider's upload records
 * with mime "6" and status "3".
 */
package com.dordero.android.idriveonline.activities;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import app.adapters.AlbumListAdapter;
import app.util.AlbumItem;
import app.util.AppLogger;
import util.AppUtils;
import app.util.BackgroundTask;
import permission.PermissionChecker;
import permission2.PermissionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MusicAlbumsListActivity extends IDriveActivity implements AlbumListAdapter.OnAlbumClickListener, View.OnClickListener {

    /**
     * Forwarded unchanged to the files screen; Bundle.getString yields null here when the intent
     * has no "drivepath" extra.
     */
    private String drivePath = "";

    private TextView emptyView = null;
    private AlbumListAdapter albumAdapter = null;
    private ProgressBar progressBar = null;
    /**
     * Starts as the empty list given to the adapter; showAlbums later replaces it with each loaded
     * list.
     */
    private ArrayList<AlbumItem> albums = null;
    private Button permissionButton = null;
    private Dialog progressDialog = null;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, this.getClass().getName());
        setContentView(R.layout.galleryalbumlist);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.drivePath = extras.getString("drivepath");
        }

        albums = new ArrayList<AlbumItem>();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.music_directories);

        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));
        emptyView = (TextView) findViewById(R.id.empty);

        permissionButton = (Button) findViewById(R.id.permission_turn_on);
        // Hidden until showAlbums finds no albums and the music permission missing.
        permissionButton.setVisibility(View.GONE);
        permissionButton.setOnClickListener(this);

        progressDialog = new Dialog(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        RecyclerView recyclerView = ((RecyclerView) findViewById(R.id.id_gallery_album_list));

        RecyclerView.LayoutManager recyclerLayoutManager = new LinearLayoutManager(this);
        albumAdapter = new AlbumListAdapter(this, albums);
        recyclerView.setAdapter(albumAdapter);
        recyclerView.setLayoutManager(recyclerLayoutManager);
    }

    @Override
    public void onAlbumClick(String path, String albumName) {
        Intent intent = new Intent(MusicAlbumsListActivity.this, MusicFilesListingActivity.class);
        AppLogger.appendLog(MusicAlbumsListActivity.this, path);
        intent.putExtra("bucketpath", path);
        intent.putExtra("drivepath", drivePath);
        intent.putExtra("bucket_name", albumName);
        // Request code 6 is the one onActivityResult reacts to.
        startActivityForResult(intent, 6);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new AlbumLoadTask(this).executeOnExecutor(BackgroundTask.DEFAULT_EXECUTOR);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {

            case 6:
                switch (resultCode) {

                    // No break here, so result 1 both sets result 1 and falls into finish();
                    // result 2 finishes without setting a result.
                    case 1:
                        setResult(1);

                    case 2:
                        finish();

                        break;
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.permission_turn_on:
                AppUtils.openAppSettings(MusicAlbumsListActivity.this);
                break;
        }
    }

    /**
     * Both values go through sqlEscapeString, so the selection compares against quoted literals
     * "6" and "3".
     */
    private void clearUploadRecords() {

        String selection = "uploadfilemime" + "=" +
                DatabaseUtils.sqlEscapeString(String.valueOf(6)) + " AND " +
                "uploadstatus" + "=" + DatabaseUtils.sqlEscapeString("3");
        getContentResolver().delete(MyIDriveOnlineProvider.uploadInfoUri, selection, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                // The up button clears the records and finishes, but unlike the back key sets no
                // result.
                clearUploadRecords();
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The superclass sees every key first; for back its answer is ignored and true is
        // returned.
        boolean handled = super.onKeyDown(keyCode, event);

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                clearUploadRecords();
                // Result 2 tells the caller the user backed out.
                setResult(2);
                finish();
                break;

            default:
                return handled;
        }

        return true;
    }

    /**
     * Builds one AlbumItem per album name: the item count is the number of rows with that name,
     * and the path is the folder of the first row seen for it. For example, rows "/m/X/a.mp3",
     * "/m/X/b.mp3" and "/n/c.mp3" all tagged album "X" give one item with count 3 and path "/m/X".
     * Any exception is logged and the list built so far is returned, which is empty unless
     * grouping finished.
     */
    private ArrayList<AlbumItem> loadAlbums() {

        ArrayList<AlbumItem> albums = new ArrayList<AlbumItem>();

        Cursor cur = null;

        try {

            String[] projection = new String[]{"_data", "album_id", "album"};

            Uri searchUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            cur = getContentResolver().query(searchUri, projection, null, null, null);

            HashMap<String, Integer> albumEntries = new HashMap<String, Integer>();
            Map<String, String> pathEntries = new HashMap<String, String>();
            if (cur != null && cur.getCount() > 0) {

                if (cur.moveToFirst()) {

                    int idx = -1;

                    // Column indexes are resolved once, before the loop, from the same projection
                    // order.
                    idx = cur.getColumnIndex(projection[0]);
                    final int albumPath = idx;

                    idx = cur.getColumnIndex(projection[1]);
                    final int albumId = idx;

                    idx = cur.getColumnIndex(projection[2]);
                    final int bucketName = idx;

                    do {

                        String albumName = null;

                        String filePath = cur.getString(albumPath);
                        long mediaId = cur.getLong(albumId);

                        // Rows with no file path cannot be placed in a folder and are skipped.
                        if (filePath == null) {

                            continue;
                        }

                        int lastIndexOf = filePath.lastIndexOf("/");
                        String tempName = filePath.substring(0, lastIndexOf);
                        albumName = cur.getString(bucketName);

                        // A file directly under the root, such as "/a.mp3", leaves an empty folder
                        // that is turned into "/".
                        if (tempName.equals("")) {

                            tempName = "/";
                        }

                        // Rows whose album is null are neither counted nor listed.
                        if (albumName != null && albumEntries.containsKey(albumName)) {

                            int itemCount = albumEntries.get(albumName);
                            itemCount = itemCount + 1;
                            albumEntries.put(albumName, itemCount);
                        } else if (albumName != null) {

                            albumEntries.put(albumName, 1);
                            pathEntries.put(albumName, tempName);
                        }

                    } while (cur.moveToNext());

                }

                Iterator<String> albumEntryItr = pathEntries.keySet().iterator();
                while (albumEntryItr.hasNext()) {

                    String albumName  = albumEntryItr.next();
                    String albumPath = pathEntries.get(albumName);

                    // The count is handed to AlbumItem as text.
                    AlbumItem item = new AlbumItem(albumName, albumEntries.get(albumName)+"", albumPath, 0);
                    albums.add(item);
                }


                // String.compareTo is case-sensitive, so names starting with upper-case letters
                // sort before lower-case ones.
                Collections.sort(albums, new Comparator<AlbumItem>() {

                    @Override
                    public int compare(AlbumItem first, AlbumItem second) {

                        return first.getName().compareTo(second.getName());
                    }

                });
            }

        } catch (Exception ex) {
            AppLogger.appendLog(MusicAlbumsListActivity.this, "Album load failed: " + ex);
        } finally {

            if (cur != null) {

                cur.close();
            }
        }

        return albums;
    }

    /**
     * Called from onPostExecute, so it runs on the UI thread and may touch views.
     */
    private void showAlbums(ArrayList<AlbumItem> albums) {

        this.albums = albums;

        progressBar.setVisibility(View.GONE);

        if (albums != null && albums.size() > 0) {

            emptyView.setText("");
            permissionButton.setVisibility(View.GONE);
            this.albumAdapter.setAlbums(this.albums);
            this.albumAdapter.notifyDataSetChanged();
        } else {

            // The permission is only checked when nothing was found, since a missing permission is
            // one reason the query returns no rows.
            if (!(PermissionChecker.INSTANCE.checkCategoryArray(this, PermissionType.MUSIC))) {
                emptyView.setText(R.string.no_permission_albumn_listing);
                emptyView.setTextSize(15);
                emptyView.setTypeface(null, Typeface.NORMAL);
                permissionButton.setVisibility(View.VISIBLE);
            } else {
                emptyView.setText(R.string.NO_MUSIC);
                permissionButton.setVisibility(View.GONE);
                this.albumAdapter.setAlbums(this.albums);
                this.albumAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * An inner class so that it can call loadAlbums and showAlbums and reach the activity's views
     * directly.
     */
    private class AlbumLoadTask extends BackgroundTask<Uri, Void, String> {

        private ArrayList<AlbumItem> albums;
        private MusicAlbumsListActivity activity;

        private AlbumLoadTask(MusicAlbumsListActivity activity) {

            this.activity = activity;
        }

        private void applyAlbums() {

            if (activity != null) {

                showAlbums(albums);
            }
        }

        @Override
        protected void onPreExecute() {

            // The spinner and loading text only appear while the adapter is empty, so later
            // reloads on resume keep the current list on screen.
            if (albumAdapter.getItemCount() == 0) {

                progressBar.setVisibility(View.VISIBLE);
                emptyView.setText(R.string.MESG_LOADING);
            } else {

                progressBar.setVisibility(View.GONE);
                emptyView.setText("");
            }
        }

        @Override
        protected String doInBackground(Uri... params) {

            // The list is kept in a field instead of being returned, and onPostExecute reads it
            // back through applyAlbums.
            albums = loadAlbums();
            return null;
        }

        @Override
        protected void onPostExecute(String value) {

            applyAlbums();
        }
    }
}
