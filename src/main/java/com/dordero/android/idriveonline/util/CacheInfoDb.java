package com.dordero.android.idriveonline.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

/**
 * Reads and writes the cache info table through the content resolver.
 */
public class CacheInfoDb extends DBAdapter {
    private Context ctx = null;

    /**
     * @param context Context calling the db operation.
     */
    public CacheInfoDb(Context context) {
        super(context);
        ctx = context;
    }

    /**
     * @param initialValues Content values of the saved file.
     */
    public void insertFileInfo(ContentValues initialValues) {

        ctx.getContentResolver().insert(MyIDriveOnlineProvider.CONTENT_URI_CACHE_INFO_TABLE, initialValues);

    }

    /**
     * delete all data from table
     *
     * @return number of deleted rows
     */
    public int deleteFileTable() {

        return ctx.getContentResolver().delete(
                MyIDriveOnlineProvider.CONTENT_URI_CACHE_INFO_TABLE, null, null);

    }

    /**
     * Delete the file's data from database for the given key name.
     *
     * @return Integer count of no.of files deleted.
     */
    public int deleteFileTableData(String referenceFolder, String rowName) {
        // Values are quoted with sqlEscapeString because they are concatenated into the selection.
        // For example, "it's" becomes 'it''s'.
        String with = "filename" + "=" + DatabaseUtils.sqlEscapeString(rowName)
                + " AND referencefolder" + "=" + DatabaseUtils.sqlEscapeString(referenceFolder);
        int x = ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_CACHE_INFO_TABLE, with, null);

        // Entries below the deleted item are removed only when its own row was found. For example,
        // "/a" and "b" give the prefix "/a/b"; the "/" is added only when the folder lacks one.
        if (x > 0) {
            if (referenceFolder.endsWith("/")) {
                deleteRelatedTuples(referenceFolder + rowName);
            } else {
                deleteRelatedTuples(referenceFolder + "/" + rowName);
            }
        }
        return x;
    }

    public int deleteRelatedTuples(String referFolder) {
        try {
            String where = "referencefolder";
            // The prefix is the path plus "/", compared with exact case (LIKE ignores case and takes _ and % as wildcards).
            where = "(" + where + " = ? OR substr(" + where + ", 1, length(?)) = ?)";
            String wslikeArgs[] = new String[3];
            wslikeArgs[0] = referFolder;
            wslikeArgs[1] = wslikeArgs[2] = referFolder + (referFolder.endsWith("/") ? "" : "/");
            ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_CACHE_INFO_TABLE, where, wslikeArgs);

        } catch (Exception e) {
        }
        // Always returns 0, whatever was deleted. Errors are swallowed.
        return 0;
    }

    /**
     * The caller owns the returned cursor and must close it. Returns null on SQLException.
     */
    public Cursor getAllFiles(String referencefolder) {
        String with = "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(referencefolder);

        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_CACHE_INFO_TABLE, null,
                    with, null, null);
            return c;
        } catch (SQLException e) {
            return null;
        }

    }

    /**
     * Check if version is same or not
     *
     * @param lastmodifieddate
     * @param referenceFolder
     * @param rowName
     * @return
     */
    public boolean isVersionSame(String lastmodifieddate, String referenceFolder, String rowName) {
        // True only if a row matches the folder, the name and the modified date exactly.
        String with = "referencefolder"
                + "="
                + DatabaseUtils.sqlEscapeString(referenceFolder)
                + " AND " + "filename"
                + "="
                + DatabaseUtils.sqlEscapeString(rowName)
                + " AND " + "lastmodifieddate"
                + "="
                + DatabaseUtils.sqlEscapeString(lastmodifieddate)
                + "";
        Cursor c = null;
        boolean status = false;
        try {
            c = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_CACHE_INFO_TABLE, null,
                    with, null, null);
            if (c != null && c.getCount() > 0) {
                status = true;
            }

        } catch (Exception e) {
        } finally {
            if (c != null)
                c.close();
        }
        return status;
    }

    /**
     * Check if version is same or not
     *
     * @param lastmodifieddate
     * @param referenceFolder
     * @param rowName
     * @param version
     * @return
     */
    public boolean isVersionSameOtherFiles(String lastmodifieddate, String referenceFolder, String rowName, String version) {
        // Same check as isVersionSame, with the version also required to match.
        String with = "referencefolder"
                + "="
                + DatabaseUtils.sqlEscapeString(referenceFolder)
                + " AND " + "filename"
                + "="
                + DatabaseUtils.sqlEscapeString(rowName)
                + " AND " + "lastmodifieddate"
                + "="
                + DatabaseUtils.sqlEscapeString(lastmodifieddate)
                + " AND " + "version"
                + "="
                + DatabaseUtils.sqlEscapeString(version) + "";
        Cursor c = null;
        boolean status = false;
        try {
            c = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_CACHE_INFO_TABLE, null,
                    with, null, null);
            if (c != null && c.getCount() > 0) {
                status = true;
            }

        } catch (Exception e) {
        } finally {
            if (c != null)
                c.close();
        }
        return status;
    }

    /**
     * @param referencefolder
     * @return cursor over the non-favorite files of the folder
     */
    public Cursor getFilesToDelete(String referencefolder) {
        // Rows with a null isFav are also excluded, because in SQL "!=" with NULL is never true.
        String with = "referencefolder"
                + "="
                + DatabaseUtils.sqlEscapeString(referencefolder)
                + " AND "
                + "isFav"
                + " != "
                + DatabaseUtils.sqlEscapeString("1");
        Cursor c = null;
        try {
            String[] projection = new String[]{"_id", "filename",
                    "referencefolder"};

            c = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_CACHE_INFO_TABLE, projection,
                    with, null, null);

        } catch (SQLException e) {
            return null;
        }
        return c;
    }

    /* Update file's info which is already in database
     *
     */

    /**
     * @param newFileName      Content values holding the new file name
     * @param parentPath       Should be in the form <parent-path>/
     * @param newParentPath    New parent path of the file
     * @param oldFileNameParam Should be in the form <old file name>
     * @return true if update is successful false otherwise.
     */
    public boolean updateFileDetailsForRename(ContentValues newFileName, String parentPath,
                                              String newParentPath, String oldFileNameParam) {
        boolean isDone = false;
        String with = "filename"
                + "="
                + DatabaseUtils.sqlEscapeString(oldFileNameParam)
                + " AND "
                + "referencefolder"
                + "="
                + DatabaseUtils.sqlEscapeString(parentPath);
        // Entries below the item are moved whether or not this update matched a row.
        isDone = ctx.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_CACHE_INFO_TABLE,
                newFileName, with, null) > 0;

        // Joins each path with "/" only when it lacks one. For example, "/docs/" and "a" give the
        // old prefix "/docs/a", and "/docs" with filename "b" gives "/docs/b". newFileName must
        // carry a "filename" entry.
        if (parentPath.endsWith("/")) {
            if (newParentPath.endsWith("/")) {
                renameRelatedTuples(newParentPath + newFileName.get("filename"),
                        parentPath + oldFileNameParam);
            } else {
                renameRelatedTuples(newParentPath + "/" + newFileName.get("filename"),
                        parentPath + oldFileNameParam);
            }
        } else {
            if (newParentPath.endsWith("/")) {
                renameRelatedTuples(newParentPath + newFileName.get("filename"),
                        parentPath + "/" + oldFileNameParam);
            } else {
                renameRelatedTuples(newParentPath + "/" + newFileName.get("filename"),
                        parentPath + "/" + oldFileNameParam);
            }
        }
        return isDone;
    }

    /**
     * @param newPath New Reference path for the renamed file / folder.
     * @param oldPath To check against only the given prepended parent path.
     * @return true if matching rows were found, false otherwise.
     */
    public boolean renameRelatedTuples(String newPath, String oldPath) {
        Cursor c = null;
        boolean isDone = false;
        try {
            String[] projection = new String[]{"_id", "referencefolder", "filename"};
            String wherekey = "referencefolder";
            wherekey = wherekey + " " + "LIKE" + " " + "?";
            String whereArgs[] = new String[1];
            // Candidates come from a LIKE prefix match on the path.
            whereArgs[0] = oldPath + "%";
            c = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_CACHE_INFO_TABLE, projection, wherekey,
                    whereArgs, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                do {
                    String rFolder = c.getString(1);
                    ContentValues newFileName = new ContentValues();
                    // Rechecks against the path, since SQLite LIKE ignores ASCII case, and
                    // skips sibling folders that only share the name's beginning.
                    if (rFolder.equals(oldPath) || rFolder.startsWith(oldPath.endsWith("/") ? oldPath : oldPath + "/")) {
                        // Only the leading prefix is replaced: "/docs/a/x" becomes "/docs/b/x".
                        newFileName.put("referencefolder", newPath + rFolder.substring(oldPath.length()));
                        String with = "referencefolder = " + DatabaseUtils.sqlEscapeString(rFolder);
                        ctx.getContentResolver().update(
                                MyIDriveOnlineProvider.CONTENT_URI_CACHE_INFO_TABLE,
                                newFileName, with, null);
                    }
                } while (c.moveToNext());
                // True when any candidate rows were found, even if none of them was updated.
                isDone = true;
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return isDone;
    }

    /**
     * True only if a row with this file name and folder exists. A null cursor or any error gives
     * false.
     */
    public boolean isFilePresent(String lastModifiedDate, String referencefolder,
                                 String filename) {
        boolean isPresent = true;
        String with = "filename"
                + "="
                + DatabaseUtils.sqlEscapeString(filename)
                + " AND "
                + "referencefolder"
                + "="
                + DatabaseUtils.sqlEscapeString(referencefolder);
        Cursor c = null;
        try {
            String[] projection = new String[]{"_id"};

            c = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_CACHE_INFO_TABLE, projection,
                    with, null, null);
            if (c != null) {
                c.moveToFirst();
                if (c.getCount() <= 0) {
                    isPresent = false;
                }
            } else {
                isPresent = false;
            }
        } catch (Exception e) {
            isPresent = false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return isPresent;
    }

    /**
     * Updates only the exact row. Nothing below the item is changed.
     */
    public boolean updateFileDetailsForFAV(ContentValues newFileName,
                                           String parentPath, String oldFileNameParam) {
        boolean isDone = false;
        String with = "filename"
                + "="
                + DatabaseUtils.sqlEscapeString(oldFileNameParam)
                + " AND "
                + "referencefolder"
                + "="
                + DatabaseUtils.sqlEscapeString(parentPath);

        isDone = ctx.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_CACHE_INFO_TABLE,
                newFileName, with, null) > 0;

        return isDone;
    }
}
