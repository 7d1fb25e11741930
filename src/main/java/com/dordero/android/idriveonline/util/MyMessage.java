/*
 * Holds a FileInfo together with a response string, using plain getters and setters with no checks
 * on either value.
 */
package com.dordero.android.idriveonline.util;

public class MyMessage {

	private FileInfo _filename; 
	private String _response;
	
	
	
	public FileInfo get_filename() {
		return _filename;
	}
	public String get_response() {
		return _response;
	}
	public void set_filename(FileInfo _filename) {
		this._filename = _filename;
	}
	public void set_response(String _response) {
		this._response = _response;
	}
}
