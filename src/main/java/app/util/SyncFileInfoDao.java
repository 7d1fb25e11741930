/*
 * Reads and writes rows of the syncfileinfo table through the content resolver at
 * MyIDriveOnlineProvider.syncFileInfoUri, where a row is found by its referencefolder and filename
 * pair. Most lookups quote values with DatabaseUtils.sqlEscapeString and read only the first
 * matching row. Many of them catch exceptions and return null, false, an empty string or zero
 * instead. Renames and deletes reach below the affected path: updateFile hands the old and new
 * paths to renameFolder, and deleteFile and deleteFinishedInFolder call deleteFolderRecords to
 * drop finished rows under a removed path.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.util.HashMap;

public class SyncFileInfoDao extends BaseDatabaseHelper
{
    /**
     * Set once in the constructor and used for every content resolver call and for reading the
     * sort preference through AppUtils.
     */
    Context context;


    /**
     * The preference is read again on every call, so a changed setting applies to the next query.
     * Only "SORTA2Z", in any letter case, selects filename order, so "sorta2z" gives filename
     * order and any other value gives date order.
     */
    private String sortOrder()
    {
        boolean sortA2Z = AppUtils.getSortTechnique(context).equalsIgnoreCase("SORTA2Z");
        if(sortA2Z)
        {
            return filenameSortOrder();
        }
        return dateSortOrder();
    }

    /**
     * Rows with higher iscurrentdevice values come first, then rows with higher isdevice values.
     * They are then grouped by filetype and finally ordered by filename, ignoring letter case.
     */
    private String filenameSortOrder()
    {
		String sortOrder =  "syncfileinfo.iscurrentdevice DESC ,"
                            + "syncfileinfo.isdevice DESC ,"
                            + "syncfileinfo.filetype ,"
							+ "syncfileinfo.filename COLLATE NOCASE";
        return sortOrder;
    }

    /**
     * Uses the same leading keys as filenameSortOrder, so the device and type grouping stays the
     * same. Only the last key differs: it puts the highest lastmodifieddate first.
     */
    private String dateSortOrder()
    {
		String sortOrder =  "syncfileinfo.iscurrentdevice DESC ,"
                            + "syncfileinfo.isdevice DESC ,"
                            + "syncfileinfo.filetype ,"
							+ "syncfileinfo.lastmodifieddate DESC";
        return sortOrder;
    }

    public SyncFileInfoDao(Context context)
    {
        super(context);
        this.context = context;
    }

	/**
	 * Updates the rows that match the exact current name in folder. When at least one row changes,
	 * it works out the old path (folder plus currentname) and the new path (deviceReferencePath
	 * plus the filename in values). renameFolder then moves every row filed at or below the old
	 * path. The result reports only the row update, not what renameFolder returned.
	 */
	public boolean updateFile(ContentValues values,String folder, String deviceReferencePath, String currentname)
	{
	    boolean res =false; 
	   
	    String where = "filename=" + DatabaseUtils.sqlEscapeString(currentname)+" AND "+
						"referencefolder=" + DatabaseUtils.sqlEscapeString(folder);
		                
		
		int update = context.getContentResolver().update(MyIDriveOnlineProvider.syncFileInfoUri,values, where, null);
	    
		if(update>0)
    	{
    		res = true;
    	}
		if(res)
		{
			String newPath = "";
			String path = "";
			// The four branches add a "/" only where the base lacks one, so no double slashes
			// appear. For example, folder "/a", currentname "x", deviceReferencePath "/d/" and new
			// filename "y" give path "/a/x" and newPath "/d/y".
			if(folder.endsWith("/"))
			{
				if(deviceReferencePath.endsWith("/"))
				{
					newPath = deviceReferencePath+values.get("filename");
					path= folder+currentname;
				}
				else
				{
					newPath = deviceReferencePath+"/"+values.get("filename");
					path=folder+currentname;
				}
			}
			else
			{
				if(deviceReferencePath.endsWith("/"))
				{
					newPath = deviceReferencePath+values.get("filename");
					path=folder+"/"+currentname;
				}
				else
				{
					newPath = deviceReferencePath+"/"+values.get("filename");
					path=folder+"/"+currentname;
				}
			}
			renameFolder(newPath,path);
			
		}
	    return res;
	}
	
	/**
	 * Passing no where clause deletes every row reachable at this URI. The return value is the
	 * count the provider reports.
	 */
	public int deleteAll()
	{
    	int delete = context.getContentResolver().delete(MyIDriveOnlineProvider.syncFileInfoUri,null, null);
    	return delete;
	}
	 
	/**
	 * First removes the finished rows whose referencefolder equals path exactly. Only when that
	 * removes something does it call deleteFolderRecords, which also clears finished rows in
	 * folders below path. The returned count covers only the first delete.
	 */
	public int deleteFinishedInFolder(String folder, String path)
    {
    	String where =  "referencefolder=" + DatabaseUtils.sqlEscapeString(path)+" AND "+
						"uploadstatus=" + DatabaseUtils.sqlEscapeString("finished");
						
        int delete = context.getContentResolver().delete(MyIDriveOnlineProvider.syncFileInfoUri,where, null);
        
        if(delete > 0)
        {
        	deleteFolderRecords(path);
        }
        return delete;
    }
   
	public int deleteFile(String path,String filename)
    {
    	// COLLATE NOCASE applies only to the filename comparison, so "Photo.JPG" matches
    	// "photo.jpg". The folder must still match exactly.
    	String where = "filename=" + DatabaseUtils.sqlEscapeString(filename)+" COLLATE NOCASE"+" AND "+
				"referencefolder=" + DatabaseUtils.sqlEscapeString(path);
    	
    	int delete = context.getContentResolver().delete(MyIDriveOnlineProvider.syncFileInfoUri,where, null);
	
    	// The deleted entry may itself be a folder, so the finished rows filed under path plus
    	// filename are removed as well. For example, path "/a/" with filename "b" clears "/a/b"
    	// and everything below it.
    	if(delete > 0)
    	{
    		String referenceFolder = "";
			if (path.endsWith("/")) 
			{
				referenceFolder = path + filename;
			}
			else 
			{
				referenceFolder = path + "/" + filename;
			}
			deleteFolderRecords(referenceFolder);
    	}
		return delete;
	}    


	/**
	 * Deletes every row whose uploadstatus is anything other than "finished". Rows with a NULL
	 * uploadstatus are kept, because != against NULL is never true in SQL.
	 */
	public void deleteUnfinished()
    {
        String where = "uploadstatus!=" + DatabaseUtils.sqlEscapeString("finished");
        
            context.getContentResolver().delete(MyIDriveOnlineProvider.syncFileInfoUri, where, null);
        
        
    }
   
	/**
	 * Removes only finished rows, both in folder itself and in any folder below it. Exceptions are
	 * swallowed, and the method returns 0 whatever was deleted, so callers cannot learn the count
	 * from it.
	 */
	public int deleteFolderRecords(String folder) 
	{
		
		String where;
		try 
		{
			// bound arguments are passed as they are, without SQL quoting
			String sample = folder;
			// Same matching as in renameFolder. The rows match the folder itself or any folder
			// below it.
			where = "(referencefolder = ? OR referencefolder LIKE ?) AND "+"uploadstatus=" + DatabaseUtils.sqlEscapeString("finished"); 
			// The pattern adds "%" after exactly one slash, so "/a" becomes "/a/%". That pattern
			// matches "/a/b" but not the sibling "/ab".
			sample += folder.endsWith("/") ? "%" : "/%";
			String[] selectionArgs = { folder, sample };
			
				context.getContentResolver().delete(MyIDriveOnlineProvider.syncFileInfoUri,where, selectionArgs);
			
		}
		catch (Exception e) 
		{

		}
		return 0;
	}
	/**
	 * Counts the rows in sourceFolder with the given filetype by taking the cursor's row count.
	 * The projection has no effect on the number.
	 */
	public int countFilesByType(String sourceFolder, String fileType)
    {
		int cnt = 0;
        String where = "referencefolder=" + DatabaseUtils.sqlEscapeString(sourceFolder)+ 
							" AND " + "filetype=" + DatabaseUtils.sqlEscapeString(fileType);
        
        String[] projection={
        		"_id",
        		"filename",
        		"contentlength",
        		"lastmodifieddate",
        		"filetype",
        		"version",
        		"insertiondate",
        		"devicetype",
        		"iscurrentdevice",
        		"isdevice",
        		"referencefolder" };
        		Cursor c = null ;
        try {
        	c = context.getContentResolver().query(MyIDriveOnlineProvider.syncFileInfoUri,projection, where, null, null);

        	cnt = c.getCount();
        } catch (SQLException exception) {
        }
        finally{
        	c.close();
        	c = null;
        }

        return cnt;
    }

	/**
	 * Queries with a null projection so that every column is available. Only the first matching
	 * row is copied into a map keyed by column name. The method returns null when nothing matches
	 * or when the query throws before the map is created.
	 */
	public HashMap<String, String> getFileInfo(String folder, String filename) 
	{
		String whereClause = "filename=" + DatabaseUtils.sqlEscapeString(filename)+" AND "+
							 "referencefolder=" + DatabaseUtils.sqlEscapeString(folder);
		HashMap<String, String> map = null ;
		Cursor  cursor = null ;
		try {
    		cursor  = context.getContentResolver().query(MyIDriveOnlineProvider.syncFileInfoUri, null, whereClause, null, null);
    		if (cursor != null && cursor.getCount() > 0) 
    		{
    			cursor.moveToFirst();
    			map = new HashMap<String, String>();
	    			map.put("filename",cursor.getString(cursor.getColumnIndex("filename")));
	    			map.put("filetype",cursor.getString(cursor.getColumnIndex("filetype")));
			    	map.put("contentlength",cursor.getString(cursor.getColumnIndex("contentlength")));
			    	map.put("referencefolder",cursor.getString(cursor.getColumnIndex("referencefolder")));
			    	map.put("version",cursor.getString(cursor.getColumnIndex("version")));
			    	map.put("lastmodifieddate",cursor.getString(cursor.getColumnIndex("lastmodifieddate")));
			    	map.put("capturedate",cursor.getString(cursor.getColumnIndex("capturedate")));
			    	map.put("insertiondate",cursor.getString(cursor.getColumnIndex("insertiondate")));
			    	map.put("hasthumbnail",cursor.getString(cursor.getColumnIndex("hasthumbnail")));
			    	map.put("isdevice",cursor.getString(cursor.getColumnIndex("isdevice")));
			    	map.put("iscurrentdevice",cursor.getString(cursor.getColumnIndex("iscurrentdevice")));
			    	map.put("devicetype",cursor.getString(cursor.getColumnIndex("devicetype")));
			    	map.put("devicename",cursor.getString(cursor.getColumnIndex("devicename")));
			    	map.put("devicereferencepath",cursor.getString(cursor.getColumnIndex("devicereferencepath")));
			    	map.put("isshortcut",cursor.getString(cursor.getColumnIndex("isshortcut")));
			    	map.put("chk",cursor.getString(cursor.getColumnIndex("chk")));
    		}	
    		
    	} catch (Exception e) 
		 	{
    		}
    		finally
    		{
    		if(cursor != null)
    		{
    			cursor.close();
    			cursor = null;
    		}
    	}
    	return map;
   }

	/**
	 * Note the argument order: filename comes first, then referencefolder, which is the reverse of
	 * getFileInfo. Returns the first match's lastmodifieddate as a string, or null when there is
	 * no row or the query fails.
	 */
	public String getLastModifiedDate(String filename, String referencefolder) 
    {
        String retDate = null;
        String where = "referencefolder="+ DatabaseUtils.sqlEscapeString(referencefolder) +
							" AND " + "filename=" + DatabaseUtils.sqlEscapeString(filename);
    
        
        String[] projection = { "_id", "lastmodifieddate" };
        Cursor c = null ;
        try 
    	{
        	c = context.getContentResolver().query(MyIDriveOnlineProvider.syncFileInfoUri, projection, where, null,null);
        	if(c != null && c.getCount() > 0)
			{
    			c.moveToFirst();
    			retDate = c.getString(c.getColumnIndex("lastmodifieddate"));
			}
    	} catch (Exception e) {
    	}
    	finally
    	{
    		if(c!=null)
    		{
    			c.close();
    			c = null;
    		}
    	}
        return retDate;
    }

	/**
	 * Same lookup pattern as getLastModifiedDate, but it returns the contentlength column as a
	 * string. It gives null when no row matches.
	 */
	public String getContentLength(String filename, String referencefolder) 
    {
        String retDate = null;
        String where = "referencefolder="+ DatabaseUtils.sqlEscapeString(referencefolder) +
						" AND " + "filename="+DatabaseUtils.sqlEscapeString(filename);
        
        String[] projection = { "_id", "contentlength" };
        Cursor c = null ;
        try
    	{
        	c = context.getContentResolver().query(MyIDriveOnlineProvider.syncFileInfoUri,projection, where, null, null);
        	if(c != null && c.getCount() > 0)
			{
    			c.moveToFirst();
    			retDate = c.getString(c.getColumnIndex("contentlength"));
			}
    	} catch (Exception e) 
    	{
    	}
        finally
        {
        	if(c != null)
        	{
        		c.close();
        		c= null;
        	}
        }
        return retDate;
    }

	/**
	 * args[0] is the filename and args[1] the folder. With fewer than two arguments, the array
	 * access throws before the try block. Returns the first match's version, contentlength,
	 * lastmodifieddate and chk, or null when nothing matches or an exception is caught.
	 */
	public HashMap<String, String> getFileSummary(String... args)
	{
	    String fileName = args[0];
	    String fileDirectory = args[1];

	    String whereClause = "referencefolder=" + DatabaseUtils.sqlEscapeString(fileDirectory) + 
								" AND " + "filename=" + DatabaseUtils.sqlEscapeString(fileName);

	    String[] projection = { 
	    		"version",
	    		"contentlength",
	    		"lastmodifieddate",
	    		"chk"
	};
	    Cursor cursor = null ;
	    try
	    {
	    	cursor = context.getContentResolver().query(MyIDriveOnlineProvider.syncFileInfoUri,projection, whereClause, null, null);
	    	if (cursor == null || cursor.getCount() <= 0) 
	    	{
	    		return null;
	    	}
	    	
	    	HashMap<String, String> map = new HashMap<String, String>();
	    	cursor.moveToFirst();
	    	map.put("version", cursor.getString(cursor.getColumnIndex("version")));
	    	map.put("contentlength", cursor.getString(cursor.getColumnIndex("contentlength")));
	    	map.put("lastmodifieddate", cursor.getString(cursor.getColumnIndex("lastmodifieddate")));
	    	map.put("chk", cursor.getString(cursor.getColumnIndex("chk")));
	    	cursor.close();
	    	return map;
	    } catch (Exception e) 
	    {
	    } 
	    finally
	    {
	    	if(cursor != null)
	    	{ 
	    		cursor.close();
	    		cursor= null;
	    	}
	    }
	    return null;
	}

	/**
	 * Returns the first matching row's version as a string, or null when no row matches or the
	 * query fails.
	 */
	public String getVersion(String filename, String referencefolder) 
	{
		String retDate = null;
        String where ="referencefolder="+ DatabaseUtils.sqlEscapeString(referencefolder) +
							" AND " + "filename="+DatabaseUtils.sqlEscapeString(filename);
        
        String[] projection = { "_id", "version" };
        Cursor c = null ;
        try 
    	{
        	c = context.getContentResolver().query(MyIDriveOnlineProvider.syncFileInfoUri,projection, where, null, null);
        	if(c != null && c.getCount() > 0)
			{
    			c.moveToFirst();
    			retDate = c.getString(c.getColumnIndex("version"));
			}
    	} catch (Exception e)
    	{
    	}
    	finally
    	{
    		if(c != null)
    		{
    			c.close();
    			c = null;    			
    		}
    	}
        return retDate;
    }

	/**
	 * The caller's selection and sortOrder are passed through unchanged to syncFileInfoIdUri.
	 * Because the projection names columns of both syncfileinfo and downloadinfo, the provider
	 * must serve a joined query at that URI. The caller owns the returned cursor and must close
	 * it; the method returns null after an SQLException.
	 */
	public Cursor queryDownloadList(String referenceFolder, String selection, String sortOrder)
	{
	    Cursor cursor = null;
	    try
	    {
	    	String[] projection = { 
     		"syncfileinfo._id",
     		"downloadinfo.downloadfilestatus",
     		"syncfileinfo.filename",
     		"syncfileinfo.contentlength",
     		"syncfileinfo.lastmodifieddate",
     		"syncfileinfo.filetype",
     		"syncfileinfo.hasthumbnail", 
		    "syncfileinfo.version",
		    "syncfileinfo.referencefolder",
		   	"syncfileinfo.devicetype",
     		"syncfileinfo.version",
     		"syncfileinfo.isdevice",
     		"syncfileinfo.isshortcut",
            "syncfileinfo.uploadstatus",
			"syncfileinfo.filesrcpath"
     	};
	    	
	    	cursor = context.getContentResolver().query(MyIDriveOnlineProvider.syncFileInfoIdUri,projection, selection, null, sortOrder);
	    	return cursor;
	    } catch (SQLException exception) 
	    {
	    }
	    return null;
	}

	public int countDeviceFilesByType(String deviceReferencePath, String fileType) 
	{		
		int cnt = 0;
        // deviceReferencePath is compared with the referencefolder column, not with
        // devicereferencepath. This makes the count the same as countFilesByType for the same
        // folder string.
        String where = "referencefolder=" + DatabaseUtils.sqlEscapeString(deviceReferencePath)+ " AND "+ "filetype=" +DatabaseUtils.sqlEscapeString(fileType);
        String[] projection={
        		        "_id",		
        			    "filename",			           
        			    "contentlength",		        
        			    "lastmodifieddate",		         
        			    "filetype",		 
         			    "version",			       
        			    "insertiondate",			              
        			    "devicetype",		        
        			    "iscurrentdevice",			           
        			    "isdevice",		 
        			    "devicereferencepath",			                
        			    "referencefolder" };
        Cursor c = null ;
        try
        {
        	c = context.getContentResolver().query(MyIDriveOnlineProvider.syncFileInfoUri,projection, where, null, null);
        	cnt = c.getCount();
        }
        catch (SQLException exception) 
        {
        }
        finally
        {
        	c.close();
        	c = null;
        }
        
        return cnt;
	}

	/**
	 * Unlike the other single-value getters, this one returns an empty string rather than null
	 * when no row matches or the query fails. It logs the error to standard output.
	 */
	public String getShortcutFlag(String filename, String referencefolder)
	{	
	    String flag = "";
	    String where = "referencefolder=" + DatabaseUtils.sqlEscapeString(referencefolder) + 
				" AND " + "filename=" + DatabaseUtils.sqlEscapeString(filename);

	    String[] projection = { "_id", "isshortcut" };
	    Cursor c = null;
	    try
	    {
	    	c = context.getContentResolver().query(MyIDriveOnlineProvider.syncFileInfoUri,projection, where, null, null);

	    	if(c!=null&&c.getCount()>0)
	    	{
	    		c.moveToFirst();
	    		flag = c.getString(c.getColumnIndex("isshortcut"));
	    	}
	    }
	    catch(Exception e)
	    {
	    	System.out.println("error in query :::" + e);
	    }
	    finally
	    {
	    	if(c != null)
	    	{
	    		c.close();
	    		c = null;
	    	}
	    }
	    return flag;
	
	}
	
	/**
	 * Lists the rows in referenceFolder that have hasthumbnail set to "Y", in the user's preferred
	 * sort order. The caller must close the cursor; the method returns null if the query throws.
	 */
	public Cursor queryThumbnails(String referenceFolder)
    {
		Cursor c = null;		
    	String where = "referencefolder="+DatabaseUtils.sqlEscapeString(referenceFolder)
					+" AND "+ "hasthumbnail="+DatabaseUtils.sqlEscapeString("Y");    	
           	String sortOrder = sortOrder();
           	
           	String[] projection = {"_id","filename",
            		"lastmodifieddate", "referencefolder",
            		"version","capturedate"  };
        

           	try 
           	{
           		c = context.getContentResolver().query(MyIDriveOnlineProvider.syncFileInfoUri,projection, where, null,sortOrder);        		  
			}
           	catch (Exception e)
			{
			}           
        return c;
    }
	
	public Cursor queryThumbnailsByCaptureDate(String referenceFolder)
    {
		Cursor c = null;
    	String where = "referencefolder="+DatabaseUtils.sqlEscapeString(referenceFolder)
    							+" AND "+ "hasthumbnail="+DatabaseUtils.sqlEscapeString("Y");
		// This order is fixed and ignores the sort preference. It keeps the same device and type
		// grouping and puts the newest capturedate first.
		String sortOrder = "syncfileinfo.iscurrentdevice DESC ,"
				+ "syncfileinfo.isdevice DESC ,"
				+ "syncfileinfo.filetype ,"
				+ "syncfileinfo.capturedate DESC";

    	String[] projection = { "_id",
    			"filename",
    			"lastmodifieddate",
    			"capturedate",
    			"referencefolder",
    			"version"};
    	try 
    	{
    		c = context.getContentResolver().query(MyIDriveOnlineProvider.syncFileInfoUri,projection, where, null,sortOrder);        		  
    	}
    	catch (Exception e)
    	{
    		System.out.println("error in query :::" + e);
    	}
        return c;
    }

	/**
	 * Inserts values exactly as given. No check for an existing row with the same folder and
	 * filename is made here; isFileStored can test for one beforehand.
	 */
	public void insertFile(ContentValues contentValues)
    {
        
            context.getContentResolver().insert(MyIDriveOnlineProvider.syncFileInfoUri, contentValues);
        

    }
	
	/**
	 * Returns true when at least one row has exactly this filename in this folder. It returns
	 * false when none does or when the query fails.
	 */
	public boolean isFileStored(String folder, String filename)
	{
		boolean res = false;
		String where = "filename=" + DatabaseUtils.sqlEscapeString(filename)+
								" AND "+ "referencefolder=" + DatabaseUtils.sqlEscapeString(folder);	
	    
		String[] projection={
				"_id",
				"referencefolder",
				"version",
				"contentlength"};
		Cursor c = null;
		try 
		{
			c = context.getContentResolver().query(MyIDriveOnlineProvider.syncFileInfoUri,projection, where, null, null);
			
			if(c!= null)
			{
				c.moveToFirst();
			
				if(c.getCount() > 0)
				{
					res = true;
				}
			}
		}
		catch (Exception e)
		{
			
		}
		finally
			{
			if(c != null)
			{
				c.close();
				c = null;
			}
		}
	    return res;
	}
	
	/**
	 * The match uses parent as the referencefolder and filename as an exact name. It returns true
	 * when a row exists.
	 */
	public boolean isFileInFolder(String folder, String parent,String filename)
	{
		boolean res = false;		
		String where = "filename=" + DatabaseUtils.sqlEscapeString(filename)+
				" AND "+ "referencefolder=" + DatabaseUtils.sqlEscapeString(parent);
		Cursor c = null ;
		try
		{
			c = context.getContentResolver().query(MyIDriveOnlineProvider.syncFileInfoUri, null, where, null,null);
			
			if(c!= null)
			{
				c.moveToFirst();
				
				if(c.getCount() > 0)
				
				{
					res = true;
				}
			}
		} 
		catch (Exception e) 
		{
		}
		finally
		{
			if(c != null)
			{
				c.close();
				c = null;
			
			}
		}
	    return res;
	}
	
	
	/**
	 * Returns true when at least one row in folder has hasthumbnail set to "Y". An SQLException
	 * counts as no thumbnails.
	 */
	public boolean hasThumbnails(String folder)
    {
        boolean thumbnails = false;
        int count = 0 ;
        String where = "referencefolder="+DatabaseUtils.sqlEscapeString(folder)+" AND "+ "hasthumbnail="+DatabaseUtils.sqlEscapeString("Y");
        
        String[] projection={"_id","filename",};
        Cursor c = null ;
        try 
    	{
	        c = context.getContentResolver().query(MyIDriveOnlineProvider.syncFileInfoUri,projection, where, null, null);
	        count = c.getCount();
    	}
        catch (SQLException exception) 
        {
        	count = 0;
        }
    	finally
    	{
    		c.close();
    		c = null;    		
    	}      	

    	if(count > 0)
    	{
    		thumbnails = true;
    	}
    	return thumbnails;
    }
	
	/**
	 * Rewrites referencefolder for every row filed at sourceFolder or below it by swapping that
	 * prefix for newFolder. Returns true when the query found any matching row. It returns false
	 * when no row matched or an exception was caught.
	 */
	public boolean renameFolder(String newFolder, String sourceFolder) 
	{
		boolean retVal = false;
		String where;
		try 
		{
			// bound arguments are passed as they are, without SQL quoting
			String sample = sourceFolder;
			// The folder itself matches exactly. A trailing "/%" turns it into a pattern for
			// LIKE that matches the folders below it.
			where = "referencefolder = ? OR referencefolder LIKE ?";
			// The first argument matches the folder itself exactly. The second, for example
			// "/a/%", matches every folder nested under it.
			sample += sourceFolder.endsWith("/") ? "%" : "/%";
			String[] selectionArgs =
				{ sourceFolder, sample };
			String[] projection =
				{ "_id","referencefolder", "filename" };
			
		    Cursor cursor = context.getContentResolver().query(MyIDriveOnlineProvider.syncFileInfoUri,projection, where, selectionArgs, null);
		    String filePath;
		    if (cursor != null && cursor.getCount() > 0) 
		    {
		    	
		    	cursor.moveToFirst();
				// Each pass updates all rows that share the current row's folder. A later row with
				// the same old folder therefore finds nothing left to update, so no row is moved
				// twice.
				do {
					filePath = cursor.getString(1);
					ContentValues cv = new ContentValues();

					// SQLite's LIKE ignores ASCII letter case by default, so the query can return
					// rows whose prefix differs in case. This check skips those rows and keeps the
					// substring from cutting at the wrong point.
					if (filePath.startsWith(sourceFolder))
					{
						// For example, source "/a", new folder "/d/y" and a row in "/a/b/c" give
						// "/d/y/b/c". The folder "/a" itself becomes "/d/y".
						cv.put("referencefolder", newFolder + filePath.substring(sourceFolder.length()));
						String where1 = "referencefolder = " + DatabaseUtils.sqlEscapeString(filePath);
						context.getContentResolver().update(MyIDriveOnlineProvider.syncFileInfoUri,cv, where1,
							null);

					}
				} 
				while (cursor.moveToNext());
		    	cursor.close();	
		    	retVal = true;
			}
		}
		catch (Exception e)
		{
		}
		return retVal;
	}

	
	/**
	 * Matches the current name ignoring letter case, while the folder must match exactly. Unlike
	 * updateFile, it does not move rows in folders below the renamed entry.
	 */
	public boolean updateFileIgnoreCase(ContentValues values, String folder, String currentname)
    {
    	boolean res =false; 
    	String where = "filename=" + DatabaseUtils.sqlEscapeString(currentname)+" COLLATE NOCASE"+" AND "+ "referencefolder=" + DatabaseUtils.sqlEscapeString(folder);              
    	
    	int update = context.getContentResolver().update(MyIDriveOnlineProvider.syncFileInfoUri,values, where, null);
    	if(update>0){
    		res = true;
    	}
    	return res;
    }
	
	/**
	 * Same as updateFileIgnoreCase but with an exact, case-sensitive name match. It returns true
	 * when any row changed.
	 */
	public boolean updateFileRecord(ContentValues values, String folder, String currentname)
    {
    	boolean res =false; 
    	String where = "filename=" + DatabaseUtils.sqlEscapeString(currentname)+" AND "+ "referencefolder=" + DatabaseUtils.sqlEscapeString(folder);              
    	
    	int update = context.getContentResolver().update(MyIDriveOnlineProvider.syncFileInfoUri,values, where, null);
    	if(update>0){
    		res = true;
    	}
    	return res;
    }
	
	
}
