package com.dordero.android.idriveonline.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.fragments.ThumbnailContentProviderFragment;
import com.dordero.android.idriveonline.interfaces.TargetFragmentInterface;
import com.dordero.android.workmanager.FilesDownloadWorkManager;

import app.util.AppUtils;
import scheduler.TaskScheduler;

/**
 * The thumbnail grid of the photos and videos of a folder, of search results or of a shared
 * list. Opened with the extras "drivepath", "drivename", "category" (the folder, "search" or
 * "sharelist"), "selectedFullPath" and, from search and shared lists, "deviceserverID" and
 * "isfromSharedByme". It hosts ThumbnailContentProviderFragment, which opens a tapped item in
 * PagerActivityNew.
 */
public class ThumbnailContentProviderActivity extends IDriveActivity implements
		ThumbnailContentProviderFragment.OnItemSelectedListenerGallery,
		ThumbnailContentProviderFragment.SetHideFragmentFromThumb, TargetFragmentInterface {

	/** Class name of the fragment that waits for the result of a sign-in it started (Twitter). */
	private String fragmentToCall = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this.getClass().getName());
		setContentView(R.layout.filelist_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.photos);
		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				args.putAll(extras);
			}
			// Single pane: a tapped item opens in PagerActivityNew, not beside the grid.
			args.putBoolean("isDualPane", false);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.id_listfragment, ThumbnailContentProviderFragment.newInstance(args))
					.commit();
		}
	}

	private ThumbnailContentProviderFragment getGridFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		if (fragment instanceof ThumbnailContentProviderFragment) {
			return (ThumbnailContentProviderFragment) fragment;
		}
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Reloads the grid. */
	public void refreshListing() {
		ThumbnailContentProviderFragment grid = getGridFragment();
		if (grid != null) {
			grid.refreshThumbs();
		}
	}

	/** Cancels every queued and running download. */
	public void removeAllFileFromDownloadList() {
		FilesDownloadWorkManager.setCancelAll(true);
		TaskScheduler.getInstance(getApplicationContext()).cancelByTag("downloadServiceWorkManagerTag");
		AppUtils.setCurrentDownloadPath(getApplicationContext(), "");
		refreshListing();
	}

	// ---- OnItemSelectedListenerGallery ----

	@Override
	public void onItemSelectedGallery(Integer currentPosition, String items) {
		// Single pane: there is no list beside the grid to move to the item.
	}

	@Override
	public void removePager() {
		Fragment detail = getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
		if (detail != null) {
			getSupportFragmentManager().beginTransaction().remove(detail).commitAllowingStateLoss();
		}
	}

	@Override
	public void updateListview(String content) {
		refreshListing();
	}

	// ---- SetHideFragmentFromThumb ----

	/** Single pane: there is no list beside the grid to hide, so the arrow stays as it is. */
	@Override
	public boolean hideFragmentfrom_thumb() {
		return false;
	}

	// ---- TargetFragmentInterface ----

	@Override
	public void setFragmentToCall(String calledFragment) {
		fragmentToCall = calledFragment;
	}
}
