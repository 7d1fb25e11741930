/*
 * Simple XML mapping for an item element whose attributes fill five string fields, which are read
 * and written through plain getters and setters; four of the attributes are required and message
 * is optional.
 */
package com.dordero.android.idriveonline.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Model Class for uploaded file.
 */
@Root(name = "item")
public class UploadedFile {
	/**
	 * Required by default, so Simple XML rejects an item that lacks filename when reading it;
	 * filesize, lmd and save_time follow the same rule.
	 */
	@Attribute(name = "filename")
	private String fileName;

	@Attribute(name = "filesize")
	private String fileSize;

	@Attribute(name = "lmd")
	private String lmd;

	@Attribute(name = "save_time")
	private String save_time;

	/**
	 * Optional, so an item without a message attribute still deserializes and this field stays
	 * null.
	 */
	@Attribute(name = "message", required = false)
	private String message;
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getLmd() {
		return lmd;
	}
	
	public void setLmd(String lmd) {
		this.lmd = lmd;
	}
	
	public String getSave_time() {
		return save_time;
	}

	public void setSave_time(String save_time) {
		this.save_time = save_time;
	}

	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
}
