/*
 * Runs a scheduled backup when an alarm fires, or starts an upload when a connectivity check
 * passes. handleAlarmTriggeredCase2 first asks AppUtils to start a backup if idle, with a
 * file-count check once the upload token is a day old. It then reads the upload-category table
 * into a map of category to modules and compares it with the category ids saved in preferences
 * under "scheduled_categories". Missing categories are bulk-inserted as module 3 rows, the sync
 * thread is started, and UploadCategoriesHandler runs on a new thread. onResult, the
 * CredentialCheckTask callback, starts the same upload directly when connected.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import account.CredentialCheckTask;

public class ScheduleBackupAlarmHandler implements CredentialCheckTask.ResultListener {
	Context context;
	private String logTag = "::::::::::::::: ScheduleBackupAlarmHandlerClass :::::::::::::::";
	private SharedPreferences prefs=null;
	private Editor prefsEditor=null;
	private Handler handler = null;
	
	public ScheduleBackupAlarmHandler(Context context) {
		this.context=context;
		// Preferences are opened once per instance under the app's prefs name in private mode, and
		// the editor is taken from them up front.
		prefs=context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
		prefsEditor=prefs.edit();
		handler=new Handler(Looper.getMainLooper());
	}


	@Override
	public void onResult(boolean connStatus, View parentView, int requestCode,
			String reason) {
		// Only connStatus is read; when it is true the upload runs on whatever thread delivers
		// this callback.
		if (connStatus) {
			AppLogger.appendLog(context, logTag+":Internet is available:calling UploadCategoriesHandler");
			new UploadCategoriesHandler(context).onBackupNowButtonClicked();
		}
		else
		{
			AppLogger.appendLog(context, logTag+":Internet is not available");
		}
		
	}


	public void handleAlarmTriggeredCase2() {
		
		AppLogger.appendLog(context, "Inside ScheduleBackupAlarmHandlerClass -> handleAlarmTriggeredCase()");
		boolean backupOverDew = false;
		Cursor cursor =null;
		
		long days = BackupUtility.getDaysSinceUploadTokenFetched(context.getApplicationContext());
		boolean checkFileCount = false;
		
		
		// Example: days 0 leaves checkFileCount false, while days 1 or more sets it true.
		if (days >= 1) {
			checkFileCount = true;
		}
		
		
		AppUtils.startBackupIfIdle(context.getApplicationContext(), backupOverDew, checkFileCount);
		
		
		AppLogger.appendLog(context, "ScheduleBackupAlarmHandlerClass:ALARAM triggered");
		
		// category -> modules that already queued it
		HashMap<Integer, ArrayList<Integer>> map=new HashMap<Integer, ArrayList<Integer>>();
		
		String proj[]=null;
		try
		{
			// A null projection returns every column; any exception while reading is printed and
			// leaves the map partly or fully empty.
			cursor =context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri,proj, null, null,null);
			if(cursor!=null && cursor.getCount()>0 && cursor.moveToFirst())
			{
				do
				{
					int cat=cursor.getInt(cursor.getColumnIndex(UploadColumns.category));
					int module=cursor.getInt(cursor.getColumnIndex(UploadColumns.module));
					AppLogger.appendLog(context, "ScheduleBackupAlarmHandlerClass:   module: "+module+" category: "+cat);
					
					ArrayList<Integer> modules=null;
					if(map.containsKey(cat))
					{
						modules=map.get(cat);
						modules.add(module);
					}
					else
					{
						modules=new ArrayList<Integer>();
						modules.add(module);
					}
					
					// The put is needed for a new key; for an existing key it stores the same list
					// object again.
					map.put(cat, modules);
				
				}while(cursor.moveToNext());
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		// An empty default set means the loop is skipped, catlist stays empty and "nil" is logged.
		Set<String> schCatSet=prefs.getStringSet("scheduled_categories", new HashSet<String>());
		AppLogger.appendLog(context, "ScheduleBackupAlarmHandlerClass:scheduled categories:"+Arrays.toString(schCatSet.toArray(new String[schCatSet.size()])));
		ArrayList<Integer> catlist=new ArrayList<Integer>();
		Iterator<String> itr=schCatSet.iterator();
		while (itr.hasNext()) {
			String category=itr.next();
			// Saved ids must be numeric strings, since parseInt throws on anything else and
			// nothing here catches it.
			if(map.containsKey(Integer.parseInt(category)))
			{
				ArrayList<Integer> modlst=map.get(Integer.parseInt(category));
				AppLogger.appendLog(context, "ScheduleBackupAlarmHandlerClass:  from module: "+Arrays.toString(modlst.toArray()));
				
				// already queued by one of the upload modules
				if(modlst.contains(3) || modlst.contains(1) || modlst.contains(2) || modlst.contains(4))
				{
					// Example: map {5:[3]} and saved {"5","7"} skips 5 and queues 7; a category
					// whose modules are all outside 1 to 4 is still queued.
					continue;
				}
			}
			
			catlist.add(Integer.parseInt(category));
			
		}
			
			
			
			
			if(catlist.size()>0)
			{
				// The array is sized to catlist, and cnt fills each slot in order.
				ContentValues values[]=new ContentValues[catlist.size()];
				int cnt=0;
				
				Iterator<Integer> itr1=catlist.iterator();
				
				while (itr1.hasNext()) {
					ContentValues contentValues=new ContentValues();
					contentValues.put(UploadColumns.category, itr1.next()); 
					// Rows are written as module 3, so on the next alarm the check above treats
					// these categories as already queued.
					contentValues.put(UploadColumns.module,Integer.valueOf(3));   
					contentValues.put(UploadColumns.IS_CURRENT,Integer.valueOf(0)); 
					values[cnt]=contentValues;
					++cnt;
				}
				// This insert is outside the try, so a provider failure propagates to the caller.
				context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.uploadCategoryTableUri, values);
				AppLogger.appendLog(context, "ScheduleBackupAlarmHandlerClass:categories added to DB:"+catlist.toString());
			}
			else
			{
				AppLogger.appendLog(context, "ScheduleBackupAlarmHandlerClass:categories added to DB:nil");
			}
			

		AppUtils.startSyncThread(context, false);	
		// The upload runs on its own thread, so this method returns without waiting for it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				new UploadCategoriesHandler(context).onBackupNowButtonClicked();
		
			}
		}).start();		
	}

}
