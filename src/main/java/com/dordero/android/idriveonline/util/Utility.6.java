package com.dordero.android.idriveonline.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.download.DownloadInfoDB;
import com.dordero.android.localbackup.LocalBackupDownloadInfoDB;
import com.dordero.android.localbackup.LocalBackupUploadInfoDB;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static wrappers over the upload, sync-upload, selective-upload, local-backup and download
 * tables. Most calls catch every exception and return a default instead: null, an empty string, 0
 * or false. Callers cannot tell a failed lookup from an empty result.
 */
public class Utility {
	
	public static String getNextUploadFilePath_mimetype(Context context,String mimetype){
		
		UploadInfoDB uploadInfoldb = new UploadInfoDB(context);
		String uploadfilepath=null;
		 try{
			 
		 	uploadfilepath=uploadInfoldb.getNextUploadFilePath_mimetype(mimetype);
		    
			
		}catch(Exception e){
			
		}
		return uploadfilepath;
	}
	public static String getNextSyncUploadFilePath(Context context){
		
		SyncUploadInfoTable uploadInfoldb = new SyncUploadInfoTable(context);
		String uploadfilepath=null;
		 try{
			 
		 	uploadfilepath=uploadInfoldb.getNextUploadFilePath();
		    
			
		}catch(Exception e){
			
		}
		return uploadfilepath;
	}
	
	public static HashMap<String, String> getNextSyncUploadFilePathDetails(	Context context){
		
		SyncUploadInfoTable uploadInfoldb = new SyncUploadInfoTable(context);
		HashMap<String, String> map=null;
		
		try{
			
			map=	uploadInfoldb.getNextUploadFilePathDetails();
			
		}catch(Exception e){
			
		}
		return map;
	}
	
	public static HashMap<String, String> getNextSyncUploadFilePathDetailsStatusStarted(	Context context){
		
		SyncUploadInfoTable uploadInfoldb = new SyncUploadInfoTable(context);
		HashMap<String, String> map=null;
		
		try{
			
			map=	uploadInfoldb.getNextUploadFilePathDetailsStatusStarted();
			
		}catch(Exception e){
			
		}
		return map;
	}
	public static void deleteFileFromUploadDB(Context context,String filePath,String filename) {
		
		UploadInfoDB uploadInfoldb = new UploadInfoDB(context);
		
		 try{
			 
			uploadInfoldb.deleteUploadfileDestnPath_Filename(filePath, filename);
		    
			
		}catch(Exception e){
			
		}
		
	}
	
	public static void deletefileWithStatusFiletype(Context context,String status,String type) {
		
		UploadInfoDB uploadInfoldb = new UploadInfoDB(context);
		
		 try{
			 
			uploadInfoldb.deletefileWithStatusFiletype(status,type);
		    
			
		}catch(Exception e){
			
		}
		
	}
	/**
	 * Returns "" rather than null when the lookup fails, unlike most getters here.
	 */
	public static String getDestinationPathFromUploadInfo(Context context,String filepath){
		UploadInfoDB uploadInfoDB = new UploadInfoDB(context);
		 String destnPath="";
		try {
			
			destnPath= uploadInfoDB.getDestinationPathFromUploadInfo(filepath);
		} catch (Exception e) {
			
		}
		return destnPath;		
	}
	
	/**
	 * Returns "" rather than null when the lookup fails.
	 */
	public static String getDestinationPathFromSyncUploadInfo(Context context,String filepath){
		SyncUploadInfoTable uploadInfoDB = new SyncUploadInfoTable(context);
		 String destnPath="";
		try {
			
			destnPath= uploadInfoDB.getDestinationPathFromSyncUploadInfo(filepath);
		} catch (Exception e) {
			
		}
		return destnPath;		
	}
	
	/**
	 * Returns the number of rows updated, or 0 when the update throws.
	 */
	public static int updateUploadtable(Context context,String fileName,ContentValues values){
		UploadInfoDB uploadInfoDB = new UploadInfoDB(context);
		int i=0;
		try{
			
			i= uploadInfoDB.updateRow(fileName, values);
			
		}catch(Exception e){
			
		}
		
		return i;
	}
	
	/**
	 * Returns the number of rows updated, or 0 when the update throws.
	 */
	public static int updateSyncUploadtable(Context context,String fileName,ContentValues values){
		SyncUploadInfoTable uploadInfoDB = new SyncUploadInfoTable(context);
		int i=0;
		try{
			
			i= uploadInfoDB.updateRow(fileName, values);
			
		}catch(Exception e){
			
		}
		
		return i;
	}
	
	public static UploadStatus getUploadIdForfilepath(Context context,String filePath,String destpath){
		
		UploadInfoDB uploadInfoDB=new UploadInfoDB(context);
		UploadStatus uploadStatus=null;
		
		try {			
					
		 uploadStatus=uploadInfoDB.getUploadIdForfilepath(filePath,destpath);
			
		} catch (Exception e) {
			
		}
		
		return uploadStatus;
	}
	
	/**
	 * Looks up the resume id and auth for a file/destination pair in the selective-upload table.
	 * Both values are quoted with sqlEscapeString, so quotes in paths cannot break the WHERE
	 * clause. Rows are sorted by _id, so if several rows match, the one with the lowest _id wins.
	 * Returns null when nothing matches or the query fails.
	 */
	public static  UploadStatus getUploadIdForfilepath_selective(Context context, String filePath, String destpath){
		String selection = "uploadfilepath = "+DatabaseUtils.sqlEscapeString(filePath)+" AND uploaddestpath = "+DatabaseUtils.sqlEscapeString(destpath);
		 String[] projection=new String[]{"uploadid","uploadauth"};
		 Cursor cursor=null;
		 UploadStatus uploadStatus=null;
		 try{
			 cursor=context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, projection, selection, null, "_id");
			 if(cursor!=null&&cursor.moveToFirst()){
				 uploadStatus=new UploadStatus();
				 uploadStatus.uploadID=cursor.getString(0);
				 uploadStatus.uploadAuth=cursor.getString(1);
			 }
		 }
		 catch (Exception e) {
			e.printStackTrace();
		}
		 finally{
			 if(cursor!=null)
				 cursor.close();
		 }
		return uploadStatus;
	}
	
	
	
	public static  UploadStatus getUploadSyncIdForfilepath(Context context, String filePath, String destpath){
		
		SyncUploadInfoTable uploadInfoDB=new SyncUploadInfoTable(context);
		 UploadStatus uploadStatus=null;
		
		try {			
					
			 uploadStatus=uploadInfoDB.getUploadIdForfilepath(filePath,destpath);
			
		} catch (Exception e) {
			
		}
		
		return uploadStatus;
	}
	
	/**
	 * Only one file can be resumable at a time, stored under FILE_PATH, FILE_AUTH and FILE_ID in
	 * "IDrivePrefFile". The path check ignores case, so "/a/B.jpg" matches a stored "/a/b.jpg".
	 * Returns null unless the stored path matches. A missing auth or id comes back as "".
	 */
	public static UploadStatus isThisFileResumable(Context context,String filePath) {
		
		UploadStatus uploadStatus = null;
		try {
			
			SharedPreferences pref_File = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            AppLogger.log(context,"isThisFileResumable");
            
		    if(pref_File.contains("FILE_PATH")){
		    	String strFilePath=pref_File.getString("FILE_PATH", "");
		    	 AppLogger.log(context,"isThisFileResumable FILE_PATH ---->>>>"+filePath);
		    	 AppLogger.log(context,"isThisFileResumable strFilePath ---->>>>"+strFilePath);
			    	if(strFilePath.equalsIgnoreCase(filePath)){
			    		uploadStatus=new UploadStatus();
			    		uploadStatus.uploadAuth=pref_File.getString("FILE_AUTH", "");
				    	uploadStatus.uploadID=pref_File.getString("FILE_ID", "");
			    	}
		    }
		} catch (Exception e) {
			
			AppLogger.log(context,"Exception isThisFileResumable:"+filePath+"::"+Utility.getStackTrace(e));
			e.printStackTrace();
		}
		
        
		
		return uploadStatus;
	}
	
	/**
	 * Overwrites the single resume slot, so any file marked earlier stops being resumable. apply()
	 * writes to disk asynchronously, but a read right after this call already sees the new values.
	 */
	public static void setFileResumable(Context context,String filePath,String uploadAuth,String uploadID) {
		
		SharedPreferences pref_File = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor_File = pref_File.edit();
		
		AppLogger.log(context,"setFileResumable --->>>"+filePath);
		
		editor_File.putString("FILE_PATH", filePath);            
		editor_File.putString("FILE_AUTH", uploadAuth);
		editor_File.putString("FILE_ID", uploadID);
		editor_File.apply();
	}
	
	/**
	 * Clears the resume slot only if it belongs to filePath, matched ignoring case. FILE_PATH is
	 * set to "" rather than removed, so contains() stays true afterwards. FILE_AUTH and FILE_ID
	 * keep their old values.
	 */
	public static void removeSetFileResumable(Context context,String filePath) {
		SharedPreferences pref_File = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor_File = pref_File.edit();

		if(pref_File.contains("FILE_PATH")){
			String strFilePath=pref_File.getString("FILE_PATH", "");
			if(strFilePath.equalsIgnoreCase(filePath)){
				editor_File.putString("FILE_PATH", "");
				UploadStatus status=new UploadStatus();
	 	 		status.uploadAuth=null;
	 	 		status.uploadID=null;
			}   
		}
		
		editor_File.apply();
	}
	
//COUNT
	public static int getUploadCount(Context context){
		new UploadInfoDB(context);
		UploadInfoDB uploadInfoDB=new UploadInfoDB(context);
		int totCount=0;
		try{
			totCount=uploadInfoDB.getTotalFileForUpload();
		}catch(Exception ex){
			
		}
		return totCount;
	}
	public static int getUploadCount_local(Context context){
		LocalBackupUploadInfoDB uploadInfoDB_local=new LocalBackupUploadInfoDB(context);
		int totCount=0;
		try{
			totCount=uploadInfoDB_local.getTotalFileForUpload();
		}catch(Exception ex){
			
		}
		return totCount;
	}
	
	
	public static int getSyncUploadCount(Context context){
		SyncUploadInfoTable uploadInfoDB=new SyncUploadInfoTable(context);
		int totCount=0;
		try{
			totCount=uploadInfoDB.getTotalFileForUpload();
		}catch(Exception ex){
			
		}
		return totCount;
	}
	
	/**
	 * Returns 0 on any failure, the same value as an empty download table.
	 */
	public static int getTotalFilesForDownload(Context context){
		
		DownloadInfoDB downloadInfoDB=new DownloadInfoDB(context);
		int totalfilesForDonload=0;
		try {			
					
			totalfilesForDonload=downloadInfoDB.getTotalFileForDownload();
			
		} catch (Exception e) {
			
		}
		return totalfilesForDonload;
	}
	
	public static int getTotalFilesForLocalDownload(Context context){
		
		LocalBackupDownloadInfoDB downloadInfoDB_local = new LocalBackupDownloadInfoDB(context);
		int totalfilesForDonload=0;
		try {			
			
			totalfilesForDonload=downloadInfoDB_local.getTotalFileForDownload();
		    
			
		} catch (Exception e) {
			
		}
		return totalfilesForDonload;
	}
	
	/**
	 * Clears the whole download table. Failures are ignored.
	 */
	public static void clearDownloadTable(Context context){
		DownloadInfoDB downloadInfoDB=new DownloadInfoDB(context);
		try{
			downloadInfoDB.deleteDownloadTable();
		}catch(Exception ex){
			
		}
	}
	public static void clearLocalDownloadTable(Context context){
		
		LocalBackupDownloadInfoDB downloadInfoDB_local=new LocalBackupDownloadInfoDB(context);
		try{
			downloadInfoDB_local.deleteDownloadTable();
		}catch(Exception ex){
			
		}
	}
	
	
	
	
	public static int getFilesForUploadCount(Context context,String status){
		UploadInfoDB uploadInfoldb=new UploadInfoDB(context);
		int totalFiles=0;
		
		try{
			totalFiles=uploadInfoldb.getFilesForUploadCount(status);
			
		}catch(Exception e){
			
		}
		return totalFiles;
		
	}
	
	/**
	 * An empty status counts every row in the selective-upload table. A null status throws inside
	 * the try, so the method returns 0.
	 */
	public static int getFilesForUploadCount_selective(Context context,String status){
		Cursor cursor=null;
		int count=0;
		try{
			String selection=null;
			if(!status.equals(""))
				selection="uploadstatus="+DatabaseUtils.sqlEscapeString(status);
			
			cursor=context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, null, selection, null, null);
			if(cursor!=null&&cursor.getCount()>0)
				count=cursor.getCount();
			
		}catch(Exception e){
			
		}finally{
			if(cursor!=null)
				cursor.close();
		}
		return count;
		
	}
	public static int getFilesForUploadCount_local_0or2status(Context context){
		LocalBackupUploadInfoDB uploadInfoldb_local=new LocalBackupUploadInfoDB(context);
		int totalFiles=0;
		
		try{
			totalFiles=uploadInfoldb_local.getFilesForUploadCount_0or2status();
			
		}catch(Exception e){
			
		}
		return totalFiles;
		
	}
	
	
	public static int getFilesForUpload_count(Context context,String status){
		UploadInfoDB uploadInfoldb= new UploadInfoDB(context);
		int count=0;
		try{
		    count=uploadInfoldb.getFilePathForStatus_count(status);
		}catch (Exception e){
				
		}
		return count;
		
	}
	
	public static int getFilesForSyncUpload_count(Context context,String status){
		SyncUploadInfoTable uploadInfoldb= new SyncUploadInfoTable(context);
		int count=0;
		try{
		    count=uploadInfoldb.getFilePathForStatusCount(status);
		}catch (Exception e){
			
		}
		return count;
		
	}
	
	public static int getRemaingFilesForSyncUpload(Context context,String status){
		SyncUploadInfoTable uploadInfoldb= new SyncUploadInfoTable(context);
		int count=0;
		try{
		    count=uploadInfoldb.getFilesSyncUpload(status);
		}catch (Exception e){
			
		}finally {
		    Log.e("", "");
		}
		return count;
		
	}
	
	public static int getFilesInSyncUploadQueue(Context context,String status){
		SyncUploadInfoTable uploadInfoldb= new SyncUploadInfoTable(context);
		int count=0;
		try{
		    count=uploadInfoldb.getTotalFilesInQueue(status);
		}catch (Exception e){
			
		}finally {
		    Log.e("", "");
		}
		return count;
		
	}
	
	public static int getFilesUploadedInSync(Context context,String status){
		SyncUploadInfoTable uploadInfoldb= new SyncUploadInfoTable(context);
		int count=0;
		try{
		    count=uploadInfoldb.getTotalFilesUploaded(status);
		}catch (Exception e){
			
		}finally {
		    Log.e("", "");
		}
		return count;
		
	}
	
	
	
	/**
	 * Returns an open cursor, or null on failure. The caller owns it and must close it.
	 */
	public static Cursor getFilesForUpload_status_filetype(Context context,String status,String filetype){
		UploadInfoDB uploadInfoldb= new UploadInfoDB(context);
		Cursor cursor=null;
		try{
		    cursor=uploadInfoldb.getFilePathForStatus_Filetype(status,filetype);
		}catch (Exception e){
		   
		}
		return cursor;
		
	}
	
	/**
	 * The status arguments "1" and "0" are fixed here and passed straight to UploadInfoDB.
	 */
	public static boolean isAllPhotoUploadInProgress(Context context){
		UploadInfoDB uploadInfodb=new UploadInfoDB(context);
		boolean isUploading=false;
		try{
			isUploading=uploadInfodb.isAllUploadInProgress("1", "0");
		}catch(Exception e){
			
		}
		return isUploading;
	}
	
	
	public static void removeUploadTable(Context context){
		UploadInfoDB uploadInfodb= new UploadInfoDB(context);
		try{
			uploadInfodb.deleteUploadTable();
		}catch (Exception e){
			
		}
		return;

	}
	
	public static void removeUploadTable_selective(Context context){
		try{
			// With no selection and no arguments, this delete removes every row in the
			// selective-upload table.
			context.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, null,null);
		}catch (Exception e){
			
		}
		return;
	}
	
	public static void removeUploadTable_Sync(Context context){
		try{
			// With no selection and no arguments, this delete removes every row in the sync-upload
			// table.
			context.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME, null, null);
		}catch (Exception e){
			
		}
		return;
	}
	
	
	public static void removeLocalBackupUploadTable(Context context){
		LocalBackupUploadInfoDB uploadInfodb= new LocalBackupUploadInfoDB(context);
		try{
			uploadInfodb.deleteLocalUploadTable();
		}catch (Exception e){
			
		}
		return;

		
	}
	
	public static void instagramLogout(Context context){
        
        try{
        	// Clears every key in "Instagram_Preferences". commit() writes synchronously, so the
        	// keys are gone from disk before this method returns.
        	SharedPreferences preferences=context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor=preferences.edit();
    			 editor.clear();
    			 editor.commit();
        }catch(Exception ex){}
		
		
	}
	
	public static void removeSyncUploadTable(Context context){
		SyncUploadInfoTable uploadInfodb= new SyncUploadInfoTable(context);
		try{
			uploadInfodb.deleteUploadTable();
		}catch (Exception e){
			
		}
		return;

	}
	/**
	 * singleRow must hold at least 10 entries, because indexes 0 to 9 are read outside the try. A
	 * shorter list throws IndexOutOfBoundsException to the caller. The column order is: filename,
	 * referencefolder, version, status, srcpath, filetype, isfromsync, filenameforsave, lmd,
	 * device id. fileName becomes downloaddestfilepath.
	 */
	public static void insertDataToDownldTable(ArrayList<String> singleRow,Context context,String fileName){
		
		ContentValues values=new ContentValues();
		
		values.put("filename", singleRow.get(0));
		values.put("referencefolder", singleRow.get(1));
		values.put("downloaddestfilepath", fileName);
		values.put("downloadfileversion", singleRow.get(2));
		values.put("downloadfilestatus",singleRow.get(3));
		values.put("downloadsrcfilepath",singleRow.get(4));
		values.put("downloadfiletype",singleRow.get(5));
		// Rows added here are never marked as coming from a share.
		values.put("downloadisfromshare", "");
		values.put("downloadisfromsync", singleRow.get(6));
		values.put("downloadfilenameforsave", singleRow.get(7));
		values.put("downloadfilelmd", singleRow.get(8));
		values.put("device_id_byserver", singleRow.get(9));
		
		DownloadInfoDB downloaddb=new DownloadInfoDB(context);
		try{
			
			// The row is skipped once DownloadProcessTask.isCancelled is set, so a cancelled
			// download stops filling the table.
			if(!DownloadProcessTask.isCancelled)
				downloaddb.insertUploadInfo(values);
			
		}catch(Exception e){
			
		}
		
		
	}
	
	
	/**
	 * Same layout as insertDataToDownldTable, except index 6 goes to downloadisfromshare and
	 * downloadisfromsync is always "0".
	 */
	public static void insertDataToDownldTable_share(ArrayList<String> singleRow,Context context,String fileName){
		
		ContentValues values=new ContentValues();
		
		values.put("filename", singleRow.get(0));
		values.put("referencefolder", singleRow.get(1));
		values.put("downloaddestfilepath", fileName);
		values.put("downloadfileversion", singleRow.get(2));
		values.put("downloadfilestatus",singleRow.get(3));
		values.put("downloadsrcfilepath",singleRow.get(4));
		values.put("downloadfiletype",singleRow.get(5));
		values.put("downloadisfromshare", singleRow.get(6));
		values.put("downloadfilenameforsave", singleRow.get(7));
		values.put("downloadisfromsync", "0");
		values.put("downloadfilelmd", singleRow.get(8));
		values.put("device_id_byserver", singleRow.get(9));
		
		DownloadInfoDB downloaddb=new DownloadInfoDB(context);
			try{
				
				if(!DownloadProcessTask.isCancelled)
					downloaddb.insertUploadInfo(values);
				
			}catch(Exception e){
				
			}
		
	}
	
	
	
	/**
	 * singleRow must hold at least 13 entries. Every element is dereferenced with toString()
	 * outside the try, so a missing or null element throws to the caller instead of being ignored.
	 */
	public static void insertDataToUploadTable(ArrayList<String> singleRow,Context context){
		
		ContentValues values=new ContentValues();
		
		values.put("uploadfilename", singleRow.get(0).toString());
		values.put("uploadfilepath", singleRow.get(1).toString());
		values.put("uploaddestpath", singleRow.get(2).toString());
		values.put("uploadfileornt", singleRow.get(3).toString());
		values.put("uploadfilesize", singleRow.get(4).toString());
		values.put("uploadstatus",singleRow.get(5).toString());
		values.put("uploaddatetime",singleRow.get(6).toString());
		values.put("isbackupall",singleRow.get(7).toString());
		values.put("uploadfilemime", singleRow.get(8).toString());
		values.put("uploadfilemd5", singleRow.get(9).toString());
		values.put("uploadusername", singleRow.get(10).toString());
		values.put("uploadautoupload", singleRow.get(11).toString());
		values.put("uploadlocation", singleRow.get(12).toString());
		
		
		// isphoto is the inverse of the index-8 value: "0" stores "1", and any other value stores
		// "0".
		if(singleRow.get(8).toString().equals("0"))
				values.put("isphoto", "1");
		else
			values.put("isphoto", "0");
		UploadInfoDB newDB = new UploadInfoDB(context);
		try {
		    newDB.insertUploadInfo(values);
		} catch (Exception e) {
		    
		}
	}
	
	public static void insertDataToSyncUploadTable(ContentValues values,Context context){
		
		SyncUploadInfoTable newDB = new SyncUploadInfoTable(context);
		try {
		    newDB.insertUploadInfo(values);
		} catch (Exception e) {
		    
		}
	}
	
	
	/**
	 * Returns null when no row matches or the lookup throws.
	 */
	public static HashMap<String,String> getFileDetailsForUpload(Context context,String filePath,String destPath){
		UploadInfoDB uploadInfoldb = new UploadInfoDB(context);
		 HashMap<String, String> fileDetailsMap=null;
	    	try{
	    		
	    		fileDetailsMap =uploadInfoldb.getFileDetailsForPath(filePath,destPath);
	    		
	    		
	    	}catch(Exception e){
	    		
	    	}
	        	        	    
	    	return fileDetailsMap;
	   
	}
	
	
	public static HashMap<String,String> getFileDetailsForUploadSync(Context context,String filePath,String destPath){
		SyncUploadInfoTable uploadInfoldb = new SyncUploadInfoTable(context);
		 HashMap<String, String> fileDetailsMap=null;
	    	try{
	    		
	    		fileDetailsMap =uploadInfoldb.getFileDetailsForPath(filePath,destPath);
	    		
	    		
	    	}catch(Exception e){
	    		
	    	}
	        	        	    
	    	return fileDetailsMap;
	   
	}
	public static HashMap<String,String> getFileDetailsForUpload_local(Context context,String filePath,String destPath){
		LocalBackupUploadInfoDB uploadInfoldb_local = new LocalBackupUploadInfoDB(context);
		HashMap<String, String> fileDetailsMap=null;
	    	try{
	    		
	    		fileDetailsMap =uploadInfoldb_local.getFileDetailsForPath(filePath,destPath);
	    		
	    		
	    	}catch(Exception e){
	    		
	    	}
	        	        	    
	    	return fileDetailsMap;
	   
	}
	/**
	 * Matches on source path, destination path and MD5 together. Returns false if the lookup
	 * throws.
	 */
	public static boolean CheckUploadFileExists_uploadPathChecksumCheck(Context context,String filePath,String destPath,String fileMd5){
		
		UploadInfoDB uploadInfoldb = new UploadInfoDB(context);
		Boolean isPresent=false;
		try{
			
			isPresent=uploadInfoldb.isFilePresentinDbWithUploadPathChecksum(filePath,destPath,fileMd5);
		} catch (Exception e) {
				    
		}
		return isPresent;
		
	}
	
	public static Boolean CheckUploadFileExists_FilenameCheck(Context context,String fileName,String refFolder,String filetype){
		
		UploadInfoDB uploadInfoldb = new UploadInfoDB(context);
		Boolean isPresent=false;
		try {
			
			isPresent=uploadInfoldb.isFilePresentinDbWithFilename(fileName,filetype,refFolder);
			
		} catch (Exception e) {
				    
		}
		return isPresent;
		
	}
	
	public static Boolean CheckUploadFileExists_FilenameCheck_local(Context context,String fileName,String refFolder,String filetype){
		
		LocalBackupUploadInfoDB uploadInfoldb_local = new LocalBackupUploadInfoDB(context);
		Boolean isPresent=false;
		try {
			
			isPresent=uploadInfoldb_local.isFilePresentinDbWithFilename(fileName, filetype, refFolder);
			
		} catch (Exception e) {
				   
		}
		return isPresent;
		
	}
	
	public static boolean CheckSyncUploadFileExists_FilenameCheck(Context context,String fileName,String refFolder,String filetype){
		
		SyncUploadInfoTable uploadInfoldb = new SyncUploadInfoTable(context);
		boolean isPresent=false;
		try {
			
			isPresent=uploadInfoldb.isFilePresentinDbWithFilename(fileName,filetype,refFolder);
			
		} catch (Exception e) {
				    
		}
		return isPresent;
		
	}
	
	

	/**
	 * Matches on source path, destination path and MD5 in the sync table. Returns false if the
	 * lookup throws.
	 */
	public static Boolean CheckSyncUploadFileExists_UploadpathChecksumCheck(Context context,String filePath,String destPath,String fileMd5){
		
			SyncUploadInfoTable uploadInfoldb = new SyncUploadInfoTable(context);
			Boolean isPresent=false;
			try {
				
				isPresent=uploadInfoldb.isFilePresentinDbWithUploadpath(filePath,destPath,fileMd5);
			} catch (Exception e) {
				    
			}
		return isPresent;
		
	}
	
	/**
	 * Runs the sync filename check for each row, with filetype "0". The cursor needs "filename"
	 * and "referencefolder" columns.
	 */
	public static void checkfilenamesForUpload(Context context,Cursor cursor){
			
			if(cursor!=null&&cursor.getCount()>0){
				
				cursor.moveToFirst();
				do{
					CheckSyncUploadFileExists_FilenameCheck(context,
							cursor.getString(cursor.getColumnIndex("filename")),
							cursor.getString(cursor.getColumnIndex("referencefolder")),
							"0");
				}while(cursor.moveToNext());
			}
			
			// This method takes ownership of the cursor and always closes it, so the caller must
			// not use it afterwards. A null cursor reaches close(), and the resulting exception is
			// caught and printed.
			try {
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
}
