package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import app.util.ResultListener;
import listener.DeleteListener;
import listener.NicknameListener;
import listener.ShareListener;
import model.FileOptions;
import task.AddNickNameTask;
import app.twitter.TweetDialogFragment;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import ui.ActionDialogs;
import upload.UploadListAdapter;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import util.BackgroundTask;
import util.DedupeResetTask;
import app.util.FileInfoStore;
import app.util.FileItem;
import app.util.FileListAdapter2;
import app.util.FileListCache;
import app.util.GetTokenTask;
import app.util.Md5Util;
import app.offline.OfflineStore;
import app.util.Refreshable;
import app.util.ResponseListener;
import app.util.RestoreFilesTask;
import app.util.ShareResultCallback;
import app.util.StateCallback;
import app.util.UploadColumns;
import app.util.UrlListener;

public class FileListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Cursor>, ResponseListener, Refreshable, ShareResultCallback, NicknameListener,
		DedupeResetTask.Listener, TwitterAuthTask.Listener, TweetTask.Listener, TwitterAuthDialog.Listener,
		StateCallback, UrlListener, ActionDialogs.ItemsListener, GetTokenTask.Callback, DeleteListener,
		ShareListener, ResultListener {

	Context appContext;
	private ActionBar ab;
	ShareMethod shareTarget;
	GetTokenTask downloadTask;
	CheckBox selectAllCB;
	private DialogFragment verifyDialog = null;
	public FileListAdapter2 adapter = null;
	public String currentPath = "";
	public final int moveRequestCode;
	public UploadListAdapter uploadAdapter;
	public ActionMode homeActionMode;
	private boolean isDirty;
	public String selectedPath;
	private LinearLayout bottomBar;
	private Button selectAllButton;
	public RestoreFilesTask downloadFiles;
	public String currentDeviceId;
	private int retryCount;
	public boolean canRestore;
	public boolean isdevice;
	public boolean isdownloadFile;
	public boolean hidden;
	String shareTargetName;
	FileOptions fileOptions;
	private GalleryFileUploadJobIntentService galleryUploadService;
	public String deviceServerId;
	public boolean backupRunning;
	private boolean isBusy2;
	public boolean isRefreshing;
	private String accountName;
	boolean deduplicated;
	private BroadcastReceiver fileRefreshReceiver;
	private BroadcastReceiver downloadReceiver;
	private BroadcastReceiver uploadReceiver;
	Activity hostActivity;
	OfflineStore offlineStore;
	public ActionMode.Callback actionModeCallback;
	private boolean moveActionDone;
	String pendingFileName;

	@SuppressWarnings("deprecation")
	private void showDialogFragment(int requestCode, String device_id_byserver) {
		FragmentTransaction ft = getFragmentManager().p();
		Fragment prev = getFragmentManager().i0(requestCode + "_dialog");
		if (null != prev) {
			ft.m(prev);
		}

		verifyDialog = new FileDialogFragment(this, requestCode);
		try {
			if ((hostActivity.isFinishing()) || (this.isRemoving())) {
				// Do Nothing
			} else {
				if ((verifyDialog != null) && !verifyDialog.isVisible()) {

					Bundle args = new Bundle();
					args.putString("deviceIdbyServ", device_id_byserver);
					verifyDialog.setArguments(args);

					verifyDialog.show(ft, requestCode + "_dialog");
				}
			}
		} catch (Exception eex) {
			eex.printStackTrace();
		} finally {
			verifyDialog = null;
		}
	}

	// Current device first, then devices, folders, uploads in progress and file name.
	private String getSortOrder2() {
		String order = "";
		order = "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,case when fileinfo.uploadstatus='started' then 2 when fileinfo.uploadstatus='new' then 1 else 0 end DESC,fileinfo.filename COLLATE NOCASE";
		return order;
	}

	public void startSelectionMode(boolean isBusy2) {
		this.isBusy2 = isBusy2;
		selectAllButton.setText(R.string.restore_select_all);
		bottomBar.setVisibility(View.VISIBLE);
		adapter.setModeAndAction(UploadColumns.NORMAL, "");
		adapter.selection.clear();
		adapter.notifyChanged();
		homeActionMode = requireActivity().startActionMode(actionModeCallback);
	}

	@Override
	public void addNickNameTaskCompleted(String result, String nickName, String oldNickName) {
		dismissProgressDialog(2);
		if (!hostActivity.isFinishing()) {
			Toast toast = null;
			if (result.equalsIgnoreCase("SUCCESS")) // Device NickName updated successful.
			{
				reloadLoader("", 0);

				toast = Toast.makeText(requireActivity().getApplicationContext(), R.string.SUCCESS_NICKNAME_FOLDER,
						Toast.LENGTH_SHORT);
			} else if (result.equals("")) // NO response from the server
			{
				toast = Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_NICKNAME,
						Toast.LENGTH_SHORT);
			} else if (result.toLowerCase().contains("invalid username or password")
					|| result.equalsIgnoreCase("INVALID PASSWORD")) {
				AppLogger.log(requireActivity().getApplicationContext(),
						"Utility.deleteAlldata() called from Filefragment_new - > addNickNameTaskCompleted() :: "
								+ result);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.logoutWithMessage(requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
				return;
			} else if (result.contains("INVALID SERVER ADDRESS")) {

				reauthenticate();
				AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
				return;
			} else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
				AppLogger.log(requireActivity().getApplicationContext(),
						"Utility.deleteAlldata() called from Filefragment_new - > addNickNameTaskCompleted() 1:: "
								+ result);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.logoutWithMessage(requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(R.string.accountnotyetconfigured));
				return;
			} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				AppLogger.log(requireActivity().getApplicationContext(),
						"Utility.deleteAlldata() called from Filefragment_new - > addNickNameTaskCompleted() 2:: "
								+ result);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.logoutWithMessage(requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
				return;
			} else if (result.contains("ACCOUNT IS BLOCKED")) {
				AppLogger.log(requireActivity().getApplicationContext(),
						"Utility.deleteAlldata() called from Filefragment_new - > addNickNameTaskCompleted() 3:: "
								+ result);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.logoutWithMessage(requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(R.string.account_blocked));
				return;
			} else if (result.equalsIgnoreCase(requireActivity().getApplicationContext().getResources()
					.getString(R.string.cancelled_account))) {
				AppLogger.log(requireActivity().getApplicationContext(),
						"Utility.deleteAlldata() called from Filefragment_new - > addNickNameTaskCompleted() 4:: "
								+ result);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.logoutWithMessage(requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
				return;
			} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				AppUtils.showMaintenanceDialog(requireActivity(), requireActivity().getApplicationContext(),
						getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
				return;
			} else if (result.equalsIgnoreCase((getResources().getString(R.string.server_error_connection_msg)))) {
				AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
						getResources().getString(R.string.server_error_connection_msg));
				return;
			} else if (result.equalsIgnoreCase("INVALID DEVICE ID")) {
				AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplication(),
						getResources().getString(R.string.other_device_folder_deleted));
				return;
			} else {
				toast = Toast.makeText(requireActivity().getApplicationContext(), result, Toast.LENGTH_SHORT);
			}

			toast.show();
		}

	}

	@Override
	public void onResult(Integer result) {
		dismissTwitterAuthDialog();
		if (null != result && result == 10001) {
			scheduleRefresh();
		}
	}

	public Integer getUploadPercent(String filepath) {
		if (galleryUploadService != null)
			return galleryUploadService.getUploadProgress(filepath);
		else {
			onCancelled();
			return null;

		}
	}

	@Override
	public void onDedupResult(String result) {
		dismissProgressDialog(42);
		if (result.equalsIgnoreCase("SUCCESS")) {
			AppLogger.log(requireActivity().getApplicationContext(),
					"Utility.deleteAlldata() called from Filefragment_new - > updatedDeviceNameWithAdID() :: "
							+ result);
			AppUtils.deleteAllData(requireActivity().getApplicationContext());
			AppUtils.logoutWithMessage(requireActivity().getApplicationContext(),
					requireActivity().getResources().getString(R.string.reset_account));
		} else if (result.equalsIgnoreCase("ERROR")) {
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
					getResources().getString(R.string.server_error_connection_msg));
			return;
		} else if (result.toLowerCase().contains("invalid username or password")
				|| result.equalsIgnoreCase("INVALID PASSWORD")) {
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
					requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
			return;
		} else if (result.contains("INVALID SERVER ADDRESS")) {
			reauthenticate();
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
					requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
			return;
		} else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
					requireActivity().getResources().getString(R.string.accountnotyetconfigured));
			return;
		} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
					requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			return;
		} else if (result.contains("ACCOUNT IS BLOCKED")) {
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
					requireActivity().getResources().getString(R.string.account_blocked));
			return;
		} else if (result.equalsIgnoreCase(requireActivity().getApplicationContext().getResources()
				.getString(R.string.cancelled_account))) {
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
					requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
			return;
		} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
			AppUtils.showMaintenanceDialog(requireActivity(), requireActivity().getApplicationContext(),
					getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			return;
		} else if (result.equalsIgnoreCase((getResources().getString(R.string.server_error_connection_msg)))) {
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
					getResources().getString(R.string.server_error_connection_msg));
			return;
		} else if (result.equalsIgnoreCase("INVALID DEVICE ID")) {
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplication(),
					getResources().getString(R.string.other_device_folder_deleted));
			return;
		} else {
			Toast.makeText(requireActivity().getApplicationContext(), result, Toast.LENGTH_SHORT).show();
		}

	}

	public String buildFileInfoQuery(String path) {
		String str = "";
		str = "SELECT fileinfo._id,downloadinfo.downloadfilestatus,fileinfo.filename,fileinfo.contentlength,fileinfo.lastmodifieddate,fileinfo.savedate,fileinfo.filetype,fileinfo.hasthumbnail,fileinfo.version,fileinfo.referencefolder,fileinfo.devicetype,fileinfo.version,fileinfo.isdevice,fileinfo.isshortcut,fileinfo.uploadstatus,fileinfo.filesrcpath,fileinfo.device_id_byserver FROM fileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = fileinfo.referencefolder AND downloadinfo.filename = fileinfo.filename";
		return str;

	}

	/**
	 * showTwitterAuthDialog
	 */
	@SuppressWarnings("deprecation")
	void showTwitterAuthDialog(Bundle params) {
		FragmentTransaction ft = getFragmentManager().p();
		Fragment prev = getFragmentManager().i0("twitterauthdialog");
		if (null != prev) {
			ft.m(prev);
		}

		new TwitterAuthDialog(requireActivity(), this, params.getString("url")).show(ft, "twitterauthdialog");
	}

	/*
	 * share file link.
	 */
	@Override
	public void share() {
		this.shareTarget = ShareMethod.NORMAL_SHARE;
		CharSequence countStr = "NO";
		shareFileLink(countStr.toString(), "");
	}

	/**
	 * showTwitterPostDialog
	 */
	void showTwitterPostDialog(String link) {
		FragmentTransaction ft = requireActivity().getSupportFragmentManager().p();
		Fragment prev = requireActivity().getSupportFragmentManager().i0("twitterpostdialog");
		if (null != prev) {
			ft.m(prev);
		}

		new TweetDialogFragment(requireActivity(), link, this).show(ft, "twitterpostdialog");
	}

	void loadFileRecords() {
		Cursor cursor = new FileInfoStore(appContext).getFilesForFolder(currentPath);
		FileListCache.setFileList(null);

		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						String fileName = cursor.getString(cursor.getColumnIndex("filename"));
						String mtime = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
						String tag = Md5Util.md5(currentPath + fileName + mtime);
						String captureDate = cursor.getString(cursor.getColumnIndex("capturedate"));
						String device_id_byserver = cursor.getString(cursor.getColumnIndex("device_id_byserver"));

						FileItem file1 = new FileItem(fileName, currentPath, tag, "0", captureDate, device_id_byserver);
						FileListCache.getFileList().add(file1);
					} while (cursor.moveToNext());
				}
			} catch (Exception ex) {
				// a failing row ends the scan; the records read so far stay cached
			} finally {
				cursor.close();
			}
		}
	}

	public void downloadFile(String fileName, String usePath, String device_id_byserver) {
		ArrayList<String> sourcePath = new ArrayList<>();
		ArrayList<String> targetPath = new ArrayList<>();

		if (usePath.equals("0")) {
			// file of an unverified device: ask for verification first
			pendingFileName = fileName;
			targetPath.add(fileName);
			showDialogFragment(21, device_id_byserver);
		} else {
			sourcePath.add(fileName);

			downloadFiles = new RestoreFilesTask(requireActivity(), this, sourcePath, targetPath, currentDeviceId,
					device_id_byserver);
			downloadFiles.execute(new String[0]);
		}

	}

	// get file thumbnail if exist else create thumbnail in server.
	public String buildThumbnailUrl(String fileName, String iDevFolder, String md5) {
		SharedPreferences prefs = AppPrefs.getPreferences();
		String url = "";
		String pvtKey = prefs.getString("encpassword", "");
		String serverName = prefs.getString("servername", "");
		String userName = prefs.getString("username", "");
		String pwd = prefs.getString("password", "");

		if (pvtKey == null)
			pvtKey = "";
		if (!pvtKey.equalsIgnoreCase("")) {
			pvtKey = AppUtils.decryptKey(requireActivity().getApplicationContext(), pvtKey);
		}
		String version = AppUtils.getFileVersion(requireActivity().getApplicationContext(), fileName, iDevFolder,
				false);
		Md5Util.md5(iDevFolder + fileName + md5);
		String filePath;
		if (iDevFolder.endsWith("/"))
			filePath = iDevFolder + fileName;
		else
			filePath = iDevFolder + "/" + fileName;
		if (pvtKey == null)
			pvtKey = "";
		try {
			url = "https://" + serverName + "/sc/evs/getThumbnail?" + "uid="
					+ URLEncoder.encode(userName, "UTF-8") + "&" + "pwd="
					+ URLEncoder.encode(pwd, "UTF-8") + "&" + "p="
					+ URLEncoder.encode(filePath, "UTF-8") + "&thumbnail_type=I&" + "version="
					+ version + "&" + "pvtkey="
					+ URLEncoder.encode(pvtKey, "UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}

		return url;
	}

	// Downloads the file held back until the device was verified.
	public void startPendingTask(String deviceId) {
		ArrayList<String> sourcePath = new ArrayList<>();
		ArrayList<String> targetPath = new ArrayList<>();
		targetPath.add(pendingFileName);
		showProgressDialog(18);
		downloadFiles = new RestoreFilesTask(requireActivity(), this, sourcePath, targetPath, currentDeviceId, deviceId);
		downloadFiles.execute(new String[0]);
		pendingFileName = "";
	}

	public void startUpgradeTask() {
		showProgressDialog(16);
		downloadTask = new GetTokenTask(requireActivity().getApplicationContext(), this);
		downloadTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[] { "upgrade" });
	}

	public void stopUpload(String filePath, String fileName, String referenceFolder) {
		if (galleryUploadService != null) {
			AppUtils.updateUploadStatus(requireActivity(), referenceFolder, fileName, "0");
			removeFromUploadList(fileName, referenceFolder);
			uploadAdapter.refresh();
			galleryUploadService.cancelUpload(requireActivity().getApplicationContext(), filePath);
		} else {
			Log.e("at stop upload Service=", "null");
			onCancelled();
		}
	}

	@Override
	public void addNickName(String nickName, String folderPath, String deviceId) {
		showProgressDialog(5);
		new AddNickNameTask(requireActivity(), this, nickName, folderPath, deviceId)
				.executeOnExecutor(BackgroundTask.EXECUTOR, new String[0]);
	}
}
