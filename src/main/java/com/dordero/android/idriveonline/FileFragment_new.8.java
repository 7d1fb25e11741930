package com.dordero.android.idriveonline;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.android10.UpdateUniqueIDInterface;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.interfaces.AddNickNameInterface;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.DeleteDeviceFolderInterface;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.CopyTask;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileListAdapter_new;
import com.dordero.android.idriveonline.util.FolderDetailsTask;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MoveTask;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.RenameTask;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.UpdateStarInterface;
import com.dordero.android.idriveonline.util.UpdateStarTask;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

public class FileFragment_new extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>,
		MultipleDeleteInterFace, CopyInterface, RenameInterface, CommonShareInterface, ExportDialogFragment.ExportInterface,
		TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface,
		TwitterWebviewFragment.TwitterCallBackInterface, ShareSettingInterface, MoveInterface, DownloadProcessInterface,
		PagerFragmentNew.UpdateListAdapterInterface, GetTokenTask.GetTokenTaskInterface, AddNickNameInterface,
		DeleteDeviceFolderInterface, UpdateUniqueIDInterface {

	private String strDeviceName;
	private String strDeviceID;
	private MoveTask moveTask;
	private CopyTask copyTask;
	private RenameTask renameTask;
	TwitterAuthenticateTask task;
	private String strErrorMessage;
	public FileListAdapter_new myListAdapter = null;
	public String oldFileName;
	private String strSourceFolder;
	public String strSelectedDrivePath = "", strSelectedDriveName = "";
	Context context;
	OnItemSelectedListener mListener;
	UpdateStarInterface updateStarCallback;
	private LinearLayout restore_bottom_layout;
	private Button but_restore;
	private Button but_select_all;
	String pasteFrom;
	private ActionBar actionBar;
	SwipeRefreshLayout swipeView;
	public Boolean isMyPhone;

	/**
	 * method to add selected folders in shortcut in database
	 */
	@SuppressLint("InlinedApi")
	void addtoShorcut(String starValue) {
		Set<String> strkeys = myListAdapter.checkBoxMap.keySet();
		String[] strFilesArr = new String[strkeys.size()];
		int i = 0;
		String encPvtKey = "";
		SharedPreferences sharedPreferences1 = getActivity().getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);

		// Slots are 0 user, 1 password, 2 server, 3 key, 4 "", 5 "1". Slot 6 is never set and
		// stays null.
		String[] strParam = new String[7];
		strParam[0] = sharedPreferences1.getString("username",
				strParam[0]);
		strParam[1] = sharedPreferences1.getString("password",
				strParam[1]);
		strParam[2] = sharedPreferences1.getString("servername",
				strParam[2]);
		strParam[5] = "1";
		encPvtKey = sharedPreferences1.getString("encpassword", "");
		if (encPvtKey == null)
			encPvtKey = "";
		// The stored key is decrypted only when one was saved; otherwise slot 3 carries "".
		if (encPvtKey != null && !(encPvtKey.equalsIgnoreCase(""))) {
			encPvtKey =
					Utility.getDecryptedPvtKey(
							getActivity().getApplicationContext(),
							encPvtKey);
		}
		strParam[3] = encPvtKey;
		int index;
		for (String strKey : strkeys) {
			index = strKey.lastIndexOf("/");
			strFilesArr[i] = strKey;
			i++;
			// The local database and the offline table are marked per item before the server task
			// runs. Local state therefore changes even if that task later fails. The database gets
			// the name after the last "/", while the task gets the full key.
			Utility.updatedbForStar("1", strKey.substring(index + 1), strSelectedDrivePath,
					getActivity().getApplicationContext(), "0");
			ContentValues cvAccountData = new ContentValues();
			cvAccountData.put("isshortcut", "1");
			OfflineUtility.updateOfflinedbForStar(getActivity().getApplicationContext(),
					strKey.substring(index + 1), strSelectedDrivePath,
					"0", cvAccountData);
		}
		strParam[4] = "";

		UpdateStarTask task2 = new UpdateStarTask(this.updateStarCallback, getActivity().getApplicationContext(), "0",
				starValue);
		// The thread pool lets this run alongside other tasks instead of queuing behind them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strParam,
					strFilesArr);
		} else {
			task2.execute(strParam, strFilesArr);
		}

	}

	/**
	 * method to check validation and to add folders in arraylist for move
	 */
	@SuppressLint("DefaultLocale")
	void multipleMove() {
		HashMap<String, String> fileDetailsMap = null;
		if (myListAdapter.checkBoxMap.size() > 0) {
			// The source folder is recorded so a paste back into the same folder can be refused.
			strSourceFolder = strSelectedDrivePath;
			// This drops any list left from an earlier move, so only the current selection is
			// kept.
			ArrayListContainer.setFilesForMove(null);
			Set<String> strkeys = myListAdapter.checkBoxMap.keySet();
			for (String strKey : strkeys) {
				// The key is split at its last "/": "/Docs/a.txt" gives name "a.txt" and folder
				// "/Docs". "/a.txt" gives folder "", which is turned into "/".
				int index = strKey.lastIndexOf("/");
				String strFileName = strKey.substring(index + 1);
				String strFilePath = strKey.substring(0, index);
				if (strFilePath.equalsIgnoreCase(""))
					strFilePath = "/";
				fileDetailsMap = Utility
						.getFileDetails(
								strFileName,
								strFilePath,
								getActivity().getApplicationContext(),
								"0");
				ArrayListContainer.getFilesForMove().add(fileDetailsMap);
			}
			// Nothing is moved here. The selection is held until move_paste or copy_paste runs in
			// the destination folder.
			handleCasesBeforeCopyOrMove();
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(
							R.string.SUCCESS_MOVE_SELECTED));
		} else
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(
							R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE));
	}

	/**
	 * void to do all related work for copy/cut/move
	 */
	private void handleCasesBeforeCopyOrMove() {
		myListAdapter.setMode(Constants.NON_EDIT_MODE, "copyOrMove");
		myListAdapter.notifyDataSetChanged();
		getActivity().invalidateOptionsMenu();
		restore_bottom_layout.setVisibility(View.VISIBLE);
		but_restore.setText(R.string.cancel);
		// pasteFrom must be non-null here. "copy" shows Paste; any other value shows Move.
		if (pasteFrom.equalsIgnoreCase("copy")) {
			but_select_all.setText(R.string.paste);
		} else {
			but_select_all.setText(R.string.move);
		}
	}

	/**
	 * void to do all related work after copy/cut/move
	 */
	private void handleCasesAfterCopyOrMove() {
		myListAdapter.setMode(Constants.NON_EDIT_MODE, "");
		myListAdapter.notifyDataSetChanged();
		but_restore.setText(R.string.retore_button_text);
		but_select_all.setText(R.string.restore_select_all);
		restore_bottom_layout.setVisibility(View.GONE);
		// Clearing pasteFrom ends paste mode, so the next selection starts fresh.
		pasteFrom = "";
		// strDeviceID and strDeviceName must be non-null. A name holding both the device ID and
		// device name becomes "My Device Backup" and sets isMyPhone.
		if (strSelectedDriveName.indexOf(strDeviceID) != -1) {
			if (strSelectedDriveName.indexOf(strDeviceName) != -1) {
				strSelectedDriveName = "My Device Backup";
				isMyPhone = true;
			}
			strSelectedDriveName = getDriveNameFromDeviceList(strSelectedDriveName);
			actionBar.setTitle(strSelectedDriveName);
		} else if (strSelectedDriveName.contains("_")) {
			int index = strSelectedDriveName.lastIndexOf("_");
			actionBar.setTitle(strSelectedDriveName.substring(0, index));
		} else {
			actionBar.setTitle(strSelectedDriveName);
		}
		getActivity().invalidateOptionsMenu();
		swipeView.setEnabled(false);

	}

	@SuppressLint("DefaultLocale")
	void move_paste() {
		try {
			if (strSourceFolder.equalsIgnoreCase(strSelectedDrivePath)) {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources().getString(
								R.string.ERROR_SOURCE_DESTINATION_SAME));
			} else {
				ArrayList<HashMap<String, String>> list = ArrayListContainer
						.getFilesForMove();
				int counter = list.size();
				boolean isCopyPath = false;
				boolean isFileExists = false;
				for (int i = 0; i < counter; i++) {
					HashMap<String, String> map = list.get(i);
					String referenceFolder = map.get("referencefolder");
					String filename = map.get("filename");

					String path;
					// This avoids a doubled slash at the root: "/" plus "A" gives "/A", while
					// "/Docs" plus "A" gives "/Docs/A".
					if (referenceFolder.endsWith("/")) {
						path = referenceFolder + filename;
					} else {
						path = referenceFolder + "/" + filename;
					}
					// This blocks moving a folder into itself. For example, reference folder
					// "/Docs" and name "A" give "/Docs/A", and the destination "/Docs/A" is
					// rejected. The comparison ignores case.
					if (path.equalsIgnoreCase(strSelectedDrivePath)) {
						isCopyPath = true;
					}
					// This flag turns true as soon as any selected name is missing from the
					// destination's file info. The move then runs when at least one item does not
					// clash. The "exists" error shows only when every name is already in the
					// destination.
					if (!Utility.isFileExistsInFileInfoDB(
							getActivity().getApplicationContext(),
							strSelectedDrivePath, filename, false)) {
						isFileExists = true;
					}
				}

				if (isCopyPath) {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(
									R.string.ERROR_SOURCE_DESTINATION_SAME));
				} else if (isFileExists) {
					showDialog(6);
					moveTask = new MoveTask(getActivity().getApplicationContext(),
							this, false);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						moveTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { strSelectedDrivePath });
					} else {
						moveTask.execute(new String[] { strSelectedDrivePath });
					}
				} else {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(
									R.string.ERROR_FILES_FOLDERS_EXISTS));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("DefaultLocale")
	void copy_paste() {
		try {
			if (strSourceFolder.equalsIgnoreCase(strSelectedDrivePath)) {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources().getString(
								R.string.ERROR_SOURCE_DESTINATION_SAME));
			} else {
				ArrayList<HashMap<String, String>> list = ArrayListContainer
						.getFilesForMove();

				int counter = list.size();
				boolean isCopyPath = false;
				boolean isFileExists = false;
				for (int i = 0; i < counter; i++) {
					HashMap<String, String> map = list.get(i);
					String referenceFolder = map.get("referencefolder");
					String filename = map.get("filename");
					String path;
					if (referenceFolder.endsWith("/")) {
						path = referenceFolder + filename;
					} else {
						path = referenceFolder + "/" + filename;
					}
					if (path.equalsIgnoreCase(strSelectedDrivePath)) {
						isCopyPath = true;
					}
					// This uses the same rule as the move: copy proceeds if at least one selected
					// name is absent from the destination's file info.
					if (!Utility.isFileExistsInFileInfoDB(
							getActivity().getApplicationContext(),
							strSelectedDrivePath, filename, false)) {
						isFileExists = true;
					}
				}

				if (isCopyPath) {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(
									R.string.ERROR_SOURCE_DESTINATION_SAME));
				} else if (isFileExists) {
					// Dialog 7 is the copy counterpart of move's dialog 6.
					showDialog(7);
					copyTask = new CopyTask(
							getActivity().getApplicationContext(), this, false);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						copyTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { strSelectedDrivePath });
					} else {
						copyTask.execute(new String[] { strSelectedDrivePath });
					}
				} else {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(
									R.string.ERROR_FILES_FOLDERS_EXISTS));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void rename() {
		Set<String> strSet = myListAdapter.checkBoxMap.keySet();
		// Only the first key the set yields is taken, so rename acts on one item even if more are
		// checked.
		for (String strKey : strSet) {
			int index = strKey.lastIndexOf("/");
			oldFileName = strKey.substring(index + 1);
			break;
		}

		showDialog(3);
	}

	void renameFileFolder(ClearableEditText et) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before validation, so the error toasts are not covered.
		imm.hideSoftInputFromWindow(et.getApplicationWindowToken(), 0);
		String strNewFileName = et.getText().toString().trim();
		strErrorMessage = "";
		// The checks run in order: empty after trim, unchanged name, then forbidden characters.
		// The unchanged check is case-sensitive, so a change of case alone passes.
		if (strNewFileName.equals("") || (strNewFileName.length() <= 0)) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.ERROR_RENAME_EMPTY, Toast.LENGTH_SHORT).show();
		} else if (oldFileName.equals(strNewFileName)) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.ERROR_FILE_FOLDER_EXISTS, Toast.LENGTH_SHORT)
					.show();
		} else if (Utility.checkSpecialCharacters(strNewFileName)) {
			Toast.makeText(
					getActivity().getApplicationContext(),
					getResources().getString(
							R.string.ERROR_FILENAME_CHARACTERS_TEXT)
							+ " < > ` / ? | : * \" .", Toast.LENGTH_SHORT)
					.show();
		} else {
			// The dialog is closed only for a valid name; on any error it stays open for
			// correction.
			removeDialog(3);
			renameTask = new RenameTask(getActivity().getApplicationContext(),
					this, false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// The task expects the order old name, new name, then folder path.
				renameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { oldFileName, strNewFileName,
								strSelectedDrivePath });
			} else {
				renameTask.execute(new String[] { oldFileName, strNewFileName,
						strSelectedDrivePath });

			}
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onMoveTaskCompleted() {
		// Paste mode is left and the bottom bar reset before the result is checked, so the UI
		// returns to normal whether the move succeeded or failed.
		handleCasesAfterCopyOrMove();
		String result = moveTask.getResult();
		if (result != null) {
			if (result.equalsIgnoreCase("SUCCESS")) {
				/**
				 * updating storage values
				 */
				FolderDetailsTask task = new FolderDetailsTask(context);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] {});
				} else {
					task.execute(new String[] {});
				}
				String destinationPath = moveTask.getDestinationPath();
				ArrayList<Hashtable<String, String>> myList = moveTask
						.getDetails();
				int i = 0, counter = myList.size();
				int success = 0;
				for (i = 0; i < counter; i++) {
					Hashtable<String, String> map = myList.get(i);
					if (map.get("result").equalsIgnoreCase("SUCCESS")) {
						success++;
						HashMap<String, String> originalMap = ArrayListContainer
								.getFilesForMove().get(i);
						String oldReferenceFolder = originalMap
								.get("referencefolder");
						String filename = originalMap.get("filename");
						String newFilePath;
						if (destinationPath.endsWith("/")) {
							newFilePath = destinationPath + filename;
						} else {
							newFilePath = destinationPath + "/" + filename;
						}
						String oldFilePath;
						if (oldReferenceFolder.endsWith("/")) {
							oldFilePath = oldReferenceFolder + filename;
						} else {
							oldFilePath = oldReferenceFolder + "/" + filename;
						}
						// Only the folder changes on a move; the name stays. That is why filename
						// is passed as both old and new name to each local store.
						Utility.updateCacheDataForRename(getActivity()
								.getApplicationContext(), filename, filename,
								oldReferenceFolder, destinationPath);
						Utility.updateFileDataForRename(
								getActivity().getApplicationContext(),
								filename, filename, oldReferenceFolder,
								destinationPath, false);
						Utility.changeFileFromCacheForMove(getActivity()
								.getApplicationContext(), oldFilePath,
								newFilePath, filename);
						Utility.updateFavDataForRename(getActivity()
								.getApplicationContext(), filename, filename,
								oldReferenceFolder, destinationPath);
						OfflineUtility.updateFilePathInMove(getActivity()
								.getApplicationContext(), filename,
								oldReferenceFolder, destinationPath, "0");

						OfflineUtility.changeFileFromSDcardForMove(getActivity()
								.getApplicationContext(), oldFilePath,
								newFilePath, filename, "0");

					}
				}
				// If no single item moved, the whole operation is reported as a name clash.
				if (success > 0) {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(
									R.string.SUCCESS_MOVE_FILE_FOLDER));
					refreshLoader("", 0);
					mListener.updatePagerFragment(0, "gallery");
				} else {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(
									R.string.ERROR_FILE_EXISTS));
				}

			} else if (result.toLowerCase().indexOf(
					"invalid username or password") != -1
					|| result.equalsIgnoreCase("INVALID PASSWORD")) {
				Utility.deleteAlldata(getActivity()
						.getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.ERROR_PASSWORD_CHANGE));

			} else if (result.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity()
								.getResources()
								.getString(
										R.string.try_to_access_cancelled_account));
			} else if (result != null && result.indexOf("ACCOUNT IS BLOCKED") != -1) {
				// Showing account blocked message
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.account_blocked));

			} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
				getServerThreadCall();
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.ERROR_INVALID_SERVER));
			}else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.accountnotyetconfigured));
			}

			else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				Utility.showLongToast(getActivity().getApplicationContext(),
						getResources().getString(
								R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if (result.equalsIgnoreCase(getResources().getString(
					R.string.server_error_connection_msg))) {
				Utility.showToast(getActivity().getApplicationContext(), getResources().getString(
						R.string.server_error_connection_msg));
			}
			else if (!result.equalsIgnoreCase(""))
				Toast.makeText(getActivity().getApplicationContext(), result,
						Toast.LENGTH_SHORT).show();

		}
		// This closes the progress dialog 6 opened in move_paste, on every path, including
		// failures.
		removeDialog(6);

	}

}
