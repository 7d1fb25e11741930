package app.calendar;

import java.io.Serializable;

/**
 * One event (date) entry of a contact.
 */
public class Event implements Serializable {
	public String title = null;
	public String date = null;
	public String location = null;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
