package com.dordero.android.idriveonline.phone;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One contact of the address book or of a backed-up contacts file, with its detail rows.
 * It is Serializable, so instances can go into a Bundle or an Intent extra.
 */
public class ContactDetails implements Serializable {
	public String id = null;
	public String contactID = null;
	public String nameDataID = null;
	public String displayName = null;
	public String givenName = null;
	public String middleName = null;
	public String familyName = null;
	public String prefix = null;
	public String suffix = null;
	public String phoneticGivenName = null;
	public String phoneticMiddleName = null;
	public String phoneticFamilyName = null;
	public ArrayList<PhoneDetails> phones = null;
	public ArrayList<EmailDetails> emails = null;
	public ArrayList<IMDetails> im = null;
	public ArrayList<NicknameDetails> nicks = null;
	public ArrayList<AddressDetails> address = null;
	public ArrayList<OrganizationDetails> organization = null;
	public ArrayList<WebsiteDetails> website = null;
	public ArrayList<PhotoDetails> photo = null;
	public ArrayList<String[]> note = null;
	public boolean duplicate = false;

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getContactID() {
		return contactID;
	}

	public void setContactID(String contactID) {
		this.contactID = contactID;
	}

	public String getNameDataID() {
		return nameDataID;
	}

	public void setNameDataID(String nameDataID) {
		this.nameDataID = nameDataID;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getPhoneticGivenName() {
		return phoneticGivenName;
	}

	public void setPhoneticGivenName(String phoneticGivenName) {
		this.phoneticGivenName = phoneticGivenName;
	}

	public String getPhoneticMiddleName() {
		return phoneticMiddleName;
	}

	public void setPhoneticMiddleName(String phoneticMiddleName) {
		this.phoneticMiddleName = phoneticMiddleName;
	}

	public String getPhoneticFamilyName() {
		return phoneticFamilyName;
	}

	public void setPhoneticFamilyName(String phoneticFamilyName) {
		this.phoneticFamilyName = phoneticFamilyName;
	}

	public ArrayList<PhoneDetails> getPhones() {
		return phones;
	}

	public void setPhones(ArrayList<PhoneDetails> phones) {
		this.phones = phones;
	}

	public ArrayList<EmailDetails> getEmails() {
		return emails;
	}

	public void setEmails(ArrayList<EmailDetails> emails) {
		this.emails = emails;
	}

	public ArrayList<IMDetails> getIm() {
		return im;
	}

	public void setIm(ArrayList<IMDetails> im) {
		this.im = im;
	}

	public ArrayList<NicknameDetails> getNicks() {
		return nicks;
	}

	public void setNicks(ArrayList<NicknameDetails> nicks) {
		this.nicks = nicks;
	}

	public ArrayList<AddressDetails> getAddress() {
		return address;
	}

	public void setAddress(ArrayList<AddressDetails> address) {
		this.address = address;
	}

	public ArrayList<OrganizationDetails> getOrganization() {
		return organization;
	}

	public void setOrganization(ArrayList<OrganizationDetails> organization) {
		this.organization = organization;
	}

	public ArrayList<WebsiteDetails> getWebsite() {
		return website;
	}

	public void setWebsite(ArrayList<WebsiteDetails> website) {
		this.website = website;
	}

	public ArrayList<PhotoDetails> getPhoto() {
		return photo;
	}

	public void setPhoto(ArrayList<PhotoDetails> photo) {
		this.photo = photo;
	}

	public ArrayList<String[]> getNote() {
		return note;
	}

	public void setNote(ArrayList<String[]> note) {
		this.note = note;
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

	/** The id to fall back on when getID() is not numeric: the contact id. */
	public String getModifiedContactID() {
		return contactID;
	}

	/**
	 * A contact is kept for backup when it has a name or at least one valid phone, email or IM
	 * detail.
	 */
	public boolean isValidContact() {
		for (String name : new String[]{displayName, givenName, middleName, familyName}) {
			if (name != null && !name.trim().equals("")) {
				return true;
			}
		}
		if (phones != null) {
			for (PhoneDetails phone : phones) {
				if (phone != null && phone.isValidPhoneDetail()) {
					return true;
				}
			}
		}
		if (emails != null) {
			for (EmailDetails email : emails) {
				if (email != null && email.isValidEmailDetail()) {
					return true;
				}
			}
		}
		if (im != null) {
			for (IMDetails imDetails : im) {
				if (imDetails != null && imDetails.isValidIMDDetail()) {
					return true;
				}
			}
		}
		return false;
	}
}
