/*
 * Keeps upload records in a content provider's upload-info table. It also answers one lookup
 * against the provider's file-info table. Every method builds a SQL WHERE clause from quoted
 * literals and sends it through the stored context's ContentResolver. Most read methods open a
 * cursor, read its row count or first row, and close it in a finally block, swallowing SQL errors
 * so callers get 0, an empty map, null or false. Status strings such as "0", "new", "started",
 * "failed", "finished" and "cancelled" drive the queue, and pending rows are handed out photos
 * first, then by _id.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.util.HashMap;

public class UploadRecordStore extends BaseDatabaseHelper{
	/**
	 * Set once in the constructor and used for every provider call, so the store needs a live
	 * Context for as long as it is used.
	 */
	private Context context = null;
	public UploadRecordStore(Context ctx){
		super(ctx);
		context = ctx;
	}
	
	/**
	 * Returns the number of rows deleted. For example, deleteByStatus("failed") clears failed rows
	 * together with every finished and cancelled row.
	 */
	public int deleteByStatus(String status){
		int ret = 0;
		// sqlEscapeString wraps each value in single quotes and doubles any embedded quote, so a
		// name like O'Neil becomes 'O''Neil' and cannot end the literal early.
		String where = "uploadstatus=" + DatabaseUtils.sqlEscapeString(status)
					+ " OR uploadstatus=" + DatabaseUtils.sqlEscapeString("finished")
					+ " OR uploadstatus=" + DatabaseUtils.sqlEscapeString("cancelled");
		ret = context.getContentResolver().delete(MyIDriveOnlineProvider.syncUploadInfoUri, where, null);
		return ret;
	}
	
	/**
	 * Passing a null selection deletes every row in the upload-info table and returns how many
	 * were removed.
	 */
	public int deleteAll(){
		return context.getContentResolver().delete(MyIDriveOnlineProvider.syncUploadInfoUri, null, null);
	}
	
	public int deleteByPathAndName(String path, String filename){
		int ret = 0;
		// In SQLite the trailing COLLATE NOCASE binds only to the filename comparison. The
		// destination path is still compared with the column's own collation.
		String where = "uploaddestpath=" + DatabaseUtils.sqlEscapeString(path)
		+ " AND uploadfilename=" + DatabaseUtils.sqlEscapeString(filename)
		+ " COLLATE NOCASE";
	ret = context.getContentResolver().delete(MyIDriveOnlineProvider.syncUploadInfoUri, where, null);
		return ret;
	}
	
	
	public int deleteByFilePath(String path){
		int ret = 0;
		// Removes every record for one local file path, whatever its status.
		String where = "uploadfilepath=" + DatabaseUtils.sqlEscapeString(path);
		ret = context.getContentResolver().delete(MyIDriveOnlineProvider.syncUploadInfoUri, where, null);
		return ret;
	}
	
	/**
	 * Reads the oldest matching row, because results are ordered by _id. Its columns are copied
	 * under short keys such as "filename" and "filedate". The map stays empty when nothing matches
	 * or the query throws SQLException.
	 */
	public HashMap<String, String> getFileInfo(String filepath, String status){
		HashMap<String, String> infoMap = new HashMap<String, String>();
		String where = "uploadfilepath=" + DatabaseUtils.sqlEscapeString(filepath)
		 + " AND uploadstatus=" + DatabaseUtils.sqlEscapeString(status);
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					MyIDriveOnlineProvider.syncUploadInfoUri,
					null,
					where,
					null,
					"_id");
			// Only the first row is read, so any later duplicates for the same path and status are
			// ignored.
			if(c != null && c.getCount() > 0){
				c.moveToFirst();
				int filename_index = c.getColumnIndex("uploadfilename");
				int filesize_index = c.getColumnIndex("uploadfilesize");
				int uploadpath_index = c.getColumnIndex("uploaddestpath");
				int fileornt_index = c.getColumnIndex("uploadfileornt");
				int filemd5_index = c.getColumnIndex("uploadfilemd5");
				int filedatetime_index = c.getColumnIndex("uploaddatetime");
				int filelocation_index = c.getColumnIndex("uploadlocation");			
				infoMap.put("filename", c.getString(filename_index));
				infoMap.put("filesize", c.getString(filesize_index));
				infoMap.put("uploadpath", c.getString(uploadpath_index));
				infoMap.put("fileornt", c.getString(fileornt_index));
				infoMap.put("filemd5", c.getString(filemd5_index));
				infoMap.put("filedate", c.getString(filedatetime_index));
				infoMap.put("filelocation", c.getString(filelocation_index));
			}
		} catch (SQLException e) {
		
		} finally {
			if(c != null){
				try{
					c.close();
				} catch(Exception e){
					
				}
			}
			c = null;
		}
		return infoMap;		
	}
	
	/**
	 * Counts by fetching every column of each matching row and reading getCount. A failed query
	 * yields 0, the same as no matches.
	 */
	public int countByStatus(String status){
		int count = 0;
		String where = "uploadstatus=" + DatabaseUtils.sqlEscapeString(status);
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					MyIDriveOnlineProvider.syncUploadInfoUri,
					null,
					where,
					null,
					null);
			if(c != null && c.getCount() > 0){				
				count = c.getCount();
			}
		} catch (SQLException e) {
		
		} finally {
			if(c != null){
				try{
					c.close();
				} catch(Exception e){
					
				}
			}
			c = null;
		}
		return count;		
	}
	
	/**
	 * Same as countByStatus, but rows in "started" are always added. For example, 3 rows with the
	 * given status and 2 started rows give 5.
	 */
	public int countByStatusOrStarted(String status){
		int count = 0;
		String where = "uploadstatus=" + DatabaseUtils.sqlEscapeString(status)
		+ " OR uploadstatus=" + DatabaseUtils.sqlEscapeString("started");
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					MyIDriveOnlineProvider.syncUploadInfoUri,
					null,
					where,
					null,
					null);
			if(c != null && c.getCount() > 0){				
				count = c.getCount();
			}
		} catch (SQLException e) {
		
		} finally {
			if(c != null){
				try{
					c.close();
				} catch(Exception e){
					
				}
			}
			c = null;
		}
		return count;		
	}	
	
	/**
	 * Treats both "0" and "new" as pending. Returns null, not an empty map, when the queue is
	 * empty.
	 */
	public HashMap<String, String> getNextPending(){
		HashMap<String, String> infoMap = null;
		String where = "uploadstatus=" + DatabaseUtils.sqlEscapeString("0")
					+ " OR uploadstatus=" + DatabaseUtils.sqlEscapeString("new");
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					MyIDriveOnlineProvider.syncUploadInfoUri,
					null,
					where,
					null,
					"isphoto DESC, _id");
			if(c != null && c.getCount() > 0){
				c.moveToFirst();
				int path_index = c.getColumnIndex("uploadfilepath");
				String path = c.getString(path_index);
				int uploadpath_index = c.getColumnIndex("uploaddestpath");
				String uploadpath = c.getString(uploadpath_index);
				infoMap = new HashMap<String, String>();
				infoMap.put("path", path);
				infoMap.put("uploadpath", uploadpath);				
			}
		} catch (SQLException e) {
		
		} finally {
			if(c != null){
				try{
					c.close();
				} catch(Exception e){
					
				}
			}
			c = null;
		}
		return infoMap;
	}	
	
	/**
	 * Picks the first "started" row with the same photo-first, then _id order as getNextPending.
	 * Returns null when none is started.
	 */
	public HashMap<String, String> getNextStarted(){
		HashMap<String, String> infoMap = null;
		String where = "uploadstatus=" + DatabaseUtils.sqlEscapeString("started");
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					MyIDriveOnlineProvider.syncUploadInfoUri,
					null,
					where,
					null,
					"isphoto DESC, _id");
			if(c != null && c.getCount() > 0){
				c.moveToFirst();
				int path_index = c.getColumnIndex("uploadfilepath");
				String path = c.getString(path_index);
				int uploadpath_index = c.getColumnIndex("uploaddestpath");
				String uploadpath = c.getString(uploadpath_index);
				infoMap = new HashMap<String, String>();
				infoMap.put("path", path);
				infoMap.put("uploadpath", uploadpath);				
			}
		} catch (SQLException e) {
		
		} finally {
			if(c != null){
				try{
					c.close();
				} catch(Exception e){
					
				}
			}
			c = null;
		}
		return infoMap;
	}
	
	/**
	 * Returns the total row count of the upload-info table, or 0 if the query fails.
	 */
	public int countAll(){
		int count = 0;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					MyIDriveOnlineProvider.syncUploadInfoUri,
					null,
					null,
					null,
					null);
			if(c != null && c.getCount() > 0){
				c.moveToFirst();
				count = c.getCount();
			} 
		} catch (SQLException e) {
			
		} finally {
			if(c != null){
				try{
					c.close();
				} catch(Exception e){
					
				}
			}
			c = null;
		}
		return count;		
	}
	
	/**
	 * Counts rows in any of the four statuses "0", "started", "new" and "failed"; finished and
	 * cancelled rows are not counted.
	 */
	public int countUnfinished(String status){
		int count = 0;
		String where = "uploadstatus=" + DatabaseUtils.sqlEscapeString("0")
			+ " OR uploadstatus=" + DatabaseUtils.sqlEscapeString("started")
			+ " OR uploadstatus=" + DatabaseUtils.sqlEscapeString("new")
			+ " OR uploadstatus=" + DatabaseUtils.sqlEscapeString("failed");
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					MyIDriveOnlineProvider.syncUploadInfoUri,
					null,
					where,
					null,
					null);
			if(c != null && c.getCount() > 0){
				c.moveToFirst();
				count = c.getCount();
			} 
		} catch (SQLException e) {
			
		} finally {
			if(c != null){
				try{
					c.close();
				} catch(Exception e){
					
				}
			}
			c = null;
		}
		return count;		
	}	
	
	/**
	 * Returns the uploadid and uploadauth of the first record for this path whose status differs
	 * from excludeStatus, as first and second. Returns null when none exists.
	 */
	public ResponsePair getUploadInfo(String path, String excludeStatus){
		ResponsePair responsePair=null;
		// get the upload id and auth from the upload record
			String where = "uploadfilepath = " + DatabaseUtils.sqlEscapeString(path)
			+ " AND uploadstatus <> " + DatabaseUtils.sqlEscapeString(excludeStatus);
			
			// The query runs before the try, so an exception thrown here reaches the caller; only
			// errors while reading the cursor are caught.
			Cursor c = context.getContentResolver().query(
					MyIDriveOnlineProvider.syncUploadInfoUri,
					null,
					where,
					null, 
					null);
			if (c!= null) {
		        try {
		        	
					if (c.moveToFirst()) {
						responsePair=new ResponsePair();
						responsePair.first=c.getString(c.getColumnIndex("uploadid"));
						responsePair.second=c.getString(c.getColumnIndex("uploadauth"));
					}
				} catch (Exception e) {
					
					e.printStackTrace();
				} finally {
					try {
						c.close();
					} catch (Exception e) {
						
					}
				}
			}		

		return responsePair;
	}
	/**
	 * Inserts the given values as one new upload-info row; the returned URI is discarded.
	 */
	public void insertRecord(ContentValues cv) {
		context.getContentResolver().insert(MyIDriveOnlineProvider.syncUploadInfoUri, cv);
	}

	
	/**
	 * Looks in the file-info table, not the upload-info table. It returns true only when a row
	 * matches all four values exactly.
	 */
	public boolean hasFileRecord(String filename, String uploadstatus, String referencefolder, String chk) {
		String where = "filename=" + DatabaseUtils.sqlEscapeString(filename)
		+ " AND uploadstatus=" + DatabaseUtils.sqlEscapeString(uploadstatus)
		+ " AND referencefolder=" + DatabaseUtils.sqlEscapeString(referencefolder)
		+ " AND chk=" + DatabaseUtils.sqlEscapeString(chk);
		Cursor cursor = null;
		boolean hasRecord = false;
		try {
			cursor = context.getContentResolver().query(
						MyIDriveOnlineProvider.syncFileInfoUri,
						null,
						where, 
						null,
						null);
			if (cursor != null) {
				// The result of moveToFirst is not used; only the row count decides the answer.
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					hasRecord = true;
				}
			}
		} catch (Exception e) {
			
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					
				}
			}
		}
		return hasRecord;
	}

	
	
	/**
	 * Returns true when at least one upload row matches this file name, status and destination
	 * path exactly.
	 */
	public boolean existsUpload(String filename, String status, String destpath) {
		String where = "uploadfilename=" + DatabaseUtils.sqlEscapeString(filename)
		+ " AND uploadstatus=" + DatabaseUtils.sqlEscapeString(status)
		+ " AND uploaddestpath=" + DatabaseUtils.sqlEscapeString(destpath);
		boolean exists = false;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.syncUploadInfoUri, 
					null, 
					where, 
					null, 
					null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					exists = true;
				}
			}
		} catch (Exception e) {
			
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					
				}
			}
		}
		return exists;		
	}
	
	
	/*** to update the upload record of a local file
	 * 
	 * @param filePath
	 *            the file path from where the file located in the local
	 * @param values
	 *            the values to store in the record
	 */	
	
	public int updateByFilePath(String filePath, ContentValues values){
		int numRows=0;
		// Updates every row for this local path, so all duplicates receive the same values;
		// returns the number of rows changed.
		String where = "uploadfilepath = " + DatabaseUtils.sqlEscapeString(filePath);
		numRows=context.getContentResolver().update(MyIDriveOnlineProvider.syncUploadInfoUri, values, where, null);
		return numRows;
		
	}
	
	
	/**
	 * The dest_path argument is matched against uploadfilepath and name against uploaddestpath.
	 * Matching rows get the new status and date-time, and the result is true if at least one row
	 * changed.
	 */
	public boolean updateStatusByPath(String dest_path, String date_time, String status, String name) {
		boolean ret = false;
		int rows = 0;
		ContentValues values = new ContentValues();
		values.put("uploaddatetime", date_time);
		values.put("uploadstatus", status);
		String where = "uploadfilepath=" + DatabaseUtils.sqlEscapeString(dest_path)
		+ " AND uploaddestpath=" + DatabaseUtils.sqlEscapeString(name); 
		
		rows = context.getContentResolver().update(MyIDriveOnlineProvider.syncUploadInfoUri, values, where, null);
		ret = (rows > 0);
		return ret;
	}	
	
}
