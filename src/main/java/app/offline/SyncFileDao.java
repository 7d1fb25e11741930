/*
 * Wraps every read, write and delete of offline-info rows behind the content provider's
 * offlineInfoUri, reached through the context's ContentResolver. A file's row is addressed by the
 * triple filename, referencefolder and isfromsync. Each selection is built as literal SQL with
 * values quoted by DatabaseUtils.sqlEscapeString, except deleteFolderContents, which binds LIKE
 * patterns as arguments. Methods that return a Cursor hand it to the caller to close. Methods that
 * return a string, count, array or map close their own cursor, and where they read columns they
 * use only the first matching row. Several lookups rewrite the folder first, for example mapping "
 * " to the root "/".
 */
package app.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.util.HashMap;

import app.util.BaseDatabaseHelper;

public class SyncFileDao  extends BaseDatabaseHelper {

	/**
	 * Source of the ContentResolver that every method in this class uses.
	 */
	Context context;
	
	public SyncFileDao(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
     * 
     * @return Number of rows deleted.
     */
	public int deleteAll() {
		
		// Selection and arguments are both null, so the provider receives no filter for this URI.
		// The return value is the row count the provider reports.
		int noOfRowsDeleted=context.getContentResolver().delete(MyIDriveOnlineProvider.offlineInfoUri, null, null);
		return noOfRowsDeleted;	
		
	}
	
	/**
	 * Returns every column (null projection) of the rows whose isfromsync equals the given value.
	 * The cursor can be null, and the caller must close it.
	 */
	public Cursor getFilesBySync(String isFromSync) {
		
		StringBuilder selectFileStatement=new StringBuilder();
		selectFileStatement.append("isfromsync")
			.append("=")
			.append(DatabaseUtils.sqlEscapeString(isFromSync));

		return context.getContentResolver().query(MyIDriveOnlineProvider.offlineInfoUri, null, selectFileStatement.toString(), null, null);
		
	}
	
	/**
	 * params[0] is the file name and params[1] the reference folder. Exactly two entries match on
	 * those alone; three or more also require isfromsync to equal params[2], and anything after it
	 * is ignored. Fewer than two entries throw ArrayIndexOutOfBoundsException before any query
	 * runs.
	 */
	public HashMap<String, String> findFileRecord(String... params) {
	
		Cursor cursor = null;
    	HashMap<String, String> hashmap;
		StringBuilder selectFileStatement=new StringBuilder();
		String fileName = params[0];
		String refFolder = params[1];
		
		if(params.length==2) {
			
			selectFileStatement.append("referencefolder")
			.append("=")
			.append(DatabaseUtils.sqlEscapeString(refFolder))
			.append(" AND ")
			.append("filename")
			.append("=")
			.append(DatabaseUtils.sqlEscapeString(params[0]));
			
		} else {
			
			selectFileStatement.append("referencefolder")
			.append("=")
			.append(DatabaseUtils.sqlEscapeString(refFolder))
			.append(" AND ")
			.append("filename")
			.append("=")
			.append(DatabaseUtils.sqlEscapeString(fileName))
			.append(" AND ")
			.append("isfromsync")
			.append("=")
			.append(DatabaseUtils.sqlEscapeString(params[2]));
			
		}
		
		// The projection must list every column read below, because getColumnIndex returns -1 for
		// a column left out of it.
		String [] columnsList = {"version", "contentlength",
				"lastmodifieddate", "device_id_byserver", "chk"};
		
		 try {
	            // Execute SELECT FILE statement
	        	cursor=context.getContentResolver().query(MyIDriveOnlineProvider.offlineInfoUri, columnsList, selectFileStatement.toString(), null, null);
	            if (cursor!=null && cursor.getCount()>0) {
	                hashmap=new HashMap<String, String>();
	                // Fetch the FILE details
	    			cursor.moveToFirst();
                    // Only the first matching row is copied into the map; further matches are
                    // ignored.
                    hashmap.put("version",  cursor.getString(cursor.getColumnIndex("version")));
                    hashmap.put("contentlength",  cursor.getString(cursor.getColumnIndex("contentlength")));
                    hashmap.put("lastmodifieddate",  cursor.getString(cursor.getColumnIndex("lastmodifieddate")));
                    hashmap.put("device_id_byserver",  cursor.getString(cursor.getColumnIndex("device_id_byserver")));
                    hashmap.put("chk",  cursor.getString(cursor.getColumnIndex("chk")));
	            	return hashmap;
	            }
	            
	        }
	        catch (Exception e) { 
	        }
	        finally {
	        	// Close cursor
	        	if(cursor!=null)
		        	cursor.close();
	        }
	        // Reached when the cursor is null or empty, and also when the query or a column read
	        // throws, since the catch above discards the exception.
	        return null;
	}
	
	/** 
     * Get version of the file in database. 
     * @param fileName
     * @param refFolder
     * @param isFromSync
     */
	public String getVersion(String fileName, String refFolder, String isFromSync) {
		
		// A single space and "Home" in any letter case both stand for the root, so they are
		// rewritten to "/" before matching. Unlike existsFile, a trailing slash is kept here.
		if(" ".equals(refFolder)) {
			refFolder="/";
		}
    	
    	if(refFolder.equalsIgnoreCase("Home"))
    		refFolder="/";
		
		StringBuilder selectFileStatement=new StringBuilder();
		
			selectFileStatement.append("filename")
			.append("=")
			.append(DatabaseUtils.sqlEscapeString(fileName))
			.append(" AND ")
			.append("referencefolder")
			.append("=")
			.append(DatabaseUtils.sqlEscapeString(refFolder))
			.append(" AND ")
			.append("isfromsync")
			.append("=")
			.append(DatabaseUtils.sqlEscapeString(isFromSync));
			
		String columnsList[] = null;
                
		Cursor cursor = context.getContentResolver().query(MyIDriveOnlineProvider.offlineInfoUri, columnsList, selectFileStatement.toString(), null, null);
        
		// Stays "0" when no row matches or when the query returns null.
		String version = "0";
        if (cursor!=null && cursor.getCount()>0) {
            cursor.moveToFirst();
            version = cursor.getString(cursor.getColumnIndex("version")); // Fetch version
        }
        // The close sits in a try because cursor may be null here; the resulting
        // NullPointerException is caught and ignored.
        try {
        	cursor.close();
        }catch(Exception e){}

        return version;
	}
	
	/**
	 * Returns all columns of rows matching both isfromsync and device_id_byserver. The caller
	 * closes the cursor.
	 */
	public Cursor getFilesByDevice(String isFromSync, String deviceId) {
		StringBuilder selectFileStatement=new StringBuilder();

		selectFileStatement.append("isfromsync")
		.append("=")
		.append(DatabaseUtils.sqlEscapeString(isFromSync))
		.append(" AND ")
		.append("device_id_byserver")
		.append("=")
		.append(DatabaseUtils.sqlEscapeString((deviceId)))
		;

		return context.getContentResolver().query(MyIDriveOnlineProvider.offlineInfoUri, null, selectFileStatement.toString(),null, null);
	}
	
	/**
	 * 
	 * @return number of files with status as finished
	 */
	public int countFinished(String isFromSync) {
		Cursor cursor;
		int totalFinished=0;
		StringBuilder sql=new StringBuilder();
		sql.append("status")
			.append("=").append(DatabaseUtils.sqlEscapeString("finished")).append(" AND ")
			.append("isfromsync")
			.append("=").append(DatabaseUtils.sqlEscapeString(isFromSync))
			;
		// Every column is fetched but only getCount is used. The result is the number of rows with
		// status "finished" and the given isfromsync, or 0 for a null cursor.
		cursor=context.getContentResolver().query(MyIDriveOnlineProvider.offlineInfoUri, null, sql.toString(),null, null);
		if(cursor!= null && cursor.getCount()>0) {
			totalFinished=cursor.getCount();
		}
		if(cursor!=null)
			cursor.close();
		return totalFinished;
	}
    
    /**
     * Slot 0 joins referencefolder and filename of the first row with the given status, with
     * exactly one "/" between them: folder "/" gives "/a.txt", and folder "/docs" gives
     * "/docs/a.txt". Slot 1 holds that row's device_id_byserver. Both slots stay null when no row
     * matches.
     */
    public String[] getFilePathByStatus(String status) {
    	
    	Cursor cursor;
    	String [] listFilePaths= new String[2];
    	StringBuilder sql=new StringBuilder();
    	sql.append("status")
    		.append("=")
    		.append(DatabaseUtils.sqlEscapeString(status));
    	
		cursor=context.getContentResolver().query(MyIDriveOnlineProvider.offlineInfoUri, null, sql.toString(),null, null);
		
		if(cursor!=null && cursor.getCount()>0) {
			
			cursor.moveToFirst();
			
			// Get the reference folder
			listFilePaths[0]=cursor.getString(cursor.getColumnIndex("referencefolder"));
			
			// Check if reference folder ends with "/"
			if(listFilePaths[0].endsWith("/"))
				listFilePaths[0]+=(cursor.getString(cursor.getColumnIndex("filename")));
			else
				listFilePaths[0]+=("/"+cursor.getString(cursor.getColumnIndex("filename")));
			
			//get the device id
			listFilePaths[1] = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
			
			//	 Set "Sync" at the beginning of reference folder for sync files
			if(cursor.getString(cursor.getColumnIndex("isfromsync")).equalsIgnoreCase("1")) {
				// The prefix is joined with no separator, so "/docs/a.txt" becomes
				// "Sync/docs/a.txt". That is the form updateRecordByPath splits back into folder
				// "/docs" with isfromsync "1".
				listFilePaths[0]="Sync"+listFilePaths[0];
			}
			
			
		}
		
		if(cursor!=null)
			cursor.close();
		return listFilePaths;
    }
    
    /**
     * Matches "N" in either case and orders by filename, ignoring case. An SQLException from the
     * query yields a null cursor; otherwise the caller must close the returned one.
     */
    public Cursor getNoThumbnailFiles() {
    	
    	StringBuilder sql=new StringBuilder();
    	sql.append("hasthumbnail")
    		.append("=")
    		.append(DatabaseUtils.sqlEscapeString("N"))
    		.append(" OR ")
    		.append("hasthumbnail")
    		.append("=")
    		.append(DatabaseUtils.sqlEscapeString("n"));
    	
		Cursor cursor = null;
		try {
		cursor=context.getContentResolver().query(MyIDriveOnlineProvider.offlineInfoUri, null, sql.toString(),null, "filename" + " COLLATE NOCASE");
		} catch (SQLException e) {}
		return cursor;
    }
    
  //  Get the status of the offline file
    public String getStatus(String filename, String refFolder, String isFromSync) {

    	Cursor cursor;
    	// Remains the empty string when no row matches or the cursor is null; otherwise it takes
    	// the first matching row's status.
    	String status ="";

		StringBuilder selectOfflineInfo=new StringBuilder();
		selectOfflineInfo.append("filename")
			.append("=")
			.append(DatabaseUtils.sqlEscapeString(filename))
			.append(" AND ")
			.append("referencefolder")
			.append("=")
			.append(DatabaseUtils.sqlEscapeString(refFolder))
			.append(" AND ")
			.append("isfromsync")
			.append("=")
			.append(DatabaseUtils.sqlEscapeString(isFromSync));
		
		cursor=context.getContentResolver().query(MyIDriveOnlineProvider.offlineInfoUri, null, selectOfflineInfo.toString(),null, null);
		
		if(cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			status=cursor.getString(cursor.getColumnIndex("status"));
		}
		
		if(cursor!=null)
			cursor.close();
	
		return status;
    }
    
  //Check whether the file exists in database or not
    public String existsFile(String fileName, String refFolder, String isFromSync) {
    	
    	Cursor cursor;
    	String status = "0";
    	
    	 // A null isFromSync is treated as "0", so the equalsIgnoreCase call below cannot throw on
    	 // it.
    	 if (isFromSync == null) {  
    		 isFromSync = "0";
    	 }
    	
    	// " " becomes "/". For non-sync rows one trailing slash is cut off unless the folder is
    	// the root: "/docs/" with isFromSync "0" becomes "/docs". "/docs/" with "1", and "/"
    	// itself, are matched as given.
    	if(" ".equals(refFolder)) {
			refFolder="/";
		} else 
        	if(refFolder.endsWith("/") && !isFromSync.equalsIgnoreCase("1") && !refFolder.equalsIgnoreCase("/"))
        		refFolder=refFolder.substring(0, refFolder.lastIndexOf("/"));
        
		StringBuilder selectOfflineInfo=new StringBuilder();
		selectOfflineInfo.append("filename")
			.append("=")
			.append(DatabaseUtils.sqlEscapeString(fileName))
			.append(" AND ")
			.append("referencefolder")
			.append("=")
			.append(DatabaseUtils.sqlEscapeString(refFolder))
			.append(" AND ")
			.append("isfromsync")
			.append("=")
			.append(DatabaseUtils.sqlEscapeString(isFromSync));
		
		cursor=context.getContentResolver().query(MyIDriveOnlineProvider.offlineInfoUri, null, selectOfflineInfo.toString(),null, null);
		
		if(cursor!=null && cursor.getCount()>0) {
			// The result is the string "1" when at least one row matches, else "0".
			status= "1";
		}
		if(cursor!=null)
			cursor.close();

    	return status;
    	
    }
    
/**
 * 
 * @param filename
 * @param refFolder
 * @param isFromSync
 * @return whether file is a shortcut or not
 */
    public String getIsShortcut(String filename, String refFolder, String isFromSync) {

    	Cursor cursor;
    	// "0" when nothing matches; otherwise the isshortcut column of the first matching row, as
    	// stored.
    	String isShortcut="0";

	StringBuilder selectOfflineInfo=new StringBuilder();
	selectOfflineInfo.append("filename")
		.append("=")
		.append(DatabaseUtils.sqlEscapeString(filename))
		.append(" AND ")
		.append("referencefolder")
		.append("=")
		.append(DatabaseUtils.sqlEscapeString(refFolder))
		.append(" AND ")
		.append("isfromsync")
		.append("=")
		.append(DatabaseUtils.sqlEscapeString(isFromSync));
	
	cursor=context.getContentResolver().query(MyIDriveOnlineProvider.offlineInfoUri, null, selectOfflineInfo.toString(),null, null);
	
	if(cursor!=null && cursor.getCount()>0) {
		cursor.moveToFirst();
		isShortcut = cursor.getString(cursor.getColumnIndex("isshortcut"));
	}
	
	cursor.close();

	return isShortcut;
}
    
    /**
     * The offline files without a thumbnail (getNoThumbnailFiles), which the offline list keeps
     * as FolderItems in FileListCache's share items.
     */
    public Cursor getShareCursor() {
        return getNoThumbnailFiles();
    }

    /**
     * The offline files with a thumbnail (getThumbnailFiles), kept as FileItems in FileListCache's
     * download items.
     */
    public Cursor getDownloadCursor() {
        return getThumbnailFiles();
    }

    /**
     * Only an uppercase "Y" matches here, whereas getNoThumbnailFiles accepts "N" or "n", so a row
     * holding any other value appears in neither cursor. Sorting and the null result on
     * SQLException follow getNoThumbnailFiles.
     */
    public Cursor getThumbnailFiles() {
    	
    		StringBuilder sql=new StringBuilder();
        	sql.append("hasthumbnail")
        		.append("=")
        		.append(DatabaseUtils.sqlEscapeString("Y"));
        	
    		Cursor cursor = null;
    		try {
    			cursor=context.getContentResolver().query(MyIDriveOnlineProvider.offlineInfoUri, null, sql.toString(),null, "filename" + " COLLATE NOCASE");
    			} catch (SQLException e) {}
    			return cursor;
    }
    
    /**
     * The selection has no isfromsync term, so sync and non-sync rows with status "new", "failed"
     * or "started" are all counted.
     */
    public int countPending() {
    	
    	Cursor cursor;
    	int countPending=0;
    	StringBuilder sql=new StringBuilder();
    	sql.append("status")
    		.append("=")
    		.append(DatabaseUtils.sqlEscapeString("new"))
    		.append(" OR ")
    		.append("status")
    		.append("=")
    		.append(DatabaseUtils.sqlEscapeString("failed"))
    		.append(" OR ")
    		.append("status")
    		.append("=")
    		.append(DatabaseUtils.sqlEscapeString("started"));
		cursor=context.getContentResolver().query(MyIDriveOnlineProvider.offlineInfoUri, null, sql.toString(),null, null);
		if(cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			countPending=cursor.getCount();
		}
		
		if(cursor!=null)
			cursor.close();
	
		return countPending;
    } 
    
    /**
     * isFolderFlag is passed to getIsOffline as its isFromSync argument. The insert runs when that
     * lookup returns "0", which covers both no matching row and a row whose isoffline column holds
     * "0". The result is the provider's URI for the new row, or null when nothing was inserted.
     */
    public Uri insertIfAbsent(String fileName, String refFolder, String isFolderFlag, ContentValues values) {
    	
    	if("0".equals(getIsOffline(fileName, refFolder, isFolderFlag))) {
    		return context.getContentResolver().insert(MyIDriveOnlineProvider.offlineInfoUri, values);    		
    	}
    	return null;
    	
    }
    
  //  getIsOfflineAvailable
    public String getIsOffline(String fileName, String refFolder, String isFromSync) {

    	Cursor cursor;
    	// "0" when no row matches; otherwise the first row's isoffline value, which can be any
    	// string the column stores.
    	String isOffline="0";
        
    	// Uses the same folder rule as existsFile, so both look up the same row for a given path.
    	// Unlike existsFile, a null isFromSync is not replaced by "0".
    	if(" ".equals(refFolder)) {
			refFolder="/";
		} else 
        	if(refFolder.endsWith("/") && !isFromSync.equalsIgnoreCase("1") && !refFolder.equalsIgnoreCase("/"))
        		refFolder=refFolder.substring(0, refFolder.lastIndexOf("/"));
        
        
        	StringBuilder selectOfflineInfo=new StringBuilder();
        	selectOfflineInfo.append("filename")
        		.append("=")
        		.append(DatabaseUtils.sqlEscapeString(fileName))
        		.append(" AND ")
        		.append("referencefolder")
        		.append("=")
        		.append(DatabaseUtils.sqlEscapeString(refFolder))
        		.append(" AND ")
        		.append("isfromsync")
        		.append("=")
        		.append(DatabaseUtils.sqlEscapeString(isFromSync));
    		
    		cursor=context.getContentResolver().query(MyIDriveOnlineProvider.offlineInfoUri, null, selectOfflineInfo.toString(),null, null);
    		
    		if(cursor!=null && cursor.getCount()>0) {
    			cursor.moveToFirst();
    			isOffline=cursor.getString(cursor.getColumnIndex("isoffline"));
    		}
    		
    		cursor.close();
    	
    		return isOffline;
    }
    
/* Deletes the particular file from database  */
    
    public void deleteFile(String filename, String refFolder, String isFromSync) {
    	
    	// Deletes by the exact triple with no folder rewriting, so referencefolder must be passed
    	// exactly as stored.
    	StringBuilder sql = new StringBuilder();
    	sql.append("filename")
     	.append("=").append(DatabaseUtils.sqlEscapeString(filename)).append(" AND ")
    	.append("referencefolder")
    	.append("=").append(DatabaseUtils.sqlEscapeString(refFolder)).append(" AND ")
    	.append("isfromsync")
    	.append("=").append(DatabaseUtils.sqlEscapeString(isFromSync));
    	
    	context.getContentResolver().delete(MyIDriveOnlineProvider.offlineInfoUri, sql.toString(), null);
    	
    }
    
    public void deleteFolderContents (String filename, String refFolder, String isFromSync) {
    	
    	StringBuilder sql = new StringBuilder();
    	// Match per isFromSync. Folder "/docs/" with name "sub" removes every row whose
    	// referencefolder is "/docs/sub" or begins with "/docs/sub/"; "%" and "_" in names are
    	// taken literally. The folder's own row lives in "/docs/" and is left for deleteFile.
    	String folderPath = escapeLike(refFolder+filename);
    	// The two placeholders are bound in order from the selectionArgs below. The "/%" suffix is
    	// appended after escaping, so its "%" stays a wildcard. The Java literal '\\' puts a
    	// single backslash in the SQL ESCAPE clause, matching what escapeLike inserts.
    	sql.append("(referencefolder LIKE ? ESCAPE '\\' OR referencefolder LIKE ? ESCAPE '\\')")
    	.append(" AND ")
    	.append("isfromsync")
		.append("=").append(DatabaseUtils.sqlEscapeString(isFromSync));
    	
    	context.getContentResolver().delete(MyIDriveOnlineProvider.offlineInfoUri, sql.toString(),
    			new String[] {folderPath, folderPath+"/%"});
    	
    }

    /**
     * Backslashes are doubled first, so the ones added for "%" and "_" are not escaped again. For
     * example, "a_b%" becomes "a\_b\%".
     */
    private static String escapeLike(String value) {
    	return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Writes contentValues to every row whose referencefolder, filename and isfromsync equal the
     * arguments exactly; replaceRecord builds the same selection.
     */
    public void updateRecord (String fileName, String refFolder, String isFromSync, ContentValues contentValues) {
    	
    	StringBuilder sqlStr = new StringBuilder();
    	sqlStr.append("referencefolder");
    	sqlStr.append(" = ");
    	sqlStr.append(DatabaseUtils.sqlEscapeString(refFolder));
    	sqlStr.append(" AND ");
		sqlStr.append("filename");
		sqlStr.append(" = ");
		sqlStr.append(DatabaseUtils.sqlEscapeString(fileName));
		sqlStr.append(" AND ").append("isfromsync").append("=").append(DatabaseUtils.sqlEscapeString(isFromSync));
		
		context.getContentResolver().update(MyIDriveOnlineProvider.offlineInfoUri, contentValues, sqlStr.toString(), null);
		
        
    }
    
	/**
	 * Rows are found by oldFilename, oldRefFodlerPath and isfromsync. The values written,
	 * including any new name or folder, come only from contentValues.
	 */
	public void updateRecordWithSync(String oldFilename, String oldRefFodlerPath, String newRefFodlerPath, String  isFromSync, ContentValues contentValues) {
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append("filename");
        sqlStr.append("=");
        sqlStr.append(DatabaseUtils.sqlEscapeString(oldFilename));
        sqlStr.append(" AND ");
        sqlStr.append("referencefolder");
        sqlStr.append("=");
        sqlStr.append(DatabaseUtils.sqlEscapeString(oldRefFodlerPath));
        sqlStr.append(" AND ").append("isfromsync").append("=").append(DatabaseUtils.sqlEscapeString(isFromSync));
        
        context.getContentResolver().update(MyIDriveOnlineProvider.offlineInfoUri, contentValues, sqlStr.toString(), null);
    
    } 
    
	public void updateRecordByPath(String entry, ContentValues values) {
	    	
        // Splits at the last "/". "Sync/docs/a.txt" gives file "a.txt" and folder "Sync/docs",
        // later turned into "/docs" with isfromsync "1". "/a.txt" gives folder "", which becomes
        // "/". A path with no "/" makes substring(0, -1) throw StringIndexOutOfBoundsException.
        String fileName = entry.substring(entry.lastIndexOf("/") + 1);
        String refFolder = entry.substring(0, entry.lastIndexOf("/"));
        
        String isFromSync = "0";
        // A bare "Sync" folder gets a trailing slash, so cutting the four-character prefix below
        // leaves "/". For example, "Sync/a.txt" matches folder "/" with isfromsync "1".
        if (refFolder.equalsIgnoreCase("Sync")) {
            refFolder = refFolder + "/";
        }
        
        if (refFolder.equalsIgnoreCase("")) {
            refFolder = "/";
        }
        StringBuilder selection = null;
        String CONST_SYNC = "Sync";
        
        // This prefix test is case-sensitive, unlike the check above. A folder such as "sync/docs"
        // is therefore left unchanged and matched with isfromsync "0".
        if (refFolder.startsWith(CONST_SYNC, 0)) {
            refFolder = refFolder.substring(4);
            isFromSync="1";
            selection = new StringBuilder();
            
            selection.append("referencefolder")
            .append(" = ").append(DatabaseUtils.sqlEscapeString(refFolder)).append(" AND ")
            .append("filename").append(" = ").append(DatabaseUtils.sqlEscapeString(fileName)).append(" AND ")
            .append("isfromsync").append("=").append(DatabaseUtils.sqlEscapeString(isFromSync));
            
        } 
        else {
            selection = new StringBuilder();
            
            selection.append("referencefolder")
            .append(" = ").append(DatabaseUtils.sqlEscapeString(refFolder)).append(" AND ")
            .append("filename").append(" = ").append(DatabaseUtils.sqlEscapeString(fileName)).append(" AND ")
            .append("isfromsync").append("=").append(DatabaseUtils.sqlEscapeString(isFromSync));
            
        }
    	context.getContentResolver().update(MyIDriveOnlineProvider.offlineInfoUri, values, selection.toString(), null);
    	Log.e("","");
    }
    
    public void replaceRecord(String oldFileName, String oldRefFodlerPath, String isFromSync, ContentValues contentValues) {
    	
    StringBuilder sqlStr = new StringBuilder();
		sqlStr.append("referencefolder");
		sqlStr.append(" = ");
		sqlStr.append(DatabaseUtils.sqlEscapeString(oldRefFodlerPath));
		sqlStr.append(" AND ");
		sqlStr.append("filename");
		sqlStr.append(" = ");
		sqlStr.append(DatabaseUtils.sqlEscapeString(oldFileName));
		sqlStr.append(" AND ").append("isfromsync").append("=").append(DatabaseUtils.sqlEscapeString(isFromSync));
        context.getContentResolver().update(MyIDriveOnlineProvider.offlineInfoUri, contentValues, sqlStr.toString(), null);

    }
    
    public void updateRecordDefaultFolder(String oldFileName, String oldRefFodlerPath, ContentValues contentValues, String isFromSync) {
    	
    StringBuilder sqlStr = new StringBuilder();
		sqlStr.append("referencefolder");
		sqlStr.append(" = ");
		// An empty oldRefFodlerPath is matched as the root "/"; otherwise the selection is the
		// same exact triple as in updateRecord.
		sqlStr.append(DatabaseUtils.sqlEscapeString(oldRefFodlerPath.equalsIgnoreCase("")?"/":oldRefFodlerPath));
		sqlStr.append(" AND ");
		sqlStr.append("filename");
		sqlStr.append(" = ");
		sqlStr.append(DatabaseUtils.sqlEscapeString(oldFileName));
		sqlStr.append(" AND ").append("isfromsync").append("=").append(DatabaseUtils.sqlEscapeString(isFromSync));
        context.getContentResolver().update(MyIDriveOnlineProvider.offlineInfoUri, contentValues, sqlStr.toString(), null);

    }

}
