/*
 * Reads and changes rows of the upload-info table through the app's ContentResolver at
 * uploadInfoUri. Each method builds a WHERE string from column names and values quoted by
 * DatabaseUtils.sqlEscapeString, and passes null selection args. Query methods read at most the
 * first row and then close the cursor. uploadstatus holds text codes such as "0", "2", "4" and
 * "5". Each getFirst* method picks one code and orders rows by isphoto descending, then by _id.
 * Methods that return a Cursor hand it to the caller, who must close it. Most failures are
 * swallowed or logged through AppLogger, leaving null, "", 0 or false.
 */
package app.util;

import static com.dordero.android.idriveonline.database.MyIDriveOnlineProvider.uploadInfoUri;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import java.util.HashMap;

public class UploadInfoDB extends BaseDatabaseHelper {
	/**
	 * Context given at construction; every resolver call and log write in this class goes through
	 * it.
	 */
	Context context;

	public UploadInfoDB(Context mContext){
		super(mContext);
		context = mContext;
	}
	
	public void checkUploadUser(String currentuser){
		// sqlEscapeString wraps the value in single quotes and doubles any inner quote, so it's
		// becomes 'it''s'.
		String where = "uploadusername = "+ DatabaseUtils.sqlEscapeString(currentuser);
		Cursor cur = context.getContentResolver().query(uploadInfoUri, null, where, null, null);
		// If no row has currentuser, or the query returns null, deleteAll empties the whole table.
		// One matching row is enough to keep every row, including rows of other users.
		if(cur != null && cur.moveToFirst()){
			String existinguser = cur.getString(cur.getColumnIndex("uploadusername"));
		}else{
			deleteAll();
		}
		if(cur != null){
			if(!cur.isClosed())
			cur.close();
		}
	}
	
	/**
	 * Sets uploadstatus on every row with this source and destination pair. The argument order is
	 * (path, status, uploadPath), while changeUploadStatusForFile takes status first.
	 */
	public void changeUploadStatus3(String path, String status, String uploadPath){
		try{
			ContentValues cv = new ContentValues();
			cv.put("uploadstatus", status);
		
			String where = "uploadfilepath="+DatabaseUtils.sqlEscapeString(path)+
			               " AND uploaddestpath="+DatabaseUtils.sqlEscapeString(uploadPath);
		
			context.getContentResolver().update(uploadInfoUri, cv, where, null);
		}catch(Exception e){
			AppLogger.appendLog(context, "Exception in UploadInfoDB -> changeUploadStatus() : " +AppUtils.stackTraceToString(e));
		}
	}
	/*
	 * checks whether any upload has the given status
	 */
	public boolean hasUploadStatus(String status){
		String where = "uploadstatus="+DatabaseUtils.sqlEscapeString(status);
		Cursor cur = null;
		boolean hasFailStatus = false;
		try{
			cur = context.getContentResolver().query(uploadInfoUri, null, where, null, null);
			// True as soon as one row has the status; a SQLException leaves false.
			if(cur != null && cur.getCount() > 0){
				cur.moveToFirst();
				hasFailStatus = true;
			}
			if(cur != null){
				if(!cur.isClosed())
				   cur.close();
			}
		}catch(SQLException e){
			
		}
		return hasFailStatus;
	}
	
	/**
	 * Returns true when any row has this file name at this destination. Unlike the other readers,
	 * any exception is rethrown wrapped in RuntimeException. The finally block closes the cursor
	 * even after the early return.
	 */
	public Boolean hasFileNameAtDest(String destname, String destpath){
		Cursor cursor = null;
		try{			
		    String where = "uploadfilename="+ DatabaseUtils.sqlEscapeString(destname)+" AND uploaddestpath="+ DatabaseUtils.sqlEscapeString(destpath);

		    cursor = context.getContentResolver().query(uploadInfoUri, null, where, null, null);
			if(cursor != null){

		        if(cursor.moveToFirst()){
		 		    if(cursor.getCount() > 0){
		 		    	return true;
		 		    }
		        }
			}
		}
	    catch(Exception e){
		    throw new RuntimeException(e);
	        }
		finally{
			if(cursor != null){
				if(!cursor.isClosed())
				cursor.close();
			}
		}
		return false;
	}
	
	public int deleteByMimeAndStatus(String mimeTYpe, String status1, String status2){
		String where = "";
		// An empty status2 matches status1 only; otherwise either status matches. For
		// ("image/jpeg", "0", "2") the clause is uploadfilemime='image/jpeg' AND (uploadstatus='0'
		// OR uploadstatus='2'). The deleted-row count reported by the provider is returned.
		if(status2.equals("")){
		    where = "uploadfilemime="+ DatabaseUtils.sqlEscapeString(mimeTYpe)+" AND uploadstatus="+ DatabaseUtils.sqlEscapeString(status1);	
		}else{
		    where = "uploadfilemime="+ DatabaseUtils.sqlEscapeString(mimeTYpe)+" AND (uploadstatus="+ DatabaseUtils.sqlEscapeString(status1)+" OR uploadstatus="+ DatabaseUtils.sqlEscapeString(status2)+")";	
		}
		return context.getContentResolver().delete(uploadInfoUri, where, null);
	}
	
	public int deleteAll(){
		// A null selection removes every row.
		return context.getContentResolver().delete(uploadInfoUri, null, null);
	}

	public int deletePendingById(String path, int id) {		
		// A row is removed only when path, _id and a status of 0 or 2 all match, so rows in any
		// other state stay. The id is quoted as text: 7 becomes '7'.
		String where = "uploadfilepath="+ DatabaseUtils.sqlEscapeString(path)+" AND (uploadstatus="+ DatabaseUtils.sqlEscapeString("0")+" OR uploadstatus="+ DatabaseUtils.sqlEscapeString("2")+") AND _id="+ DatabaseUtils.sqlEscapeString(String.valueOf(id));
		return context.getContentResolver().delete(uploadInfoUri, where, null);
	}

	public int deleteByDestAndName(String dstPath, String fileName) {
		String where = "";
		// An empty fileName removes every row at dstPath, which must match exactly rather than as
		// a prefix.
		if(fileName.equalsIgnoreCase("")){
		    where = "uploaddestpath="+ DatabaseUtils.sqlEscapeString(dstPath);
		}else{
		    where = "uploaddestpath="+ DatabaseUtils.sqlEscapeString(dstPath)+" AND uploadfilename="+ DatabaseUtils.sqlEscapeString(fileName);
		}
		return context.getContentResolver().delete(uploadInfoUri, where, null);
	}

	/**
	 * No sort order is given, so when several rows share the path the provider decides which
	 * destination comes back; null when none match or on SQLException.
	 */
	public String getUploadDestPath(String path) {
		String dstPath = null;
		String where = "uploadfilepath="+ DatabaseUtils.sqlEscapeString(path);
		Cursor cursor = null;
		try{
		    cursor = context.getContentResolver().query(uploadInfoUri, null, where, null, null);
		    if(cursor != null){
		        if(cursor.getCount() > 0){
		            if(cursor.moveToFirst()){
		                dstPath = cursor.getString(cursor.getColumnIndex("uploaddestpath"));
		            }    	
		        }
		    }
		}
		catch(SQLException e){
			
		}
		finally{
			try{
				if(cursor != null){
		            if(!cursor.isClosed())
		            cursor.close();
				}
			}
			catch(Exception e){
				
			}
		}
		return dstPath;
	}

	/**
	 * Returns retrycount of the first matching row as text, or "" when none match; a NULL column
	 * value comes back as null.
	 */
	public String getRetryCount(String path) {
		String count = "";
		String where = "uploadfilepath="+ DatabaseUtils.sqlEscapeString(path);
		Cursor cursor = null;
		try{
		    cursor = context.getContentResolver().query(uploadInfoUri, null, where, null, null);
		    if(cursor != null){
		        if(cursor.getCount() > 0){
		            if(cursor.moveToFirst()){
		                count = cursor.getString(cursor.getColumnIndex("retrycount"));
		            }    	
		        }
		    }
		}
		catch(SQLException e){
			
		}
		finally{
			try{
				if(cursor != null){
		            if(!cursor.isClosed())
		            cursor.close();
				}
			}
			catch(Exception e){
				
			}
		}
		return count;
	}

	public HashMap<String, String> getFileDetailsForPath2(String path, String status) {
		HashMap<String, String> detailsMap = null;
		String where = "uploadfilepath="+ DatabaseUtils.sqlEscapeString(path)+" AND uploadstatus="+ DatabaseUtils.sqlEscapeString(status);
		Cursor cursor = null;
		try{
		    // Sorted by _id, so the lowest id among rows with this path and status is the one
		    // read.
		    cursor = context.getContentResolver().query(uploadInfoUri, null, where, null, "_id");
		    if(cursor != null){
		        if(cursor.getCount() > 0){
		        	cursor.moveToFirst();
		            int fileNameIndex 		= cursor.getColumnIndex("uploadfilename");
		            int fileSizeIndex 		= cursor.getColumnIndex("uploadfilesize");
		            int uploadPathIndex 	= cursor.getColumnIndex("uploaddestpath");
		            int orientationIndex 	= cursor.getColumnIndex("uploadfileornt");
		            int md5Index 			= cursor.getColumnIndex("uploadfilemd5");
		            int fileDatetimeIndex 	= cursor.getColumnIndex("uploaddatetime");
		            int fileMimeIndex 		= cursor.getColumnIndex("uploadfilemime");
		            int fileLocationIndex   = cursor.getColumnIndex("uploadlocation");
		            
		            // Map keys differ from column names: uploaddestpath is stored under uploadpath
		            // and uploaddatetime under filedate, for example. Callers must read these
		            // keys. Null is returned when no row matches.
		            detailsMap = new HashMap<String, String>();
					detailsMap.put("filename", 		 cursor.getString(fileNameIndex));
					detailsMap.put("filesize", 		 cursor.getString(fileSizeIndex));
					detailsMap.put("uploadpath", 	 cursor.getString(uploadPathIndex));
					detailsMap.put("fileornt", 		 cursor.getString(orientationIndex));
					detailsMap.put("filemd5", 		 cursor.getString(md5Index));
					detailsMap.put("filedate", 		 cursor.getString(fileDatetimeIndex));
					detailsMap.put("uploadfilemime", cursor.getString(fileMimeIndex));
					detailsMap.put("filelocation", 	 cursor.getString(fileLocationIndex));
		        }    	
		    }
		}
		catch(SQLException e){
			AppLogger.appendLog(context, "Exception in UploadInfoDB -> getFileDetailsForPath() : " + AppUtils.stackTraceToString(e));
		}
		finally{
			try{
				if(cursor != null){
		            if(!cursor.isClosed())
		            cursor.close();
				}
			}
			catch(Exception e){
				
			}
		}
		return detailsMap;
	}

	/**
	 * Argument order is (status, mime), the reverse of deleteByMimeAndStatus. The cursor is
	 * returned open for the caller to close; null on SQLException.
	 */
	public Cursor queryByMimeAndStatus(String status, String mimeTYpe) {
		String where = "uploadfilemime="+ DatabaseUtils.sqlEscapeString(mimeTYpe)+" AND uploadstatus="+ DatabaseUtils.sqlEscapeString(status);
		Cursor cursor = null;
		try{
		    cursor = context.getContentResolver().query(uploadInfoUri, null, where, null, null);
		}
		catch(SQLException e){
			
		}
		return cursor;
	}

	public int countByStatus(String status) {
		// The given status is always ORed with 2 and 4. countByStatus("0") counts rows with 0, 2
		// or 4, and countByStatus("2") counts rows with 2 or 4. Each row is counted once.
		String where = "uploadstatus="+ DatabaseUtils.sqlEscapeString(status)+" OR uploadstatus="+ DatabaseUtils.sqlEscapeString("2")+" OR uploadstatus="+ DatabaseUtils.sqlEscapeString("4");
		Cursor cur = null;
		int count = 0;
		try{
		    cur = context.getContentResolver().query(uploadInfoUri, null, where, null, null);
		    if(cur != null){
		        if(cur.getCount() > 0){
		            count = cur.getCount();
		        }
		    }
		}
		catch(SQLException e){
			System.out.println("error in query :::"+e);
		}
		finally{
			try{
				if(cur != null){
		           if(!cur.isClosed())
		           cur.close();				
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return count;
	}
	
	/*
	 * source and destination path of the first upload with status 0, photos first
	 */
	
	public HashMap<String, String> getFirstQueuedUpload() {
		HashMap<String, String> detailsMap = null;
		String where = "uploadstatus="+ DatabaseUtils.sqlEscapeString("0");
		Cursor cursor = null;
		
		try{
		    // Rows with the larger isphoto value come first and, among equals, the lowest _id, so
		    // this reads the head of the status-0 rows.
		    cursor = context.getContentResolver().query(uploadInfoUri, null, where, null, "isphoto DESC, _id");
		    if(cursor != null){
		        if(cursor.getCount() > 0){
		        	cursor.moveToFirst();
		        	
		            String path 		= cursor.getString(cursor.getColumnIndex("uploadfilepath"));
		            String destpath 	= cursor.getString(cursor.getColumnIndex("uploaddestpath"));
		            
		            detailsMap = new HashMap<String, String>();
					detailsMap.put("filepath", path);
					detailsMap.put("destpath", destpath);
		        }    	
		    }
		}
		catch(SQLException e){
			
		}
		finally{
			try{
				if(cursor != null){
		            cursor.close();
				}
			}
			catch(Exception e){
				
			}
		}
		// Null when no row has status 0 or the query fails; otherwise the map holds only filepath
		// and destpath.
		return detailsMap;
	}
	
	/*
	 * source and destination path of the first upload with status 2, photos first
	 */
	
	public HashMap<String, String> getFirstRetryUpload() {
		HashMap<String, String> detailsMap = null;
		String where = "uploadstatus="+ DatabaseUtils.sqlEscapeString("2");
		Cursor cursor = null;
		
		try{
		    // Same selection shape and order as getFirstQueuedUpload, with status 2; null when no
		    // such row exists.
		    cursor = context.getContentResolver().query(uploadInfoUri, null, where, null, "isphoto DESC, _id");
		    if(cursor != null){
		        if(cursor.getCount() > 0){
		        	cursor.moveToFirst();
		        	
		            String path 		= cursor.getString(cursor.getColumnIndex("uploadfilepath"));
		            String destpath 	= cursor.getString(cursor.getColumnIndex("uploaddestpath"));
		            
		            detailsMap = new HashMap<String, String>();
					detailsMap.put("filepath", path);
					detailsMap.put("destpath", destpath);
		        }    	
		    }
		}
		catch(SQLException e){
			
		}
		finally{
			try{
				if(cursor != null){
		            cursor.close();
				}
			}
			catch(Exception e){
				
			}
		}
		return detailsMap;
	}
	
	/*
	 * source and destination path of the first upload with status 5, photos first
	 */
	
	public HashMap<String, String> getFirstFailedUpload() {
		HashMap<String, String> detailsMap = null;
		String where = "uploadstatus="+ DatabaseUtils.sqlEscapeString("5");
		Cursor cursor = null;
		
		try{
		    // Same as the status-0 lookup but selects status 5. Status 5 is not among the codes
		    // countByStatus adds.
		    cursor = context.getContentResolver().query(uploadInfoUri, null, where, null, "isphoto DESC, _id");
		    if(cursor != null){
		        if(cursor.getCount() > 0){
		        	cursor.moveToFirst();
		        	
		            String path 		= cursor.getString(cursor.getColumnIndex("uploadfilepath"));
		            String destpath 	= cursor.getString(cursor.getColumnIndex("uploaddestpath"));
		            
		            detailsMap = new HashMap<String, String>();
					detailsMap.put("filepath", path);
					detailsMap.put("destpath", destpath);
		        }    	
		    }
		}
		catch(SQLException e){
			
		}
		finally{
			try{
				if(cursor != null){
		            cursor.close();
				}
			}
			catch(Exception e){
				
			}
		}
		return detailsMap;
	}
	
	/*
	 * source and destination path of the first upload with status 4, photos first
	 */
	
	public HashMap<String, String> getFirstInProgressUpload() {
		HashMap<String, String> detailsMap = null;
		String where = "uploadstatus="+ DatabaseUtils.sqlEscapeString("4");
		Cursor cursor = null;
		
		try{
		    // Selects status 4, one of the codes countByStatus always includes.
		    cursor = context.getContentResolver().query(uploadInfoUri, null, where, null, "isphoto DESC, _id");
		    if(cursor != null){
		        if(cursor.getCount() > 0){
		        	cursor.moveToFirst();
		        	
		            String path 		= cursor.getString(cursor.getColumnIndex("uploadfilepath"));
		            String destpath 	= cursor.getString(cursor.getColumnIndex("uploaddestpath"));
		            
		            detailsMap = new HashMap<String, String>();
					detailsMap.put("filepath", path);
					detailsMap.put("destpath", destpath);
		        }    	
		    }
		}
		catch(SQLException e){
			
		}
		finally{
			try{
				if(cursor != null){
		            cursor.close();
				}
			}
			catch(Exception e){
				
			}
		}
		return detailsMap;
	}
	// the first parameter is not used
	public Cursor queryUploads(String where, String[] projection, String selection, String[] whereArg, String order){
		Cursor cursor = null;
		try{
			// Projection, selection, arguments and order go to the provider unchanged; the
			// returned cursor stays open for the caller.
			cursor = context.getContentResolver().query(uploadInfoUri, projection, selection, whereArg, order);
			System.out.println("Cursor count :::"+cursor.getCount());
		}
		catch(SQLException e){	
			
		}
		return cursor;
	}
	public void insertUpload(ContentValues cv){
		// Keys in cv must be column names of this table, such as uploadfilepath and uploadstatus
		// used by the other methods; the Uri returned by insert is discarded.
		context.getContentResolver().insert(uploadInfoUri, cv);
	}
	
	/*
	 * checks for uploads with status 0 or 2 matching the backup-all flag and mime type
	 */
	public boolean hasPendingBackupAll(String currentuser,String destPath){
		// currentuser is compared with the isbackupall column and destPath with uploadfilemime;
		// only rows with status 0 or 2 count.
		String where = "(uploadstatus="+DatabaseUtils.sqlEscapeString("0")+" OR uploadstatus="+DatabaseUtils.sqlEscapeString("2")+") AND isbackupall="+DatabaseUtils.sqlEscapeString(currentuser)+" AND uploadfilemime="+DatabaseUtils.sqlEscapeString(destPath);
		Cursor cur = null;
		boolean hasPendingFiles = false;
		try{
			cur = context.getContentResolver().query(uploadInfoUri, null, where, null, null);
			if(cur.getCount() > 0){
				hasPendingFiles = true;
			}
		}
		catch(SQLException e){
		}
		finally{
			try{
				if(cur != null){
		            if(!cur.isClosed())
		            cur.close();
				}
			}
			catch(Exception e){
				
			}
		}
		return hasPendingFiles;
	}
	
	/**
	 * Status comes first here; the logged label reads changeUploadStatus for both this method and
	 * changeUploadStatus3.
	 */
	public void changeUploadStatusForFile(String status, String path, String destPath){
		try{
			ContentValues cv = new ContentValues();
			cv.put("uploadstatus", status);
		
			String where = "uploadfilepath="+DatabaseUtils.sqlEscapeString(path)+" AND uploaddestpath="+DatabaseUtils.sqlEscapeString(destPath);
		
			context.getContentResolver().update(uploadInfoUri, cv, where, null);
		}catch(Exception e){
			AppLogger.appendLog(context, "Exception in UploadInfoDB -> changeUploadStatus() : " +AppUtils.stackTraceToString(e));
		}
	}
	
	/*
	 * update status and retry count of an upload
	 */
	public void updateStatusAndRetryCount(String status, String path, String retryCount, String destPath) {
		try{
			ContentValues cv = new ContentValues();
			cv.put("uploadstatus", status);
			cv.put("retrycount", retryCount);
		
			String where = "uploadfilepath="+DatabaseUtils.sqlEscapeString(path)+" AND uploaddestpath="+DatabaseUtils.sqlEscapeString(destPath);
		
			context.getContentResolver().update(uploadInfoUri, cv, where, null);
		}catch(Exception e){
			AppLogger.appendLog(context, "Exception in UploadInfoDB -> changeUploadStatus() : " +AppUtils.stackTraceToString(e));
		}	
	}
	
}
