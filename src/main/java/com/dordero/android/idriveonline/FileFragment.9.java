package com.dordero.android.idriveonline;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.dordero.android.idriveonline.cursorloader.SQLiteCursorLoader;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.CopyTask;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileListAdapter;
import com.dordero.android.idriveonline.util.FolderDetailsTask;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MoveTask;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.MultipleDeleteTask;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.RenameTask;
import com.dordero.android.idriveonline.util.SendNotificationTask;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Fragment listing the files of one drive folder, handling multi-select move, copy, rename and
 * delete and the cleanup of local records after each server task completes.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB) public class FileFragment extends SherlockFragment
		implements LoaderManager.LoaderCallbacks<Cursor>,
		SwipeRefreshLayout.OnRefreshListener, PagerFragment.UpdateListAdapterInterface,
		CommonShareInterface, TweetTask.TweetTaskInterface,
		TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TwitterWebviewFragment.TwitterCallBackInterface, CopyInterface, DownloadProcessInterface,
		ExportDialogFragment.ExportInterface, GetTokenTask.GetTokenTaskInterface, MoveInterface,
		MultipleDeleteInterFace, RenameInterface, ShareSettingInterface {

	OnItemSelectedListener mListener;

	public FileListAdapter myListAdapter = null;
	public String strSelectedDrivePath = "";
	public SQLiteCursorLoader queueloader = null;
	private String strErrorMessage = "";

	/**
	 * Folder the pending move or copy was picked from; the paste methods refuse to run when the
	 * current folder matches it, ignoring case.
	 */
	private String strSourceFolder = "";

	/**
	 * Set by rename() and read by renameFileFolder() as the name to change from.
	 */
	public String oldFileName = "";

	private MultipleDeleteTask omultipleDeleteTask = null;
	private MoveTask moveTask = null;
	private CopyTask copyTask = null;
	private RenameTask renameTask = null;

	public String strSyncEnabled = "";

	Activity act = null;

	/**
	 * Records the checked items as the pending list for a later move_paste() or copy_paste();
	 * nothing is sent to the server here.
	 */
	void multipleMove() {
		if (myListAdapter.checkBoxMap.size() > 0) {

			strSourceFolder = strSelectedDrivePath;

			// Drops any earlier pending list so only the current selection is pasted.
			ArrayListContainer.setFilesForMove(null);

			Set<String> keySet = myListAdapter.checkBoxMap.keySet();
			Iterator<String> myKeySetIterator = keySet.iterator();

			while (myKeySetIterator.hasNext()) {
				String key = myKeySetIterator.next();

				// Keys are full paths split at the last slash: "/Docs/a.txt" gives "a.txt" in
				// "/Docs", and "/a.txt" gives an empty folder, which is mapped to "/".
				int index = key.lastIndexOf("/");
				String filename = key.substring(index + 1);
				String referenceFolder = key.substring(0, index);
				if (referenceFolder.equalsIgnoreCase(""))
					referenceFolder = "/";

				HashMap<String, String> fileDetails;

				// "1" looks the item up in the sync listing data and "0" in the normal listing,
				// matching the view the user picked it from.
				if (Utility.isSyncListing && strSyncEnabled.endsWith("YES")) {
					fileDetails = Utility.getFileDetails(filename,
							referenceFolder, getActivity()
									.getApplicationContext(), "1");
				} else {
					fileDetails = Utility.getFileDetails(filename,
							referenceFolder, getActivity()
									.getApplicationContext(), "0");
				}

				ArrayListContainer.getFilesForMove().add(fileDetails);
			}

			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.multiple_move_message));
		} else {
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.no_file_selected));
		}

	}

	/**
	 * Moves the pending list into the current folder. It is refused if any item is the destination
	 * folder itself. It is also refused when every name already exists there; it goes ahead if at
	 * least one name is new.
	 */
	void move_paste() {
		boolean isDestSame = false;
		boolean shouldMove = false;

		if (!strSourceFolder.equalsIgnoreCase(strSelectedDrivePath)) {

			ArrayList<HashMap<String, String>> filesForMove = ArrayListContainer
					.getFilesForMove();

			// Rebuilds each item's full path, adding a slash only when the folder lacks one: "/"
			// with "a" gives "/a", and "/Docs" with "a" gives "/Docs/a".
			for (int i = 0; i < filesForMove.size(); i++) {

				HashMap<String, String> moveInfo = filesForMove.get(i);
				String referenceFolder = moveInfo.get("referencefolder");
				String filename = moveInfo.get("filename");

				String referencePath = "";
				if (referenceFolder.endsWith("/")) {
					referencePath = referenceFolder + filename;
				} else {
					referencePath = referenceFolder + "/" + filename;
				}

				// moving a folder into itself
				if (referencePath.equalsIgnoreCase(strSelectedDrivePath)) {
					isDestSame = true;

				}

				if (!Utility.isFileExistsInFileInfoDB(getActivity()
						.getApplicationContext(), strSelectedDrivePath,
						filename)) {
					shouldMove = true;
				}
			}

			if (isDestSame) {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources()
								.getString(R.string.dest_same_as_current));
				return;
			}

			if (shouldMove) {
				// The progress dialog opens before the task starts and is closed by removeDialog()
				// in onMoveTaskCompleted().
				showDialog(6);

				moveTask = new MoveTask(getActivity()
						.getApplicationContext(), this);
				// From ICE_CREAM_SANDWICH on, the task is put on the thread pool so it does not
				// queue behind other tasks; older releases use plain execute.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					moveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							strSelectedDrivePath);
				} else {
					moveTask.execute(strSelectedDrivePath);
				}

			} else {

				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.file_exists_selected_file));

			}

		} else {
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.dest_same_as_current));
		}
	}

	/**
	 * Same checks as move_paste(), but starts a CopyTask; the pending list is kept, so the same
	 * selection can be pasted again.
	 */
	void copy_paste() {
		boolean isDestSame = false;
		boolean shouldCopy = false;

		if (!strSourceFolder.equalsIgnoreCase(strSelectedDrivePath)) {

			ArrayList<HashMap<String, String>> filesForMove = ArrayListContainer
					.getFilesForMove();

			for (int i = 0; i < filesForMove.size(); i++) {

				HashMap<String, String> moveInfo = filesForMove.get(i);
				String referenceFolder = moveInfo.get("referencefolder");
				String filename = moveInfo.get("filename");

				String referencePath = "";
				if (referenceFolder.endsWith("/")) {
					referencePath = referenceFolder + filename;
				} else {
					referencePath = referenceFolder + "/" + filename;
				}

				// copying a folder into itself
				if (referencePath.equalsIgnoreCase(strSelectedDrivePath)) {
					isDestSame = true;

				}

				if (!Utility.isFileExistsInFileInfoDB(getActivity()
						.getApplicationContext(), strSelectedDrivePath,
						filename)) {
					shouldCopy = true;
				}
			}

			if (isDestSame) {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources()
								.getString(R.string.dest_same_as_current));
				return;
			}

			if (shouldCopy) {
				showDialog(7);
				copyTask = new CopyTask(getActivity()
						.getApplicationContext(), this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					copyTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							strSelectedDrivePath);
				} else {
					copyTask.execute(strSelectedDrivePath);
				}
			} else {

				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.file_exists_selected_file));

			}

		} else {
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.dest_same_as_current));
		}

	}

	/**
	 * Only an exact single selection sets oldFileName; with size 1 the loop runs once.
	 */
	private void rename() {

		if (myListAdapter.checkBoxMap.size() == 1) {
			Set<String> keySet = myListAdapter.checkBoxMap.keySet();
			Iterator<String> myKeySetIterator = keySet.iterator();

			while (myKeySetIterator.hasNext()) {
				String key = myKeySetIterator.next();

				int index = key.lastIndexOf("/");
				String filename = key.substring(index + 1);

				oldFileName = filename;
			}
		} else {
			Utility.showToast(
					getActivity().getApplicationContext(),
					getResources().getString(R.string.no_file_selected));
		}

		showDialog(3);
	}

	/**
	 * Checks run in order: empty name, unchanged name (case-sensitive), then forbidden characters.
	 * The dialog is closed only when all pass, so the user can correct the entry.
	 */
	void renameFileFolder(ClearableEditText newFilename) {

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before any toast so the message is not covered.
		imm.hideSoftInputFromWindow(newFilename.getApplicationWindowToken(), 0);
		String newFileName = newFilename.getText().toString().trim();

		strErrorMessage = "";

		if (newFileName.equals("") || newFileName.length() <= 0) {

			Toast.makeText(getActivity().getApplicationContext(),
					R.string.folder_name_empty, Toast.LENGTH_SHORT).show();

		} else if (oldFileName.equals(newFileName)) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.rename_message, Toast.LENGTH_SHORT).show();
		} else if (Utility.checkSpecialCharacters(newFileName)) {
			Toast.makeText(
					getActivity().getApplicationContext(),
					getResources().getString(R.string.invalid_folder_name)
							+ " < > ` / ? | : * \" .",
					Toast.LENGTH_SHORT).show();
		} else {

			removeDialog();

			renameTask = new RenameTask(getActivity()
					.getApplicationContext(), this);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Argument order is old name, new name, then the folder holding the item.
				renameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						oldFileName, newFileName, strSelectedDrivePath);
			} else {
				renameTask.execute(oldFileName, newFileName,
						strSelectedDrivePath);
			}

		}

	}

	@Override
	public void onMoveTaskCompleted() {
		// Any result other than "SUCCESS" skips all local updates; only the dialog is closed at
		// the end.
		String strResultData = moveTask.getResult();
		if (strResultData.equalsIgnoreCase("SUCCESS")) {
			if (strSyncEnabled.endsWith("YES") && Utility.isSyncListing) {
				new SendNotificationTask(getSherlockActivity()
						.getApplicationContext())
						.execute("", "1004");
			}
			FolderDetailsTask folderDetailsTask = new FolderDetailsTask(
					getSherlockActivity().getApplicationContext());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				folderDetailsTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} else {
				folderDetailsTask.execute();
			}
			String destinationPath = moveTask.getDestinationPath();
			// Entry i of the task details is matched to entry i of the pending list, so both must
			// keep the same order and length.
			ArrayList<Hashtable<String, String>> details = moveTask
					.getDetails();

			int no_of_success = 0;
			for (int i = 0; i < details.size(); i++) {

				if (details.get(i).get("result")
						.equalsIgnoreCase("SUCCESS")) {

					no_of_success = no_of_success + 1;

					@SuppressWarnings("unchecked")
					HashMap<String, String> map = (HashMap<String, String>) ArrayListContainer
							.getFilesForMove().get(i);

					String parentFolder = map.get("referencefolder");
					String fileName = map.get("filename");

					String newFullPath = "";
					if (destinationPath.endsWith("/")) {
						newFullPath = destinationPath + fileName;
					} else {
						newFullPath = destinationPath + "/" + fileName;
					}

					String oldFullPath = "";
					if (parentFolder.endsWith("/")) {
						oldFullPath = parentFolder + fileName;
					} else {
						oldFullPath = parentFolder + "/" + fileName;
					}

					// Old and new names are the same because a move changes only the parent
					// folder. Cache, file, favourite and offline records are all repointed from
					// parentFolder to destinationPath.
					Utility.updateCacheDataForRename(getActivity()
							.getApplicationContext(), fileName, fileName,
							parentFolder, destinationPath);
					Utility.updateFileDataForRename(getActivity()
							.getApplicationContext(), fileName, fileName,
							parentFolder, destinationPath);
					Utility.changeFileFromCacheForMove(getActivity()
							.getApplicationContext(), oldFullPath,
							newFullPath, fileName);
					Utility.updateFavDataForRename(getActivity()
							.getApplicationContext(), fileName, fileName,
							parentFolder, destinationPath);

					if (Utility.isSyncListing
							&& strSyncEnabled.equalsIgnoreCase("YES")) {
						OfflineUtility.updateFilePathInMove(getActivity()
								.getApplicationContext(), fileName,
								parentFolder, destinationPath, "1");
						OfflineUtility.changeFileFromSDcardForMove(
								getActivity().getApplicationContext(),
								oldFullPath, newFullPath, fileName, "1");
					} else {
						OfflineUtility.updateFilePathInMove(getActivity()
								.getApplicationContext(), fileName,
								parentFolder, destinationPath, "0");
						OfflineUtility.changeFileFromSDcardForMove(
								getActivity().getApplicationContext(),
								oldFullPath, newFullPath, fileName, "0");
					}

				}

			}

			// When no item succeeded, the failure is reported as the name already existing in the
			// destination.
			if (no_of_success > 0) {

				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources()
								.getString(R.string.multiple_move_success_msg));
				refreshLoader("", 0);

				mListener.updatePagerFragment(0, "gallery");

			} else {
				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(R.string.folder_exists));
			}

		} else if (strResultData.toLowerCase().indexOf(
				"invalid username or password") != -1
				|| strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
			// A credential failure wipes all local data.
			Utility.deleteAlldata(getActivity().getApplicationContext());

			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.invalid_credentials));

		} else {
			// An empty result shows no message.
			if (strResultData.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());

				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.invalid_credentials));

			} else if (!strResultData.equalsIgnoreCase("")) {
				Toast.makeText(getActivity().getApplicationContext(),
						strResultData, Toast.LENGTH_SHORT).show();

			}
		}

		// Closes the dialog opened in move_paste() on every branch.
		removeDialog();

	}

	@Override
	public void onTaskMultipleDeleteCompleted(ArrayList<String> fileToDelete) {

		// Folder details are refreshed and the dialog closed before the result is even checked, so
		// they run on failure too.
		FolderDetailsTask folderDetailsTask = new FolderDetailsTask(act
				.getApplicationContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			folderDetailsTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else {
			folderDetailsTask.execute();
		}
		removeDialog();

		String strResultData = omultipleDeleteTask.getResult();
		if (strResultData.equalsIgnoreCase("SUCCESS")) {

			if (strSyncEnabled.endsWith("YES") && Utility.isSyncListing) {
				new SendNotificationTask(getSherlockActivity()
						.getApplicationContext())
						.execute("", "1004");
			}
			// For each deleted path, every local record is removed: listing, offline, cache,
			// favourites, cached file and upload queue.
			for (String fileDeleted : fileToDelete) {
				// Folder paths may end in a slash; it is stripped so the split yields the folder
				// name: "/Docs/Sub/" gives "Sub" in "/Docs". A root item such as "/a.txt" gives an
				// empty folder, which becomes "/".
				if (fileDeleted.endsWith("/")) {
					fileDeleted = fileDeleted.substring(0,
							fileDeleted.lastIndexOf("/"));
				}
				int lastIndexOfSlash = fileDeleted.lastIndexOf("/");
				String delFileName = fileDeleted
						.substring(lastIndexOfSlash + 1);
				String drivepath = fileDeleted.substring(0, lastIndexOfSlash);
				if (drivepath.equalsIgnoreCase("")) {
					drivepath = "/";
				}

				if (Utility.isSyncListing) {
					Utility.deleteSyncFileDataForDelete(
							getSherlockActivity().getApplicationContext(),
							drivepath, delFileName);

					OfflineUtility.deleteFileDataForOffline(
							getSherlockActivity().getApplicationContext(),
							drivepath, delFileName, "1");
				} else {
					Utility.deleteFileDataForDelete(
							getSherlockActivity().getApplicationContext(),
							drivepath, delFileName, "0");

					OfflineUtility.deleteFileDataForOffline(
							getSherlockActivity().getApplicationContext(),
							drivepath, delFileName, "0");
				}

				Utility.deleteCacheDataForDelete(getActivity()
						.getApplicationContext(), drivepath, delFileName);

				if (Utility.isSyncListing) {
					Utility.deleteFileDataForFav(drivepath, delFileName,
							getActivity().getApplicationContext(), "1");
				} else {
					Utility.deleteFileDataForFav(drivepath, delFileName,
							getActivity().getApplicationContext(), "0");
				}

				Utility.deleteFileFromCache(
						getActivity().getApplicationContext(), drivepath,
						delFileName);
				Utility.deleteFileFromUploadDB(getActivity()
						.getApplicationContext(), drivepath, delFileName);

				SharedPreferences settings = getActivity()
						.getSharedPreferences("IDrivePrefFile", 0);
				SharedPreferences.Editor edit = settings.edit();

				// space was freed, so the quota is no longer full
				if (Utility.isSyncListing) {
					// A missing flag reads as "true" and is written back as "false"; which flag is
					// used follows the current listing mode.
					if (settings.getString("issyncquotafull", "true")
							.equalsIgnoreCase("true")) {
						edit.putString("issyncquotafull", "false");
						edit.commit();
					}
				} else {
					if (settings.getString("isquotafull", "true")
							.equalsIgnoreCase("true")) {
						edit.putString("isquotafull", "false");
						edit.commit();
					}
				}

				// A failure here is printed and skipped so the remaining deletions still get their
				// local cleanup.
				try {
					((FileListActivity) act)
							.removeFileFromDownloadList(fileDeleted);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Selection is cleared so the checked paths of removed items do not linger.
			myListAdapter.checkBoxMap.clear();
			
			if (Utility.isSyncListing) {
				queueloader.forceLoad();
			} else {
				refreshLoader("", 0);
			}
			
			// When the deleted count equals the adapter's item count, the folder is taken as
			// emptied and the pager is removed instead of updated.
			if (myListAdapter.getCount() != fileToDelete.size()) {
				mListener.updatePagerFragment(0, "gallery");
			} else {

				mListener.removePager1();

				
			}

			if (fileToDelete.size() > 1) {
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.multiple_files_success_msg, Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.file_folder_success_msg, Toast.LENGTH_SHORT)
						.show();
			}

		} else if (strResultData.equals("")) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.file_folder_failure_msg, Toast.LENGTH_SHORT)
					.show();
		} else if (strResultData.toLowerCase().indexOf(
				"invalid username or password") != -1
				|| strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());

			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.invalid_credentials));

		} else {
			if (strErrorMessage
					.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());

				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.invalid_credentials));

			} else if (!strResultData.equalsIgnoreCase("")) {
				Toast.makeText(getActivity().getApplicationContext(),
						strResultData, Toast.LENGTH_SHORT).show();

			}
		}

	}

	@Override
	public void onCopyTaskCompleted() {
		String strResultData = copyTask.getResult();
		if (strResultData.equalsIgnoreCase("SUCCESS")) {
			if (strSyncEnabled.endsWith("YES") && Utility.isSyncListing) {
				new SendNotificationTask(getSherlockActivity()
						.getApplicationContext()).execute(
						"1001", " ");
			}

			String destinationPath = copyTask.getDestinationPath();
			ArrayList<Hashtable<String, String>> details = copyTask
					.getDetails();

			int no_of_success = 0;
			for (int i = 0; i < details.size(); i++) {

				if (details.get(i).get("result")
						.equalsIgnoreCase("SUCCESS")) {

					no_of_success = no_of_success + 1;
					@SuppressWarnings("unchecked")
					HashMap<String, String> map = (HashMap<String, String>) ArrayListContainer
							.getFilesForMove().get(i);

					// This rewrites the shared pending entry in place, so after a copy the list
					// points at the destination.
					map.remove("referencefolder");
					map.put("referencefolder", destinationPath);
					// The copy is recorded locally: an existing row for the same name and folder
					// is updated, otherwise a new row is inserted.
					if (Utility.checkFileExists(getActivity()
							.getApplicationContext(),
							map.get("referencefolder"), map.get("filename"))) {
						Utility.updateFileDb(getActivity()
								.getApplicationContext(), map.get("filename"),
								map.get("referencefolder"),
								map.get("contentlength"),
								map.get("lastmodifieddate"),
								map.get("hasthumbnail"), map.get("version"));
					} else {
						Utility.insertToFileInfoDBForCopy(map, getActivity()
								.getApplicationContext());
					}
				}

			}

			if (no_of_success > 0) {

				Utility.showToast(getActivity().getApplicationContext(),
						getResources().getString(R.string.copy_of_file));

				refreshLoader("", 0);

				mListener.updatePagerFragment(0, "gallery");

			} else {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources().getString(R.string.rename_message));
			}

		} else if (strResultData.toLowerCase().indexOf(
				"invalid username or password") != -1
				|| strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());

			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.invalid_credentials));

		} else {
			if (strResultData.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());

				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.invalid_credentials));

			} else if (!strResultData.equalsIgnoreCase("")) {
				Toast.makeText(getActivity().getApplicationContext(),
						strResultData, Toast.LENGTH_SHORT).show();

			}
		}

		// Closes the dialog opened in copy_paste() on every branch.
		removeDialog();

	}
}
