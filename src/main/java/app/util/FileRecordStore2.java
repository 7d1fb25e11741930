package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps cache-info rows keyed by referencefolder plus filename through the content resolver. Every
 * value put into a selection goes through sqlEscapeString, so quotes in paths stay literal.
 */
public class FileRecordStore2 extends BaseDatabaseHelper {
	
  private Context context;

  public FileRecordStore2(Context context) {
	    super(context);
	    this.context =context;
  }
  public int deleteAll() {
      ContentResolver cs=context.getContentResolver();
	  return cs.delete(MyIDriveOnlineProvider.cacheInfoUri, null, null);
  }
  public int deleteFile(String str, String str2) {

      String str3 = "filename=" + DatabaseUtils.sqlEscapeString(str2) + " AND " + "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(str);
      ContentResolver cs=context.getContentResolver();
      int delete = cs.delete(MyIDriveOnlineProvider.cacheInfoUri, str3, null);
      if (delete > 0) {
          // Only after a row was actually removed, drop every row filed under the child path. The
          // slash is added only when missing, so "/a" or "/a/" with "b" both give "/a/b".
          deleteFolder(str.endsWith("/") ? str + str2 : str + "/" + str2);
      }
      return delete;
  }


  public int deleteFolder(String str) {
      int i = 0;
      String[] strArr = new String[1];
      try {
           // sqlEscapeString wraps the value in single quotes; the substring removes just those
           // two.
           String escapeString=DatabaseUtils.sqlEscapeString(str);
           // Prefix match on the escaped path without its surrounding quotes
           str = escapeString.substring(1, escapeString.length() - 1) + "%";
           String str2 = "referencefolder" + " LIKE ?";
           strArr[0] = str;
       	   ContentResolver cs=context.getContentResolver();
    	   cs.delete(MyIDriveOnlineProvider.cacheInfoUri, str2, strArr);
      } catch (Exception unused) {
      }
      // Returns 0 whatever the delete removed, and swallows any exception.
      return i;

  }

  /**
   * str is the last-modified date, str2 the folder and str3 the filename. Returns the first
   * matching row's version, or "" when no row matches or any exception occurs.
   */
  public String getVersion(String str, String str2, String str3) {
      String str4 = "";
      String str5 = "version";
      String str6 = "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(str2) + " AND " + "filename" + "=" + DatabaseUtils.sqlEscapeString(str3) + " AND " + "lastmodifieddate" + "=" + DatabaseUtils.sqlEscapeString(str);
      Cursor cursor = null;
      try {
      	 ContentResolver cs=context.getContentResolver();
    	cursor=cs.query(MyIDriveOnlineProvider.cacheInfoUri, null, str6, null, null);
		if (cursor != null) {
              if ( cursor.getCount() > 0) {
                  cursor.moveToFirst();
                  str4 = cursor.getString(cursor.getColumnIndex(str5));
              }
          }
      }catch (Exception unused) {

      } catch (Throwable th) {
          if (cursor != null) {
              cursor.close();
          }
          throw th;
      }
      // The cursor is closed on both the normal and the swallowed-exception paths.
      if (cursor != null) {
          cursor.close();
      }
      return str4;
  }
 
  public void insertFile(ContentValues contentValues) {
      ContentResolver cs=context.getContentResolver();
	  cs.insert(MyIDriveOnlineProvider.cacheInfoUri, contentValues);
  }

  /**
   * Matches on folder (str2) and filename (str3) only. Returns false on no match or on any
   * exception.
   */
  public boolean exists(String str, String str2, String str3) {
      boolean z = false;
      String str4 = "_id";
      String str5 = "filename" + "=" + DatabaseUtils.sqlEscapeString(str3) + " AND " + "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(str2);
      Cursor cursor = null;
      try {
      	 ContentResolver cs=context.getContentResolver();
     	cursor=cs.query(MyIDriveOnlineProvider.cacheInfoUri, new String[]{str4}, str5, null, null);
         if (cursor != null) {
              cursor.moveToFirst();
              if ( cursor.getCount() > 0) {
                  z = true;
              }
          }
      }catch (Exception unused) {

      } catch (Throwable th) {
          if (cursor != null) {
              cursor.close();
          }
          throw th;
      }
      if (cursor != null) {
          cursor.close();
      }
      return z;

  }
  
  /**
   * All three values must match exactly, the date compared as a string.
   */
  public boolean existsWithDate(String str, String str2, String str3) {
      boolean z = false;
      String str4 = "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(str2) + " AND " + "filename" + "=" + DatabaseUtils.sqlEscapeString(str3) + " AND " + "lastmodifieddate" + "=" + DatabaseUtils.sqlEscapeString(str);
      Cursor cursor = null;
      try {
      	 ContentResolver cs=context.getContentResolver();
     	 cursor=cs.query(MyIDriveOnlineProvider.cacheInfoUri, null, str4, null, null);
          if (cursor != null) {
              if (cursor.getCount() > 0) {
                  z = true;
              }
          }
       }catch (Exception unused) {

      }catch (Throwable th) {
          if (cursor != null) {
              cursor.close();
          }
          throw th;
      }
      if (cursor != null) {
          cursor.close();
      }
      return z;

  }

  /**
   * str is the new folder prefix and str2 the old one. Candidates are read from fileInfoUri, but
   * rows are rewritten in cacheInfoUri.
   */
  public boolean renameFolder(String str, String str2) {
      boolean z = false;
      String[] strArr = null;
      strArr = new String[1];
      Cursor cursor = null;
      try {
          String escapeString=DatabaseUtils.sqlEscapeString(str2);
          String[] stringArray = new String[]{"_id", "referencefolder", "filename"};
          String str3 =escapeString.substring(1, escapeString.length() - 1) + "%";
          String str4 = "referencefolder" + " LIKE ?";
          strArr[0] = str3;
       
          ContentResolver cs=context.getContentResolver();
     	 cursor=cs.query(MyIDriveOnlineProvider.fileInfoUri, stringArray, str4, strArr, null);
          if (cursor != null&&cursor.getCount() > 0) {
              cursor.moveToFirst();
              do {
                  String string = cursor.getString(1);
                  ContentValues contentValues = new ContentValues();
                  // Replace the old folder prefix with the new one in every cached sub-path
                  if (string.startsWith(str2)) {
                      // Quoting keeps regex characters in paths literal. Only the first match is
                      // replaced, e.g. old "/a", new "/x": "/a/b/c" becomes "/x/b/c".
                      contentValues.put("referencefolder", string.replaceFirst(Pattern.quote(str2), Matcher.quoteReplacement(str)));
                      String str5 = "referencefolder" + " = " + DatabaseUtils.sqlEscapeString(string);
                      ContentResolver cs1=context.getContentResolver();
                      cs1.update(MyIDriveOnlineProvider.cacheInfoUri, contentValues, str5, null);
                  }
              } while (cursor.moveToNext());
              // True once any candidate row was found, even if none passed the prefix test.
              z = true;
          }
          if (cursor == null) {
              return z;
          }
      }catch (Exception unused) {
          if (cursor != null) {
              cursor.close();
          }
          return z;
      }catch (Throwable th) {
          if (cursor != null) {
              cursor.close();
          }
          throw th;
      }

    cursor.close();
    return z;

}




  /**
   * True when at least one row changed.
   */
  public boolean updateFile(ContentValues contentValues, String str, String str2) {
      String str3 = "filename=" + DatabaseUtils.sqlEscapeString(str2) + " AND " + "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(str);
  	  ContentResolver cs=context.getContentResolver();
     if (cs.update(MyIDriveOnlineProvider.cacheInfoUri, contentValues, str3, null) > 0) {
         return true;
     }
      return false;
 

  }

  /**
   * str is the old folder, str2 the new folder, str3 the old filename; the new name comes from
   * contentValues "filename". The result reflects only the row update, not the child rename.
   */
  public boolean updateAndRenameFolder(ContentValues contentValues, String str, String str2, String str3) {
      String str4;
      boolean z = false;
      String str5 = "filename=" + DatabaseUtils.sqlEscapeString(str3) + " AND " + "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(str);
      ContentResolver cs=context.getContentResolver();
      if (cs.update(MyIDriveOnlineProvider.cacheInfoUri, contentValues, str5, null) > 0) {
          z = true;
      }
      // Build the new path from the new file name and the old path from the old one
      if (str.endsWith("/")) {
          if (str2.endsWith("/")) {
              str4 = str2 + contentValues.get("filename");
          } else {
              str4 = str2 + "/" + contentValues.get("filename");
          }
          str = str + str3;
      } else {
          if (str2.endsWith("/")) {
              str4 = str2 + contentValues.get("filename");
          } else {
              str4 = str2 + "/" + contentValues.get("filename");
          }
          str = str + "/" + str3;
      }
      // E.g. str "/a", str2 "/b", str3 "x", new name "y" rewrites children of "/a/x" to "/b/y".
      renameFolder(str4, str);
      return z;

  }
}
