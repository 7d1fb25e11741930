package com.dordero.android.localbackup;

import android.database.Cursor;
import android.provider.CallLog;

import com.dordero.android.idriveonline.R;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Backs up the call log to the Wi-Fi drive as calllogs.zip (calllogs.xml: callLog/call, as the cloud backup
 * writes it). Started by UtilityLocalBackupAll.backupCalllogs / BackupState.startCallLogBackup.
 */
public class LocalBackupCallLogService extends LocalBackupDataService {

	public LocalBackupCallLogService() {
		super("LocalBackupCallLogService");
	}

	@Override
	protected String listKey() {
		return "filelist_calllogs";
	}

	@Override
	protected String backupType() {
		return "CallLogs";
	}

	@Override
	protected String archiveName() {
		return "calllogs.zip";
	}

	@Override
	protected String xmlName() {
		return "calllogs.xml";
	}

	@Override
	protected String progressPreference() {
		return "backupProgressCalllog";
	}

	@Override
	protected boolean isStopped() {
		return UtilityLocalBackupAll.getCallLogsStatus();
	}

	@Override
	protected int failedMessage() {
		return R.string.CALLLOGS_BACKUP_FAILED;
	}

	@Override
	protected int writeXml(XmlSerializer serializer) throws IOException {
		int count = 0;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", new Locale("en"));
		serializer.startTag("", "callLog");
		Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls._ID, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME,
						CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION },
				null, null, CallLog.Calls.DATE + " DESC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext() && !isStopped()) {
					String type = cursor.getString(1);
					// Missed, voicemail and rejected calls are written as incoming calls.
					if ("4".equals(type) || "5".equals(type) || "6".equals(type)) {
						type = "1";
					}
					serializer.startTag("", "call");
					attribute(serializer, "callLogIdentifier", cursor.getString(0));
					attribute(serializer, "name", cursor.getString(2) == null ? "Unknown" : cursor.getString(2));
					attribute(serializer, "callLogType", type);
					attribute(serializer, "number", cursor.getString(3));
					attribute(serializer, "date", formatter.format(new Date(cursor.getLong(4))));
					attribute(serializer, "duration", cursor.getString(5));
					serializer.endTag("", "call");
					count++;
				}
			} finally {
				cursor.close();
			}
		}
		serializer.endTag("", "callLog");
		return count;
	}
}
