package com.dordero.android.idriveonline.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dordero.android.idriveonline.util.ScheduleBackupAlarmHandlerClass;

import app.util.BackupScheduler;

/**
 * Target of the scheduled-backup alarms (request codes 0 to 7, one per weekday or one daily, set by
 * BackupScheduler, SetAlarmForScheduleBackup and the DatabaseHelpers). Runs the scheduled backup,
 * then sets the next alarm, because BackupScheduler's alarms fire once.
 */
public class ScheduleBroadcastReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Context appContext = context.getApplicationContext();
		new ScheduleBackupAlarmHandlerClass(appContext).handleAlarmTriggeredCase();
		new BackupScheduler(appContext).scheduleAlarms();
	}
}
