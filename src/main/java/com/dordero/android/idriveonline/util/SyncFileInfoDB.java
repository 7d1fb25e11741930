/*
 * Reads and changes rows of the sync file info table through the app's content provider, where
 * each row describes a file by its name and its reference folder. Most methods build a WHERE
 * clause, quoting each value as a SQL literal with DatabaseUtils.sqlEscapeString, and hand it to
 * the ContentResolver. Lookups close their own cursors, while the methods that return a Cursor
 * leave closing it to the caller. Deletes and renames cascade: after a row changes,
 * deleteRelatedTuples or renameRelatedTuples act on rows whose reference folder is the path made
 * by joining the folder and the name with one "/", or lies below that path. Most queries catch
 * their own exceptions, so callers get null, false, 0 or an empty string instead.
 */
package com.dordero.android.idriveonline.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.util.HashMap;

/**
 * Keeps its own Context beside the one passed to DBAdapter, because every call here goes through
 * that context's ContentResolver.
 */
public class SyncFileInfoDB extends DBAdapter
{
	/**
	 * Set once by the constructor and used by every insert, query, update and delete below.
	 */
	Context ctx=null;
	/** The table read and written: the sync file info table here, the file info table in FileInfoDB. */
	Uri tableUri=MyIDriveOnlineProvider.CONTENT_URI_SYNC_FILE_INFO_TABLE;
	public SyncFileInfoDB(Context context) {
		super(context);
		ctx=context;
	}

	/**
	 * Inserts one row with the given values as they stand; isFilePresent is the lookup for an
	 * existing name and folder pair.
	 */
	public void insertFileInfo(ContentValues values) {	
		ctx.getContentResolver().insert(tableUri, values);
	}	
	
	/**
	 * With a null selection the provider deletes every row of the table, and the count of removed
	 * rows is returned.
	 */
	public int deleteFileTable() {
		return ctx.getContentResolver().delete(tableUri,null, null);
	}
	
	//deletes from table sync file info
	public int deleteFileTableData(String folder, String filename) {
		// COLLATE NOCASE makes only the filename test ignore case; the folder must match exactly.
		String where="filename="+ DatabaseUtils.sqlEscapeString(filename) + " COLLATE NOCASE"+
				" AND referencefolder="+DatabaseUtils.sqlEscapeString(folder);
			int deleteCount=ctx.getContentResolver().delete(tableUri, where, null);
			// The cascade runs only if a row was removed, on folder plus name joined with one
			// slash, so finished rows stored under a deleted folder go too. For example, folder
			// /Docs or /Docs/ with name a both give /Docs/a.
			if(deleteCount>0){
				if(folder.endsWith("/")){
					deleteRelatedTuples(folder + filename);
				}else{
					deleteRelatedTuples(folder +"/"+ filename);
				}
			}
			return deleteCount;
	}
	
	//deletes from files table for a given folder
	public int deleteFileTable(String tableName, String folder) {
		// Only rows of the folder whose upload status is finished are removed; rows in any other
		// status stay.
		String where= "referencefolder="+DatabaseUtils.sqlEscapeString(folder)+
				" AND uploadstatus="+DatabaseUtils.sqlEscapeString("finished");
			
		//delete the entries under the folder 
		int deleteCount= ctx.getContentResolver().delete(tableUri, where, null);
			// When any row went, finished rows in the folder and in every folder below it are
			// removed as well.
			if(deleteCount>0){
				deleteRelatedTuples(folder);
			}
			return deleteCount;
			
	}
	/**
	 * Deletes finished rows whose folder is FolderPath or lies under it. Rows still uploading are kept.
	 * Always returns 0, and errors are ignored.
	 */
	public int deleteRelatedTuples(String FolderPath)
	{
		try{
		// The second and third placeholders both get the prefix: length(?) gives its length, and
		// substr compares that many leading characters of the folder with it.
		String wherestr = "(referencefolder = ? OR substr(referencefolder, 1, length(?)) = ?)"
		+" AND uploadstatus="+DatabaseUtils.sqlEscapeString("finished");
		// The prefix is the bare path plus "/", compared with exact case. For example, /Docs/a
		// gives /Docs/a/, which matches every folder below /Docs/a but not /Docs/ab or /Docs/A.
		String prefix = FolderPath.endsWith("/") ? FolderPath : FolderPath + "/";
		// Values follow the placeholder order: the exact folder, then the prefix whose length is
		// taken, then the prefix to compare.
		String[] whereval= {FolderPath, prefix, prefix};
		ctx.getContentResolver().delete(tableUri, wherestr, whereval);
		}catch (Exception e) 
		{
			
		}
		return 0;
		
	}

	//to get data from SYNC_FILE_INFO joined with the download info
	public Cursor getFilesForSQLiteCursorLoader(String tableName,String selection, String sortString)
	{   
		Cursor c=null;
		
		try{			
			// Each column is qualified by table, because the joined query spans the sync file info
			// and download info tables.
			String[] PROJECTCOLS={"syncfileinfo._id","downloadinfo.downloadfilestatus","syncfileinfo.filename","syncfileinfo.contentlength","syncfileinfo.lastmodifieddate", "syncfileinfo.filetype",
					"syncfileinfo.hasthumbnail","syncfileinfo.version","syncfileinfo.referencefolder","syncfileinfo.devicetype","syncfileinfo.version","syncfileinfo.isdevice","syncfileinfo.isshortcut","syncfileinfo.uploadstatus","syncfileinfo.filesrcpath"};
			// Queries the join URI rather than tableUri, passing the caller's selection and sort
			// unchanged; the open cursor goes to the caller, or null if an SQLException was
			// thrown.
			c= ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_SYNC_FILE_INFO_TABLE_JOINS_DOWNLOAD,PROJECTCOLS, selection, null, sortString);
		}catch (SQLException e) {
			
		}
		return c;
	}	
	
	/**
	 * Returns the number of rows in the folder with the given file type; the fetched columns do
	 * not change the count.
	 */
	public int getFileCount(String folderName, String filetype) {
		String where="referencefolder="+DatabaseUtils.sqlEscapeString(folderName)+
				" AND filetype="+DatabaseUtils.sqlEscapeString(filetype);
		String[] columns={"_id", "filename", "contentlength",
			"lastmodifieddate", "filetype", "version",
			"insertiondate", "devicetype", 
			"iscurrentdevice", "isdevice", 
			"referencefolder"};
		int count = 0;
		
		Cursor cursor = null;
		try
		{
			cursor = ctx.getContentResolver().query(tableUri, columns, where, null, null);
			count = cursor.getCount();	
		}
		catch (SQLException e) {
		
		}finally{
			
			cursor.close();
		}

		return count;
	}
	
/**
 * Returns the same count as getFileCount, taken from the cursor before the rows are walked.
 */
public int getFileinfo(String folderName, String filetype) {
		String where="referencefolder="+DatabaseUtils.sqlEscapeString(folderName)+
				" AND filetype="+DatabaseUtils.sqlEscapeString(filetype);
		String[] columns={"_id", "filename", "contentlength",
			"lastmodifieddate", "filetype", "version",
			"insertiondate", "devicetype", 
			"iscurrentdevice", "isdevice", 
			"referencefolder"};
		int count = 0;
		
		Cursor cursor = null;
		try
		{
			
			cursor = ctx.getContentResolver().query(tableUri, columns, where, null, null);
			count = cursor.getCount();	
			
			
			if(cursor.moveToFirst()) do
			{
				cursor.getString(cursor.getColumnIndex("filename"));
				cursor.getString(cursor.getColumnIndex("referencefolder"));
			} while(cursor.moveToNext());
		}
		catch (SQLException e) {
		
		}finally{
			
			cursor.close();
		}

		return count;
	}

	
	/**
	 * True when at least one row in the folder has hasthumbnail set to "Y".
	 */
	public boolean isThumbPresent(String folderName)
	{
		
		String where="referencefolder="+DatabaseUtils.sqlEscapeString(folderName)+
				" AND hasthumbnail="+DatabaseUtils.sqlEscapeString("Y");
		String[] columns={"_id", "filename"};
		Cursor cursor=null;
		int num=0;
		try{
			cursor = ctx.getContentResolver().query(tableUri, columns, where, null, null);
			num = cursor.getCount();
		}
		catch (SQLException e) {
		
		}
		finally{
			
			cursor.close();
		}
		return num > 0 ? true : false;

	}
	
	
	/**
	 * Counts rows matching folder and file type exactly as getFileCount does; only the fetched
	 * columns differ.
	 */
	public int getFolderCount(String folderName, String filetype) {
		String where="referencefolder="+DatabaseUtils.sqlEscapeString(folderName)+
				" AND filetype="+DatabaseUtils.sqlEscapeString(filetype);
		
		String[] columns={"_id", "filename", 
			"contentlength","lastmodifieddate", "filetype", 
			"version","insertiondate", 
			"devicetype", "iscurrentdevice", 
			"isdevice", "devicereferencepath", "referencefolder"};
		int count = 0;
		
		Cursor cursor = null;
		try
		{
			cursor = ctx.getContentResolver().query(tableUri, columns, where, null, null);
			count = cursor.getCount();	
		}
		catch (SQLException e) {
		
		}finally{
			
			cursor.close();
		}
		return count;
	}

	/**
	 * devicereferencepath is compared with a trailing slash added when it is missing, so /Phone
	 * and /Phone/ both look up /Phone/. Any exception or a null cursor gives false.
	 */
	public boolean isPhoneFolder(String filePath) {
		String where;
		if(filePath.endsWith("/"))
			where="devicereferencepath="+DatabaseUtils.sqlEscapeString(filePath);
		else
			where="devicereferencepath="+DatabaseUtils.sqlEscapeString(filePath+"/");
		
		String[] columns={"_id", "devicereferencepath"};
		Cursor cursor=null;
		boolean ret =false;
		
		try{
			cursor = ctx.getContentResolver().query(tableUri, columns, where, null, null);
			if(cursor != null && cursor.getCount()>0){
				ret=true;
			}
		}catch (Exception e) {
		
		}
		
		finally{
			
			if(cursor!=null){
				cursor.close();
			}
		}

	
		return ret;
	}
	
	/**
	 * Uses the same slash rule as isPhoneFolder, then reads iscurrentdevice from the first
	 * matching row; any value other than "0" gives true, and no match gives false.
	 */
	public boolean isMyPhoneFolder(String filePath) {
			String where;
			if(filePath.endsWith("/"))
				where="devicereferencepath="+DatabaseUtils.sqlEscapeString(filePath);
			else
				where="devicereferencepath="+DatabaseUtils.sqlEscapeString(filePath+"/");
			
			String[] columns={"_id", "iscurrentdevice"};
			
			Cursor cursor=null;
			boolean ret =false;
			
			try{
				cursor = ctx.getContentResolver().query(tableUri, columns, where, null, null);
				if(cursor != null && cursor.getCount()>0){
					cursor.moveToFirst();
					// Column 1 is iscurrentdevice, by the order of the projection above.
					String isPhone = cursor.getString(1);
					// A null stored value makes equals throw inside the try; the catch then leaves
					// the result false.
					if(!isPhone.equals("0"))
						ret =true;
				}
			}catch (Exception e) {
			
			}
			
			finally{
				
				if(cursor!=null){
					cursor.close();
				}
			}
			
			return ret;
	}
	
	
		//to rename a file in the table
	public boolean updateFileDetailsForRename(ContentValues cv, String reffolder,
			String curPath, String oldfileName) {
		
		// The row named oldfileName in reffolder is updated with cv; cv's "filename" entry is read
		// below as the new name when the paths of rows beneath it are built.
		String where = "filename="+DatabaseUtils.sqlEscapeString(oldfileName)+
		" AND referencefolder="+DatabaseUtils.sqlEscapeString(reffolder);
		
		int updateCount= ctx.getContentResolver().update(tableUri, cv, where, null);
		boolean ret= updateCount>0 ? true: false;
		// Only after the row itself changed are rows below it moved. The old path is reffolder
		// plus oldfileName, the new one curPath plus the new name, each joined with exactly one
		// slash; for example, reffolder /Docs, old name a, curPath /Docs and new name b move rows
		// under /Docs/a to /Docs/b.
		if(ret){
			//updating files having current path as reference path
		    if(reffolder.endsWith("/")){
		    	if(curPath.endsWith("/"))
				    renameRelatedTuples(curPath + cv.get("filename"), reffolder+oldfileName);
				else
					renameRelatedTuples(curPath + "/"+ cv.get("filename"), reffolder+oldfileName);
		    }else{
		    	if(curPath.endsWith("/"))
			    	renameRelatedTuples(curPath + cv.get("filename"), reffolder+"/"+oldfileName);
				else
					renameRelatedTuples(curPath + "/"+ cv.get("filename"), reffolder+"/"+oldfileName);
		    }
		}
		return ret;
	}
	
	/**
	 * Moves each row whose folder is oldFolderPath or lies under it to the matching place under
	 * newFolderPath. Returns true once the LIKE query matched any row, even if none passed the
	 * exact check, and false if nothing matched or an exception was thrown.
	 */
	public boolean renameRelatedTuples(String newFolderPath, String oldFolderPath){
		boolean ret = false;
		Cursor cr = null;
		//renames path in filesize also and not just renaming filename for files.
		try{
		String	PROJ[]={"_id","referencefolder","filename"};
		String	 	STMT = "referencefolder LIKE ?";
		
		// Any _ or % inside the path also acts as a LIKE wildcard; the exact check below drops
		// rows that matched only that way.
		String[] STMT_SELC= {oldFolderPath+"%"};
		
		
		cr = ctx.getContentResolver().query(tableUri, PROJ, STMT, STMT_SELC, null);
		    if(cr!=null && cr.getCount()>0){
		    	cr.moveToFirst();
		    	do{ String oldfolder=cr.getString(1);
		    	ContentValues cv =new ContentValues();
					// SQLite's LIKE ignores case for ASCII letters, so the case-sensitive
					// check keeps only rows whose folder is the old path or lies under it.
					if(oldfolder.equals(oldFolderPath) || oldfolder.startsWith(oldFolderPath.endsWith("/") ? oldFolderPath : oldFolderPath+"/")){
						// For example, old /Docs/a and new /Docs/b turn a row folder of /Docs/a/x
						// into /Docs/b/x, and a row folder of /Docs/a into /Docs/b.
						String newfolder =newFolderPath + oldfolder.substring(oldFolderPath.length());//the old path is the leading part of oldfolder, so only that prefix is replaced
						cv.put("referencefolder", newfolder);
						// The update is keyed by the row's full old folder, so every row sharing
						// that folder moves at once; later rows of the same folder then match
						// nothing in the table.
						String where = "referencefolder = " + DatabaseUtils.sqlEscapeString(oldfolder);
						ctx.getContentResolver().update(tableUri, cv, where, null);
					}
		    	} while(cr.moveToNext());
		    	ret=true;
		    }
		}catch (Exception e) {
			
		}
		finally{
			if(cr!=null)
				cr.close();
		}
	   return ret;
	}
	
	/**
	 * Returns an open cursor over the folder's thumbnail rows in the user's chosen sort order, or
	 * null if the query threw; the caller must close it.
	 */
	public Cursor getThumbnail(String refPath) {
		String where="referencefolder="+DatabaseUtils.sqlEscapeString(refPath)+
				" AND hasthumbnail="+DatabaseUtils.sqlEscapeString("Y");
	
		String sortstring = getSortString();
		
		String[] thumbnailcolumns={"_id", "filename","lastmodifieddate","referencefolder","version","capturedate"};
		
		Cursor cursor = null;
		
		try{
			cursor=ctx.getContentResolver().query(tableUri, thumbnailcolumns, where, null, sortstring);
		}catch (Exception e) {
		}
		return cursor;
	}
	
	/**
	 * Returns the same rows as getThumbnail in a fixed order that ignores the user's setting:
	 * within each file type, the newest capture date comes first.
	 */
	public Cursor getThumbnail_new(String refPath) {
		
		String where="referencefolder="+DatabaseUtils.sqlEscapeString(refPath)+
				" AND hasthumbnail="+DatabaseUtils.sqlEscapeString("Y");
		
		String[] thumbnailcolumns={"_id", "filename","lastmodifieddate","capturedate","referencefolder","version"};
		
		String sort="syncfileinfo.iscurrentdevice DESC ,syncfileinfo.isdevice DESC ,syncfileinfo.filetype ,syncfileinfo.capturedate DESC";
  
		Cursor cursor = null;
		
		try{
			cursor=ctx.getContentResolver().query(tableUri, thumbnailcolumns, where, null, sort);
		}catch (Exception e) {
			System.out.println("error in query :::" + e);
			cursor = null;
		}
		return cursor;
	}
	
	/**
	 * Only the setting SORTA2Z, in any letter case, picks the name sort; every other value picks
	 * the last-modified sort.
	 */
	String getSortString(){
		
		String sortStr=null;
		String sortOrder=Utility.getSortTechnique(ctx);
    	if(sortOrder.equalsIgnoreCase("SORTA2Z")){
    		sortStr=getDefaultSort();
    	}else{
    		sortStr=getLmdSort();
    	}
		
		return sortStr;
	}
	
	/**
	 * Returns isshortcut from the first row with this name and folder, an empty string when none
	 * matches, or null when the stored value is null.
	 */
	public String getStarValue(String filename,String refPath){
		String starValue ="";
		
		String where="referencefolder="+DatabaseUtils.sqlEscapeString(refPath)+
				" AND filename="+DatabaseUtils.sqlEscapeString(filename);
	
		String[] thumbnailcolumns={"_id", "isshortcut"};
		Cursor cursor = null;
		try{
			cursor=ctx.getContentResolver().query(tableUri, thumbnailcolumns, where, null, null);
			if (cursor!=null && cursor.getCount()>0)  {
				cursor.moveToFirst();
				starValue=cursor.getString(cursor.getColumnIndex("isshortcut"));
			}
		}catch (Exception e) {
			System.out.println("error in query :::" + e);
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		
		return starValue;	
	}
	
	
	/**
	 * Returns the version of the first row matching name and folder, read as a string, or null
	 * when no row matches or the query throws.
	 */
	public String getFileVersion(String fileName, String reffolder){

		String where="referencefolder="+DatabaseUtils.sqlEscapeString(reffolder)+
			" AND filename="+DatabaseUtils.sqlEscapeString(fileName);
		String[] columns={"_id", "version"};
		Cursor cursor=null;
		String val=null;

		
		try {
			cursor=ctx.getContentResolver().query(tableUri, columns, where, null, null);
			if(cursor!=null && cursor.getCount()>0){
				cursor.moveToFirst();				
				val=cursor.getString(cursor.getColumnIndex("version"));
			}
		} catch (Exception e) {
	
		}
		finally{
			if(cursor!=null){
				cursor.close();
				}
			}
		return val;
	}
	
	/**
	 * Same lookup as getFileVersion, reading contentlength as a string instead.
	 */
	public String getFileSize(String fileName, String reffolder){

			String where="referencefolder="+DatabaseUtils.sqlEscapeString(reffolder)+
				" AND filename="+DatabaseUtils.sqlEscapeString(fileName);
			String[] columns={"_id", "contentlength"};
		Cursor cursor=null;
		String val=null;

		
		try {
			cursor=ctx.getContentResolver().query(tableUri, columns, where, null, null);
			if(cursor!=null && cursor.getCount()>0){
				cursor.moveToFirst();				
				val=cursor.getString(cursor.getColumnIndex("contentlength"));
			}
			
		} catch (Exception e) {
	
		}
		finally{
			
			if(cursor!=null)
				cursor.close();
		}
		return val;
	}
	
	/**
	 * Same lookup as getFileVersion, reading lastmodifieddate as a string instead.
	 */
	public String getFileLMD(String fileName, String reffolder){

		String where="referencefolder="+DatabaseUtils.sqlEscapeString(reffolder)+
			" AND filename="+DatabaseUtils.sqlEscapeString(fileName);
			String[] columns={"_id", "lastmodifieddate"};
		Cursor cursor=null;
		String val=null;

		
		try {
			cursor=ctx.getContentResolver().query(tableUri, columns, where, null, null);
			if(cursor!=null && cursor.getCount()>0){
				cursor.moveToFirst();				
				val=cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
			}
			
		} catch (Exception e) {
	
		}
		finally{
			
			if(cursor!=null)
				cursor.close();
		}
		
		return val;
	}
        	
	
	/**
	 * Unlike updateFileDetailsForRename, changes only the matching row, with an exact name match,
	 * and leaves rows under its path untouched.
	 */
	public boolean updateFileDetails(ContentValues cv, String reffolder,String oldfileName) {

		String where = "filename="+DatabaseUtils.sqlEscapeString(oldfileName)+
		" AND referencefolder="+DatabaseUtils.sqlEscapeString(reffolder);
		int updateCount = ctx.getContentResolver().update(tableUri, cv, where, null);
		return updateCount>0 ? true: false;
		
	}
	
	
	/**
	 * True when any row has exactly this name in this folder; the row's type is not examined, only
	 * its existence.
	 */
	public boolean isDirectoryPresent(String reffolder, String fileName) {
		String where = "filename="+DatabaseUtils.sqlEscapeString(fileName)+
		" AND referencefolder="+DatabaseUtils.sqlEscapeString(reffolder);
		String[] columns = {"_id","referencefolder","version","contentlength"};
		Cursor cursor =null;
		boolean isPresent = false;
		
		try {
			
			cursor = ctx.getContentResolver().query(tableUri, columns, where, null, null);
			if(cursor != null){
				cursor.moveToFirst();
				if(cursor.getCount() > 0)
				{
					isPresent = true;
				}
			}

		}catch (Exception e) 
		{
			
			isPresent=false;
		}
		finally{
			
			if(cursor!=null)
				cursor.close();
		}
		return isPresent;
		
		
	}
	

	///to check if a file name is already there for an insert or move of a file to a reference folder
	
	public boolean isFilePresent(String datatable,String reffolder, String fileName){
		// Same exact name and folder test as isDirectoryPresent, fetching all columns; any
		// exception leaves the result false.
		String where= "filename="+DatabaseUtils.sqlEscapeString(fileName)+
		" AND referencefolder="+DatabaseUtils.sqlEscapeString(reffolder);
		Cursor cursor =null;
		boolean isPresent = false;
		
		try {			
			cursor = ctx.getContentResolver().query(tableUri, null, where, null, null);
			
			if(cursor != null){
				cursor.moveToFirst();
				if(cursor.getCount() > 0){
				isPresent = true;
			}
			}
		}catch (Exception e) 
		{
			
			
		}
		finally{
			if(cursor!=null)
				cursor.close();
		}

		return isPresent ;
	}

	//updates cache details of a file, matching the file name case-insensitively
	public boolean updateCacheDetails(ContentValues cv,String reffolder, String oldfileName) {
	
		// The name test ignores case while the folder must match exactly, as in
		// deleteFileTableData; returns whether any row changed.
		String where = "filename="+DatabaseUtils.sqlEscapeString(oldfileName)+ " COLLATE NOCASE"+
			" AND referencefolder="+DatabaseUtils.sqlEscapeString(reffolder);
		int updateCount=ctx.getContentResolver().update(tableUri, cv, where, null);
		return updateCount > 0 ? true : false;
	}

	/**
	 * Returns null when no row matches or the query throws; otherwise it returns a map of the
	 * first matching row's values, keyed by column name.
	 */
	public HashMap<String, String> getFileDetails(String reffolder,String fileName){
		

		String where= "filename="+DatabaseUtils.sqlEscapeString(fileName)+
		" AND referencefolder="+DatabaseUtils.sqlEscapeString(reffolder);
	
		Cursor cursor =null;
		HashMap<String,String> fileMap=null;
		try {
			cursor = ctx.getContentResolver().query(tableUri, null, where, null, null);
			if(cursor!=null && cursor.getCount()>0){
				cursor.moveToFirst();
				fileMap = new HashMap<String, String>();
				//a failing column keeps the values read so far
				try {
				fileMap.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
				fileMap.put("filetype",cursor.getString(cursor.getColumnIndex("filetype")));
				fileMap.put("contentlength", cursor.getString(cursor.getColumnIndex("contentlength")));
				fileMap.put("referencefolder", cursor.getString(cursor.getColumnIndex("referencefolder")));
				fileMap.put("version", cursor.getString(cursor.getColumnIndex("version")));
				fileMap.put("lastmodifieddate", cursor.getString(cursor.getColumnIndex("lastmodifieddate")));
				fileMap.put("capturedate", cursor.getString(cursor.getColumnIndex("capturedate")));
				fileMap.put("insertiondate", cursor.getString(cursor.getColumnIndex("insertiondate")));
				fileMap.put("hasthumbnail", cursor.getString(cursor.getColumnIndex("hasthumbnail")));
				
				fileMap.put("isdevice", cursor.getString(cursor.getColumnIndex("isdevice")));
				fileMap.put("iscurrentdevice", cursor.getString(cursor.getColumnIndex("iscurrentdevice")));
				fileMap.put("devicetype", cursor.getString(cursor.getColumnIndex("devicetype")));
				fileMap.put("devicename", cursor.getString(cursor.getColumnIndex("devicename")));
				fileMap.put("devicereferencepath", cursor.getString(cursor.getColumnIndex("devicereferencepath")));
				
				fileMap.put("isshortcut", cursor.getString(cursor.getColumnIndex("isshortcut")));
				
				fileMap.put("chk", cursor.getString(cursor.getColumnIndex("chk")));
				} catch (Exception e) {
				}
				
			}
		}catch (Exception e) 
		{
			fileMap = null;
			
		}
		finally{
			if(cursor!=null)
				cursor.close();
		}

		return fileMap;
	}
	
	
	/**
	 * args[0] is the file name and args[1] the reference folder; with fewer than two arguments the
	 * index throws before the try is reached.
	 */
	public HashMap<String, String> getFileSizeVersion(String ... args){
		String where= "referencefolder="+DatabaseUtils.sqlEscapeString(args[1])+
		" AND filename="+DatabaseUtils.sqlEscapeString(args[0]);
		String[] columns={"version","contentlength","lastmodifieddate","chk"};
	
		Cursor cursor =null;
		HashMap<String,String> hashMap=null;
		
		try {		
			
			cursor = ctx.getContentResolver().query(tableUri, columns, where, null, null);		
			// The map is made only when a row exists, so no match gives null and any exception
			// while reading also resets it to null.
			if (cursor != null && cursor.getCount()>0)  {
				hashMap=new HashMap<String, String>();
				cursor.moveToFirst();								
				hashMap.put("version",cursor.getString(cursor.getColumnIndex("version")));
				hashMap.put("contentlength",cursor.getString(cursor.getColumnIndex("contentlength")));
				hashMap.put("lastmodifieddate",cursor.getString(cursor.getColumnIndex("lastmodifieddate")));
				hashMap.put("chk",cursor.getString(cursor.getColumnIndex("chk")));
				}
		} catch (Exception e) {
			hashMap = null;
		}
		finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		
		return hashMap;
	}
	
	/**
	 * Puts current-device rows first, then device rows, then groups by file type, ordering names
	 * within a type without regard to case.
	 */
	String getDefaultSort(){
		return "syncfileinfo.iscurrentdevice DESC ,syncfileinfo.isdevice DESC ,syncfileinfo.filetype ,syncfileinfo.filename COLLATE NOCASE";
	}
	
	/**
	 * Same grouping as getDefaultSort, but the newest last-modified date comes first within each
	 * file type.
	 */
	String getLmdSort(){
		return "syncfileinfo.iscurrentdevice DESC ,syncfileinfo.isdevice DESC ,syncfileinfo.filetype ,syncfileinfo.lastmodifieddate DESC";
	}
}
