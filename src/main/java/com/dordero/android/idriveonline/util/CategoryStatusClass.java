/*
 * Holds one process-wide set of status strings, one per backup category, which any caller can set
 * and read. getInstance lazily creates the single instance under the class lock, and the setters
 * are synchronized. getCategory_status lets callers read a status by numeric category index.
 */
package com.dordero.android.idriveonline.util;

public class CategoryStatusClass {

	private static volatile CategoryStatusClass INSTANCE = null;

	/**
	 * All statuses start as empty strings, and clearAllCategoryStatus returns them to that state.
	 */
	private String contacts_status = "", photos_status = "", videos_status = "", calendar_status = "", callogs_status = "", sms_status = "", music_status = "", otherfiles_status = "";

	private CategoryStatusClass() {
	}

	/**
	 * Synchronized so that two threads calling it first at the same time still share one instance.
	 */
	public static synchronized CategoryStatusClass getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CategoryStatusClass();
		}
		return INSTANCE;
	}

	public void clearAllCategoryStatus() {
		contacts_status = "";
		photos_status = "";
		videos_status = "";
		calendar_status = "";
		callogs_status = "";
		sms_status = "";
		music_status = "";
		otherfiles_status = "";
	}

	public synchronized void setContacts_status(String contacts_status) {
		this.contacts_status = contacts_status;
	}

	public synchronized void setPhotos_status(String photos_status) {
		this.photos_status = photos_status;
	}

	public synchronized void setVideos_status(String videos_status) {
		this.videos_status = videos_status;
	}

	public synchronized void setCalendar_status(String calendar_status) {
		this.calendar_status = calendar_status;
	}

	public synchronized void setCallogs_status(String callogs_status) {
		this.callogs_status = callogs_status;
	}

	public synchronized void setSms_status(String sms_status) {
		this.sms_status = sms_status;
	}

	public synchronized void setMusic_status(String music_status) {
		this.music_status = music_status;
	}

	public synchronized void setOtherfiles_status(String otherfiles_status) {
		this.otherfiles_status = otherfiles_status;
	}

	public String getContacts_status() {
		return contacts_status;
	}

	public String getPhotos_status() {
		return photos_status;
	}

	public String getVideos_status() {
		return videos_status;
	}

	public String getCalendar_status() {
		return calendar_status;
	}

	public String getCallogs_status() {
		return callogs_status;
	}

	public String getSms_status() {
		return sms_status;
	}

	public String getMusic_status() {
		return music_status;
	}

	public String getOtherfiles_status() {
		return otherfiles_status;
	}

	/**
	 * The index order is contacts, photos, videos, calendar, SMS, call logs, music, other files,
	 * so SMS comes before call logs, unlike the field order. For example, 5 returns the call log
	 * status, and any index outside 0 to 7 returns an empty string.
	 */
	public String getCategory_status(int index) {
		switch (index) {
		case 0:
			return this.getContacts_status();
		case 1:
			return this.getPhotos_status();
		case 2:
			return this.getVideos_status();
		case 3:
			return this.getCalendar_status();
		case 4:
			return this.getSms_status();
		case 5:
			return this.getCallogs_status();
		case 6:
			return this.getMusic_status();
		case 7:
			return this.getOtherfiles_status();
		default:
			return "";
		}
	}

}
