/*
 * Shows the upload screen as one list with two sections: pending uploads (uploadstatus 0) and
 * finished uploads of the chosen backup type (uploadstatus 1). Two cursor loaders fill these
 * sections, and broadcast receivers reload them or move a row's progress bar while UploadService
 * uploads. On resume the activity starts and binds the service. Once the service connects, the
 * files still waiting for upload are handed to it. When the quota is flagged as exceeded, a
 * background request fetches account quota and can show an upgrade prompt. That prompt leads to a
 * token request and then opens an upgrade page in the browser.
 */
package com.dordero.android.idriveonline.upload;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dordero.android.idriveonline.DashboardActivity;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.UpgradeDialogFragment;
import com.dordero.android.idriveonline.cursorloader.DatabaseHelper;
import com.dordero.android.idriveonline.cursorloader.UploadSQLiteCursorLoader;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.UploadInfoDB;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loader id 0 feeds the pending section and id 1 the finished section, and GetTokenTask reports
 * back through onGetTokenTaskCompleted.
 */
@TargetApi(11)
public class MyUploadQueue extends IDriveActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.GetTokenTaskInterface {

	DatabaseHelper db = null;
	/**
	 * Set only in onServiceConnected, so it stays null until binding finishes; every use below
	 * checks it for null first.
	 */
	UploadService myUploadServiceHandle = null;
	/**
	 * Sectioned adapter keyed by section title; onLoadFinished adds or removes a whole section
	 * depending on whether its cursor has rows.
	 */
	SeparatedListAdapter listAdater;

	/**
	 * Both adapters start without a cursor and get their data later through changeCursor in
	 * onLoadFinished.
	 */
	private UploadQueueAdapter adapter = null;
	private UploadCompleteAdapter uploadCompleteadapter = null;

	ListView uploadqueuelv;
	/**
	 * Assigned in onCreateLoader; receivers and the removal methods call forceLoad on them to
	 * re-run their queries.
	 */
	private UploadSQLiteCursorLoader queueloader = null;
	private UploadSQLiteCursorLoader completeloader = null;
	GetTokenTask getTokenTask;

	/**
	 * Set in doBindService and cleared in doUnbindService, so unbindService is called only while a
	 * binding is recorded.
	 */
	private boolean mIsBound = false;
	String StrUploadPath = null;
	/**
	 * Comes from the "backuptype" extra; it filters the finished query and picks the remove-all
	 * branch, and while it is null the remove-all menu item does nothing.
	 */
	private String BackupType = null;
	String strSelectedDriveName = null;
	private String totalQuota = "";
	String totalspace = "";
	String usedspace = "";
	private String usedQuota = "";
	private String strSyncEnabled = "";

	/**
	 * Pending rows have uploadstatus 0, while getFinishedQuery selects status 1, so a row moves
	 * between sections when its status changes.
	 */
	private String rawUploadQueueQuery = "SELECT * FROM uploadinfo WHERE uploadstatus=0";

	private GetQuotaTask getQuotaTask;
	private AlertDialog myStatusDialog;
	private LoginTask loginTask;

	/**
	 * Default upgrade address; login replaces it when a successful response carries "upgrade_url".
	 */
	String upgradeurl = "https://www.storage-vendor.example";

	private ProgressDialog progressDialog = null;

	/**
	 * Handles the ".Updatelist" broadcast by re-querying both lists; any exception is only logged.
	 */
	private BroadcastReceiver mListupdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				/* Upload list seems to update */
				queueloader.forceLoad();
				completeloader.forceLoad();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	public Intent intent = null;

	/**
	 * Reads the path, progress (default 0) and result extras; a progress of 100 or -1 marks the
	 * end of an upload, and any other value is a running percentage.
	 */
	private BroadcastReceiver mProgressReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String path = intent.getStringExtra("path");
			final Integer progress = intent.getIntExtra("progress", 0);
			final String result = intent.getStringExtra("uploadresult");
			intent.getStringExtra("uploadpath");

			// All view changes are posted to the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						View v = null;
						/***
						 * Here, we check, if the item already exists in list
						 * or not??
						 ***/
						/* Find the existing item in list here */
						int count = uploadqueuelv.getChildCount();
						for (int i = 0; i <= count; i++) {
							try {
								v = uploadqueuelv.getChildAt(i);

								if (v.getContentDescription().equals(path))
									break;
								else
									v = null;
							} catch (Exception e) {
								continue;
							}
						}

						ProgressBar bar = null;
						TextView uploadText = null;

						if (v != null)
							bar = (ProgressBar) v
									.findViewById(R.id.upload_progressbar);

						if (v != null)
							uploadText = (TextView) v
									.findViewById(R.id.upload_progresstext);

						// When a row was found, its progress bar is shown in place of its status
						// text.
						if (bar != null)
							bar.setVisibility(View.VISIBLE);

						if (uploadText != null)
							uploadText.setVisibility(View.GONE);

						// Example: progress 42 only sets the bar to 42 and returns, while 100 or
						// -1 falls through to the result handling below.
						if (progress != 100 && progress != -1) {
							if (bar != null)
								bar.setProgress(progress);
							return;
						}
						/* Upload finished or failed */
						if (result != null
								&& result.equalsIgnoreCase("SUCCESS")) {
							if (bar != null)
								bar.setProgress(100);
							/* Upload list seems to update */
							queueloader.forceLoad();
							completeloader.forceLoad();

						} else if (result != null
								&& result.equalsIgnoreCase(getResources()
										.getString(R.string.UpgradeError))) {
							/* Upload list seems to update */
							queueloader.forceLoad();
							completeloader.forceLoad();
							showDialog(1);
						} else {
							if (bar != null)
								bar.setProgress(100);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		}

	};

	/**
	 * onServiceDisconnected leaves myUploadServiceHandle as it was.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The binder must be an UploadBinder; once the service is reachable, the waiting files
			// are queued on it.
			myUploadServiceHandle = (UploadService) ((UploadBinder) service)
					.getService();

			// Process files
			addFilesToUpload();
		}
	};

	/**
	 * checkLock is set from the "showPasscode" preference in onNewIntent, cleared when this screen
	 * starts another activity, and set in onDestroy if no activity was started from here.
	 */
	boolean checkLock = false;
	boolean startActivityCalled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.delete_upload_activity);

		getSupportActionBar().setIcon(R.drawable.idrive_actionbar_logo);
		getSupportActionBar().setTitle(R.string.upload_title);

		adapter = new UploadQueueAdapter(MyUploadQueue.this, null);
		uploadCompleteadapter = new UploadCompleteAdapter(MyUploadQueue.this,
				null);

		uploadqueuelv = (ListView) findViewById(R.id.upload_done_list_all);

		// Falls back to the current empty value when "syncEnabled" was never stored.
		SharedPreferences settings = getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		strSyncEnabled = settings.getString("syncEnabled", strSyncEnabled);

		// Without extras, the drive path, drive name and backup type all stay null.
		Bundle b = getIntent().getExtras();

		if (b != null) {
			StrUploadPath = b.getString("drivepath");
			strSelectedDriveName = b.getString("drivename");
		}

		if (b != null) {
			BackupType = b.getString("backuptype");
		}

		// Both sections are added up front with empty adapters; onLoadFinished later removes a
		// section whose query returns no rows.
		listAdater = new SeparatedListAdapter(this);
		listAdater.addSection(
				getResources().getString(R.string.upload_current_title),
				adapter);
		listAdater
				.addSection(
						getResources().getString(R.string.upload_done_title),
						uploadCompleteadapter);

		uploadqueuelv.setAdapter(listAdater);

		// initialize loader
		getSupportLoaderManager().initLoader(0, null, this);
		getSupportLoaderManager().initLoader(1, null, this);

		// The quota request runs only when the quota is already flagged as exceeded; on API 14 and
		// above it uses the thread pool instead of the default executor.
		if (Utility.isQuotaExceeded(this)) {

			getQuotaTask = new GetQuotaTask(MyUploadQueue.this);
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				getQuotaTask.executeOnExecutor(
						GetQuotaTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				getQuotaTask.execute(new Void[0]);
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The service is started or bound on each resume; its connection callback then queues
		// pending files.
		startUploadService();
		// On tablets both lists are re-queried on every resume, once the loaders exist.
		if (Utility.isTabletDevice(getApplicationContext())) {
			if (queueloader != null && completeloader != null) {
				queueloader.forceLoad();
				completeloader.forceLoad();
			}
		}
		// Progress broadcasts use the bare action string and list updates use the same string with
		// ".Updatelist" appended; both receivers are unregistered in onDestroy.
		registerReceiver(mProgressReciever, new IntentFilter(
				"com.dordero.android.idriveonline.upload.MyUploadQueue"));
		registerReceiver(mListupdateReceiver, new IntentFilter(
				"com.dordero.android.idriveonline.upload.MyUploadQueue" + ".Updatelist"));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Id 0 is a blocking "please wait" dialog that cannot be cancelled; id 1 is the upgrade
	 * prompt; other ids go to the superclass.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		// progress dialog
		case 0:
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getResources().getString(
					R.string.please_wait_msg));
			dialog = progressDialog;
			break;

			// UPGRADE DIALOG
		case 1:
			// For account types "F" or "FB", OK returns to the dashboard and closes this screen;
			// any other type starts the upgrade-token request.
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences settings = getSharedPreferences(
							"IDrivePrefFile", Context.MODE_PRIVATE);

					String strAccountType = settings.getString("accounttype",
							"");
					if (strAccountType.equalsIgnoreCase("F")
							|| strAccountType.equalsIgnoreCase("FB")) {
						Intent homeIntent = new Intent(getApplicationContext(),
								DashboardActivity.class);
						startActivity(homeIntent);
						finish();
					} else {
						getUpgradeURL();
					}
				}
			};

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// removeDialog discards the dialog, so the next showDialog(1) builds it again
					// with the current account type.
					removeDialog(1);

				}
			};
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.msg_layout,
					(ViewGroup) findViewById(R.id.layout_root));
			TextView msg = (TextView) layout.findViewById(R.id.msg);
			msg.setText(R.string.UpgradeError);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			SharedPreferences settings = getSharedPreferences(
					"IDrivePrefFile", Context.MODE_PRIVATE);

			// For account type "S" no OK button is added, so the prompt offers only "No".
			String strAccountType = settings.getString("accounttype", "");
			if (!strAccountType.equalsIgnoreCase("S")) {
				builder.setPositiveButton(R.string.ok, okListener);
			}
			builder.setNegativeButton(R.string.No, cancelListener);
			myStatusDialog = builder.create();
			// Back can dismiss the prompt, but a touch outside it cannot.
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);

			dialog = myStatusDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed; mIsBound is set at once, before
	 * onServiceConnected has run.
	 */
	void doBindService() {
		Intent intent = new Intent(getApplicationContext(), UploadService.class);

		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * Called from the back key and from onDestroy; the flag keeps the second call from unbinding
	 * again.
	 */
	void doUnbindService() {
		if (mIsBound) {

			// Detach our existing connection.
			unbindService(serviceConnection);
			mIsBound = false;
		}
	}

	/**
	 * Each call opens a new UploadInfoDB and passes it to the loader; an id other than 0 or 1
	 * returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {

		Loader<Cursor> mCursorloader = null;
		UploadInfoDB uploadDb = new UploadInfoDB(getApplicationContext());
		uploadDb.open();
		switch (id) {
		case 0:

			queueloader = new UploadSQLiteCursorLoader(getApplicationContext(),
					uploadDb, rawUploadQueueQuery, null);
			mCursorloader = queueloader;
			break;

		case 1:
			completeloader = new UploadSQLiteCursorLoader(
					getApplicationContext(), uploadDb,
					getFinishedQuery(BackupType), null);
			mCursorloader = completeloader;
			break;

		}

		return mCursorloader;
	}

	/**
	 * A non-empty cursor makes sure its section exists and swaps the cursor in; an empty cursor
	 * removes the section. Example: when the last pending upload finishes, loader 0 returns 0
	 * rows, the pending section is dropped, and if the adapter then reports no items, the screen
	 * closes.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case 0:
			if (cursor.getCount() > 0) {

				// The section is re-added with a new adapter only if an earlier empty result
				// removed it.
				if (!(listAdater.sections.containsKey(getResources().getString(
						R.string.upload_current_title)))) {
					adapter = new UploadQueueAdapter(MyUploadQueue.this, cursor);

					listAdater.addSection(getResources().getString(
							R.string.upload_current_title), adapter);
					// The adapter is set again so the ListView rebuilds with the changed set of
					// sections.
					uploadqueuelv.setAdapter(listAdater);
				}
				// The service's notification is refreshed whenever this list has rows.
				if (myUploadServiceHandle != null) {
					myUploadServiceHandle.updateNotification();
				}
				/* Swap in the new cursor */
				adapter.changeCursor(cursor);

			} else {

				if (listAdater.sections.containsKey(getResources().getString(
						R.string.upload_current_title))) {
					listAdater.removeSection(
							getResources().getString(
									R.string.upload_current_title), adapter);

					uploadqueuelv.setAdapter(listAdater);
				}

			}
			// close the screen when nothing is left to show
			if (listAdater.getCount() <= 0) {
				finish();
			}
			break;

		case 1:
			if (cursor.getCount() > 0) {

				if (!(listAdater.sections.containsKey(getResources().getString(
						R.string.upload_done_title)))) {
					uploadCompleteadapter = new UploadCompleteAdapter(
							MyUploadQueue.this, cursor);

					listAdater.addSection(getResources().getString(
							R.string.upload_done_title), uploadCompleteadapter);
					uploadqueuelv.setAdapter(listAdater);
				}
				if (myUploadServiceHandle != null) {
					myUploadServiceHandle.updateNotification();
				}
				/* Swap in the new cursor */
				uploadCompleteadapter.changeCursor(cursor);

			} else {
				if (listAdater.sections.containsKey(getResources().getString(
						R.string.upload_done_title))) {
					listAdater.removeSection(
							getResources().getString(
									R.string.upload_done_title),
							uploadCompleteadapter);
					uploadqueuelv.setAdapter(listAdater);
				}
			}

			break;

		}
		// Every load ends with a change notification so headers and rows redraw.
		listAdater.notifyDataSetChanged();
	}

	/**
	 * Detaches the cursors so the adapters stop reading from cursors the loader has released.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case 0:
			adapter.changeCursor(null);
			break;

		case 1:
			uploadCompleteadapter.changeCursor(null);
			break;
		}
	}

	/**
	 * On back, this method unbinds the service, cancels both tasks and clears their activity
	 * reference so their onPostExecute no longer calls into this activity, then closes the screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			doUnbindService();
			/* To cancel the task */
			if (getQuotaTask != null) {
				getQuotaTask.cancel(true);
				getQuotaTask.setActivity(null);
			}

			if (loginTask != null) {
				loginTask.cancel(true);
				loginTask.setActivity(null);
			}

			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * When the service is not running, it is started explicitly before binding, so it can keep
	 * running after this screen unbinds; both branches bind.
	 */
	private void startUploadService() {
		boolean serviceActive = Utility.isMyServiceRunning(
				getApplicationContext(),
				"com.dordero.android.idriveonline.upload.UploadService");
		if (!serviceActive) {

			Intent intentUpload = new Intent(getApplicationContext(),
					UploadService.class);
			// Start the service, then bind to it
			getApplicationContext().startService(intentUpload);
			doBindService();

		} else {
			doBindService();
		}

	}

	/**
	 * Asks Utility for the paths with status "0" and hands each one to the service; the loop stops
	 * if the handle is null.
	 */
	private void addFilesToUpload() {

		ArrayList<String> filePathList = Utility.getFilesForUpload(
				getApplicationContext(), "0");
		if (filePathList != null && filePathList.size() > 0) {
			for (String strPath : filePathList) {
				if (myUploadServiceHandle == null)
					return;
				myUploadServiceHandle.addTaskWithPath(strPath);
			}
		}

	}

	/**
	 * Returns null while the service is not bound.
	 */
	public String getUploadingFilePath() {

		String upingPath = null;
		if (myUploadServiceHandle != null) {
			upingPath = myUploadServiceHandle.getUploadingFile();
		}
		return upingPath;
	}

	/**
	 * Looks up progress for the path returned by getUploadingFilePath, so it also gives null while
	 * unbound.
	 */
	public String getUploadProgress() {
		String uploadProgress = null;
		if (myUploadServiceHandle != null) {
			uploadProgress = myUploadServiceHandle
					.getProgressForPath(getUploadingFilePath());
		}

		return uploadProgress;
	}

	public String getUploadStatus() {
		String uploadStatus = null;
		if (myUploadServiceHandle != null) {
			uploadStatus = myUploadServiceHandle
					.getDownloadStatusForPath(getUploadingFilePath());
		}

		return uploadStatus;
	}

	/**
	 * These fields carry the arguments into the UI-thread runnable; a later call made before the
	 * runnable runs replaces them.
	 */
	public String strpath = "";
	public int npos = 0;

	/**
	 * On the UI thread, this method removes the entry through Utility, cancels the matching task
	 * in the service, and reloads only the pending list.
	 */
	public void removeFileFromUploadList(String path, int pos) {
		strpath = path;
		npos = pos;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Utility.removeFileFromUpload(getApplicationContext(), strpath,
						npos);
				if (myUploadServiceHandle != null) {
					myUploadServiceHandle.removeTaskWithPath_cancel(strpath);
				}
				queueloader.forceLoad();
			}
		});

	}

	/**
	 * Created while the activity is constructed, so it runs on the main thread; any message closes
	 * the progress dialog id 0.
	 */
	public Handler myremoveAllHandler = new Handler() {
		public void handleMessage(Message msg) {
			removeDialog(0);
		}
	};

	/**
	 * Does the work only when listPath is non-empty. A worker thread deletes status-"0" entries,
	 * sends an update broadcast, clears the service's running tasks, and then signals the handler
	 * to close the dialog.
	 */
	public void removeAll(String type, ArrayList<String> listPath) {

		if (listPath != null && listPath.size() > 0) {
			showDialog(0);
			Runnable removeAllThread = new Runnable() {
				public void run() {

					Utility.removeAllPhotosFromUploadWithStatus(
							getApplicationContext(), "0");
					Utility.sendbroadcastForUpdate(getApplicationContext());
					if (myUploadServiceHandle != null) {
						myUploadServiceHandle.removeTaskWithAllRunningPath("");
					}
					myremoveAllHandler.sendEmptyMessage(0);

				}
			};
			new Thread(removeAllThread).start();
		}
		// Runs at once on the calling thread, without waiting for the worker thread.
		queueloader.forceLoad();

	}

	/**
	 * Unlike removeAll, there is no emptiness check, so the dialog and worker thread start every
	 * time.
	 */
	public void removeAll_music(String type) {

		showDialog(0);
		Runnable removeAllThread = new Runnable() {
			public void run() {

				Utility.getAllMusicFilesForUpload(getApplicationContext());
				Utility.removeAllPhotosFromUploadWithStatus(
						getApplicationContext(), "0");
				Utility.sendbroadcastForUpdate(getApplicationContext());
				if (myUploadServiceHandle != null) {
					myUploadServiceHandle.removeTaskWithAllRunningPath("");
				}
				myremoveAllHandler.sendEmptyMessage(0);

			}
		};
		new Thread(removeAllThread).start();
		queueloader.forceLoad();

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Only refreshes checkLock from "showPasscode" ("y" in any case sets it); the new intent's
	 * extras are not read.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		SharedPreferences settings = getSharedPreferences("IDrivePrefFile",
				Context.MODE_PRIVATE);
		String showPreference = settings.getString("showPasscode", "");

		if (showPreference.equalsIgnoreCase("y")) {
			this.checkLock = true;
		} else {
			this.checkLock = false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Unregisters both receivers, records the lock flag when no activity was started from here,
	 * and unbinds, all before super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(mProgressReciever);
			unregisterReceiver(mListupdateReceiver);
			if (!startActivityCalled) {
				checkLock = true;
			}
			doUnbindService();
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both start methods clear checkLock and record that navigation started from this screen, so
	 * onDestroy does not set the lock; gotoUpgradePage also goes through here.
	 */
	@Override
	public void startActivity(Intent intent) {
		checkLock = false;
		startActivityCalled = true;
		super.startActivity(intent);

	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		checkLock = false;
		startActivityCalled = true;
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Posts a URL-encoded form over HTTPS and returns the response stream, which is unzipped when
	 * the server reports gzip. Example body: "username=a%40b.c&password=p&access_token=Y", with
	 * "&pvtkey=..." only when a key is given. An IOException is replaced by the no-internet
	 * message.
	 */
	private InputStream OpenHttpConnectionForAccount(String strURL,
			String username, String password, String strEncPass)
			throws IOException, ClientProtocolException {

		InputStream in = null;
		URL url = null;

		// A null key is treated as empty, so no pvtkey field is sent.
		if (strEncPass == null) {
			strEncPass = "";
		}

		try {
			String urlParameters = "username="
					+ URLEncoder.encode(username, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8") + "&access_token="
					+ URLEncoder.encode("Y", "UTF-8");
			if (!strEncPass.equals(""))
				urlParameters += "&pvtkey="
						+ URLEncoder.encode(strEncPass, "UTF-8");

			url = new URL(strURL);
			HttpsURLConnection httpConn = (HttpsURLConnection) url
					.openConnection();

			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			httpConn.setRequestProperty("Accept-Encoding", "gzip");

			// The User-Agent carries the app's version name.
			String deviceonfo = "StorageApp-Android("
					+ Utility.getVersionName(myCon) + ")";
			httpConn.setRequestProperty("User-Agent", deviceonfo);
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(
					httpConn.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			in = httpConn.getInputStream();

			String encodingType = httpConn.getContentEncoding();
			if (encodingType != null
					&& encodingType.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}

		} catch (ClientProtocolException ex) {

			throw new ClientProtocolException(ex.getMessage());

		} catch (IOException ex) {
			throw new IOException(
					Utility.getNoInternetErrorMessage(getApplicationContext()));
		}
		return in;
	}

	/**
	 * Decrypts the stored key if one exists and posts the login. The JSON reply maps to "SUCCESS"
	 * when "error" is "FALSE" (also storing "upgrade_url" if present); otherwise the result is the
	 * server's "desc". Failures map to fixed message strings.
	 */
	private String login(String username, String password) {

		InputStream in = null;
		ByteArrayOutputStream bout = null;
		String result = "";
		String strEncPass = "";
		SharedPreferences settings = getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);

		strEncPass = settings.getString("encpassword", strEncPass);
		if (strEncPass != null && !strEncPass.equalsIgnoreCase("")) {
			strEncPass = Utility.getDecryptedPvtKey(getApplicationContext(),
					strEncPass);
		}

		byte[] data;
		String strURL = "https://mobile.sync-vendor.example/login";
		try {
			in = OpenHttpConnectionForAccount(strURL, username, password,
					strEncPass);
			bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len = 0;
			// Reads until read returns -1, copying each chunk into bout.
			while ((len = in.read(buffer)) >= 0) {
				bout.write(buffer, 0, len);
			}
			data = bout.toByteArray();
			// The bytes are decoded with the platform default charset.
			String strStatus = new String(data);

			// An empty or whitespace-only body yields the NO_DATA message without JSON parsing.
			if (strStatus.trim().equals(""))
				return result = this.getResources()
						.getString(R.string.NO_DATA);
			JSONObject jsonObject = new JSONObject(strStatus);
			String strResult = jsonObject.getString("error");
			if (strResult.equalsIgnoreCase("FALSE")) {

				try {
					upgradeurl = jsonObject.getString("upgrade_url");
				} catch (Exception e) {
					e.printStackTrace();
				}
				result = "SUCCESS";
			} else {
				result = jsonObject.getString("desc");
			}

		} catch (ClientProtocolException ex) {
			result = this.getResources().getString(R.string.NO_SERVER_IP);

		} catch (JSONException ex) {
			result = this.getResources().getString(R.string.NO_DATA);
		} catch (IOException ex) {
			result = Utility.getNoInternetErrorMessage(getApplicationContext());
		} catch (Exception ex) {
			result = this.getResources().getString(R.string.NO_PARSE_DATA);

		} finally {
			try {
				in.close();
				bout.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return result;
	}

	/**
	 * onPreExecute calls activity.showDialog, so setActivity must supply the activity before the
	 * task runs; setActivity(null) later stops the completion callback.
	 */
	private class LoginTask extends AsyncTask<String, Void, Void> {

		private String strResult;

		FragmentActivity activity;

		protected void onPreExecute() {
			super.onPreExecute();
			activity.showDialog(0);
		}

		protected Void doInBackground(String... params) {

			// params[0] is the username and params[1] the password.
			strResult = login(params[0], params[1]);

			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			/* Once login task is completed, inform the activity */
			if (activity != null) {
				((MyUploadQueue) activity).onLoginTaskCompleted();
			}
		}

		public String getResult() {
			return strResult;
		}

		/* Sets the activity to null */
		public void setActivity(FragmentActivity activity) {
			this.activity = activity;
		}
	}

	/**
	 * Closes the wait dialog and shows the upgrade prompt (id 1) whether the login succeeded or
	 * not.
	 */
	public void onLoginTaskCompleted() {

		removeDialog(0);
		String result = loginTask.getResult();
		if (result != null && result.equalsIgnoreCase("SUCCESS")) {
			showDialog(1);
		} else {
			showDialog(1);
		}
	}

	/**
	 * Shows the upgrade dialog fragment of type 0, then runs GetTokenTask with "upgrade";
	 * onGetTokenTaskCompleted removes the fragment and handles the token.
	 */
	private void getUpgradeURL() {
		String strUsername = null;
		String strPassword = null;

		SharedPreferences settings = getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);

		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);
		showUpgradeDialog(0);
		getTokenTask = new GetTokenTask(getApplicationContext(), this);
		if (Build.VERSION.SDK_INT >= 14) {
			getTokenTask.executeOnExecutor(GetTokenTask.THREAD_POOL_EXECUTOR,
					"upgrade");
		} else {
			getTokenTask.execute("upgrade");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.remove_all_menu, menu);
		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * BackupType must be a decimal number here: 0 images, 1 videos, 2 apps, 3 other files, 4
	 * music. Each branch sets its UtilityBackupAll flag to true before removing, and values
	 * outside 0 to 4 do nothing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (BackupType != null) {
			switch (item.getItemId()) {

			case R.id.menu_removes_all:
				ArrayList<String> listPath;
				switch (Integer.valueOf(BackupType)) {
				case 0:
					UtilityBackupAll.setPhotoStatus(true);
					listPath = Utility.getAllImageFilesForUpload(getApplicationContext());
					removeAll(BackupType, listPath);
					break;

				case 1:
					UtilityBackupAll.setVideoStatus(true);
					listPath = Utility.getAllVideoFilesForUpload(getApplicationContext());
					removeAll(BackupType, listPath);
					break;

				case 2:
					UtilityBackupAll.setAppsStatus(true);
					listPath = Utility.getAllApkFilesForUpload(getApplicationContext());
					removeAll(BackupType, listPath);
					break;

				case 3:
					UtilityBackupAll.setOtherfileStatus(true);
					listPath = Utility.getAllOtherFilesForUpload(getApplicationContext());
					removeAll(BackupType, listPath);
					break;

				case 4:
					UtilityBackupAll.setMusicStatus(true);
					removeAll_music(BackupType);
					break;

				}

			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs getAccQuota off the UI thread and then calls onQuotaTaskCompleted on the activity,
	 * unless setActivity(null) cleared it; result starts as "".
	 */
	private class GetQuotaTask extends AsyncTask<Void, Void, Void> {

		private String result = "";

		private MyUploadQueue activity;

		public GetQuotaTask(MyUploadQueue context) {
			this.activity = context;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Void doInBackground(Void... params) {
			result = getAccQuota();

			return null;
		}

		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			/* Once quota task is completed, inform the activity */
			if (activity != null) {
				activity.onQuotaTaskCompleted();
			}
		}

		public String getResult() {
			return result;
		}

		/* Sets the activity to null */
		public void setActivity(MyUploadQueue activity) {
			this.activity = activity;
		}

	}

	/**
	 * Posts the stored credentials to the account-info page and parses the XML reply. On success,
	 * the first record's totalquota, usedquota, fcount, playtype and enddate are saved to
	 * preferences and "SUCCESS" is returned. No record, or no totalquota, gives NO_DATA; a
	 * non-success reply gives the parser's error message.
	 */
	private String getAccQuota() {
		String strResponse = "";
		InputStream in = null;
		ByteArrayOutputStream bout = null;

		SharedPreferences settings = getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);

		String username = "";
		String password = "";
		String strServerAddress = "";
		String strEncPass = "";

		username = settings.getString("username", username);
		password = settings.getString("password", password);
		strServerAddress = settings.getString("servername", password);

		strEncPass = settings.getString("encpassword", strEncPass);
		// The stored key is decrypted only when it is non-empty; otherwise it stays "" and no
		// pvtkey is posted.
		if (strEncPass != null && !strEncPass.equalsIgnoreCase("")) {
			strEncPass = Utility.getDecryptedPvtKey(getApplicationContext(),
					strEncPass);
		}
		byte[] data;

		String strUrl = "https://www.storage-vendor.example/appjsp/AccountInfo.jsp";

		try {

			in = OpenHttpConnectionForServerAddress(strUrl, username, password,
					strEncPass);
			bout = new ByteArrayOutputStream();
			int len = 0;
			byte[] buffer = new byte[8192];
			while ((len = in.read(buffer)) >= 0) {
				bout.write(buffer, 0, len);
			}
			data = bout.toByteArray();
			// Unlike login, the reply is decoded as UTF-8.
			String strStatus = new String(data, "UTF-8");

			if (strStatus.trim().equals(""))
				return this.getResources().getString(R.string.NO_DATA);
			XMLParser xmlParser = null;

			xmlParser = new XMLParser(22, getApplicationContext());

			xmlParser.parseDocument(strStatus);
			String strResult = xmlParser.getResponse();
			if (strResult.equalsIgnoreCase("SUCCESS")) {
				ArrayList<Hashtable<String, String>> list = null;
				list = xmlParser.getTotalList();
				Hashtable<String, String> tempTableData;
				if (list != null && list.size() > 0) {
					tempTableData = list.get(0);
					String totalquota = tempTableData.get("totalquota");
					String usedquota = tempTableData.get("usedquota");
					String fcount = tempTableData.get("fcount");
					String playtype = tempTableData.get("playtype");
					String enddate = tempTableData.get("enddate");

					// All five values are saved together, and only when totalquota is present.
					if (totalquota != null) {
						SharedPreferences.Editor myeditor = settings.edit();
						myeditor.putString("totalquota", totalquota);
						myeditor.putString("usedquota", usedquota);
						myeditor.putString("filecount", fcount);
						myeditor.putString("playtype", playtype);
						myeditor.putString("enddate", enddate);
						myeditor.commit();
					} else {
						strResponse = this.getResources().getString(
								R.string.NO_DATA);
					}
				} else {
					strResponse = this.getResources().getString(
							R.string.NO_DATA);
				}
				// strResponse is still empty here only when the values were saved.
				if (strResponse.equals(""))
					strResponse = "SUCCESS";
			} else {

				strResponse = xmlParser.getErrorMessage();
			}
		} catch (ClientProtocolException ex) {
			// Protocol, I/O and other failures each map to their own message; the finally block
			// closes only the streams that were opened.
			strResponse = this.getResources().getString(R.string.NO_SERVER_IP);
		} catch (IOException ex) {
			strResponse = Utility
					.getNoInternetErrorMessage(getApplicationContext());
		} catch (Exception ex) {
			strResponse = this.getResources().getString(R.string.NO_PARSE_DATA);
		} finally {
			try {
				if (in != null)
					in.close();
				if (bout != null)
					bout.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return strResponse;
	}

	/**
	 * Same request flow as OpenHttpConnectionForAccount, but with upper-case USERNAME and PASSWORD
	 * fields, no access_token, no explicit Content-Type, and the NO_INTERNET string on I/O
	 * failure.
	 */
	private InputStream OpenHttpConnectionForServerAddress(String strUrl,
			String username, String password, String strEncPass)
			throws IOException, ClientProtocolException {

		InputStream in = null;
		URL url = null;

		if (strEncPass == null) {
			strEncPass = "";
		}

		try {
			String urlParameters = "USERNAME="
					+ URLEncoder.encode(username, "UTF-8") + "&PASSWORD="
					+ URLEncoder.encode(password, "UTF-8");
			if (!strEncPass.equals(""))
				urlParameters += "&pvtkey="
						+ URLEncoder.encode(strEncPass, "UTF-8");
			url = new URL(strUrl);
			HttpsURLConnection httpConn = (HttpsURLConnection) url
					.openConnection();

			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Accept-Encoding", "gzip");

			String deviceonfo = "StorageApp-Android("
					+ Utility.getVersionName(getApplicationContext()) + ")";
			httpConn.setRequestProperty("User-Agent", deviceonfo);

			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(
					httpConn.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			in = httpConn.getInputStream();

			String encodingType = httpConn.getContentEncoding();
			if (encodingType != null
					&& encodingType.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}

		} catch (ClientProtocolException ex) {

			throw new ClientProtocolException(ex.getMessage());

		} catch (IOException ex) {
			throw new IOException(this.getResources().getString(
					R.string.NO_INTERNET));
		}
		return in;
	}

	/**
	 * On "SUCCESS" it reads the saved quotas, formats them for display and checks whether the
	 * quota is full. Replies about invalid credentials or a cancelled account erase local data and
	 * ask for a new login; any other non-empty message is shown as a toast.
	 */
	public void onQuotaTaskCompleted() {
		String strResult = getQuotaTask.getResult();

		if (strResult != null && strResult.equalsIgnoreCase("SUCCESS")) {

			SharedPreferences settings = getSharedPreferences(
					"IDrivePrefFile", Context.MODE_PRIVATE);

			totalQuota = settings.getString("totalquota", totalQuota);
			usedQuota = settings.getString("usedquota", usedQuota);
			totalspace = getFileSize(totalQuota);
			usedspace = getFileSize(usedQuota);
			ForFullQuota();
		} else if ((strResult != null && strResult.toLowerCase().indexOf(
				"invalid username or password") != -1)
				|| strResult.equalsIgnoreCase("INVALID PASSWORD")
				|| strResult.equalsIgnoreCase("INVALID USER")) {

			Utility.deleteAlldata(getApplicationContext());

			Toast.makeText(getApplicationContext(), R.string.relogin_error,
					Toast.LENGTH_SHORT).show();
		} else if (strResult != null
				&& strResult
						.equalsIgnoreCase("you are trying to access a canceled account.")) {

			Utility.deleteAlldata(getApplicationContext());
			Toast.makeText(getApplicationContext(), R.string.relogin_error,
					Toast.LENGTH_SHORT).show();
		} else if (strResult != null && !strResult.equals("")) {
			Toast.makeText(getApplicationContext(), strResult,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Turns a byte count string into text, using 1024-based units and two decimals rounded half
	 * up. Examples: "1610612736" gives "1.5 GB", "5242880" gives "5.0 MB", "512" gives "0.5 KB",
	 * and exactly 1073741824 is not greater than the GB limit, so it gives "1024.0 MB". Text that
	 * cannot be parsed counts as 0 and gives "0.0 KB".
	 */
	private String getFileSize(String fsize) {
		String disp;
		double file_sized = 0;
		double file_size = 0;
		try {
			file_size = Double.valueOf(fsize);
		} catch (Exception e) {
		}

		file_sized = file_size;

		if (file_sized > (1024 * 1024 * 1024)) {
			file_sized = file_sized / (1024 * 1024 * 1024);
			BigDecimal sizeBD = new BigDecimal(file_sized);
			sizeBD = sizeBD.setScale(2, BigDecimal.ROUND_HALF_UP);
			// doubleValue drops trailing zeros, so 1.50 is shown as "1.5".
			disp = sizeBD.doubleValue() + " GB";
		} else if (file_sized > (1024 * 1024)) {
			file_sized = file_sized / (1024 * 1024);
			BigDecimal sizeBD = new BigDecimal(file_sized);
			sizeBD = sizeBD.setScale(2, BigDecimal.ROUND_HALF_UP);
			disp = sizeBD.doubleValue() + " MB";
		} else {
			file_sized = file_sized / (1024);
			BigDecimal sizeBD = new BigDecimal(file_sized);
			sizeBD = sizeBD.setScale(2, BigDecimal.ROUND_HALF_UP);
			disp = sizeBD.doubleValue() + " KB";
		}
		return disp;
	}

	/**
	 * If Utility does not confirm an upgrade for the used and total quota, the upgrade prompt
	 * opens; otherwise "isquotafull" is reset to "false".
	 */
	private void ForFullQuota() {

		if (!Utility.isAccountUpgraded(getApplicationContext(), usedQuota,
				totalQuota)) {

			showDialog(1);

		} else {
			SharedPreferences settings = getSharedPreferences(
					"IDrivePrefFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = settings.edit();
			e.putString("isquotafull", "false");
			e.commit();
		}
	}

	/**
	 * Expects "STATUS:value", for example "SUCCESS:abc", which opens the upgrade page with token
	 * "abc". Any other status shows the value as a toast. A result without ':' only closes the
	 * dialog, and with more than one ':' only the text between the first two is used.
	 */
	@Override
	public void onGetTokenTaskCompleted(String result) {
		removeUpgradeDialog();
		if (result.indexOf(":") != -1) {
			String strToken = "";
			String[] strVal = result.split(":");
			strToken = strVal[1];
			if (strVal[0].equalsIgnoreCase("SUCCESS")) {
				gotoUpgradePage(strToken);
			} else {
				Utility.showToast(getApplicationContext(), strToken);
			}
		}
	}

	/**
	 * The token is added to the page address unencoded and opened with ACTION_VIEW.
	 */
	public void gotoUpgradePage(String strOldAccountToken) {

		String strWebURL = "https://www.storage-vendor.example/desktop/Auto?token="
				+ strOldAccountToken;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(strWebURL));
		startActivity(i);
	}

	/**
	 * The "upgrade" tag is what removeUpgradeDialog looks up, so both methods must use the same
	 * tag.
	 */
	void showUpgradeDialog(int type) {

		UpgradeDialogFragment confirmationDialogFragment = new UpgradeDialogFragment(
				type);
		confirmationDialogFragment.show(getSupportFragmentManager(), "upgrade");
	}

	void removeUpgradeDialog() {

		Fragment confirmationDialogFragment = getSupportFragmentManager()
				.findFragmentByTag("upgrade");
		if (confirmationDialogFragment != null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.remove(confirmationDialogFragment).commit();
		}
	}

	/**
	 * Example: type "2" gives "SELECT * FROM uploadinfo WHERE uploadstatus =1 AND uploadfilemime =
	 * 2 ORDER BY uploadfilename COLLATE NOCASE". A null or non-numeric type becomes "= NULL",
	 * which in SQL matches no row.
	 */
	public String getFinishedQuery(String type) {
		String Selection = "";
		Selection += " WHERE uploadstatus =1 AND uploadfilemime = "
				+ toSqlNumber(type);
		String RawQuery = "SELECT * FROM uploadinfo" + Selection
				+ " ORDER BY uploadfilename COLLATE NOCASE";

		return RawQuery;
	}

	/**
	 * Only digits (with an optional sign) from Long.parseLong reach the SQL text, so "07" becomes
	 * "7"; null, empty or non-numeric input and overflow all give "NULL".
	 */
	private static String toSqlNumber(String value) {
		try {
			return String.valueOf(Long.parseLong(value));
		} catch (Exception e) {
			return "NULL";
		}
	}

}
