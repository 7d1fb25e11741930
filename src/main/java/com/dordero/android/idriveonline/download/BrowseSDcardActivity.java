/*
 * An Android screen that lets the user browse folders on external storage, pick one as the
 * destination, and queue a list of remote file records for download into it. onCreate reads the
 * drive name and the "filelist" parcel, then loadFileList lists the current directory and SetList
 * attaches the adapter. Tapping a folder pushes it onto folderStack and descends; Back pops the
 * stack and moves path up one level. The download button runs sendDataToDownload on a background
 * thread, which starts or binds DownloadService, records new rows in the download table inside one
 * transaction, and posts toasts through dialogHandler before finishing.
 */
package com.dordero.android.idriveonline.download;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.phone.ParcelList;
import com.dordero.android.idriveonline.util.Utility;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class BrowseSDcardActivity extends IDriveActivity implements
		View.OnClickListener {
	String[] Folder_List;
	boolean check;
	/**
	 * Folders come first and files after them, each group sorted case-insensitively; an index here
	 * is the same position the adapter and the click listener use.
	 */
	Item[] fileList;

	private TextView header_textview;
	private ListView list;
	String Folder_Path = "sdcard";
	/**
	 * Holds the names of the folders entered below the starting directory, so its size is the
	 * current depth; Back pops one entry per step up, and an empty stack lets Back fall through to
	 * the default handling.
	 */
	ArrayList<String> folderStack = new ArrayList<String>();
	ArrayList<String> listOtherFiles = null;
	String absolutePath = "";
	private ProgressDialog progressDialog = null;
	public DownloadService myDownloadService = null;
	public boolean mIsBound = false;
	/**
	 * The directory currently shown, starting at the external storage root; its path is also the
	 * destination handed to the download table.
	 */
	private File path = new File("" + Environment.getExternalStorageDirectory());

	String checkpath = null;
	private Button imgDownload_but = null;
	private TextView viewNoFiles = null;
	private Button imgCancel_but = null;
	private String strSelectedDriveName = null;
	/**
	 * Each row is read by index: 0 file name, 1 reference folder, 2 version, 3 status, 4 source
	 * path.
	 */
	public ArrayList<ArrayList<String>> parcelList = null;

	// listener is called when an item inside the listview is clicked
	private AdapterView.OnItemClickListener olistener = new AdapterView.OnItemClickListener() {
		// arg2 indexes fileList. Only directories are entered; tapping a file just shows the
		// incompatible-file toast.
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			String chosenFile = fileList[arg2].file;
			File sel = new File(path + "/" + chosenFile);
			if (sel.isDirectory()) {
				check = true;

				folderStack.add(chosenFile);

				Folder_List = null;
				path = new File("" + sel);

				// shows the current folder name in top of the screen
				header_textview.setText(chosenFile);

				// this method will list out the folders and files inside the
				// current folder
				loadFileList();
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.file_isncompatible, Toast.LENGTH_LONG).show();
			}

		}
	};

	/**
	 * Created lazily by the first insert, which also begins the transaction; sendDataToDownload
	 * closes the helper and commits after its loop.
	 */
	DatabaseUtils.InsertHelper insertHelper = null;
	/**
	 * Set by any failed insert, and checked afterwards to suppress the success toast.
	 */
	private boolean insertFailed = false;
	DownloadInfoDB downloadInfo = null;
	SQLiteDatabase db = null;

	/**
	 * The download thread posts its toast text here, so the toast is shown on the thread that
	 * created this handler.
	 */
	private Handler dialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String toastMesg = (String) msg.obj;
			Utility.showToast(getApplicationContext(), toastMesg);
		}

	};

	public ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
		}

		// myDownloadService stays null until this callback runs, and sendDataToDownload skips
		// adding tasks while it is null.
		public void onServiceConnected(ComponentName name, IBinder service) {

			DownloadBinder binder = (DownloadBinder) service;
			myDownloadService = (DownloadService) binder.getService();
		}
	};

	/**
	 * Back with folders on the stack pops one level. For example, at sdcard/Music/Rock the stack
	 * is [Music, Rock], and Back leaves [Music] with path at sdcard/Music before the list is
	 * reloaded. Back with an empty stack goes to the default handling, and every key reports
	 * itself as handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			super.onKeyDown(keyCode, event);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (folderStack.isEmpty() == true) {
				super.onKeyDown(keyCode, event);
			} else {

				folderStack.remove(folderStack.size() - 1);
				// go up to the parent folder
				path = path.getParentFile();
			}
			loadFileList();
		}
		return true;
	}

	/**
	 * Both dialogs are non-cancelable, so the user cannot dismiss them while the download thread
	 * runs. Ids 1 and 2 share a message; startDownloadThread shows id 2.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0: {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(this.getResources().getString(
					2131165840));
			return progressDialog;
		}
		case 1:
		case 2: {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(this.getResources().getString(
					2131165822));
			return progressDialog;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_browse);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			strSelectedDriveName = b.getString("drivename");
			ParcelList parcel = (ParcelList) b.getParcelable("filelist");
			parcelList = (ArrayList<ArrayList<String>>) (ArrayList<?>) parcel.getList();
		}
		// A missing or empty drive name falls back to "Home".
		if (strSelectedDriveName == null
				|| strSelectedDriveName.equalsIgnoreCase("")) {
			strSelectedDriveName = "Home";
		}

		header_textview = (TextView) findViewById(R.id.textview_header);
		viewNoFiles = (TextView) findViewById(R.id.tvDownloadNofiles);
		imgDownload_but = (Button) findViewById(R.id.imgDownload);
		imgCancel_but = (Button) findViewById(R.id.btnCancel);
		imgCancel_but.setOnClickListener(this);
		imgDownload_but.setOnClickListener(this);
		viewNoFiles.setVisibility(View.INVISIBLE);

		listOtherFiles = new ArrayList<String>();

		list = (ListView) findViewById(R.id.MyList);
		list.setOnItemClickListener(olistener);

		loadFileList();
	}

	/**
	 * Both branches install a fresh adapter over fileList; they differ only in whether the
	 * no-files label is shown.
	 */
	void SetList() {
		if (fileList.length == 0) {
			viewNoFiles.setVisibility(View.VISIBLE);
			list.setAdapter(new CustomListAdapter(this));
			list.setOnItemClickListener(olistener);
		} else {
			viewNoFiles.setVisibility(View.INVISIBLE);
			list.setAdapter(new CustomListAdapter(this));
			list.setOnItemClickListener(olistener);
		}
	}

	/**
	 * Does nothing if path no longer exists, which leaves the previous list on screen. Folders
	 * whose names start with "." are dropped, but hidden files are kept. For example, folders "b",
	 * "A" and ".x" with files "z.MP3" and "a.jpg" give [A, b, a.jpg, z.MP3].
	 */
	void loadFileList() {
		int i = 0;
		if (path.exists()) {
			FilenameFilter filter = new FilenameFilter() {

				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					return (sel.isDirectory() && !sel.getName().startsWith("."));
				}

			};
			FilenameFilter file_filter = new FilenameFilter() {

				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					return (sel.isFile());
				}

			};

			Folder_List = path.list(filter);

			String[] File_List = path.list(file_filter);
			Arrays.sort(Folder_List, String.CASE_INSENSITIVE_ORDER);
			Arrays.sort(File_List, String.CASE_INSENSITIVE_ORDER);
			fileList = new Item[Folder_List.length + File_List.length];
			for (i = 0; i < Folder_List.length; i++) {

				fileList[i] = new Item(Folder_List[i], R.drawable.folder);
			}
			// j starts one slot before the first file position and is pre-incremented, so with 3
			// folders the first file lands at index 3.
			int j = Folder_List.length - 1;
			for (i = 0; i < File_List.length; i++) {

				j++;
				fileList[j] = new Item(File_List[i], R.drawable.file_icon);
				// Each later match replaces the generic icon. endsWith is case-sensitive, so
				// "z.MP3" keeps the generic file icon.
				if (File_List[i].endsWith(".mp3")) {
					fileList[j] = new Item(File_List[i], R.drawable.music);
				}
				if (File_List[i].endsWith(".png")
						|| File_List[i].endsWith(".jpg")) {
					fileList[j] = new Item(File_List[i], R.drawable.gallery);
				}
			}
			SetList();
		}
	}

	/**
	 * Reads fileList from the activity on every call, so reassigning it and setting a new adapter
	 * is enough to refresh the list. getItem returns null, and callers index fileList directly.
	 */
	private class CustomListAdapter extends BaseAdapter {

		private BrowseSDcardActivity oGetListViewActivity = null;

		public CustomListAdapter(BrowseSDcardActivity oGetListViewActivity) {
			this.oGetListViewActivity = oGetListViewActivity;
		}

		public int getCount() {
			return oGetListViewActivity.fileList.length;
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int arg0, View oView, ViewGroup arg2) {
			// Inflates a row only when no recycled view is supplied; otherwise the given view is
			// refilled.
			if (oView == null) {
				LayoutInflater oLayoutInflater = null;
				oLayoutInflater = LayoutInflater
						.from(oGetListViewActivity);
				oView = oLayoutInflater.inflate(R.layout.file_row_item,
						null);
			}

			ImageView image = (ImageView) oView.findViewById(R.id.fd_Icon1);
			TextView title = (TextView) oView.findViewById(R.id.fd_Txt);
			String chosenFile = oGetListViewActivity.fileList[arg0].toString();
			title.setText(chosenFile);
			image.setImageResource(oGetListViewActivity.fileList[arg0].icon);
			File sel = new File(path + "/" + chosenFile);// checking whether the
															// selected item is
															// file or not
			if (sel.isFile()) {
				absolutePath = sel.getAbsolutePath();
			}
			return oView;
		}

	}

	/**
	 * Pairs a display name with a drawable resource id; toString supplies the row title.
	 */
	class Item {
		public String file;
		public int icon;

		public Item(String file, Integer icon) {
			this.file = file;
			this.icon = icon;

		}

		public String toString() {

			return file;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgDownload:
			startDownloadThread();
			break;
		case R.id.btnCancel:
			parcelList.clear();
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The dialog is shown before the list is checked, and removed at once when there is nothing to
	 * send. Otherwise the service and database work runs on a separate thread.
	 */
	void startDownloadThread() {

		showDialog(2);
		Runnable insertToDownload = new Runnable() {
			public void run() {
				sendDataToDownload(path.getPath(), parcelList);
			}
		};
		if (parcelList != null && parcelList.size() > 0) {
			new Thread(insertToDownload, "download thread").start();
		} else {
			removeDialog(2);
		}

	}

	private void sendDataToDownload(String downloadPath,
			ArrayList<ArrayList<String>> data) {
		// Counts the rows reported as already existing; any nonzero count suppresses the success
		// toast.
		int number_toast_mesg = 0;
		// Binding is asynchronous, so myDownloadService may still be null for the rows below.
		startDownloadService();

		String strDownloadPath = downloadPath;
		String strPath = "";
		String strVersion = "";
		// Each row has three outcomes. A row already in the database with status "finished" is
		// skipped silently. A row already present with any other status triggers an "already
		// exists" toast and is counted. Otherwise the row is inserted. The task is added to the
		// bound service before this check.
		for (int i = 0; i < data.size(); i++) {
			ArrayList<String> listdata = data.get(i);
			String strFileName = listdata.get(0);
			strPath = listdata.get(4);
			strVersion = listdata.get(2);
			if (myDownloadService != null) {
				// add to download service
				myDownloadService.addTaskWithPath(strPath);
			}

			// check the file already exist or not, if exist return true and
			// check status as well, if status is "finished" again not insert
			// into DB and continue the loop, else show toast and continue loop
			boolean doesFileExistInDB = checkDownloadFileExists(
					getApplicationContext(), strPath, strVersion);
			String downloadStatus = checkStatusForPath(getApplicationContext(),
					strPath);
			if (doesFileExistInDB && (downloadStatus != null)
					&& downloadStatus.equalsIgnoreCase("finished")) {
				// no need to insert to db
				continue;
			}

			if (doesFileExistInDB) {
				number_toast_mesg++;
				sendMessgeToHandler(this.getResources().getString(
						R.string.file_already_exists)
						+ " " + strFileName);
				continue;
			} else {
				// call insert method here
				insertDataToDownloadTable(strDownloadPath, listdata);
			}

		}

		// insertHelper and db are set only if at least one insert ran; when none did, the
		// exception from the null references is caught, and nothing is committed.
		try {
			insertHelper.close();
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
		}
		removeDialog(2);
		if (number_toast_mesg == 0 && !insertFailed) {
			sendMessgeToHandler(this.getResources().getString(
					R.string.dwnloadmgr_file_added_to_download));
		}
		finish();
	}

	/**
	 * Shares the lazily created DownloadInfoDB with the other lookups. Any exception yields null,
	 * which the caller treats as not finished.
	 */
	public String checkStatusForPath(Context myCon, String strPath) {
		String status = null;
		if (downloadInfo == null) {
			this.downloadInfo = new DownloadInfoDB(myCon);
		}
		try {
			downloadInfo.open();
			status = downloadInfo.getDownloadStatusForPath(strPath);
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Any exception yields false, so the row is treated as new and inserted.
	 */
	public boolean checkDownloadFileExists(Context myCon, String strPath,
			String version) {
		boolean exist = false;
		if (downloadInfo == null) {
			this.downloadInfo = new DownloadInfoDB(myCon);
		}
		try {
			downloadInfo.open();
			exist = downloadInfo.isFilePresent(strPath, version, "0");
		} catch (Exception e) {
		}
		return exist;
	}

	void sendMessgeToHandler(String msgStr) {
		Message msg = new Message();
		msg.obj = msgStr;
		dialogHandler.sendMessage(msg);
	}

	/**
	 * The first call opens the database if needed, begins a transaction and creates the helper for
	 * the "downloadinfo" table. Columns are filled from row indexes 0 to 4, plus the destination
	 * path. An exception sets insertFailed and toasts its text.
	 */
	public void insertDataToDownloadTable(String path, ArrayList<String> data) {

		try {
			if (insertHelper == null) {
				if (this.downloadInfo == null) {
					this.downloadInfo = new DownloadInfoDB(
							getApplicationContext());
					this.downloadInfo.open();
				}
				if (db == null) {
					db = this.downloadInfo.getDb();
				}

				db.beginTransaction();
				insertHelper = new DatabaseUtils.InsertHelper(db,
						"downloadinfo");
			}
			insertHelper.prepareForInsert();

			insertHelper.bind(
					insertHelper.getColumnIndex("filename"),
					data.get(0).toString());

			insertHelper.bind(insertHelper
					.getColumnIndex("referencefolder"), data.get(1)
					.toString());

			insertHelper.bind(insertHelper
					.getColumnIndex("downloaddestfilepath"),
					path);

			insertHelper.bind(insertHelper
					.getColumnIndex("downloadfileversion"), data.get(2)
					.toString());// file version

			insertHelper.bind(insertHelper
					.getColumnIndex("downloadfilestatus"), data.get(3)
					.toString());// status
			insertHelper.bind(insertHelper
					.getColumnIndex("downloadsrcfilepath"), data
					.get(4).toString());
			// execute() reports a failed insert as -1 rather than throwing.
			if (insertHelper.execute() == -1)
				insertFailed = true;
		} catch (Exception e) {
			insertFailed = true;
			sendMessgeToHandler(e.toString());
		} finally {
			insertHelper.close();

		}
	}

	/**
	 * Asks Utility for the next pending download path. If there is one, the service is started if
	 * necessary and then bound. If there is none, a running service is stopped.
	 */
	public void startDownloadService() {
		String path = Utility.getNextDownloadPath(getApplicationContext(),
				"new");
		boolean isDownloadServiceRunning = Utility.isMyServiceRunning(
				getApplicationContext(),
				DownloadService.class.getName());

		if (!(path == null || path.equalsIgnoreCase(""))) {
			if (isDownloadServiceRunning) {
				doBindService();
			} else {
				Intent intentUpload = new Intent(getApplicationContext(),
						DownloadService.class);
				getApplicationContext().startService(intentUpload);
				doBindService();
			}

		} else {
			// no pending download, stop the service if it is running
			if (isDownloadServiceRunning) {
				Intent intentUpload = new Intent(getApplicationContext(),
						DownloadService.class);
				getApplicationContext().stopService(intentUpload);
			}
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed. mIsBound is set when the bind is requested,
	 * not when the connection arrives.
	 */
	void doBindService() {
		Intent intent = new Intent(getApplicationContext(),
				DownloadService.class);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * The guard avoids unbinding a connection that was never bound, which Android rejects with an
	 * IllegalArgumentException.
	 */
	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(serviceConnection);
			mIsBound = false;
		}
	}

	protected void onResume() {
		super.onResume();

	}

	/**
	 * Binds to a running service, or lets startDownloadService decide whether to start it.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		boolean isUploadServiceRunning = Utility.isMyServiceRunning(
				getApplicationContext(),
				DownloadService.class.getName());

		if (isUploadServiceRunning) {
			doBindService();
		} else {
			startDownloadService();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the bind made in onPostResume.
		doUnbindService();

	}
}
