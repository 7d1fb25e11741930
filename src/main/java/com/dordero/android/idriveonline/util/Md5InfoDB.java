/*
 * Records and queries per-file MD5 entries in the md5_info table, always through the
 * ContentResolver and the provider's MD5 info URI. Each method builds a SQL selection from its
 * arguments, either quoting values with DatabaseUtils.sqlEscapeString or, for the two prefix
 * deletes, binding an escaped LIKE argument. Path comparisons add COLLATE NOCASE, while checksum
 * comparisons are exact. The existence checks and the count close their own cursors and turn an
 * SQLException into false or 0. get_files_commonpath and get_filepath_checksum instead hand an
 * open cursor, or null, to the caller, who must close it.
 */
package com.dordero.android.idriveonline.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

public class Md5InfoDB extends DBAdapter {
	
	/**
	 * The Context whose ContentResolver every method below uses to reach the table.
	 */
	private Context ctx;

	/* Md5InfoDB class Constructor */
	public Md5InfoDB(Context ctx) {
		super(ctx);
		this.ctx = ctx;
	}	

	/* Method to insert Md5 info */
	public void insertMD5Info(ContentValues values) {
		// The Uri returned for the new row is discarded, so nothing about the insert is reported
		// back to the caller.
		ctx.getContentResolver().insert(MyIDriveOnlineProvider.CONTENT_URI_MD5_INFO_TABLE, values);
	}

	/* Method to delete all rows in md5_info table */
	public int deleteMd5table() {
		// A null selection matches every row, and the result is the row count the provider reports
		// as deleted.
		return ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_MD5_INFO_TABLE, null, null);
	}

	/* Methods to delete rows based on the condition */
	public int deleteMD5_path(String filepath) {
	    // sqlEscapeString wraps the path in single quotes and doubles any quote inside it, so
	    // /a/it's becomes '/a/it''s'. COLLATE NOCASE makes the match ignore ASCII case, so
	    // "/SD/A.jpg" deletes a row stored as "/sd/a.jpg".
	    String condition = "md5filepath" + "="+ DatabaseUtils.sqlEscapeString(filepath) +" COLLATE NOCASE";
		return ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_MD5_INFO_TABLE, condition, null);
	}

	public int deleteMD5_checksum(String checksum) {
	    // No collation is given, so the checksum must match exactly, including letter case.
	    String condition = "md5filechecksum" + "="+ DatabaseUtils.sqlEscapeString(checksum);
		return ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_MD5_INFO_TABLE, condition, null);
	}

	public int deleteMD5_checksum_commonpath(String checksum, String commonpath) {
		// The NOCASE collation sits on the second comparison only, so the common path ignores
		// ASCII case while the checksum is still compared exactly.
		String condition = "md5filechecksum" + "="+ DatabaseUtils.sqlEscapeString(checksum)  + " AND " + "md5filecommonpath"+ "="+ DatabaseUtils.sqlEscapeString(commonpath)+" COLLATE NOCASE";
		return ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_MD5_INFO_TABLE, condition, null);
	}
	
	public int deleteMD5_allfiles_commonpath(String commonpath) {
		// This is a prefix match, so "/Photos" also removes rows under "/Photos2". A % or _
		// inside commonpath is matched as itself, and LIKE ignores ASCII case.
		String condition = "md5filecommonpath" + " LIKE ? ESCAPE '\\'";
		return ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_MD5_INFO_TABLE, condition, new String[]{likePrefix(commonpath)});
	}

	public int deleteMD5_checksum_filepath(String checksum, String filepath) {
		// As in the checksum and common-path delete, only the path comparison ignores case, and a
		// row is removed only when both columns match.
		String condition = "md5filechecksum" + "="+ DatabaseUtils.sqlEscapeString(checksum) + " AND "
				+ "md5filepath" +"="+ DatabaseUtils.sqlEscapeString(filepath) +" COLLATE NOCASE";
		return ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_MD5_INFO_TABLE, condition, null);
	}

	public int deleteMD5_folderpath(String folderpath) {
		// Same prefix rule as the common-path delete, applied to md5filepath instead.
		String condition = "md5filepath" + " LIKE ? ESCAPE '\\'";
		return ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_MD5_INFO_TABLE, condition, new String[]{likePrefix(folderpath)});
	}

	/**
	 * Backslashes are escaped first so that the backslashes added for % and _ are not doubled
	 * again; then the % wildcard is appended. For example, "/a_b" becomes "/a\_b%", which works
	 * with the ESCAPE '\' clause the callers use.
	 */
	private static String likePrefix(String prefix) {
		return prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
	}

	/* Method to get files based on the common path */
	public Cursor get_files_commonpath(String commonpath) {
		// Unlike the two prefix deletes, the argument does not go through likePrefix, so a % or _
		// in commonpath acts as a wildcard. This is still a prefix match that ignores ASCII case.
		String condition = "md5filecommonpath" + " LIKE " + DatabaseUtils.sqlEscapeString(commonpath+ "%");
		Cursor cursor = null;
		try {
			// The caller owns the returned cursor and must close it; null comes back if the query
			// throws SQLException or the provider returns no cursor.
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_MD5_INFO_TABLE, null, condition,	null, null);
		} catch (SQLException e) {
			
		}
		return cursor;
	}
	
	public int getTotalFileCount() {
        Cursor cursor = null;    
        int totalFileCount = 0;
            try {
            	// Rows are counted by loading the whole table with all columns. A null cursor, an
            	// empty table or an SQLException all leave the result at 0.
            	cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_MD5_INFO_TABLE, null, null, null,	null);            
                if (cursor != null) {
              	   if(cursor.getCount()>0)
              		  totalFileCount = cursor.getCount();
                } 
            } catch (SQLException e) {
            } finally {
         	   // Closing in finally releases the cursor on every path, including after a caught
         	   // SQLException.
         	   try {
	                    if ((cursor != null) && (!cursor.isClosed()))
	                    	cursor.close();    
         	   }catch(Exception e) {}
            }  
           return totalFileCount;
    }	


	/* Methods to check the data exists or not based on the condition */
	public boolean isPathExists(String filepath) {	 
	    // A row exists if at least one md5filepath equals filepath ignoring ASCII case. The result
	    // comes from getCount alone, not from the moveToFirst call.
	    String condition = "md5filepath" + "="+ DatabaseUtils.sqlEscapeString(filepath)+" COLLATE NOCASE";
		boolean isFileExists = false;
		Cursor cursor = null;
		try {
		cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_MD5_INFO_TABLE, null, condition, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0)		
				isFileExists = true;
		}
		} catch (SQLException e) {
			
		} finally {
	        try {
	                if ((cursor != null) && (!cursor.isClosed()))
	                	cursor.close();    
	        }catch(Exception e) {}
	 }  
		// false is also returned when the query throws SQLException, so a failed query reads the
		// same as "not present".
		return isFileExists;
	}

	public boolean isFileExists(String filepath,String checksum) {
	    // Both columns must match: the checksum exactly and the path ignoring ASCII case.
	    String condition = "md5filechecksum" + "="+ DatabaseUtils.sqlEscapeString(checksum) +" AND "+ "md5filepath" +"="+ DatabaseUtils.sqlEscapeString(filepath) +" COLLATE NOCASE";
		boolean isFileExists = false;
		Cursor cursor = null;
		try {
		cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_MD5_INFO_TABLE, null, condition, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0)		
				isFileExists = true;
		}
		} catch (SQLException e) {
			
		} finally {
	        try {
	                if ((cursor != null) && (!cursor.isClosed()))
	                	cursor.close();    
	        }catch(Exception e) {}
	 } 
		return isFileExists;
	}
 
	public boolean isFileExists_only_filepath(String filepath) {	
	    // This builds the same condition as isPathExists, so both methods give the same answer for
	    // the same path.
	    String condition = "md5filepath" + "="+ DatabaseUtils.sqlEscapeString(filepath) +" COLLATE NOCASE";
		boolean isFileExists = false;
		Cursor cursor = null;
		try {
		cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_MD5_INFO_TABLE, null, condition, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0)		
				isFileExists = true;
		}
		} catch (SQLException e) {
			
		} finally {
	        try {
	                if ((cursor != null) && (!cursor.isClosed()))
	                	cursor.close();    
	        }catch(Exception e) {}
	 } 
		return isFileExists;
	}

	public boolean isFileExists_commonpath(String filepath,String checksum) {
	    // The condition is identical to isFileExists: filepath is compared with md5filepath, not
	    // with md5filecommonpath.
	    String condition = "md5filechecksum" + "="+ DatabaseUtils.sqlEscapeString(checksum) +" AND "+ "md5filepath" +"="+ DatabaseUtils.sqlEscapeString(filepath) +" COLLATE NOCASE";
		boolean isFileExists = false;
		Cursor cursor = null;
		try {
		cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_MD5_INFO_TABLE, null, condition, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0 )		
				isFileExists = true;
		}
		} catch (SQLException e) {
			
		} finally {
	        try {
	                if ((cursor != null) && (!cursor.isClosed()))
	                	cursor.close();    
	        }catch(Exception e) {}
	 }  
		return isFileExists;
	}
	
	public boolean isFileExists_commonpathForPhotosVideos(String filepath,String checksum) {
	    // Here filepath is compared with md5filecommonpath as a whole value (equality, not a
	    // prefix), ignoring ASCII case, together with an exact checksum match.
	    String condition = "md5filechecksum" + "="+ DatabaseUtils.sqlEscapeString(checksum) +" AND "+ "md5filecommonpath" +"="+ DatabaseUtils.sqlEscapeString(filepath) +" COLLATE NOCASE";
		boolean isFileExists = false;
		Cursor cursor = null;
		try {
		cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_MD5_INFO_TABLE, null, condition, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0 )		
				isFileExists = true;
		}
		} catch (SQLException e) {
			
		} finally {
	        try {
	                if ((cursor != null) && (!cursor.isClosed()))
	                	cursor.close();    
	        }catch(Exception e) {}
	 }  
		return isFileExists;
	}
	

	public boolean isChecksumExists(String checksum) {
	    // The checksum must match exactly with no collation, so the same checksum stored under any
	    // path makes this true.
	    String condition = "md5filechecksum" + "="+ DatabaseUtils.sqlEscapeString(checksum); 
		boolean isFileExists = false;
		Cursor cursor = null;
		try {
		cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_MD5_INFO_TABLE, null, condition, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0 )		
				isFileExists = true;
		}
		} catch (SQLException e) {
			
		} finally {
	        try {
	                if ((cursor != null) && (!cursor.isClosed()))
	                	cursor.close();    
	        }catch(Exception e) {}
	 }  
		return isFileExists;
	}

	/* Method to get all data from md5_info table */
	public Cursor get_filepath_checksum() {
		Cursor cursor = null;
		try {
		// A null projection and selection return every column of every row. The caller must close
		// the cursor, which is null if SQLException was thrown.
		cursor = ctx.getContentResolver().query(
										MyIDriveOnlineProvider.CONTENT_URI_MD5_INFO_TABLE, null, null, null,
										null);
		 
		}
		catch (SQLException e) {}
		return cursor;
	}
	
	
	
		
}
