package app.util;

import com.dordero.android.idriveonline.util.HashMapEntitiy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * {@link HashMapEntitiy} under the names the newer code uses: a path to checksum mapping, and lists
 * of checksums kept per common path.
 */
public class StringListStore extends HashMapEntitiy {

	/** The path to checksum map itself. */
	public final HashMap<String, String> valueByKey;

	public StringListStore() {
		super();
		valueByKey = md5CheckBackupALL;
	}

	// Path to checksum mapping.

	public void addMapping(String checksum, String path) {
		addtomd5CheckBackupALL(checksum, path);
	}

	public void putChecksum(String checksum, String path) {
		addtomd5CheckBackupALL(checksum, path);
	}

	public boolean hasMapping(String path) {
		return conatainsPath(path);
	}

	public boolean containsPath(String path) {
		return conatainsPath(path);
	}

	public boolean containsKey(String path) {
		return conatainsPath(path);
	}

	public String getMapping(String path) {
		return getmd5PathChecksum(path);
	}

	public String getChecksum(String path) {
		return getmd5PathChecksum(path);
	}

	public String getValue(String path) {
		return getmd5PathChecksum(path);
	}

	public int mappingCount() {
		return getPathMapSize();
	}

	public int getCount() {
		return getPathMapSize();
	}

	/** Every checksum added, as a live set. */
	public Set<String> getValues() {
		return getCheckSumMD5();
	}

	public Set<String> getChecksums() {
		return getCheckSumMD5();
	}

	public Set<String> getKeys() {
		return getCheckSumMD5();
	}

	public void clearAll() {
		clearmd5CheckBackupALL();
	}

	public void clearChecksums() {
		clearmd5CheckBackupALL();
	}

	// Checksum lists per common path.

	public void replaceList(String commonPath, ArrayList<String> list) {
		addToMd5ChecklistForCommonPath(commonPath, list);
	}

	public void putList(String commonPath, ArrayList<String> list) {
		addToMd5ChecklistForCommonPath(commonPath, list);
	}

	public void putFolderChecksums(String commonPath, ArrayList<String> list) {
		addToMd5ChecklistForCommonPath(commonPath, list);
	}

	public ArrayList<String> findList(String commonPath) {
		return getMd5ChecklistForCommonPath(commonPath);
	}

	public ArrayList<String> getList(String commonPath) {
		return getMd5ChecklistForCommonPath(commonPath);
	}

	public ArrayList<String> getFolderChecksums(String commonPath) {
		return getMd5ChecklistForCommonPath(commonPath);
	}

	public boolean hasList(String commonPath) {
		return conatainsCommonpath(commonPath);
	}

	public boolean containsFolder(String commonPath) {
		return conatainsCommonpath(commonPath);
	}

	public void removeList(String commonPath) {
		removeCommonpath(commonPath);
	}

	public int listCount() {
		return getCommonpathMapSize();
	}

	public Set<String> listKeys() {
		return getKeySetForCommonpathMap();
	}

	public void clearLists() {
		clearMd5ChecklistForCommonPath();
	}

	public void clearFolders() {
		clearMd5ChecklistForCommonPath();
	}
}
