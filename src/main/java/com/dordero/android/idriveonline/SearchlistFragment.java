/*
 * Shows the results of a file search held in a local SQLite search table, and routes taps on those
 * results to other screens or to the host activity. onCreateView reads the host intent extras,
 * clears the search table and sets up the list, adapter and footer, then handleIntent takes the
 * ACTION_SEARCH query and restarts the cursor loader. onCreateLoader builds a
 * SearchSQLiteCursorLoader from the current query, sync flag, path and device ID. onLoadFinished
 * swaps the cursor in and, using the loader's result string, either shows counts and thumbnail
 * keys or reacts to an account or network error. Taps on folders open a folder screen, asking for
 * runtime permissions first for phone folders, and taps on files go to the host through
 * OnSearchItemSelectedListener, while download broadcasts show or hide the bottom cancel bar.
 */
package com.dordero.android.idriveonline;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.calllogs.CallLogActivity;
import com.dordero.android.idriveonline.cursorloader.DatabaseHelper;
import com.dordero.android.idriveonline.cursorloader.SearchSQLiteCursorLoader;
import com.dordero.android.idriveonline.phone.CalendarActivity;
import com.dordero.android.idriveonline.phone.ContactActivity;
import com.dordero.android.idriveonline.sms.MySMSActivity;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.SearchInfoDB;
import com.dordero.android.idriveonline.util.SearchListAdapter;
import com.dordero.android.idriveonline.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import permissions.dispatcher.PermissionUtils;

/**
 * Search List Fragment
 */
public class SearchlistFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Callback the host activity must implement; onAttach casts the activity to it. The click
	 * handler passes, in order, the thumbnail-list index (-1 if absent), the file name, the joined
	 * display path, the last-modified date, the reference folder, the row _id and the hasthumbnail
	 * value, so the parameter names do not match what each slot receives.
	 */
	public interface OnSearchItemSelectedListener {
		public void onSearchItemSelected(int position, String itemType,
				String dispId, String name, String objetId, int type, String isdevice);
	}

	SearchListActivity activity;
	private View oView = null;
	public ListView listView = null;
	/**
	 * Filled from the host intent's "drivepath" extra; onCreateView replaces null or empty with
	 * "/".
	 */
	public String strSelectedDrivePath = "";
	/**
	 * Filled from the "drivename" extra; onCreateView replaces null or empty with "My Files".
	 */
	public String strSelectedDriveName = "";
	/**
	 * Set from the "isFromSync" extra. When true, it goes to the loader, gives thumbnail entries
	 * object type "1" instead of "0", and sends folder taps to SyncFileListActivity.
	 */
	private boolean isFromSyncList = false;
	boolean isLoading = false;
	boolean moveTaskToBackCalled = false;
	private TextView textMiddle = null;
	private DatabaseHelper oDatabaseHelper = null;
	private String rawQuery = "";
	public Boolean isloaderActive = false;
	public Boolean isMyPhone = false;
	private ImageFetcher mImageFetcher = null;
	public ActionMode oActionMode = null;
	private SharedPreferences settings = null;
	/**
	 * The search text from the "query" extra of an ACTION_SEARCH intent; it goes to the loader and
	 * into the action bar title.
	 */
	private String strSearchQuery = "";
	private ProgressBar searchProgressbar = null;
	SearchListAdapter searchListAdapter = null;
	public SearchSQLiteCursorLoader searchListLoader = null;
	/**
	 * Set to false when a search starts and back to true when a load finishes, and the options
	 * menu is invalidated each time so it can read the new value.
	 */
	public Boolean isSearchEnable = true;
	   private View footerView = null;
	   private TextView countView = null;
	   /**
	    * Bottom bar shown while Utility.getAllFilesForDownload returns a non-empty list; its
	    * visibility is set again on create, on each loader restart and on each download broadcast.
	    */
	   public LinearLayout cancel_restore_bottom_layout = null;
	   private ImageView img_cancel_restore = null;
	/**
	 * Host activity saved in onAttach, which runs before onCreate, so onCreate can use it to
	 * register the receiver.
	 */
	Activity act = null;
	boolean pauseOnScroll = false;
	boolean pauseOnFling = true;
	/**
	 * Device ID passed to the loader, the adapter and each thumbnail FileInfo; on a dedup server
	 * it is looked up from the file info table when the extra is missing.
	 */
	public String deviceServerID = "";
	/**
	 * The full set of permissions that onRequestPermissionsResult checks, whichever subset was
	 * just requested.
	 */
	private String[] requestPermissions_selecAll = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_CONTACTS,Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CALENDAR,Manifest.permission.READ_CALENDAR,Manifest.permission.READ_SMS,Manifest.permission.WRITE_CALL_LOG,Manifest.permission.READ_CALL_LOG};
	/**
	 * Request code used for every permission request this fragment makes.
	 */
	public int searchListFragment = 101;
	/**
	 * These four flags record which phone folder was tapped while its permissions were requested,
	 * so the result callback can open that screen.
	 */
	private boolean list_contact_click = false;
	private boolean list_calendar_click = false;
	private boolean list_calllogs_click = false;
	private boolean list_sms_click = false;
	private Dialog dialogForOpenSettings = null;
	private boolean showRationale = true;
	/**
	 * These five fields save the arguments of the phone folder screen from goToFilesScreen, for a
	 * launch deferred until permissions are granted.
	 */
	private String strSelected = "";
	private String path_dedup = "";
	private boolean isRootPhoneFolder = false;
	private boolean isMyPhoneFolder = false;
	private String deviceID = "";


	public boolean isFragmentVisisble = true;

    /**
     * Keeps the first onResume from reloading, since onCreateView has just started a load through
     * handleIntent.
     */
    boolean isActivityFreshlyStarted = true;

	public boolean mDualFragments = false;

	OnSearchItemSelectedListener mListener;

	/**
	 * Sets up the thumbnail fetcher, with a memory cache at 10% of the memory class, and registers
	 * the download receiver that onDestroy unregisters.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				getActivity(), "thumbs");

		// Set memory cache to 10% of mem class
		cacheParams.setMemCacheSizePercent(getActivity(), 0.10f);

			// The ImageFetcher takes care of loading images into our ImageView
		// children asynchronously
		mImageFetcher = new ImageFetcher(getActivity(), 50);
		mImageFetcher.setLoadingImage(R.drawable.jpeg_ft);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
				cacheParams);

		// Listens on the local broadcast action that the download work posts, to keep the cancel
		// bar in step with the download list.
		LocalBroadcastManager.getInstance(act.getApplicationContext()).registerReceiver(
				downloadReceiver,
				new IntentFilter("com.dordero.android.workmanager.FilesDownloadWorkManager"));
	}



	/**
	 * Order matters here: the table is cleared and the adapter attached before handleIntent starts
	 * the loader, and the database helper is created before that call, because restartLoader
	 * builds the loader from it at once.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		oView = inflater.inflate(R.layout.searchlist, container, false);
		settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
		strSyncEnabled = settings.getString("syncEnabled", "");
		actionBar = ((AppCompatActivity) act).getSupportActionBar();
		Bundle bundle = getActivity().getIntent().getExtras();
		// The fragment must be created with an arguments bundle; with none, getArguments returns
		// null and this line throws.
		selectedFullPath = getArguments().getString("selectedFullPath");
		// Drive path, name, sync flag and device ID come from the host activity's intent extras,
		// not from the fragment arguments.
		if (bundle != null) {
			strSelectedDrivePath = bundle.getString("drivepath");
			strSelectedDriveName = bundle.getString("drivename");
			isFromSyncList = bundle.getBoolean("isFromSync", false);
			deviceServerID = bundle.getString("deviceserverID");
		}

		// Only for a dedup server outside the sync list, and only if the extra gave no device ID,
		// is the ID looked up from the file info table by the selected full path.
		if (Utility.isDedubServer(act).equalsIgnoreCase("yes")
				&& !isFromSyncList) {
			if (deviceServerID == null || deviceServerID.isEmpty())
				deviceServerID = Utility.getDeviceServerIDFromFileInfoTable(
						act.getApplicationContext(), selectedFullPath);
		}

		if (strSelectedDrivePath == null
				|| strSelectedDrivePath.equalsIgnoreCase(""))
			strSelectedDrivePath = "/";
		if (strSelectedDriveName == null
				|| strSelectedDriveName.equalsIgnoreCase(""))
			strSelectedDriveName = "My Files";
		
		dialogForOpenSettings = new Dialog(act);
		textMiddle = (TextView) oView.findViewById(R.id.empty);
		searchProgressbar = (ProgressBar) oView
				.findViewById(R.id.progressBar);
		cancel_restore_bottom_layout = (LinearLayout) oView
				.findViewById(R.id.bottom_progress_bar);
		img_cancel_restore = (ImageView) oView
				.findViewById(R.id.id_download_cancel);
		// The cancel icon opens dialog id 22 through showDialog, which replaces any dialog already
		// tagged "dialog".
		img_cancel_restore.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				showDialog(22);
			}
		});
		
		deleteSearchTable(); // clean up before starting loading files.

		
		listView = (ListView) oView.findViewById(R.id.searchlist);
		// Inflated with no parent and made unclickable; it holds the folder and file count text,
		// hidden until a load returns rows.
		footerView = getActivity().getLayoutInflater().inflate(
				R.layout.countfooter, null);
		footerView.setClickable(false);
		listView.addFooterView(footerView);
		if (Utility.getAllFilesForDownload(
				getActivity().getApplicationContext()).size() > 0) {

			cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
		} else {
			cancel_restore_bottom_layout.setVisibility(View.GONE);
		}

		// Starts with no cursor; onLoadFinished swaps the loaded cursor in.
		searchListAdapter = new SearchListAdapter(getActivity(), null,
				mImageFetcher, deviceServerID);
		listView.setAdapter(searchListAdapter);
		searchListAdapter.notifyDataSetChanged();
		countView = (TextView) footerView.findViewById(R.id.id_count);
		countView.setVisibility(View.GONE);

		getActivity().getSharedPreferences("IDrivePrefFile", 0);
		

		listView.setTextFilterEnabled(true);
		listView.setItemsCanFocus(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				// For the footer row getItemAtPosition gives no cursor, so the null check skips
				// that tap.
				Cursor selected = (Cursor) listView.getItemAtPosition(position);
				if (selected != null) {
					String type = selected.getString(selected
							.getColumnIndex("filetype"));
					String name = selected.getString(selected
							.getColumnIndex("filename"));
					String referencefolder = selected.getString(selected
							.getColumnIndex("referencefolder"));
					selected.getString(selected
							.getColumnIndex("isshortcut"));
					String lastmodifieddate = selected
							.getString(selected
									.getColumnIndex("lastmodifieddate"));
					int rowId = selected.getInt(selected
							.getColumnIndex("_id"));
					String hasthumbnail = selected.getString(selected
							.getColumnIndex("hasthumbnail"));
					String displayId = "";
					// Joins folder and name with exactly one slash: "/Docs" and "a.txt" give
					// "/Docs/a.txt", and "/" and "a.txt" give "/a.txt".
					if (referencefolder.endsWith("/"))
						displayId = referencefolder + name;
					else
						displayId = referencefolder + "/" + name;
					// file type "0" is a folder
					if (type.equals("0")) {
						if (referencefolder.endsWith("/")) {
							goToFilesScreen(name, referencefolder + name,
									referencefolder);
						} else {
							goToFilesScreen(name, referencefolder + "/" + name,
									referencefolder);
						}
					} else {
						
						ArrayList<FileInfo> filesWithThumbs = ArrayListContainer
								.getSearchFilesWithThumb();
						// The key is md5(referencefolder + name + lastmodifieddate), with a trailing
						// slash dropped from a non-root folder. It is looked
						// up in the thumbnail list built by getThumbDetailsForSearch and relies on
						// FileInfo equality. iIndex is -1 when no entry matches.
						String hashFolder = referencefolder;
						// Example: "/Docs/" becomes "/Docs", so the key is md5("/Docsa.txt" +
						// date), while "/" has length 1 and stays as it is.
						if (hashFolder.endsWith("/") && hashFolder.length() > 1)
							hashFolder = hashFolder.substring(0, hashFolder.length() - 1);
						String hash = MD5.md5(hashFolder + name
								+ lastmodifieddate);
						FileInfo ofile = new FileInfo(name, hashFolder,
								hash);
						int iIndex = filesWithThumbs.indexOf(ofile);

						// mListener was set in onAttach; the host decides what opening a file
						// means.
						mListener.onSearchItemSelected(iIndex, name, displayId,
								lastmodifieddate, referencefolder, rowId,
								hasthumbnail);

					}
				}

			}
		});

		// Created once and reused; onDestroy closes it.
		if (oDatabaseHelper == null)
			oDatabaseHelper = new DatabaseHelper(getActivity()
					.getApplicationContext(), Utility
					.getVersion(getActivity().getApplicationContext()));
		// Runs the search when the activity was started with ACTION_SEARCH; otherwise no loader
		// starts here.
		this.handleIntent(getActivity().getIntent());
		return oView;
	}

	/**
	 * Each resume after the first restarts the loader so the list reflects changes made on other
	 * screens.
	 */
	@Override
	public void onResume() {
		super.onResume();

        if (isActivityFreshlyStarted == false)
            refreshLoader();
        else
            isActivityFreshlyStarted = false;
	}

	/**
	 * Keeps the activity and casts it to the listener; a host that does not implement it makes
	 * attach throw a ClassCastException with a message.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			act = activity;
			mListener = (OnSearchItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}
	}

	/**
	 * Reads the action and "query" extra from the host activity's own intent, not from the
	 * argument, then starts a fresh search.
	 */
	public void handleIntent(Intent intent) {

		if (Intent.ACTION_SEARCH.equals(getActivity().getIntent().getAction())) {
			strSearchQuery = getActivity().getIntent().getStringExtra(
					"query");
			refreshSearchList();
		}

	}

	/**
	 * Dismisses the dialog tagged "dialog" if one is shown; any exception, such as a missing
	 * fragment manager, is swallowed.
	 */
	public void removeDialog() {
		try {
			DialogFragment dialogFragment = (DialogFragment) getFragmentManager()
					.findFragmentByTag("dialog"); // dialog
			if (dialogFragment != null) {
				dialogFragment.dismiss();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Removes the previous "dialog" fragment in the same transaction that shows the new one, so at
	 * most one stays on screen.
	 */
	void showDialog(int id) {
		FragmentTransaction fragmentManager = getFragmentManager()
				.beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			fragmentManager.remove(prev);
		}
		MyDialogfileFragment myDialogFragment = new MyDialogfileFragment(this,
				id);
		myDialogFragment.show(fragmentManager, "dialog");
	}

	/**
	 * Closes the database helper and unregisters the receiver registered in onCreate.
	 */
	@Override
	public void onDestroy() {
		try {
			oDatabaseHelper.close();
			LocalBroadcastManager.getInstance(act.getApplicationContext()).unregisterReceiver(
					downloadReceiver);
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Picks the screen for a tapped folder: the sync file list when isFromSyncList, a phone data
	 * screen for the Contacts, Calendar, Call Logs or SMS phone folders, and the file list for
	 * anything else.
	 */
	private void goToFilesScreen(String driveName, String pdrivePath,
			String refFolder) {

		String id = "";
		boolean isPhoneFol = false;
		boolean isMyPhoneFol = false;
		List<String> permissionsNeeded = new ArrayList<String>();

		if (isFromSyncList) {
			Intent intent = new Intent(getActivity().getApplicationContext(),
					SyncFileListActivity.class);
			intent.putExtra("drivename", driveName);
			intent.putExtra("drivepath", pdrivePath);
			intent.putExtra("category", "search");
			startActivity(intent);
		} else {
			String path = "";
			// For these names, the reference folder decides whether this is a phone folder, and
			// the device ID comes from the search info table.
			if (driveName.equals("Contacts")
					|| driveName.equals("Photos")
					|| driveName.equals("Videos")
                    || driveName.equals("Calendar")
					|| driveName.equals("Call Logs")
					|| driveName.equals("SMS")) {
				try {
					FileInfoDB oDB = new FileInfoDB(getActivity()
							.getApplicationContext());
					isPhoneFol = oDB.isPhoneFolder(refFolder);
					if (isPhoneFol) {
						isMyPhoneFol = oDB.isMyPhoneFolder(refFolder);
					}
					// A non-dedup server keeps the drive path as it is, while a dedup server
					// rewrites it with getFilePathforDedupUsers; the ID lookup is the same either
					// way.
					if(!Utility.isDedubServer(getActivity().getApplicationContext()).equalsIgnoreCase(
							"yes")){
						id=Utility.getDeviceServerIDFromSearchInfoTable(getActivity().getApplicationContext(), refFolder);
						path = pdrivePath;
					}else{
						id=Utility.getDeviceServerIDFromSearchInfoTable(getActivity().getApplicationContext(), refFolder);
					    path = Utility.getFilePathforDedupUsers(pdrivePath);
					}
					  
				} catch (Exception e) {

				}
			} else {
				// Here isPhoneFol stays false, so only the file list branch can run below, with an
				// empty device ID.
				try {
					FileInfoDB oDB = new FileInfoDB(getActivity()
							.getApplicationContext());
					if (oDB.isPhoneFolder(pdrivePath)) {
						isMyPhoneFol = oDB.isMyPhoneFolder(pdrivePath);
					}
				} catch (Exception e) {

				}
			}
			// Saved so that onRequestPermissionsResult can open the same screen after a grant.
			strSelected = driveName;
			path_dedup = path;
			isRootPhoneFolder = isPhoneFol;
			isMyPhoneFolder = isMyPhoneFol;
			deviceID = id;
			// Collects the contacts and storage permissions not yet held. If none are missing the
			// screen opens now, else a request is sent and list_contact_click stays true for the
			// result callback.
			if (isPhoneFol && driveName.equals("Contacts")) {
				list_contact_click = true;
				if (!PermissionUtils.hasSelfPermissions(act,Manifest.permission.WRITE_CONTACTS)){
					if(!permissionsNeeded.contains(Manifest.permission.WRITE_CONTACTS))
						permissionsNeeded.add(Manifest.permission.WRITE_CONTACTS);

				}
				if (!PermissionUtils.hasSelfPermissions(act,Manifest.permission.READ_CONTACTS)){
					if(!permissionsNeeded.contains(Manifest.permission.READ_CONTACTS))
						permissionsNeeded.add(Manifest.permission.READ_CONTACTS);
				}
				if (!PermissionUtils.hasSelfPermissions(act,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					if(!permissionsNeeded.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
				}
				if (!PermissionUtils.hasSelfPermissions(act,Manifest.permission.READ_EXTERNAL_STORAGE)){
					if(!permissionsNeeded.contains(Manifest.permission.READ_EXTERNAL_STORAGE)){
						permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					}
				}
				
				String[] permission=new String[permissionsNeeded.size()];
				if(permissionsNeeded.size()>0){
					for(int i=0;i<permissionsNeeded.size();i++){
						permission[i]=permissionsNeeded.get(i);
					}
					// Whichever way the rationale check goes, the same request is sent with the
					// searchListFragment code.
					if(PermissionUtils.shouldShowRequestPermissionRationale(act,permission)){
						requestPermissions(permission,searchListFragment);
					}
					else{
						requestPermissions(permission,searchListFragment);
					}
				}else{
					list_contact_click = false;
					callContactsActivity(driveName, path, isPhoneFol,isMyPhoneFol,id);
				}
			} else if (isPhoneFol && driveName.equals("Calendar")) {
				list_calendar_click = true;
				if (!PermissionUtils.hasSelfPermissions(act,Manifest.permission.WRITE_CALENDAR)){
					if(!permissionsNeeded.contains(Manifest.permission.WRITE_CALENDAR))
						permissionsNeeded.add(Manifest.permission.WRITE_CALENDAR);

				}
				if (!PermissionUtils.hasSelfPermissions(act,Manifest.permission.READ_CALENDAR)) {
					if (!permissionsNeeded.contains(Manifest.permission.READ_CALENDAR))
						permissionsNeeded.add(Manifest.permission.READ_CALENDAR);
				}
				if (!PermissionUtils.hasSelfPermissions(act,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					if(!permissionsNeeded.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
				}
				if (!PermissionUtils.hasSelfPermissions(act,Manifest.permission.READ_EXTERNAL_STORAGE)){
					if(!permissionsNeeded.contains(Manifest.permission.READ_EXTERNAL_STORAGE)){
						permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					}
				}

				String[] permission=new String[permissionsNeeded.size()];
				if(permissionsNeeded.size()>0){
					for(int i=0;i<permissionsNeeded.size();i++){
						permission[i]=permissionsNeeded.get(i);
					}
					if(PermissionUtils.shouldShowRequestPermissionRationale(act,permission)){
						requestPermissions(permission,searchListFragment);
					}
					else{
						requestPermissions(permission,searchListFragment);
					}
				}else{
					list_calendar_click = false;
					callCalendarActivity(driveName, path, isPhoneFol,isMyPhoneFol,id);
				}
			} else if (isPhoneFol && driveName.equals("Call Logs")) {
				list_calllogs_click = true;
				if (!PermissionUtils.hasSelfPermissions(act,Manifest.permission.WRITE_CALL_LOG)){
					if(!permissionsNeeded.contains(Manifest.permission.WRITE_CALL_LOG))
						permissionsNeeded.add(Manifest.permission.WRITE_CALL_LOG);

				}
				if (!PermissionUtils.hasSelfPermissions(act,Manifest.permission.READ_CALL_LOG)) {
					if (!permissionsNeeded.contains(Manifest.permission.READ_CALL_LOG))
						permissionsNeeded.add(Manifest.permission.READ_CALL_LOG);
				}
				if (!PermissionUtils.hasSelfPermissions(act,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					if(!permissionsNeeded.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
				}
				if (!PermissionUtils.hasSelfPermissions(act,Manifest.permission.READ_EXTERNAL_STORAGE)){
					if(!permissionsNeeded.contains(Manifest.permission.READ_EXTERNAL_STORAGE)){
						permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					}
				}

				String[] permission=new String[permissionsNeeded.size()];
				if(permissionsNeeded.size()>0){
					for(int i=0;i<permissionsNeeded.size();i++){
						permission[i]=permissionsNeeded.get(i);
					}
					if(PermissionUtils.shouldShowRequestPermissionRationale(act,permission)){
						requestPermissions(permission,searchListFragment);
					}
					else{
						requestPermissions(permission,searchListFragment);
					}
				}else{
					list_calllogs_click = false;
					callLogsActivity(driveName, path, isPhoneFol,isMyPhoneFol,id);
				}
			}else if (isPhoneFol && driveName.equals("SMS")) {
				list_sms_click = true;
				if (!PermissionUtils.hasSelfPermissions(act,Manifest.permission.READ_SMS)){
					if(!permissionsNeeded.contains(Manifest.permission.READ_SMS))
						permissionsNeeded.add(Manifest.permission.READ_SMS);

				}

				if (!PermissionUtils.hasSelfPermissions(act,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					if(!permissionsNeeded.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
				}
				if (!PermissionUtils.hasSelfPermissions(act,Manifest.permission.READ_EXTERNAL_STORAGE)){
					if(!permissionsNeeded.contains(Manifest.permission.READ_EXTERNAL_STORAGE)){
						permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					}
				}

				String[] permission=new String[permissionsNeeded.size()];
				if(permissionsNeeded.size()>0){
					for(int i=0;i<permissionsNeeded.size();i++){
						permission[i]=permissionsNeeded.get(i);
					}
					if(PermissionUtils.shouldShowRequestPermissionRationale(act,permission)){
						requestPermissions(permission,searchListFragment);
					}
					else{
						requestPermissions(permission,searchListFragment);
					}
				}else{
					list_sms_click = false;
					callSMSActivity(driveName, path, isPhoneFol,isMyPhoneFol,id);
				}
			}
			else{
			// Photos, Videos and folders of any other name, and phone-named folders that are not
			// phone folders, open the plain file list.
			Intent intent = new Intent(
					getActivity().getApplicationContext(),
					FileListActivity.class);
			intent.putExtra("drivename", driveName);
			intent.putExtra("drivepath", pdrivePath);
			intent.putExtra("category", "search");
			intent.putExtra("deviceServerID", id);
			startActivity(intent);
			}
		}
	}

	/**
	 * Joins each search row with its download record by folder and file name. The LEFT JOIN keeps
	 * rows with no download, with a null downloadfilestatus. Rows sort by filetype, so folders
	 * ("0") come before files ("1"), then by name ignoring case.
	 */
	public String getQuery() {
		String query = "SELECT ";
		query += "searchinfo._id";
		query += ",";
		query += "downloadinfo.downloadfilestatus";
		query += ",";
		query += "searchinfo.filename";
		query += ",";
		query += "searchinfo.contentlength";
		query += ",";
		query += "searchinfo.lastmodifieddate";
		query += ",";
		query += "searchinfo.filetype";
		query += ",";
		query += "searchinfo.hasthumbnail";
		query += ",";
		query += "searchinfo.version";
        query += ",";
        query += "searchinfo.referencefolder";
        query += ",";
        query += "searchinfo.devicetype";
        query += ",";
        query += "searchinfo.version";
        query += ",";
        query += "searchinfo.isdevice";
        query += ",";
        query += "searchinfo.isshortcut";
		query += " FROM ";
		query += "searchinfo";
		query += " LEFT JOIN ";
		query += "downloadinfo";
		query += " ON ";
		query += "downloadinfo.referencefolder = searchinfo.referencefolder";

		query += " AND ";
		query += "downloadinfo.filename = searchinfo.filename";

		query += " ";
		String fileType = "searchinfo.filetype";
		String newFileName = "searchinfo.filename COLLATE NOCASE";

		query += " ORDER BY  ";
		query += fileType;
		query += " ,";
		query += newFileName;
		query += " ASC";


		return query;
	}

	/**
	 * Dropping the shared thumbnail list on back stops a stale list being used after leaving the
	 * results.
	 */
	void onback(int keyCode) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ArrayListContainer.setSearchFilesWithThumb(null);

		}
	}

	/**
	 * restartLoader calls this, so each restart builds a new loader from the current query, path,
	 * sync flag and device ID; the id and args are ignored.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		rawQuery = getQuery();
		searchListLoader = new SearchSQLiteCursorLoader(getActivity()
				.getApplicationContext(), oDatabaseHelper, rawQuery, null,
				strSearchQuery,isFromSyncList,selectedFullPath,deviceServerID);

		return searchListLoader;

	}

	/**
	 * The loader's getResult string decides the outcome; a null result counts as empty and matches
	 * no branch, so only the cursor swap happens.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		isSearchEnable = true;
		getActivity().invalidateOptionsMenu();
		String strErrorMesg = searchListLoader
				.getResult();
		searchListAdapter.swapCursor(cursor);
		searchListAdapter.notifyDataSetChanged();

		if (strErrorMesg == null)
			strErrorMesg = "";

		// A successful search with no rows shows the "no files" message and hides the progress bar
		// and count.
		if (strErrorMesg.equalsIgnoreCase("SUCCESS")
				&& cursor.getCount() <= 0) {
			isLoading = false;
			textMiddle.setText(R.string.no_files);
			searchProgressbar.setVisibility(View.GONE);
			countView.setVisibility(View.GONE);
		} else if (strErrorMesg.equalsIgnoreCase("SUCCESS")
				&& cursor.getCount() > 0) {
			isLoading = false;
			searchProgressbar.setVisibility(View.INVISIBLE);
			textMiddle.setText("");
			getThumbDetailsForSearch();
			countView.setVisibility(View.VISIBLE);
			SearchInfoDB searchDB=new SearchInfoDB(getActivity().getApplicationContext());
			countView
					.setText(searchDB.getCount("0")
							+ getResources().getString(R.string.folders)
							+ searchDB.getCount("1")
							+ getResources().getString(R.string.files));

		}

		// Credential, cancelled, blocked, unconfigured and failed-authentication results wipe
		// local data through Utility.deleteAlldata and show a toast; maintenance only shows a
		// toast.
		if (strErrorMesg.equalsIgnoreCase("invalid username or password")
				|| strErrorMesg.equalsIgnoreCase("INVALID PASSWORD")) {

			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(
					getActivity().getApplicationContext(),
					getActivity().getResources().getString(
							R.string.ERROR_PASSWORD_CHANGE));
		} else if (strErrorMesg
				.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
		}

		else if (strErrorMesg != null
				&& strErrorMesg.indexOf("ACCOUNT IS BLOCKED") != -1) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.account_blocked));
		} else if (strErrorMesg.indexOf("Your account is temporarily unavailable") != -1) {
			Utility.showToast(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		}else if (strErrorMesg
				.indexOf("INVALID SERVER ADDRESS") != -1) {

		} else if (strErrorMesg
				.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.accountnotyetconfigured));
		} else if (strErrorMesg
				.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		} else if (strErrorMesg
				.equalsIgnoreCase("No Internet Connection")) {
			textMiddle.setText(R.string.NO_INTERNET_CONNECTION);
			searchProgressbar.setVisibility(View.GONE);

		} else if (strErrorMesg.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(getActivity().getApplicationContext(),getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		} else if (strErrorMesg.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
			Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.server_error_connection_msg));
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Empties the search table so rows from an earlier search do not appear with the new results.
	 */
	private void deleteSearchTable() {
		SearchInfoDB odb = new SearchInfoDB(getActivity()
				.getApplicationContext());
		odb.deleteFileTable();
	}

	/**
	 * Starts a new search: disables the search menu item, clears the table, restarts the loader,
	 * empties the adapter and titles the bar with the query in quotes.
	 */
	public void refreshSearchList() {
		isSearchEnable = false;
		getActivity().invalidateOptionsMenu();
		deleteSearchTable(); // clean up before starting loading files.
		refreshLoader();
		searchListAdapter.swapCursor(null);
		searchListAdapter.notifyDataSetChanged();
		actionBar.setTitle(getResources().getString(
				R.string.search_results_for)
				+ " \""
				+ strSearchQuery
				+ "\"");
		textMiddle.setText(R.string.MESG_SEARCHING);
		isLoading = true;
		countView.setVisibility(View.GONE);
	}
	
	/**
	 * Reloads with the current query without clearing the table or changing the title.
	 */
	public void refreshlist() {
		refreshLoader();
		isLoading = true;
		countView.setVisibility(View.GONE);
	}

	/*
	 * Highlights the list row whose content description matches the
	 * selected image, scrolling to it when it is not visible
	 */
	public void OnImageselected(Integer iPosition, String strReferenceFolder) {
		// Set when one of the rows now on screen has a content description equal to the given
		// folder.
		boolean bIsImageVisible = false;

		for (int i = 0; i < listView.getChildCount(); i++) {
			View viewCtr = listView.getChildAt(i);
			CharSequence strId = viewCtr.getContentDescription();
			if (strId.equals(strReferenceFolder)) {
				viewCtr.setFocusable(true);
				viewCtr.setBackgroundResource(R.drawable.strip_hover_ft);
				bIsImageVisible = true;
				// When the match is the last or first visible child, scrolling by one row brings
				// it fully into view.
				if (i == listView.getChildCount() - 1) {
					listView.smoothScrollByOffset(1);

				}
				if (i == 0) {
					listView.smoothScrollByOffset(-1);
				}
			} else {
				viewCtr.setFocusable(false);
				viewCtr.setBackgroundResource(R.drawable.strip_ft);
			}
		}
		// If no visible row matches, the row is found by adding the folder count to iPosition,
		// since folders sort first: with iPosition 4 and 3 folders, row 7 goes to the top at
		// offset 1 and child 1 is highlighted.
		if (!bIsImageVisible) {
			Integer folderscount = Integer
					.parseInt(new SearchInfoDB(getActivity().getApplicationContext())
							.getCount("0"));
			listView.setSelectionFromTop(iPosition + folderscount, 1);
			View viewCtr = listView.getChildAt(1);
			viewCtr.setBackgroundResource(R.drawable.strip_hover_ft);
		}
	}

	/**
	 * Rebuilds the shared thumbnail list with the same md5(folder + name + date) keys the click
	 * handler builds, so indexOf can find a tapped file.
	 */
	void getThumbDetailsForSearch() {
		SearchInfoDB oDB = new SearchInfoDB(getActivity()
				.getApplicationContext());
		Cursor oCursor = oDB.getThumbnails();
		if (oCursor != null && oCursor.getCount() > 0) {
			// The shared list is reset only when thumbnail rows exist; with none, the earlier list
			// is left as it is.
			ArrayListContainer.setSearchFilesWithThumb(null);
			oCursor.moveToFirst();
			do {

				String strFileName = oCursor
						.getString(oCursor
								.getColumnIndex("filename"));
				String strLastModifiedDate = oCursor
						.getString(oCursor
								.getColumnIndex("lastmodifieddate"));

				String strReferenceFolder = oCursor
						.getString(oCursor
								.getColumnIndex("referencefolder"));

				// Removes the trailing slash from a non-root folder: "/Docs/" becomes "/Docs",
				// while "/" is kept.
				if (strReferenceFolder.endsWith("/")
						&& strReferenceFolder.length() > 1)
					strReferenceFolder = strReferenceFolder.substring(0,
							strReferenceFolder.lastIndexOf("/"));

				String strValue = MD5.md5(strReferenceFolder + strFileName
						+ strLastModifiedDate);
				String strObjType = "";
				
					if(isFromSyncList)
					strObjType = "1";
					else strObjType = "0";
				FileInfo ofile = new FileInfo(strFileName, strReferenceFolder,
						strValue,strObjType,deviceServerID);

				ArrayListContainer.getSearchFilesWithThumb().add(ofile);

			} while (oCursor.moveToNext());
		}
		// A null cursor makes close throw; the exception is caught and printed.
		try{
		oCursor.close();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Restarting loader 0 drops the old loader and its result and calls onCreateLoader again with
	 * the current fields.
	 */
	public void refreshLoader() {
		getActivity().getSupportLoaderManager().restartLoader(0, null, this);

		/*
		 * make bottom bar visible immediately
		 */
		if (Utility.getAllFilesForDownload(
				getActivity().getApplicationContext()).size() > 0) {
			cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
		} else {
			cancel_restore_bottom_layout.setVisibility(View.GONE);
		}

	}

	/**
	 * Clears the download list through the host, only when it is a SearchListActivity.
	 */
	public void restoreCancelDialog() {
		if (act instanceof SearchListActivity) {
			((SearchListActivity) act).removeAllFileFromDownloadList();
		}
	}

	/**
	 * Each download broadcast shows or hides the cancel bar from the current download list.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (Utility.getAllFilesForDownload(getActivity().getApplicationContext()).size() > 0) {
				cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
			} else {
				cancel_restore_bottom_layout.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Read from the "syncEnabled" preference in onCreateView.
	 */
	String strSyncEnabled;
	/**
	 * Taken from the fragment arguments; it is used for the device ID lookup and is passed to the
	 * loader.
	 */
	private String selectedFullPath;
	/**
	 * Support action bar of the host; refreshSearchList writes the search title to it.
	 */
	private ActionBar actionBar;

		
		/**
		 * Opens the contacts screen; only this launcher adds the "displaytype" extra.
		 */
		public void callContactsActivity(String driveName, String pdrivePath, boolean isPhoneFol, boolean isMyPhoneFol, String id) {
			Intent intent = new Intent(getActivity(), ContactActivity.class);
			intent.putExtra("drivename", driveName);
			intent.putExtra("drivepath", pdrivePath);
			intent.putExtra("isrootphonefolder", isPhoneFol);
			intent.putExtra("isrootmyphonefolder", isMyPhoneFol);
			intent.putExtra("displaytype", "contact");
			intent.putExtra("device_id", id);
			startActivity(intent);
		}
		/**
		 * Opens the calendar screen with the same extras as the other phone screens.
		 */
		public void callCalendarActivity(String driveName, String pdrivePath, boolean isPhoneFol, boolean isMyPhoneFol, String id) {
			Intent intent = new Intent(getActivity(), CalendarActivity.class);
			intent.putExtra("drivename", driveName);
			intent.putExtra("drivepath", pdrivePath);
			intent.putExtra("isrootphonefolder", isPhoneFol);
			intent.putExtra("isrootmyphonefolder", isMyPhoneFol);
			intent.putExtra("device_id", id);
			startActivity(intent);
		}
		/**
		 * Opens the call log screen with the same extras.
		 */
		public void callLogsActivity(String driveName, String pdrivePath, boolean isPhoneFol, boolean isMyPhoneFol, String id) {
			Intent intent = new Intent(getActivity(), CallLogActivity.class);
			intent.putExtra("drivename", driveName);
			intent.putExtra("drivepath", pdrivePath);
			intent.putExtra("isrootphonefolder", isPhoneFol);
			intent.putExtra("isrootmyphonefolder", isMyPhoneFol);
			intent.putExtra("device_id", id);
			startActivity(intent);
		}
		/**
		 * Opens the SMS screen with the same extras.
		 */
		public void callSMSActivity(String driveName, String pdrivePath, boolean isPhoneFol, boolean isMyPhoneFol, String id) {
			Intent intent = new Intent(getActivity(), MySMSActivity.class);
			intent.putExtra("drivename", driveName);
			intent.putExtra("drivepath", pdrivePath);
			intent.putExtra("isrootphonefolder", isPhoneFol);
			intent.putExtra("isrootmyphonefolder", isMyPhoneFol);
			intent.putExtra("device_id", id);
			startActivity(intent);
		}
	
	/**
	 * Checks the whole permission set, shows a dialog pointing to app settings for permissions
	 * that can no longer be requested, then opens the pending phone screen if nothing was denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The dialog layout is set again on every result, before its text view is looked up.
		dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
		
		List<String> oldPermissions = new ArrayList<>();
		int i;
		TextView text_dialog = (TextView) dialogForOpenSettings.findViewById(R.id.textView);

		for(i=0; i<requestPermissions_selecAll.length;i++){
			oldPermissions.add(requestPermissions_selecAll[i]);
		}


		List<String> recentRequestedPermissions = new ArrayList<>();
		for(i=0; i<permissions.length;i++){
			recentRequestedPermissions.add(permissions[i]);
		}

		// denyPermission ends up as the same list object as oldPermissions. It starts with the
		// permissions from requestPermissions_selecAll that were not asked for this time. Then
		// every just-requested permission whose result is not PERMISSION_DENIED is added, so
		// it holds "not asked now" plus "granted now".
		List<String> denyPermission = new ArrayList<>();

		denyPermission = oldPermissions;
		denyPermission.removeAll(recentRequestedPermissions);

		// Example: asking for READ_SMS and both storage permissions, with only READ_SMS granted,
		// leaves the 6 unasked permissions plus READ_SMS, 7 in all.
		for (i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_DENIED)
				denyPermission.add(permissions[i]);
		}
		/*here old permissions array and recently deny permissions arrays are there*/
		List<String> deny_accepted = new ArrayList<>();
		// A permission goes to deny_accepted when the system would not show a rationale for it and
		// it is not in denyPermission, that is, it was just requested and denied.
		for (String permName : requestPermissions_selecAll) {
			showRationale = shouldShowRequestPermissionRationale(permName);
			// if user don't want to show and also accept or deny to request
			// permission, both will be in same list remove them
			if (!showRationale && !denyPermission.contains(permName)) {
				deny_accepted.add(permName);
			}
		}

		// Maps permissions to group labels, each added once, e.g. both storage permissions and
		// READ_SMS give "[Storage, SMS]", shown as "Storage, SMS" once the brackets are removed.
		if (deny_accepted.size() >  0) {
			List<String> deny_accepted_convertor = new ArrayList<>();
			for (i = 0; i < deny_accepted.size(); i++) {
				if((deny_accepted.get(i)).equals("android.permission.READ_EXTERNAL_STORAGE") || (deny_accepted.get(i)).equals("android.permission.WRITE_EXTERNAL_STORAGE"))
				{
				if(!deny_accepted_convertor.contains("Storage"))
				{
					deny_accepted_convertor.add("Storage");
				}
			}
			else if((deny_accepted.get(i)).equals("android.permission.READ_CONTACTS") || (deny_accepted.get(i)).equals("android.permission.WRITE_CONTACTS"))
			{
				if(!deny_accepted_convertor.contains("Contacts"))
				{
					deny_accepted_convertor.add("Contacts");
				}
			}
			else if((deny_accepted.get(i)).equals("android.permission.READ_CALENDAR") || (deny_accepted.get(i)).equals("android.permission.WRITE_CALENDAR"))
			{
				if(!deny_accepted_convertor.contains("Calendar"))
				{
					deny_accepted_convertor.add("Calendar");
				}
			}
			else if((deny_accepted.get(i)).equals("android.permission.READ_CALL_LOG") || (deny_accepted.get(i)).equals("android.permission.WRITE_CALL_LOG"))
			{
				if(!deny_accepted_convertor.contains("Phone"))
				{
					deny_accepted_convertor.add("Phone");
				}
			}
			else if((deny_accepted.get(i)).equals("android.permission.READ_SMS"))
			{
				if(!deny_accepted_convertor.contains("SMS"))
				{
					deny_accepted_convertor.add("SMS");
				}
			}
			}

			String removeBrack = deny_accepted_convertor.toString().replace("[","").replace("]","");
			text_dialog.setText(getResources().getString(R.string.permission_deny_rationale)+" "+removeBrack);
			Button positiveButton = (Button) dialogForOpenSettings.findViewById(R.id.button);
			positiveButton.setText(R.string.open_settings);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogForOpenSettings.dismiss();
					Utility.startInstalledAppDetailsActivity(act);
				}
			});
			dialogForOpenSettings.show();
		}
		// A result of -1, the value of PERMISSION_DENIED, blocks the launch. An empty result array
		// takes the else path.
		if ((grantResults.length > 0) && ArrayUtils.contains(grantResults, -1)) {

		}else{
			// Opens at most one pending screen, the first flag set, and clears that flag so a
			// later result does not open it again.
			if(list_contact_click){
				list_contact_click = false;
				callContactsActivity(strSelected, path_dedup, isRootPhoneFolder,isMyPhoneFolder,deviceID);
			}else if(list_calendar_click){
				list_calendar_click = false;
				callCalendarActivity(strSelected, path_dedup, isRootPhoneFolder,isMyPhoneFolder,deviceID);
			}else if(list_calllogs_click){
				list_calllogs_click = false;
				callLogsActivity(strSelected, path_dedup, isRootPhoneFolder,isMyPhoneFolder,deviceID);
			}else if(list_sms_click){
				list_sms_click = false;
				callSMSActivity(strSelected, path_dedup, isRootPhoneFolder,isMyPhoneFolder,deviceID);
			}
		}

	}


}
