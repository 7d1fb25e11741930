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
 * value put into a selection goes through sqlEscapeString or is bound, so quotes in paths stay literal.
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
  public int deleteFile(String folder, String fileName) {

      String selection = "filename=" + DatabaseUtils.sqlEscapeString(fileName) + " AND " + "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(folder);
      ContentResolver cs=context.getContentResolver();
      int delete = cs.delete(MyIDriveOnlineProvider.cacheInfoUri, selection, null);
      if (delete > 0) {
          // Only after a row was actually removed, drop every row filed under the child path. The
          // slash is added only when missing, so "/a" or "/a/" with "b" both give "/a/b".
          deleteFolder(folder.endsWith("/") ? folder + fileName : folder + "/" + fileName);
      }
      return delete;
  }


  public int deleteFolder(String folder) {
      int i = 0;
      String[] selectionArgs = new String[3];
      try {
           // All values are bound arguments, and the prefix is compared as text with exact case, so
           // quotes, % and _ in the path match only themselves and "/Docs" keeps its rows for "/docs".
           String prefix=folder.endsWith("/") ? folder : folder + "/";
           // The folder itself, or a path below it after a separator, so a sibling folder that only
           // shares the name's beginning keeps its rows
           String selection = "(" + "referencefolder" + " = ? OR substr(" + "referencefolder" + ", 1, length(?)) = ?)";
           selectionArgs[0] = folder;
           selectionArgs[1] = prefix;
           selectionArgs[2] = prefix;
       	   ContentResolver cs=context.getContentResolver();
    	   cs.delete(MyIDriveOnlineProvider.cacheInfoUri, selection, selectionArgs);
      } catch (Exception unused) {
      }
      // Returns 0 whatever the delete removed, and swallows any exception.
      return i;

  }

  /**
   * Returns the first matching row's version, or "" when no row matches or any exception occurs.
   */
  public String getVersion(String lastModified, String folder, String fileName) {
      String version = "";
      String versionColumn = "version";
      String selection = "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(folder) + " AND " + "filename" + "=" + DatabaseUtils.sqlEscapeString(fileName) + " AND " + "lastmodifieddate" + "=" + DatabaseUtils.sqlEscapeString(lastModified);
      Cursor cursor = null;
      try {
      	 ContentResolver cs=context.getContentResolver();
    	cursor=cs.query(MyIDriveOnlineProvider.cacheInfoUri, null, selection, null, null);
		if (cursor != null) {
              if ( cursor.getCount() > 0) {
                  cursor.moveToFirst();
                  version = cursor.getString(cursor.getColumnIndex(versionColumn));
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
      return version;
  }
 
  public void insertFile(ContentValues contentValues) {
      ContentResolver cs=context.getContentResolver();
	  cs.insert(MyIDriveOnlineProvider.cacheInfoUri, contentValues);
  }

  /**
   * Matches on folder and filename only. Returns false on no match or on any
   * exception.
   */
  public boolean exists(String lastModified, String folder, String fileName) {
      boolean found = false;
      String idColumn = "_id";
      String selection = "filename" + "=" + DatabaseUtils.sqlEscapeString(fileName) + " AND " + "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(folder);
      Cursor cursor = null;
      try {
      	 ContentResolver cs=context.getContentResolver();
     	cursor=cs.query(MyIDriveOnlineProvider.cacheInfoUri, new String[]{idColumn}, selection, null, null);
         if (cursor != null) {
              cursor.moveToFirst();
              if ( cursor.getCount() > 0) {
                  found = true;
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
      return found;

  }
  
  /**
   * All three values must match exactly, the date compared as a string.
   */
  public boolean existsWithDate(String lastModified, String folder, String fileName) {
      boolean found = false;
      String selection = "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(folder) + " AND " + "filename" + "=" + DatabaseUtils.sqlEscapeString(fileName) + " AND " + "lastmodifieddate" + "=" + DatabaseUtils.sqlEscapeString(lastModified);
      Cursor cursor = null;
      try {
      	 ContentResolver cs=context.getContentResolver();
     	 cursor=cs.query(MyIDriveOnlineProvider.cacheInfoUri, null, selection, null, null);
          if (cursor != null) {
              if (cursor.getCount() > 0) {
                  found = true;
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
      return found;

  }

  /**
   * Candidates are read from fileInfoUri, but rows are rewritten in cacheInfoUri.
   */
  public boolean renameFolder(String newFolder, String oldFolder) {
      boolean found = false;
      String[] selectionArgs = null;
      selectionArgs = new String[1];
      Cursor cursor = null;
      try {
          String escapeString=oldFolder.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
          String[] stringArray = new String[]{"_id", "referencefolder", "filename"};
          String pattern =escapeString + "%";
          String selection = "referencefolder" + " LIKE ? ESCAPE '\\'";
          selectionArgs[0] = pattern;
       
          ContentResolver cs=context.getContentResolver();
     	 cursor=cs.query(MyIDriveOnlineProvider.fileInfoUri, stringArray, selection, selectionArgs, null);
          if (cursor != null&&cursor.getCount() > 0) {
              cursor.moveToFirst();
              do {
                  String referenceFolder = cursor.getString(1);
                  ContentValues contentValues = new ContentValues();
                  // Replace the old folder prefix with the new one in every cached sub-path; a
                  // sibling folder that only shares the name's beginning is skipped
                  if (referenceFolder.equals(oldFolder) || referenceFolder.startsWith(oldFolder.endsWith("/") ? oldFolder : oldFolder + "/")) {
                      // Quoting keeps regex characters in paths literal. Only the first match is
                      // replaced, e.g. old "/a", new "/x": "/a/b/c" becomes "/x/b/c".
                      contentValues.put("referencefolder", referenceFolder.replaceFirst(Pattern.quote(oldFolder), Matcher.quoteReplacement(newFolder)));
                      String rowSelection = "referencefolder" + " = " + DatabaseUtils.sqlEscapeString(referenceFolder);
                      ContentResolver cs1=context.getContentResolver();
                      cs1.update(MyIDriveOnlineProvider.cacheInfoUri, contentValues, rowSelection, null);
                  }
              } while (cursor.moveToNext());
              // True once any candidate row was found, even if none passed the prefix test.
              found = true;
          }
          if (cursor == null) {
              return found;
          }
      }catch (Exception unused) {
          if (cursor != null) {
              cursor.close();
          }
          return found;
      }catch (Throwable th) {
          if (cursor != null) {
              cursor.close();
          }
          throw th;
      }

    cursor.close();
    return found;

}




  /**
   * True when at least one row changed.
   */
  public boolean updateFile(ContentValues contentValues, String folder, String fileName) {
      String selection = "filename=" + DatabaseUtils.sqlEscapeString(fileName) + " AND " + "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(folder);
  	  ContentResolver cs=context.getContentResolver();
     if (cs.update(MyIDriveOnlineProvider.cacheInfoUri, contentValues, selection, null) > 0) {
         return true;
     }
      return false;
 

  }

  /**
   * The new name comes from contentValues "filename". The result reflects only the row update, not the child rename.
   */
  public boolean updateAndRenameFolder(ContentValues contentValues, String oldFolder, String newFolder, String oldFileName) {
      String newPath;
      boolean updated = false;
      String selection = "filename=" + DatabaseUtils.sqlEscapeString(oldFileName) + " AND " + "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(oldFolder);
      ContentResolver cs=context.getContentResolver();
      if (cs.update(MyIDriveOnlineProvider.cacheInfoUri, contentValues, selection, null) > 0) {
          updated = true;
      }
      // Build the new path from the new file name and the old path from the old one
      if (oldFolder.endsWith("/")) {
          if (newFolder.endsWith("/")) {
              newPath = newFolder + contentValues.get("filename");
          } else {
              newPath = newFolder + "/" + contentValues.get("filename");
          }
          oldFolder = oldFolder + oldFileName;
      } else {
          if (newFolder.endsWith("/")) {
              newPath = newFolder + contentValues.get("filename");
          } else {
              newPath = newFolder + "/" + contentValues.get("filename");
          }
          oldFolder = oldFolder + "/" + oldFileName;
      }
      // E.g. oldFolder "/a", newFolder "/b", oldFileName "x", new name "y" rewrites children of "/a/x" to "/b/y".
      renameFolder(newPath, oldFolder);
      return updated;

  }
}
