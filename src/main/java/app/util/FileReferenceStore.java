/*
 * Reads and writes the shareinfo rows behind MyIDriveOnlineProvider.shareInfoUri through the
 * Context's ContentResolver, with one query per method. Each lookup builds a WHERE clause by
 * joining column names with values quoted by DatabaseUtils.sqlEscapeString, reads only the first
 * matching row, and turns a missing row or a caught exception into null, an empty string, zero or
 * false. Some methods add a trailing separator to folder arguments and others pass them as given,
 * so a caller must match the form stored in the table. The two methods that return a cursor give
 * it to the caller to close.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.File;
import java.util.HashMap;

public class FileReferenceStore extends BaseDatabaseHelper
{
	/**
	 * Used for getContentResolver() by every method, so it must be non-null.
	 */
	private Context context = null;
	public FileReferenceStore(Context context) 
	{
		super(context);
		this.context = context;
	}
	
	/**
	 * Passes no selection, so every shareinfo row is removed; returns the count the provider
	 * reports.
	 */
	public int deleteAll()
	{
		return context.getContentResolver().delete(MyIDriveOnlineProvider.shareInfoUri, null, null);
	}

	/**
	 * Returns device_id_byserver of the first row matching folder and name, or null when nothing
	 * matches or the query throws. fileFolder is used as given, so "/a" and "/a/" are different
	 * keys here.
	 */
	public String getDeviceId(String fileName,String fileFolder)
	{
		String deviceId = null;
		
		String where = "referencefolder" + "=" +DatabaseUtils.sqlEscapeString(fileFolder)+
				" AND "+"filename" +
						"="+DatabaseUtils.sqlEscapeString(fileName) ;
		
		String[] projection = new String[] {"_id", "device_id_byserver"};
		
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.shareInfoUri, projection, 
				where, null, null);
			if(cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				deviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
				cursor.close();
			}
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			// The finally block closes the cursor on every exit path, including when a read throws
			// after the query returned.
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return deviceId;
	}
	// method to retrieve count of specific file type from a reference folder
	public int countFiles(String fileFolder, String fileType) {
		// Returns the number of rows in the folder that have the given filetype, or 0 if the query
		// throws SQLException.
		int count = 0;
		Cursor cursor = null;
		String filePath = null;
		// Adds the platform separator when it is missing, e.g. "/docs" becomes "/docs/" where
		// File.separator is "/", so both spellings match the same stored referencefolder.
		if(!fileFolder.endsWith(File.separator))
		{
			filePath = fileFolder+File.separator;
		}
		else
		{
			filePath = fileFolder;
		}
		String where = "referencefolder"+"="+DatabaseUtils.sqlEscapeString(filePath)+" AND "
				+"filetype" +"="+DatabaseUtils.sqlEscapeString(fileType);
		String[] projection = new String[] {"_id", "filename", "contentlength", "lastmodifieddate", "filetype", 
				"version", "insertiondate", "devicetype", 
				"iscurrentdevice","isdevice","referencefolder"};
		try{
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.shareInfoUri, projection, where, null, null);
			// Only the row count is used; the projected columns are never read.
			count = cursor.getCount();
		}
		catch(SQLException e)
		{
			
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return count;
	}
	
	// fetches the stored details of a file in a reference folder
	public HashMap<String, String> getFileDetails(String referenceFolder,String fileName) {
		Cursor cursor = null;
		HashMap<String,String> fileInfo = null;
		// Uses the same separator rule as countFiles, done inline.
		referenceFolder = (referenceFolder.endsWith(File.separator) ? referenceFolder:(referenceFolder+File.separator));
		String where = "filename"+"="+DatabaseUtils.sqlEscapeString(fileName)+" AND "
				+"referencefolder" + "=" +DatabaseUtils.sqlEscapeString(referenceFolder);
		try
		{
			// A null projection returns all columns, which covers every column read below,
			// including hasthumbnail.
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.shareInfoUri, null, where, null, null);
			if(cursor != null)
			{
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					// The map is created only when a row exists, so a missing file yields null
					// rather than an empty map; its keys are the column names.
					fileInfo = new HashMap<String, String>();
					fileInfo.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
					fileInfo.put("filetype", cursor.getString(cursor.getColumnIndex("filetype")));
					fileInfo.put("contentlength", cursor.getString(cursor.getColumnIndex("contentlength")));
					fileInfo.put("referencefolder", cursor.getString(cursor.getColumnIndex("referencefolder")));
					fileInfo.put("version", cursor.getString(cursor.getColumnIndex("version")));
					fileInfo.put("lastmodifieddate", cursor.getString(cursor.getColumnIndex("lastmodifieddate")));
					fileInfo.put("hasthumbnail", cursor.getString(cursor.getColumnIndex("hasthumbnail")));
					cursor.close();
				}
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return fileInfo;
	}
	/**
	 * Works like getDeviceId but returns lastmodifieddate; the folder is not normalized.
	 */
	public String getLastModifiedDate(String fileName,String fileFolder)
	{
		String lmdate = null;
		String where = "referencefolder" + "=" +DatabaseUtils.sqlEscapeString(fileFolder)+
											" AND "+"filename" +
													"="+DatabaseUtils.sqlEscapeString(fileName) ;
		String[] projection = new String[] {"_id", "lastmodifieddate"};
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.shareInfoUri, projection, 
				where, null, null);
			if(cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				lmdate = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
				cursor.close();
			}
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return lmdate;
	}

	/**
	 * Needs at least two arguments: strings[0] is the file name and strings[1] the reference
	 * folder. With fewer, strings[1] throws ArrayIndexOutOfBoundsException before the try block.
	 */
	public HashMap<String, String> getFileInfo(String... strings) {
		// filename, referencefolder, isfromsync (optional)
		String where = null;
		String refpathtoshare = null;
		String sql =null;
		if(strings[1].endsWith(File.separator))
		{
			refpathtoshare = strings[1];
		}
		else
		{
			refpathtoshare = strings[1]+File.separator;
		}
		// Exactly two arguments skip the isfromsync filter. Three or more add it using strings[2],
		// and any further arguments are ignored.
		if(strings.length == 2)
		{
			sql = "referencefolder"+"="+DatabaseUtils.sqlEscapeString(refpathtoshare)+" AND "+"filename"+"=";
			where = sql + DatabaseUtils.sqlEscapeString(strings[0]);
		}
		else
		{
			sql = "referencefolder"+"="+DatabaseUtils.sqlEscapeString(refpathtoshare)+" AND "+"filename"+"="+DatabaseUtils.sqlEscapeString(strings[0]);
			where = sql +" AND "+"isfromsync"+"="+DatabaseUtils.sqlEscapeString(strings[2]);
		}
		HashMap<String,String> details = null;
		String[] projection = new String[] {"version", "contentlength", "lastmodifieddate","device_id_byserver","chk"};
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.shareInfoUri, projection,where, null, null);
			if(cursor != null)
			{
				if(cursor.getCount() > 0)
				{
					// Built only when a row matches, so no match returns null; otherwise it holds
					// the five projected columns of the first row, keyed by column name.
					details = new HashMap<String, String>();
					cursor.moveToFirst();
					details.put("version",cursor.getString(cursor.getColumnIndex("version")));
					details.put("contentlength",cursor.getString(cursor.getColumnIndex("contentlength")));
					details.put("lastmodifieddate", cursor.getString(cursor.getColumnIndex("lastmodifieddate")));
					details.put("device_id_byserver", cursor.getString(cursor.getColumnIndex("device_id_byserver")));
					details.put("chk", cursor.getString(cursor.getColumnIndex("chk")));
					cursor.close();
				}
			}
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return details;
	}

	/**
	 * Returns the first matching row's version, with fileFolder used exactly as given.
	 */
	public String getVersion(String fileName,String fileFolder)
	{
		String refpvs = null;
		String where = "referencefolder" + "=" +DatabaseUtils.sqlEscapeString(fileFolder)+
											" AND "+"filename" +
													"="+DatabaseUtils.sqlEscapeString(fileName) ;
		String[] projection = new String[] {"_id", "version"};
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.shareInfoUri, projection, 
				where, null, null);
			if(cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				refpvs = cursor.getString(cursor.getColumnIndex("version"));
				cursor.close();
			}
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return refpvs;
	}
	/**
	 * Same as getVersion, except the folder first gets a trailing "/" (not File.separator), so
	 * "/a" and "/a/" both query "/a/".
	 */
	public String getVersionInFolder(String fileName,String fileFolder)
	{
		String refpvs = null;
		fileFolder = (fileFolder.endsWith("/")?fileFolder:(fileFolder+"/"));
		String where = "referencefolder" + "=" +DatabaseUtils.sqlEscapeString(fileFolder)+
											" AND "+"filename" +
													"="+DatabaseUtils.sqlEscapeString(fileName);
		String[] projection = new String[] {"_id", "version"};
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.shareInfoUri, projection, 
				where, null, null);
			if(cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				refpvs = cursor.getString(cursor.getColumnIndex("version"));
				cursor.close();
			}
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return refpvs;
	}
	
	// query method to fetch files,folders from particular share path
		public Cursor queryShares(String sortOrder, String path) {
			Cursor shareCursor = null;
			try{
				// Filters on refrencepathshare using path as given, without adding a trailing
				// separator.
				String whereClause = "shareinfo"+"."+"refrencepathshare"+"="+DatabaseUtils.sqlEscapeString(path);
				// Each column carries its table name because the projection also takes
				// downloadfilestatus from downloadinfo. That is why this query goes to
				// shareInfoidUri rather than shareInfoUri.
				String[] projection = new String[]{"shareinfo"+"."+"_id","downloadinfo.downloadfilestatus","shareinfo"+"."+"filename","shareinfo"+"."+"contentlength",
						"shareinfo"+"."+"lastmodifieddate","shareinfo"+"."+"filetype"
						,"shareinfo"+"."+"hasthumbnail","shareinfo"+"."+"version","shareinfo"+"."+"referencefolder"
						,"shareinfo"+"."+"devicetype","shareinfo"+"."+"version","shareinfo"+"."+"isdevice",
						"shareinfo"+"."+"refrencepathshare","shareinfo"+"."+"device_id_byserver"};
				// Rows with the larger isdevice value come first, then rows are ordered by
				// filetype, then by filename ignoring case. The caller must close the returned
				// cursor, which is null when SQLException is thrown.
				shareCursor = context.getContentResolver().query(MyIDriveOnlineProvider.shareInfoidUri, projection, whereClause, 
														null, "shareinfo"+"."+"isdevice"+" DESC ,"+"shareinfo"+"."+"filetype"
														+" , "+"shareinfo"+"."+"filename"+" COLLATE NOCASE");
			}catch(SQLException e)
			{
				System.out.println("error in query :::"+e);
			}
			return shareCursor;
		}
		
		public int countByPathAndType(String path, String type) {
			int count =0;
			// Matches refrencepathshare, not referencefolder, after adding File.separator when it
			// is missing. Returns 0 when nothing matches or any exception is thrown.
			String where = "refrencepathshare"+"="+DatabaseUtils.sqlEscapeString(path.endsWith(File.separator) ? path : (path+File.separator))
			+" AND "+"filetype"+"="+DatabaseUtils.sqlEscapeString(type);
			try{
				Cursor cursor = context.getContentResolver().query(MyIDriveOnlineProvider.shareInfoUri, null, where, null, null);
				if(cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					count = cursor.getCount();
					cursor.close();
				}
				if(cursor != null)
				{
					cursor.close();
				}
			}
			catch(Exception e)
			{
				
			}
			return count;
		}
		
		public String getReferenceFolder(String fileName, String path) {
			// Starts as an empty string, so a missing row returns "" rather than null, unlike the
			// other lookups.
			String relativePath = "";
			// The path gets a trailing "/" when it lacks one before it is matched against
			// refrencepathshare.
			String where = "refrencepathshare"+"="+DatabaseUtils.sqlEscapeString(path.endsWith("/") ? path : (path+"/"))
								+" AND "+"filename"+"="+DatabaseUtils.sqlEscapeString(fileName);
			String[] projection = new String[] {"_id", "referencefolder"};
			try
			{
				Cursor cursor = context.getContentResolver().query(MyIDriveOnlineProvider.shareInfoUri, projection, where, null, null);
				if(cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					relativePath  = cursor.getString(cursor.getColumnIndex("referencefolder"));
					cursor.close();
				}
				if(cursor != null)
				{
					cursor.close();
				}
			}
			catch(Exception e)
			{
				System.out.println("error in query :::"+e);
			}
			return relativePath;
		}
		/**
		 * Returns refrencepathshare of the first row matching folder and name, with the folder
		 * used as given, or null if no row matches.
		 */
		public String getSharePath(String fileName,String fileFolder)
		{
			String refpvs = null;
			String where = "referencefolder" + "=" +DatabaseUtils.sqlEscapeString(fileFolder)+
												" AND "+"filename" +
														"="+DatabaseUtils.sqlEscapeString(fileName) ;
			String[] projection = new String[] {"_id", "refrencepathshare"};
			Cursor cursor = null;
			try
			{
				cursor = context.getContentResolver().query(MyIDriveOnlineProvider.shareInfoUri, projection, 
					where, null, null);
				if(cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					refpvs = cursor.getString(cursor.getColumnIndex("refrencepathshare"));
					cursor.close();
				}
			}
			catch(Exception e)
			{
				
			}
			finally
			{
				if(cursor != null)
				{
					cursor.close();
				}
			}
			return refpvs;
		}
		
		// query method to fetch thumbnail files from particular share path
				public Cursor queryThumbnailShares(String path) {
					Cursor shareCursor = null;
					// Keeps only rows whose hasthumbnail is exactly "Y"; path is used as given.
					String whereClause = "refrencepathshare"+"="+DatabaseUtils.sqlEscapeString(path)
							+" AND "+"hasthumbnail"+"="+DatabaseUtils.sqlEscapeString("Y");
					try{
						// Sorted by filetype, then by filename ignoring case. The caller closes
						// the cursor, which is null if SQLException is thrown.
						shareCursor = context.getContentResolver().query(MyIDriveOnlineProvider.shareInfoUri, null, whereClause, 
								null, "filetype" +" ,"+"filename"+" COLLATE NOCASE ASC");
					}catch(SQLException e)
					{
						
					}
					return shareCursor;
				}	
				
				/**
				 * Counts all shareinfo rows; returns 0 when the query throws SQLException or
				 * returns no cursor.
				 */
				public int count()
				{
					Cursor cursor = null;
					int count =0;
					try
					{
						cursor = context.getContentResolver().query(MyIDriveOnlineProvider.shareInfoUri, null, null, null, null);
					}
					catch(SQLException e)
					{
						
					}
					if(cursor == null)
						return 0;
					count = cursor.getCount();
					cursor.close();
					return count;
				}
				
				//insert operation
				public void insert5(ContentValues values)
				{
					// Passes the values straight to the provider and discards the returned Uri, so
					// the caller learns nothing about the outcome.
					context.getContentResolver().insert(MyIDriveOnlineProvider.shareInfoUri, values);
				}
				/**
				 * True only when the first row matching devicereferencepath, with a trailing "/"
				 * added if missing, has an iscurrentdevice other than "0". For example "1" gives
				 * true, while "0" or no row gives false.
				 */
				public boolean isCurrentDevice(String devicePath)
				{
					boolean status = false;
					String where = devicePath.endsWith("/") ? "devicereferencepath"+"="+DatabaseUtils.sqlEscapeString(devicePath) :
						("devicereferencepath"+"="+DatabaseUtils.sqlEscapeString(devicePath+"/"));
					String[] projection = new String[] {"_id", "iscurrentdevice"};
					Cursor cursor = null;
					try
					{
						cursor = context.getContentResolver().query(MyIDriveOnlineProvider.shareInfoUri, projection, where, null, null);
						if(cursor != null &&cursor.getCount() > 0)
						{
							cursor.moveToFirst();
							// Index 1 is iscurrentdevice because it is the second projected
							// column; reordering the projection changes what is read.
							String isCurrent = cursor.getString(1);
							// A null value throws here, and the catch leaves status false.
							if(!isCurrent.equals("0"))
							{
								status = true;
							}
								
						}
						cursor.close();
					}
					catch(Exception e)
					{
						
					}
					finally
					{
						if(cursor != null)
						{
							cursor.close();
						}
					}
					return status;
				}
				
				/**
				 * True when at least one row has this referencefolder after a trailing "/" is
				 * added; the projected columns are never read.
				 */
				public boolean hasReferenceFolder(String refFolderPath)
				{
					boolean status = false;
					String where = refFolderPath.endsWith("/") ? "referencefolder"+"="+DatabaseUtils.sqlEscapeString(refFolderPath) :
						("referencefolder"+"="+DatabaseUtils.sqlEscapeString(refFolderPath+"/"));
					String[] projection = new String[] {"_id", "devicereferencepath"};
					Cursor cursor = null;
					try
					{
						cursor = context.getContentResolver().query(MyIDriveOnlineProvider.shareInfoUri, projection, where, null, null);
						if(cursor != null &&cursor.getCount() > 0)
						{
							status = true;
						}
						cursor.close();
					}
					catch(Exception e)
					{
						
					}
					finally
					{
						if(cursor != null)
						{
							cursor.close();
						}
					}
					return status;
				}
}
