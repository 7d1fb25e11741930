/*
 * Lists the installed application packages so the user can choose APK files to queue for upload,
 * and writes that choice into the upload table. onCreate starts AppCollectorTask in the
 * background. The task first reconciles the local MD5 table for "/<device>/Apps" with a server
 * listing, through getMd5tree1 or getSearchResultFromServer. It then builds one Item per package,
 * flagged with a shield when the file is already recorded, and onTaskCompleted shows the result.
 * listOtherFiles holds the source paths to upload: it is seeded from existing upload rows, toggled
 * by list clicks and written out by Done, which is enabled only while the list is non-empty.
 */
package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordero.android.idriveonline.cursorloader.UploadSQLiteCursorLoader;
import com.dordero.android.idriveonline.util.AppListAdaptor;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.HashMapEntitiy;
import com.dordero.android.idriveonline.util.UploadInfoDB;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class AppsUploadactivity extends IDriveActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, android.view.View.OnClickListener {
	/**
	 * Set in onCreate from the application context; the static HTTP helpers read it for the
	 * User-Agent version and the error message, so they rely on onCreate having run first.
	 */
	private static Context mContext = null;
	private ListView listView = null;
	ArrayList<String> stringList = new ArrayList<String>();
	/**
	 * Query handed to the upload queue loader in onCreateLoader, selecting rows whose uploadstatus
	 * is 0.
	 */
	private String rawUploadQueueQuery = "SELECT * FROM uploadinfo WHERE uploadstatus=0";
	/**
	 * Source paths of the APKs chosen for upload; its size alone decides whether Done is enabled,
	 * and onClick hands it to addtoUploadDbSelectiveAppsBackup.
	 */
	public ArrayList<String> listOtherFiles = new ArrayList<String>();

	CheckBox checkbox = null;
	private AppCollectorTask appCollectorTask = null;
	private ProgressBar barProgress = null;
	private TextView textMiddle = null, textHeader = null;
	private ArrayList<Item> tableData = null;
	/**
	 * Maps package name to source path; only the item click listener and Cancel change it, and the
	 * upload step reads listOtherFiles instead.
	 */
	public HashMap<String, String> selectedApps = new HashMap<String, String>();
	private Button done = null, cancel = null;
	String rawQuery = "";
	UploadSQLiteCursorLoader queueloader = null;
	AppListAdaptor adapter = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());

		// Android requires window features to be requested before setContentView; calling it later
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_apps_uplaod);

		mContext = getApplicationContext();

		tableData = new ArrayList<Item>();
		textMiddle = (TextView) findViewById(R.id.textMiddle);
		barProgress = (ProgressBar) findViewById(R.id.middleProgressBar);

		listView = (ListView) findViewById(R.id.listView1);
		textHeader = (TextView) findViewById(R.id.mainLabel);
		done = (Button) findViewById(R.id.done);
		cancel = (Button) findViewById(R.id.cancel);
		textHeader.setText(R.string.backup_apps);

		// The task is created before the adapter is attached; onPreExecute shows the progress bar
		// and message, and onPostExecute calls onTaskCompleted on the UI thread.
		appCollectorTask = new AppCollectorTask(this);
		if (Build.VERSION.SDK_INT >= 14) {
			appCollectorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			appCollectorTask.execute();
		}

		// Loader id 0 is built by onCreateLoader over the upload queue; each finished load only
		// refreshes the list.
		getSupportLoaderManager().initLoader(0, null, this);

		adapter = new AppListAdaptor(this, 0, tableData, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listOnclickListener);
		done.setOnClickListener(this);
		cancel.setOnClickListener(this);
		// Seeds listOtherFiles from upload rows queried with "3" and "2", so those paths count
		// toward enabling Done and are written again if Done is pressed.
		Cursor cur = Utility.getFilesForUpload_status_filetype(
				getApplicationContext(), "3", "2");
		// The count check matters because the do-while reads the first row before testing
		// moveToNext; an empty cursor would otherwise be read at an invalid position.
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			do {
				String filepath = cur.getString(cur
						.getColumnIndex("uploadfilepath"));
				listOtherFiles.add(filepath);
			} while (cur.moveToNext());
		}
		if (cur != null)
			cur.close();

		// Done is enabled only with at least one path; the click listener applies the same rule
		// after each toggle.
		if (listOtherFiles.size() > 0)
			done.setEnabled(true);
		else
			done.setEnabled(false);
	}

	/**
	 * Called from onPostExecute once tableData has been rebuilt; it hides the progress bar and
	 * shows the no-apps message when the scan produced no items.
	 */
	private void onTaskCompleted() {
		barProgress.setVisibility(View.GONE);
		textMiddle.setText("");

		if (tableData != null && tableData.size() > 0) {
			adapter = new AppListAdaptor(this, 0, tableData, this);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			textMiddle.setText(R.string.noappsbackup);
		}
	}

	/**
	 * The checkbox's current state decides whether a click selects or deselects, and
	 * Item.bSeletced is left untouched. The item name is a package name, so a package that can no
	 * longer be resolved throws inside the try and the click changes nothing.
	 */
	final AdapterView.OnItemClickListener listOnclickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {

			PackageManager pm = getPackageManager();
			try {
				Item item = (Item) parent.getItemAtPosition(position);

				ApplicationInfo ai = pm.getApplicationInfo(item.getName(), 0);
				CheckBox cBox = (CheckBox) view.findViewById(R.id.checkBoxAPP);

				if (cBox.isChecked()) {
					// List.remove(Object) drops only the first equal path, so a path present
					// twice, for example once from the seed query and once from a click, stays
					// selected after one deselect.
					selectedApps.remove(ai.packageName);
					cBox.setChecked(false);
					listOtherFiles.remove(ai.sourceDir);
				} else {
					// For example, a package whose sourceDir is "/data/app/com.example-1/base.apk"
					// adds that full path to both collections.
					selectedApps.put(ai.packageName, ai.sourceDir);
					cBox.setChecked(true);
					listOtherFiles.add(ai.sourceDir);
				}
				if (listOtherFiles.size() > 0)
					done.setEnabled(true);
				else
					done.setEnabled(false);
				adapter.notifyDataSetChanged();

			} catch (Exception e) {
			}

		}
	};

	/**
	 * Chooses the sync routine by account state: getAppList2 for a newly created account, which
	 * reconciles against the browseFolder listing and matches on path only, otherwise getAppList,
	 * which uses the MD5 tree and matches on path and size. The result string is kept only in
	 * strResult, and doInBackground returns null.
	 */
	public class AppCollectorTask extends AsyncTask<Uri, Void, String> {
		private String strResult = "";
		private AppsUploadactivity activity;

		private AppCollectorTask(AppsUploadactivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			barProgress.setVisibility(View.VISIBLE);
			textMiddle.setText(R.string.backup_progress);
		}

		@Override
		protected String doInBackground(Uri... params) {

			boolean isAccoutCreatednwly = Utility
					.isAccountCreatedNewely(activity);
			if (isAccoutCreatednwly) {
				strResult = getAppList2();
			} else {
				strResult = getAppList();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String unused) {
			notifyActivityTaskCompleted();
		}

		/**
		 * activity is set by the constructor; the check only guards the call back into the
		 * enclosing activity.
		 */
		private void notifyActivityTaskCompleted() {
			if (null != activity) {
				onTaskCompleted();
			}
		}
	}

	/**
	 * Syncs the local MD5 table for "/<device>/Apps" with the server listing, then builds one Item
	 * per installed package. Items whose file name and size are already in the MD5 table get the
	 * shield flag. This runs on the background thread and replaces tableData instead of filling
	 * it, so onTaskCompleted must attach a new adapter. A package that fails is skipped; any other
	 * exception ends the scan early and still returns "SUCCESS".
	 */
	public String getAppList() {
		/************** syncing the MD5 table, then listing installed apps ************************/

		try {
			// The path is "/" plus the device identifier plus "/Apps", the same folder used for
			// the scan and for upload destinations.
			String strCommonPath = "/"
					+ Utility.getdeviceModel_deviceId(getApplicationContext()) + "/";
			strCommonPath = strCommonPath + "Apps";
			Cursor cur1 = Utility.get_files_commonpath(
					getApplicationContext(), strCommonPath);
			// The local row count is sent to the server as a string: for example, 12 rows gives
			// "12", while a null or empty cursor gives "0".
			int no_rows = 0;
			if (cur1 != null) {
				no_rows = cur1.getCount();
			}

			if (no_rows > 0) {
				getMd5tree1(strCommonPath, getApplicationContext(), no_rows
						+ "", cur1);
			} else {
				getMd5tree1(strCommonPath, getApplicationContext(), "0", cur1);

			}

			// getMd5tree1 already closes the cursor on its success paths; this second close is
			// wrapped so that a repeated close cannot end the scan.
			if (cur1 != null) {

				try {
					cur1.close();
				} catch (Exception e) {
				}

			}

			tableData = new ArrayList<Item>();
			PackageManager pm = this.getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(0);

			String fileName = "";
			String fileSize = "";
			// Rebuilt without the trailing slash, so it still yields "/<device>/Apps" and the
			// lookup key below becomes "/<device>/Apps/<name>".
			strCommonPath = "/"
					+ Utility.getdeviceModel_deviceId(getApplicationContext()) + "";
			strCommonPath = strCommonPath + "/Apps";
			for (int i = 0; i < packages.size(); i++) {
				PackageInfo p = packages.get(i);
				try {
				ApplicationInfo ai = pm.getApplicationInfo(p.packageName, 0);

				// The file name is derived as in getAppList2, checked together with its size
				// against "/<device>/Apps/<name>".
				fileName = ai.sourceDir.substring(ai.sourceDir.lastIndexOf("/") + 1);
				// contains, not endsWith, is used, so any name holding these substrings is
				// renamed. Example: "/data/app/com.example-1/base.apk" becomes
				// "/data/app/com.example-1" after "/base.apk" is stripped, then "com.example-1",
				// then "com.example-1.apk"; "/system/app/Foo.apk" keeps "Foo.apk".
				if (fileName.contains("pkg.apk") || fileName.contains("base.apk")) {
					fileName = ai.sourceDir.replace("/" +fileName, "");
					fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
					fileName = fileName + ".apk";
				}
				fileSize = Utility.getFileSize(ai.sourceDir);

				if (!Utility.isFileExists_filepath_MD5table(
						getApplicationContext(), strCommonPath + "/" + fileName,
						fileSize)) {

					// The Item name is the package name, which the click listener later resolves
					// back to ApplicationInfo; icons are loaded here on the background thread.
					tableData.add(new Item(p.packageName, p.applicationInfo
							.loadIcon(getPackageManager()), false,
							ai.sourceDir));
				} else {

					Item item = new Item(p.packageName, p.applicationInfo
							.loadIcon(getPackageManager()), false,
							ai.sourceDir);
					item.setShield(true);
					tableData.add(item);
				}
				} catch (Exception e) {
				}

			}

		} catch (Exception e) {
		}
		return "SUCCESS";
	}

	/**
	 * Variant of getAppList for a newly created account: it reconciles the MD5 table from the
	 * server folder listing, then marks packages whose derived path alone is found. It also
	 * replaces tableData, skips packages that fail and returns "SUCCESS" even when an exception
	 * ends the scan early.
	 */
	public String getAppList2() {
		try {
			String strCommonPath = "/"+ Utility.getdeviceModel_deviceId(myCon) + "";
			strCommonPath = strCommonPath + "/Apps";
			getSearchResultFromServer(myCon,strCommonPath);

			tableData = new ArrayList<Item>();
			PackageManager pm = this.getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(0);

			String fileName = "";
			strCommonPath = "/" + Utility.getdeviceModel_deviceId(getApplicationContext()) + "";
			strCommonPath = strCommonPath + "/Apps";
			for (int i = 0; i < packages.size(); i++) {
				PackageInfo p = packages.get(i);
				try {
				ApplicationInfo ai = pm.getApplicationInfo(p.packageName, 0);

				fileName = ai.sourceDir.substring(ai.sourceDir.lastIndexOf("/") + 1);
				
				if (fileName.contains("pkg.apk") || fileName.contains("base.apk")) {
					fileName = ai.sourceDir.replace("/" +fileName, "");
					fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
					fileName = fileName + ".apk";
				} 
				
				// The size result is discarded, and unlike getAppList no size is passed to the
				// lookup below, so only the path is compared.
				Utility.getFileSize(ai.sourceDir);
				if (!Utility.isFileExists_only_filepath_MD5table(
						getApplicationContext(), strCommonPath + "/" + fileName)) {

					tableData.add(new Item(p.packageName, p.applicationInfo
							.loadIcon(getPackageManager()), false,
							ai.sourceDir));
				} else {
					Item item = new Item(p.packageName, p.applicationInfo
							.loadIcon(getPackageManager()), false,ai.sourceDir);
					item.setShield(true);
					tableData.add(item);
				}
				} catch (Exception e) {
				}

			}

		} catch (Exception e) {
		}
		return "SUCCESS";
	}
	/**
	 * One list row: file holds the package name and filepath the APK source path; isShield starts
	 * false and is set only when the file is already found in the MD5 table.
	 */
	public class Item {
		public String file, filepath;
		public Drawable icon;
		public boolean bSeletced, isShield;

		public Item(String file, Drawable icon, boolean isSelected,String fielpath) {
			this.file = file;
			this.icon = icon;
			this.bSeletced = isSelected;
			this.filepath = fielpath;
		}

		@Override
		public String toString() {
			return file;
		}

		public String getName() {
			return file;
		}

		public String getPath() {
			return filepath;
		}

		public Drawable getIcon() {
			return icon;
		}

		public void setCheckbox(boolean setchecked) {
			this.bSeletced = setchecked;
		}

		public void setShield(boolean isShield) {
			this.isShield = isShield;
		}

		public boolean isShield() {
			return isShield;
		}
	}

	/**
	 * Done records the selection and leaves; Cancel leaves without touching the upload table.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done:
			// The label text is the number of selected paths followed by the files string, for
			// example 3 paths give "3" and then that string.
			UtilityBackupAll.settext_Type(
					getResources().getString(2131165880), listOtherFiles.size()
							+ getResources().getString(R.string.files));

			// Runs before the insert loop, so that loop's duplicate checks see the table after
			// these rows are removed.
			UtilityBackupAll.DeletefromUploadDB(getApplicationContext(), "2",
					"3");

			addtoUploadDbSelectiveAppsBackup();
			Utility.sendbroadcastForUpdate(getApplicationContext(), "7");
			finish();

			break;

		case R.id.cancel:
			// finish() does not return early, so both collections are still cleared after it.
			finish();
			selectedApps.clear();
			listOtherFiles.clear();
			break;

		}
	}

	/**
	 * For each selected path it derives the uploaded file name, skips the path when a matching
	 * queue row already exists, and otherwise inserts a new row under "/<device>/Apps". count is
	 * incremented for every path, skipped or inserted, so it equals listOtherFiles.size().
	 */
	@SuppressWarnings("unchecked")
	private int addtoUploadDbSelectiveAppsBackup() {
		int count = 0;
		for (int i = 0; i < listOtherFiles.size(); i++) {
			// Same renaming as in the scan: "/data/app/com.example-1/base.apk" yields
			// "com.example-1.apk", while "/system/app/Foo.apk" keeps "Foo.apk".
			String selectedImageName = listOtherFiles.get(i).substring(
					listOtherFiles.get(i).lastIndexOf("/") + 1);            // apk file name
			
			if (selectedImageName.contains("pkg.apk") || selectedImageName.contains("base.apk")) {
				
				selectedImageName = listOtherFiles.get(i).replace("/" + selectedImageName , "");
				selectedImageName = selectedImageName.substring(selectedImageName.lastIndexOf("/") + 1);
				selectedImageName = selectedImageName + ".apk";
			} 
			
			String bucketnamePath = listOtherFiles.get(i).replace("/" + selectedImageName,""); 
			
			String bucketName = bucketnamePath.substring(bucketnamePath.lastIndexOf("/") + 1);

			String strDestinationPath = "/"
					+ Utility.getdeviceModel_deviceId(getApplicationContext()) + "";
			strDestinationPath = strDestinationPath + "/"
					+ "Apps";
			// The size string is used for the second duplicate check and is stored twice in the
			// new row.
			String strSelectedImageSize = "";
			strSelectedImageSize = Utility.getFileSize(listOtherFiles.get(i));

			// Two checks must both report absent before a row is inserted: first by file name
			// within the destination folder, then by destination path and size.
			Boolean isfilepresentinQueue = Utility.CheckUploadFileExists_FilenameCheck(getApplicationContext(),
																					    selectedImageName,strDestinationPath, "3");
			if(!isfilepresentinQueue) {
				Boolean isfileinDB = Utility.CheckUploadFileExists_uploadPathChecksumCheck(getApplicationContext(),
																						   strDestinationPath, strSelectedImageSize, "3");
				if (!isfileinDB) {
					// The list is positional: file name, source path, destination folder, code
					// "0", size, code "3", current time, codes "1" and "2", size again, the stored
					// username and code "0".
					ArrayList<String> datalist = new ArrayList<String>();
					datalist.add(selectedImageName);
					datalist.add(listOtherFiles.get(i));
					datalist.add(strDestinationPath);
					datalist.add("0");
					datalist.add(strSelectedImageSize);
					datalist.add("3");
					datalist.add(Utility.getCurrentTimeinlong().toString());
					datalist.add("1");
					datalist.add("2");
					datalist.add(strSelectedImageSize);
					datalist.add(getApplicationContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE)
							.getString("username", ""));
					datalist.add("0");
					UtilityBackupAll.insertDataToUploadTable_loader(datalist, getApplicationContext());
				}
			}
			count += 1;
		}

		return count;
	}

	/* get Query for filelist */
	public String getQuery(String Strpath) {
		// Builds a listing of one folder from fileinfo, left-joined to downloadinfo on folder and
		// name, so files with no download row still appear with a null status. sqlEscapeString
		// quotes the path, so "/" becomes '/', and the sort puts the current device first, then
		// devices, then orders by file type and by name case-insensitively.
		String SelectQueryForAllFiles = "";
		String strSelection = "fileinfo.referencefolder="
				+ DatabaseUtils.sqlEscapeString(Strpath);
		String strSort = "fileinfo.iscurrentdevice DESC "
				+ ",fileinfo.isdevice DESC "
				+ ",fileinfo.filetype ,fileinfo.filename COLLATE NOCASE";

		SelectQueryForAllFiles = "SELECT fileinfo._id"
				+ ",downloadinfo.downloadfilestatus"
				+ ",fileinfo.filename"
				+ ",fileinfo.contentlength"
				+ ",fileinfo.lastmodifieddate"
				+ ",fileinfo.filetype"
				+ ",fileinfo.hasthumbnail"
				+ ",fileinfo.version"
				+ ",fileinfo.referencefolder"
				+ ",fileinfo.devicetype"
				+ ",fileinfo.version"
				+ ",fileinfo.isdevice"
				+ ",fileinfo.isshortcut"
				+ " FROM fileinfo"
				+ " LEFT JOIN downloadinfo ON downloadinfo.referencefolder = fileinfo.referencefolder AND downloadinfo.filename = fileinfo.filename"
				+ " WHERE " + strSelection + " ORDER BY " + strSort;

		return SelectQueryForAllFiles;
	}

	// for updating the queue
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Opens the upload database and gives it to the loader together with the upload queue
		// query; rawQuery is built here but not passed to the loader.
		UploadInfoDB uploaddb = new UploadInfoDB(getApplicationContext());
		uploaddb.open();
		rawQuery = getQuery("/");
		queueloader = new UploadSQLiteCursorLoader(getApplicationContext(),
				uploaddb, rawUploadQueueQuery, null);
		UtilityBackupAll uploadandbackup = new UtilityBackupAll(queueloader);
		return queueloader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The cursor is ignored; a finished load only asks the adapter to redraw.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}

	/**
	 * Reconciles the local MD5 table for one folder with the server's MD5 tree. Local rows from
	 * cur are grouped by lowercased common path. Each server entry whose checksum is found in its
	 * group consumes one local occurrence, and an entry that is not found is inserted. Local
	 * checksums left unmatched are deleted. When the server reports no records, every row under
	 * the folder is deleted. Non-SUCCESS replies and all exceptions leave the table as it is.
	 */
	public static void getMd5tree1(String paths, Context context,
			String totalfilecount, Cursor cur) {
		String strServerName = "";
		String strUsername = "";
		String strPassword = "";
		String strEncKey = "";
		// username, password, server name and encryption key
		// retrieved from the IDrivePrefFile preferences
		SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile",
						Context.MODE_PRIVATE);
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);
		strServerName = settings.getString("servername", strServerName);
		strEncKey = settings.getString("encpassword", strEncKey);

		// decrypt the private key if one is stored
		if (strEncKey != null && (!strEncKey.equalsIgnoreCase(""))) {
			strEncKey = Utility.getDecryptedPvtKey(context, strEncKey);
		}
		String strURL = "https://" + strServerName + "/evs/getMD5Tree";

		// The folder is sent with a trailing slash, for example "/dev/Apps" becomes "/dev/Apps/";
		// the no-records branch strips it again.
		if (paths.endsWith("/") == false) {
			paths = paths + "/";
		}

		String folderPath = paths;

		InputStream in = null;
		ByteArrayOutputStream bout = null;

		try {

			in = OpenHttpConnectionForMd5List_NEW1(strURL, strUsername,
					strPassword, folderPath, strEncKey, totalfilecount);

			String strStatus = "";
			bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len = 0;
			while ((len = in.read(buffer)) >= 0) {
				bout.write(buffer, 0, len);
			}
			byte[] data = bout.toByteArray();
			strStatus = new String(data, "UTF-8");

			// Process xml if result is not null/empty string
			if (!strStatus.trim().equals("")) {
				try {

					XMLParser parser = new XMLParser(8, context);
					parser.parseDocument(strStatus);
					String response = parser.getResponse();

					if (response.equalsIgnoreCase("SUCCESS")) {
						ArrayList<Hashtable<String, String>> aList = parser.getTotalList();
						Boolean isApiTypeMd5 = parser.isApiTypeMd5();
						HashMapEntitiy oHashMapEntitiy = new HashMapEntitiy();
						if (!parser.is_noRecords()) {
							if (isApiTypeMd5) {
								// Builds the per-folder checksum lists; both paths are lowercased,
								// so "/Dev/Apps" and "/dev/apps" fall into the same group.
								if (cur != null && cur.getCount() > 0) {
									cur.moveToFirst();

									do {
										String filepath = cur.getString(cur.getColumnIndex("md5filepath")).toLowerCase(Locale.getDefault());
										String commonpath = cur.getString(cur.getColumnIndex("md5filecommonpath")).toLowerCase(Locale.getDefault());
										String md5checksum = cur.getString(cur.getColumnIndex("md5filechecksum"));

										oHashMapEntitiy.addtomd5CheckBackupALL(md5checksum, filepath);
										if (oHashMapEntitiy.conatainsCommonpath(commonpath)) {
											ArrayList<String> oMd5checksumList = oHashMapEntitiy.getMd5ChecklistForCommonPath(commonpath);
											oMd5checksumList.add(md5checksum);
											oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath, oMd5checksumList);
										} else {
											ArrayList<String> oMd5checksumList = new ArrayList<String>();
											oMd5checksumList.add(md5checksum);
											oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath, oMd5checksumList);
										}
									} while (cur.moveToNext());
								}
							}

							if (cur != null) {
								cur.close();
							}

							// Index 0 of the parsed list is skipped, and only entries from index 1
							// onward are reconciled.
							for (int j = 0; j < aList.size(); j++) {
								if (j == 0)
									continue;

								Hashtable<String, String> ht = aList.get(j);
								if (isApiTypeMd5) {
									String strMd5FileChecksum = ht.get("md5");
									String strFileName = ht.get("file_path");
									// The common path is file_path up to its last slash, for
									// example "/dev/Apps/a.apk" gives "/dev/Apps". The lowercased
									// form is used for lookup, while inserts keep the server's
									// case.
									String strCommonPath = strFileName.substring(0, strFileName.lastIndexOf("/"));

									/**** To add strored data into MD5_info data base use below one ***********/
									String strCommonPath_LowerCase = strCommonPath.toLowerCase(Locale.getDefault());
									if (oHashMapEntitiy.conatainsCommonpath(strCommonPath_LowerCase)) { //search commonpath in map

										ArrayList<String> oMd5checksumList = oHashMapEntitiy.getMd5ChecklistForCommonPath(strCommonPath_LowerCase);
										// Only one occurrence is removed per match, so two equal
										// local checksums in one folder need two server entries to
										// survive; a group that becomes empty is dropped from the
										// map.
										int index = oMd5checksumList.indexOf(strMd5FileChecksum);       //searching server md5checksum in the commonpath list(serverlist)
										if (index == -1) {                                            //if md5checksum is not there then add it to md5_info table
											Utility.insertDataToMd5InfoTable(strFileName, strMd5FileChecksum, strCommonPath, context);
										} else {
											oMd5checksumList.remove(index);
											oHashMapEntitiy.addToMd5ChecklistForCommonPath(strCommonPath_LowerCase, oMd5checksumList);
											if (oHashMapEntitiy.getMd5ChecklistForCommonPath(strCommonPath_LowerCase).size() == 0) {
												oHashMapEntitiy.removeCommonpath(strCommonPath_LowerCase);
											}
										}
									} else {
										Utility.insertDataToMd5InfoTable(strFileName, strMd5FileChecksum, strCommonPath, context);
									}
								}
							}

							// Whatever remains in the map exists locally but not on the server, so
							// those rows are deleted.
							if (oHashMapEntitiy.getCommonpathMapSize() > 0) {
								Set<String> commonpathMap = oHashMapEntitiy.getKeySetForCommonpathMap();
								for (String strcommonpath : commonpathMap) {
									ArrayList<String> oMd5checksumList = oHashMapEntitiy.getMd5ChecklistForCommonPath(strcommonpath);
									for (String strmd5checksum : oMd5checksumList) {
										Utility.deleteMd5Table_commonpath(context, strmd5checksum, strcommonpath);
									}
								}
							}
						} else {
							// "/dev/Apps/" becomes "/dev/Apps", and every MD5 row under that
							// folder is removed.
							String strFileNamewithcommonpath = paths.substring(0, paths.lastIndexOf("/"));
							Utility.deleteMd5Table_allfileswithcommonpath(context, strFileNamewithcommonpath);
							if (cur != null) {
								cur.close();
							}
						}

					} else {
						// A non-SUCCESS response only closes the streams; no MD5 rows are changed.
						try {
							in.close();
							bout.close();
						} catch (Exception e) {
						}

					}
				} catch (ClientProtocolException e) {
					try {
						in.close();
						bout.close();
					} catch (Exception ce) {
					}
				} catch (Exception e) {
					try {
						in.close();
						bout.close();
					} catch (Exception ce) {
					}
				}
			}
		} catch (IOException e) {
			try {
				in.close();
				bout.close();
			} catch (Exception ce) {
			}
		} catch (Exception e) {
			try {
				in.close();
				bout.close();
			} catch (Exception ce) {
			}

		} finally {
			// The streams may already be closed, or still null when the connection failed; any
			// exception from closing is ignored.
			try {
				in.close();
				bout.close();
			} catch (Exception ioe) {
			}

		}

	}

	/**
	 * Sends a form-encoded POST with uid, pwd, p and client_md5_count, adding pvtkey only when the
	 * key is non-empty, and returns the response body, gunzipped when the server reports gzip. Any
	 * IOException is replaced by one carrying the no-internet message, so the original cause is
	 * not passed on.
	 */
	private static InputStream OpenHttpConnectionForMd5List_NEW1(String strURL,
			String strUsername, String strPassword, String strFilePath,
			String strEncKey, String filecount) throws IOException,
			ClientProtocolException {

		HttpsURLConnection connection = null;
		int response = -1;
		URL url = null;
		InputStream httpInputStream = null;
		try {
			// --- set the query string parameters--
			String urlParameters = 
					"uid="+URLEncoder.encode(strUsername, "UTF-8")
					+"&pwd="+URLEncoder.encode(strPassword, "UTF-8")
					+"&p="+URLEncoder.encode(strFilePath, "UTF-8")
					+ "&client_md5_count=" + URLEncoder.encode(filecount, "UTF-8");

			if (strEncKey.length() > 0) {
				urlParameters += "&pvtkey=" + URLEncoder.encode(strEncKey,"UTF-8");
			}

			// create the url
			if (response == -1) {
				url = new URL(strURL);
			}

			// create url connection object
			connection = (HttpsURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty(
					"User-Agent",
					"IDriveOnline-Android(" + Utility.getVersionName(mContext)
							+ ")");

			connection.setUseCaches(false);
			// set to true if input needs to be read
			connection.setDoInput(true);
			// set to true if content for post method has to be sent
			connection.setDoOutput(true);

			// create data output stream for http connection
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			// write the parameters to OutputStream
			wr.writeBytes(urlParameters);
			// flush the contents of stream
			wr.flush();
			// close the stream
			wr.close();
			// get the response stream from http connection
			httpInputStream = connection.getInputStream();

			// Because Accept-Encoding is set explicitly, the stream is wrapped for decompression
			// here whenever the reply declares gzip.
			String encodingType = connection.getContentEncoding();

			if (encodingType != null
					&& encodingType.equalsIgnoreCase("gzip")) {
				httpInputStream = new GZIPInputStream(httpInputStream);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException(Utility.getNoInternetErrorMessage(mContext));
		}
		return httpInputStream;

	}

	/**
	 * Performs the same reconciliation as getMd5tree1 against the browseFolder listing of one
	 * folder. Entries whose restype is "0" are skipped; the rest give a checksum from "chk" and a
	 * path made by joining the folder to resname. All errors are swallowed, and the stream is
	 * closed in finally when it was opened.
	 */
	public void getSearchResultFromServer(Context context,String strSelectedPath) {
		InputStream in = null;
		String strEvsServerName = "";
		String strUsername = "";
		String strPassword = "";
		SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);
		String strEncKey = settings.getString("encpassword", "");
		if ((strEncKey != null) && (!strEncKey.equalsIgnoreCase(""))) {
			 strEncKey = Utility.getDecryptedPvtKey(getApplicationContext(),strEncKey);
		}
		strEvsServerName = settings.getString("servername", strEvsServerName);
		String strURL = "https://" + strEvsServerName + "/evs/browseFolder";
		try {

			in = OpenHttpConnectionForSearch(strURL,strUsername,strPassword,strEncKey,strSelectedPath);

			String strStatus = "";
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[8000];
			int len = 0;

			while ((len = in.read(buffer)) >= 0) {
				bout.write(buffer, 0, len);
			}
			byte[] data = bout.toByteArray();
			strStatus = new String(data, "UTF-8");

			if (!strStatus.trim().equals("")) {
				XMLParser xmlParser = new XMLParser(8, context);
				xmlParser.parseDocument(strStatus);
				String response = xmlParser.getResponse();

				if (response.equalsIgnoreCase("SUCCESS")) {

					ArrayList<Hashtable<String, String>> aList = xmlParser
							.getTotalList();
					HashMapEntitiy oHashMapEntitiy = new HashMapEntitiy();

					// Local rows are read for the folder exactly as passed, without a trailing
					// slash.
					Cursor cur = Utility.get_files_commonpath(context,strSelectedPath);
					if (cur != null && cur.getCount() > 0) {
						cur.moveToFirst();
						do {

							String filepath = cur.getString(
									cur.getColumnIndex("md5filepath")).toLowerCase(Locale.getDefault());
							
							String commonpath = cur.getString(cur
									.getColumnIndex("md5filecommonpath")).toLowerCase(Locale.getDefault());
							String md5checksum = cur.getString(cur
									.getColumnIndex("md5filechecksum"));

							oHashMapEntitiy.addtomd5CheckBackupALL(md5checksum, filepath);
							
							if (oHashMapEntitiy.conatainsCommonpath(commonpath)) {

								ArrayList<String> oMd5checksumList = oHashMapEntitiy.getMd5ChecklistForCommonPath(commonpath);
								oMd5checksumList.add(md5checksum);
								oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath,oMd5checksumList);

							} else {

								ArrayList<String> oMd5checksumList = new ArrayList<String>();
								oMd5checksumList.add(md5checksum);
								oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath, oMd5checksumList);
							}

						} while (cur.moveToNext());

					}

					if (cur != null) {
						cur.close();
					}

					for (int j = 0; j < aList.size(); j++) {
						if (j == 0)
							continue;

						Hashtable<String, String> ht = aList.get(j);
						String resname = ht.get("resname");
						String restype = ht.get("restype");
						String strFileName = "";
						if (!restype.equals("0")) {
							String mp = ht.get("chk");
							String cpath = strSelectedPath;
							// The join avoids a double slash: "/dev/Apps" plus "a.apk" gives
							// "/dev/Apps/a.apk", and "/dev/Apps/" gives the same.
							if (cpath.endsWith("/")) {
								strFileName = cpath + resname;
							}
							else {
								strFileName = cpath + "/" + resname;
							}
							

							String strMd5FileChecksum = mp;
							String strCommonPath = cpath;

							// Every entry shares the selected folder as its common path, so all
							// matches draw from one group; the lowercasing matches the lowercased
							// cursor values.
							String strCommonPath_LowerCase = strCommonPath.toLowerCase(Locale.getDefault());

							if (oHashMapEntitiy.conatainsCommonpath(strCommonPath_LowerCase)) {

								ArrayList<String> oMd5checksumList = oHashMapEntitiy.getMd5ChecklistForCommonPath(strCommonPath_LowerCase);
								int index = oMd5checksumList.indexOf(strMd5FileChecksum);
								if (index == -1) {

									Utility.insertDataToMd5InfoTable(strFileName,strMd5FileChecksum, strCommonPath,context);

								} else {

									oMd5checksumList.remove(index);
									oHashMapEntitiy.addToMd5ChecklistForCommonPath(strCommonPath_LowerCase, oMd5checksumList);
									if (oHashMapEntitiy.getMd5ChecklistForCommonPath(strCommonPath_LowerCase).size() == 0) {
										oHashMapEntitiy.removeCommonpath(strCommonPath_LowerCase);
									}
								}

							} else {

								Utility.insertDataToMd5InfoTable(strFileName,strMd5FileChecksum, strCommonPath,context);
							}

						}
					}

					if (oHashMapEntitiy.getCommonpathMapSize() > 0) {
						Set<String> commonpathMap = oHashMapEntitiy.getKeySetForCommonpathMap();
						for (String strcommonpath : commonpathMap) {
							ArrayList<String> oMd5checksumList = oHashMapEntitiy.getMd5ChecklistForCommonPath(strcommonpath);
							for (String strmd5checksum : oMd5checksumList) {
								Utility.deleteMd5Table_commonpath(context,strmd5checksum, strcommonpath);
							}
						}
					}
				}

			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}

	}
	
	/**
	 * Like the MD5 helper, but it always sends pvtkey, even when empty, sets a form Content-Type
	 * header, and appends a trailing slash to the path. Both exception types are rethrown with the
	 * no-internet message.
	 */
	private InputStream OpenHttpConnectionForSearch(String strURL, String strUsername,String strPassword,String strEncKey,String strSearchPath)
			throws IOException, ClientProtocolException {
		InputStream httpInputStream = null;
		HttpsURLConnection connection = null;
		int response = -1;
		URL url = null;
		try {
			if(strSearchPath.endsWith("/") == false){
				strSearchPath = strSearchPath + "/";
			}

			// --- set the query string parameters--
			String urlParameters = "uid=" + URLEncoder.encode(strUsername, "UTF-8") + 
					"&pwd=" + URLEncoder.encode(strPassword, "UTF-8")+
					"&pvtkey=" + URLEncoder.encode(strEncKey, "UTF-8") + 
					"&p=" + URLEncoder.encode(strSearchPath, "UTF-8");
			// create the url
			if (response == -1) {
				url = new URL(strURL);
			}
			// create url connection object
			connection = (HttpsURLConnection) url.openConnection();
			// The request body is written as raw bytes of already URL-encoded ASCII text, so
			// DataOutputStream.writeBytes loses nothing.
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext)+ ")");
			connection.setUseCaches(false);
			// set to true if input needs to be read
			connection.setDoInput(true);
			// set to true if content for post method has to be sent
			connection.setDoOutput(true);
			// create data output stream for http connection
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			// write the parameters to OutputStream
			wr.writeBytes(urlParameters);
			// flush the contents of stream
			wr.flush();
			wr.close(); // close the stream

			httpInputStream = connection.getInputStream();

			String encodingType = connection.getContentEncoding();

			if (encodingType != null && encodingType.equalsIgnoreCase("gzip")) {
				httpInputStream = new GZIPInputStream(httpInputStream);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(Utility.getNoInternetErrorMessage(mContext));
		} catch (IOException e) {
			throw new IOException(Utility.getNoInternetErrorMessage(mContext));

		}
		return httpInputStream;
	}

}
