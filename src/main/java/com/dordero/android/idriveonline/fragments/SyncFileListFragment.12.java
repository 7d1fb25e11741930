package com.dordero.android.idriveonline.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.ActionMode;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.idriveonline.BrandingFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.adapters.SyncFileListAdapter;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;

public class SyncFileListFragment extends Fragment
		implements
		SwipeRefreshLayout.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Cursor>,
		MultipleDeleteInterFace,
		CopyInterface,
		RenameInterface,
		CommonShareInterface,
		ExportDialogFragment.ExportInterface,
		TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TweetTask.TweetTaskInterface,
		TwitterWebviewFragment.TwitterCallBackInterface,
		ShareSettingInterface,
		MoveInterface,
		DownloadProcessInterface, PagerFragmentNew.UpdateListAdapterInterface,
		GetTokenTask.GetTokenTaskInterface, PagerFragmentOtherFiles.UpdateListAdapterInterface {
	public RecyclerView listView = null;
	public SyncFileListAdapter myListAdapter = null;
	public String strSelectedDrivePath = "";
	public ActionMode oActionMode = null;
	CheckBox checkBox;
	Context context;
	private FileInfoDB fileDb = null;
	OnItemSelectedListener mListener;
	public boolean isphonefolder_selected = false;
	private boolean ismyphonefolder_selected = false;
	private boolean is_only_files_selected = true;
	HashMap<String, String> offline_menu_item;
	private Button but_select_all = null;
	private int resfolderCount = 0;
	public boolean fromBack = false;
	private static Boolean isBackPressed = false;

	private boolean showRationale = true;
	private Dialog dialogForOpenSettings = null;
	public boolean selectall_clicked = false;
	private boolean list_item_click = false;
	private boolean list_item_long_click = false;
	private boolean restore_button_click = false;
	String filename = "";
	String filetype = "";
	String lmd = "";
	String fileThumb = "";
	String fileVersion = "";
	Activity act = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		SharedPreferences s = context.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor permissionsStatusEditor = s.edit();
		dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
		TextView logMsg = (TextView) dialogForOpenSettings.findViewById(R.id.textView);

		ArrayList<String> grantedPermissions = new ArrayList<String>();

		for (int i = 0; i < requestPermissions_selecAll.length; i++) {
			grantedPermissions.add(requestPermissions_selecAll[i]);
		}

		ArrayList<String> deniedPermissions = new ArrayList<>();
		ArrayList<String> onlyDeniedPermissions = new ArrayList<>();

		for (int i = 0; i < permissions.length; i++) {
			deniedPermissions.add(permissions[i]);
		}

		ArrayList<String> blockCAndCLog = new ArrayList<>();
		// Every requested permission starts as granted, then the ones in this callback are removed
		// and added back only if not denied, so any permission not in this request still counts as
		// granted. Example: requesting READ_CONTACTS and READ_SMS with only READ_SMS denied leaves
		// READ_CONTACTS.
		grantedPermissions.removeAll(deniedPermissions);

		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
				grantedPermissions.add(permissions[i]);
			}
		}

		// permissions the user denied permanently ("don't ask again")
		for (int i = 0; i < requestPermissions_selecAll.length; i++) {
			String requestedPermission = requestPermissions_selecAll[i];
			// A false rationale for a permission that is not granted marks a permanent denial. The
			// field keeps only the value from the last permission checked.
			showRationale = shouldShowRequestPermissionRationale(requestedPermission);
			if (!showRationale && !grantedPermissions.contains(requestedPermission)) {
				onlyDeniedPermissions.add(requestPermissions_selecAll[i]);
			}
		}

		// The settings dialog appears only when something is permanently denied. Ordinary denials
		// fall through to the dispatch below without it.
		if(onlyDeniedPermissions.size() > 0) {
			ArrayList<String> labelList = new ArrayList<>();

			// Read and write permissions of one group collapse into a single label, and each label
			// is added once.
			for (int i = 0; i < onlyDeniedPermissions.size(); i++) {
				if (onlyDeniedPermissions.get(i).equals("android.permission.READ_EXTERNAL_STORAGE")
						|| onlyDeniedPermissions.get(i).equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
					if(!labelList.contains("Storage")) {
						labelList.add("Storage");
					}
				} else if (onlyDeniedPermissions.get(i).equals("android.permission.READ_CONTACTS")
						|| onlyDeniedPermissions.get(i).equals("android.permission.WRITE_CONTACTS")) {
					if(!labelList.contains("Contacts")) {
						labelList.add("Contacts");
					}
				} else if (onlyDeniedPermissions.get(i).equals("android.permission.READ_CALENDAR")
						|| onlyDeniedPermissions.get(i).equals("android.permission.WRITE_CALENDAR")) {
					if(!labelList.contains("Calendar")) {
						labelList.add("Calendar");
					}
				} else if (onlyDeniedPermissions.get(i).equals("android.permission.READ_CALL_LOG")
						|| onlyDeniedPermissions.get(i).equals("android.permission.WRITE_CALL_LOG")) {
					if(!labelList.contains("Phone")) {
						labelList.add("Phone");
					}
				} else if (onlyDeniedPermissions.get(i).equals("android.permission.READ_SMS")) {
					if(!labelList.contains("SMS")) {
						labelList.add("SMS");
					}
				}
			}

			// Example: the list prints as "[Storage, Contacts]", and stripping the brackets leaves
			// "Storage, Contacts".
			String msg = labelList.toString();
			msg = msg.replace("[", "");
			msg = msg.replace("]", "");

			msg = getResources().getString(R.string.permission_deny_rationale) + " " + msg;

			logMsg.setText(msg);

			Button okButton = (Button) dialogForOpenSettings.findViewById(R.id.button);
			okButton.setText(R.string.open_settings);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogForOpenSettings.dismiss();
					Utility.startInstalledAppDetailsActivity(act);
				}
			});

			dialogForOpenSettings.show();
		}

		// Only one pending action resumes, checked in this order: select all, item click, long
		// click, restore icon, restore button. Each flag is cleared before its action runs, so a
		// later permission result does not repeat it.
		if(selectall_clicked) {
			Cursor curS;
			curS = myListAdapter.getCursor();
			// Keys are the numbers callSelectAll checks per phone folder. Storage enables 1
			// Photos, 2 Videos, 7 Music, 8 Apps and 9 Other Files. Contacts enables 0, Calendar 4,
			// Call Logs 6 and SMS 5.
			HashMap<Integer,String> requireTabValueMap = new HashMap<>();

			for (int i = 0; i < grantedPermissions.size(); i++) {
				if (grantedPermissions.get(i).equals("android.permission.READ_EXTERNAL_STORAGE")
						|| grantedPermissions.get(i).equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
					requireTabValueMap.put(1, "");
					requireTabValueMap.put(2, "");
					requireTabValueMap.put(7, "");
					requireTabValueMap.put(8, "");
					requireTabValueMap.put(9, "");
				} else if (grantedPermissions.get(i).equals("android.permission.READ_CONTACTS")
						|| grantedPermissions.get(i).equals("android.permission.WRITE_CONTACTS")) {
					requireTabValueMap.put(0, "");
				} else if (grantedPermissions.get(i).equals("android.permission.READ_CALENDAR")
						|| grantedPermissions.get(i).equals("android.permission.WRITE_CALENDAR")) {
					requireTabValueMap.put(4, "");
				} else if (grantedPermissions.get(i).equals("android.permission.READ_CALL_LOG")
						|| grantedPermissions.get(i).equals("android.permission.WRITE_CALL_LOG")) {
					requireTabValueMap.put(6, "");
				} else if (grantedPermissions.get(i).equals("android.permission.READ_SMS")) {
					requireTabValueMap.put(5, "");
				}
			}

			selectall_clicked = false;
			// Select all runs even after a partial denial, because phone folders whose permission
			// is missing are then simply left out.
			callSelectAll(curS, requireTabValueMap);
		} else if(list_item_click) {
			// Unlike select all, the single-item actions are dropped if any permission in this
			// request was denied.
			if(grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
				list_item_click = false;
				return;
			}
			list_item_click = false;
			callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion, checkBox);
		} else if(list_item_long_click) {
			if(grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
				list_item_long_click = false;
				return;
			}
			list_item_long_click = false;
			callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion, checkBox);
		} else if(((SyncFileListActivity)act).restore_icon_click) {
			if(grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
				((SyncFileListActivity)act).restore_icon_click = false;
				return;
			}
			((SyncFileListActivity)act).restore_icon_click = false;
			((SyncFileListActivity)act).callRestoreIconClick();
		} else if(restore_button_click) {
			if(grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
				restore_button_click = false;
				return;
			}
			restore_button_click = false;
			restoreAllFilesAndFolder();
		}
	}

	/**
	 * Opens or previews the item in normal mode, or toggles its selection in edit mode. An
	 * IndexOutOfBoundsException from this work is logged and ignored.
	 */
	private void callItemListClicking(String filename, String filetype, String lmd, String fileThumb, String fileVersion, CheckBox checkBox) {
		try {
			String fileFullPathOnDrive;
			// Joining this way avoids a double slash when the current path already ends in "/".
			if (strSelectedDrivePath.endsWith("/")) {
				fileFullPathOnDrive = strSelectedDrivePath + filename;
			} else {
				fileFullPathOnDrive = strSelectedDrivePath + "/" + filename;
			}
			SharedPreferences prefs = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
			boolean val = prefs.getBoolean("isbackup", false);
			isBackPressed = false;
			if (myListAdapter.getMode() == Constants.NON_EDIT_MODE) {

				//if selected item is folder
				if (filetype.equals("0")) {
					fromBack = false;

					if (!val) {
						fileDb = new FileInfoDB(getActivity()
								.getApplicationContext());
						Boolean isMyPhone = fileDb
								.isMyPhoneFolder(fileFullPathOnDrive);
						if (isMyPhone) {

							Fragment gfrag = getActivity()
									.getSupportFragmentManager()
									.findFragmentById(R.id.id_detailfragment);
							// Leaving the detail pane on a MyPhone folder replaces it with
							// BrandingFragment so stale content is not shown while navigating.
							if (gfrag != null) {
								BrandingFragment r = new BrandingFragment();
								getFragmentManager()
										.beginTransaction()
										.replace(R.id.id_detailfragment, r)
										.commit();
							}
							// check for Internet
							// connectivity
							if (Utility
									.isOnline(getActivity()
											.getApplicationContext())) {
								goToFilesScreen(filename, fileFullPathOnDrive);
							} else {
								Toast.makeText(
										getActivity()
												.getApplicationContext(),
										Utility.getNoInternetErrorMessage(context),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// check for Internet connectivity
							if (Utility.isOnline(getActivity()
									.getApplicationContext())) {
								goToFilesScreen(filename, fileFullPathOnDrive);
							} else {
								Toast.makeText(
										getActivity()
												.getApplicationContext(),
										Utility.getNoInternetErrorMessage(context),
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						// check for Internet connectivity
						if (Utility.isOnline(getActivity()
								.getApplicationContext())) {
							goToFilesScreen(filename, fileFullPathOnDrive);
						} else {
							Toast.makeText(
									getActivity()
											.getApplicationContext(),
									Utility.getNoInternetErrorMessage(context),
									Toast.LENGTH_SHORT).show();
						}
					}

				} else {
					String extension = filename.substring(filename
							.lastIndexOf(".") + 1);

					MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(extension);

					ArrayList<FileInfo> al_fileDetails;

					al_fileDetails = ArrayListContainer.getSyncFilesWithThumb();
					// Example: path "/a/", name "x.jpg" and lmd "123" give md5("/a/x.jpg123") as
					// the preview id.
					String preview_id = MD5.md5(strSelectedDrivePath
							+ filename + lmd);
					// create FileInfo object with id, and supply the object as
					// parameter
					FileInfo passedFileInfo = new FileInfo(filename,
							strSelectedDrivePath, preview_id, "1", "");

					// indexOf yields -1 when no entry in the list equals passedFileInfo.
					mListener.onItemSelected(
							al_fileDetails.indexOf(passedFileInfo),
							filename, fileFullPathOnDrive, lmd,
							strSelectedDrivePath);
				}

			} else {
				// Reset so a phone-folder flag from an earlier item does not carry over to this
				// one.
				isphonefolder_selected = false;
				if (!myListAdapter.checkBoxMap
						.containsKey(fileFullPathOnDrive)) {
					HashMap<String, String> filedata = new HashMap<String, String>();

					try {

						fileDb = new FileInfoDB(getActivity()
								.getApplicationContext());
						// An item counts as a phone folder when the database says so, or when it
						// sits directly under a phone folder and ends in one of the known names.
						// Database errors are swallowed and leave the flags as they were.
						if (fileDb.isPhoneFolder(fileFullPathOnDrive)) {
							if (fileDb.isMyPhoneFolder(fileFullPathOnDrive)) {
								ismyphonefolder_selected = true;
							}
							isphonefolder_selected = true;
						} else if (fileDb
								.isPhoneFolder(strSelectedDrivePath)) {
							if (fileFullPathOnDrive.endsWith("Contacts")
									|| fileFullPathOnDrive.endsWith("Photos")
									|| fileFullPathOnDrive.endsWith("Videos")
									|| fileFullPathOnDrive.endsWith("Calendar")
									|| fileFullPathOnDrive.endsWith("Call Logs")
									|| fileFullPathOnDrive.endsWith("Other Files")
									|| fileFullPathOnDrive.endsWith("SMS")
									|| fileFullPathOnDrive.endsWith("Apps")
									|| fileFullPathOnDrive.endsWith("Music")) {
								ismyphonefolder_selected = true;
								isphonefolder_selected = true;
							}
						}

					} catch (Exception e) {
					}
					if (filetype.equals("0")) {
						filedata.put("filetype", "folder");
						filedata.put("filethumb", fileThumb);
						filedata.put("filename", filename);
						filedata.put("fileversion", fileVersion);
						myListAdapter.checkBoxMap.put(fileFullPathOnDrive,
								filedata, isphonefolder_selected);
						// resfolderCount tracks selected folders and is never lowered below zero.
						resfolderCount++;
						// offline_menu_item is keyed by file name, not full path. A "false" value
						// marks a folder and drives is_only_files_selected.
						offline_menu_item.put(filename, "false");
						if (is_only_files_selected) {
							is_only_files_selected = false;
						}
					} else {
						filedata.put("filetype", "file");
						filedata.put("filethumb", fileThumb);
						filedata.put("filename", filename);
						filedata.put("fileversion", fileVersion);
						myListAdapter.checkBoxMap.put(fileFullPathOnDrive,
								filedata, isphonefolder_selected);
						offline_menu_item.put(filename, "true");
					}
					checkBox.setChecked(true);
					// The button switches to "deselect all" only when every row is selected.
					if (myListAdapter.getItemCount() == myListAdapter.checkBoxMap
							.size()) {
						but_select_all
								.setText(R.string.restore_deselect_all);
					}
				} else {

					try {
						fileDb = new FileInfoDB(getActivity()
								.getApplicationContext());
						if (fileDb.isPhoneFolder(fileFullPathOnDrive)) {
							if (fileDb.isMyPhoneFolder(fileFullPathOnDrive)) {
								ismyphonefolder_selected = false;
							}
							isphonefolder_selected = true;
						} else if (fileDb
								.isPhoneFolder(strSelectedDrivePath)) {
							if (fileFullPathOnDrive.endsWith("Contacts")
									|| fileFullPathOnDrive.endsWith("Photos")
									|| fileFullPathOnDrive.endsWith("Videos")
									|| fileFullPathOnDrive.endsWith("Calendar")
									|| fileFullPathOnDrive.endsWith("Call Logs")
									|| fileFullPathOnDrive.endsWith("Other Files")
									|| fileFullPathOnDrive.endsWith("SMS")
									|| fileFullPathOnDrive.endsWith("Apps")
									|| fileFullPathOnDrive.endsWith("Music")) {
								ismyphonefolder_selected = true;
								isphonefolder_selected = true;
							}
						}

					} catch (Exception e) {
					}

					// Deselecting always resets the button to "select all", since at least one row
					// is now unselected.
					checkBox.setChecked(false);
					myListAdapter.checkBoxMap.remove(fileFullPathOnDrive,
							isphonefolder_selected);

					but_select_all.setText(R.string.restore_select_all);
					if (resfolderCount != 0) {
						resfolderCount = resfolderCount - 1;
					}
					offline_menu_item.remove(filename);
					// Recomputed from the remaining entries, because removing one folder does not
					// mean no folder is left.
					if (offline_menu_item.containsValue("false")) {
						is_only_files_selected = false;
					} else {
						is_only_files_selected = true;
					}
				}
				// Refreshes the action-mode menu so its items match the new selection.
				oActionMode.invalidate();
			}
		} catch (IndexOutOfBoundsException e) {
			AppLogger.log(context,"In myClickListener::Exception occured");
		}
	}

	/**
	 * Adds every row of the cursor to checkBoxMap. Phone folders are added only when their tab key
	 * is in requireTabValueMap. An empty or null cursor only updates the button label.
	 */
	public void callSelectAll(Cursor curS, HashMap<Integer,String> requireTabValueMap) {
		if (curS != null && curS.getCount() > 0) {
			curS.moveToFirst();
			do {
				// Stops early if edit mode ended during the loop.
				if (myListAdapter.getMode() == Constants.NON_EDIT_MODE) {
					break;

				}
				String filename = curS.getString(curS
						.getColumnIndex("filename"));
				String filetype = curS.getString(curS
						.getColumnIndex("filetype"));
				curS.getString(curS
						.getColumnIndex("lastmodifieddate"));
				String fileThumb = curS.getString(curS
						.getColumnIndex("hasthumbnail"));
				String fileVersion = curS.getString(curS
						.getColumnIndex("version"));

				String fileFullPathOnDrive;
				if (strSelectedDrivePath.endsWith("/")) {
					fileFullPathOnDrive = strSelectedDrivePath + filename;
				} else {
					fileFullPathOnDrive = strSelectedDrivePath + "/" + filename;
				}

				isphonefolder_selected = false;
				// This looks up a single checkbox by id within the list, not the checkbox of the
				// current row.
				CheckBox cb = (CheckBox) listView.findViewById(R.id.id_checkBox);
				HashMap<String, String> filedata = new HashMap<String, String>();
				try {

					Context context = getActivity().getApplicationContext();
					fileDb = new FileInfoDB(context);
					if (fileDb.isPhoneFolder(fileFullPathOnDrive)) {
						if (fileDb.isMyPhoneFolder(fileFullPathOnDrive)) {
							ismyphonefolder_selected = true;
						}
						isphonefolder_selected = true;
					} else if (fileDb
							.isPhoneFolder(strSelectedDrivePath)) {
						if (fileFullPathOnDrive.endsWith("Contacts")
								|| fileFullPathOnDrive.endsWith("Photos")
								|| fileFullPathOnDrive.endsWith("Videos")
								|| fileFullPathOnDrive.endsWith("Calendar")
								|| fileFullPathOnDrive.endsWith("Call Logs")
								|| fileFullPathOnDrive.endsWith("Other Files")
								|| fileFullPathOnDrive.endsWith("SMS")
								|| fileFullPathOnDrive.endsWith("Apps")
								|| fileFullPathOnDrive.endsWith("Music")) {
							ismyphonefolder_selected = true;
							isphonefolder_selected = true;
						}
					}
				} catch (Exception e) {
				}
				// Folders outside the phone tree are always selected. Phone folders are selected
				// only when their name matches a granted key.
				if (filetype.equals("0")) {
					filedata.put("filetype", "folder");
					filedata.put("filethumb", fileThumb);
					filedata.put("filename", filename);
					filedata.put("fileversion", fileVersion);
					// phone folders are only selected when their permission was granted
					if (isphonefolder_selected) {
						if (filename.equals("Contacts") && requireTabValueMap.containsKey(0)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						} else if (filename.equals("Photos") && requireTabValueMap.containsKey(1)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						}  else if (filename.equals("Videos") && requireTabValueMap.containsKey(2)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						} else if (filename.equals("Calendar") && requireTabValueMap.containsKey(4)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						} else if (filename.equals("Call Logs") && requireTabValueMap.containsKey(6)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						} else if (filename.equals("Other Files") && requireTabValueMap.containsKey(9)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						} else if (filename.equals("SMS") && requireTabValueMap.containsKey(5)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						} else if (filename.equals("Apps") && requireTabValueMap.containsKey(8)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						} else if (filename.equals("Music") && requireTabValueMap.containsKey(7)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						}
					}
					else {
						myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
								isphonefolder_selected);
					}
					resfolderCount++;
					if (is_only_files_selected) {
						is_only_files_selected = false;
					}
				} else {
					filedata.put("filetype", "file");
					filedata.put("filethumb", fileThumb);
					filedata.put("filename", filename);
					filedata.put("fileversion", fileVersion);
					myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
							isphonefolder_selected);
				}

				// The checkbox is ticked only while still in edit mode, so a late call after edit
				// mode ends changes no view.
				if (cb != null) {
					if (myListAdapter.getMode() == Constants.EDIT_MODE) {
						cb.setChecked(true);
					}
				}

			} while (curS.moveToNext());
		}

		// The label is set from the final counts in both directions, because skipped phone folders
		// can leave the selection incomplete.
		if (myListAdapter.getItemCount() == myListAdapter.checkBoxMap.size()) {
			but_select_all.setText(R.string.restore_deselect_all);
		} else {
			but_select_all.setText(R.string.restore_select_all);
		}
	}
}
