package app.calendar;

import java.io.Serializable;

/**
 * One email entry of a contact.
 */
public class EmailAddress implements Serializable {
	public String type = null;
	public String label = null;
	public String address = null;
	public String extra = null;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
