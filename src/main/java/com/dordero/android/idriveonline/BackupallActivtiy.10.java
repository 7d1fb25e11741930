package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.BackupAllAdapter;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class BackupallActivtiy extends IDriveActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.GetTokenTaskInterface {
	
	BackupAllAdapter oBackupAllAdapter;
    ScheduleBackup oScheduleBackup; 
    ListView olistView;
    CheckBox checkBox = null;
    /**
     * Receivers read indexes 0 to 5 and 8 of this list, so it must hold at least nine entries
     * before any of them fires. The capacity of 10 does not add entries.
     */
    ArrayList<String> oArrayList = new ArrayList<String>(10);
    
    TextView waitingText = null;

	public enum BackupType {
		Contacts, Calendar, Sms, CallLogs, Music, Photos, Videos, Apps, OtherFiles,empty
	}
	
    /**
     * Finds the contacts row among the ListView's current child views by matching its content
     * description to oArrayList index 0. Only rows on screen are children, so an off-screen
     * contacts row is not updated.
     */
    public class ResponseReceiverForBackupAllContact extends BroadcastReceiver
    {
	    	@Override
	        public void onReceive(Context context, Intent intent) { 
		    	final String result = intent.getStringExtra("contactresult");
				// View changes are posted to the UI thread. The other row receivers change views
				// directly inside onReceive.
				BackupallActivtiy.this.runOnUiThread(new Runnable() {
					public void run() {
						// Find the contacts row and update its progress views
						int countView = olistView.getChildCount();
						// The catch below skips any child whose lookup throws and moves on to the
						// next index.
						for(int i = 0;i<=countView;i++){
						try{
							View v = olistView.getChildAt(i);
							if(v.getContentDescription().equals(oArrayList.get(0))){
								ProgressBar mProgress = null;
								TextView progressText = null;
								ImageView cancel = null;
								// These locals shadow the checkBox and waitingText fields, so the
								// fields are never changed here.
								CheckBox checkBox = null;
								TextView waitingText = null;
								
								if(v != null){
									mProgress = (ProgressBar) v.findViewById(R.id.progress_bar);
									progressText = (TextView) v.findViewById(R.id.progress_text);
									cancel = (ImageView) v.findViewById(R.id.cancelImage);
									checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
									waitingText = (TextView)v.findViewById(R.id.waitingText);
								}
								// The matched row is first shown as busy. Only SUCCESS or
								// CANCELLED, matched ignoring case, reverts it below, so any other
								// result leaves the spinner running.
								cancel.setVisibility(View.VISIBLE);
								mProgress.setVisibility(View.VISIBLE);
								mProgress.setIndeterminate(true);
								
								waitingText.setVisibility(View.INVISIBLE);
								
				               if(result.equalsIgnoreCase("SUCCESS")) 
				               {
				            	    mProgress.setIndeterminate(false);
				            	    mProgress.setVisibility(View.INVISIBLE);
				            	    progressText.setText("");
				            	    progressText.setVisibility(View.INVISIBLE);
				            	    
				            	    waitingText.setVisibility(View.INVISIBLE);
				            	    
				            	    cancel.setVisibility(View.INVISIBLE);
				            	    checkBox.setVisibility(View.VISIBLE); 
				            	  
				               }
				               if(result.equalsIgnoreCase("CANCELLED")) 
				               {
				            	   mProgress.setIndeterminate(false);
				            	    mProgress.setVisibility(View.INVISIBLE);
				            	    progressText.setText("");
				            	    progressText.setVisibility(View.INVISIBLE);
				            	    
				            	    waitingText.setVisibility(View.INVISIBLE);
				            	    
				            	    cancel.setVisibility(View.INVISIBLE);
				            	    checkBox.setVisibility(View.VISIBLE); 
				            	   
				            	}
				               // Stops at the first matching row. Unlike the other receivers, this
				               // one does not notify the adapter.
				               return;
							}
						}catch(Exception e){
							continue;
						}
					}
			}
					});
					
    	}
    }
    public class ResponseReceiverForBackupAllCalendar extends BroadcastReceiver
    {
            @Override
            public void onReceive(Context context, Intent intent) {
            	// A missing extra leaves result null, which throws at the comparison below and is
            	// swallowed by the catch for that row.
            	String result = intent.getStringExtra("calendarresult");
            	int countView = olistView.getChildCount();
        		for(int i = 0;i<=countView;i++){
        			try{
        				View v = olistView.getChildAt(i);
            			if(v.getContentDescription().equals(oArrayList.get(1))){
            				ProgressBar mProgress = null;
            				ImageView cancel = null;
            				CheckBox checkBox = null;
            				TextView waitingText = null;
            				
            				if(v != null){
                				mProgress = (ProgressBar) v.findViewById(R.id.progress_bar);
                				cancel = (ImageView) v.findViewById(R.id.cancelImage);
                                checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
                                waitingText = (TextView)v.findViewById(R.id.waitingText);
                				
                				}
            				cancel.setVisibility(View.VISIBLE);
            				mProgress.setVisibility(View.VISIBLE);
            				mProgress.setIndeterminate(true);
            				waitingText.setVisibility(View.INVISIBLE);
            				
                           if(result.equalsIgnoreCase("SUCCESS")) 
                           {
                        	   mProgress.setIndeterminate(false);
                        	   mProgress.setVisibility(View.INVISIBLE);
                        	   waitingText.setVisibility(View.INVISIBLE);	    
                        	   cancel.setVisibility(View.INVISIBLE);
                        	   checkBox.setVisibility(View.VISIBLE);	    
                           }
                           if(result.equalsIgnoreCase("CANCELLED")) 
                           {
                        	   mProgress.setVisibility(View.INVISIBLE);
                        	   waitingText.setVisibility(View.INVISIBLE);	    
                        	   cancel.setVisibility(View.INVISIBLE);
                        	   checkBox.setVisibility(View.VISIBLE);
            				}
            				break;
            			}
        			}
        			catch(Exception e){
        				continue;
        				}
        		}
        		// The list is refreshed even when no row matched.
        		oBackupAllAdapter.notifyDataSetChanged();
        	}
    }
    
    public class ResponseReceiverForBackupAllSMS extends BroadcastReceiver
    {
            @Override
            public void onReceive(Context context, Intent intent) {
            	String result = intent.getStringExtra("smsresult");
            	int countView = olistView.getChildCount();
        		for(int i = 0;i<=countView;i++){
        			try{
        				View v = olistView.getChildAt(i);
            			if(v.getContentDescription().equals(oArrayList.get(2))){
            				ProgressBar mProgress = null;
            				ImageView cancel = null;
            				CheckBox checkBox = null;
            				TextView waitingText = null;
            				
            				if(v != null){
                				mProgress = (ProgressBar) v.findViewById(R.id.progress_bar);
                				cancel = (ImageView) v.findViewById(R.id.cancelImage);
                				checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
                				waitingText = (TextView)v.findViewById(R.id.waitingText);
                				
                				}
            				cancel.setVisibility(View.VISIBLE);
            				mProgress.setVisibility(View.VISIBLE);
            				mProgress.setIndeterminate(true);
            				waitingText.setVisibility(View.INVISIBLE);
            				
                           if(result.equalsIgnoreCase("SUCCESS")) 
                           {    
                        	   mProgress.setIndeterminate(false);
                        	   mProgress.setVisibility(View.INVISIBLE);
                        	   // SMS and call logs clear the waiting text but leave it VISIBLE,
                        	   // whereas contacts and calendar hide it.
                        	   waitingText.setText("");
                        	   waitingText.setVisibility(View.VISIBLE);

                        	   cancel.setVisibility(View.INVISIBLE);
                        	   checkBox.setVisibility(View.VISIBLE);	    
                           }
                           if(result.equalsIgnoreCase("CANCELLED")) 
                           {
                        	   mProgress.setIndeterminate(false);
                        	   mProgress.setVisibility(View.INVISIBLE);
                        	   waitingText.setText("");
                        	   waitingText.setVisibility(View.VISIBLE);

                        	   cancel.setVisibility(View.INVISIBLE);
                        	   checkBox.setVisibility(View.VISIBLE);	    
            				}
            				break;
            			}
        			}
        			catch(Exception e){
        				continue;
        				}
        		}
        		oBackupAllAdapter.notifyDataSetChanged();
        	}
    }
    
    public class ResponseReceiverForBackupAllCallLogs extends BroadcastReceiver
    {
            @Override
            public void onReceive(Context context, Intent intent) {
            	String result = intent.getStringExtra("calllogsresult");
            	int countView = olistView.getChildCount();
        		for(int i = 0;i<=countView;i++){
        			try{
        				View v = olistView.getChildAt(i);
            			if(v.getContentDescription().equals(oArrayList.get(3))){
            				ProgressBar mProgress = null;
            				ImageView cancel = null;
            				CheckBox checkBox = null;
            				TextView waitingText = null;
            				
            				if(v != null){
                				mProgress = (ProgressBar) v.findViewById(R.id.progress_bar);
                				cancel = (ImageView) v.findViewById(R.id.cancelImage);
                				checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
                				waitingText = (TextView)v.findViewById(R.id.waitingText);
                				
                				}
            				cancel.setVisibility(View.VISIBLE);
            				mProgress.setVisibility(View.VISIBLE);
            				mProgress.setIndeterminate(true);
            				waitingText.setVisibility(View.INVISIBLE);
            				
                           if(result.equalsIgnoreCase("SUCCESS")) 
                           {
                        	   mProgress.setIndeterminate(false);
                        	   mProgress.setVisibility(View.INVISIBLE);
                        	   waitingText.setText("");
                        	   waitingText.setVisibility(View.VISIBLE);

                        	   cancel.setVisibility(View.INVISIBLE);
                        	   checkBox.setVisibility(View.VISIBLE);	    
                           }
                           if(result.equalsIgnoreCase("CANCELLED")) 
                           {
                        	   mProgress.setIndeterminate(false);
                        	   mProgress.setVisibility(View.INVISIBLE);
                        	   waitingText.setText("");
                        	   waitingText.setVisibility(View.VISIBLE);

                        	   cancel.setVisibility(View.INVISIBLE);
                        	   checkBox.setVisibility(View.VISIBLE);	    
            				}
            				break;
            			}
        			}
        			catch(Exception e){
        				continue;
        				}
        		}
        		oBackupAllAdapter.notifyDataSetChanged();
        	}
    }
    
    public class ResponseReceiverForBackupAllPhotos extends BroadcastReceiver
    {
            @Override
            public void onReceive(Context context, Intent intent) {
            	// Defaults to 1 when the sender omits the extra.
            	int uploadsLeft = intent.getIntExtra("uploadsleft", 1);
        		String result = intent.getStringExtra("uploadresult");
        		String backupType = intent.getStringExtra("backuptype");
            	// Enum valueOf throws if backuptype is null or is not an exact, case-sensitive
            	// BackupType name.
            	switch (BackupType.valueOf(backupType)) {
            	case Photos:

            		onReceiveForUpload(uploadsLeft, result, backupType);
            		// Here result must be non-null. A result containing "Selected" marks the row
            		// checked again.
            		if(result.contains("Selected")){ 
            			// Key "4" is paired with oArrayList index 4, and key "5" below with index
            			// 5. The key and the index must change together.
            			oBackupAllAdapter.oCheckeditems.put("4", oArrayList.get(4));
            			oBackupAllAdapter.notifyDataSetChanged();
            			}
            		break;
            	case Videos:
            		onReceiveForUpload(uploadsLeft, result, backupType);
            		if(result.contains("Selected")){ 
            			oBackupAllAdapter.oCheckeditems.put("5", oArrayList.get(5));
            			oBackupAllAdapter.notifyDataSetChanged();
            			}
            		break;
            	case Apps:
            		onReceiveForUpload(uploadsLeft, result, backupType);
            		break;
            	default:
            		break;
            	}
            	oBackupAllAdapter.notifyDataSetChanged();
        		
        		oBackupAllAdapter.notifyDataSetChanged();
        	}
    }
    
    public class ResponseReceiverForBackupAllOtherFiles extends BroadcastReceiver
    {
            @Override
            public void onReceive(Context context, Intent intent) {
            	int uploadsLeft = intent.getIntExtra("uploadsleft", 1);
        		String result = intent.getStringExtra("uploadresult");
        		String backupType = intent.getStringExtra("backuptype");
            	onReceiveForUpload(uploadsLeft, result, backupType);
            	// Only this upload receiver guards against a missing uploadresult.
            	if(result!=null)
        		if(result.contains("Selected")){ 
            		// Key "8" is paired with oArrayList index 8.
            		oBackupAllAdapter.oCheckeditems.put("8", oArrayList.get(8));
            	}
            	oBackupAllAdapter.notifyDataSetChanged();
        	}
    }
    
    // Receiver for the save button click
    public class ResponseReceiverForSaveClicked extends BroadcastReceiver
    {
            @Override
            public void onReceive(Context context, Intent intent) {
    			SharedPreferences pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
    	    	// Each broadcast replaces the oScheduleBackup field with a fresh instance.
    	    	oScheduleBackup = ScheduleBackup.newInstance();
    	    	oScheduleBackup.setContext(context);

            	SharedPreferences oSharedPreferences = context.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE); 
            	// Schedule status lives in the shared "IDrivePrefFile", while "Save Clicked" is
            	// read from the per-user file named by Utility.
            	if(!oSharedPreferences.getString("schedulestatus","").equalsIgnoreCase("started"))
            	{
                    if(pref.getBoolean("Save Clicked", false)) 
                    {
		    	    	}else{}
	    	    	} 
        	}
    }
    // Receiver to Update the list of items with checkbox clicked
    public class ResponseReceiverToUpdateAdapter extends BroadcastReceiver
    {
            @Override
            public void onReceive(Context context, Intent intent) {
            	// Captured as final so the posted Runnable can read it on the UI thread.
            	final String typeid = intent.getStringExtra("type_id");
            		runOnUiThread(new Runnable() {
						public void run() {
						if(oBackupAllAdapter != null){
			            	oBackupAllAdapter.notifyDataSetChanged();
						}
						// An empty type_id is treated like a missing one. "Schedule", ignoring
						// case, takes the schedule branch. Any other value is used as a list
						// index.
						if(typeid != null && !typeid.equalsIgnoreCase(""))	{
							if(typeid.equalsIgnoreCase("Schedule"))
			            	{
							// An empty status, the default, falls into the not-started branches
							// below.
							String ScheduleStatus = getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE).getString("schedulestatus","");
							final SharedPreferences pref = getApplicationContext().getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()), 0);
							oScheduleBackup = ScheduleBackup.newInstance();
							oScheduleBackup.setContext(getApplicationContext());
							
						    if(!ScheduleStatus.equalsIgnoreCase("started"))
							{
                                if(ScheduleStatus.equals("finished"))
                                {
                                	if(pref.getBoolean("Save Clicked", false)){
                                		if(ScheduleBackup.frequency.equals("noSchedule"))
                                			{}
	                                		}
								}
                                else{
                                	if(pref.getBoolean("Save Clicked", false)){
                                		if(ScheduleBackup.frequency.equals("noSchedule"))
                                			{}
									}
                                	}
							}
						    else{}
			        		}
							else {
								// typeid must be a decimal index within oArrayList. Otherwise
								// parseInt or get throws on the UI thread. The same string is the
								// checked-items key, so "4" pairs with index 4.
								oBackupAllAdapter.oCheckeditems.put(typeid, oArrayList.get(Integer.parseInt(typeid)));
							}
						}
						}
            		});
            	}
    }
    
    public class ResponseReceiverToUpdateCheckitems extends BroadcastReceiver
    {
            @Override
            public void onReceive(Context context, Intent intent) {
            	
            	final String typeid = intent.getStringExtra("type_id");
        		runOnUiThread(new Runnable() {
					public void run() {
						// Removal happens only when type_id is present. The key is the raw extra
						// string, so it must match the form used when it was put.
						if(typeid != null)
		            	oBackupAllAdapter.oCheckeditems.remove(""+typeid);
		            	
						if(oBackupAllAdapter != null){
			            	oBackupAllAdapter.notifyDataSetChanged();
						}
					}
        		});
            	}
    }
    /**
     * Background task that clears all photos or all videos depending on Type.
     */
    public class removeTask extends AsyncTask<Uri, Void, String> {
		private String Type;
		private BackupallActivtiy activity;
		private String strResult = "";
		/**
		 * The constructor is private, so only the enclosing activity can create this task.
		 */
		private removeTask(BackupallActivtiy oactivity, String type) {

			this.activity = oactivity;
			Type = type;
		}

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(Uri... params) {
		
				// Type is compared, ignoring case, against the localized photopacks and videopacks
				// string resources. Callers must pass that same resource text, and any other type
				// does nothing.
				if(Type.equalsIgnoreCase(BackupallActivtiy.this.getResources().getString(R.string.photopacks))){
		        	removeAllPhotos();
				}else if(Type.equalsIgnoreCase(BackupallActivtiy.this.getResources().getString(R.string.videopacks))){
					removeAllVideos();
				}
			// Always returns null, and onPostExecute does nothing with the result.
			return null;
			
		}
		@Override
		protected void onPostExecute(String unused) {
			
			}
	}
}
