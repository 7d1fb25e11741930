package com.dordero.android.idriveonline;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.android10.UpdateUniqueIDInterface;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.cursorloader.SQLiteCursorLoader;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.interfaces.AddNickNameInterface;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.DeleteDeviceFolderInterface;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.FileListAdapter_new;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.MultipleDeleteTask;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import java.util.HashMap;
import java.util.Set;

/**
 * Lists one folder of the file table through a cursor loader and handles back navigation, deletion
 * and offline marking for the rows ticked in the adapter's checkBoxMap.
 */
public class FileFragment_new extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Cursor>, MultipleDeleteInterFace,
		CopyInterface, RenameInterface, CommonShareInterface,
		ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, ShareSettingInterface,
		MoveInterface, DownloadProcessInterface, PagerFragmentNew.UpdateListAdapterInterface,
		GetTokenTask.GetTokenTaskInterface, AddNickNameInterface, DeleteDeviceFolderInterface, UpdateUniqueIDInterface{
	Context context;
	public RecyclerView listView = null;

	public ImageView dummyView = null;
	public ProgressBar titleProgressBar;

	public TextView textMiddle;
	public TextView textNoFile;
	private TextView countView;
	public FileListAdapter_new myListAdapter = null;
	public String strSelectedDrivePath = "";
	public String strSelectedDriveName = "";
	public String device_id = "";
	public String strRootPhotoPath = "";
	public ActionMode oActionMode;
	public Boolean isLoadingFinished_forwelcome;
	public Boolean isfromWelcome;
	public LinearLayout restoring_bottom_layout;
	public String pathToDisplay;
	public boolean fromBack = false;
	public boolean isRootPhoneFolder;
	public boolean isMyPhoneFolder;
	LinearLayoutManager mLayoutManager;
	SwipeRefreshLayout swipeView;
	private static Boolean isBackPressed = false;
	private String rawQuery;
	private Boolean isbackupAll;
	public SQLiteCursorLoader queueloader;


	public String strSyncEnabled;
	private boolean loadingStarted;

	private MultipleDeleteTask omultipleDeleteTask;
	private String isFromSearch;
	private String strSearchRoot;
	private String strDeviceName;
	private String strDeviceID;
	OfflineUtility offlineUtility;
	OfflineJobIntentService mOfflineService;
	String pasteFrom;

	private Boolean ismyphonefolder_selected;

	private boolean isFromEditMenu;


	/**
	 * Rebuilds the shared gallery list from the thumbnail rows of the current drive path. An empty
	 * or null cursor leaves the list reset, and any exception stops the fill with the rows added
	 * so far.
	 */
	void getThumbDetails() {
		FileInfoDB db = new FileInfoDB(context);
		Cursor fileCursor = db.getThumbnail_new(strSelectedDrivePath);
		ArrayListContainer.setGalleryFilesWithThumb(null);
		try {
			if (fileCursor != null && fileCursor.getCount() > 0) {
				fileCursor.moveToFirst();

				do {
					String strFileName = fileCursor.getString(fileCursor
							.getColumnIndex("filename"));
					String lastModifiedDate = fileCursor
							.getString(fileCursor
									.getColumnIndex("lastmodifieddate"));
					// The id hashes path, name and modified date joined without separators, so an
					// edited file gets a new id. For example, "/A/" + "b.jpg" + the date is hashed
					// as one string.
					String strFileId = MD5.md5(strSelectedDrivePath + strFileName + lastModifiedDate);
					String capturedDate = fileCursor.getString(fileCursor
							.getColumnIndex("capturedate"));
					String deviceIdByserver = fileCursor.getString(fileCursor
							.getColumnIndex("device_id_byserver"));
					FileInfo childinfo = new FileInfo(strFileName,
							strSelectedDrivePath, strFileId, "0",
							capturedDate, deviceIdByserver);
					ArrayListContainer.getGalleryFilesWithThumb().add(
							childinfo);

				} while (fileCursor.moveToNext());

			}

		} catch (Exception exception) {

		}

		finally {
			// The cursor is closed on every exit, including after a swallowed exception.
			if (fileCursor != null) {
				fileCursor.close();
			}
		}

	}

	/**
	 * Goes up one folder, leaves edit mode, or closes the screen, depending on mode and how the
	 * screen was opened.
	 */
	public void onback(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				// This trims the last segment of the displayed path, so "/Phone/Photos" becomes
				// "/Phone". At the root it is left as it is.
				if (!strSelectedDrivePath.equals("/")) {
					pathToDisplay = pathToDisplay.substring(0,
							pathToDisplay.lastIndexOf("/"));
				}
				fromBack = true;
				// This flag is static, so it is shared by every instance of this fragment.
				isBackPressed = true;
				ismyphonefolder_selected = false;
				// A null value means normal browsing. Otherwise the screen came from search, and
				// back closes the activity at the search root or at "/".
				if (isFromSearch == null) {
					// In edit mode, back only ends the selection and does not change folder.
					if (myListAdapter.getMode() == Constants.EDIT_MODE) {
						if (oActionMode != null) {
							oActionMode.finish();
						}
						isFromEditMenu = false;
					} else if (strSelectedDrivePath
							.equalsIgnoreCase("/")) {

						if (oActionMode != null) {
							oActionMode.finish();
						}
						isFromEditMenu = false;

						// At the root of a copy or move target, back returns to the files screen
						// instead of the dashboard.
						if (pasteFrom.equalsIgnoreCase("copy")
								|| pasteFrom.equalsIgnoreCase("move")) {

							goToFilesScreen(strSelectedDriveName,
									strSelectedDrivePath);
							handleCasesAfterCopyOrMove();

						}

						else {

							gotoHomeScreen();

						}

					} else {
						if (!strSelectedDrivePath.endsWith("/")) {
							strSelectedDrivePath = strSelectedDrivePath + "/";
						}
						// The default phone label is swapped for "name_id" so that the lastIndexOf
						// below can find that segment in the path.
						if (strSelectedDriveName
								.equalsIgnoreCase(getResources().getString(
										R.string.DEFAULT_PHONE_NAME))) {
							strSelectedDriveName = strDeviceName + "_"
									+ strDeviceID;
						}
						// Example: the path "/A/B/" with the name "B" gives an index of 3 and the
						// path "/A/". The parent "/A" then gives the name "A".
						int intIndex = strSelectedDrivePath
								.lastIndexOf(strSelectedDriveName);
						if (intIndex != -1) {
							strSelectedDrivePath = strSelectedDrivePath
									.substring(0, intIndex);
						}
						if (!strSelectedDrivePath.equalsIgnoreCase("/")
								&& (!strSelectedDrivePath.equalsIgnoreCase(""))) {
							// the drive path keeps its trailing slash; only the name is taken from it
							String strParentPath = strSelectedDrivePath
									.substring(
											0,
											strSelectedDrivePath
													.lastIndexOf("/"));
							strSelectedDriveName = strParentPath
									.substring(strParentPath
											.lastIndexOf("/") + 1);
						} else {
							// An empty or "/" result falls back to the root with no name.
							strSelectedDrivePath = "/";
							strSelectedDriveName = "";
						}
						goToFilesScreen(strSelectedDriveName,
								strSelectedDrivePath);

					}

				} else {

					if ((strSelectedDrivePath
							.equalsIgnoreCase(strSearchRoot))) {

						IDriveApplication.isAppWentToBg = false;

						getActivity().finish();

					}

					else if (strSelectedDrivePath.equalsIgnoreCase("/")) {

						IDriveApplication.isAppWentToBg = false;

						getActivity().finish();
					} else {

						if (!strSelectedDrivePath.endsWith("/")) {
							strSelectedDrivePath = strSelectedDrivePath + "/";
						}
						// Same trimming as the normal branch, without the default-name swap or the
						// check for -1.
						strSelectedDrivePath = strSelectedDrivePath.substring(
								0, strSelectedDrivePath
										.lastIndexOf(strSelectedDriveName));

						String strParentPath = strSelectedDrivePath.substring(
								0, strSelectedDrivePath.lastIndexOf("/"));
						strSelectedDriveName = strParentPath
								.substring(strParentPath
										.lastIndexOf("/") + 1);

						goToFilesScreen(strSelectedDriveName,
								strSelectedDrivePath);

					}

				}

			} catch (Exception exception) {

			}
		}

	}


	/**
	 * Clears the background flag and marks back-pressed before going to the dashboard, then
	 * finishes so back does not return here.
	 */
	private void gotoHomeScreen() {

		IDriveApplication.isAppWentToBg = false;
		IDriveActivity.isBackPressed = true;
		startActivity(new Intent(getActivity(), DashboardActivityNew.class));
		getActivity().finish();

	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		SharedPreferences globalPrefs = getActivity().getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		// Read on every load. The value is "" when the preference was never written.
		strSyncEnabled = globalPrefs.getString("syncEnabled", "");
		// Pull-to-refresh stays disabled while loading. onLoadFinished enables it again only when
		// the list is at the top.
		swipeView.setEnabled(false);
		swipeView.setRefreshing(true);
		FileInfoDB database = new FileInfoDB(getActivity()
				.getApplicationContext());

		loadingStarted = true;
		rawQuery = getQuery(strSelectedDrivePath);

		// The path is quoted and escaped, so a folder like "it's" becomes 'it''s' and does not
		// break the WHERE clause.
		String whereCondition = "fileinfo.referencefolder="
				+ DatabaseUtils.sqlEscapeString(strSelectedDrivePath);

		String orderBy = getSortString();

		queueloader = new SQLiteCursorLoader(getActivity()
				.getApplicationContext(), database, rawQuery, null,
				strSelectedDrivePath, id, whereCondition, orderBy, device_id);

		ActivityCompat.invalidateOptionsMenu(getActivity());
		return queueloader;

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {

		try {
			loadingStarted = false;

			isLoadingFinished_forwelcome = true;
			String strResult = "";
			// With no loader the result stays "", which falls to the last failure branch and shows
			// "no files" without a toast.
			if (queueloader != null) {
				strResult = queueloader.getResult();
			}

			myListAdapter.swapCursor(cursor);

			textNoFile.setText("");
			textMiddle.setText("");
			textMiddle.setVisibility(View.GONE);

			if (getActivity() != null) {
				getActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
			}
			textNoFile.setVisibility(View.INVISIBLE);
			titleProgressBar.setVisibility(View.INVISIBLE);
			// There are three outcomes: success with no rows, success with rows, or a server or
			// connection message in strResult.
			if (strResult.equalsIgnoreCase("SUCCESS")
					&& (cursor != null && cursor.getCount() <= 0)) {
				titleProgressBar.setVisibility(View.INVISIBLE);
				textMiddle.setVisibility(View.GONE);

				// The empty-folder text depends on the category name and on whether this is the
				// phone's root folder.
				if (strSelectedDriveName.equalsIgnoreCase("photos")) {
					if (Utility.isAllPhotoUploadInProgress(getActivity().getApplicationContext())
							&& isMyPhoneFolder
							&& strSelectedDrivePath
							.equals(strRootPhotoPath)) {
						textNoFile.setVisibility(View.VISIBLE);
						// While a full photo backup is running, the root photo folder shows a
						// progress message instead of "no photos".
						textNoFile.setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);
					}
					else if (isRootPhoneFolder) {
						textNoFile.setText(R.string.no_photos);
						textNoFile.setVisibility(View.VISIBLE);
					} else {
						textMiddle.setVisibility(View.VISIBLE);
						textMiddle.setText(R.string.no_files);
					}
				} else if (strSelectedDriveName.equalsIgnoreCase("videos")) {
					if (Utility.isAllPhotoUploadInProgress(getActivity().getApplicationContext())
							&& isMyPhoneFolder
							&& strSelectedDrivePath
							.equals(strRootPhotoPath)) {
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);
					}
					else if (isRootPhoneFolder) {
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.NOVIDEO_TOUPLOAD);
					} else {
						textMiddle.setVisibility(View.VISIBLE);
						textMiddle.setText(R.string.no_files);
					}

				} else if (strSelectedDriveName.equalsIgnoreCase("Other Files")) {
					if (isRootPhoneFolder) {
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.no_files);
					} else {
						textMiddle.setVisibility(View.VISIBLE);
						textMiddle.setText(R.string.no_files);
					}

				} else if (strSelectedDriveName.equalsIgnoreCase("Apps")) {
					if (isRootPhoneFolder) {
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.no_apps);
					} else {
						textNoFile.setText(R.string.no_files);
						textNoFile.setVisibility(View.VISIBLE);
					}

				} else {
					textMiddle.setVisibility(View.VISIBLE);
					textMiddle.setText(R.string.no_files);
				}

				countView.setVisibility(View.GONE);
				// After a backup-all, an empty listing triggers a refresh of the file table.
				if (isbackupAll) {
					removeDialog(1);
					refreshListing();
				}
			} else if (strResult.equalsIgnoreCase("SUCCESS")
					&& cursor != null && cursor.getCount() > 0) {

				titleProgressBar.setVisibility(View.INVISIBLE);
				textMiddle.setText("");
				textMiddle.setVisibility(View.GONE);
				getThumbDetails();

				// The folder and file count is hidden while the restoring bar is showing.
				if (restoring_bottom_layout.getVisibility() != View.VISIBLE) {

					countView.setVisibility(View.VISIBLE);
					// The label reads as the folder count, the folders text, the file count, then
					// the files text.
					countView.setText(Utility.getFolderCountForFileDB(
							getActivity().getApplicationContext(),
							strSelectedDrivePath,
							"0", false)
							+ getActivity().getApplicationContext()
							.getResources().getString(R.string.folders)
							+ Utility.getFileCountForFileDB(
							getActivity().getApplicationContext(),
							strSelectedDrivePath,
							"1", false)
							+ getActivity().getApplicationContext()
							.getResources().getString(R.string.files));
				} else {
					countView.setVisibility(View.GONE);
				}

				// Coming from the welcome flow, fewer than 4 rows triggers one refresh. The flag
				// is cleared on both paths, so this happens only once.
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

			} else {
				// Credential and account-state errors wipe all local data. Maintenance, connection
				// and unknown errors only show a message.
				if (strResult
						.equalsIgnoreCase("invalid username or password")
						|| strResult.equalsIgnoreCase("INVALID PASSWORD")) {
					{
						Utility.deleteAlldata(getActivity()
								.getApplicationContext());
						Utility.showToast(getActivity()
								.getApplicationContext(),
								getActivity().getResources().getString(
										R.string.ERROR_PASSWORD_CHANGE));

					}

				} else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {
					// nothing is shown for an invalid server address
				}

				else if (strResult
						.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {

					{
						Utility.deleteAlldata(getActivity()
								.getApplicationContext());

						Utility.showToast(getActivity()
								.getApplicationContext(),
								getActivity().getApplicationContext()
										.getResources().getString(
												R.string.accountnotyetconfigured));
					}
				} else if (strResult
						.equalsIgnoreCase("AUTHENTICATION FAILED")) {

					Utility.showToast(
							getActivity().getApplicationContext(),
							getActivity()
									.getApplicationContext()
									.getResources()
									.getString(
											R.string.MSG_AUTHEHTICATION_FAILED));
					Utility.deleteAlldata(getActivity()
							.getApplicationContext());

				} else if (strResult.equalsIgnoreCase(getActivity()
						.getApplicationContext().getResources()
						.getString(R.string.cancelled_account))) {

					Utility.deleteAlldata(getActivity()
							.getApplicationContext());
					Utility.showToast(getActivity()
							.getApplicationContext(), getActivity()
							.getResources().getString(
									R.string.account_blocked));

				}

				else if (strResult != null
						&& strResult.indexOf("ACCOUNT IS BLOCKED") != -1) {
					Utility.deleteAlldata(getActivity()
							.getApplicationContext());
					Utility.showToast(getActivity()
							.getApplicationContext(), getActivity()
							.getResources().getString(
									R.string.account_blocked));
				} else if (strResult
						.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
					Utility.showToast(getActivity()
							.getApplicationContext(), getActivity()
							.getResources().getString(
									R.string.ERROR_ACCOUNT_MAINTENANCE));

				}

				else if (strResult
						.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

					Utility.showLongToast(
							getActivity().getApplicationContext(),
							getResources().getString(
									R.string.ERROR_ACCOUNT_MAINTENANCE));

				}

				else if (strResult
						.equalsIgnoreCase(getResources()
								.getString(
										R.string.server_error_connection_msg))) {

					Utility.showToast(getActivity()
							.getApplicationContext(),
							getResources()
									.getString(
											R.string.server_error_connection_msg));

				} else if (strResult
						.equalsIgnoreCase(Utility
								.getNoInternetErrorMessage(context))) {
					// No connection is shown inline in the middle text, not as a toast.
					textMiddle.setVisibility(View.VISIBLE);
					textMiddle.setText(Utility
							.getNoInternetErrorMessage(context));
					titleProgressBar.setVisibility(View.INVISIBLE);

				} else {
					if (!strResult.equals("")) {
						Utility.showToast(getActivity()
								.getApplicationContext(), strResult);
					}

					textNoFile.setVisibility(View.VISIBLE);
					textNoFile.setText(R.string.no_files);
				}
			}

			getActivity().invalidateOptionsMenu();
			swipeView.setRefreshing(false);
			// pull-to-refresh is only enabled while the list is scrolled to the top
			boolean enable = false;
			if (mLayoutManager.findFirstVisibleItemPosition() == 0) {
				// An empty list has no child 0 and also counts as being at the top.
				if (listView.getChildAt(0) == null
						|| listView.getChildAt(0).getTop() == 0) {
					enable = true;
				}
			}
			swipeView.setEnabled(enable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor reference so the loader can release it.
		myListAdapter.swapCursor(null);

	}

	private void refreshListing() {
		Utility.refreshFileTable(strSelectedDrivePath, getActivity()
				.getApplicationContext(), false);
		// The old rows are cleared so they are not shown under the loading text.
		myListAdapter.swapCursor(null);
		textMiddle.setVisibility(View.VISIBLE);
		textMiddle.setText(R.string.MESG_LOADING);
		titleProgressBar.setVisibility(View.VISIBLE);

		this.refreshLoader("", 0);

		getActivity().invalidateOptionsMenu();

	}

	/**
	 * Deletes every ticked path in one background task and shows dialog 5 while it runs.
	 */
	void multipleDelete() {
		Set<String> keyset = myListAdapter.checkBoxMap.keySet();
		String[] paths = new String[keyset.size()];
		String stype = "";
		int i = 0;
		String deviceuniqueid = "";
		for (String key : keyset) {
			stype = (String) myListAdapter.checkBoxMap
					.get(key).get("filetype");
			// This holds the value from the last key iterated. On a dedup server, that single id
			// is sent with the whole batch.
			deviceuniqueid = (String) myListAdapter.checkBoxMap
					.get(key).get("filedeviceuniqueid");
			if (stype.equalsIgnoreCase("folder")) {
				// Folder paths are sent with a trailing slash, and files are sent unchanged.
				if (key.endsWith("/")) {
					paths[i] = key;
				} else {
					paths[i] = key + "/";
				}
			} else {
				paths[i] = key;
			}
			i++;
		}
		showDialog(5);
		if (Utility.isDedubServer(getActivity()
				.getApplicationContext()).equalsIgnoreCase("yes")) {
			omultipleDeleteTask = new MultipleDeleteTask(getActivity()
					.getApplicationContext(), this, "0", deviceuniqueid);
		} else {
			omultipleDeleteTask = new MultipleDeleteTask(getActivity()
					.getApplicationContext(), this, "0", "");
		}


		// The paths go as one array inside String[][], so the task receives them as a single
		// argument.
		omultipleDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[][]{paths});
	}

	/**
	 * Marks each ticked file for offline use and queues its download.
	 */
	private void addtoOffline() {

		for (String path : myListAdapter.checkBoxMap.keySet()) {

			String strFolderPath = "/";
			// Example: "/A/b.jpg" gives the name "b.jpg" and the folder "/A", while "/b.jpg"
			// leaves "" and so uses "/".
			int iSlashIndex = path.lastIndexOf("/");
			String strFileName = path.substring(iSlashIndex + 1);
			String deviceUniqueId = (String) myListAdapter.checkBoxMap.get(path)
					.get("filedeviceuniqueid");
			String strTemp = path.substring(0, iSlashIndex);
			if (!strTemp.equalsIgnoreCase("")) {
				strFolderPath = strTemp;
			}
			HashMap<String, String> fileinfohash = Utility
					.getFileDetails(strFileName, strFolderPath,
							getActivity().getApplicationContext(), "0");

			String isStarred = Utility.getStarredValFromFileTable(strFileName,
					strFolderPath, getActivity().getApplicationContext(), "0");

			// The service download is queued only when the offline entry was added.
			if (offlineUtility.addToOffine(getActivity().getApplicationContext(),
					fileinfohash, isStarred, "0")) {
				AppLogger.log(context, " FileFragmentNew  :: addtoOffline ");
				mOfflineService.addTasksWithpath(getActivity().getApplicationContext(),
						strFolderPath, strFileName, false,
						deviceUniqueId);
			}
			// Files with a thumbnail also load it into dummyView. This runs on the UI thread
			// because view updates must run there.
			if (fileinfohash.get("hasthumbnail").equalsIgnoreCase("Y")) {
				ImageFetcher mImageFetcher = ((FileListActivity) getActivity()).pagerImageFetcher;
				final String data = getURLforI_Thmb(strFileName, strFolderPath,
						fileinfohash.get("lastmodifieddate"));
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {

							Utility.loadImage(context.getApplicationContext(),
									dummyView, data);

						}
					});
				}
			}
		}

	}

}
