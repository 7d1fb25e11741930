/*
 * Reads and writes a content provider's offline-info table, where each file has a row identified
 * by filename, referencefolder and the isfromsync flag ("1" for files under the Sync area, "0"
 * otherwise). Every method goes through the Context's ContentResolver. Selections are built by
 * quoting values with DatabaseUtils.sqlEscapeString; only folder removal binds selection
 * arguments. Some lookups first normalise the folder (a single space or "Home" becomes "/", a
 * trailing slash is dropped for non-sync rows), so the other methods need folders in exactly the
 * stored form. Methods that return a Cursor leave closing it to the caller, and the rest close
 * their own.
 */
package com.dordero.android.idriveonline.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.DBAdapter;

import java.util.HashMap;

public class OfflineInfoDB extends DBAdapter {


    /**
     * Set once in the constructor and used to reach the ContentResolver and to pass to
     * OfflineUtility.
     */
    Context ctx = null;

    public OfflineInfoDB( Context context ) 
    {
        super(context);
        ctx = context;
    }



    /**
     * Inserts only when isFileInOffile reports "0". That happens when no row matches, and also
     * when a matching row's isoffline column holds "0". Returns null when nothing was inserted.
     */
    public Uri insertOfflineInfo(String filename, String referencefolder, String isfromsync, ContentValues initialValues)
    {
        Uri uri = null;
        if ("0".equals(isFileInOffile(filename, referencefolder, isfromsync))) 
        {
        	uri = ctx.getContentResolver().insert(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, initialValues);    		
        }
        return uri;
    }

    /**
     * A null selection deletes every row of the table. Returns the number of rows deleted.
     */
    public int deleteOfflineFileTable() {
    	 return ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE,null,null);
    }

    /**
     * Returns the version column of the first matching row, or "0" when none matches.
     */
    public String getFileVersion(String filename, String referencefolder, String isfromsync) {

        String version = "0";
        // A single space and "Home" (in any case) both stand for the root, which is stored as "/".
        if(" ".equals(referencefolder))
            referencefolder = "/";

        if(referencefolder.equalsIgnoreCase("Home"))
            referencefolder = "/";

        String where = "filename=" + DatabaseUtils.sqlEscapeString(filename) + " AND " + "referencefolder=" + DatabaseUtils.sqlEscapeString(referencefolder) +" AND isfromsync=" + DatabaseUtils.sqlEscapeString(isfromsync);
        Cursor c = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, null, where,
                null, null);

        if (c!= null && c.getCount() > 0) {
            c.moveToFirst();
            version = c.getString(c.getColumnIndex("version"));
        }
        // The close is wrapped, so a null cursor (c.close() then throws) still returns the default
        // "0".
        try {
            c.close();
        }catch(Exception e) {
            
        }
        return version;
    }

    /**
     * Every row, unfiltered and unsorted; the caller must close the cursor.
     */
    public Cursor getAllFileVersions() {
        return ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, null, null, null, null);
    }

    /**
     * Rows that have this sync flag and belong to this server-side device id.
     */
    public Cursor getFiles(String isfromsync, String deviceId) {
    	String where = "isfromsync=" + DatabaseUtils.sqlEscapeString(isfromsync) + " AND device_id_byserver=" + DatabaseUtils.sqlEscapeString(deviceId);
    	return ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, null, where, null, null);
    }

    /**
     * Counts rows whose status is "finished" for one sync flag. A null cursor or no match gives 0.
     */
    public int getFiles_count(String isfromsync) {
    	int count = 0;
    	String where = "status=" + DatabaseUtils.sqlEscapeString("finished") + " AND isfromsync=" + DatabaseUtils.sqlEscapeString(isfromsync);
    	Cursor cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, null, where, null, null);
    	
    	if (cursor != null && cursor.getCount() > 0) {
    		count = cursor.getCount();
    	}
    	
    	if (cursor != null) {
    		cursor.close();
    	}
    	return count;
    }
    
    public Cursor getAllFiles(String isfromsync) {
    	String where = "isfromsync=" + DatabaseUtils.sqlEscapeString(isfromsync);
    	return ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, null, where, null, null);
    }
    
    /**
     * Counts rows still waiting for download: status "new", "failed" or "started", across both
     * sync flags.
     */
    public int getTotalFilesForDownload() {
    	String where = "status=" + DatabaseUtils.sqlEscapeString("new")+" OR "
                +"status="+ DatabaseUtils.sqlEscapeString("failed") + " OR " +
                "status=" + DatabaseUtils.sqlEscapeString("started");
    	Cursor cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, null, where, null, null);
    	int count = 0;
    	if (cursor != null && cursor.getCount() > 0) {
    		cursor.moveToFirst();
    		count = cursor.getCount();
    	}
    	
    	if (cursor != null) {
    		cursor.close();
    	}
    	return count;
    }

    /**
     * Sums the contentlength of every row through OfflineUtility.getFilesSize_Double, then formats
     * the total with getFilesSize_String. An empty table formats a total of 0.
     */
    public String getAllFilesSize() {

        String where = null;

        Cursor cursor =  ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, null, where, null, null);
        double totalSize = 0;
        if (cursor!= null && cursor.getCount()>0) {
            cursor.moveToFirst();
            // A do-while is correct here because the count check and moveToFirst guarantee the
            // cursor sits on a row before the first read.
            do {
                String file_size = cursor.getString(cursor.getColumnIndex("contentlength"));
                totalSize = totalSize + OfflineUtility.getFilesSize_Double(ctx, file_size);
            } while (cursor.moveToNext());
        }
        String convertedSize = OfflineUtility.getFilesSize_String(ctx, totalSize);
        try{
            cursor.close();
        }catch(Exception e){

        }


        return convertedSize;

    }


    /**
     * Splits the path at its last "/". For example, "Sync/docs/a.txt" gives filename "a.txt" and
     * folder "Sync/docs". The path must contain a "/", since substring(0, -1) throws otherwise.
     */
    public void updateOfflineInfo(String filepath, ContentValues initialValues)
    {

        String filename = filepath.substring(filepath.lastIndexOf("/") + 1);
        String referencefolder = filepath.substring(0,filepath.lastIndexOf("/"));

        // The bare "Sync" folder becomes "Sync/", so stripping the four-letter prefix below leaves
        // "/" rather than an empty string.
        if(referencefolder.equalsIgnoreCase("Sync"))
            referencefolder = referencefolder+"/";

        String where = "";

        // A path such as "/a.txt" yields an empty folder, which is stored as the root "/".
        if(referencefolder.equalsIgnoreCase("")) {
            referencefolder = "/";
        }

        // paths under "Sync" are stored without that prefix and flagged with isfromsync=1
        if(referencefolder.startsWith("Sync",0))
        {
            // Drops the four characters of "Sync". For example, "Sync/docs" becomes "/docs" and is
            // matched with isfromsync "1". This is the reverse of the prefix that
            // getNextDownloadPath adds.
            String substring = referencefolder.substring(4);

            where =  "referencefolder" + " = " +  DatabaseUtils.sqlEscapeString(substring) + " AND "+
                    "filename"  + " = " + DatabaseUtils.sqlEscapeString(filename)+
                    " AND "+ "isfromsync" + "=" + DatabaseUtils.sqlEscapeString("1");

        }
        else
        {
            where =  "referencefolder" + " = " + DatabaseUtils.sqlEscapeString(referencefolder) + " AND "+
                    "filename"  + " = " + DatabaseUtils.sqlEscapeString(filename) +
                    " AND "+ "isfromsync" + "=" + DatabaseUtils.sqlEscapeString("0");
        }

        // Updates all rows matching folder, name and flag with the given values. The affected-row
        // count is discarded.
        ctx.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, initialValues, where, null);
        Log.e("","");
    }

    /**
     * An empty folder is mapped to "/" so that root rows match. Other folders are used as given.
     */
    public void updateStatus_VersionOfflineInfo(String filename, String referencefolder, ContentValues initialValues, String isfromsync) {
        if(referencefolder.equalsIgnoreCase(""))
            referencefolder = "/";

        String where =  "referencefolder" + " = " + DatabaseUtils.sqlEscapeString(referencefolder) + " AND "+
                "filename"  + " = " + DatabaseUtils.sqlEscapeString(filename) +
                " AND "+ "isfromsync" + "=" + DatabaseUtils.sqlEscapeString(isfromsync);

        ctx.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, initialValues, where, null);

    }

    /**
     * Matches the row by its current folder, name and flag. Any new location comes only from
     * initialValues.
     */
    public void updateFilePathInMove(String filename, String referencefolder, String isfromsync, ContentValues initialValues) {
        String where =  "referencefolder" + " = " + DatabaseUtils.sqlEscapeString(referencefolder) + " AND "+
                "filename"  + " = " + DatabaseUtils.sqlEscapeString(filename) +
                " AND "+ "isfromsync" + "=" + DatabaseUtils.sqlEscapeString(isfromsync);

        ctx.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, initialValues, where, null);
    }

    /**
     * Matches the row by its current name. newfilename plays no part in the selection, so the new
     * values come only from initialValues.
     */
    public void updateFileReName(String filename, String referencefolder, String newfilename, String isfromsync, ContentValues initialValues) {
        String where =  "filename"  + "=" + DatabaseUtils.sqlEscapeString(filename) + " AND "+
                "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(referencefolder) +
                " AND "+ "isfromsync" + "=" + DatabaseUtils.sqlEscapeString(isfromsync);

        ctx.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, initialValues, where, null);
    }

    /**
     * Returns the isoffline column of the first matching row, or "0" when none matches.
     */
    public String isFileInOffile( String filename , String referencefolder,String isfromsync)
    {
        String isOfflineVal = "0";
        // For non-sync rows, a trailing slash is dropped except on the root: "/docs/" becomes
        // "/docs" while "/" stays. Sync folders keep their trailing slash.
        if(" ".equals(referencefolder))
            referencefolder = "/";
        else if(referencefolder.endsWith("/") && !isfromsync.equalsIgnoreCase("1")) {
            if(!referencefolder.equalsIgnoreCase("/")) {
                referencefolder = referencefolder.substring(0, referencefolder.lastIndexOf("/"));
            }
        }
        String where = "filename=" + DatabaseUtils.sqlEscapeString(filename) + " AND " + "referencefolder=" + DatabaseUtils.sqlEscapeString(referencefolder) +" AND isfromsync=" + DatabaseUtils.sqlEscapeString(isfromsync);
        Cursor cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE,null, where, null, null);

        if (cursor!= null && cursor.getCount()>0) {
            cursor.moveToFirst();
            isOfflineVal = cursor.getString(cursor.getColumnIndex("isoffline"));
        }
        cursor.close();
        return isOfflineVal;
    }

    /**
     * Rows whose hasthumbnail is exactly "Y", sorted by filename ignoring case. If the query
     * throws SQLException, null is returned, so callers must handle null and close the cursor
     * otherwise.
     */
    public Cursor getThumbnails() {

        Cursor cursor = null;

        String where = "hasthumbnail" + "=" + DatabaseUtils.sqlEscapeString("Y");

        try {
            cursor= ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, null, where, null,
                    "filename" + " COLLATE NOCASE");
        } catch (SQLException e) {
        }
        return cursor;
    }

    /**
     * Matches both "N" and "n", because the selection compares case-sensitively.
     */
    public Cursor getNon_ThumbnailFiles() {

        Cursor cursor = null;

        String where = "hasthumbnail" + "=" + DatabaseUtils.sqlEscapeString("N") + " OR "+
                "hasthumbnail" + "=" + DatabaseUtils.sqlEscapeString("n");

        try {
            cursor= ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, null, where, null,
                    "filename" + " COLLATE NOCASE");
        } catch (SQLException e) {
        }
        return cursor;
    }


    /**
     * Builds the full path and device id of one row with the given status. With no sort order,
     * this is whichever matching row the provider returns first. Both array entries stay null when
     * none matches.
     */
    public String[] getNextDownloadPath(String status)
    {
        String[] result = new String[2];
        String where = "status" + "=" + DatabaseUtils.sqlEscapeString(status);
        Cursor cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE,null, where, null, null);

        if (cursor!= null && cursor.getCount()>0) {
            cursor.moveToFirst();
            result[0] = cursor.getString(cursor.getColumnIndex("referencefolder"));
            // The folder and name are joined with exactly one slash. For example, folder "/docs"
            // and name "a.txt" give "/docs/a.txt", and so does folder "/docs/".
            if(result[0].endsWith("/"))
                result[0]+=cursor.getString(cursor.getColumnIndex("filename"));
            else
                result[0]+="/"+cursor.getString(cursor.getColumnIndex("filename"));

            result[1] = cursor.getString(cursor.getColumnIndex("device_id_byserver"));


            // Sync rows get the "Sync" prefix back, e.g. "Sync/docs/a.txt", which is the form
            // updateOfflineInfo splits apart again.
            if(cursor.getString(cursor.getColumnIndex("isfromsync")).equalsIgnoreCase("1")) {
                result[0]="Sync"+result[0];
            }

        }

        if (cursor != null) {
            cursor.close();
        }

        return result;

    }

    /**
     * Returns the status column of the first matching row, or an empty string when none matches.
     * The folder is compared unnormalised.
     */
    public String getOfflineFileStatus( String filename , String referencefolder,String isfromsync)
    {
        String status = "";
        String where = "filename=" + DatabaseUtils.sqlEscapeString(filename) + " AND " + "referencefolder=" + DatabaseUtils.sqlEscapeString(referencefolder) +" AND isfromsync=" + DatabaseUtils.sqlEscapeString(isfromsync);
        Cursor cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE,null, where, null, null);

        if (cursor!= null && cursor.getCount() >0) {
            cursor.moveToFirst();
            status= cursor.getString(cursor.getColumnIndex("status"));
        }
        if(cursor!=null) {
            cursor.close();
        }
        return status;
    }

    /**
     * Deletes the rows matching name, folder and flag exactly.
     */
    public void removeFileFromOffline(String filename, String referencefolder, String isfromsync) {
        String where = "filename=" + DatabaseUtils.sqlEscapeString(filename) + " AND " + "referencefolder=" + DatabaseUtils.sqlEscapeString(referencefolder) +" AND isfromsync=" + DatabaseUtils.sqlEscapeString(isfromsync);

        ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, where, null);

    }
    
    public void removeFolderFromOffline(String filename, String referencefolder, String isfromsync) {
    	// For referencefolder "/docs/" and filename "a", it deletes every row of that sync flag
    	// whose folder is "/docs/a" or begins with "/docs/a/"; "%" and "_" in names are taken
    	// literally.
    	String folder = (referencefolder+filename).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    	// Only referencefolder is tested, so rows inside the folder are removed but a row naming
    	// the folder itself under its parent is not. referencefolder must end with "/", or the two
    	// parts join without a separator.
    	String where = "(referencefolder LIKE ? ESCAPE '\\' OR referencefolder LIKE ? ESCAPE '\\') AND "+
                "isfromsync" + "=" + DatabaseUtils.sqlEscapeString(isfromsync);

    	// The two arguments are bound in order: the exact folder, then the folder followed by "/%"
    	// for any depth below it.
    	ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, where, new String[] {folder, folder+"/%"});
    }

    /**
     * Returns the isshortcut column of the first matching row, or "0" when none matches.
     */
    public String getStarredVal( String filename , String referencefolder,String isfromsync)
    {
        String isStarredVal = "0";
        String where = "filename=" + DatabaseUtils.sqlEscapeString(filename) + " AND " + "referencefolder=" + DatabaseUtils.sqlEscapeString(referencefolder) +" AND isfromsync=" + DatabaseUtils.sqlEscapeString(isfromsync);
        Cursor cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE,null, where, null, null);

        if (cursor!= null && cursor.getCount()>0) {
            cursor.moveToFirst();
            isStarredVal= cursor.getString(cursor.getColumnIndex("isshortcut"));
        }
        cursor.close();
        return isStarredVal;
    }

    /**
     * Unlike isFileInOffile, this returns "1" whenever a matching row exists, whatever that row's
     * isoffline column holds. A null sync flag is treated as "0".
     */
    public String getOfflineVal( String filename , String referencefolder,String isfromsync)
    {
        String isOfflineVal = "0";
        if(isfromsync==null)
            isfromsync = "0";

        if(" ".equals(referencefolder))
            referencefolder = "/";
        else if(referencefolder.endsWith("/") && !isfromsync.equalsIgnoreCase("1")) {
            if(!referencefolder.equalsIgnoreCase("/")) {
                referencefolder = referencefolder.substring(0, referencefolder.lastIndexOf("/"));
            }
        }

        String where = "filename=" + DatabaseUtils.sqlEscapeString(filename) + " AND " + "referencefolder=" + DatabaseUtils.sqlEscapeString(referencefolder) +" AND isfromsync=" + DatabaseUtils.sqlEscapeString(isfromsync);
        Cursor cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE,null, where, null, null);

        if (cursor!= null && cursor.getCount()>0) {
            isOfflineVal= "1";
        }

        if(cursor!=null) {
            cursor.close();
        }
        return isOfflineVal;
    }

    /**
     * Exact match on folder, name and flag with no normalisation, so the folder must be in stored
     * form.
     */
    public void updateOfflinedbForStar(String filename, String referencefolder, String isfromsync, ContentValues initialValues)
    {
        String where = "referencefolder = " + DatabaseUtils.sqlEscapeString(referencefolder) + " AND "+
                "filename"  + " = " + DatabaseUtils.sqlEscapeString(filename) +
                " AND "+ "isfromsync" + "=" + DatabaseUtils.sqlEscapeString(isfromsync);
        ctx.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, initialValues, where, null);
    }

    /**
     * Same exact three-part match as the other update methods; the columns written depend only on
     * initialValues.
     */
    public void updateOfflinedbForOff_val(String filename, String referencefolder, String isfromsync, ContentValues initialValues)
    {
        String where = "referencefolder = " + DatabaseUtils.sqlEscapeString(referencefolder) + " AND "+
                "filename"  + " = " + DatabaseUtils.sqlEscapeString(filename) +
                " AND "+ "isfromsync" + "=" + DatabaseUtils.sqlEscapeString(isfromsync);
        ctx.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, initialValues, where, null);

    }

    /**
     * Writes the caller's column values to the row identified by folder, name and flag.
     */
    public void updateFileDetails(String filename, String referencefolder, String isfromsync, ContentValues initialValues)
    {
        String where =   "referencefolder = " + DatabaseUtils.sqlEscapeString(referencefolder) + " AND "+
                "filename"  + " = " + DatabaseUtils.sqlEscapeString(filename) +
                " AND "+ "isfromsync" + "=" + DatabaseUtils.sqlEscapeString(isfromsync);

        ctx.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, initialValues, where, null);
    }

    /**
     * The arguments are filename, folder and an optional sync flag. With two arguments the first
     * matching row of either flag is used, and with three the flag is matched too. Fewer than two
     * throws before the query runs.
     */
    public HashMap<String ,String> getFileSizeVersion(String... fileDet)
    {
        String where;
        if(fileDet.length == 2)
             where =   "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(fileDet[1]) + " AND "+
                "filename"  + "=" + DatabaseUtils.sqlEscapeString(fileDet[0]);
         else
             where =   "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(fileDet[1]) + " AND "+
                     "filename"  + "=" + DatabaseUtils.sqlEscapeString(fileDet[0])+
                     " AND "+ "isfromsync" + "=" + DatabaseUtils.sqlEscapeString(fileDet[2]);

        HashMap<String, String> retMap = null;
        // The projection limits the query to the five columns copied into the map below.
        String[] columnNames = {"version","contentlength",
                "lastmodifieddate","device_id_byserver", "chk"};
        Cursor cursor=null;
        try
        {
            cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, columnNames, where, null, null);

            if (cursor != null && cursor.getCount()>0)
            {
                // The map is created only when a row exists, so a missing file returns null rather
                // than an empty map.
                retMap = new HashMap<String, String>();
                cursor.moveToFirst();
                retMap.put("version", cursor.getString(cursor.getColumnIndex("version")));
                retMap.put("contentlength", cursor.getString(cursor.getColumnIndex("contentlength")));
                retMap.put("lastmodifieddate", cursor.getString(cursor.getColumnIndex("lastmodifieddate")));
                retMap.put("device_id_byserver", cursor.getString(cursor.getColumnIndex("device_id_byserver")));
                retMap.put("chk", cursor.getString(cursor.getColumnIndex("chk")));
            }
        }

        catch(Exception ex)
        {
            // Any failure while querying or reading returns null. The finally block still closes
            // the cursor.
            return null;
        }

        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return retMap;
    }
}
