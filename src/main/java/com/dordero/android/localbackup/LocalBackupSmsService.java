package com.dordero.android.localbackup;

import android.database.Cursor;
import android.net.Uri;

import com.dordero.android.idriveonline.R;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Backs up the text messages to the Wi-Fi drive as sms.zip (sms.xml: Conversations/SMSThread/SMS, as the
 * cloud backup writes it). Started by UtilityLocalBackupAll.backupSms / BackupState.startSmsBackup.
 */
public class LocalBackupSmsService extends LocalBackupDataService {

	public LocalBackupSmsService() {
		super("LocalBackupSmsService");
	}

	@Override
	protected String listKey() {
		return "filelist_sms";
	}

	@Override
	protected String backupType() {
		return "Sms";
	}

	@Override
	protected String archiveName() {
		return "sms.zip";
	}

	@Override
	protected String xmlName() {
		return "sms.xml";
	}

	@Override
	protected String progressPreference() {
		return "backupProgressSms";
	}

	@Override
	protected boolean isStopped() {
		return UtilityLocalBackupAll.getSmsStatus();
	}

	@Override
	protected int failedMessage() {
		return R.string.ERROR_BACKUP_FAILED;
	}

	@Override
	protected int writeXml(XmlSerializer serializer) throws IOException {
		int count = 0;
		serializer.startTag("", "Conversations");
		serializer.attribute("", "isNew", "yes");
		serializer.startTag("", "Timezone");
		serializer.startTag("", "Zone");
		serializer.attribute("", "value", Calendar.getInstance().getTimeZone().getDisplayName());
		serializer.endTag("", "Zone");
		serializer.endTag("", "Timezone");

		ArrayList<String> threadIds = new ArrayList<String>();
		Cursor threads = getContentResolver().query(Uri.parse("content://sms/"), new String[] { "thread_id" },
				null, null, "date DESC");
		if (threads != null) {
			try {
				while (threads.moveToNext()) {
					String id = threads.getString(0);
					if (id != null && !threadIds.contains(id)) {
						threadIds.add(id);
					}
				}
			} finally {
				threads.close();
			}
		}
		for (String threadId : threadIds) {
			if (isStopped()) {
				break;
			}
			Cursor sms = getContentResolver().query(Uri.parse("content://sms/"),
					new String[] { "_id", "address", "type", "status", "read", "date", "body" },
					"thread_id=?", new String[] { threadId }, "date ASC");
			if (sms == null) {
				continue;
			}
			try {
				serializer.startTag("", "SMSThread");
				serializer.attribute("", "threadId", threadId);
				serializer.attribute("", "msgCount", String.valueOf(sms.getCount()));
				while (sms.moveToNext()) {
					serializer.startTag("", "SMS");
					attribute(serializer, "threadid", threadId);
					attribute(serializer, "eventid", sms.getString(0));
					attribute(serializer, "address", sms.getString(1));
					attribute(serializer, "type", sms.getString(2));
					attribute(serializer, "status", sms.getString(3));
					attribute(serializer, "read", sms.getString(4));
					attribute(serializer, "date", sms.getString(5));
					serializer.startTag("", "body");
					serializer.text(sms.getString(6) == null ? "" : sms.getString(6));
					serializer.endTag("", "body");
					serializer.endTag("", "SMS");
					count++;
				}
				serializer.endTag("", "SMSThread");
			} finally {
				sms.close();
			}
		}
		serializer.endTag("", "Conversations");
		return count;
	}
}
