/*
 * Shows the results of a file search as a list, fed by a SQLite cursor loader. startSearch clears
 * the local file table, restarts loader 0 and shows a searching message. onLoadFinished swaps the
 * new cursor into the adapter and then reacts to the loader's status string: it fills the shared
 * FileListCache temp list and the footer counts, shows a message, or wipes app data through
 * AppUtils.deleteAllData. Row clicks split on filetype: "0" rows open a folder or phone-data
 * screen through openFileOrFolder, and other rows go to the host's OnSearchItemSelectedListener. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, shows the bottom
 * progress bar while new items are pending.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.calllogs.CallLogActivity;
import com.dordero.android.idriveonline.phone.CalendarActivity;
import com.dordero.android.idriveonline.phone.ContactActivity;
import com.dordero.android.idriveonline.sms.MySMSActivity;

import java.util.ArrayList;

import app.cursor.DatabaseHelper;
import app.cursor.SearchSQLiteCursorLoader;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.FileDatabase;
import app.util.FileInfoStore;
import app.util.FileItem;
import app.util.FileListCache;
import app.util.HttpDiskCache;
import app.util.ImageCache;
import app.util.Md5Util;
import app.util.SearchResultsAdapter;
import app.util.AppLogger;

/**
 * Fragment which displays the search results.
 *
 */
public class SearchFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Taken from the host in onCreateView; startSearch puts the quoted query into its title.
	 */
	private ActionBar actionBar;

	/**
	 * Read from the fragment arguments. It is passed to the loader and, under deduplication, used
	 * to look up deviceServerId.
	 */
	private String selectedFullPath;
	/**
	 * Set to the host activity in onAttach; it receives every click on a row whose filetype is not
	 * "0".
	 */
	OnSearchItemSelectedListener searchListener;
	/**
	 * position is what ArrayList.indexOf returns for an item built from the clicked row, so it is
	 * -1 when no cached FileItem equals it.
	 */
	public interface OnSearchItemSelectedListener
	{
        void onSearchItemSelected(int position, String fileName, String fullPath, String lastModified, String referenceFolder,int fileID,String hasThumbnail);
	}

	
	private View rootView = null;
	
	public ListView searchList = null;
	/**
	 * Taken from the intent extras; onCreateView falls back to "/" when it is null or empty.
	 */
	public String drivePath = "";
	/**
	 * Falls back to "My Files" when the extra is null or empty.
	 */
	public String driveName = "";
	
	/**
	 * Read from the "isFromSync" extra. It sends folder clicks to SyncFileListActivity, marks
	 * every cached item as having a thumbnail, skips the deduplication device lookup and is passed
	 * to the loader.
	 */
	private boolean isFromSync = false;
	
	/**
	 * Set true by startSearch and refreshSearch, and back to false only when the loader reports
	 * SUCCESS.
	 */
	boolean isSearching = false;
	boolean hasPendingRefresh = false;

	private TextView emptyView = null;

	/**
	 * Created once in onCreateView, reused if the view is recreated, handed to every loader and
	 * closed in onDestroy.
	 */
	private DatabaseHelper dbHelper = null;
	
	/**
	 * Holds the SQL text built in onCreateLoader for the most recent loader.
	 */
	private String lastQuery = "";
	
	public Boolean pendingState;
	/**
	 * The chained assignment sets both pendingState and pendingStateCopy to false.
	 */
	public Boolean	pendingStateCopy = pendingState = false;
	
	/**
	 * Built in onCreate with a thumbnail image cache and handed to the results adapter.
	 */
	private HttpDiskCache thumbnailLoader = null;
	
	public androidx.appcompat.view.ActionMode actionMode = null;
	private SharedPreferences prefs = null;
	/**
	 * Taken from the SearchManager.QUERY extra. It is passed to each new loader and shown in the
	 * action bar title.
	 */
	private String searchQuery = "";
	private ProgressBar progressBar = null;
	SearchResultsAdapter resultsAdapter = null;

	/**
	 * The loader most recently made by onCreateLoader; onLoadFinished reads its status from here.
	 */
	public SearchSQLiteCursorLoader searchCursorLoader = null;

	/**
	 * Set false when a search starts and true when it finishes; each change is followed by
	 * invalidateOptionsMenu so the menu is rebuilt.
	 */
	public Boolean loadingFinished = true;
	
	private View footerView = null;
	private TextView countText = null;
	public LinearLayout bottomProgressBar = null;
	private ImageView cancelDownloadButton = null;
	/**
	 * Set in onAttach; used for the application context, the receiver registration and the casts
	 * to SearchListActivity.
	 */
	Activity hostActivity = null; 
	
	/**
	 * Deletes every row of the local file table. Called on view creation and before each new
	 * search, so rows from an earlier search are gone before the loader restarts.
	 */
	private void clearFileDatabase()
	{
		FileDatabase db = new FileDatabase(requireActivity().getApplicationContext());
		db.deleteAll();
	}

	boolean pendingSort = false;

	boolean isFirstLoad = true;


	/**
	 * Opens the screen for a clicked folder row. A sync-mode search always goes to
	 * SyncFileListActivity. Otherwise the six phone-data names are checked against the device-path
	 * store: a matching root opens its own screen with temp as the path, and everything else opens
	 * FileListActivity with the full path.
	 */
	private void openFileOrFolder(String fileName,String fullPath,String currentFolder)
	{
		Intent intent = null;
		// path handed to the phone data screens
		String temp = "";

		ArrayList<FileItem> currentFiles = new ArrayList<>();

		// The sync branch skips every device lookup and passes the full path.
		if(isFromSync)
		{
			intent = new Intent(requireActivity().getApplicationContext(), SyncFileListActivity.class);
			intent.putExtra("drivename", fileName);
			intent.putExtra("drivepath", fullPath);
			intent.putExtra("category", "search");
		}
		else 
		{
			boolean isRootPhoneFolder = false;
			boolean isRootMyPhoneFolder = false;
			String deviceID = "";
			// If any lookup throws, routing goes on with the flags and values set before the
			// failure.
			try {
				FileInfoStore fileInfoStore = null;
				if (fileName.equals("Contacts") || fileName.equals("Photos")
						|| fileName.equals("Videos") || fileName.equals("Calendar")
						|| fileName.equals("Call Logs") || fileName.equals("SMS")) {

					fileInfoStore = new FileInfoStore(requireActivity().getApplicationContext());
					// The parent folder decides whether the clicked name is a phone-data root;
					// only then is it checked against the current device.
					isRootPhoneFolder = fileInfoStore.existsDevicePath(currentFolder);
					if (isRootPhoneFolder) {
						isRootMyPhoneFolder = fileInfoStore.isCurrentDevicePath(currentFolder);
					}
					// Both branches fetch the same device id. Only the path differs: the full path
					// without deduplication, and AppUtils.getPathSuffix of it with deduplication.
					String deduplicationSetting = AppUtils.getDedupSetting(requireActivity().getApplicationContext());
					if(!deduplicationSetting.equalsIgnoreCase("yes")) {
						deviceID = AppUtils.getDeviceIdForFolder(requireActivity().getApplicationContext(), currentFolder);
						temp = fullPath;
					}else{
						deviceID = AppUtils.getDeviceIdForFolder(requireActivity().getApplicationContext(), currentFolder);
						temp = AppUtils.getPathSuffix(fullPath);
					}
				}
				else{
					// For other names isRootPhoneFolder stays false, so the click always ends in
					// the FileListActivity branch, and deviceID stays "".
					fileInfoStore = new FileInfoStore(requireActivity().getApplicationContext());
					if(fileInfoStore.existsDevicePath(fullPath)) {
						isRootMyPhoneFolder = fileInfoStore.isCurrentDevicePath(fullPath);
					}
				}
			} catch(Exception e)
			{

			}

			// Keeps the last selection in fields for use after the screen is opened.
			selectedDriveName = fileName;
			selectedDrivePath = temp;
			this.isRootPhoneFolder = isRootPhoneFolder;
			this.isRootMyPhoneFolder = isRootMyPhoneFolder;
			this.selectedDeviceId = deviceID;

			// "Photos" and "Videos" pass the name check but have no screen of their own, so even
			// at a phone root they fall through to FileListActivity with the full path.
			if (isRootPhoneFolder && fileName.equals("Contacts")) {
				contactsFlagReset = false;
				openContacts(fileName, temp, isRootPhoneFolder, isRootMyPhoneFolder, deviceID);
			} else if (isRootPhoneFolder && fileName.equals("Calendar")) {
				calendarFlagReset = false;
				openCalendar(fileName, temp, isRootPhoneFolder, isRootMyPhoneFolder, deviceID);
			} else if (isRootPhoneFolder && fileName.equals("Call Logs")) {
				callLogsFlagReset = false;
				openCallLogs(fileName, temp, isRootPhoneFolder, isRootMyPhoneFolder, deviceID);
			} else if (isRootPhoneFolder && fileName.equals("SMS")) {
				smsFlagReset = false;
				openSms(fileName, temp, isRootPhoneFolder, isRootMyPhoneFolder, deviceID);
			} else {
				intent = new Intent(requireActivity().getApplicationContext(), FileListActivity.class);
				intent.putExtra("drivename", fileName);
				intent.putExtra("drivepath", fullPath);
				intent.putExtra("category", "search");
				intent.putExtra("deviceServerID", deviceID);
			}
		}
		// intent is null when one of the phone-data screens has already been started directly.
		if(intent != null) {
			startActivity(intent);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		
	}

	/**
	 * Each of these four flags is set to false just before its matching screen opens.
	 */
	private boolean contactsFlagReset = false;
	private boolean calendarFlagReset = false;
	private boolean callLogsFlagReset = false;
	private boolean smsFlagReset = false;
	private Dialog progressDialog = null;
	private boolean isctry = true;
	/**
	 * The last values chosen in openFileOrFolder.
	 */
	private String selectedDriveName = "";
	private String selectedDrivePath = "";
	private boolean isRootPhoneFolder = false;
	private boolean isRootMyPhoneFolder = false;
	private String selectedDeviceId = "";

	/**
	 * isDeviceBackupFolder is sent under the "isrootmyphonefolder" key. The contacts, call log and
	 * SMS openers use the same keys, and openContacts also adds a "displaytype" extra.
	 */
	public void openCalendar (String driveName,String drivePath,boolean isRootPhoneFolder,boolean isDeviceBackupFolder,String deviceId) {
		Intent intent = new Intent(requireActivity(), CalendarActivity.class);
		intent.putExtra("drivename", driveName);
		intent.putExtra("drivepath", drivePath);
		intent.putExtra("isrootphonefolder", isRootPhoneFolder);
		intent.putExtra("isrootmyphonefolder", isDeviceBackupFolder);
		intent.putExtra("device_id", deviceId);
		startActivity(intent);
	}

	public void openContacts (String driveName,String drivePath,boolean isRootPhoneFolder,boolean isDeviceBackupFolder,String deviceId) {
		Intent intent = new Intent(requireActivity(), ContactActivity.class);
		intent.putExtra("drivename", driveName);
		intent.putExtra("drivepath", drivePath);
		intent.putExtra("isrootphonefolder", isRootPhoneFolder);
		intent.putExtra("isrootmyphonefolder", isDeviceBackupFolder);
		intent.putExtra("displaytype", "contact");
		intent.putExtra("device_id", deviceId);
		startActivity(intent);
	}

	public void openCallLogs (String driveName,String drivePath,boolean isRootPhoneFolder,boolean isDeviceBackupFolder,String deviceId) {
		Intent intent = new Intent(requireActivity(), CallLogActivity.class);
		intent.putExtra("drivename", driveName);
		intent.putExtra("drivepath", drivePath);
		intent.putExtra("isrootphonefolder", isRootPhoneFolder);
		intent.putExtra("isrootmyphonefolder", isDeviceBackupFolder);
		intent.putExtra("device_id", deviceId);
		startActivity(intent);
	}

	public void openSms (String driveName,String drivePath,boolean isRootPhoneFolder,boolean isDeviceBackupFolder,String deviceId) {
		Intent intent = new Intent(requireActivity(), MySMSActivity.class);
		intent.putExtra("drivename", driveName);
		intent.putExtra("drivepath", drivePath);
		intent.putExtra("isrootphonefolder", isRootPhoneFolder);
		intent.putExtra("isrootmyphonefolder", isDeviceBackupFolder);
		intent.putExtra("device_id", deviceId);
		startActivity(intent);
	}

	/**
	 * The LEFT JOIN keeps search rows that have no download record; downloadfilestatus is null for
	 * those rows. Rows are ordered by filetype and then by name, ignoring case. For example,
	 * "beta" and "Alpha" with the same filetype come out as "Alpha" then "beta".
	 */
	public String buildSearchQuery()
	{
		StringBuilder query = new StringBuilder("SELECT searchinfo._id,downloadinfo.downloadfilestatus,searchinfo.filename,searchinfo.contentlength,searchinfo.lastmodifieddate,searchinfo.filetype,searchinfo.hasthumbnail,searchinfo.version,searchinfo.referencefolder,searchinfo.devicetype," +
				"searchinfo.version,searchinfo.isdevice,searchinfo.isshortcut FROM searchinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = searchinfo.referencefolder AND downloadinfo.filename = searchinfo.filename" +
				"  ORDER BY  searchinfo.filetype"+" ," + "searchinfo.filename COLLATE NOCASE" + " ASC");

		return query.toString();
	}

	/**
	 * Rebuilds FileListCache's temp list from the thumbnail cursor. Each key is the MD5 of the
	 * folder (with one trailing slash removed), the file name and the modified value. For example,
	 * "/Docs/", "a.jpg" and "5" hash "/Docsa.jpga.jpg5"... more exactly the string "/Docsa.jpg5".
	 */
	void populateFileCache(){

		FileDatabase db = new FileDatabase(requireActivity().getApplicationContext());
		Cursor cur = db.getThumbnailCursor();
		if(cur != null && cur.getCount() > 0)
		{
			// The list is reset only when the cursor has rows, so an empty cursor leaves the
			// previous list as it was.
			FileListCache.setTempItems(null);
			cur.moveToFirst();
			do
			{
				String fileName = cur.getString(cur.getColumnIndex("filename"));
				String modified = cur.getString(cur.getColumnIndex("lastmodifieddate"));
				String referenceFolder =cur.getString(cur.getColumnIndex("referencefolder"));

				// The root "/" has length 1 and is kept as it is; for longer paths only the final
				// slash is removed.
				if(referenceFolder.endsWith("/") && referenceFolder.length() > 1) {
					referenceFolder = referenceFolder.substring(0, referenceFolder.lastIndexOf("/"));
				}

				String uniqueID = referenceFolder+fileName+modified;

				uniqueID = Md5Util.md5(uniqueID);

				// The flag comes from the search mode, not from the row's hasthumbnail column.
				String hasThumbnail = isFromSync ? "1" : "0";
				FileItem item = new FileItem(fileName,referenceFolder ,uniqueID,hasThumbnail,deviceServerId);
				FileListCache.getTempItems().add(item);
			}while(cur.moveToNext());
		}
		try
		{
			cur.close();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads the query from the host activity's current intent, and only when that intent's action
	 * is ACTION_SEARCH.
	 */
	public void handleSearchIntent(Intent intent)
	{
		if (Intent.ACTION_SEARCH.equals(requireActivity().getIntent().getAction())) 
		{
			searchQuery = requireActivity().getIntent().getStringExtra(SearchManager.QUERY);
			startSearch();
        }
	}

	/**
	 * The cursor is swapped in before the status is checked, so the list shows whatever the loader
	 * returned whatever the status is.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {


		loadingFinished = true;
		requireActivity().invalidateOptionsMenu();
		String status = searchCursorLoader.getSearchStatus();
		
		resultsAdapter.swapCursor(data);
		resultsAdapter.notifyDataSetChanged();
		// A null status is treated as "", which matches none of the branches below.
		if(status == null)
		{
			status = "";
		}
		
		// An empty SUCCESS shows the no-files text and hides the spinner and the count footer.
		if(status.equalsIgnoreCase("SUCCESS") && data.getCount() <= 0)
		{
			isSearching = false;
			emptyView.setText(R.string.no_files);
			progressBar.setVisibility(View.GONE);

			countText.setVisibility(View.GONE);
		}
		else if(status.equalsIgnoreCase("SUCCESS") && data.getCount() > 0)
		{
			isSearching = false;
			progressBar.setVisibility(View.INVISIBLE);
			emptyView.setText("");
			// Filling the cache here lets later row clicks find their index in FileListCache.
			populateFileCache();

			countText.setVisibility(View.VISIBLE);
			FileDatabase db = new FileDatabase(requireActivity().getApplicationContext());
			// Counts the filetype "0" rows and the "1" rows, each followed by its folders or files
			// string.
			countText.setText(db.countByType("0") + getResources().getString(R.string.folders) + db.countByType("1") + getResources().getString(R.string.files));
		}
		
		// This branch and the canceled-account, blocked, not-configured and authentication-failed
		// branches log the status, delete all app data and show a toast. Some statuses are matched
		// in full ignoring case, others with a case-sensitive contains.
		if(status.equalsIgnoreCase("invalid username or password") || status.equalsIgnoreCase("INVALID PASSWORD"))
		{
			AppLogger.appendLog(requireActivity().getApplicationContext(),"Utility.deleteAlldata() called from SearchListFragment - > onLoadFinished() :: "+ status);
			AppUtils.deleteAllData(requireActivity().getApplicationContext());
			AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
			return;
		}
		else if(status.equalsIgnoreCase("you are trying to access a canceled account."))
		{
			AppLogger.appendLog(requireActivity().getApplicationContext(),"Utility.deleteAlldata() called from SearchListFragment - > onLoadFinished() 1:: "+ status);
			AppUtils.deleteAllData(requireActivity().getApplicationContext());
			AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
			return;
		}
		else if(status.contains("ACCOUNT IS BLOCKED"))
		{
			AppLogger.appendLog(requireActivity().getApplicationContext(),"Utility.deleteAlldata() called from SearchListFragment - > onLoadFinished() 2:: "+ status);
			AppUtils.deleteAllData(requireActivity().getApplicationContext());
			AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
			return;
		}
		else if(status.contains("Your account is temporarily unavailable"))
		{
			String message = requireActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE);
			AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), message);
			return;
		}
		else if(status.contains("INVALID SERVER ADDRESS"))
		{
			// This status ends the method with no message.
			return;
		}
		else if(status.contains("ACCOUNT NOT YET CONFIGURED"))
		{
			AppLogger.appendLog(requireActivity().getApplicationContext(),"Utility.deleteAlldata() called from SearchListFragment - > onLoadFinished() 3:: "+ status);
			AppUtils.deleteAllData(requireActivity().getApplicationContext());
			AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
			return;
		}
		else if(status.equalsIgnoreCase("AUTHENTICATION FAILED"))
		{
			AppLogger.appendLog(requireActivity().getApplicationContext(),"Utility.deleteAlldata() called from SearchListFragment - > onLoadFinished() 4:: "+ status);
			AppUtils.deleteAllData(requireActivity().getApplicationContext());
			AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			return;
		}
		else if(status.equalsIgnoreCase("No Internet Connection"))
		{
			// Replaces the empty text and hides the spinner, leaving isSearching unchanged.
			emptyView.setText(R.string.NO_INTERNET_CONNECTION);
			progressBar.setVisibility(View.GONE);
			return;
		}
		else if(status.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
			AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			return;
		}
		else if(status.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg)))
		{
			AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
			return;
		}

	}

	
	/**
	 * Drops the cached file list when the status is 4.
	 */
	void onSyncStatusChanged(int status)
	{
		if(status == 4)
			FileListCache.setTempItems(null);
	}


	/**
	 * Starts the search loader and shows the download progress bar
	 * while new items are pending.
	 */
	public void restartLoader()
	{
		// Restarting loader 0 drops the old loader and calls onCreateLoader again, so the current
		// searchQuery and fields are read afresh. The bottom bar check that follows is repeated in
		// onCreateView and the receiver.
		requireActivity().getSupportLoaderManager().restartLoader(0, null, this);
		if(AppUtils.getNewItems(requireActivity().getApplicationContext()).size() > 0)
		{
			bottomProgressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			bottomProgressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Builds a new loader on each restart from the current query, search mode, selected path
		// and device id.
		lastQuery = buildSearchQuery();
		searchCursorLoader = new SearchSQLiteCursorLoader(requireActivity().getApplicationContext(), dbHelper, lastQuery, null, searchQuery,isFromSync,selectedFullPath,deviceServerId);
		
		return searchCursorLoader;
	} 
	
	/**
	 * The file table is cleared before the loader restarts, and the adapter gets a null cursor so
	 * the old results disappear until onLoadFinished runs.
	 */
	public void startSearch()
	{
		loadingFinished = false;
		requireActivity().invalidateOptionsMenu();
				
		clearFileDatabase();
		restartLoader();
		resultsAdapter.swapCursor(null);
		resultsAdapter.notifyDataSetChanged();
	
		actionBar.setTitle(getResources().getString(R.string.search_results_for) + " \"" + searchQuery + "\"");
		emptyView.setText(R.string.MESG_SEARCHING);
		isSearching = true;
		countText.setVisibility(View.GONE);
	}
	
	


	/**
	 * Unlike startSearch, this leaves the file table and the visible cursor in place until new
	 * data arrives.
	 */
	public void refreshSearch()
	{
		restartLoader();
		isSearching = true;
		countText.setVisibility(View.GONE);
	}

	/**
	 * Only a SearchListActivity host is told to refresh its list.
	 */
	public void notifyHostActivity(){
		if(hostActivity instanceof SearchListActivity){
			((SearchListActivity)hostActivity).refreshList();
		}
	}

	/**
	 * Any fragment tagged "dialog" is removed in the same transaction, so at most one of these
	 * dialogs is showing.
	 */
	void showDialog(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		
		FileDialogFragment newFragment = new FileDialogFragment(this,id);
		newFragment.show(ft, "dialog");
	} 
	/**
	 * Restore cancelled from the dialog: only a SearchListActivity host can clear the download
	 * list; other hosts do nothing.
	 */
	public void onRestoreCancelled() {
		if (hostActivity instanceof SearchListActivity) {
			((SearchListActivity) hostActivity).removeAllFileFromDownloadList();
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			this.hostActivity = activity;
			// A host that cannot be cast raises a ClassCastException with a message naming the
			// activity.
			searchListener = (OnSearchItemSelectedListener)activity;
			requireActivity();
		}catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageCache.ImageCacheBuilder cacheBuilder = new ImageCache.ImageCacheBuilder(
				requireActivity(), "thumbs");
		// The thumbnail memory cache is given 10% of the app's memory.
		cacheBuilder.setMemCacheSizePercent(requireActivity(), 0.10f);
		thumbnailLoader = new HttpDiskCache(requireActivity(), 50);
		thumbnailLoader.setLoadingImage(R.drawable.jpeg_ft);
		thumbnailLoader.addImageCache(requireActivity()
				.getSupportFragmentManager(), cacheBuilder);

		// Registered on the application context; onDestroy unregisters it from that same context.
		AppUtils.registerReceiverCompat(hostActivity.getApplicationContext(), downloadReceiver, new IntentFilter("com.dordero.android.workmanager.FilesDownloadWorkManager"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.searchlist, container, false);

		prefs = AppPrefs.getInstance();
		// Stored in syncEnabled, which the code here does not read again.
		syncEnabled = prefs.getString("syncEnabled", "");
		actionBar = ((AppCompatActivity)hostActivity).getSupportActionBar();
		Bundle bundle = requireActivity().getIntent().getExtras();

		// Needs the fragment to have arguments; without them getArguments() returns null and this
		// line throws.
		selectedFullPath = getArguments().getString("selectedFullPath");
		if(bundle != null) {
			drivePath = bundle.getString("drivepath");
			driveName = bundle.getString("drivename");

			
			isFromSync = bundle.getBoolean("isFromSync",false);
			deviceServerId = bundle.getString("deviceserverID");
		}

		// With deduplication on and no device id in the extras, the id is looked up from the
		// selected path. Sync-mode searches skip this lookup.
		String deduplicationSetting = AppUtils.getDedupSetting(hostActivity);
		if(deduplicationSetting.equalsIgnoreCase("yes") && !isFromSync){
			if(deviceServerId == null || deviceServerId.isEmpty()){
				deviceServerId = AppUtils.getDeviceIdForFile(hostActivity.getApplicationContext(),selectedFullPath);
			}
		}

		// initialize
		if (drivePath == null || drivePath.equalsIgnoreCase("")) {
			drivePath = "/";
		}
		if (driveName == null || driveName.equalsIgnoreCase("")) {
			driveName = "My Files";
		}
		progressDialog = new Dialog(hostActivity);

		emptyView = (TextView) rootView.findViewById(R.id.empty);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		bottomProgressBar = (LinearLayout) rootView.findViewById(R.id.bottom_progress_bar);
		
		cancelDownloadButton = (ImageView)rootView.findViewById(R.id.id_download_cancel);
		// Shows dialog 22; what happens next is handled by FileDialogFragment and by
		// onRestoreCancelled.
		cancelDownloadButton.setOnClickListener(new View.OnClickListener() 
		{
		@Override
		public void onClick(View v) 
		{
					showDialog(22);
					
		}
		});


		clearFileDatabase();

		searchList = (ListView)rootView.findViewById(R.id.searchlist);
		LayoutInflater inflater1 = requireActivity().getLayoutInflater();
		footerView = inflater1.inflate(R.layout.countfooter,null);
		footerView.setClickable(false);

		// The footer holds countText, which stays hidden until a search succeeds with rows.
		searchList.addFooterView(footerView);

		if(AppUtils.getNewItems(requireActivity().getApplicationContext()).size() > 0)
		{
			bottomProgressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			bottomProgressBar.setVisibility(View.GONE);
		}

		// The adapter starts with no cursor; onLoadFinished gives it one.
		resultsAdapter = new SearchResultsAdapter(requireActivity(), null, thumbnailLoader,deviceServerId);
		searchList.setAdapter(resultsAdapter);
		resultsAdapter.notifyDataSetChanged();

		countText = (TextView) footerView.findViewById(R.id.id_count);
		countText.setVisibility(View.GONE);

		searchList.setTextFilterEnabled(true);
		searchList.setItemsCanFocus(true);
	
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Clicking the footer returns null here, because addFooterView(View) gives the
				// footer no data, and the null check skips it.
				Cursor cursor = (Cursor) searchList.getItemAtPosition(position);
				
				if(cursor != null)
				{
					String fileType = cursor.getString(cursor.getColumnIndex("filetype"));
					String fileName = cursor.getString(cursor.getColumnIndex("filename"));
					String referenceFolder = cursor.getString(cursor.getColumnIndex("referencefolder"));
					cursor.getString(cursor.getColumnIndex("isshortcut"));
					String modified = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
					int fileID = cursor.getInt(cursor.getColumnIndex("_id"));
					String hasThumbnail = cursor.getString(cursor.getColumnIndex("hasthumbnail"));

					// Joins the folder and the name with exactly one slash: "/Docs" and "a.jpg"
					// give "/Docs/a.jpg", and "/" and "a.jpg" give "/a.jpg".
					String path = "";
					if(referenceFolder.endsWith("/"))
					{
						path = referenceFolder+fileName;
					}
					else
					{
						path = referenceFolder+"/"+fileName;
					}

					
					// Rows with filetype "0" are opened as folders; every other row goes to the
					// host listener.
					if(fileType.equals("0"))
					{
						if(referenceFolder.endsWith("/"))
						{
							openFileOrFolder(fileName,referenceFolder + fileName,referenceFolder);
						}
						else
						{
							openFileOrFolder(fileName,referenceFolder + "/" + fileName,referenceFolder);
						}
					}
					else
					{
						ArrayList<FileItem> fItems = FileListCache.getTempItems();

						// Builds the key exactly as populateFileCache does, so an equal cached
						// item can be found by indexOf.
						String idFolder = referenceFolder;
						if(idFolder.endsWith("/") && idFolder.length() > 1) {
							idFolder = idFolder.substring(0, idFolder.lastIndexOf("/"));
						}
						String uniqueID = idFolder+fileName+modified;

						uniqueID = Md5Util.md5(uniqueID);
						
						FileItem item = new FileItem(fileName,idFolder,uniqueID);
						searchListener.onSearchItemSelected(fItems.indexOf(item),fileName,path,modified,referenceFolder,fileID,hasThumbnail);
					}
				
				 
				} 
			}

		});
		
		
		// Keeps one helper across view recreation; onDestroy closes it.
		if(dbHelper == null) {
			dbHelper = new DatabaseHelper(requireActivity().getApplicationContext(),AppUtils.getVersionCode(requireActivity().getApplicationContext()));
		}
		
		// The first search starts here. This is why onResume skips its first restart.
		handleSearchIntent(requireActivity().getIntent());
		return rootView;
	}
	String syncEnabled;
	/**
	 * Releases the database helper and the receiver registered in onCreate.
	 */
	@Override
	public void onDestroy()
	{
		try {
			dbHelper.close();
			AppUtils.unregisterReceiverSafely(hostActivity.getApplicationContext(), downloadReceiver);
			super.onDestroy();
		} catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	public boolean isVisibleToUser = true;
	/**
	 * wasResumed starts true, so the first resume only clears it. Each later resume, for example
	 * after returning from an opened file screen, restarts the loader.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(!wasResumed){
			restartLoader();
		}else{
			wasResumed = false;
		}
	}
	boolean wasResumed = true;
	/**
	 * Starts as the opposite of wasResumed, which is false.
	 */
	public boolean hasSearchResults = !wasResumed;
	public String deviceServerId = "";
	public int requestCode = 101;
	/**
	 * Shows or hides the bottom progress bar each time the download broadcast arrives, depending
	 * on whether AppUtils still reports new items.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if(AppUtils.getNewItems(requireActivity().getApplicationContext()).size() > 0)
			{
				bottomProgressBar.setVisibility(View.VISIBLE);
			}
			else
			{
				bottomProgressBar.setVisibility(View.GONE);
			}
		}
	};
}
