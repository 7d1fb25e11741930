/*
 * Shows uploads in two action-bar tabs, in progress and completed, each swapping its fragment into
 * the activity's content area when selected. The backuptype extra decides how the remove menu item
 * queues files in the in-progress fragment. On resume it starts FilesUploadService if it is not
 * running, or binds to it if it is. On pause it unbinds only when that bind took place.
 */
package com.dordero.android.idriveonline.upload;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.IDriveActivity;

import java.util.ArrayList;
import java.util.List;

import app.upload3.UploadCompletedFragment;
import app.upload3.WeakBinder;

import app.util.AppLogger;
import util.AppUtils;
import app.upload2.FilesUploadService;

public class UploadTabActivity extends IDriveActivity implements ActionBar.TabListener
{
	String drivePath = null, backupType = null, driveName = null;

	List<Fragment> fragments = new ArrayList<Fragment>();

	com.dordero.android.idriveonline.upload.UploadInProgressFragment
			uploadQueueFragment = null;
	UploadCompletedFragment completedFragment = null;
	/**
	 * Set once serviceConnection connects and cleared on disconnect; stays null when onResume only
	 * started the service.
	 */
	FilesUploadService uploadService = null;

	/**
	 * True only after bindService, so onPause unbinds only a connection this activity made.
	 */
	private boolean serviceBound = false;


	// used to bind to the services
	public ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Expects a WeakBinder wrapping FilesUploadService; any other binder type throws
		// ClassCastException.
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService)
		{
			uploadService = (FilesUploadService) ((WeakBinder) boundService).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			uploadService = null;
		}
	};
	private String[] tabTitles;


	@Override
	public void onTabUnselected(ActionBar.Tab tab,
								FragmentTransaction ft)
	{

		// The size check keeps fragments.get from throwing when tab.getPosition() is past the end of the
		// list.
		if(fragments.size() > tab.getPosition())
			ft.remove(fragments.get(tab.getPosition()));
	}

	/**
	 * Positions match the order of tabTitles in onCreate: 0 is the queue and 1 is completed, and
	 * other positions are ignored. The passed transaction goes unused because the show methods
	 * commit their own.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab,
							  FragmentTransaction ft) {

		switch (tab.getPosition()) {
			case 0:
				showUploadQueueFragment(uploadQueueFragment);
				break;
			case 1:
				showCompletedFragment(completedFragment);
				break;
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
								FragmentTransaction ft)
	{
	}

	/**
	 * Replaces the content area only when the fragment is not already added, so re-showing the
	 * visible tab commits nothing.
	 */
	protected void showUploadQueueFragment(Fragment fragment)
	{
		if (!fragment.isAdded())
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(android.R.id.content, fragment);
			ft.commit();
		}
	}

	protected void showCompletedFragment(Fragment fragment)
	{
		if (!fragment.isAdded())
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(android.R.id.content, fragment);
			ft.commit();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_tab);

		ActionBar bar = getSupportActionBar();

		// The bundle may be null; the strings then stay null and both fragments are built from a
		// null bundle.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			drivePath = bundle.getString("drivepath");
			driveName = bundle.getString("drivename");
		}
		if (bundle != null)
			backupType = bundle
					.getString("backuptype");

		tabTitles = new String[] {getResources().getString(R.string.UPLOAD_TABACTIVITY_INPROGRESS), getResources().getString(R.string.UPLOAD_TABACTIVITY_COMPLETED)};
		// Both fragments exist before any tab is added, since the tab listener shows them.
		uploadQueueFragment = UploadInProgressFragment.
				newInstance(bundle);
		completedFragment = UploadCompletedFragment.
				newInstance(bundle);

		bar.setHomeAsUpIndicator(android.R.color.transparent);
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(R.string.backup_now);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		for(final String title : tabTitles)
			bar.addTab(bar.newTab().setText(title).setTabListener(UploadTabActivity.this));

	}
		@Override
		public boolean onCreateOptionsMenu(Menu menu)
		{
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.uploadqueuemenu, menu);
				// Hides the remove item while the completed fragment fills the content area.
				if (getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof UploadCompletedFragment)
					menu.findItem(R.id.menu_removephoto).setVisible(false);
			return super.onCreateOptionsMenu(menu);
		}

		@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	private void connectUploadService() {

		startOrBindUploadService();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// menu click listener

		if (backupType != null)
		{
			// Without a backuptype extra nothing here runs, not even the home button.
			switch (item.getItemId())
			{
				case android.R.id.home:
					finish();
					break;
				case R.id.menu_removephoto:
					Fragment currentFragment = getSupportFragmentManager().
							findFragmentById(android.R.id.content);
					if (currentFragment instanceof UploadInProgressFragment) {
						// Values 0 to 3 call queueUploadFiles(backupType, null), 4 calls
						// queueUploadFile, and others do nothing; for example "2" queues files. A
						// non-numeric value makes Integer.valueOf throw NumberFormatException.
						switch (Integer.valueOf(backupType)) {
							case 0:
							case 1:
							case 2:
							case 3:
								((UploadInProgressFragment) currentFragment).
										queueUploadFiles(backupType, null);
								break;
							case 4:
								((UploadInProgressFragment) currentFragment).
										queueUploadFile(backupType);
								break;
						}
					}
					break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Pairs with onResume, so the service link is dropped whenever the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		disconnectUploadService();
		super.onPause();
	}

	void disconnectUploadService() {

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;

		}
	}

	@Override
		protected void onResume() {
			connectUploadService();
			super.onResume();
		}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * When the service is not running it is only started, so uploadService stays null until a
	 * later resume finds it running and binds.
	 */
	void startOrBindUploadService() {

		if (!AppUtils.isServiceRunning(getApplicationContext(),
				FilesUploadService.class.getName())) {
			AppLogger.appendLog(this, "isUploadServiceRunning is not running UploadTabActivity --->>>> startUploadService");
			startService(new Intent(getApplicationContext(), FilesUploadService.class));
		} else {
			AppLogger.appendLog(this, "bindService UploadTabActivity");
			bindService(new Intent(getApplicationContext(), FilesUploadService.class), serviceConnection, BIND_AUTO_CREATE);
			serviceBound = true;
		}
	}

	/**
	 * Returns null until serviceConnection has connected.
	 */
	FilesUploadService getUploadService() {

		return uploadService;
	}
}
