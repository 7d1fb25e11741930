package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import app.actions.DeleteListener;
import app.actions.NicknameListener;
import app.actions.ShareListener;
import app.browse.DedupListener;
import app.filebrowser.BackupListFragment;
import app.offline.OfflineStore;
import app.permission.PermissionUtils;
import app.permissions.PermissionGroups;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.FileInfoStore;
import app.util.FileListAdapter2;
import app.util.FileListCache;
import app.util.FolderDetailsTask;
import app.util.GetTokenTask;
import app.util.MoveRequestTask;
import app.util.Refreshable;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import app.util.UpdateListener;
import app.util.UploadColumns;
import app.util.UrlListener;
import permission2.PermissionType;

public class FileListFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>, ShareResultCallback, Refreshable, 
		StateCallback, ShareListener, ShareTargetFragment.TargetListener, TwitterAuthTask.AuthUrlListener, TweetTask.TweetFinishedListener, TwitterAuthDialog.TwitterLoginListener,
		UpdateListener, UrlListener, BackupListFragment.ItemsListener, GetTokenTask.ResultListener, NicknameListener, DeleteListener, DedupListener {
	DialogCallback listener;

	Context appContext;
	CheckBox selectAllBox;

	public String deviceType;
	public ImageView dummyImage = null;
	public FileListAdapter2 adapter = null;
	private FileInfoStore dbHelper = null;

	public String currentPath = "";
	private String lastPath2;	

	private MoveRequestTask fileActionTask;

	public String accountName2;
	public LinearLayout bottomBar2;
	private Button actionButton;

	public boolean canRestore, backupRunning;
	private boolean isLoading;

	LinearLayoutManager layoutManager;
	public  int permissionRequestCode;

	private boolean isBusy, awaitingFirstPermission, awaitingSecondPermission;
	String lastActionMessage, folderName, newFolderName, renameTo, fileId, copiedPath;	
	public String deviceServerId;
	public boolean isRefreshing;

	private boolean isBusy2;
	public boolean inColumnDrag;
	private BroadcastReceiver receiver;

	Activity hostActivity;
	
	 @Override
	public void onUpdate() {
		// Restore mode is left first, so it ends even when the response is null and nothing else
		// runs.
		exitRestoreMode();
		String response = fileActionTask.getResult();
		if(response != null) {
			if(response.equalsIgnoreCase("SUCCESS")) {
				FolderDetailsTask folderDetailsTask  = new FolderDetailsTask(appContext);
				folderDetailsTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[] {});
				String remotePath = fileActionTask.getRequestParam();
				int successCount = 0;	
				ArrayList<Hashtable<String, String>> themaps = fileActionTask.getResults();
				for(int i = 0; i<themaps.size(); i++) {
					// Only items the server reports as moved get their local file, version,
					// temp-file and offline records changed; failed items keep their old folder.
					if(themaps.get(i).get("result").equalsIgnoreCase("SUCCESS")) {
						successCount ++;
						// Results are matched to cached items by position, so the task's results
						// must come back in the same order as the list built in
						// collectSelectedItems; a reordered or shorter cache would update the
						// wrong records.
						HashMap<String, String> myMap = (HashMap<String, String>) FileListCache.getMapItems().get(i);
						String oldReference = myMap.get("referencefolder");
						String filename = myMap.get("filename");
						// Joins folder and name with exactly one slash: "/docs" or "/docs/" with
						// "x.txt" both give "/docs/x.txt".
						String newLocation = remotePath.endsWith("/") ? remotePath + filename : remotePath + "/" + filename;
						String oldLocation = oldReference.endsWith("/") ? oldReference + filename : oldReference + "/" + filename;

						AppUtils.updateFileRecord(requireActivity().getApplicationContext(), filename, filename, oldReference, remotePath);
						AppUtils.updateFileVersionRecord(requireActivity().getApplicationContext(), filename, filename, oldReference, remotePath, false);
						AppUtils.moveTempFile(requireActivity().getApplicationContext(), oldLocation, newLocation, filename);
						AppUtils.onSyncStub(requireActivity().getApplicationContext(), filename, filename, oldReference, remotePath);
						OfflineStore.updateReferenceFolder(requireActivity().getApplicationContext(), filename, oldReference, remotePath, "0");
						OfflineStore.moveTempFile(requireActivity().getApplicationContext(), oldLocation, newLocation, filename, "0");
					}
	        	}

				FragmentActivity activity = requireActivity();
				Context context = requireActivity().getApplicationContext();
				Resources res = getResources();
				// If the request succeeded but no item moved, the user sees the file-exists
				// message and the list is not reloaded.
				if(successCount > 0) {
					AppUtils.showMessage2(activity, context, res.getString(R.string.SUCCESS_MOVE_FILE_FOLDER));
					reloadLoader("", 0);
					listener.onDialogDismissed(0, "gallery");
				} else {
					AppUtils.showMessage2(activity, context, res.getString(R.string.ERROR_FILE_EXISTS));
				}				
			} else if(response.toLowerCase().indexOf("invalid username or password") != -1 || response.equalsIgnoreCase("INVALID PASSWORD")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onMoveTaskCompleted() :: "+ response);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
			} else if (response.equalsIgnoreCase(requireActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onMoveTaskCompleted() 1:: "+ response);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
			} else if ( response.indexOf("ACCOUNT IS BLOCKED") != -1) {
				// Account is blocked, so delete the stored data
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onMoveTaskCompleted() 2:: "+ response);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
			} else if(response.contains("INVALID SERVER ADDRESS")) {
				// Unlike the other account errors, a bad server address triggers reauthentication
				// and keeps the stored data.
				reauthenticate();
				FragmentActivity act = requireActivity();
				String title = requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER);
				AppUtils.showMessage2(act, act.getApplicationContext(), title);
			} else if (response.contains("ACCOUNT NOT YET CONFIGURED")){
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onMoveTaskCompleted() 3:: "+ response);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
			} else if (response.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onMoveTaskCompleted() 4:: "+ response);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			} else if(response.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if(response.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				FragmentActivity activity = requireActivity();
				Context context1 = requireActivity().getApplicationContext();
				String title1 = getResources().getString(R.string.server_error_connection_msg);
				AppUtils.showMessage2(activity, context1, title1);
			} else if (!response.equalsIgnoreCase("")) {
				Toast.makeText(requireActivity().getApplicationContext(), response, Toast.LENGTH_SHORT).show();	
			}
		} 
		// Runs on every path, including a null response, so dialog 6 is always closed.
		dismissNumberedDialog(6);	
	}
		
	/**
	 * With nothing selected, only an error message is shown and the cached items and mode stay
	 * unchanged.
	 */
	void collectSelectedItems() {
		if(adapter.selection.getCount() > 0) {
			// Records the folder the move started from before the cache is rebuilt.
			lastPath2 = currentPath;
			FileListCache.setMapItems(null);
			// The order of this loop fixes the order of the cached items, and onUpdate relies on
			// that order when it reads the move results by index.
			for(String thePath : adapter.selection.getItems()) {
				// Splits each selected path at its last slash, e.g. "/docs/a.txt" gives name
				// "a.txt" and folder "/docs". A root item "/a.txt" gives an empty folder, which
				// the next check turns into "/".
				int index = thePath.lastIndexOf("/");
				String fileName = thePath.substring(index + 1);
				String refPath = thePath.substring(0, index);
				if(refPath.equalsIgnoreCase("")) {
					refPath = "/";
				}
				HashMap<String, String> entry = AppUtils.loadFileRecord(fileName, refPath, requireActivity().getApplicationContext(), "0");
				FileListCache.getMapItems().add(entry);
			}
			// Switches to copy/move mode only after every selected item has been added to the
			// cache.
			enterCopyOrMoveMode();	
			FragmentActivity activity = requireActivity();
			Context context1 = requireActivity().getApplicationContext();
			String moveMsg = getResources().getString(R.string.SUCCESS_MOVE_SELECTED);
			AppUtils.showMessage2(activity, context1, moveMsg);
		} else {
			FragmentActivity activity = requireActivity();
			Context context1 = requireActivity().getApplicationContext();
			String moveMsg = getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE);
			AppUtils.showMessage2(activity, context1, moveMsg);
		}
	}

	public void prepareItemMove(final String message, final String folderName, final String newFolderName,
			final String renameTo, final String fileId, final String copiedPath, final CheckBox headerBox,
			final String response) {
		// "new" and "started" responses are ignored, and nothing is stored or selected for them.
		if (!response.equalsIgnoreCase("new") && !response.equalsIgnoreCase("started")) {
			// The arguments are kept in fields before any permission request, so they are still
			// held after an early return.
			lastActionMessage = message;
			FileListFragment.this.folderName = folderName;
			FileListFragment.this.newFolderName = newFolderName;
			FileListFragment.this.renameTo = renameTo;
			FileListFragment.this.fileId = fileId;
			FileListFragment.this.copiedPath = copiedPath;
			selectAllBox = headerBox;
			awaitingFirstPermission = true;
			SharedPreferences prefs = appContext.getSharedPreferences("IDrivePremissionFile",0);
			// The stored flag wins if present; otherwise the current value is kept.
			isBusy = prefs.getBoolean("isNeverAskAgain", isBusy);
			ArrayList<HashMap<String, String>> thelist = new ArrayList<>();
			dbHelper = new FileInfoStore(requireActivity().getApplicationContext());
			// Permissions are checked only when the current path is a known device path; for any
			// other path the selection goes ahead at once.
			canRestore = dbHelper.existsDevicePath(currentPath);
			String[] permissions;
			// The contacts, calendar, SMS and call-log entries are matched against localized
			// resource strings. The media categories are matched against fixed English names.
			if (canRestore && message.equals(getResources().getString(R.string.CONTACT_lISTITEM))) {
				// If the permission is already granted, the flag stays true and the selection
				// still goes ahead.
				if (!PermissionUtils.hasContactsPermission(hostActivity)) {
					permissions = PermissionGroups.Companion.getPermissionsForCategories(PermissionType.CONTACTS);
					ActivityCompat.requestPermissions(hostActivity, permissions, permissionRequestCode);
					return;
				}
			} else if (canRestore && message.equals(getResources().getString(R.string.CALENDAR_lISTITEM))) {
				if (!PermissionUtils.hasCalendarPermission(hostActivity)) {
					permissions = PermissionGroups.Companion.getPermissionsForCategories(PermissionType.CALENDAR);
					ActivityCompat.requestPermissions(hostActivity, permissions, permissionRequestCode);
					return;
				}
			} else if (canRestore && message.equals(getResources().getString(R.string.SMS_lISTITEM_CAPS))) {
				if (!PermissionUtils.hasSmsPermission(hostActivity)) {
					permissions = PermissionGroups.Companion.getPermissionsForCategories(PermissionType.SMS);
					ActivityCompat.requestPermissions(hostActivity, permissions, permissionRequestCode);
					return;
				}
			} else if (canRestore && message.equals(getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT))) {
				if (!PermissionUtils.hasCallLogPermission(hostActivity)) {
					permissions = PermissionGroups.Companion.getPermissionsForCategories(PermissionType.CALL_LOGS);
					ActivityCompat.requestPermissions(hostActivity, permissions, permissionRequestCode);
					return;
				}
			} else if (canRestore && (message.equals("Apps") || message.equals("Photos") || message.equals("Videos")
					|| message.equals("Music") || message.equals("Other Files"))) {
				if (!PermissionUtils.hasAllFilesPermission(hostActivity)) {
					PermissionUtils.requestAllFilesAccess(hostActivity, 5865735);
					return;
				}
			} else {
				// The flag is cleared only when no category matched.
				awaitingFirstPermission = false;
			}
		  // No permission request pending; continue with the selection
			toggleItemSelection(message, folderName, newFolderName, renameTo, fileId, copiedPath, headerBox);
		}
	}
	
	/**
	 * Deliberately left empty; this fragment takes no action when the item count changes.
	 */
	public void onItemsUpdated(Integer count, String title, String listItem, String accountName, String deviceType) {}

	/**
	 * Same permission gate as prepareItemMove, but it ends in addItemSelection and also records
	 * the device type.
	 */
	public void prepareDeviceMove(final String message, final String folderName, final String newFolderName, 
			final String renameTo, final String fileId, final String copiedPath, final CheckBox headerBox, final String deviceType, String response) {
		// Photo device types never start a move or reset the list, whatever the response.
		if(deviceType.equalsIgnoreCase("Photos-android") || deviceType.equalsIgnoreCase("Photos-IOS")) {
			return;
		}
		// While isBusy2 is set, "new" and "started" responses are dropped without resetting the
		// adapter.
		if(isBusy2 && (response.equalsIgnoreCase("new") || response.equalsIgnoreCase("started"))) {
			return;
		}

		if (!response.equalsIgnoreCase("new") && !response.equalsIgnoreCase("started")) {
			lastActionMessage = message;
			 FileListFragment.this.folderName = folderName;
			 FileListFragment.this.newFolderName = newFolderName;
			 FileListFragment.this.renameTo = renameTo;
			 FileListFragment.this.fileId = fileId;
			 FileListFragment.this.copiedPath = copiedPath;
			 selectAllBox = headerBox;
			 FileListFragment.this.deviceType = deviceType;
			awaitingSecondPermission = true;
			ArrayList<HashMap<String, String>> thelist = new ArrayList<>();
			SharedPreferences prefs = appContext.getSharedPreferences("IDrivePremissionFile",0);
			isBusy = prefs.getBoolean("isNeverAskAgain", isBusy);
			dbHelper = new FileInfoStore(requireActivity().getApplicationContext());
			canRestore = dbHelper.existsDevicePath(currentPath);
			String[] permissions;
			if (canRestore && message.equals(getResources().getString(R.string.CONTACT_lISTITEM))) {
				if (!PermissionUtils.hasContactsPermission(hostActivity)) {
					permissions = PermissionGroups.Companion.getPermissionsForCategories(PermissionType.CONTACTS);
					ActivityCompat.requestPermissions(hostActivity, permissions, permissionRequestCode);
					return;
				}
			} else if (canRestore && message.equals(getResources().getString(R.string.CALENDAR_lISTITEM))) {
				if (!PermissionUtils.hasCalendarPermission(hostActivity)) {
					permissions = PermissionGroups.Companion.getPermissionsForCategories(PermissionType.CALENDAR);
					ActivityCompat.requestPermissions(hostActivity, permissions, permissionRequestCode);
					return;
				}
			} else if (canRestore && message.equals(getResources().getString(R.string.SMS_lISTITEM_CAPS))) {
				if (!PermissionUtils.hasSmsPermission(hostActivity)) {
					permissions = PermissionGroups.Companion.getPermissionsForCategories(PermissionType.SMS);
					ActivityCompat.requestPermissions(hostActivity, permissions, permissionRequestCode);
					return;
				}
			} else if (canRestore && message.equals(getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT))) {
				if (!PermissionUtils.hasCallLogPermission(hostActivity)) {
					permissions = PermissionGroups.Companion.getPermissionsForCategories(PermissionType.CALL_LOGS);
					ActivityCompat.requestPermissions(hostActivity, permissions, permissionRequestCode);
					return;
				}
			} else if (canRestore && (message.equals("Apps") || message.equals("Photos") || message.equals("Videos")
					|| message.equals("Music") || message.equals("Other Files"))) {
				if (!PermissionUtils.hasAllFilesPermission(hostActivity)) {
					// Uses a different request code from prepareItemMove, so the two flows can be
					// told apart when the result comes back.
					PermissionUtils.requestAllFilesAccess(hostActivity, 4578566);
					return;
				}
			} else {
				awaitingSecondPermission = false;
			}
			addItemSelection(message, folderName, newFolderName, renameTo, fileId, copiedPath, headerBox, deviceType);
			return;
		}
		// Reached only for "new" or "started" while not busy; the list goes back to default mode
		// with no action and is redrawn.
		adapter.setModeAndAction(UploadColumns.MODE_DEFAULT, "");
		adapter.refreshList();
	}
}
