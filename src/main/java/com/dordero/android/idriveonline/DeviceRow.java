/*
 * Holds one device's name, id, date, type and app type as mutable strings, filled by the
 * constructor or the package-private setters.
 */
package com.dordero.android.idriveonline;

public class DeviceRow {

	private String name;
	private String id;
	private String date;
	private String type;
	private String fullRow;
	private String app_type;

	void setName(String name) {
		this.name = name;
	}
	String getName() {
		return name;
	}
	String getapp_type() {
		return app_type;
	}
	void setapp_type(String app_type) {
		this.app_type = app_type;
	}
	String getId() {
		return id;
	}
	void setId(String id) {
		this.id = id;
	}
	String getDate() {
		return date;
	}
	void setDate(String date) {
		this.date = date;
	}
	String getType() {
		return type;
	}
	void setType(String type) {
		this.type = type;
	}
	
	public DeviceRow(String name, String id, String date, String type, String app_type) {
		this.name = name;
		this.id = id;
		this.date = date;
		this.type = type;
		this.app_type = app_type;
	}
	
	/**
	 * Overloads rather than overrides Object.toString and ignores every other field; dir "a" and
	 * parDir "b" give "a/nb", which is also kept in fullRow.
	 */
	public String toString(String dir, String parDir) {
		fullRow = dir+"/n"+parDir;
		return fullRow;
	}


}
