package com.dordero.android.idriveonline.phone;

import java.io.Serializable;

/**
 * One website row of a contact.
 */
public class WebsiteDetails implements Serializable {
	public String websiteDataID = null;
	public String website = null;
	public String type = null;

	public String getWebsiteDataID() {
		return websiteDataID;
	}

	public void setWebsiteDataID(String websiteDataID) {
		this.websiteDataID = websiteDataID;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
