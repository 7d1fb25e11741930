package app.calendar;

import java.io.Serializable;

/**
 * One note entry of a contact.
 */
public class Memo implements Serializable {
	public String title = null;
	public String body = null;
	public String category = null;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
