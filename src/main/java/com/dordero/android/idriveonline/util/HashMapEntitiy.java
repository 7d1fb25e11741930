/*
 * Keeps checksum bookkeeping in three collections: a path-to-checksum map, a set of every checksum
 * added, and a table from a key to a list of strings. addtomd5CheckBackupALL fills the map and set
 * together, and clearmd5CheckBackupALL empties both. removePath touches only the map, so the set
 * keeps that path's checksum until cleared. Getters return the live collections, not copies.
 */
package com.dordero.android.idriveonline.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class HashMapEntitiy {
	/**
	 * Keyed by file path, with the checksum as value.
	 */
	public HashMap<String, String> md5CheckBackupALL;
	public HashMap<String, ArrayList<String>> md5CheckALLTable;

	public Set<String> addMd5CheckSumALL;

	public HashMapEntitiy() {
		md5CheckBackupALL = new HashMap<String, String>();

		md5CheckALLTable = new HashMap<String, ArrayList<String>>();

		addMd5CheckSumALL = new HashSet<String>();

	}

	/**
	 * Argument order is checksum first, then path; re-adding a path overwrites its checksum, and
	 * the set ignores a checksum it already has.
	 */
	public void addtomd5CheckBackupALL(String Md5Checksum, String filepath) {
		md5CheckBackupALL.put(filepath, Md5Checksum);
		addMd5CheckSumALL.add(Md5Checksum);
	}

	public void addBothChksumandActualSizeofImage(String key,
			ArrayList<String> value) {
		md5CheckALLTable.put(key, value);
	}

	public ArrayList<String> getBothChksumandActualSizeofImage(String key) {
		return md5CheckALLTable.get(key);
	}

	public void removePath(String path) {
		md5CheckBackupALL.remove(path);
	}

	public String getmd5PathChecksum(String path) {
		return md5CheckBackupALL.get(path);
	}

	public void clearmd5CheckBackupALL() {
		md5CheckBackupALL.clear();
		addMd5CheckSumALL.clear();
	}

	public boolean conatainsPath(String path) {
		if (md5CheckBackupALL.containsKey(path)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Matches against the map's checksum values, not its keys, by a scan over all entries.
	 */
	public boolean conatainsSize(String size) {
		if (md5CheckBackupALL.containsValue(size)) {
			return true;
		} else {
			return false;
		}
	}

	public int getPathMapSize() {
		return md5CheckBackupALL.size();
	}

	/**
	 * Live set: changes made through the returned reference change this object.
	 */
	public Set<String> getCheckSumMD5() {
		return addMd5CheckSumALL;
	}

	/**
	 * Writes to the same table as addBothChksumandActualSizeofImage, so either can overwrite the
	 * other's entry.
	 */
	public void addToMd5ChecklistForCommonPath(String commonPath,
			ArrayList<String> list) {
		md5CheckALLTable.put(commonPath, list);
	}

	/**
	 * Same count as getCommonpathMapSize.
	 */
	public int getMD5CheckAllTableSize() {
		return md5CheckALLTable.size();
	}

	public ArrayList<String> getMd5ChecklistForCommonPath(String commonPath) {
		return md5CheckALLTable.get(commonPath);
	}

	public void clearMd5ChecklistForCommonPath() {
		md5CheckALLTable.clear();
	}

	public boolean conatainsCommonpath(String commonPath) {
		if (md5CheckALLTable.containsKey(commonPath)) {
			return true;
		} else {
			return false;
		}
	}

	public void removeCommonpath(String commonPath) {
		md5CheckALLTable.remove(commonPath);
	}

	public int getCommonpathMapSize() {
		return md5CheckALLTable.size();
	}

	/**
	 * Live key view: removing a key through it removes the entry from the table.
	 */
	public Set<String> getKeySetForCommonpathMap() {
		return md5CheckALLTable.keySet();
	}

}
