package app.calendar;

import java.io.Serializable;

/**
 * One website entry of a contact.
 */
public class Url implements Serializable {
	public String id = null;
	public String key = null;
	public String type = null;
	public String url = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
