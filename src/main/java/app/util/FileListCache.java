/*
 * Holds static lists of file, folder, album, history, map and integer entries that any part of the
 * app can reach by reference. Each getter creates its list on first use, so a getter never returns
 * null. Each setter replaces the stored reference outright, and a null passed in becomes a fresh
 * empty list on the next getter call. clearTransientLists empties four of the lists in place
 * instead of replacing them, so references that callers already hold see the change.
 */
package app.util;

import java.util.ArrayList;
import java.util.HashMap;

public class FileListCache
{
	static ArrayList<FileItem>		uploadItems;
	static ArrayList<FileItem>		pendingItems;
	static ArrayList<FileItem>		selectedItems;
	static ArrayList<FileItem>		downloadItems;
	static ArrayList<FileItem>		offlineItems;
	static ArrayList<FileItem>		tempItems;
	static ArrayList<FolderItem>	shareItems;
	static ArrayList<FileEntry>		historyItems;
	/**
	 * These three lists hold plain Integer values; nothing here links their entries to positions
	 * in the item lists.
	 */
	static ArrayList<Integer>		positionList;
	static ArrayList<Integer>		indexList;
	static ArrayList<Integer>		countList;
	static ArrayList<HashMap<String, String>> mapItems;
	static ArrayList<AlbumItem>		taskItems;

	/**
	 * Clears in place, so every holder of these references sees them empty. A list never created
	 * is null and is skipped; the other lists are still cleared.
	 */
	public static void clearTransientLists()
	{
		// Any exception from clear is swallowed, so the method never throws; if one list throws,
		// the lists after it in this order are left uncleared.
		try
		{
			if (tempItems != null)
				tempItems.clear();
			if (pendingItems != null)
				pendingItems.clear();
			if (selectedItems != null)
				selectedItems.clear();
			if (taskItems != null)
				taskItems.clear();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Each getter follows the same lazy pattern: the first call creates and stores an empty list,
	 * and later calls return that same instance, so edits by one caller are visible to all the
	 * others.
	 */
	public static ArrayList<FileItem> getSelectedItems()
	{
		if (selectedItems == null)
			selectedItems = new ArrayList<>();
		return selectedItems;
	}
	
	public static ArrayList<HashMap<String, String>> getMapItems()
	{
		if (mapItems == null)
			mapItems = new ArrayList<HashMap<String,String>>();
		return mapItems;
	}
	
	public static ArrayList<FileEntry> getHistoryItems()
	{
		if (historyItems == null)
			historyItems = new ArrayList<FileEntry>();
		return historyItems;
	}

	public static ArrayList<FileItem> getPendingItems()
	{
		if (pendingItems == null)
			pendingItems = new ArrayList<>();
		return pendingItems;
	}

	public static ArrayList<FolderItem> getShareItems()
	{
		if (shareItems == null)
			shareItems = new ArrayList<>();
		return shareItems;
	}

	public static ArrayList<FileItem> getDownloadItems()
	{
		if (downloadItems == null)
			downloadItems = new ArrayList<>();
		return downloadItems;
	}

	public static ArrayList<Integer> getCountList()
	{
		if (countList == null)
			countList = new ArrayList<>();
		return countList;
	}

	public static ArrayList<FileItem> getTempItems()
	{
		if (tempItems == null)
			tempItems = new ArrayList<>();
		return tempItems;
	}

	public static ArrayList<FileItem> getUploadItems()
	{
		if (uploadItems == null)
			uploadItems = new ArrayList<>();
		return uploadItems;
	}

	public static ArrayList<Integer> getIndexList()
	{
		if (indexList == null)
			indexList = new ArrayList<>();
		return indexList;
	}

	public static ArrayList<FileItem> getOfflineItems()
	{
		if (offlineItems == null)
			offlineItems = new ArrayList<>();
		return offlineItems;
	}

	public static ArrayList<Integer> getPositionList()
	{
		if (positionList == null)
			positionList = new ArrayList<>();
		return positionList;
	}

	/**
	 * Setters store the caller's list object itself, so the caller's later changes show through
	 * the getters. Passing null clears the reference, and the next getter call creates a new empty
	 * list.
	 */
	public static void setSelectedItems(ArrayList<FileItem> list)
	{
		selectedItems = list;
	}
	
	public static void setMapItems(ArrayList<HashMap<String, String>> list)
	{
		mapItems = list;
	}
			
	public static void setHistoryItems(ArrayList<FileEntry> list)
	{
		historyItems = list;
	}		

	public static void setPendingItems(ArrayList<FileItem> list)
	{
		pendingItems = list;
	}

	public static void setShareItems(ArrayList<FolderItem> list)
	{
		shareItems = list;
	}

	public static void setDownloadItems(ArrayList<FileItem> list)
	{
		downloadItems = list;
	}

	public static void setCountList(ArrayList<Integer> list)
	{
		countList = list;
	}

	public static void setTempItems(ArrayList<FileItem> list)
	{
		tempItems = list;
	}

	public static void setUploadItems(ArrayList<FileItem> list)
	{
		uploadItems = list;
	}

	public static void setIndexList(ArrayList<Integer> list)
	{
		indexList = list;
	}

	public static void setOfflineItems(ArrayList<FileItem> list)
	{
		offlineItems = list;
	}

	public static void setPositionList(ArrayList<Integer> list)
	{
		positionList = list;
	}

}
