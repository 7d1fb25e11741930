package com.dordero.android.idriveonline.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.download.DownloadInfoDB;
import com.dordero.android.localbackup.LocalBackupDownloadInfoDB;
import com.dordero.android.localbackup.LocalBackupUploadInfoDB;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static helper methods that read, update and remove upload and download
 * records in the local databases; exceptions from the database calls are
 * caught and not passed on to the caller.
 */
public class Utility {

    /**
     * This returns true when the lookup throws, so a failed query looks the same as a path that is
     * still running. Callers that skip work on true will also skip it on a database error.
     */
    public static boolean isRunningPathThere_ShutdownCase(Context inContext,
            String localpath,
            String remotePath)
    {
        boolean result = true;
        // A new helper object is built on every call; nothing is kept between calls in this class.
        UploadInfoDB obj = new UploadInfoDB(inContext);
            try {
                result = obj.isRunningPathThere_ShutdownCase(localpath, remotePath);
            }
            catch (Exception e){
            }
        return result;
    }
    
    /**
     * Same rule for the local backup upload table: an exception gives true, not false.
     */
    public static boolean isRunningPathThere_ShutdownCase_local(Context inContext,
            String localpath,
            String remotePath)
    {
        boolean result = true;
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
            try {
                result = obj.isRunningPathThere_ShutdownCase(localpath, remotePath);
            }
            catch (Exception e){
            }
        return result;
    }
    
    /**
     * Method to get All Image files from Upload table
     * @param inContext
     * @return
     */
    public static ArrayList<String> getAllImageFilesForUpload(Context inContext) {
        
        // This never returns null. A null result from the helper is replaced with an empty list,
        // and if the helper throws, the starting empty list is returned.
        ArrayList<String> serverPathArr = new ArrayList<String>();
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr = obj.getAllImageFiles();
                if (serverPathArr == null) {
                    serverPathArr = new ArrayList<String>();
                }
            }
            catch (Exception e){
            }
            
        return serverPathArr;
    }
    
    public static int getAllImageFilesForUpload_count(Context inContext) {
        
        // A result of 0 means either that no rows matched or that the query threw; the two cannot
        // be told apart here.
        int serverPathArr_cnt = 0;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllImageFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    public static int getAllImageFilesForLocalUpload_count(Context inContext) {
        
        // This counts from the local backup upload table. A result of 0 also covers a failed
        // query.
        int serverPathArr_cnt = 0;
        
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllImageFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    /**
     * Method to get All files from Download table
     * @param inContext
     * @return
     */
    public static ArrayList<String> getAllFilesForDownload(Context inContext) {
        
        // This never returns null, for the same reason as getAllImageFilesForUpload. Only rows
        // with status "new" are listed.
        ArrayList<String> serverPathArr = new ArrayList<String>();
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                    serverPathArr = obj.getFilePathForStatus("new");
                    if (serverPathArr == null) {
                        serverPathArr = new ArrayList<String>();
                    }
            }
            catch (Exception e){
            }
            
        return serverPathArr;
    }
    
    /**
     * The status is passed through as given, while getAllFilesForLocalDownload_count always uses
     * "new".
     */
    public static int getAllFilesForDownload_count(Context inContext, String inStatus) {
        
        int serverPathArr_cnt = 0;
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                    serverPathArr_cnt = obj.getDownloadFiles_count(inStatus);
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    public static ArrayList<String> getAllFilesForDownload_share(Context inContext) {
        
        // This starts as null and stays null if the query throws. Unlike getAllFilesForDownload,
        // callers must check for null. Only rows with status "new" are asked for.
        ArrayList<String> serverPathArr = null;
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                    serverPathArr = obj.getFilePathsForStatus_share("new");
            }
            catch (Exception e){
            }
            
        return serverPathArr;
    }
    
    public static int getAllFilesForLocalDownload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        LocalBackupDownloadInfoDB obj = new LocalBackupDownloadInfoDB(inContext);
        
            try {
                    // The status is fixed to "new"; there is no parameter for it, unlike
                    // getAllFilesForDownload_count.
                    serverPathArr_cnt = obj.getDownloadFiles_count("new");
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    /**
     * Method to get All files from Upload table with status
     * @param inContext
     * @param inStatus
     * @return
     */
    public static ArrayList<String> getAllAutoUploadFilesForUpload_status(Context inContext, String inStatus) {
        
        // This is null when the query throws, and also whenever the helper itself returns null.
        // There is no empty-list fallback here.
        ArrayList<String> serverPathArr = null;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr = obj.getAllAutoUploadFiles_status(inStatus);
            }
            catch (Exception e){
            }
            
        return serverPathArr;
    }
    
    /**
     * Method to get All Video files from Upload table
     * @param inContext
     * @return
     */
    public static ArrayList<String> getAllVideoFilesForUpload(Context inContext) {
        
        // This is null on failure, so callers must check before iterating.
        ArrayList<String> serverPathArr = null;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr = obj.getAllVideoFiles();
            }
            catch (Exception e){
            }
            
        return serverPathArr;
    }
    
    public static int getAllVideoFilesForUpload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllVideoFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    public static int getAllVideoFilesForLocalUpload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllVideoFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    /**
     * Method to get All Apk files from Upload table
     * @param inContext
     * @return
     */
    public static ArrayList<String> getAllApkFilesForUpload(Context inContext) {
        
        // This is null on failure, so callers must check before iterating.
        ArrayList<String> serverPathArr = null;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr = obj.getAllApkFiles();
            }
            catch (Exception e){
            }
            
        return serverPathArr;
    }
    
    public static int getAllApkFilesForUpload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllApkFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    public static int getAllApkFilesForLocalUpload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllApkFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    /**
     * Method to get the count of files in Upload table with the given status and type
     * @param inContext
     * @return
     */
    public static int getAllFileCount_mime(Context inContext, String inStatus, String inType, String inStatus_timer) {
        
        // A result of 0 covers both no matching rows and a failed query.
        int serverPathArr_cnt = 0;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
            	serverPathArr_cnt = obj.getAllFiles_mime(inStatus, inType, inStatus_timer);
            }
            catch (Exception e) {
            }
            
        return serverPathArr_cnt;
    }
    
    /**
     * Method to get the count of files in Upload table with the given status
     * @param inContext
     * @return
     */
    public static int getAllFileCount(Context inContext, String inStatus, String inStatus_timer) {
        
        int serverPathArr_cnt = 0;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
            	serverPathArr_cnt = obj.getAllFiles(inStatus, inStatus_timer);
            }
            catch (Exception e) {
            }
            
        return serverPathArr_cnt;
    }
    
    public static ArrayList<String> getAllAutoVideosForUpload(Context inContext)
    {
        // This is null on failure, so callers must check before iterating.
        ArrayList<String> serverPathArr = null;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr = obj.getAllAutoCameraVideosFiles();
            }
            catch (Exception e){
            }
            
        return serverPathArr;}
    
    /**
     * Method to get All Other files from Upload table
     * @param inContext
     * @return
     */
    public static ArrayList<String> getAllOtherFilesForUpload(Context inContext) {
        
        // This never returns null: both a null result and an exception give an empty list.
        ArrayList<String> serverPathArr = new ArrayList<String>();
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr = obj.getAllOtherFiles();
                if (serverPathArr == null) {
                serverPathArr = new ArrayList<String>();
            }}
            catch (Exception e){
            }
            
        return serverPathArr;
    }
    
    /**
	 * Method to get the count of files in Upload table with the given status
	 * @param inContext
	 * @return
	 */
	public static int getuploadfilesCountWithStatus(Context inContext, String inStatus, String inStatus_timer) {
		
		// A result of 0 covers both no matching rows and a failed query.
		int uploadStatus_cnt = 0;
		
	    UploadInfoDB obj = new UploadInfoDB(inContext);
	    
		    try{
		    	uploadStatus_cnt = obj.getuploadfilesCount(inStatus, inStatus_timer);
		    }
		    catch(Exception e){
		    }
			
		return uploadStatus_cnt;
	}
	
	public static int getAllOtherFilesForUpload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllOtherFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    public static int getAllOtherFilesForLocalUpload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllOtherFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    public static int getAllMusicFilesForUpload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllMusicFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
    
    public static int getAllMusicFilesForLocalUpload_count(Context inContext) {
        
        int serverPathArr_cnt = 0;
        
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
        
            try {
                serverPathArr_cnt = obj.getAllMusicFiles_count();
            }
            catch (Exception e){
            }
            
        return serverPathArr_cnt;
    }
       
    /**
     * This method takes status before time, but the helper takes time before status. The two
     * middle arguments are swapped on purpose in the call. Keep that swap if either signature
     * changes, or time and status will land in each other's columns.
     */
    public static void UpdateFileDetailsInUploadTable(Context inContext,
                                                      String strPath,
                                                      String Status,
                                                      String lastuploadedtime,
                                                      String status_timer) {
        UploadInfoDB obj = new UploadInfoDB(inContext);
            try{
                obj.updateUploadDateTime(strPath, lastuploadedtime,Status, status_timer);
            }
            catch(Exception e){
                // This is the only updater here that records its failure. The four lines log
                // status, path, timer status and time so the row that failed can be identified.
                AppLogger.log(inContext, "Exception while updating Status in Uplaod table:"+Status+"-------->>>>"+e.getMessage());
                AppLogger.log(inContext, "Exception while updating strPath in Uplaod table:"+strPath);
                AppLogger.log(inContext, "Exception while updating Status in Uplaod table:"+status_timer);
                AppLogger.log(inContext, "Exception while updating Status in Uplaod table:"+lastuploadedtime);
            }
    }
    
    public static void changeUploadStatus(Context inContext,
                                                      String strPath,
                                                      String oldStatus,
                                                      String newstatus) {
        UploadInfoDB obj = new UploadInfoDB(inContext);
        try{
            obj.changeUploadStatus(strPath, oldStatus, newstatus);
        }
        catch(Exception e){
        }
    }
    
    public static void changeUploadStatus_2to0(Context inContext) {
        UploadInfoDB obj = new UploadInfoDB(inContext);
        try{
            obj.changeUploadStatus_2to0();
        }
        catch(Exception e){
            Log.e("", "");
        }
    }
    
    /**
     * Here the arguments are already in the helper's order (path, time, status) and are passed
     * unchanged, unlike the two upload table updaters.
     */
    public static void UpdateFileDetailsInUploadTable_local(Context inContext,
            String strPath,
            String lastuploadedtime,
            String Status) {
            LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
            try{
            obj.updateUploadDateTime(strPath, lastuploadedtime, Status);
            }
            catch(Exception e){
            }
}
    
    public static void UpdateFileDetailsInUploadTable_local_temp(Context inContext,
            String strPath, String Status) {
            LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
            try{
            obj.updateUploadDateTime_temp(strPath, Status);
            }
            catch(Exception e){
            }
    }
    
    /**
     * The same status/time swap as UpdateFileDetailsInUploadTable applies here: lastuploadedtime
     * goes to the helper before Status.
     */
    public static void UpdateFileDetailsInSyncUploadTable(Context inContext,
			String strPath,
			String Status,
			String lastuploadedtime,
			String status_timer) {
		SyncUploadInfoTable obj = new SyncUploadInfoTable(inContext);
		    try{
			obj.updateUploadDateTime(strPath, lastuploadedtime, Status, status_timer);
    	    }
    	    catch(Exception e){
    	    }
	}
	
	/**
	 * Methods for updating the status of file in upload table.
	 * @param inContext
	 * @param strLocalPath
	 * @param Status_Timer
	 * @param uploadStatus
	 */
	public static void UpdateFileStatusInUploadTable(Context inContext,
													 String strLocalPath,
													 String Status_Timer,
													 String uploadStatus,
													 String inCategory)
	{
		UploadInfoDB obj = new UploadInfoDB(inContext);
		
			try {
				obj.updateUploadStatus(strLocalPath, Status_Timer, uploadStatus,inCategory);
			}
			catch (Exception e) {
			}
	}
	
	public static void updateFileStatusInDownloadInfo(Context inContext, String inFullPath, String inStatus) {
		
		DownloadInfoDB obj = new DownloadInfoDB(inContext);
	    
			try {
				obj.updateFileDownloadStatus(inFullPath, inStatus);
			}
			catch (Exception e) {
			}
	}
	
    /**
     * Method to remove a file from upload table
     * @param inContext
     * @param Path
     */
    public static void removeFileFromUpload(Context inContext, String Path, int status) {
        
        UploadInfoDB obj = new UploadInfoDB(inContext);
                
            try {
            	// The status is an int here, while the other removers take status as a string.
            	obj.deleteUploadTableData(Path, status);
            }
            catch (Exception e) {
            }
    }
    
    /**
     * Method to remove a file from upload table by its path
     * @param inContext
     * @param path
     */
    public static void removeFileFromUploadTable(Context inContext, String path)
    {
    	UploadInfoDB obj = new UploadInfoDB(inContext);
    
    	try {
    		obj.deleteUploadfileFilepath(path);
    	}
    	catch (Exception e) {
    	}
    }
    
    public static void removeFileFromSyncUploadTable(Context inContext, String path)
    {
         SyncUploadInfoTable obj = new SyncUploadInfoTable(inContext);
    
    	try {
    		obj.deleteUploadfileFilepath(path);
    	}
    	catch (Exception e) {
    	}
    }
    
    public static void removeFileFromUploadTable_local(Context inContext, String path)
    {
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
    
        try {
            obj.deleteUploadfileFilepath(path);
        }
        catch (Exception e) {
        }
    }
    
    /**
     * Method to remove a file from upload table by its MD5
     * @param inContext
     * @param md5
     */
    public static void removeFileFromUploadMD5(Context inContext, String md5)
    {
    	UploadInfoDB obj = new UploadInfoDB(inContext);
        try {
        	// Rows are matched by the md5 value, not by path.
        	obj.deleteUploadfileWithMd5(md5);
        }
        catch (Exception e) {
        }
    }
    
    /**
     * Method to remove a file from Downloaded Info table
     * @param inContext
     * @param Path
     */
    public static void removeFileFromLocalDownload(Context inContext, String Path)
    {
    	LocalBackupDownloadInfoDB obj = new LocalBackupDownloadInfoDB(inContext);
                
            try {
            	obj.deleteDownloadedTableData(Path);
            }
            catch (Exception e) {
            }
    }
    
    public static void removeFileFromDownload(Context inContext, String Path)
    {
    	DownloadInfoDB obj = new DownloadInfoDB(inContext);
                
            try {
            	obj.deleteDownloadedTableData(Path);
            }
            catch (Exception e) {
            }
    }
    
    public static void removeFileFromDownloadDB(Context inContext, String status)
    {
    	DownloadInfoDB obj = new DownloadInfoDB(inContext);
                
            try {
            	obj.deleteDownloadedTableDataForStatus(status);
            }
            catch (Exception e) {
            }
    }
    
    public static void removeFileFromDownloadDB_Share(Context inContext, String status)
    {
    	DownloadInfoDB obj = new DownloadInfoDB(inContext);
                
            try {
            	// This calls the share variant of the status delete on the same DownloadInfoDB
            	// helper as removeFileFromDownloadDB.
            	obj.deleteDownloadedTableDataForStatus_Share(status);
            }
            catch (Exception e) {
            }
    }
    
    public static void removeFileFromLocalDownloadDB(Context inContext, String status)
    {
        LocalBackupDownloadInfoDB obj = new LocalBackupDownloadInfoDB(inContext);
                
            try {
                obj.deleteDownloadedTableDataForStatus(status);
            }
            catch (Exception e) {
            }
    }
    
    /**
     * Method to remove photos from Upload table
     * @param inContext
     * @param path
     */
    public static void removeAllPhotosFromUpload(Context inContext, String path, String status, String status_timer)
    {
    	UploadInfoDB obj = new UploadInfoDB(inContext);
                
            try {
            	obj.deleteAllPhotosUploadTable(path, status, status_timer);
            }
            catch (Exception e) {
            }
    }
    
    /**
     * Method to remove photos from local backup Upload table
     * @param inContext
     * @param path
     */
    public static void removeAllPhotosFromLocalUpload(Context inContext, String path, String status)
    {
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
                
            try {
                obj.deleteAllPhotosUploadTable(path, status);
            }
            catch (Exception e) {
            }
    }
    
    /**
     * Method to remove files with the given status and mime type from local backup Upload table
     * @param inContext
     * @param inStatus
     * @param mimeType
     */
    public static void removeFilesWithStatusMimetypeFromLocalUpload(Context inContext, 
            String inStatus, String mimeType)
    {
        LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
                
            try {
                obj.deleteAllFilesWithStatusMimetype(inStatus, mimeType);
            }
            catch (Exception e) {
            }
    }
    
    /**
     * Method to remove file from upload table
     * @param inContext
     * @param strLocalPath
     */
    public static void deleteFileFromUploadTable(Context inContext, String strLocalPath, String status, String status_timer)
    {
    	UploadInfoDB obj = new UploadInfoDB(inContext);
                
            try {
            	obj.deletefile_UploadTable(strLocalPath, status, status_timer);
            }
            catch (Exception e) {
            }
    }
    
    public static void removeAllFilesFromUpload(Context inContext, String status) {
        
    	// This clears rows from the sync upload table, not UploadInfoDB, despite sitting beside
    	// the upload table removers.
    	SyncUploadInfoTable obj = new SyncUploadInfoTable(inContext);
                
            try {
            	obj.deleteAllUploadTableWithStatus(status);
            }
            catch (Exception e) {
            }
    }
    
    public static void removeAllPhotosFromUploadWithStatus(Context inContext, String status) {
        
    	UploadInfoDB obj = new UploadInfoDB(inContext);
                
            try {
            	obj.deleteAllUploadTableWithStatus(status);
            }
            catch (Exception e) {
            }
    }
    
    /**
     * The result is always 0, whether rows were removed, none matched, or the delete threw, so it
     * cannot serve as a count of deleted rows. Unlike the other removers, this goes through the
     * content resolver on the selective upload URI rather than through a table helper object.
     */
    public static int removeAllPhotosFromUploadWithStatus_selective(Context inContext, String status) {
        
        // The status is put straight into the WHERE text through sqlEscapeString, which wraps it
        // in single quotes and doubles any quote inside it. A status of ab'c becomes uploadstatus
        // = 'ab''c'. Because of this no selection arguments are passed on the next call.
        String where = "uploadstatus"
                + " = " + DatabaseUtils.sqlEscapeString(status);
        
        try {
            inContext.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
                
        // This is a constant, not the value returned by delete.
        return 0;
    }
    
    public static void removeAllPhotosFromUploadWithStatus_local(Context inContext, String status) {
        
LocalBackupUploadInfoDB obj = new LocalBackupUploadInfoDB(inContext);
                
            try {
            obj.deleteAllUploadTableWithStatus(status);
            }
            catch (Exception e) {
            }
    }
    
    /**
     * This passes a null full path to the three-argument form, so only the status is given to the
     * helper.
     */
    public static String getNextDownloadPath(Context inContext, String status) {
        return getNextDownloadPath(inContext, status, null);
    }
    
    public static String getNextDownloadPath(Context inContext, String status, String inFullPath) {
        
        // This is null when the helper throws, as well as whatever the helper returns when nothing
        // is found.
        String strPath = null;
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                strPath = obj.getNextDownloadFilePath(status, inFullPath);
            }
            catch (Exception e){
            }
            
        return strPath;
    }
    
    public static HashMap<String, String> getFileDetailsOfNextDownloadPath(Context inContext, String status) {
        
        // This is null when the query throws, so callers must check before reading keys.
        HashMap<String, String> hashMap = null;
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                hashMap = obj.getFileDetailsForStatus(status);
            }
            catch(Exception e) {
            }
            
        return hashMap;
    }
    
    public static String getNextLocalDownloadPath(Context inContext, String status) {
        
        // This is null when the query throws.
        String strPath = null;
        
        LocalBackupDownloadInfoDB obj = new LocalBackupDownloadInfoDB(inContext);
        
            try {
                strPath = obj.getNextDownloadFilePath(status);
            }
            catch (Exception e){
            }
            
        return strPath;
    }
    
    
    public static String shareColumnValue_DownloadDB(Context inContext, String fullpath) {
        // This defaults to an empty string, not null, so a failed query returns "".
        String strPath = "";
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                strPath = obj.isShareColumnValue(fullpath);
            }
            catch (Exception e){
            }
            
        return strPath;
    }
    
    public static String getSyncValueDownloadPath(Context inContext, String status) {
        
        // This is null when the query throws.
        String strPath = null;
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                strPath = obj.getSyncValueDownloadFilePath(status);
            }
            catch (Exception e){
            }
            
        return strPath;
    }
    
    public static int getDownloadedFiles(Context inContext, String Status) {
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        // A result of 0 also covers a failed query.
        int downloadcount = 0;
        
            try{
                downloadcount = obj.getTotalFileCount(Status);
            }
            catch(Exception e){
            }
            
        return downloadcount;
    }
    
    public static String getDownloadFileStatus(Context inContext, String fullPath, String LocalPath,
            String ServerPath, String Status) {
        
        // This is null when the query throws. The overload below looks up by full path only.
        String strStatus = null;
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                strStatus = obj.getDownloadFileStatus(fullPath, LocalPath, ServerPath, Status);
            }
            catch(Exception e) {
            }
            
        return strStatus;
    }    
    
    public static String getDownloadFileStatus(Context inContext, String fullPath) {
        
        String strStatus = null;
        
        DownloadInfoDB obj = new DownloadInfoDB(inContext);
        
            try {
                strStatus = obj.getDownloadFileStatus(fullPath);
            }
            catch(Exception e) {
            }
            
        return strStatus;
    }
    
    /**
     * This reads from the local backup download table, not DownloadInfoDB. The result is null when
     * the query throws.
     */
    public static String getLocalDownloadFileStatus(Context inContext, String fullPath) {
        
        String strStatus = null;
        
        LocalBackupDownloadInfoDB obj = new LocalBackupDownloadInfoDB(inContext);
        
            try {
                strStatus = obj.getDownloadFileStatus(fullPath);
            }
            catch(Exception e) {
            }
            
        return strStatus;
    }
    
    /**
     * Only the downloadfilestatus column is written, on the row found by folder, name and
     * inCategory. The path is split before the try, so a null Path, or one with no '/'
     * (lastIndexOf gives -1 and substring(0, -1) throws), reaches the caller. Only failures of the
     * database update are caught and printed.
     */
    public static void updateStatusDownloadInfo(String Path,
                                                       String _status,
                                                       Context _context,
                                                       String inCategory) {
        // split the full path into its folder and file name parts
        int i = Path.lastIndexOf("/");
        String strLocalPath = null;
        String strServerPath = null;

        // A file directly under the root has its only slash at index 0. Without this branch the
        // folder would be substring(0, 0), an empty string, instead of "/". For example "/a.jpg"
        // gives "/" and "a.jpg", while "/photos/a.jpg" gives "/photos" and "a.jpg". A trailing
        // slash, as in "/photos/", leaves an empty name.
        if (i == 0) {
            strLocalPath = "/";
            strServerPath = Path.substring(i + 1);
        }
        else {
            strLocalPath = Path.substring(0, i);
            strServerPath = Path.substring(i + 1);
        }
        ContentValues _updateValues = new ContentValues();
        
        // Only this column is put in the values, so the other columns of the matched row keep
        // their contents.
        _updateValues.put("downloadfilestatus", _status);
        
        DownloadInfoDB obj = new DownloadInfoDB(_context);

            try {
                obj.updateFileDetails(_updateValues, strLocalPath, strServerPath, inCategory);
            }
            catch (Exception e) {
                // The error is printed to standard output only; the caller gets no signal.
                System.out.println("error sqllite db:::" + e);
            }
    }
    
    /**
     * Unlike updateStatusDownloadInfo, the full Path is passed unsplit, and only the
     * localbackupdownloadfilestatus column is set.
     */
    public static void updateStatusLocalDownloadInfo(String Path, 
                                                     String _status,
                                                     Context _context) {
        
        ContentValues _updateValues = new ContentValues();
        
        _updateValues.put("localbackupdownloadfilestatus", _status);
        
        LocalBackupDownloadInfoDB obj = new LocalBackupDownloadInfoDB(_context);
        
            try {
                obj.updateFileDetails(_updateValues, Path);
            }
            catch (Exception e){
            }
    }
    
    /**
     * The sync flag chooses which table helper is read, SyncFileInfoDB or FileInfoDB. Both are
     * called with the same path and type. The result is "" when the chosen query throws.
     */
    public static String getFileVersion(Context inContext, String path, String type, boolean sync) {
        
        String checksum = "";
        
        if (sync) {
            SyncFileInfoDB obj = new SyncFileInfoDB(inContext);
                try {
                    checksum = obj.getFileVersion(path, type);
                }
                catch (Exception e){
                }
        }
        else {
            FileInfoDB obj = new FileInfoDB(inContext);
            try {
                checksum = obj.getFileVersion(path, type);
            }
            catch (Exception e){
            }
        }
        return checksum;
    }
}
