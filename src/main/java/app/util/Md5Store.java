/*
 * Manages the rows behind MyIDriveOnlineProvider.md5InfoUri, which pair a file path and a common
 * path with a checksum, through the Context's ContentResolver. Rows are deleted by exact path, by
 * checksum plus common path, or by prefix. The checksum checks report whether a path already has a
 * given checksum stored.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

public class Md5Store extends BaseDatabaseHelper{
	private Context context = null;
	public Md5Store(Context context) {
		super(context);
		this.context = context;
	}

	public int deleteByCommonPathPrefix(String filePath)
	{
		// The escaped prefix is bound as an argument, and ESCAPE makes backslash the escape
		// character, so likePrefix's escaped wildcards match literally.
		String where = "md5filecommonpath"+" LIKE ? ESCAPE '\\'";
		return context.getContentResolver().delete(MyIDriveOnlineProvider.md5InfoUri, where, new String[]{likePrefix(filePath)});
	}
	public int deleteByChecksumAndCommonPath(String checksum,String commonpath)
	{
		// COLLATE NOCASE covers only the common path comparison; the checksum must match exactly.
		String where = "md5filechecksum"+"="+DatabaseUtils.sqlEscapeString(checksum)
				+" AND "
				+"md5filecommonpath"+"="+DatabaseUtils.sqlEscapeString(commonpath)+" COLLATE NOCASE";
		return context.getContentResolver().delete(MyIDriveOnlineProvider.md5InfoUri, where, null);
	}
	 public int deleteByPathPrefix(String filePath)
	{
		String where = "md5filepath"+" LIKE ? ESCAPE '\\'";
		return context.getContentResolver().delete(MyIDriveOnlineProvider.md5InfoUri, where, new String[]{likePrefix(filePath)});
	}
	 public int deleteByPath(String filePath)
	{
		// NOCASE treats paths that differ only in ASCII letter case as equal, so both are deleted.
		String where = "md5filepath"+"="+DatabaseUtils.sqlEscapeString(filePath)+" COLLATE NOCASE";
		return context.getContentResolver().delete(MyIDriveOnlineProvider.md5InfoUri, where, null);
	}
	/**
	 * Escapes backslashes first so the backslashes added for % and _ are not doubled, then appends
	 * %. For example "a_b%" becomes "a\_b\%%", which matches values starting with that literal
	 * text.
	 */
	private static String likePrefix(String prefix)
	{
		return prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")+"%";
	}
	public int deleteAll()
	{
		return context.getContentResolver().delete(MyIDriveOnlineProvider.md5InfoUri, null, null);
	}
	/**
	 * Returns every row; the caller must close the cursor, which is null on SQLException.
	 */
	public Cursor queryAll()
	{
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.md5InfoUri, null, 
				null, null, null);
		}
		catch(SQLException e)
		{
			
		}
		return cursor;
	}
	public Cursor queryByCommonPathPrefix(String filePrefix)
	{
		// Unlike the delete methods, this prefix is not escaped, so % or _ inside it act as
		// wildcards. The caller closes the cursor.
		String where= "md5filecommonpath" + " LIKE "+DatabaseUtils.sqlEscapeString(filePrefix+"%");
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.md5InfoUri, null, 
				where, null, null);
		}
		catch(SQLException e)
		{
			
		}
		return cursor;
	}
	//Insert methods
	public void insert4(ContentValues values)
	{
		context.getContentResolver().insert(MyIDriveOnlineProvider.md5InfoUri, values);
	}
	
	// checks whether the checksum is stored for the file path.
	public boolean isChecksumStored(String filepath, String checksumread) {
		// True when any row has this checksum and this path, with the path compared ignoring case.
		boolean status = false;
		String where = "md5filechecksum"+"="+DatabaseUtils.sqlEscapeString(checksumread)+" AND "
		+"md5filepath"+"="+DatabaseUtils.sqlEscapeString(filepath)+" COLLATE NOCASE";
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.md5InfoUri, null, where, null, null);
			if(cursor != null)
			{
				cursor.moveToFirst();
				if(cursor.getCount() >0)
					status = true;
			}
		}
		catch(SQLException e)
		{
			
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				try
				{
					cursor.close();
				}
				catch(Exception e)
				{
					
				}
			}
		}
		return status;
	}

	/**
	 * Runs the same query as isChecksumStored and returns the same result.
	 */
	public boolean isChecksumPresent(String filepath, String checksumread) {
		boolean status = false;
		String where = "md5filechecksum"+"="+DatabaseUtils.sqlEscapeString(checksumread)+" AND "
		+"md5filepath"+"="+DatabaseUtils.sqlEscapeString(filepath)+" COLLATE NOCASE";
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.md5InfoUri, null, where, null, null);
			if(cursor != null)
			{
				cursor.moveToFirst();
				if(cursor.getCount() >0)
					status = true;
			}
		}
		catch(SQLException e)
		{
			
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				try
				{
					cursor.close();
				}
				catch(Exception e)
				{
					
				}
			}
		}
		return status;
	}
}
