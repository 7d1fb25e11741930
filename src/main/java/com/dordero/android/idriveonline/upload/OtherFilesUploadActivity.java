/*
 * Lets the user walk device storage, tick folders and document-type files, and queue the chosen
 * files as rows for upload to a remote folder. sdCard and showSDcardForKitkat pick the starting
 * level, either a two-row storage chooser or a direct listing. loadFileList lists the current path
 * on a worker thread, and loadfilelistHandler then hands the rows to CustomListAdapter on the main
 * thread. Ticks are kept in static path lists shared with other screens through UtilityBackupAll,
 * while allFiles collects the absolute path of each file under the ticked items: getFileCount
 * fills it and removeFilePath prunes it. The upload and cancel buttons pass allFiles to one of the
 * backupOtherFiles variants, which check each file against checksum rows refreshed from the
 * server, insert upload rows, and let a handler report and finish the activity.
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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.android.idriveonline.BackupallActivtiy;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.cursorloader.UploadSQLiteCursorLoader;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.GetMd5FromThumbnail;
import com.dordero.android.idriveonline.util.HashMapEntitiy;
import com.dordero.android.idriveonline.util.UploadInfoDB;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.idriveonline.util.XMLParser;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * State for one browsing session lives in instance fields (path, folderNames, fileList, allFiles),
 * while tick state lives in static lists so it outlasts the activity; the Handler fields run on
 * the main thread, and several methods that touch allFiles run on worker threads.
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class OtherFilesUploadActivity extends IDriveActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener{
	private TextView header_textview = null;

	// Paths ticked when launched from the backup-all flow; getView draws a row ticked when its
	// absolute path is in this list or in selectAllPath. Being static, it keeps its contents until
	// the back key at the top level or clearAllList empties it.
	public static ArrayList<String>checkUncheckList = new ArrayList<String>();
	// Counterpart of checkUncheckList for any launch other than backup-all; getView reads this
	// pair instead whenever strLaunchType is not "backupall".
	public static ArrayList<String>checkUncheckForAccssRestore = new ArrayList<String>();
	// Paths ticked through select-all or by opening a ticked folder; its size is compared with
	// listAdapter.getCount() to choose the select-all values stored in UtilityBackupAll.
	public static ArrayList<String>selectAllPath = new ArrayList<String>();
	public static ArrayList<String>selectAllPathAccessRestore = new ArrayList<String>();
	public static HashMap<Integer,String> textMap = new HashMap<Integer,String>();
	// Picks between two flows: true sends the cancel button down the clear-and-close path and
	// makes OtherFilesTask show a per-row spinner; false sends cancel through the Done path that
	// replays forDoneBtn and makes OtherFilesTask run upload(). Static and volatile because worker
	// threads read it while the main thread and isUplaodCalled() write it.
	private static volatile boolean isUploadCalled = true;

	public int selectAllCount;

	// Query behind the cursor loader built in onCreateLoader; it selects upload rows whose
	// uploadstatus is 0.
	private String rawUploadQueueQuery="SELECT * FROM uploadinfo WHERE uploadstatus=0";
	UploadSQLiteCursorLoader queueloader = null;
	// Absolute paths of every file to queue. onCreate may replace it with the list held by
	// UtilityBackupAll, getFileCount and file-row taps add to it, removeFilePath and unticks
	// remove from it, and the backup methods read it on worker threads. Adding does not check for
	// an existing entry, and ArrayList.remove drops only the first match.
	ArrayList<String> allFiles = new ArrayList<String>();
	ArrayList<String> forCountDispla = new ArrayList<String>();
	// Absolute paths of items ticked or unticked while isUploadCalled is false; ifDonePressed
	// later toggles each entry once, so an item recorded twice ends where it started.
	ArrayList<String> forDoneBtn = new ArrayList<String>();
	// Stack of folder names opened from the list, one per level below the starting level; the back
	// key pops one and strips it from path, and an empty stack means back leaves the activity.
	private ArrayList<String> folderNames = new ArrayList<String>();
	private ArrayList<String> sdCardList = new ArrayList<String>();

	private ArrayList<Item> itemFileList = new ArrayList<Item>();
	private ListView list = null;
	private ProgressDialog progressDialog = null;
	// Directory whose contents are listed; at the storage chooser it is the parent of primary
	// external storage, so a tapped name joined to it gives a child path.
	private File path = new File(""+Environment.getExternalStorageDirectory());
	private File selectAllpath = new File(""+Environment.getExternalStorageDirectory());
	private File interSdPath=new File(""+Environment.getExternalStorageDirectory());
	private static boolean isTaskCalled = true;
	private Button imgUpload_but = null;
	private Button imgCancel_but = null;
	private TextView viewNoFiles = null;
	private TextView uploadLoading = null;
	private CheckBox checkbox = null;
	private ProgressBar progressBar = null;
	private String StrUploadPath = null;
	private String strSelectedDriveName = null;
	private String strLaunchType = "";
	private String extPath = "";
	// Page opened by the upgrade button of dialog 1.
	private String upgradeurl = "https://www.upgrade.example";
    private String checkpath = null;

	private String strRootDriveName = null;
	private String extSdName = "";
	private String strInternalSdCrdName = null;
	private String intSdName = "";
	private long sizeOfFile=0;
	private int countforisttimelisting=0;
	private int forinternalLisiing = 0;
	private int forExtStorage=0;

	// Set by upload() on a worker thread when nothing was queued; OtherFilesTask.onPostExecute
	// shows the toast on the main thread and resets it. Volatile so the write is seen across
	// threads.
	private volatile boolean showtoast=false;


	// Lets storageName label the card row by name match once; cleared on first use and set again
	// by the back key.
	private boolean isFirstTimeLIsting = true;
	private boolean isToCheckMount = true;
	// True while at the storage chooser: the next row tap maps the internal or card name to its
	// mount directory instead of joining the name to path. Cleared by that tap and set again by
	// the back key.
	private boolean isFirstTimeBtnPressed = true;
	// Set when a row is unticked while not every row is selected; the backup-all upload button
	// then stores select-all count 6 and clears it.
	private boolean isforSelectAllBkp = false;
	// Set before each top-level recursion from getFileCount and removeFilePath; the first child
	// the helper visits is joined to itemPath, after which the flag is cleared.
	private boolean isToCheckPath = false;
	private boolean isInOnCreate = false;
	private boolean fold_icon = false;
	private boolean isToCheckSubString = true;
	private boolean isInternalListing = true;
	private boolean isSelectAll = false;
	private boolean isToChecklisting = false;
	private boolean isSdCardSubStringPresent = false;
	private boolean isSdCrdMesge = true;

	
	// loadFileList declares a local of the same name, so in the shown code this field is only
	// written by onItemClick (to null) and read by removeNullValues.
	private String[] Folder_List;
	// Names of the document files from the last loadFileList run, in the order File.list returned
	// them.
	private String[] File_List;
	// Rows currently shown, folders first then files; the adapter keeps the array it was given, so
	// SetList must build a new adapter whenever this field is replaced.
	Item[] fileList;
	CustomListAdapter listAdapter;
	// ViewHolder of the row getView is building; storageName writes the title through it, so
	// storageName only makes sense while getView is running.
	ViewHolder holder;
	// First entry of the SECONDARY_STORAGE environment variable, set by showSDcardForKitkat; on
	// API 19 and later it stands in for the Environment2 card path when naming and resolving the
	// card row.
	String SecondarySDcardPath;
	// Folder that getFileCount or removeFilePath is walking from; shared with loadNewList_new and
	// loadNewListtoRemovePaths through isToCheckPath.
	File itemPath;
	private String[] folder_List_new;
	private AlertDialog myStatusDialog;
    // Name of the row last tapped through olistener.
    private String chosenFile;
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// flag stays true, consuming the key, unless the top-level branch hands the key to the
		// default handling, which closes the activity.
		boolean flag = true;
		String strFileName = "";

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Leaving a level resets the first-tap, mount and upload flags so the storage chooser
			// behaves as on entry, and dialog 2 is removed in case a listing was still showing it.
			isFirstTimeLIsting = true;
			isFirstTimeBtnPressed = true;
			isToCheckMount = true;
			isUploadCalled = true;
			removeDialog(2);
			// At the top level all four static tick lists are emptied before the default back
			// handling, so the next visit starts with nothing ticked.
			if (folderNames.isEmpty()) {
				selectAllPathAccessRestore.clear();
				checkUncheckForAccssRestore.clear();
				checkUncheckList.clear();
				selectAllPath.clear();
				flag = super.onKeyDown(keyCode, event);
			} else {

				// Pops the last opened folder and strips "/name" from the end of path;
				// Pattern.quote makes characters such as "." or "(" in the name match literally.
				// Example: /storage/emulated/0/Docs with "Docs" popped becomes
				// /storage/emulated/0. If the replacement throws, path stays unchanged.
				String strVal = folderNames.get(folderNames.size() - 1);
				folderNames.remove((folderNames.size() - 1));
				File path = this.path;
				try{
					this.path = new File(this.path.getAbsolutePath().replaceAll("/"+Pattern.quote(strVal)+"$", ""));
				} catch(Exception e) {
					e.printStackTrace();
				}
				// strFileName becomes the name of the new path's parent, e.g. "emulated" for
				// /storage/emulated/0 and "" for /storage, whose parent is "/".
				if(!this.path.toString().equalsIgnoreCase("")){
					File parentFilepath = this.path.getParentFile();
					strFileName = parentFilepath.getName();
				}
				// extPath keeps its previous value when Environment2 reports no secondary storage;
				// on API 19 and later the environment-derived card path replaces it.
				try {
					extPath=Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
				} catch (NoSecondaryStorageException e) {
					e.printStackTrace();
				}
				String intPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				if(Build.VERSION.SDK_INT>=19 && SecondarySDcardPath!=null)
				{
					extPath = SecondarySDcardPath;
				}

				// Header and next listing depend on where the popped path lands: the card root and
				// internal root get fixed labels and a listing; a path directly under "/" rebuilds
				// the chooser through sdCard; a child of "emulated" lists under the root name;
				// anything else lists under its own name, except a folder called "emulated", which
				// rebuilds the chooser. Example: /storage/emulated/0/Docs/Work popped to
				// /storage/emulated/0/Docs has parent "0", so the header reads "Docs".
				if(this.path.getAbsolutePath().equalsIgnoreCase(extPath))
				{
					header_textview.setText(R.string.sdcard);
					loadFileList();
				}else if(this.path.getAbsolutePath().equalsIgnoreCase(intPath)){
					if(Build.VERSION.SDK_INT>8){
						header_textview.setText(R.string.internal_sdcard);
					}else{
						header_textview.setText(strInternalSdCrdName);
					}
					loadFileList();

				}else if(strFileName.equals("")){
					sdCard();
					header_textview.setText(strRootDriveName);
				}else if(Build.VERSION.SDK_INT>=11 && strFileName.equals("emulated")) {
					loadFileList();
					header_textview.setText(strRootDriveName);
				}
				else{
					strFileName = this.path.getName();
					if(Build.VERSION.SDK_INT>=11 && strFileName.equals("emulated")){
						sdCard();
					}else{
						header_textview.setText(strFileName);
						loadFileList();
					}
				}
			}
		}
		return(flag);
	}
	/**
	 * Create Dialog function,
	 *
	 * @param  id of the dialog.
	 * @return dailog to be created.
	 */
	protected Dialog onCreateDialog(int id) {
		// Dialog 0 is a cancellable wait dialog dismissed by onLoadFinished, dialog 2 the
		// non-cancellable loading dialog shown around listings and uploads and removed by the
		// handlers, dialog 1 the over-limit alert. removeDialog drops the cached instance, so the
		// next showDialog with that id comes back here and builds a fresh one.
		Dialog dialog = null;
		switch (id) {
		case 0:
			progressDialog = new ProgressDialog(OtherFilesUploadActivity.this);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
			dialog = progressDialog;
			break;
		case 2:
			progressDialog = new ProgressDialog(OtherFilesUploadActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getResources().getString(R.string.loading));
			dialog = progressDialog;
			break;

		case 1: 
			DialogInterface.OnClickListener oUpgrade = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeurl)));
				}
			};
			DialogInterface.OnClickListener  ocancel = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					removeDialog(2);
				}
			};
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.idrive,
					(ViewGroup) findViewById(R.id.layout_root));

			TextView text = (TextView) layout.findViewById(R.id.txtIdrive);

					text.setText(R.string.deleteoverlimit);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					OtherFilesUploadActivity.this);
			builder.setView(layout);
			builder.setPositiveButton(R.string.upgrade, oUpgrade);
			builder.setNegativeButton(R.string.addlater, ocancel);
			myStatusDialog = builder.create();
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);
			dialog = myStatusDialog;
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return (dialog);

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,getClass().getName());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_of_folders_with_files);
		// Loader 0 backs the upload-queue cursor; onCreateLoader builds it and onLoadFinished only
		// dismisses dialog 0.
		getSupportLoaderManager().initLoader(0, null, this);
		Bundle b = null;
		allFiles.size();
		b = getIntent().getExtras();
		// Extras carry the remote upload path, the remote drive name and the launching screen; any
		// of them may be missing.
		if(b!=null){
			StrUploadPath = b.getString("drivepath");
			strSelectedDriveName = b.getString("drivename");
			strLaunchType = b.getString("launchedFrom");
		}
		// Missing values get defaults: an empty launch type, which the rest of the class treats as
		// the direct-upload flow, "/" as upload path, and "Home" as drive name, which is also
		// forced whenever the path is the root.
		if(strLaunchType==null){
			strLaunchType="";
		}
		if(StrUploadPath==null ||StrUploadPath.equalsIgnoreCase(""))
		{
			StrUploadPath = "/";
		}
		if(strSelectedDriveName==null || strSelectedDriveName.equalsIgnoreCase(""))
		{
			strSelectedDriveName = "Home";
		}
		if(StrUploadPath.equalsIgnoreCase("/"))
		{
			strSelectedDriveName = "Home";
		}
		header_textview = (TextView) findViewById(R.id.text_list_of_folders);
		viewNoFiles = (TextView) findViewById(R.id.empty);
		imgUpload_but = (Button) findViewById(R.id.btn_upload);
		imgCancel_but = (Button) findViewById(R.id.btn_cancel);
		uploadLoading = (TextView) findViewById(R.id.uploadMessage);
		progressBar = (ProgressBar)findViewById(R.id.progressbar_window_title);

		imgCancel_but.setOnClickListener(this);
		imgUpload_but.setOnClickListener(this);
		imgUpload_but.setEnabled(false);
		// Backup-all launches relabel the upload button as Done; other launches also reset
		// isUploadCalled so cancel takes the clear-and-close path.
		if(strLaunchType.equalsIgnoreCase("backupall")){
			imgUpload_but.setText(R.string.done);
		}
		else{
			isUploadCalled = true;
			imgUpload_but.setText(R.string.upload);
		}

		viewNoFiles.setVisibility(View.INVISIBLE);
		list = (ListView) findViewById(R.id.listView);
		list.setOnItemClickListener(olistener);
		// Selections already stored for this launch type are taken over, so files picked on an
		// earlier visit stay in allFiles; when the stored list is empty the fresh list is kept.
		if(strLaunchType.equalsIgnoreCase("backupall")){
			if(UtilityBackupAll.getOtherfiles().size()>0)
			{
				allFiles = UtilityBackupAll.getOtherfiles();
			}

		}else{
			if(UtilityBackupAll.getOtherfilesFromAccesRestore().size()>0){
				allFiles = UtilityBackupAll.getOtherfilesFromAccesRestore();
			}

		}

			// sdCard either fills fileList at once with the two-row chooser or starts
			// loadFileList, which fills it later on a worker thread, so the select-all block below
			// may see a null fileList and add nothing.
			sdCard();

		// A stored uncheck state (2, per the check and uncheck codes used in the row click
		// listener) discards the backup-all ticks before any row is drawn.
		if(UtilityBackupAll.getforCheckUnchek()==2){
			checkUncheckList.clear();
		}
		// In backup-all select-all mode each current row's absolute path goes into selectAllPath
		// so getView draws it ticked; on API 11 and later the card row is stored as the card's
		// mount path rather than path plus name.
		if(UtilityBackupAll.getselectAllCountfrmBkp()==4){//3-select all, 4-deselect all
			checkUncheckList.clear();
			selectAllPath.clear();
			refreshList();
		}
		else if(UtilityBackupAll.getselectAllCountfrmBkp()==3 && this.strLaunchType.equals("backupall") && allFiles.size() != 0){
			selectAllPath.clear();
			int count = 0;

			if(fileList!=null){
				count = fileList.length;
			}
			for(int k = 0; k < count; k++){
				String chosenFile = fileList[k].file;
				if(Build.VERSION.SDK_INT>=11 && extSdName.equals(chosenFile)){
					try {
						extPath=Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
						selectAllPath.add(extPath.toString());
					} catch (NoSecondaryStorageException e) {
						e.printStackTrace();
					}

				}else{
					File sel = new File(path + "/" + chosenFile);
					selectAllPath.add(sel.getAbsolutePath());
				}
			}
			refreshList();
		}
	}
	// Chooses the starting level on API 19 and later: the two-row chooser when the card path
	// exists and lists something, otherwise a direct listing of internal storage.
	public void showSDcardForKitkat(){
		// SECONDARY_STORAGE may hold several colon-separated paths and only the first is kept,
		// e.g. "/storage/sdcard1:/storage/usbdisk" gives "/storage/sdcard1".
		SecondarySDcardPath = System.getenv("SECONDARY_STORAGE");  
		if(SecondarySDcardPath != null)
		{
			if(SecondarySDcardPath.contains(":"))
			{        
			SecondarySDcardPath=SecondarySDcardPath.substring(0, SecondarySDcardPath.indexOf(":"));
			}

		}

		if(SecondarySDcardPath!=null && new File(SecondarySDcardPath).exists()){
			File path = new File(SecondarySDcardPath); 
			// Folder filter: directories only, skipping any path that contains /Android/data.
			// Every listing and walk below repeats the same rule.
			FilenameFilter filter = new FilenameFilter() {

				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					if(sel.getPath().contains("/Android/data")){
						return false;
					}else{
						return sel.isDirectory();
					}
				}
			};
			FilenameFilter file_filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					return sel.isFile();
				}
			};
			String[] Folder_List = path.list(filter);
			String[] File_List = path.list(file_filter);
			// File.list returns null when the directory cannot be read, so two nulls mean the card
			// lists nothing and the method falls back to internal storage.
			if(Folder_List == null && File_List == null ){
				// API levels above 8 call primary storage "Internal Storage", older ones "External
				// Storage".
				if(Build.VERSION.SDK_INT>8){
					strInternalSdCrdName = "Internal Storage";
				}else{
					strInternalSdCrdName = "External Storage";
				}	
				header_textview.setText(strInternalSdCrdName);
				loadFileList();
			}else{
				strRootDriveName = "Storage";
				header_textview.setText(strRootDriveName);
				sdCardListing_kitkat(SecondarySDcardPath);
			}
		}else{
			if(Build.VERSION.SDK_INT>8){
				strInternalSdCrdName = "Internal Storage";
			}else{
				strInternalSdCrdName = "External Storage";
			}	
			header_textview.setText(strInternalSdCrdName);
			loadFileList();
		}
	}
	// Refreshes the Environment2 device list and picks the starting level. With no card name, API
	// 19 and later go through showSDcardForKitkat and older versions list internal storage. With a
	// name, API 19 and later again use showSDcardForKitkat, while older versions show the chooser
	// only when the card is available and mounted.
	void sdCard() {
		interSdPath = new File(""+Environment.getExternalStorageDirectory());

		Environment2.updateDevices();
		try {
			// extSdName is the card folder's last path segment, or "" when no secondary storage is
			// known; the adapter and row taps compare row names against it.
			extSdName = Environment2.getSecondaryExternalStorageDirectory().getName();
		} catch (NoSecondaryStorageException e) {
			extSdName="";
			e.printStackTrace();
		}
		Environment2.isSecondaryExternalStorageAvailable();
		if(extSdName.equals("")){

			if(Build.VERSION.SDK_INT>=19){
				showSDcardForKitkat();
			}else{
			if(Build.VERSION.SDK_INT>8){
				strInternalSdCrdName = "Internal Storage";
				header_textview.setText(strInternalSdCrdName);
				
			}else{
				strInternalSdCrdName = "External Storage";
				header_textview.setText(strInternalSdCrdName);
			}	
			if(Build.VERSION.SDK_INT>=19){
				Toast.makeText(getApplicationContext(), R.string.nostorage, Toast.LENGTH_LONG).show();
			}
			loadFileList();
		}
		}else{
			if(Build.VERSION.SDK_INT>=19){
				showSDcardForKitkat();
			}else{
			Environment2.updateDevices();

			boolean available=Environment2.isSecondaryExternalStorageAvailable();
			 
			if(!available)
			{
				strInternalSdCrdName = "Internal Storage";
				header_textview.setText(strInternalSdCrdName);
				loadFileList();
			}
			else{
				try {
					// An available but unmounted card only shows a toast and leaves the header and
					// list untouched.
					if(!Environment2.getSecondaryExternalStorageState().equalsIgnoreCase("mounted"))
					{
						Toast.makeText(getApplicationContext(), R.string.nostorage, Toast.LENGTH_SHORT).show();

					}

					else{
						strRootDriveName = "Storage";
						header_textview.setText(strRootDriveName);
						if(Build.VERSION.SDK_INT>16){
							sdCardListing();
						}	
						else{
							sdCardListing();
						}}
				} catch (NoSecondaryStorageException e) {
					e.printStackTrace();
				}}}
		}
	}
	// Builds the two-row chooser from the internal storage folder name and the card path's last
	// segment, e.g. "0" and "sdcard1" for /storage/emulated/0 and /storage/sdcard1. path becomes
	// the parent of internal storage, and the adapter is set at once on the calling thread.
	void sdCardListing_kitkat(String secondarysdpath){

		interSdPath = new File(""+Environment.getExternalStorageDirectory());
		intSdName = interSdPath.getName();
		new File(secondarysdpath);
		
		String extSdName=secondarysdpath.substring(secondarysdpath.lastIndexOf("/")+1);
		String [] sdcardlist =  {intSdName, extSdName};
		fileList = new Item[sdcardlist.length];
		for (int i = 0; i<2; i++)
		{
			fileList[i] = new Item(sdcardlist[i], R.drawable.item_folder);
		}
		if(extSdName.equals("") && isFirstTimeLIsting)
		{
			path = getExternalSDCardDirectory();
		}
		else
		{
			path = getExternalSDCardDirectory();
		}
		SetList();
	}

	// Same two-row chooser for older versions, using extSdName from Environment2 as the card row's
	// name; the first row tap maps both names to their mount directories.
	void sdCardListing(){

		interSdPath = new File(""+Environment.getExternalStorageDirectory());
		intSdName = interSdPath.getName();

		String [] sdcardlist =  {intSdName, extSdName};
		fileList = new Item[sdcardlist.length];
		for (int i = 0; i<2; i++)
		{
			fileList[i] = new Item(sdcardlist[i], R.drawable.item_folder);
		}
		if(extSdName.equals("") && isFirstTimeLIsting)
		{
			path = getExternalSDCardDirectory();
		}
		else
		{
			path = getExternalSDCardDirectory();
		}
		SetList();
	}
	/**
	 *called on upload button
	 */
	void upload(){
		// Runs on OtherFilesTask's worker thread. Newly created accounts check files against a
		// server folder browse (backupOtherFiles2), others against the cached md5 list
		// (backupOtherFiles); both insert rows for the files in allFiles under StrUploadPath.
		int count =0;
		SharedPreferences settings = getApplicationContext().getSharedPreferences(
				"IDrivePrefFile", MODE_PRIVATE);
		// When the running backup-all step is other files, the files are queued, the category
		// summary shows the count of status-3, type-3 rows, the flow moves to the next category
		// and the backup-all screen opens.
		String currentBackupType =  settings.getString("currentbackup", "");

		if(currentBackupType.equalsIgnoreCase(getResources().getString(R.string.otherfiles)))
		{
			
			if(Utility.isAccountCreatedNewely(getApplicationContext())){
				backupOtherFiles2(getApplicationContext(), StrUploadPath);
			}
			else{
				backupOtherFiles(getApplicationContext(), StrUploadPath);
			}
			Cursor cFiles = Utility.getFilesForUpload_status_filetype(getApplicationContext(), "3", "3");//status=3(otherfiles) filetype=3(otherfiles)
			UtilityBackupAll.settext_Type(getResources().getString(R.string.otherfiles),cFiles.getCount()+getResources().getString(R.string.items_selected));

			if(cFiles!=null)
			{
				cFiles.close();
			}
			// The "8" code is the same one myuploadHandler sends after a backup-all requeue.
			Utility.sendbroadcastForUpdate(getApplicationContext(),"8");

			UtilityBackupAll.Backupnext(getApplicationContext(),getResources().getString(R.string.otherfiles));

			Intent backupAllactivtiyIntent = new Intent(getApplicationContext(), BackupallActivtiy.class);
			startActivity(backupAllactivtiyIntent);
			finish();

		}
		else
		{

			if(Utility.isAccountCreatedNewely(getApplicationContext())){
				
				count=backupOtherFiles2(getApplicationContext(), StrUploadPath);
			}
			else{
				// count rises once for each file not found in the md5 list and again for each
				// inserted row, so below only whether it is above zero matters.
				count=backupOtherFiles(getApplicationContext(), StrUploadPath);
			}
			Cursor cFiles = Utility.getFilesForUpload_status_filetype(getApplicationContext(), "3", "3");//status=3(otherfiles) filetype=3(otherfiles)
			UtilityBackupAll.settext_Type(getResources().getString(R.string.otherfiles),cFiles.getCount()+getResources().getString(R.string.items_selected));

			if(cFiles!=null)
			{
				cFiles.close();
			}
			Utility.sendbroadcastForUpdate(getApplicationContext(),"8");
			// The saved category set lives in SharedPreferences on API 11 and later and in
			// UtilityBackupAll before that.
			Set<String>backupSet = new HashSet<String>();
			if(Build.VERSION.SDK_INT>=11){
				backupSet = settings.getStringSet("backupAllSet", new HashSet<String>());
			}else{
				backupSet = UtilityBackupAll.getBackupSet();
			}
			// If something was queued, other files join the backup set, and when the set was empty
			// Backupnext also starts the flow. With nothing queued, showtoast asks OtherFilesTask
			// to report it on the main thread and the screen stays open.
			if(count>0)
			{
				if(backupSet.size()==0)
				{
					UtilityBackupAll.AddPrefSet(getApplicationContext(),getResources().getString(R.string.otherfiles));
					UtilityBackupAll.Backupnext(getApplicationContext(),getResources().getString(R.string.otherfiles));
				}else{
					UtilityBackupAll.AddPrefSet(getApplicationContext(),getResources().getString(R.string.otherfiles));
				}

				Intent backupAllactivtiyIntent = new Intent(getApplicationContext(), BackupallActivtiy.class);
				startActivity(backupAllactivtiyIntent);
				finish();
			}
			else
			{
				showtoast=true;

			}



		}
	}
	public File getExternalSDCardDirectory()
	{
		// Parent of primary external storage, e.g. /storage/emulated for /storage/emulated/0; used
		// as path at the storage chooser.
		File innerDir = Environment.getExternalStorageDirectory();
		File parentFilepath = innerDir.getParentFile();
		return parentFilepath;
	}
	// Redraws rows against the current static tick lists; a null fileList counts as non-empty for
	// the empty view.
	void refreshList() {
		if (fileList != null && fileList.length == 0) {
			viewNoFiles.setVisibility(View.VISIBLE);
		} else {
			viewNoFiles.setVisibility(View.INVISIBLE);
		}
		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();

	}
	void SetList(){
		// Must run on the main thread; the adapter keeps the fileList array passed here, so a
		// later replacement of fileList needs another SetList.
		listAdapter = new CustomListAdapter(OtherFilesUploadActivity.this, fileList);
		if (fileList != null && fileList.length == 0) {
			viewNoFiles.setVisibility(View.VISIBLE);
			list.setAdapter(listAdapter);
			list.setOnItemClickListener(olistener);
		} else {
			viewNoFiles.setVisibility(View.INVISIBLE);
			list.setAdapter(listAdapter);
			list.setOnItemClickListener(olistener);
		}

	}

	/**
	 *
	 * @return fileList without its null entries
	 */
	private Item[] removeNullValues() {
		// Compacts fileList by dropping null slots while keeping order, e.g. [A, null, B] becomes
		// [A, B].
		int nullcounter = 0;
		int index = 0;

		for(int i = 0; i < fileList.length; i++) {
			if(fileList[i] == null) {
				nullcounter++;
			}
		}

		Item[] newFileList = new Item[fileList.length - nullcounter];

		for(int i = 0; i < fileList.length; i++) {
			if(fileList[i] != null) {
				newFileList[index] = fileList[i];
				index++;
			}
		}
		if(newFileList.length==0)
		{
			if(Folder_List!=null && File_List!=null)
			{
				newFileList = new Item[Folder_List.length + File_List.length];
			}
			else
			{
				newFileList = new Item[0];
			}
		}
		return newFileList;
	}

	// Adds to allFiles the absolute path of each selectable file in path and, through
	// loadNewList_new, in every folder below it; a plain file path is added as is. Synchronized on
	// the activity, so OtherFilesTask runs on the thread pool take turns here.
	public synchronized void getFileCount(File path)
	{
		String[] file_List_new = null;
		itemPath = new File(""+ path);
		File temp = null;
		if (path.exists() && path.isDirectory())
		{
				FilenameFilter filter = new FilenameFilter() {

					public boolean accept(File dir, String filename) {
						File sel = new File(dir, filename);
						if(sel.getPath().contains("/Android/data")){
							return false;
						}else{
							return sel.isDirectory();
						}
					}
				};
				// Document filter: the file must exist, be readable and non-empty, and the mime
				// type from its extension must not contain image or video; in a backup launch that
				// is not a sync listing, audio and package types are excluded too. Example: a file
				// mapped to audio/mpeg is rejected there but accepted for an empty launch type.
				FilenameFilter file_filter = new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						File sel = new File(dir, filename);
						boolean isDoc = false;
						String selectedImageMime = Utility.getMimeTypeFromExtension(filename);
						if((!Utility.isSyncListing) && (!strLaunchType.equalsIgnoreCase("")))
						{

							if((selectedImageMime.indexOf("image") == -1 && selectedImageMime.indexOf("video") == -1 && selectedImageMime.indexOf("audio") == -1 && selectedImageMime.indexOf("package")==-1 && sel.exists() && sel.canRead() && sel.length()>0))
							{
								isDoc=true;
							}

						}else{

							if((selectedImageMime.indexOf("image") == -1 && selectedImageMime.indexOf("video") == -1 && sel.exists() && sel.canRead() && sel.length()>0))
							{
								isDoc=true;
							}
						}
						return sel.isFile() && isDoc;
					
					}
				};

				folder_List_new = path.list(filter);
				ArrayList<String> file_List_new1;
				// On API 11 and later a backup launch that is not a sync listing takes file names
				// from UtilityBackupAll.getAllFilesForDoc; a null result falls back to the filter,
				// while an empty list adds nothing for this folder.
				if(Build.VERSION.SDK_INT>=11){

					if (!Utility.isSyncListing && !strLaunchType.equalsIgnoreCase("")) {
						file_List_new1 = UtilityBackupAll.getAllFilesForDoc(getApplicationContext(), path.getPath() + "");
					} else {
						file_List_new1 = null;
					}

					if(file_List_new1!=null){

						if(file_List_new1.size()>0)
						{
							for(String c1: file_List_new1)
							{

								 temp = new File(path+"/"+c1);

								 if(temp.isFile() && temp.exists())
								 {
									 allFiles.add(temp.getAbsolutePath());
									 Log.e("ADDFILES", temp.getAbsolutePath());
								 }

							}
						}}else{

						file_List_new = path.list(file_filter);

						if(file_List_new!=null && file_List_new.length>0)
						{
							for(String c1: file_List_new)
							{

								 temp = new File(path+"/"+c1);

								 if(temp.exists() && temp.isFile())
								 {
									 allFiles.add(temp.getAbsolutePath());

								 }

							}
						}
					}
				}
				else{


					file_List_new = path.list(file_filter);

					if(file_List_new!=null && file_List_new.length>0)
					{
						for(String c1: file_List_new)
						{

							 temp = new File(path+"/"+c1);

							 if(temp.exists() && temp.isFile())
							 {
								 allFiles.add(temp.getAbsolutePath());
								 Log.e("ADDFILES", temp.getAbsolutePath());
							 }

						}
					}
				}

		}else if(path.exists() && path.isFile()){

			 // A single file path is added without the document filter.
			 temp = new File(path+"");
			 temp.isHidden();
			 allFiles.add(temp.getAbsolutePath());
		}
		/*load more than one folder and more than one file */
		if(folder_List_new!=null)
		{
			// Each direct subfolder is walked with isToCheckPath set and itemPath pointing at it.
			for(int j=0;j<folder_List_new.length;j++)
			{
			isToCheckPath = true;
			itemPath = new File(path + "/" + folder_List_new[j]);
			if(itemPath.isDirectory())
				loadNewList_new(itemPath);
			}
		}
	}
	// Recursive step for getFileCount: adds the selectable files of one folder to allFiles by the
	// same rules, then walks each subfolder depth first.
	public void loadNewList_new(File path)
	{
		File directory = path;
		String[] file_List_new;
		File rawstrFiles;
		String[] InsideFolderList = null;
		if(directory.isDirectory()){
			if(directory.exists())
			{
				FilenameFilter filter = new FilenameFilter() {

					public boolean accept(File dir, String filename) {
						File sel = new File(dir, filename);
						if(sel.getPath().contains("/Android/data")){
							return false;
						}else{
							return sel.isDirectory();
						}
					}
				};

				FilenameFilter file_filter = new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						File sel = new File(dir, filename);
						boolean isDoc = false;
						String selectedImageMime = Utility.getMimeTypeFromExtension(filename);
						if((!Utility.isSyncListing) && (!strLaunchType.equalsIgnoreCase("")))
						{

							if((selectedImageMime.indexOf("image") == -1 && selectedImageMime.indexOf("video") == -1 && selectedImageMime.indexOf("audio") == -1 && selectedImageMime.indexOf("package")==-1&& sel.exists() && sel.canRead() && sel.length()>0))
							{
								isDoc=true;
							}

						}else{

							if((selectedImageMime.indexOf("image") == -1 && selectedImageMime.indexOf("video") == -1 && sel.exists() && sel.canRead() && sel.length()>0))
							{
								isDoc=true;
							}
						}
						return sel.isFile() && isDoc;
					}
				};

				// Subfolders are read first; the walk below descends only after this folder's
				// files are added.
				InsideFolderList = directory.list(filter);

				ArrayList<String> filelist = null;
				if(Build.VERSION.SDK_INT>=11){

					if (!Utility.isSyncListing && !strLaunchType.equalsIgnoreCase("")) {
						filelist = UtilityBackupAll.getAllFilesForDoc(getApplicationContext(), path.getPath());
					} else {
						filelist = null;
					}
					if(filelist!=null){

						if(filelist.size()>0)
						{
							for(String c1: filelist)
							{

								rawstrFiles = new File(directory+"/"+c1);
								if(rawstrFiles.exists() && rawstrFiles.isFile())
								{
									 allFiles.add(rawstrFiles.getAbsolutePath());
									 Log.e("ADDFILES", rawstrFiles.getAbsolutePath());
								}

							}
						}}else {

						file_List_new = directory.list(file_filter);

						if(file_List_new!=null && file_List_new.length>0)
						{
							for(String c1: file_List_new)
							{

								rawstrFiles = new File(directory+"/"+c1);
								if(rawstrFiles.exists() && rawstrFiles.isFile())
								{
									allFiles.add(rawstrFiles.getAbsolutePath());

								}

							}
						}
					}
			}else{


				 file_List_new = directory.list(file_filter);

				if(file_List_new!=null && file_List_new.length>0)
				{
					for(String c1: file_List_new)
					{

						rawstrFiles = new File(directory+"/"+c1);
						if(rawstrFiles.exists() && rawstrFiles.isFile())
						{
							allFiles.add(rawstrFiles.getAbsolutePath());

						}

					}
				}
			}
		}
	}
	if(InsideFolderList!=null)
	{	
		int j1 = InsideFolderList.length;
		for(int i=0;i<j1;i++) 
		{
			String item = InsideFolderList[i];
			File insidepath;
			// On the first child after getFileCount sets the flag, directory and itemPath name the
			// same folder, so both joins give the same child path.
			if(this.isToCheckPath)
			{
				insidepath = new File(itemPath + "/" + item);
				this.isToCheckPath = false;
			}
			else
			{
				insidepath = new File(directory + "/" + item);
			}

			if(insidepath.isDirectory()){
				loadNewList_new(insidepath);

			}else{

				new File(itemPath + "/" + item);
			}
			
		}
	}
	
	}
	// Mirror of getFileCount: removes from allFiles each plain file path under path, without the
	// document filter, so files that were never added are simply not found. Unlike getFileCount it
	// is not synchronized.
	public void removeFilePath(File path)
	{
		itemPath = new File(""+ path);
		File temp = null;
		String[] file_List_new = null;
		if (path.exists() && path.isDirectory())
		{
				FilenameFilter filter = new FilenameFilter() {

					public boolean accept(File dir, String filename) {
						File sel = new File(dir, filename);
						if(sel.getPath().contains("/Android/data")){
							return false;
						}else{
							return sel.isDirectory();
						}
					}
				};
				FilenameFilter file_filter = new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						File sel = new File(dir, filename);
						return sel.isFile();
					
					}
				};

				folder_List_new = path.list(filter);
				
				
				// Any regular file is accepted here, since removal only needs to find paths.
				file_List_new = path.list(file_filter);

				if(file_List_new!=null && file_List_new.length>0)
				{
					for(String c1: file_List_new)
					{

						 temp = new File(path+"/"+c1);
						 temp.isHidden();
						 
						 if(temp.isFile() && temp.exists())
						 {

							allFiles.size();
							allFiles.remove(temp.getAbsolutePath());
						 }

					}
				}

		}else if(path.exists() && path.isFile()){

			 temp = new File(path+"");
			 temp.isHidden();
			 allFiles.remove(temp.getAbsolutePath());
		}
		/*load more than one folder and more than one file */
		if(folder_List_new!=null)
		{
			for(int j=0;j<folder_List_new.length;j++)
			{
			isToCheckPath = true;
			itemPath = new File(path + "/" + folder_List_new[j]);
			if(itemPath.isDirectory())
				loadNewListtoRemovePaths(itemPath);
			}
		}
	}
	// Recursive step for removeFilePath; a null path or one that is not an existing folder leaves
	// InsideFolderList null, so nothing is removed or walked.
	public void loadNewListtoRemovePaths(File path)
	{
		File directory = path;
		String[] file_List_new;
		File rawstrFiles;
		String[] InsideFolderList = null;
		if(directory != null && directory.isDirectory()){
			if(directory.exists())
			{
				FilenameFilter filter = new FilenameFilter() {

					public boolean accept(File dir, String filename) {
						File sel = new File(dir, filename);
						if(sel.getPath().contains("/Android/data")){
							return false;
						}else{
							return sel.isDirectory();
						}
					}
				};
				FilenameFilter file_filter = new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						File sel = new File(dir, filename);
						return sel.isFile();
					}
				};

				InsideFolderList = directory.list(filter);
				
				file_List_new = directory.list(file_filter);
				rawstrFiles =null;
				if(file_List_new!=null && file_List_new.length>0)
				{
					for(String c1: file_List_new)
					{

						rawstrFiles = new File(directory+"/"+c1);
						if(rawstrFiles.exists() && rawstrFiles.isFile())
						{
							allFiles.size();
							allFiles.remove(rawstrFiles.getAbsolutePath());
							
						}
					}
				}
			}

	}
	if(InsideFolderList!=null)
	{	
		int j1 = InsideFolderList.length;
		for(int i=0;i<j1;i++) 
		{
			String item = InsideFolderList[i];
			File insidepath;
			if(isToCheckPath)
			{
				insidepath = new File(itemPath + "/" + item);
				isToCheckPath = false;
			}
			else
			{
				insidepath = new File(directory + "/" + item);
			}

			if(insidepath.isDirectory()){
				loadNewListtoRemovePaths(insidepath);

			}else{

				new File(itemPath + "/" + item);
			}
		}
	}
	
	}
	// Row taps open folders and toggle the selection of files
	private AdapterView.OnItemClickListener olistener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View viewTemp,
				int position, long id) {
			// The row's CheckBox is found by the position tag getView gave it, which works because
			// getView inflates a fresh row per position.
			chosenFile = fileList[position].file;
			String tag = position+"";
			CheckBox check = (CheckBox) viewTemp.findViewWithTag(tag);
			// On API 19 and later extSdName is rebuilt from SecondarySDcardPath so the card row
			// name compares equal.
			if(Build.VERSION.SDK_INT>=19){
				if(SecondarySDcardPath!=null)
				{
				 extSdName = SecondarySDcardPath.substring(SecondarySDcardPath.lastIndexOf("/")+1);
				}
			}
			File sel; 
			// First tap at the chooser on the card row resolves the card directory. Before API 19,
			// when Environment2 gives a path that does not exist, a toast reports no storage or
			// insufficient space, depending on whether SECONDARY_STORAGE's first entry plus "/abc"
			// exists, and the tap ends without opening anything. Otherwise SecondarySDcardPath is
			// used when the Environment2 path is null or the API is 19 or later.
			if(Build.VERSION.SDK_INT>=11 && isFirstTimeBtnPressed && extSdName.equals(chosenFile))
			{
				String externalstoragePath = null;

				Environment2.updateDevices();
				try {
					externalstoragePath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
				} catch (NoSecondaryStorageException e) {

					e.printStackTrace();
				}
				if(externalstoragePath!=null && Build.VERSION.SDK_INT<19){

					File f = new File(externalstoragePath);
					if (!f.exists()) {
						String SecondarySDcardPath = System.getenv("SECONDARY_STORAGE");  
						if(SecondarySDcardPath != null)
						{
							if(SecondarySDcardPath.contains(":"))
							{        
								SecondarySDcardPath=SecondarySDcardPath.substring(0, SecondarySDcardPath.indexOf(":"));
							}
							File f1 = new File(SecondarySDcardPath+"/abc");
							if (!f1.exists()) {
								Toast.makeText(getApplicationContext(),
										R.string.nostorage, Toast.LENGTH_SHORT).show();

								return;
							}else{
								Toast.makeText(getApplicationContext(),
										R.string.nostorage_space_insuffi, Toast.LENGTH_SHORT).show();

								return;
							}

						}else{
							Toast.makeText(getApplicationContext(),
									R.string.nostorage_space_insuffi, Toast.LENGTH_SHORT).show();
							return;
						}

					}
				}
				else{
					
					externalstoragePath=SecondarySDcardPath;
				}

				isToCheckMount = false;
				if(Build.VERSION.SDK_INT>=19){
					sel = new File(SecondarySDcardPath);
				}else{
				sel = path;
				}
				// File.equals is false for a String argument, so sel always ends as
				// externalstoragePath here.
				if(!sel.equals(externalstoragePath)){
					 
				sel = new File(externalstoragePath+"");
				
				}
				isFirstTimeBtnPressed=false;
			}else if(Build.VERSION.SDK_INT>=11 && isFirstTimeBtnPressed && intSdName.equals(chosenFile)){
				isFirstTimeBtnPressed=false;
				sel = new File(""+Environment.getExternalStorageDirectory());
				
				
				isToCheckMount = false;
			}else{
				isToCheckMount = false;
				sel = new File(path + "/" + chosenFile);
			}
			// Opening a folder pushes its name for the back key and makes it the listed path. The
			// header becomes the root drive name directly under "/", a fixed label for the card or
			// internal root, or else the folder name.
			if(sel.isDirectory()){
				selectAllpath = sel;
				folderNames.add(chosenFile);

				Folder_List = null;

				path = new File(sel+"");
				isToChecklisting = false;
				isInternalListing = false;
				isSdCardSubStringPresent = false;
				String strFileName = "";
				sdCardList.clear();
				try {
					extPath=Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
				} catch (NoSecondaryStorageException e) {
					e.printStackTrace();
				}

				String intPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				File parentFilepath = path.getParentFile();
				strFileName = parentFilepath.getName();
				if(strFileName.equals("")){
					
					header_textview.setText(strRootDriveName);
				}else if(sel.getAbsolutePath().equalsIgnoreCase(extPath)){
					header_textview.setText(R.string.sdcard);
				}else if(sel.getAbsolutePath().equalsIgnoreCase(intPath)){
					header_textview.setText(R.string.internal_sdcard);
				}
                else if(sel.getAbsolutePath().equalsIgnoreCase(SecondarySDcardPath)){
					header_textview.setText(R.string.sdcard);
				}
				else{

					header_textview.setText(chosenFile);
				}
				// loadFileList fills fileList on a worker thread and the new adapter arrives
				// through loadfilelistHandler, so this notify reaches only the previous adapter.
				loadFileList();
				listAdapter.notifyDataSetChanged();
				// Unless Done mode is on with a partial selection, a ticked folder ticks all rows
				// of the new level; this is deferred through afterListing because the rows are
				// unknown until the listing ends.
				if(!isUploadCalled && selectAllPath.size()!=listAdapter.getCount())
				{
					refreshList();
				}
				else if(check.isChecked())
				{
					// The new level's rows are known only once loadfilelistHandler has the listing.
					afterListing = new Runnable() { public void run() {
					int i = fileList.length;
					for(int j=0;j<i;j++)
					{
						String chosenFile = fileList[j].file;
						File sel1 = new File(path + "/" + chosenFile);
						selectAllPath.add(sel1.getAbsolutePath());

					}
					refreshList();
					}};
				}
				else
				{
					selectAllPath.clear();
					refreshList();
				}
				// Deselect-all mode (4) cancels any deferred tick and clears the select-all paths.
				if(UtilityBackupAll.getselectAllCountfrmBkp()==4){
					afterListing = null;
					selectAllPath.clear();
					refreshList();
				}

			}
			// A file tap toggles the tick and keeps allFiles and all four static lists in step,
			// whatever the launch type.
			if(sel.isFile() && sel.exists()){

				if(check.isChecked()){
					check.setChecked(false);
					allFiles.remove(sel.getAbsolutePath());
					checkUncheckList.remove(sel.getAbsolutePath());
					checkUncheckForAccssRestore.remove(sel.getAbsolutePath());
					selectAllPath.remove(sel.getAbsolutePath());
					selectAllPathAccessRestore.remove(sel.getAbsolutePath());
				}else{
					check.setChecked(true);
					allFiles.add(sel.getAbsolutePath());
					checkUncheckList.add(sel.getAbsolutePath());
					selectAllPath.add(sel.getAbsolutePath());
					checkUncheckForAccssRestore.add(sel.getAbsolutePath());
					selectAllPathAccessRestore.add(sel.getAbsolutePath());
					 imgUpload_but.setEnabled(true);

				}
				
				// Upload stays enabled while any file is collected.
				if(allFiles.size() > 0){
					imgUpload_but.setEnabled(true);
				}

			}
			else
			{

				if(isToCheckMount==true)
				{
					Toast.makeText(getApplicationContext(),R.string.nostorage_space_insuffi,Toast.LENGTH_SHORT).show();
					isFirstTimeBtnPressed=true;
				}
			}

		}

	};
	boolean isInside =true;
	// Set by a tap that opens a ticked folder: ticks the rows of the new level.
	Runnable afterListing = null;
	// Runs on the main thread after a background listing. It builds the adapter from fileList,
	// runs afterListing once, then dismisses the loading dialog.
	Handler loadfilelistHandler = new Handler() {
		// The adapter is replaced before afterListing runs so its refreshList notifies the new
		// one; afterListing is then cleared so a later listing does not tick again.
		public void handleMessage(Message msg) {
			SetList();
			if (afterListing != null) { afterListing.run(); afterListing = null; }
			removeDialog(2);

		}
	};
	// Closes the loading dialog and hands off to showUploadQueue, which finishes the activity.
	Handler uploadHandler = new Handler() {
		public void handleMessage(Message msg) {
			removeDialog(2);
			showUploadQueue();
		}
	};


	// Shows dialog 2 and lists path on a new thread, writing fileList and File_List there;
	// loadfilelistHandler then builds the adapter and removes the dialog on the main thread.
	private void loadFileList() {
		showDialog(2);
		Runnable rloadfiles = new Runnable() {
			public void run() {
				if (path.exists()) {
					FilenameFilter folderFilter = new FilenameFilter() {

						public boolean accept(File dir, String folderfilename) {
							File sel = new File(dir, folderfilename);
							if(sel.getPath().contains("/Android/data")){
								return false;
							}else{
								return sel.isDirectory();
							}
						}
					};
					
					String[] Folder_List = path.list(folderFilter);
					// An unreadable folder sets the no-folder header through the UI thread and
					// moves path to the parent of primary storage; fileList keeps its previous
					// rows, which the handler shows again.
					if(Folder_List==null)
					{
						
						runOnUiThread(new Runnable() {
							public void run() {
								header_textview.setText(R.string.nofolder);
							}
						});
						isSdCrdMesge = false;
						 path = getExternalSDCardDirectory();
						
					}
					else{
						/* sort aplphabetically folders and files*/
						Arrays.sort(Folder_List,String.CASE_INSENSITIVE_ORDER);

						// Folder_List has just been sorted ignoring case, so "beta", "Alpha"
						// become "Alpha", "beta"; file names keep the order File.list returned.
						ArrayList<String> filelist = null;
						// On API 11 and later a backup launch that is not a sync listing takes
						// file names from getAllFilesForDoc; a null result falls back to the
						// document filter.
						if(Build.VERSION.SDK_INT>=11){

							if (!Utility.isSyncListing && !strLaunchType.equalsIgnoreCase("")) {
								filelist = UtilityBackupAll.getAllFilesForDoc(getApplicationContext(), path+"");
							} else {
								filelist = null;
							}

							if(filelist==null){
								FilenameFilter file_filter = new FilenameFilter() {

									String selectedImageMime;
									public boolean accept(File dir, String filename) {
										File sel = new File(dir, filename);
										boolean isDoc = false;
										selectedImageMime = Utility.getMimeTypeFromExtension(filename);
										if ((!Utility.isSyncListing)
												&& (!strLaunchType.equalsIgnoreCase("")))
										{

											if(( selectedImageMime.indexOf("image") == -1  && selectedImageMime.indexOf("video") == -1 && selectedImageMime.indexOf("audio") == -1 && selectedImageMime.indexOf("package") == -1 && sel.exists() && sel.canRead() && sel.length()>0))
											{
												isDoc=true;
											}

										}else{

											if(( selectedImageMime.indexOf("image") == -1  && selectedImageMime.indexOf("video") == -1 && sel.exists() && sel.canRead() && sel.length()>0))
											{
												isDoc=true;
											}
										}
										return sel.isFile() && isDoc;
									}
								};
								File_List = path.list(file_filter);
								// Folders fill the first slots and files follow at offset j, which
								// equals Folder_List.length after the folder loop. Example: 2
								// folders and 3 files give slots 0-1 to folders and 2-4 to files.
								fileList = new Item[(Folder_List.length + File_List.length)];
								/* Load Display objects of folders and files */
								if(Folder_List != null)
								{
									int j = 0;
									for (j = 0; ((j < Folder_List.length)); j++) {
										fileList[j] = new Item(Folder_List[j],
												R.drawable.item_folder);

									}
									for(int i=0;i<File_List.length;i++){
										if(File_List.length>0){
											fileList[j+i] = new Item(File_List[i], R.drawable.item_file);
											// The icon comes from the text after the last dot; a
											// name with no dot passes the whole name, since
											// lastIndexOf gives -1 and the substring starts at 0.
											String strExt = File_List[i].substring(File_List[i].lastIndexOf(".") + 1);
											int drawableID = Utility.getDrawableID(strExt);
											fileList[j+i].icon = drawableID;
										}
									}
								}
							} else {
								fileList = new Item[(Folder_List.length + filelist.size())];
								/* Load Display objects of folders and files */
								if (Folder_List != null) {
									int j = 0;
									for (j = 0; ((j < Folder_List.length)); j++) {
										fileList[j] = new Item(Folder_List[j],
												R.drawable.item_folder);

									}
									for (int i = 0; i < filelist.size(); i++) {
										if (filelist.size() > 0) {
											fileList[j + i] = new Item(filelist.get(i), R.drawable.item_file);
											String strExt = filelist.get(i).substring(filelist.get(i).lastIndexOf(".") + 1);
											int drawableID = Utility.getDrawableID(strExt);
											fileList[j + i].icon = drawableID;
										}
									}
								}
							}
						}
						else{
							FilenameFilter file_filter = new FilenameFilter() {

								String selectedImageMime;
								public boolean accept(File dir, String filename) {
									File sel = new File(dir, filename);
									boolean isDoc = false;
									selectedImageMime = Utility.getMimeTypeFromExtension(filename);
									if ((!Utility.isSyncListing)
											&& (!strLaunchType.equalsIgnoreCase("")))
									{

										if(( selectedImageMime.indexOf("image") == -1  && selectedImageMime.indexOf("video") == -1 && selectedImageMime.indexOf("audio") == -1 && selectedImageMime.indexOf("package") == -1 && sel.exists() && sel.canRead() && sel.length()>0))
										{
											isDoc=true;
										}

									}else{

										if(( selectedImageMime.indexOf("image") == -1  && selectedImageMime.indexOf("video") == -1 && sel.exists() && sel.canRead() && sel.length()>0))
										{
											isDoc=true;
										}
									}
									return sel.isFile() && isDoc;
								}
							};
							
							
							File_List = path.list(file_filter);
							
							fileList = new Item[(Folder_List.length + File_List.length)];
							/* Load Display objects of folders and files */
							if(Folder_List != null )
							{
								int j = 0;
								for (j = 0; ((j < Folder_List.length)); j++) {
									fileList[j] = new Item(Folder_List[j],
											R.drawable.item_folder);
								}

								for(int i=0;i<File_List.length;i++){
									if(File_List.length>0){
										fileList[j+i] = new Item(File_List[i], R.drawable.item_file);
										String strExt = File_List[i].substring(File_List[i].lastIndexOf(".") + 1);
										int drawableID = Utility.getDrawableID(strExt);
										fileList[j+i].icon = drawableID;
									}
								}
							}
						}
						// Every slot was filled above, so this returns the same rows in a new
						// array.
						fileList = removeNullValues();
					}
					// The message is also sent on the unreadable-folder path, so the loading
					// dialog is removed there too.
					loadfilelistHandler.sendEmptyMessage(0);
				}		
			}
		};
		Thread threadForRegister = new Thread(rloadfiles);
		threadForRegister.start();

	}
	// Lets other screens put the cancel button back on its clear-and-close path.
	public static void isUplaodCalled(){
		isUploadCalled = true;
	}
	// Empties all four static tick lists and both file lists held by UtilityBackupAll; upload and
	// cancel call it once their selections are used or discarded.
	protected void clearAllList() {
		checkUncheckForAccssRestore.clear();
		selectAllPath.clear();
		checkUncheckList.clear();
		selectAllPathAccessRestore.clear();
		UtilityBackupAll.clearOtherfilesList();
		UtilityBackupAll.clearOtherfilesFromAccessRestore();

	}



	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_upload: {
			// Backup-all Done stores the select-all state and paths. Then, on a worker thread, it
			// deletes the existing other-file rows (status and type "3"), stores allFiles and
			// queues them again, and myuploadHandler reports and finishes.
			if (strLaunchType.equalsIgnoreCase("backupall")) {
				
				isUploadCalled = false;

				if (isforSelectAllBkp == true) {
					selectAllCount = 6;
					
					UtilityBackupAll
							.setSelectAllCountfromBackupAll(selectAllCount);
					isforSelectAllBkp = false;
				}
				UtilityBackupAll.setSelectAllPaths(selectAllPath);
				
				allFiles.size();
				showDialog(2);
				Runnable dbUpdate = new Runnable() {
					public void run() {
						UtilityBackupAll.delete_loader("3", "3");// delete the rows from uploadInfo
						UtilityBackupAll.setOtherfilesListNew(allFiles);
						
						if(Utility.isAccountCreatedNewely(getApplicationContext())){
							backupOtherFiles_thread2(getApplicationContext(),"");
						}
						else{
							backupOtherFiles_thread(getApplicationContext(),"");
						}
					}
				};
				// The database work runs off the main thread, and dialog 2 stays up until
				// myuploadHandler removes it.
				Thread t = new Thread(dbUpdate);
				t.start();
			} else {
				SharedPreferences settings = getApplicationContext()
						.getSharedPreferences("IDrivePrefFile", MODE_PRIVATE);
				String syncPrefernce = settings.getString("syncEnabled", "");
				// With sync enabled ("YES") during a sync listing, the files go to the sync upload
				// table on a worker thread and mysyncuploadHandler opens the sync screen.
				if (syncPrefernce.equals("YES") && (Utility.isSyncListing)) {
					
					showDialog(2);
					Runnable dbUpdate = new Runnable() {
						public void run() {
							clearAllList();
							
							UtilityBackupAll.getMd5_NEW(StrUploadPath, getApplicationContext(), false);
							backupSyncOtherFiles(getApplicationContext(), StrUploadPath);

						}
					};
					Thread t = new Thread(dbUpdate);
					t.start();

				} else {
					// Direct upload: a task built from the activity has no row, and isUploadCalled
					// must be false before it starts because onPreExecute, doInBackground and its
					// completion all test it to choose the upload branch; that branch also needs
					// an empty launch type.
					OtherFilesTask otherFilesTask = new OtherFilesTask(this);
					UtilityBackupAll.setOtherfilesFromAccessRestore(allFiles);
					if (Build.VERSION.SDK_INT >= 14) {
						isUploadCalled = false;
						otherFilesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new File[]{});
					}else{
						
						isUploadCalled = false;
						otherFilesTask.execute(new File[]{});
					}
				}

			}

		}
			break;

		case R.id.btn_cancel: {

			// Cancel with nothing pending discards every tick (keeping selectAllPath in select-all
			// mode 3) and the collected files, then showUploadQueue closes the screen.
			if(isUploadCalled)
			{
				clearAllList();
				if(UtilityBackupAll.getselectAllCountfrmBkp()!=3){
					selectAllPath.clear();
				}
				allFiles.clear();

				showUploadQueue();
				finish();
			}else{

				// In the Done path an empty selection stores select-all count 6 and ticks every
				// recorded item again, collecting its files, before ifDonePressed toggles them.
				if(allFiles.size()==0 && selectAllPath.size() ==0)// nothing selected when "Done" is pressed
				{
					int setCount = 6;
					UtilityBackupAll.setSelectAllCountfromBackupAll(setCount);
					for(String checkcontine : forDoneBtn)
					{
						selectAllPath.add(checkcontine);
						checkUncheckList.add(checkcontine);
						File pathInFile = new File(checkcontine);
						getFileCount(pathInFile);

					}

				}

				ifDonePressed();
				showUploadQueue();
				finish();

			}
		}
			break;

		default:
			break;

		}

	}

	// Replays forDoneBtn on the main thread: an entry found in either selection list is removed
	// and its files dropped from allFiles, and any other entry is added and its files collected.
	// If allFiles and selectAllPath both end up empty, select-all count 6 is stored and every
	// entry is added again.
	void ifDonePressed(){

		if(forDoneBtn.size()>0)
		{
			for(String checkcontine : forDoneBtn)
			{
				if(selectAllPath.contains(checkcontine) || checkUncheckList.contains(checkcontine))
				{
					selectAllPath.remove(checkcontine);
					checkUncheckList.remove(checkcontine);
					File pathInFile = new File(checkcontine);
					removeFilePath(pathInFile);

				}
				else
				{
					selectAllPath.add(checkcontine);
					checkUncheckList.add(checkcontine);
					File pathInFile = new File(checkcontine);
					getFileCount(pathInFile);
				}
			}

		}

			if(allFiles.size()==0 && selectAllPath.size() ==0)// nothing selected when "Done" is pressed
			{
				int setCount = 6;
				UtilityBackupAll.setSelectAllCountfromBackupAll(setCount);
				for(String checkcontine : forDoneBtn)
				{
					selectAllPath.add(checkcontine);
					checkUncheckList.add(checkcontine);
					File pathInFile = new File(checkcontine);
					getFileCount(pathInFile);

				}

			}
	}
	// Broadcasts the current upload count, re-enables the upload button and finishes the activity.
	private void showUploadQueue() {
		
		Utility.sendUploadCountBroadcast(getApplicationContext());
		ArrayList<String> list = Utility.getFilesForUpload(getApplicationContext(),"0");
		if(list!=null && list.size()>0)
		{
		}
		imgUpload_but.setEnabled(true);
		finish();

	}
	// Sets the row title for chosenFile through holder: the internal storage root and the
	// Environment2 card root get fixed labels by path, rows named like the card or the internal
	// folder get the same labels by name, and any other row shows its name. extPath becomes ""
	// when no secondary storage exists.
	public void storageName(String chosenFile) {
		String extSd ="";
		try {
			extPath=Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
			extSd = Environment2.getSecondaryExternalStorageDirectory().getName();
		} catch (NoSecondaryStorageException e) {
			extPath="";
			e.printStackTrace();
		}
		
		// On API 19 and later the card name is the last segment of SecondarySDcardPath.
		if(Build.VERSION.SDK_INT>=19 && SecondarySDcardPath!=null){
			extSd = SecondarySDcardPath.substring(SecondarySDcardPath.lastIndexOf("/")+1);
		}
		String intPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File extFile = new File(path + "/" + chosenFile);
		if(extFile.getAbsolutePath().equalsIgnoreCase(intPath)){
			holder.title.setText(R.string.internal_sdcard);
		}else if(extFile.getAbsolutePath().equalsIgnoreCase(extPath)){
			holder.title.setText(R.string.sdcard);
		}else if(Build.VERSION.SDK_INT>=11 && isFirstTimeLIsting && extSd.equals(chosenFile)){
			// While isFirstTimeLIsting is set, the first row named like the card is labelled as
			// the card and the flag is cleared.
			try {
				Environment2.getSecondaryExternalStorageDirectory().getAbsoluteFile();
			} catch (NoSecondaryStorageException e) {
				e.printStackTrace();
			}
			isFirstTimeLIsting=false;
			holder.title.setText(R.string.sdcard);
		}else{
			if(extSd.equals(chosenFile)){

				holder.title.setText(R.string.sdcard);
			}else if(intSdName.equals(chosenFile)){
				holder.title.setText(R.string.internal_sdcard);
			}else{
				holder.title.setText(chosenFile);
			}
			
			new File(path + "/" + chosenFile);
		}
	}
	// Adapter over a fixed Item array; getCount gives 0 for a null array, and getItem is not used
	// in the shown code.
	public class CustomListAdapter extends BaseAdapter { 
		private Item[] fileList;
		private OtherFilesUploadActivity oGetListViewActivity;

		
		public CustomListAdapter(OtherFilesUploadActivity oGetListViewActivity,
				Item[] rowItems) {
			this.oGetListViewActivity = oGetListViewActivity;
			this.fileList = rowItems;
			
		}
		public int getCount() {
			int count = 0;
			try {
				count = this.fileList.length;
			} catch (Exception e) {
			}
			return count;
		}

		public Object getItem(int index) {
			return null;
		}

		public long getItemId(int index) {
			return index;

		}
		public View getView(final int position, View oView, ViewGroup parent) {
			// A new row is inflated on every call, ignoring the recycled view, so each row keeps
			// its own holder and the position tag that onItemClick searches for.
			oView = null;
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from
			
			(oGetListViewActivity);
			oView = inflater.inflate(R.layout.row_item, null);
			holder.ckeckboxlayouty =(RelativeLayout) oView.findViewById(R.id.ckeckbox_layout);
			holder.image = (ImageView) oView.findViewById(R.id.image);
			holder.title = (TextView) oView.findViewById(R.id.title);
			holder.countNdSize = (TextView) oView.findViewById(R.id.bottom);
			holder.progressbar = (ProgressBar) oView.findViewById(R.id.progressbar_window_title);
			holder.ocheckBox = (CheckBox) oView.findViewById(R.id.checkbox);
			// The checkbox takes no clicks or focus; ticking goes through the checkbox layout
			// listener below or through a row tap.
			holder.ocheckBox.setClickable(false);
			holder.ocheckBox.setFocusable(false);
			holder.ocheckBox.setFocusableInTouchMode(false);
			holder.ocheckBox.setTag(position+""); //position
			holder.ocheckBox.setChecked(false);

			oView.setTag(holder);

			holder = (ViewHolder) oView.getTag();
			final String chosenFile = fileList[position].toString();
			// click event for  check box
			final View rowView = oView;
			holder.ckeckboxlayouty.setOnClickListener(new View.OnClickListener() {

				@Override
				
				public void onClick(View v) {
					ViewHolder viewForOnclick = (ViewHolder) rowView.getTag();
					File eachItemPath = null;
					String chosenFile = fileList[position].toString();
					
					
					// A ticked row is unticked: the item resolves to a path, is dropped from the
					// launch type's lists, and OtherFilesRemoveTask prunes its files off the main
					// thread.
					if (viewForOnclick.ocheckBox.isChecked()) {

						// The listener itself is passed so the task can restore this row. The row
						// name then maps to a path: the card name to Environment2's card path, the
						// internal name to primary storage, a name that ends SecondarySDcardPath
						// to that path (e.g. "sdcard1" ends "/storage/sdcard1"), anything else to
						// path plus name.
						OtherFilesRemoveTask otherFilesRemoveTask = new OtherFilesRemoveTask(this,
								position, viewForOnclick);
						
						//uncheck folder
						if (Build.VERSION.SDK_INT >= 11 && extSdName.equals(chosenFile)) {

							try {
								extPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
								eachItemPath = new File(extPath+"");
							} catch (NoSecondaryStorageException e) {
								e.printStackTrace();
							}
						}else if(Build.VERSION.SDK_INT>=11 && intSdName.equals(chosenFile)){

							eachItemPath = new File(""+Environment.getExternalStorageDirectory());
						}else if (Build.VERSION.SDK_INT>=11 && SecondarySDcardPath!=null && SecondarySDcardPath.endsWith(chosenFile)) {
							eachItemPath = new File(SecondarySDcardPath+"");
						}else {

							eachItemPath = new File(path + "/" + chosenFile);
						}
						// Unticking while not every row is in selectAllPath stores select-all
						// count 3 and marks the Done button to store 6.
						if (listAdapter.getCount() != selectAllPath.size()) {
							selectAllCount = 3;
							UtilityBackupAll.setSelectAllCountfromBackupAll(selectAllCount); 
							isforSelectAllBkp = true;
						}
						if (!isUploadCalled) {
							forDoneBtn.add(eachItemPath.getAbsolutePath());
						}
						if (strLaunchType.equals("backupall")) {
							
							checkUncheckList.remove(eachItemPath.getAbsolutePath());
							selectAllPath.remove(eachItemPath.getAbsolutePath());
						} else {
							
							checkUncheckForAccssRestore.remove(eachItemPath.getAbsolutePath());
							selectAllPathAccessRestore.remove(eachItemPath.getAbsolutePath());
						}
						// On API 14 and later the thread pool lets several rows work at once.
						if (Build.VERSION.SDK_INT >= 14) {
							
							otherFilesRemoveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eachItemPath);
						} else {
							
							otherFilesRemoveTask.execute(eachItemPath);
						}

						

					} else {
						//check folder
						if (Build.VERSION.SDK_INT >= 11 && extSdName.equals(chosenFile)) {
							// Ticking the card row refreshes devices first; when the card is not
							// mounted every branch unticks or toasts and returns, so no task
							// starts.
							try {
								Environment2.updateDevices();
								extPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
								if(!Environment2.getSecondaryExternalStorageState().equalsIgnoreCase("mounted"))
								{
									viewForOnclick.ocheckBox.setChecked(false);

									if(extPath!=null && extPath!=""){
										File f = new File(extPath);
										if (!f.exists()) {
											String SecondarySDcardPath = System.getenv("SECONDARY_STORAGE");
											if(SecondarySDcardPath != null)
											{
												
												if(SecondarySDcardPath.contains(":"))
												{        
												SecondarySDcardPath=SecondarySDcardPath.substring(0, SecondarySDcardPath.indexOf(":"));
												}
												File f1 = new File(SecondarySDcardPath+"/abc");
												if (!f1.exists()) {
													Toast.makeText(getApplicationContext(),R.string.nostorage, Toast.LENGTH_SHORT).show();

													return;
												}else{
													Toast.makeText(getApplicationContext(),R.string.nostorage_space_insuffi, Toast.LENGTH_SHORT).show();

													return;
												}

											}else{
												Toast.makeText(getApplicationContext(),R.string.nostorage_space_insuffi, Toast.LENGTH_SHORT).show();
												return;
											}

										}
									}else{
										Toast.makeText(getApplicationContext(),R.string.nostorage_space_insuffi, Toast.LENGTH_LONG).show();
										return;
										}

									Toast.makeText(getApplicationContext(),R.string.nostorage_space_insuffi, Toast.LENGTH_LONG).show();
									return;

								}
								eachItemPath = new File(extPath+"");
							} catch (NoSecondaryStorageException e) {
								e.printStackTrace();
							}
						}else if(Build.VERSION.SDK_INT>=11 && intSdName.equals(chosenFile)){

							  eachItemPath = new File(""+Environment.getExternalStorageDirectory());
							
						}else if (Build.VERSION.SDK_INT>=11 && SecondarySDcardPath!=null && SecondarySDcardPath.endsWith(chosenFile)) {
							eachItemPath = new File(SecondarySDcardPath+"");
						}else {
							
							eachItemPath = new File(path + "/" + chosenFile);
						}
						
						 // Task for this row; its path is recorded for Done mode and added to the
						 // launch type's lists before the walk starts.
						 OtherFilesTask otherFilesTask = new OtherFilesTask(this,
								 position, viewForOnclick ,eachItemPath);
						 if (!isUploadCalled) {
								forDoneBtn.add(eachItemPath.getAbsolutePath());
							}
						if (strLaunchType.equals("backupall")) {
							if(checkUncheckList==null){
								checkUncheckList= new ArrayList<String>();
							}
							checkUncheckList.add(eachItemPath.getAbsolutePath());
							selectAllPath.add(eachItemPath.getAbsolutePath());
						} else {
							
							checkUncheckForAccssRestore.add(eachItemPath.getAbsolutePath());
							selectAllPathAccessRestore.add(eachItemPath.getAbsolutePath());
						}
						// When every row is now in selectAllPath the select-all count becomes 1,
						// otherwise 5.
						if (listAdapter.getCount() == selectAllPath.size()) {
							UtilityBackupAll.setSelectSelectAllCount(1);
							}
						else{	

							selectAllCount = 5;
							UtilityBackupAll.setSelectAllCountfromBackupAll(selectAllCount);
						}
				
						
						UtilityBackupAll.setCheckUncheck(0);//0 - check, 2 - uncheck
						// isUploadCalled is set true before execute so the task takes the
						// row-spinner branch rather than the upload branch.
						if (Build.VERSION.SDK_INT >= 14) {
							isUploadCalled = true;
							otherFilesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{eachItemPath});
						} else {
							isUploadCalled = true;
							
							otherFilesTask.execute(new File[]{eachItemPath});
							
						}
							
						// The task is normally still running here and notifyActivityTaskCompleted
						// sets the tick; this only covers a task that has already finished.
						if(otherFilesTask.getStatus()==AsyncTask.Status.FINISHED){

							ViewHolder viewForCkeckedTrue = (ViewHolder) rowView.getTag();
							viewForCkeckedTrue.ocheckBox.setChecked(true);
						}
					}
				}// end of onclick
			});
			String absolutePath = "";
			// storageName titles the row through holder.
			if (Build.VERSION.SDK_INT >= 8) {
				storageName(chosenFile);
			} else {
				storageName(chosenFile);
			}
			holder.image.setImageResource(fileList[position].toRetnIcon());
			if(fileList[position].toRetnIcon()==R.drawable.item_folder){
				holder.ocheckBox.setVisibility(View.VISIBLE);
			}else{
				holder.ocheckBox.setVisibility(View.VISIBLE);
			}
			// Key for the tick lists: on API 17 and later the card row uses the card mount path,
			// every other row path plus name, matching what the click listener stores.
			if (Build.VERSION.SDK_INT > 16 && extSdName.equals(chosenFile)) {
				try {
					extPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
					absolutePath = extPath.toString();
				} catch (NoSecondaryStorageException e) {
					e.printStackTrace();
				}
			} else {
				File absolutePathFile = new File(path + "/" + chosenFile);
				absolutePath = absolutePathFile.getAbsolutePath();
			}
			// The launch type picks which pair of lists decides the tick; a found path also
			// enables upload.
			if (strLaunchType.equals("backupall")) {
				if (checkUncheckList.contains(absolutePath)) {

					holder.ocheckBox.setChecked(true);
					imgUpload_but.setEnabled(true);
				} else if (selectAllPath.contains(absolutePath)) {
					imgUpload_but.setEnabled(true);
					holder.ocheckBox.setChecked(true);
				} else {
					holder.ocheckBox.setChecked(false);
				}
			} else {

				if (checkUncheckForAccssRestore.contains(absolutePath)){
					holder.ocheckBox.setChecked(true);
					imgUpload_but.setEnabled(true);
				} else if (selectAllPathAccessRestore.contains(absolutePath)) {
					imgUpload_but.setEnabled(true);
					holder.ocheckBox.setChecked(true);
				}else{
					holder.ocheckBox.setChecked(false);
					
				}

			}

			// Upload is enabled while files are collected; with none it is disabled, except in
			// backup-all select-all mode 3, where its state is left as is.
			if (allFiles.size() > 0) {
				imgUpload_but.setEnabled(true);
			} else {
				if (UtilityBackupAll.getselectAllCountfrmBkp() == 3 && strLaunchType.equals("backupall")) {
					

				} else {
					imgUpload_but.setEnabled(false);
				}
			}
			return oView;
		}

}
	 
	// One per inflated row, stored as the row's tag so the click listener can reach its checkbox
	// and spinner.
	static class ViewHolder {
		TextView title;// title
		RelativeLayout ckeckboxlayouty;// title layout
		TextView countNdSize;// contents
		ImageView image;// icon
		ProgressBar progressbar;
		CheckBox ocheckBox;
	}
	// A row: display name, also returned by toString, which getView uses as the file name, and an
	// icon resource id.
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

		public Integer toRetnIcon() {
			return icon;
		}
	}
	

	// Unticks one row off the main thread: swaps the checkbox for a spinner, removes the item's
	// files from allFiles, stores allFiles with UtilityBackupAll, then brings back an unticked
	// checkbox.
	public class OtherFilesRemoveTask extends AsyncTask<File, Void, String> {

		private View.OnClickListener listner;
		private ViewHolder holder;
		private int position;

		public OtherFilesRemoveTask(View.OnClickListener onClickListener,
				int position, ViewHolder viewForonClick) {
			this.listner = onClickListener;
			this.position = position;
			this.holder = viewForonClick;
		}

		@Override
		protected void onPreExecute() {

			holder.ocheckBox.setVisibility(View.GONE);
			holder.progressbar.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(File... params) {
			allFiles.size();
			if (params[0] != null) {

				// Exceptions during the walk are swallowed, so the row is restored even if pruning
				// stops part way.
				try {
					removeFilePath(params[0]);
				} catch (Exception e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			allFiles.size();
			// Stores the pruned allFiles with UtilityBackupAll so other screens see the reduced
			// selection.
			UtilityBackupAll.setOtherfilesListNew(allFiles);

			notifyActivityTaskCompleted();
		}

		private void notifyActivityTaskCompleted() {
			if (null != listner) {
				
				holder.progressbar.setVisibility(View.INVISIBLE);
				holder.ocheckBox.setVisibility(View.VISIBLE);
				holder.ocheckBox.setChecked(false);
				// Upload ends disabled only when allFiles is empty and isUploadCalled is true.
				if (allFiles.size() > 0 && isUploadCalled) {
					imgUpload_but.setEnabled(true);
				} else if (allFiles.size() > 0 && !isUploadCalled) {
					imgUpload_but.setEnabled(true);
				}else if(allFiles.size() == 0 && !isUploadCalled)
				{
					imgUpload_but.setEnabled(true);
				}
				else {
					imgUpload_but.setEnabled(false);
				}
				
			}

		}

	}

	// Runs in one of two modes chosen by strLaunchType and isUploadCalled: with an empty launch
	// type and isUploadCalled false it queues everything through upload() behind dialog 2,
	// otherwise it collects the files under one row's path behind that row's spinner.
	public class OtherFilesTask extends AsyncTask<File, Void, String> {

		private File eachItemPath;
		private View.OnClickListener listner;
		private ViewHolder holder;
		private int position;
		private OtherFilesUploadActivity activity;
		
		/**
		 * Upload-mode constructor: holder and listner stay null, so only the upload branch may run
		 * with it.
		 */
		private OtherFilesTask(OtherFilesUploadActivity activity) {
            this.activity = activity;
        }
		private OtherFilesTask(View.OnClickListener onClickListener,
				int position, ViewHolder viewForonClick, File eachItemPath) {
			this.listner = onClickListener;
			this.position = position;
			this.holder = viewForonClick;
			this.eachItemPath = eachItemPath;
		}

		@Override
		protected void onPreExecute() {

			// Upload mode shows the blocking dialog; row mode hides the row's checkbox behind its
			// spinner.
			if (strLaunchType.equals("")&& !isUploadCalled) {
				showDialog(2);
			} else {
				holder.ocheckBox.setVisibility(View.GONE);
				holder.progressbar.setVisibility(View.VISIBLE);

			}

			// Cancel is disabled while the task runs; only the row branch of the completion turns
			// it back on.
			imgCancel_but.setEnabled(false);

		}

		@Override
		protected String doInBackground(File... params) {
			// The upload branch clears the tick lists after queuing; the row branch swallows walk
			// errors so the row is still restored.
			if (strLaunchType.equals("")&& !isUploadCalled) {
				upload();
				clearAllList();
			} else {
					
				try {
					if (params[0] != null) {
						getFileCount(params[0]);
					}
				} catch (Exception e) {
				}
			}
			
			return null;

		}

		@Override
		protected void onPostExecute(String result) {
			// Clears the md5 list used for the checks and reports when upload() queued nothing.
			UtilityBackupAll.clearMd5Checklist();
			if(showtoast)
			{
				showtoast=false;
				Toast.makeText(getApplicationContext(), R.string.no_other_files_queued, Toast.LENGTH_SHORT).show();
			}
			notifyActivityTaskCompleted();
		}

		private void notifyActivityTaskCompleted() {
			if (strLaunchType.equals("")&& !isUploadCalled) {
				removeDialog(2);
			} else {
				if (null != listner) {
					holder.progressbar.setVisibility(View.INVISIBLE);
					holder.ocheckBox.setVisibility(View.VISIBLE);
					try {
						extPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
					} catch (NoSecondaryStorageException e) {
						e.printStackTrace();
					}
					// A card row whose walk leaves allFiles empty shows an insufficient-space
					// toast and stays unticked; any other row is ticked.
					if(extPath.equals(eachItemPath.getAbsolutePath()) && allFiles.size()==0)
					{
						Toast.makeText(getApplicationContext(),R.string.nostorage_space_insuffi, Toast.LENGTH_SHORT).show();
					}
					else{
						holder.ocheckBox.setChecked(true);
					}
					if (allFiles.size() > 0 && isUploadCalled) {
						imgUpload_but.setEnabled(true);
					} else if (allFiles.size() == 0 && !isUploadCalled) {
						imgUpload_but.setEnabled(true);
					} else if (allFiles.size() > 0){
						imgUpload_but.setEnabled(true);
					}

					imgCancel_but.setEnabled(true);
					forCountDispla.clear();
					allFiles.size();
				}
			}

		}
	}
	        // Queues each file in allFiles under strCommonPath after checking it against the md5
	        // list for that remote path, and returns a count of queued work. Images and videos get
	        // a thumbnail MD5 and end marked as already uploaded, audio gets no checksum and is
	        // queued, and other files use the String.hashCode of modified time, size and name,
	        // skipped when the md5 list holds that value. Example: time "1700", size "12" and name
	        // "a.txt" hash the string "170012a.txt".
	        public int backupOtherFiles(Context context,String strCommonPath) {
		        
				int count =0;
				String strtype = "";
				String checksum = "";
				Hashtable<String, String> imageid =null;
				Hashtable<String, String> videoid=null;
				boolean isalreadyupload=false;

				// Refreshes the md5 list for the remote path before any file is checked against
				// it.
				UtilityBackupAll.getMd5_NEW(strCommonPath, getApplicationContext(),false);

				
				imageid = UtilityBackupAll.getCursorForPhotos_id(context);
				videoid = UtilityBackupAll.getCursorForVideos_id(context);


				if(allFiles!=null)
				{
					for(int i=0;i<allFiles.size();i++)
					{
						isalreadyupload = false;
						String selectedImagePath = allFiles.get(i);

						SharedPreferences settings = getApplicationContext().getSharedPreferences(
								"IDrivePrefFile", MODE_PRIVATE);
						Utility.getdeviceModel_deviceId(context);
						Uri imageuri = Uri.fromFile(new File(selectedImagePath));
						String selectedImageName = selectedImagePath.substring(selectedImagePath.lastIndexOf("/") + 1);
						String selectedImageMime = Utility.getMimeTypeFromExtension(selectedImageName);

						String selectedImageSize = Utility.getFileSize(selectedImagePath);
						int fORNT = Utility.rotationForImage(context, imageuri);
						checksum ="";
						String bucketnamePath;
						bucketnamePath = selectedImagePath.replace("/" + selectedImageName, "");
						String bucketname = bucketnamePath.substring(bucketnamePath.lastIndexOf("/") + 1);
						
						if(selectedImageMime==null)
						{
							selectedImageMime="";
						}
						String strExtension;
						if(selectedImageMime.indexOf("image")!=-1)
						{
	
							strtype = "3";
							try {
								// A failure leaves checksum as "" for this file.
								checksum = GetMd5FromThumbnail.getMD5(context, selectedImagePath,imageid.get(selectedImagePath), Utility.getMimeTypeFromExtension(selectedImagePath));


							} catch (Exception e) {
								e.printStackTrace();
							}
							strExtension = selectedImageName.substring(
									selectedImageName.lastIndexOf(".") + 1);
							final String capsExt = strExtension.toUpperCase();
							String tempstrfileName = selectedImageName.substring(0,selectedImageName.lastIndexOf("."));
							String strfileName_withcaps = (tempstrfileName + "." + capsExt);

							UtilityBackupAll.getmd5List().containsValue(checksum);
							isalreadyupload = true;
							
						
						}
						else if(selectedImageMime.indexOf("video")!=-1)
						{
	
							strtype = "3";
							try {
								checksum = GetMd5FromThumbnail.getMD5(context, selectedImagePath,videoid.get(selectedImagePath), Utility.getMimeTypeFromExtension(selectedImagePath));


							} catch (Exception e) {
								e.printStackTrace();
							}
							UtilityBackupAll.getmd5List().containsValue(checksum);
							isalreadyupload = true;
						
						}
						else if (selectedImageMime.indexOf("audio") != -1) {
							strtype = "3";//for  music
						}
						else
						{
							
							String hashcode = Utility.getFileLMD(selectedImagePath) + selectedImageSize+selectedImageName;
							checksum=String.valueOf(hashcode.hashCode());
							strtype = "3";//for all other types of files
							if (UtilityBackupAll.getmd5List().containsValue(checksum)) {
								
								isalreadyupload = true;
							}
						}
						
							
						if(!isalreadyupload)
						{
							count++;
							// Row fields by position: name, local path, remote path, rotation,
							// size, "3" (other files), time, "1", type, checksum, user name, "0";
							// insertDataToUploadTable takes them in this order.
							ArrayList<String> datalist = new ArrayList<String>();
							datalist.add(selectedImageName);
							datalist.add(selectedImagePath);
							datalist.add(strCommonPath);
							datalist.add(fORNT+"");
							datalist.add(selectedImageSize);
							datalist.add("3");//3-OtherFiles
							datalist.add(Utility.getCurrentTimeinlong().toString());
							datalist.add("1");
							datalist.add(strtype);
							datalist.add(checksum);
							
							datalist.add(settings.getString("username", ""));
							datalist.add("0");
							
							//check from the DB if exists any entry for same path and filename (prior to upload) 
							if(!Utility.checkUploadFileExists(context,selectedImagePath,"0",strCommonPath))
							{ 
								UtilityBackupAll.insertDataToUploadTable(datalist,getApplicationContext());
								count++;
							}
						}  
					}
				return count;
				}
				return count;

			}

	        // Variant for newly created accounts: browseFolder refreshes the MD5 table for
	        // strCommonPath, then every file, whatever its type, gets the modified-time, size and
	        // name hash and is skipped when the MD5 table has that remote file path with that
	        // checksum.
	        public int backupOtherFiles2(Context context,String strCommonPath) {
		        
				int count =0;
				String strtype = "";
				String checksum = "";
				boolean isalreadyupload=false;




				getBrowseFolderResultFromServer(getApplicationContext(), strCommonPath);

				if(allFiles!=null)
				{
					for(int i=0;i<allFiles.size();i++)
					{
						isalreadyupload = false;
						String selectedImagePath = allFiles.get(i);

						SharedPreferences settings = getApplicationContext().getSharedPreferences(
								"IDrivePrefFile", MODE_PRIVATE);

						Uri imageuri = Uri.fromFile(new File(selectedImagePath));
						String selectedImageName = selectedImagePath.substring(selectedImagePath.lastIndexOf("/") + 1);

						String selectedImageSize = Utility.getFileSize(selectedImagePath);
						int fORNT = Utility.rotationForImage(context, imageuri);

						String bucketnamePath;
						bucketnamePath = selectedImagePath.replace("/" + selectedImageName, "");
						String bucketname = bucketnamePath.substring(bucketnamePath.lastIndexOf("/") + 1);
						
					

						String hashcode = Utility.getFileLMD(selectedImagePath) + selectedImageSize+selectedImageName;
						checksum=String.valueOf(hashcode.hashCode());
						strtype = "3";//for all other types of files

						String filepath;
						// The remote file path is joined with one slash: "/Docs" and "a.txt" give
						// "/Docs/a.txt", "/" and "a.txt" give "/a.txt".
						if(!strCommonPath.endsWith("/")){
							filepath = strCommonPath + "/" + selectedImageName;

						}else{
							filepath = strCommonPath + selectedImageName;

						}
						isalreadyupload = Utility.isFileExists_filepath_MD5table(context, filepath, checksum);

						
							
						if(!isalreadyupload)
						{
							count++;
							ArrayList<String> datalist = new ArrayList<String>();
							datalist.add(selectedImageName);
							datalist.add(selectedImagePath);
							datalist.add(strCommonPath);
							datalist.add(fORNT+"");
							datalist.add(selectedImageSize);
							datalist.add("3");
							datalist.add(Utility.getCurrentTimeinlong().toString());
							datalist.add("1");
							datalist.add(strtype);
							datalist.add(checksum);
							
							datalist.add(settings.getString("username", ""));
							datalist.add("0");
							
							//check from the DB if exists any entry for same path and filename (prior to upload) 
							if(!Utility.checkUploadFileExists(context,selectedImagePath,"0",strCommonPath))
							{ 
								UtilityBackupAll.insertDataToUploadTable(datalist,getApplicationContext());
								count++;
							}
						}  
					}
				return count;
				}
				return count;

			}
	    // Backup-all requeue on a worker thread: refreshes the MD5 rows under the device's remote
	    // folder from the md5 tree and loads them into lookups. Each entry of allFiles is then
	    // placed under a remote folder chosen by kind and gets a row unless it is already known.
	    // Ends by messaging myuploadHandler.
	    public void backupOtherFiles_thread(Context context,String strCommonPath) {
	    	
			
			String strtype = "";
			String checksum = "";
			boolean isalreadyupload=false;
			Hashtable<String, String> imageid =null;
			Hashtable<String, String> videoid=null;
			int no_rows;
			imageid = UtilityBackupAll.getCursorForPhotos_id(context);
			videoid = UtilityBackupAll.getCursorForVideos_id(context);
			int count = 0;

			String folderpath = "/"+Utility.getdeviceModel_deviceId(getApplicationContext())+"/";
			
			
			// Local MD5 rows under the device folder; their count is sent to the server as
			// client_md5_count, or "0" when there are none.
			Cursor cur1 = Utility.get_files_commonpath(getApplicationContext(),folderpath);
			if(cur1!=null)
			{
				no_rows = cur1.getCount();
			}
			else
			{
				no_rows=0;
			}
			
			// get md5 files from server based on commonpath
			if(no_rows > 0){
				getMd5tree1(folderpath,getApplicationContext(),no_rows+"", cur1);
					
			}else{
				getMd5tree1(folderpath,getApplicationContext(),"0", cur1);
			}
			// getMd5tree1 may already have closed this cursor, so the close is wrapped.
			if(cur1!=null)
			{
				try{
				cur1.close();
				}
				catch (Exception e) {
				}
			
			}
			


			
			
			// Builds two lookups from all MD5 rows: lowercased file path to checksum, and
			// lowercased folder path to its list of checksums.
			Cursor cur = Utility.get_filepath_checksumMD5table(context);								
			HashMapEntitiy oHashMapEntitiy = new HashMapEntitiy();

			if(cur!=null && cur.getCount()>0){

				oHashMapEntitiy.clearmd5CheckBackupALL();
				oHashMapEntitiy.clearMd5ChecklistForCommonPath();
				cur.moveToFirst();
				do{
					//Will be used to compare with server response.
					String filepath = cur.getString(cur.getColumnIndex("md5filepath")).toLowerCase();
					String commonpath = cur.getString(cur.getColumnIndex("md5filecommonpath")).toLowerCase();
					String md5checksum = cur.getString(cur.getColumnIndex("md5filechecksum"));
					oHashMapEntitiy.addtomd5CheckBackupALL(md5checksum, filepath);

					//Will be used to check if given checksum from md5 folder exists in db.
					if(oHashMapEntitiy.conatainsPath(commonpath)){
						ArrayList<String> list = oHashMapEntitiy.getMd5ChecklistForCommonPath(commonpath);
						list.add(md5checksum);
						oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath, list);
					}else{
						ArrayList<String> list = new ArrayList<String>();
						list.add(md5checksum);
						oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath, list);
					}

				}while(cur.moveToNext());
			}
			if(cur!=null)
			{
				cur.close();
			}
			
			if(allFiles!=null)
			{
				for(int i=0;i<allFiles.size();i++)
				{
					isalreadyupload = true;
					String uploadPath = "";
					String selectedImagePath = allFiles.get(i);
					String deviceModel =Utility.getdeviceModel_deviceId(context);

					Uri imageuri = Uri.fromFile(new File(selectedImagePath));
					String selectedImageName = selectedImagePath.substring(selectedImagePath.lastIndexOf("/") + 1);
					String ext = selectedImageName.substring(selectedImageName.lastIndexOf(".") + 1);
					String selectedImageMime = Utility.getMimeTypeFromExtension(selectedImageName);

					String selectedImageSize = Utility.getFileSize(selectedImagePath);
					int fORNT = Utility.rotationForImage(context, imageuri);
					checksum ="";
					String bucketnamePath;
					
					// Folder part before "/name", e.g. /sdcard/DCIM/Cam/x.jpg gives
					// /sdcard/DCIM/Cam, whose last segment "Cam" is the bucket.
					bucketnamePath = selectedImagePath.substring(0,selectedImagePath.lastIndexOf(selectedImageName)-1);
					
					String bucketname = bucketnamePath.substring(bucketnamePath.lastIndexOf("/") + 1);
					
					if(selectedImageMime==null)
					{
						selectedImageMime="";
					}
				    String strLowerCase_commonPath = "";
					String strLowerCase_fileName = null;
					// Remote folder by kind: images go to /<device>/Photos/<bucket>, videos to
					// Videos, audio to Music, .apk files to /<device>/Apps, anything else to
					// /<device>/Other Files plus the trimmed local folder. Images and videos use a
					// thumbnail MD5, audio and apk files their size string, others the
					// time-size-name hash.
					if(selectedImageMime.indexOf("image")!=-1)
					{
						
						if(uploadPath.equalsIgnoreCase("")){
							uploadPath = "/"+deviceModel+"/Photos/"+bucketname;
							
						}
						strtype = "3";
						try {
							checksum = GetMd5FromThumbnail.getMD5(context, selectedImagePath,imageid.get(selectedImagePath), Utility.getMimeTypeFromExtension(selectedImagePath));


						} catch (Exception e) {
							e.printStackTrace();
						}
						strLowerCase_commonPath = uploadPath.toLowerCase();
						 strLowerCase_fileName = selectedImageName.toLowerCase();
						// Known when the lowercased remote file path maps to an equal checksum,
						// ignoring case; otherwise known when the checksum appears anywhere in
						// that folder's list. Apk files skip the folder-list check.
						if(oHashMapEntitiy.conatainsPath(strLowerCase_commonPath+"/"+strLowerCase_fileName))
						{
							
							if(oHashMapEntitiy.getmd5PathChecksum(strLowerCase_commonPath+"/"+strLowerCase_fileName).equalsIgnoreCase(checksum))
							{
								isalreadyupload = true;
							}
							else{
								isalreadyupload = false;
								// check already sent for upload but still not processed with new checksum
								ArrayList<String> list = oHashMapEntitiy.getMd5ChecklistForCommonPath(strLowerCase_commonPath);
								if(list==null){
									list = new ArrayList<String>();
								}
								if(list.contains(checksum)){
									isalreadyupload=true;
								}
								else{
									isalreadyupload = false;
								}
							}
							
						}else{		
								isalreadyupload = false;
								// check already sent for upload but still not processed with new checksum
								ArrayList<String> list = oHashMapEntitiy.getMd5ChecklistForCommonPath(strLowerCase_commonPath);
								if(list==null){
									list = new ArrayList<String>();
								}
								if(list.contains(checksum)){
									isalreadyupload=true;
								}
								else{
									isalreadyupload = false;
								}

								
						}

					}
					else if(selectedImageMime.indexOf("video") != -1)
					{
						if(uploadPath.equalsIgnoreCase("")){
							uploadPath = "/"+deviceModel+"/Videos/"+bucketname;
						}
						strtype = "3";
						try {
							checksum = GetMd5FromThumbnail.getMD5(context, selectedImagePath,videoid.get(selectedImagePath), Utility.getMimeTypeFromExtension(selectedImagePath));


						} catch (Exception e) {
							e.printStackTrace();
						}
						strLowerCase_commonPath = uploadPath.toLowerCase();
						strLowerCase_fileName = selectedImageName.toLowerCase();
						if(oHashMapEntitiy.conatainsPath(strLowerCase_commonPath+"/"+strLowerCase_fileName))
						{
							if(oHashMapEntitiy.getmd5PathChecksum(strLowerCase_commonPath+"/"+strLowerCase_fileName).equalsIgnoreCase(checksum))
							{
								isalreadyupload = true;
							}
							else{
								isalreadyupload = false;
								// check already sent for upload but still not processed with new checksum
								ArrayList<String> list = oHashMapEntitiy.getMd5ChecklistForCommonPath(strLowerCase_commonPath);
								if(list==null){
									list = new ArrayList<String>();
								}
								if(list.contains(checksum)){
									isalreadyupload=true;
								}
								else{
									isalreadyupload = false;
								}
							}
							
						}else{
								isalreadyupload = false;
								// check already sent for upload but still not processed with new checksum
								ArrayList<String> list = oHashMapEntitiy.getMd5ChecklistForCommonPath(strLowerCase_commonPath);
								if(list==null){
									list = new ArrayList<String>();
								}
								if(list.contains(checksum)){
									isalreadyupload=true;
								}
								else{
									isalreadyupload = false;
								}

						}

					}
					else if (selectedImageMime.indexOf("audio") != -1) {
	
						if(uploadPath.equalsIgnoreCase("")){
							uploadPath = "/"+deviceModel+"/Music/"+bucketname;
						}

						strtype = "3";//for  music
						 strLowerCase_commonPath = uploadPath.toLowerCase();
						 strLowerCase_fileName = selectedImageName.toLowerCase();
						checksum = selectedImageSize;
						if(oHashMapEntitiy.conatainsPath(strLowerCase_commonPath+"/"+strLowerCase_fileName))
						{
							if(oHashMapEntitiy.getmd5PathChecksum(strLowerCase_commonPath+"/"+strLowerCase_fileName).equalsIgnoreCase(checksum))
							{
								isalreadyupload = true;
							}
							else{
								isalreadyupload = false;
								// check already sent for upload but still not processed with new checksum
								ArrayList<String> list = oHashMapEntitiy.getMd5ChecklistForCommonPath(strLowerCase_commonPath);
								if(list==null){
									list = new ArrayList<String>();
								}
								if(list.contains(checksum)){
									isalreadyupload=true;
								}
								else{
									isalreadyupload = false;
								}

							}
						}
						else{
								isalreadyupload = false;
								// check already sent for upload but still not processed with new checksum
								ArrayList<String> list = oHashMapEntitiy.getMd5ChecklistForCommonPath(strLowerCase_commonPath);
								if(list==null){
									list = new ArrayList<String>();
								}
								if(list.contains(checksum)){
									isalreadyupload=true;
								}
								else{
									isalreadyupload = false;
								}

						}

					}else if (ext.equalsIgnoreCase("apk")){
						
						if(uploadPath.equalsIgnoreCase("")){
							uploadPath = "/"+deviceModel+"/Apps";
						}
						
						strtype = "3";//for  Apk
						 strLowerCase_commonPath = uploadPath.toLowerCase();
						 strLowerCase_fileName = selectedImageName.toLowerCase();
						checksum = selectedImageSize;
						if(oHashMapEntitiy.conatainsPath(strLowerCase_commonPath+"/"+strLowerCase_fileName))
						{
							if(oHashMapEntitiy.getmd5PathChecksum(strLowerCase_commonPath+"/"+strLowerCase_fileName).equalsIgnoreCase(checksum))
							{
								isalreadyupload = true;

							}
							else{
								isalreadyupload = false;
							}	
						}else{
								isalreadyupload = false;
						}

					}else{

						if(uploadPath.equalsIgnoreCase("")){
							String filePathWithoutFileName = selectedImagePath.substring(0,selectedImagePath.lastIndexOf("/"));
							uploadPath = "/"+deviceModel+"/Other Files"+UtilityBackupAll.getTrimedPath(getApplicationContext(),filePathWithoutFileName);
						}
						
						strtype = "3";//for all other types of files
						String hashcode = Utility.getFileLMD(selectedImagePath) + selectedImageSize+selectedImageName;
						checksum=String.valueOf(hashcode.hashCode());
						 strLowerCase_commonPath = uploadPath.toLowerCase();
						 strLowerCase_fileName = selectedImageName.toLowerCase();
						if(oHashMapEntitiy.conatainsPath(strLowerCase_commonPath+"/"+strLowerCase_fileName))
						{
							if(oHashMapEntitiy.getmd5PathChecksum(strLowerCase_commonPath+"/"+strLowerCase_fileName).equalsIgnoreCase(checksum))
							{
								isalreadyupload = true;
							}
							else{
								isalreadyupload = false;
								// check already sent for upload but still not processed with new checksum
								ArrayList<String> list = oHashMapEntitiy.getMd5ChecklistForCommonPath(strLowerCase_commonPath);
								if(list==null){
									list = new ArrayList<String>();
								}
								if(list.contains(checksum)){
									isalreadyupload=true;
								}
								else{
									isalreadyupload = false;
								}

							}
						}
						else{
								isalreadyupload = false;
								
								ArrayList<String> list = oHashMapEntitiy.getMd5ChecklistForCommonPath(strLowerCase_commonPath);
								if(list==null){
									list = new ArrayList<String>();
								}
								if(list.contains(checksum)){
									isalreadyupload=true;
								}
								else{
									isalreadyupload = false;
								}

						}
					}

					if(!isalreadyupload)
					{
						

						// Also skipped when a queue row already has this remote path and checksum,
						// and the insert is further guarded by the local path and remote path
						// check.
						Boolean isfilepresentinQueue = Utility.CheckUploadFileExists_uploadPathChecksumCheck(context,uploadPath,checksum,"3");
						if(!isfilepresentinQueue){
						
							count++;
							ArrayList<String> datalist = new ArrayList<String>();
							datalist.add(selectedImageName);
							datalist.add(selectedImagePath);
							datalist.add(uploadPath);
							datalist.add(fORNT+"");
							datalist.add(selectedImageSize);
							datalist.add("3");//3-OtherFiles
							datalist.add(Utility.getCurrentTimeinlong().toString());
							datalist.add("1");
							datalist.add(strtype);
							datalist.add(checksum);
							
							SharedPreferences settings = getApplicationContext().getSharedPreferences(
									"IDrivePrefFile", MODE_PRIVATE);
							datalist.add(settings.getString("username", ""));
							datalist.add("0");
							

							if(!Utility.checkUploadFileExists(context,selectedImagePath,"3",uploadPath))
							{						
								UtilityBackupAll.insertDataToUploadTable(datalist,context);
							}

						}
					} 
				}
				
			}
			// The lookups are emptied before the handler message.
			oHashMapEntitiy.clearmd5CheckBackupALL();
			oHashMapEntitiy.clearMd5ChecklistForCommonPath();
			myuploadHandler.sendEmptyMessage(0);
		
		}
	    
	    // Variant for newly created accounts: a searchFiles query for "*.*" under the device's
	    // Other Files folder refreshes the MD5 table. Every file is then treated as an other file
	    // with the time-size-name hash and goes through the same checks.
	    public void backupOtherFiles_thread2(Context context,String strCommonPath) {
	    	
			int count = 0;

			String folderpath = "/"+Utility.getdeviceModel_deviceId(getApplicationContext());
			
			
			
			// get md5 files from server based on commonpath
			getSearchResultFromServer(getApplicationContext(),folderpath+"/Other Files", "*.*");
					
			Cursor cur = Utility.get_filepath_checksumMD5table(context);								
			HashMapEntitiy oHashMapEntitiy = new HashMapEntitiy();

			if(cur!=null && cur.getCount()>0){

				oHashMapEntitiy.clearmd5CheckBackupALL();
				oHashMapEntitiy.clearMd5ChecklistForCommonPath();
				cur.moveToFirst();
				do{
					//Will be used to compare with server response.
					String filepath = cur.getString(cur.getColumnIndex("md5filepath")).toLowerCase();
					String commonpath = cur.getString(cur.getColumnIndex("md5filecommonpath")).toLowerCase();
					String md5checksum = cur.getString(cur.getColumnIndex("md5filechecksum"));
					oHashMapEntitiy.addtomd5CheckBackupALL(md5checksum, filepath);

					//Will be used to check if given checksum from md5 folder exists in db.
					if(oHashMapEntitiy.conatainsPath(commonpath)){
						ArrayList<String> list = oHashMapEntitiy.getMd5ChecklistForCommonPath(commonpath);
						list.add(md5checksum);
						oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath, list);
					}else{
						ArrayList<String> list = new ArrayList<String>();
						list.add(md5checksum);
						oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath, list);
					}

				}while(cur.moveToNext());
			}
			if(cur!=null)
			{
				cur.close();
			}
			
			if(allFiles!=null)
			{
				for(int i=0;i<allFiles.size();i++)
				{
					boolean isalreadyupload = true;
					String uploadPath = "";
					String checksum ="";
					String selectedImagePath = allFiles.get(i);
					String deviceModel =Utility.getdeviceModel_deviceId(context);

					Uri imageuri = Uri.fromFile(new File(selectedImagePath));
					String selectedImageName = selectedImagePath.substring(selectedImagePath.lastIndexOf("/") + 1);
					String ext = selectedImageName.substring(selectedImageName.lastIndexOf(".") + 1);
					String selectedImageMime = Utility.getMimeTypeFromExtension(selectedImageName);
					String selectedImageSize = Utility.getFileSize(selectedImagePath);
					int fORNT = Utility.rotationForImage(context, imageuri);
					String bucketnamePath;
					bucketnamePath = selectedImagePath.substring(0,selectedImagePath.lastIndexOf(selectedImageName)-1);
					String bucketname = bucketnamePath.substring(bucketnamePath.lastIndexOf("/") + 1);
					


					if(uploadPath.equalsIgnoreCase("")){
						String filePathWithoutFileName = selectedImagePath.substring(0,selectedImagePath.lastIndexOf("/"));
						uploadPath = "/"+deviceModel+"/Other Files"+UtilityBackupAll.getTrimedPath(getApplicationContext(),filePathWithoutFileName);
					}

						
						String strtype = "3";//for all other types of files
						String hashcode = Utility.getFileLMD(selectedImagePath) + selectedImageSize+selectedImageName;
						checksum=String.valueOf(hashcode.hashCode());
						String strLowerCase_commonPath = uploadPath.toLowerCase();
						String strLowerCase_fileName = selectedImageName.toLowerCase();
						if(oHashMapEntitiy.conatainsPath(strLowerCase_commonPath+"/"+strLowerCase_fileName))
						{
							if(oHashMapEntitiy.getmd5PathChecksum(strLowerCase_commonPath+"/"+strLowerCase_fileName).equalsIgnoreCase(checksum))
							{
								isalreadyupload = true;
							}
							else{
								isalreadyupload = false;
								// check already sent for upload but still not processed with new checksum
								ArrayList<String> list = oHashMapEntitiy.getMd5ChecklistForCommonPath(strLowerCase_commonPath);
								if(list==null){
									list = new ArrayList<String>();
								}
								if(list.contains(checksum)){
									isalreadyupload=true;
								}
								else{
									isalreadyupload = false;
								}

							}
						}
						else{
								isalreadyupload = false;
								
								ArrayList<String> list = oHashMapEntitiy.getMd5ChecklistForCommonPath(strLowerCase_commonPath);
								if(list==null){
									list = new ArrayList<String>();
								}
								if(list.contains(checksum)){
									isalreadyupload=true;
								}
								else{
									isalreadyupload = false;
								}

						}

					if(!isalreadyupload)
					{
						

						Boolean isfilepresentinQueue = Utility.CheckUploadFileExists_uploadPathChecksumCheck(context,uploadPath,checksum,"3");
						if(!isfilepresentinQueue){
						
							count++;
							ArrayList<String> datalist = new ArrayList<String>();
							datalist.add(selectedImageName);
							datalist.add(selectedImagePath);
							datalist.add(uploadPath);
							datalist.add(fORNT+"");
							datalist.add(selectedImageSize);
							datalist.add("3");//3-OtherFiles
							datalist.add(Utility.getCurrentTimeinlong().toString());
							datalist.add("1");
							datalist.add(strtype);
							datalist.add(checksum);
							
							SharedPreferences settings = getApplicationContext().getSharedPreferences(
									"IDrivePrefFile", MODE_PRIVATE);
							datalist.add(settings.getString("username", ""));
							datalist.add("0");
							

							if(!Utility.checkUploadFileExists(context,selectedImagePath,"3",uploadPath))
							{						
								UtilityBackupAll.insertDataToUploadTable(datalist,context);
							}

						}
					} 
				}
				
			}
			oHashMapEntitiy.clearmd5CheckBackupALL();
			oHashMapEntitiy.clearMd5ChecklistForCommonPath();
			myuploadHandler.sendEmptyMessage(0);
		
		}
	 
	    // Runs on the main thread after a backup-all requeue: removes dialog 2, updates the
	    // summary with the queued count or toasts when there is none, clears the md5 list and
	    // finishes.
	    public Handler myuploadHandler = new Handler(){
			public void handleMessage(Message msge) {
				removeDialog(2);
				Cursor cFiles = Utility.getFilesForUpload_status_filetype(getApplicationContext(), "3", "3");
				if(cFiles.getCount()>0)
				{
					UtilityBackupAll.settext_Type(getResources().getString(R.string.otherfiles),cFiles.getCount()+getResources().getString(R.string.suffix_files_queued));
					Utility.sendbroadcastForUpdate(getApplicationContext(),"8");
				}
				else if(cFiles.getCount()==0)
				{
					Toast.makeText(getApplicationContext(), R.string.no_other_files_queued, Toast.LENGTH_SHORT).show();
				}
				
				if(cFiles!=null)
				{
					cFiles.close();
				}
				UtilityBackupAll.clearMd5Checklist();
				finish();
			}
		};
		// Sync upload: checks images and videos by file name against the md5 list under
		// strCommonPath, queues everything else into the sync table, then posts to
		// mysyncuploadHandler.
		public void backupSyncOtherFiles( Context context,
				String strCommonPath) {
			int count = 0;
			String strtype = "";
			String checksum = "";
			boolean isalreadyupload = false;
			Hashtable<String, String> imageid =null;
			Hashtable<String, String> videoid=null;
			
			imageid = UtilityBackupAll.getCursorForPhotos_id(context);
			videoid = UtilityBackupAll.getCursorForVideos_id(context);


				for(int i=0;i<allFiles.size();i++)
				{
					isalreadyupload = false;
					String selectedImagePath = allFiles.get(i);

					SharedPreferences settings = getApplicationContext().getSharedPreferences(
							"IDrivePrefFile", MODE_PRIVATE);
					Utility.getdeviceModel_deviceId(context);
					Uri imageuri = Uri.fromFile(new File(selectedImagePath));
					String selectedImageName = selectedImagePath.substring(selectedImagePath.lastIndexOf("/") + 1);
					String selectedImageMime = Utility.getMimeTypeFromExtension(selectedImageName);
					String selectedImageSize = Utility.getFileSize(selectedImagePath);
					int fORNT = Utility.rotationForImage(context, imageuri);
					checksum ="";
					String bucketnamePath;
					bucketnamePath = selectedImagePath.replace("/" + selectedImageName, "");
					String bucketname = bucketnamePath.substring(bucketnamePath.lastIndexOf("/") + 1);
					
					if(selectedImageMime==null)
					{
						selectedImageMime="";
					}
					String strExtension;
					if(selectedImageMime.indexOf("image")!=-1)
					{

						strtype = "3";
						try {
							checksum = GetMd5FromThumbnail.getMD5(context, selectedImagePath,imageid.get(selectedImagePath), Utility.getMimeTypeFromExtension(selectedImagePath));


						} catch (Exception e) {
							e.printStackTrace();
						}
						strExtension = selectedImageName.substring(
								selectedImageName.lastIndexOf(".") + 1);
						final String capsExt = strExtension.toUpperCase();
						String tempstrfileName = selectedImageName.substring(0,selectedImageName.lastIndexOf("."));
						String strfileName_withcaps = (tempstrfileName + "." + capsExt);

						// The image key uses the upper-cased extension, e.g. "photo.jpg" gives
						// strCommonPath + "/photo.JPG"; a present key alone marks the file
						// uploaded.
						if (UtilityBackupAll.getmd5List().containsKey(strCommonPath +"/"+ strfileName_withcaps)) {
							UtilityBackupAll.getmd5List().containsValue(checksum);
							isalreadyupload=true;
						}
					
					}
					else if(selectedImageMime.indexOf("video")!=-1)
					{

						strtype = "3";
						try {
							checksum = GetMd5FromThumbnail.getMD5(context, selectedImagePath,videoid.get(selectedImagePath), Utility.getMimeTypeFromExtension(selectedImagePath));


						} catch (Exception e) {
							e.printStackTrace();
						}
						if (UtilityBackupAll.getmd5List().containsKey(strCommonPath +"/"+ selectedImageName)) 
						{
							UtilityBackupAll.getmd5List().containsValue(checksum);
							isalreadyupload=true;
						}
					
					}
					else if (selectedImageMime.indexOf("audio") != -1) {
						
						strtype = "3";//for  music
					}
					else
					{
						String hashcode = Utility.getFileLMD(selectedImagePath) + selectedImageSize+selectedImageName;
						checksum=String.valueOf(hashcode.hashCode());
						strtype = "3";//for all other types of files
					}
					
						
					if(!isalreadyupload)
					{
						count++;
				
						ArrayList<String> datalist = new ArrayList<String>();
						datalist.add(selectedImageName);
						datalist.add(selectedImagePath);
						datalist.add(strCommonPath);
						datalist.add(fORNT+"");
						datalist.add(selectedImageSize);
						// Unlike the backup rows, the sixth field here is "0".
						datalist.add("0");
						datalist.add(Utility.getCurrentTimeinlong().toString());
						datalist.add("1");
						datalist.add(strtype);
						datalist.add(checksum);
						
						datalist.add(settings.getString("username", ""));
						datalist.add("0");
						//check from the DB if exists any entry for same  filename (prior to upload) 
						if(!Utility.CheckSyncUploadFileExists_FilenameCheck(context,selectedImageName,strCommonPath,"0"))
						{ 
							Utility.insertDataToSyncUploadTable(datalist,context);
							
						}
					}  
				}
				
			mysyncuploadHandler.sendEmptyMessage(0);

		}
		
		// Main thread: clears the md5 list and opens the sync upload screen in place of this one.
		public Handler mysyncuploadHandler = new Handler(){
			public void handleMessage(Message msge) {
				removeDialog(2);
				UtilityBackupAll.clearMd5Checklist();
				Intent backupAllactivtiyIntent = new Intent(getApplicationContext(),SyncUploadTabActivity.class);
				startActivity(backupAllactivtiyIntent);
				finish();
			}
		};


	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		
			// Opens the upload database and builds a cursor loader over the queue query; the
			// loader is also handed to a new UtilityBackupAll instance.
			UploadInfoDB uploaddb = new UploadInfoDB(getApplicationContext());
			uploaddb.open();
				queueloader = new UploadSQLiteCursorLoader(getApplicationContext(),uploaddb,rawUploadQueueQuery,null);
				new UtilityBackupAll(queueloader);
				return queueloader;


		
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
		// Only dismisses the wait dialog; the cursor itself is not read.
		removeDialog(0);
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
	}

		// Posts the md5-tree request as a form body: user id, password, remote path, client
		// checksum count and, when present, the private key, each URL-encoded, e.g. "/my dev/"
		// becomes "%2Fmy+dev%2F". Asks for gzip and wraps the stream when the reply says gzip; IO
		// failures come back as an IOException carrying the no-internet message.
		private static InputStream OpenHttpConnectionForMd5List_NEW1(String strURL, String username, String password, String filePath, String encKey, String filecount,Context context) throws IOException, ClientProtocolException
		{
			InputStream in = null;
			int response = -1;
			URL url = null;

			try
			{
				String urlParameters  = "uid="+ URLEncoder.encode(username, "UTF-8") +"&pwd="+ URLEncoder.encode(password, "UTF-8") +
								"&p="+ URLEncoder.encode(filePath, "UTF-8")+"&client_md5_count="+URLEncoder.encode(filecount, "UTF-8");
				if(encKey.length()>0){
					urlParameters = urlParameters +"&pvtkey="+ URLEncoder.encode(encKey, "UTF-8");
				}
				if(response == -1){
					url = new URL(strURL);
				}
				HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Accept-Encoding", "gzip");
				connection.setRequestProperty("User-Agent","IDriveOnline-Android("+Utility.getVersionName(myCon)+")");
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);

				//Send request
				DataOutputStream wr = new DataOutputStream (connection.getOutputStream());
				wr.writeBytes (urlParameters);
				wr.flush ();
				wr.close ();

				in = connection.getInputStream();

				//Gzip the stream
				String encodingType = connection.getContentEncoding();
				if(encodingType!=null && encodingType.equalsIgnoreCase("gzip"))
				{
					in = new GZIPInputStream(in);
				}

			}
			catch (ClientProtocolException e) {
				throw new ClientProtocolException(e.getMessage());
			} catch (IOException e) {
			throw new IOException(Utility.getNoInternetErrorMessage(context));
			}
			return in;
		}

		// Reconciles local MD5 rows for one remote folder with the server's md5 tree. Local
		// checksums are grouped by lowercased folder, and each server item after the first is
		// either struck off its folder's list or inserted as a new row. Checksums still left
		// afterwards are deleted. Example: local a and b under /dev/x with server a and c inserts
		// c and deletes b. Errors end the method without reaching the caller.
		public static void getMd5tree1( String paths, Context context,String filecount,Cursor cur){

			InputStream in = null;
			ByteArrayOutputStream outStream=null;
			String strUsername = "";
			String strPassword = "";
			String strServerName  = "";
			String strEncKey = "";
			String strURL;
			String folderPath;
			SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", MODE_PRIVATE);

			strUsername = settings.getString("username", strUsername);
			strPassword = settings.getString("password", strPassword);
			strServerName = settings.getString("servername", strServerName);
			strEncKey = settings.getString("encpassword", strEncKey);

			if(strEncKey!=null&&!strEncKey.equalsIgnoreCase(""))
			{
				strEncKey = Utility.getDecryptedPvtKey(context, strEncKey);
			}
			strURL = "https://"+strServerName+"/evs/getMD5Tree";
			
			// The path is sent with a trailing slash, e.g. "/dev" becomes "/dev/".
			if(!paths.endsWith("/")){
				paths=paths+"/";
			}
			folderPath = paths;

			try {
				
				in = OpenHttpConnectionForMd5List_NEW1(strURL, strUsername, strPassword, folderPath, strEncKey,filecount,context);
				//Read the response
				outStream = new ByteArrayOutputStream();

				byte[] buffer = new byte[8192];
				int len;
				// Reads the whole reply into memory in 8 KB chunks before parsing.
				while((len = in.read(buffer))>=0){
					outStream.write(buffer, 0, len);
				}
				byte[] data = outStream.toByteArray();
				String strResponse = new String(data, "UTF-8");

				String response;
				if(strResponse.trim().equals(""))
				{
					context.getResources().getString(R.string.noDatafromServer);
				}else{
					XMLParser xmlParser = new XMLParser(8,context);
					xmlParser.parseDocument(strResponse) ;

					response = xmlParser.getResponse( );
					if(response.equalsIgnoreCase("SUCCESS"))
					{
						ArrayList<Hashtable<String, String>>totalList  = xmlParser.getTotalList();
						Boolean isApiTypeMd5 = xmlParser.isApiTypeMd5();
						
						ArrayList<String> list;

				HashMapEntitiy oHashMapEntitiy = new HashMapEntitiy();
				
						// An empty server folder deletes every local MD5 row under the path
						// without its trailing slash, e.g. "/dev/" becomes "/dev".
						if(xmlParser.is_noRecords())
						{
							
							String commonpath = paths.substring(0,paths.lastIndexOf("/"));
							Utility.deleteMd5Table_allfileswithcommonpath(context,commonpath);
							
							if(cur!=null)
							{
								cur.close();
							}
							return;
						}
						// Local rows are loaded only for an md5-type reply; otherwise no item
						// below is matched, so nothing is inserted or deleted.
						if(isApiTypeMd5)
						{
							
						if(cur!=null && cur.getCount()>0){

							
							cur.moveToFirst();
							do{

								//Will be used to compare with server response.
								String filepath = cur.getString(cur.getColumnIndex("md5filepath")).toLowerCase();
								String commonpath = cur.getString(cur.getColumnIndex("md5filecommonpath")).toLowerCase();
								String md5checksum = cur.getString(cur.getColumnIndex("md5filechecksum"));
								oHashMapEntitiy.addtomd5CheckBackupALL(md5checksum, filepath);
								

								//Will be used to check if given checksum from md5 folder exists in db.
								if(oHashMapEntitiy.conatainsCommonpath(commonpath)){
									list = oHashMapEntitiy.getMd5ChecklistForCommonPath(commonpath);
									list.add(md5checksum);
									oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath, list);
								}else{
									list = new ArrayList<String>();
									list.add(md5checksum);
									oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath, list);
								}
								

							}while(cur.moveToNext());
						}
						}
						if(cur!=null)
						{
							cur.close();
						}
						for(int i=0;i<totalList.size();i++)
						{
							// Item 0 of totalList is skipped; only the entries after it are
							// matched.
							if(i!=0)
							{	
								Hashtable<String, String> item = totalList.get(i);
							if(isApiTypeMd5){
								String md5 = item.get("md5");
								String file_path = item.get("file_path");
								String commonpath = file_path.substring(0,file_path.lastIndexOf("/"));							
								String commonpathLower = commonpath.toLowerCase();

								if(oHashMapEntitiy.conatainsCommonpath(commonpathLower)){
									list = oHashMapEntitiy.getMd5ChecklistForCommonPath(commonpathLower);
									int indexOfValue = list.indexOf(md5);
									
									if(indexOfValue==-1){
									Utility.insertDataToMd5InfoTable(file_path, md5, commonpath,context);
									}else{
										list.remove(indexOfValue);
										oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpathLower, list);
										if(oHashMapEntitiy.getMd5ChecklistForCommonPath(commonpathLower).size()==0){
											oHashMapEntitiy.removeCommonpath(commonpathLower);

										}
									}
									
								}else{
									Utility.insertDataToMd5InfoTable(file_path, md5, commonpath,context);
								}

							}
							}


						}

						// Folders still in the map hold checksums the server did not return, and
						// each of them is deleted from the MD5 table.
						if(oHashMapEntitiy.getCommonpathMapSize()>0){

							Iterator itr = oHashMapEntitiy.getKeySetForCommonpathMap().iterator();
							String commpath;String checksum;
							
							while(itr.hasNext()){

								commpath = (String) itr.next();

								list = oHashMapEntitiy.getMd5ChecklistForCommonPath(commpath);
								
								for(int k=0;k<list.size();k++){
									
									checksum = list.get(k);
									Utility.deleteMd5Table_commonpath(context, checksum, commpath);
								}
							}

						}
					}
					else
					{
						context.getResources().getString(R.string.noDatafromServer);
					}

				}
			} catch (ClientProtocolException e) {
				context.getResources().getString(R.string.error_retry);

			} catch (IOException e) {
				Utility.getNoInternetErrorMessage(context);

			} catch(Exception e)
			{
				context.getResources().getString(R.string.ERROR_EXCEPTION);
			} finally
			{
				// The close is wrapped so a null stream after a failed connection does not escape.
				try{
					in.close();
					outStream.close();
				}catch (Exception e) {}
			}
		
	}
		// Reconciles local MD5 rows under searchPath with a searchFiles reply in the same way as
		// getMd5tree1: matched checksums are struck off, unmatched server files inserted, and
		// leftover local checksums deleted.
		public void getSearchResultFromServer(Context myCon,String searchPath,String strSearchQuery){

			String strStatus = "";
			InputStream in = null;
			String strEvsServerName = "";
			String strHostID = "0";
			String strUsername = "";
			String strPassword = "";

			SharedPreferences settings = myCon.getSharedPreferences("IDrivePrefFile", MODE_PRIVATE);
			strUsername = settings.getString("username", strUsername);
			strPassword = settings.getString("password", strPassword);
			strEvsServerName = settings.getString("servername", strEvsServerName);
			String strURL;
			strURL = "https://"+strEvsServerName+"/evs/searchFiles";
			String searchKey = strSearchQuery.trim();
			try
			{
				in = OpenHttpConnectionForSearch(strURL, strUsername,strPassword,strHostID,searchKey,searchPath);

				ByteArrayOutputStream bout = new ByteArrayOutputStream();

				byte[] buffer = new byte[8000];
				int len;
				while ((len = in.read(buffer)) >= 0)
				{
					bout.write(buffer, 0, len);
				}

				byte[] data = bout.toByteArray();
				strStatus = new String(data, "UTF-8");
				String response;
				if (strStatus.trim().equals("")) {
					this.getResources().getString(R.string.noDatafromServer);
				} else {
					XMLParser xmlParser = new XMLParser(8,myCon);
					xmlParser.parseDocument(strStatus) ;

					response = xmlParser.getResponse( );
					if(response.equalsIgnoreCase("SUCCESS"))
					{
						ArrayList<Hashtable<String, String>>totalList  = xmlParser.getTotalList();

						HashMapEntitiy oHashMapEntitiy = new HashMapEntitiy();
						Cursor cur = Utility.get_files_commonpath(myCon,searchPath);
							
							if(cur!=null && cur.getCount()>0){

								
								cur.moveToFirst();
								do{

									String filepath = cur.getString(cur.getColumnIndex("md5filepath")).toLowerCase();
									String commonpath = cur.getString(cur.getColumnIndex("md5filecommonpath")).toLowerCase();
									String checksum = cur.getString(cur.getColumnIndex("md5filechecksum"));
									oHashMapEntitiy.addtomd5CheckBackupALL(checksum, filepath);
									//Will be used to check if given checksum from md5 folder exists in db.

									ArrayList<String> list;

									if(oHashMapEntitiy.conatainsCommonpath(commonpath)){
										list = oHashMapEntitiy.getMd5ChecklistForCommonPath(commonpath);
										list.add(checksum);
										oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath, list);
									}else{
										list = new ArrayList<String>();
										list.add(checksum);
										oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath, list);
									}
									
									
								}while(cur.moveToNext());
							}
							if(cur!=null)
							{
								cur.close();
							}
						

						String fullPath;
						String md5;
						
						for(int i=0;i<totalList.size();i++)
						{
							if(i!=0)
							{

								Hashtable<String, String> item = totalList.get(i);
									String restype = item.get("restype");
									
									// Items whose restype is "0" are skipped.
									if(!restype.equals("0")){
									
										md5 = item.get("chk");
										String cpath = item.get("path");
										String resname = item.get("resname");

										// fullPath joins path and name with one slash, and the
										// folder key drops the path's last character unless the
										// path is "/". Example: "/dev/Other Files/Docs/" with
										// "a.pdf" gives "/dev/Other Files/Docs/a.pdf" and folder
										// "/dev/Other Files/Docs".
										if(cpath.endsWith("/")){
											fullPath = cpath + resname;
										}else{
											fullPath = cpath +"/"+ resname;
										}
										
										
										if(!cpath.equals("/")){
											cpath = cpath.substring(0,cpath.length()-1);
										}

										String commonpath = cpath;
									
										ArrayList<String> list;							
										String commonpathLower = commonpath.toLowerCase();
										if(oHashMapEntitiy.conatainsCommonpath(commonpathLower)){
											list = oHashMapEntitiy.getMd5ChecklistForCommonPath(commonpathLower);
											int indexOfValue = list.indexOf(md5);
											if(indexOfValue==-1){
											Utility.insertDataToMd5InfoTable(fullPath, md5, commonpath,myCon);
											}else{
												list.remove(indexOfValue);
												oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpathLower, list);
												if(oHashMapEntitiy.getMd5ChecklistForCommonPath(commonpathLower).size()==0){
													oHashMapEntitiy.removeCommonpath(commonpathLower);
													
												}
											}
											
										}else{
											Utility.insertDataToMd5InfoTable(fullPath, md5, commonpath,myCon);
										}
									}
							}


						}
						if(oHashMapEntitiy.getCommonpathMapSize()>0){

							Iterator itr = oHashMapEntitiy.getKeySetForCommonpathMap().iterator();
							String commpath;String checksum;
							
							while(itr.hasNext()){

								commpath = (String) itr.next();

								ArrayList<String> list = oHashMapEntitiy.getMd5ChecklistForCommonPath(commpath);
								
								for(int k=0;k<list.size();k++){
									
									checksum = list.get(k);
									Utility.deleteMd5Table_commonpath(myCon, checksum, commpath);
								}
							}
						}

					}
					else
					{
						this.getResources().getString(R.string.noDatafromServer);
					}

				}
			}catch (ClientProtocolException e) {
				this.getResources().getString(R.string.error_retry);
			} catch (IOException e) {
				Utility.getNoInternetErrorMessage(getApplicationContext());

			} catch (Exception e) {
				e.getStackTrace();
			} finally
			{
				try{
				in.close();
				}catch (Exception e) {}
			}

		
		}
		// Posts uid, pwd, path and search key as a URL-encoded form, asks for gzip and unwraps it;
		// failures come back carrying the no-internet message.
		private  InputStream OpenHttpConnectionForSearch(String strURL,
				String strUsername, String strPassword,String strHostID,String strSearchQuery,String strSearchPath) throws IOException,
				ClientProtocolException {

			InputStream in = null;
			int response = -1;
			URL url = null;

			try {
				String urlParameters = "uid=" + URLEncoder.encode(strUsername, "UTF-8") + "&pwd=" + URLEncoder.encode(strPassword, "UTF-8")+"&p="+URLEncoder.encode(strSearchPath, "UTF-8")+"&searchkey="+URLEncoder.encode(strSearchQuery, "UTF-8");
				
				if (response == -1) {
					url = new URL(strURL);
				}
				HttpsURLConnection connection = (HttpsURLConnection) url
						.openConnection();
				connection.setRequestMethod("POST");
				connection
						.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
				connection.setRequestProperty("Accept-Encoding", "gzip");
				connection
						.setRequestProperty("User-Agent", "IDriveOnline-Android("+Utility.getVersionName(myCon)+")");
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

				// Gzip the stream
				String encodingType = connection.getContentEncoding();
				if (encodingType != null
						&& encodingType.equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}

			}catch (ClientProtocolException e) {
				throw new ClientProtocolException(Utility.getNoInternetErrorMessage(getApplicationContext()));
			} catch (IOException e) {
				throw new IOException(Utility.getNoInternetErrorMessage(getApplicationContext()));
			}

			return in;
		}
		
		
		// Reconciles local MD5 rows for one remote folder with a browseFolder reply; each listed
		// file is taken as a direct child of searchPath, so all of them share one folder key.
		public void getBrowseFolderResultFromServer(Context myCon,String searchPath){

			String strStatus = "";
			InputStream in = null;
			String strEvsServerName = "";
			String strUsername = "";
			String strPassword = "";

			SharedPreferences settings = myCon.getSharedPreferences("IDrivePrefFile", MODE_PRIVATE);
			strUsername = settings.getString("username", strUsername);
			strPassword = settings.getString("password", strPassword);
			strEvsServerName = settings.getString("servername", strEvsServerName);
			String strURL;
			String encKey = settings.getString("encpassword", "");
			
			if(encKey!=null&&!encKey.equalsIgnoreCase(""))
			{
				encKey = Utility.getDecryptedPvtKey(getApplicationContext(), encKey);
			}
			
			
			strURL = "https://"+strEvsServerName+"/evs/browseFolder";

			try
			{
				in = OpenHttpConnectionForBrwoseFolder(strURL, strUsername,strPassword,encKey,searchPath);

				ByteArrayOutputStream bout = new ByteArrayOutputStream();

				byte[] buffer = new byte[8000];
				int len;
				while ((len = in.read(buffer)) >= 0)
				{
					bout.write(buffer, 0, len);
				}

				byte[] data = bout.toByteArray();
				strStatus = new String(data, "UTF-8");

				String response;
				if (strStatus.trim().equals("")) {
					this.getResources().getString(R.string.noDatafromServer);
				} else {
					XMLParser xmlParser = new XMLParser(8,myCon);
					xmlParser.parseDocument(strStatus) ;

					response = xmlParser.getResponse( );
					if(response.equalsIgnoreCase("SUCCESS"))
					{
						ArrayList<Hashtable<String, String>>totalList  = xmlParser.getTotalList();

						HashMapEntitiy oHashMapEntitiy = new HashMapEntitiy();
						Cursor cur = Utility.get_files_commonpath(myCon,searchPath);
							
							if(cur!=null && cur.getCount()>0){

								
								cur.moveToFirst();
								do{

									String filepath = cur.getString(cur.getColumnIndex("md5filepath")).toLowerCase();
									String commonpath = cur.getString(cur.getColumnIndex("md5filecommonpath")).toLowerCase();
									String checksum = cur.getString(cur.getColumnIndex("md5filechecksum"));
									oHashMapEntitiy.addtomd5CheckBackupALL(checksum, filepath);
									
									ArrayList<String> list;

									if(oHashMapEntitiy.conatainsCommonpath(commonpath)){
										list = oHashMapEntitiy.getMd5ChecklistForCommonPath(commonpath);
										list.add(checksum);
										oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath, list);
									}else{
										list = new ArrayList<String>();
										list.add(checksum);
										oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpath, list);
									}
									
									
								}while(cur.moveToNext());
							}
							if(cur!=null)
							{
								cur.close();
							}
						

						String fullPath;
						String md5;
						
						for(int i=0;i<totalList.size();i++)
						{
							if(i!=0)
							{
								Hashtable<String, String> item = totalList.get(i);

								
									String restype = item.get("restype");
								
									if(!restype.equals("0")){
									
										md5 = item.get("chk");
										String cpath = searchPath;
										String resname = item.get("resname");

										if(cpath.endsWith("/")){
											fullPath = cpath + resname;
										}else{
											fullPath = cpath +"/"+ resname;
										}

										String commonpath = cpath;
										ArrayList<String> list;							
										String commonpathLower = commonpath.toLowerCase();
										if(oHashMapEntitiy.conatainsCommonpath(commonpathLower)){
											list = oHashMapEntitiy.getMd5ChecklistForCommonPath(commonpathLower);
											
											int indexOfValue = list.indexOf(md5);
											if(indexOfValue==-1){
											Utility.insertDataToMd5InfoTable(fullPath, md5, commonpath,myCon);
											}
											else{
												list.remove(indexOfValue);
												oHashMapEntitiy.addToMd5ChecklistForCommonPath(commonpathLower, list);
												if(oHashMapEntitiy.getMd5ChecklistForCommonPath(commonpathLower).size()==0){
													oHashMapEntitiy.removeCommonpath(commonpathLower);
													
												}
											}
											
										}else{
											Utility.insertDataToMd5InfoTable(fullPath, md5, commonpath,myCon);
										}
									}
							}


						}
						if(oHashMapEntitiy.getCommonpathMapSize()>0){
							
							Iterator itr = oHashMapEntitiy.getKeySetForCommonpathMap().iterator();
							String commpath;String checksum;
							
							while(itr.hasNext()){

								commpath = (String) itr.next();

								ArrayList<String> list = oHashMapEntitiy.getMd5ChecklistForCommonPath(commpath);
								
								for(int k=0;k<list.size();k++){
									
									checksum = list.get(k);
									Utility.deleteMd5Table_commonpath(myCon, checksum, commpath);

								}
							}

						}

					}
					else
					{
						getResources().getString(R.string.noDatafromServer);
					}

				}
			}catch (ClientProtocolException e) {
				this.getResources().getString(R.string.error_retry);
			} catch (IOException e) {
				Utility.getNoInternetErrorMessage(getApplicationContext());

			} catch (Exception e) {
				e.getStackTrace();
			} finally
			{
				try{
				in.close();
				}catch (Exception e) {}
			}

		
		}
		// Same form post for browseFolder, with the private key field always included.
		private  InputStream OpenHttpConnectionForBrwoseFolder(String strURL,
				String strUsername, String strPassword,String encKey,String strSearchPath) throws IOException,
				ClientProtocolException {

			InputStream in = null;
			int response = -1;
			URL url = null;

			try {
				String urlParameters = "uid=" + URLEncoder.encode(strUsername, "UTF-8") + "&pwd=" + URLEncoder.encode(strPassword, "UTF-8")+"&pvtkey="+URLEncoder.encode(encKey, "UTF-8")+"&p="+URLEncoder.encode(strSearchPath, "UTF-8");
				
				if (response == -1) {
					url = new URL(strURL);
				}
				HttpsURLConnection connection = (HttpsURLConnection) url
						.openConnection();
				connection.setRequestMethod("POST");
				connection
						.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
				connection.setRequestProperty("Accept-Encoding", "gzip");
				connection
						.setRequestProperty("User-Agent", "IDriveOnline-Android("+Utility.getVersionName(myCon)+")");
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

				// Gzip the stream
				String encodingType = connection.getContentEncoding();
				if (encodingType != null
						&& encodingType.equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}

			}catch (ClientProtocolException e) {
				throw new ClientProtocolException(Utility.getNoInternetErrorMessage(getApplicationContext()));
			} catch (IOException e) {
				throw new IOException(Utility.getNoInternetErrorMessage(getApplicationContext()));
			}

			return in;
		}
	}
