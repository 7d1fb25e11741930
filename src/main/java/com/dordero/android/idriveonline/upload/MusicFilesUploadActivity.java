/*
 * Shows the device's audio files grouped by folder, lets the user tick individual files, and
 * queues the ticked files for upload. On create, MusicFileTask queries the media store in the
 * background and collects each distinct parent folder into imagePaths. Tapping a folder starts
 * GetMd5TreeTask: it first brings the local checksum table for the matching remote folder in line
 * with the server, then builds musicFilePaths and marks files already recorded there as shielded.
 * allFiles holds the selected absolute paths and is shared by both list views and every adapter.
 * Upload writes one upload-queue row per selected path and finishes, while Back returns from the
 * file view to the folder view before it leaves the screen.
 */
package com.dordero.android.idriveonline.upload;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.cursorloader.UploadSQLiteCursorLoader;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.GetMd5FromThumbnail;
import com.dordero.android.idriveonline.util.HashMapEntitiy;
import com.dordero.android.idriveonline.util.MusicListAdapter;
import com.dordero.android.idriveonline.util.UploadInfoDB;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

@SuppressLint("NewApi")
public class MusicFilesUploadActivity extends IDriveActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	private ProgressBar barProgress = null;
	private ListView list;
	private TextView textMiddle = null;
	/**
	 * Raw query for the upload-queue cursor loader: queue rows whose uploadstatus is 0.
	 */
	private String rawUploadQueueQuery = "SELECT * FROM uploadinfo WHERE uploadstatus=0";
	private AlertDialog myStatusDialog;
	/**
	 * Created in onCreateLoader and passed to the UtilityBackupAll constructor there.
	 */
	UploadSQLiteCursorLoader queueloader = null;
	int filecount = 0;
	boolean isToCheckPath = false;
	MusicFileTask musicFileTask = null;
	/**
	 * Absolute paths of the selected audio files. onCreate seeds it from the stored upload paths,
	 * item clicks toggle entries, and Cancel sets it to null. The same list is handed to every
	 * MusicListAdapter so checkbox state survives view switches.
	 */
	public ArrayList<String> allFiles = new ArrayList<String>();
	/**
	 * Replaced with a new instance every time the list switches between folder view and file view.
	 */
	MusicListAdapter musicAdapter = null;
	HashMap<Integer, String> textMap = new HashMap<Integer, String>();
	private GetMd5TreeTask getMd5TreeTask = null;
	long sizeOfFile = 0;
	boolean isToChecklisting = false;
	boolean isSdCardSubStringPresent = false;
	boolean isSdCrdMesge = true;
	boolean isToCheckSubString = true;
	boolean isToCheckMount = false;
	int countforisttimelisting = 0;
	boolean isInternalListing = true;
	int forinternalLisiing = 0;
	int forExtStorage = 0;
	ArrayList<String> str = new ArrayList<String>();
	ArrayList<String> sdCardList = new ArrayList<String>();
	ArrayList<Item> itemFileList = new ArrayList<Item>();
	String extPath = "";

	/**
	 * Opened with ACTION_VIEW by the positive button of dialog 1.
	 */
	private String upgradeurl = "https://www.vendor.example";
	/**
	 * Rebuilt by onCreateDialog for ids 0 and 2, so it always refers to the latest progress dialog
	 * created.
	 */
	private ProgressDialog progressDialog = null;
	String[] sdcards_List = null;
	String checkpath = null;
	private Button imgUpload_but = null;
	private Button imgCancel_but = null;
	/**
	 * Folder list: each Item holds one parent-folder path. getMusicFiles appends to it on a
	 * background thread.
	 */
	public ArrayList<Item> imagePaths = null;
	/**
	 * Files of the folder opened last, in list-position order. Filled by GetMd5TreeTask and
	 * indexed by the click listener while in file view.
	 */
	public ArrayList<Item> musicFilePaths = null;

	/**
	 * Taken from the "drivepath" extra and defaulted to "/" in onCreate.
	 */
	private String StrUploadPath = null;
	/**
	 * Taken from the "drivename" extra and defaulted to "Home" in onCreate.
	 */
	private String strSelectedDriveName = null;

	/**
	 * Taken from the "launchedFrom" extra and never null once onCreate has run.
	 */
	String strLaunchType = "";
	CheckBox checkbox = null;
	/**
	 * True while the list shows imagePaths and false while it shows musicFilePaths. Both the click
	 * listener and the back key branch on it.
	 */
	public boolean isFolderView = true;

	/**
	 * Back in folder view drops the selection and closes the screen. Back in file view restores
	 * the folder adapter over imagePaths. The method returns true for every key code, so no key
	 * event reaches the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isFolderView) {
				allFiles.clear();
				finish();
			} else {
				textMiddle.setText("");
				// Reuses allFiles so the folder view reflects any ticks made inside the folder.
				musicAdapter = new MusicListAdapter(this, 0, imagePaths, true,
						allFiles);
				list.setAdapter(musicAdapter);
				isFolderView = true;
			}
		}
		return true;
	}

	/**
	 * Ids 0 and 2 build the same progress dialog. Id 1 builds a yes/cancel dialog from
	 * R.layout.dialog whose yes button opens upgradeurl. Id 0 is shown by GetMd5TreeTask and
	 * removed by its onPostExecute and by onLoadFinished.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getResources().getString(
					R.string.idrive_progress_log_msg));
			dialog = progressDialog;
			break;

		case 1:

			DialogInterface.OnClickListener positiveReturnListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(upgradeurl)));
				}
			};

			DialogInterface.OnClickListener negativeReturnListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The cancel button of dialog 1 calls removeDialog with id 2, not 1.
					removeDialog(2);
				}
			};

			LayoutInflater factory = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View oLayout = factory.inflate(
					R.layout.dialog, (ViewGroup) findViewById(R.id.relativeID));
			final TextView oTextView = (TextView) oLayout
					.findViewById(R.id.message);
			oTextView.setText(R.string.software_update_check_msg);
			AlertDialog.Builder oBuilder = new AlertDialog.Builder(this);
			oBuilder.setView(oLayout);
			oBuilder.setPositiveButton(R.string.dialog_yes,
					positiveReturnListener);
			oBuilder.setNegativeButton(R.string.dialog_cancel,
					negativeReturnListener);
			myStatusDialog = oBuilder.create();
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);
			dialog = myStatusDialog;
			break;
		case 2:
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getResources().getString(
					R.string.idrive_progress_log_msg));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	TextView header_textview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mediafilescontent);

		barProgress = (ProgressBar) findViewById(R.id.progressBar);
		textMiddle = (TextView) findViewById(R.id.textMiddle);
		// Loader id 0 makes the framework call onCreateLoader below, which builds the upload-queue
		// cursor loader.
		getSupportLoaderManager().initLoader(0, null, this);
		// Initiallizing
		Bundle b = getIntent().getExtras();
		// Extras are optional; each missing value is given a default a few lines below.
		if (b != null) {
			StrUploadPath = b.getString("drivepath");
			strSelectedDriveName = b.getString("drivename");
			strLaunchType = b.getString("launchedFrom");

		}

		// Must exist before the task starts, because getMusicFiles appends to this list and skips
		// adding when it is null.
		imagePaths = new ArrayList<Item>();

		if (strLaunchType == null)
			strLaunchType = "";

		if (StrUploadPath == null || StrUploadPath.equalsIgnoreCase(""))
			StrUploadPath = "/";

		if (strSelectedDriveName == null
				|| strSelectedDriveName.equalsIgnoreCase(""))
			strSelectedDriveName = "Home";

		header_textview = (TextView) findViewById(R.id.header_text);
		imgUpload_but = (Button) findViewById(R.id.upload);
		imgCancel_but = (Button) findViewById(R.id.cancel);
		imgCancel_but.setOnClickListener(this);
		imgUpload_but.setOnClickListener(this);

		textMiddle.setVisibility(View.INVISIBLE);
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(myClickListener);

		// Restores an earlier selection. The codes "3" and "4" are the same values written into
		// each queue row in addtoUploadDbSelectiveMusicBackup.
		allFiles = UtilityBackupAll.getUploadPaths(getApplicationContext(),
				"3", "4");
		// Upload is enabled only while at least one path is selected. The click listener applies
		// the same rule after each toggle.
		if (null != allFiles && allFiles.size() > 0) {
			imgUpload_but.setEnabled(true);
		} else {
			imgUpload_but.setEnabled(false);
		}
		musicFileTask = new MusicFileTask(this);
		// API 14 and above start the task with executeOnExecutor on THREAD_POOL_EXECUTOR; older
		// versions fall back to execute().
		if (android.os.Build.VERSION.SDK_INT >= 14)
			musicFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			musicFileTask.execute();

		for (Item file : imagePaths) {
			file.getName();
		}
	}

	/**
	 * Runs on the UI thread from MusicFileTask.onPostExecute. It hides the spinner, then shows
	 * either the folder list or the "no files found" text when no folder was collected.
	 */
	private void onTaskCompleted() {
		barProgress.setVisibility(View.GONE);
		textMiddle.setText("");

		if (null != imagePaths && imagePaths.size() > 0) {
			musicAdapter = new MusicListAdapter(this, 0, imagePaths, true,
					allFiles);
			list.setAdapter(musicAdapter);
			isFolderView = true;
		} else {
			textMiddle.setVisibility(View.VISIBLE);
			textMiddle.setText(R.string.no_files_found_msg);
		}
	}

	/**
	 * Runs on MusicFileTask's background thread. For each audio row from
	 * UtilityBackupAll.getCursorForMusic that is a file or a non-empty directory, it adds the
	 * parent folder to imagePaths unless an equal Item is already there. Item.equals compares
	 * paths, so /sdcard/Music/a.mp3 and /sdcard/Music/b.mp3 yield a single Item "/sdcard/Music".
	 * The method appends to the existing field and returns that same list, so a second call keeps
	 * the entries from the first.
	 */
	public ArrayList<Item> getMusicFiles() {

		// This local list shadows the field of the same name; the field musicFilePaths is not
		// touched here.
		ArrayList<String> musicFilePaths = new ArrayList<String>();
		Cursor c = null;
		// Query all music files on the device to build the folder list
		c = UtilityBackupAll.getCursorForMusic(getApplicationContext());

		// A null or empty cursor leaves imagePaths unchanged.
		if (c != null && c.getCount() > 0) {
			if (c.moveToFirst()) {
				// Column indexes are looked up once, before the row loop.
				int bucketNameColumn = c.getColumnIndex(Audio.Media.DISPLAY_NAME);
				int bucketIDColumn = c.getColumnIndex(Audio.Media._ID);
				int bucketDataColumn = c.getColumnIndex(Audio.Media.DATA);
				int bucketimageid = c.getColumnIndex(Audio.Media.SIZE);
				int bucketAlbumName = c.getColumnIndex(Audio.Media.ALBUM);
				int bucketAlbumID = c.getColumnIndex(Audio.Media.ALBUM_ID);
				int bucketAlbumKey = c.getColumnIndex(Audio.Media.ALBUM_KEY);

				String strName = null;
				String strid = null;
				String imagePath = null;
				String strsize = null;
				String albumname = null;
				String albumID = null;
				String albumKey = null;

				do {
					strName = c.getString(bucketNameColumn);
					strid = c.getString(bucketIDColumn);
					imagePath = c.getString(bucketDataColumn);
					strsize = c.getString(bucketimageid);
					albumname = c.getString(bucketAlbumName);
					albumID = c.getString(bucketimageid);
					albumKey = c.getString(bucketAlbumKey);

					File file = new File(imagePath);
					String folderName = null;
					// Skip empty directories.
					boolean isDirectory = file.isDirectory();
					int count = 0;
					if (isDirectory) {
						count = file.list().length;
					}

					// Plain files always pass; directories pass only when file.list() reports at
					// least one entry.
					if (!isDirectory || (isDirectory && count != 0)) {

						Uri mediaFileUri = Uri.fromFile(file);
						String strPathwithname = imagePath;
						String fileNameWithExtension = strPathwithname
								.substring(strPathwithname.lastIndexOf("/") + 1);
						String filemimeType = Utility.getMimeTypeFromExtension(fileNameWithExtension);
						String fileSize = Utility.getFileSize(strPathwithname);

						// A failing MD5 lookup is printed and the loop continues with the next
						// row.
						try {
							String Md5 = GetMd5FromThumbnail.getMD5(
									getApplicationContext(), strPathwithname,
									strid, Utility.getMimeTypeFromExtension(strPathwithname));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {

							// getParentFile() returns null for a path with no parent, so toString
							// throws; the exception is caught, folderName stays null and the row
							// adds nothing.
							folderName = file.getParentFile().toString();
						} catch (Exception err) {
						}

						if (folderName != null)
							musicFilePaths.add(folderName);

						// contains relies on Item.equals, which compares path strings only, so
						// each folder is added once.
						if (folderName != null && imagePaths != null
								&& !imagePaths.contains(new Item(folderName)))
							imagePaths.add(new Item(folderName));
					}

				}// end of do while.
				while (c.moveToNext());
			}
		}
		// When c is null, close throws a NullPointerException that is swallowed here.
		try {
			c.close();
			c = null;
		} catch (Exception e) {
		}

		return imagePaths;
	}

	/**
	 * Loads the folder list off the UI thread. onPreExecute shows the spinner and loading text,
	 * doInBackground fills imagePaths through getMusicFiles, and onPostExecute hands control to
	 * onTaskCompleted.
	 */
	public class MusicFileTask extends AsyncTask<Uri, Void, String> {
		private MusicFilesUploadActivity activity;

		private MusicFileTask(MusicFilesUploadActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			barProgress.setVisibility(View.VISIBLE);
			textMiddle.setVisibility(View.VISIBLE);
			textMiddle.setText(R.string.idrive_progress_log_msg);
		}

		@Override
		protected String doInBackground(Uri... uris) {

			// getMusicFiles returns the imagePaths list itself, so this assignment keeps the same
			// object.
			imagePaths = getMusicFiles();
			return null;
		}

		@Override
		protected void onPostExecute(String unused) {
			notifyActivityTaskCompleted();
		}

		private void notifyActivityTaskCompleted() {
			// The only guard is that the constructor was given a non-null activity.
			if (null != activity) {
				onTaskCompleted();
			}
		}
	}

	/**
	 * Takes the audio cursor for one folder and that folder's path. It shows progress dialog 0,
	 * builds musicFilePaths in the background, and on the UI thread installs that list as the file
	 * view. Which builder runs depends on Utility.isAccountCreatedNewely: getMusicFiles(Cursor,
	 * String) syncs through getMD5Tree and matches on path and size, while getMusicFiles2 syncs
	 * through browseFolder and matches on path only.
	 */
	private class GetMd5TreeTask extends AsyncTask<Void, Void, Void> {
		Cursor cur = null;
		String parentPath = "";

		public GetMd5TreeTask(Cursor c, String strPathToDisplay) {
			this.cur = c;
			this.parentPath = strPathToDisplay;
		}

		@Override
		protected void onPreExecute() {
			showDialog(0);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... Params) {

			/* Only in case of new account below fun() will be enabled. */
			if (!Utility.isAccountCreatedNewely(getApplicationContext()))
				musicFilePaths = getMusicFiles(cur, parentPath);
			else
				musicFilePaths = getMusicFiles2(cur, parentPath);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is removed before the null check, so it closes even when no list is
			// installed.
			removeDialog(0);
			if (null != musicFilePaths) {

				// The false flag builds the file-style list; folder view passes true.
				musicAdapter = new MusicListAdapter(getApplicationContext(), 0,
						musicFilePaths, false, allFiles);
				list.setAdapter(musicAdapter);
				isFolderView = false;
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * In folder view the tapped position indexes imagePaths. The folder's audio cursor is fetched,
	 * and when it has rows GetMd5TreeTask is started with it; otherwise the "no files" text is
	 * set. In file view the position indexes musicFilePaths. Shielded items ignore the tap; any
	 * other item toggles both its path in allFiles and its checkbox.
	 */
	final AdapterView.OnItemClickListener myClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			if (isFolderView) {
				// Positions map straight onto imagePaths because the folder adapter is built over
				// that list.
				Item item = imagePaths.get(arg2);
				Cursor c = UtilityBackupAll.getCursorMusic_ForFolderpaths(
						getApplicationContext(), item.getName());
				if (c != null && c.getCount() > 0) {

					getMd5TreeTask = new GetMd5TreeTask(c, item.getName());
					if (android.os.Build.VERSION.SDK_INT >= 14)
						getMd5TreeTask
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						getMd5TreeTask.execute();
				} else {
					textMiddle.setText(R.string.no_files_found_msg);
				}
			} else {
				Item item = musicFilePaths.get(arg2);
				// Shielded items are the ones found in the local checksum table while the file
				// list was built.
				if (!item.getIsShield()) {
					CheckBox ocheckbox = (CheckBox) arg1
							.findViewById(R.id.imageView2);

					// Membership in allFiles, not the item's bSeletced flag, decides whether this
					// tap selects or deselects.
					if (allFiles != null
							&& allFiles.contains(item.getName()) == true) {

						ocheckbox.setChecked(false);
						item.setCheckbox(false);
						allFiles.remove(item.getName());
					} else {
						ocheckbox.setChecked(true);
						item.setCheckbox(true);
						allFiles.add(item.getName());
					}
					// Re-evaluated after every toggle, so removing the last selected file disables
					// Upload.
					if (null != allFiles && allFiles.size() > 0) {
						imgUpload_but.setEnabled(true);
					} else {
						imgUpload_but.setEnabled(false);
					}
				}
			}
		}
	};

	// Shield & checkbox icon image change.
	public class Item {
		/**
		 * Absolute path of a folder or an audio file. It is the only field used by equals and
		 * toString.
		 */
		public String file;
		/**
		 * Set by setCheckbox from the click listener; equals ignores it.
		 */
		public boolean bSeletced;
		/**
		 * Set while the file list is built for files that already have an entry in the local
		 * checksum table.
		 */
		public boolean isShield;

		public Item(String file) {
			this.file = file;
		}

		public Item(String f, boolean isSeletced) {
			this.file = f;
			this.bSeletced = isSeletced;
		}

		@Override
		public String toString() {
			return file;
		}

		/**
		 * Only the path is compared, so contains(new Item(p, false)) and contains(new Item(p,
		 * true)) match the same entries whatever their flags.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof Item) {
				String toCompare = ((Item) o).file;
				return file.equals(toCompare);
			}
			return false;
		}

		public String getName() {
			return file;
		}

		public void setCheckbox(boolean flag) {
			this.bSeletced = flag;
		}

		// Shield
		public boolean getIsShield() {
			return isShield;
		}

		public void setShield(boolean flag) {
			this.isShield = flag;
		}
	}// Item class closing.

	/**
	 * Cancel nulls the selection and finishes. Upload does work only when at least one path is
	 * selected: it deletes queue rows through Utility.deletefileWithStatusFiletype, inserts the
	 * selection, updates the backup status text, sends the "6" update broadcast and finishes. With
	 * nothing selected it shows a toast instead.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			allFiles = null;
			finish();
			break;
		case R.id.upload:
			if (allFiles != null && allFiles.size() > 0) {
				// Runs before addtoUploadDbSelectiveMusicBackup, so the rows inserted just after
				// are not removed by this call.
				Utility.deletefileWithStatusFiletype(getApplicationContext(),
						"4", "3");
				addtoUploadDbSelectiveMusicBackup();
				// The second argument is the selection count followed by a resource string; with 3
				// files it starts with "3".
				UtilityBackupAll.settext_Type(getResources().getString(
						R.string.backup_section_music),
						allFiles.size() + getResources().getString(R.string.backup_backup));
				Utility.sendbroadcastForUpdate(getApplicationContext(), "6");
				finish();				
			} else
			Toast.makeText(getApplicationContext(), R.string.file_not_selected, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Maps the local folder to the remote path "/" + device id + "/Music/" + last segment, so
	 * "/sdcard/Music/Rock" becomes "/<id>/Music/Rock". It counts the local checksum rows for that
	 * path and passes the count and the cursor to getMd5tree1, which refreshes the table from the
	 * server. It then walks the folder's audio rows to build the file list.
	 */
	private ArrayList<Item> getMusicFiles(Cursor c, String strCommonPath) {

		ArrayList<Item> musicfilePaths = new ArrayList<Item>();
		// A null or empty cursor returns an empty list, so GetMd5TreeTask still installs an empty
		// file view.
		if (c != null && c.getCount() > 0) {
			if (c.moveToFirst()) {
				int bucketDataColumn = c.getColumnIndex(Audio.Media.DATA);
				String strMusicCommonpath = "/"
						+ Utility.getdeviceModel_deviceId(getApplicationContext())
						+ "/";
				strMusicCommonpath = strMusicCommonpath
						+ "Music/";
				strMusicCommonpath = strMusicCommonpath
						+ strCommonPath.substring(strCommonPath
								.lastIndexOf("/") + 1);

				Cursor cur1 = null;
				int no_rows = 0;
				cur1 = Utility.get_files_commonpath(getApplicationContext(),
						strMusicCommonpath);
				if (cur1 != null)
					no_rows = cur1.getCount();

				// The count is sent as a string: 5 local rows send "5", and no rows or a null
				// cursor send "0".
				if (no_rows > 0) {
					getMd5tree1(strMusicCommonpath, getApplicationContext(), ""
							+ no_rows, cur1);
				} else {
					getMd5tree1(strMusicCommonpath, getApplicationContext(),
							"0", cur1);
				}

				// getMd5tree1 may already have closed cur1; any exception from closing it again
				// here is swallowed.
				if (cur1 != null) {
					try {
						cur1.close();
						cur1 = null;
					} catch (Exception e) {
					}
				}
				do {

					String strPath = c.getString(bucketDataColumn);
					String strSize = c.getString(c
							.getColumnIndex(Audio.Media.SIZE));
					String selectedFileName = c
							.getString(c
									.getColumnIndex(Audio.Media.DISPLAY_NAME));
					String strMusicCommonpath1 = "/"
							+ Utility
									.getdeviceModel_deviceId(getApplicationContext())
							+ "/";
					strMusicCommonpath1 = strMusicCommonpath1
							+ "Music/";
					strMusicCommonpath1 = strMusicCommonpath1
							+ strCommonPath.substring(strCommonPath
									.lastIndexOf("/") + 1);
					File file = new File(strPath);
					boolean isDirectory = file.isDirectory();
					if (!isDirectory && musicfilePaths != null) {
						// Because Item.equals ignores flags, these two checks match any entry that
						// has this path.
						if (musicfilePaths.contains(new Item(strPath, false))
								|| musicfilePaths.contains(new Item(strPath,
										true))) {
							Item item = new Item(strPath);
							item.setShield(true);
							musicfilePaths.add(new Item(strPath, false));
						} else {

							// A file is shielded when the checksum table holds either its full
							// remote path "/<id>/Music/Rock/song.mp3" with this size, or the
							// remote folder path with this size. The size string comes from
							// Audio.Media.SIZE.
							if (Utility
									.isFileExists_filepath_MD5table(
											getApplicationContext(),
											strMusicCommonpath1 + "/"
													+ selectedFileName, strSize)
									|| Utility
											.isFileExists_Commonpath_MD5table(
													getApplicationContext(),
													strMusicCommonpath1, strSize)) {
								Item item = new Item(strPath);
								item.setShield(true);
								musicfilePaths.add(item);
							} else {
							File f = new File(strPath);

								// Only files whose parent equals the tapped folder are listed, so
								// rows from subfolders are skipped. The folder Item was built from
								// getParentFile().toString(), so both strings have the same form.
								if (f.getParent() != null
										&& f.getParent().equals(strCommonPath))
									musicfilePaths.add(new Item(strPath, false));
							}
						}
					}

				}// end of do while.
				while (c.moveToNext());
			}
		}
		return musicfilePaths;
	}

	// get files from web.

	private ArrayList<Item> getMusicFiles2(Cursor c, String strPathToDisplay) {

		// Builds the same remote folder path as getMusicFiles(Cursor, String) but refreshes the
		// checksum table through getSearchResultFromServer. Files are shielded on a full-path
		// match alone, with no size check. Rows whose path is already listed are skipped, so each
		// path appears once, and files outside the tapped folder itself are dropped.
		ArrayList<Item> musicfilePaths = new ArrayList<Item>();

		if (c != null && c.getCount() > 0) {
			if (c.moveToFirst()) {
				int bucketDataColumn = c.getColumnIndex(Audio.Media.DATA);

				String strMusicCommonpath = "/"
						+ Utility.getdeviceModel_deviceId(getApplicationContext())
						+ "/"
						+ "Music/";
				strMusicCommonpath = strMusicCommonpath
						+ strPathToDisplay.substring(strPathToDisplay
								.lastIndexOf("/") + 1);
				// Runs before the row loop so the lookups below see the refreshed table.
				getSearchResultFromServer(getApplicationContext(),
						strMusicCommonpath);
				do {
					String strPath = c.getString(bucketDataColumn);
					String strSize = c.getString(c
							.getColumnIndex(Audio.Media.SIZE));

					String selectedFileName = c
							.getString(c
									.getColumnIndex(Audio.Media.DISPLAY_NAME));

					String strMusicCommonpath1 = "/"
							+ Utility
									.getdeviceModel_deviceId(getApplicationContext())
							+ "/"
							+ "Music/";
					strMusicCommonpath1 = strMusicCommonpath1
							+ strPathToDisplay.substring(strPathToDisplay
									.lastIndexOf("/") + 1);
					File file = new File(strPath);
					boolean isDirectory = file.isDirectory();
					if (!isDirectory && musicfilePaths != null) {
						// With flag-blind equals, the two contains calls are equivalent.
						if (!musicfilePaths.contains(new Item(strPath))
								&& !musicfilePaths.contains(new Item(strPath,
										true))) {

							if (Utility.isFileExists_only_filepath_MD5table(
									getApplicationContext(),
									strMusicCommonpath1 + "/"
											+ selectedFileName)) {
								Item item = new Item(strPath);
								item.setShield(true);
								musicfilePaths.add(item);

							} else {
							File f = new File(strPath);

								if (f.getParent() != null
										&& f.getParent().equals(strPathToDisplay))
									musicfilePaths.add(new Item(strPath, false));
							}
						}
					}

				}// end of do while.
				while (c.moveToNext());
			}
		}
		return musicfilePaths;
	}

	/**
	 * Function to add the selected files i.e, which are to backup into our
	 * UploadQueue DB.
	 */
	private void addtoUploadDbSelectiveMusicBackup() {

		// Each selected path must contain a "/". "/storage/emulated/0/Music/Rock/song.mp3" gives
		// name "song.mp3", folder "Rock" and destination "/<id>/Music/Rock". The "checksum" stored
		// is the file size string, not a hash. A row is inserted only when no queue entry with
		// this destination, size and type "3" exists yet. Row values are positional: name, source
		// path, destination, "0", size, "3", current time, "1", "4", checksum, stored username,
		// "0"; their order must match what insertDataToUploadTable_loader expects.
		for (int i = 0; i < allFiles.size(); i++) {
			String selectedImageName = allFiles.get(i).substring(
					allFiles.get(i).lastIndexOf("/") + 1);

			String bucketnamePath = allFiles.get(i).substring(0,
					allFiles.get(i).lastIndexOf("/"));
			String bucketname = bucketnamePath.substring(bucketnamePath
					.lastIndexOf("/") + 1);
			String strDestinationPath = "/"
					+ Utility.getdeviceModel_deviceId(getApplicationContext())
					+ "/" + "Music/"
					+ bucketname;

			String strsize = Utility.getFileSize(allFiles.get(i));
			String checksum = strsize;
			Boolean isfilepresentinQueue = Utility
					.CheckUploadFileExists_uploadPathChecksumCheck(
							getApplicationContext(), strDestinationPath,
							checksum, "3");

			if (!isfilepresentinQueue) {
				ArrayList<String> datalist = new ArrayList<String>();

				datalist.add(selectedImageName);
				datalist.add(allFiles.get(i));
				datalist.add(strDestinationPath);
				datalist.add("0");
				datalist.add(strsize);
				datalist.add("3");
				datalist.add(Utility.getCurrentTimeinlong().toString());
				datalist.add("1");
				datalist.add("4");
				datalist.add(checksum);
				SharedPreferences settings = getApplicationContext()
						.getSharedPreferences("IDrivePrefFile", 0);
				String strUserNameMD5 = settings
						.getString("username", "");
				datalist.add(strUserNameMD5);
				datalist.add("0");
				UtilityBackupAll.insertDataToUploadTable_loader(datalist,
						getApplicationContext());

			}

		}
	}

	/**
	 * Opens UploadInfoDB and returns a cursor loader over rawUploadQueueQuery. The same loader is
	 * also passed to the UtilityBackupAll constructor.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle data) {
		UploadInfoDB uploaddb = new UploadInfoDB(getApplicationContext());
		uploaddb.open();
		queueloader = new UploadSQLiteCursorLoader(getApplicationContext(),
				uploaddb, rawUploadQueueQuery, null);

		UtilityBackupAll utlityBackupAllRefresh = new UtilityBackupAll(
				queueloader);

		return queueloader;
	}

	/**
	 * The delivered cursor is not read; the only effect is dismissing progress dialog 0.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {

		removeDialog(0);

	}

	/**
	 * Nothing here keeps the cursor, so there is nothing to release on reset.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}

	/**
	 * POSTs the form fields uid, pwd, p (the folder path) and client_md5_count to strURL. pvtkey
	 * is added only when strEncKey is non-empty, and strEncKey must not be null because length()
	 * is called on it. The caller must close the returned stream. Any IOException is rethrown
	 * carrying only the no-internet message.
	 */
	private static InputStream OpenHttpConnectionForMd5List_NEW1(
			String strURL, String strUsername, String strPassword,
			String rawQuery, String strEncKey, String fileCount, Context context)
			throws IOException, ClientProtocolException {
		InputStream in = null;

		boolean isHTTPS = true;
		URL url = null;
		try {
			// For path "/id/Music/Rock/" and count "5" the body ends with
			// "&p=%2Fid%2FMusic%2FRock%2F&client_md5_count=5".
			String urlParameters = "uid=" + URLEncoder.encode(strUsername, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(strPassword, "UTF-8")
					+ "&p=" + URLEncoder.encode(rawQuery, "UTF-8")
					+ "&client_md5_count=" + URLEncoder.encode(fileCount, "UTF-8");
			if (strEncKey.length() > 0)
				urlParameters += "&pvtkey=" + URLEncoder.encode(strEncKey, "UTF-8");

			if (isHTTPS)
				url = new URL(strURL);

			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setRequestMethod("POST");

			// Asks for gzip. The Content-Encoding header is checked after connecting and the
			// stream is unwrapped only when the server actually compressed it.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(myCon) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			in = connection.getInputStream();

			String strEncodingType = connection.getContentEncoding();
			if (strEncodingType != null
					&& strEncodingType.equalsIgnoreCase("gzip"))
				in = new GZIPInputStream(in);

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException(Utility.getNoInternetErrorMessage(context));
		}
		return in;
	}

	/**
	 * Brings the local MD5 table for one remote folder in line with the server's getMD5Tree
	 * listing. Credentials come from the app preferences, and the stored private key is decrypted
	 * when present. A SUCCESS reply with no records deletes every local row for the folder.
	 * Otherwise local checksums are grouped by lowercased folder path, each server entry either
	 * consumes a matching checksum or is inserted, and local checksums left unmatched are deleted.
	 * Example: local Rock [a, b] and server [b, c] inserts c, keeps b and deletes a. Failures are
	 * caught and only recorded in strErrorMessage.
	 */
	public static void getMd5tree1(String strPath, Context context,
			String fileCount, Cursor cur) {
		InputStream in = null;
		ByteArrayOutputStream bout = null;
		String strUsername = "";
		String strPassword = "";
		String strServerName = "";
		String strEncKey = "";

		SharedPreferences settings = context.getSharedPreferences(
				"IDrivePrefFile", 0);
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);
		strServerName = settings.getString("servername", strServerName);
		strEncKey = settings.getString("encpassword", strEncKey);
		if (strEncKey != null && !strEncKey.equalsIgnoreCase(""))
			strEncKey = Utility.getDecryptedPvtKey(context, strEncKey);

		String strURL = "https://" + strServerName + "/evs/getMD5Tree";
		String strErrorMessage = null;

		// "/id/Music/Rock" becomes "/id/Music/Rock/"; the no-records branch strips the slash again
		// to get the folder path.
		if (!strPath.endsWith("/"))
			strPath += "/";

		try {
			in = OpenHttpConnectionForMd5List_NEW1(strURL, strUsername,
					strPassword, strPath, strEncKey, fileCount, context);

			bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			while (true) {
				int length = in.read(buffer);
				if (length < 0)
					break;
				bout.write(buffer, 0, length);
			}
			byte[] data = bout.toByteArray();
			String strStatus = new String(data, "UTF-8");

			if (strStatus.trim().equals("")) {
				strErrorMessage = context.getResources().getString(
						R.string.invalid_response_msg);
			} else {
				XMLParser xmlParser = new XMLParser(8, context);
				xmlParser.parseDocument(strStatus);

				String res = xmlParser.getResponse();
				if (res.equalsIgnoreCase("SUCCESS")) {

					ArrayList<Hashtable<String, String>> dataList = xmlParser
							.getTotalList();
					Boolean mD5_Api = xmlParser.isApiTypeMd5();
					final HashMapEntitiy oHashMapEntitiy = new HashMapEntitiy();
					if (xmlParser.is_noRecords()) {
						String strcommpath = strPath.substring(0,
								strPath.lastIndexOf("/"));
						Utility.deleteMd5Table_allfileswithcommonpath(context,
								strcommpath);
						if (cur != null)
							cur.close();
						return;
					}
					// When the reply is not MD5-typed no local map is built, and the loop below
					// breaks at its first processed entry, so nothing is inserted or deleted.
					if (mD5_Api && cur != null && cur.getCount() > 0) {
						if (cur.moveToFirst()) {
							do {
								String strfilepath = cur.getString(
										cur.getColumnIndex("md5filepath"))
										.toLowerCase();
								String strMD5CommonPath = cur
										.getString(
												cur.getColumnIndex("md5filecommonpath"))
										.toLowerCase();
								String checkSum = cur.getString(cur
										.getColumnIndex("md5filechecksum"));
								oHashMapEntitiy.addtomd5CheckBackupALL(
										checkSum, strfilepath);

								if (oHashMapEntitiy
										.conatainsCommonpath(strMD5CommonPath)) {
									ArrayList<String> al1 = oHashMapEntitiy
											.getMd5ChecklistForCommonPath(strMD5CommonPath);
									al1.add(checkSum);
									oHashMapEntitiy
											.addToMd5ChecklistForCommonPath(
													strMD5CommonPath, al1);
								} else {
									ArrayList<String> al1 = new ArrayList<String>();
									al1.add(checkSum);
									oHashMapEntitiy
											.addToMd5ChecklistForCommonPath(
													strMD5CommonPath, al1);
								}
							} while (cur.moveToNext());
						}
					}
					if (cur != null)
						cur.close();
					// Entry 0 of the parsed list is never processed.
					for (int listIndex = 0; listIndex < dataList.size(); listIndex++) {
						if (listIndex != 0) {
							Hashtable<String, String> cList = dataList
									.get(listIndex);
							if (!mD5_Api)
								break;

							String checksum = cList.get("md5");
							String strFilename = cList.get("file_path");
							// The folder comes from the server's file_path: "/id/Music/Rock/x.mp3"
							// gives "/id/Music/Rock". It is lowercased for the lookup because the
							// map keys were lowercased when read from the cursor.
							String strMD5commonPath = strFilename
									.substring(0,
											strFilename.lastIndexOf("/"));
							String strMD5commonPathhelp = strMD5commonPath
									.toLowerCase();
							if (oHashMapEntitiy
									.conatainsCommonpath(strMD5commonPathhelp)) {
								ArrayList<String> al1 = oHashMapEntitiy
										.getMd5ChecklistForCommonPath(strMD5commonPathhelp);
								// Matching is by checksum within one folder. Removing a single
								// occurrence keeps duplicate checksums counted one for one.
								int index = al1.indexOf(checksum);
								if (index == -1) {
									Utility.insertDataToMd5InfoTable(
											strFilename, checksum,
											strMD5commonPath, context);
								} else {
									al1.remove(index);
									oHashMapEntitiy
											.addToMd5ChecklistForCommonPath(
													strMD5commonPathhelp,
													al1);
									if (oHashMapEntitiy
											.getMd5ChecklistForCommonPath(
													strMD5commonPathhelp)
											.size() == 0)
										oHashMapEntitiy
												.removeCommonpath(strMD5commonPathhelp);
								}
							} else {
								Utility.insertDataToMd5InfoTable(
										strFilename, checksum,
										strMD5commonPath, context);
							}
						}
					}
					// Whatever remains in the map are local checksums with no server counterpart.
					if (oHashMapEntitiy.getCommonpathMapSize() > 0) {
						for (String strcommpath : oHashMapEntitiy
								.getKeySetForCommonpathMap()) {
							for (String Checkrow : oHashMapEntitiy
									.getMd5ChecklistForCommonPath(strcommpath)) {
								Utility.deleteMd5Table_commonpath(context,
										Checkrow, strcommpath);
							}
						}
					}
				} else {
					strErrorMessage = context.getResources().getString(
							R.string.invalid_response_msg);
				}
			}
		} catch (final ClientProtocolException e) {
			strErrorMessage = context.getResources().getString(
					R.string.malformed_get_md5_url);
		} catch (IOException e) {
			strErrorMessage = Utility.getNoInternetErrorMessage(context);

		} catch (Exception e) {
			strErrorMessage = context.getResources().getString(
					R.string.exception_get_md5_list_error_msg);

		} finally {
			// If the connection failed, in is null and the resulting NullPointerException is
			// swallowed.
			try {
				in.close();
				bout.close();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Same reconciliation as getMd5tree1, but driven by the server's browseFolder listing of
	 * strPath. Entries with restype "0" are skipped. Every other entry supplies a name resname and
	 * a checksum chk, and all of them use strPath as their folder. The local side is read with
	 * Utility.get_files_commonpath and closed here. Errors end the sync quietly, with no message
	 * shown.
	 */
	public void getSearchResultFromServer(Context context, String strPath) {

		InputStream in = null;
		String strServerName = "";
		String strUsername1 = "";
		String strPassword = "";
		// Setting Values from Preferences
		SharedPreferences settings = context.getSharedPreferences(
				"IDrivePrefFile", 0);

		strUsername1 = settings.getString("username", strUsername1);
		strPassword = settings.getString("password", strPassword);
		strServerName = settings.getString("servername", strServerName);
		String strEncKey = settings.getString("encpassword", "");
		if (strEncKey != null && !strEncKey.equalsIgnoreCase("")) {
			strEncKey = Utility.getDecryptedPvtKey(getApplicationContext(), strEncKey);
		}

		String strURL = "https://" + strServerName + "/evs/browseFolder";

		String strErrorMessage = null;

		try {
			in = OpenHttpConnectionForSearch(strURL, strUsername1, strPassword,
					strEncKey, strPath);

			ByteArrayOutputStream bout = new ByteArrayOutputStream();

			byte[] buffer = new byte[8000];

			while (true) {
				int length = in.read(buffer);
				if (length < 0)
					break;
				bout.write(buffer, 0, length);
			}

			byte[] data = bout.toByteArray();
			String strStatus = new String(data, "UTF-8");

			if (strStatus.trim().equals("")) {
				strErrorMessage = getResources().getString(
						R.string.invalid_response_msg);
			} else {
				XMLParser xmlParser = new XMLParser(8, context);
				xmlParser.parseDocument(strStatus);

				String res = xmlParser.getResponse();

				if (res.equalsIgnoreCase("SUCCESS")) {

					ArrayList<Hashtable<String, String>> dataList = xmlParser
							.getTotalList();

					final HashMapEntitiy oHashMapEntitiy = new HashMapEntitiy();

					// The local rows are loaded only after a SUCCESS reply, so a failed request
					// leaves the table untouched.
					Cursor cur = Utility.get_files_commonpath(context, strPath);

					if (cur != null && cur.getCount() > 0) {
						if (cur.moveToFirst()) {
							do {
								String strfilepath = cur.getString(
										cur.getColumnIndex("md5filepath"))
										.toLowerCase();
								String strMD5CommonPath = cur
										.getString(
												cur.getColumnIndex("md5filecommonpath"))
										.toLowerCase();
								String checkSum = cur.getString(cur
										.getColumnIndex("md5filechecksum"));
								oHashMapEntitiy.addtomd5CheckBackupALL(
										checkSum, strfilepath);

								if (oHashMapEntitiy
										.conatainsCommonpath(strMD5CommonPath)) {
									ArrayList<String> al1 = oHashMapEntitiy
											.getMd5ChecklistForCommonPath(strMD5CommonPath);
									al1.add(checkSum);
									oHashMapEntitiy
											.addToMd5ChecklistForCommonPath(
													strMD5CommonPath, al1);
								} else {
									ArrayList<String> al1 = new ArrayList<String>();
									al1.add(checkSum);
									oHashMapEntitiy
											.addToMd5ChecklistForCommonPath(
													strMD5CommonPath, al1);
								}
							} while (cur.moveToNext());
						}
					}
					if (cur != null)
						cur.close();
					for (int listIndex = 0; listIndex < dataList.size(); listIndex++) {
						if (listIndex != 0) {
							Hashtable<String, String> cList = dataList
									.get(listIndex);

							String resType = cList.get("restype");
							// Entries whose restype is "0" are skipped and neither inserted nor
							// matched.
							if (!resType.equals(Integer.toString(0))) {

								String checksum = cList.get("chk");
								String strFilename = strPath;
								String resname = cList.get("resname");

								// Joins path and name with exactly one slash: "/id/Music/Rock" and
								// "song.mp3" give "/id/Music/Rock/song.mp3".
								if (strFilename.endsWith("/")) {
									strFilename += resname;
								} else {
									strFilename += "/" + resname;
								}

								// Unlike getMd5tree1, the folder is always the requested path
								// rather than one derived from each entry.
								String strMD5commonPath = strPath;
								String strMD5commonPathhelp = strMD5commonPath
										.toLowerCase();
								if (oHashMapEntitiy
										.conatainsCommonpath(strMD5commonPathhelp)) {
									ArrayList<String> al1 = oHashMapEntitiy
											.getMd5ChecklistForCommonPath(strMD5commonPathhelp);
									int index = al1.indexOf(checksum);
									if (index == -1) {
										Utility.insertDataToMd5InfoTable(
												strFilename, checksum,
												strMD5commonPath, context);
									} else {
										al1.remove(index);
										oHashMapEntitiy
												.addToMd5ChecklistForCommonPath(
														strMD5commonPathhelp,
														al1);
										if (oHashMapEntitiy
												.getMd5ChecklistForCommonPath(
														strMD5commonPathhelp)
												.size() == 0)
											oHashMapEntitiy
													.removeCommonpath(strMD5commonPathhelp);
									}
								} else {
									Utility.insertDataToMd5InfoTable(
											strFilename, checksum,
											strMD5commonPath, context);
								}
							}
						}
					}
					// Remaining entries are local checksums the listing did not contain, and each
					// is deleted from the table.
					if (oHashMapEntitiy.getCommonpathMapSize() > 0) {
						for (String strcommpath : oHashMapEntitiy
								.getKeySetForCommonpathMap()) {
							for (String Checkrow : oHashMapEntitiy
									.getMd5ChecklistForCommonPath(strcommpath)) {
								Utility.deleteMd5Table_commonpath(context,
										Checkrow, strcommpath);
							}
						}
					}
				} else {
					strErrorMessage = getResources().getString(
							R.string.invalid_response_msg);
				}
			}
		} catch (final ClientProtocolException e) {
			strErrorMessage = getResources().getString(
					R.string.malformed_get_md5_url);
		} catch (IOException e) {
			strErrorMessage = Utility
					.getNoInternetErrorMessage(getApplicationContext());

		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			// If the request failed, in is null and the exception from close is swallowed.
			try {
				in.close();
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Like OpenHttpConnectionForMd5List_NEW1, but it also sets a URL-encoded form Content-Type and
	 * always sends pvtkey, even when it is empty. Both exception types are rethrown with the
	 * no-internet message. A trailing slash is added to the path before encoding.
	 */
	private InputStream OpenHttpConnectionForSearch(String strURL,
			String strUsernameMd5, String strPasswordMd5, String strEncKey,
			String strPath) throws IOException, ClientProtocolException {
		InputStream in = null;

		boolean isHTTPS = true;
		URL url = null;
		try {
			if (!strPath.endsWith("/"))
				strPath += "/";

			// With path "/id/Music/Rock" the p field is sent as "%2Fid%2FMusic%2FRock%2F".
			String urlParameters = "uid=" + URLEncoder.encode(strUsernameMd5, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(strPasswordMd5, "UTF-8")
					+ "&pvtkey=" + URLEncoder.encode(strEncKey, "UTF-8")
					+ "&p=" + URLEncoder.encode(strPath, "UTF-8");

			if (isHTTPS)
				url = new URL(strURL);

			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(myCon) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			in = connection.getInputStream();

			String strEncodingType = connection.getContentEncoding();
			if (strEncodingType != null
					&& strEncodingType.equalsIgnoreCase("gzip"))
				in = new GZIPInputStream(in);

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(
					Utility.getNoInternetErrorMessage(getApplicationContext()));
		} catch (IOException e) {
			throw new IOException(
					Utility.getNoInternetErrorMessage(getApplicationContext()));
		}

		return in;
	}

}
