/*
 * Hosts a file-list fragment and sends category picks either to a detail or gallery fragment in
 * the same screen or, in single-pane mode, to a separate ThumbnailActivity. onCreate reads the
 * optional "pagerdata" bundle, sets up an HttpDiskCache image fetcher with a memory cache, and
 * then adds the list fragment. Fragment listener callbacks drive navigation, and several are left
 * empty. The activity also keeps DownloadService bound while it is in the foreground: onResume
 * binds to it or lets syncDownloadService start or stop it, and onPause unbinds.
 */
package com.dordero.android.idriveonline;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.db.DownloadBinder;
import app.db.DownloadService;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpDiskCache;
import app.util.ImageCache;

import listeners.ActivityCallback;

public class PagerActivity extends BaseActivity implements
        FileListFragment.CategoryListener, FileListFragment.RefreshListener, FileListFragment.SelectionListener, DetailFragment.FileActionListener, ActivityCallback, FileListFragment.NavigationListener, FileListFragment.BackupListener,FileListFragment.TaskListener {
    /**
     * Starts false and is not set anywhere in this class, so onCategorySelected takes the
     * ThumbnailActivity branch and back handling uses the single-pane path.
     */
    private Boolean isDualPane=false;
    /**
     * When set, the back key returns before any running list load is cancelled.
     */
    private boolean isFromSharedByMe;
    /**
     * Passed unchanged to FileListFragment.newInstance; it may be null when the launching intent
     * has no "pagerdata" extra.
     */
    private Bundle pagerData = null;

    String deviceServerId,currentCategory;
    private String drivePath="";
    private String driveName="";
    private String category="";
    String selectedFullPath;

    /**
     * Built in onCreate and also returned by getImageFetcher.
     */
    public HttpDiskCache imageFetcher=null;
    public DownloadService downloadService=null;
    /**
     * Set as soon as bindService is called, before the connection callback, so onPause unbinds
     * even if the service has not connected yet.
     */
    public boolean serviceBound = false;
    /**
     * Holds the first detail or gallery fragment created in dual-pane mode; later selections reuse
     * this instance instead of creating a new one.
     */
    Fragment detailFragment = null;

    @Override
    public boolean isSelectionMode() {
        return false;
    }

    @Override
    public void onCategoryChanged(String category) {
        currentCategory = category;
    }

    @Override
    public void onActionSelected(String s) {

    }

    @Override
    public void onRefreshRequested() {

    }

    @Override
    public void onTaskCompleted() {

    }

    /**
     * Adds the list fragment only when the container is empty, so a fragment the manager restored
     * after recreation is not duplicated.
     */
    private void addListFragment(boolean doubleFrag ) {

        Fragment listFragment=null;
        if (getSupportFragmentManager().findFragmentById(R.id.id_listfragment) == null) {
            listFragment=FileListFragment.newInstance(pagerData);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.id_listfragment, listFragment);
            ft.commit();

        }


    }


    /**
     * In dual-pane mode the first pick creates a GalleryFragment for "gallery" or "sync" (any
     * case) or a DetailFragment otherwise, adds it to the back stack, and stores it; later picks
     * replace the container with that stored instance. In single-pane mode the same values go as
     * intent extras to ThumbnailActivity.
     */
    @Override
    public void onCategorySelected(String category) {
        FileListFragment fileListFragment = (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
        if (isDualPane) {
            Bundle args = new Bundle();
            args.putString("drivepath",drivePath);
            args.putString("drivename", driveName);
            args.putString("category", category);
            args.putBoolean("isDualPane", isDualPane);
            args.putString("selectedFullPath",selectedFullPath);

            Fragment detailFragment = null;
            FragmentTransaction ft = null;

            if(this.detailFragment==null) {
                // Calling equalsIgnoreCase on the literal keeps a null category from throwing.
                if("gallery".equalsIgnoreCase(category) || "sync".equalsIgnoreCase(category)) {
                    detailFragment = GalleryFragment.newInstance(args);
                } else {
                    detailFragment = DetailFragment.newInstance(args);
                }
                this.detailFragment = detailFragment;
                ft = getSupportFragmentManager().beginTransaction().add(R.id.id_detailfragment, detailFragment).addToBackStack("thumbnailfragment");
            } else {
                ft = getSupportFragmentManager().beginTransaction().replace(R.id.id_detailfragment, this.detailFragment, "thumbnailfragment");
            }
            ft.commit();
        } else {
            Intent intent = new Intent(this, ThumbnailActivity.class);
            intent.putExtra("drivepath", drivePath);
            intent.putExtra("drivename", driveName);
            intent.putExtra("category", category);
            intent.putExtra("isDualPane", isDualPane);
            intent.putExtra("selectedFullPath",selectedFullPath);
            startActivity(intent);
            // This activity closes, so back from ThumbnailActivity does not return here.
            finish();

        }
    }

    /**
     * Builds a fresh list fragment whose "category" argument is the action string, then adds or
     * replaces it depending on whether the container already holds one.
     */
    @Override
    public void onListPositionSelected(Integer position,String action) {
        FragmentTransaction ft = null;
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("category", action);

        Fragment listFragment = FileListFragment.newInstance(args);
        ft = getSupportFragmentManager().beginTransaction();
        if(getSupportFragmentManager().findFragmentById(R.id.id_listfragment) == null) {

            ft.add(R.id.id_listfragment, listFragment);
        } else{

            ft.replace(R.id.id_listfragment, listFragment);}
        ft.commit();
    }

    @Override
    public void onBackupSelected(Integer position,String path,String driveName,String action,String msg) {
    }

    void bindDownloadService() {
        Intent intent = new Intent(getApplicationContext(), DownloadService.class);
        // BIND_AUTO_CREATE creates the service if it does not exist yet.
        bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /** Defines callbacks for download service binding, passed to bindService() */
    public ServiceConnection downloadConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // The binder is expected to be a DownloadBinder, whose getReferent gives the service
            // instance.
            DownloadBinder binder = (DownloadBinder) arg1;
            downloadService = (DownloadService) binder.getReferent();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    public HttpDiskCache getImageFetcher() {
        return imageFetcher;
    }

    /**
     * A non-empty restore id (from AppUtils.getRestoreId with "new") means downloads are pending:
     * the service is started if it is not running, then bound. An empty or null id stops a running
     * service without binding. For example, an id of "" while the service runs leads to
     * stopService only.
     */
    public void syncDownloadService() {
        String restoreID = AppUtils.getRestoreId(getApplicationContext(), "new");
        boolean isRunning =  AppUtils.isServiceRunning(getApplicationContext(), DownloadService.class.getName());
        if(restoreID != null && !restoreID.equalsIgnoreCase("")){
            if(!isRunning){
                Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                getApplicationContext().startService(intent);
            }
            bindDownloadService();
        } else{
            if(isRunning){
                Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                getApplicationContext().stopService(intent);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only result code 1 is forwarded to the list fragment, which must already be in its
        // container.
        if(resultCode == 1){
            FileListFragment fileList = (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
            fileList.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,this.getClass().getName());

        setContentView(R.layout.main);

        pagerData=getIntent().getBundleExtra("pagerdata");
        if(pagerData != null) {
            drivePath = pagerData.getString("drivepath");
            category = pagerData.getString("category");
            // A missing category becomes "" so later string comparisons have a value.
            if(category == null) { category = ""; }
            driveName = pagerData.getString("drivename");
            isFromSharedByMe = pagerData.getBoolean("isfromSharedByme");
            deviceServerId = pagerData.getString("deviceserverID");
            selectedFullPath = pagerData.getString("selectedFullPath");
        }

        getSupportActionBar().hide();

        ImageCache.ImageCacheBuilder cacheBuilder = new ImageCache
                .ImageCacheBuilder(this, "pager");
        DisplayMetrics d = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(d);
        int screenHghit = d.heightPixels;
        int screenWidth = d.widthPixels;
        // The larger screen side is halved, so 1080x1920 gives w = 1920 and reqWidth = 960,
        // whatever the orientation.
        int w=(screenHghit > screenWidth)?screenHghit:screenWidth;
        int reqWidth = w/2;
        // The memory cache is sized at 0.1 of the fraction the builder's setMemCacheSizePercent
        // accepts.
        cacheBuilder.setMemCacheSizePercent(this, 0.1f);
        imageFetcher = new HttpDiskCache(this,reqWidth);
        // A failure to set the placeholder image is printed and setup continues.
        try {
            imageFetcher.setLoadingImage(R.drawable.image_icon);
        } catch(Exception e) {
            e.printStackTrace();
        }
        imageFetcher.addImageCache(getSupportFragmentManager(),cacheBuilder);
        imageFetcher.setImageFadeIn(false);
        // Runs last, so the image fetcher is configured before the list fragment is added.
        addListFragment(isDualPane);
    }

    @Override
    protected void onDestroy() {
        // Exceptions from the base teardown are printed instead of propagated.
        try {
            super.onDestroy();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The base class sees every key first; back is then always reported as handled here.
        super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(isFromSharedByMe){
                    Log.i("Restore cancel", "Don't cancel restore for shared by me");
                    return true;
                }
                // Cancel the list fragment's running load in single-pane mode
                if(!isDualPane){
                    FileListFragment fileListFragment =(FileListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
                    // The running load is cancelled and the field cleared, so a second back press
                    // finds no task to cancel.
                    if(fileListFragment != null && ((BackgroundTask)fileListFragment.loadTask) != null) {
                        fileListFragment.loadTask.cancel(true);
                        fileListFragment.loadTask = null;
                    }
                }
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinds only when a bind was made, and resets the flag so a repeated pause does not
        // unbind twice.
        if (serviceBound) {
            unbindService(downloadConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A running service is bound directly; otherwise syncDownloadService decides whether
            // to start and bind it. Any failure is printed so resuming is not interrupted.
            if (AppUtils.isServiceRunning(getApplicationContext(), DownloadService.class.getName())) {
                bindDownloadService();
            } else {
                syncDownloadService();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
