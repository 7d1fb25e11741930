package app.calendar;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One contact of the address book or of a backed-up contacts file, with its detail rows.
 */
public class Contact implements Serializable {
	public String key = null;
	public String company = null;
	public String nameId = null;
	public String displayName = null;
	public String firstName = null;
	public String middleName = null;
	public String lastName = null;
	public String namePrefix = null;
	public String nameSuffix = null;
	public String phoneticLastName = null;
	public String sortName = null;
	public String department = null;
	public String jobTitle = null;
	public String photoUri = null;
	public boolean starred = false;
	public ArrayList<Phone> phones = null;
	public ArrayList<EmailAddress> emails = null;
	public ArrayList<ImAccount> chatAccounts = null;
	public ArrayList<Address2> addresses = null;
	public ArrayList<Event> events = null;
	public ArrayList<Relation> relations = null;
	public ArrayList<Memo> memos = null;
	public ArrayList<String[]> groups = null;
	public ArrayList<Url> websites = null;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getNameId() {
		return nameId;
	}

	public String getCustomDisplayName() {
		return displayName;
	}

	public void setCustomDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public String getNameSuffix() {
		return nameSuffix;
	}

	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}

	public void setPhoneticLastName(String phoneticLastName) {
		this.phoneticLastName = phoneticLastName;
	}

	public String getSortName() {
		return sortName;
	}

	public void setSortName(String sortName) {
		this.sortName = sortName;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public ArrayList<Phone> getPhones() {
		return phones;
	}

	public void setPhones(ArrayList<Phone> phones) {
		this.phones = phones;
	}

	public ArrayList<EmailAddress> getEmails() {
		return emails;
	}

	public void setEmails(ArrayList<EmailAddress> emails) {
		this.emails = emails;
	}

	public ArrayList<ImAccount> getChatAccounts() {
		return chatAccounts;
	}

	public void setChatAccounts(ArrayList<ImAccount> chatAccounts) {
		this.chatAccounts = chatAccounts;
	}

	public ArrayList<Address2> getAddresses() {
		return addresses;
	}

	public void setAddresses(ArrayList<Address2> addresses) {
		this.addresses = addresses;
	}

	public ArrayList<Event> getEvents() {
		return events;
	}

	public void setEvents(ArrayList<Event> events) {
		this.events = events;
	}

	public ArrayList<Relation> getRelations() {
		return relations;
	}

	public void setRelations(ArrayList<Relation> relations) {
		this.relations = relations;
	}

	public ArrayList<Memo> getMemos() {
		return memos;
	}

	public void setMemos(ArrayList<Memo> memos) {
		this.memos = memos;
	}

	public ArrayList<String[]> getGroups() {
		return groups;
	}

	public void setGroups(ArrayList<String[]> groups) {
		this.groups = groups;
	}

	public ArrayList<Url> getWebsites() {
		return websites;
	}

	public void setWebsites(ArrayList<Url> websites) {
		this.websites = websites;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** A contact is kept for backup when it has a name, a phone, an email or a chat account. */
	public boolean hasDetails() {
		for (String name : new String[]{displayName, firstName, middleName, lastName}) {
			if (name != null && !name.trim().equals("")) {
				return true;
			}
		}
		return (phones != null && !phones.isEmpty()) || (emails != null && !emails.isEmpty())
				|| (chatAccounts != null && !chatAccounts.isEmpty());
	}
}
