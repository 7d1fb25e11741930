package app.util;

import com.dordero.android.idriveonline.util.OtherFileInfo;

/**
 * {@link OtherFileInfo} (a file without a thumbnail) under the name the newer code uses, as
 * FileItem is FileInfo. Equality stays that of OtherFileInfo (id, name and path).
 */
public class FolderItem extends OtherFileInfo {

	public FolderItem(String filename, String filepath, String fileID, String isFromSync, String deviceID) {
		super(filename, filepath, fileID, isFromSync, deviceID);
	}
}
