/*
 * Upload screen with two action bar tabs, in progress and uploaded, each showing a fragment built
 * once in onCreate from the launch extras. Selecting a tab replaces the fragment in
 * android.R.id.content. On every resume the activity starts the upload service if needed and binds
 * to it; once connected, it keeps the service handle for the fragments (via getServiceHandler) and
 * queues every pending file path. The binding is released in onDestroy. The menu's remove all item
 * is forwarded to the in-progress fragment.
 */
package com.dordero.android.idriveonline.upload;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class SyncUploadTabActivity extends AppCompatActivity implements
		ActionBar.TabListener {

	private String[] tabs;

	String StrUploadPath = null;
	String BackupType = null;
	String strSelectedDriveName = null;

	List<Fragment> fragList = new ArrayList<Fragment>();

	SyncUploadInProgressFragment uploadInProgressFragment = null;

	SyncUploadedFragment uploadedFragment = null;
	SyncUploadIntentService myUploadServiceHandle = null;

	/**
	 * Set by doBindService and cleared by doUnbindService, so unbindService is only called after a
	 * bind; unbinding a connection that was never bound throws IllegalArgumentException.
	 */
	private boolean mIsBound = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_tab_content_container_view);

		ActionBar actionBar = getSupportActionBar();

		tabs = new String[] {
				getResources().getString(R.string.ci_in_progress_txt),
				getResources().getString(R.string.ci_uploaded_txt), };

		// Tablets get a transparent icon and phones the app logo, with the same background colour
		// on both; the icon is set again further down to homewhite.
		if (Build.VERSION.SDK_INT >= 14) {
			if (isTablet(this.getApplicationContext())) {
				actionBar.setIcon(android.R.color.transparent);
				actionBar.setBackgroundDrawable(new ColorDrawable(Color
						.parseColor("#5a92b8")));

			} else {
				actionBar
						.setIcon(R.drawable.idrive_actionbar_logo);
				actionBar.setBackgroundDrawable(new ColorDrawable(Color
						.parseColor("#5a92b8")));
			}

		}

		// Extras can be null when the activity is launched without any, so these fields stay null
		// and null is passed on to both fragment factories.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			StrUploadPath = extras.getString("drivepath");
			strSelectedDriveName = extras.getString("drivename");
		}

		if (extras != null) {
			BackupType = extras.getString("backuptype");
		}

		uploadInProgressFragment = SyncUploadInProgressFragment.getInstance(extras);
		uploadedFragment = SyncUploadedFragment.newInstance(extras);

		if (isTablet(this.getApplicationContext())) {
			actionBar.setIcon(android.R.color.transparent);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
		}

		actionBar.setTitle(R.string.app_name);
		actionBar.setIcon(R.drawable.homewhite);
		actionBar.setHomeButtonEnabled(true);
		// Tab navigation must be on before tabs are added; the first tab added becomes selected,
		// so onTabSelected(0) shows the in-progress fragment without any explicit call.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		for (String tab_name : tabs) {
			actionBar.addTab(actionBar.newTab().setText(tab_name)
					.setTabListener(this));
		}

	}
	
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so returning to the screen binds again and re-queues the pending
		// files once connected.
		startUploadService();
	};

	protected void onDestroy() {
		try {
			// Releases the binding made in onResume before the activity is torn down.
			doUnbindService();
			super.onDestroy();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Starts the upload service if it is not running and binds to it while
	 * the UI is visible.
	 */

	private void startUploadService()
	{
		 boolean isUploadServiceRunning = Utility.isMyServiceRunning(this
				.getApplicationContext(),
				SyncUploadIntentService.class.getName());
		
		 // Starting the service as well as binding keeps it running after the activity unbinds;
		 // both branches bind so the handle is delivered either way.
		 if (!isUploadServiceRunning) {
			Intent intentUpload = new Intent(getApplicationContext(),
					SyncUploadIntentService.class);
			getApplicationContext().startService(intentUpload);
			doBindService();
		} else {
			doBindService();
		}
	}
	

	/*
	 * To find if the device is tablet or not
	 */

	public static boolean isTablet(Context context) {
		// Masks out the size bits of screenLayout; LARGE or XLARGE counts as a tablet, NORMAL or
		// SMALL does not.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	protected void initUploadInProgressFragment(Fragment pFrag) {
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, pFrag).commit();

	}

	protected void initUploadedFragment(Fragment pFrag) {

		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, pFrag).commit();

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction frt) {
		// Positions follow the order of the tabs array: 0 is in progress, 1 is uploaded.
		switch (tab.getPosition()) {
		case 0:
			initUploadInProgressFragment(uploadInProgressFragment);
			break;
		case 1:

			initUploadedFragment(uploadedFragment);
			break;
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (fragList.size() > tab.getPosition())
			ft.remove(fragList.get(tab.getPosition()));
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Return the service handle to the fragments who need to initiate upload.
	 * 
	 * @return SyncUploadIntentService object is being returned which can be
	 *         used by the Fragments embedded in this Activity.
	 */
	SyncUploadIntentService getServiceHandler() {
		// Null until onServiceConnected has run, so fragments calling this must check for null.
		return myUploadServiceHandle;
	}

	/**
	 * Called when the service is on and will return its handle, thereby all the
	 * files which need to be uploaded is added to the thread where the upload
	 * is happening
	 */

	private void addFilesToUpload() {

		// Null or empty results skip queuing entirely.
		ArrayList<String> filePathList = Utility.getFilesForUpload(getApplicationContext(), "0");

		if (filePathList != null && filePathList.size() > 0) {

			for (String strPath : filePathList) {

				// Stops queuing as soon as the handle is missing rather than calling
				// addTaskWithPath on null.
				if (myUploadServiceHandle == null) {
					// if for some reason there is issue with service, then
					// return.
					return;
				}

				myUploadServiceHandle.addTaskWithPath(strPath);

			}

		}

	}

	void doBindService() {
		Intent intent = new Intent(this.getApplicationContext(),
				SyncUploadIntentService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; mIsBound is set regardless of
		// what bindService returns.
		bindService(intent, serviceConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(serviceConnection);
			mIsBound = false;
		}
	}

	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			/**
			 * Fetch the ServiceHandle which can be used to interact between
			 * service and adapters
			 */

			myUploadServiceHandle = (SyncUploadIntentService) ((UploadBinder) service).getService();

			// Each new connection queues every file returned for upload, so the handle must be
			// assigned on the line before this call.
			addFilesToUpload();
		}
	};

	public void onBackPressed() {
		super.onBackPressed();
		// Finishing after super.onBackPressed makes sure this activity is closed.
		finish();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_upload_option, menu);

		Fragment frag = getSupportFragmentManager()
				.findFragmentById(android.R.id.content);

		// Remove all applies only to the in-progress list, so it is hidden when the uploaded
		// fragment is showing.
		if (frag instanceof SyncUploadedFragment) {
			menu.findItem(R.id.removeallitems).setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			gotoHomeScreen();
			break;
		case R.id.removeallitems:
			Fragment frag = getSupportFragmentManager()
					.findFragmentById(android.R.id.content);

			// Forwarded only when the in-progress fragment is the one currently in the content
			// container.
			if (frag instanceof SyncUploadInProgressFragment) {
				((SyncUploadInProgressFragment) frag).removeAll();
			}

			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);

	}

	private void gotoHomeScreen() {

		Intent homeIntent = new Intent(this, DashboardActivityNew.class);
		startActivity(homeIntent);
		// Finishing here keeps this screen from staying behind the dashboard in the back stack.
		finish();
	}

}
