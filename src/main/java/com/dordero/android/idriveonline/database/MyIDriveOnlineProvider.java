/*
 * Exposes one SQLite database through content URIs. A static UriMatcher turns each URI path into
 * an integer code. bulkInsert, insert, query, update and delete switch on that code to pick a
 * plain table, a join with downloadinfo, a grouped timeline query, or a table named by the stored
 * username. The database handle is a static field opened in onCreate, so every read and write goes
 * through that one connection and none can work before onCreate has run. Callers' selections,
 * arguments and sort orders mostly pass through unchanged. Inserted rows and some updates and
 * deletes send change notifications, and query attaches notification URIs to cursors for six of
 * the tables.
 */
package com.dordero.android.idriveonline.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import app.cursor.DatabaseHelper;

import java.io.File;

import prefs.AppPrefs;

/**
 * ContentProvider that we provide to insert/select/update/delete from the underlying data source (SQLite).
 */
public class MyIDriveOnlineProvider extends ContentProvider {

    /**
     * Column names shared by the join builders, the grouped timeline SQL and the URI paths. ID and
     * REFERENCE_FOLDER also serve as literal path segments, so renaming them changes both the URIs
     * callers must use and the patterns the matcher accepts.
     */
    interface MyIDriveOnlineColumns {
        String ID = "_id";
        String FILE_NAME = "filename";
        String REFERENCE_FOLDER = "referencefolder";
        String CAPTURE_DATE = "capturedate";
        String HEADER = "header";
        String MIME_TYPE = "mimetype";
        String PLACE = "place";
    }

    /**
     * Builds the FROM clause for FILE_INFO_ID queries: "fileinfo LEFT JOIN downloadinfo ON
     * downloadinfo.referencefolder = fileinfo.referencefolder AND downloadinfo.filename =
     * fileinfo.filename". Because it is a LEFT JOIN, each kept fileinfo row appears once per
     * matching downloadinfo row, or once with null download columns when nothing matches. Columns
     * present in both tables, such as filename, must be table-qualified in projection and
     * selection, or SQLite rejects them as ambiguous.
     */
    public String getFileInfoJoin() {
        return "fileinfo LEFT JOIN downloadinfo ON downloadinfo."
                + MyIDriveOnlineColumns.REFERENCE_FOLDER + " = fileinfo."
                + MyIDriveOnlineColumns.REFERENCE_FOLDER + " AND downloadinfo."
                + MyIDriveOnlineColumns.FILE_NAME + " = fileinfo."
                + MyIDriveOnlineColumns.FILE_NAME;
    }

    /**
     * Same join shape as getFileInfoJoin, with shareinfo as the left table. query uses it for
     * SHARE_INFO_ID, so share rows come back with download columns attached where both folder and
     * file name match.
     */
    public String getShareInfoJoin() {
        return "shareinfo LEFT JOIN downloadinfo ON downloadinfo."
                + MyIDriveOnlineColumns.REFERENCE_FOLDER + " = shareinfo."
                + MyIDriveOnlineColumns.REFERENCE_FOLDER + " AND downloadinfo."
                + MyIDriveOnlineColumns.FILE_NAME + " = shareinfo."
                + MyIDriveOnlineColumns.FILE_NAME;
    }

    /**
     * Same join shape, with syncfileinfo on the left, used by query for SYNCFILE_INFO_ID. A row
     * whose referencefolder or filename is null matches nothing, because SQL equality with null is
     * never true, and it keeps null download columns.
     */
    public String getSyncFileInfoJoin() {
        return "syncfileinfo LEFT JOIN downloadinfo ON downloadinfo."
                + MyIDriveOnlineColumns.REFERENCE_FOLDER + " = syncfileinfo."
                + MyIDriveOnlineColumns.REFERENCE_FOLDER + " AND downloadinfo."
                + MyIDriveOnlineColumns.FILE_NAME + " = syncfileinfo."
                + MyIDriveOnlineColumns.FILE_NAME;
    }

    private String tag = MyIDriveOnlineProvider.class.getSimpleName();

    /**
     * Created in onCreate from the context and the resolved version. Within this class it is used
     * only to obtain the writable database.
     */
    private DatabaseHelper databaseHelper = null;
    /**
     * Static, so it is shared by every instance of this provider class in the process, and the
     * last onCreate to run decides which connection they all use. onCreate must run before any
     * CRUD method, since each of them dereferences this field.
     */
    private static SQLiteDatabase database;
    /**
     * Starts at 1 and is replaced in onCreate by the app's versionCode. When the package lookup
     * throws, the earlier value is kept, which is 1 on the first load of the class.
     */
    private static int databaseVersion = 1;

    /**
     * Match codes returned by uriMatcher. Each table gets a block of hundreds, and its sub-paths
     * take the next numbers, as with 100 for timelineviewinfo and 101 for its bucketid path. Only
     * distinctness matters, because the codes serve as case labels in every switch.
     */
    private static final int TIMELINE_VIEW_INFO = 100, TIMELINE_BUCKETID = 101;

    private static final int SELECTIVE_UPLOAD_INFO = 200;

    private static final int FILE_INFO = 300, FILE_INFO_ID = 301, FILE_INFO_REFERENCE_FOLDER = 302;

    private static final int DOWNLOAD_INFO = 400;

    private static final int UPLOAD_INFO = 500;

    private static final int SEARCH_INFO = 600;

    private static final int CACHE_INFO = 700;

    private static final int FAV_INFO = 800;

    private static final int OFFLINE_INFO = 900;

    private static final int SHARE_INFO = 1000, SHARE_INFO_ID = 1001;

    private static final int MD5_INFO = 1100;

    private static final int SYNCFILE_INFO = 1200, SYNCFILE_INFO_ID = 1201;

    private static final int SYNCUPLOAD_INFO = 1300;

    private static final int LOCALBACKUPDOWNLOAD_INFO = 1400;

    private static final int LOCALBACKUPUPLOAD_INFO = 1500;

    private static final int LOCALDRIVE_INFO = 1600;

    private static final int SQLITE_MASTER = 1700;

    private static final int UPLOAD_CATEGORY_TABLE = 1800;

    private static final int FACE_PATH_INFO = 1900, FACE_DETAILS_INFO = 1901;

    private static final int GALLERY_IMAGES_INFO = 2000;

    /**
     * Authority shared by every URI built below and every pattern registered in the matcher. A URI
     * with any other authority matches nothing and falls to each method's default branch.
     */
    private static final String AUTHORITY = "com.dordero.idriveone.provider.MyIDriveOnlineProvider";

    public static final Uri timelineViewInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "timelineviewinfo");

    /**
     * Only query handles this URI, answering it with a grouped count per header instead of plain
     * rows. The other methods have no case for it.
     */
    public static final Uri timelineBucketIdUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "timelineviewinfo" + File.separator + "bucketid");

    public static final Uri selectiveUploadInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "selectiveuploadinfo");

    public static final Uri fileInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "fileinfo");

    /**
     * The last segment is the literal text _id, not a row number, so this URI matches FILE_INFO_ID
     * only exactly as written. query answers it with the fileinfo-to-downloadinfo join.
     */
    public static final Uri fileInfoIdUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "fileinfo" + File.separator + MyIDriveOnlineColumns.ID);

    /**
     * Matches FILE_INFO_REFERENCE_FOLDER, which only update handles. That case rewrites
     * referencefolder path segments instead of setting columns from the values.
     */
    public static final Uri fileInfoReferenceFolderUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "fileinfo" + File.separator + MyIDriveOnlineColumns.REFERENCE_FOLDER);

    public static final Uri downloadInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "downloadinfo");

    public static final Uri uploadInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "uploadinfo");

    public static final Uri searchInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "searchinfo");

    public static final Uri cacheInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "cacheinfo");

    public static final Uri favInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "favinfo");

    public static final Uri offlineInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "offlineinfo");

    public static final Uri shareInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "shareinfo");

    /**
     * Literal _id segment, like fileInfoIdUri; query answers it with the shareinfo join.
     */
    public static final Uri shareInfoIdUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "shareinfo" + File.separator + MyIDriveOnlineColumns.ID);

    public static final Uri md5InfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "md5info");

    public static final Uri syncFileInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "syncfileinfo");

    /**
     * Literal _id segment; query answers it with the syncfileinfo join.
     */
    public static final Uri syncFileInfoIdUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "syncfileinfo" + File.separator + MyIDriveOnlineColumns.ID);

    public static final Uri syncUploadInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "syncuploadinfo");

    public static final Uri localBackupDownloadInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "localbackupdownloadinfo");

    public static final Uri localBackupUploadInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "localbackupuploadinfo");

    public static final Uri localDriveInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "localdriveinfo");

    /**
     * Lets query read SQLite's built-in schema table, whose rows describe the database's tables,
     * indexes, views and triggers. No other method has a case for it.
     */
    public static final Uri sqliteMasterUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "sqlite_master");

    public static final Uri uploadCategoryTableUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "uploadcategorytable");

    public static final Uri facePathInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "facepathinfo");

    public static final Uri faceDetailsInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "facedetailsinfo");

    /**
     * Its path is also the table name. It has cases in query, insert, update and delete, but not
     * in bulkInsert.
     */
    public static final Uri galleryImagesPathInfoUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + File.separator + "galleryimagespathinfo");

    /**
     * The names the callers use for the URIs above, each naming the table its callers query.
     */
    public static final Uri CONTENT_URI_TIMELINEVIEW_INFO_TABLE = timelineViewInfoUri, TIMELINE_VIEW_INFO_URI = timelineViewInfoUri,
            TIMELINE_CONTENT_URI = timelineViewInfoUri, FILE_LIST_URI = timelineViewInfoUri;
    public static final Uri CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE = selectiveUploadInfoUri, SELECTIVEUPLOADINFO_URI = selectiveUploadInfoUri,
            uploadListContentUri = selectiveUploadInfoUri;
    public static final Uri CONTENT_URI_FILE_INFO_TABLE = fileInfoUri, FILES_URI = fileInfoUri, FILES_CONTENT_URI = fileInfoUri,
            FOLDER_FILES_URI = fileInfoUri;
    /**
     * Both names resolve to the referencefolder rewrite in update. Passed to query, insert or
     * delete, they reach the default branch and give null or 0.
     */
    public static final Uri CONTENT_URI_FILE_INFO_TABLE_BULK_UPDATE = fileInfoReferenceFolderUri, RENAME_URI = fileInfoReferenceFolderUri;
    public static final Uri CONTENT_URI_DOWNLOAD_INFO_TABLE = downloadInfoUri, DOWNLOAD_INFO_URI = downloadInfoUri;
    public static final Uri CONTENT_URI_UPLOAD_INFO_TABLE = uploadInfoUri, UPLOAD_CONTENT_URI = uploadInfoUri, UPLOADINFO_ALL_URI = uploadInfoUri,
            UPLOADS_URI = uploadInfoUri;
    public static final Uri CONTENT_URI_SEARCH_INFO_TABLE = searchInfoUri, SEARCH_URI = searchInfoUri, SELECTED_DRIVE_URI = searchInfoUri;
    public static final Uri CONTENT_URI_CACHE_INFO_TABLE = cacheInfoUri;
    public static final Uri CONTENT_URI_FAV_INFO_TABLE = favInfoUri, SHORTCUT_URI = favInfoUri;
    public static final Uri CONTENT_URI_OFFLINE_INFO_TABLE = offlineInfoUri, OFFLINE_URI = offlineInfoUri, OFFLINE_INFO_URI = offlineInfoUri,
            OFFLINE_CONTENT_URI = offlineInfoUri;
    public static final Uri CONTENT_URI_SHARE_INFO_TABLE = shareInfoUri, SHARELIST_URI = shareInfoUri, SHARE_FILES_URI = shareInfoUri;
    /**
     * Same object as shareInfoIdUri, differing only in the case of one letter, so queries through
     * it also get the shareinfo join.
     */
    public static final Uri shareInfoidUri = shareInfoIdUri;
    public static final Uri CONTENT_URI_MD5_INFO_TABLE = md5InfoUri;
    public static final Uri CONTENT_URI_SYNC_FILE_INFO_TABLE = syncFileInfoUri, SYNC_URI = syncFileInfoUri, SYNC_FOLDER_FILES_URI = syncFileInfoUri;
    /**
     * This is the literal _id URI, so query answers it with the syncfileinfo-to-downloadinfo join
     * rather than the plain table.
     */
    public static final Uri CONTENT_URI_SYNC_FILE_INFO_TABLE_JOINS_DOWNLOAD = syncFileInfoIdUri;
    public static final Uri CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME = syncUploadInfoUri, SYNCUPLOADINFO_URI = syncUploadInfoUri;
    public static final Uri CONTENT_URI_LOCALBACKUP_DOWNLOAD_INFO_TABLE = localBackupDownloadInfoUri;
    public static final Uri CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE = localBackupUploadInfoUri;
    public static final Uri CONTENT_URI_LOCALDRIVE_INFO_TABLE = localDriveInfoUri;
    public static final Uri CONTENT_URI_SQLITE_MASTER_TABLE = sqliteMasterUri;
    public static final Uri CONTENT_URI_UPLOAD_CATEGORY_TABLE = uploadCategoryTableUri, UPLOAD_CATEGORY_URI = uploadCategoryTableUri,
            UPLOADCATEGORYTABLE_URI = uploadCategoryTableUri, MODULE_CONTENT_URI = uploadCategoryTableUri;
    public static final Uri CONTENT_URI_FACE_INFO_TABLE = facePathInfoUri;
    public static final Uri CONTENT_URI_FACE_DETAILS_INFO_TABLE = faceDetailsInfoUri;
    public static final Uri CONTENT_URI_UPLOADED_IMAGES_ORIGINAL_PATH_TABLE = galleryImagesPathInfoUri;

    /**
     * Built once when the class loads. match returns the code of the exactly matching pattern, or
     * NO_MATCH (-1), which no case handles. In that case bulkInsert returns the array length while
     * writing nothing, delete and update return 0, and insert and query return null.
     */
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "timelineviewinfo", TIMELINE_VIEW_INFO);
        uriMatcher.addURI(AUTHORITY, "timelineviewinfo" + File.separator + "bucketid", TIMELINE_BUCKETID);
        uriMatcher.addURI(AUTHORITY, "selectiveuploadinfo", SELECTIVE_UPLOAD_INFO);
        uriMatcher.addURI(AUTHORITY, "fileinfo", FILE_INFO);
        uriMatcher.addURI(AUTHORITY, "fileinfo" + File.separator + MyIDriveOnlineColumns.ID, FILE_INFO_ID);
        uriMatcher.addURI(AUTHORITY, "fileinfo" + File.separator + MyIDriveOnlineColumns.REFERENCE_FOLDER, FILE_INFO_REFERENCE_FOLDER);
        uriMatcher.addURI(AUTHORITY, "downloadinfo", DOWNLOAD_INFO);
        uriMatcher.addURI(AUTHORITY, "uploadinfo", UPLOAD_INFO);
        uriMatcher.addURI(AUTHORITY, "searchinfo", SEARCH_INFO);
        uriMatcher.addURI(AUTHORITY, "cacheinfo", CACHE_INFO);
        uriMatcher.addURI(AUTHORITY, "favinfo", FAV_INFO);
        uriMatcher.addURI(AUTHORITY, "offlineinfo", OFFLINE_INFO);
        uriMatcher.addURI(AUTHORITY, "shareinfo", SHARE_INFO);
        uriMatcher.addURI(AUTHORITY, "shareinfo" + File.separator + MyIDriveOnlineColumns.ID, SHARE_INFO_ID);
        uriMatcher.addURI(AUTHORITY, "md5info", MD5_INFO);
        uriMatcher.addURI(AUTHORITY, "syncfileinfo", SYNCFILE_INFO);
        uriMatcher.addURI(AUTHORITY, "syncfileinfo" + File.separator + MyIDriveOnlineColumns.ID, SYNCFILE_INFO_ID);
        uriMatcher.addURI(AUTHORITY, "syncuploadinfo", SYNCUPLOAD_INFO);
        uriMatcher.addURI(AUTHORITY, "localbackupdownloadinfo", LOCALBACKUPDOWNLOAD_INFO);
        uriMatcher.addURI(AUTHORITY, "localbackupuploadinfo", LOCALBACKUPUPLOAD_INFO);
        uriMatcher.addURI(AUTHORITY, "localdriveinfo", LOCALDRIVE_INFO);
        uriMatcher.addURI(AUTHORITY, "sqlite_master", SQLITE_MASTER);
        uriMatcher.addURI(AUTHORITY, "uploadcategorytable", UPLOAD_CATEGORY_TABLE);
        uriMatcher.addURI(AUTHORITY, "facepathinfo", FACE_PATH_INFO);
        uriMatcher.addURI(AUTHORITY, "facedetailsinfo", FACE_DETAILS_INFO);
        uriMatcher.addURI(AUTHORITY, "galleryimagespathinfo", GALLERY_IMAGES_INFO);
    }

    /**
     * Inserts an array of rows into one of ten tables inside a single transaction, using
     * CONFLICT_IGNORE so rows that break a constraint are skipped instead of aborting the batch.
     * Each case notifies observers once per new row id. The result is values.length whenever the
     * array is non-null, not the number actually written: five rows of which two collide still
     * return 5. Tables without a case, such as searchinfo, write nothing and reach the tail
     * return.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        switch (uriMatcher.match(uri)) {

            case TIMELINE_VIEW_INFO:
                try {
                    // One transaction commits the whole batch together. endTransaction in the
                    // finally block commits only if setTransactionSuccessful was reached, so an
                    // exception partway through rolls back every row of the batch.
                    database.beginTransaction();
                    // A null array makes this loop throw NullPointerException, which the catch
                    // prints. The transaction is then ended, the null check after the finally
                    // fails, and the method returns 0 from its tail.
                    for (ContentValues contentValue : values) {
                        // Null entries inside the array are skipped without error, but they still
                        // count toward the returned length.
                        if (contentValue != null) {
                            // insertWithOnConflict returns the new rowid, or -1 when the row is
                            // ignored on conflict or fails. The id > 0 test therefore separates
                            // written rows from skipped ones.
                            long id = database.insertWithOnConflict("timelineviewinfo", null, contentValue, SQLiteDatabase.CONFLICT_IGNORE);
                            if (id > 0) {
                                Uri uriId = ContentUris.withAppendedId(timelineViewInfoUri, id);
                                getContext().getContentResolver().notifyChange(uriId, null);
                            }
                        }
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    // Any exception, whether from the database or from a notification call, lands
                    // here and is only printed. The batch is then rolled back, yet the caller
                    // still sees values.length.
                    e.printStackTrace();
                } finally {
                    database.endTransaction();
                }
                // Reached after the try even on failure, so a committed batch and a rolled-back
                // one return the same count.
                if (values != null) {
                    return values.length;
                }
                break;

            // Same batch pattern for selectiveuploadinfo, notifying each new row under
            // selectiveUploadInfoUri.
            case SELECTIVE_UPLOAD_INFO:
                try {
                    database.beginTransaction();
                    for (ContentValues contentValue : values) {
                        if (contentValue != null) {
                            long id = database.insertWithOnConflict("selectiveuploadinfo", null, contentValue, SQLiteDatabase.CONFLICT_IGNORE);
                            if (id > 0) {
                                Uri uriId = ContentUris.withAppendedId(selectiveUploadInfoUri, id);
                                getContext().getContentResolver().notifyChange(uriId, null);
                            }
                        }
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    database.endTransaction();
                }
                if (values != null) {
                    return values.length;
                }
                break;

            // The batch uses CONFLICT_IGNORE for fileinfo, while single-row insert into fileinfo
            // uses CONFLICT_REPLACE. A conflicting row is left as it is here but overwritten
            // through insert.
            case FILE_INFO:
                try {
                    database.beginTransaction();
                    for (ContentValues contentValue : values) {
                        if (contentValue != null) {
                            long id = database.insertWithOnConflict("fileinfo", null, contentValue, SQLiteDatabase.CONFLICT_IGNORE);
                            if (id > 0) {
                                Uri uriId = ContentUris.withAppendedId(fileInfoUri, id);
                                getContext().getContentResolver().notifyChange(uriId, null);
                            }
                        }
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    database.endTransaction();
                }
                if (values != null) {
                    return values.length;
                }
                break;

            // Rows inserted here notify descendants of downloadInfoUri. The cursors that query
            // returns for this table watch that URI together with its descendants.
            case DOWNLOAD_INFO:
                try {
                    database.beginTransaction();
                    for (ContentValues contentValue : values) {
                        if (contentValue != null) {
                            long id = database.insertWithOnConflict("downloadinfo", null, contentValue, SQLiteDatabase.CONFLICT_IGNORE);
                            if (id > 0) {
                                Uri uriId = ContentUris.withAppendedId(downloadInfoUri, id);
                                getContext().getContentResolver().notifyChange(uriId, null);
                            }
                        }
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    database.endTransaction();
                }
                if (values != null) {
                    return values.length;
                }
                break;

            // uploadinfo batch. query registers its uploadinfo cursors on uploadInfoUri, so the
            // per-row notifications here reach them.
            case UPLOAD_INFO:
                try {
                    database.beginTransaction();
                    for (ContentValues contentValue : values) {
                        if (contentValue != null) {
                            long id = database.insertWithOnConflict("uploadinfo", null, contentValue, SQLiteDatabase.CONFLICT_IGNORE);
                            if (id > 0) {
                                Uri uriId = ContentUris.withAppendedId(uploadInfoUri, id);
                                getContext().getContentResolver().notifyChange(uriId, null);
                            }
                        }
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    database.endTransaction();
                }
                if (values != null) {
                    return values.length;
                }
                break;

            // syncfileinfo batch with the ignore policy, in contrast to insert, which replaces
            // conflicting syncfileinfo rows.
            case SYNCFILE_INFO:
                try {
                    database.beginTransaction();
                    for (ContentValues contentValue : values) {
                        if (contentValue != null) {
                            long id = database.insertWithOnConflict("syncfileinfo", null, contentValue, SQLiteDatabase.CONFLICT_IGNORE);
                            if (id > 0) {
                                Uri uriId = ContentUris.withAppendedId(syncFileInfoUri, id);
                                getContext().getContentResolver().notifyChange(uriId, null);
                            }
                        }
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    database.endTransaction();
                }
                if (values != null) {
                    return values.length;
                }
                break;

            // syncuploadinfo batch; single-row insert uses the same ignore policy for this table.
            case SYNCUPLOAD_INFO:
                try {
                    database.beginTransaction();
                    for (ContentValues contentValue : values) {
                        if (contentValue != null) {
                            long id = database.insertWithOnConflict("syncuploadinfo", null, contentValue, SQLiteDatabase.CONFLICT_IGNORE);
                            if (id > 0) {
                                Uri uriId = ContentUris.withAppendedId(syncUploadInfoUri, id);
                                getContext().getContentResolver().notifyChange(uriId, null);
                            }
                        }
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    database.endTransaction();
                }
                if (values != null) {
                    return values.length;
                }
                break;

            // uploadcategorytable batch. Its query cursors observe uploadCategoryTableUri, and
            // delete and update also notify that URI.
            case UPLOAD_CATEGORY_TABLE:
                try {
                    database.beginTransaction();
                    for (ContentValues contentValue : values) {
                        if (contentValue != null) {
                            long id = database.insertWithOnConflict("uploadcategorytable", null, contentValue, SQLiteDatabase.CONFLICT_IGNORE);
                            if (id > 0) {
                                Uri uriId = ContentUris.withAppendedId(uploadCategoryTableUri, id);
                                getContext().getContentResolver().notifyChange(uriId, null);
                            }
                        }
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    database.endTransaction();
                }
                if (values != null) {
                    return values.length;
                }
                break;

            // facepathinfo batch with the ignore policy, while insert replaces conflicting face
            // path rows.
            case FACE_PATH_INFO:
                try {
                    database.beginTransaction();
                    for (ContentValues contentValue : values) {
                        if (contentValue != null) {
                            long id = database.insertWithOnConflict("facepathinfo", null, contentValue, SQLiteDatabase.CONFLICT_IGNORE);
                            if (id > 0) {
                                Uri uriId = ContentUris.withAppendedId(facePathInfoUri, id);
                                getContext().getContentResolver().notifyChange(uriId, null);
                            }
                        }
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    database.endTransaction();
                }
                if (values != null) {
                    return values.length;
                }
                break;

            // facedetailsinfo batch with the ignore policy, while insert replaces. As with
            // facepathinfo, its query cursors observe this table's URI.
            case FACE_DETAILS_INFO:
                try {
                    database.beginTransaction();
                    for (ContentValues contentValue : values) {
                        if (contentValue != null) {
                            long id = database.insertWithOnConflict("facedetailsinfo", null, contentValue, SQLiteDatabase.CONFLICT_IGNORE);
                            if (id > 0) {
                                Uri uriId = ContentUris.withAppendedId(faceDetailsInfoUri, id);
                                getContext().getContentResolver().notifyChange(uriId, null);
                            }
                        }
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    database.endTransaction();
                }
                if (values != null) {
                    return values.length;
                }
                break;
            // Every other code, including unmatched URIs, lands here without touching the
            // database.
            default:
                // nothing
        }
        // Tail return for the default branch and for a null array that broke a case's loop: the
        // array length, or 0 when the array is null.
        if (values != null) {
            return values.length;
        }
        return 0;
    }

    /**
     * Deletes rows from the table the URI picks, passing the caller's selection and arguments as
     * given; a null selection deletes every row in that table. Returns the deleted count, and 0
     * for codes without a case, such as FILE_INFO_ID or TIMELINE_BUCKETID. Only the downloadinfo
     * and uploadcategorytable deletions notify observers.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int numOfRowsDeleted = 0;
        switch (uriMatcher.match(uri)) {
            case TIMELINE_VIEW_INFO:
                numOfRowsDeleted = database.delete("timelineviewinfo", selection, selectionArgs);
                break;
            case SELECTIVE_UPLOAD_INFO:
                numOfRowsDeleted = database.delete("selectiveuploadinfo", selection, selectionArgs);
                break;
            case FILE_INFO:
                numOfRowsDeleted = database.delete("fileinfo", selection, selectionArgs);
                break;
            case DOWNLOAD_INFO:
                numOfRowsDeleted = database.delete("downloadinfo", selection, selectionArgs);
                // Notifies the table URI, which downloadinfo cursors from query observe, and only
                // when at least one row was removed.
                if (numOfRowsDeleted > 0)
                    getContext().getContentResolver().notifyChange(downloadInfoUri, null);
                break;
            case UPLOAD_INFO:
                numOfRowsDeleted = database.delete("uploadinfo", selection, selectionArgs);
                break;
            case SEARCH_INFO:
                numOfRowsDeleted = database.delete("searchinfo", selection, selectionArgs);
                break;
            case CACHE_INFO:
                numOfRowsDeleted = database.delete("cacheinfo", selection, selectionArgs);
                break;
            case FAV_INFO:
                numOfRowsDeleted = database.delete("favinfo", selection, selectionArgs);
                break;
            case OFFLINE_INFO:
                numOfRowsDeleted = database.delete("offlineinfo", selection, selectionArgs);
                break;
            case SHARE_INFO:
                numOfRowsDeleted = database.delete("shareinfo", selection, selectionArgs);
                break;
            case MD5_INFO:
                numOfRowsDeleted = database.delete("md5info", selection, selectionArgs);
                break;
            case SYNCFILE_INFO:
                numOfRowsDeleted = database.delete("syncfileinfo", selection, selectionArgs);
                break;
            case SYNCUPLOAD_INFO:
                numOfRowsDeleted = database.delete("syncuploadinfo", selection, selectionArgs);
                break;
            case LOCALBACKUPDOWNLOAD_INFO:
                numOfRowsDeleted = database.delete("localbackupdownloadinfo", selection, selectionArgs);
                break;
            case LOCALBACKUPUPLOAD_INFO:
                numOfRowsDeleted = database.delete("localbackupuploadinfo", selection, selectionArgs);
                break;
            case LOCALDRIVE_INFO:
                // For LOCALDRIVE_INFO the table is named by the username read from AppPrefs at
                // call time, so changing that preference switches tables for later calls.
                String username = AppPrefs.getPreferences().getString("username", "");
                // sqlEscapeString wraps the name in single quotes and doubles any embedded single
                // quote: bob yields 'bob' and it's yields 'it''s'. The quoted text is then used as
                // the table name.
                String table = DatabaseUtils.sqlEscapeString(username);
                numOfRowsDeleted = database.delete(table, selection, selectionArgs);
                break;
            case UPLOAD_CATEGORY_TABLE:
                numOfRowsDeleted = database.delete("uploadcategorytable", selection, selectionArgs);
                // Notifies uploadCategoryTableUri only when rows were removed, which is the URI
                // query attaches to this table's cursors.
                if (numOfRowsDeleted > 0)
                    getContext().getContentResolver().notifyChange(uploadCategoryTableUri, null);
                break;
            case FACE_PATH_INFO:
                numOfRowsDeleted = database.delete("facepathinfo", selection, selectionArgs);
                break;
            case FACE_DETAILS_INFO:
                numOfRowsDeleted = database.delete("facedetailsinfo", selection, selectionArgs);
                break;
            case GALLERY_IMAGES_INFO:
                numOfRowsDeleted = database.delete("galleryimagespathinfo", selection, selectionArgs);
                break;
            // Codes without a delete case, including the join and bucketid URIs, keep the initial
            // count of 0.
            default:
                // nothing
        }

        return numOfRowsDeleted;
    }

    /**
     * Returns null for every URI, so a caller asking the resolver for a MIME type gets none.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri _uri = null;
        // -1 marks that no row was written; it stays -1 for codes without a case.
        long rowId = -1;
        switch (uriMatcher.match(uri)) {
            case TIMELINE_VIEW_INFO:
                rowId = database.insertWithOnConflict("timelineviewinfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(timelineViewInfoUri, rowId);
                }
                break;
            case SELECTIVE_UPLOAD_INFO:
                rowId = database.insertWithOnConflict("selectiveuploadinfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(selectiveUploadInfoUri, rowId);
                }
                break;
            case FILE_INFO:
                rowId = database.insertWithOnConflict("fileinfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(fileInfoUri, rowId);
                }
                break;
            case DOWNLOAD_INFO:
                rowId = database.insertWithOnConflict("downloadinfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(downloadInfoUri, rowId);
                }
                break;
            case UPLOAD_INFO:
                rowId = database.insertWithOnConflict("uploadinfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(uploadInfoUri, rowId);
                }
                break;
            case SEARCH_INFO:
                rowId = database.insertWithOnConflict("searchinfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(searchInfoUri, rowId);
                }
                break;
            case CACHE_INFO:
                rowId = database.insertWithOnConflict("cacheinfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(cacheInfoUri, rowId);
                }
                break;
            case FAV_INFO:
                rowId = database.insertWithOnConflict("favinfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(favInfoUri, rowId);
                }
                break;
            case OFFLINE_INFO:
                rowId = database.insertWithOnConflict("offlineinfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(offlineInfoUri, rowId);
                }
                break;
            case SHARE_INFO:
                rowId = database.insertWithOnConflict("shareinfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(shareInfoUri, rowId);
                }
                break;
            case MD5_INFO:
                rowId = database.insertWithOnConflict("md5info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(md5InfoUri, rowId);
                }
                break;
            case SYNCFILE_INFO:
                rowId = database.insertWithOnConflict("syncfileinfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(syncFileInfoUri, rowId);
                }
                break;
            case SYNCUPLOAD_INFO:
                rowId = database.insertWithOnConflict("syncuploadinfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(syncUploadInfoUri, rowId);
                }
                break;
            case LOCALBACKUPDOWNLOAD_INFO:
                rowId = database.insertWithOnConflict("localbackupdownloadinfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(localBackupDownloadInfoUri, rowId);
                }
                break;
            case LOCALBACKUPUPLOAD_INFO:
                rowId = database.insertWithOnConflict("localbackupuploadinfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(localBackupUploadInfoUri, rowId);
                }
                break;
            case LOCALDRIVE_INFO:
                String username = AppPrefs.getPreferences().getString("username", "");
                String table = DatabaseUtils.sqlEscapeString(username);
                // Per-user table, named and quoted as in delete. The returned URI is built on
                // localDriveInfoUri, not on a URI carrying the username.
                rowId = database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(localDriveInfoUri, rowId);
                }
                break;
            case UPLOAD_CATEGORY_TABLE:
                rowId = database.insertWithOnConflict("uploadcategorytable", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(uploadCategoryTableUri, rowId);
                }
                break;
            case FACE_PATH_INFO:
                rowId = database.insertWithOnConflict("facepathinfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(facePathInfoUri, rowId);
                }
                break;
            case FACE_DETAILS_INFO:
                rowId = database.insertWithOnConflict("facedetailsinfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(faceDetailsInfoUri, rowId);
                }
                break;
            case GALLERY_IMAGES_INFO:
                rowId = database.insertWithOnConflict("galleryimagespathinfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(galleryImagesPathInfoUri, rowId);
                }
                break;
            default:
                // nothing
        }
        // The single notification point in this method: one notification on the new row's URI, and
        // none when the insert was ignored, failed or unmatched.
        if (_uri != null)
            getContext().getContentResolver().notifyChange(_uri, null);

        return _uri;
    }

    /**
     * Resolves the app's versionCode, builds DatabaseHelper with it, and opens the writable
     * database into the static field. Returning false when that handle is null tells the framework
     * the provider did not load.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        try {
            // getPackageInfo throws NameNotFoundException when the package is not found. The catch
            // then leaves databaseVersion unchanged.
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            databaseVersion = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The version passed here is the app's versionCode when the lookup worked, and otherwise
        // the earlier value of the static field.
        databaseHelper = new DatabaseHelper(context, databaseVersion);
        // The handle is stored in the static field and is not closed anywhere in this class, so
        // the connection stays open for the provider's lifetime.
        database = databaseHelper.getWritableDatabase();
        return database != null;
    }

    /**
     * Returns a cursor over the table, join or grouped query the URI selects, or null for
     * unmatched codes or a failed bucketid query. Plain-table cases hand projection, selection,
     * arguments and sort order to SQLiteQueryBuilder with no GROUP BY or HAVING. Six cases also
     * attach a notification URI, so the cursor learns of later changes.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // A fresh builder is made on each call, because setTables changes its state and different
        // branches need different table expressions.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case TIMELINE_VIEW_INFO:
                queryBuilder.setTables("timelineviewinfo");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // Here selection is a mode word, not SQL. "image" or "video" in any letter case
            // restrict by mimetype, any other non-empty text selects the place filter, and null or
            // empty groups every row. Each result row carries the header, the row count for that
            // header, and the place text. projection and sortOrder are ignored.
            case TIMELINE_BUCKETID:
                try {
                    // The place branch does not use the selection text itself. The single value in
                    // selectionArgs binds to the ? and is compared through COLLATE NOCASE, so
                    // selection "place" with arguments {"Paris"} also matches rows stored as
                    // paris.
                    if (selection != null && !selection.isEmpty()) {
                        // equalsIgnoreCase lets "IMAGE" or "Image" pick this branch, while the
                        // mimetype compared in SQL is fixed at the lowercase literal.
                        if (selection.equalsIgnoreCase("image")) {
                            // 'group_concat(DISTINCT(place))' - Get the unique records from 'place' column.
                            cursor = database.rawQuery("SELECT " + MyIDriveOnlineColumns.HEADER + ", COUNT(*), group_concat(DISTINCT(" + MyIDriveOnlineColumns.PLACE +
                                    ")) FROM timelineviewinfo where "
                                    + MyIDriveOnlineColumns.MIME_TYPE + "='image' GROUP BY " + MyIDriveOnlineColumns.HEADER + " order by " + MyIDriveOnlineColumns.CAPTURE_DATE + " DESC", null);

                        } else if (selection.equalsIgnoreCase("video")) {
                            // 'group_concat(DISTINCT(place))' - Get the unique records from
                            // 'place' column.
                            cursor = database.rawQuery("SELECT " + MyIDriveOnlineColumns.HEADER + ", COUNT(*), group_concat(DISTINCT(" + MyIDriveOnlineColumns.PLACE +
                                    ")) FROM timelineviewinfo where "
                                    + MyIDriveOnlineColumns.MIME_TYPE + "='video' GROUP BY " + MyIDriveOnlineColumns.HEADER + " order by " + MyIDriveOnlineColumns.CAPTURE_DATE + " DESC", null);
                        } else {
                            // Match any one of the item in locations list with Place column.
                            cursor = database.rawQuery("SELECT " + MyIDriveOnlineColumns.HEADER + ", COUNT(*), " + MyIDriveOnlineColumns.PLACE +
                                    " FROM timelineviewinfo WHERE " + MyIDriveOnlineColumns.PLACE +
                                    "=? COLLATE NOCASE GROUP BY " + MyIDriveOnlineColumns.HEADER +
                                    " ORDER BY " + MyIDriveOnlineColumns.CAPTURE_DATE + " DESC", selectionArgs);
                        }
                    } else {
                        // With no selection every mime type counts: a header with 3 image rows and
                        // 2 video rows yields one row with count 5.
                        cursor = database.rawQuery("SELECT " + MyIDriveOnlineColumns.HEADER + ", COUNT(*), group_concat(DISTINCT(" + MyIDriveOnlineColumns.PLACE + ")) FROM timelineviewinfo GROUP BY " + MyIDriveOnlineColumns.HEADER + " order by " + MyIDriveOnlineColumns.CAPTURE_DATE + " DESC", null);
                    }
                } catch (Exception e) {
                    // Any exception from the raw queries is printed, and the null cursor is
                    // returned to the caller instead of an error.
                    e.printStackTrace();
                }
                break;
            case SELECTIVE_UPLOAD_INFO:
                queryBuilder.setTables("selectiveuploadinfo");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case FILE_INFO:
                queryBuilder.setTables("fileinfo");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case FILE_INFO_ID:
                // The fileinfo join from getFileInfoJoin. This cursor gets no notification URI, so
                // it is not told of downloadinfo changes even though download columns appear in
                // it.
                queryBuilder.setTables(getFileInfoJoin());
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DOWNLOAD_INFO:
                queryBuilder.setTables("downloadinfo");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                // The cursor is registered on the table URI together with its descendants. It
                // therefore hears the delete and update notifications on downloadInfoUri as well
                // as the per-row insert notifications. The getContext check skips registration
                // when no context is available.
                if (cursor != null && getContext() != null)
                    cursor.setNotificationUri(getContext().getContentResolver(), downloadInfoUri);
                break;
            case UPLOAD_INFO:
                queryBuilder.setTables("uploadinfo");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor != null && getContext() != null)
                    cursor.setNotificationUri(getContext().getContentResolver(), uploadInfoUri);
                break;
            case SEARCH_INFO:
                queryBuilder.setTables("searchinfo");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CACHE_INFO:
                queryBuilder.setTables("cacheinfo");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case FAV_INFO:
                queryBuilder.setTables("favinfo");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case OFFLINE_INFO:
                queryBuilder.setTables("offlineinfo");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SHARE_INFO:
                queryBuilder.setTables("shareinfo");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SHARE_INFO_ID:
                queryBuilder.setTables(getShareInfoJoin());
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case MD5_INFO:
                queryBuilder.setTables("md5info");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SYNCFILE_INFO:
                queryBuilder.setTables("syncfileinfo");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SYNCFILE_INFO_ID:
                queryBuilder.setTables(getSyncFileInfoJoin());
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SYNCUPLOAD_INFO:
                queryBuilder.setTables("syncuploadinfo");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case LOCALBACKUPDOWNLOAD_INFO:
                queryBuilder.setTables("localbackupdownloadinfo");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case LOCALBACKUPUPLOAD_INFO:
                queryBuilder.setTables("localbackupuploadinfo");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case LOCALDRIVE_INFO:
                // Builds the per-user table name inline, quoted as in delete, insert and update.
                // SQLiteQueryBuilder then uses the quoted text as the FROM table.
                String table = DatabaseUtils.sqlEscapeString(AppPrefs.getPreferences().getString("username", ""));
                queryBuilder.setTables(table);
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SQLITE_MASTER:
                // sqlite_master accepts selection and projection like any table. For example, the
                // selection type='table' lists the database's tables.
                queryBuilder.setTables("sqlite_master");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case UPLOAD_CATEGORY_TABLE:
                queryBuilder.setTables("uploadcategorytable");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                // uploadcategorytable cursors observe the URI that insert, bulkInsert, update and
                // delete all notify for this table.
                if (cursor != null && getContext() != null)
                    cursor.setNotificationUri(getContext().getContentResolver(), uploadCategoryTableUri);
                break;
            case FACE_PATH_INFO:
                queryBuilder.setTables("facepathinfo");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                // facepathinfo cursors hear insert and bulkInsert notifications. update and delete
                // of this table send none.
                if (cursor != null && getContext() != null)
                    cursor.setNotificationUri(getContext().getContentResolver(), facePathInfoUri);
                break;
            case FACE_DETAILS_INFO:
                queryBuilder.setTables("facedetailsinfo");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                // facedetailsinfo cursors hear insert and bulkInsert notifications. update has no
                // case for this table, and delete sends no notification.
                if (cursor != null && getContext() != null)
                    cursor.setNotificationUri(getContext().getContentResolver(), faceDetailsInfoUri);
                break;
            case GALLERY_IMAGES_INFO:
                queryBuilder.setTables("galleryimagespathinfo");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                // galleryimagespathinfo cursors hear insert and update notifications. bulkInsert
                // has no case for this table, and delete sends none.
                if (cursor != null && getContext() != null)
                    cursor.setNotificationUri(getContext().getContentResolver(), galleryImagesPathInfoUri);
                break;
            default:
                // nothing
                break;
        }
        // Null for unmatched codes, including fileInfoReferenceFolderUri, which only update
        // handles.
        return cursor;
    }

    /**
     * Updates rows of the URI's table with values and selection and returns the count. Only the
     * uploadinfo, uploadcategorytable and galleryimagespathinfo cases pass selectionArgs on. Every
     * other case passes null, so its selection must hold literal values, because no ? placeholder
     * gets an argument. FILE_INFO_REFERENCE_FOLDER rewrites path text instead, and codes without a
     * case return 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int numOfRowsUpdated = 0;
        switch (uriMatcher.match(uri)) {
            case TIMELINE_VIEW_INFO:
                // The selection is applied as written with no bound arguments; a null selection
                // updates every row of the table.
                numOfRowsUpdated = database.update("timelineviewinfo", values, selection, null);
                break;
            case SELECTIVE_UPLOAD_INFO:
                numOfRowsUpdated = database.update("selectiveuploadinfo", values, selection, null);
                break;
            case FILE_INFO:
                numOfRowsUpdated = database.update("fileinfo", values, selection, null);
                break;
            case FILE_INFO_REFERENCE_FOLDER:
                // This case treats values as parameters, not columns: "old" and "new" name a path
                // segment, and replace() swaps every whole segment "/old" for "/new" inside
                // referencefolder on the rows the selection picks. For example,
                // "/Photos/2020/Trip" with old "2020" and new "Archive" becomes
                // "/Photos/Archive/Trip", and "/a/x/a" with old "a" and new "b" becomes "/b/x/b".
                // A missing key reads as null, and Java string concatenation turns it into the
                // literal text "/null".
                String oldValue = values.getAsString("old");
                // Both keys are read before any SQL is built. For this URI, values needs only
                // these two entries, and any other keys are ignored.
                String newValue = values.getAsString("new");
                // The segments "/old/" and "/new/" are bound as parameters. The selection is pasted
                // into the statement as it is and is not bound.
                String replaced = "replace(" + MyIDriveOnlineColumns.REFERENCE_FOLDER + " || '/', ?, ?)";
                // replaced appears twice in the statement, so four arguments bind in order: the
                // first pair feeds the replace inside substr, the second the replace inside
                // length. Appending '/' lets a final segment match: "/Photos/2020" becomes
                // "/Photos/2020/", then "/Photos/Archive/", and substr drops the added slash to
                // give "/Photos/Archive". Rows without the segment come back unchanged, and a null
                // referencefolder stays null, because null || '/' is null.
                String statement = "UPDATE fileinfo SET " +
                        MyIDriveOnlineColumns.REFERENCE_FOLDER +
                        " = substr(" + replaced + ", 1, length(" + replaced + ") - 1) WHERE " + selection + ";";
                try {
                    // execSQL returns no count, so numOfRowsUpdated stays 0 for this case whether
                    // or not rows changed, and no notification is sent.
                    database.execSQL(statement, new Object[]{"/" + oldValue + "/", "/" + newValue + "/", "/" + oldValue + "/", "/" + newValue + "/"});
                } catch (Exception e) {
                    e.printStackTrace();
                    // Errors are printed and logged, and the caller sees 0 either way.
                    Log.e("reference folder update", String.valueOf(e.getMessage()));
                }
                break;
            case DOWNLOAD_INFO:
                try {
                    // Like the path rewrite, this case is wrapped in try: a failure is printed and
                    // 0 is returned instead of an exception reaching the caller.
                    numOfRowsUpdated = database.update("downloadinfo", values, selection, null);
                    if (numOfRowsUpdated > 0)
                        getContext().getContentResolver().notifyChange(downloadInfoUri, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case UPLOAD_INFO:
                // uploadinfo binds selectionArgs and notifies uploadInfoUri when any row changed.
                // The uploadinfo cursors from query observe that URI.
                numOfRowsUpdated = database.update("uploadinfo", values, selection, selectionArgs);
                if (numOfRowsUpdated > 0)
                    getContext().getContentResolver().notifyChange(uploadInfoUri, null);
                break;
            case SEARCH_INFO:
                numOfRowsUpdated = database.update("searchinfo", values, selection, null);
                break;
            case CACHE_INFO:
                numOfRowsUpdated = database.update("cacheinfo", values, selection, null);
                break;
            case FAV_INFO:
                numOfRowsUpdated = database.update("favinfo", values, selection, null);
                break;
            case OFFLINE_INFO:
                numOfRowsUpdated = database.update("offlineinfo", values, selection, null);
                break;
            case SHARE_INFO:
                numOfRowsUpdated = database.update("shareinfo", values, selection, null);
                break;
            case MD5_INFO:
                numOfRowsUpdated = database.update("md5info", values, selection, null);
                break;
            case SYNCFILE_INFO:
                numOfRowsUpdated = database.update("syncfileinfo", values, selection, null);
                break;
            case SYNCUPLOAD_INFO:
                numOfRowsUpdated = database.update("syncuploadinfo", values, selection, null);
                break;
            case LOCALBACKUPDOWNLOAD_INFO:
                numOfRowsUpdated = database.update("localbackupdownloadinfo", values, selection, null);
                break;
            case LOCALBACKUPUPLOAD_INFO:
                numOfRowsUpdated = database.update("localbackupuploadinfo", values, selection, null);
                break;
            case LOCALDRIVE_INFO:
                String username = AppPrefs.getPreferences().getString("username", "");
                String table = DatabaseUtils.sqlEscapeString(username);
                // Per-user table, quoted as elsewhere; selection arguments are not bound here.
                numOfRowsUpdated = database.update(table, values, selection, null);
                break;
            case UPLOAD_CATEGORY_TABLE:
                numOfRowsUpdated = database.update("uploadcategorytable", values, selection, selectionArgs);
                if (numOfRowsUpdated > 0)
                    getContext().getContentResolver().notifyChange(uploadCategoryTableUri, null);
                break;
            // No notification follows this update, so facepathinfo cursors from query are not told
            // of it.
            case FACE_PATH_INFO:
                numOfRowsUpdated = database.update("facepathinfo", values, selection, null);
                break;
            case GALLERY_IMAGES_INFO:
                // galleryimagespathinfo binds selectionArgs and notifies its table URI when rows
                // changed.
                numOfRowsUpdated = database.update("galleryimagespathinfo", values, selection, selectionArgs);
                if (numOfRowsUpdated > 0)
                    getContext().getContentResolver().notifyChange(galleryImagesPathInfoUri, null);
                break;
            // Codes without an update case, such as facedetailsinfo, bucketid and the join URIs,
            // leave the count at 0.
            default:
                // nothing
        }

        // The count from SQLiteDatabase.update, or 0 for the path rewrite, for caught failures and
        // for unmatched codes.
        return numOfRowsUpdated;
    }
}
