/*
 * Holds the metadata of one file queued for upload; fileName and size can be changed through
 * setters, and every other field only through the constructor.
 */
package com.dordero.android.idriveonline.UploadUtility;

public class UploadingFileInfo {

	private String fileName;
	private String path;
	private String destPath;
	private String size;
	private String lmd;
	private String capture_date;
	private String location;
	private String chk;

	public String getPath() {
		return path;
	}

	public String getDestPath() {
		return destPath;
	}

	/**
	 * Arguments are stored as given, without checks; FileUploadResponseHandler expects path and
	 * destPath to be set, since it reads both for every status change.
	 */
	public UploadingFileInfo(String fileName, String path, String destPath,
			String size, String lmd, String capture_date, String location,
			String chk) {
		this.fileName = fileName;
		this.path = path;
		this.destPath = destPath;
		this.size = size;
		this.lmd = lmd;
		this.capture_date = capture_date;
		this.location = location;
		this.chk = chk;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Size is kept as a string.
	 */
	public void setSize(String size) {
		this.size = size;
	}

	public String getSize() {
		return this.size;
	}

	public String getLmd() {
		return lmd;
	}

	public String getCapture_date() {
		return capture_date;
	}

	public String getLocation() {
		return location;
	}

	public String getChk() {
		return chk;
	}

}
