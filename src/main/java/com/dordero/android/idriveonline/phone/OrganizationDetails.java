package com.dordero.android.idriveonline.phone;

import java.io.Serializable;

/**
 * One organization row of a contact.
 */
public class OrganizationDetails implements Serializable {
	public String orgDataID = null;
	public String type = null;
	public String customlabel = null;
	public String company = null;
	public String title = null;
	public String department = null;
	public String jobdesc = null;
	public String symbol = null;
	public String phoneticname = null;
	public String location = null;

	public String getOrgDataID() {
		return orgDataID;
	}

	public void setOrgDataID(String orgDataID) {
		this.orgDataID = orgDataID;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCustomlabel() {
		return customlabel;
	}

	public void setCustomlabel(String customlabel) {
		this.customlabel = customlabel;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getJobdesc() {
		return jobdesc;
	}

	public void setJobdesc(String jobdesc) {
		this.jobdesc = jobdesc;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getPhoneticname() {
		return phoneticname;
	}

	public void setPhoneticname(String phoneticname) {
		this.phoneticname = phoneticname;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
