package com.dordero.android.idriveonline;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dordero.android.idriveonline.cursorloader.SQLiteCursorLoader;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.offline.OfflineService;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FileFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		SwipeRefreshLayout.OnRefreshListener,
		PagerFragment.UpdateListAdapterInterface, CommonShareInterface,
		TweetTask.TweetTaskInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, CopyInterface, DownloadProcessInterface, ExportDialogFragment.ExportInterface, GetTokenTask.GetTokenTaskInterface, MoveInterface, MultipleDeleteInterFace, RenameInterface, ShareSettingInterface {

	public ImageView dummyView = null;
	public String strSelectedDrivePath = "";

	public TextView textNoFile = null;

	public SQLiteCursorLoader queueloader = null;

	public String strSyncEnabled="";
	
	/**
	 * Static, so the back-press state is shared by every instance of this fragment.
	 */
	private static Boolean isBackPressed=false;

	OfflineService mOfflineService;
	
	OfflineUtility offlineUtility=new OfflineUtility();

	boolean isActivityFreshlyStarted = true;

	/**
	 * Binding is asynchronous, so this returns null until the service connection has set
	 * mOfflineService.
	 */
	public String getProgressForOffline(String fullPath) {
		return (mOfflineService != null) ? mOfflineService
				.getProgressToFileListAdapter(fullPath).toString() : null;
	}

	/**
	 * Falls back to "0" when no offline utility is available.
	 */
	public String isFileInOffline(Context myCon, String fileName,
			String referenceFolder, String is_fromSync) {

		return (offlineUtility != null) ? offlineUtility.isFileInOffline(myCon,
				fileName, referenceFolder, is_fromSync) : "0";
	}

	
	@Override
	public void onResume() {
		super.onResume();

		dummyView.setVisibility(View.GONE);

		// Initiate service
		Intent myIntent = new Intent(getActivity().getApplicationContext(),
				OfflineService.class);

		// Check whether the service is already running
		boolean isServiceRunning = Utility
				.isMyServiceRunning(
						getActivity().getApplicationContext(),
						"com.dordero.android.idriveonline.offline.OfflineService");

		// The service is started before binding only when it is not already running, so it stays
		// alive after unbind; both branches bind so progress can be queried.
		if (!isServiceRunning) {
			getActivity().startService(myIntent);
			// Bind offline service to the current activity
			getActivity().bindService(myIntent, mConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			getActivity().bindService(myIntent, mConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Register the progress receivers for upload queue broadcasts
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(
						mProgressReciever,
						new IntentFilter(
								"com.dordero.android.idriveonline.upload.MyUploadQueue"));
		
		LocalBroadcastManager.getInstance(getActivity())
		.registerReceiver(
				mProgressRecieverSync,
				new IntentFilter(
						"com.dordero.android.idriveonline.upload.SyncUploadTabActivity"));

		// The first resume after creation only clears the flag, because the initial load happens
		// elsewhere; only later resumes reload the list.
		if (isActivityFreshlyStarted == false) {
			// Sync listing with sync enabled: after a back press the file table is refreshed and
			// reloaded with 1; after returning from background it reloads with 0; otherwise it
			// reloads with 1 only while offline, so an online resume keeps the current list.
			if (Utility.isSyncListing && strSyncEnabled.endsWith("YES")) {
				
				if (queueloader!=null && isBackPressed==true){
				textNoFile.setVisibility(View.GONE);
				Utility.refreshFileTable(strSelectedDrivePath,
						getSherlockActivity().getApplicationContext());
				refreshLoader("",1);
				}
				else if(queueloader!=null){
					if(IDriveApplication.isAppWentToBg){
						refreshLoader("",0);
					} else{
						if (!Utility.isOnline(getActivity()
								.getApplicationContext())) {
							refreshLoader("",1);
						}
					}
				}
				
			} else {
				
				// Outside sync listing, every later resume reloads with 0 once the loader exists.
				if(queueloader!=null)
				 refreshLoader("",0);
			}
		} else
			isActivityFreshlyStarted = false;
	}

}
