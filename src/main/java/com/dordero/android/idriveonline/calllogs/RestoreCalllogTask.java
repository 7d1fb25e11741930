/*
 * Restores selected call-log entries on a background thread. restoreCalllog keeps the entries of
 * calllogList whose numeric event ID is in selectedList. It can then delete the device's whole
 * call log, and it inserts each kept entry through the content resolver. onPostExecute notifies
 * the stored interface, and setActivity can replace that interface before completion.
 */
package com.dordero.android.idriveonline.calllogs;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;

import com.dordero.android.idriveonline.util.AsyncTask;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Task that restores the selected call logs to the device
 */
public class RestoreCalllogTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * When true, every existing call-log row is deleted before any insert.
	 */
	private boolean isDelete;
	private ArrayList<Long> selectedList;
	private Activity myCon;
	private Hashtable<Integer, CallLogInfo> calllogList;
	private String strversion;
	private Boolean isMyPhone;
	private String strSelectedDrivePath;
	private RestoreCalllogTaskInterface restoreInterface;
	
	interface RestoreCalllogTaskInterface {
		void onRestoreCalllogTaskCompleted();
	}
	
	RestoreCalllogTask(RestoreCalllogTaskInterface restoreInterface,
			Activity myCon, boolean isDelete, ArrayList<Long> selectedList,
			Hashtable<Integer, CallLogInfo> calllogList,
			String strversion,
			Boolean isMyPhone,
			String strSelectedDrivePath
			, boolean isCalllogsSelected
			) {
		this.restoreInterface = restoreInterface;
		this.myCon = myCon;
		this.isDelete = isDelete;
		this.selectedList = selectedList;
		this.calllogList = calllogList;
		this.strversion = strversion;
		this.isMyPhone = isMyPhone;
		this.strSelectedDrivePath = strSelectedDrivePath;
    }

	@Override
	protected Void doInBackground(Void... arg0) {
		restoreCalllog();
		
    	return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		this.restoreInterface.onRestoreCalllogTaskCompleted();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	void setActivity(RestoreCalllogTaskInterface restoreInterface) {
		this.restoreInterface = restoreInterface;
	}
	
	private void restoreCalllog() {
		String eventID = "";
		
		try {
			ArrayList<CallLogInfo> myCallLogList = new ArrayList<CallLogInfo>();
				
			// Looks up Integer keys 0 through size()-1, and a key with no entry yields null and is
			// skipped. For example, with keys 0, 1 and 2 holding event IDs "10", "11" and "12" and
			// a selectedList of [11], only the second entry is restored.
			for (int iRecordCount = 0;iRecordCount < calllogList.size();iRecordCount++)	{
				CallLogInfo currentLogInfo = calllogList.get(iRecordCount);
					
				if (currentLogInfo != null)	{
					eventID = currentLogInfo.getEventID();
					// An entry with a non-numeric event ID is skipped.
					try {
						if(selectedList.contains(Long.parseLong(eventID)))
							myCallLogList.add(currentLogInfo);
					} catch(NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			
			this.RestoreCalllog(myCallLogList);
			
		} catch(Exception e) {
    		 e.printStackTrace();
		}
	}
	
	private void RestoreCalllog(ArrayList<CallLogInfo> myCallLogList) throws ParseException
	{	
		if(isDelete) {
			removeAllCalllog();
		}
		
		// isCancelled is checked before each insert, so a cancel stops after the current entry.
		// Rows already inserted, and an earlier delete, stay in place.
		for (int calllogCount = 0; calllogCount < myCallLogList.size() && !isCancelled();calllogCount++) {
			CallLogInfo calllogInfo = myCallLogList.get(calllogCount);
			try {
				RestoreEvent(calllogInfo);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void RestoreEvent(CallLogInfo calllogInfo) throws ParseException
	{
		ContentValues values = new ContentValues();
		
		values.clear();
		values.put(CallLog.Calls._ID, calllogInfo.getEventID());
		values.put(CallLog.Calls.TYPE, calllogInfo.getCallLogType());
		// A name of exactly "Unknown" is stored as no cached name.
		values.put(CallLog.Calls.CACHED_NAME, "Unknown".equals(calllogInfo.getName())? null : calllogInfo.getName());
		values.put(CallLog.Calls.NUMBER, calllogInfo.getNumber());
		// Wrapping in Date and calling getTime gives back the same millisecond value as getDate().
		values.put(CallLog.Calls.DATE, new Date(calllogInfo.getDate()).getTime());
		values.put(CallLog.Calls.DURATION, calllogInfo.getDuration());
		
		myCon.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}
	
	public int removeAllCalllog() {
		// A null selection and null arguments match every row; the number of deleted rows is
		// returned.
		int numberDeleted = myCon.getContentResolver().delete( 
				Uri.parse("content://call_log/calls"),null,null);
		
		return numberDeleted ;
	}
}
