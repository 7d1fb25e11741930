/*
 * Offers a one-tap backup of the device's photos, videos, calendar and contacts to a drive folder
 * named after the device model and ID. It also has an auto-upload toggle and buttons that open the
 * file list and settings. onCreate shows a loading dialog while a cursor loader reads the root
 * folder listing; tapping backup runs Backupall, whose background step doBackupAll starts media
 * queuing on a separate insert thread and starts the calendar and contact services. Media rows go
 * through getAllPath into the upload table via insertDataToUploadTable, which shares one database,
 * transaction and InsertHelper held in fields until getAllPath commits and clears them. Handlers
 * carry toasts back from worker threads, and when the task ends onTaskCompleted records the backup
 * and opens the file list.
 */
package com.dordero.android.idriveonline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.DatabaseUtils.InsertHelper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dordero.android.idriveonline.cursorloader.SQLiteCursorLoader;
import com.dordero.android.idriveonline.phone.CalendarService;
import com.dordero.android.idriveonline.phone.MyContactService;
import com.dordero.android.idriveonline.phone.ParcelList;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.GetMd5FromThumbnail;
import com.dordero.android.idriveonline.util.UploadInfoDB;
import com.dordero.android.idriveonline.util.Utility;

import java.io.File;
import java.util.ArrayList;

public class WelcomeBackupAllActivity extends IDriveActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, OnClickListener {

	private boolean isDualPane = false;
	/**
	 * Kept so onLoadFinished can read the loader's result string after the root folder query runs.
	 */
	public SQLiteCursorLoader queueloader = null;
	private String rawQuery = "";
	private ProgressDialog progressDialog = null;
	private ImageButton files_imgbtn;
	private ImageButton setting_imgbtn;
	private ImageButton backupAll_imgbtn;
	private int totalPhotoCount = 0;
	private int totalVideoCount = 0;
	/**
	 * Drive folder name built as model + "_" + device ID, e.g. model "M1" and ID "42" give
	 * "M1_42"; every backup destination path starts with "/" + this value.
	 */
	String filename = "";
	String filepath = "";
	String strDeviceID = "";
	String strDeviceName = "";
	Bundle bundle;
	/**
	 * Thread that runs getAllPath, so media scanning and inserts happen off the AsyncTask thread
	 * and are not awaited by it.
	 */
	Thread insertThread = null;
	/**
	 * insertHelper, uploadInfo and db are created lazily by the first insertDataToUploadTable call
	 * and released together in getAllPath's finally block, which resets them to null so the next
	 * run reopens them.
	 */
	InsertHelper insertHelper = null;
	UploadInfoDB uploadInfo = null;
	SQLiteDatabase db = null;
	RelativeLayout layout_autoupload;
	private ImageButton img_autoupload;
	/**
	 * These four flags choose which data types doBackupAll sends; all start true.
	 */
	private Boolean isContactBtn_checked = true;
	private Boolean isPhotoBtn_checked = true;
	private Boolean isVideoBtn_checked = true;
	private Boolean isCalendarBtn_checked = true;
	/**
	 * Mirrors the per-user "Autocameraupload" preference and decides which way the next tap on
	 * img_autoupload toggles.
	 */
	private boolean isauto_upload_checked = false;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog oDialog = null;
		switch (id) {
		// Id 0 is the shared non-cancelable loading dialog, shown by onCreate and
		// Backupall.onPreExecute and dismissed with removeDialog(0).
		case 0:
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getResources().getString(
					R.string.loadingstr));
			oDialog = progressDialog;
			break;
		default:
			oDialog = super.onCreateDialog(id);
			break;
		}

		return oDialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this.getClass().getName());
		setContentView(R.layout.welcome_activity);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		layout_autoupload = (RelativeLayout) findViewById(R.id.layout_autoupload);
		files_imgbtn = (ImageButton) findViewById(R.id.imgbtn_files);
		setting_imgbtn = (ImageButton) findViewById(R.id.imgbtn_settings);
		backupAll_imgbtn = (ImageButton) findViewById(R.id.btnbackupall);
		img_autoupload = (ImageButton) findViewById(R.id.img_autoupload);
		img_autoupload.setOnClickListener(this);
		// Auto-upload state lives in a per-user preference file, not in "IDrivePrefFile", so each
		// account keeps its own setting.
		boolean isautoUploadON = getSharedPreferences(
				Utility.getPreferenceNameWithUsername(getApplicationContext()),
				MODE_PRIVATE).getBoolean("Autocameraupload", false);
		isauto_upload_checked = isautoUploadON;
		if (isautoUploadON)
			img_autoupload.setImageResource(R.drawable.auto_on);
		else
			img_autoupload.setImageResource(R.drawable.auto_off);
		backupAll_imgbtn.setEnabled(true);
		bundle = this.getIntent().getExtras();
		getSupportActionBar().setTitle(R.string.app_name);
		getSupportActionBar().setIcon(R.drawable.ic_action_idrive_logo);
		strDeviceID = Utility.getDeviceID(getApplicationContext());
		strDeviceName = android.os.Build.MODEL;
		// The loading dialog stays up until onLoadFinished dismisses it after loader 0 returns.
		showDialog(0);
		getSupportLoaderManager().initLoader(0, null, this);
		backupAll_imgbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Disabled on tap so a second tap cannot start another backup while this one runs;
				// the activity finishes when the task completes.
				backupAll_imgbtn.setEnabled(false);
				Backupall oBackupall = new Backupall(getApplicationContext(),
						WelcomeBackupAllActivity.this);
				oBackupall.execute();
			}
		});
		files_imgbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The file list opens at "/" here, whereas onTaskCompleted opens it inside "/" +
				// filename.
				filename = (String) strDeviceName + "_" + strDeviceID;
				filepath = "/";
				Intent homeintent = new Intent(getApplicationContext(),
						FileListActivity.class);
				homeintent.putExtra("drivename", filename);
				homeintent.putExtra("drivepath", "/");
				homeintent.putExtra("category", "welcome");
				startActivity(homeintent);
				finish();
			}
		});

		setting_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSettingsDialog();
			}
		});
	}

	/**
	 * Marks "backupallinitiated" in "IDrivePrefFile", then opens the device's own drive folder,
	 * drops the loading dialog and closes this screen.
	 */
	private void onTaskCompleted() {
		SharedPreferences pref = getSharedPreferences("IDrivePrefFile",
				MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean("backupallinitiated", true);
		editor.commit();
		Intent homeintent = new Intent(getApplicationContext(),
				FileListActivity.class);
		homeintent.putExtra("drivename", filename);
		homeintent.putExtra("drivepath", "/" + filename);
		homeintent.putExtra("category", "welcome");
		startActivity(homeintent);
		removeDialog();
		finish();
	}

	/**
	 * Runs from Backupall.doInBackground, not on the UI thread, which is why missing-data toasts
	 * are posted through ToastHandler. Does nothing when all four flags are false; otherwise it
	 * marks "isbackup" and launches photos, calendar, then contacts.
	 */
	private void doBackupAll(Context mycon) {
		if ((isPhotoBtn_checked | isCalendarBtn_checked | isContactBtn_checked | isVideoBtn_checked)) {
			SharedPreferences pref = getSharedPreferences(
					"IDrivePrefFile", MODE_PRIVATE);
			Editor editor = pref.edit();
			editor.putBoolean("isbackup", true);
			editor.commit();
			// filename must be set before the photo, calendar and contact steps, because each
			// builds its destination path from it.
			filename = (String) strDeviceName + "_" + strDeviceID;
			filepath = "/";
			if (isPhotoBtn_checked) {
				try {
					Thread.sleep(0);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Returns right after starting the insert thread; with "photo", getAllPath also
				// handles videos when isVideoBtn_checked is set, so no separate "video" call is
				// made.
				addDataForUpload("photo");
			}
			if (isCalendarBtn_checked) {
				// The calendar service is started only if the provider returns at least one event;
				// otherwise the user gets the no-events toast.
				if (checkEventsExists(getApplicationContext())) {
					backupCalendar();
				} else {
					Message message = new Message();
					message.obj = "calendar";
					ToastHandler.sendMessage(message);
				}
			}
			try {
				Thread.sleep(0);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			if (isContactBtn_checked) {
				if (checkContactsExist(getApplicationContext())) {
					if (isPhotoBtn_checked || isCalendarBtn_checked
							|| isVideoBtn_checked)
						try {
							Thread.sleep(0);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					backupContacts();
				} else {
					Message message = new Message();
					message.obj = "contact";
					ToastHandler.sendMessage(message);
				}
			}

		}
	}

	/**
	 * Tagged "dialog" in the support fragment manager.
	 */
	private void showSettingsDialog() {
		SettingDialogFragment settingDialog = new SettingDialogFragment();
		settingDialog.show(getSupportFragmentManager(), "dialog");

	}

	/**
	 * Any key press, not only back, starts DashboardActivity and finishes this screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		gotoHomeScreen();
		return super.onKeyDown(keyCode, event);
	}

	private void gotoHomeScreen() {
		Intent myIntent = new Intent(this, DashboardActivity.class);
		startActivity(myIntent);
		finish();
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Builds the listing query for one folder: fileinfo rows left-joined to downloadinfo on folder
	 * and file name, so files never downloaded still appear with a null status. The path is quoted
	 * by sqlEscapeString, e.g. "/" becomes WHERE fileinfo.referencefolder='/'. Rows sort
	 * current-device entries first, then device entries, then by file type and case-insensitive
	 * name.
	 */
	public String getQuery(String Strpath) {
		String strSelection = "fileinfo.referencefolder="
				+ DatabaseUtils.sqlEscapeString(Strpath);
		String SortClause = "fileinfo.iscurrentdevice DESC ,"
				+ "fileinfo.isdevice DESC ," + "fileinfo.filetype"
				+ " ," + "fileinfo.filename" + " COLLATE NOCASE";
		String SelectQueryForAllFiles = "SELECT " + "fileinfo._id" + ","
				+ "downloadinfo.downloadfilestatus" + ","
				+ "fileinfo.filename" + ","
				+ "fileinfo.contentlength" + ","
				+ "fileinfo.lastmodifieddate" + ","
				+ "fileinfo.filetype" + "," + "fileinfo.hasthumbnail"
				+ "," + "fileinfo.version" + "," + "fileinfo.referencefolder"
				+ "," + "fileinfo.devicetype" + "," + "fileinfo.version"
				+ "," + "fileinfo.isdevice" + "," + "fileinfo.isshortcut"
				+ " FROM " + "fileinfo" + " LEFT JOIN "
				+ "downloadinfo" + " ON "
				+ "downloadinfo.referencefolder" + " = "
				+ "fileinfo.referencefolder" + " AND "
				+ "downloadinfo.filename" + " = "
				+ "fileinfo.filename" + " WHERE "
				+ strSelection + " ORDER BY " + SortClause;
		return SelectQueryForAllFiles;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The database is opened here and passed to SQLiteCursorLoader, which runs rawQuery
		// against the root folder "/".
		FileInfoDB fileDb = new FileInfoDB(this.getApplicationContext());
		fileDb.open();
		rawQuery = getQuery("/");
		queueloader = new SQLiteCursorLoader(this.getApplicationContext(),
				fileDb, rawQuery, null, "/");
		return queueloader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The only visible effect here is dismissing the loading dialog shown in onCreate.
		String strResult = queueloader.getResult();
		removeDialog(0);
		if (!strResult.equalsIgnoreCase("SUCCESS")
				|| cursor.getCount() > 0) {
		} else if (strResult.equalsIgnoreCase("SUCCESS")
				|| cursor.getCount() <= 0) {

		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Returns true only when the events table yields a non-null cursor with at least one row, and
	 * closes that cursor in every case.
	 */
	public static Boolean checkEventsExists(Context myCon) {
		Boolean isbackup = true;
		String strColAccountType;
		String strColAccountName;
		// API 14 and later name the account columns account_type and account_name; older calendar
		// providers use _sync_account_type and ownerAccount.
		if (Build.VERSION.SDK_INT >= 14) {
			strColAccountType = "account_type";
			strColAccountName = "account_name";
		} else {
			strColAccountType = "_sync_account_type";
			strColAccountName = "ownerAccount";
		}
		String COLS[] = new String[] { "_id", strColAccountType,
				strColAccountName, "title", "eventLocation",
				"description", "eventTimezone", "rrule",
				"hasAlarm", "dtstart", "dtend",
				"calendar_id" };
		Cursor managedCursor = getCalendarManagedCursor(COLS, null, "events",
				myCon);
		if (managedCursor != null && managedCursor.getCount() > 0)
			isbackup = true;
		else
			isbackup = false;
		if (managedCursor != null)
			managedCursor.close();
		return isbackup;
	}

	/**
	 * Starts CalendarService with one upload entry under "filelist_calendar" and the entry count
	 * as a string under "uploadfilecount_calendar".
	 */
	protected void backupCalendar() {
		String strFileLocalPath = "";
		String strSelectedDrivePath = "/" + filename + "/Calendar";
		Intent myIntent = new Intent(getApplicationContext(),
				CalendarService.class);

		// With an empty local path, lastIndexOf gives -1, so substring(0) leaves the name empty
		// too; the entry is ["", "", "/M1_42/Calendar/", "backup"] for filename "M1_42".
		String strFileName = strFileLocalPath.substring(strFileLocalPath
				.lastIndexOf("/") + 1);
		String[] uploadArray = { strFileLocalPath, strFileName,
				strSelectedDrivePath + "/", "backup" };
		ArrayList<Object> listArray = new ArrayList<Object>();
		listArray.add(uploadArray);
		Bundle b = new Bundle();
		ParcelList pList1 = new ParcelList();
		pList1.setList(listArray);
		b.putParcelable("filelist_calendar", pList1);
		myIntent.putExtras(b);
		myIntent.putExtra("uploadfilecount_calendar",
				Integer.toString(listArray.size()));
		startService(myIntent);

	}

	private static Cursor getCalendarManagedCursor(String[] projection,
			String selection, String path, Context myCon) {
		Uri calendars = Uri.parse("content://calendar/" + path);
		Cursor managedCursor = null;
		try {
			managedCursor = myCon.getContentResolver().query(calendars,
					projection, selection, null, null);
		} catch (IllegalArgumentException e) {
		}
		// Fall back to the newer calendar provider authority
		if (managedCursor == null) {
			calendars = Uri.parse("content://com.android.calendar/" + path);
			try {
				managedCursor = myCon.getContentResolver().query(calendars,
						projection, selection, null, null);
			} catch (IllegalArgumentException e2) {
			}
		}
		return managedCursor;
	}

	/**
	 * True when at least one raw contact with DELETED=0 exists; the cursor is closed before
	 * returning.
	 */
	public static boolean checkContactsExist(Context myCon) {

		boolean flag = false;
		Cursor managedCursor = null;
		Uri contactUri = ContactsContract.RawContacts.CONTENT_URI;
		String strArr[] = { ContactsContract.RawContacts._ID,
				ContactsContract.RawContacts.CONTACT_ID };
		managedCursor = myCon.getContentResolver().query(contactUri, strArr,
				ContactsContract.RawContacts.DELETED + "=0", null, null);
		if (managedCursor != null && managedCursor.getCount() > 0
				&& managedCursor.moveToFirst()) {
			flag = true;
		}
		if (managedCursor != null)
			managedCursor.close();
		return flag;
	}

	/**
	 * Same single-entry layout as backupCalendar, but with destination "/" + filename +
	 * "/Contacts/" and the extras keys "filelist" and "uploadfilecount" read by MyContactService.
	 */
	protected void backupContacts() {

		String strFileLocalPath = "";
		String strSelectedDrivePath = "/" + filename + "/Contacts";
		Intent myIntent = new Intent(this, MyContactService.class);
		String strFileName = strFileLocalPath.substring(strFileLocalPath
				.lastIndexOf("/") + 1);
		String[] uploadArray = { strFileLocalPath, strFileName,
				strSelectedDrivePath + "/", "backup" };
		ArrayList<Object> listArray = new ArrayList<Object>();
		listArray.add(uploadArray);
		Bundle b = new Bundle();
		ParcelList pList1 = new ParcelList();
		pList1.setList(listArray);
		b.putParcelable("filelist", pList1);
		myIntent.putExtras(b);
		myIntent.putExtra("uploadfilecount", Integer.toString(listArray.size()));
		startService(myIntent);

	}

	/**
	 * Copies strtype into a final local so the Runnable can capture it, then runs getAllPath on
	 * the new insertdata thread. Start failures are swallowed, and the caller does not wait for
	 * the thread.
	 */
	public void addDataForUpload(String strtype) {
		final String strtype1 = strtype;
		Runnable insertdata = new Runnable() {
			public void run() {
				getAllPath(strtype1);
			}
		};
		insertThread = new Thread(insertdata, "insertdata");
		try {
			insertThread.start();
		} catch (IllegalThreadStateException ex2) {
		} catch (Exception ex3) {
		}
	}

	/**
	 * Created on the UI thread, so toasts requested from the background backup run there; msg.obj
	 * must be "calendar" or "contact".
	 */
	public Handler ToastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String messageString = (String) msg.obj;
			try {
				if (messageString.equalsIgnoreCase("calendar")) {
					Utility.showToast(
							getApplicationContext(),
							(String) getResources().getString(
									R.string.noeventalert));
				}

				if (messageString.equalsIgnoreCase("contact")) {
					Utility.showToast(getApplicationContext(), (String)
							getResources().getString(R.string.nocontactsalert));
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Sent once when getAllPath finishes. It shows a toast for each media type whose count is
	 * still zero; the counts are set only when the matching cursor has rows.
	 */
	Handler fetchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (totalPhotoCount <= 0)
				Utility.showToast(
						getApplicationContext(),
						(String) getResources().getString(
								R.string.camera_nophotoalert));
			if (totalVideoCount <= 0)
				Utility.showToast(
						getApplicationContext(),
						(String) getResources().getString(
								R.string.nevideo_alert));
		}
	};

	/**
	 * Reads the MediaStore cursors and adds one upload row per media file. For "photo" it takes
	 * photos and, when isVideoBtn_checked is set, videos as well. The commit of the shared
	 * transaction happens in the finally block, after all rows are inserted.
	 */
	private void getAllPath(String strtype) {

		String strSelectedDrivePath = "";
		if (strtype.equals("photo")) {
			strSelectedDrivePath = "/" + filename + "/Photos";
		} else if (strtype.equals("video")) {
			strSelectedDrivePath = "/" + filename + "/Videos";
		}

		// With this flag false, each readable row is counted and inserted; when true, a file
		// already queued for the same destination is skipped.
		boolean isUploadinPogress = false;
		String strUploadPath = strSelectedDrivePath;
		Cursor c = null;
		Cursor cursorVideo = null;
		Integer uploadCount = 0;
		try {
			if (strtype.equals("photo")) {
				c = getCursorForPhotos();
				if (isVideoBtn_checked)
					cursorVideo = getCursorForVideos();
			} else if (strtype.equals("video")) {
				cursorVideo = getCursorForVideos();
			}

			// moveToFirst must succeed before the do-while, because the loop reads the current row
			// before advancing.
			if (c != null && c.getCount() > 0 && c.moveToFirst()) {
				totalPhotoCount = c.getCount();
				int bucketColumn = 0;
				int bucketIDColumn = 0;
				int bucketDataColumn = 0;
				int bucketimage_id = 0;

				if (strtype.equals("photo")) {
					bucketColumn = c
							.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					bucketIDColumn = c
							.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
					bucketDataColumn = c
							.getColumnIndex(MediaStore.Images.Media.DATA);
					bucketimage_id = c
							.getColumnIndex(MediaStore.Images.Media._ID);
				} else {
					bucketColumn = c
							.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
					bucketIDColumn = c
							.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
					bucketDataColumn = c
							.getColumnIndex(MediaStore.Video.Media.DATA);
					bucketimage_id = c
							.getColumnIndex(MediaStore.Images.Media._ID);
				}

				// Each row has its own try, so a row that fails (for example a null path) is
				// logged and skipped without stopping the scan.
				do {
					try {
					String bucket = c.getString(bucketColumn);
					@SuppressWarnings("unused")
					String bucketID = c.getString(bucketIDColumn);
					String imagePath = c.getString(bucketDataColumn);
					String imageid = c.getString(bucketimage_id);

					// Any path containing "/DCIM/" is filed under bucket "Camera" whatever its
					// folder is called. For example, ".../DCIM/100X/a.jpg" with filename "M1_42"
					// gives destination "/M1_42/Photos/Camera" and name "a.jpg".
					if (imagePath.indexOf("/DCIM/") != -1) {
						bucket = "Camera";
					}
					Uri imageuri = Uri.fromFile(new File(imagePath));
					String selectedImageName = imagePath.substring(imagePath
							.lastIndexOf("/") + 1);
					String selectedImageMime = Utility
							.getMimeTypeFromExtension(selectedImageName);
					String selectedImageSize = Utility.getFileSize(imagePath);
					String checkSum = GetMd5FromThumbnail.getMD5(
							getApplicationContext(), imagePath, imageid,
							Utility.getMimeTypeFromExtension(imagePath));
					int fORNT = Utility.rotationForImage(
							getApplicationContext(), imageuri);

					String strCommonPath;
					if (strUploadPath.endsWith("/")) {
						strCommonPath = strUploadPath + bucket;
					} else {
						strCommonPath = strUploadPath + "/" + bucket;
					}

					// Field order must match the indexes read by insertDataToUploadTable: 0 name,
					// 1 local path, 2 destination, 3 orientation, 4 size, 5 status "0", 6 date, 7
					// backup-all "1", 8 mime flag ("0" image, "1" other), 9 checksum, 10 username,
					// 11 auto-upload "0".
					ArrayList<String> datalist = new ArrayList<String>();
					datalist.add(selectedImageName);
					datalist.add(imagePath);
					datalist.add(strCommonPath);
					datalist.add(fORNT + "");
					datalist.add(selectedImageSize);
					datalist.add("0");
					datalist.add(Utility.now("yyyy-MM-dd"));
					datalist.add("1");

					if (selectedImageMime.indexOf("image") != -1) {
						datalist.add("0");
					} else {
						datalist.add("1");
					}
					datalist.add(checkSum);
					SharedPreferences settings = getSharedPreferences(
							"IDrivePrefFile", Context.MODE_PRIVATE);
					String m_strUsernamePref = settings.getString("username",
							"");
					datalist.add(m_strUsernamePref);
					datalist.add("0");
					// Photos are counted here and inserted into the upload table
					if (isUploadinPogress) {

						boolean bFileExist = Utility.checkUploadFileExists(
								getApplicationContext(), imagePath, "0",
								strCommonPath);
						if (!bFileExist) {
							uploadCount++;
							insertDataToUploadTable(datalist);
						}
					} else {
						uploadCount++;
						insertDataToUploadTable(datalist);
					}
					} catch (Exception rowEx) {
						rowEx.printStackTrace();
					}
				} while (c.moveToNext());
			}

			// Videos are read only when isVideoBtn_checked is set, even if a video cursor was
			// obtained.
			if (isVideoBtn_checked && (cursorVideo != null)
					&& (cursorVideo.getCount() > 0) && cursorVideo.moveToFirst()) {
				totalVideoCount = cursorVideo.getCount();
				int bucketColumn = 0;
				int bucketIDColumn = 0;
				int bucketDataColumn = 0;
				int bucketimage_id = 0;

				bucketColumn = cursorVideo
						.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
				bucketIDColumn = cursorVideo
						.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
				bucketDataColumn = cursorVideo
						.getColumnIndex(MediaStore.Video.Media.DATA);
				bucketimage_id = cursorVideo
						.getColumnIndex(MediaStore.Images.Media._ID);
				do {
					try {
					String bucket = cursorVideo.getString(bucketColumn);
					@SuppressWarnings("unused")
					String bucketID = cursorVideo.getString(bucketIDColumn);
					String imagePath = cursorVideo.getString(bucketDataColumn);
					String imageid = cursorVideo.getString(bucketimage_id);
					if (imagePath.indexOf("/DCIM/") != -1)
						bucket = "Camera";

					Uri imageuri = Uri.fromFile(new File(imagePath));
					String selectedImageName = imagePath.substring(imagePath
							.lastIndexOf("/") + 1);
					String selectedImageMime = Utility
							.getMimeTypeFromExtension(selectedImageName);
					String selectedImageSize = Utility.getFileSize(imagePath);

					String checkSum = GetMd5FromThumbnail.getMD5(
							getApplicationContext(), imagePath, imageid,
							Utility.getMimeTypeFromExtension(imagePath));

					int fORNT = Utility.rotationForImage(
							getApplicationContext(), imageuri);
					// Reset on each row so video rows always land under "/" + filename +
					// "/Videos", e.g. "/M1_42/Videos/Camera" for a DCIM clip.
					strUploadPath = ("/" + filename + "/Videos");
					String strCommonPath;
					if (strUploadPath.endsWith("/"))
						strCommonPath = strUploadPath + bucket;
					else
						strCommonPath = strUploadPath + "/" + bucket;

					ArrayList<String> datalist = new ArrayList<String>();
					datalist.add(selectedImageName);
					datalist.add(imagePath);
					datalist.add(strCommonPath);
					datalist.add(fORNT + "");
					datalist.add(selectedImageSize);
					datalist.add("0");
					datalist.add(Utility.now("yyyy-MM-dd"));
					datalist.add("1");

					if (selectedImageMime.indexOf("image") != -1)
						datalist.add("0");
					else
						datalist.add("1");
					datalist.add(checkSum);
					SharedPreferences settings = getSharedPreferences(
							"IDrivePrefFile", Context.MODE_PRIVATE);
					String m_strUsernamePref = settings.getString("username",
							"");
					datalist.add(m_strUsernamePref);
					datalist.add("0");
					if (isUploadinPogress) {
						boolean bFileExist = Utility
								.checkUploadFileExists(getApplicationContext(),
										imagePath, "0", strCommonPath);
						if (!bFileExist) {
							uploadCount++;
							insertDataToUploadTable(datalist);
						}
					} else {
						uploadCount++;
						insertDataToUploadTable(datalist);
					}
					} catch (Exception rowEx) {
						rowEx.printStackTrace();
					}
				} while (cursorVideo.moveToNext());
			}
			if (c != null) {
				c.close();
			}
			if (cursorVideo != null) {
				cursorVideo.close();
			}
		} catch (Exception ex) {
			if (c != null) {
				c.close();
			}
			if (cursorVideo != null) {
				cursorVideo.close();
			}
		} finally {
			if (c != null) {
				c.close();
			}
			// Commits and ends the transaction opened by the first insert, closes the database and
			// clears the shared fields. If no row was inserted these fields are null, and the
			// exception is swallowed, so nothing is committed.
			try {
				insertHelper.close();
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				db = null;
				insertHelper = null;
				uploadInfo = null;
			} catch (Exception ex) {
			}
		}
		// fetchHandler ignores msg.obj and decides its toasts from totalPhotoCount and
		// totalVideoCount.
		Message msg = new Message();
		msg.obj = uploadCount;
		fetchHandler.sendMessage(msg);

	}

	/**
	 * Queries all external images with the id, bucket id, file path and bucket name columns; any
	 * exception yields null.
	 */
	private Cursor getCursorForPhotos() {
		Cursor c = null;
		try {
			String[] projection = { MediaStore.Images.Thumbnails._ID,
					MediaStore.Images.ImageColumns.BUCKET_ID,
					MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
			Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			c = getContentResolver().query(images, projection, "", null, "");
		} catch (Exception ex1) {
		}
		return c;
	}

	private Cursor getCursorForVideos() {
		Cursor c = null;
		try {
			// The Images column constants have the same names as the video columns, so
			// getAllPath's Video lookups find them in this cursor.
			String[] projection = { MediaStore.Images.Thumbnails._ID,
					MediaStore.Images.ImageColumns.BUCKET_ID,
					MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
			Uri video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			c = getContentResolver().query(video, projection, "", null, "");
		} catch (Exception ex2) {
		}
		return c;
	}

	/**
	 * Expects the twelve-field list built in getAllPath and binds each field to its uploadinfo
	 * column by name. The first call opens UploadInfoDB, begins a transaction and creates the
	 * InsertHelper; later calls reuse them. Exceptions while binding or executing are swallowed.
	 */
	public void insertDataToUploadTable(ArrayList<String> data) {
		try {
			// The transaction opened here is committed at the end of getAllPath
			if (insertHelper == null) {
				if (uploadInfo == null) {
					uploadInfo = new UploadInfoDB(this.getApplicationContext());
					uploadInfo.open();
				}
				if (db == null) {
					db = uploadInfo.getDb();
				}
				db.beginTransaction();
				insertHelper = new InsertHelper(db, "uploadinfo");
			}

			insertHelper.prepareForInsert();
			insertHelper.bind(
					insertHelper.getColumnIndex("uploadfilename"),
					data.get(0).toString());
			insertHelper.bind(
					insertHelper.getColumnIndex("uploadfilepath"),
					data.get(1).toString());
			insertHelper.bind(
					insertHelper.getColumnIndex("uploaddestpath"),
					data.get(2).toString());
			insertHelper.bind(
					insertHelper.getColumnIndex("uploadfileornt"),
					data.get(3).toString());
			insertHelper.bind(
					insertHelper.getColumnIndex("uploadfilesize"),
					data.get(4).toString());
			insertHelper.bind(
					insertHelper.getColumnIndex("uploadstatus"),
					data.get(5).toString());
			insertHelper.bind(
					insertHelper.getColumnIndex("uploaddatetime"),
					data.get(6).toString());
			insertHelper.bind(
					insertHelper.getColumnIndex("isbackupall"),
					data.get(7).toString());
			insertHelper.bind(
					insertHelper.getColumnIndex("uploadfilemime"),
					data.get(8).toString());
			insertHelper.bind(
					insertHelper.getColumnIndex("uploadfilemd5"),
					data.get(9).toString());
			insertHelper.bind(insertHelper
					.getColumnIndex("uploadusername"),
					data.get(10).toString());
			insertHelper.bind(insertHelper
					.getColumnIndex("uploadautoupload"),
					data.get(11).toString());
			// isphoto is the inverse of the mime flag at index 8: flag "0" (an image) stores
			// isphoto "1", anything else stores "0".
			if (data.get(8).toString().equals("0"))
				insertHelper.bind(
						insertHelper.getColumnIndex("isphoto"), "1");
			else
				insertHelper.bind(
						insertHelper.getColumnIndex("isphoto"), "0");

			insertHelper.execute();

		} catch (Exception ex) {
		} finally {
			insertHelper.close();
		}
	}

	public void removeDialog() {
		removeDialog(0);
	}

	/**
	 * Runs doBackupAll in doInBackground; onPreExecute shows the loading dialog and onPostExecute
	 * hands off to onTaskCompleted.
	 */
	public class Backupall extends AsyncTask<String, Void, String> {

		private String result;
		WelcomeBackupAllActivity activity;
		Context myCon;

		public Backupall(Context myCon, WelcomeBackupAllActivity activity) {
			this.activity = activity;
			this.myCon = myCon;
		}

		protected String doInBackground(String... blah) {
			doBackupAll(activity.getApplicationContext());
			return this.result;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			activity.showDialog(0);
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			onTaskCompleted();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_autoupload:

			// Flips the icon, the cached flag and the stored preference together, so the next tap
			// and the next onCreate see the same state.
			if (isauto_upload_checked) {
				img_autoupload.setImageResource(R.drawable.auto_off);
				isauto_upload_checked = false;
				setAutoUploadInPreference(false);
			} else {
				img_autoupload.setImageResource(R.drawable.auto_on);
				isauto_upload_checked = true;
				setAutoUploadInPreference(true);
			}

			break;
		default:
			break;
		}

	}

	/**
	 * Writes under the per-user preference name with commit, the same file and key that onCreate
	 * reads.
	 */
	private void setAutoUploadInPreference(boolean bVal) {

		SharedPreferences settings = this.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(getApplicationContext()),
				MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("Autocameraupload", bVal);
		edit.commit();
	}

}
