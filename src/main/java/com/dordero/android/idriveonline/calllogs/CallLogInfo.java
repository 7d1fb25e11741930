package com.dordero.android.idriveonline.calllogs;

import app.calllog.CallLogEntry;

/**
 * One call of a call log backup, under the names the call log screens and the restore use.
 */
public class CallLogInfo extends CallLogEntry {

	public String getCallLogType() {
		return getType();
	}

	/** The call's _ID, under the name the call log screens use. */
	public String getEventID() {
		return getIdentifier();
	}

	public void setEventID(String eventID) {
		setIdentifier(eventID);
	}
}
