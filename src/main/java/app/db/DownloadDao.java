/*
 * Reads and writes rows of the download table through the content resolver at
 * MyIDriveOnlineProvider.downloadInfoUri, matching mostly on the source file path, the status
 * column and the sync and share flag columns. Each selection is built by joining column names with
 * values quoted by DatabaseUtils.sqlEscapeString, and no selection arguments are passed. Queries
 * read the first row or walk every row, then close the cursor in a finally block and ignore errors
 * from closing. When a query throws SQLException, the method returns its starting value: an empty
 * string, null, zero, or an empty or partly filled collection.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.util.Log;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.BaseDatabaseHelper;

public class DownloadDao extends BaseDatabaseHelper {
    /**
     * Kept from the constructor and used for every content resolver call below.
     */
    Context context;

    public DownloadDao(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Passes no selection, so no row filter is applied; the result is the row count the provider
     * reports as deleted.
     */
    public int deleteAll() {
        return this.context.getContentResolver().delete(MyIDriveOnlineProvider.downloadInfoUri, null, null);
    }

    /**
     * sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so the
     * path a'b becomes the literal 'a''b' and cannot end the string early.
     */
    public int deleteBySrcPath(String srcPath) {
        String selection = "downloadsrcfilepath=" + DatabaseUtils.sqlEscapeString(srcPath);
        return this.context.getContentResolver().delete(MyIDriveOnlineProvider.downloadInfoUri, selection, null);
    }

    public int deleteByStatus(String status) {
        String selection = "downloadfilestatus=" + DatabaseUtils.sqlEscapeString(status);
        return this.context.getContentResolver().delete(MyIDriveOnlineProvider.downloadInfoUri, selection, null);
    }

    /**
     * Deletes only rows whose share flag is "1" or "2". The parentheses are needed because AND
     * binds tighter than OR; without them, every row with flag "2" would be deleted whatever its
     * status.
     */
    public int deleteSharedByStatus(String status) {
        String selection = "downloadfilestatus=" + DatabaseUtils.sqlEscapeString(status) + " AND (downloadisfromshare=" + DatabaseUtils.sqlEscapeString("1") + " OR downloadisfromshare=" + DatabaseUtils.sqlEscapeString("2") + ")";
        return this.context.getContentResolver().delete(MyIDriveOnlineProvider.downloadInfoUri, selection, null);
    }

    /**
     * Returns the status of the first matching row, or an empty string when no row matches or the
     * query fails. No sort order is given, so with several rows for one path, which row comes
     * first is up to the provider.
     */
    public String getStatusByPath(String srcPath) {
        String status = "";
        String selection = "downloadsrcfilepath=" + DatabaseUtils.sqlEscapeString(srcPath);
        Cursor cursor = null;

        try {
            cursor = this.context.getContentResolver().query(MyIDriveOnlineProvider.downloadInfoUri, null, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                status = cursor.getString(cursor.getColumnIndex("downloadfilestatus"));
            }
        } catch (SQLException exception) {
            System.out.println("error in query :::" + exception);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                }
            }
        }

        return status;
    }

    /**
     * Builds the full path with exactly one slash between directory and name, so "/docs" or
     * "/docs/" with "a.txt" both give "/docs/a.txt". The row must also match the share flag; an
     * empty string is returned when nothing matches.
     */
    public String getStatusByPathAndShare(String srcDirPath, String fileName, String newline, String isFromShare) {
        String status = "";
        String path;
        if (srcDirPath.endsWith("/")) {
            path = srcDirPath + fileName;
        } else {
            path = srcDirPath + "/" + fileName;
        }
        String selection = "downloadsrcfilepath=" + DatabaseUtils.sqlEscapeString(path) + " AND downloadisfromshare=" + DatabaseUtils.sqlEscapeString(isFromShare);
        Cursor cursor = null;

        try {
            cursor = this.context.getContentResolver().query(MyIDriveOnlineProvider.downloadInfoUri, null, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                status = cursor.getString(cursor.getColumnIndex("downloadfilestatus"));
            }
        } catch (SQLException exception) {
            System.out.println("error in query :::" + exception);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                }
            }
        }

        return status;
    }

    /**
     * Counts rows still pending or running, meaning status "new", "started" or "fileinqueue",
     * whose sync flag equals the argument. Returns 0 when none match or the query fails.
     */
    public int countActiveByStatus(String isFromSync) {
        int count = 0;
        // The status alternatives are grouped so that the sync flag condition applies to all
        // three; without the parentheses, only "fileinqueue" rows would be filtered by the flag.
        String selection = "(downloadfilestatus=" + DatabaseUtils.sqlEscapeString("new") + " OR downloadfilestatus=" + DatabaseUtils.sqlEscapeString("started") + " OR downloadfilestatus=" + DatabaseUtils.sqlEscapeString("fileinqueue") + ") AND downloadisfromsync=" + DatabaseUtils.sqlEscapeString(isFromSync);
        Cursor query = null;
        try {
            query = this.context.getContentResolver().query(MyIDriveOnlineProvider.downloadInfoUri, null, selection, null, null);
            if (query != null && query.getCount() > 0) {
                count = query.getCount();
            }
        } catch (SQLException e) {
            System.out.println("error in query :::" + e);
        } finally {
            if (query != null) {
                try {
                    query.close();
                } catch (Exception e2) {
                }
            }
        }
        return count;
    }

    /**
     * Works like getStatusByPath, but returns null instead of an empty string when no row matches
     * or the query fails, and it prints nothing on failure. The spaces around "=" make no
     * difference to SQL.
     */
    public String findStatusByPath(String path) {
        String status = null;
        String selection = "downloadsrcfilepath = " + DatabaseUtils.sqlEscapeString(path);
        Cursor cursor = null;
        try {
            cursor =  this.context.getContentResolver().query(MyIDriveOnlineProvider.downloadInfoUri, null, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                status = cursor.getString(cursor.getColumnIndex("downloadfilestatus"));
            }
        } catch (SQLException e) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e2) {
                }
            }
        }

        return status;
    }

    /**
     * Reads the lowest _id row that matches both path and status into a map of seven columns, each
     * keyed by its column name. Returns null when no row matches.
     */
    public HashMap<String, String> getItemByPathAndStatus(String path, String status) {
        Cursor cursor = null;
        String columnName = null;
        int columnIndex = 0;
        HashMap<String, String> hashMap = null;
        String selection = "downloadsrcfilepath=" + DatabaseUtils.sqlEscapeString(path) + " AND downloadfilestatus=" + DatabaseUtils.sqlEscapeString(status);
        try {
            cursor = this.context.getContentResolver().query(MyIDriveOnlineProvider.downloadInfoUri, null, selection, null, "_id");
            // Returning from inside try still runs the finally block, so the cursor is closed on
            // this path too.
            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            } else {
                cursor.moveToFirst();
                columnName =  "downloadsrcfilepath";
                columnIndex = cursor.getColumnIndex(columnName);
                String columnName0 = "downloadisfromsync";
                int columnIndex0 = cursor.getColumnIndex(columnName0);
                String columnName2 = "downloaddestfilepath";
                int columnIndex2 = cursor.getColumnIndex(columnName2);
                String columnName3 = "device_id_byserver";
                int columnIndex3 = cursor.getColumnIndex(columnName3);
                String columnName4 = "downloadisfromshare";
                int columnIndex4 = cursor.getColumnIndex(columnName4);
                String columnName5 = "filename";
                int columnIndex5 = cursor.getColumnIndex(columnName5);
                String columnName6 = "downloadfileversion";
                int columnIndex6 = cursor.getColumnIndex(columnName6);
                hashMap = new HashMap<>();
                hashMap.put(columnName, cursor.getString(columnIndex));
                hashMap.put(columnName0, cursor.getString(columnIndex0));
                hashMap.put(columnName2, cursor.getString(columnIndex2));
                hashMap.put(columnName3, cursor.getString(columnIndex3));
                hashMap.put(columnName4, cursor.getString(columnIndex4));
                hashMap.put(columnName5, cursor.getString(columnIndex5));
                hashMap.put(columnName6, cursor.getString(columnIndex6));
                return hashMap;
            }
        } catch (SQLException e) {
            System.out.println("error in query :::" + e);
            // a failure while reading values still returns what was filled in so far
            return hashMap;
        } finally {
            // The isClosed check keeps a cursor that was already closed from being closed a second
            // time.
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e3) {
                }
            }
        }
    }

    /**
     * Rows are sorted by downloadfilelmd, ascending by default, so the row with the smallest value
     * is used. Unlike getItemByPathAndStatus, this returns an empty map rather than null when
     * nothing matches, and it holds only five columns, without file name or version.
     */
    public HashMap<String, String> getItemByStatus(String status) {
        String selection = "downloadfilestatus=" + DatabaseUtils.sqlEscapeString(status);
        Cursor cursor = null;
        HashMap<String, String> info = new HashMap<>();
        try {
            cursor = this.context.getContentResolver().query(MyIDriveOnlineProvider.downloadInfoUri, null, selection, null, "downloadfilelmd");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int sourcepathIndex = cursor.getColumnIndex("downloadsrcfilepath");
                int issynIndex = cursor.getColumnIndex("downloadisfromsync");
                int destIndex = cursor.getColumnIndex("downloaddestfilepath");
                int issharedIndex = cursor.getColumnIndex("downloadisfromshare");
                int deviceidIndex = cursor.getColumnIndex("device_id_byserver");
                info.put("downloadsrcfilepath", cursor.getString(sourcepathIndex));
                info.put("downloadisfromsync", cursor.getString(issynIndex));
                info.put("downloaddestfilepath", cursor.getString(destIndex));
                info.put("downloadisfromshare", cursor.getString(issharedIndex));
                info.put("device_id_byserver", cursor.getString(deviceidIndex));
            }
        } catch (SQLException e) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e3) {
                }
            }
        }
        return info;
    }

    /**
     * Collects the source path of every row with the given status. The list is created before the
     * query, so callers get an empty list rather than null when nothing matches or the query
     * fails.
     */
    public ArrayList<String> listPathsByStatus(String status) {
        String selection = "downloadfilestatus=" + DatabaseUtils.sqlEscapeString(status);
        Cursor cursor = null;
        ArrayList<String> list = null;
        try {
            list = new ArrayList<>();
            cursor = this.context.getContentResolver().query(MyIDriveOnlineProvider.downloadInfoUri, null, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Each pass adds the current row before moving on; the loop stops when moveToNext
                // reports there is no row after the last one.
                while (true) {
                    list.add(cursor.getString(cursor.getColumnIndex("downloadsrcfilepath")));
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        } catch (SQLException e2) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e4) {
                }
            }
        }
        return list;
    }

    /**
     * Same as listPathsByStatus, but only for rows whose share flag is "1" or "2", using the same
     * parenthesised OR as deleteSharedByStatus.
     */
    public ArrayList<String> listSharedPathsByStatus(String status) {
        String selection = "downloadfilestatus=" + DatabaseUtils.sqlEscapeString(status) + " AND (downloadisfromshare=" + DatabaseUtils.sqlEscapeString("1") + " OR downloadisfromshare=" + DatabaseUtils.sqlEscapeString("2") + ")";
        Cursor cursor = null;
        ArrayList<String> paths = null;
        try {
            paths = new ArrayList<>();
            cursor = this.context.getContentResolver().query(MyIDriveOnlineProvider.downloadInfoUri, null, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    paths.add(cursor.getString(cursor.getColumnIndex("downloadsrcfilepath")));
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e2) {
                }
            }
        }
        return paths;
    }

    /**
     * When status2 is null, only status1 is matched. For example, ("new", null) selects
     * downloadfilestatus='new', and ("new", "started") selects either status. Returns the source
     * path of the row with the smallest downloadfilelmd, or null when none match.
     */
    public String findPathByStatuses(String status1, String status2) {
        String selection;
        Cursor cursor = null;
        String srcPath = null;
        if (status2 == null) {
            selection = "downloadfilestatus=" + DatabaseUtils.sqlEscapeString(status1);
        } else {
            selection = "downloadfilestatus=" + DatabaseUtils.sqlEscapeString(status1) + " OR downloadfilestatus=" + DatabaseUtils.sqlEscapeString(status2);
        }
        try {
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.downloadInfoUri, null, selection, null, "downloadfilelmd");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                srcPath = cursor.getString(cursor.getColumnIndex("downloadsrcfilepath"));
            }
        } catch (SQLException e) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e2) {
                }
            }
        }

        return srcPath;
    }

    /**
     * Counts every row at the URI. Returns 0 when the table is empty or the query fails.
     */
    public int countAll() {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = this.context.getContentResolver().query(MyIDriveOnlineProvider.downloadInfoUri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getCount();
            }
        } catch (SQLException e) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e2) {
                }
            }
        }
        return count;
    }

    /**
     * The URI returned by the resolver for the new row is not kept, so callers cannot learn the
     * new row's id here.
     */
    public void insert(ContentValues contentValues) {
        this.context.getContentResolver().insert(MyIDriveOnlineProvider.downloadInfoUri, contentValues);
    }

    /**
     * True only when at least one row matches all four values: path, version, sync flag and device
     * id. Any exception, not just SQLException, results in false.
     */
    public boolean exists(String filePath, String fileVersion, String isFromSync, String deviceIDByServer) {
        String selection = "downloadsrcfilepath=" + DatabaseUtils.sqlEscapeString(filePath) + " AND downloadfileversion=" + DatabaseUtils.sqlEscapeString(fileVersion) + " AND downloadisfromsync=" + DatabaseUtils.sqlEscapeString(isFromSync) + " AND device_id_byserver=" + DatabaseUtils.sqlEscapeString(deviceIDByServer);
        Cursor cursor = null;
        boolean exist = false;
        try {
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.downloadInfoUri, null, selection, null, null);
            if (cursor != null) {
                // The result of moveToFirst is ignored; only the row count decides the answer.
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    exist = true;
                }
            }
        } catch (Exception exception) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return exist;
    }

    /**
     * Requires the share flag to be exactly "1", whereas the shared list and delete methods also
     * accept "2". Returns false when no row matches or on any exception.
     */
    public boolean existsShared(String path, String fileVersion, String deviceIDByServer) {
        String selection =
                "downloadsrcfilepath=" + DatabaseUtils.sqlEscapeString(path) + " AND downloadfileversion=" + DatabaseUtils.sqlEscapeString(fileVersion) + " AND downloadisfromshare=" + DatabaseUtils.sqlEscapeString("1") + " AND device_id_byserver=" + DatabaseUtils.sqlEscapeString(deviceIDByServer);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.downloadInfoUri, null, selection, null, null);
            boolean exist = false;
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    exist = true;
                }
            }
            // Returning from inside try still runs the finally block, so the cursor is closed
            // before the value reaches the caller.
            return exist;
        } catch (Exception e) {
            System.out.println("error in query :::" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns the share flag of the lowest _id row for the path, or an empty string when there is
     * none or the query fails.
     */
    public String getShareFlag(String path) {
        String val = "";
        String selection = "downloadsrcfilepath=" + DatabaseUtils.sqlEscapeString(path);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.downloadInfoUri, null, selection, null, "_id");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                val = cursor.getString(cursor.getColumnIndex("downloadisfromshare"));
            }
        } catch (SQLException e) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e2) {
                }
            }
        }

        return val;
    }

    /**
     * Joins the path the same way as getStatusByPathAndShare, then writes the given values into
     * every row that matches both the path and the sync flag.
     */
    public void updateByPathAndSync(ContentValues contentValues, String srcDirPath, String fileName, String isFromSync) {
        String path;
        if (srcDirPath.endsWith("/")) {
            path = srcDirPath + fileName;
        } else {
            path = srcDirPath + "/" + fileName;
        }
        String selection = "downloadsrcfilepath=" + DatabaseUtils.sqlEscapeString(path) + " AND downloadisfromsync=" + DatabaseUtils.sqlEscapeString(isFromSync);
        context.getContentResolver().update(MyIDriveOnlineProvider.downloadInfoUri, contentValues, selection, null);
        Log.e("", "");
    }

    /**
     * Moves every row with the first status to the second. For example, updateStatus("started",
     * "new") sets all "started" rows back to "new".
     */
    public void updateStatus(String status, String val) {
        ContentValues values = new ContentValues();
        values.put("downloadfilestatus", val);
        String selection = "downloadfilestatus=" + DatabaseUtils.sqlEscapeString(status);
        context.getContentResolver().update(MyIDriveOnlineProvider.downloadInfoUri, values, selection, null);
        Log.e("", "");
    }
}
