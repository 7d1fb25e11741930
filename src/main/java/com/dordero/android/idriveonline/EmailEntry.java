/*
 * Shows a list of backed-up files for one device or folder and drives restore, copy, move and the
 * permission requests these need. onCreateView reads the launch extras from the host activity's
 * intent to settle the path, title and device id. It then builds the list, bottom bars and swipe
 * refresh, wires the click handlers and starts a cursor loader, which fills the adapter it created
 * with no cursor. The selection lives in adapter.selection and is mirrored in the select-all
 * button's label and in the action mode. onDestroy unregisters the broadcast receivers held in the
 * fields.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.idriveonline.activities.DownloadsListActivity;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.util.IDriveApplication;
import util.AppPrefs;
import util.AppUtils;
import app.util.StateCallback;
import app.util.HttpDiskCache;
import app.util.FileInfoStore;
import app.util.FileListAdapter2;
import app.util.UpdateListener;
import app.util.ShareResultCallback;
import app.util.GetTokenTask;
import app.util.ShareTargetFragment;
import app.util.UrlListener;
import app.util.Refreshable;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthTask;
import app.twitter.TwitterAuthDialog;
import app.browse.DedupListener;
import listeners.ShareListener;
import listeners.NicknameListener;
import listeners.DeleteListener;
import items.ItemsLoader;
import app.permission.PermissionUtils;
import app.permissions.PermissionGroups;
import permission2.PermissionType;
import com.facebook.share.widget.ShareDialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

// Fragment that lists backed-up files and handles restore, copy, move and the
// permission requests these need.
public class EmailEntry extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Cursor>, ShareResultCallback, Refreshable, StateCallback, ShareListener,
		ShareTargetFragment.TargetListener, TwitterAuthTask.AuthUrlListener, TweetTask.TweetFinishedListener,
		TwitterAuthDialog.TwitterLoginListener,
		UpdateListener, UrlListener, ItemsLoader.ItemsListener, GetTokenTask.ResultListener, NicknameListener,
		DeleteListener, DedupListener {
	/**
	 * Taken from AppPrefs.get() at the start of onCreateView, so it is set before the
	 * "syncEnabled" value is read into parentFolderId.
	 */
	private SharedPreferences preferences;
	TextView dialogText;
	public ImageView dummyImage = null;
	public boolean isDownloadMode;
	/**
	 * Registered on the application context in onCreateView for a custom action string and
	 * unregistered in onDestroy; because the application context outlives this fragment, the two
	 * calls must stay paired.
	 */
	private final BroadcastReceiver accountTypeReceiver;
	/**
	 * Created in onCreateView with a null cursor, which the loader replaces; its selection count
	 * decides whether select-all selects or clears.
	 */
	public FileListAdapter2 adapter = null;
	private FileInfoStore dbHelper = null;
	/**
	 * Taken from the "drivepath" extra; a null or empty value becomes "/", which marks the root
	 * and hides the path header.
	 */
	public String currentPath = "";
	/**
	 * Taken from the "drivename" extra, defaulting to the idrive_menu string; it may later be
	 * rewritten for the title.
	 */
	public String backupName = "";
	/**
	 * Taken from "device_id", but replaced by deviceServerId whenever that extra is present and
	 * non-empty.
	 */
	public String deviceId = "";
	/**
	 * Copy of currentPath after the empty path has been turned into "/".
	 */
	public String backupPath = "";
	public ProgressBar progressBar;
	private TextView countText;
	/**
	 * Stays null unless backupName contains both accountId and the device model, in which case it
	 * becomes true.
	 */
	public Boolean isBackupMode;
	/**
	 * Model name joined to the phone-state id with an underscore; with model "M" and id "42" it
	 * reads "M_42".
	 */
	public String accountName2;
	Context appContext;
	Activity hostActivity;
	private ActionBar actionBar;
	boolean isVisibleToUser = true;
	private String accountId;
	private String accountName;
	private View rootView = null;
	/**
	 * Read from "isFromSignup"; it stays null when there are no extras, which Boolean.TRUE.equals
	 * treats as false.
	 */
	private Boolean hasPendingOffline;
	private LinearLayout bottomBar;
	private Button actionButton, selectAllButton;
	/**
	 * Read from the "syncEnabled" preference, defaulting to an empty string.
	 */
	public String parentFolderId;
	public Boolean autoLoadMore;
	private ImageView emptyIcon;
	SwipeRefreshLayout swipeRefresh;
	public ActionMode actionMode;
	private int selectedCount;
	private boolean isPasteMode;
	/**
	 * isDownloadPending is set when the select-all path runs. canRestore is whether currentPath is
	 * a known device path and gates the permission request. When downloading is true, paste and
	 * move are refused inside the device category folders.
	 */
	public boolean isDownloadPending, canRestore, downloading;
	HashMap<String, String> selectedItems;
	public TextView centerMessageView = null;
	/**
	 * The adapter cursor captured when select-all is pressed.
	 */
	private Cursor currentCursor;
	private HttpDiskCache adapterCallback;
	private ShareDialog cloudClient = null;
	private Dialog progressDialog;
	public LinearLayout bottomBar2;
	OfflineJobIntentService offlineJobService;
	private TextView restoreStatusText;
	String lastActionMessage;
	private String category;
	private boolean isDirty;
	/**
	 * In the "welcome" category these hold the raw drivename and drivepath extras, taken before
	 * any defaulting, so either may be null or empty.
	 */
	String lastResult, lastFolderName;
	private String initialPath;
	private String lastPath2;
	public TextView emptyText = null;
	public String currentDeviceId;
	public RecyclerView recyclerView = null;
	/**
	 * Set only when the path extra is non-empty, so it is null for the root view.
	 */
	public String displayPath;
	public TextView emptyText2 = null;
	private boolean isLoading;
	ListScrollListener listAdapter;
	LinearLayoutManager layoutManager;
	private boolean isBusy2;
	String folderName;
	boolean deduplicated;
	public String deviceServerId;
	private com.facebook.CallbackManager facebookManager = null;
	/**
	 * Cleared after the paste and move branches of the select-all handler; the select-all branch
	 * returns before reaching that line.
	 */
	private boolean awaitingSecondPermission;
	/**
	 * When false in the "welcome" category, the default phone name is appended to the path header.
	 */
	public boolean hidden;

	private BroadcastReceiver backupReceiver;
	public RefreshReceiver refreshReceiver;
	private BroadcastReceiver mediaRefreshReceiver;
	private BroadcastReceiver uploadReceiver;
	private BroadcastReceiver downloadReceiver;
	private BroadcastReceiver fileRefreshReceiver;

	/**
	 * Builds the whole screen in order. Extras and preferences come first, because the header,
	 * title and loader choice depend on them. Views and listeners come next, then the adapter and
	 * loader, then the category-specific paste handling, and last the receiver registration.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		preferences = AppPrefs.get();

		preferences.getString("dedup", "no");
		// The phone-state id is used to strip the "_"+id suffix from displayed paths and to
		// recognise this device's own backup.
		accountId = AppUtils.getPhoneState(
				requireActivity().getApplicationContext());
		accountName = Build.MODEL;
		rootView = inflater.inflate(R.layout.filelist_new, container, false);
		hostActivity = requireActivity();
		appContext = hostActivity.getApplicationContext();
		AppUtils.setStatusBarColor(hostActivity.getWindow(), ContextCompat.getColor(appContext, R.color.statusbar_color));
		accountName2 = accountName + "_" + accountId;
		requireActivity().invalidateOptionsMenu();

		// Extras are read from the host activity's intent, not from fragment arguments; with no
		// extras every field keeps its default.
		Bundle arguments = requireActivity().getIntent().getExtras();
		actionBar = ((AppCompatActivity) hostActivity).getSupportActionBar();

		if (arguments != null) {
			currentPath = arguments.getString("drivepath");
			backupName = arguments.getString("drivename");
			deviceId = arguments.getString("device_id");
			category = arguments.getString("category");
			hasPendingOffline = arguments.getBoolean("isFromSignup");
			deviceServerId = arguments.getString("deviceServerID");

			if (deviceServerId != null && !deviceServerId.isEmpty()) {
				deviceId = deviceServerId;
			}
		}
		// Captures the extras before currentPath is normalised, so the welcome flow later pastes
		// with the values exactly as passed.
		if (category != null && category.equals("welcome")) {
			lastResult = backupName;
			lastFolderName = currentPath;
		}
		// displayPath is set only in the non-empty case. The header code below dereferences it
		// only when currentPath is neither "/" nor "", which, since both come from the same extra,
		// means it was set.
		if (currentPath == null || currentPath.equalsIgnoreCase("")) {
			currentPath = "/";
		} else {
			displayPath = currentPath;
		}

		// Storing existing previous path
		initialPath = currentPath;

		if (backupName == null || backupName.equalsIgnoreCase("")) {
			backupName = getResources().getString(R.string.idrive_menu);
		}

		backupPath = currentPath;
		recyclerView = rootView.findViewById(R.id.mylistview);
		layoutManager = new LinearLayoutManager(appContext);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		// Path header text
		emptyText2 = rootView.findViewById(R.id.filepath);
		emptyText2.setSelected(true);

		// The dialog uses the permission-open-settings layout; dialogText is its message view,
		// reused by showProgressDialog.
		progressDialog = new Dialog(hostActivity);
		progressDialog.setContentView(R.layout.permission_open_settings_dialog);
		dialogText = progressDialog.findViewById(R.id.textView);
		bottomBar = rootView.findViewById(R.id.id_bottom_bar);

		bottomBar2 = rootView.findViewById(R.id.bottom_progress_bar);

		// Tapping the pending-transfer bar opens the downloads list.
		bottomBar2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(appContext, DownloadsListActivity.class);
				startActivity(intent);
			}
		});

		dummyImage = rootView.findViewById(R.id.dummyview);
		dummyImage.setVisibility(View.GONE);
		actionButton = rootView.findViewById(R.id.id_restore);
		actionButton.setTransformationMethod(null);
		selectAllButton = rootView.findViewById(R.id.id_selectall);
		selectAllButton.setTransformationMethod(null);
		emptyIcon = rootView.findViewById(R.id.id_download_cancel);
		restoreStatusText = rootView.findViewById(R.id.progressText);
		parentFolderId = preferences.getString("syncEnabled", "");
		swipeRefresh = rootView.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeColors(Color.parseColor("#f05d5a"), Color.parseColor("#ecb24e"), Color.parseColor("#0086cb"), Color.parseColor("#a685b4"));

		// The pending-transfer bar is shown only while AppUtils reports more than zero pending
		// items for key "0".
		if (AppUtils.getPendingCount(hostActivity, "0") > 0) {
			bottomBar2.setVisibility(View.VISIBLE);
		} else {
			bottomBar2.setVisibility(View.GONE);
		}

		selectedItems = new HashMap<String, String>();
		// The cancel icon shows the dialog with code 22.
		emptyIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog(22);
			}
		});

		// The action is chosen by comparing the button's current label with the localized paste
		// and move strings. Any other label means select-all, so whoever sets the label decides
		// which mode this handler runs.
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectAllButton.getText().equals(requireActivity().getApplicationContext().getResources().getString(R.string.paste))) {
					// Pasting is refused while downloading if backupName is one of the device
					// category folders, compared case-insensitively; the move branch applies the
					// same check.
					if (downloading && (backupName.equalsIgnoreCase("photos")
							|| backupName.equalsIgnoreCase("other files") || backupName.equalsIgnoreCase("videos")
							|| backupName.equalsIgnoreCase("music") || backupName.equalsIgnoreCase("apps"))) {
						AppUtils.showMessage2(requireActivity(),
								requireActivity().getApplicationContext(),
								requireActivity().getApplicationContext().getResources()
										.getString(R.string.ERROR_PASTE_DEVICE_FOLDER));
						return;
					}
					startCopyOrMove();
				} else if (selectAllButton.getText().equals(requireActivity().getApplicationContext().getResources().getString(R.string.move))) {
					if (downloading && (backupName.equalsIgnoreCase("photos")
							|| backupName.equalsIgnoreCase("other files") || backupName.equalsIgnoreCase("videos")
							|| backupName.equalsIgnoreCase("music") || backupName.equalsIgnoreCase("apps"))) {
						AppUtils.showMessage2(requireActivity(),
								requireActivity().getApplicationContext(),
								requireActivity().getApplicationContext().getResources()
										.getString(R.string.ERROR_PASTE_DEVICE_FOLDER));
						return;
					}
					// Move checks the destination first instead of calling startCopyOrMove
					// directly.
					validateCopyDestination();
				} else {
					Cursor cursor = adapter.getCursor();
					currentCursor = cursor;

					isDownloadPending = true;

					// A new store is opened on each press, so canRestore reflects the database as
					// it is at that moment.
					dbHelper = new FileInfoStore(requireActivity().getApplicationContext());
					canRestore = dbHelper.existsDevicePath(currentPath);
					int displayName = R.string.restore_select_all;

					try {

						// Everything already selected: toggle to deselect all
						if (adapter.getItemCount() == adapter.selection
								.getCount()) {
							adapter.selection.clear();

							// Only the first checkbox with this id inside the list is unchecked
							// here; adapter.refresh at the end redraws the rest.
							CompoundButton chkBox = (CheckBox) recyclerView.findViewById(R.id.id_checkBox);

							if (chkBox != null)
								chkBox.setChecked(false);

							selectedCount = 0;
							selectAllButton
									.setText(R.string.restore_select_all);
						} else {
							// Collect the permissions still missing for the listed folders
							ArrayList<String> permissions = new ArrayList<>();

							if (cursor != null) {
								if (cursor.getCount() > 0) {
									if (cursor.moveToFirst()) {
										do {
											String nameOfFolder = cursor.getString(cursor.getColumnIndex("filename"));

											cursor.getColumnIndex("devicetype");

											// A folder counts as a reference folder when its
											// referencefolder value plus "/" matches the device
											// list. Its filename, compared case-sensitively, then
											// picks the permission group; reference names outside
											// those listed add nothing.
											String refernceFolder = cursor.getString(cursor
													.getColumnIndex("referencefolder"));
											String refFolder2 = refernceFolder + "/";

											boolean isReferenceFolder = AppUtils.isReferencedFolder(refFolder2,
													DeviceList.getDevices(hostActivity));

											if (isReferenceFolder) {
												if (nameOfFolder.equals("Contacts")) {
													if (!PermissionUtils.hasContactsPermission(appContext))
														permissions.addAll(Arrays
														.asList(PermissionGroups.instance
																		.getPermissionsForCategories(
																				PermissionType.CONTACTS)));
												} else if (nameOfFolder.equals("Calendar")) {
													if (!PermissionUtils.hasCalendarPermission(appContext))
														permissions.addAll(Arrays
														.asList(PermissionGroups.instance
																		.getPermissionsForCategories(
																				PermissionType.CALENDAR)));
												} else if (nameOfFolder.equals("Photos")
														|| nameOfFolder.equals("Videos")
														|| nameOfFolder.equals("Music")
														|| nameOfFolder.equals("Apps")
														|| nameOfFolder.equals("Other Files")) {
													if (!PermissionUtils.hasAllFilesPermission(appContext))
														permissions.addAll(Arrays
														.asList(PermissionGroups.instance
																		.getPermissionsForCategories(
																				PermissionType.MANAGE_STORAGE)));
												} else if (nameOfFolder.equals("Call Logs")) {
													if (!PermissionUtils.hasCallLogPermission(appContext))
														permissions.addAll(Arrays
														.asList(PermissionGroups.instance
																		.getPermissionsForCategories(
																				PermissionType.CALL_LOGS)));
												} else if (nameOfFolder.equals("SMS")) {
													if (!PermissionUtils.hasSmsPermission(appContext))
														permissions.addAll(Arrays
														.asList(PermissionGroups.instance
																		.getPermissionsForCategories(
																				PermissionType.SMS)));
												}
											} else {
												if (!PermissionUtils.hasAllFilesPermission(appContext))
													permissions.addAll(Arrays
													.asList(PermissionGroups.instance
																	.getPermissionsForCategories(
																			PermissionType.MANAGE_STORAGE)));
											}

										} while (cursor.moveToNext());
									}
								}
							}

							// A request is made only when something is missing and canRestore is
							// true; otherwise the filter cursor is reset. Missing all-files access
							// is requested first with code 1233444. The gathered runtime
							// permissions are requested with the same code only once all-files
							// access is already granted.
							if (permissions.size() > 0 && canRestore) {
								String[] permissions2 = new String[permissions
										.size()];

								for (int i = 0; i < permissions.size(); i++)
									permissions2[i] = permissions.get(i);

								if (!PermissionUtils.hasAllFilesPermission(appContext)) {
									PermissionUtils.requestAllFilesAccess(hostActivity, 1233444);
								} else {
									ActivityCompat.requestPermissions(hostActivity, permissions2, 1233444);
								}
							} else {
								resetFilterCursor();
							}
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// The label follows the state after the toggle. With 5 rows cleared to 0 it
					// reads select all, but with an empty list 0 equals 0, so it reads deselect
					// all.
					if (adapter.getItemCount() == adapter.selection
							.getCount()) {
						displayName = R.string.restore_deselect_all;
						selectAllButton.setText(displayName);
					} else {
						displayName = R.string.restore_select_all;
						selectAllButton.setText(displayName);
					}

					// Invalidating the action mode lets its menu redraw for the new selection
					// count.
					if (actionMode != null) {
						actionMode.invalidate();
					}

					adapter.refresh();
					// Returning here keeps awaitingSecondPermission unchanged on the select-all
					// path.
					return;
				}

				awaitingSecondPermission = false;
			}
		});

		// A label of "cancel" leaves restore mode; any other label starts a restore of the current
		// selection.
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (actionButton.getText().equals(requireActivity().getApplicationContext().getResources().getString(R.string.cancel))) {

					exitRestoreMode();

				} else {
					Cursor cursor = adapter.getCursor();

					try {
						if (cursor.moveToFirst()) {
							do {
								String deviceType2 = cursor.getString(cursor.getColumnIndex("devicetype"));

								String nameOfFolder2 = cursor.getString(cursor.getColumnIndex("filename"));

								if (deviceType2.equalsIgnoreCase("android") || deviceType2
										.equalsIgnoreCase("iphone") || deviceType2
										.equalsIgnoreCase("ipad") || deviceType2
										.equalsIgnoreCase("ipod touch")
										|| deviceType2
												.equalsIgnoreCase("WindowsPhone")) {

								}
							} while (cursor.moveToNext());
						}
						// Restore starts only with at least one selected row. It requests storage
						// permissions with (false, ""), closes the action mode and clears isBusy2;
						// with no selection a message is shown instead. Exceptions in this block
						// are caught and ignored.
						if (adapter.selection.getCount() > 0) {
							requestStoragePermissions(false, "");
							if (actionMode != null) {
								actionMode.finish();
							}

							isBusy2 = false;
						} else {
							AppUtils.showMessage2(requireActivity(), requireActivity(), getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
						}
					} catch (Exception e) {

					}
				}
			}
		});
		emptyText = rootView.findViewById(R.id.empty);
		centerMessageView = rootView.findViewById(R.id.no_files);

		progressBar = rootView.findViewById(R.id.title_progress_bar);
		// Placeholder text shown, with the progress bar, until the loader delivers rows.
		emptyText.setText(R.string.fetching_backed_up_files);
		emptyText.setVisibility(View.VISIBLE);
		centerMessageView.setVisibility(View.GONE);

		// Arriving from signup opens the dialog with code 1.
		if (Boolean.TRUE.equals(hasPendingOffline)) {
			showProgressDialog(1);
		}

		progressBar.setVisibility(View.VISIBLE);

		// The header hides the account suffix. With accountId "42", "/Pixel_42/DCIM" is shown as
		// "/Pixel/DCIM"; the root path hides the header.
		if (!currentPath.equals("/") && !currentPath.equals("")) {
			if (displayPath.contains(accountId)) {
				String displayPath2 = displayPath.replace("_" + accountId, "");
				emptyText2.setVisibility(View.VISIBLE);
				emptyText2.setText(displayPath2);
			} else {
				emptyText2.setVisibility(View.VISIBLE);
				emptyText2.setText(currentPath);
			}
		} else {
			emptyText2.setVisibility(View.GONE);
		}

		try {
			// A name containing accountId and the model becomes "My Device Backup". A name
			// containing only accountId goes to getDisplayName as is. Any exception falls back to
			// the app name.
			if (!backupName.equals("")) {
				if (backupName.contains(accountId)) {
					if (backupName.contains(accountName)) {
						backupName = "My Device Backup";
						isBackupMode = true;
					}
					backupName = getDisplayName(backupName);
				}
				actionBar.setTitle(backupName);
			} else {
				actionBar.setTitle(R.string.app_name);
			}
		} catch (Exception ex) {
			actionBar.setTitle(R.string.app_name);
		}

		// The adapter starts with no cursor; this fragment is passed as its listener.
		adapter = new FileListAdapter2(requireActivity(), null, adapterCallback, this);
		recyclerView.setAdapter(adapter);

		// An existing scroll listener is reused, so a recreated view keeps the same instance.
		if (listAdapter == null) {
			listAdapter = new ListScrollListener();
		}

		recyclerView.setOnScrollListener(listAdapter);

		// A pending Facebook or Instagram refresh flag is consumed by resetting it to false, and
		// loader id 1 is started instead of 0. The id is what the LoaderCallbacks methods receive,
		// so they can tell the two cases apart.
		if (AppUtils.getFacebookBackupRefresh(requireActivity()) || AppUtils.getInstagramBackupRefresh(requireActivity())) {

			if (AppUtils.getFacebookBackupRefresh(requireActivity())) {
				AppUtils.setFacebookFileListRefresh(requireActivity(), false);
			}

			if (AppUtils.getInstagramBackupRefresh(requireActivity())) {
				AppUtils.setInstagramFileListRefresh(requireActivity(), false);
			}

			requireActivity().getSupportLoaderManager().initLoader(1, null,
					this);
		} else {
			requireActivity().getSupportLoaderManager().initLoader(0, null,
					this);
		}

		countText = rootView.findViewById(R.id.id_count);

		countText.setVisibility(View.GONE);

		// Search and shortcut entries show the parent of the opened path: "/a/b/c" becomes "/a/b".
		// They then paste into the opened folder and clear the foreground flag.
		if (category != null && (category.equalsIgnoreCase("search")
				|| category.equalsIgnoreCase("shortcut"))) {
			if (displayPath != null) {
				displayPath = displayPath.substring(0, displayPath.lastIndexOf("/"));
			}

			pasteIntoFolder(backupName, currentPath);
			IDriveApplication.isForeground = false;

		}

		// The welcome flow pastes with the raw extras saved earlier and titles the screen with the
		// default phone name. The header path gains that name unless hidden is set, and still has
		// the "_"+accountId suffix removed.
		if (category != null && category.equalsIgnoreCase("welcome")) {

			pasteIntoFolder(lastResult, lastFolderName);
			actionBar.setTitle(R.string.DEFAULT_PHONE_NAME);
			if (!currentPath.equals("/") && !currentPath.equals("")) {
				if (!hidden) {
					displayPath = displayPath + "/"
							+ getResources().getString(R.string.DEFAULT_PHONE_NAME);
				}

				if (displayPath.contains(accountId)) {
					String displayPath2 = displayPath.replace("_" + accountId, "");
					emptyText2.setVisibility(View.VISIBLE);
					emptyText2.setText(displayPath2);
				} else {
					emptyText2.setVisibility(View.VISIBLE);
					emptyText2.setText(displayPath);
				}
			} else {
				emptyText2.setVisibility(View.GONE);
			}
		}

		IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

		// Only accountTypeReceiver is registered here, on the application context, so onDestroy
		// must unregister it from the same context.
		AppUtils.registerReceiverCompat(
				hostActivity.getApplicationContext(),
				accountTypeReceiver,
				new IntentFilter("com.dordero.android.idriveonline.activities.BackupallActivtiy_New.errorDialogRoot"));

		return rootView;
	}

	/**
	 * Clears the dedup flag, resets loading and unregisters every receiver field through
	 * unregisterReceiverSafely, all inside one try that logs any exception.
	 */
	@Override
	public void onDestroy() {
		try {

			deduplicated = false;

			AppUtils.unregisterReceiverSafely(requireActivity().getApplicationContext(), backupReceiver);
			AppUtils.unregisterReceiverSafely(requireActivity().getApplicationContext(), refreshReceiver);
			AppUtils.unregisterReceiverSafely(requireActivity().getApplicationContext(), mediaRefreshReceiver);
			resetLoading();
			AppUtils.unregisterReceiverSafely(requireActivity().getApplicationContext(), uploadReceiver);
			AppUtils.unregisterReceiverSafely(requireActivity().getApplicationContext(), downloadReceiver);
			AppUtils.unregisterReceiverSafely(requireActivity().getApplicationContext(), fileRefreshReceiver);
			AppUtils.unregisterReceiverSafely(requireActivity().getApplicationContext(), accountTypeReceiver);

			super.onDestroy();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Menu preparation, item selection and pause defer to Fragment's own handling.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
