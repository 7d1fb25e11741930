/*
 * Owns the app's local SQLite database: it creates the tables on first open and, when the version
 * rises, drops and recreates most of them before running one-time migration work. The upgrade path
 * also changes shared preferences and uses the network. It starts background threads that post the
 * stored credentials over HTTPS to fetch account details and photo and video counts, and writes
 * the parsed values back into preferences. The steps after the phone-state check in onUpgrade run
 * only when that stored value exists. Several later steps are also gated on the old version
 * number, so a new migration must be placed with both gates in mind.
 */
package app.cursor;

import android.app.AlarmManager;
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

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.upload.ScheduleBroadcastReciever;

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

import app.util.AppPrefs;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.BackupScheduler;
import app.util.BackupUtility;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.UploadColumns;

/**
 * Callers pass the schema version here. SQLiteOpenHelper compares it with the version stored in
 * the file on first open and then calls onCreate or onUpgrade.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Kept for the life of the helper. The upgrade code and the network helpers read preferences,
	 * resources and system services through it, including from the background threads that
	 * onUpgrade starts.
	 */
	Context appContext;
	/**
	 * Static, so it holds the version passed to whichever helper was constructed last, and all
	 * instances share it.
	 */
	public static int dbVersion;

	public DatabaseHelper(Context context, int version) {
		// Every instance opens the same database file name, so instances differ only in the
		// version they request.
		super(context, "idrivedb.db", null, version);
		this.appContext = context;
		DatabaseHelper.dbVersion = version;
	}

	/**
	 * Runs when the database has no tables yet, and again at the end of onUpgrade to rebuild
	 * whatever the upgrade dropped. All statements share one try block, and any exception there is
	 * discarded.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		try {

			// A row is keyed by folder, file name and server device id, and ON CONFLICT REPLACE
			// deletes the old row and inserts the new one with a fresh _id. NOCASE binds only to
			// device_id_byserver, so folder and name still compare case-sensitively.
			sqLiteDatabase.execSQL("create table fileinfo(_id integer primary key autoincrement,filename text not null,filetype text not null, contentlength text not null,referencefolder text not null,version text not null,lastmodifieddate text not null,savedate text not null,capturedate text not null,insertiondate text not null,isshortcut text not null,hasthumbnail text not null,isdevice text not null,iscurrentdevice text not null,devicetype text not null,chk text default 'NA',uploadstatus text default 'finished',filesrcpath text default '',devicename text not null,devicereferencepath text not null, device_identifier text default '',device_id_byserver text default '',UNIQUE(referencefolder,filename,device_id_byserver COLLATE NOCASE) ON CONFLICT REPLACE);");

			sqLiteDatabase.execSQL("create table searchinfo(_id integer primary key autoincrement,filename text not null,filetype text not null, contentlength text not null,referencefolder text not null,version text not null,lastmodifieddate text not null,savedate text not null,capturedate text not null,insertiondate text not null,isshortcut text not null,hasthumbnail text not null,isdevice text not null,iscurrentdevice text not null,chk text default 'NA',devicetype text not null,devicename text not null,issyncthumb text default '0',device_id_byserver text default '',devicereferencepath text not null ,UNIQUE(referencefolder,filename,device_id_byserver COLLATE NOCASE) ON CONFLICT REPLACE);");

			// ON CONFLICT IGNORE keeps the first queued row for a source and destination pair. A
			// later insert of the same pair is skipped without error, so its status and retrycount
			// are not reset.
			sqLiteDatabase.execSQL("create table uploadinfo(_id integer primary key autoincrement,uploadfilename text not null,uploadfilepath text not null,uploaddestpath text not null,uploadfileornt text not null,uploadfilesize text not null,uploadstatus text not null,uploaddatetime text not null,uploadlocation text not null,isbackupall text not null,uploadfilemime text not null,uploadfilemd5 text not null,uploadusername text not null,uploadautoupload text not null,isphoto text not null,uploadid text ,uploadauth text,retrycount text not null,UNIQUE(uploadfilepath,uploaddestpath) ON CONFLICT IGNORE);");

			sqLiteDatabase.execSQL("create table downloadinfo(_id integer primary key autoincrement, filename text not null, referencefolder text not null, downloaddestfilepath text not null, downloadfileversion text not null, downloadfilestatus text not null, downloadsrcfilepath text not null, downloadfiletype text not null, downloadisfromshare text not null, downloadfilenameforsave text, downloadisfromsync text not null, device_id_byserver textdefault '', downloadfilelmd text not null);");

			sqLiteDatabase.execSQL("create table cacheinfo(_id integer primary key autoincrement,filename text not null,referencefolder text not null,lastmodifieddate text not null,version text not null);");

			// Unlike fileinfo, the key has no device id and NOCASE binds to filename. Two names in
			// one folder that differ only in letter case therefore collide, and the later insert
			// replaces the earlier one.
			sqLiteDatabase.execSQL("create table syncfileinfo(_id integer primary key autoincrement,filename text not null,filetype text not null, contentlength text not null,referencefolder text not null,version text not null,lastmodifieddate text not null,insertiondate text not null,capturedate text not null,isshortcut text not null,hasthumbnail text not null,isdevice text not null,iscurrentdevice text not null,devicetype text not null,chk text default 'NA',uploadstatus text default 'finished',filesrcpath text default '',devicename text not null,devicereferencepath text not null, UNIQUE(referencefolder,filename COLLATE NOCASE) ON CONFLICT REPLACE);");

			// favinfo has no UNIQUE clause, so the same folder and file name can appear in several
			// rows.
			sqLiteDatabase.execSQL("create table favinfo(_id integer primary key autoincrement,filename text not null,filetype text not null, contentlength text not null,referencefolder text not null,version text not null,lastmodifieddate text not null,savedate text not null,capturedate text not null,insertiondate text not null,isshortcut text not null,hasthumbnail text not null,isdevice text not null,iscurrentdevice text not null,devicetype text not null,devicename text not null,chk text default 'NA',devicereferencepath text not null,device_id_byserver text default '',issyncthumb text not null);");

			sqLiteDatabase.execSQL("create table syncuploadinfo(_id integer primary key autoincrement,uploadfilename text not null,uploadfilepath text not null,uploaddestpath text not null,uploadfileornt text not null,uploadfilesize text not null,uploadstatus text not null,uploaddatetime text not null,uploadlocation text not null,uploadfilemime text not null,isphoto text not null,uploadfilemd5 text not null,uploadid text ,uploadauth text, UNIQUE(uploadfilepath,uploaddestpath) ON CONFLICT IGNORE)");

			// offlineinfo is created with 'if not exists' and is missing from the drop list in
			// onUpgrade. Its rows therefore survive an upgrade, and the onCreate call there leaves
			// the table untouched.
			sqLiteDatabase.execSQL("create table if not exists offlineinfo(_id integer primary key autoincrement, filename text not null,filetype text not null, contentlength text not null, referencefolder text not null, version text not null, lastmodifieddate text not null, isoffline text not null, isshortcut text not null, status text not null, chk text default 'NA',hasthumbnail text not null, isfromsync text not null, device_id_byserver textdefault ''); ");

			sqLiteDatabase.execSQL("create table shareinfo(_id integer primary key autoincrement,filename text not null,filetype text not null, contentlength text not null,referencefolder text not null,version text not null,lastmodifieddate text not null,insertiondate text not null,refrencepathshare text not null,hasthumbnail text not null,isdevice text not null,iscurrentdevice text not null,devicetype text not null,chk text chk 'NA',devicename text not null,devicereferencepath text not null,device_id_byserver textdefault ''); ");

			// Keeps one row per checksum: a second file with the same md5filechecksum replaces the
			// first, so the stored path is the one inserted most recently.
			sqLiteDatabase.execSQL("create table md5info(_id integer primary key autoincrement,md5filepath text not null,md5filechecksum text not null,md5filecommonpath text default '', UNIQUE(md5filechecksum) ON CONFLICT REPLACE)");

			sqLiteDatabase.execSQL("create table localbackupdownloadinfo(_id integer primary key autoincrement,filename text not null,localbackupdownloadfilestatus text not null,localbackupdownloadfiletype text not null,localbackupdownloadsrcfilepath text not null,localbackupdownloaddestfilepath text not null);");

			sqLiteDatabase.execSQL("create table localbackupuploadinfo(_id integer primary key autoincrement,localbackupuploadfilename text not null,localbackupuploadfilepath text not null,localbackupuploaddestpath text not null,localbackupuploadfilesize text not null,localbackupuploadstatus text not null,localbackupuploadfilemime text not null);");

			// The key pairs sourcepath with the device id, so the same path from two devices keeps
			// two rows, while a repeat from one device replaces the earlier row.
			sqLiteDatabase.execSQL("create table if not exists timelineviewinfo(_id integer primary key autoincrement, filename text not null, sourcepath text not null, fileparentpath text not null, size text not null, version text not null, hasthumbnail text not null, isshortcut text not null, shared text not null, lastmodifieddate text not null, capturedate text not null, savedate text not null, location text not null, place text not null, addresslineone text not null, chk text not null, mimetype text , captureddateonly text not null, device_id_byserver text default '', devicename text default '', header text default '', UNIQUE(sourcepath,device_id_byserver) ON CONFLICT REPLACE)");

			sqLiteDatabase.execSQL("create table selectiveuploadinfo(_id integer primary key autoincrement,uploadfilename text not null,uploadfilepath text not null,uploaddestpath text not null,uploadfileornt text not null,uploadfilesize text not null,uploadstatus text not null,uploaddatetime text not null,uploadlocation text not null,uploadfilemime text not null,uploadfilemd5 text not null,isphoto text not null,uploadid text ,uploadauth text, UNIQUE(uploadfilepath,uploaddestpath) ON CONFLICT IGNORE)");

			sqLiteDatabase.execSQL(UploadColumns.CREATE_CATEGORY_TABLE);

			// REPLACE on sourcepath means a new insert for a path overwrites its tagname.
			// facedetailsinfo below uses IGNORE instead, so the first detail row for a path wins
			// there.
			sqLiteDatabase.execSQL("create table facepathinfo(_id integer primary key autoincrement, sourcepath text not null, filename text not null, tagname text default 'NA', UNIQUE(sourcepath) ON CONFLICT REPLACE)");

			sqLiteDatabase.execSQL("create table facedetailsinfo(_id integer primary key autoincrement, sourcepath text not null, device_id_byserver text, savedate text not null, filename text not null, size text not null, chk text not null, savedateonly text not null, UNIQUE(sourcepath) ON CONFLICT IGNORE)");

			// gallerysourcepath is unique with REPLACE, so recording the same image again updates
			// its category and bucketpath in place.
			sqLiteDatabase.execSQL("create table galleryimagespathinfo(_id integer primary key autoincrement, gallerysourcepath text not null, galleryfilename text not null, uploadedimagesinfocategory text not null, bucketpath text not null, UNIQUE(gallerysourcepath) ON CONFLICT REPLACE)");

		} catch (Exception e) {

		}
	}

	/**
	 * Defers to SQLiteOpenHelper, whose default downgrade handling throws. Opening with a version
	 * lower than the stored one therefore fails.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onDowngrade(db, oldVersion, newVersion);
	}

	/**
	 * SQLiteOpenHelper calls this once when the requested version exceeds the stored one, inside
	 * the transaction it opens for the upgrade. Schema errors are only printed and onCreate always
	 * rebuilds afterwards. Preference migration then runs on the calling thread, and the network
	 * refresh runs on background threads.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase database, int oldVersion, int newVersion) {

		try {

			AppLogger.appendLog(appContext, "DatabaseHelper -> onUpgrade called");

			// Encrypted preferences are set up only when the target version is 290 or lower. A
			// failure is logged and the upgrade carries on.
			if (newVersion <= 290) {
				try {
					AppPrefs.initEncryptedPreferences(appContext);
					Log.d("Shared Pref", "Shared Pref initialized");
					AppLogger.appendLog(appContext, "Shared Pref initialized");
				}
				catch (Exception e){
					AppLogger.appendLog(appContext, "Exception in DatabaseHelper -> " +
							"PreferenceManager.initEncryptedSharedPref(c) :: " + AppUtils.stackTraceToString(e));
				}
			}

			// Every table created in onCreate except offlineinfo is dropped, discarding its rows.
			// onCreate below recreates them empty, so these tables start empty after every
			// upgrade.
			database.execSQL("DROP TABLE IF EXISTS fileinfo");
			database.execSQL("DROP TABLE IF EXISTS searchinfo");
			database.execSQL("DROP TABLE IF EXISTS uploadinfo");
			database.execSQL("DROP TABLE IF EXISTS downloadinfo");
			database.execSQL("DROP TABLE IF EXISTS favinfo");
			database.execSQL("DROP TABLE IF EXISTS cacheinfo");
			database.execSQL("DROP TABLE IF EXISTS syncfileinfo");
			database.execSQL("DROP TABLE IF EXISTS syncuploadinfo");
			database.execSQL("DROP TABLE IF EXISTS shareinfo");
			database.execSQL("DROP TABLE IF EXISTS md5info");
			database.execSQL("DROP TABLE IF EXISTS localbackupdownloadinfo");
			database.execSQL("DROP TABLE IF EXISTS localbackupuploadinfo");
			database.execSQL("DROP TABLE IF EXISTS selectiveuploadinfo");
			database.execSQL("DROP TABLE IF EXISTS uploadcategorytable");
			database.execSQL("DROP TABLE IF EXISTS facepathinfo");
			database.execSQL("DROP TABLE IF EXISTS facedetailsinfo");
			database.execSQL("DROP TABLE IF EXISTS galleryimagespathinfo");
			database.execSQL("DROP TABLE IF EXISTS timelineviewinfo");

			// Each ALTER sits in its own try, so an SQLException from one does not skip the
			// others, for example when the column already exists.
			if (newVersion > oldVersion) {
				try {
					database.execSQL("ALTER TABLE offlineinfo ADD COLUMN device_id_byserver TEXT DEFAULT ''");
				} catch (SQLException ignored) {
				}
				try {
					database.execSQL("ALTER TABLE offlineinfo ADD COLUMN chk TEXT DEFAULT 'NA'");
				} catch (SQLException ignored) {
				}
				try {
					database.execSQL("ALTER TABLE timelineviewinfo ADD COLUMN header TEXT DEFAULT ''");
				} catch (SQLException ignored) {
				}
			}
			// Probes the column set with a zero-row query. getColumnIndex returns -1 for an absent
			// column; if mimetype, device_id_byserver or chk is missing, the table is dropped so
			// onCreate rebuilds it with the full schema. A missing table makes rawQuery throw, and
			// that is only logged.
			if (newVersion >= 148) {
				Cursor cursor = null;
				try {
					cursor = database.rawQuery("SELECT * FROM timelineviewinfo LIMIT 0", null);
					int mimeColIndex = cursor.getColumnIndex("mimetype");
					int deviceIdColIndex = cursor.getColumnIndex("device_id_byserver");
					int chkColIndex = cursor.getColumnIndex("chk");
					if (mimeColIndex == -1 || deviceIdColIndex == -1 || chkColIndex == -1) {
						database.execSQL("DROP TABLE IF EXISTS timelineviewinfo");
					}
				} catch (Exception e) {
					Log.d("existsColumnInTable", "checking whether a column exists in table,error occurred: " + e.getMessage());
				} finally {
					if (cursor != null) cursor.close();
				}
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}

		// Sits outside the try, so the tables are recreated even when a drop or probe above
		// failed.
		onCreate(database);

		AppLogger.initLog(appContext);

		// Runs on its own thread because syncAccountInfo does blocking network I/O. It writes only
		// to preferences, not to the database being upgraded.
		new Thread(new Runnable() {
			@Override
			public void run() {
				//to update all the account details
				AppLogger.appendLog(appContext, "DataBaseHelper Upgrade Task called:: ");
				syncAccountInfo(appContext);
			}
		}).start();

		// Runs before the phone-state check, so it happens on every upgrade.
		BackupUtility.generateWebSocketClientId(appContext, true);

		// Everything after this check runs only when the permission preferences file holds a
		// non-empty phonestate value. Otherwise the upgrade ends here, with the tables rebuilt and
		// the account refresh already started.
		if (appContext.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE).getString("phonestate", "").isEmpty()) {
			return;
		}

		SharedPreferences preferences = AppPrefs.getPreferences(appContext);
		SharedPreferences.Editor editor = preferences.edit();
		// Seeds the flag only when the key is absent, so an existing false value is kept.
		if (!preferences.contains("two_factor_auth_validated")) {
			editor.putBoolean("two_factor_auth_validated", true);
		}
		// apply writes to disk asynchronously, but the in-memory value is visible at once to the
		// later reads in this method.
		editor.apply();

		// Alarms are registered again on every upgrade that passes the phone-state check.
		new BackupScheduler(appContext.getApplicationContext()).scheduleAlarms();

		//to fetch the photos and videos count of account and store in preference
		SharedPreferences sharedPref = appContext.getSharedPreferences(AppUtils.getPrefsName(appContext), Context.MODE_PRIVATE);
		String photosCountInAccount = sharedPref.getString("photoscountinaccount", null);
		String videosCountInAccount = sharedPref.getString("videoscountinaccount", null);

		// Counts are fetched only when neither key exists; if either one is stored, the fetch is
		// skipped. fetchFileCounts writes both keys after a successful parse, so later upgrades
		// stop fetching once one fetch succeeds.
		if (photosCountInAccount == null && videosCountInAccount == null) {
			try {
				new Thread(new Runnable() {
					@Override
					public void run() {
						fetchFileCounts(appContext);
					}
				}).start();
			} catch (Exception e) {
			}
		}

		// For upgrades from version 178 or lower, the per-category boolean keys are rewritten into
		// the set-based schedule keys.
		if (oldVersion <= 178) {
			rescheduleCategories(appContext);
		}

		sharedPref = appContext.getSharedPreferences(AppUtils.getPrefsName(appContext), 0);
		editor = sharedPref.edit();
		// Putting null for a key removes it from SharedPreferences, so any saved download path is
		// cleared.
		editor.putString("downloadpath", null);
		editor.apply();

		SharedPreferences sp = AppPrefs.getPreferences(appContext);

		boolean isSsoSignin = sp.getBoolean("isssosignin", false);

		// When the isssosignin flag is set and the old version is below 230, the backup selection
		// is reset. If a valid username is stored, all local data is deleted on a background
		// thread. The logout message is queued three times, which keeps it on screen for about
		// three long-toast durations.
		if (oldVersion < 230) {
			if (isSsoSignin) {
				try {
					resetBackupSelection(appContext.getApplicationContext());
					if (AppUtils.hasValidUsername(appContext)) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								AppLogger.appendLog(appContext, "Utility.deleteAlldata() called from DatabaseHelper - > onUpgrade() :: ");
								AppUtils.deleteAllData(appContext);
							}
						}).start();
						for (int i = 0; i < 3; i++) {
							Toast.makeText(appContext, appContext.getResources().getString(R.string.logging_out_from_app), Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					AppLogger.appendLog(appContext, "Exception while upgrading to the latest version in DatabaseHelper -> onUpgrade()" + AppUtils.stackTraceToString(e));
				}
			}
		}
	}

	/**
	 * Posts the stored username, password and optional key to the account-info endpoint and reads
	 * the whole reply. On a SUCCESS message it copies the quota, plan and data-center fields into
	 * preferences. Network and parse errors are logged and swallowed; only a failure while reading
	 * preferences escapes, as a RuntimeException on the calling thread.
	 */
	private void syncAccountInfo(Context context) {
		SharedPreferences preferences;
		InputStream is = null;
		ByteArrayOutputStream responseByteArrayOutStrm = null;
		String encryptedPassword;
		String userName;
		String userPassword;
		String syncEnabled;
		try {
			preferences = AppPrefs.getPreferences(context);
			userName = preferences.getString("username", "");
			userPassword = preferences.getString("password", "");
			syncEnabled = preferences.getString("syncEnabled", "");
			encryptedPassword = preferences.getString("encpassword", "");
			// The stored encpassword value goes through AppUtils.encryptPassword only when it is
			// non-empty. An empty value means the request carries no pvtkey field.
			if (encryptedPassword != null && !encryptedPassword.equalsIgnoreCase("")) {
				encryptedPassword = AppUtils.encryptPassword(context, encryptedPassword);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		try {
			is = openAccountInfoStream("https://app.example/appjsp/AccountInfo.jsp",
					userName, userPassword, encryptedPassword, context);
			responseByteArrayOutStrm = new ByteArrayOutputStream();
			int ch = -1;
			byte data[] = new byte[8192];
			// read returns -1 at the end of the stream. Each chunk of up to 8192 bytes is
			// appended, so the full body is buffered before it is decoded as UTF-8.
			while ((ch = is.read(data)) >= 0)
				responseByteArrayOutStrm.write(data, 0, ch);
			byte[] responseByteArray = responseByteArrayOutStrm.toByteArray();
			String xmlResponse = new String(responseByteArray, "UTF-8");
			String strOutput = "";
			// A blank or whitespace-only body is treated as no response, and nothing is stored.
			if (xmlResponse.trim().equals("")) {
				strOutput = "";
				strOutput = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {
				// Only the first table in the parser's result list is read below.
				ResponseParser rp = new ResponseParser(22, context);
				rp.parseXmlString(xmlResponse);
				String responseMsg = rp.getMessage();
				// The comparison ignores case. Any other message skips all storage but still
				// reaches the error report below.
				boolean isSuccess = responseMsg.equalsIgnoreCase("SUCCESS");
				if (isSuccess) {
					ArrayList<Hashtable<String, String>> settingsList = rp.getResults();
					if (settingsList != null && settingsList.size() > 0) {
						Hashtable<String, String> settings = settingsList.get(0);
						String totalQuota = settings.get("totalquota");
						String usedQuota = settings.get("usedquota");
						String FCount = settings.get("fcount");
						String playType = settings.get("playtype");
						String endDate = settings.get("enddate");
						String accountType = settings.get("accounttype");
						String planCode = settings.get("planCode");
						// The three server names are optional in the reply. An absent or empty
						// value leaves the stored preference as it was rather than blanking it.
						boolean containsKey = settings.containsKey("data_center");
						String dataCenter = containsKey ? settings.get("data_center") : "";

						containsKey = settings.containsKey("sync_datacenter");
						String syncDatacenter = containsKey ? settings.get("sync_datacenter") : "";

						containsKey = settings.containsKey("websock_server");
						String websocketServerName = containsKey ? settings.get("websock_server") : "";

						AppLogger.appendLog(context, "Upgrade Task planCode :: " + planCode);

						SharedPreferences.Editor editor = AppPrefs.getPreferences(context).edit();
						if (dataCenter != null && !dataCenter.isEmpty()) {
							editor.putString("evs_data_center", dataCenter);
						}
						if (syncDatacenter != null && !syncDatacenter.isEmpty()) {
							editor.putString("sync_data_center", syncDatacenter);
						}
						if (websocketServerName != null && !websocketServerName.isEmpty()) {
							editor.putString("webSocketServerName", websocketServerName);
						}
						editor.apply();
						// totalquota acts as the marker for a usable record. When it is present,
						// all seven account fields and the hide flag are written together, even if
						// some of the other fields came back null.
						if (totalQuota != null) {
							SharedPreferences.Editor editorAccountInfo = preferences.edit();
							editorAccountInfo.putString("totalquota", totalQuota);
							editorAccountInfo.putString("usedquota", usedQuota);
							editorAccountInfo.putString("filecount", FCount);
							editorAccountInfo.putString("playtype", playType);
							editorAccountInfo.putString("enddate", endDate);
							editorAccountInfo.putString("accounttype", accountType);
							editorAccountInfo.putString("typeofaccount", planCode);

							editorAccountInfo.putBoolean("preferenceHideSocialBackup", true);

							editorAccountInfo.apply();

						} else {
							strOutput = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
						}
						//To fetch and set the sync total quota and used quota
						if (syncEnabled != null && syncEnabled.equalsIgnoreCase("yes")) {
							String IDriveSyncTotalQuota = settings.get("idrivesync_totalquota");
							String IDriveSyncUsedQuota = settings.get("idrivesync_usedQuota");
							if (IDriveSyncTotalQuota == null) {
								strOutput = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
							} else {
								SharedPreferences.Editor syncEditir = preferences.edit();
								syncEditir.putString("synctotalquota", IDriveSyncTotalQuota);
								syncEditir.putString("syncusedquota", IDriveSyncUsedQuota);
								syncEditir.apply();
							}
						}
					} else {
						strOutput = "";
						strOutput = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
					}
				}
				// A non-SUCCESS reply is reported through logErrorResponse only while the device
				// has a network connection, with the raw body prefixed by "Error : ".
				if (AppUtils.isNetworkConnected(context) && !responseMsg.equalsIgnoreCase("SUCCESS")) {
					String sHttpResponse = "Error : " + xmlResponse;
					String folderPath = "https://app.example/appjsp/AccountInfo.jsp";
					AppUtils.logErrorResponse(context, folderPath, sHttpResponse, "true");
				}
			}
		} catch (final ClientProtocolException cpe) {
			AppLogger.appendLog(appContext, "ClientProtocolException in DataBaseHelper OpenHttpConnectionForAccountDetails() :: ");
		} catch (final IOException ioe) {
			AppLogger.appendLog(appContext, "IOException in DataBaseHelper OpenHttpConnectionForAccountDetails() :: " + AppUtils.stackTraceToString(ioe));
		} catch (Exception e) {
			AppLogger.appendLog(appContext, "Exception in DataBaseHelper OpenHttpConnectionForAccountDetails() :: " + AppUtils.stackTraceToString(e));
		} finally {
			try {
				if (is != null)
					is.close();
				if (responseByteArrayOutStrm != null)
					responseByteArrayOutStrm.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens an HTTPS POST with a form-encoded body and returns the response stream, unzipped when
	 * the server answers with gzip. IOExceptions are rethrown with a non-null message. Any other
	 * exception is logged and null is returned; the caller's read then fails inside its own catch.
	 */
	private InputStream openAccountInfoStream(String strUrl, String userName, String userPassword, String encryptedPassword, Context context) throws IOException {
		HttpsURLConnection urlConnection = null;
		InputStream is = null;
		try {
			encryptedPassword = (encryptedPassword == null) ? "" : encryptedPassword;
			// Each value is URL-encoded so that characters such as & or = in a password cannot
			// split the form fields. For example, the password a&b is sent as PASSWORD=a%26b.
			String postData = "USERNAME=" + URLEncoder.encode(userName, "UTF-8") + "&PASSWORD=" + URLEncoder.encode(userPassword, "UTF-8");
			if (!encryptedPassword.equals(""))
				postData += "&pvtkey=" + URLEncoder.encode(encryptedPassword, "UTF-8");
			URL url = new URL(strUrl);
			urlConnection = (HttpsURLConnection) url.openConnection();
			try {
				// Failures while building the socket factory from certificates and key stores
				// become an IOException with a localized message, so callers handle them like
				// connection errors.
				urlConnection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ignored) {
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			}
			urlConnection.setRequestMethod("POST");
			// gzip is only requested, and the server may still send plain content. That is why the
			// Content-Encoding header decides below whether to wrap the stream.
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setRequestProperty("User-Agent", "BackupApp-Android(" + AppUtils.getVersionName(context) + ")");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// The body must be written before getInputStream, which sends the request and turns
			// the connection to reading. writeBytes keeps only the low byte of each char, which
			// loses nothing here because URL encoding leaves only ASCII.
			DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
			dos.writeBytes(postData);
			dos.flush();
			dos.close();
			is = urlConnection.getInputStream();
			String contentEncoding = urlConnection.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
		} catch (final ClientProtocolException cpe) {
			AppLogger.appendLog(appContext, "ClientProtocolException in DataBaseHelper OpenHttpConnectionForAccountDetails() :: ");
			throw new ClientProtocolException(cpe.getMessage());
		} catch (final IOException ioe) {
			// Rethrowing guarantees a non-null message, falling back to the localized
			// connection-error text.
			String message = ioe.getMessage();
			AppLogger.appendLog(appContext, "IOException in DataBaseHelper OpenHttpConnectionForAccountDetails() :: " + AppUtils.stackTraceToString(ioe));
			if (message != null)
				throw new IOException(message);
			else throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
		} catch (Exception e) {
			AppLogger.appendLog(appContext, "Exception in DataBaseHelper OpenHttpConnectionForAccountDetails() :: " + AppUtils.stackTraceToString(e));
		}
		return is;
	}

	/**
	 * Asks the user's storage server for the properties of this device's Photos and Videos folders
	 * and stores their file counts in the app preferences. Returns SUCCESS after a parsed reply,
	 * and otherwise an empty string or an error message.
	 */
	private String fetchFileCounts(Context context) {
		InputStream is = null;
		String encryptedPassword;
		String strOutput = "";
		ByteArrayOutputStream responseByteArrayOutStrm = null;
		final String deviceId = AppUtils.getPhoneState(context);
		String deviceModel = Build.MODEL;
		// For example, model M1 with phone-state value abc gives the device name M1_abc and the
		// photo path /M1_abc/Photos/.
		final String deviceName = deviceModel + "_" + deviceId;
		String photosPath = "/" + deviceName + "/Photos/";
		String videosPath = "/" + deviceName + "/Videos/";
		SharedPreferences preferences = AppPrefs.getPreferences(context);
		String userName = preferences.getString("username", "");
		String userPassword = preferences.getString("password", "");
		String serverName = preferences.getString("servername", "");
		String deviceDedup = preferences.getString("dedup", "no");
		String deviceIdByServer = preferences.getString("device_id_byserver", "");
		encryptedPassword = preferences.getString("encpassword", "");
		if (encryptedPassword != null && !encryptedPassword.equalsIgnoreCase("")) {
			encryptedPassword = AppUtils.encryptPassword(context, encryptedPassword);
		}
		boolean isDedup = deviceDedup != null && deviceDedup.equalsIgnoreCase("yes");
		// With dedup set to yes, the folders are /Photos/ and /Videos/ without a device prefix,
		// and the request names the device through device_id instead.
		if (isDedup) {
			photosPath = "/Photos/";
			videosPath = "/Videos/";
		}
		String strUrl = "https://" + serverName + "/sc/evs/getProperties";
		try {
			is = openEvsPropertiesStream(strUrl, userName, userPassword, encryptedPassword,
					photosPath, videosPath, deviceDedup, deviceIdByServer);
			responseByteArrayOutStrm = new ByteArrayOutputStream();
			int ch = -1;
			byte data[] = new byte[8192];
			while ((ch = is.read(data)) >= 0)
				responseByteArrayOutStrm.write(data, 0, ch);
			byte[] responseByteArray = responseByteArrayOutStrm.toByteArray();
			String xmlResponse = new String(responseByteArray, "UTF-8");
			strOutput = "";
			if (xmlResponse.trim().equals("")) {
				strOutput = appContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {
				// INVALID SERVER ADDRESS triggers a new server lookup through reLogin and stores
				// nothing. INVALID PATH also stores nothing. Any other non-blank body must be JSON
				// with a contents array, or the JSON exception lands in the generic catch.
				if (xmlResponse.contains("INVALID SERVER ADDRESS")) {
					reLogin();
				} else if (!xmlResponse.contains("INVALID PATH")) {
					JSONObject mainObject = new JSONObject(xmlResponse);
					JSONArray jsonMainArr = mainObject.getJSONArray("contents");
					strOutput = "SUCCESS";
					String photosCount = "0";
					String videosCount = "0";
					// Paths must match exactly, including the trailing slash. A folder missing
					// from contents keeps its count at 0, so both keys are written on success. For
					// example, a single entry for /Photos/ with filecount 12 stores photos 12 and
					// videos 0.
					for (int i = 0; i < jsonMainArr.length(); i++) {
						JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
						String path = childJSONObject.getString("path");
						if (path.equals(photosPath)) {
							photosCount = childJSONObject.getString("filecount");
						} else if (path.equals(videosPath)) {
							videosCount = childJSONObject.getString("filecount");
						}
					}
					SharedPreferences sharedPref = context.getSharedPreferences(AppUtils.getPrefsName(context), 0);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("photoscountinaccount", photosCount);
					editor.putString("videoscountinaccount", videosCount);
					editor.apply();
				}
			}
		} catch (final IOException ioe) {
			// The message is non-null for failures rethrown by openEvsPropertiesStream.
			// "Connection refused" is mapped to a maintenance message, and any other I/O error
			// becomes the generic connection-error text.
			strOutput = "";
			strOutput = ioe.getMessage();
			if (strOutput.contains("Connection refused")) {
				strOutput = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				strOutput = appContext.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			strOutput = "";
			strOutput = appContext.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try {
				if (is != null)
					is.close();
				if (responseByteArrayOutStrm != null)
					responseByteArrayOutStrm.close();
			} catch (Exception e) {
			}
		}
		return strOutput;
	}

	/**
	 * Uses the same request pattern as openAccountInfoStream, but sends uid and pwd fields and the
	 * two folder paths as repeated p parameters. Only IOExceptions are caught and rethrown;
	 * anything else propagates to fetchFileCounts.
	 */
	private InputStream openEvsPropertiesStream(String strUrl, String userName, String userPassword,
			String encryptedPassword, String photosPath, String videosPath, String deviceDedup,
			String deviceIdByServer) throws IOException {
		HttpsURLConnection urlConnection = null;
		InputStream is = null;
		try {
			String postData = "uid=" + URLEncoder.encode(userName, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(userPassword, "UTF-8")
					+ "&p=" + URLEncoder.encode(photosPath, "UTF-8")
					+ "&p=" + URLEncoder.encode(videosPath, "UTF-8")
					+ "&json=" + URLEncoder.encode("yes", "UTF-8");
			// deviceDedup comes from preferences with the default no. device_id is sent only in
			// dedup mode, which matches the device-free folder paths the caller chose.
			if (deviceDedup.equalsIgnoreCase("yes")) {
				postData += "&device_id=" + URLEncoder.encode(deviceIdByServer, "UTF-8");
			}
			if (!encryptedPassword.equals("")) {
				postData += "&pvtkey=" + URLEncoder.encode(encryptedPassword, "UTF-8");
			}
			URL url = new URL(strUrl);
			urlConnection = (HttpsURLConnection) url.openConnection();
			try {
				urlConnection.setSSLSocketFactory(AppUtils.getSslSocketFactory(appContext.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ignored) {
				throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setRequestProperty("User-Agent", "BackupApp-Android(" + AppUtils.getVersionName(appContext) + ")");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
			dos.writeBytes(postData);
			dos.flush();
			dos.close();
			is = urlConnection.getInputStream();
			String contentEncoding = urlConnection.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
		} catch (final ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());
		} catch (final IOException ioe) {
			String message = ioe.getMessage();
			if (message != null)
				throw new IOException(message);
			else
				throw new IOException(appContext.getResources().getString(R.string.server_error_connection_msg));
		}
		return is;
	}

	/**
	 * Passes the stored username and password to HttpUtils.getServerAddress2 with false as the
	 * last argument. It runs on the caller's thread, which here is the count-fetch thread.
	 */
	private void reLogin() {
		SharedPreferences preferences = AppPrefs.getPreferences(appContext);
		String emailAddress = preferences.getString("username", "");
		String password = preferences.getString("password", "");
		HttpUtils.getServerAddress2(emailAddress, password, appContext, false);
	}

	/**
	 * Rewrites the old per-category boolean keys into one scheduled_categories string set, and the
	 * comma-separated day list into a scheduled_days set. If any day was set, it then cancels the
	 * existing schedule alarms and registers new ones. An exception before apply leaves
	 * preferences unchanged, and exceptions are only printed.
	 */
	private void rescheduleCategories(Context context) {
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getPrefsName(context), 0);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// move the old per-category flags into one set of category numbers
			Set<String> screenNumbers = new HashSet<>();
			// Old keys map to new numbers as follows: 0 to 0, 1 to 1, 2 to 2, 4 to 3, 5 to 4, 6 to
			// 5, 7 to 6 and 9 to 7. Key 3 is never read. For example, old keys 4 and 9 set to true
			// give the set {3, 7}.
			if (sharedPreferences.getBoolean("0", false)) {
				screenNumbers.add(String.valueOf(0));
				editor.remove(String.valueOf(0));
			}
			if (sharedPreferences.getBoolean("4", false)) {
				screenNumbers.add(String.valueOf(3));
				editor.remove(String.valueOf(4));
			}
			if (sharedPreferences.getBoolean("5", false)) {
				screenNumbers.add(String.valueOf(4));
				editor.remove(String.valueOf(5));
			}
			if (sharedPreferences.getBoolean("6", false)) {
				screenNumbers.add(String.valueOf(5));
				editor.remove(String.valueOf(6));
			}
			if (sharedPreferences.getBoolean("1", false)) {
				screenNumbers.add(String.valueOf(1));
				editor.remove(String.valueOf(1));
			}
			if (sharedPreferences.getBoolean("2", false)) {
				screenNumbers.add(String.valueOf(2));
				editor.remove(String.valueOf(2));
			}
			if (sharedPreferences.getBoolean("7", false)) {
				screenNumbers.add(String.valueOf(6));
				editor.remove(String.valueOf(7));
			}
			if (sharedPreferences.getBoolean("9", false)) {
				screenNumbers.add(String.valueOf(7));
				editor.remove(String.valueOf(9));
			}
			// Key 8 is removed whether or not it was set, and it adds no category.
			editor.remove(String.valueOf(8));
			editor.putStringSet("scheduled_categories", screenNumbers);

			// Each comma-separated day name is converted with AppUtils.toDayNumber. An empty
			// string gives an empty set, which also skips the alarm reset below.
			String days = sharedPreferences.getString("PREF_SCHEDULE_DAY", "");
			Set<String> dayNumbers = new HashSet<>();
			if (!days.equals("")) {
				String[] dayArray = days.split(",");
				for (String day : dayArray) {
					dayNumbers.add(String.valueOf(AppUtils.toDayNumber(day)));
				}
			}
			editor.remove("PREF_SCHEDULE_DAY");
			editor.putStringSet("scheduled_days", dayNumbers);

			// Hour and minute are read with default 0 and written back, so after migration both
			// keys exist, holding 0 if they were missing.
			String scheduleTime = sharedPreferences.getString("PREF_SCHEDULE_TIME", "");
			int hour = sharedPreferences.getInt("PREF_SCHEDULE_HOUR", 0);
			int minute = sharedPreferences.getInt("PREF_SCHEDULE_MINUTE", 0);
			editor.putInt("PREF_SCHEDULE_HOUR", hour);
			editor.putInt("PREF_SCHEDULE_MINUTE", minute);
			editor.putString("PREF_SCHEDULE_TIME", scheduleTime);
			editor.apply();
			// Alarms are rebuilt only when at least one day is scheduled. With no days, any alarms
			// already registered stay in place.
			if (dayNumbers.size() != 0) {
				AlarmManager alarmMgr = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				// FLAG_IMMUTABLE is required for PendingIntents on Android 12 and above.
				// FLAG_UPDATE_CURRENT reuses a matching PendingIntent and updates its extras.
				int PENDING_INTENT_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				Intent intent = new Intent(context, ScheduleBroadcastReciever.class);
				// cancel removes only an alarm whose PendingIntent has the same request code and a
				// matching intent, data URI included. So code 0 without data and codes 1 to 7 with
				// their myalarms URIs are each cancelled separately before BackupScheduler
				// registers fresh alarms.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PENDING_INTENT_FLAGS);
				if (alarmMgr != null) {
					alarmMgr.cancel(pendingIntent);
				}
				for (int i = 1; i <= 7; i++) {
					Uri intentData = Uri.parse("myalarms://" + i);
					intent.setData(intentData);
					pendingIntent = PendingIntent.getBroadcast(context, i, intent, PENDING_INTENT_FLAGS);
					if (alarmMgr != null) {
						alarmMgr.cancel(pendingIntent);
					}
				}
				BackupScheduler backupScheduler = new BackupScheduler(context);
				backupScheduler.scheduleAlarms();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores an empty selected_categories set and removes the stored backup start markers,
	 * skipping any marker key that is absent. Changes are applied asynchronously.
	 */
	public void resetBackupSelection(Context context) {
		SharedPreferences sh = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sh.edit();
		Set<String> screens = new HashSet<>();
		editor.putStringSet("selected_categories", screens);
		if (sh.contains("startDate")) {
			editor.remove("startDate");
		}
		if (sh.contains("uploadStartedithDiffrenceDate")) {
			editor.remove("uploadStartedithDiffrenceDate");
		}
		if (sh.contains("startTime")) {
			editor.remove("startTime");
		}
		if (sh.contains("backupOnChargeStartedForCurrentDay")) {
			editor.remove("backupOnChargeStartedForCurrentDay");
		}
		editor.apply();

	}

	/**
	 * Creates a table with file path and size columns if it does not exist, using the name the
	 * caller gives. DatabaseUtils.sqlEscapeString wraps the name in single quotes and doubles any
	 * quote inside it, so a'b is emitted as 'a''b'.
	 */
	public void createBackupTable(String tableName, SQLiteDatabase db) {
		db.execSQL("create table if not exists " + DatabaseUtils.sqlEscapeString(tableName) + " ("
				+ "_id integer primary key autoincrement,"
				+ "localdrivefilepath text not null,"
				+ "localdrivefilesize text not null);");
	}
}
