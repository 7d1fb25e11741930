/*
 * Keeps a table of file records (name, folder path, type, size, version, dates, device and upload
 * flags) behind a content provider's file-info URI, and reads, counts, updates and deletes those
 * records through the Context's ContentResolver. Most methods find a record by its folder path and
 * file name, building the selection from values passed through DatabaseUtils.sqlEscapeString.
 * Moving or deleting an entry is followed by a pass over rows whose folder path is the entry's own
 * path or lies under it, so records inside a moved or removed folder follow their parent. The
 * query methods that return a Cursor leave closing it to the caller, while the others close their
 * cursor before returning a plain value.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.util.HashMap;

public class FileInfoStore extends BaseDatabaseHelper {

    /**
     * Used for every ContentResolver call and to read the sort setting in currentSortOrder.
     */
    Context context;

    public FileInfoStore(Context context) {

        super(context);
        this.context = context;
    }

    /**
     * Rows for the current device come first, then other device rows, then rows grouped by
     * filetype, and within a group by file name without regard to case.
     */
    private String sortOrderByName() {

        return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.filename COLLATE NOCASE";

    }

    /**
     * Same leading keys as sortOrderByName, but within a filetype group the newest
     * lastmodifieddate comes first.
     */
    private String sortOrderByDate() {

        return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.lastmodifieddate DESC";
    }

    /**
     * "SORTA2Z" in any letter case selects the name order. Every other value returned by the
     * setting falls back to the date order.
     */
    private String currentSortOrder() {
        String orderby = "";

        String sort_technique = AppUtils.getSortTechnique(context);

        if (sort_technique.equalsIgnoreCase("SORTA2Z")) {
            orderby = sortOrderByName();
        } else {
            orderby = sortOrderByDate();
        }

        return orderby;
    }

    /**
     * Only the filename comparison ignores case, so "Report.PDF" matches "report.pdf", but
     * referencefolder must match exactly. Returns the provider's count of updated rows.
     */
    public int updateFileIgnoreCase(ContentValues contentValues, String referenceFolder, String filename) {

        int updateRowCount = 0;

        String where = "filename=" + DatabaseUtils.sqlEscapeString(filename)
                + " COLLATE NOCASE AND referencefolder="
                + DatabaseUtils.sqlEscapeString(referenceFolder);

        updateRowCount = context.getContentResolver().update(MyIDriveOnlineProvider.fileInfoUri, contentValues, where,
                null);

        return updateRowCount;
    }

    /**
     * Exact match on both filename and referencefolder. The provider's row count is reduced to
     * true when at least one row changed.
     */
    public boolean updateFile(ContentValues contentValues, String referenceFolder, String filename) {

        boolean flag = false;
        int updateRowCount = 0;

        String where = "filename=" + DatabaseUtils.sqlEscapeString(filename)
                + " AND referencefolder="
                + DatabaseUtils.sqlEscapeString(referenceFolder);

        updateRowCount = context.getContentResolver().update(MyIDriveOnlineProvider.fileInfoUri, contentValues, where,
                null);

        if (updateRowCount > 0) {
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Updates the entry's own row, and on success moves every descendant record by rewriting
     * folder paths. The new file name is read from contentValues, not from the filename argument.
     */
    public boolean moveFileEntry(ContentValues contentValues, String referenceFolder, String destinationFolder,
                                 String filename) {

        boolean flag = false;

        String where = "filename=" + DatabaseUtils.sqlEscapeString(filename)
                + " AND referencefolder="
                + DatabaseUtils.sqlEscapeString(referenceFolder);

        int updateRowCount = context.getContentResolver().update(MyIDriveOnlineProvider.fileInfoUri, contentValues,
                where, null);

        if (updateRowCount > 0) {
            flag = true;
        } else {
            flag = false;
        }


        // Descendant paths are touched only when the entry's own row was found and updated.
        if (flag) {

            String oldFolder = null;
            String newFolder = null;

            // Only oldFolder depends on the trailing slash of referenceFolder. Both branches build
            // newFolder the same way. Example: referenceFolder "/docs", filename "a",
            // destinationFolder "/arch", new filename "b" give oldFolder "/docs/a" and newFolder
            // "/arch/b".
            if (referenceFolder.endsWith("/")) {
                if (destinationFolder.endsWith("/")) {
                    newFolder = destinationFolder + contentValues.get("filename");
                } else {
                    newFolder = destinationFolder + "/" + contentValues.get("filename");
                }

                oldFolder = referenceFolder + filename;
            } else {
                if (destinationFolder.endsWith("/")) {
                    newFolder = destinationFolder + contentValues.get("filename");
                } else {
                    newFolder = destinationFolder + "/" + contentValues.get("filename");
                }

                oldFolder = referenceFolder + "/" + filename;
            }

            renameFolderReferences(newFolder, oldFolder);
        }

        return flag;
    }

    /**
     * A null selection removes every row in the table. The return value is the provider's delete
     * count.
     */
    public int deleteAllFileInfo() {

        int deleteCount = 0;

        deleteCount = context.getContentResolver().delete(MyIDriveOnlineProvider.fileInfoUri, null, null);
        return deleteCount;
    }

    /**
     * Only rows with uploadstatus 'finished' in this exact folder are removed first. The count
     * returned covers only this first delete, not the rows removed by the follow-up prefix delete.
     */
    public int deleteFinishedByFolder(String name, String referenceFolder) {

        int deleteCount = 0;

        String where = "referencefolder="
                + DatabaseUtils.sqlEscapeString(referenceFolder) + " AND "
                + "uploadstatus="
                + DatabaseUtils.sqlEscapeString("finished");

        deleteCount = context.getContentResolver().delete(MyIDriveOnlineProvider.fileInfoUri, where, null);

        if (deleteCount > 0) {

            // The prefix delete also covers the folder itself, as it matches "/docs" as well as
            // paths under "/docs/". It runs only when the direct delete removed something.
            deleteFinishedUnderFolder(referenceFolder);
        }

        return deleteCount;

    }

    /**
     * The name matches without regard to case, but the folder path passed on to
     * deleteFinishedUnderFolder is built from the filename argument as given. Example: "/docs" and
     * "a" give "/docs/a".
     */
    public int deleteFileByName(String referenceFolder, String filename) {

        int deleteCount = 0;

        String where = "filename=" + DatabaseUtils.sqlEscapeString(filename)
                + " COLLATE NOCASE AND referencefolder="
                + DatabaseUtils.sqlEscapeString(referenceFolder);

        deleteCount = context.getContentResolver().delete(MyIDriveOnlineProvider.fileInfoUri, where, null);

        if (deleteCount > 0) {

            String deleteFoler;

            // Avoids a double slash when the folder already ends in "/", so "/" plus "a" becomes
            // "/a".
            if (referenceFolder.endsWith("/")) {
                deleteFoler = referenceFolder + filename;
            } else {
                deleteFoler = referenceFolder + "/" + filename;
            }

            deleteFinishedUnderFolder(deleteFoler);

        }

        return deleteCount;
    }

    /**
     * Removes every row whose uploadstatus is not 'finished'. A row whose uploadstatus is NULL
     * compares as unknown in SQL and is kept.
     */
    public void deleteUnfinishedUploads() {

        String where = "uploadstatus!="
                + DatabaseUtils.sqlEscapeString("finished");
        context.getContentResolver().delete(MyIDriveOnlineProvider.fileInfoUri, where, null);

    }

    /**
     * This removes finished rows whose referencefolder is the given folder or lies under it.
     * Any failure is swallowed, and the returned count is always 0.
     */
    public int deleteFinishedUnderFolder(String folder) {
        int deleteCount = 0;
        try {

            String where;
            String selectArgs[] = null;

            where = "(referencefolder = ? OR substr(referencefolder, 1, length(?)) = ?)" + " AND "
                    + "uploadstatus="
                    + DatabaseUtils.sqlEscapeString("finished");

            // The values are bound arguments rather than concatenated into the selection. The prefix
            // is the path plus "/", compared with exact case, so "/docs" leaves "/docs2" and "/Docs".
            String prefix = folder.endsWith("/") ? folder : folder + "/";
            // The folder fills the equality test. The prefix is bound twice, once to length(?) and
            // once to the comparison, so substr takes exactly as many characters as the prefix
            // has. Example: "/docs" gives prefix "/docs/" of length 6, so row "/docs/x/y" yields
            // "/docs/" and is deleted.
            selectArgs = new String[]{folder, prefix, prefix};
            context.getContentResolver().delete(MyIDriveOnlineProvider.fileInfoUri, where, selectArgs);

        } catch (Exception e) {

        }

        return deleteCount;
    }

    /**
     * Counts rows of one filetype directly in the folder, not in subfolders. The projection does
     * not change the row count. A SQLException leaves the count at 0.
     */
    public int countFilesByType(String folder, String fileT) {
        Cursor c = null;
        int count = 0;
        try {
            String where = "referencefolder="
                    + DatabaseUtils.sqlEscapeString(folder) + " AND filetype"
                    + "=" + DatabaseUtils.sqlEscapeString(fileT);

            String[] projection = {"_id", "filename",
                    "contentlength", "lastmodifieddate",
                    "filetype", "version",
                    "insertiondate", "devicetype",
                    "iscurrentdevice", "isdevice",
                    "referencefolder"};

            c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, projection, where, null, null);

            count = c.getCount();

        } catch (SQLException e) {

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            c = null;
        }
        return count;
    }

    /**
     * Reads the full row of one file, with every column value as a string keyed by its column
     * name.
     */
    public HashMap<String, String> getFileDetails(String filePath, String fileName) {
        Cursor c = null;
        HashMap<String, String> map = null;

        // An empty path is treated as the root, so a file at top level stored under "/" is found
        // when the caller passes "".
        if (filePath.equals("")) {
            filePath = "/";
        }

        String where = "filename=" + DatabaseUtils.sqlEscapeString(fileName) + " AND referencefolder"
                + "=" + DatabaseUtils.sqlEscapeString(filePath);
        try {

            c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, null, where, null, null);

            // Only the first matching row is read. Columns holding NULL are stored as null values
            // in the map. If the query fails or gives no cursor or no row the method returns null.
            if (c != null && c.moveToFirst()) {
                map = new HashMap<String, String>();
                map.put("filename", c.getString(c.getColumnIndex("filename")));
                map.put("filetype", c.getString(c.getColumnIndex("filetype")));
                map.put("contentlength",
                        c.getString(c.getColumnIndex("contentlength")));
                map.put("referencefolder",
                        c.getString(c.getColumnIndex("referencefolder")));
                map.put("version", c.getString(c.getColumnIndex("version")));
                map.put("lastmodifieddate",
                        c.getString(c.getColumnIndex("lastmodifieddate")));
                map.put("insertiondate", c.getString(c.getColumnIndex("insertiondate")));

                map.put("hasthumbnail",
                        c.getString(c.getColumnIndex("hasthumbnail")));
                map.put("isdevice",
                        c.getString(c.getColumnIndex("isdevice")));
                map.put("iscurrentdevice",
                        c.getString(c.getColumnIndex("iscurrentdevice")));
                map.put("devicetype",
                        c.getString(c.getColumnIndex("devicetype")));
                map.put("devicename",
                        c.getString(c.getColumnIndex("devicename")));
                map.put("devicereferencepath",
                        c.getString(c.getColumnIndex("devicereferencepath")));

                map.put("isshortcut",
                        c.getString(c.getColumnIndex("isshortcut")));
                map.put("savedate", c.getString(c.getColumnIndex("savedate")));
                map.put("capturedate",
                        c.getString(c.getColumnIndex("capturedate")));

                map.put("device_id_byserver",
                        c.getString(c.getColumnIndex("device_id_byserver")));

                map.put("chk",
                        c.getString(c.getColumnIndex("chk")));
            }
        } catch (Exception de) {

        } finally {

            if (c != null && !c.isClosed()) {
                c.close();

            }
            c = null;
        }
        return map;
    }

    /**
     * Note the argument order: file name first, then folder path. Returns the lastmodifieddate of
     * the first matching row, or null when no row matches or the query throws.
     */
    public String getLastModifiedDate(String filename, String filePath) {
        Cursor c = null;
        String lastModifiedDate = null;

        String where = "referencefolder=" + DatabaseUtils.sqlEscapeString(filePath) + " AND "
                + "filename=" + DatabaseUtils.sqlEscapeString(filename);
        try {

            String[] projection = {"_id", "lastmodifieddate"};
            c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, projection, where, null, null);
            if (c != null && c.getCount() > 0) {

                c.moveToFirst();
                lastModifiedDate = c.getString(c.getColumnIndex("lastmodifieddate"));
            }
        } catch (Exception e) {

        } finally {

            if (c != null && !c.isClosed()) {

                c.close();
            }
            c = null;
        }
        return lastModifiedDate;
    }

    /**
     * Same lookup as getLastModifiedDate, returning contentlength as stored text. The result is
     * null when no row matches.
     */
    public String getContentLength(String filename, String filePath) {
        Cursor c = null;
        String contentLength = null;

        String where = "referencefolder=" + DatabaseUtils.sqlEscapeString(filePath) + " AND "
                + "filename=" + DatabaseUtils.sqlEscapeString(filename);
        try {

            String[] projection = {"_id", "contentlength"};
            c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, projection, where, null, null);
            if (c != null && c.getCount() > 0) {

                c.moveToFirst();
                contentLength = c.getString(c.getColumnIndex("contentlength"));
            }
        } catch (Exception e) {

        } finally {

            if (c != null && !c.isClosed()) {

                c.close();
            }
            c = null;
        }
        return contentLength;
    }

    /**
     * args[0] is the file name and args[1] the folder path. With exactly two arguments there is no
     * sync filter. With three or more, args[2] must equal isfromsync, and any further arguments
     * are ignored.
     */
    public HashMap<String, String> getFileSyncInfo(String... args) {
        Cursor c = null;
        HashMap<String, String> map = null;

        String where = null;

        if (args.length == 2) {
            where = "referencefolder=" + DatabaseUtils.sqlEscapeString(args[1]) + " AND "
                    + "filename=" + DatabaseUtils.sqlEscapeString(args[0]);
        } else {
            where = "referencefolder=" + DatabaseUtils.sqlEscapeString(args[1]) + " AND "
                    + "filename=" + DatabaseUtils.sqlEscapeString(args[0]) + " AND "
                    + "isfromsync=" + DatabaseUtils.sqlEscapeString(args[2]);
        }

        try {

            String[] projection = {"version", "contentlength",
                    "lastmodifieddate", "device_id_byserver",
                    "chk"};
            c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, projection, where, null, null);

            // Fills the map from the first matching row only. Any exception, including one after
            // the map is created, makes the method return null.
            if (c != null && c.getCount() > 0) {
                map = new HashMap<String, String>();

                c.moveToFirst();

                map.put("version", c.getString(c.getColumnIndex("version")));
                map.put("contentlength",
                        c.getString(c.getColumnIndex("contentlength")));
                map.put("lastmodifieddate",
                        c.getString(c.getColumnIndex("lastmodifieddate")));

                map.put("device_id_byserver",
                        c.getString(c.getColumnIndex("device_id_byserver")));
                map.put("chk", c.getString(c.getColumnIndex("chk")));

            }
        } catch (Exception e) {
            map = null;
        } finally {

            if (c != null && !c.isClosed()) {

                c.close();
            }
            c = null;
        }
        return map;
    }

    /**
     * Same lookup pattern as getLastModifiedDate. Returns the version of the first match, or null.
     */
    public String getFileVersion(String filename, String filePath) {
        Cursor c = null;
        String version = null;

        String where = "referencefolder=" + DatabaseUtils.sqlEscapeString(filePath) + " AND "
                + "filename=" + DatabaseUtils.sqlEscapeString(filename);
        try {

            String[] projection = {"_id", "version"};
            c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, projection, where, null, null);
            if (c != null && c.getCount() > 0) {

                c.moveToFirst();
                version = c.getString(c.getColumnIndex("version"));
            }
        } catch (Exception e) {

        } finally {

            if (c != null && !c.isClosed()) {

                c.close();
            }
            c = null;
        }
        return version;
    }

    /**
     * The projection names columns of both fileinfo and downloadinfo, so the query behind
     * fileInfoIdUri has to cover both tables. The selection and sort order are passed through
     * unchanged. The caller owns the returned cursor and must close it. The result is null if a
     * SQLException is thrown.
     */
    public Cursor queryFileListForDownload(String columnNames, String where, String sortOrder) {
        Cursor c = null;

        try {
            String[] projection = {"fileinfo._id",
                    "downloadinfo.downloadfilestatus",
                    "fileinfo.filename",
                    "fileinfo.contentlength",
                    "fileinfo.lastmodifieddate",
                    "fileinfo.savedate",
                    "fileinfo.filetype",
                    "fileinfo.hasthumbnail",
                    "fileinfo.version",
                    "fileinfo.referencefolder",
                    "fileinfo.devicetype",
                    "fileinfo.isdevice",
                    "fileinfo.isshortcut",
                    "fileinfo.uploadstatus",
                    "fileinfo.filesrcpath",
                    "fileinfo.device_id_byserver"
            };
            c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoIdUri, projection, where, null, sortOrder);
        } catch (SQLException e) {

        }

        return c;
    }


    /**
     * Same count as countFilesByType. The extra devicereferencepath column in the projection does
     * not change the number of rows.
     */
    public int countFilesByTypeWithPath(String folder, String fileT) {
        Cursor c = null;
        int count = 0;
        try {
            String where = "referencefolder="
                    + DatabaseUtils.sqlEscapeString(folder) + " AND filetype"
                    + "=" + DatabaseUtils.sqlEscapeString(fileT);

            String[] projection = {"_id", "filename",
                    "contentlength", "lastmodifieddate",
                    "filetype", "version",
                    "insertiondate", "devicetype",
                    "iscurrentdevice", "isdevice",
                    "devicereferencepath", "referencefolder"};

            c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, projection, where, null, null);

            count = c.getCount();

        } catch (SQLException e) {

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            c = null;
        }
        return count;
    }

    /**
     * Returns "" when no row matches, but null when the matching row's isshortcut is NULL.
     */
    public String getShortcutFlag(String filename, String filePath) {
        Cursor c = null;
        String flag = "";

        String where = "referencefolder=" + DatabaseUtils.sqlEscapeString(filePath) + " AND "
                + "filename=" + DatabaseUtils.sqlEscapeString(filename);
        try {

            String[] projection = {"_id", "isshortcut"};
            c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, projection, where, null, null);
            if (c != null && c.getCount() > 0) {

                c.moveToFirst();
                flag = c.getString(c.getColumnIndex("isshortcut"));
            }
        } catch (Exception e) {

        } finally {

            if (c != null && !c.isClosed()) {

                c.close();
            }
            c = null;
        }
        return flag;
    }

    /**
     * @return cursor over the rows of the folder that have a thumbnail, in the current sort order
     */
    public Cursor queryThumbnailsInFolder(String folder) {

        Cursor c = null;
        String where = "referencefolder=" + DatabaseUtils.sqlEscapeString(folder) + " AND "
                + "hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
        // The order follows the sort setting at the time of the call, so a later change to the
        // setting needs a fresh query.
        String sortOrder = currentSortOrder();
        try {
            String[] projection = {"_id", "filename", "lastmodifieddate",
                    "referencefolder", "version", "capturedate"};
            c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, projection, where, null, sortOrder);
        } catch (Exception e) {

        }

        return c;
    }

    /**
     * @return cursor over the rows of the folder that have a thumbnail, newest capture date first
     */
    public Cursor queryCapturedThumbnails(String folder) {

        Cursor c = null;
        String where = "referencefolder=" + DatabaseUtils.sqlEscapeString(folder) + " AND "
                + "hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
        try {
            // Fixed order, independent of the sort setting. Within a filetype group the newest
            // capturedate comes first.
            String sortOrder = "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.capturedate DESC";

            String[] projection = {"_id", "filename",
                    "lastmodifieddate", "capturedate",
                    "referencefolder", "version",
                    "device_id_byserver"};
            c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, projection, where, null, sortOrder);
        } catch (Exception e) {

        }

        return c;
    }

    /**
     * Inserts without checking for an existing row with the same name and folder. Callers that
     * need one row per file should check with existsFile first. The URI returned by insert is
     * dropped.
     */
    public void insertFileInfo(ContentValues cvs) {


        context.getContentResolver().insert(MyIDriveOnlineProvider.fileInfoUri, cvs);
    }

    /**
     * The name matches without regard to case and the folder exactly. The projected columns are
     * never read; only the row count decides the result.
     */
    public boolean existsFileIgnoreCase(String filePath, String filename) {

        Cursor c = null;
        boolean flag = false;

        String where = "filename=" + DatabaseUtils.sqlEscapeString(filename)
                + " COLLATE NOCASE" + " AND referencefolder="
                + DatabaseUtils.sqlEscapeString(filePath);
        try {

            String[] projection = {"_id", "referencefolder",
                    "version", "contentlength"};

            c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, projection, where, null, null);

            if (c != null) {
                c.moveToFirst();
                // The result comes from getCount, so the return value of moveToFirst plays no
                // part.
                if (c.getCount() > 0) {
                    flag = true;
                }
            }
        } catch (Exception e) {

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            c = null;
        }
        return flag;
    }

    /**
     * Exact match on both name and folder, reading all columns only to count them.
     */
    public boolean existsFile(String select, String filePath, String filename) {

        Cursor c = null;
        boolean flag = false;

        String where = "filename=" + DatabaseUtils.sqlEscapeString(filename)
                + " AND referencefolder="
                + DatabaseUtils.sqlEscapeString(filePath);
        try {

            c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, null, where, null, null);

            if (c != null) {
                c.moveToFirst();
                if (c.getCount() > 0) {
                    flag = true;
                }
            }
        } catch (Exception e) {

        } finally {

            if (c != null && !c.isClosed()) {

                c.close();
            }
            c = null;
        }
        return flag;
    }

    /**
     * Checks whether the row whose devicereferencepath is the given folder belongs to the current device.
     */
    public boolean isCurrentDevicePath(String datafolder) {

        Cursor c = null;
        boolean flag = false;
        String where;
        // A trailing "/" is added when missing, so "/sdcard" and "/sdcard/" both look up the
        // stored form "/sdcard/".
        if (!datafolder.endsWith("/"))
            where = "devicereferencepath=" + DatabaseUtils.sqlEscapeString(datafolder + "/");
        else
            where = "devicereferencepath=" + DatabaseUtils.sqlEscapeString(datafolder);
        try {

            String[] projection = {"_id", "iscurrentdevice"};
            c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, projection, where, null, null);

            if (c != null && c.getCount() > 0) {

                c.moveToFirst();
                // Column 1 is iscurrentdevice, by its place in the projection. Only the first
                // matching row is checked, and any value other than "0" counts as the current
                // device.
                String iscurrentdevice = c.getString(1);

                if (!iscurrentdevice.equals("0")) {

                    flag = true;
                }
            }
        } catch (Exception e) {


        } finally {

            if (c != null) {
                c.close();
            }
            c = null;
        }
        return flag;
    }

    public boolean existsDevicePath(String devicePath) {

        Cursor c = null;
        boolean flag = false;
        String where;
        // Same trailing-slash normalisation as isCurrentDevicePath. Any matching row makes the
        // result true.
        if (!devicePath.endsWith("/"))
            where = "devicereferencepath=" + DatabaseUtils.sqlEscapeString(devicePath + "/");
        else
            where = "devicereferencepath=" + DatabaseUtils.sqlEscapeString(devicePath);
        try {

            String[] projection = {"_id", "devicereferencepath"};
            c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, projection, where, null, null);

            if (c != null && c.getCount() > 0) {
                flag = true;
            }
        } catch (Exception e) {

        } finally {

            if (c != null && !c.isClosed()) {

                c.close();
            }
            c = null;
        }
        return flag;
    }

    /**
     * @return true if the specified folder contains thumbnail for any file present in that folder ,false otherwise
     */
    public boolean hasThumbnailInFolder(String filePath) {
        // Only rows directly in the folder with hasthumbnail 'Y' count, not rows in subfolders.
        Cursor c = null;
        boolean flag = false;

        try {
            String where = "referencefolder=" + DatabaseUtils.sqlEscapeString(filePath) + " AND "
                    + "hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");

            String[] projection = {"_id", "filename"};
            c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, projection, where, null, null);
            if (c.getCount() > 0) {

                flag = true;
            }
        } catch (SQLException e) {

        } finally {

            if (c != null && !c.isClosed()) {

                c.close();
            }
            c = null;
        }
        return flag;
    }

    /**
     * Every referencefolder equal to oldFolder or under it has that prefix replaced by newFolder.
     * Example: old "/docs/a", new "/archive/b", row "/docs/a/img" becomes "/archive/b/img".
     */
    public boolean renameFolderReferences(String newFolder, String oldFolder) {
        boolean flag = false;
        Cursor c = null;

        try {
            String[] projection = {"_id",
                    "referencefolder", "filename"};

            // LIKE with a trailing % is only a coarse filter. The Java check below decides which
            // rows really lie under oldFolder.
            String where = "referencefolder LIKE ?";
            String[] selectArgs = new String[]{oldFolder + "%"};
            c = context.getContentResolver().query(MyIDriveOnlineProvider.fileInfoUri, projection, where, selectArgs, null);

            String updateFolder;
            // The result is true whenever the LIKE query finds a row, even if no row passes the
            // prefix check.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();

                do {

                    updateFolder = c.getString(1);

                    ContentValues con = new ContentValues();
                    // Requiring an exact match or the prefix plus "/" keeps "/docs" from also
                    // renaming "/docs2".
                    if (updateFolder.equals(oldFolder)
                            || updateFolder.startsWith(oldFolder.endsWith("/") ? oldFolder : oldFolder + "/")) {

                        // The part after the old prefix is kept. Example: old "/docs", new
                        // "/arch", row "/docs/x" gives "/arch" + "/x" = "/arch/x".
                        updateFolder = newFolder + updateFolder.substring(oldFolder.length());
                        con.put("referencefolder", updateFolder);

                        // The update matches on the old folder value, so all rows sharing that
                        // folder change in one call. Later cursor rows for the same folder then
                        // find nothing left to update.
                        String where1 = "referencefolder = "
                                + DatabaseUtils.sqlEscapeString(c.getString(1));

                        context.getContentResolver().update(MyIDriveOnlineProvider.fileInfoUri, con, where1, null);
                    }

                } while (c.moveToNext());

                flag = true;

            }
        } catch (Exception e) {

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            c = null;
        }

        return flag;
    }


}
