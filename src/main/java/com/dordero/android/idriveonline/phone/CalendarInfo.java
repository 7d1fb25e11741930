package com.dordero.android.idriveonline.phone;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class CalendarInfo provides access to a Calendar Event information 
 * 
 */
public class CalendarInfo implements Serializable{
	
	/**
	 * Instances are passed through a Bundle as Serializable, so field changes must stay compatible
	 * with this fixed version id.
	 */
	private static final long serialVersionUID = 1L ;
		
	public String EventID = null;
	public String AccountType = null;
	/**
	 * AccountName and hasAlarm default to "", while the other strings default to null.
	 */
	public String AccountName = "";
	public String Calendar_ID = null;
	public String title = null;
	public String eventLocation = null;
	public String description = null;
	/**
	 * Epoch milliseconds, null until set. Callers that unbox or format them throw on null.
	 */
	public Long dtstart = null;
	public Long dtend = null;
	public String url = null;
	/**
	 * Time zone id given to TimeZone.getTimeZone; an unknown id resolves to GMT.
	 */
	public String eventTimezone = null;
	public String hasAlarm = "";
	public String rrule = null;
	/**
	 * "1" (compared ignoring case) marks an all-day event and triggers the GMT shift in the
	 * details view.
	 */
	public String allDay = "0";
	/**
	 * Null means no reminders. Each entry must parse as a number, which the details view divides
	 * by 60 for display.
	 */
	public ArrayList<String> reminderMin = null;
	public Integer freq = null;
	public Integer interval = null;
    public String byDate = null;
    public String byDay = null;
    public ArrayList<String> reminderMethod = null;
	
	/**
	 * Returns the EventID of a CalendarInfo
	 *
	 * @return String
	 */
	public String getEventID() {
		return EventID;
	}
	
	/**
	 * Initializes a EventID for a CalendarInfo
	 *
	 * @param eventId
	 */
	public void setEventID(String  eventId) {
		EventID = eventId;
	}
	
	/**
	 * Returns the AccountType of a CalendarInfo
	 *
	 * @return String
	 */
	public String getAccountType() {
		return AccountType;
	}
	
	/**
	 * Initializes a AccountType for a CalendarInfo
	 *
	 * @param accType
	 */
	public void setAccountType(String accType) {
		AccountType = accType;
	}
	
	/**
	 * Returns the AccountName of a CalendarInfo
	 *
	 * @return String
	 */
	public String getAccountName() {
		return AccountName;
	}
	
	/**
	 * Initializes a AccountName for a CalendarInfo
	 *
	 * @param accName
	 */
	public void setAccountName(String accName) {
		AccountName = accName;
	}
	
	/**
	 * Returns the Title of a CalendarInfo
	 *
	 * @return String
	 */
	public String gettitle() {
		return title;
	}
	
	/**
	 * Initializes a title for a CalendarInfo
	 *
	 * @param eventTitle
	 */
	public void settitle(String eventTitle) {
		title = eventTitle;
	}
	
	/**
	 * Returns the EventLocation of a CalendarInfo
	 *
	 * @return String
	 */
	public String getEventLocation() {
		return eventLocation;
	}
	
	/**
	 * Initializes a EventLocation for a CalendarInfo
	 *
	 * @param eventLoc
	 */
	public void setEventLocation(String eventLoc) {
		eventLocation = eventLoc;
	}
	
	/**
	 * Returns the Description of a CalendarInfo
	 *
	 * @return String
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Initializes a Description for a CalendarInfo
	 *
	 * @param eventDesc
	 */
	public void setDescription(String eventDesc) {
		description = eventDesc;
	}
	
	/**
	 * Returns the StartTime of a CalendarInfo
	 *
	 * @return Long
	 */
	public Long getStartTime() {
		return dtstart;
	}
	
	/**
	 * Initializes a StartTime for a CalendarInfo
	 *
	 * @param startTime
	 */
	public void setStartTime(Long startTime) {
		dtstart = startTime;
	}
	
	/**
	 * Returns the EndTime of a CalendarInfo
	 *
	 * @return Long
	 */
	public Long getEndTime() {
		return dtend;
	}
	
	/**
	 * Initializes a EndTime for a CalendarInfo
	 *
	 * @param endTime
	 */
	public void setEndTime(Long endTime) {
		dtend = endTime;
	}
	

	/**
	 * Returns the URL of a CalendarInfo
	 *
	 * @return String
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * Initializes a Url for a CalendarInfo
	 *
	 * @param CalendarUrl
	 */
	public void setUrl(String CalendarUrl) {
		url = CalendarUrl;
	}
	
	/**
	 * Returns the eventTimezone of a CalendarInfo
	 *
	 * @return String
	 */
	public String geteventTimezone() {
		return eventTimezone;
	}
	
	/**
	 * Initializes a eventTimezone for a CalendarInfo
	 *
	 * @param timeZone
	 */
	public void seteventTimezone(String timeZone) {
		eventTimezone = timeZone;
	}
	
	/**
	 * Returns the HasAlarm of the CalendarInfo
	 *
	 * @return String
	 */
	public String getHasAlarm() {
		return hasAlarm;
	}
	
	/**
	 * Sets HasAlarm for the CalendarInfo
	 *
	 * @param alarm
	 */
	public void setHasAlarm(String alarm) {
		hasAlarm = alarm;
	}
	
	/**
	 * Returns the rrule of a CalendarInfo
	 *
	 * @return String
	 */
	public String getRrule() {
		return rrule;
	}
	
	/**
	 * Initializes a rrule for a CalendarInfo
	 *
	 * @param rr
	 */
	public void setRrule(String rr) {
		rrule = rr;
	}
	
	/**
	 * Returns the AllDay flag of a CalendarInfo
	 *
	 * @return String
	 */
	public String getAllDay() {
		return allDay;
	}
	
	/**
	 * Initializes a AllDay for a CalendarInfo
	 *
	 * @param alldayevent
	 */
	public void setAllDay(String alldayevent) {
		allDay = alldayevent;
	}
	
	/**
	 * Returns the reminderMin of a CalendarInfo
	 * 
	 * @return ArrayList
	 */
	public ArrayList<String> getReminderMin() {
		// Returns the stored list itself, so changes made through it change this object.
		return reminderMin;
	}
	
	/**
	 * Initializes a reminderMin for a CalendarInfo
	 *
	 * @param remMinute
	 */
	public void setReminderMin(ArrayList<String> remMinute) {
		reminderMin = remMinute;
	}
	
	/**
	 * Returns the reminderMethod of a CalendarInfo
	 * 
	 * @return ArrayList
	 */
	public ArrayList<String> getReminderMethod() {
		return reminderMethod;
	}
	
	/**
	 * Initializes a reminderMethod for a CalendarInfo
	 *
	 * @param remMethod
	 */
	public void setReminderMethod(ArrayList<String> remMethod) {
		reminderMethod = remMethod;
	}
	
	/**
	 * Returns the Calendar ID of a CalendarInfo
	 *
	 * @return String
	 */
	public String getCalendarID() {
		return Calendar_ID;
	}
	
	/**
	 * Initializes a Calendar ID for a CalendarInfo
	 *
	 * @param CId
	 */
	public void setCalendarID(String CId) {
		Calendar_ID = CId;
	}
	
	/**
	 * Returns the Frequency of a CalendarInfo
	 *
	 * @return Integer
	 */
	public Integer getFreq() {
		return freq;
	}
	
	/**
	 * Initializes a Frequency for a CalendarInfo
	 *
	 * @param freq
	 */
	public void setFreq(Integer freq) {
		this.freq = freq;
	}
	
	/**
	 * Returns the Interval of a CalendarInfo
	 *
	 * @return Integer
	 */
	public Integer getInterval() {
		return interval;
	}
	
	/**
	 * Initializes a Interval for a CalendarInfo
	 *
	 * @param interval
	 */
	public void setInterval(Integer interval) {
		this.interval = interval;
	}
	
	/**
	 * Returns the ByDate of a CalendarInfo
	 *
	 * @return String
	 */
	public String getByDate() {
		return byDate;
	}
	
	/**
	 * Initializes a ByDate for a CalendarInfo
	 *
	 * @param byDate
	 */
	public void setByDate(String byDate) {	
		this.byDate = byDate;
	}
	
	/**
	 * Returns the ByDay of a CalendarInfo
	 *
	 * @return String
	 */
	public String getByDay() {
		return byDay;
	}
	
	/**
	 * Initializes a ByDay for a CalendarInfo
	 *
	 * @param byDay
	 */	
	public void setByDay(String byDay) {
		this.byDay = byDay;
	}
}
