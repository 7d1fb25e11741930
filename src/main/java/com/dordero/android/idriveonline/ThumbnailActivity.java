/*
 * Shows the file list for one category and opens a chosen item either in a pane on the same screen
 * or in a separate pager screen. onCreate reads the drive path, drive name, category and
 * shared-by-me flag from the intent extras. It counts the layout as dual pane when it has a detail
 * frame, then adds the list fragment. onItemOpen and onSharelistItemClick build the same argument
 * bundle; in dual pane they put a FileListFragment into the list container, otherwise they start
 * PagerActivity with the bundle under "pagerdata". processNewItems hands stored new-item keys to
 * the download service when one is set.
 */
package com.dordero.android.idriveonline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import listeners.ActivityCallback;
import app.db.DownloadService;
import util.AppUtils;

public class ThumbnailActivity extends BaseActivity implements DetailFragment.PaneState, GalleryFragment.ViewModeProvider, DetailFragment.FileActionListener, GalleryFragment.ThumbnailActionListener, ActivityCallback, DetailFragment.ShareListListener, GalleryFragment.ShareListListener {

    private Boolean isDualPane = false;

    private Bundle args = null;
    private String drivePath = "";
    private String driveName = "";
    String category = "", selectedFullPath, currentPath;
    private boolean isFromSharedByMe;

    public DownloadService downloadService = null;
    public boolean serviceBound = false;
    
    private void addListFragment(boolean dualPane) {
        FragmentManager fm = getSupportFragmentManager();
        // A fragment is added only when the container is empty, so one the fragment manager
        // already holds is kept.
        Fragment fragment = fm.findFragmentById(R.id.id_listfragment);

        if (fragment == null) {
            String tag = "thumbnailfragment";
            // Gallery and sync categories get a GalleryFragment, whose own argument bundle is
            // cleared and then filled from the intent extras. Every other category gets a
            // DetailFragment.
            if("gallery".equalsIgnoreCase(category) || "sync".equalsIgnoreCase(category)) {
                fragment = GalleryFragment.newInstance(new Bundle());
                fragment.getArguments().clear();
                fragment.getArguments().putAll(args);
            }
            else {
                fragment = DetailFragment.newInstance(args);
                fragment.setArguments(args);
            }

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.id_listfragment, fragment, tag);
            ft.commit();
        }
    }

    @Override
	public void onListEmpty() {
	}

    @Override
	public void setCurrentPath(String y) {
		this.currentPath = y;
		
	}

    @Override
	public void refreshList(String s) {
		
	}

    @Override
	public boolean isGridView() {
		// Always list mode, never grid.
		return false;
	}

    @Override
    public void onSharelistItemClick(Integer position, String category,
                  String filename, String isfromSharedbyme, String type) {

      // In dual pane the new fragment goes into the list container: it is added when the container
      // is empty and replaces the current fragment otherwise.
      if (isDualPane) {
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        arguments.putString("category", category);
        arguments.putBoolean("isfromSharedByme", isFromSharedByMe);
        arguments.putString("filename", filename);
        arguments.putString("drivepath", drivePath);
        arguments.putString("drivename", driveName);
        arguments.putString("hasThumbnails", "Y");
        FileListFragment newFragment = FileListFragment.newInstance(arguments);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (getSupportFragmentManager().findFragmentById(R.id.id_listfragment) == null) {
          transaction.add(R.id.id_listfragment, newFragment);
        } 
        else {
          transaction.replace(R.id.id_listfragment, newFragment);
        }

        transaction.commit();
      } 
      else {

        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        arguments.putString("category", category);
        arguments.putBoolean("isfromSharedByme", isFromSharedByMe);
        // Only the pager bundle carries isDualPane, which is false on this path.
        arguments.putBoolean("isDualPane", isDualPane);
        arguments.putString("filename", filename);
        arguments.putString("drivepath", drivePath);
        arguments.putString("drivename", driveName);
        arguments.putString("hasThumbnails", "Y");
        Intent i = new Intent(this, PagerActivity.class);
        i.putExtra("pagerdata", arguments);
        startActivity(i);
      }
    }

    @Override
    public void onItemOpen(Integer position, String category) {

        // Same choice as onSharelistItemClick, without a filename in the bundle.
        if (isDualPane) {
            Bundle arguments = new Bundle();
            arguments.putInt("position", position);
            arguments.putString("category", category);
            arguments.putBoolean("isfromSharedByme", isFromSharedByMe);
            arguments.putString("drivepath", drivePath);
            arguments.putString("drivename", driveName);
            arguments.putString("hasThumbnails", "Y");
            FileListFragment newFragment = FileListFragment.newInstance(arguments);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (getSupportFragmentManager().findFragmentById(R.id.id_listfragment) == null) {
                transaction.add(R.id.id_listfragment, newFragment);
            }
            else {
				transaction.replace(R.id.id_listfragment, newFragment);
			}

            transaction.commit();
        }
        else {

            Bundle arguments = new Bundle();
            arguments.putInt("position", position);
            arguments.putString("category", category);
            arguments.putBoolean("isfromSharedByme", isFromSharedByMe);
            arguments.putBoolean("isDualPane", isDualPane);
            arguments.putString("drivepath", drivePath);
            arguments.putString("drivename", driveName);
            arguments.putString("hasThumbnails", "Y");
            Intent i = new Intent(this, PagerActivity.class);
            i.putExtra("pagerdata", arguments);
            startActivity(i);
        }
    }

    public void processNewItems() {

        // Each stored key is queued only if the service is set. The stored "new" entry is removed
        // after the loop either way.
        ArrayList<String> items = AppUtils.getNewItems(getApplicationContext());
        if(items != null && items.size() > 0) {
            for(String namekey: items) {
                if (downloadService != null) {
                    downloadService.enqueue(namekey);
                }
            }
            AppUtils.removeStoredEntry(getApplicationContext(), "new");
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

        /* Called when the activity is first created. */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState, getClass().getName());
            setContentView(R.layout.main);

            args = getIntent().getExtras();

            if (args != null) {
                drivePath = args.getString("drivepath");
                driveName = args.getString("drivename");
                category = args.getString("category");
                isFromSharedByMe = args.getBoolean("isfromSharedByme");
                selectedFullPath = args.getString("selectedFullPath");
            }
            else {
                // finish only asks for the screen to close, so the rest of onCreate still runs
                // with the default field values.
                finish();
            }

            ActionBar ab = getSupportActionBar();
            ab.hide();

            View detailsFrame = findViewById(R.id.id_detailfragment);
            // The layout decides the mode: dual pane holds only when it includes the detail frame.
            isDualPane = detailsFrame != null;

            addListFragment(isDualPane);
        }

        @Override
        protected void onPause() {
            super.onPause();
        }

        @Override
        protected void onResume() {
            super.onResume();
        }
}
