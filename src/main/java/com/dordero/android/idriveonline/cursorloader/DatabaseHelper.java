/*
 * Defines the app's local SQLite schema and runs one-time migration work when the database version
 * rises. onCreate issues the CREATE TABLE statements. onUpgrade drops most tables, patches
 * offlineinfo and timelineviewinfo in place, then calls onCreate so the dropped tables come back
 * empty. It then refreshes account data on background threads, rewrites shared preferences and
 * resets alarms. Two private request helpers POST form-encoded credentials over HTTPS; their
 * callers store the returned quotas or photo and video counts in shared preferences. The upgrade
 * steps use the Context stored by the constructor, including after onUpgrade returns.
 */
package com.dordero.android.idriveonline.cursorloader;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.upload.ScheduleBroadcastReciever;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.SetAlarmForScheduleBackup;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper compares the version given to the constructor with the one stored in the
 * database file, and on first open calls onCreate, onUpgrade or onDowngrade to match.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * HOW TO ADD NEW TABLE or MODIFY COLUMNS ??
     * <p/>
     * Also write the code for deleting entries if you are deleting the table/s on upgrade under onUpgrade method.
     */

    private String TAG = DatabaseHelper.class.getSimpleName() + "_TAG";

    /**
     * The same version is passed to the base class and to the static field, and the context is
     * kept for the upgrade work and the network helpers.
     */
    public DatabaseHelper(Context context, int version) {
        super(context, "idrivedb.db", null, version);
        this.c = context;
        this.version = version;
    }


    /**
     * Set once by the constructor. The threads started in onUpgrade capture it, so they still use
     * it after onUpgrade has returned.
     */
    Context c = null;
    /**
     * Static, so every instance and every reader sees the value from the most recent constructor
     * call, not the one given to its own instance.
     */
    public static int version = 0;

    /**
     * SQLiteOpenHelper's default onDowngrade throws when the stored version is higher than the
     * requested one, so opening with a lower version fails instead of migrating.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }

    /**
     * Runs when the file has no schema yet, and again at the end of onUpgrade. All statements
     * share one try block, so the first statement that throws ends the method, and later tables in
     * the list are not created in that call.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {

            // Every column is text, including sizes, dates and flags. ON CONFLICT REPLACE means a
            // row with the same folder, name and server device id deletes the old row and inserts
            // the new one with a fresh _id. The NOCASE collation is attached to device_id_byserver
            // alone in this clause, so folder and name compare case-sensitively.
            String createtableString = "create table fileinfo(_id integer primary key autoincrement,"
                    + "filename text not null,"
                    + "filetype text not null, "
                    + "contentlength text not null,"
                    + "referencefolder text not null,"
                    + "version text not null,"
                    + "lastmodifieddate text not null,"
                    + "savedate text not null,"
                    + "capturedate text not null,"
                    + "insertiondate text not null,"
                    + "isshortcut text not null,"
                    + "hasthumbnail text not null,"
                    + "isdevice text not null,"
                    + "iscurrentdevice text not null,"
                    + "devicetype text not null,"
                    + "chk text default 'NA',"
                    + "uploadstatus text default 'finished',"
                    + "filesrcpath text default '',"
                    + "devicename text not null,"
                    + "devicereferencepath text not null, device_identifier text default '',"
                    + "device_id_byserver text default '',"
                    + "UNIQUE(referencefolder,filename,device_id_byserver COLLATE NOCASE) ON CONFLICT REPLACE);";

            db.execSQL(createtableString);

            // Holds search results with most of fileinfo's columns. It drops uploadstatus,
            // filesrcpath and device_identifier, adds issyncthumb defaulting to '0', and replaces
            // on the same three-column key.
            db.execSQL("create table searchinfo(_id integer primary key autoincrement,"
                    + "filename text not null,"
                    + "filetype text not null, "
                    + "contentlength text not null,"
                    + "referencefolder text not null,"
                    + "version text not null,"
                    + "lastmodifieddate text not null,"
                    + "savedate text not null,"
                    + "capturedate text not null,"
                    + "insertiondate text not null,"
                    + "isshortcut text not null,"
                    + "hasthumbnail text not null,"
                    + "isdevice text not null,"
                    + "iscurrentdevice text not null,"
                    + "chk text default 'NA',"
                    + "devicetype text not null,"
                    + "devicename text not null,"
                    + "issyncthumb text default '0',"
                    + "device_id_byserver text default '',"
                    + "devicereferencepath text not null "
                    + ",UNIQUE(referencefolder,filename,device_id_byserver COLLATE NOCASE) ON CONFLICT REPLACE);");

            // On a duplicate source and destination path, ON CONFLICT IGNORE keeps the existing
            // row. Queuing the same file for the same destination twice leaves the first entry and
            // its status untouched. uploadid and uploadauth are the only columns that may be null.
            db.execSQL("create table uploadinfo(_id integer primary key autoincrement,"
                    + "uploadfilename text not null,"
                    + "uploadfilepath text not null,"
                    + "uploaddestpath text not null,"
                    + "uploadfileornt text not null,"
                    + "uploadfilesize text not null," + "uploadstatus text not null,"
                    + "uploaddatetime text not null," + "uploadlocation text not null," + "isbackupall text not null,"
                    + "uploadfilemime text not null," + "uploadfilemd5 text not null," + "uploadusername text not null,"
                    + "uploadautoupload text not null,isphoto text not null,uploadid text ,uploadauth text,UNIQUE(uploadfilepath,uploaddestpath) ON CONFLICT IGNORE);");

            // There is no unique constraint, so repeated inserts for one file give several rows.
            // downloadfilenameforsave has neither NOT NULL nor a default, so it is null when an
            // insert omits it.
            db.execSQL("create table downloadinfo(_id integer primary key autoincrement, "
                    + "filename text not null, "
                    + "referencefolder text not null, "
                    + "downloaddestfilepath text not null, "
                    + "downloadfileversion text not null, "
                    + "downloadfilestatus text not null, "
                    + "downloadsrcfilepath text not null, "
                    + "downloadfiletype text not null, "
                    + "downloadisfromshare text not null, "
                    + "downloadfilenameforsave text, downloadisfromsync text not null, device_id_byserver text default '', " +
                    "downloadfilelmd text not null);");

            // Keeps name, folder, modified date and version for each cached entry, with no
            // uniqueness rule, so duplicates are possible.
            db.execSQL("create table cacheinfo(_id integer primary key autoincrement,"
                    + "filename text not null,"
                    + "referencefolder text not null,"
                    + "lastmodifieddate text not null,"
                    + "version text not null" + ");");


            // Unlike fileinfo, the unique key has no device id. The same folder and name replace
            // each other whatever device the row came from.
            db.execSQL("create table syncfileinfo(_id integer primary key autoincrement,"
                    + "filename text not null,"
                    + "filetype text not null, "
                    + "contentlength text not null,"
                    + "referencefolder text not null,"
                    + "version text not null,"
                    + "lastmodifieddate text not null,"
                    + "insertiondate text not null,"
                    + "capturedate text not null,"
                    + "isshortcut text not null,"
                    + "hasthumbnail text not null,"
                    + "isdevice text not null,"
                    + "iscurrentdevice text not null,"
                    + "devicetype text not null,"
                    + "chk text default 'NA',"
                    + "uploadstatus text default 'finished',"
                    + "filesrcpath text default '',"
                    + "devicename text not null,"
                    + "devicereferencepath text not null"
                    + ", UNIQUE(referencefolder,filename COLLATE NOCASE) ON CONFLICT REPLACE);");

            // Has no UNIQUE clause, and issyncthumb is NOT NULL with no default, so every insert
            // must supply it.
            db.execSQL("create table favinfo(_id integer primary key autoincrement,"
                    + "filename text not null,"
                    + "filetype text not null, "
                    + "contentlength text not null,"
                    + "referencefolder text not null,"
                    + "version text not null,"
                    + "lastmodifieddate text not null,"
                    + "savedate text not null,"
                    + "capturedate text not null,"
                    + "insertiondate text not null,"
                    + "isshortcut text not null,"
                    + "hasthumbnail text not null,"
                    + "isdevice text not null,"
                    + "iscurrentdevice text not null,"
                    + "devicetype text not null,"
                    + "devicename text not null,"
                    + "chk text default 'NA',"
                    + "devicereferencepath text not null,"
                    + "device_id_byserver text default '',"
                    + "issyncthumb text not null);");

            // Has the same ignore-on-duplicate key as uploadinfo, but no isbackupall,
            // uploadusername or uploadautoupload columns.
            db.execSQL("create table syncuploadinfo(_id integer primary key autoincrement,"
                    + "uploadfilename text not null,"
                    + "uploadfilepath text not null,"
                    + "uploaddestpath text not null,"
                    + "uploadfileornt text not null,"
                    + "uploadfilesize text not null," + "uploadstatus text not null,"
                    + "uploaddatetime text not null," + "uploadlocation text not null,"
                    + "uploadfilemime text not null," + "isphoto text not null," + "uploadfilemd5 text not null,uploadid text ,uploadauth text, UNIQUE(uploadfilepath,uploaddestpath) ON CONFLICT IGNORE)");

            // IF NOT EXISTS matters here because onUpgrade never drops this table. When onCreate
            // runs after an upgrade, this statement does nothing and the existing offline rows
            // survive.
            db.execSQL("create table if not exists offlineinfo(_id integer primary key autoincrement, " +
                    "filename text not null," +
                    "filetype text not null, " +
                    "contentlength text not null, " +
                    "referencefolder text not null, " +
                    "version text not null, " +
                    "lastmodifieddate text not null, " +
                    "isoffline text not null, " +
                    "isshortcut text not null, status text not null, " +
                    "chk text default 'NA'," +
                    "hasthumbnail text not null, " +
                    "isfromsync text not null, " +
                    "device_id_byserver textdefault ''" +
                    "); ");


            // Created without IF NOT EXISTS. onUpgrade drops shareinfo before calling onCreate, so
            // the plain CREATE succeeds there too.
            db.execSQL("create table shareinfo(_id integer primary key autoincrement,"
                    + "filename text not null,"
                    + "filetype text not null, "
                    + "contentlength text not null,"
                    + "referencefolder text not null,"
                    + "version text not null,"
                    + "lastmodifieddate text not null,"
                    + "insertiondate text not null,"
                    + "refrencepathshare text not null,"
                    + "hasthumbnail text not null,"
                    + "isdevice text not null,"
                    + "iscurrentdevice text not null,"
                    + "devicetype text not null,"
                    + "chk text default 'NA',"
                    + "devicename text not null,"
                    + "devicereferencepath text not null," +
                    "device_id_byserver textdefault ''" +
                    "); ");

            // Keeps one row per checksum. REPLACE on md5filechecksum means a second path with
            // identical content overwrites the first path's row, so only the latest path is kept.
            db.execSQL("create table md5info(_id integer primary key autoincrement,md5filepath text not null" +
                    ",md5filechecksum text not null," +
                    "md5filecommonpath text default ''" +
                    ", UNIQUE(md5filechecksum) ON CONFLICT REPLACE)");


            // Status and paths of local-backup downloads, all required, with no unique key.
            db.execSQL("create table localbackupdownloadinfo(_id integer primary key autoincrement,"
                    + "filename text not null,"
                    + "localbackupdownloadfilestatus text not null,"
                    + "localbackupdownloadfiletype text not null,"
                    + "localbackupdownloadsrcfilepath text not null,"
                    + "localbackupdownloaddestfilepath text not null" + ");");


            // Local-backup uploads; as with the download table, nothing stops the same file being
            // listed twice.
            db.execSQL("create table localbackupuploadinfo(_id integer primary key autoincrement,"
                    + "localbackupuploadfilename text not null,"
                    + "localbackupuploadfilepath text not null,"
                    + "localbackupuploaddestpath text not null,"
                    + "localbackupuploadfilesize text not null," + "localbackupuploadstatus text not null,"
                    + "localbackupuploadfilemime text not null" + ");");

            // IF NOT EXISTS lets this table keep its rows across upgrades unless onUpgrade finds
            // mimetype, device_id_byserver or chk missing and drops it. Rows are keyed by source
            // path plus server device id, and replaced on conflict.
            db.execSQL("create table if not exists timelineviewinfo(_id integer primary key autoincrement," +
                    " filename text not null," +
                    " sourcepath text not null," +
                    " fileparentpath text not null," +
                    " size text not null," +
                    " version text not null," +
                    " hasthumbnail text not null," +
                    " isshortcut text not null," +
                    " shared text not null," +
                    " lastmodifieddate text not null," +
                    " capturedate text not null," +
                    " savedate text not null," +
                    " location text not null," +
                    " place text not null," +
                    " addresslineone text not null," +
                    " chk text not null," +
                    " mimetype text ," +
                    " captureddateonly text not null," +
                    " device_id_byserver text default ''," +
                    " devicename text default ''," +
                    " UNIQUE(sourcepath,device_id_byserver) ON CONFLICT REPLACE)");

            // Same layout and ignore-on-duplicate key as syncuploadinfo, used for selected-file
            // uploads.
            db.execSQL("create table selectiveuploadinfo(_id integer primary key autoincrement,"
                    + "uploadfilename text not null,"
                    + "uploadfilepath text not null,"
                    + "uploaddestpath text not null,"
                    + "uploadfileornt text not null,"
                    + "uploadfilesize text not null," + "uploadstatus text not null,"
                    + "uploaddatetime text not null," + "uploadlocation text not null,"
                    + "uploadfilemime text not null," + "uploadfilemd5 text not null"
                    + ",isphoto text not null,uploadid text ,uploadauth text, UNIQUE(uploadfilepath,uploaddestpath) ON CONFLICT IGNORE)");

            // The statement text lives in Constants, so this table's schema is maintained there
            // rather than here.
            db.execSQL(Constants.CREATE_UPLOAD_CATEGORY_TABLE);


            // One row per source path. Re-inserting a path replaces the row, which resets tagname
            // to 'NA' unless the insert supplies a tag.
            db.execSQL("create table facepathinfo("
                    + "_id integer primary key autoincrement, "
                    + "sourcepath text not null, "
                    + "filename text not null, "
                    + "tagname text default 'NA', "
                    + "UNIQUE(sourcepath) ON CONFLICT REPLACE)");

            // IGNORE keeps the first row for each source path, so a later insert for the same path
            // does not refresh its savedate, size or chk.
            db.execSQL("create table facedetailsinfo("
                    + "_id integer primary key autoincrement, "
                    + "sourcepath text not null, "
                    + "device_id_byserver text, "
                    + "savedate text not null, "
                    + "filename text not null, "
                    + "size text not null, "
                    + "chk text not null, "
                    + "savedateonly text not null, "
                    + "UNIQUE(sourcepath) ON CONFLICT IGNORE)");

            // Replaces on gallerysourcepath, so the most recently inserted bucket and file name
            // for a path win.
            db.execSQL("create table galleryimagespathinfo("
                    + "_id integer primary key autoincrement, "
                    + "gallerysourcepath text not null, "
                    + "galleryfilename text not null, "
                    + "bucketpath text not null, "
                    + "UNIQUE(gallerysourcepath) ON CONFLICT REPLACE)");
        } catch (Exception e) {

        }
    }

    /**
     * SQLiteOpenHelper calls this within its upgrade transaction when the stored version is lower
     * than the requested one. Schema work and onCreate run on the calling thread. The account
     * refresh, the count fetch and data deletion go to new threads. Preference edits, alarm setup
     * and toasts run inline, and all of them depend on the context stored by the constructor.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {

            // Each table dropped here loses all of its rows, and onCreate recreates it empty at
            // the end. offlineinfo and timelineviewinfo are left out of this list so their
            // contents can survive.
            db.execSQL("DROP TABLE IF EXISTS fileinfo");
            db.execSQL("DROP TABLE IF EXISTS searchinfo");
            db.execSQL("DROP TABLE IF EXISTS uploadinfo");
            db.execSQL("DROP TABLE IF EXISTS downloadinfo");
            db.execSQL("DROP TABLE IF EXISTS favinfo");
            db.execSQL("DROP TABLE IF EXISTS cacheinfo");
            db.execSQL("DROP TABLE IF EXISTS syncfileinfo");
            db.execSQL("DROP TABLE IF EXISTS syncuploadinfo");
            db.execSQL("DROP TABLE IF EXISTS shareinfo");
            db.execSQL("DROP TABLE IF EXISTS md5info");
            db.execSQL("DROP TABLE IF EXISTS localbackupdownloadinfo");
            db.execSQL("DROP TABLE IF EXISTS localbackupuploadinfo");
            db.execSQL("DROP TABLE IF EXISTS selectiveuploadinfo");
            db.execSQL("DROP TABLE IF EXISTS uploadcategorytable");

            db.execSQL("DROP TABLE IF EXISTS facepathinfo");
            db.execSQL("DROP TABLE IF EXISTS facedetailsinfo");
            db.execSQL("DROP TABLE IF EXISTS galleryimagespathinfo");


            // SQLiteOpenHelper only calls onUpgrade with a higher new version, so this branch runs
            // on every upgrade. It brings the never-dropped offlineinfo up to the columns onCreate
            // gives a fresh copy.
            if(newVersion > oldVersion) {
                // Each column is added on its own; an existing column must not skip the other one.
                try {
                    // ALTER TABLE throws SQLException when the column already exists. The empty
                    // catch treats that as already done, and the next ALTER still runs.
                    db.execSQL("ALTER TABLE offlineinfo " +
                            "ADD COLUMN device_id_byserver TEXT " +
                            "DEFAULT ''");
                } catch (SQLException e) {

                }
                try {
                    // An offlineinfo built by the current onCreate already has chk, so on such
                    // databases this throws and is ignored.
                    db.execSQL("ALTER TABLE offlineinfo " +
                            "ADD COLUMN chk TEXT " +
                            "DEFAULT 'NA'");
                } catch (SQLException e) {

                }
            }

            // When the target version is 148 or higher, an older timelineviewinfo that lacks any
            // of the three newer columns is dropped. onCreate below then rebuilds it with the full
            // schema, and its old rows are lost.
            if (newVersion >= 148) {

                /*
                 * Check existence of columns before deleting.
                 * */
                Cursor allFilesCursor = null;
                try {
                    // LIMIT 0 returns no rows but still exposes the column names, so
                    // getColumnIndex reports -1 for a missing column without reading data. If the
                    // table does not exist, the query throws, the catch logs it, and onCreate
                    // creates the table.
                    allFilesCursor = db.rawQuery("SELECT * FROM timelineviewinfo LIMIT 0", null);
                    // test that the columns needed are there
                    int mimeTypeColumnIndex = allFilesCursor.getColumnIndex("mimetype");
                    int deviceIdByServerColumnIndex = allFilesCursor.getColumnIndex("device_id_byserver");
                    int checksumColumnIndex = allFilesCursor.getColumnIndex("chk");
                    // If any one of the columns is not present, drop the table.
                    if (mimeTypeColumnIndex == -1 || deviceIdByServerColumnIndex == -1 || checksumColumnIndex == -1) {
                        db.execSQL("DROP TABLE IF EXISTS timelineviewinfo");
                    }
                } catch (Exception e) {
                    Log.d("existsColumnInTable", "checking whether a column exists in table,error occurred: " + e.getMessage());
                } finally {
                    // Closed in finally so the cursor is released whether the query, the index
                    // checks or the drop fails.
                    if (allFilesCursor != null) allFilesCursor.close();
                }
            }

        } catch (Exception e) {

            // A failure in the drops or patches is only printed. onCreate still runs afterwards,
            // so any table dropped before the failure is recreated.
            e.printStackTrace();

        }


        // Rebuilds every dropped table. Tables created with IF NOT EXISTS are left as they are if
        // they still exist.
        onCreate(db);

        AppLogger.writeNewVersionToLogFile(c);

        // get the latest account info when the app is upgraded
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getAccountDetails blocks on an HTTPS request, so it runs on its own thread. Its
                // results reach shared preferences whenever the request finishes, which may be
                // after the upgrade has returned.
                AppLogger.log(c, "DataBaseHelper Upgrade Task called:: ");
                getAccountDetails(c);
            }
        }).start();

        // The rest of onUpgrade runs only if a phonestate value has been stored. With none, the
        // method returns here and skips the preference migration, alarm setup, download-path reset
        // and logout handling.
        SharedPreferences preferences = c.getSharedPreferences("IDrivePremissionFile", 0);
        String phoneOrCaller = preferences.getString("phonestate", "");
        if (phoneOrCaller.isEmpty())
            return;


        SharedPreferences prefs = c.getSharedPreferences("IDrivePrefFile", 0);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes true only when the key is absent, so an existing false value is kept.
        if (!prefs.contains("two_factor_auth_validated"))
            editor.putBoolean("two_factor_auth_validated", true);
        editor.apply();


        SetAlarmForScheduleBackup setAlarmForScheduleBackup
                = new SetAlarmForScheduleBackup(c.getApplicationContext());
        // The backup alarm is set again on every upgrade that gets past the phonestate check,
        // using the application context.
        setAlarmForScheduleBackup.setAlarmManager();


        SharedPreferences shredPreferenceNameForUsername =
                c.getSharedPreferences(Utility.getPreferenceNameWithUsername(c),
                        0);
        // Both counts being null means neither has been stored yet. If either one is present, the
        // server request below is skipped.
        String photosCountInAccount = shredPreferenceNameForUsername.getString("photoscountinaccount", null);
        String videosCountInAccount = shredPreferenceNameForUsername.getString("videoscountinaccount", null);


        if (photosCountInAccount == null && videosCountInAccount == null) {
            // Fetch the photo and video counts when none are stored yet.
            try {
                // getFilecountFromServer does network I/O and runs on its own thread. Its returned
                // status is discarded, and counts are written only when the reply parses. The
                // surrounding catch covers only a failure to start the thread.
                new Thread(new Runnable() {
                    public void run() {
                        getFilecountFromServer(c);
                    }
                }).start();
            } catch (Exception e) {

            }

        }

        /*
         *
         * Update shared preference selected categories with Id instead of string value
         *
         */

        if (oldVersion <= 178) {

            // Runs only for users upgrading from version 178 or earlier. It converts the
            // per-category boolean keys and the day-name string into the set-based keys.
            updatePrefWithSelectedCategories(c);
        }

        // On KitKat and above the stored downloadpath is cleared on every upgrade. Putting null
        // through the editor removes the key from SharedPreferences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            SharedPreferences sharedPreferences =
                    c.getSharedPreferences(Utility.getPreferenceNameWithUsername(c),
                            0);
            SharedPreferences.Editor editorPref = sharedPreferences.edit();
            editorPref.putString("downloadpath", null);
            editorPref.apply();
        }

        // Defaults to false, so users with no stored SSO flag skip the logout block below.
        boolean isSsoSignIn = c.getSharedPreferences("IDrivePrefFile", 0).getBoolean("isssosignin", false);

        // Older versions signed in with SSO: clear backup-on-charge settings and log out
        if (oldVersion < 230 && isSsoSignIn) {
            try {
                // For SSO users upgrading from before version 230, the backup-on-charge keys are
                // cleared even when they are not logged in. Data deletion and the toasts happen
                // only when Utility.isLogin reports true.
                clearBackuOnChargeSetting(c.getApplicationContext());
                if (Utility.isLogin(c)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Deletion runs on a separate thread, so onUpgrade returns, and the
                            // database opens, while the data is still being removed.
                            Utility.deleteAlldata(c);
                        }
                    }).start();

                    int toastCount = 0;
                    while (toastCount < 3) {
                        // Shows the same long toast three times in a row. Toasts queue, so the
                        // message stays on screen about three times as long as a single
                        // LENGTH_LONG toast.
                        Toast.makeText(c, c.getResources().getString(R.string.logging_out_from_app), Toast.LENGTH_LONG).show();
                        toastCount++;
                    }


                }


            } catch (Exception e) {
                // The exception is logged rather than rethrown, so a failure here does not abort
                // the upgrade or the database opening.
                AppLogger.log(c, "Exception while upgrading to the latest version in DatabaseHelper -> onUpgrade()" + Utility.getStackTrace(e));
            }
        }
    }

    /**
     * Migrates per-user schedule settings. Boolean keys named by old category numbers become one
     * string set, scheduled_categories. The comma-separated PREF_SCHEDULE_DAY string becomes a set
     * of day ids, scheduled_days. Old keys are removed in the same editor, so every change is
     * saved by the single apply(). When any day was scheduled, the existing alarms are cancelled
     * and then set again through SetAlarmForScheduleBackup.
     */
    private void updatePrefWithSelectedCategories(Context context) {

        try {

            SharedPreferences shredPreferenceNameForUsername =
                    context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context),
                            0);
            SharedPreferences.Editor editorPref = shredPreferenceNameForUsername.edit();
            Set<String> categoriesCodeSet = new HashSet<>();

            // Old keys map to new codes in these pairs: 0 to 0, 1 to 1, 2 to 2, 4 to 3, 5 to 4, 6
            // to 5, 7 to 6 and 9 to 7. For example, true stored under key 6 adds the string 5 to
            // the set and removes key 6. Keys stored as false are left in place. If any of these
            // keys holds a non-boolean value, getBoolean throws, and nothing from this migration
            // is saved.
            if (shredPreferenceNameForUsername.getBoolean("0", false)) {
                categoriesCodeSet.add(String.valueOf(0));
                editorPref.remove(String.valueOf(0));
            }
            if (shredPreferenceNameForUsername.getBoolean("4", false)) {
                categoriesCodeSet.add(String.valueOf(3));
                editorPref.remove(String.valueOf(4));
            }
            if (shredPreferenceNameForUsername.getBoolean("5", false)) {
                categoriesCodeSet.add(String.valueOf(4));
                editorPref.remove(String.valueOf(5));
            }
            if (shredPreferenceNameForUsername.getBoolean("6", false)) {
                categoriesCodeSet.add(String.valueOf(5));
                editorPref.remove(String.valueOf(6));
            }
            if (shredPreferenceNameForUsername.getBoolean("1", false)) {
                categoriesCodeSet.add(String.valueOf(1));
                editorPref.remove(String.valueOf(1));
            }
            if (shredPreferenceNameForUsername.getBoolean("2", false)) {
                categoriesCodeSet.add(String.valueOf(2));
                editorPref.remove(String.valueOf(2));
            }
            if (shredPreferenceNameForUsername.getBoolean("7", false)) {
                categoriesCodeSet.add(String.valueOf(6));
                editorPref.remove(String.valueOf(7));
            }
            if (shredPreferenceNameForUsername.getBoolean("9", false)) {
                categoriesCodeSet.add(String.valueOf(7));
                editorPref.remove(String.valueOf(9));
            }

            // Key 8 is removed whatever its value, and it adds no code to the new set.
            editorPref.remove(String.valueOf(8));
            // An empty set is still written when no category was true, so scheduled_categories
            // always exists after a migration that reaches apply().
            editorPref.putStringSet("scheduled_categories", categoriesCodeSet);


            Set<String> scheduledDaysSet = new HashSet<>();

            // An empty day string leaves the set empty. Otherwise each comma-separated name is
            // turned into an id by Utility.getIdForScheduleBackupDays. For example, two names that
            // map to different ids give a set of two id strings, while names mapping to the same
            // id collapse into one entry.
            String scheduledDays = shredPreferenceNameForUsername.getString("PREF_SCHEDULE_DAY", "");
            if (!scheduledDays.equals("")) {
                String dayArray[] = scheduledDays.split(",");

                for (String day : dayArray) {
                    int dayValue = Utility.getIdForScheduleBackupDays(day);
                    scheduledDaysSet.add(String.valueOf(dayValue));
                }
            }

            // The old day key is removed in the same editor, so after apply() only the set form
            // remains.
            editorPref.remove("PREF_SCHEDULE_DAY");
            editorPref.putStringSet("scheduled_days", scheduledDaysSet);


            // The time keys are read and written back unchanged. If they were absent, hour and
            // minute are now stored as 0 and the time string as empty.
            String scheduledTimeWithAmPm = shredPreferenceNameForUsername.getString("PREF_SCHEDULE_TIME", "");
            int hourOfDay = shredPreferenceNameForUsername.getInt("PREF_SCHEDULE_HOUR", 0);
            int minute = shredPreferenceNameForUsername.getInt("PREF_SCHEDULE_MINUTE", 0);


            // don't reset schedule time
            editorPref.putInt("PREF_SCHEDULE_HOUR", hourOfDay);
            editorPref.putInt("PREF_SCHEDULE_MINUTE", minute);
            editorPref.putString("PREF_SCHEDULE_TIME", scheduledTimeWithAmPm);


            editorPref.apply();

            // Alarms are rebuilt only when the old day string produced at least one id.
            if (scheduledDaysSet.size() != 0) {
                AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                Intent uploadIntent = new Intent(context, ScheduleBroadcastReciever.class);

                // AlarmManager.cancel removes alarms whose PendingIntent matches on request code
                // and on the intent's action, data and component. This one matches an alarm
                // registered with request code 0 and no data.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, uploadIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if (am != null) {
                    am.cancel(pendingIntent);
                }

                //Cancelling the selected day alarm
                for (int selectedDay = 1; selectedDay <= 7; selectedDay++) {
                    // Each day from 1 to 7 gets its own data URI and a request code equal to the
                    // day number, so each cancel targets one per-day alarm. The same Intent object
                    // is reused, and setData replaces the previous day's URI before each
                    // getBroadcast.
                    uploadIntent.setData(Uri.parse("myalarms://" + selectedDay));
                    PendingIntent pending = PendingIntent.getBroadcast(context, selectedDay, uploadIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (am != null)
                        am.cancel(pending);
                }

                SetAlarmForScheduleBackup setAlarmForScheduleBackup
                        = new SetAlarmForScheduleBackup(context);
                // Registers alarms again, only after every matching alarm above has been
                // cancelled.
                setAlarmForScheduleBackup.setAlarmManager();
            }


        } catch (Exception e) {
            // Any exception ends the migration. If it is thrown before apply(), none of the
            // preference edits are saved, and the alarms are left as they were.
            e.printStackTrace();
        }

    }

    /**
     * Requests properties of the photo and video backup folders and stores their filecount values
     * per user. Returns a status string: SUCCESS, a localized error, or the maintenance text. An
     * INVALID PATH reply, or an INVALID SERVER ADDRESS reply that triggers a server lookup, leaves
     * the status empty.
     */
    private String getFilecountFromServer(Context context) {

        String deviceId = Utility.getDeviceID(context);
        String deviceName = android.os.Build.MODEL;

        // The device folder name joins the device model and the device id with an underscore. For
        // example, model M and id 42 give /M_42/Photos/ and /M_42/Videos/.
        String idriveDeviceName = deviceName + "_" + deviceId;
        String photosPath = "/Photos/";
        String videoPath = "/Videos/";

        String photosPath_DeviceWise = "/" + idriveDeviceName + photosPath;
        String videoPath_DeviceWise = "/" + idriveDeviceName + videoPath;

        String showDialogError = "";
        SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
        String uName = prefs.getString("username", "");
        String pWord = prefs.getString("password", "");
        String server = prefs.getString("servername", "");
        String dedupVersion = prefs.getString("dedup", "no");
        String deviceID = prefs.getString("device_id_byserver", "");
        String pvtKey = prefs.getString("encpassword", "");
        // The stored key is decrypted only when it is non-empty. An empty key is not sent, because
        // the request builder skips pvtkey when it equals the empty string.
        if (pvtKey != null && !pvtKey.equalsIgnoreCase(""))
            pvtKey = Utility.getDecryptedPvtKey(context, pvtKey);

        // Unless dedup is yes, in any letter case, the device-specific paths are requested. With
        // dedup yes, the plain /Photos/ and /Videos/ paths are sent along with the server device
        // id.
        if (dedupVersion == null || !dedupVersion.equalsIgnoreCase("yes")) {
            photosPath = photosPath_DeviceWise;
            videoPath = videoPath_DeviceWise;
        }
        String urlBackupContent = "https://" + server + "/sc/evs/getProperties";
        InputStream in = null;
        ByteArrayOutputStream bos = null;
        try {
            // Getting Contents
            in = OpenHttpConnectionForBackupdetails(urlBackupContent, uName, pWord, pvtKey, photosPath, videoPath, dedupVersion, deviceID);

            // Reads the whole body into memory in 8 KB chunks until read returns -1. When the
            // response was gzip-encoded, the stream is a GZIPInputStream, so these bytes are
            // already decompressed.
            bos = new ByteArrayOutputStream();
            byte[] buff = new byte[8192];
            int ret = 0;
            while ((ret = in.read(buff)) >= 0) {
                bos.write(buff, 0, ret);
            }
            byte[] response = bos.toByteArray();
            String responseStr = new String(response, "UTF-8");

            // A blank body, even one containing only whitespace, is reported as no response, and
            // no counts are written.
            if (responseStr.trim().equals("")) {
                showDialogError = c.getResources().getString(R.string.ERROR_NO_RESPONSE);

            } else if (responseStr.contains("INVALID SERVER ADDRESS")) {
                // The server address was rejected. The stored server is looked up again through
                // getServerThreadCall, no counts are stored, and the status stays empty.
                getServerThreadCall();

            } else if (responseStr.contains("INVALID PATH")) {

            } else {
                // Expects a JSON object with a contents array. An entry whose path equals the
                // photo or video path supplies that count, and a path missing from the reply keeps
                // its count at 0. For example, contents holding only the photo path with filecount
                // 12 stores 12 photos and 0 videos.
                JSONObject jObj = new JSONObject(responseStr);
                JSONArray pathsArray = jObj.getJSONArray("contents");
                String photosCount = "0";
                String videosCount = "0";
                for (int i = 0; i < pathsArray.length(); i++) {
                    JSONObject object = pathsArray.getJSONObject(i);

                    if (object.getString("path").equals(photosPath)) {
                        photosCount = object.getString("filecount");
                    } else if (object.getString("path").equals(videoPath)) {
                        videosCount = object.getString("filecount");
                    }
                }
                SharedPreferences sharedPreferencesWithUsername = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);

                // Writing both keys means the null check in onUpgrade skips this request on later
                // upgrades.
                SharedPreferences.Editor editor = sharedPreferencesWithUsername.edit();
                editor.putString("photoscountinaccount", photosCount);
                editor.putString("videoscountinaccount", videosCount);
                editor.apply();
                showDialogError = "SUCCESS";

            }

        } catch (IOException e) {
            // An IOException whose message contains Connection refused maps to the maintenance
            // text. String.valueOf turns a null message into the text null, so the check cannot
            // throw.
            if (String.valueOf(e.getMessage()).contains("Connection refused"))
                showDialogError = "ACCOUNT IS UNDER MAINTENANCE";
            else
                showDialogError = c.getResources().getString(R.string.server_error_connection_msg);
        } catch (Exception e) {
            // JSON parsing errors, such as a missing contents array, land here and give the
            // generic error text.
            showDialogError = c.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            // bos is closed only when in was opened, and only after in.close() succeeds.
            if (in != null)
                try {
                    in.close();
                    if (bos != null)
                        bos.close();
                } catch (Exception e) {
                }
        }
        return showDialogError;
    }

    /**
     * Builds a form body with uid, pwd, json=yes and two p parameters, the photo path then the
     * video path. It adds device_id when dedup is yes and pvtkey when the key is non-empty, then
     * POSTs the body. The caller owns the returned stream and must close it.
     */
    private InputStream OpenHttpConnectionForBackupdetails(String urlStr, String userName, String password, String pvtKey, String photoPath, String videoPath, String dedupVersion, String deviceID)
            throws IOException {
        InputStream in = null;
        URL url;
        HttpsURLConnection connection;
        DataOutputStream dos = null;
        try {

            url = new URL(urlStr);

            String postParameters = "";
            // Each value is URL-encoded as UTF-8, so characters such as & or = in the password
            // cannot split the body into extra parameters. The p key is repeated, once for each
            // folder.
            postParameters = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8")
                    + "&p=" + URLEncoder.encode(photoPath, "UTF-8")
                    + "&p=" + URLEncoder.encode(videoPath, "UTF-8")
                    + "&json=" + URLEncoder.encode("yes", "UTF-8");
            if (dedupVersion.equalsIgnoreCase("yes"))
                postParameters = postParameters + "&device_id="
                        + URLEncoder.encode(deviceID, "UTF-8");
            if (!pvtKey.equals(""))
                postParameters += "&pvtkey=" +
                        URLEncoder.encode(pvtKey, "UTF-8");


            connection = (HttpsURLConnection) url.openConnection();
            try {
                // The connection uses the socket factory from
                // Utility.getSSLSocketFactory_Certificate. Each of the four setup exceptions
                // becomes an IOException with the same localized message, so callers treat it like
                // a connection failure.
                connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate
                        (c.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(c.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(c.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyStoreException e) {
                throw new IOException(c.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyManagementException e) {
                throw new IOException(c.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent",
                    "IDriveOnline-Android(" + Utility.getVersionName(c) + ")");
            // Because gzip is requested by hand, HttpURLConnection does not decompress the
            // response itself. The content-encoding check after getInputStream handles that.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Open a HTTP connection to the URL
            dos = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char. This body is already plain ASCII
            // after URL encoding, so no characters are changed.
            dos.writeBytes(postParameters);
            dos.flush();
            // The body must be fully written and closed before getInputStream, which completes the
            // request and throws IOException for error status codes.
            dos.close();
            in = connection.getInputStream();
            String contentEncoding = connection.getContentEncoding();
            if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                // Wrapped only when the server declares gzip. Otherwise the raw stream is returned
                // as it is.
                return new GZIPInputStream(in);
            }
            return in;

        } catch (ClientProtocolException e) {
            // ClientProtocolException extends IOException, so it must be caught first. It is
            // rethrown with just its message.
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            // Rethrown with the original message so the caller's Connection refused check still
            // sees it. A null message is replaced by the localized connection error.
            String error = e.getMessage();
            if (error != null)
                throw new IOException(error);
            else
                throw new IOException(c.getResources().getString(R.string.server_error_connection_msg));
        }
    }

    /**
     * Reads the stored username and password and calls HttpUtils.getServerAddress from the current
     * thread. Inside getFilecountFromServer, that is the background thread started by onUpgrade.
     */
    private void getServerThreadCall() {
        SharedPreferences prefs = c.getSharedPreferences("IDrivePrefFile", 0);
        String uname = prefs.getString("username", "");
        String pwd = prefs.getString("password", "");
        HttpUtils.getServerAddress(uname, pwd, c, false);
    }


    /**
     * Creates a table of local file paths and sizes under the given name if it does not exist.
     * sqlEscapeString wraps the name in single quotes and doubles any quote inside it, and SQLite
     * accepts that string literal as the table name here. For example, a'b becomes 'a''b' and
     * creates a table called a'b.
     */
    public void createTableLocalDriveInfo(String tablename, SQLiteDatabase db) {

        String createTable = "create table if not exists " + DatabaseUtils.sqlEscapeString(tablename) + " (_id integer primary key autoincrement,"
                + "localdrivefilepath text not null,"
                + "localdrivefilesize text not null" + ");";
        db.execSQL(createTable);
    }

    /**
     * POSTs the stored credentials to the account-info page and parses the XML reply with
     * XMLParser. On SUCCESS it copies quota, file count, plan and end-date fields from the first
     * result row into shared preferences, and also the sync quotas when syncEnabled is yes. Every
     * exception is caught and dropped, so the upgrade thread ends quietly on failure.
     */
    private void getAccountDetails(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
        String uname = prefs.getString("username", "");
        String passwd = prefs.getString("password", "");
        String syncEnabled = prefs.getString("syncEnabled", "");
        String pvtKey = prefs.getString("encpassword", "");
        if (pvtKey != null && !pvtKey.equalsIgnoreCase(""))
            pvtKey = Utility.getDecryptedPvtKey(context, pvtKey);

        String urlProfile = "https://accounts.example/appjsp/AccountInfo.jsp";
        InputStream in = null;
        ByteArrayOutputStream bos = null;
        try {
            // Getting Contents
            in = OpenHttpConnectionForAccountDetails(urlProfile, uname, passwd, pvtKey, context);

            bos = new ByteArrayOutputStream();
            byte[] buff = new byte[8192];
            int ret = 0;
            while ((ret = in.read(buff)) >= 0) {
                bos.write(buff, 0, ret);
            }
            byte[] response = bos.toByteArray();
            String responseStr = new String(response, "UTF-8");

            // A blank reply skips parsing, and no preference is changed.
            if (!responseStr.trim().equals("")) {
                // Do parsing
                XMLParser parseDoc = new XMLParser(22, context);
                parseDoc.parseDocument(responseStr);

                if (parseDoc.getResponse().equalsIgnoreCase("SUCCESS")) {
                    ArrayList<Hashtable<String, String>> list = parseDoc.getTotalList();
                    if (list != null && list.size() > 0) {
                        // Only the first row is read; any further rows in the list are ignored.
                        Hashtable<String, String> details = list.get(0);
                        String tQuota = details.get("totalquota");
                        String uQuota = details.get("usedquota");
                        String fCount = details.get("fcount");
                        String playType = details.get("playtype");
                        String enddate = details.get("enddate");
                        String accountType = details.get("accounttype");
                        String planCode = details.get("planCode");

                        AppLogger.log(context, "Upgrade Task planCode :: " + planCode);

                        // The block is saved only when totalquota is present. The other fields may
                        // still be null, and putString with null removes that key instead of
                        // storing a value.
                        if (tQuota != null) {

                            // Storing in share preference
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("totalquota", tQuota);
                            editor.putString("usedquota", uQuota);
                            editor.putString("filecount", fCount);
                            editor.putString("playtype", playType);
                            editor.putString("enddate", enddate);
                            editor.putString("accounttype", accountType);
                            editor.putString("typeofaccount", planCode);
                            // preferenceHideSocialBackup is set to true whenever the quota block
                            // is saved.
                            editor.putBoolean("preferenceHideSocialBackup", true);
                            editor.apply();
                        } else {
                            context.getResources()
                                    .getString(R.string.ERROR_NO_RESPONSE);
                        }

                        // Sync quotas are stored only when the sync flag is yes in any letter case
                        // and the reply includes idrivesync_totalquota.
                        if (syncEnabled != null && syncEnabled.equalsIgnoreCase("yes")) {
                            String sTotalQuota = details.get("idrivesync_totalquota");
                            String sUsedQuota = details.get("idrivesync_usedQuota");

                            if (sTotalQuota != null) {
                                // Storing in share preference
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("synctotalquota", sTotalQuota);
                                editor.putString("syncusedquota", sUsedQuota);
                                editor.apply();
                            } else {
                                context.getResources()
                                        .getString(R.string.ERROR_NO_RESPONSE);
                            }
                        }
                    } else {
                        context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                    }
                }
            } else
                context.getResources().getString(R.string.ERROR_NO_RESPONSE);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            // As in getFilecountFromServer, bos is closed only when the stream was opened and
            // closed without error.
            if (in != null)
                try {
                    in.close();
                    if (bos != null)
                        bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }
    }

    /**
     * Follows the same request flow as OpenHttpConnectionForBackupdetails, but sends USERNAME and
     * PASSWORD parameters and uses the passed context instead of the field. A null key is turned
     * into an empty string first, which leaves pvtkey out of the body.
     */
    private InputStream OpenHttpConnectionForAccountDetails(String urlStr, String userName, String password, String pvtKey, Context context)
            throws IOException, ClientProtocolException {

        if(pvtKey == null)
            pvtKey = "";
        InputStream in = null;
        URL url;
        HttpsURLConnection connection;
        DataOutputStream dos = null;
        try {

            url = new URL(urlStr);

            String postParameters = "";
            // Only the two credentials are always sent; there is no path, json or device parameter
            // in this request.
            postParameters = "USERNAME=" + URLEncoder.encode(userName, "UTF-8")
                    + "&PASSWORD=" + URLEncoder.encode(password,"UTF-8");

            if (!pvtKey.equals(""))
                postParameters += "&pvtkey=" +
                        URLEncoder.encode(pvtKey, "UTF-8");


            connection = (HttpsURLConnection) url.openConnection();
            try {
                connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate
                        (context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));

            } catch (KeyStoreException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));

            } catch (KeyManagementException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));

            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent",
                    "IDriveOnline-Android(" + Utility.getVersionName(context) + ")");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Open a HTTP connection to the URL
            dos = new DataOutputStream(connection.getOutputStream());
            dos.writeBytes(postParameters);
            dos.flush();
            dos.close();
            in = connection.getInputStream();
            // Same gzip handling as the backup-details request, since Accept-Encoding gzip is set
            // by hand.
            String contentEncoding = connection.getContentEncoding();
            if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                return new GZIPInputStream(in);
            }
            return in;

        } catch (ClientProtocolException e) {
            // Caught before IOException because it is a subclass, and rethrown with its message
            // only.
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            // A null message becomes the localized connection error, so callers always get some
            // text.
            String error = e.getMessage();
            if (error != null)
                throw new IOException(error);
            else
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
        }
    }

    /**
     * Posts one auto-cancelling notification with the logging-out text, and only for a logged-in
     * user. The channel is created through Utility before notify; on Android 8 and later a
     * notification on a channel that does not exist is not shown. A fixed notification id means a
     * second call replaces the first instead of adding another.
     */
    public void createSpecialNotificationForAndroid10Changes(Context context) {
        try {

            if (!Utility.isLogin(context)) {
                return;
            }

            NotificationManager nm = (NotificationManager) context.getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            long when = System.currentTimeMillis();
            CharSequence contentTitle = context.getResources().getString(R.string.idrive_menu);
            CharSequence contentText = context.getResources().getString(R.string.logging_out_from_app);
            CharSequence tickerText = context.getResources().getString(R.string.logging_out_from_app);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435263345");
            builder.setSmallIcon(R.drawable.idrive_logo_ticker);
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setTicker(tickerText);
            builder.setWhen(when);
            // Re-posting under the same id updates the notification without sounding or vibrating
            // again.
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(contentText));
            // The channel id passed here must be the same one the builder uses, or the
            // notification would target a channel that was never created.
            Utility.createNotificationsForOreoAndAbove(nm, "435263345", "Backup");

            if (nm != null) {
                // getSystemService can return null, so notify is called only after checking.
                nm.notify(348930790, builder.build());
            }

        } catch (Exception e) {
            AppLogger.log(context, " createSpecialNotificationForAndroid10Changes exc = "+ Utility.getStackTrace(e));
            e.printStackTrace();
        }
    }

    /**
     * Resets the per-user backup-on-charge state. selected_categories becomes an empty set, and
     * the start date, difference date, start time and started-today keys are removed if present.
     * All changes go through one editor and are saved together, asynchronously, by apply().
     */
    public void clearBackuOnChargeSetting(Context context) {
        SharedPreferences preferenceNameForUsername =
                context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context),
                        0);
        SharedPreferences.Editor editorPref = preferenceNameForUsername.edit();

        Set<String> aSet = new HashSet<>();
        // An empty set is written rather than the key removed, so readers find selected_categories
        // present but empty.
        editorPref.putStringSet("selected_categories", aSet);
        if (preferenceNameForUsername.contains("startDate"))
            editorPref.remove("startDate");

        if (preferenceNameForUsername.contains("uploadStartedithDiffrenceDate"))
            editorPref.remove("uploadStartedithDiffrenceDate");

        if (preferenceNameForUsername.contains("startTime"))
            editorPref.remove("startTime");

        if (preferenceNameForUsername.contains("backupOnChargeStartedForCurrentDay"))
            editorPref.remove("backupOnChargeStartedForCurrentDay");

        editorPref.apply();
    }

}
