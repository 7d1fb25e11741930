package com.dordero.android.localbackup;

import android.database.Cursor;
import android.provider.CalendarContract;

import com.dordero.android.idriveonline.R;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Backs up the calendar events to the Wi-Fi drive as events.zip (events.xml: events/event, as the cloud
 * backup writes it). Started by UtilityLocalBackupAll.backupCalendar / BackupState.startCalendarBackup.
 */
public class LocalBackupCalendarService extends LocalBackupDataService {

	public LocalBackupCalendarService() {
		super("LocalBackupCalendarService");
	}

	@Override
	protected String listKey() {
		return "filelist_calendar";
	}

	@Override
	protected String backupType() {
		return "Calendar";
	}

	@Override
	protected String archiveName() {
		return "events.zip";
	}

	@Override
	protected String xmlName() {
		return "events.xml";
	}

	@Override
	protected String progressPreference() {
		return "backupProgressCalendar";
	}

	@Override
	protected boolean isStopped() {
		return UtilityLocalBackupAll.getCalendarStatus();
	}

	@Override
	protected int failedMessage() {
		return R.string.EVENTS_BACKUP_FAILED;
	}

	@Override
	protected int writeXml(XmlSerializer serializer) throws IOException {
		int count = 0;
		serializer.startTag("", "events");
		Cursor cursor = getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[] { CalendarContract.Events._ID, CalendarContract.Events.ACCOUNT_TYPE,
						CalendarContract.Events.CALENDAR_DISPLAY_NAME, CalendarContract.Events.TITLE,
						CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION,
						CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
						CalendarContract.Events.EVENT_TIMEZONE, CalendarContract.Events.ALL_DAY,
						CalendarContract.Events.CALENDAR_ID },
				CalendarContract.Events.DELETED + "=0", null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext() && !isStopped()) {
					serializer.startTag("", "event");
					serializer.startTag("", "calendar");
					element(serializer, "calendarType", cursor.getString(10));
					element(serializer, "calendarTitle", cursor.getString(2));
					serializer.endTag("", "calendar");
					element(serializer, "eventIdentifier", cursor.getString(0));
					element(serializer, "account_type", cursor.getString(1));
					element(serializer, "title", cursor.getString(3));
					element(serializer, "location", cursor.getString(4));
					element(serializer, "notes", cursor.getString(5));
					element(serializer, "startDate", cursor.getString(6));
					element(serializer, "endDate", cursor.getString(7));
					element(serializer, "timeZone", cursor.getString(8));
					element(serializer, "isAllDay", cursor.getString(9));
					serializer.endTag("", "event");
					count++;
				}
			} finally {
				cursor.close();
			}
		}
		serializer.endTag("", "events");
		return count;
	}
}
