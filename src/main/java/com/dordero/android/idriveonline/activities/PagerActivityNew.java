/*
 * Hosts one list fragment in a fullscreen pager screen, set up from the "pagerdata" bundle of the
 * starting intent. It uses BackupListFragment when hasThumbnails is "Y" (ignoring case) and
 * ListFragment otherwise, and sets up an HttpDiskCache image fetcher before that fragment is
 * added. Activity results go to whichever list fragment is in R.id.id_listfragment. The back key
 * cancels a running download or leaves, depending on the fragment and the sharedByMe flag. Leaving
 * always reports result 1001 with "isDeleted" true.
 */
package com.dordero.android.idriveonline.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;

import app.filebrowser.BackupListFragment;
import app.filebrowser.ListFragment;
import app.filebrowser.ThumbnailFragment;
import app.util.HttpDiskCache;
import app.util.ImageCache;

import listeners.ActivityCallback;

public class PagerActivityNew extends IDriveActivity implements BackupListFragment.NavigationListener, BackupListFragment.CategoryListener, BackupListFragment.DataListener, ActivityCallback, BackupListFragment.SelectionChangeListener, BackupListFragment.DetailListener, BackupListFragment.ItemsListener, ListFragment.ResultListener, ListFragment.ItemListener, ListFragment.OptionsListener {

    String deviceServerId;
    private String drivePath;
    private String category;
    /**
     * Compared with "Y", ignoring case, both when choosing the fragment type and when routing
     * activity results, so the two choices stay matched.
     */
    String hasThumbnails;
    private String driveName;
    String selectedFullPath;
    private Boolean dualPane = false;
    /**
     * The original bundle, passed as-is to whichever list fragment showListFragment creates.
     */
    private Bundle pagerData = null;
    /**
     * Read from "isfromSharedByme"; when true the back key leaves the screen at once.
     */
    private boolean sharedByMe;

    String selectedTitle;
    public HttpDiskCache imageFetcher = null;
    private String isSyncFile = "";

    public PagerActivityNew() {

        this.drivePath = "";
        this.category = "";
        this.driveName = "";
    }

    public boolean cancelEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, this.getClass().getName());
        setContentView(R.layout.layout_pager);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On API 28 and above the window is kept out of the display cutout area.
        if (Build.VERSION.SDK_INT >= 28) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }
        Bundle data = getIntent().getBundleExtra("pagerdata");
        pagerData = data;
        if (data != null) {

            this.drivePath = data.getString("drivepath");
            this.category = data.getString("category");
            // A missing category becomes "" so later string use does not meet null.
            if (this.category == null) {

                this.category = "";
            }

            this.driveName = data.getString("drivename");
            this.sharedByMe = data.getBoolean("isfromSharedByme");
            this.deviceServerId = data.getString("deviceserverID");
            this.selectedFullPath = data.getString("selectedFullPath");
            this.hasThumbnails = data.getString("hasThumbnails");
            this.isSyncFile = data.getString("isSyncFile");
        }

        ImageCache.ImageCacheBuilder cacheBuilder = new ImageCache.ImageCacheBuilder(this, "pager");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // The decode size is half the longer screen side; a 1080x2340 display gives 1170.
        int imgHeight = height > width ? height / 2 : width / 2;
        // The in-memory image cache is limited to 10% of the budget the builder works from.
        cacheBuilder.setMemoryCachePercent(PagerActivityNew.this, 0.1f);
        imageFetcher = new HttpDiskCache(this, imgHeight);
        try {
            imageFetcher.setLoadingImage(R.drawable.image_icon);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        imageFetcher.initialize(getSupportFragmentManager(), cacheBuilder);
        imageFetcher.setExitTasksEarly(false);

        showListFragment(hasThumbnails);
    }

    @Override
    public void onRefreshRequested() {
    }

    @Override
    public void onItemOpened(String path) {

        BackupListFragment lf = (BackupListFragment) getSupportFragmentManager()

                .findFragmentById(R.id.id_listfragment);

        if (dualPane) {

            // The fragment is built from the activity's bundle, then its arguments are cleared and
            // refilled with a fresh bundle whose category is the opened path. The local pagerData
            // here shadows the field.
            Fragment thumbnailFragment = ThumbnailFragment.newInstance(pagerData);
            thumbnailFragment.getArguments().clear();

            Bundle pagerData = new Bundle();
            pagerData.putString("drivepath", drivePath);
            pagerData.putString("drivename", driveName);
            pagerData.putString("category", path);
            pagerData.putBoolean("isDualPane", dualPane);
            pagerData.putString("selectedFullPath", selectedFullPath);

            thumbnailFragment.getArguments().putAll(pagerData);

            FragmentTransaction dft = null;

            // Replace when a detail fragment already exists, otherwise add. The back-stack entry
            // lets back return to the previous detail view.
            if (getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {

                dft = getSupportFragmentManager()

                        .beginTransaction()

                        .replace(R.id.id_detailfragment, thumbnailFragment);
            } else {

                dft = getSupportFragmentManager()

                        .beginTransaction()

                        .add(R.id.id_detailfragment, thumbnailFragment);
            }

            dft.addToBackStack("thumbnailfragment");
            dft.commit();
        } else {

            // Without dual pane, the thumbnails open in a separate activity with the same values
            // as extras.
            Intent thumbnailIntent = new Intent(this, ThumbnailContentProviderActivity.class);
            thumbnailIntent.putExtra("drivepath", drivePath);
            thumbnailIntent.putExtra("drivename", driveName);
            thumbnailIntent.putExtra("category", path);
            thumbnailIntent.putExtra("isDualPane", dualPane);
            thumbnailIntent.putExtra("selectedFullPath", selectedFullPath);
            startActivity(thumbnailIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // The fragment is cast to the type showListFragment chose under the same hasThumbnails
        // test; the result is forwarded before the superclass sees it.
        if (this.hasThumbnails != null && this.hasThumbnails.equalsIgnoreCase("Y")) {

            BackupListFragment lf = (BackupListFragment) getSupportFragmentManager()

                    .findFragmentById(R.id.id_listfragment);

            if (lf != null) {

                lf.onActivityResult(requestCode, resultCode, intent);
            }
        } else {

            ListFragment lf = (ListFragment) getSupportFragmentManager()

                    .findFragmentById(R.id.id_listfragment);

            if (lf != null) {

                lf.onActivityResult(requestCode, resultCode, intent);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back always returns true, consuming the key. In single pane with a BackupListFragment, a
        // running downloadTask is cancelled and the press ends there; otherwise the screen is left
        // only when isAtRoot reports true. With a ListFragment back only cancels a download and
        // never leaves, and in dual pane it does nothing.
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // For shared-by-me content, back leaves the screen and nothing is cancelled.
                if (sharedByMe) {
                    Log.i("Restore cancel", "Don't cancel restore for shared by me");
                    onBackPressed();
                } else {
                    if (!this.dualPane) {
                        Fragment frag = (Fragment) getSupportFragmentManager()

                                .findFragmentById(R.id.id_listfragment);

                        if (frag instanceof BackupListFragment) {

                            BackupListFragment lf = (BackupListFragment) getSupportFragmentManager()

                                    .findFragmentById(R.id.id_listfragment);
                            if (lf != null) {
                                boolean canGoBack = lf.isAtRoot();
                                if (lf.downloadTask != null) {
                                    lf.downloadTask.cancel(true);
                                    lf.downloadTask = null;
                                } else {
                                    if (canGoBack) {
                                        onBackPressed();
                                    }
                                }
                            }
                        } else if (frag instanceof ListFragment) {

                            ListFragment lf = (ListFragment) getSupportFragmentManager()

                                    .findFragmentById(R.id.id_listfragment);

                            if (lf != null) {
                                if (lf.downloadTask != null) {
                                    lf.downloadTask.cancel(true);
                                    lf.downloadTask = null;
                                }
                            }
                        }
                    }
                }
                break;

            default:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    /**
     * The result goes to the parent activity when this one is embedded in one, otherwise to this
     * activity's own caller.
     */
    @Override
    public void onBackPressed() {
        Intent dataIntent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putBoolean("isDeleted", true);
        dataIntent.putExtras(mBundle);
        if ((this.getParent()) == null) {
            setResult(1001, dataIntent);
        } else {
            this.getParent().setResult(1001, dataIntent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Exceptions thrown by the superclass teardown are printed and swallowed, so destruction
        // never crashes the app.
        try {
            super.onDestroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean canGoBack() {
        // Always false, whatever fragment is showing.
        return false;
    }

    @Override
    public void onTitleChanged(String title) {

        this.selectedTitle = title;
    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    public void onCategoryChanged(String path) {

    }

    /**
     * Swaps in a BackupListFragment for the chosen position and category, whichever fragment type
     * was showing before.
     */
    @Override
    public void onPositionSelected(Integer position, String path) {

        Bundle bundle = new Bundle();
        bundle.putInt("position", position.intValue());
        bundle.putString("category", path);

        Fragment listFragment = BackupListFragment.newInstance(bundle);
        FragmentTransaction nft = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().findFragmentById(R.id.id_listfragment) == null) {
            nft.add(R.id.id_listfragment, listFragment);
        } else {
            nft.replace(R.id.id_listfragment, listFragment);
        }

        nft.commit();
    }

    @Override
    public void onDetailsChanged(Integer size, String unit, String category, String name, String directory) {

    }

    /**
     * Returns early when the container already holds a fragment, as it does after the
     * FragmentManager restores one on recreation; adding another would stack two list fragments.
     */
    private void showListFragment(String hasThumbnails) {

        Fragment listFragment = null;

        if (hasThumbnails != null && hasThumbnails.equalsIgnoreCase("Y")) {

            if (getSupportFragmentManager().findFragmentById(R.id.id_listfragment) != null) {

                return;
            }

            Bundle bundle = pagerData;

            listFragment = BackupListFragment.newInstance(bundle);
        } else {

            if (getSupportFragmentManager().findFragmentById(R.id.id_listfragment) != null) {

                return;
            }

            Bundle bundle = pagerData;

            listFragment = ListFragment.newInstance(bundle);
        }

        FragmentTransaction nft = getSupportFragmentManager().beginTransaction();
        nft.add(R.id.id_listfragment, listFragment);
        nft.commit();
    }
}
