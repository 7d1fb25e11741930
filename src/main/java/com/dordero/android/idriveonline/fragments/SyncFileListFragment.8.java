package com.dordero.android.idriveonline.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.adapters.SyncFileListAdapter;
import com.dordero.android.idriveonline.cursorloader.SQLiteCursorLoader;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MoveTask;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.MultipleDeleteTask;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.UpdateStarInterface;
import com.dordero.android.idriveonline.util.UpdateStarTask;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SyncFileListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Cursor>, MultipleDeleteInterFace,
		CopyInterface, RenameInterface, CommonShareInterface,
		ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface,
		ShareSettingInterface, MoveInterface, DownloadProcessInterface,
		PagerFragmentNew.UpdateListAdapterInterface, GetTokenTask.GetTokenTaskInterface,PagerFragmentOtherFiles.UpdateListAdapterInterface
{

	public RecyclerView listView = null;
	public ImageView dummyView = null;
	public SyncFileListAdapter myListAdapter = null;
	public SwipeRefreshLayout swipeView;
	private ActionBar actionBar;
	public String strSelectedDrivePath = "";
	public String strSelectedDriveName = "";
	public String strRootPhotoPath = "";
	public TextView textMiddle = null;
	public TextView textNoFile = null;
	public ProgressBar titleProgressBar = null;
	private TextView countView = null;
	public SQLiteCursorLoader queueloader = null;
	private String strDeviceID = "";
	private String strDeviceName = "";
	private String strSourceFolder = "";
	public boolean isMyPhone = false;
	private MultipleDeleteTask omultipleDeleteTask = null;
	private MoveTask moveTask = null;
	private boolean isbackupAll = false;
	public boolean isLoadingFinished_forwelcome = false;
	public boolean isfromWelcome = false;
	private LinearLayout restore_bottom_layout = null;
	public LinearLayout restoring_bottom_layout = null;
	private Button but_restore = null;
	private Button but_select_all = null;
	public boolean isRootPhoneFolder = false;
	public boolean isMyPhoneFolder = false;
	OfflineUtility offlineUtility = new OfflineUtility();
	OfflineJobIntentService mOfflineService;
	LinearLayoutManager mLayoutManager = null;

	/**
	 * Both outcomes of the star update are ignored.
	 */
	UpdateStarInterface updateStarCallback = new UpdateStarInterface() {

		@Override
		public void onSuccess(String successMessage, String[] strFileNames) {
		}

		@Override
		public void onFailure(String failureMessage, String[] strFileNames) {
		}
	};

	Context context;

	private String pasteFrom = "";

	private boolean loadingStarted = false;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{

		try {
			String result = "";
			loadingStarted = false;
			isLoadingFinished_forwelcome = true;

			if (queueloader != null)
				result = queueloader.getResult();

			myListAdapter.swapCursor(cursor);
			textNoFile.setText("");
			textMiddle.setText("");
			textMiddle.setVisibility(View.GONE);
			getActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
			textNoFile.setVisibility(View.INVISIBLE);

			titleProgressBar.setVisibility(View.INVISIBLE);

			// With no queueloader, result stays "". Neither SUCCESS branch matches, and the final
			// else shows no_files without a toast.
			if (result.equalsIgnoreCase("SUCCESS") && null != cursor
					&& cursor.getCount() <= 0) {
				
				titleProgressBar.setVisibility(View.INVISIBLE);
				textMiddle.setVisibility(View.GONE);
				if (strSelectedDriveName.equalsIgnoreCase("photos")) {
					if (Utility
							.isAllPhotoUploadInProgress(
									getActivity().getApplicationContext())
							&& isMyPhoneFolder
							&& strSelectedDrivePath.equals(strRootPhotoPath)) {
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);
					} 
					else if(isRootPhoneFolder) {
						textNoFile.setText(R.string.no_photos);
						textNoFile.setVisibility(View.VISIBLE);
					}else {
						textMiddle.setVisibility(View.VISIBLE);
						textMiddle.setText(R.string.no_files);
					}
				} else if (strSelectedDriveName.equalsIgnoreCase("videos")) {
					if (Utility
							.isAllPhotoUploadInProgress(
									getActivity().getApplicationContext())
							&& isMyPhoneFolder
							&& strSelectedDrivePath.equals(strRootPhotoPath)) {
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);
					} 
					else if(isRootPhoneFolder)
					{
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.NOVIDEO_TOUPLOAD);
					}
					else {
						textMiddle.setVisibility(View.VISIBLE);
						textMiddle.setText(R.string.no_files);
					}
				}else if (strSelectedDriveName.equalsIgnoreCase("Other Files")) {
					if(isRootPhoneFolder)
					{
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.no_files);
					}else {
						textMiddle.setVisibility(View.VISIBLE);
						textMiddle.setText(R.string.no_files);
					}
				}else if (strSelectedDriveName.equalsIgnoreCase("Apps")) {
					if(isRootPhoneFolder)
					{
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.no_apps);
					}
					else {
						textNoFile.setText(R.string.no_files);
						textNoFile.setVisibility(View.VISIBLE);
					}
				}

				else {
					textMiddle.setVisibility(View.VISIBLE);
					textMiddle.setText(R.string.no_files);
				}
				
				countView.setVisibility(View.GONE);
				// While isbackupAll stays true, every empty successful load starts another
				// refresh. That refresh lands back in this method.
				if (isbackupAll) {
					removeDialog(1);
					refreshListing();
				}

			} else if (result.equalsIgnoreCase("SUCCESS") && null != cursor
					&& cursor.getCount() > 0) {

				
				titleProgressBar.setVisibility(View.INVISIBLE);
				textMiddle.setText("");
				textMiddle.setVisibility(View.GONE);

				getThumbDetails();

				// The folder and file count is hidden while the restoring bar is on screen.
				if(restoring_bottom_layout.getVisibility() != View.VISIBLE)
				{
					countView.setVisibility(View.VISIBLE);
					// Folders are counted with "0" and files with "1" for the current path. Each
					// count is followed by its label.
					countView
							.setText(Utility.getFolderCountForFileDB(
									getActivity(), strSelectedDrivePath, "0",
									true)
									+ getResources().getString(R.string.folders)
									+ Utility.getFileCountForFileDB(getActivity(),
									strSelectedDrivePath, "1", true)
									+ getResources().getString(R.string.files));

				}
				else
					countView.setVisibility(View.GONE);
				// Coming from the welcome screen, fewer than 4 rows forces one server refresh. The
				// flag is cleared on both paths, so a second load with 3 rows only dismisses the
				// dialog.
				if (isfromWelcome) {
					if (cursor.getCount() >= 4) {
						removeDialog(1);
						isfromWelcome = false;
					} else {
						refreshListing();
						removeDialog(1);
						isfromWelcome = false;
					}
				} else {
					removeDialog(1);
				}
			} else if (result
					.equalsIgnoreCase("invalid username or password")
					|| result.equalsIgnoreCase("INVALID PASSWORD")) {
				// Credential and account errors wipe all local data before the toast. Later code
				// in this method still touches the activity and views.
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.ERROR_PASSWORD_CHANGE));
			} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
				// nothing is shown for an invalid server address
			} else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getApplicationContext().getResources()
								.getString(R.string.accountnotyetconfigured));
			} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getApplicationContext().getResources()
								.getString(R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (result
					.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.account_blocked));
			} else if (null != result
					&& result.indexOf("ACCOUNT IS BLOCKED") != -1) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.account_blocked));

			} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

			} 
			else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				Utility.showLongToast(getActivity().getApplicationContext(),
						getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} 
			else if (result.equalsIgnoreCase(getResources().getString(
					R.string.server_error_connection_msg))) {
				Utility.showToast(getActivity().getApplicationContext(),getResources().getString(
						R.string.server_error_connection_msg));
			} 
			else if (result.equalsIgnoreCase(Utility.getNoInternetErrorMessage(context))) {
				// With nothing listed, the offline text fills the middle of the screen. Otherwise
				// a toast is used, so the rows already shown stay visible.
				if (myListAdapter != null
						&& myListAdapter.getItemCount() == 0) {
					textMiddle.setVisibility(View.VISIBLE);
					textMiddle.setText(Utility.getNoInternetErrorMessage(context));
					titleProgressBar.setVisibility(View.INVISIBLE);
				} else {
					Toast.makeText(context, Utility.getNoInternetErrorMessage(context), Toast.LENGTH_SHORT).show();
				}
			} 
			else 
			{
				// Any other non-empty server text is shown to the user verbatim.
				if (!result.equals(""))
					Utility.showToast(getActivity().getApplicationContext(),
							result);
				textNoFile.setVisibility(View.VISIBLE);
				textNoFile.setText(R.string.no_files);
			}
			getActivity().invalidateOptionsMenu();
			swipeView.setRefreshing(false);

			// Pull-to-refresh is enabled only when the list sits at its very top: first visible
			// position 0 and the first child flush at 0, or no child at all.
			boolean enable = false;
			if (mLayoutManager.findFirstVisibleItemPosition() == 0) {
				// check if we've scrolled to the top
				enable = listView.getChildAt(0) == null
						|| listView.getChildAt(0).getTop() == 0;
			}
			swipeView.setEnabled(enable);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the cursor so the adapter holds no reference to closed data.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			myListAdapter.swapCursor(null);
		} else {
			myListAdapter.changeCursor(null);
		}
	}

	/**
	 * Drops the current cursor first, so stale rows vanish while the loading text and spinner
	 * show.
	 */
	private void refreshListing() {
		Utility.refreshFileTable(strSelectedDrivePath, getActivity().getApplicationContext(), true);
		myListAdapter.changeCursor(null);
		textMiddle.setVisibility(View.VISIBLE);
		textMiddle.setText(R.string.MESG_LOADING);
		titleProgressBar.setVisibility(View.VISIBLE);
		refreshLoader("", 0);
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Folder keys always end in "/": "/a/b" becomes "/a/b/". Array order follows the key set's
	 * iteration order.
	 */
	public void multipleDelete() {

		String[] strArrFiles = null;
		int i = 0;
		Set<String> setKey = myListAdapter.checkBoxMap.keySet();

		strArrFiles = new String[setKey.size()];
		for (String key : setKey) {

			HashMap<String, String> itemMap = myListAdapter.checkBoxMap
					.get(key);
			if (itemMap.get("filetype").equalsIgnoreCase("folder")) {
				if (key.endsWith("/")) {
					strArrFiles[i] = key;
				} else
					strArrFiles[i] = key + "/";
			} else {
				strArrFiles[i] = key;
			}
			i++;
		}

		// The progress dialog is shown before the task starts.
		showDialog(5);

		omultipleDeleteTask = new MultipleDeleteTask(getActivity()
				.getApplicationContext(), this, "1", "");
		// On API 14+ the task runs on the shared thread pool instead of being queued on the serial
		// default executor.
		if (Build.VERSION.SDK_INT >= 14) {
			omultipleDeleteTask
					.executeOnExecutor(MultipleDeleteTask.THREAD_POOL_EXECUTOR,
							strArrFiles);
		} else {
			omultipleDeleteTask.execute(strArrFiles);
		}

	}

	private void addToOffline() {

		Set<String> setKey = myListAdapter.checkBoxMap.keySet();
		for (String key : setKey) {

			// root folder items use "/" as their reference folder
			String strRefernceId = "/";
			// Keys must contain "/", since lastIndexOf returns -1 otherwise and substring(0, -1)
			// throws. "/Photos/a.jpg" gives folder "/Photos" and file "a.jpg". "/a.jpg" gives an
			// empty prefix, so the folder stays "/".
			int lastIndex = key.lastIndexOf("/");

			String strFile = key.substring(lastIndex + 1, key.length());
			if (!key.substring(0, lastIndex).equalsIgnoreCase("")) {
				strRefernceId = key.substring(0, lastIndex);
			}
			HashMap<String, String> mapFileInfo = Utility.getFileDetails(strFile, strRefernceId,
					getActivity().getApplicationContext(), "1");
			String strStarredValue = Utility.getStarredValFromFileTable(
					strFile, strRefernceId, getActivity()
							.getApplicationContext(), "1");
			boolean isRecordAdded = offlineUtility.addToOffine(getActivity()
					.getApplicationContext(), mapFileInfo, strStarredValue, "1");
			// The service job is queued only when the offline record was actually added.
			if (isRecordAdded)
				mOfflineService.addTasksWithpath(getActivity().getApplicationContext(), strRefernceId,strFile, true, "");
			// mapFileInfo must hold "hasthumbnail", or this call throws.
			if (mapFileInfo.get("hasthumbnail").equalsIgnoreCase("Y")) {
				SyncFileListActivity locSyncFileList = (SyncFileListActivity) getActivity();

				String imageUrl_str = getURLforI_Thmb(strFile, strRefernceId,
						mapFileInfo.get("lastmodifieddate"));
				final String data = imageUrl_str;
				if (getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utility.loadImage(
									context.getApplicationContext(),
									dummyView, data);
						}
					});
			}

		}

	}

	void addtoShorcut() {
		Set<String> setKey = myListAdapter.checkBoxMap.keySet();
		StringBuffer sb = new StringBuffer();
		String[] strArrFiles = null;
		int i = 0;

		SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences("IDrivePrefFile",
						Context.MODE_PRIVATE);

		// Argument layout: 0 username, 1 password, 2 servername, 3 decrypted encpassword or "", 4
		// "", 5 "1", 6 the file names.
		String[] authStrArgArray = new String[7];
		authStrArgArray[5] = "1";
		authStrArgArray[0] = sharedPreferences.getString(
				"username", null);
		authStrArgArray[1] = sharedPreferences.getString(
				"password", null);
		authStrArgArray[2] = sharedPreferences.getString(
				"servername", null);

		String encPwd = sharedPreferences.getString(
				"encpassword", "");

		if (encPwd == null)
			encPwd = "";
		// Decryption runs only for a non-empty stored value, so an absent key passes "".
		if (encPwd != null && !encPwd.equalsIgnoreCase(""))
			encPwd = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), encPwd);

		authStrArgArray[3] = encPwd;

		strArrFiles = new String[setKey.size()];
		for (String key : setKey) {

			int lastIndex = key.lastIndexOf("/");
			strArrFiles[i] = key;
			// Every name gets a trailing comma, so two files give "a.jpg,b.pdf,".
			sb.append(key.substring(lastIndex + 1, key.length()) + ",");

			// Local tables are marked before the server request is sent. The callback ignores the
			// outcome, so local values stay as set even if the request fails.
			Utility.updatedbForStar("1", key.substring(lastIndex + 1,
							key.length()), strSelectedDrivePath,
					getActivity().getApplicationContext(), "1");
			// When we make file as shortcut we had to update the shortcut value
			// in offline table also
			ContentValues values = new ContentValues();
			values.put("isshortcut", "1");
			OfflineUtility.updateOfflinedbForStar(getActivity()
					.getApplicationContext(), key.substring(lastIndex + 1,
					key.length()), strSelectedDrivePath, "1", values);
			i++;
		}

		authStrArgArray[4] = "";
		authStrArgArray[6] = sb.toString();

		UpdateStarTask updateStarTask = new UpdateStarTask(updateStarCallback,
				getActivity().getApplicationContext(), "1", "");

		if (Build.VERSION.SDK_INT >= 14) {
			updateStarTask.executeOnExecutor(
					UpdateStarTask.THREAD_POOL_EXECUTOR, authStrArgArray,
					strArrFiles);
		} else {
			updateStarTask.execute(authStrArgArray, strArrFiles);
		}
	}

	void multipleMove() {

		if (myListAdapter.checkBoxMap.size() > 0) {

			// The source folder is remembered so move_paste can refuse pasting back into it.
			strSourceFolder = strSelectedDrivePath;

			// Earlier move selections are reset before the new ones are collected.
			ArrayListContainer.setFilesForMove(null);

			Set<String> setKey = myListAdapter.checkBoxMap.keySet();
			for (String key : setKey) {
				String strRefernceId = "/";
				int lastIndex = key.lastIndexOf("/");

				String strFile = key.substring(lastIndex + 1, key.length());
				if (!key.substring(0, lastIndex).equalsIgnoreCase("")) {
					strRefernceId = key.substring(0, lastIndex);
				}
				HashMap<String, String> mapFileInfo = Utility.getFileDetails(strFile, strRefernceId,
						getActivity().getApplicationContext(), "1");

				ArrayListContainer.getFilesForMove().add(mapFileInfo);
			}

			handleCasesBeforeCopyOrMove();
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.SUCCESS_MOVE_SELECTED));
		} else {
			Utility.showToast(
					getActivity().getApplicationContext(),
					getResources().getString(
							R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE));
		}
	}

	/**
	 * Turns the bottom bar into the paste controls. The restore button becomes Cancel, and the
	 * other button becomes Paste for copy or Move otherwise.
	 */
	private void handleCasesBeforeCopyOrMove() {
		// To disable edit mode while choosing files for move/copy
		myListAdapter.setMode(Constants.NON_EDIT_MODE, "copyOrMove");
		myListAdapter.notifyDataSetChanged();

		// Rebuild the options menu for the move/copy state
		getActivity().invalidateOptionsMenu();

		restore_bottom_layout.setVisibility(View.VISIBLE);

		but_restore.setText(R.string.cancel);

		if (pasteFrom.equalsIgnoreCase("copy")) {
			but_select_all.setText(R.string.paste);
		} else {
			but_select_all.setText(R.string.move);
		}

	}

	/**
	 * Restores the bar labels and clears pasteFrom, so the next action starts with Move as the
	 * default label.
	 */
	private void handleCasesAfterCopyOrMove() {
		myListAdapter.setMode(Constants.NON_EDIT_MODE, "");
		myListAdapter.notifyDataSetChanged();
		but_restore.setText(R.string.retore_button_text);
		but_select_all.setText(R.string.restore_select_all);
		restore_bottom_layout.setVisibility(View.GONE);

		pasteFrom = "";

		if (strSelectedDriveName.indexOf(strDeviceID) != -1) {

			if (strSelectedDriveName.indexOf(strDeviceName) != -1) {
				strSelectedDriveName = "My Device Backup";
				isMyPhone = true;
			}

			strSelectedDriveName = getDriveNameFromDeviceList(strSelectedDriveName);
			actionBar.setTitle(strSelectedDriveName);

		}

		else {
			// Drops the last "_" and everything after it from the title: "a_b_c" shows as "a_b".
			if (strSelectedDriveName.contains("_")) {
				actionBar.setTitle(strSelectedDriveName.substring(0, strSelectedDriveName.lastIndexOf("_")));
			} else {
				actionBar.setTitle(strSelectedDriveName);
			}
		}

		getActivity().invalidateOptionsMenu();
		// Pull-to-refresh stays off after leaving paste mode until the next load re-enables it.
		swipeView.setEnabled(false);

	}

	/**
	 * Refuses to paste into the folder the files were taken from, then walks every chosen item
	 * before deciding. The comparison ignores case.
	 */
	void move_paste() {
		try {
			if (strSourceFolder.equalsIgnoreCase(strSelectedDrivePath)) {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));
				return;
			} else {
				boolean isFoundSamePath = false;
				boolean isCopyExist = true;
				String strFileName = "";
				String strFolder = "";
				ArrayList<HashMap<String, String>> arrListFiles = ArrayListContainer
						.getFilesForMove();
				for (int i = 0; i < arrListFiles.size(); i++) {
					HashMap<String, String> mapfiles = arrListFiles.get(i);

					strFolder = mapfiles.get("referencefolder");
					strFileName = mapfiles.get("filename");
					String destinationPath = "";
					if (strFolder.endsWith("/"))
						destinationPath = strFolder + strFileName;
					else
						destinationPath = strFolder + "/" + strFileName;

					// Pasting into a chosen folder's own path would put the folder inside itself.
					// Paths are joined with a single slash, so "/A/" or "/A" plus "x" both give
					// "/A/x".
					if (destinationPath
							.equalsIgnoreCase(strSelectedDrivePath)) {
						isFoundSamePath = true;
					}

					// isCopyExist stays true only if every chosen name already exists here. The
					// move starts if at least one is missing: with 3 files and 2 already present,
					// the move still runs.
					if (!Utility.isFileExistsInFileInfoDB(getActivity().getApplicationContext(),
							strSelectedDrivePath, strFileName, true)) {
						isCopyExist = false;
					}

				}
				if (isFoundSamePath) {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));
					return;
				} else {
					if (!isCopyExist) {
						showDialog(6);
						moveTask = new MoveTask(getActivity()
								.getApplicationContext(), this, true);
						if (Build.VERSION.SDK_INT >= 14) {
							moveTask.executeOnExecutor(
									MoveTask.THREAD_POOL_EXECUTOR,
									new String[] { strSelectedDrivePath });
						} else {
							moveTask.execute(new String[] { strSelectedDrivePath });
						}

					} else {
						Utility.showToast(getActivity().getApplicationContext(),
								getResources().getString(R.string.ERROR_FILES_FOLDERS_EXISTS));

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
