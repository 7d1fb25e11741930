/*
 * Lists the user's shortcut entries, which are favinfo rows flagged isshortcut and joined to their
 * download status, in a pull-to-refresh list fed by a cursor loader. It also opens or removes
 * those entries. A tap in normal mode does one of three things: opens a folder screen, opens a
 * per-category phone-data screen once runtime permissions are granted, or hands the file to the
 * host activity. A long press starts an action mode in which taps toggle entries in the adapter's
 * checkBoxMap and in tableFileInfo, which are filled under matching keys. Removal updates the
 * local and offline databases, then runs UpdateStarTask instances whose success callback reloads
 * the list. onAttach must run before onCreate because act and mListener are used from there on.
 */
package com.dordero.android.idriveonline;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.calllogs.CallLogActivity;
import com.dordero.android.idriveonline.cursorloader.DatabaseHelper;
import com.dordero.android.idriveonline.cursorloader.ShortcutSQLiteCursorLoader;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.fragments.PagerFragmentOtherFiles;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.phone.CalendarActivity;
import com.dordero.android.idriveonline.phone.ContactActivity;
import com.dordero.android.idriveonline.sms.MySMSActivity;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.FavInfoDB;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.ShortcutListAdapter;
import com.dordero.android.idriveonline.util.UpdateStarInterface;
import com.dordero.android.idriveonline.util.UpdateStarTask;
import com.dordero.android.idriveonline.util.Utility;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

import permissions.dispatcher.PermissionUtils;

public class ShortcutlistFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, PagerFragmentNew.UpdateListAdapterInterface,
		SwipeRefreshLayout.OnRefreshListener, ShortcutListAdapter.AdapterCallback,
		PagerFragmentOtherFiles.UpdateListAdapterInterface {

	/**
	 * The four fields below are captured in goToFilesScreen so that onRequestPermissionsResult can
	 * open the same screen once the permission dialog returns.
	 */
	private boolean isMyPhoneFolder1;
	private boolean isRootPhoneFolder1;
	private String strSelected1;
	private String strSelectePath1;

	/**
	 * Enabled only while the list is scrolled fully to the top, so a pull gesture refreshes
	 * instead of fighting an upward scroll.
	 */
	private SwipeRefreshLayout swipeView;
	private View oView = null;
	public ListView listView = null;
	/**
	 * Set true by loadLoader and back to false by the onLoadFinished branches that hide the
	 * progress bar.
	 */
	boolean isLoading = false;

	boolean moveTaskToBackCalled = false;

	/**
	 * Empty-state text: the loading message while loading, the no-internet message on that result,
	 * otherwise cleared.
	 */
	private TextView textMiddle = null;
	/**
	 * Created once in onCreateView, shared by every loader built in onCreateLoader, and closed in
	 * onDestroy.
	 */
	private DatabaseHelper oDatabaseHelper = null;
	/**
	 * Holds the SQL most recently built by getQuery for the loader.
	 */
	private String rawQuery = "";

	public Boolean isloaderActive = false;

	public Boolean isMyPhone = false;
	/**
	 * Thumbnail loader created in onCreate and handed to the adapter, so it must exist before
	 * onCreateView runs.
	 */
	private ImageFetcher mImageFetcher = null;
	/**
	 * Non-null only while the selection action mode is shown; onDestroyActionMode sets it back to
	 * null.
	 */
	public ActionMode oActionMode = null;
	private SharedPreferences settings = null;
	private ProgressBar Progressbar = null;

	/**
	 * Owns the list cursor, the edit or normal mode and checkBoxMap, which maps a selected row key
	 * to "folder" or "file".
	 */
	public ShortcutListAdapter shortcutListAdapter = null;
	/**
	 * The loader from the latest onCreateLoader; onLoadFinished reads its result string to pick
	 * the screen state.
	 */
	public ShortcutSQLiteCursorLoader shortcutListLoader = null;

	// Shortcut
	private ImageView shortcut_logo_view = null;
	private TextView textview_shortcut_text = null;
	/**
	 * Maps a selected row key to [referencefolder, filename, sync flag "0" or "1"]; getEditMode
	 * replaces it, so every selection handler depends on getEditMode having run first.
	 */
	private Hashtable<String, ArrayList<String>> tableFileInfo = null;
	/**
	 * When true and every row is removed, the host is asked to drop its pager instead of updating
	 * it.
	 */
	private boolean isDualPane = false;
	public Boolean isphonefolder_selected = false;
	public LinearLayout cancel_restore_bottom_layout=null;
	private ImageView img_cancel_restore;
	/**
	 * Host activity stored in onAttach; used where getActivity() is not, including onCreate and
	 * onDestroy.
	 */
	Activity act = null;
	private DialogFragment  newFragment = null;
	/**
	 * Set when a sync folder is opened from the list and cleared again by onback.
	 */
	boolean flag = false;
	/**
	 * Static, so the value is shared by every instance; onCreateView defaults it to "/" and the
	 * name to "My Files" when missing.
	 */
	public static String strSelectedDrivePath = "";
	public static String strSelectedDriveName = "";
	boolean pauseOnScroll = false;
	boolean pauseOnFling = true;
	/**
	 * Created once in onCreateView and refilled with the open-settings layout on each permission
	 * result.
	 */
	private Dialog dialogForOpenSettings = null;

	/**
	 * The full permission set that onRequestPermissionsResult inspects, not only the permissions
	 * asked for in a given request.
	 */
	private String[] requestPermissions_selecAll = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CALENDAR,
			Manifest.permission.READ_CALENDAR, Manifest.permission.READ_SMS, Manifest.permission.WRITE_CALL_LOG,
			Manifest.permission.READ_CALL_LOG };

	/**
	 * Overwritten for each permission during the rationale scan in onRequestPermissionsResult.
	 */
	private boolean showRationale = true;

	/**
	 * Each flag marks which phone-data screen is waiting on a permission result; at most one is
	 * acted on per result because the checks are chained with else-if.
	 */
	private boolean isContactItemClick = false;
	private boolean isCalendarItemClick = false;
	private boolean isSMSItemClick = false;
	private boolean isCallLogItemClick = false;

	/**
	 * Request code passed to every requestPermissions call made here.
	 */
	public int shortcutListFragment = 102;

	/**
	 * Server device id resolved in goToFilesScreen and reused when a permission result opens the
	 * pending screen.
	 */
	String deviceID = "";
	/**
	 * True when the swipe gesture started the reload; onCreateLoader then leaves the swipe layout
	 * enabled.
	 */
	boolean onRefreshCalled = false;

	/**
	 * Host activity cast in onAttach; receives file taps and pager updates.
	 */
	OnShortcutItemSelectedListener mListener;
	public boolean isFragmentVisisble=true;

	/** Default constructor */
	public ShortcutlistFragment() {
	}

	/**
	 * Factory method for this fragment class. Constructs a new fragment with
	 * the given arguments.
	 */
	public static ShortcutlistFragment newInstance(Bundle bundle) {
		 // The bundle becomes the fragment arguments; onCreateView reads isDualPane from them
		 // without a null check, so the bundle must not be null.
		 ShortcutlistFragment fragment = new
		 ShortcutlistFragment();
		 fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Thumbnails are cached under the "thumbs" name with the memory cache capped at 10
		// percent.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(),
				"thumbs");

		cacheParams.setMemCacheSizePercent(getActivity(), 0.10f);

		mImageFetcher = new ImageFetcher(getActivity(), 50);

		// Placeholder drawable shown in a row until its thumbnail has loaded.
		mImageFetcher.setLoadingImage(R.drawable.jpeg_ft);
		// The download receiver registered next uses act, which onAttach has already set; it stays
		// registered until onDestroy unregisters it.
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
				cacheParams);
		// Listen for download progress broadcasts

		LocalBroadcastManager.getInstance(act.getApplicationContext())
				.registerReceiver(downloadReceiver,
						new IntentFilter("com.dordero.android.workmanager.FilesDownloadWorkManager"));
	}
	/**
	 * On every download broadcast, the bottom cancel bar is shown while the download queue is
	 * non-empty and hidden when the queue is empty.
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Preferences read later for credentials when shortcut removal builds its task parameters.
		settings = getActivity().getApplicationContext().getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);

		oView = inflater.inflate(R.layout.shortcutlist, container, false);

		// Drive path and name come from the activity's intent extras, while isDualPane is then
		// taken from the fragment arguments, which overrides the extra.
		Bundle bundle = getActivity().getIntent().getExtras();
		if (bundle != null) {
			strSelectedDrivePath = bundle.getString("drivepath");
			strSelectedDriveName = bundle.getString("drivename");
			isDualPane = bundle.getBoolean("isDualPane");
		}
		isDualPane = this.getArguments().getBoolean("isDualPane");

		// Missing or empty values fall back to the root path and the default name so later code
		// never gets null.
		if (strSelectedDrivePath == null
				|| strSelectedDrivePath.equalsIgnoreCase("")) {
			strSelectedDrivePath = "/";
		}
		if (strSelectedDriveName == null
				|| strSelectedDriveName.equalsIgnoreCase("")) {
			strSelectedDriveName = "My Files";
		}

		textMiddle = (TextView) oView.findViewById(R.id.empty);

		Progressbar = (ProgressBar) oView.findViewById(R.id.progressBar);
		listView = (ListView) oView.findViewById(R.id.shortcutlist);

		// Both callbacks apply one rule: swipe is enabled only when not already refreshing, the
		// first row is at position 0, and its top is at 0 (or no child exists yet). For example, a
		// list scrolled down by half a row leaves the top at a negative offset and disables the
		// swipe.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (swipeView != null && view != null && listView != null)
					swipeView
							.setEnabled(!swipeView.isRefreshing()
									&& listView.getFirstVisiblePosition() == 0
									&& (listView.getChildAt(0) == null || listView
											.getChildAt(0).getTop() == 0));

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				if (swipeView != null && view != null && listView != null)
					swipeView
							.setEnabled(!swipeView.isRefreshing()
									&& listView.getFirstVisiblePosition() == 0
									&& (listView.getChildAt(0) == null || listView
											.getChildAt(0).getTop() == 0));
			}
		});

		// Bottom bar with the download-cancel button; its visibility follows the download queue
		// here, in refreshLoader and in downloadReceiver.
		cancel_restore_bottom_layout=(LinearLayout) 	oView.findViewById(R.id.bottom_progress_bar);
		img_cancel_restore = (ImageView) oView.findViewById(R.id.id_download_cancel);
		swipeView = (SwipeRefreshLayout) oView.findViewById(R.id.swipe_container);
		swipeView.setOnRefreshListener(this);
		swipeView.setColorSchemeColors(Color.parseColor("#f05d5a"), Color.parseColor("#ecb24e"), Color.parseColor("#0086cb"), Color.parseColor("#a685b4"));

		// The dialog needs act from onAttach; it is reused for every permission result.
		dialogForOpenSettings = new Dialog(act);

		img_cancel_restore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Shows the dialog fragment for id 22; it is not cancelable by the user, and
				// removeDialog dismisses it by its "dialog" tag.
				showDialog(22);
			}
		});
		shortcut_logo_view = (ImageView) oView.findViewById(R.id.id_shortcut_empty_logo);
		textview_shortcut_text = (TextView) oView.findViewById(R.id.shortcut_logo_textview);
		
		// Sets the initial bar state directly, because downloadReceiver only updates it when a
		// broadcast arrives.
		if (Utility.getAllFilesForDownload(getActivity().getApplicationContext()).size() > 0) {
			cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
		} else {
			cancel_restore_bottom_layout.setVisibility(View.GONE);
		}
		
		// Starts with no cursor; onLoadFinished supplies one through changeCursor.
		shortcutListAdapter = new ShortcutListAdapter(getActivity(), null,
				mImageFetcher, this);

		listView.setAdapter(shortcutListAdapter);
		// The helper is kept across view recreation so that the open connection is reused.
		if (oDatabaseHelper == null) {
			oDatabaseHelper = new DatabaseHelper(getActivity()
					.getApplicationContext(), Utility
					.getVersion(getActivity().getApplicationContext()));
		}
		// initLoader reuses an existing loader with id 0 if one exists, otherwise onCreateLoader
		// builds one.
		loadLoader();
		getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

		listView.setTextFilterEnabled(true);
		listView.setItemsCanFocus(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The adapter item is the cursor moved to the tapped row, so every column below is
				// read from that row.
				Cursor cursor = (Cursor) listView
						.getItemAtPosition(position);

				if (cursor != null) {
					String strType = cursor.getString(cursor
							.getColumnIndex("filetype"));
					String strFileName = cursor.getString(cursor
							.getColumnIndex("filename"));
					String strReferenceFolder = cursor.getString(cursor
							.getColumnIndex("referencefolder"));
					String strLastModifiedTime = cursor.getString(cursor
							.getColumnIndex("lastmodifieddate"));
					String hasthumb = cursor.getString(cursor
							.getColumnIndex("hasthumbnail"));
					String version = cursor.getString(cursor
							.getColumnIndex("version"));
					int index = cursor.getInt(cursor.getColumnIndex("_id"));
					String issyncthumb = cursor.getString(cursor
							.getColumnIndex("issyncthumb"));
					String device_id_byserver=cursor.getString(cursor.getColumnIndex("device_id_byserver"));
					

					String strValue = null;
					String hasthumnail = cursor.getString(cursor
							.getColumnIndex("hasthumbnail"));

					// Full path of the row, e.g. folder "/a/" or "/a" with name "b" both give
					// "/a/b".
					if (strReferenceFolder.endsWith("/"))
						strValue = strReferenceFolder + strFileName;
					else
						strValue = strReferenceFolder + "/" + strFileName;

					// Normalizes the sync flag: an empty value becomes "0" and the sync marker
					// becomes "1"; any other value is kept unchanged.
					if (issyncthumb.equals("")) {
						issyncthumb = "0";
					} else if (issyncthumb.equalsIgnoreCase("idrivesyncthumb")) {
						issyncthumb = "1";
					}
					// In normal mode filetype "0" is a folder and opens a new screen; anything
					// else goes to the host as a file.
					if (shortcutListAdapter.getMode() == Constants.NON_EDIT_MODE) {
						if (strType.equals("0")) {
							if (issyncthumb.equals("1")) {
								flag = true;
							}
							String folderPath = "";
							if (strReferenceFolder.endsWith("/")) {
								folderPath = strReferenceFolder
										+ strFileName;
							} else {
								folderPath = strReferenceFolder
										+ "/" + strFileName;
							}

							goToFilesScreen(strFileName, folderPath,
								strReferenceFolder, issyncthumb, device_id_byserver);
						} else {
							// to open image
							ArrayList<FileInfo> listFilesWithThumb = ArrayListContainer.getFavFilesWithThumb();
							// Key built from the same three fields as in
							// getThumbDetailsForShortcut, so that indexOf can locate this file in
							// the list that method filled.
							String filekey = MD5.md5(strReferenceFolder
									+ strFileName + strLastModifiedTime);

							FileInfo file=new FileInfo(
									strFileName, strReferenceFolder,
									filekey, issyncthumb,
									device_id_byserver);

							
							// The host gets the file's index in the thumbnail list together with
							// the row values needed to show it.
							mListener.onShortcutItemSelected(
									listFilesWithThumb.indexOf(file),
									strFileName, strValue,
									strLastModifiedTime, strReferenceFolder,
									issyncthumb, device_id_byserver, index,
									hasthumnail);
						}
					} else {
						// Edit mode: a tap toggles the row in checkBoxMap and tableFileInfo
						// together.
						ArrayList<String> fileInfo = new ArrayList<String>();
						fileInfo.add(strReferenceFolder);
						fileInfo.add(strFileName);
						fileInfo.add(issyncthumb);
						if (issyncthumb.equals("1")) {
							// Sync rows are keyed with a "Sync" prefix so they stay apart from a
							// regular row with the same path; removefilesFromShortcut strips the
							// prefix.
							strValue = "Sync" + strValue;
						}

						CheckBox check = (CheckBox) view
								.findViewById(R.id.id_checkBox);
						if (shortcutListAdapter.checkBoxMap
								.containsKey(strValue)) {
							check.setChecked(false);
							shortcutListAdapter.checkBoxMap
									.remove(strValue);
							if (tableFileInfo.containsKey(strValue)) {
								tableFileInfo.remove(strValue);
							}

						} else {
							check.setChecked(true);
							if (strType.equals("0")) {
								shortcutListAdapter.checkBoxMap
										.put(strValue, "folder");
							} else {
								shortcutListAdapter.checkBoxMap
										.put(strValue, "file");
							}
							if (!tableFileInfo
									.containsKey(strValue)) {
								tableFileInfo.put(strValue,
										fileInfo);
							}

						}
						// Re-runs onPrepareActionMode so the title count and the select-all or
						// deselect-all item follow the new selection.
						oActionMode.invalidate();
					}
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {

				// Selection by long press is offered only when the dedup setting is not "yes";
				// otherwise the press is consumed with nothing done.
				if (!Utility.isDedubServer(act).equalsIgnoreCase("yes")) {
					// Returning false while an action mode is already shown leaves the press
					// unconsumed and starts no second action mode.
					if (oActionMode != null) {
						return false;
					}

					// Must run before the map and table updates below, since it creates
					// tableFileInfo and clears checkBoxMap.
					getEditMode();

					Cursor cursor = (Cursor) listView
							.getItemAtPosition(position);

					if (cursor != null) {
						String strType = cursor.getString(cursor
								.getColumnIndex("filetype"));
						String strFileName = cursor.getString(cursor
								.getColumnIndex("filename"));
						String strReferenceFolder = cursor.getString(cursor
								.getColumnIndex("referencefolder"));
						String strLastModifiedTime = cursor.getString(cursor
								.getColumnIndex("lastmodifieddate"));
						String hasthumb = cursor.getString(cursor
								.getColumnIndex("hasthumbnail"));
						String version = cursor.getString(cursor
								.getColumnIndex("version"));
						String issyncthumb = cursor.getString(cursor
								.getColumnIndex("issyncthumb"));

						// The key here carries no "Sync" prefix, unlike keys added by a tap in
						// edit mode or by selectAll.
						String strValue = null;
						if (strReferenceFolder.endsWith("/"))
							strValue = strReferenceFolder + strFileName;
						else
							strValue = strReferenceFolder + "/" + strFileName;
						if (issyncthumb.equals("")) {
							issyncthumb = "0";
						} else if (issyncthumb.equalsIgnoreCase("idrivesyncthumb")) {
							issyncthumb = "1";
						}
						ArrayList<String> fileInfo = new ArrayList<String>();
						fileInfo.add(strReferenceFolder);
						fileInfo.add(strFileName);
						fileInfo.add(issyncthumb);

						CheckBox check = (CheckBox) view
								.findViewById(R.id.id_checkBox);
						check.setChecked(true);
						if (strType.equals("0")) {
							shortcutListAdapter.checkBoxMap.put(strValue,
									"folder");
						} else {
							shortcutListAdapter.checkBoxMap.put(strValue,
									"file");
						}
						if (!tableFileInfo.containsKey(strValue)) {
							tableFileInfo.put(strValue, fileInfo);
						}
						oActionMode.invalidate();
					}
				}
				return true;
			}
		});

		return oView;
	}

	/**
	 * Skips the first onResume, because onCreateView has already started the loader; later resumes
	 * reload.
	 */
	boolean isActivityFreshlyStarted = true;

	@Override
	public void onResume() {

		super.onResume();

		if (!isActivityFreshlyStarted) {
			refreshLoader();
		} else {
			isActivityFreshlyStarted = false;
		}
	}

	/**
	 * Returns 0 before the adapter exists.
	 */
	public int numberListItems() {
		if (shortcutListAdapter == null) {
			return 0;
		} else {
			return shortcutListAdapter.getCount();
		}

	}

	/**
	 * restartLoader drops the current loader and builds a new one through onCreateLoader with a
	 * fresh query. A NullPointerException, for example once the fragment has lost its activity, is
	 * printed, and true is returned on both paths.
	 */
	public boolean refreshLoader()
	{
		try {
			if (shortcutListLoader != null) {
				Utility.isDedubServer(act).equalsIgnoreCase("yes");
			}
			swipeView.setRefreshing(true);

			getActivity().getSupportLoaderManager().restartLoader(0, null, this);
			if (Utility.getAllFilesForDownload(getActivity().getApplicationContext()).size() > 0) {
				cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
			} else {
				cancel_restore_bottom_layout.setVisibility(View.GONE);
			}
			return true;
		}catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		return true;

	}

	/**
	 * Enters selection mode with a fresh tableFileInfo and an empty checkBoxMap before the action
	 * mode starts.
	 */
	public void getEditMode() {
		tableFileInfo = new Hashtable<String, ArrayList<String>>();

		shortcutListAdapter.setMode(Constants.EDIT_MODE);
		shortcutListAdapter.checkBoxMap.clear();
		shortcutListAdapter.notifyDataSetChanged();
		oActionMode = getActivity().startActionMode(
				shortcutListingActionModeCallback);

	}

	public ActionMode.Callback shortcutListingActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			// Swipe stays off during selection; onDestroyActionMode turns it back on if the list
			// is at the top.
			swipeView.setEnabled(false);

			mode.setTitle(R.string.MESG_SELECT_ITEM);

			MenuInflater inflater = getActivity().getMenuInflater();

			inflater.inflate(R.menu.shortcut_edit_actionmode, menu);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu is rebuilt on every invalidate so that item visibility can be recomputed.
			menu.clear();
			mode.setTitle(R.string.MESG_SELECT_ITEM);
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.shortcut_edit_actionmode, menu);
			// With every row selected, e.g. 3 keys for 3 rows, only deselect-all is offered;
			// otherwise only select-all is.
			if (shortcutListAdapter.checkBoxMap.size() == shortcutListAdapter
					.getCount()) {
				MenuItem select_all = menu.findItem(R.id.id_select_all);
				MenuItem deSelect_all = menu.findItem(R.id.id_deselect_all);
				select_all.setVisible(false);
				deSelect_all.setVisible(true);
			} else {
				MenuItem select_all = menu.findItem(R.id.id_select_all);
				MenuItem deSelect_all = menu.findItem(R.id.id_deselect_all);
				deSelect_all.setVisible(false);
				select_all.setVisible(true);
			}
			if (shortcutListAdapter.checkBoxMap.size() == 0) {
				mode.setTitle(R.string.MESG_SELECT_ITEM);
			} else {
				// Shows the count, e.g. "2 selected" followed by the resource text.
				mode.setTitle(shortcutListAdapter.checkBoxMap.size() + " "
						+ getResources().getString(R.string.selected));
			}
			return true;

		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			switch (item.getItemId()) {

			// Delete removes the selected shortcuts and closes the mode, or shows a toast when
			// nothing is selected.
			case R.id.id_delete:
				if (shortcutListAdapter.checkBoxMap != null
						&& shortcutListAdapter.checkBoxMap.size() > 0) {
					removefilesFromShortcut();
					mode.finish();
				} else {
					Toast.makeText(
							getActivity().getApplicationContext(),
							R.string.ERROR_FILES_NOT_SELECTED_REMOVE_SHORTCUT,
							Toast.LENGTH_SHORT).show();
				}

				return true;

			case R.id.id_select_all:
				selectAll();
				return true;
			case R.id.id_deselect_all:
				deSelectAll();
				return true;
			default:
				return false;
			}
		}

		// Acts only when every row is selected. On the first row the map is cleared, so on later
		// rows the size check no longer holds and the branch is skipped. Other tableFileInfo
		// entries stay until getEditMode replaces the table.
		public void deSelectAll() {
			Cursor cursor = shortcutListAdapter.getCursor();
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String fileName = cursor.getString(cursor
							.getColumnIndex("filename"));
					String referencefolder = cursor
							.getString(cursor
									.getColumnIndex("referencefolder"));
					String strValue = null;
					if (referencefolder.endsWith("/")) {

						strValue = referencefolder + fileName;

					} else {

						strValue = referencefolder + "/" + fileName;
					}

					ArrayList<String> fileInfo = new ArrayList<String>();
					if (shortcutListAdapter.getCount() == shortcutListAdapter.checkBoxMap
							.size()) {
						shortcutListAdapter.checkBoxMap.clear();
						// listView.findViewById returns the first matching checkbox in the list;
						// the rows are redrawn by notifyDataSetChanged below.
						CheckBox check = (CheckBox) listView
								.findViewById(R.id.id_checkBox);
						check.setChecked(false);
						if (tableFileInfo.containsKey(strValue)) {
							tableFileInfo.remove(strValue);
						}

					}

				} while (cursor.moveToNext());
			}
			oActionMode.invalidate();
			shortcutListAdapter.notifyDataSetChanged();
		}

		// Adds every row of the cursor to checkBoxMap and tableFileInfo, using the same "Sync"
		// prefix rule as a tap in edit mode.
		public void selectAll() {
			Cursor cursor = shortcutListAdapter.getCursor();
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {

					String fileName = cursor.getString(cursor
							.getColumnIndex("filename"));
					String referencefolder = cursor
							.getString(cursor
									.getColumnIndex("referencefolder"));
					String fileType = cursor.getString(cursor
							.getColumnIndex("filetype"));
					String version = cursor.getString(cursor
							.getColumnIndex("version"));
					String referencefolder1 = cursor.getString(cursor
							.getColumnIndex("referencefolder"));
					String issyncthumb = cursor.getString(cursor
							.getColumnIndex("issyncthumb"));
					// Unlike the tap handlers, any value other than the sync marker, empty
					// included, becomes "0" here.
					if (issyncthumb.equals("idrivesyncthumb")) {
						issyncthumb = "1";
					} else {
						issyncthumb = "0";
					}
					String strValue = null;
					if (referencefolder.endsWith("/")) {

						strValue = referencefolder + fileName;
					} else {
						strValue = referencefolder + "/" + fileName;
					}
					if (issyncthumb.equals("1")) {
						strValue = "Sync" + strValue;
					}

					CheckBox check = (CheckBox) listView
							.findViewById(R.id.id_checkBox);
					check.setChecked(true);

					ArrayList<String> fileInfo = new ArrayList<String>();
					fileInfo.add(referencefolder1);
					fileInfo.add(fileName);
					fileInfo.add(issyncthumb);
					if (fileType.equals("0")) {
						shortcutListAdapter.checkBoxMap.put(strValue, "folder");
					} else {
						shortcutListAdapter.checkBoxMap.put(strValue, "file");

						check.setChecked(true);

					}
					// An existing entry is kept, so selecting all twice does not replace a row's
					// info.
					if (!tableFileInfo.containsKey(strValue)) {
						tableFileInfo.put(strValue, fileInfo);

					}

				} while (cursor.moveToNext());

			}
			oActionMode.invalidate();

			shortcutListAdapter.notifyDataSetChanged();

		}

		// Leaves selection mode: the adapter returns to normal mode and swipe follows the same
		// top-of-list rule as the scroll listener.
		@Override
		public void onDestroyActionMode(ActionMode mode) {

			oView.setSelected(false);

			oActionMode = null;
			shortcutListAdapter.setMode(Constants.NON_EDIT_MODE);
			shortcutListAdapter.notifyDataSetChanged();
			boolean enable = false;

			boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;

			View topChild = listView.getChildAt(0);
			boolean topOfFirstItemVisible = topChild == null
					|| topChild.getTop() == 0;
			enable = firstItemVisible && topOfFirstItemVisible;

			swipeView.setEnabled(enable);
		}
	};

	/**
	 * Stores the host and requires it to implement OnShortcutItemSelectedListener; any other host
	 * fails at once with a ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			act = activity;
			mListener = (OnShortcutItemSelectedListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}

	}


	/**
	 * Dismisses the dialog fragment tagged "dialog" if one is showing; any exception is swallowed.
	 */
	public void removeDialog()
	{
		try
		{
			DialogFragment dialogFragment = 	(DialogFragment) getFragmentManager().findFragmentByTag("dialog");
			if(dialogFragment!=null){
				dialogFragment.dismiss();
			}
		}catch (Exception e)
		{

		}

	}

	/**
	 * The lookup uses the numeric id as tag and detaches any fragment found under it, while the
	 * new dialog is always shown under "dialog", the tag removeDialog looks for.
	 */
	void showDialog(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(
				String.valueOf(id));
		if (prev != null) {
			ft.detach(prev);
		}
		newFragment = new MyDialogfileFragment(this, id);

		newFragment.setCancelable(false);

		newFragment.show(ft, "dialog");
	}

	/**
	 * Closes the shared database helper and unregisters the download receiver; SQLite errors are
	 * ignored and other exceptions printed.
	 */
	@Override
	public void onDestroy() {
		try {
			oDatabaseHelper.close();
			LocalBroadcastManager.getInstance(act.getApplicationContext())
					.unregisterReceiver(downloadReceiver);
			super.onDestroy();

		} catch (SQLiteException sqlException) {

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Interface implemented by the activity to allow files page to notify
	 * activity when some stuff happen
	 */
	public interface OnShortcutItemSelectedListener {
		/**
		 * Receives the tapped file's index in the thumbnail list, its path parts, sync flag,
		 * server device id, row id and thumbnail flag.
		 */
		public void onShortcutItemSelected(int position, String fileName,
				String strReferencePath, String strLastModifiedTime,
				String strReferenceFolder, String issynthumb,
				String deviceid_byserver, int fileid, String hasthumbnail);


		/**
		 * Called with (0, "shortcut") after a removal when the pager is kept.
		 */
		public void updatePagerFragment(int position, String type);
		/**
		 * Called when a removal leaves no rows in dual-pane layout.
		 */
		public void removePager1();
	}

	/**
	 * Routes a tapped folder: sync folders go to the sync list; named phone categories are
	 * resolved through FileInfoDB and may need permissions; all other folders go to the regular
	 * file list.
	 */
	private void goToFilesScreen(String strSelected, String strSelectePath,
			String referenceFolder, String issyncthumb, String device_id_byserver) {
		String strPath1 = "";
		
		// Sync folders skip the phone-folder and permission checks entirely.
		if (issyncthumb.equals("1")) {
			Intent intent = new Intent(getActivity()
					.getApplicationContext(), SyncFileListActivity.class);
			intent.putExtra("drivename", strSelected);
			intent.putExtra("drivepath", strSelectePath);
			intent.putExtra("isrootphonefolder", false);
			intent.putExtra("isrootmyphonefolder", false);
			intent.putExtra("category", "shortcut");
			startActivity(intent);
		} else {

			
			 ArrayList<String> listItems = new ArrayList<String>();
			 boolean isRootPhoneFolder=false;
			boolean isRootMyPhoneFolder = false;
			// Only these category names are checked as phone folders; the root flag comes from the
			// parent folder and the my-phone flag only when it is a phone folder.
			if ((strSelected.equals("Contacts") || strSelected.equals("Photos")
					|| strSelected.equals("Videos")
					|| strSelected.equals("Calendar")
					|| strSelected.equals("Call Logs")
					|| strSelected.equals("SMS")
					|| strSelected.equals("Other Files")|| strSelected.equals("Apps")|| strSelected.equals("Music"))) {

				try {

					FileInfoDB oFileInfoDB = new FileInfoDB(getActivity().getApplicationContext());
					isRootPhoneFolder = oFileInfoDB.isPhoneFolder(referenceFolder);
					if (isRootPhoneFolder) {
						isRootMyPhoneFolder = oFileInfoDB.isMyPhoneFolder(referenceFolder);
					}

					// On the dedup setting, the path is converted with getFilePathforDedupUsers,
					// and strPath1 stays "" if that fails; any outer failure leaves deviceID
					// empty.
					if (!Utility.isDedubServer(getActivity().getApplicationContext()).equalsIgnoreCase("yes")) {
						deviceID=Utility.getServerIDFromFavouriteTable(getActivity().getApplicationContext(), referenceFolder);
						strPath1 = strSelectePath;
					} else {
						deviceID=Utility.getServerIDFromFavouriteTable(getActivity().getApplicationContext(), referenceFolder);
						try {

							strPath1= Utility.getFilePathforDedupUsers(strSelectePath);
						} catch (Exception e) {
							// the path stays empty when it cannot be resolved
						}
					}
				} catch (Exception e) {
					deviceID="";
				}
			} else {

				try {
					FileInfoDB oFileInfoDB = new FileInfoDB(getActivity().getApplicationContext());
					if (oFileInfoDB.isPhoneFolder(strSelectePath)) {

						isRootMyPhoneFolder = oFileInfoDB
								.isMyPhoneFolder(strSelectePath);
					}
				} catch (Exception e) {
					// treated as a regular folder
				}
				deviceID="";

			}
			// Saved so the permission result can reopen this item with the same values.
			strSelected1=strSelected;
			 strSelectePath1=strSelectePath;
			 isRootPhoneFolder1=isRootPhoneFolder;
			 isMyPhoneFolder1=isRootMyPhoneFolder;
			 
			// Contacts needs contact-write and storage-write permissions; missing ones are
			// requested and onRequestPermissionsResult opens the screen later, otherwise it opens
			// now.
			if (isRootPhoneFolder && strSelected.equals("Contacts")) {
				isContactItemClick = true;

				if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CONTACTS) && !listItems.contains(Manifest.permission.WRITE_CONTACTS)) {
					listItems.add(Manifest.permission.WRITE_CONTACTS);
				}
				if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !listItems.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					listItems.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				if (listItems.size() > 0) {
					// Copies the missing permissions into the array form that requestPermissions
					// takes.
					String[] items = new String[listItems.size()];
					for (int i = 0; i < listItems.size(); i++) {
						items[i] = listItems.get(i);
					}

					if (PermissionUtils.shouldShowRequestPermissionRationale(act, items)) {
						ActivityCompat.requestPermissions(act, items, shortcutListFragment);
					} else {
						ActivityCompat.requestPermissions(act, items, shortcutListFragment);
					}
				} else {
					isContactItemClick = false;
					callContactItem(strSelected, strPath1, isRootPhoneFolder, isRootMyPhoneFolder, deviceID);
				}
			} else if (isRootPhoneFolder && strSelected.equals("Calendar")) {
				isCalendarItemClick = true;

				if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALENDAR) && !listItems.contains(Manifest.permission.WRITE_CALENDAR)) {
					listItems.add(Manifest.permission.WRITE_CALENDAR);
				}
				if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !listItems.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					listItems.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				if (listItems.size() > 0) {
					String[] items = new String[listItems.size()];
					for (int i = 0; i < listItems.size(); i++) {
						items[i] = listItems.get(i);
					}

					if (PermissionUtils.shouldShowRequestPermissionRationale(act, items)) {
						ActivityCompat.requestPermissions(act, items, shortcutListFragment);
					} else {
						ActivityCompat.requestPermissions(act, items, shortcutListFragment);
					}
				} else {
					isCalendarItemClick = false;
					callCalendarItem(strSelected, strPath1, isRootPhoneFolder, isRootMyPhoneFolder, deviceID);
				}
			} else if (isRootPhoneFolder && strSelected.equals("Call Logs")) {
				isCallLogItemClick = true;

				if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALL_LOG) && !listItems.contains(Manifest.permission.WRITE_CALL_LOG)) {
					listItems.add(Manifest.permission.WRITE_CALL_LOG);
				}
				if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !listItems.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					listItems.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				if (listItems.size() > 0) {
					String[] items = new String[listItems.size()];
					for (int i = 0; i < listItems.size(); i++) {
						items[i] = listItems.get(i);
					}

					if (PermissionUtils.shouldShowRequestPermissionRationale(act, items)) {
						ActivityCompat.requestPermissions(act, items, shortcutListFragment);
					} else {
						ActivityCompat.requestPermissions(act, items, shortcutListFragment);
					}
				} else {
					isCallLogItemClick = false;
					callCalLogItem(strSelected, strPath1, isRootPhoneFolder, isRootMyPhoneFolder, deviceID);
				}
			} else if (isRootPhoneFolder && strSelected.equals("SMS")) {
				isSMSItemClick = true;

				if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_SMS) && !listItems.contains(Manifest.permission.READ_SMS)) {
					listItems.add(Manifest.permission.READ_SMS);
				}
				if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !listItems.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					listItems.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				if (listItems.size() > 0) {
					String[] items = new String[listItems.size()];
					for (int i = 0; i < listItems.size(); i++) {
						items[i] = listItems.get(i);
					}

					if (PermissionUtils.shouldShowRequestPermissionRationale(act, items)) {
						ActivityCompat.requestPermissions(act, items, shortcutListFragment);
					} else {
						ActivityCompat.requestPermissions(act, items, shortcutListFragment);
					}
				} else {
					isSMSItemClick = false;
					callSmsItem(strSelected, strPath1, isRootPhoneFolder, isRootMyPhoneFolder, deviceID);
				}
			}

			else {

				// Folders that match no category route go to the regular file list with the row's
				// server device id and the unconverted path.
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), FileListActivity.class);
				intent.putExtra("drivename", strSelected);
				intent.putExtra("drivepath", strSelectePath);
				intent.putExtra("isrootphonefolder", isRootPhoneFolder);
				intent.putExtra("isrootmyphonefolder", isRootMyPhoneFolder);
				intent.putExtra("category", "shortcut");

				intent.putExtra("deviceServerID", device_id_byserver);
				startActivity(intent);
			}
		}

	}

	/**
	 * Builds the shortcut query: favinfo columns plus the download status from a LEFT JOIN on
	 * folder and name, so rows with no download entry get a null status. Only rows whose
	 * isshortcut is '1' are kept, ordered by filetype and then by name ignoring case.
	 */
	public String getQuery() {
		StringBuilder oStrBuilder = new StringBuilder();
		oStrBuilder.append("SELECT favinfo._id");
		oStrBuilder.append(",downloadinfo.downloadfilestatus");
		oStrBuilder.append(",");
		oStrBuilder.append("favinfo.filename");
		oStrBuilder.append(",");
		oStrBuilder.append("favinfo.contentlength");
		oStrBuilder.append(",");
		oStrBuilder.append("favinfo.lastmodifieddate");
		oStrBuilder.append(",");
		oStrBuilder.append("favinfo.filetype");
		oStrBuilder.append(",");
		oStrBuilder.append("favinfo.hasthumbnail");
		oStrBuilder.append(",");
		oStrBuilder.append("favinfo.version");
		oStrBuilder.append(",");
		oStrBuilder.append("favinfo.referencefolder");
		oStrBuilder.append(",");
		oStrBuilder.append("favinfo.devicetype");
		oStrBuilder.append(",");
		oStrBuilder.append("favinfo.version");
		oStrBuilder.append(",");
		oStrBuilder.append("favinfo.isdevice");
		oStrBuilder.append(",");
		oStrBuilder.append("favinfo.isshortcut");
		oStrBuilder.append(",");
		oStrBuilder.append("favinfo.device_id_byserver");
		oStrBuilder.append(",");
		oStrBuilder.append("favinfo.issyncthumb");
		oStrBuilder.append(" FROM favinfo");
		oStrBuilder
				.append(" LEFT JOIN downloadinfo ON downloadinfo.referencefolder = favinfo.referencefolder AND downloadinfo.filename = favinfo.filename ");
		
		
		oStrBuilder.append("  WHERE ");

		// sqlEscapeString wraps the value in single quotes, giving isshortcut='1'.
		String strQueryWhere = "favinfo.isshortcut="
				+ DatabaseUtils.sqlEscapeString("1");
		oStrBuilder.append(" " + strQueryWhere + " ");
		oStrBuilder
				.append(" ORDER BY  favinfo.filetype ,favinfo.filename COLLATE NOCASE ASC");

		return oStrBuilder.toString();
	}

	/**
	 * Back in selection mode only closes the action mode; back in normal mode clears the thumbnail
	 * list and the shortcut data and resets flag.
	 */
	void onback(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (shortcutListAdapter.getMode() == Constants.EDIT_MODE) {
				if (oActionMode != null) {
					oActionMode.finish();
				}
			} else {
				ArrayListContainer.setFavFilesWithThumb(null);
				Utility.deleteshortcutdata(getActivity()
						.getApplicationContext());
				if(flag){
					flag = false;
				}
			}
		}
	}

	/**
	 * A new query and loader are built each time; swipe is disabled unless the reload came from
	 * the pull gesture.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		rawQuery = getQuery();
		shortcutListLoader = new ShortcutSQLiteCursorLoader(getActivity()
				.getApplicationContext(), oDatabaseHelper, rawQuery, null, "");
		if (!onRefreshCalled) {
			swipeView.setEnabled(false);
		}
		swipeView.setRefreshing(true);
		return shortcutListLoader;
	}

	/**
	 * The adapter takes the new cursor first, then the loader's result string picks the screen
	 * state: the empty logo, the list with thumbnails, a wipe of local data with a toast for
	 * account errors, or a message.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
		String strResult = "";
		if (shortcutListLoader != null) {
			strResult = shortcutListLoader.getResult();
		}

		shortcutListAdapter.changeCursor(arg1);
		// Success with zero rows shows the empty-state logo and text; success with rows hides them
		// and rebuilds the thumbnail list.
		if (strResult.equalsIgnoreCase("SUCCESS") && arg1.getCount() <= 0) {
			isLoading = false;
			textMiddle.setText("");
			Progressbar.setVisibility(View.GONE);
			shortcut_logo_view.setVisibility(View.VISIBLE);
			textview_shortcut_text.setVisibility(View.VISIBLE);
		} else if (strResult.equalsIgnoreCase("SUCCESS") && arg1.getCount() > 0) {
			isLoading = false;
			Progressbar.setVisibility(View.GONE);
			textMiddle.setText("");
			shortcut_logo_view.setVisibility(View.GONE);
			textview_shortcut_text.setVisibility(View.GONE);
			getThumbDetailsForShortcut();
		}else if (strResult
				.equalsIgnoreCase("invalid username or password")
				|| strResult
						.equalsIgnoreCase("INVALID PASSWORD")) {

			// Credential, configuration, authentication, cancelled and blocked account results
			// wipe local data with deleteAlldata before the toast.
			Utility.deleteAlldata(getActivity().getApplicationContext());

			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.ERROR_PASSWORD_CHANGE));

		} 
		
		else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {
			isLoading = false;
			Progressbar.setVisibility(View.GONE);
			textMiddle.setText("");
			shortcut_logo_view.setVisibility(View.GONE);
			textview_shortcut_text.setVisibility(View.GONE);

		} else if (strResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {

			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(
					getActivity().getApplicationContext(),
					getActivity().getResources().getString(
							R.string.accountnotyetconfigured));
		} else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(
					getActivity().getApplicationContext(),
					getActivity().getResources().getString(
							R.string.MSG_AUTHEHTICATION_FAILED));
		} 
		
		else if (strResult
				.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());

			Utility.showToast(
					getActivity().getApplicationContext(),
					getActivity().getResources().getString(
							R.string.try_to_access_cancelled_account));

		}else if (strResult != null
				&& strResult.indexOf("ACCOUNT IS BLOCKED") != -1) {

			Utility.deleteAlldata(getActivity().getApplicationContext());

			Utility.showToast(getActivity().getApplicationContext(),
					getActivity().getResources().getString(
							R.string.account_blocked));

		} else if (strResult.contains("Your account is temporarily unavailable")) {
			Utility.showToast(getActivity().getApplicationContext(),
					getActivity().getResources().getString(
							R.string.ERROR_ACCOUNT_MAINTENANCE));

		} else if (strResult
				.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
			Utility.showLongToast(
					getActivity().getApplicationContext(),
					getResources().getString(
							R.string.ERROR_ACCOUNT_MAINTENANCE));
		} else if (strResult.equalsIgnoreCase(getResources().getString(
				R.string.server_error_connection_msg))) {
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.server_error_connection_msg));

		} else if (strResult.equalsIgnoreCase(getResources().getString(
				R.string.NO_INTERNET_CONNECTION))) {
			isLoading = false;
			Progressbar.setVisibility(View.GONE);
			textMiddle.setText(getResources().getString(
					R.string.NO_INTERNET_CONNECTION));
			
		}else {
			isLoading = false;
			textMiddle.setText("");
			Progressbar.setVisibility(View.GONE);
			shortcut_logo_view.setVisibility(View.VISIBLE);
			textview_shortcut_text.setVisibility(View.VISIBLE);

		}
		
		// Runs for every result: stops the refresh spinner, re-applies the top-of-list swipe rule
		// and dismisses any "dialog" fragment, such as the one shown by
		// removefilesFromShortcut_dedup.
		getActivity().invalidateOptionsMenu();
		swipeView.setRefreshing(false);
		boolean enable = false;
		// Get the index of the top visible cell
		boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
		// Get the top of the top visible cell
		boolean topOfFirstItemVisible = listView.getChildAt(0) == null || listView
				.getChildAt(0).getTop() == 0;
		// Enable or disable refresh layout based on these two values
		enable = firstItemVisible && topOfFirstItemVisible;

		swipeView.setEnabled(enable);
		removeDialog();
	}

	/**
	 * Releases the cursor from the adapter, except when the dedup setting is "yes".
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		if (!Utility.isDedubServer(act).equalsIgnoreCase("yes")) {
			shortcutListAdapter.changeCursor(null);

		}
	}

	/**
	 * Stores whether the pull gesture caused this reload for onCreateLoader, hides the empty logo,
	 * refreshes the menu and restarts the loader.
	 */
	public void refreshShortcutList(boolean onRefreshCalled) {
		this.onRefreshCalled = onRefreshCalled;
		if (!Utility.isDedubServer(act).equalsIgnoreCase("yes")) {
			shortcut_logo_view.setVisibility(View.GONE);
			textview_shortcut_text.setVisibility(View.GONE);

		}
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
		refreshLoader();

	}

	/**
	 * Shows the loading state before the first load; onLoadFinished replaces it.
	 */
	private void loadLoader() {
		isLoading = true;
		textMiddle.setText(R.string.MESG_LOADING);
		Progressbar.setVisibility(View.VISIBLE);
		shortcut_logo_view.setVisibility(View.GONE);
		textview_shortcut_text.setVisibility(View.GONE);
		getActivity().invalidateOptionsMenu();
		getActivity().getSupportLoaderManager().initLoader(0, null,
				this);
	}


	
	/**
	 * Removes every selected shortcut. The first pass counts sync and non-sync keys to size the
	 * arrays. The second pass fills them, updates the local and offline databases for each entry,
	 * and then starts one task per non-empty group. Every checkBoxMap key must have a
	 * tableFileInfo entry.
	 */
	void removefilesFromShortcut() {
			
			if (shortcutListAdapter.checkBoxMap.keySet().size() ==  shortcutListAdapter.getCount() && isDualPane) {
				mListener.removePager1();
			}
			
			
			Set<String> checkBoxKeySet = shortcutListAdapter.checkBoxMap
					.keySet();
			int folderCount = 0;
			int fileCount = 0;
			for (String key : checkBoxKeySet) {
				ArrayList<String> fileinfo = tableFileInfo.get(key);
				// Index 2 is the sync flag; sync entries count as files and all others as folders.
				String issyncthumb = fileinfo.get(2).toString();
				if (issyncthumb.equals("1")) {
					fileCount++;
				} else {
					folderCount++;
				}
			}

			String[] folder = new String[folderCount];
			String[] file = new String[fileCount];
			// After the loop this holds the name of the last key visited, which becomes
			// taskParams[6].
			String filename = "";
			int folderIndex = 0;
			int fileIndex = 0;
			for (String key : checkBoxKeySet) {
				ArrayList<String> fileinfo = tableFileInfo.get(key);
				filename = fileinfo.get(1).toString();
				String referencefolder = fileinfo.get(0).toString();
				String isSyncThumb = fileinfo.get(2).toString();
				if (isSyncThumb.equals("1")) {

					// Strips the 4-character "Sync" prefix, e.g. "Sync/a/b" becomes "/a/b"; keys
					// added by long press have no prefix and are used as they are.
					if (key.startsWith("Sync")) {
						file[fileIndex] = key.substring(4);
						fileIndex++;
					} else {
						file[fileIndex] = key;
						fileIndex++;

					}

				} else {
					folder[folderIndex] = key;

					folderIndex++;
				}

				// Clears the shortcut mark locally for the row, then updates the star state and
				// the offline table for the matching sync flag.
				Utility.removefavdbForStar("1", filename, referencefolder,
						getActivity().getApplicationContext(), isSyncThumb);
				if (isSyncThumb.equalsIgnoreCase("0")) {
					Utility.updatedbForStar("0", filename, referencefolder,
							getActivity().getApplicationContext(),
							"0");
				} else if (isSyncThumb.equalsIgnoreCase("1")) {
					Utility.updatedbForStar("0", filename, referencefolder,
							getActivity().getApplicationContext(),
							"1");
				}

				ContentValues cv = new ContentValues();
				cv.put("isshortcut", "0");

				if (isSyncThumb.equalsIgnoreCase("0")) {
					OfflineUtility.updateOfflinedbForStar(getActivity()
							.getApplicationContext(), filename, referencefolder,
							"0", cv);
				} else if (isSyncThumb.equalsIgnoreCase("1")) {
					OfflineUtility.updateOfflinedbForStar(getActivity()
							.getApplicationContext(), filename, referencefolder,
							"1", cv);
				}

			}
			// Task parameters: 0 username, 1 password, 2 server name, 3 decrypted private key or
			// "", 4 empty, 5 "0", 6 the last filename.
			String[] taskParams = new String[7];

			taskParams[0] = settings.getString("username", "");
			taskParams[1] = settings.getString("password", taskParams[1]);
			taskParams[2] = settings.getString("servername", taskParams[2]);
			taskParams[3] = settings.getString("encpassword", "");

			if (taskParams[3] == null)
				taskParams[3] = "";

			if (taskParams[3] != null
					&& !taskParams[3].equalsIgnoreCase(""))
				taskParams[3] = Utility.getDecryptedPvtKey(getActivity()
						.getApplicationContext(), taskParams[3]);

			taskParams[4] = "";
			taskParams[5] = "0";
			taskParams[6] = filename;
			// Non-sync paths go to a task built with type "0" and sync paths to one built with
			// type "1".
			if (folderCount > 0) {
				UpdateStarTask updateStarTask = new UpdateStarTask(updateStarCallback, getActivity().getApplicationContext(),
						"0", "");
				// From API 14 the thread-pool executor lets both tasks run in parallel instead of
				// one after the other.
				if (Build.VERSION.SDK_INT >= 14) {
					updateStarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							taskParams, folder);
				} else {
					updateStarTask.execute(taskParams, folder);
				}
			}
			if (fileCount > 0) {

				UpdateStarTask updateStarTask = new UpdateStarTask(updateStarCallback, getActivity().getApplicationContext(),
						"1", "");
				if (Build.VERSION.SDK_INT >= 14) {
					updateStarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							taskParams, file);
				} else {
					updateStarTask.execute(taskParams, file);
				}
			}

			// Uses the selection counts from before the reload: removing every row in dual-pane
			// drops the pager, otherwise the pager is updated.
			if (shortcutListAdapter.checkBoxMap.keySet().size() ==  shortcutListAdapter.getCount() && isDualPane) {
				mListener.removePager1();
			}
			else
				mListener.updatePagerFragment(0, "shortcut");

	}

	/**
	 * A successful task reloads the list as a non-swipe refresh; a failure leaves the list as it
	 * is.
	 */
	UpdateStarInterface updateStarCallback = new UpdateStarInterface() {

		@Override
		public void onSuccess(String filestatus, String[] filepath) {
			refreshShortcutList(false);
		}

		@Override
		public void onFailure(String filestatus, String[] filepath) {

		}
	};

	/**
	 * Highlights the visible row whose content description equals imgname, scrolling one row when
	 * it sits at either edge, and resets every other visible row.
	 */
	public void OnImageselected(Integer position, String imgname) {
		View v;
		Boolean found = false;

		for (int i = 0; i < listView.getChildCount(); i++) {
			v = listView.getChildAt(i);

			if (v.getContentDescription().equals(imgname)) {
				v.setFocusable(true);
				v.setBackgroundResource(R.drawable.strip_hover_ft);
				found = true;

				if (i == listView.getChildCount() - 1) {
					listView.smoothScrollByOffset(+1);
				}

				if (i == 0) {
					listView.smoothScrollByOffset(-1);
				}
			} else {
				v.setFocusable(false);
				v.setBackgroundResource(R.drawable.strip_ft);
			}

		}
		// When the row is off screen, the target index is the FavInfoDB count of type "0" entries
		// for the drive path plus position, e.g. 3 plus 2 gives 5; child 1 is then highlighted.
		if (!found) {
			FavInfoDB fdb = new FavInfoDB(getActivity()
					.getApplicationContext());
			Integer count = fdb
					.getFileCount(strSelectedDrivePath, "0");
			int index = count + position;
			listView.setSelectionFromTop(index, 1);

			listView.getChildAt(1).setBackgroundResource(
					R.drawable.strip_hover_ft);

		}

	}

	/**
	 * Rebuilds the shared thumbnail list used by the tap handler. The list is reset with
	 * setFavFilesWithThumb(null), then one FileInfo is appended per FavInfoDB thumbnail row, keyed
	 * by the MD5 of folder, name and modified date. Errors are printed and the cursor is closed in
	 * finally.
	 */
	void getThumbDetailsForShortcut() {
		Cursor cursor = null;
		FavInfoDB favInfoDb = new FavInfoDB(getActivity()
				.getApplicationContext());
		cursor = favInfoDb.getThumbnails();
		ArrayListContainer.setFavFilesWithThumb(null);
		try {
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					String filename, lastmodifieddate, strReferenceFolder, filekey, device_id;
					cursor.moveToFirst();
					do {
						filename = cursor.getString(cursor
								.getColumnIndex("filename"));
						lastmodifieddate = cursor.getString(cursor
								.getColumnIndex("lastmodifieddate"));
						strReferenceFolder = cursor.getString(cursor
								.getColumnIndex("referencefolder"));
						String issyncthumb = cursor.getString(cursor
								.getColumnIndex("issyncthumb"));

						filekey = MD5.md5(strReferenceFolder + filename
								+ lastmodifieddate);
						device_id = cursor.getString(cursor
								.getColumnIndex("device_id_byserver"));
						FileInfo fileInfo;
						// Here the sync marker maps to "1" and every other value, empty included,
						// to "0".
						if (issyncthumb.equalsIgnoreCase("idrivesyncthumb")) {
							fileInfo = new FileInfo(filename,
									strReferenceFolder, filekey, "1", device_id);

						} else {
							fileInfo = new FileInfo(filename,
									strReferenceFolder, filekey, "0", device_id);
						}
						ArrayListContainer.getFavFilesWithThumb().add(fileInfo);

					} while (cursor.moveToNext());

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Redraws the rows from the current cursor without reloading it.
	 */
	@Override
	public void updateListAdapter() {
		shortcutListAdapter.notifyDataSetChanged();
	}

	/**
	 * Clears the download list only when the host is a ShortcutActivity; other hosts are ignored.
	 */
	public void restoreCancelDialog() {
		if (act instanceof ShortcutActivity) {
			((ShortcutActivity)act).removeAllFileFromDownloadList();
		}
	}

	/**
	 * Pull to refresh first deletes the stored shortcut data, then reloads with the swipe left
	 * enabled.
	 */
	@Override
	public void onRefresh() {
		Utility.deleteshortcutdata(act.getApplicationContext());
		refreshShortcutList(true);
	}

	/**
	 * Reads the stored credentials and calls HttpUtils.getServerAddress on a new background
	 * thread; getActivity() is read on that thread.
	 */
	private void getServerThreadCall() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				SharedPreferences settings = getActivity()
						.getSharedPreferences("IDrivePrefFile",
								Context.MODE_PRIVATE);
				String uname = settings.getString("username", "");
				String password = settings.getString("password", "");
				HttpUtils.getServerAddress(uname, password, getActivity(),
						false);
			}
		};

		new Thread(runnable).start();
	}





	/**
	 * Each of these four launchers opens its phone-data screen with the drive name, the path
	 * (converted for dedup), both phone-folder flags and the server device id.
	 */
	private void callCalLogItem(String drivename,String drivepath,boolean isrootphonefolder, boolean isrootmyphonefolder,String deviceID){
		Intent intent = new Intent(getActivity()
				.getApplicationContext(), CallLogActivity.class);
		intent.putExtra("drivename", drivename);
		intent.putExtra("drivepath", drivepath);
		intent.putExtra("isrootphonefolder",isrootphonefolder);
		intent.putExtra("isrootmyphonefolder", isrootmyphonefolder);
		intent.putExtra("device_id",deviceID);
		startActivity(intent);
	}

	private void callContactItem(String drivename,String drivepath,boolean isrootphonefolder, boolean isrootmyphonefolder,String deviceID){
		Intent intent = new Intent(getActivity()
				.getApplicationContext(), ContactActivity.class);
		intent.putExtra("drivename", drivename);
		intent.putExtra("drivepath", drivepath);
		intent.putExtra("isrootphonefolder",isrootphonefolder);
		intent.putExtra("isrootmyphonefolder", isrootmyphonefolder);
		// Only the contacts screen also receives a display type.
		intent.putExtra("displaytype", "contact");
		intent.putExtra("device_id",deviceID);
		startActivity(intent);
	}

	private void callCalendarItem(String drivename,String drivepath,boolean isrootphonefolder, boolean isrootmyphonefolder,String deviceID){
		Intent intent = new Intent(getActivity()
				.getApplicationContext(), CalendarActivity.class);
		intent.putExtra("drivename", drivename);
		intent.putExtra("drivepath", drivepath);
		intent.putExtra("isrootphonefolder",isrootphonefolder);
		intent.putExtra("isrootmyphonefolder", isrootmyphonefolder);
		intent.putExtra("device_id",deviceID);
		startActivity(intent);
	}

	private void callSmsItem(String drivename,String drivepath,boolean isrootphonefolder, boolean isrootmyphonefolder,String deviceID){
		Intent intent = new Intent(getActivity()
				.getApplicationContext(), MySMSActivity.class);
		intent.putExtra("drivename", drivename);
		intent.putExtra("drivepath", drivepath);
		intent.putExtra("isrootphonefolder",isrootphonefolder);
		intent.putExtra("isrootmyphonefolder", isrootmyphonefolder);
		intent.putExtra("device_id",deviceID);
		startActivity(intent);
	}

	/**
	 * Works out which permissions are now denied for good. The granted set starts as all eight
	 * permissions, drops those in this request and re-adds the ones granted, so permissions
	 * outside the request count as granted. Any of the eight without a rationale and not granted
	 * is reported, then the pending phone-data screen opens if nothing was denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		act.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE).edit();

		dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);

		TextView tvmessage = (TextView) dialogForOpenSettings.findViewById(R.id.textView);

		ArrayList<String> arrayMessageForGrantedPermission = new ArrayList<String>();
		for (int j = 0; j < requestPermissions_selecAll.length; j++) {
			arrayMessageForGrantedPermission.add(requestPermissions_selecAll[j]);
		}
		ArrayList<String> arrayPermissionsDenied = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			arrayPermissionsDenied.add(permissions[i]);
		}
		ArrayList<String> list3 = new ArrayList<String>();
		arrayMessageForGrantedPermission.removeAll(arrayPermissionsDenied);
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
				arrayMessageForGrantedPermission.add(permissions[i]);
			}
		}

		String storagePermission = "Storage";
		String phonePermission = "Phone";
		String smsPermission = "SMS";
		String contactPermission = "Contacts";
		String calendarPermission = "Calendar";

		ArrayList<String> permissionNetworkDeniedRationaleGroup = new ArrayList<String>();
		for (int i = 0; i < requestPermissions_selecAll.length; i++) {
			// shouldShowRequestPermissionRationale is false both for permanently denied and
			// never-asked permissions; the granted-set check below keeps only the denied ones.
			if (!(showRationale = shouldShowRequestPermissionRationale(requestPermissions_selecAll[i]))) {
				if (!arrayMessageForGrantedPermission.contains(requestPermissions_selecAll[i])) {
					permissionNetworkDeniedRationaleGroup.add(requestPermissions_selecAll[i]);
				}
			}
		}

		if (permissionNetworkDeniedRationaleGroup.size() > 0) {
			ArrayList<String> permissionNetworkDeniedGroup = new ArrayList<String>();
			for (int i = 0; i < permissionNetworkDeniedRationaleGroup.size(); i++) {
				// Maps each permission to a group name, once per group, e.g. contact-write and
				// contact-read both become one "Contacts".
				if (permissionNetworkDeniedRationaleGroup.get(i).equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permissionNetworkDeniedRationaleGroup.get(i).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (!permissionNetworkDeniedGroup.contains(storagePermission)) permissionNetworkDeniedGroup.add(storagePermission);
				} else if (permissionNetworkDeniedRationaleGroup.get(i).equals(Manifest.permission.READ_CONTACTS) || permissionNetworkDeniedRationaleGroup.get(i).equals(Manifest.permission.WRITE_CONTACTS)) {
					if (!permissionNetworkDeniedGroup.contains(contactPermission)) permissionNetworkDeniedGroup.add(contactPermission);
				} else if (permissionNetworkDeniedRationaleGroup.get(i).equals(Manifest.permission.READ_CALENDAR) || permissionNetworkDeniedRationaleGroup.get(i).equals(Manifest.permission.WRITE_CALENDAR)) {
					if (!permissionNetworkDeniedGroup.contains(calendarPermission)) permissionNetworkDeniedGroup.add(calendarPermission);
				} else if (permissionNetworkDeniedRationaleGroup.get(i).equals(Manifest.permission.READ_CALL_LOG) || permissionNetworkDeniedRationaleGroup.get(i).equals(Manifest.permission.WRITE_CALL_LOG)) {
					if (!permissionNetworkDeniedGroup.contains(phonePermission)) permissionNetworkDeniedGroup.add(phonePermission);
				} else if (permissionNetworkDeniedRationaleGroup.get(i).equals(Manifest.permission.READ_SMS)) {
					if (!permissionNetworkDeniedGroup.contains(smsPermission)) permissionNetworkDeniedGroup.add(smsPermission);
				}
			}
			// List toString gives "[Storage, SMS]", and removing the brackets leaves "Storage,
			// SMS" for the message.
			String permissionDeniedNames = permissionNetworkDeniedGroup.toString().replace("[", "").replace("]", "");

			tvmessage.setText(getResources().getString(R.string.permission_deny_rationale) + " " + permissionDeniedNames);
			Button button = (Button) dialogForOpenSettings.findViewById(R.id.button);
			button.setText(R.string.open_settings);

			// The button closes the dialog and opens this app's system settings page, where the
			// permissions can be granted.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogForOpenSettings.dismiss();
					Utility.startInstalledAppDetailsActivity(act);
				}
			});

			dialogForOpenSettings.show();
		}

		if (isContactItemClick) {
			// Any denial drops the pending screen. An empty grantResults, which Android delivers
			// when the request is interrupted, opens it instead.
			if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
				isContactItemClick = false;
			} else {
				isContactItemClick = false;
				callContactItem(strSelected1, strSelectePath1, isRootPhoneFolder1, isMyPhoneFolder1, deviceID);
			}
		} else if (isCallLogItemClick) {
			if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
				isCallLogItemClick = false;
			} else {
				isCallLogItemClick = false;
				callCalLogItem(strSelected1, strSelectePath1, isRootPhoneFolder1, isMyPhoneFolder1, deviceID);
			}
		} else if (isCalendarItemClick) {
			if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
				isCalendarItemClick = false;
			} else {
				isCalendarItemClick = false;
				callCalendarItem(strSelected1, strSelectePath1, isRootPhoneFolder1, isMyPhoneFolder1, deviceID);
			}
		} else if (isSMSItemClick) {
			if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
				isSMSItemClick = false;
			} else {
				isSMSItemClick = false;
				callSmsItem(strSelected1, strSelectePath1, isRootPhoneFolder1, isMyPhoneFolder1, deviceID);
			}
		}
	}

	/**
	 * Removes one shortcut selected through the adapter callback: shows dialog 1, clears the row
	 * in the local and offline databases, then starts one task. onRemoveShortcutCallback passes
	 * its filePath array here as filePathMyFile and its filePathMyFile string as filePath.
	 */
	void removefilesFromShortcut_dedup(String[] filePathMyFile, String filename,
                                       String isSyncThumb, String referencefolder, String filePath) {
		showDialog(1);


			Utility.removefavdbForStar("1", filename, referencefolder,
					getActivity().getApplicationContext(), isSyncThumb);
			if (isSyncThumb.equalsIgnoreCase("0")) {
				Utility.updatedbForStar("0", filename, referencefolder,
						getActivity().getApplicationContext(),
						"0");
			} else if (isSyncThumb.equalsIgnoreCase("1")) {
				Utility.updatedbForStar("0", filename, referencefolder,
						getActivity().getApplicationContext(),
						"1");
			}

			ContentValues cv = new ContentValues();
			cv.put("isshortcut", "0");

			if (isSyncThumb.equalsIgnoreCase("0")) {
				OfflineUtility.updateOfflinedbForStar(getActivity()
						.getApplicationContext(), filename, referencefolder,
						"0", cv);
			} else if (isSyncThumb.equalsIgnoreCase("1")) {
				OfflineUtility.updateOfflinedbForStar(getActivity()
						.getApplicationContext(), filename, referencefolder,
						"1", cv);
			}

			String[] taskParams = new String[7];

			taskParams[0] = settings.getString("username", "");
			taskParams[1] = settings.getString("password", taskParams[1]);
			taskParams[2] = settings.getString("servername", taskParams[2]);
			taskParams[3] = settings.getString("encpassword", "");

			if (taskParams[3] == null)
				taskParams[3] = "";

			if (taskParams[3] != null
					&& !taskParams[3].equalsIgnoreCase(""))
				taskParams[3] = Utility.getDecryptedPvtKey(getActivity()
						.getApplicationContext(), taskParams[3]);

			taskParams[4] = "";
			taskParams[5] = "0";
			taskParams[6] = filename;

			// A non-sync row's task also receives filePath; a sync row's task receives an empty
			// string instead.
			if ("0".equals(isSyncThumb)) {
				UpdateStarTask updateStarTask = new UpdateStarTask(updateStarCallback, getActivity().getApplicationContext(),
							"0", filePath);
					if (Build.VERSION.SDK_INT >= 14) {
						updateStarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							taskParams, filePathMyFile);
					} else {
						updateStarTask.execute(taskParams, filePathMyFile);
					}
			}
			else {

				UpdateStarTask updateStarTask = new UpdateStarTask(updateStarCallback, getActivity().getApplicationContext(),
						"1", "");
				if (Build.VERSION.SDK_INT >= 14) {
				updateStarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						taskParams, filePathMyFile);
				} else {
					updateStarTask.execute(taskParams, filePathMyFile);
				}
			}

			// Same pager decision as removefilesFromShortcut, made against the counts from before
			// the reload.
			if (shortcutListAdapter.checkBoxMap.keySet().size() == shortcutListAdapter.getCount() && isDualPane)
			{
				mListener.removePager1();
			} else
				mListener.updatePagerFragment(0, "shortcut");

	}

	/**
	 * Adapter callback for a single removal; forwards to removefilesFromShortcut_dedup with the
	 * two path arguments in the order that method expects.
	 */
	@Override
	public void onRemoveShortcutCallback(String[] filePath, String filename,
			String isSyncThumb, String referencefolder, String filePathMyFile) {
		removefilesFromShortcut_dedup(filePath, filename, isSyncThumb, referencefolder, filePathMyFile);
		
	}

}
