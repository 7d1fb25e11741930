/*
 * Shows sync uploads in one sectioned list: pending rows (uploadstatus 0) and completed rows
 * (uploadstatus 1) from the syncuploadinfo table, each loaded by its own cursor loader into a
 * shared SyncSeparatedListAdapter. On resume the activity starts the sync upload service if needed
 * and binds to it. Once connected, it hands the service every pending path. Two broadcast
 * receivers then move per-row progress bars, record finished uploads in the table and reload both
 * loaders. When the sync quota flag is set at creation, a background task fetches account quota
 * into preferences and may open a quota-exceeded dialog, which can lead to a browser upgrade page
 * through a token task.
 */
package com.dordero.android.idriveonline.upload;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import android.view.Menu;
import android.view.MenuItem;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.UpgradeDialogFragment;
import com.dordero.android.idriveonline.cursorloader.DatabaseHelper;
import com.dordero.android.idriveonline.cursorloader.SyncUploadSQLiteCursorLoader;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.SyncUploadInfoTable;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/** Upload specific queue and completed list */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SyncUploadQueue extends IDriveActivity implements LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.GetTokenTaskInterface{
	/**
	 * Sectioned adapter keyed by the localized section titles; onLoadFinished adds a section when
	 * its cursor has rows and removes it when the cursor is empty.
	 */
	SyncSeparatedListAdapter listAdater;
	DatabaseHelper db = null;
	/**
	 * Set only in onServiceConnected, so it stays null until binding completes; every use below
	 * checks for null first.
	 */
	SyncUploadIntentService myUploadServiceHandle = null;
	private SyncUploadQueueAdapter adapter = null;
	private SyncUploadCompleteAdapter uploadCompleteadapter=null;
	/**
	 * Created in onCreateLoader for ids 0 and 1; the receivers, the menu and
	 * removeFileFromUploadList call forceLoad on them, which relies on onCreateLoader having
	 * already run.
	 */
	private SyncUploadSQLiteCursorLoader queueloader=null,completeloader=null;
	/**
	 * Tracks whether bindService was called so doUnbindService unbinds once; calling unbindService
	 * for a connection that is not bound throws IllegalArgumentException.
	 */
	private boolean mIsBound = false;
	String StrUploadPath=null,BackupType=null,strSelectedDriveName = null;
	private String strSyncEnabled = "";
	private String totalQuota = "";
	String totalspace="",usedspace="";
	/**
	 * The queue query has no ordering, while completed rows are sorted by file name ignoring case.
	 */
	private String usedQuota = "",rawUploadQueueQuery = "SELECT * FROM syncuploadinfo WHERE uploadstatus=0",rawUploadCompleteQuery = "SELECT * FROM syncuploadinfo WHERE uploadstatus=1 ORDER BY uploadfilename COLLATE NOCASE";
	private ProgressDialog progressDialog = null;
	ListView uploadqueuelv;
	private AlertDialog myStatusDialog;
	private GetQuotaTask getQuotaTask;
	GetTokenTask getTokenTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.uploadq_layout);
		getSupportActionBar().setIcon(R.drawable.action_icon);
        getSupportActionBar().setTitle(R.string.sync_upload_queue_title);
		// Mode 0 is Context.MODE_PRIVATE; the same preference file is read throughout this class
		// for account type, credentials and quota values.
		SharedPreferences settings = getSharedPreferences("IDrivePrefFile", 0);
		strSyncEnabled = settings.getString("syncEnabled", strSyncEnabled);
		// Both adapters start without a cursor; the loaders supply cursors later through
		// changeCursor.
		adapter = new SyncUploadQueueAdapter(this, null);
		uploadCompleteadapter = new SyncUploadCompleteAdapter(this, null);
		uploadqueuelv = (ListView)findViewById(R.id.upload_queue_listview);
		// Extras are optional; drivepath, drivename and backuptype stay null when the activity is
		// started without them.
		Bundle b = getIntent().getExtras();
        if(b != null){
        	StrUploadPath = b.getString("drivepath");
        	strSelectedDriveName = b.getString("drivename");
        }
        if(b != null)
        	BackupType = b.getString("backuptype");
        // Both sections are added up front so headers appear before loading finishes;
        // onLoadFinished later drops whichever section comes back empty.
        listAdater =new SyncSeparatedListAdapter(this);
    	listAdater.addSection(getResources().getString(R.string.sync_upload_queue), adapter);
		listAdater.addSection(getResources().getString(R.string.sync_upload_completed), uploadCompleteadapter);
		uploadqueuelv.setAdapter(listAdater);
		// Loader id 0 is the pending queue and id 1 the completed list; onCreateLoader,
		// onLoadFinished and onLoaderReset all switch on these ids.
		getSupportLoaderManager().initLoader(0, null, this);
		getSupportLoaderManager().initLoader(1, null, this);
		// The quota lookup runs only when the stored quota-exceeded state is set; on API 14 and
		// later it is placed on the thread-pool executor, otherwise plain execute is used.
		if(Utility.isSyncQuotaExceeded(this)){
			getQuotaTask = new GetQuotaTask(this);
			if (Build.VERSION.SDK_INT >= 14)
				getQuotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				getQuotaTask.execute();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Binding happens on every resume and is paired with the unbind in onPause, so the service
		// handle is refreshed each time the screen returns.
		startUploadService();
		// On tablets both lists are reloaded on resume, but only when both loaders already exist;
		// on the first resume the initial load comes from initLoader instead.
		if(Utility.isTabletDevice(getApplicationContext())){
			if(queueloader!=null){
				if(completeloader!=null){
			    	queueloader.forceLoad();
			    	completeloader.forceLoad();
				}
			}
		}
		// Registered here and unregistered in onPause, so progress and list broadcasts only reach
		// this screen while it is in the foreground; the action strings must match the ones the
		// service broadcasts.
		registerReceiver(mProgressReciever, 
			      new IntentFilter("com.dordero.android.idriveonline.upload.MyUploadQueue"));
		registerReceiver(mListupdateReceiver, 
			      new IntentFilter("com.dordero.android.idriveonline.upload.MyUploadQueue.Updatelist"));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog id 0 is a non-cancelable progress dialog closed by myremoveAllHandler; id 1 is
		// the quota-exceeded prompt; other ids fall through to the default handling.
		Dialog retDialog = null;
        switch(id) {
            case 0:
                progressDialog = new ProgressDialog(SyncUploadQueue.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getResources().getString(R.string.logoutdialogmsg));
                retDialog = progressDialog;
                break;
            case 1:
            	// Yes on the quota prompt: account types F and FB go to the dashboard and this
            	// screen finishes; any other type requests an upgrade token through getUpgradeURL.
            	final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String accountType = getSharedPreferences("IDrivePrefFile", 0).getString("accounttype", "");
						if (accountType.equalsIgnoreCase("F") || accountType.equalsIgnoreCase("FB")) {
							Intent homeIntent = new Intent(getApplicationContext(), DashboardActivityNew.class);
							startActivity(homeIntent);
							finish();
						} else
							getUpgradeURL();
					}
				};
				final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// removeDialog drops the cached instance, so the next showDialog(1) calls
						// onCreateDialog again and rebuilds the layout and buttons.
						removeDialog(1);
					}
				};
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.quota_exceeded_layout,
				                               (ViewGroup) findViewById(R.id.quota_exceeded_dialog));
				TextView txtView = (TextView) layout.findViewById(R.id.quota_dialog_text1view); 
				txtView.setText(R.string.quotaexceeded);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(layout);
				String accountType = getSharedPreferences("IDrivePrefFile", 0).getString("accounttype", "");
				// Accounts of type S get only the No button, so they have no path to the upgrade
				// flow from here.
				if(!accountType.equalsIgnoreCase("S"))
				builder.setPositiveButton(R.string.yes_button, okListener);
				builder.setNegativeButton(R.string.no_button, cancelListener);

				myStatusDialog = builder.create();
				// Back dismisses the prompt, but a touch outside it does not.
				myStatusDialog.setCancelable(true);
				myStatusDialog.setCanceledOnTouchOutside(false);
				
				retDialog = myStatusDialog;
				break;
            default:
                retDialog = super.onCreateDialog(id);
                break;
        }
        return retDialog;
	}
	
	/**
	 * Reloads both lists when the service announces a table change; any exception, such as a
	 * loader that has not been created yet, is printed and ignored.
	 */
	private BroadcastReceiver mListupdateReceiver = new BroadcastReceiver()
	{ 
	   @Override
	   public void onReceive(Context context, Intent intent)
	   {
		   try{
			   queueloader.forceLoad();
			   completeloader.forceLoad();
		   }catch(Exception e){e.printStackTrace();}
	   }
	};
	
	/**
	 * Updates the visible row of the file named in the broadcast and, when a result arrives,
	 * writes that file's new status to the upload table.
	 */
	private BroadcastReceiver mProgressReciever = new BroadcastReceiver() 
	{ 
	   @Override
	   public void onReceive(Context context, Intent intent)
	   {
		   try{
			   String path = intent.getStringExtra("path");
			   // A missing progress extra reads as 0, which counts as still in progress below.
			   Integer progress = intent.getIntExtra("progress",0 );
			   String result = intent.getStringExtra("uploadresult");
			   String strUploadPath = intent.getStringExtra("uploadpath");
			   int count,pos;
			   View v = null;
			   count=uploadqueuelv.getChildCount();
			   // Rows are matched by content description against the path; an exception while
			   // checking one child is ignored and the scan continues. When no visible row
			   // matches, v stays null, so only the table update and reloads below take effect.
			   for(pos=0;pos<=count;pos++)
				   try{
					   v= uploadqueuelv.getChildAt(pos);
					   if(v.getContentDescription().equals(path))
						   break;
					   else
						   v=null;
				   }catch(Exception e){}
			   ProgressBar bar = null;
			   TextView uploadText = null;
			   // Once a row is found, its progress bar is shown and its status text hidden for
			   // every broadcast, whatever the result.
			   if(v!=null)
				   bar = (ProgressBar)v.findViewById(R.id.upload_downloadfilepb);
			   if(v!=null)
				   uploadText = (TextView)v.findViewById(R.id.upload_downloadtextview);
			   if(bar!=null)
				   bar.setVisibility(android.view.View.VISIBLE);
			   if(uploadText!=null)
				   uploadText.setVisibility(android.view.View.GONE);
			       final int progressValue = progress;
		       // Values other than 100 and -1 are in-flight percentages; for example, progress 42
		       // just sets the bar to 42. Both 100 and -1 mean the attempt ended, and the result
		       // string decides what happens next.
		       if (progressValue != 100 && progressValue != -1) {
		          if(bar!=null)
		           bar.setProgress(progressValue);
		       } else {
		    	  // On SUCCESS the row is rewritten with status "1" and today's date, and
		    	  // reloading both loaders moves it from the queue section to the completed
		    	  // section.
		    	  if(result!=null && result.equalsIgnoreCase("SUCCESS"))
		    	  {
				       //file upload done so update the table with status=1
		    		  if(bar!=null)
		    			  bar.setProgress(100);
		    		  Utility.UpdateFileDetailsInSyncUploadTable(getApplicationContext(), path, "1", Utility.now("yyyy-MM-dd"),strUploadPath);
		    		  queueloader.forceLoad();
		    		  completeloader.forceLoad();
		    	  } else if(result!=null && result.equalsIgnoreCase(getResources().getString(R.string.quotaexceeded))) {
		    		//file upload incomplete so update the table with status=0
		    		  Utility.UpdateFileDetailsInSyncUploadTable(getApplicationContext(), path, "0", Utility.now("yyyy-MM-dd"),strUploadPath);
		    		  // The result matched the localized quota-exceeded text, so the row was
		    		  // rewritten with status "0" to keep it queued. Both lists reload and the
		    		  // quota prompt (dialog 1) is shown.
		    		  queueloader.forceLoad();
		    		  completeloader.forceLoad();
		    		  showDialog(1);
		    	  }
		    	  else
		    	  {
		    		  // Any other end result, including null, only fills the bar; the table is not
		    		  // touched, so the row stays in the queue.
		    		  if(bar!=null)
		    			  bar.setProgress(100);
		    	  }
		       }
		   }catch(Exception e){e.printStackTrace();}
	   }
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Mirrors the registrations in onResume; unregistering a receiver that was never
		// registered would throw.
		unregisterReceiver(mProgressReciever);
		unregisterReceiver(mListupdateReceiver);
		// checkLock is raised only when the pause did not follow a call to the startActivity
		// overrides below, which set startActivityCalled.
		if(!startActivityCalled)
			checkLock = true;
		 doUnbindService();
	}
	
	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to UploadBinder to reach the service instance. Pending files are
			// then handed over right away, so the service receives the current status-0 paths on
			// every connection.
			myUploadServiceHandle = (SyncUploadIntentService) ((UploadBinder) service).getService();
			addFilesToUpload();
		} 
	};

	/**
	 * Created without an explicit Looper, so it is tied to the thread that builds the activity;
	 * any message it receives closes dialog 0.
	 */
	public Handler myremoveAllHandler = new Handler() {
		@Override
		public void handleMessage(Message msge) {
			removeDialog(0);
		}
	};
	
		void doBindService() {
			Intent intent = new Intent(getApplicationContext(),SyncUploadIntentService.class);
			// BIND_AUTO_CREATE creates the service if it is not running. mIsBound is set right
			// after the request, before onServiceConnected fires.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			mIsBound = true;
		}
			
		void doUnbindService() {
			if (mIsBound) {
				unbindService(serviceConnection);
				mIsBound = false;
			}
		}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		SyncUploadSQLiteCursorLoader loader = null;
		// Each loader gets its own opened SyncUploadInfoTable; an id other than 0 or 1 returns
		// null.
		SyncUploadInfoTable uploadDb = new SyncUploadInfoTable(getApplicationContext());
	    uploadDb.open();
	      switch (id) {
	        case 0:
	        	queueloader = new SyncUploadSQLiteCursorLoader(getApplicationContext(), uploadDb,
			          rawUploadQueueQuery, null);
	        	loader = queueloader;
	          break;
	        case 1:
	        	completeloader = new SyncUploadSQLiteCursorLoader(getApplicationContext(), uploadDb,
			          rawUploadCompleteQuery, null);
	        	loader = completeloader;
	          break;
	      }
	      return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A non-empty cursor makes sure its section exists, refreshes the service notification and
		// swaps the cursor into the adapter. An empty cursor removes the section and re-attaches
		// the adapter so the list redraws.
		switch (loader.getId()) {
	        case 0:
	        	if(cursor.getCount()>0)
	        		{
	        			// A section removed after an earlier empty load is rebuilt with a new
	        			// adapter around the fresh cursor, which replaces the field used by later
	        			// changeCursor and onLoaderReset calls.
	        			if(!listAdater.sections.containsKey(getResources().getString(R.string.sync_upload_queue))){
	        				adapter = new SyncUploadQueueAdapter(this, cursor);
	        				listAdater.addSection(getResources().getString(R.string.sync_upload_queue), adapter);
	        				uploadqueuelv.setAdapter(listAdater);
	        			}
	        			if(myUploadServiceHandle!=null)
	        				myUploadServiceHandle.updateNotification();
	        			adapter.changeCursor(cursor);
	        		}
	        	else
	        		{if(listAdater.sections.containsKey(getResources().getString(R.string.sync_upload_queue)))
	        		{
	        			listAdater.removeSection(getResources().getString(R.string.sync_upload_queue), adapter);
		        		uploadqueuelv.setAdapter(listAdater);
	        		}}
	    		// Checked only after queue results. If the queue came back empty and the completed
	    		// section is already gone, the adapter count is 0 and the screen closes.
	    		if(listAdater.getCount()<=0)
	    			finish();
	        	break;
	        case 1:
	        	if(cursor.getCount()>0)
	        		{
	        			if(!listAdater.sections.containsKey(getResources().getString(R.string.sync_upload_completed))){
	        				uploadCompleteadapter = new SyncUploadCompleteAdapter(this, cursor);
	        				listAdater.addSection(getResources().getString(R.string.sync_upload_completed), uploadCompleteadapter);
	        				uploadqueuelv.setAdapter(listAdater);
	        			}
	        			if(myUploadServiceHandle!=null)
	        				myUploadServiceHandle.updateNotification();
	        			uploadCompleteadapter.changeCursor(cursor);
	        		}
	        	else
	        	{if(listAdater.sections.containsKey(getResources().getString(R.string.sync_upload_completed)))
	        	{
	        		listAdater.removeSection(getResources().getString(R.string.sync_upload_completed), uploadCompleteadapter);
	        		uploadqueuelv.setAdapter(listAdater);
	        	}}
	        	break;
	      }
		// Runs after either id so the sectioned list redraws with the current sections.
		listAdater.notifyDataSetChanged();
	}
	
	/**
	 * refresh the listview
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursors keeps the adapters from holding cursors the loader is releasing.
		switch (loader.getId()) {
	        case 0:
	        	adapter.changeCursor(null);
	        	break;
	        case 1:
	        	uploadCompleteadapter.changeCursor(null);
	        	break;
	      }
	}
	
	 boolean checkLock = false;
     boolean startActivityCalled = false;
 	//On back, unbind the service and stop the quota task
     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
     	super.onKeyDown(keyCode, event);
     	switch (keyCode) {
     		case KeyEvent.KEYCODE_BACK:
     			// Back unbinds the service and cancels the quota task. It also clears the task's
     			// activity reference, so onPostExecute no longer calls onQuotaTaskCompleted.
     			doUnbindService();
     			if(getQuotaTask!=null)
     			{
     				getQuotaTask.cancel(true);
     				getQuotaTask.setActivity(null);
     			}
     			break;
     		default:
     			break;
     	}
     	
         return super.onKeyDown(keyCode, event);
     }

     private void startUploadService(){
    	 // The service is started explicitly only when it is not already running, so it keeps
    	 // running after this screen unbinds; binding happens in both cases.
    	 boolean isUploadServiceRunning = Utility.isMyServiceRunning(getApplicationContext(),SyncUploadIntentService.class.getName());
		 if(!isUploadServiceRunning){
			 Intent intentUpload = new Intent(getApplicationContext(),SyncUploadIntentService.class);
			 getApplicationContext().startService(intentUpload);
			 doBindService();
		 }else
			 doBindService();
     }
     
     private void addFilesToUpload(){
     	// Status "0" selects pending files. The loop stops at the first path if the service handle
     	// is null, so nothing is queued before binding completes.
     	ArrayList<String>filePathList = Utility.getFilesForSyncUpload(getApplicationContext(),"0");
			if(filePathList!=null && filePathList.size() >0){
				for(String strPath : filePathList){
					if(myUploadServiceHandle!=null){
						myUploadServiceHandle.addTaskWithPath(strPath);
					}else{
						break;
					}
				}
			}
     }
     /**
      * Returns the path the service reports as currently uploading, or null when not bound.
      */
     public String getUploadingFilePath(){
    	 if (myUploadServiceHandle!=null){
         	return myUploadServiceHandle.getUploadingFile();
         }else{
         	return null;
         }
     }
     
     /**
      * Returns the service's progress for the uploading file as a string, or null when not bound
      * or nothing is uploading.
      */
     public String getUploadProgress(){
    	 if (myUploadServiceHandle!=null && getUploadingFilePath()!=null){
         	return String.valueOf(myUploadServiceHandle.getProgressForPath(getUploadingFilePath()));
         }else{
         	return null;
         }
     }
     
     /**
      * Returns the service's status for the uploading file, or null under the same conditions as
      * getUploadProgress.
      */
     public String getUploadStatus(){
    	 if (myUploadServiceHandle!=null && getUploadingFilePath()!=null){
         	return myUploadServiceHandle.getDownloadStatusForPath(getUploadingFilePath());
         }else{
         	return null;
         }
     }

     public void removeFileFromUploadList(String path,int pos)
 	{
 		// Deletes the entry from the table first, then cancels the matching service task, and
 		// reloads only the queue loader, since completed rows are unaffected.
 		Utility.removeFileFromUploadSync(getApplicationContext(),path,pos);
 		//Remove from the visible service task list.
 		if(myUploadServiceHandle!=null){
 			myUploadServiceHandle.removeTaskWithPath_cancel(path);
 		}
 		queueloader.forceLoad();
 	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent sets checkLock to follow the showPasscode preference: "y" in any case
		// raises it, and any other value clears it.
		SharedPreferences settings = getSharedPreferences("IDrivePrefFile", 0);
		String showPasscode = settings.getString("showPasscode","");
		if(showPasscode.equalsIgnoreCase("y")){
			checkLock=true;
		}
		else
			checkLock = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		}
	
	@Override
	protected void onDestroy() {
		try
		{
			super.onDestroy();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		// Marks that the next pause comes from opening another screen, so onPause leaves checkLock
		// unset.
		checkLock = false;
		startActivityCalled = true;
		super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		checkLock = false;
		startActivityCalled = true;
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Shows the upgrade dialog fragment with id 0, then requests a token with the "upgrade"
	 * argument. onGetTokenTaskCompleted removes the dialog and opens the upgrade page.
	 */
	private void getUpgradeURL(){
		String strUsername = null,strPassword = null;
    	SharedPreferences settings = getSharedPreferences("IDrivePrefFile", 0);
    	strUsername = settings.getString("username", strUsername);
	    strPassword = settings.getString("password", strPassword);
	    showUpgradeDialog(0);
	    getTokenTask = new GetTokenTask(getApplicationContext(), this);
	   	if (Build.VERSION.SDK_INT >= 14)
	    	getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "upgrade");
	   	else
	   		getTokenTask.execute("upgrade");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.uploadqueue, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Clear all removes every pending path from the service's task list, then deletes all
		// status-0 rows and reloads the queue; completed rows are kept.
		case R.id.clearall:
			ArrayList<String>listPath = Utility.getFilesForSyncUpload(getApplicationContext(),"0");
	    	if(listPath!=null && listPath.size() >0){
	    		for(String path : listPath){
	    			if(myUploadServiceHandle!=null){
	    				myUploadServiceHandle.removeTaskWithPath(path);
	    			}
	    		}
	    		Utility.removeAllFilesFromUpload(getApplicationContext(),"0");
	    	}
	    	queueloader.forceLoad();
		break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Runs on GetQuotaTask's background thread. It returns "SUCCESS" after storing quota values in
	 * preferences, null after an invalid-server-address reply, or a parser or localized error
	 * message otherwise.
	 */
	private String getAccQuota() {
		InputStream in = null;
		ByteArrayOutputStream bout = null;
		String strUrl = "https://www.cloudsync.example/appjsp/AccountInfo.jsp", strResponse = null,strEncPass = "",totalquota,usedquota;
		try {	
			SharedPreferences settings = getSharedPreferences("IDrivePrefFile", 0);
			String username = "";
			username = settings.getString("idrivesync_username",
					username);
			String password = "";
			password = settings.getString("idrivesync_password", password);
			settings.getString("idrive_sync_server_address", password);
			strEncPass = settings.getString("encpassword", strEncPass);
			// The stored encrypted key is decrypted only when present; otherwise the empty string
			// is passed and no key field is posted.
			if(strEncPass!=null && !strEncPass.equalsIgnoreCase("")){
				strEncPass = Utility.getDecryptedPvtKey(getApplicationContext(),
						strEncPass);
				}
			try{
				in = OpenHttpConnectionForServerAddress(strUrl, username, password, strEncPass);
				bout = new ByteArrayOutputStream(); 
				// The whole response is read into memory in 8 KB chunks; the bytes are already
				// decompressed when OpenHttpConnectionForServerAddress wrapped the stream in
				// GZIPInputStream.
				byte[] gzipdata = new byte[8192];
				int len;
				while((len = in.read(gzipdata)) >= 0)
					bout.write(gzipdata, 0, len);
				gzipdata = bout.toByteArray();
				
				String strStatus = new String (gzipdata ,"UTF-8");
				// A blank body is reported as a network failure without being parsed.
				if(strStatus.trim().equals(""))
				{
					strResponse = getResources().getString(R.string.network_failure);
					return strResponse;
				}
				XMLParser parser = new XMLParser(22, getApplicationContext());
				parser.parseDocument(strStatus);
				String response = parser.getResponse();
				// On SUCCESS only the first row is used. Its quota, file count, plan type and end
				// date are saved together, but only when totalquota is present; otherwise the
				// network failure message is returned and nothing is saved.
				if (response.equalsIgnoreCase("SUCCESS")) {
							
					ArrayList<Hashtable<String, String>> totalList = parser
							.getTotalList();
					if(totalList!=null && totalList.size()>0){
						Hashtable<String, String> tempTableData = totalList.get(0);
						totalquota = (String) tempTableData.get("totalquota");
						usedquota = (String) tempTableData.get("usedquota");
						String fileCount = tempTableData.get("fcount");
						String playtype = (String) tempTableData.get("playtype");
						String endDate = (String) tempTableData.get("enddate");
						if (totalquota != null) {
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("synctotalquota", totalquota);
							editor.putString("syncusedquota", usedquota);
							editor.putString("syncfilecount", fileCount);
							editor.putString("playtype", playtype);
							editor.putString("enddate", endDate);
							editor.commit();
						}
						else
						{
							strResponse = getResources().getString(R.string.network_failure);
						}
					}
					else
					{
						strResponse = getResources().getString(R.string.network_failure);
					}
					// strResponse is still null only when the values were saved, so that path
					// reports SUCCESS.
					if(strResponse == null)
						strResponse = "SUCCESS";	
					return strResponse;
				}
				else if (response.indexOf("INVALID SERVER ADDRESS") != -1) {
					// The server address is refreshed on a separate thread and null is returned,
					// so onQuotaTaskCompleted takes none of its branches.
					getServerThreadCall();
					return strResponse;
				} 
				else {
					// Any other reply returns the parser's error message, which
					// onQuotaTaskCompleted may match as a credential error or show as a toast.
					strResponse = parser.getErrorMessage();
					return strResponse;
				}
				
			}catch (ClientProtocolException e) {
				// Exceptions are mapped to localized messages and returned at the end of the
				// method; IOExceptions thrown by the connection helper land in the no-internet
				// branch.
				strResponse = getResources().getString(R.string.client_protocol_error);
			} catch (IOException e) {
				strResponse = Utility.getNoInternetErrorMessage(getApplicationContext());
			}catch (Exception e) {
				strResponse = getResources().getString(R.string.unknown_error);
			}
			
		} 
		finally {
			// Both streams are closed whether the method returned early or failed.
			try{
				if(in!=null)
					in.close();
				if(bout!=null)
					bout.close();
			}catch(Exception e){e.printStackTrace();}
		}

		return strResponse;
	}
	
	/**
	 * Posts a form-encoded USERNAME, PASSWORD and optional pvtkey over HTTPS and returns the
	 * response stream, decompressed when the server answers with gzip. A null key is treated as
	 * empty and left out of the body.
	 */
	private InputStream OpenHttpConnectionForServerAddress(String strURL,
			String username, String password, String strPvtKey) throws IOException,ClientProtocolException {
		String strPostData = null;
 		int WebServiceType = 0;
		InputStream inputStream = null;
		URL strLevelURL = null;
		if (strPvtKey == null)
			strPvtKey = "";
		try {
			strPostData = "USERNAME=" + URLEncoder.encode(username, "UTF-8")
					+ "&PASSWORD=" + URLEncoder.encode(password, "UTF-8");
			
			if(!strPvtKey.equals("")){
				strPostData += "&pvtkey="+ URLEncoder.encode(strPvtKey, "UTF-8");
			}
			if (strPostData != null) {
				if (WebServiceType == 0) {
					strLevelURL = new URL(strURL);
				} 
				HttpsURLConnection conn = (HttpsURLConnection)strLevelURL.openConnection();
		        conn.setRequestMethod("POST");
		        // Setting Accept-Encoding by hand turns off HttpURLConnection's transparent gzip
		        // handling, which is why the stream is wrapped explicitly below when
		        // Content-Encoding is gzip.
		        conn.setRequestProperty("Accept-Encoding", "gzip");
		        conn.setRequestProperty("User-Agent","IDriveOnline-Android(" +Utility.getVersionName(getApplicationContext())+ ")");
		        conn.setUseCaches(false);
		        conn.setDoInput(true);
		        conn.setDoOutput(true);
		        DataOutputStream wr = new DataOutputStream(
		        		conn.getOutputStream());
		        	wr.writeBytes(strPostData);
		        	wr.flush();
		        	wr.close();
		        	inputStream = conn.getInputStream();
					String encodingType = null;
		            encodingType = conn.getContentEncoding();
		            if (encodingType != null && encodingType.equalsIgnoreCase("gzip")) {
		                InputStream wrap = new GZIPInputStream(inputStream);
		                if (wrap != null) {
		        			inputStream = wrap;
		        		}
		            }
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// Any IOException is rethrown with a localized no-connection message, and the original
			// message is dropped.
			throw new IOException(getResources().getString(R.string.network_connection_not_available));
		}
		return inputStream;
	}
	
	/**
	 * Calls getAccQuota off the main thread and keeps its string for onQuotaTaskCompleted. The
	 * activity reference can be cleared with setActivity(null) to stop the callback.
	 */
	private class GetQuotaTask extends AsyncTask<Void, Void, Void>{
    	private String result = "";
    	private SyncUploadQueue activity;

		public GetQuotaTask(SyncUploadQueue activity){
			this.activity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = getAccQuota();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(activity!=null)
				activity.onQuotaTaskCompleted();
		}
		
		public String getResult(){
			return result;
		}

    	public void setActivity(SyncUploadQueue activity){
    		this.activity = activity;
    	}
    }
	
	/**
     * Executed after the asynctask completes.
     */
    public void onQuotaTaskCompleted(){
    	// Reads the result from the task held in getQuotaTask, which is the one created in
    	// onCreate.
    	String result = getQuotaTask.getResult();
    	
    	// On success both stored quotas are parsed as doubles. When a totalQuotaWhenQuotaExceeded
    	// value exists, ForFullQuota runs in either branch. Without it, ForFullQuota runs only
    	// when used is not below total; for example, used 5368709120 and total 5368709120 reaches
    	// ForFullQuota.
    	if (result != null && result.equalsIgnoreCase("SUCCESS")) {
			SharedPreferences settings = getSharedPreferences(
					"IDrivePrefFile", 0);
			
			totalQuota = settings.getString("synctotalquota", totalQuota);
			usedQuota = settings.getString("syncusedquota", usedQuota);
				// Formatted with getFileSize; for example, "2147483648" becomes "2.0 GB".
				totalspace = getFileSize(totalQuota);
				usedspace = getFileSize(usedQuota);
				
				Double dTotalQuota = Double.parseDouble(totalQuota);
				Double dUsedQuota = Double.parseDouble(usedQuota);
				if(settings.contains("totalQuotaWhenQuotaExceeded")){
					String strTotalQuotaExceeded = settings.getString("totalQuotaWhenQuotaExceeded", usedQuota);
					Double dExceedQuota = Double.parseDouble(strTotalQuotaExceeded);
					
					// if quota exceeded and then user upgrades.
					if(dExceedQuota < dTotalQuota){
						// A raised total: ForFullQuota finds the account upgraded and clears the Sync quota flag.
						ForFullQuota();
					}else
						ForFullQuota();
				}else{
					if (dUsedQuota < dTotalQuota) {
						//do nothing
					}else
						ForFullQuota();
				}
		} else if (result != null && (result.toLowerCase().indexOf("invalid username or password") != -1
				|| result.equalsIgnoreCase("INVALID PASSWORD")
				|| result.equalsIgnoreCase("INVALID USER"))) {
			
			// Credential errors and the canceled-account reply wipe stored data via
			// Utility.deleteAlldata and show the wrong-login toast.
			Utility.deleteAlldata(getApplicationContext());
			
			Toast.makeText(getApplicationContext(), R.string.LOGIN_WRONG,
					Toast.LENGTH_SHORT).show();
		} else if (result != null && result.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(getApplicationContext());
			Toast.makeText(getApplicationContext(), R.string.LOGIN_WRONG,
					Toast.LENGTH_SHORT).show();
		} 
		else if (result != null && !result.equals("")) {
			Toast.makeText(getApplicationContext(), result,
					Toast.LENGTH_SHORT).show();
		}
    } 
	
	private void getServerThreadCall() {
		// Reads the sync credentials from preferences on a new thread and asks HttpUtils to look
		// up the server address; nothing waits for it to finish.
		Runnable gotoServerName = new Runnable() {
			@Override
			public void run() {

				SharedPreferences settings = getSharedPreferences(
						"IDrivePrefFile", 0);
				String strUsername = settings.getString("idrivesync_username","");
				String strPassword = settings.getString("idrivesync_password","");

				HttpUtils.getServerAddress(strUsername, strPassword, getApplicationContext(), true);
			}
		};
		Thread getServerNameThread = new Thread(gotoServerName);
		getServerNameThread.start();
	}
	
	/**
	 * Converts a byte count in a string to KB, MB or GB with 1024-based units and two decimals
	 * rounded half-up. Thresholds are strictly greater, so 1048576 becomes "1024.0 KB" while
	 * 1572864 becomes "1.5 MB". Text that does not parse counts as 0, giving "0.0 KB".
	 */
	private String getFileSize(String bytes) {
		double file_sized = 0;
		int unit = 1024;
		try {
			file_sized = Double.valueOf(bytes).doubleValue();
		} catch (Exception e) {
			
		}
		String disp = null;

		// 1024 cubed is 1073741824, which still fits in an int, so the threshold does not
		// overflow.
		if (file_sized > (unit * unit * unit)) {
			file_sized = file_sized / (unit * unit * unit);
			BigDecimal sizeBD = new BigDecimal(file_sized);
			sizeBD = sizeBD.setScale(2, BigDecimal.ROUND_HALF_UP);
			disp = sizeBD.doubleValue() + " GB";
		} else if (file_sized > (unit * unit)) {
			file_sized = (file_sized / (unit * unit));
			BigDecimal sizeBD = new BigDecimal(file_sized);
			sizeBD = sizeBD.setScale(2, BigDecimal.ROUND_HALF_UP);
			disp = sizeBD.doubleValue() + " MB";
		}  else{
			file_sized = (file_sized / unit);
			BigDecimal sizeBD = new BigDecimal(file_sized);
			sizeBD = sizeBD.setScale(2, BigDecimal.ROUND_HALF_UP);
			disp = sizeBD.doubleValue() + " KB";
		}
		return disp;
	}
	
	private void ForFullQuota() {
		// When Utility reports the account as not upgraded for the current quotas, the quota
		// prompt is shown; otherwise issyncquotafull is stored as "false".
		if (!Utility.isAccountUpgraded(getApplicationContext(), usedQuota, totalQuota)){
			showDialog(1);
		}
		else {
			SharedPreferences settings = getSharedPreferences("IDrivePrefFile",0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("issyncquotafull", "false");
			editor.commit();
		}

	}
	

	@Override
	public void onGetTokenTaskCompleted(final String result) {
		removeUpgradeDialog();
		
		// Expects "STATUS:value"; a reply without a colon is ignored after the dialog is removed.
		// For example, "SUCCESS:abc" opens the upgrade page with token abc, and any other status
		// shows its value as a toast.
		if(result.indexOf(":") == -1)
			return;
		
		String[] strVal = result.split(":");
		String token = strVal[1];
		
		if(strVal[0].equalsIgnoreCase("SUCCESS")){
			gotoUpgradePage(token);
		}
		else{
			Utility.showToast(getApplicationContext(), token);
		}
	}
	
	public void gotoUpgradePage(String strOldAccountToken){
		
		// The token is appended as a query parameter, and the page opens through the startActivity
		// override, which also sets the flags onPause checks.
		String strWebURL = "https://www.cloudsync.example/desktop/Auto?token=" + strOldAccountToken;

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(strWebURL));
		startActivity(i);
	}
	
	void showUpgradeDialog(int id){

    	// Tagged "upgrade" so removeUpgradeDialog can find and remove this fragment once the token
    	// task finishes.
    	UpgradeDialogFragment confirmationDialogFragment = new UpgradeDialogFragment(id);
		confirmationDialogFragment.show(getSupportFragmentManager(),"upgrade");
    }
    
    void removeUpgradeDialog(){
    	// Looks up the fragment by its "upgrade" tag; if it is not found, nothing is removed.
    	Fragment frag = (Fragment)getSupportFragmentManager().findFragmentByTag("upgrade");
        if (frag != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(frag).commit();
        }
    }

}
