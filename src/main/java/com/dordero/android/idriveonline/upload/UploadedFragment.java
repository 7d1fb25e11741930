/*
 * Lists finished uploads for one backup type. onCreateView sets up an empty adapter, starts loader
 * 1 and registers a local broadcast receiver. onCreateLoader queries rows with uploadstatus 1, and
 * onLoadFinished swaps the resulting cursor into the adapter and toggles the loading and empty
 * labels. The receiver and onResume both force the same loader to reload, and the receiver is
 * unregistered in onDestroy. onAttach must have stored mActivity before onCreate runs, because
 * onCreate reads the host activity's intent.
 */
package com.dordero.android.idriveonline.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.cursorloader.UploadSQLiteCursorLoader;
import com.dordero.android.idriveonline.tasks.LoginLTask;
import com.dordero.android.idriveonline.util.UploadInfoDB;

public class UploadedFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	FragmentActivity mActivity = null;

	private UploadCompleteAdapter uploadCompleteadapter = null;
	ListView uploadqueuelv;
	UploadSQLiteCursorLoader queueloader = null;
	private UploadSQLiteCursorLoader completeloader = null;
	boolean mIsBound = false;
	String StrUploadPath = null;
	private String BackupType = null;
	String strSelectedDriveName = null;
	LoginLTask loginTask;
	TextView nofiles, loadingView;
	AlertDialog myStatusDialog;
	
	String 
	rawUploadQueueQuery 	= "SELECT * FROM uploadinfo WHERE uploadstatus=0",	
	rawUploadCompleteQuery 	= "SELECT * FROM uploadinfo WHERE uploadstatus=1 ORDER BY uploadfilename COLLATE NOCASE";

	String upgradeurl = "https://www.storage.example";
	
	ProgressDialog progressDialog = null;

	public static UploadedFragment getInstance(Bundle bundle) {

		UploadedFragment myFragment = new UploadedFragment();

		myFragment.setArguments(bundle);
		
		return myFragment;

	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails unless the host is a FragmentActivity; every later callback reaches the
		// host through mActivity.
		mActivity = (FragmentActivity) activity;
	}

	/**
	 * Fragment OnCreate method
	 * 
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);		
		
		// The drive path, drive name and backup type come from the host activity's intent extras,
		// not from the arguments that getInstance stores.
		Bundle bundle_value =mActivity.getIntent().getExtras();
		
		if(bundle_value != null){
			StrUploadPath 		= bundle_value.getString("drivepath");
			strSelectedDriveName= bundle_value.getString("drivename");
		}
		
		if(bundle_value != null) {
			// If there are no extras, BackupType stays null, which switches onCreateLoader to its
			// branch without a bound argument.
			BackupType 	= bundle_value.getString("backuptype");			
		}		
		
	}

	/**
	 * method is used to load activity view which is upload_completed.xml
	 * 
	 * @return View
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
		View curr_view = inflater.inflate(R.layout.upload_completed, null);

		uploadqueuelv 	= (ListView) curr_view.findViewById(R.id.uploadcompleted_listview);
		nofiles 		= (TextView)curr_view.findViewById(R.id.no_files);
		loadingView 	= (TextView)curr_view.findViewById(R.id.loading_files);

		getActivity().invalidateOptionsMenu();
		// The adapter starts with a null cursor, so the list stays empty until onLoadFinished
		// hands it data.
		uploadCompleteadapter = new UploadCompleteAdapter(mActivity.getApplicationContext(),null);
		uploadqueuelv.setAdapter(uploadCompleteadapter);
		
		LoaderManager loaderManager = mActivity.getSupportLoaderManager();
		// Loader id 1 lives in the activity's loader manager, so onCreateLoader runs only if that
		// manager has no loader with this id yet.
		loaderManager.initLoader(1, null, this);
		
		// The action string must match what the upload side broadcasts, or no reloads happen;
		// onDestroy removes this registration.
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(mProgressReciever, new IntentFilter("com.dordero.android.idriveonline.upload.MyUploadQueue"));

		return curr_view;
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		// reload the completed uploads
		if (completeloader != null){
			// completeloader is set only in onCreateLoader, so before that first call this reload
			// is skipped.
			completeloader.forceLoad();
		}
	}
		
	/**
	 * onDestroy lifecycle method
	 */
	@Override
	public void onDestroy() {
		try{
			if(mProgressReciever != null) LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mProgressReciever);
			super.onDestroy();
			
		}catch(IllegalStateException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {		
		try{
			loadingView.setVisibility(View.INVISIBLE);
			// A null cursor throws here and is caught below. On an empty result the adapter's
			// cursor is replaced as well, so no rows of the previous load remain.
			if(data.getCount()>0){
				nofiles.setVisibility(View.INVISIBLE);
				// Only true if the adapter was cleared, because onCreateView always creates one.
				if(uploadCompleteadapter == null) {
					uploadCompleteadapter = new UploadCompleteAdapter(mActivity.getApplicationContext() , data);
					uploadqueuelv.setAdapter(uploadCompleteadapter);					
				}
				uploadCompleteadapter.changeCursor(data);
			}
			else{
				nofiles.setVisibility(View.VISIBLE);
				uploadCompleteadapter.changeCursor(data);
				uploadqueuelv.setAdapter(uploadCompleteadapter);

			}
			// Tells the list to rebind rows after the cursor swap in either branch.
			uploadCompleteadapter.notifyDataSetChanged();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	public String getFinishedQuery(String mime)
	{
		   String where = " WHERE uploadstatus =1 AND uploadfilemime = "+mime;
		// Rows are sorted by isphoto first, then by descending _id within each isphoto value.
		return "SELECT * FROM uploadinfo"+where + " ORDER BY isphoto,_id DESC";
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		UploadInfoDB dbhelper = new UploadInfoDB(mActivity.getApplicationContext());
		loadingView.setVisibility(View.VISIBLE);
		// With BackupType "photo", the clause is "uploadstatus =1 AND uploadfilemime = ?" and
		// whereArgs is {"photo"}; with null, no arguments are passed.
		String where = "uploadstatus =1 AND uploadfilemime = " + (BackupType != null ? "?" : "NULL");
		String[] whereArgs = (BackupType != null) ? new String[] { BackupType } : null;
		    completeloader = new UploadSQLiteCursorLoader(mActivity.getApplicationContext(),
							dbhelper,
							"",
							null,
							where,
							whereArgs,
							"isphoto,_id DESC");
		
		   return completeloader;
	}

	
	@SuppressWarnings("deprecation")
	private BroadcastReceiver mProgressReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a progress extra reads as 0, which never triggers a reload.
			Integer progress = intent.getIntExtra("progress", 0);
			// The reload is posted to the activity's UI thread; progress is captured as an
			// effectively final local.
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try{
						
						// reload when an upload finishes or fails
						if(progress ==100 || progress == -1){
							completeloader.forceLoad();
						}
					}catch(Exception e){
						e.printStackTrace();
					}

				}
			});

		}
	};
}
