package com.dordero.android.idriveonline.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.idriveonline.BrandingFragment;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.MyDialogfileFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.adapters.SyncFileListAdapter;
import com.dordero.android.idriveonline.cursorloader.SQLiteCursorLoader;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.SyncFileInfoDB;
import com.dordero.android.idriveonline.util.Utility;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Lists one folder of the sync area from the local database. Back navigation moves up the folder
 * path, and the same screen also serves as the copy and move target picker.
 */
public class SyncFileListFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Cursor>, MultipleDeleteInterFace,
		CopyInterface, RenameInterface, CommonShareInterface,
		ExportDialogFragment.ExportInterface,
		TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TweetTask.TweetTaskInterface,
		TwitterWebviewFragment.TwitterCallBackInterface, ShareSettingInterface,
		MoveInterface, DownloadProcessInterface,
		PagerFragmentNew.UpdateListAdapterInterface,
		GetTokenTask.GetTokenTaskInterface,
		PagerFragmentOtherFiles.UpdateListAdapterInterface {

	/**
	 * This flag is static, so its value is shared by every instance of this fragment and survives
	 * recreation.
	 */
	private static Boolean isBackPressed = false;
	public SwipeRefreshLayout swipeView;
	private ActionBar actionBar;
	private DialogFragment newFragment = null;

	public TextView filePathView = null;
	public SyncFileListAdapter myListAdapter = null;

	public String strSelectedDrivePath = "";
	public String strSelectedDriveName = "";
	public TextView textMiddle = null;
	public TextView textNoFile = null;
	public ProgressBar titleProgressBar = null;

	private String isFromSearch = null;
	private TextView countView = null;

	public SQLiteCursorLoader queueloader = null;
	private String rawQuery = "";

	private String strDeviceID = "";
	private String strDeviceName = "";
	private String strSearchRoot = "";
	public ActionMode oActionMode = null;
	private boolean ismyphonefolder_selected = false;
	private boolean isbackupAll = false;

	public String strSyncEnabled = "";

	public boolean isLoadingFinished_forwelcome = false;
	public boolean isfromWelcome = false;
	public String pathToDisplay = "";
	public boolean fromBack = false;

	private String pasteFrom = "";
	private boolean isFromEditMenu = false;

	private BroadcastReceiver mSyncUploadFinishedReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myListAdapter.notifyDataSetChanged();
		}
	};

	Activity act = null;

	private boolean loadingStarted = false;

	private BroadcastReceiver offlineprogressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myListAdapter.notifyDataSetChanged();
		}
	};

	BroadcastReceiver updateFileAdapterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myListAdapter.notifyDataSetChanged();
		}
	};

	public void showDialog(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Dialog tags are the id plus "_dialog". An earlier dialog with the same tag is detached
		// in the same transaction that shows the new one.
		Fragment prev = getFragmentManager().findFragmentByTag(id + "_dialog");
		if (prev != null) {
			ft.detach(prev);
		}

		// Create and show the dialog.
		newFragment = new MyDialogfileFragment(this, id);
		try {
			if (!(act.isFinishing())
					&& !(this.isRemoving())
					&& (!newFragment.isVisible() )) {
				newFragment.show(ft, id + "_dialog");
				// Dialog 5 cannot be dismissed with back or an outside tap.
				if (id == 5) {
					newFragment.setCancelable(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The field is cleared after every attempt, whether or not the dialog was shown.
			newFragment = null;
		}
	}

	public void showUpgradeDialog(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(id + "");
		if (prev != null) {
			ft.detach(prev);
		}

		// Create and show the dialog.
		newFragment = new MyDialogfileFragment(this, id);
		newFragment.show(ft, "upgrade");
	}

	public void removeUpgradeDialog() {
		DialogFragment myDia = null;
		try {

			// The upgrade dialog is always shown under the fixed tag "upgrade", so it is looked up
			// by that tag here rather than by id.
			myDia = (DialogFragment) getFragmentManager().findFragmentByTag(
					"upgrade");
			if (myDia != null) {
				myDia.dismiss();
			}
		} catch (Exception e) {
		}
	}

	void showDialog_forautoUpload(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(id + "");
		if (prev != null) {
			ft.detach(prev);
		}
		newFragment = new MyDialogfileFragment(this, id);
		newFragment.show(ft, "auto");
	}

	@Override
	public void onDestroy() {
		try {
			// Each receiver is unregistered from the same application-context
			// LocalBroadcastManager it is used with.
			LocalBroadcastManager.getInstance(act.getApplicationContext())
					.unregisterReceiver(downloadReceiver);
			LocalBroadcastManager.getInstance(act.getApplicationContext())
					.unregisterReceiver(updateFileAdapterReceiver);
			LocalBroadcastManager.getInstance(act.getApplicationContext())
					.unregisterReceiver(offlineprogressReceiver);
			doUnbindSyncUploadService();
			LocalBroadcastManager.getInstance(act.getApplicationContext())
					.unregisterReceiver(mProgressRecieverSync);
			LocalBroadcastManager.getInstance(act.getApplicationContext())
					.unregisterReceiver(mSyncUploadFinishedReciever);
			// super.onDestroy runs only if every unregister call above succeeds.
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	String getDriveNameFromDeviceList(String drivePath) {
		ArrayList<Hashtable<String, String>> devicelist = DeviceList
				.getDeviceList(act);
		String driveName = null;
		if (devicelist != null && devicelist.size() > 0) {
			for (Hashtable<String, String> devicename : devicelist) {
				// A device entry matches when any of its values equals the path wrapped in
				// slashes, for example "/abc/" for "abc".
				if (devicename.containsValue("/" + drivePath + "/")) {
					driveName = devicename.get("Name");
					break;
				}
			}
		}
		if (driveName != null) {
			try {
				// The stored name is URL-encoded: "My%20Drive" decodes to "My Drive", and a '+'
				// also becomes a space. If decoding fails, the encoded text is returned.
				driveName = URLDecoder.decode(driveName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return driveName;
		}
		// With no matching device, the decoded path itself is used as the name. A malformed %
		// sequence throws IllegalArgumentException, which the second catch absorbs, and the raw
		// path is returned.
		try {
			drivePath = URLDecoder.decode(drivePath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return drivePath;
	}


	public void goToFilesScreen(String driveName, String drivePath) {

		if (this.getActivity().getSupportFragmentManager()
				.findFragmentById(R.id.id_detailfragment) != null) {
			Fragment brandingfragment = new BrandingFragment();
			FragmentTransaction ft = this.getActivity()
					.getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.id_detailfragment, brandingfragment);
			ft.commit();
		}
		if (this.getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			isbackupAll = true;
			if (!isLoadingFinished_forwelcome) {
				if (!(newFragment.isVisible())) {
					showDialog(1);
				}
				isfromWelcome = true;
			}
			this.getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		this.getActivity().invalidateOptionsMenu();
		countView.setVisibility(View.GONE);
		myListAdapter.changeCursor(null);
		textMiddle.setText(R.string.MESG_LOADING);
		textMiddle.setVisibility(View.VISIBLE);
		titleProgressBar.setVisibility(View.VISIBLE);
		textNoFile.setVisibility(View.GONE);
		countView.setVisibility(View.GONE);
		strSelectedDrivePath = drivePath;
		strSelectedDriveName = driveName;
		// Null or empty input falls back to the root "/" and the title "Sync".
		if (strSelectedDrivePath == null
				|| strSelectedDrivePath.equalsIgnoreCase(""))
			strSelectedDrivePath = "/";
		if (strSelectedDriveName == null
				|| strSelectedDriveName.equalsIgnoreCase(""))
			strSelectedDriveName = "Sync";
		// The trailing slash is removed except for the root, so "/Docs/" becomes "/Docs". The
		// query matches referencefolder exactly, and onback expects no trailing slash.
		if ((strSelectedDrivePath.length() > 1)
				&& (strSelectedDrivePath.endsWith("/"))) {
			strSelectedDrivePath = strSelectedDrivePath.substring(0,
					strSelectedDrivePath.lastIndexOf("/"));
		}
		if (strSelectedDrivePath.equals("/")) {
			if (pasteFrom.equalsIgnoreCase("copy")) {
				actionBar.setTitle(R.string.copy_to);
			} else if (pasteFrom.equalsIgnoreCase("move")) {
				actionBar.setTitle(R.string.move_to);
			} else {
				actionBar.setTitle(Utility.truncateText(Utility
						.truncateText(getResources().getString(R.string.sync))));
			}

			filePathView.setText(R.string.home);
		} else {
			if (pasteFrom.equalsIgnoreCase("copy")) {
				actionBar.setTitle(R.string.copy_to);
			} else if (pasteFrom.equalsIgnoreCase("move")) {
				actionBar.setTitle(R.string.move_to);
			} else {
				actionBar.setTitle(Utility.truncateText(Utility
						.truncateText(strSelectedDriveName)));
			}

			if (!strSelectedDrivePath.equals("/")
					&& !strSelectedDrivePath.equals("")) {
				// The breadcrumb grows by one segment only on forward navigation. On back, onback
				// has already trimmed it.
				if (!fromBack)
					pathToDisplay = pathToDisplay
							+ "/"
							+ Utility
									.truncateText(Utility
											.truncateText(strSelectedDriveName));
				filePathView.setText(pathToDisplay);

			} else {
				filePathView.setText(R.string.home);
			}
		}

		// Search and shortcut entries, and forward navigation, refresh the file table before
		// loading with mode 1. A back press reloads with mode 0 and skips the refresh.
		if ((isFromSearch != null)
				&& ((isFromSearch.equalsIgnoreCase("search") || (isFromSearch.equalsIgnoreCase("shortcut"))))) {
			Utility.refreshFileTable(strSelectedDrivePath, getActivity()
					.getApplicationContext(), true);
			refreshLoader("", 1);
		} else {
			if (isBackPressed)
				refreshLoader("", 0);
			else {
				Utility.refreshFileTable(strSelectedDrivePath, getActivity()
						.getApplicationContext(), true);
				refreshLoader("", 1);
			}
		}
	}

	public String getQuery(String filesPath) {
		// The folder is escaped with sqlEscapeString because it is concatenated straight into the
		// SQL text.
		String selArgs = "fileinfo.referencefolder="
				+ DatabaseUtils.sqlEscapeString(filesPath);
		// The LEFT JOIN keeps files that have no download row. For those files, downloadfilestatus
		// comes back as NULL.
		return
		"SELECT fileinfo._id,downloadinfo.downloadfilestatus,fileinfo.filename,fileinfo.contentlength,fileinfo.lastmodifieddate,fileinfo.savedate,fileinfo.filetype,fileinfo.hasthumbnail,fileinfo.version,fileinfo.referencefolder,fileinfo.devicetype,fileinfo.version,fileinfo.isdevice,fileinfo.isshortcut,fileinfo.uploadstatus,fileinfo.filesrcpath FROM fileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = fileinfo.referencefolder AND downloadinfo.filename = fileinfo.filename WHERE "
				+ selArgs + " ORDER BY " + getSortString();
	}

	private String getSortString() {
		// "SORTA2Z" selects the name order. Any other stored value falls back to getLmdSort.
		if (Utility.getSortTechnique(getActivity().getApplicationContext())
				.equalsIgnoreCase("SORTA2Z")) {
			return getDefaultSort();
		}
		return getLmdSort();
	}

	private String getSortStringForSync() {
		if (Utility.getSortTechnique(getActivity().getApplicationContext())
				.equalsIgnoreCase("SORTA2Z")) {
			return getDefaultSortForSync();
		}
		return getLmdSortForSync();
	}

	// Collects the files of the current folder that have thumbnails.
	void getThumbDetails() {
		Cursor thumbCursor = new SyncFileInfoDB(getActivity()
				.getApplicationContext()).getThumbnail_new(strSelectedDrivePath);
		ArrayListContainer.setSyncFilesWithThumb(null);
		if (thumbCursor != null && thumbCursor.getCount() > 0) {
			thumbCursor.moveToFirst();
			do {
				String fileName = thumbCursor.getString(thumbCursor
						.getColumnIndex("filename"));
				String lastModified = thumbCursor.getString(thumbCursor
						.getColumnIndex("lastmodifieddate"));
				// The thumbnail key hashes folder, name and modified date together, so a file that
				// changes gets a new key.
				String thumbKey = MD5.md5(strSelectedDrivePath + fileName
						+ lastModified);
				String captureDate = thumbCursor.getString(thumbCursor
						.getColumnIndex("capturedate"));
				FileInfo info = new FileInfo(fileName, strSelectedDrivePath,
						thumbKey, "1", captureDate, "");
				ArrayListContainer.getSyncFilesWithThumb().add(info);
			} while (thumbCursor.moveToNext());
		}
		// The cursor is closed whether or not it had rows.
		if (thumbCursor != null) {
			try {
				thumbCursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onback(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// This drops the last "/segment" from the displayed breadcrumb. If there is no "/",
			// substring(0, -1) throws, the exception is swallowed and the breadcrumb stays as it
			// is.
			try {
				if (!strSelectedDrivePath.equals("/")) {
					pathToDisplay = pathToDisplay.substring(0,
							pathToDisplay.lastIndexOf("/"));
				}
			} catch (Exception e) {
			}
			fromBack = true;
			isBackPressed = true;
			ismyphonefolder_selected = false;
			if (isFromSearch == null) {
				// In edit mode, back only ends the action mode and does not change folder.
				if (myListAdapter.getMode() == Constants.EDIT_MODE.intValue()) {
					if (oActionMode != null) {
						oActionMode.finish();
					}
					isFromEditMenu = false;
				} else if (strSelectedDrivePath.equalsIgnoreCase("/")) {
					if (oActionMode != null) {
						oActionMode.finish();
					}
					isFromEditMenu = false;
					// At the root, back leaves for the dashboard unless a copy or move target is
					// being picked. In that case the root is reloaded so the paste flow stays on
					// this screen.
					if (!pasteFrom.equalsIgnoreCase("copy")
							&& !pasteFrom.equalsIgnoreCase("move")) {
						gotoHomeScreen();
					} else {
						goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
						handleCasesAfterCopyOrMove();
					}
				} else {
					// Go up one folder: strip the current folder name from the path
					if (!strSelectedDrivePath.endsWith("/")) {
						strSelectedDrivePath = strSelectedDrivePath + "/";
					}
					// The phone folder is shown under a default label but stored in the path as
					// deviceName_deviceID, so the real segment name is rebuilt before searching
					// the path for it.
					if (strSelectedDriveName.equalsIgnoreCase(getResources()
							.getString(R.string.DEFAULT_PHONE_NAME))) {
						strSelectedDriveName = strDeviceName + "_" + strDeviceID;
					}
					// Going up one level cuts the path at the last occurrence of the folder name.
					// For "/Docs/Work" with name "Work", the path becomes "/Docs/Work/" and then
					// "/Docs/". The new name is the last segment before the trailing slash,
					// "Docs". If the name is not found, the path is kept as it is.
					int lastIndex = strSelectedDrivePath
							.lastIndexOf(strSelectedDriveName);
					if (lastIndex != -1) {
						strSelectedDrivePath = strSelectedDrivePath.substring(0,
								lastIndex);
					}
					if (!strSelectedDrivePath.equalsIgnoreCase("/")
							&& !strSelectedDrivePath.equalsIgnoreCase("")) {
						strSelectedDriveName = strSelectedDrivePath.substring(0,
								strSelectedDrivePath.lastIndexOf("/"));
						strSelectedDriveName = strSelectedDriveName.substring(
								strSelectedDriveName.lastIndexOf("/") + 1,
								strSelectedDriveName.length());
					} else {
						strSelectedDrivePath = "/";
						strSelectedDriveName = "";
					}
					goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
				}
			} else if (strSelectedDrivePath.equalsIgnoreCase(strSearchRoot)) {
				IDriveApplication.isAppWentToBg = false;
				getActivity().finish();
			} else if (strSelectedDrivePath.equalsIgnoreCase("/")) {
				IDriveApplication.isAppWentToBg = false;
				getActivity().finish();
			} else {
				if (!strSelectedDrivePath.endsWith("/")) {
					strSelectedDrivePath = strSelectedDrivePath + "/";
				}
				// In search mode the path is cut at the name without checking for -1, so the name
				// must appear in the path. The search root and "/" are handled above and close the
				// activity instead of going up.
				strSelectedDrivePath = strSelectedDrivePath.substring(0,
						strSelectedDrivePath.lastIndexOf(strSelectedDriveName));
				strSelectedDriveName = strSelectedDrivePath.substring(0,
						strSelectedDrivePath.lastIndexOf("/"));
				strSelectedDriveName = strSelectedDriveName.substring(
						strSelectedDriveName.lastIndexOf("/") + 1,
						strSelectedDriveName.length());
				goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
			}
		}
	}

	private void gotoHomeScreen() {
		IDriveApplication.isAppWentToBg = false;
		IDriveActivity.isBackPressed = true;
		startActivity(new Intent(getActivity(), DashboardActivityNew.class));
		getActivity().finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		// An unset syncEnabled preference reads as an empty string, not null.
		strSyncEnabled = getActivity().getSharedPreferences("IDrivePrefFile", 0).getString("syncEnabled", "");
		// Swipe-to-refresh is turned off and the spinner shown while the loader runs, so a pull
		// cannot start a second load.
		swipeView.setEnabled(false);
		swipeView.setRefreshing(true);
		SyncFileInfoDB queueDb = new SyncFileInfoDB(getActivity()
				.getApplicationContext());
		loadingStarted = true;
		rawQuery = getSyncQuery(strSelectedDrivePath);

		// The filter and sort are passed to the loader separately from the raw query, and the
		// folder is escaped for the same reason as in getQuery.
		String selectClauses = "syncfileinfo.referencefolder=" + DatabaseUtils.sqlEscapeString(strSelectedDrivePath);
		String sorting = getSortStringForSync();
		queueloader = new SQLiteCursorLoader(getActivity()
				.getApplicationContext(), queueDb, rawQuery, null, strSelectedDrivePath, id,
				selectClauses, sorting);
		ActivityCompat.invalidateOptionsMenu(getActivity());
		return queueloader;
	}

}
