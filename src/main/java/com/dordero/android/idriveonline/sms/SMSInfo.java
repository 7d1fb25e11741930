package com.dordero.android.idriveonline.sms;

import app.backup.SmsMessage;

/**
 * One message of a backed-up or phone SMS thread, under the names the sms screens use:
 * EventID is the event id, ContactName the name, sDate the sent date. The time zone of the
 * backup is kept beside it.
 */
public class SMSInfo extends SmsMessage {

	public String timeZone = null;

	public String getEventID() {
		return getEventId();
	}

	public void setEventID(String eventID) {
		setEventId(eventID);
	}

	public String getContactName() {
		return getName();
	}

	public void setContactName(String contactName) {
		setName(contactName);
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getsDate() {
		return getSentDate();
	}

	public void setsDate(String sDate) {
		setSentDate(sDate);
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
}
