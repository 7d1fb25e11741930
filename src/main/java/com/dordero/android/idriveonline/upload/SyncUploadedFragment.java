/*
 * Shows completed uploads, the syncuploadinfo rows with uploadstatus 1, in a list fed by a cursor
 * loader. onCreate registers loader id 1 with the host activity's loader manager, which calls
 * onCreateLoader to open the table and build the query loader. onLoadFinished then gives each
 * result cursor to the list adapter and toggles the no-files text. onResume registers a local
 * broadcast receiver and forces a reload, and the receiver forces another reload whenever an
 * upload reports that it finished or failed.
 */
package com.dordero.android.idriveonline.upload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.cursorloader.DatabaseHelper;
import com.dordero.android.idriveonline.cursorloader.SyncUploadSQLiteCursorLoader;
import com.dordero.android.idriveonline.util.SyncUploadInfoTable;

import app.upload3.CompletedUploadAdapter;

public class SyncUploadedFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	Activity act;
	DatabaseHelper db = null;

	ListView uploadqueuelv;
	TextView nofiles,loadingView;
	SyncUploadIntentService myUploadServiceHandle = null;

	SyncUploadQueueAdapter adapter = null;
	CompletedUploadAdapter uploadCompleteadapter = null;

	SyncUploadSQLiteCursorLoader queueloader = null;
	private SyncUploadSQLiteCursorLoader completeloader = null;

	boolean mIsBound = false;

	String StrUploadPath = null;
	String BackupType =null;
	String strSelectedDriveName =null;
	private String strSyncEnabled ="";
	String  totalQuota = "",totalspace= "";
	 String  usedspace = "",usedQuota="";

	/**
	 * Sorts by isphoto ascending, then newest _id first within each group: rows (isphoto 0, _id
	 * 5), (1, 9) and (0, 7) come out as 7, 5, then 9.
	 */
	private String rawUploadCompleteQuery = "SELECT * FROM syncuploadinfo WHERE uploadstatus=1 ORDER BY isphoto,_id DESC";
	String upgradeurl ="https://www.cloudbackup.example";
	ProgressDialog progressDialog = null;

	public static SyncUploadedFragment newInstance(Bundle args){
		SyncUploadedFragment fragment = new SyncUploadedFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		act = activity;

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		// Drive path, drive name and backup type are read from the host activity's launch intent
		// rather than from the arguments given to newInstance; without extras all three stay null.
		Bundle extras = getActivity().getIntent().getExtras();
		if(extras!=null){
			StrUploadPath = extras.getString("drivepath"); 
			strSelectedDriveName = extras.getString("drivename"); 
		}
		if(extras!=null)
			BackupType = extras.getString("backuptype");		
		// initLoader reuses an existing loader with id 1 or else calls onCreateLoader, whose
		// result is a SyncUploadSQLiteCursorLoader, which this cast depends on.
		completeloader = (SyncUploadSQLiteCursorLoader) getActivity().getSupportLoaderManager().initLoader(1, null, this);
	}
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.syncupload_processingurfragment, null);

		uploadqueuelv = (ListView) view.findViewById(R.id.uploadqueuelv);
		nofiles = (TextView) view.findViewById(R.id.nofiles);
		loadingView = (TextView) view.findViewById(R.id.loadingView);
		getActivity().invalidateOptionsMenu();

		// Mode 0 is the private preferences mode; when the key is absent the field keeps its
		// empty-string default.
		SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
		strSyncEnabled = settings.getString("syncEnabled", strSyncEnabled);

		uploadCompleteadapter = new CompletedUploadAdapter(getActivity().getApplicationContext(), null);
		uploadqueuelv.setAdapter(uploadCompleteadapter);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The filter action must match the action string the progress broadcasts are sent with, or
		// the receiver never fires.
		LocalBroadcastManager.getInstance(act).registerReceiver(mProgressReciever,
				new IntentFilter("com.dordero.android.idriveonline.upload.SyncUploadTabActivity"));
		// Reloading on each resume picks up uploads that completed while the fragment was not
		// visible.
		if(completeloader != null)
			completeloader.forceLoad();
	}

	@Override
	public void onDestroy() {
		try {
			if(mProgressReciever!=null)
				LocalBroadcastManager.getInstance(act).unregisterReceiver(mProgressReciever);
			super.onDestroy();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		SyncUploadInfoTable uploadDb = new SyncUploadInfoTable(getActivity().getApplicationContext());
		uploadDb.open();
		// The loader runs the fixed completed-upload query against the opened table; it is also
		// kept in completeloader so later forceLoad calls reach this instance.
		completeloader = new SyncUploadSQLiteCursorLoader(getActivity().getApplicationContext(), uploadDb,rawUploadCompleteQuery, null);
		return completeloader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		try {
			// A non-empty result hides the no-files text; the adapter is rebuilt here only if
			// onCreateView did not create one.
			if(cursor.getCount() > 0){
				nofiles.setVisibility(View.INVISIBLE);
				if(uploadCompleteadapter==null) {
					uploadCompleteadapter = new CompletedUploadAdapter(getActivity().getApplicationContext(),cursor);
					uploadqueuelv.setAdapter(uploadCompleteadapter);
				}
				uploadCompleteadapter.changeCursor(cursor);
				if(myUploadServiceHandle!=null)
					myUploadServiceHandle.updateNotification();
			} else {
				nofiles.setVisibility(View.VISIBLE);
				// On an empty result the adapter is given the empty cursor so no old rows remain.
				uploadCompleteadapter.changeCursor(cursor);
				uploadqueuelv.setAdapter(uploadCompleteadapter);
			}
			uploadCompleteadapter.notifyDataSetChanged();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}
	
	// Reloads the completed list once an upload finishes (100) or fails (-1)
	private BroadcastReceiver mProgressReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// An intent without the progress extra reads as 0 and is ignored; for example 50
				// does nothing, while 100 or -1 reloads the list.
				Integer progress =intent.getIntExtra("progress", 0);
				if(progress == 100 || progress == -1){
					completeloader.forceLoad();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	

}
