package com.dordero.android.idriveonline;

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
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.ArrayList;
import java.util.HashMap;

import arrays.ArrayUtils;
import app.browse.DedupListener;
import permission2.PermissionType;
import permission.PermissionChecker;
import app.cursor.FileListLoader;
import items.ItemsManager;
import listeners.DeleteListener;
import listeners.NicknameListener;
import listeners.ShareListener;
import app.permission.PermissionUtils;
import share.ShareDialogHelper;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import util.AppUtils;
import app.util.FileListAdapter2;
import app.util.Refreshable;
import util.ResultHandler;
import app.util.RestoreFilesTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import app.util.UpdateListener;
import app.util.UrlListener;

/**
 * Displays files and folders as a Cursor Loader
 */
public class FileListFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>,
		ShareResultCallback, Refreshable, StateCallback,
		ShareListener, ShareTargetFragment.TargetListener, TwitterAuthTask.AuthUrlListener,
		TweetTask.TweetFinishedListener, TwitterAuthDialog.TwitterLoginListener
		, UpdateListener, UrlListener, ItemsManager.ItemsListener, ResultHandler.ResultListener, NicknameListener, DeleteListener, DedupListener
		 {

	Context appContext;

	private com.facebook.f_2 facebookManager = null;

	TextView dialogText;

	private ShareDialogHelper cloudClient = null;



	public RecyclerView recyclerView = null;
	public TextView emptyText2 = null;
	public ImageView dummyImage = null;
	public FileListAdapter2 adapter = null;

	CheckBox selectAllBox;

	public FileListLoader fileLoader;

	public ActionMode actionMode;


	public String deviceServerId;
	public String deviceType;
	public Boolean autoLoadMore;


	String folderId;
	public String accountName2;
	String lastActionMessage;
	String folderName;

	String renameTo;
	String newFolderName;
	String fileId;
	String copiedPath;
	public String displayPath;

	Activity hostActivity;
	public boolean isActive;
	public boolean isDownloadPending;
	boolean awaitingStoragePermission = false;

	private boolean isBusy;
	SwipeRefreshLayout swipeRefresh;
	String pasteAction;
	private boolean awaitingFirstPermission;
	private boolean awaitingSecondPermission;
	private final int REQUEST_FIRST_PERMISSION_DENIED = 767785;
	private final int REQUEST_SECOND_PERMISSION_DENIED = 1233444;
	private String[] requiredPermissions;
    private Dialog progressDialog;

	private boolean hidden;
	private Button actionButton;
	private ImageView emptyIcon;
	private boolean awaitingBackupPermission;
	LinearLayoutManager layoutManager;
	public RestoreFilesTask activeTask ;

	public LinearLayout bottomBar2;
	private TextView restoreStatusText;
	boolean hasSessionSupport;

	private BroadcastReceiver uploadReceiver,downloadReceiver,fileRefreshReceiver;
	public RefreshReceiver refreshReceiver;

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Both request codes re-check the whole category set rather than reading grantResults, and
		// return early so the per-permission handling below never runs for them.
		if (requestCode == REQUEST_FIRST_PERMISSION_DENIED || requestCode == REQUEST_SECOND_PERMISSION_DENIED) {
			// Check storage access and the other required permission categories
			if (PermissionChecker.INSTANCE.checkCategoryArray(
					appContext,
					PermissionType.MANAGE_STORAGE,
					PermissionType.CONTACTS,
					PermissionType.CALENDAR,
					PermissionType.CALL_LOGS,
					PermissionType.SMS
			)) {
				// Only when every category is granted does the first code continue to
				// checkTrustedDevice and the second to resetFilterCursor.
				if (requestCode == REQUEST_FIRST_PERMISSION_DENIED) {
					checkTrustedDevice();
				} else if (requestCode == REQUEST_SECOND_PERMISSION_DENIED) {
					resetFilterCursor();
				}
			} else {
				PermissionUtils.showPermissionDeniedDialog(requireActivity(), 1, true);
			}
			return;
		}

		SharedPreferences sharedpreferences = appContext.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();

		// Starts as every required permission. After the removeAll and the loop below, it holds
		// the required permissions absent from this result plus every permission in it that was
		// not denied.
		ArrayList<String> permissionNotGranted = new ArrayList<>();
		for (int i = 0; i < requiredPermissions.length; i++) {
			permissionNotGranted.add(requiredPermissions[i]);
		}

		ArrayList<String> permissionGranted = new ArrayList<>();
		for (int i = 0; i < permissions.length; i++) {
			permissionGranted.add(permissions[i]);
		}

		ArrayList<String> pendingRequest = new ArrayList<>();

		permissionNotGranted.removeAll(permissionGranted);

		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
				permissionNotGranted.add(permissions[i]);
			}
		}

		final ArrayList<String> permissionDeniedPermanently = new ArrayList<>();

		// A required permission counts as permanently denied when no rationale would be shown and
		// it is not in that list. isBusy is overwritten on each pass and keeps only the last
		// permission's answer.
		for (String vstrpermission : requiredPermissions) {
			isBusy = shouldShowRequestPermissionRationale(vstrpermission);
			if (!isBusy && !permissionNotGranted.contains(vstrpermission)) {
				permissionDeniedPermanently.add(vstrpermission);
			}
		}

		// Permanently denied permissions can only be granted from the app settings
		if (permissionDeniedPermanently.size() > 0) {
			// Maps permissions to group labels, each label at most once. Permissions not named in
			// the switch add nothing, so the list can stay empty.
			final ArrayList<String> permissionsNeeded = new ArrayList<>();
			for (int a = 0; a < permissionDeniedPermanently.size(); a++) {
				switch (permissionDeniedPermanently.get(a)) {
					case "android.permission.WRITE_CONTACTS":
					case "android.permission.READ_CONTACTS":
						if (!permissionsNeeded.contains("Contacts")) permissionsNeeded.add("Contacts");
						break;

					case "android.permission.WRITE_CALENDAR":
					case "android.permission.READ_CALENDAR":
						if (!permissionsNeeded.contains("Calendar")) permissionsNeeded.add("Calendar");
						break;

					case "android.permission.WRITE_CALL_LOG":
					case "android.permission.READ_CALL_LOG":
						if (!permissionsNeeded.contains("Phone")) permissionsNeeded.add("Phone");
						break;

					case "android.permission.READ_SMS":
						if (!permissionsNeeded.contains("SMS")) permissionsNeeded.add("SMS");
						break;
				}
			}

			// List.toString gives "[Contacts, SMS]", which becomes "Contacts, SMS" for the dialog
			// text.
			String permmissionEdit = permissionsNeeded.toString()
					.replace("[", "")
					.replace("]", "");

			dialogText.setText(getResources().getString(R.string.permission_deny_rationale) + " " + permmissionEdit);

			// Needs progressDialog and dialogText to have been built already, with a view of id
			// R.id.button inside the dialog.
			final Button openBtn = progressDialog.findViewById(R.id.button);
			openBtn.setText(R.string.open_settings);
			openBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					progressDialog.dismiss();

					AppUtils.openAppSettings(hostActivity);
				}
			});

			if(requireActivity() !=null) {
				if(!requireActivity().isFinishing()) {
					progressDialog.show();
				}
			}

		}

		// Only the first pending flag in this else-if chain is handled per result. The others stay
		// set until a later result.
		if (isDownloadPending) {
			Cursor cursor = adapter.getCursor();

			// Only the keys are read here; every value is an empty string.
			HashMap<Integer, String> categories = new HashMap<>();

			// All-files access adds keys 1, 2, 7, 8 and 9 at once. Otherwise only the keys whose
			// media permission is held are added.
			if (PermissionUtils.hasAllFilesPermission(appContext)){
				categories.put(1,"");
				categories.put(2,"");
				categories.put(7,"");
				categories.put(8,"");
				categories.put(9,"");
			}else {
				if (PermissionUtils.hasPhotosPermission(appContext)){
					categories.put(1,"");
				}

				if (PermissionUtils.hasVideosPermission(appContext)){
					categories.put(2,"");
				}

				if (PermissionUtils.hasMusicPermission(appContext)){
					categories.put(7,"");
				}
			}

			if (PermissionUtils.hasContactsPermission(appContext))categories.put(0,"");

			if (PermissionUtils.hasCalendarPermission(appContext))categories.put(4,"");

			if (PermissionUtils.hasCallLogPermission(appContext))categories.put(6,"");

			if (PermissionUtils.hasSmsPermission(appContext))categories.put(5,"");

			// Cleared before populateFileList so a later permission result does not repeat the
			// download.
			isDownloadPending = false;

			populateFileList(cursor, categories);

		} else if (awaitingFirstPermission) {
			// An empty grantResults array takes the else branch, so the pending action still runs.
			if (grantResults.length > 0 && ArrayUtils.contains(grantResults,PackageManager.PERMISSION_DENIED)) {
				awaitingFirstPermission = false;
			} else {
				awaitingFirstPermission = false;
				toggleItemSelection(folderId,lastActionMessage,folderName,renameTo,newFolderName,fileId, selectAllBox);
			}
		} else if (awaitingSecondPermission) {
			if (grantResults.length > 0 && ArrayUtils.contains(grantResults,PackageManager.PERMISSION_DENIED)) {
				awaitingSecondPermission = false;
			} else {
				awaitingSecondPermission = false;
				addItemSelection(folderId,lastActionMessage,folderName,renameTo,newFolderName,fileId, selectAllBox, deviceType);
			}
		}else if (((FileListActivity)hostActivity).isPermissionPending) {
			if (grantResults.length > 0 && ArrayUtils.contains(grantResults,PackageManager.PERMISSION_DENIED)) {
				((FileListActivity)hostActivity).isPermissionPending = false;
			} else {
				((FileListActivity)hostActivity).isPermissionPending = false;
				((FileListActivity)hostActivity).reopenSelected();
			}
		}else if (awaitingBackupPermission){
			if (grantResults.length > 0 && ArrayUtils.contains(grantResults,PackageManager.PERMISSION_DENIED)) {
				awaitingBackupPermission = false;
			} else {
				awaitingBackupPermission = false;
				checkTrustedDevice();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		dummyImage.setVisibility(View.GONE);

		// The three receivers are registered again on every resume.
		AppUtils.registerReceiverCompat(requireActivity(), uploadReceiver, new IntentFilter("com.dordero.android.idriveonline.upload.MyUploadQueue"));
		AppUtils.registerReceiverCompat(requireActivity(), downloadReceiver, new IntentFilter("com.dordero.android.idriveonline.upload.selectiveprogressreceiver"));
		AppUtils.registerReceiverCompat(requireActivity(), fileRefreshReceiver, new IntentFilter("com.dordero.android.idriveonline.upload.selectivefinishedreceiver"));

		// hasSessionSupport skips exactly one reload. It is cleared here so the next resume
		// reloads again.
		if(!hasSessionSupport){
			if(fileLoader !=null)
				reloadLoader("",0);
		}else {
			hasSessionSupport = false;
		}

		onCancelled();
		if(AppUtils.getPendingCount(hostActivity,"0")>0) {
			bottomBar2.setVisibility(View.VISIBLE);

			int total = AppUtils.getTotalFilesCountDownload(appContext);
			int downloaded = AppUtils.getDownloadedFilesCount(appContext);
			// A count of 0 is shown as 1, so 0 of 5 files done reads as file 1 of 5.
			if (downloaded == 0) {
				downloaded = 1;
			}

			// With no total known, a generic restoring message replaces the counter.
			if (total == 0) {
				restoreStatusText.setText(getResources().getString(R.string.MESG_RESTORING));
			} else {
				String newString = getResources().getString(R.string.restoring_file)
						+ downloaded
						+ getResources().getString(R.string.of)
						+ total
						+ getResources().getString(R.string.dots);
				restoreStatusText.setText(newString);
			}
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	class ListScrollListener extends RecyclerView.OnScrollListener {
		@Override
		public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			boolean canScroll = false;

			// pasteAction must be non-null here. While a copy or move is in progress,
			// pull-to-refresh stays off whatever the scroll position.
			if (pasteAction.equalsIgnoreCase("copy") || pasteAction.equalsIgnoreCase("move")) {
				swipeRefresh.setEnabled(false);
			} else {
				if (swipeRefresh != null && recyclerView != null && layoutManager != null) {
					int position = layoutManager.k2();

					// Pull-to-refresh only when the list is scrolled to the very top
					if (!swipeRefresh.h() && position == 0) {
						View child = FileListFragment.this.recyclerView.getChildAt(0);
						// A missing first child means the list is empty, which also allows
						// refresh.
						if (child == null || child.getTop() == 0) {
							canScroll = true;
						}
					}
					// While an action mode is open, the refresh control keeps its current enabled
					// state.
					if (actionMode == null) {
						swipeRefresh.setEnabled(canScroll);
					}
				}
			}
		}

		public ListScrollListener() {}
	}

	public class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast delivered to this receiver refreshes the adapter; the intent is not
			// read.
			adapter.refresh();
		}
	}

	public interface DialogCallback {
		void onDialogConfirmed(int dialogId, String action, String input, String extra1, String extra2);
		void onDialogCancelled();
		void onDialogAction(int dialogId, String action, String extra);
		void onDialogDismissed(int dialogId, String result);
	}
}
