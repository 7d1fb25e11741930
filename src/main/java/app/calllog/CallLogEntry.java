package app.calllog;

import java.io.Serializable;

/**
 * One call of the call log, as the call log backup writes it to and reads it from calllogs.xml.
 */
public class CallLogEntry implements Serializable {
	public String identifier = null; // the call's _ID (callLogIdentifier)
	public String name = null; // the cached contact name
	public String number = null; // the phone number
	public String type = null; // the call type (callLogType)
	public String date = null; // the call date
	public String duration = null; // the duration in seconds

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	/** The identifier, under the name the restore uses. */
	public String getId() {
		return identifier;
	}

	/** The identifier, under its calllogs.xml attribute name. */
	public void setCallLogIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/** The type, under its calllogs.xml attribute name. */
	public void setCallLogType(String type) {
		this.type = type;
	}
}
