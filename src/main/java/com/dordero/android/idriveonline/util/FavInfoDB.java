/*
 * Keeps the favourites table behind MyIDriveOnlineProvider, where each row describes one file by
 * name, its reference folder and an issyncthumb marker, and reads and changes it through the
 * context's ContentResolver. Most methods build a SQL selection from these fields, each value
 * quoted with DatabaseUtils.sqlEscapeString, and turn a caller's sync flag of "1" into the stored
 * marker "idrivesyncthumb", with other flags mostly matching the empty marker. Methods that return
 * a Cursor leave closing it to the caller; the others close their cursor in a finally block. Query
 * errors are swallowed and show up as null, 0, false or an empty string.
 */
package com.dordero.android.idriveonline.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.util.Log;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.util.HashMap;

public class FavInfoDB extends DBAdapter{

	/**
	 * Held so every provider call below can reach getContentResolver(); set once by the
	 * constructor.
	 */
	private Context ctx = null;
		
	public FavInfoDB(Context context) {
		super(context);
		ctx = context;
	}
	
	public void insertFavInfo (ContentValues vals) {
		ctx.getContentResolver().insert(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, vals);
	}
		
	/**
	 * Passes no selection, so every row of the table is removed; returns the row count reported by
	 * the provider.
	 */
	public int deleteFileTable(){
        return ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, null, null);
	}
	
	/**
	 * Removes only the row matching all three keys; any isSync other than "1" matches rows whose
	 * marker is the empty string, and a null isSync throws.
	 */
	public int deleteFileTableData(String strServerSyncFolder, String fileName, String isSync) {
		
		String ISSYNCDEVICE = "";
		if(isSync.equals("1"))
			ISSYNCDEVICE = "idrivesyncthumb";					
		
		String selection = "filename" + "=" + DatabaseUtils.sqlEscapeString(fileName) + " AND "
												+ "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(strServerSyncFolder)
												+ " AND " + "issyncthumb" + "=" + DatabaseUtils.sqlEscapeString(ISSYNCDEVICE);
		return ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, selection, null);
		
	}
	
	/**
	 * Builds the same three-key selection as deleteFileTableData, so a folder row is removed by
	 * the same name, folder and marker match.
	 */
	public int deleteFoldeTableData(String strServerSyncFolder, String fileName, String isSync) {
		
		String ISSYNCDEVICE = "";
		if(isSync.equals("1"))
			ISSYNCDEVICE = "idrivesyncthumb";					
		
		String selection = "filename" + "=" + DatabaseUtils.sqlEscapeString(fileName) + " AND "
												+ "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(strServerSyncFolder)
												+ " AND " + "issyncthumb" + "=" + DatabaseUtils.sqlEscapeString(ISSYNCDEVICE);

		return ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, selection, null);
		
	}
	
	/**
	 * Returns every row ordered by filename regardless of letter case, or null if the query throws
	 * SQLException; the caller owns and must close the cursor.
	 */
	public Cursor getAllFiles() {
		Cursor cursor = null;
		String sortOrder = "filename" + " COLLATE NOCASE";
		try{		
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, null, null, null, sortOrder);
			
		} catch (SQLException e) {
		}
		return cursor;
	}
	

	
	/**
	 * Counts rows whose hasthumbnail column is exactly 'Y'; true means at least one exists.
	 */
	public boolean isThumbPresent() {
		// Stays -1 when the query throws SQLException, so the method then reports false.
		int returnValue = -1;
		String selection = "hasthumbnail" + "=" + DatabaseUtils.sqlEscapeString("Y");	
		
		Cursor cursor = null;
		try {
			String[] projection = {"_id", "filename"};
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, projection, selection, null, null);
			returnValue = cursor.getCount();

		} catch (SQLException e) {
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}
		
		if(returnValue > 0)
			return true;
		return false;
	}
	
	/**
	 * Counts rows matching both folder and file type; the projection only narrows the columns and
	 * does not change the count.
	 */
	public int getFileCount(String referenceFolder,String filetype) {
		
		String selection = "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(referenceFolder) + " AND "
											+ "filetype" + "=" + DatabaseUtils.sqlEscapeString(filetype);
				
		Cursor cursor = null;
		int nCount = 0;
		try {
			String[] projection = {"_id", "filename", "contentlength",
								"lastmodifieddate", "filetype", "version", 
								"insertiondate", "devicetype", "iscurrentdevice",
								"isdevice", "referencefolder"};
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, projection, selection, null, null);
			nCount = cursor.getCount();
		} catch (SQLException e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return nCount;
		
	}
	
	/**
	 * Applies cv to the row found by name, folder and sync marker, with the same flag mapping as
	 * the delete methods; returns the updated row count.
	 */
	public int updateFileDetails(ContentValues cv, String strServerSyncFolder, String fileName, String isSync ) {
		
		String ISSYNCDEVICE = "";
		if(isSync.equals("1"))
			ISSYNCDEVICE = "idrivesyncthumb";					
				
		String selection = "filename" + "=" + DatabaseUtils.sqlEscapeString(fileName) + " AND "
												+ "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(strServerSyncFolder)
												+ " AND " + "issyncthumb" + "=" + DatabaseUtils.sqlEscapeString(ISSYNCDEVICE);
		
		return ctx.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, cv, selection, null);
	}
	
	/**
	 * Same 'Y' filter as isThumbPresent and same case-insensitive name order as getAllFiles, but
	 * returns the open cursor, or null after a logged SQLException.
	 */
	public Cursor getThumbnails() {
		Cursor cursor = null;
		String where = "hasthumbnail" + "=" + DatabaseUtils.sqlEscapeString("Y");
		String sortOrder = "filename" + " COLLATE NOCASE";
		
		try {
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, null, where, null, sortOrder);
			
		} catch (SQLException e) {
			System.out.println("error in query  for sync images  :::" + e);
		}
		return cursor;
	}
	
	/**
	 * Matches on name and folder only, ignoring the sync marker, so a synced and an unsynced copy
	 * both count as present.
	 */
	public boolean isFilePresent(String referenceFolder, String name) {
		
		Cursor cursor = null;		
		boolean result = false;
				
		try {
				String whereClause = "";
				String[] projection;
				try {
					whereClause = "filename" + "=" + DatabaseUtils.sqlEscapeString(name) + " AND "
									+ "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(referenceFolder);
					
					projection = new String[]{"_id"};
				} catch (Exception e) {
						e.printStackTrace();
						return result;
				}
				try {
					cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, projection, whereClause, null, null);
					if(cursor != null) {
						cursor.moveToFirst();
						if(cursor.getCount() > 0)
							result = true;
					}
				} catch (Exception e) {
				}
					
			
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return result;
	}	
	
	
	/**
	 * Takes the row with the lowest _id whose status equals the argument and joins its folder and
	 * name, adding "/" only when the folder lacks one, so "/docs" with "a.txt" gives "/docs/a.txt"
	 * and "/" gives "/a.txt". Returns null when no row matches.
	 */
	public String getNextDownloadPath(String status) {
    	
    	String whereClause = "";    	   	
		String sortOrder = "_id";
		whereClause = "status" + "=" + DatabaseUtils.sqlEscapeString(status);
		    	
		Cursor cursor = null;
		String path = null;
		try {		
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, null, whereClause, null, sortOrder);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String referenceFolder = cursor.getString(cursor.getColumnIndex("referencefolder"));
				String name = cursor.getString(cursor.getColumnIndex("filename"));
				if(referenceFolder.endsWith("/")) {
					path = referenceFolder+ name;
				}else {
					path = referenceFolder+ "/"+ name;
				}
			}			
		} catch (SQLException e) {
		} finally {
			if(cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}			
		}
		return path;
	}
	
	/**
	 * Reverses getNextDownloadPath: splits the path at its last "/" and returns the status of the
	 * matching row, or null when none matches.
	 */
	public String getDownloadStatusForPath(String path) {
    	
    	String whereClause = "";    	   	
		String sortOrder = "_id";
		
		String name = path.substring(path.lastIndexOf("/")+1);
		// For "/docs/a.txt" the name is "a.txt", found at index 6, so the folder is the text
		// before index 5, "/docs"; for "/a.txt" it comes out empty and is then set to "/".
		String referenceFolder = path.substring(0, path.lastIndexOf(name) - 1);
		
		if(referenceFolder.equals("")) {
			referenceFolder = "/";
		}
		
		whereClause = "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(referenceFolder) + " AND " +
				"filename" + "=" + DatabaseUtils.sqlEscapeString(name);
		    	
		Cursor cursor = null;
		String status = null;
		try {		
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, null, whereClause, null, sortOrder);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				status = cursor.getString(cursor.getColumnIndex("status"));				
			}			
		} catch (SQLException e) {
		} finally {
			if(cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}			
		}
		return status;
	}
	
	
	/**
	 * Looks up the stored version of a file; a folder named "Home" in any case is searched as "/",
	 * and null is returned when no row matches.
	 */
	public String getFileVersion(String strVer, String refFolder, String isSync) {
		
		String ISSYNCDEVICE = "";
		if(isSync.equals("1"))
			ISSYNCDEVICE = "idrivesyncthumb";
				
		String selection = "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(refFolder.equalsIgnoreCase("Home")?"/":refFolder) 
												+ " AND " + "filename" + "=" + DatabaseUtils.sqlEscapeString(strVer)
												+ " AND " + "issyncthumb" + "=" + DatabaseUtils.sqlEscapeString(ISSYNCDEVICE);
		
		
		String[] projection = {"_id", "version"};
		
		String value = null;
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, projection, selection, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				value = cursor.getString(cursor.getColumnIndex("version"));
			}
		} catch (Exception e) {
		} finally{
			if(cursor != null)
				cursor.close();
		}
		
		return value;
	}
	
	/**
	 * Same lookup as getFileVersion but returns the lastmodifieddate column.
	 */
	public String getFileLMD(String fName, String refFolder, String isSync) {
		
		String ISSYNCDEVICE = "";
		if(isSync.equals("1"))
			ISSYNCDEVICE = "idrivesyncthumb";
		
		
		String selection = "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(refFolder.equalsIgnoreCase("Home")?"/":refFolder) 
					+ " AND " + "filename" + "=" + DatabaseUtils.sqlEscapeString(fName)
					+ " AND " + "issyncthumb" + "=" + DatabaseUtils.sqlEscapeString(ISSYNCDEVICE);
		
		
		String[] projection = {"_id", "lastmodifieddate"};
		
		String value = null;
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, projection, selection, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				value = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
			}
		} catch (Exception e) {
		} finally{
			if(cursor != null)
				cursor.close();
		}
		
		return value;
	}
	

	/**
	 * Reports "1" when the first matching row carries the "idrivesyncthumb" marker in any case,
	 * "0" for any other marker, and "" when no row matches; the sync marker itself is not part of
	 * the filter.
	 */
	public String isSyncFile_shortcut(String strFileName, String referenceFolder){
		String isSync = "";
		
		// Retrieving file
		String selection = "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(referenceFolder.equalsIgnoreCase("Home")?"/":referenceFolder) 
														+ " AND " + "filename" + "=" + DatabaseUtils.sqlEscapeString(strFileName);
		
		String[] projection = {"_id", "issyncthumb"};
		Cursor cursor = null;
		try {
			
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, projection, selection, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String isSyncField = cursor.getString(cursor.getColumnIndex("issyncthumb"));
				if (isSyncField.equalsIgnoreCase("idrivesyncthumb") == true) {
					isSync = "1";
				}else {
					isSync = "0";
				}
			}
		}catch(Exception e){
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return isSync;
	}
	
	
	public HashMap<String, String> getFileDetails(String refFolder, String fileName, String isSync){
		// "0" and "1" become the empty and stored markers; any other value is used as the marker
		// text itself.
		isSync = isSync.equals("0") ? "" : ( isSync.equals("1") ? "idrivesyncthumb" : isSync);
		
		String selection = "filename" + "=" + DatabaseUtils.sqlEscapeString(fileName) + " AND "
											+ "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(refFolder) + " AND " 
											+ "issyncthumb" + "=" + DatabaseUtils.sqlEscapeString(isSync);
			
		Cursor cursor = null;
		HashMap<String,String> mFileDetails=null;
		try {
			
				try {
						// Asks for all columns because the map below reads fifteen of them from
						// the first matching row.
						cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, null, selection, null, null);
						if(cursor != null && cursor.getCount() > 0){
							cursor.moveToFirst();
							mFileDetails = new HashMap<String, String>();
							mFileDetails.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
							mFileDetails.put("filetype", cursor.getString(cursor.getColumnIndex("filetype")));
							mFileDetails.put("contentlength", cursor.getString(cursor.getColumnIndex("contentlength")));
							mFileDetails.put("referencefolder", cursor.getString(cursor.getColumnIndex("referencefolder")));
							mFileDetails.put("version", cursor.getString(cursor.getColumnIndex("version")));
							mFileDetails.put("lastmodifieddate", cursor.getString(cursor.getColumnIndex("lastmodifieddate")));
							mFileDetails.put("insertiondate", cursor.getString(cursor.getColumnIndex("insertiondate")));
							mFileDetails.put("hasthumbnail", cursor.getString(cursor.getColumnIndex("hasthumbnail")));
							mFileDetails.put("isdevice", cursor.getString(cursor.getColumnIndex("isdevice")));
							mFileDetails.put("iscurrentdevice", cursor.getString(cursor.getColumnIndex("iscurrentdevice")));
							mFileDetails.put("devicetype", cursor.getString(cursor.getColumnIndex("devicetype")));
							mFileDetails.put("devicename", cursor.getString(cursor.getColumnIndex("devicename")));
							mFileDetails.put("devicereferencepath", cursor.getString(cursor.getColumnIndex("devicereferencepath")));
							mFileDetails.put("isshortcut", cursor.getString(cursor.getColumnIndex("isshortcut")));
							mFileDetails.put("chk", cursor.getString(cursor.getColumnIndex("chk")));
						}
					
				} catch (Exception e) {
				}
			
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			
		}
		// Null when no row matches or when reading the row throws.
		return mFileDetails;
	}
	
	/**
	 * Expects the file name at args[0] and the folder at args[1]; with exactly two arguments the
	 * sync marker is not filtered, otherwise args[2] is compared with issyncthumb as given,
	 * without the "1" mapping.
	 */
	public HashMap<String, String> getFileSizeVersion(String... args){
		HashMap<String, String> mFileSize = null;
		String selection = "";
		
		if(args.length == 2){
			selection = "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(args[1]) + " AND "
						+ "filename" + "=" + DatabaseUtils.sqlEscapeString(args[0]);
			
		}else{
			selection = "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(args[1]) + " AND "
						+ "filename" + "=" + DatabaseUtils.sqlEscapeString(args[0])
						+ " AND " + "issyncthumb" + "=" + DatabaseUtils.sqlEscapeString(args[2]);		
		}
		
		String[] projection = {"version", "contentlength", "lastmodifieddate",
								"device_id_byserver", "chk"};
		
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, projection, selection, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				mFileSize = new HashMap<String, String>();
				cursor.moveToFirst();
			
				mFileSize.put("version", cursor.getString(cursor.getColumnIndex("version")));
				mFileSize.put("contentlength", cursor.getString(cursor.getColumnIndex("contentlength")));
				mFileSize.put("lastmodifieddate", cursor.getString(cursor.getColumnIndex("lastmodifieddate")));
				mFileSize.put("device_id_byserver", cursor.getString(cursor.getColumnIndex("device_id_byserver")));
				mFileSize.put("chk", cursor.getString(cursor.getColumnIndex("chk")));
			}
		} catch (Exception e) {
			Log.i("getFileSizeVersion()", e.getMessage());
			// Discards a half-filled map so callers see null for any failure, not only for no
			// match.
			mFileSize = null;
		}finally {
			if(cursor != null)
				cursor.close();
		}
		return mFileSize;
	}
	
	
	
}
