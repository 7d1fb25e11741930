/*
 * Shows the items of one share in a list pane and, when the layout has room, a detail pane beside
 * it, and runs their download and restore. onCreate decides between single and dual pane from
 * whether the layout has a detail container, builds the thumbnail cache and adds the list
 * fragment. A tapped item then opens either a detail fragment beside the list or a separate pager
 * activity. A restore runs checkPermissionsAndDownload, then startDownload, then openFileAction,
 * which may first ask to become the default SMS app and resume in onActivityResult. Most methods
 * look up the list fragment and use its public fields, and a local broadcast receiver updates the
 * progress shown on rows.
 */
package com.dordero.android.idriveonline.sharelist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.BaseActivity;
import com.dordero.android.idriveonline.BrandingFragment;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.ErrorDialog;
import com.dordero.android.idriveonline.FileListFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.activities.PagerActivityNew;
import com.dordero.android.idriveonline.activities.ThumbnailContentProviderActivity;
import com.dordero.android.workmanager.FilesDownloadWorkManager;

import app.db.RestoreNotifier;
import app.filebrowser.BackupListFragment;
import app.filebrowser.ListFragment;
import app.filebrowser.ThumbnailFragment;
import util.AppPrefs;
import util.AppUtils;
import app.util.FileListCache;
import app.util.HttpDiskCache;
import app.util.ImageCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import listeners.ActivityCallback;
import listeners.DialogHost;

import storage.StorageException;
import storage.StorageUtils;

import scheduler.TaskScheduler;
import permissions.PermissionUtils;

/**
 * Implements the callback interfaces of the list, backup, thumbnail and detail fragments, so those
 * fragments can call back here to change panes, start downloads and pass on permission results.
 */
@SuppressLint("NewApi")
public class ShareListActivity extends BaseActivity implements ShareFileListFragment.OnShareItemSelectedListener, BackupListFragment.DownloadPathListener, BackupListFragment.ShareItemListener, ThumbnailFragment.ThumbnailCallbacks,BackupListFragment.PendingPathListener,ActivityCallback,BackupListFragment.PagerState, ThumbnailFragment.ListRefreshListener, BackupListFragment.ThumbnailOpenListener,BackupListFragment.ItemsListener,DialogHost,ListFragment.ItemUpdateListener, ListFragment.ListDetailHost, ListFragment.OptionsListener
{

	/**
	 * True when the inflated layout has a detail container. It is set once in onCreate and decides
	 * whether items open in a side pane or in a separate activity.
	 */
	private boolean dualPane = false;
	private ProgressDialog progressDialog = null;
	private AlertDialog alertDialog = null;
	/**
	 * Starts false, and while it stays false setupFragments is allowed to add the branding and
	 * list fragments.
	 */
	private boolean detailSuppressed = false;
	/**
	 * Built in onCreate with a size limit of half the longer screen side; fragments reach it
	 * through getThumbnailCache.
	 */
	public HttpDiskCache thumbnailCache = null;
	String shareId = "";
	public String sharedResources = "";
	/**
	 * Read from the syncAcc extra and passed on to the pager and detail panes as isSyncFile "1" or
	 * "0".
	 */
	public boolean syncAccount = false;
	private boolean fromBrowser = false,fromBrowserFlag = false;
	public String  unusedText ="";
	public Dialog settingsDialog = null;
	/**
	 * Reloaded from the IDrivePremissionFile preferences at each permission check, with its
	 * current value as the default.
	 */
	private  boolean neverAskAgain = true;
	/**
	 * Copied from the launch extras. In startDownload it decides whether the file action opens or
	 * dialog type 25 is shown, and in onDestroy whether pending downloads are cancelled.
	 */
	private boolean sharedByMe;
	private boolean sharedWithMe;
	private String fileDate;
	public TextView permissionText;
	/**
	 * Set true when a permission check begins and set false again only when nothing needs asking
	 * and the download starts.
	 */
	public boolean permissionPending = false;
	/**
	 * Request code for the permission prompts raised here; onRequestPermissionsResult matches it
	 * to send the result on to the list fragment.
	 */
	private int permissionRequestCode = 104;
	private RestoreNotifier settingsHelper = null;
	/**
	 * List row that the current restore works on, -1 until a row is chosen. openFileAction and
	 * reloadCurrentPosition read it, so it must be set before either one runs.
	 */
	public int selectedPosition = -1;
	/**
	 * Set only through the setPendingPath callback.
	 */
	String pendingPath;
	
	/*
	 * BroadcastReceiver to receive the download item card update
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				// Any exception, for example from a missing list fragment or a row with no content
				// description, is caught and dropped at the end, so a bad broadcast leaves the
				// list as it was.
				ShareFileListFragment fragment = (ShareFileListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);

				String filePath = intent.getStringExtra("path");
				// Progress 100 means finished, -1 is handled like finished for the row text, and
				// other values are percentages.
				Integer progress = intent.getIntExtra("progress", 0);
				// A finished download reloads the list data at once, whether or not its row is on
				// screen.
				if(progress == 100)
				{
					fragment.cursorLoader.forceLoad();
				}
				// Only rows currently attached to the list view are checked; each row carries its
				// file path as its content description, and the loop stops at the first match.
				for (int i = 0; i < fragment.listView.getChildCount(); i++) {
					View view = fragment.listView.getChildAt(i);
					if (view.getContentDescription().equals(filePath))
					{
						TextView downProgress = (TextView) view.findViewById(R.id.lmd);
						// For example, progress 42 shows "42" followed by the downloaded text.
						if(progress != 100 && progress != -1)
						{
							downProgress.setText(progress+getResources().getString(R.string.downloaded));
						}
						else
						{
							// Splits the path into name and parent. "/Docs/a.txt" gives "a.txt"
							// and "/Docs". "/a.txt" gives an empty parent, which is sent on as
							// "/".
							String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
							String fileParentPath = filePath.substring(0, filePath.lastIndexOf(fileName)-1);
							HashMap<String, String> fileInfoMap = AppUtils.getFileInfo(fileName, !fileParentPath.equals("")?fileParentPath:"/", getApplicationContext());

							// The last modified date replaces the progress text only when the file
							// info lookup returns that key.
							if(fileInfoMap!=null && fileInfoMap.get("lastmodifieddate")!=null){
								downProgress.setText(fileInfoMap.get("lastmodifieddate"));
							}

							fragment.cursorLoader.forceLoad();

						}
						break;
						
					}
				}
			} catch (Exception ex) { }
						
		}
	};
	/**
	 * Registered both in onCreate and in onPostResume, and unregistered in onPause, so progress is
	 * received only while the screen is in front.
	 */
	public void registerDownloadReceiver() {
		AppUtils.registerLocalReceiver(getApplicationContext(), downloadReceiver, new IntentFilter(
				"com.dordero.intent.action.idrive.DOWNLOAD_PROGRESS"));
	}

	/*
	 * Method called when the shared item card is clicked
	 */
	@Override
	public void onShareItemSelected(int position, String name, String path, String lastModified, String itemType, int itemcount, String hasThumbnail) 
	{


		// Dual pane puts the item beside the list; single pane starts the pager activity.
		if (dualPane)
		{

			openDetailPane(position, name, path, lastModified, itemType, itemcount,hasThumbnail);
		}
		else
		{
			openPagerActivity(position, name, path, lastModified, itemType, itemcount,hasThumbnail);
		}
	}
	/**
	 * Finishes this screen after starting the dashboard, so Back from the dashboard does not
	 * return here.
	 */
	private void openDashboard()
	{

		startActivity(new Intent(this, DashboardActivityNew.class));
		finish();
	}
	/*
	 *  Method called to open the pager activity
	 */
	private void openPagerActivity(int position, String name, String path, String lastModified, String itemType, int itemcount, String hasThumbnail) 
	{

		// The list fragment must exist, because its current path and name go into the bundle.
		ShareFileListFragment shareLsit = (ShareFileListFragment)getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		Bundle myBundle = new Bundle();
		myBundle.putInt("position", position);
		myBundle.putString("category","sharelist");
		myBundle.putBoolean("isfromSharedByme", sharedByMe);
		myBundle.putBoolean("fromSharedWithMe", sharedWithMe);
		myBundle.putBoolean("isDualPane", dualPane);

		myBundle.putString("drivepath", shareLsit.currentPath);
		myBundle.putString("drivename", shareLsit.currentName);

		myBundle.putString("filename", name);	
		myBundle.putString("filepath", path);
		myBundle.putString("filelmd", lastModified);
		// The item type is sent under the deviceserverID key, and the item count under
		// selectedFileRowId.
		myBundle.putString("deviceserverID", itemType);

		myBundle.putInt("selectedFileRowId", itemcount);
		myBundle.putString("hasThumbnails", hasThumbnail);
		myBundle.putBoolean("isFromThumbnailListing", false);
		myBundle.putBoolean("isFromThumbnailListing", false);
		myBundle.putString("isSyncFile",syncAccount?"1":"0");





		// The whole bundle travels as one extra, pagerdata, rather than as separate extras.
		Intent pagerIntent = new Intent(this, PagerActivityNew.class);
		pagerIntent.putExtra("pagerdata", myBundle);
		startActivity(pagerIntent);

	}

	/*
	 * Method called to open the right pane fragment
	 */
	private void openDetailPane(int position, String name, String path, String lastModified, String itemType, int itemcount, String hasThumbnail) 
	{
		try 
		{
			// The current detail fragment, often the branding one, is removed first so that the
			// new pane gets the container to itself. Failures are ignored.
			Fragment detailfragment = getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
			if( detailfragment!=null )
			{ 
				getSupportFragmentManager().beginTransaction().remove( detailfragment ).commit(); //Remove the old instance i.e Logo branding fragment
			}
		} 
		catch (Exception ex) {}

		// Builds the same keys as openPagerActivity, with isDualPane true in this path.
		ShareFileListFragment shareLsit = (ShareFileListFragment)getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		Bundle myBundle = new Bundle();
		myBundle.putInt("position", position);
		myBundle.putString("category","sharelist");
		myBundle.putBoolean("isfromSharedByme", sharedByMe);
		myBundle.putBoolean("fromSharedWithMe", sharedWithMe);
		myBundle.putBoolean("isDualPane", dualPane);
		myBundle.putString("drivepath", shareLsit.currentPath);
		myBundle.putString("drivename", shareLsit.currentName);

		myBundle.putString("filename", name);	
		myBundle.putString("filepath", path);
		myBundle.putString("filelmd", lastModified);
		myBundle.putString("deviceserverID", itemType);

		myBundle.putInt("selectedFileRowId", itemcount);
		myBundle.putString("hasThumbnails", hasThumbnail);
		myBundle.putBoolean("isFromThumbnailListing", false);
		myBundle.putString("isSyncFile",syncAccount?"1":"0");

		Fragment rightPanefragment;
		// "Y" opens the backup listing that can show thumbnails, and "N" opens the plain list. Any
		// other value adds nothing, so the pane stays empty after the removal above.
		if(hasThumbnail.equalsIgnoreCase("Y"))
		{ 


			if( getSupportFragmentManager().beginTransaction().isEmpty() )
			{
				rightPanefragment = BackupListFragment.newInstance(myBundle);
				getSupportFragmentManager().beginTransaction().add(R.id.id_detailfragment, rightPanefragment).commit();
			}


		}
		else if(hasThumbnail.equalsIgnoreCase("N"))
		{

			if( getSupportFragmentManager().beginTransaction().isEmpty() )
			{
				rightPanefragment = ListFragment.newInstance(myBundle);
				getSupportFragmentManager().beginTransaction().add(R.id.id_detailfragment, rightPanefragment).commit();
			}


		}


	}

	/*
	 * Method called to stop the download service
	 */
	public void stopDownloadService(boolean isManuallyStopped)
	{
		ShareFileListFragment fragment = (ShareFileListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		// Sets the worker's stop flag, then cancels the scheduled work by its tag and clears the
		// stored service status, so nothing is started again from the scheduler.
		FilesDownloadWorkManager.setStopDownloads(true);
		TaskScheduler.getInstance(getApplicationContext()).cancelByTag("downloadServiceWorkManagerTag");
		AppUtils.setDownloadServiceStatus(getApplicationContext(),"");

	}	

	/*
	 * Method called to cancel the pending downloads
	 */
	public void cancelPendingDownloads()
	{

		ShareFileListFragment shareFileListFragment = (ShareFileListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);

		// With a null or empty list nothing is cancelled and the stored download status is left as
		// it was.
		ArrayList<String> tempPendingPaths = AppUtils.getPendingDownloadPaths(getApplicationContext());

		if(tempPendingPaths !=null && tempPendingPaths.size()>0)
		{
			
			for(String temp:tempPendingPaths)
			{
				// Only the path now being downloaded needs the worker's cancel flag; the others
				// are only queued, so cancelling their scheduled task by path name is enough.
				if(AppUtils.isCurrentDownload(ShareListActivity.this, temp))
				{
					FilesDownloadWorkManager.setCancelCurrentDownload(true);
				}			
				
				TaskScheduler.getInstance(getApplicationContext()).cancelByName(temp);

			}
			// Once the queue has been cleared, the download status is reset to "new".
			AppUtils.setDownloadStatus(getApplicationContext(),"new"); 
		}
	}

	/*
	 * Method called to remove a download entry
	 */
	public void removeFromDownloads(String share){
		ShareFileListFragment sharedFragment = (ShareFileListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);

		// The pending entry is removed in both cases; the running download also gets the worker's
		// cancel flag so it stops partway.
		if(AppUtils.isCurrentDownload(ShareListActivity.this, share))
		{
			
			AppUtils.removePendingDownload(getApplicationContext(),share);
			FilesDownloadWorkManager.setCancelCurrentDownload(true);
		}
		else
		{
			AppUtils.removePendingDownload(getApplicationContext(),share);
		}

		// Clears the current download path, cancels the queued task named after the share, drops
		// completed entries and rebuilds the notification, so all stored download state agrees
		// before the list is refreshed.
		AppUtils.setCurrentDownloadPath(getApplicationContext(),"");
		TaskScheduler.getInstance(getApplicationContext()).cancelByName(share);



		AppUtils.clearCompletedDownloads(getApplicationContext());
		AppUtils.updateDownloadNotification(getApplicationContext());

		if(sharedFragment!=null)
		{
			
			sharedFragment.updateBottomBarVisibility();
		}	


		// Reloads the cursor so the removed entry disappears from the list.
		if(sharedFragment!=null && sharedFragment.cursorLoader!=null)
		{
			sharedFragment.cursorLoader.forceLoad();
		}
	}

	/**
	 * Public entry for the fragments; it runs the permission check, which starts the download
	 * itself when nothing needs asking.
	 */
	public void requestPermissionsForItem(int position,String path,String os,boolean enableLocally)
	{
		checkPermissionsAndDownload(position, path, os, enableLocally);
	}

	/*
	 * Requests the permissions needed to restore the item, otherwise starts the download
	 */
	private void checkPermissionsAndDownload(int position,String path,String os,boolean enableLocally)
	{
		// permissionPending stays true from here until the method either asks for permissions and
		// returns, or reaches startDownload at the end.
		neverAskAgain = getSharedPreferences("IDrivePremissionFile", 0).getBoolean("isNeverAskAgain", neverAskAgain);

		permissionPending = true;

		ArrayList<String> requestPermissions = new ArrayList<String>();
		selectedPosition = position;
		// The device-wide sets below are used only when the stored prompt state is not "yes",
		// ignoring case. Otherwise the check falls through to the per-category rules in the last
		// branch.
		boolean checkDeviceType = !AppUtils.getPermissionPromptState(ShareListActivity.this).equalsIgnoreCase("yes");
		// A backup from an Android or Windows phone may restore contacts, calendar, SMS, call logs
		// and files, so all nine read and write permissions are gathered.
		if(checkDeviceType && (os.equalsIgnoreCase("android")||os.equalsIgnoreCase("WindowsPhone"))){
			if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.WRITE_CONTACTS))
				if(!requestPermissions.contains(Manifest.permission.WRITE_CONTACTS)) 
					requestPermissions.add(Manifest.permission.WRITE_CONTACTS);

			if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.WRITE_CALENDAR))
				if(!requestPermissions.contains(Manifest.permission.WRITE_CALENDAR)) 
					requestPermissions.add(Manifest.permission.WRITE_CALENDAR);

			if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_SMS))
				if(!requestPermissions.contains(Manifest.permission.READ_SMS)) 
					requestPermissions.add(Manifest.permission.READ_SMS);

			if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.WRITE_CALL_LOG))
				if(!requestPermissions.contains(Manifest.permission.WRITE_CALL_LOG)) 
					requestPermissions.add(Manifest.permission.WRITE_CALL_LOG);

			if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				if(!requestPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
			}
			if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_CONTACTS))
				if(!requestPermissions.contains(Manifest.permission.READ_CONTACTS)) 
					requestPermissions.add(Manifest.permission.READ_CONTACTS);

			if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_CALENDAR))
				if(!requestPermissions.contains(Manifest.permission.READ_CALENDAR)) 
					requestPermissions.add(Manifest.permission.READ_CALENDAR);

			if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_CALL_LOG))
				if(!requestPermissions.contains(Manifest.permission.READ_CALL_LOG)) 
					requestPermissions.add(Manifest.permission.READ_CALL_LOG);

			if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				if(!requestPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					requestPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				}
			}

			// When anything is missing, the permissions are marked as requested and the system
			// prompt is raised with the request code 104. The method returns, and the result comes
			// back through onRequestPermissionsResult.
			if(requestPermissions.size()>0){
				String[] permission_items = new String[requestPermissions.size()];

				for (int in = 0; in < requestPermissions.size(); in++) 
					permission_items[in] = requestPermissions.get(in);

				PermissionUtils.markRequested(ShareListActivity.this,permission_items);							
				ActivityCompat.requestPermissions(ShareListActivity.this, permission_items,permissionRequestCode);
				return;
			}
		}
		else if(checkDeviceType && (os.equalsIgnoreCase("iphone")||os.equalsIgnoreCase("ipad")||os.equalsIgnoreCase("ipod touch"))){
			if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.WRITE_CONTACTS))
				if(!requestPermissions.contains(Manifest.permission.WRITE_CONTACTS)) 
					requestPermissions.add(Manifest.permission.WRITE_CONTACTS);

			if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.WRITE_CALENDAR))
				if(!requestPermissions.contains(Manifest.permission.WRITE_CALENDAR)) 
					requestPermissions.add(Manifest.permission.WRITE_CALENDAR);

			if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_CONTACTS))
				if(!requestPermissions.contains(Manifest.permission.READ_CONTACTS)) 
					requestPermissions.add(Manifest.permission.READ_CONTACTS);

			if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_CALENDAR))
				if(!requestPermissions.contains(Manifest.permission.READ_CALENDAR)) 
					requestPermissions.add(Manifest.permission.READ_CALENDAR);

			if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				if(!requestPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
			}
			if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				if(!requestPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					requestPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				}
			}

			if(requestPermissions.size()>0){
				String[] permission_items = new String[requestPermissions.size()];

				for (int in = 0; in < requestPermissions.size(); in++) 
					permission_items[in] = requestPermissions.get(in);

				PermissionUtils.markRequested(ShareListActivity.this,permission_items);							
				ActivityCompat.requestPermissions(ShareListActivity.this, permission_items,permissionRequestCode);
				return;
			}					
		}else{

			// With enableLocally set, the path is compared with the category names. Each category
			// asks for its own read and write pair plus storage, and any other path, or
			// enableLocally false, asks for storage only.
			if(enableLocally && path.equals(getResources().getString(R.string.CONTACT_lISTITEM))){
				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.WRITE_CONTACTS))
					if(!requestPermissions.contains(Manifest.permission.WRITE_CONTACTS)) 
						requestPermissions.add(Manifest.permission.WRITE_CONTACTS);

				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_CONTACTS))
					if(!requestPermissions.contains(Manifest.permission.READ_CONTACTS)) 
						requestPermissions.add(Manifest.permission.READ_CONTACTS);

				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					if(!requestPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
				}
				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					if(!requestPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						requestPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					}
				}
				if(requestPermissions.size()>0){
					String[] permission_items = new String[requestPermissions.size()];

					for (int in = 0; in < requestPermissions.size(); in++) {
						permission_items[in] = requestPermissions.get(in);
					}

					PermissionUtils.markRequested(ShareListActivity.this,permission_items);							
					ActivityCompat.requestPermissions(ShareListActivity.this, permission_items,permissionRequestCode);
					return;
				}
			}   else if(enableLocally && path.equals(getResources().getString(R.string.CALENDAR_lISTITEM))){


				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.WRITE_CALENDAR)){
					if(!requestPermissions.contains(Manifest.permission.WRITE_CALENDAR)) 
						requestPermissions.add(Manifest.permission.WRITE_CALENDAR);
				}
				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_CALENDAR)){
					if(!requestPermissions.contains(Manifest.permission.READ_CALENDAR)) 
						requestPermissions.add(Manifest.permission.READ_CALENDAR);
				}
				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					if(!requestPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
				}

				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					if(!requestPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						requestPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					}
				}


				if(requestPermissions.size()>0){
					String[] permission_items = new String[requestPermissions.size()];
					for (int in = 0; in < requestPermissions.size(); in++) {
						permission_items[in] = requestPermissions.get(in);
					}

					PermissionUtils.markRequested(ShareListActivity.this,permission_items);							
					ActivityCompat.requestPermissions(ShareListActivity.this, permission_items,permissionRequestCode);
					return;
				}

			}   else if(enableLocally && path.equals(getResources().getString(R.string.SMS_lISTITEM_CAPS))){
				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_SMS)){
					if(!requestPermissions.contains(Manifest.permission.READ_SMS)) 
						requestPermissions.add(Manifest.permission.READ_SMS);
				}
				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					if(!requestPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
				}
				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					if(!requestPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						requestPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					}
				}
				if(requestPermissions.size()>0){
					String[] permission_items = new String[requestPermissions.size()];

					for (int in = 0; in < requestPermissions.size(); in++) {
						permission_items[in] = requestPermissions.get(in);
					}

					PermissionUtils.markRequested(ShareListActivity.this,permission_items);							
					ActivityCompat.requestPermissions(ShareListActivity.this, permission_items,permissionRequestCode);
					return;
				}
			} 
			else if(enableLocally && path.equals(getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT))){
				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.WRITE_CALL_LOG)){
					if(!requestPermissions.contains(Manifest.permission.WRITE_CALL_LOG)) 
						requestPermissions.add(Manifest.permission.WRITE_CALL_LOG);
				}
				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_CALL_LOG)){
					if(!requestPermissions.contains(Manifest.permission.READ_CALL_LOG)) 
						requestPermissions.add(Manifest.permission.READ_CALL_LOG);
				}
				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					if(!requestPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
				}
				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					if(!requestPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						requestPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					}
				}
				if(requestPermissions.size()>0){
					String[] permission_items = new String[requestPermissions.size()];

					for (int in = 0; in < requestPermissions.size(); in++) {
						permission_items[in] = requestPermissions.get(in);
					}

					PermissionUtils.markRequested(ShareListActivity.this,permission_items);							
					ActivityCompat.requestPermissions(ShareListActivity.this, permission_items,permissionRequestCode);
					return;
				}
			} 
			else if(enableLocally && (path.equals(getResources().getString(R.string.PHOTOS_lISTITEM)) || path.equals(getResources().getString(R.string.VIDEOS_lISTITEM)) || path.equals(getResources().getString(R.string.MUSIC_lISTITEM)) || path.equals(getResources().getString(R.string.APPS_lISTITEM)) || path.equals(getResources().getString(R.string.OTHERFILES_lISTITEM_TEXT)))) {
				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					if(!requestPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
				}
				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					if(!requestPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						requestPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					}
				}
				if(requestPermissions.size()>0){
					String[] permission_items = new String[requestPermissions.size()];

					for (int in = 0; in < requestPermissions.size(); in++) {
						permission_items[in] = requestPermissions.get(in);
					}

					PermissionUtils.markRequested(ShareListActivity.this,permission_items);							
					ActivityCompat.requestPermissions(ShareListActivity.this, permission_items,permissionRequestCode);
					return;
				}
			}   
			else{
				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					if(!requestPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
				}
				if(!PermissionUtils.isGranted(ShareListActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					if(!requestPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						requestPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					}
				}
				if(requestPermissions.size()>0){
					String[] permission_items = new String[requestPermissions.size()];

					for (int in = 0; in < requestPermissions.size(); in++) 
						permission_items[in] = requestPermissions.get(in);

					PermissionUtils.markRequested(ShareListActivity.this,permission_items);							
					ActivityCompat.requestPermissions(ShareListActivity.this, permission_items,permissionRequestCode);
					return;
				}
			}					
		}


		// Nothing was missing, so the restore starts at once for the stored row.
		permissionPending = false;
		startDownload(selectedPosition);
	}
	/*
	 *  Method called to initiate the restore process
	 */
	public void startDownload(int position) 
	{

		// The list view's item at the position is a Cursor already moved to that row, so its
		// columns can be read directly.
		ShareFileListFragment shareFileListFragment = (ShareFileListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		selectedPosition = position;
		boolean checkWrite = false;
		String download_path = AppUtils.getPreferenceFileName(getApplicationContext());
		String dowloadStringPath = getSharedPreferences(download_path, 0).getString("downloadpath", null);
		Cursor databaseCursor = (Cursor) shareFileListFragment.listView.getItemAtPosition(position);

		int nameColumn = databaseCursor.getColumnIndex("filename");
		int refFolder = databaseCursor.getColumnIndex("referencefolder"); 
		int type = databaseCursor.getColumnIndex("filetype"); 

		String referenceFolderString = databaseCursor.getString(refFolder);
		String fileName = databaseCursor.getString(nameColumn);

		String fileType = databaseCursor.getString(type);

		// A reference folder ending in "/" marks the row as a folder entry.
		boolean isFolder = referenceFolderString.endsWith("/")?true:false;
		// With no stored download path, the storage directory is looked up, and a StorageException
		// leaves dirPath empty. In every branch, however, the outcome depends only on sharedByMe:
		// shares made by the user open the file action, and others show dialog type 25.
		if (dowloadStringPath == null) 
		{
			String dirPath ="";
			try 
			{
				checkWrite = StorageUtils.isStorageReady();
				File dir = checkWrite?StorageUtils.getStorageDir():StorageUtils.getStorageDir();
				dirPath = dir.getAbsolutePath();
			} 
			catch (StorageException e) 
			{
				e.printStackTrace();
			}

			if (!dirPath.equals("")) 
			{

				if(checkWrite?sharedByMe:sharedByMe)
				{ 
					openFileAction();
				}
				else
				{
					showDialogFragment(25);
				}
			}
			else
			{

				if(sharedByMe)
				{ 
					openFileAction();
				}
				else
				{
					showDialogFragment(25);
				}
			}
		}

		else
		{
			if(sharedByMe)
			{ 
				openFileAction();
			}
			else
			{
				showDialogFragment(25);
			}
		}
	}
	/*
	 * Method called to show the dialog fragment 
	 */ 
	public void showDialogFragment(int errorDialogType) 
	{
		// An earlier dialog tagged with the type number, for example "25", is removed in the same
		// transaction that shows the new ErrorDialog; show adds the dialog under the tag "dialog"
		// and commits.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		Fragment previous = getSupportFragmentManager().findFragmentByTag(String.valueOf(errorDialogType));

		if (previous != null) 
		{
			ft.remove(previous);
		}

		new ErrorDialog(errorDialogType).show(ft, "dialog");



	}

	/* 
	 * Method called to open the actual restore file action
	 */
	public void openFileAction() 
	{
		String filePath ="", deviceIdByServer;
		ShareFileListFragment shareFileListFragment = (ShareFileListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		// Reads the row at selectedPosition, so startDownload or the permission path must have set
		// it first.
		Cursor databaseCursor = (Cursor) shareFileListFragment.listView.getItemAtPosition(selectedPosition);

		int nameColumn = databaseCursor.getColumnIndex("filename");
		int refFolder = databaseCursor.getColumnIndex("referencefolder");
		int type = databaseCursor.getColumnIndex("filetype");

		deviceIdByServer = databaseCursor.getString(databaseCursor.getColumnIndex("device_id_byserver"));

		String referenceFolderString = databaseCursor.getString(refFolder);
		String fileName = databaseCursor.getString(nameColumn);

		String fileType = databaseCursor.getString(type);
		boolean isFolder = referenceFolderString.endsWith("/");

		// Builds the full path from the row. Folder "/Docs/" with name "a.txt" gives
		// "/Docs/a.txt", and folder "/Docs" adds the slash, giving the same result.
		if (isFolder) {
			filePath = referenceFolderString + fileName;
		} else {
			filePath = referenceFolderString + "/" + fileName;
		}

		int	appVersion = Build.VERSION.SDK_INT;
		// An SMS restore needs this app to be the default SMS app. The check runs only when
		// another package currently holds that role; if the default package is null or is this
		// app, the restore goes ahead below.
		if(filePath.contains("/SMS") && AppUtils.isSmsRestoreSupported(getApplicationContext())) {
			String customerRestoreSmsApp;		 	
			customerRestoreSmsApp = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());


			if(customerRestoreSmsApp != null && !customerRestoreSmsApp.equals(getApplicationContext().getPackageName())) {

				// The current default app is saved under defaultmessagingapp in the
				// IDrivePrefFileNeverdelete preferences, and the restore state is stored, before
				// control passes to the system prompt.
				SharedPreferences neverDeleteMessagesPref = getApplicationContext().getSharedPreferences("IDrivePrefFileNeverdelete", 0);
				SharedPreferences.Editor prefEditor = neverDeleteMessagesPref.edit();
				prefEditor.putString("defaultmessagingapp", customerRestoreSmsApp);
				prefEditor.apply();

				AppUtils.saveSmsRestoreState(getApplicationContext());

				Intent appPackage = null;	

				int requestCode;
				// Android 10 and later ask through RoleManager with request code 200. If the SMS
				// role is not available, the method returns and no restore happens. Older versions
				// use the change-default intent with request code 101.
				if(appVersion >= Build.VERSION_CODES.Q) {
					RoleManager roleManager = getApplicationContext().getSystemService(RoleManager.class);
					if(!roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
						return;
					}

					appPackage = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
					// onActivityResult reads filepath_sms and deviceIdbyServ back from a result
					// Intent that carries them, else opens the file action again.
					appPackage.putExtra("filepath_sms", filePath);
					appPackage.putExtra("deviceIdbyServ", deviceIdByServer);

					requestCode = 200;
				} else {
					appPackage = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
					appPackage.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getApplicationContext().getPackageName());
					appPackage.putExtra("filepath_sms", filePath);
					appPackage.putExtra("deviceIdbyServ", deviceIdByServer);
					requestCode = 101;
				}
				startActivityForResult(appPackage, requestCode);
				return;
			}	
		}

		// Reached for files that are not SMS, and for SMS when this app already holds the default
		// role.
		shareFileListFragment.restoreFileForPath(filePath, fileType, deviceIdByServer);
	}

	/*
	 *  Method called when the default SMS app request returns no data
	 */
	public void onSmsRoleDenied() 
	{

		// Only looks up the list fragment; no further step follows.
		ShareFileListFragment shareFileListFragment = (ShareFileListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
	}

	/*
	 * Callback methods are called after selecting the downloadpath
	 */
	@Override
	public void onDownloadPathSet() {

		String downPath = "";
		// Stores the Idrive_download folder inside the public Downloads directory, for example
		// ".../Download/Idrive_download". commit writes it at once, so openFileAction runs with
		// the path already saved.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downPath = dir.getAbsolutePath();

		SharedPreferences.Editor editor = getSharedPreferences(AppUtils.getPreferenceFileName(getApplicationContext()), 0).edit();
		editor.putString("downloadpath", downPath +"/Idrive_download");
		editor.commit(); 
		openFileAction();
	}
	@Override
	public void onDownloadPathFallback()
	{
		String downPath;

		try 
		{
			// Prefers the Downloads directory that StorageUtils returns. If that throws, or gives
			// an empty path, the public Downloads directory is used, and Idrive_download is added
			// in both cases.
			downPath = StorageUtils.getDownloadDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		} 
		catch (StorageException e) 
		{
			e.printStackTrace();
			downPath = "";
		}

		SharedPreferences.Editor editor = getSharedPreferences(AppUtils.getPreferenceFileName(getApplicationContext()), 0).edit();

		if(downPath.equals(""))
		{
			downPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		}

		editor.putString("downloadpath", downPath +"/Idrive_download");
		editor.commit(); 

		openFileAction();
	}

	@Override
	public void onDetailClosed() 
	{
		// Replaces whatever detail pane is showing with the branding fragment; without a detail
		// container nothing changes.
		if(getSupportFragmentManager().findFragmentById(R.id.id_detailfragment)!=null)
		{
			BrandingFragment detailFragment = new BrandingFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.id_detailfragment, detailFragment).commit(); //Remove the old instance
		}		
	}

	/*
	 * Callback method to store the pending path
	 */
	@Override
	public void setPendingPath(String path) 
	{
		pendingPath = path;
	}

	/*
	 * Callback method to show the detail view
	 */
	@Override
	public void showDetail(String category) 
	{
		ShareFileListFragment listFragment = (ShareFileListFragment)getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		// An empty category reloads the list with "", and any other category reloads the "star"
		// listing.
		if(category.equals(""))
		{ 
			listFragment.restartLoader(category, 0);
		}
		else
		{ 
			listFragment.restartLoader("star", 0);
		}	
		
	}

	@Override
	public boolean isPagerVisible() 
	{
		// Works as a toggle. If the list fragment is visible, it is hidden, made unselectable and
		// its container set to GONE, and true is returned. Otherwise it is shown and selectable
		// again, and false is returned. onKeyDown reverses the hidden state on the next key press.
		FrameLayout fragmentContainerList = (FrameLayout) findViewById(R.id.id_listfragment);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ShareFileListFragment fragment = (ShareFileListFragment)getSupportFragmentManager().findFragmentById(R.id.id_listfragment);	
		boolean isContainerVisible = true;

		if(fragment!=null && fragment.isVisible())
		{
			fragment.isSelectable = false;
			ft.hide(fragment).commit();
			fragmentContainerList.setVisibility(View.GONE);
		}	
		else
		{
			if(fragment!=null)
			{
				fragment.isSelectable = true;
			}

			ft.show(fragment).commit();
			fragmentContainerList.setVisibility(View.VISIBLE);
			isContainerVisible = false;

		}	

		return isContainerVisible;	
	}
	@Override
	public void refreshList() 
	{
		try
		{
			// The list adapter is refreshed only when a detail pane exists, that is in dual pane;
			// errors are ignored.
			if(getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null)
			{
				ShareFileListFragment fragment = (ShareFileListFragment)getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
				fragment.adapter.notifyDataSetChanged();
			}	

		}
		catch( Exception ex ) {}

	}

	/*
	 * Method called when the thumbnail menu item is clicked
	 */
	@Override
	public void openThumbnails(String path) 
	{


		try 
		{
			Fragment detailfragment = getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
			if( detailfragment!=null )
			{
				getSupportFragmentManager().beginTransaction().remove( detailfragment ).commit(); //Remove the old instance i.e Logo branding fragment
			}
		}
		catch (Exception ex) {}

		ShareFileListFragment shareLsit = (ShareFileListFragment)getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		// The path argument is not read; the listing comes from the list fragment's current path
		// and name.
		if (dualPane)
		{
			Bundle myBundle = new Bundle();
			// The keys are filled after newInstance and then copied into the fragment's own
			// arguments with putAll, so they reach the fragment whether or not newInstance kept
			// this bundle.
			ThumbnailFragment thumbNailfragment = ThumbnailFragment.newInstance(myBundle);
			myBundle.putString("drivepath", shareLsit.currentPath);				
			myBundle.putString("drivename", shareLsit.currentName);


			myBundle.putString("category", "sharelist");
			myBundle.putBoolean("isfromSharedByme", sharedByMe);
			myBundle.putBoolean("isDualPane", dualPane);


			thumbNailfragment.getArguments().putAll(myBundle);	
			getSupportFragmentManager().beginTransaction().add(R.id.id_detailfragment, thumbNailfragment).commit(); //Add the new instance

		}	
		else
		{
			// Single pane shows thumbnails in a separate activity with the same keys sent as
			// extras.
			Intent thumbNailIntent = new Intent(this, ThumbnailContentProviderActivity.class);

			thumbNailIntent.putExtra("drivepath", shareLsit.currentPath);
			thumbNailIntent.putExtra("drivename", shareLsit.currentName);
			thumbNailIntent.putExtra("category", "sharelist");
			thumbNailIntent.putExtra("isfromSharedByme", sharedByMe);
			thumbNailIntent.putExtra("isDualPane", dualPane);
			startActivity(thumbNailIntent);
		}	

	}

	@Override
	public void onItemUpdated(Integer position, String name, String path, String lastModified, String deviceId)
	{
		((ShareFileListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment)).highlightItem(position, name, path, lastModified, deviceId);
	}

	public HttpDiskCache getThumbnailCache()
	{
		return thumbnailCache;
	}

    /**
     * Adapter for a two-entry checked list of sort choices. The entries are fixed, so the data set
     * observers are ignored and isEmpty is always false.
     */
    class SortOptionsAdapter implements ListAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getCount() {
            return sortOptions.length;
        }

        @Override
        public Object getItem(int pos) {
            return sortOptions[pos];
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, and the type count equals the item count, so a
            // recycled row view is only handed back to the row it was made for.
            return position;
        }

        int getDialogLayout() {
            // The row layout depends on the Honeycomb check in AppUtils.
            if (AppUtils.useHoneycombDialogLayout(ShareListActivity.this)) {
                return R.layout.select_dialog_multichoice_holo_honeycomb;
            } else {
                return R.layout.select_dialog_multichoice_holo_ics;
            }
        }

        @Override
        public View getView(int pos, View convert, ViewGroup parent) {
            View row = convert;
            if (convert == null) {
                row = getLayoutInflater().inflate(getDialogLayout(), null);
            }
            CheckedTextView listViewItem = (CheckedTextView) row;
            // checkedItems starts null and must be set, for example to aToZArrayBool or
            // newestasBool, before any row is drawn.
            listViewItem.setChecked(checkedItems[pos]);
            listViewItem.setText(sortOptions[pos]);
            return row;


        }

        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean isEnabled(int arg0) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver arg0) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver arg0) {

        }

    }

    CharSequence[] sortOptions = {"A - Z", "Newest - Oldest"};
    boolean[] checkedItems = null;
    /**
     * aToZArrayBool checks "A - Z", and newestasBool checks "Newest - Oldest", in the same order
     * as sortOptions.
     */
    boolean[] aToZArrayBool = {true, false};
    boolean[] newestasBool = {false, true};
    ShareListActivity.SortOptionsAdapter sortOptionsAdapter = new ShareListActivity.SortOptionsAdapter();

	/**
	 * Runs the restore again for the stored row, for example after permissions have been granted.
	 */
	public void reloadCurrentPosition() 
	{
		startDownload(selectedPosition);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{

		super.onCreate(savedInstanceState,getClass().getName());
		setContentView(R.layout.main);

		AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.my_files);

		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setContentInsetsAbsolute(0,0);
		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}

		// The open-settings dialog is built once here; permissionText is kept so its message can
		// be changed before the dialog is shown.
		settingsDialog=new Dialog(ShareListActivity.this);
		settingsDialog.setContentView(R.layout.permission_open_settings_dialog);		
		permissionText=(TextView) settingsDialog.findViewById(R.id.textView);

		Intent i = getIntent();
		Bundle extras = i.getExtras();
		settingsHelper = RestoreNotifier.getInstance();
		// Without extras the share fields keep their defaults: an empty share id, false for all
		// flags, and null for the file date.
		if(extras!=null)
		{
			shareId = extras.getString("shareid");
			fromBrowser = extras.getBoolean("isfrombrowser");
			sharedByMe = extras.getBoolean("fromSharedByMe");
			sharedWithMe = extras.getBoolean("fromSharedWithMe");
			fileDate = extras.getString("filedate");
			sharedResources = extras.getString("shared_resources");
			syncAccount = extras.getBoolean("syncAcc"); 
		}
		Intent intent = getIntent();
		Bundle intentExtras = intent.getExtras();



		View detailfragment= findViewById(R.id.id_detailfragment);
		// Only the layout variant with a detail container has this view, which is what makes the
		// screen dual pane.
		dualPane = (detailfragment != null);
		ImageCache.ImageCacheBuilder localCacheBuilder = new ImageCache.ImageCacheBuilder(this, "pager");
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		int height = localDisplayMetrics.heightPixels;
		int width = localDisplayMetrics.widthPixels;
		// Half the longer screen side sets the cache size. For example, 1080 by 2340 pixels gives
		// 1170.
		int longest = (height>width? height : width)/2;
		localCacheBuilder.setMemoryCachePercent(this, 0.1F);
		this.thumbnailCache = new HttpDiskCache(this, longest);

		Bitmap defaultThumbnail;
		// If the icon is not a BitmapDrawable, or loading it fails, the placeholder is null.
		try {
			defaultThumbnail = ((BitmapDrawable)this.getApplicationContext().getResources().getDrawable(R.drawable.image_icon)).getBitmap();
		}
		catch (Exception exception) {
			exception.printStackTrace();
			defaultThumbnail = null;
		}

		this.thumbnailCache.setPlaceholderBitmap(defaultThumbnail);
		this.thumbnailCache.initialize(getSupportFragmentManager(), localCacheBuilder);
		this.thumbnailCache.setExitTasksEarly(false);



		// The fragments are added before the receiver is registered, so a progress broadcast can
		// find the list fragment.
		setupFragments(dualPane);
		registerDownloadReceiver();



	}

	/*
	 * Set up the fragments for list and detail
	 */
	private void setupFragments(boolean dualPane)
	{
		if (dualPane) 
		{
			// This check is to avoid the fragment getting replaced whenever an orientation change is initiated
			if(getSupportFragmentManager().findFragmentById(R.id.id_listfragment)==null)
			{ 
				ShareFileListFragment fragment = new ShareFileListFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.id_listfragment, fragment).commit();
			}
			if (getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) == null) 
			{
				// In dual pane the empty detail container gets the branding fragment as its
				// resting content.
				if(!detailSuppressed) 
				{

					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					BrandingFragment detailfragment = new BrandingFragment();

					ft.add(R.id.id_detailfragment,detailfragment);
					ft.commit();
				}
			}

		}
		else
		{
			if(!detailSuppressed)
			{ 
				if (getSupportFragmentManager().findFragmentById(R.id.id_listfragment) == null) 
				{


					ShareFileListFragment fragment = new ShareFileListFragment();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.add(R.id.id_listfragment, fragment);
					// In single pane the list add is put on the back stack.
					ft.addToBackStack(null);
					ft.commit();

				}

			}

		}

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sharelistactionbar, menu);

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case R.id.menu_thumb:
			openThumbnails("sharelist");
			break;

		case android.R.id.home:

			// Opened from the browser, Up goes to the dashboard. Otherwise it resets the detail
			// pane and lets the list cancel its restore state.
			if(fromBrowser)
			{
				openDashboard();
			}
			else
			{

				closeDetailOrList();
			}
			break;



		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		ShareFileListFragment shareFileListFragment = (ShareFileListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		
		MenuItem menuThumbnail = menu.findItem(R.id.menu_thumb);


		// The thumbnail entry is hidden while the list is loading or when the upload item cache is
		// empty. The list fragment must exist at this point.
		if(( shareFileListFragment.loadingInProgress || FileListCache.getUploadItems().size() <= 0) && menuThumbnail!=null)
		{
			menuThumbnail.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}


	public void closeDetailOrList()
	{
		ShareFileListFragment mFileListFrag = null;
		try 
		{
			ShareFileListFragment listFrag = (ShareFileListFragment)getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
			// The detail pane goes back to the branding fragment; errors leave mFileListFrag null,
			// so the list step below is skipped.
			if( getSupportFragmentManager().findFragmentById(R.id.id_detailfragment)!=null )
			{
				BrandingFragment detailFragment = new BrandingFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.id_detailfragment, detailFragment).commit(); //Remove the old instance
			}
			mFileListFrag = listFrag;
		} 
		catch( Exception ex ) {}

		// The back handling of the list runs only when it is not loading.
		if( mFileListFrag!= null && !mFileListFrag.isLoading())
		{
			mFileListFrag.cancelRestoreOnBack(KeyEvent.KEYCODE_BACK);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		ShareFileListFragment fragment = (ShareFileListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		// While the list's action mode is set, key events are consumed here
		if(fragment.actionMode != null)
		{
			// Only the release of Back reaches the list; the press and every other key are
			// consumed without effect.
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
			{
				fragment.cancelRestoreOnBack(KeyEvent.KEYCODE_BACK);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() 
	{
		try 
		{
			// Clears the alternate device list kept in DeviceList. Any exception, including one
			// from the superclass, is printed rather than thrown.
			DeviceList.setAltDevices(null);
			// Pending downloads are cancelled on leave only for lists not shared by the user, and
			// not when the screen is only made anew (a turn of the phone).
			if(!sharedByMe && isFinishing())
				cancelPendingDownloads();




			super.onDestroy();
		}
		catch( Exception ex ) 
		{
			ex.printStackTrace();
		}
	}


	@Override
	public boolean onKeyDown(int key, KeyEvent event) 
	{
		ShareFileListFragment fragment = (ShareFileListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);

		FrameLayout fragmentContainerList = (FrameLayout) findViewById(R.id.id_listfragment);

		// When the list was hidden by isPagerVisible, any key press only shows it and the action
		// bar again, and the key is consumed.
		if (fragmentContainerList.getVisibility() == View.GONE) 
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			ft.show(fragment).commit();
			fragmentContainerList.setVisibility(View.VISIBLE);
			getSupportActionBar().show();

			return true;
		}
		else
		{
			try 
			{
				// Otherwise every key press, not only Back, first resets the detail pane to the
				// branding fragment.
				if( getSupportFragmentManager().findFragmentById(R.id.id_detailfragment)!=null )
				{  
					BrandingFragment detailFragment = new BrandingFragment();
					getSupportFragmentManager().beginTransaction().replace(R.id.id_detailfragment, detailFragment).commit(); //Remove the old instance
				}
			} 
			catch( Exception ex ) 
			{
				fragment = null;
			}
		}

		switch (key)
		{



		case KeyEvent.KEYCODE_BACK:
			isBackPressed = true;
			// Back is consumed here: the list cancels its restore state when not loading, and a
			// screen opened from the browser moves to the dashboard. Other keys go to the
			// superclass.
			if(fragment!=null && !fragment.isLoading() )
			{
				fragment.cancelRestoreOnBack(key);
				if (fromBrowser)
				{
					openDashboard();
				}
			}

			break;

		default:
			return super.onKeyDown(key, event);
		}
		return true;	
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

	}


	@Override
	protected void onResume() 
	{
		super.onResume();


	}


	@Override
	protected void onPause() 
	{
		super.onPause();


		// With an alert or progress dialog showing, the focus callback is run with the current
		// window focus.
		if( alertDialog != null && alertDialog.isShowing() )
		{
			onWindowFocusChanged(this.hasWindowFocus());
		}

		if (progressDialog != null && progressDialog.isShowing()) 
		{
			onWindowFocusChanged(this.hasWindowFocus());
		}	

		try 
		{
			// Matches the registration in onCreate and onPostResume; an error on unregistering is
			// ignored.
			AppUtils.unregisterLocalReceiver(getApplicationContext(), downloadReceiver);
		} 
		catch (Exception e) { }



	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 101 is the code of the change-default intent and 200 of the role request, both raised in
		// openFileAction.
		if( requestCode == 101 || requestCode == 200)
		{

			// A result with data downloads the SMS file as type "1". A result without data opens
			// the file action again, which now restores it. Any non-OK result shows the message
			// asking to make this app the SMS default.
			if(resultCode == Activity.RESULT_OK)
			{

				Intent returnIntent = data;
				if( returnIntent != null )
				{
					String notifText = returnIntent.getExtras().getString("filepath_sms");
					String deviceIdByServer = returnIntent.getExtras().getString("deviceIdbyServ", "");
					String filePath = (notifText==null)?"":notifText;
					FileListFragment fragment = (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
					fragment.downloadFile(filePath, "1",deviceIdByServer);
				}
				else
				{
					openFileAction();
				}	

			}
			else
				AppUtils.showMessageDialog(ShareListActivity.this, getApplicationContext(), getResources().getString(R.string.MESG_MAKE_IDRIVE_DEFAULT_TO_RESTORESMS));
		}
	}

	@SuppressLint("WrongConstant")
	@Override
	protected void onPostResume() 
	{

		super.onPostResume();
		// Registers again after each resume, to match the unregister in onPause.
		registerDownloadReceiver();

		SharedPreferences prefs = AppPrefs.getPreferences();
		boolean isBackupLalunchedFromNewMCPage = prefs.getBoolean("isbackup", false);
		boolean isBackupFragLaunched = prefs.getBoolean("isbackupallfrag", false);
		FragmentTransaction ft;
		// When both backup flags are set in the app preferences and a detail pane exists, the pane
		// goes back to the branding fragment and the orientation lock is released.
		if (isBackupLalunchedFromNewMCPage && isBackupFragLaunched &&
				getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {


			BrandingFragment tempFile = new BrandingFragment();
			ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.id_detailfragment, tempFile);
			ft.commit();


			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}




	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		ShareFileListFragment fileListFragment =(ShareFileListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);

		// Results for either the list fragment's own request code or this activity's code 104 go
		// to the list fragment. Other codes go to the detail pane, if it holds a backup listing or
		// a plain list.
		if(fileListFragment!=null){
			if(requestCode == fileListFragment.permissionRequestCode){
				fileListFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
			}
			else if(requestCode == permissionRequestCode)
			{
				fileListFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
			}
		}

		Fragment fObj = getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);

		if(fObj!=null && fObj instanceof BackupListFragment) {
			BackupListFragment tempAllFileFragment =(BackupListFragment)getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
			if(tempAllFileFragment!=null)
			{
				tempAllFileFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} 
			return;
		}

		if(fObj!=null && fObj instanceof ListFragment){
			ListFragment listFragment =(ListFragment)getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);				
			if(listFragment!=null){
				listFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}




	}

}
