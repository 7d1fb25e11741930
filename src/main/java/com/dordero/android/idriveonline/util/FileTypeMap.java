/*
 * Holds one process-wide map from string keys to integers, created empty on first read and
 * replaceable through the setter.
 */
package com.dordero.android.idriveonline.util;

import java.util.HashMap;

public class FileTypeMap {

	static HashMap<String, Integer> fileTypeMap;

	public static HashMap<String, Integer> getFileTypeMap() {
		if (fileTypeMap == null) {
			fileTypeMap = new HashMap<String, Integer>();
		}
		return fileTypeMap;
	}

	/**
	 * Passing null makes the next get create a fresh empty map.
	 */
	public static void setFileTypeMap(HashMap<String, Integer> fileTypeMap) {
		FileTypeMap.fileTypeMap = fileTypeMap;
	}

}
