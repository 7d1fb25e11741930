package app.calendar;

import java.io.Serializable;

/**
 * One chat account entry of a contact.
 */
public class ImAccount implements Serializable {
	public String service = null;
	public String handle = null;
	public String displayName = null;
	public String status = null;

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
