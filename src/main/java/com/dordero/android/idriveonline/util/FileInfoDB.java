package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

/**
 * Reads and writes the file info table (the account's file listing) through the content provider,
 * keyed by referencefolder plus filename: SyncFileInfoDB's access on the fileinfo table, with its
 * own listing columns and sort.
 */
public class FileInfoDB extends SyncFileInfoDB
{
	public FileInfoDB(Context context) {
		super(context);
		tableUri=MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE;
	}

	/**
	 * Opens the database for callers that open the adapter before use; every read and write still
	 * goes through the content provider.
	 */
	public FileInfoDB open() throws SQLException {
		db = getDatabaseHelper().getWritableDatabase();
		return this;
	}

	//to get data from FILE_INFO joined with the download info
	@Override
	public Cursor getFilesForSQLiteCursorLoader(String tableName,String selection, String sortString)
	{   
		Cursor c=null;
		
		try{			
			String[] PROJECTCOLS={"fileinfo._id","downloadinfo.downloadfilestatus","fileinfo.filename","fileinfo.contentlength","fileinfo.lastmodifieddate","fileinfo.savedate","fileinfo.filetype",
					"fileinfo.hasthumbnail","fileinfo.version","fileinfo.referencefolder","fileinfo.devicetype","fileinfo.isdevice","fileinfo.isshortcut","fileinfo.uploadstatus","fileinfo.filesrcpath","fileinfo.device_id_byserver"};
			c= ctx.getContentResolver().query(MyIDriveOnlineProvider.fileInfoIdUri,PROJECTCOLS, selection, null, sortString);
		}catch (SQLException e) {
			Log.e("FileInfoDB", "error in file info query", e);
		}
		return c;
	}	
	
	/**
	 * True when the named file in the folder is flagged hasthumbnail = 'Y'.
	 */
	public boolean isThumbPresent_file(String folderName, String fileName)
	{
		String where="referencefolder=? AND filename=? AND hasthumbnail=?";
		String[] columns={"_id", "filename"};
		Cursor cursor=null;
		int num=0;
		try{
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE, columns, where, new String[]{folderName, fileName, "Y"}, null);
			num = cursor.getCount();
		}
		catch (Exception e) {
		
		}
		finally{
			if(cursor!=null)
				cursor.close();
		}
		return num > 0;
	}

	/**
	 * The files of the folder (rows whose filetype is not "0", the folder type), in the user's sort
	 * order. The caller closes the cursor, which is null when the query fails.
	 */
	public Cursor getOnlyFiles(String refPath) {
		String where="referencefolder=? AND filetype<>?";
		String[] columns={"_id", "filename","lastmodifieddate","referencefolder","version","capturedate"};
		Cursor cursor = null;
		try{
			cursor=ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE, columns, where, new String[]{refPath, "0"}, getSortString());
		}catch (Exception e) {
		}
		return cursor;
	}

	@Override
	public Cursor getThumbnail_new(String refPath) {
		
		String where="referencefolder=? AND hasthumbnail=?";
		
		String[] thumbnailcolumns={"_id", "filename","lastmodifieddate","capturedate","referencefolder","version","device_id_byserver"};
		
		// This sort is fixed and independent of the user's setting: newest capture first within
		// each device and type group.
		String sort="fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.capturedate DESC";
  
		Cursor cursor = null;
		
		try{
			cursor=ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE, thumbnailcolumns, where, new String[]{refPath, "Y"}, sort);
		}catch (Exception e) {
			System.out.println("error in query :::" + e);
			cursor = null;
		}
		return cursor;
	}
	
	@Override
	String getDefaultSort(){
		// Rows with higher iscurrentdevice and isdevice come first, then rows are grouped by
		// filetype and sorted by name ignoring case.
		return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.filename COLLATE NOCASE";
	}
	
	@Override
	String getLmdSort(){
		// Same grouping as the default sort, but files within a group are ordered newest-modified
		// first.
		return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.lastmodifieddate DESC";
	}
}
