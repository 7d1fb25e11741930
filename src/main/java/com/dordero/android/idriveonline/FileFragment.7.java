package com.dordero.android.idriveonline;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dordero.android.idriveonline.calllogs.CallLogActivity;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.phone.CalendarActivity;
import com.dordero.android.idriveonline.phone.ContactActivity;
import com.dordero.android.idriveonline.sms.MySMSActivity;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DeleteFacebookBackupRequest;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.FileListAdapter;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.SyncFileInfoDB;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;

@TargetApi(11)
public class FileFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		SwipeRefreshLayout.OnRefreshListener,
		PagerFragment.UpdateListAdapterInterface, CommonShareInterface,
		TweetTask.TweetTaskInterface,
		TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TwitterWebviewFragment.TwitterCallBackInterface, CopyInterface,
		DownloadProcessInterface, ExportDialogFragment.ExportInterface,
		GetTokenTask.GetTokenTaskInterface, MoveInterface,
		MultipleDeleteInterFace, RenameInterface, ShareSettingInterface {

	private static Boolean isBackPressed = false;
	private DialogFragment newFragment = null;
	public TextView filePathView = null;
	public FileListAdapter myListAdapter = null;
	private FileInfoDB fileDb = null;
	public String strSelectedDrivePath = "";
	public String strSelectedDriveName = "";

	public TextView textMiddle = null;

	public TextView textNoFile = null;
	public ImageView photo_empty_logo = null;
	public ProgressBar titleProgressBar = null;
	private TextView countView = null;
	private Boolean isbackupAll = false;
	public String strSyncEnabled = "";
	public Boolean isLoadingFinished_forwelcome = false;
	public Boolean isfromWelcome = false;
	public String pathToDisplay = "";
	public boolean fromBack = false;
	public boolean isRootPhoneFolder = false;
	public boolean isPhoneFolder = false;
	public boolean isMyPhoneFolder = false;

	public void goToFilesScreen(String itemName, String itemPath) {

		ArrayList<String> fb_idListWithStatusList = Utility
				.getFb_idList_withstatus(getActivity()
						.getApplicationContext(),
						"completed");
		String fb_id = Utility.getDeviceidentifier(itemName,
				DeviceList.getDeviceList());
		// Each completed id that matches this item's device identifier starts its own delete
		// request, so duplicate ids start duplicate requests.
		for (int i = 0; i < fb_idListWithStatusList.size(); i++) {
			if (fb_id.equalsIgnoreCase(fb_idListWithStatusList.get(i))) {
				DeleteFacebookBackupRequest deletRequest = new DeleteFacebookBackupRequest(
						getActivity().getApplicationContext());
				// From API 14 the request runs on the thread pool executor; older versions use
				// plain execute().
				if (Build.VERSION.SDK_INT >= 14) {
					deletRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { fb_id });
				} else {
					deletRequest.execute(new String[] { fb_id });
				}

			}
		}
		// Clearing the cursor first empties the list while the new folder loads.
		myListAdapter.changeCursor(null);
		// The landscape lock applies only while the branding screen is up. That fragment is
		// replaced and the orientation is released before the listing loads.
		if (getSherlockActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {

			if (getSherlockActivity().getSupportFragmentManager()
					.findFragmentById(R.id.branding_fragment) != null) {
				isbackupAll = true;
				if (!isLoadingFinished_forwelcome) {
					if (!newFragment.isVisible()) {
						showDialog(1);
					}
					isfromWelcome = true;
				}

				BrandingFragment brandingFragment = new BrandingFragment();
				getSherlockActivity().getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.branding_fragment, brandingFragment)
						.commit();
			}

			getSherlockActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		getSherlockActivity().invalidateOptionsMenu();

		countView.setVisibility(View.GONE);
		myListAdapter.changeCursor(null);

		textMiddle.setText(R.string.loading);

		textMiddle.setVisibility(View.VISIBLE);
		titleProgressBar.setVisibility(View.VISIBLE);
		photo_empty_logo.setVisibility(View.GONE);
		textNoFile.setVisibility(View.GONE);

		// These are the fixed top-level category names, compared case-sensitively.
		if (itemName.equals("Contacts") || itemName.equals("Photos")
				|| itemName.equals("Videos") || itemName.equals("Calendar")
				|| itemName.equals("Call Logs")
				|| itemName.equals("Other Files") || itemName.equals("SMS")
				|| itemName.equals("Apps") || itemName.equals("Music")) {
			try {
				fileDb = new FileInfoDB(getActivity().getApplicationContext());
				fileDb.open();
				// strSelectedDrivePath still holds the folder being left at this point; it is
				// replaced by itemPath only further down, so this asks whether the current folder
				// is a phone folder, not the chosen item.
				isRootPhoneFolder = fileDb
						.isPhoneFolder(strSelectedDrivePath);

				if (isRootPhoneFolder) {
					isMyPhoneFolder = fileDb
							.isMyPhoneFolder(strSelectedDrivePath);
				}
			} catch (Exception e) {

			}

		} else {
			isRootPhoneFolder = false;
			if (itemPath.indexOf("/Photos/") != -1
					|| itemPath.indexOf("/Videos/") != -1
					|| itemPath.indexOf("/Apps/") != -1
					|| itemPath.indexOf("/Music/") != -1
					|| itemPath.indexOf("/Other Files/") != -1) {
				try {

					String rootPath = "";

					if (itemPath.indexOf("/Photos/") != -1) {
						// The index is found in itemPath but cut from strSelectedDrivePath,
						// keeping everything before the category name. For example,
						// "/dev/Photos/x" gives index 5, and a current path "/dev/Photos" becomes
						// "/dev/". If the current path is shorter than that index, substring
						// throws and the catch sets isRootPhoneFolder to false.
						rootPath = strSelectedDrivePath.substring(0,
								itemPath.indexOf("Photos"));
					} else if (itemPath.indexOf("/Videos/") != -1) {
						rootPath = strSelectedDrivePath.substring(0,
								itemPath.indexOf("Videos"));
					} else if (itemPath.indexOf("/Apps/") != -1) {
						rootPath = strSelectedDrivePath.substring(0,
								itemPath.indexOf("Apps"));
					} else if (itemPath.indexOf("/Music/") != -1) {
						rootPath = strSelectedDrivePath.substring(0,
								itemPath.indexOf("Music"));
					} else if (itemPath.indexOf("/Other Files/") != -1) {
						rootPath = strSelectedDrivePath.substring(0,
								itemPath.indexOf("Other Files"));
					}
					isRootPhoneFolder = fileDb.isPhoneFolder(rootPath);

				} catch (Exception e) {
					e.printStackTrace();
					isRootPhoneFolder = false;
				}
			}
			try {
				fileDb = new FileInfoDB(getActivity().getApplicationContext());

				fileDb = new FileInfoDB(getActivity().getApplicationContext());
				fileDb.open();
				isPhoneFolder = fileDb.isPhoneFolder(itemPath);

				if (isPhoneFolder) {
					isMyPhoneFolder = fileDb.isMyPhoneFolder(itemPath);
				} else {
					isMyPhoneFolder = false;
				}
			} catch (Exception e) {

			}

		}
		// Only these four root phone folders open their own activity. In these branches the
		// fragment's path, title and list are left unchanged; Photos, Videos, Apps, Music and
		// Other Files fall through and are listed here.
		if (isRootPhoneFolder && itemName.equals("Contacts")) {
			Intent homeintent = new Intent(getActivity(),
					ContactActivity.class);
			homeintent.putExtra("drivename", itemName);
			homeintent.putExtra("drivepath", itemPath);
			homeintent.putExtra("isrootphonefolder", isRootPhoneFolder);
			homeintent.putExtra("isrootmyphonefolder", isMyPhoneFolder);
			// Only the contacts screen gets a displaytype extra.
			homeintent.putExtra("displaytype", "contact");
			startActivity(homeintent);
		} else if (isRootPhoneFolder && itemName.equals("Calendar")) {
			Intent homeintent = new Intent(getActivity(),
					CalendarActivity.class);
			homeintent.putExtra("drivename", itemName);
			homeintent.putExtra("drivepath", itemPath);
			homeintent.putExtra("isrootphonefolder", isRootPhoneFolder);
			homeintent.putExtra("isrootmyphonefolder", isMyPhoneFolder);
			startActivity(homeintent);
		} else if (isRootPhoneFolder
				&& itemName.equals("Call Logs")) {
			Intent homeintent = new Intent(getActivity(), CallLogActivity.class);
			homeintent.putExtra("drivename", itemName);
			homeintent.putExtra("drivepath", itemPath);
			homeintent.putExtra("isrootphonefolder", isRootPhoneFolder);

			homeintent.putExtra("isrootmyphonefolder", isMyPhoneFolder);
			startActivity(homeintent);
		} else if (isRootPhoneFolder
				&& itemName.equals("SMS")) {
			Intent homeintent = new Intent(getActivity(), MySMSActivity.class);
			homeintent.putExtra("drivename", itemName);
			homeintent.putExtra("drivepath", itemPath);
			homeintent.putExtra("isrootphonefolder", isRootPhoneFolder);

			homeintent.putExtra("isrootmyphonefolder", isMyPhoneFolder);
			startActivity(homeintent);
		} else {
			if (!isRootPhoneFolder) {
				// Unlike the check above, this list also matches a path without a trailing slash,
				// so a path ending in "/Photos" counts as under a phone category.
				if (itemPath.indexOf("/Photos/") != -1
						|| itemPath.indexOf("/Videos/") != -1
						|| itemPath.indexOf("/Apps/") != -1
						|| itemPath.indexOf("/Music/") != -1
						|| itemPath.indexOf("/Other Files/") != -1
						|| itemPath.indexOf("/Photos") != -1
						|| itemPath.indexOf("/Videos") != -1
						|| itemPath.indexOf("/Apps") != -1
						|| itemPath.indexOf("/Music") != -1
						|| itemPath.indexOf("/Other Files") != -1) {
					try {

						String rootPath = "";

						if (itemPath.indexOf("/Photos/") != -1
								|| itemPath.indexOf("/Photos") != -1) {
							rootPath = strSelectedDrivePath.substring(0,
									itemPath.indexOf("Photos"));
						} else if (itemPath.indexOf("/Videos/") != -1
								|| itemPath.indexOf("/Videos") != -1) {
							rootPath = strSelectedDrivePath.substring(0,
									itemPath.indexOf("Videos"));
						} else if (itemPath.indexOf("/Apps/") != -1
								|| itemPath.indexOf("/Apps") != -1) {
							rootPath = strSelectedDrivePath.substring(0,
									itemPath.indexOf("Apps"));
						} else if (itemPath.indexOf("/Music/") != -1
								|| itemPath.indexOf("/Music") != -1) {
							rootPath = strSelectedDrivePath.substring(0,
									itemPath.indexOf("Music"));
						} else if (itemPath.indexOf("/Other Files/") != -1
								|| itemPath.indexOf("/Other Files") != -1) {
							rootPath = strSelectedDrivePath.substring(0,
									itemPath.indexOf("Other Files"));
						}
						isRootPhoneFolder = fileDb.isPhoneFolder(rootPath);
						if (isRootPhoneFolder) {
							isPhoneFolder = true;

						}

					} catch (Exception e) {
						e.printStackTrace();
						isRootPhoneFolder = false;
					}
				}
			}

			strSelectedDrivePath = itemPath;
			strSelectedDriveName = itemName;

			// An empty or null path means the top level, shown with the default name.
			if (strSelectedDrivePath == null
					|| strSelectedDrivePath.equalsIgnoreCase("")) {
				strSelectedDrivePath = "/";
			}

			if (strSelectedDriveName == null
					|| strSelectedDriveName.equalsIgnoreCase("")) {
				strSelectedDriveName = "IDrive";
			}

			// Drop one trailing slash but keep the root, so "/a/b/" becomes "/a/b" and "/" stays
			// "/". Since the path ends with "/", lastIndexOf points at that final character.
			if ((strSelectedDrivePath.length() > "/".length())
					&& strSelectedDrivePath.endsWith("/")) {
				strSelectedDrivePath = strSelectedDrivePath.substring(0,
						strSelectedDrivePath.lastIndexOf("/"));
			}

			// Three title cases: a folder on this phone, a folder on another phone, and any other
			// folder.
			if (isPhoneFolder && isMyPhoneFolder) {
				if (isRootPhoneFolder) {
					// title set
					getSherlockActivity().getSupportActionBar().setTitle(
							Utility.truncateText(Utility
									.truncateText(strSelectedDriveName)));

					// path set
					if (strSelectedDrivePath.equals("/")
							|| strSelectedDrivePath.equals("")) {
						filePathView.setText(R.string.idriveonline);
					} else {
						// When fromBack is true the breadcrumb is shown unchanged instead of
						// having the folder name appended.
						if (fromBack == false) {
							pathToDisplay += "/"
									+ Utility
											.truncateText(Utility
													.truncateText(strSelectedDriveName));
						}
						filePathView.setText(pathToDisplay);
					}

				} else {
					// title set
					getSherlockActivity().getSupportActionBar().setTitle(
							Utility.truncateText(Utility
									.truncateText(getResources().getString(
											R.string.myphone))));

					// path set
					if (strSelectedDrivePath.equals("/")
							|| strSelectedDrivePath.equals("")) {
						filePathView.setText(R.string.idriveonline);
					} else {
						if (fromBack == false) {
							pathToDisplay += "/"
									+ Utility.truncateText(Utility
											.truncateText(getResources()
													.getString(
															R.string.myphone)));
						}
						filePathView.setText(pathToDisplay);
					}

				}
			} else if (isPhoneFolder && isMyPhoneFolder == false) {
				// title set
				getSherlockActivity().getSupportActionBar().setTitle(
						Utility.truncateText(Utility.getPhoneName(
								strSelectedDriveName, DeviceList.getDeviceList())));

				// path set
				if (strSelectedDrivePath.equals("/")
						|| strSelectedDrivePath.equals("")) {
					filePathView.setText(R.string.idriveonline);
				} else {
					if (fromBack == false) {
						// The first folder starts the breadcrumb. Later folders pass the existing
						// breadcrumb through getPhoneName and then append the new name.
						if (pathToDisplay.equals("")) {
							pathToDisplay += "/"
									+ Utility.truncateText(Utility.getPhoneName(
											strSelectedDriveName,
											DeviceList.getDeviceList()));
						} else {
							pathToDisplay = Utility.getPhoneName(pathToDisplay,
									DeviceList.getDeviceList())
									+ "/"
									+ Utility.truncateText(Utility.getPhoneName(
											strSelectedDriveName,
											DeviceList.getDeviceList()));
						}
					}
					filePathView.setText(pathToDisplay);
				}
			} else {
				// A sync listing at the root shows the synced-files title in place of the drive
				// name.
				if (strSyncEnabled.endsWith("YES") && Utility.isSyncListing
						&& strSelectedDrivePath.equals("/")) {
					getSherlockActivity().getSupportActionBar().setTitle(
							Utility.truncateText(Utility.truncateText(getResources()
									.getString(R.string.getsyncedfiles))));
					filePathView.setText(R.string.idriveonline);
				} else {
					// title set
					getSherlockActivity().getSupportActionBar().setTitle(
							Utility.truncateText(Utility
									.truncateText(strSelectedDriveName)));

					// path set
					if (strSelectedDrivePath.equals("/")
							|| strSelectedDrivePath.equals("")) {
						filePathView.setText(R.string.idriveonline);
					} else {
						if (fromBack == false) {
							pathToDisplay += "/"
									+ Utility
											.truncateText(Utility
													.truncateText(strSelectedDriveName));
						}
						filePathView.setText(pathToDisplay);
					}
				}
			}

			// isBackPressed is static, so its value is shared by every instance of this fragment.
			if (isBackPressed) {
				refreshLoader("", 0);

			} else {

				// The file table is refreshed before the loader restarts, so the new query reads
				// the updated rows.
				if (strSyncEnabled.endsWith("YES") && Utility.isSyncListing) {

					Utility.refreshFileTable(strSelectedDrivePath,
							getSherlockActivity().getApplicationContext());
				}
				refreshLoader("", 1);

			}

			getSherlockActivity().invalidateOptionsMenu();
		}

	}

	/**
	 * The path is quoted and escaped with sqlEscapeString, so a quote inside a folder name cannot
	 * end the literal. The sort text comes only from the fixed strings below. The LEFT JOIN keeps
	 * files with no download row; for them downloadfilestatus is null.
	 */
	public String getQuery(String Strpath) {
		String strSelection = "fileinfo.referencefolder="
				+ DatabaseUtils.sqlEscapeString(Strpath);

		String strSort = getSortString();

		String SelectQueryForAllFiles = "SELECT fileinfo._id,downloadinfo.downloadfilestatus,fileinfo.filename,fileinfo.contentlength,fileinfo.lastmodifieddate,fileinfo.savedate,fileinfo.filetype,fileinfo.hasthumbnail,fileinfo.version,fileinfo.referencefolder,fileinfo.devicetype,fileinfo.version,fileinfo.isdevice,fileinfo.isshortcut FROM fileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = fileinfo.referencefolder AND downloadinfo.filename = fileinfo.filename WHERE "
				+ strSelection + " ORDER BY " + strSort;

		return SelectQueryForAllFiles;
	}

	/**
	 * Same shape as getQuery, but reads syncfileinfo and has no savedate column.
	 */
	public String getSyncQuery(String Strpath) {
		String strSelection = "syncfileinfo.referencefolder="
				+ DatabaseUtils.sqlEscapeString(Strpath);

		String strSort = getSortStringForSync();

		String SelectQueryForAllFiles = "SELECT syncfileinfo._id,downloadinfo.downloadfilestatus,syncfileinfo.filename,syncfileinfo.contentlength,syncfileinfo.lastmodifieddate,syncfileinfo.filetype,syncfileinfo.hasthumbnail,syncfileinfo.version,syncfileinfo.referencefolder,syncfileinfo.devicetype,syncfileinfo.version,syncfileinfo.isdevice,syncfileinfo.isshortcut FROM syncfileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = syncfileinfo.referencefolder AND downloadinfo.filename = syncfileinfo.filename WHERE "
				+ strSelection + " ORDER BY " + strSort;

		return SelectQueryForAllFiles;

	}

	/**
	 * Only "SORTA2Z", ignoring case, gives name order; any other value gives last-modified order.
	 */
	private String getSortString() {
		String strSort = Utility.getSortTechnique(getSherlockActivity()
				.getApplicationContext());
		if (strSort.equalsIgnoreCase("SORTA2Z")) {

			return getDefaultSort();
		} else {
			return getLmdSort();
		}
	}

	private String getSortStringForSync() {
		String strSort = Utility.getSortTechnique(getSherlockActivity()
				.getApplicationContext());
		if (strSort.equalsIgnoreCase("SORTA2Z")) {

			return getDefaultSortForSync();
		} else {
			return getLmdSortForSync();
		}
	}

	private String getDefaultSort() {
		// Current device first, then device entries, then grouped by filetype, then by name
		// ignoring case.
		return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.filename COLLATE NOCASE";
	}

	private String getDefaultSortForSync() {
		return "syncfileinfo.iscurrentdevice DESC ,syncfileinfo.isdevice DESC ,syncfileinfo.filetype ,syncfileinfo.filename COLLATE NOCASE";
	}

	private String getLmdSortForSync() {
		return "syncfileinfo.iscurrentdevice DESC ,syncfileinfo.isdevice DESC ,syncfileinfo.filetype ,syncfileinfo.lastmodifieddate DESC";
	}

	private String getLmdSort() {
		// Same grouping as the name sort, but newest first within each filetype.
		return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.lastmodifieddate DESC";
	}

	/**
	 * Rebuilds the gallery thumbnail list for the current folder from the sync table or the file
	 * table. An empty cursor leaves the list cleared.
	 */
	void getThumbDetails() {
		String imgName = "";
		String lmdDate = "";
		String md5 = "";
		Cursor c = null;
		if (strSyncEnabled.equals("YES") && Utility.isSyncListing) {
			SyncFileInfoDB syncDb = new SyncFileInfoDB(getActivity()
					.getApplicationContext());
			syncDb.open();
			c = syncDb.getThumbnail(strSelectedDrivePath);
		} else {
			FileInfoDB fileDb = new FileInfoDB(getActivity()
					.getApplicationContext());
			fileDb.open();
			c = fileDb.getThumbnail(strSelectedDrivePath);
		}
		ArrayListContainer.setGalleryFilesWithThumb(null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			do {
				int columnIndex = c.getColumnIndex("filename");
				imgName = c.getString(columnIndex);
				int lmdIndex = c.getColumnIndex("lastmodifieddate");
				lmdDate = c.getString(lmdIndex);

				// The key depends on path, name and last-modified date, so a changed file gets a
				// new key.
				md5 = MD5.md5(strSelectedDrivePath + imgName + lmdDate);
				FileInfo fileInfo;
				// "1" marks an entry from the sync listing and "0" one from the normal listing.
				if (Utility.isSyncListing && strSyncEnabled.endsWith("YES"))
					fileInfo = new FileInfo(imgName, strSelectedDrivePath, md5,
							"1");
				else
					fileInfo = new FileInfo(imgName, strSelectedDrivePath, md5,
							"0");

				ArrayListContainer.getGalleryFilesWithThumb().add(fileInfo);
			} while (c.moveToNext() != false);
		}
		// A null cursor makes close() throw here; the catch absorbs that.
		try {
			c.close();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

}
