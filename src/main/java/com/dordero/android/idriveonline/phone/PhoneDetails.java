/*
 * Serializable holder for one phone number of a contact: data id, number, type and custom label.
 * It counts as valid only when the number has non-blank text.
 */
package com.dordero.android.idriveonline.phone;

import java.io.Serializable;

public class PhoneDetails implements Serializable {

	private String phoneDataID = null;
	private String phone = null;
	private String phoneType = null;
	private String customLabel = null;

	public String getPhoneDataID() {
		return phoneDataID;
	}

	public void setPhoneDataID(String phoneDataID) {
		this.phoneDataID = phoneDataID;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhoneType() {
		return phoneType;
	}

	public void setPhoneType(String phoneType) {
		this.phoneType = phoneType;
	}

	public String getCustomLabel() {
		return customLabel;
	}

	public void setCustomLabel(String customLabel) {
		this.customLabel = customLabel;
	}
	
	/**
	 * Only the number is checked, so an entry with a type or label but a blank or whitespace-only
	 * number is invalid.
	 */
	public boolean isValidPhoneDetail()
    {
        if(getPhone() == null || getPhone().trim().equals(""))
        {
            return false;
        }

        return true;
    }
}
