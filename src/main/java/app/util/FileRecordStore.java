/*
 * Reads and writes rows of per-file metadata through the Android ContentResolver at the provider's
 * favInfoUri, using the Context kept from construction. Rows are keyed by reference folder, file
 * name and an issyncthumb column. Most methods turn a caller flag of "1" into a fixed marker
 * string and any other flag into the empty string, so one file can have a plain row and a
 * sync-thumbnail row side by side. Every filter value goes through DatabaseUtils.sqlEscapeString
 * before it is joined into a where clause. The single-row lookups read only the first match, close
 * their cursor in finally, and return null, an empty string or false when nothing matches or the
 * query throws.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.util.Log;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.util.HashMap;

/**
 * All reads and writes below go through context.getContentResolver(), not through a database
 * handle taken from the superclass.
 */
public class FileRecordStore extends BaseDatabaseHelper {

	/**
	 * Lets every method reach getContentResolver(); the same Context is also handed to the
	 * superclass constructor.
	 */
	private Context context;

	public FileRecordStore(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Returns the version column of the first row whose referencefolder, filename and issyncthumb
	 * all match. For example, ref "home" with syncFlag "0" filters on referencefolder '/' and
	 * issyncthumb ''. Returns null when no row matches or the query throws, because the exception
	 * is swallowed. syncFlag and ref must be non-null, since equals and equalsIgnoreCase are
	 * called on them.
	 */
	public String getVersion(String fileName, String ref, String syncFlag){
		String filename_column = "filename";
		String referencefolder_column = "referencefolder";
		String issyncthum_column = "issyncthumb";
		
		String issyncthum_col_value = "";
		// Only the exact string "1" selects the marker value; "0", "true" or any other flag
		// filters on the empty string.
		if(syncFlag.equals("1")){
			issyncthum_col_value = "idrivesyncthumb";
		}
		// the home folder is stored as the root path
		if (ref.equalsIgnoreCase("Home")) {
			ref = "/";
		}

		String version = null;
		StringBuffer sbf = new StringBuffer();
		// sqlEscapeString wraps the value in single quotes and doubles any embedded quote, so a
		// name like O'Neil.txt becomes 'O''Neil.txt' in the clause.
		sbf.append(referencefolder_column + "=" + DatabaseUtils.sqlEscapeString(ref));
		sbf.append(" AND " + filename_column + "=" + DatabaseUtils.sqlEscapeString(fileName));
		sbf.append(" AND " + issyncthum_column + "=" + DatabaseUtils.sqlEscapeString(issyncthum_col_value));
		String whereClause = sbf.toString();
		Cursor cur = null;
		try {
			String[] projection = new String[] {"_id", "version" };
			cur = context.getContentResolver().query(MyIDriveOnlineProvider.favInfoUri, projection, whereClause, null, null);
			// Only the first row is read; any further rows with the same key are ignored.
			if ((cur != null) && (cur.getCount() > 0)) {
				cur.moveToFirst();
				version = cur.getString(cur.getColumnIndex("version"));
			}
		} catch (Exception e) {

		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return version;
	}

	/**
	 * Uses the same filter as getVersion, including the Home-to-root mapping, but reads
	 * lastmodifieddate instead. The value is returned as the raw stored string, or null when
	 * nothing matches.
	 */
	public String getLastModifiedDate(String fileName, String ref, String syncFlag){
		String filename_column = "filename";
		String referencefolder_column = "referencefolder";
		String issyncthum_column = "issyncthumb";
		
		String issyncthum_col_value = "";
		if(syncFlag.equals("1")){
			issyncthum_col_value = "idrivesyncthumb";
		}
		if (ref.equalsIgnoreCase("Home")) {
			ref = "/";
		}

		String last_modified_date = null;

		StringBuffer sbf = new StringBuffer();
		sbf.append(referencefolder_column + "=" + DatabaseUtils.sqlEscapeString(ref));
		sbf.append(" AND " + filename_column + "=" + DatabaseUtils.sqlEscapeString(fileName));
		sbf.append(" AND " + issyncthum_column + "=" + DatabaseUtils.sqlEscapeString(issyncthum_col_value));
		String whereClause = sbf.toString();

		Cursor cur = null;
		try {
			String[] projection = new String[] {"_id", "lastmodifieddate" };
			cur = context.getContentResolver().query(MyIDriveOnlineProvider.favInfoUri, projection, whereClause, null, null);
			if ((cur != null) && (cur.getCount() > 0)) {
				cur.moveToFirst();
				last_modified_date = cur.getString(cur.getColumnIndex("lastmodifieddate"));
			}
		} catch (Exception e) {

		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return last_modified_date;
	}

	/**
	 * values holds the filename, then the reference folder, then optionally a raw issyncthumb
	 * value. With exactly two values the issyncthumb column is left out of the filter, so the
	 * match may be either the plain row or the sync-thumbnail row. With three values, values[2] is
	 * compared exactly as stored and is not mapped from "1". A folder of Home is not turned into
	 * '/' here. Returns a five-entry map built from the first row, or null.
	 */
	public HashMap<String, String> getVersionInfo(String... values) {
		String filename_column = "filename";
		String referencefolder_column = "referencefolder";
		String device_id_byserver_column = "device_id_byserver";
		String chk = "chk";
		String issyncthum_column = "issyncthumb";
		String issyncthum_col_value = "";
		
		
		StringBuffer sbf = new StringBuffer();
		if (values.length == 2) {
			sbf.append(referencefolder_column + "=" + DatabaseUtils.sqlEscapeString(values[1]));
			sbf.append(" AND " + filename_column + "=" + DatabaseUtils.sqlEscapeString(values[0]));
		} else {
			// Any length other than two takes this branch and reads values[2]; values past the
			// third are ignored.
			issyncthum_col_value = values[2];
			sbf.append(referencefolder_column + "=" + DatabaseUtils.sqlEscapeString(values[1]));
			sbf.append(" AND " + filename_column + "=" + DatabaseUtils.sqlEscapeString(values[0]));
			sbf.append(" AND " + issyncthum_column + "=" + DatabaseUtils.sqlEscapeString(issyncthum_col_value));
		}
		String whereClause = sbf.toString();
		Cursor cur = null;
		try {

			String version_column = "version";
			String contentlength_column = "contentlength";
			String last_modified_date_column = "lastmodifieddate";
			String[] projection = new String[] { version_column, contentlength_column, last_modified_date_column, device_id_byserver_column,
					chk };
			cur = context.getContentResolver().query(MyIDriveOnlineProvider.favInfoUri, projection, whereClause, null, null);
			// The map is returned from inside try, and the finally block still closes the cursor
			// before the caller gets the map.
			if ((cur != null) && (cur.getCount() > 0)) {
				HashMap<String, String> infoMap = new HashMap<String, String>();
				cur.moveToFirst();
				infoMap.put("version", cur.getString(cur.getColumnIndex(version_column)));
				infoMap.put("contentlength", cur.getString(cur.getColumnIndex(contentlength_column)));
				infoMap.put("lastmodifieddate", cur.getString(cur.getColumnIndex(last_modified_date_column)));
				infoMap.put("device_id_byserver", cur.getString(cur.getColumnIndex(device_id_byserver_column)));
				infoMap.put("chk", cur.getString(cur.getColumnIndex(chk)));
				return infoMap;
			}
		} catch (Exception exe) {
			Log.i("getFileSizeVersion()", exe.getMessage());
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return null;
	}

	/**
	 * Returns true when at least one row has hasthumbnail equal to 'Y', by counting the matching
	 * rows. Only SQLException is caught, so any other failure reaches the caller.
	 */
	public boolean hasThumbnails() {
		String hasthumnail_column = "hasthumbnail";
		String colName = "filename";
		StringBuffer sbf = new StringBuffer();
		sbf.append(hasthumnail_column + "=" + DatabaseUtils.sqlEscapeString("Y"));
		String whereClause = sbf.toString();
		int count = 0;
		Cursor cur = null;
		try {
			String[] projection = new String[] { "_id", colName };
			cur = context.getContentResolver().query(MyIDriveOnlineProvider.favInfoUri, projection, whereClause, null, null);
			count = cur.getCount();
		} catch (SQLException exe) {
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return count > 0 ? true : false;
	}

	/**
	 * Returns every column of all rows with hasthumbnail 'Y', sorted by filename with COLLATE
	 * NOCASE, so Apple.jpg comes before banana.jpg. The cursor is left open and the caller must
	 * close it. Returns null if the query throws SQLException.
	 */
	public Cursor getThumbnailRows() {
		Cursor mCursor = null;
		String hasthumnail_column = "hasthumbnail";
		StringBuffer sbf = new StringBuffer();
		sbf.append(hasthumnail_column + "=" + DatabaseUtils.sqlEscapeString("Y"));
		String whereClause = sbf.toString();
		try {
			mCursor = context.getContentResolver().query(MyIDriveOnlineProvider.favInfoUri, null, whereClause, null,
					"filename" + " COLLATE NOCASE");
		} catch (SQLException exe) {
			System.out.println("error in query  for sync images  :::" + exe);
		}
		return mCursor;
	}

	/**
	 * Inserts the given ContentValues as one row; its keys must be column names of this table. The
	 * row URI returned by insert is discarded.
	 */
	public void insertFile(ContentValues content) {
		context.getContentResolver().insert(MyIDriveOnlineProvider.favInfoUri, content);

	}

	/**
	 * A null selection matches every row, so this empties the table and returns how many rows were
	 * removed.
	 */
	public int deleteAll() {
		return context.getContentResolver().delete(MyIDriveOnlineProvider.favInfoUri, null, null);
	}

	/**
	 * Deletes the rows matching filename, folder and the flag (mapped as in getVersion) and
	 * returns the count, or zero if none matched. The folder is used exactly as passed; Home is
	 * not mapped to '/' here, so callers must pass the stored form.
	 */
	public int deleteFile(String referenceFolder, String filename, String isSyncThumb) {
		String filename_column = "filename";
		String referencefolder_column = "referencefolder";
		String issyncthum_column = "issyncthumb";
		String issyncthum_col_value =  "";
		if(isSyncThumb.equals("1")){
			issyncthum_col_value = "idrivesyncthumb";
		}
		
		StringBuilder where = new StringBuilder();
		where.append(filename_column + "=" + DatabaseUtils.sqlEscapeString(filename));
		where.append(" AND " + referencefolder_column + "=" + DatabaseUtils.sqlEscapeString(referenceFolder));
		where.append(" AND " + issyncthum_column + "=" + DatabaseUtils.sqlEscapeString(issyncthum_col_value));
		return context.getContentResolver().delete(MyIDriveOnlineProvider.favInfoUri, where.toString(), null);
	}
	
	/**
	 * Maps back from the stored value. It reads the first row for the file and folder without
	 * filtering on issyncthumb, then returns "1" if that value equals the marker (ignoring case)
	 * and "0" otherwise. When no row matches or the query throws, it returns the empty string
	 * rather than "0", so a missing row can be told apart.
	 */
	public String getSyncThumbFlag(String filename, String ref){
		String filename_column = "filename";
		String referencefolder_column = "referencefolder";
		String issyncthum_col_value = "";
		
		if (ref.equalsIgnoreCase("Home")) {
			ref = "/";
		}
		String syncThumbFlag = "";
		StringBuffer sbf = new StringBuffer();
		sbf.append(referencefolder_column + "=" + DatabaseUtils.sqlEscapeString(ref));
		sbf.append(" AND " + filename_column + "=" + DatabaseUtils.sqlEscapeString(filename));
		String whereClause = sbf.toString();
		Cursor cur = null;
		try {
			String[] projection = new String[] {"_id", "issyncthumb" };
			cur = context.getContentResolver().query(MyIDriveOnlineProvider.favInfoUri, projection, whereClause, null, null);
			if ((cur != null) && (cur.getCount() > 0)) {
				cur.moveToFirst();
				issyncthum_col_value = cur.getString(cur.getColumnIndex("issyncthumb"));
				if(issyncthum_col_value.equalsIgnoreCase("idrivesyncthumb")){
					syncThumbFlag = "1";
				}else{
					syncThumbFlag = "0";
				}
			}
		} catch (Exception e) {

		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return syncThumbFlag;
	}
	
	/**
	 * Returns fifteen columns of the first row matching filename, folder and flag, as a map keyed
	 * by column name, or null if there is no match. The flag "0" maps to the empty string and "1"
	 * to the marker. Any other flag is used as the issyncthumb value unchanged, so a caller that
	 * already holds the stored string can pass it straight in.
	 */
	public HashMap<String, String> getFileInfo(String referenceFolder, String filename, String issyncthumb_column_flag){
		String filename_column = "filename";
		String referencefolder_column = "referencefolder";
		String issyncthum_column = "issyncthumb";
		String issyncthum_col_value = issyncthumb_column_flag;
		
		if(issyncthumb_column_flag.equals("0")){
			issyncthum_col_value = "";
		}else if(issyncthumb_column_flag.equals("1")){
			issyncthum_col_value = "idrivesyncthumb";
		}
		
		StringBuilder where = new StringBuilder();
		where.append(filename_column + "=" + DatabaseUtils.sqlEscapeString(filename));
		where.append(" AND " + referencefolder_column + "=" + DatabaseUtils.sqlEscapeString(referenceFolder));
		where.append(" AND " + issyncthum_column + "=" + DatabaseUtils.sqlEscapeString(issyncthum_col_value));
		
		Cursor cur = null;
		HashMap<String, String> fileInfoMap = null; 
		try {			
			// A null projection fetches every column, which the getColumnIndex lookups below rely
			// on.
			cur = context.getContentResolver().query(MyIDriveOnlineProvider.favInfoUri, null, where.toString(), null, null);
			if ((cur != null) && (cur.getCount() > 0)) {

				cur.moveToFirst();
				fileInfoMap = new HashMap<String, String>();
				fileInfoMap.put("filename", cur.getString(cur.getColumnIndex("filename")));
				fileInfoMap.put("filetype", cur.getString(cur.getColumnIndex("filetype")));
				fileInfoMap.put("contentlength", cur.getString(cur.getColumnIndex("contentlength")));
				fileInfoMap.put("referencefolder", cur.getString(cur.getColumnIndex("referencefolder")));
				fileInfoMap.put("version", cur.getString(cur.getColumnIndex("version")));
				fileInfoMap.put("lastmodifieddate", cur.getString(cur.getColumnIndex("lastmodifieddate")));
				fileInfoMap.put("insertiondate", cur.getString(cur.getColumnIndex("insertiondate")));
				fileInfoMap.put("hasthumbnail", cur.getString(cur.getColumnIndex("hasthumbnail")));
				fileInfoMap.put("isdevice", cur.getString(cur.getColumnIndex("isdevice")));
				fileInfoMap.put("iscurrentdevice", cur.getString(cur.getColumnIndex("iscurrentdevice")));
				fileInfoMap.put("devicetype", cur.getString(cur.getColumnIndex("devicetype")));
				fileInfoMap.put("devicename", cur.getString(cur.getColumnIndex("devicename")));
				fileInfoMap.put("devicereferencepath", cur.getString(cur.getColumnIndex("devicereferencepath")));
				fileInfoMap.put("isshortcut", cur.getString(cur.getColumnIndex("isshortcut")));
				fileInfoMap.put("chk", cur.getString(cur.getColumnIndex("chk")));
				
				return fileInfoMap;
			}
		} catch (Exception e) {

		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return fileInfoMap;
	}

}
