package app.util;

import com.dordero.android.idriveonline.util.FileInfo;

/**
 * {@link FileInfo} with its fields also under the names the newer code reads. The alias fields are
 * set once in the constructor; equality stays that of FileInfo (id, name and path).
 */
public class FileItem extends FileInfo {

	/** = filename */
	public final String name;
	public final String fileName;
	/** = filepath, the folder that holds the file */
	public final String folder;
	public final String folderPath;
	public final String filePath;
	/** = is_fromSync ("1" for sync files) */
	public final String syncFlag;
	public final String kind;
	public final String syncStatus;
	/** = capturedate */
	public final String captureDate;
	/** = deviceID */
	public final String deviceId;

	public FileItem(String name, String path, String id) {
		super(name, path, id);
		this.name = filename;
		this.fileName = filename;
		this.folder = filepath;
		this.folderPath = filepath;
		this.filePath = filepath;
		this.syncFlag = is_fromSync;
		this.kind = is_fromSync;
		this.syncStatus = is_fromSync;
		this.captureDate = capturedate;
		this.deviceId = deviceID;
	}

	public FileItem(String name, String path, String id, String isFromSync, String deviceId) {
		super(name, path, id, isFromSync, deviceId);
		this.name = filename;
		this.fileName = filename;
		this.folder = filepath;
		this.folderPath = filepath;
		this.filePath = filepath;
		this.syncFlag = is_fromSync;
		this.kind = is_fromSync;
		this.syncStatus = is_fromSync;
		this.captureDate = capturedate;
		this.deviceId = deviceID;
	}

	public FileItem(String name, String path, String id, String isFromSync, String captureDate, String deviceId) {
		super(name, path, id, isFromSync, captureDate, deviceId);
		this.name = filename;
		this.fileName = filename;
		this.folder = filepath;
		this.folderPath = filepath;
		this.filePath = filepath;
		this.syncFlag = is_fromSync;
		this.kind = is_fromSync;
		this.syncStatus = is_fromSync;
		this.captureDate = capturedate;
		this.deviceId = deviceID;
	}
}
