/*
 * Shows a portrait-only start screen whose button opens the file list for a drive named after this
 * device, while a cursor load of the root folder's file entries runs behind a progress dialog.
 * onCreate shows dialog 0 and then starts loader 0. onCreateLoader opens the file database and
 * builds the query from getQuery("/"). onLoadFinished removes the dialog once the loader reports
 * back. The back key sends the task to the background instead of finishing the activity.
 */
package com.dordero.android.idriveonline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dordero.android.idriveonline.cursorloader.DatabaseHelper;
import com.dordero.android.idriveonline.cursorloader.SQLiteCursorLoader;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.Utility;

public class WelcomePhoneActivity extends IDriveActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Dual pane flag.
	 */
	private boolean isDualPane = false;

	/**
	 * Set in onCreateLoader and kept so onLoadFinished can read the loader's result string.
	 */
	public SQLiteCursorLoader queueloader = null;
	DatabaseHelper oDatabaseHelper = null;

	private String rawQuery = "";

	/**
	 * Bundle object
	 */
	Bundle bundle;

	private ProgressDialog progressDialog = null;

	String filename = "";
	String filepath = "";
	TextView textView;
	String strDeviceID = "";
	String strDeviceName = "";

	/**
	 * Dialog id 0 is the non-cancelable loading dialog: showDialog(0) in onCreate creates it here,
	 * and removeDialog(0) in onLoadFinished discards it. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getResources().getString(R.string.loading_device_list));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.welcome_layout_phone);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		bundle = getIntent().getExtras();

		getSupportActionBar().setTitle(R.string.title_backup);
		getSupportActionBar().setIcon(R.drawable.menu_backupengine);

		// The device model and ID together form the drive name, e.g. model "Pixel" with ID "abc"
		// gives drive name "Pixel_abc" and drive path "/Pixel_abc".
		strDeviceID = Utility.getDeviceID(getApplicationContext());		
		strDeviceName = Build.MODEL;
				
		oDatabaseHelper = new DatabaseHelper(getApplicationContext(),
				Utility.getVersion(getApplicationContext()));

		textView = (TextView) findViewById(R.id.startbutton);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filename = strDeviceName + "_" + strDeviceID;
				filepath = "/";
				Intent homeintent = new Intent(getApplicationContext(),
						FileListActivity.class);
				homeintent.putExtra("drivename", filename);
				homeintent.putExtra("drivepath", "/" + filename);
				homeintent.putExtra("category", "welcome");
				startActivity(homeintent);				
				// Finishing removes this screen, so going back from the file list does not return
				// here.
				finish();
			}

		});
		
		// The dialog is shown before initLoader, so it is already up by the time onLoadFinished
		// removes it.
		showDialog(0);
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the back press, so the activity stays alive in the
			// background rather than being destroyed.
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
	 * Selects the fileinfo rows whose referencefolder equals the given path. The left join with
	 * downloadinfo on folder and file name keeps rows that have no download record, with a null
	 * status. sqlEscapeString quotes the path and doubles any single quote inside it, so "/"
	 * becomes '/'. Rows are sorted with current-device and device rows first, then by filetype,
	 * then by file name ignoring case.
	 */
	public String getQuery(String Strpath) {		

		String strSelection = "fileinfo.referencefolder=" + DatabaseUtils.sqlEscapeString(Strpath);

		String strSort = "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,"
				+ "fileinfo.filetype ,fileinfo.filename COLLATE NOCASE";		

		String SelectQueryForAllFiles = "SELECT fileinfo._id,"
				+ "downloadinfo.downloadfilestatus,"
				+ "fileinfo.filename,"
				+ "fileinfo.contentlength,"
				+ "fileinfo.lastmodifieddate,"
				+ "fileinfo.filetype,"
				+ "fileinfo.hasthumbnail,"
				+ "fileinfo.version,"
				+ "fileinfo.referencefolder,"
				+ "fileinfo.devicetype,"
				+ "fileinfo.version,"
				+ "fileinfo.isdevice,"
				+ "fileinfo.isshortcut"
				+ " FROM fileinfo"
				+ " LEFT JOIN downloadinfo"
				+ " ON downloadinfo.referencefolder = fileinfo.referencefolder"
				+ " AND downloadinfo.filename = fileinfo.filename"
				+ " WHERE " +strSelection + " ORDER BY " + strSort;

		return SelectQueryForAllFiles;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The database is opened here and handed to the loader, together with the query and the
		// folder "/".
		FileInfoDB fileDb = new FileInfoDB(getApplicationContext());
		fileDb.open();
		rawQuery = getQuery("/");
		queueloader = new SQLiteCursorLoader(getApplicationContext(), fileDb, rawQuery, null,"/");
		return queueloader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		String strResult = queueloader.getResult();
		
		// The dialog is removed before any result check, so it goes away whatever the result
		// string is.
		removeDialog(0);
		
		if (strResult.equalsIgnoreCase("SUCCESS") && cursor.getCount() > 0) {
			// do nothing
		}else if (strResult.equalsIgnoreCase("SUCCESS") && !(cursor.getCount() > 0)) {
			// do nothing
		}else if (strResult.equalsIgnoreCase("SUCCESS") && cursor.getCount() > 0) {
			// do nothing
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

}
