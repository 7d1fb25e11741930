/*
 * Stores a file's name, path, ID, sync flag and device ID in public fields, and counts two entries
 * as equal when the ID, name and path all match.
 */
package com.dordero.android.idriveonline.util;

public class OtherFileInfo {
	public String filename, filepath, is_fromSync, fileID;
	public String deviceID = "";
	
	public OtherFileInfo(String filename, String filepath, String fileID, String isFromSync, String deviceID) {
		this.filename = filename;
		this.filepath = filepath;
		this.fileID = fileID;
		this.is_fromSync = isFromSync;
		this.deviceID = deviceID;
	}
	
	@Override
    public boolean equals(Object o) {
        
        OtherFileInfo c = (OtherFileInfo) o; 
        
		// The sync flag and the device ID play no part in equality.
		if((c.fileID.equals(this.fileID)) && (c.filename.equals(this.filename))
				&& (c.filepath.equals(this.filepath))) {
			return true;
		} else {
			return false;
        }
    }
}
