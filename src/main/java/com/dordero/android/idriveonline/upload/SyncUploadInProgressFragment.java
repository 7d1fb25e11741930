/*
 * Shows the queue of pending sync uploads in a list, fed by a cursor loader over the sync upload
 * table, and moves the visible rows' progress bars as upload progress broadcasts arrive. The
 * loader starts in onCreate. It reloads in onResume, after every removal and when an upload
 * finishes with a non-success result. The two receivers are registered in onResume and removed in
 * onPause. If the stored quota-exceeded flag is set when the view is built, a background task
 * posts the stored credentials to an account-info endpoint and saves the returned quota values in
 * preferences. It then shows a full-quota dialog, clears the quota flag, wipes stored data on a
 * credential error, or shows the server's error text. Dialogs go through one fragment tagged
 * "dialog", which replaces any earlier one.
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
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.android.idriveonline.MyDialogfileFragment;
import com.dordero.android.idriveonline.R;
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

@SuppressLint("NewApi")
public class SyncUploadInProgressFragment extends Fragment implements  LoaderManager.LoaderCallbacks <Cursor>,GetTokenTask.GetTokenTaskInterface{
	/**
	 * Set in onAttach. onCreate casts it to SyncUploadTabActivity, so the fragment must be hosted
	 * by that activity.
	 */
	Activity act;
	Context context;
	DatabaseHelper db = null;
	private GetQuotaTask getQuotaTask;
	/**
	 * Taken from the host activity in onCreate. Every use below checks it for null first.
	 */
	SyncUploadIntentService myUploadServiceHandle = null;
	private DialogFragment newFragment = null;
	TextView loadingView;
	private  SyncUploadInProgressAdapterTab adapter = null;
	SyncUploadCompleteAdapter uploadCompleteadapter =null;
	private SyncUploadSQLiteCursorLoader queueloader = null; 
	SyncUploadSQLiteCursorLoader completeloader = null;
	ListView uploadqueuelv;
	TextView nofiles;
	boolean mIsBound = false;
	String StrUploadPath = null;
	String BackupType = null;
	String strSelectedDriveName = null;
	private String strSyncEnabled = "";
	private String totalQuota="";
	String totalspace="";
	String usedspace="";
	private String usedQuota = "";
	/**
	 * Lists only rows with uploadstatus 0, photos first (isphoto DESC), then in insertion order by
	 * _id.
	 */
	private String rawUploadQueueQuery = "SELECT * FROM syncuploadinfo WHERE uploadstatus=0 ORDER BY isphoto DESC, _id";
	
	String upgradeurl = "https://www.storagehost.example";
	
	ProgressDialog progressDialog = null;
	/**
	 * The bundle becomes the fragment's arguments, but onCreateView reads the drive path, drive
	 * name and backup type from the activity's intent extras instead.
	 */
	public static SyncUploadInProgressFragment getInstance(Bundle bundle) {
		SyncUploadInProgressFragment f = new SyncUploadInProgressFragment();
		f.setArguments(bundle);
		return f;
    }
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Depends on onAttach having already set act. The fragment lifecycle calls onAttach before
        // onCreate.
        myUploadServiceHandle = ((SyncUploadTabActivity)act).getServiceHandler();
        // initLoader calls onCreateLoader only when no loader with id 0 exists yet; otherwise it
        // reuses the existing one. The returned loader is kept so later code can call forceLoad on
        // it.
        queueloader = (SyncUploadSQLiteCursorLoader) getActivity().getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		act = activity;
		context = activity.getApplicationContext();	
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sync_uploadqueue_fragment, container,false);
		uploadqueuelv = (ListView) v.findViewById(R.id.uploadqueuelist);
        nofiles = (TextView) v.findViewById(R.id.uploadnoitemstv);
        loadingView = (TextView)v.findViewById(R.id.backuploadqueueloadingtext);
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
        strSyncEnabled = settings.getString("syncEnabled", strSyncEnabled);
        // The adapter starts with no cursor; onLoadFinished hands it the query result.
        adapter = new SyncUploadInProgressAdapterTab(getActivity().getApplicationContext(),null,this);
        uploadqueuelv = (ListView) v.findViewById(R.id.uploadqueuelist);
        Bundle b = getActivity().getIntent().getExtras();
		if (b != null) {
        StrUploadPath = b.getString("drivepath");
        strSelectedDriveName = b.getString("drivename");
		}
		if(b!=null){
		BackupType = b.getString("backuptype");
		}
        uploadqueuelv.setAdapter(adapter);
        // The quota is checked only when the view is created, not on every resume.
        boolean isQuotaExceeded = Utility.isQuotaExceeded(getActivity().getApplicationContext());
		if (isQuotaExceeded) {
			getQuotaTask = new GetQuotaTask();
			// On API 14 and above the task goes to the thread-pool executor; older versions use
			// plain execute().
			if (Build.VERSION.SDK_INT >= 14)			
		           	 getQuotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    else
		    	getQuotaTask.execute();            	            	 
		}
        return v;
	}
	
	public void onResume() {
    	super.onResume();  
    	// Reloading each time the fragment returns to the foreground picks up queue changes made
    	// while it was paused.
    	if(queueloader!=null)
    		queueloader.forceLoad();
            // Progress arrives through the local broadcast manager and list updates through a
            // global broadcast. onPause removes both.
            LocalBroadcastManager.getInstance(act).registerReceiver(mProgressReciever,
          new IntentFilter("com.dordero.android.idriveonline.upload.SyncUploadTabActivity"));
            getActivity().registerReceiver(mListupdateReceiver, new IntentFilter("com.dordero.android.idriveonline.upload.MyUploadQueue.Updatelist"));
    }
	
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	public void onPause() {
    	super.onPause();
    	// Each unregister is wrapped separately, so one receiver that is not registered does not
    	// stop the other from being removed. Unregistering an unknown receiver throws
    	// IllegalArgumentException.
    	try{
    	LocalBroadcastManager.getInstance(act).unregisterReceiver(mProgressReciever);
    	}catch(Exception e){    		
    	}
    	try{    		
    	getActivity().unregisterReceiver(mListupdateReceiver);
    	}
    	catch(Exception e){ 
    	}
    	// Pausing sets checkLock unless startActivity or startActivityForResult was called, since
    	// both of those clear it and set startActivityCalled.
    	if(!startActivityCalled){
    		checkLock = true;    
    	}
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// The table is opened here and handed to the loader, which runs rawUploadQueueQuery
		// against it.
		SyncUploadInfoTable uploadDb = new SyncUploadInfoTable(getActivity().getApplicationContext());
		uploadDb.open();
		queueloader = new SyncUploadSQLiteCursorLoader(
				getActivity().getApplicationContext(), uploadDb,
				rawUploadQueueQuery, null);
		
		return queueloader;

	
	}

	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader,
			Cursor cursor) {
		

		try {
			// A non-empty cursor hides the no-files text; the adapter is created here if
			// onCreateView has not made one.
			if(cursor.getCount() > 0){
			   nofiles.setVisibility(View.INVISIBLE);

			   if(adapter==null){
				   adapter = new SyncUploadInProgressAdapterTab(getActivity().getApplicationContext(),cursor,this);
					uploadqueuelv.setAdapter(adapter);
			   }
			   adapter.changeCursor(cursor);
			   if(myUploadServiceHandle!=null)		
				myUploadServiceHandle.updateNotification();
			}
			else if(adapter!=null)
				adapter.changeCursor(cursor);
			
			// Runs for both the non-empty and the empty branch, so a queue with no rows shows the
			// no-files text again.
			if (adapter.getCount() <= 0) {
				nofiles.setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
			
		} catch (Exception e) {

			e.printStackTrace();
		}

		
	
	}

	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
		// Drops the adapter's cursor so it no longer refers to the loader's data once the loader
		// resets.
		adapter.changeCursor(null);

		
	}
	/**
	 * Path of the file the service is uploading now, or null when there is no service handle.
	 */
	public String getUploadingFilePath() {
		if (myUploadServiceHandle != null)
			return myUploadServiceHandle.getUploadingFile();
		else
			return null;
	}
	
	public String getUploadProgress() {
		// The service keys its progress by path in a map that takes no null key, and the list
		// parses the text, so the value goes out as a string and nothing is asked for no path.
		if (myUploadServiceHandle != null && getUploadingFilePath() != null)
			return String.valueOf(myUploadServiceHandle
					.getProgressForPath(getUploadingFilePath()));
		else
			return null;
	}

	/**
	 * Same pattern as getUploadProgress: the status for the current path, or null when there is no
	 * service or no current file.
	 */
	public String getUploadStatus() {
		if (myUploadServiceHandle != null && getUploadingFilePath() != null) {
			return myUploadServiceHandle
					.getDownloadStatusForPath(getUploadingFilePath());
		}
		else{
			return null;
		}
	}
	
	/**
	 * The stored entry is removed first, then the service task for that path is cancelled, and the
	 * reload comes last so it no longer sees the removed row.
	 */
	public void removeFileFromUploadList(String sfileName,int state)
	{
		Utility.removeFileFromUploadSync(getActivity().getApplicationContext(), sfileName, state);
		if(myUploadServiceHandle!=null)
		myUploadServiceHandle.removeTaskWithPath_cancel(sfileName);		
		if(queueloader!=null)
			queueloader.forceLoad();			
	}
	
	
	/**
	 * Passes "0", the same uploadstatus value the queue query selects on, then asks the service to
	 * drop its tasks and reloads the list.
	 */
	public void removeAll()
	{						
		Utility.removeAllFilesFromUpload(getActivity().getApplicationContext(), "0");		
		if(myUploadServiceHandle!=null)
			myUploadServiceHandle.removeTaskWithPath1("");			
		if(queueloader!=null)
			queueloader.forceLoad();			
	}
	
	private BroadcastReceiver mListupdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			
		}
	};

	/**
	 * Each broadcast carries the file path, a progress value (0 when the extra is missing), a
	 * result text and the upload path.
	 */
	private BroadcastReceiver mProgressReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				final String path = intent.getStringExtra("path");
				final Integer progress = intent.getIntExtra("progress", 0);
				final String result = intent.getStringExtra("uploadresult");
				final String strUploadPath = intent.getStringExtra("uploadpath");
				
				
				// Every view change below happens on the UI thread. Exceptions are caught both
				// here and around the outer handler.
				act.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try{
								
									// Find the visible list row whose content description is the uploaded file's path
									View v = null;
									// Only rows currently on screen are child views, so a file
									// scrolled out of view gets no bar update. If no row matches,
									// v ends as null and every view step below is skipped.
									int viewcount = uploadqueuelv.getChildCount();
									for (int i = 0; i <= viewcount; i++) {
										try {
											v = uploadqueuelv.getChildAt(i);

											CharSequence filepath = v.getContentDescription();
											if (filepath.equals(path)) {
												break;
											} else {
												v = null;
											}
										} catch (Exception e) {
											
										}
									}

									ProgressBar pbar = null;
									TextView uploadfilename = null;
									
									// The matched row swaps its filename text for its progress
									// bar.
									if (v != null)
										pbar = (ProgressBar) v.findViewById(R.id.carousel_child_progress);

									if (v != null)
										uploadfilename = (TextView) v.findViewById(R.id.carousel_child_text);

									if(pbar!=null)
										pbar.setVisibility(View.VISIBLE);	
									
									if(uploadfilename!=null)
									uploadfilename.setVisibility(View.GONE);

										int progressvalue = progress;

										// Both 100 and -1 end the handling at the return below.
										// Any other value only sets the bar. For example, 40 sets
										// the bar to 40.
										if (progressvalue == 100
												|| progressvalue == -1) {
											// When the result equals the entirecloud string, the
											// queue reloads, the file's row is updated with "0",
											// today's date as yyyy-MM-dd and the upload path, and
											// dialog 26 is shown.
											if(result!=null && result.equalsIgnoreCase(getResources().getString(R.string.entirecloud))){
												queueloader.forceLoad();
										   		Utility.UpdateFileDetailsInSyncUploadTable(getActivity().getApplicationContext(),path, "0", Utility.now("yyyy-MM-dd"), strUploadPath);
										   		showDialog(26);
										   		
											}
											else{
											// A non-success result fills the bar and reloads the
											// queue. For example, progress 100 with result
											// "SUCCESS" returns without any reload here.
											if (result != null && !result.equalsIgnoreCase("SUCCESS")) {

												if (pbar != null)
												pbar.setProgress(100);
												
												queueloader.forceLoad();

												
											}
											}
											return;
										}
										
										if (pbar != null)
											pbar.setProgress(progressvalue);
											
									
								}
								catch(Exception e){
									e.printStackTrace();
								}
							}

							

						});
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	/**
	 * Created with the no-argument constructor, so it uses the looper of the thread that builds
	 * the fragment. Any message it receives dismisses the "dialog" fragment.
	 */
	public  Handler myremoveAllHandler = new Handler(){
		@Override
		public void handleMessage(Message msge) {	
			removeDialog();
		}
	};
	
	@Override
    public void onStart() {
            super.onStart();
    }
    @Override
    public void onStop() {
            super.onStop();

    }
    public void onDestroy() {
    	try{
    	super.onDestroy();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    boolean checkLock = false;
	boolean startActivityCalled = false;
	boolean shouldFactorySet = true;
    @Override
	public void startActivity(Intent intent) {
    	// Cleared before launching so the pause this causes does not set the lock.
    	checkLock = false;
		startActivityCalled = true;
		super.startActivity(intent);
		
	} 
    
    @Override
	public void startActivityForResult( Intent intent,int requestCode) {
    	checkLock = false;
		startActivityCalled = true;
		super.startActivityForResult(intent, requestCode);
		
	}
    /**
     * Called from GetQuotaTask.doInBackground, so it runs off the UI thread. It reads the stored
     * username, password and encrypted key, decrypting the key only when it is non-empty. It posts
     * them, reads the whole reply into memory and parses it with XMLParser mode 22. It returns
     * "SUCCESS", an error message, or null when the server reports an invalid address.
     */
    private String getAccQuota() {
		
		String strUrl;
		InputStream in = null;
		String strResponse = null;
		ByteArrayOutputStream bout= null;
		SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
		SharedPreferences.Editor editor = null;
		
		String username="";
		String password="";
		String strEncPass = "";
		
		username = settings.getString("idrivesync_username", username);
		password = settings.getString("idrivesync_password", password);
		settings.getString("idrive_sync_server_address", password);
		strEncPass = settings.getString("encpassword", strEncPass);
		if(strEncPass!=null && !strEncPass.equalsIgnoreCase("")){
			strEncPass = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strEncPass);
		}
				
		strUrl = "https://www.storagehost.example/appjsp/LiteAccountInfo.jsp";
		try {
			
			in = OpenHttpConnectionForServerAddress(strUrl,username,password,strEncPass);
			bout = new ByteArrayOutputStream();
			String strReply = "";
			
			
			
			byte[] data = new byte[8192];

			int len = 0;

			// Reads in chunks of up to 8192 bytes until read returns -1, appending each chunk to
			// the buffer.
			while (true) {
					len = in.read(data);
					
					if (len < 0) {

						break;

					}

					bout.write(data, 0, len);	
					}

			data = bout.toByteArray();

	    	strReply = new String(data, "UTF-8");

			// A reply that is only whitespace counts as a global error, without being parsed.
			if(strReply.trim().equals(""))
			{
				strResponse = getResources().getString(R.string.globalerror);
				return strResponse;
			}
			
			XMLParser xmlParseClazz = new XMLParser(22,getActivity());
			xmlParseClazz.parseDocument(strReply);
			String strReplyFromServer = xmlParseClazz.getResponse();

			// A SUCCESS reply returns "SUCCESS" only when totalquota is present and the quota
			// preferences are written.
			if(strReplyFromServer.equalsIgnoreCase("SUCCESS")){
				ArrayList<Hashtable<String, String>> arl = xmlParseClazz.getTotalList();
				if(arl!=null && arl.size()>0){
				Hashtable<String, String> tempTableData = arl.get(0);
				String totalquota = tempTableData.get("totalquota");
				String usedquota = tempTableData.get("usedquota");
				String filescount = tempTableData.get("fcount");
				String playtype = tempTableData.get("playtype");
				String enddate = tempTableData.get("enddate");
				if(totalquota!=null){
				editor = settings.edit();
				editor.putString("synctotalquota", totalquota);
				editor.putString("syncusedquota", usedquota);
				editor.putString("syncfilecount", filescount);
				editor.putString("playtype", playtype);
				editor.putString("enddate", enddate);
				editor.commit();				
				}
				else
					strResponse = getResources().getString(R.string.globalerror);

				}
				else
					strResponse = getResources().getString(R.string.globalerror);

				// strResponse is still null only if rows came back and totalquota was present,
				// meaning the preferences were written.
				if(strResponse == null)
					strResponse = "SUCCESS";
				return strResponse;
			}
			else if(strReplyFromServer.indexOf("INVALID SERVER ADDRESS")!=-1)
			{				
				// Starts the server-address lookup on its own thread and returns null.
				// onQuotaTaskCompleted does nothing for a null result.
				getServerThreadCall();
				return strResponse;
			}
			
			else{
			strResponse = xmlParseClazz.getErrorMessage();			
			return strResponse;
			}
	} catch (ClientProtocolException e) {
		// ClientProtocolException maps to protocolerror. Any IOException, including the
		// storageSpace one rethrown by the opener, maps to the no-internet message. Anything else
		// maps to ERROR_EXCEPTION.
		strResponse = getResources().getString(R.string.protocolerror); 
		
	} catch (IOException e) {
		strResponse = Utility.getNoInternetErrorMessage(context);
		
	} catch (Exception e) {
		strResponse = getResources().getString(R.string.ERROR_EXCEPTION);
		
	}
	finally {
		// Both streams are closed on every path. Closing a ByteArrayOutputStream has no effect,
		// but the network stream must be released.
		try {
			if(in!=null)
			in.close();
			if(bout!=null)
			bout.close();
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
			
		return strResponse;

	}
	/**
	 * Builds a form body of USERNAME and PASSWORD, plus pvtkey only when the key is non-empty,
	 * each URL-encoded as UTF-8. For example, user "a b" becomes USERNAME=a+b. It POSTs this over
	 * HTTPS asking for gzip and returns the response stream, which the caller must close.
	 */
	private InputStream OpenHttpConnectionForServerAddress(String strUrl,String username,String password,String strEncPass) throws IOException,ClientProtocolException{
		
		InputStream in=null;
		int response = 0;
		URL url = null;
		// A null key is treated like an empty one, so no pvtkey parameter is sent.
		if (strEncPass == null) {
			strEncPass = "";
		}
		try {
			
			String urlParameters ="USERNAME="+URLEncoder.encode(username, "UTF-8")+"&PASSWORD="+URLEncoder.encode(password, "UTF-8");
			if (!strEncPass.equals("")) {
				urlParameters =urlParameters+"&pvtkey="+URLEncoder.encode(strEncPass, "UTF-8");
			}
			
			if (response == 0) {
				url = new URL(strUrl);
			}
			
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();					
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent","IDriveOnline-Android("+Utility.getVersionName(context)+")");
			connection.setUseCaches (false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// The body must be written before getInputStream, which sends the request and throws
			// an IOException for an error status.
			DataOutputStream wr = new DataOutputStream (connection.getOutputStream ());
			wr.writeBytes (urlParameters);
			wr.flush ();
			wr.close ();			
		
			in = connection.getInputStream();
			String encodingType = connection.getContentEncoding();
			// The stream is wrapped only when the server actually answers with Content-Encoding
			// gzip; otherwise the raw stream is returned.
			if(encodingType!=null && encodingType.equalsIgnoreCase("gzip"))
				in = new GZIPInputStream(in);
			
			return in;

		} catch (ClientProtocolException e) {

			throw new ClientProtocolException(e.getMessage());
			

		} catch (IOException e) {

			
			// Every IOException is rethrown with the storageSpace text in place of the original
			// message.
			throw new IOException(getResources().getString(R.string.storageSpace));
			
		}
		
		
	}
/**
 * result stays "" until doInBackground stores the reply. onPostExecute reads it on the UI thread
 * through getResult.
 */
private class GetQuotaTask extends AsyncTask<Void, Void, Void> {

    	  
    	private String result="";
    	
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
			
			// Runs on the UI thread after doInBackground, so the dialogs and toasts below are
			// shown from there.
			onQuotaTaskCompleted();
			
		}
		public String getResult()
		{
			return result;
		}
    	
    }

/**
 * Returns early if the fragment has been detached, since everything below needs the activity. On
 * SUCCESS it reloads the quotas that getAccQuota stored.
 */
public void onQuotaTaskCompleted() {

	if (getActivity() == null)
		return;

	String strQuotaResponse = getQuotaTask.getResult();

	if (strQuotaResponse != null
			&& strQuotaResponse.equalsIgnoreCase("SUCCESS")) {
		SharedPreferences settings = getActivity().getSharedPreferences(
				"IDrivePrefFile", 0);
		totalQuota = settings.getString("synctotalquota", totalQuota);
		usedQuota = settings.getString("syncusedquota", usedQuota);
		
					totalspace = getFileSize(totalQuota);
		   			usedspace = getFileSize(usedQuota);
						
					// Example: used 5e9 and total 5e9 with no stored baseline fails the used <
					// total test, so ForFullQuota runs.
					Double dTotalQuota = Double.parseDouble(totalQuota);
					Double dUsedQuota = Double.parseDouble(usedQuota);
		            // When a baseline saved at quota-exceeded time exists, ForFullQuota runs
		            // whatever the comparison gives. Without a baseline it runs only when used is
		            // at least total.
		            if (settings
							.contains("totalQuotaWhenQuotaExceeded")) {
						Double dExceedQuota = Double
								.parseDouble(settings
										.getString(
												"totalQuotaWhenQuotaExceeded",
												usedQuota));

						if (dExceedQuota < dTotalQuota) {
							// A raised total: ForFullQuota finds the account upgraded and clears the Sync quota flag.
							ForFullQuota();
						} else {
							ForFullQuota();
						}

					} else {
						if (!(dUsedQuota < dTotalQuota)) {
							ForFullQuota();
						}
					}
	} else if (strQuotaResponse != null
			&& (strQuotaResponse.toLowerCase().indexOf(
					"invalid username or password") != -1
			|| strQuotaResponse.equalsIgnoreCase("INVALID PASSWORD")
			|| strQuotaResponse.equalsIgnoreCase("INVALID USER"))) {
		
		// A credential error, matched as a case-insensitive substring or as an exact reply,
		// deletes all stored data and shows the auto-login error.
		Utility.deleteAlldata(getActivity().getApplicationContext());
		Toast.makeText(
				getActivity().getApplicationContext(),
				R.string.Autologinderror,
				Toast.LENGTH_SHORT).show();					

	} else if ((strQuotaResponse != null)
			&& (strQuotaResponse.equalsIgnoreCase("you are trying to access a canceled account."))) {
		
		Utility.deleteAlldata(getActivity().getApplicationContext());
		Toast.makeText(
				getActivity().getApplicationContext(),
				R.string.Autologinderror,
				Toast.LENGTH_SHORT).show();
		

	} else if (strQuotaResponse != null && !strQuotaResponse.equals("")) {
		Toast.makeText(getActivity().getApplicationContext(),
				strQuotaResponse,Toast.LENGTH_SHORT).show();
		

	}

}
/**
 * Runs HttpUtils.getServerAddress on a new thread with the stored credentials and the application
 * context.
 */
private void getServerThreadCall()
{	
	Runnable getServerName = new Runnable(){
		@Override
		public void run() {
			
		SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
		String strUsername = settings.getString("idrivesync_username", "");
		String strPassword = settings.getString("idrivesync_password", "");
			HttpUtils.getServerAddress(strUsername,strPassword, context ,true);			
		}};
		new Thread(getServerName).start();
}
/**
 * Thresholds are 2^30 and 2^20 bytes, rounded half-up to two places. For example, "1572864" is 1.5
 * after the MB division and prints as "1.5 MB". Exactly 1073741824 falls into the MB branch as
 * "1024.0 MB". A non-numeric value parses as 0 and gives "0.0 KB".
 */
private String getFileSize(String file_size) {

	double file_sized = 0;
	try {
		file_sized = Double.valueOf(file_size);
	} catch (Exception e) {
	}
	String strQuota = "0";

	if (file_sized > 1.073741824E9) {
		file_sized = file_sized / 1.073741824E9;
		BigDecimal sizeBD = new BigDecimal(file_sized);
		sizeBD = sizeBD.setScale(2, BigDecimal.ROUND_HALF_UP);

		strQuota = sizeBD.doubleValue() + " GB";

	} else if (file_sized > 1.048576E6) {
		file_sized = file_sized / 1.048576E6;
		BigDecimal sizeBD = new BigDecimal(file_sized);
		sizeBD = sizeBD.setScale(2, BigDecimal.ROUND_HALF_UP);
		strQuota = sizeBD.doubleValue() + " MB";
	} else {
		file_sized = file_sized / 1024.0;
		BigDecimal sizeBD = new BigDecimal(file_sized);
		sizeBD = sizeBD.setScale(2, BigDecimal.ROUND_HALF_UP);
		strQuota = sizeBD.doubleValue() + " KB";
	}
	return strQuota;

}
/**
 * Utility decides from the current usedQuota and totalQuota fields. A non-upgraded account gets
 * dialog 1; an upgraded one has issyncquotafull set to "false".
 */
private void ForFullQuota() {
	boolean isAccountUpgraded = Utility.isAccountUpgraded(getActivity().getApplicationContext(),
			usedQuota, totalQuota);

	if (!isAccountUpgraded) {
		showDialog(1);
	} else {
		SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("issyncquotafull", "false");
		editor.commit();
		
	}
	
}

/**
 * Expects "STATUS:value" and removes the upgrade dialog first. "SUCCESS:abc" opens the upgrade
 * page with token abc, while "ERROR:text" shows text as a toast. A reply without a colon does
 * nothing.
 */
public void onGetTokenTaskCompleted(String strTokenResponse) {

	 removeUpgradeDialog();
	 if(strTokenResponse.indexOf(":")!=-1){
	 String[] strVal = strTokenResponse.split(":");
	 String token = strVal[1];			
	
	
	if(strVal[0].equalsIgnoreCase("SUCCESS"))
	{
		gotoUpgradePage(token);
	}				
	else{
		Utility.showToast(getActivity().getApplicationContext(), token);
		
	}

	 }
}
/**
 * Opens the page with ACTION_VIEW through the overridden startActivity, so checkLock is cleared
 * and onPause leaves it unset.
 */
public void gotoUpgradePage(String strOldAccountToken)
{
	String strWebURL = "https://www.storagehost.example/desktop/Auto?token="+strOldAccountToken;
	Intent i = new Intent(Intent.ACTION_VIEW);		
	i.setData(Uri.parse(strWebURL));
	startActivity( i);
	
}

/**
 * Dismisses the fragment tagged "dialog" if there is one. Errors are swallowed, so calling this
 * after the fragment is detached has no effect.
 */
public void removeDialog()
{    		 			 
	 try{
		 DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
		 if(dialogFragment != null){
			 dialogFragment.dismiss();
		 }
	 }
	 catch(Exception e){
		
	 }
	 
}

public void showDialog(int whichDialog) {

	// The previous "dialog" fragment is removed in the same transaction that show commits under
	// the same tag, so at most one such dialog exists.
	FragmentTransaction ft = getFragmentManager().beginTransaction();
	
	Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	if (prev != null) {
		ft.remove(prev);
	}
	 newFragment = new MyDialogfileFragment(this,whichDialog);
	 newFragment.show(ft, "dialog");

}
/**
 * Uses the activity's support fragment manager and the "upgrade" tag, which is separate from the
 * "dialog" fragment handled by showDialog.
 */
void removeUpgradeDialog(){
	
	Fragment upgradePrevFragment = getActivity().getSupportFragmentManager().findFragmentByTag("upgrade");
	if (upgradePrevFragment != null) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		ft.remove(upgradePrevFragment).commit();
	}
}
}
