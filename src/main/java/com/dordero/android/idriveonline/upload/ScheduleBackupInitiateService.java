/*
 * Starts a scheduled backup when its intent arrives by creating a ScheduleBackup, handing it the
 * application context, and calling startAutoBackup.
 */
package com.dordero.android.idriveonline.upload;

import android.app.IntentService;
import android.content.Intent;

import com.dordero.android.idriveonline.ScheduleBackup;

/**
 * To initiate the scheduled backup
 */
public class ScheduleBackupInitiateService extends IntentService{

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		ScheduleBackup oScheduleBackup = ScheduleBackup.newInstance();
		oScheduleBackup.setContext(getApplicationContext());
		oScheduleBackup.startAutoBackup(getApplicationContext());
	}
	
	 public ScheduleBackupInitiateService() {
	        super(null);
	    }

}
