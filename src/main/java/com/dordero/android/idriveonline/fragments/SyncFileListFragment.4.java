package com.dordero.android.idriveonline.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DownloadsListActivity;
import com.dordero.android.idriveonline.adapters.SyncFileListAdapter;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;
import java.util.HashMap;

import permissions.dispatcher.PermissionUtils;

/**
 * Lists one sync folder from a cursor loader. The bottom bar's two buttons change role with their
 * label: Select All or Deselect All and Restore normally, and Paste or Move plus Cancel while a
 * copy or move is pending.
 */
public class SyncFileListFragment  extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>, MultipleDeleteInterFace, CopyInterface, RenameInterface, CommonShareInterface, ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, ShareSettingInterface, MoveInterface, DownloadProcessInterface, PagerFragmentNew.UpdateListAdapterInterface, GetTokenTask.GetTokenTaskInterface, PagerFragmentOtherFiles.UpdateListAdapterInterface {

	private ActionBar actionBar;

	Context context;

	ScrollListenerForRecyclerView listener;

	private TextView restoringCountText;
	public SwipeRefreshLayout swipeView;

	private View oView = null;

	public RecyclerView listView = null;
	public TextView filePathView = null;
	public ImageView dummyView = null;

	public SyncFileListAdapter myListAdapter = null;

	private FileInfoDB fileDb = null;

	public String strSelectedDrivePath = "";
	public String strSelectedDriveName = "";
	public String strRootPhotoPath = "";
	public TextView textMiddle = null;
	public TextView textNoFile = null;
	public ProgressBar titleProgressBar = null;
	private String isFromSearch = null;
	private TextView countView = null;

	private String strDeviceID = "";
	private String strDeviceName = "";
	private String strSearchRoot = "";
	public ActionMode oActionMode = null;

	private boolean isMove = false;

	private ImageFetcher tinyImageFetcher = null;

	public String fullpath_forWelcomeScreen = "";
	public String strSyncEnabled = "";

	private boolean isFromSignup = false;

	private LinearLayout restore_bottom_layout = null;
	public LinearLayout restoring_bottom_layout = null;
	private Button but_restore = null;
	private Button but_select_all = null;
	private ImageView img_cancel_restore = null;

	private int resfolderCount = 0;

	public String pathToDisplay = "";

	public boolean isRootPhoneFolder = false;
	public boolean isPhoneFolder = false;

	LinearLayoutManager mLayoutManager = null;

	private String[] requestPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_SMS};

	public int fileFragment = 101;

	private Dialog dialogForOpenSettings = null;

	public boolean selectall_clicked = false;

	private boolean isFromEditMenu = false;

	Activity act = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		SharedPreferences mPrefs = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

		strDeviceID = Utility.getDeviceID(getActivity().getApplicationContext());
		strDeviceName = Build.MODEL;

		oView = inflater.inflate(R.layout.filelist_new, container, false);

		// E.g. model "Pixel 7" and device ID "abc123" give "Pixel 7_abc123".
		fullpath_forWelcomeScreen = strDeviceName + "_" + strDeviceID;

		getActivity().invalidateOptionsMenu();

		Bundle bundle = getActivity().getIntent().getExtras();
		actionBar = ((AppCompatActivity)act).getSupportActionBar();

		if (bundle != null) {

			strSelectedDrivePath = bundle.getString("drivepath");
			strSelectedDriveName = bundle.getString("drivename");
			isFromSearch = bundle.getString("category");
			isFromSignup = bundle.getBoolean("isFromSignup");
		}

		// A missing or empty path falls back to the root "/", and pathToDisplay then stays empty.
		if(strSelectedDrivePath!=null && !strSelectedDrivePath.equalsIgnoreCase("")){
			pathToDisplay = strSelectedDrivePath;
		} else{
			strSelectedDrivePath = "/";
		}

		// The search root and root photo path both keep this starting folder, so later navigation
		// can't change them.
		strSearchRoot= strSelectedDrivePath;


		// A missing or empty drive name falls back to the localized Sync title.
		if (strSelectedDriveName == null || strSelectedDriveName.equalsIgnoreCase("")) {

			strSelectedDriveName = getResources().getString(R.string.sync);

		}

		strRootPhotoPath = strSelectedDrivePath;

		listView = (RecyclerView) oView.findViewById(R.id.mylistview);

		mLayoutManager = new LinearLayoutManager(context);

		listView.setLayoutManager(mLayoutManager);
		listView.setItemAnimator(new DefaultItemAnimator());

		filePathView = (TextView) oView.findViewById(R.id.filepath);
		filePathView.setSelected(true);
		dialogForOpenSettings = new Dialog(act);

		restore_bottom_layout = (LinearLayout) oView.findViewById(R.id.id_bottom_bar);

		restoring_bottom_layout = (LinearLayout) oView.findViewById(R.id.bottom_progress_bar);

		restoring_bottom_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tapping the progress bar opens the list of pending downloads.
				Intent in = new Intent(context, DownloadsListActivity.class);
				startActivity(in);
			}
		});

		dummyView = (ImageView) oView.findViewById(R.id.dummyview);

		// Make sure dummyview is not showing at startup
		dummyView.setVisibility(View.GONE);

		restoringCountText = (TextView) oView.findViewById(R.id.progressText);
		but_restore = (Button) oView.findViewById(R.id.id_restore);

		// Keeps the label's case as written instead of the button's default transformation.
		but_restore.setTransformationMethod(null);

		but_select_all = (Button) oView.findViewById(R.id.id_selectall);

		but_select_all.setTransformationMethod(null);

		img_cancel_restore = (ImageView) oView.findViewById(R.id.id_download_cancel);
		strSyncEnabled   = mPrefs.getString("syncEnabled", "");

		swipeView = (SwipeRefreshLayout) oView.findViewById(R.id.swipe_container);
		swipeView.setOnRefreshListener(this);
		swipeView.setColorSchemeColors(Color.parseColor("#f05d5a"), Color.parseColor("#ecb24e"),
				Color.parseColor("#0086cb"), Color.parseColor("#a685b4"));

		// Show the restore progress bar only while downloads are pending
		if (Utility.getAllFilesForDownload_count(act, "1") > 0) {
			restoring_bottom_layout.setVisibility(View.VISIBLE);
		} else {
			restoring_bottom_layout.setVisibility(View.GONE);
		}

		img_cancel_restore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(22);
			}
		});

		// The same button acts as Paste or Move during copy/move, otherwise as Select All / Deselect All
		but_select_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The mode is read back from the button's text, so the labels set elsewhere must
				// match these string resources exactly.
				if (but_select_all.getText().equals(getActivity().getApplicationContext().getResources().getString(R.string.paste))) {
					// Pasting into the device category folders is refused case-insensitively.
					// isMove is cleared only once the paste really runs.
					if (isPhoneFolder && (strSelectedDriveName.equalsIgnoreCase("photos")
							|| strSelectedDriveName.equalsIgnoreCase("other files")
							|| strSelectedDriveName.equalsIgnoreCase("videos")
							|| strSelectedDriveName.equalsIgnoreCase("music")
							|| strSelectedDriveName.equalsIgnoreCase("apps"))) {
						Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_PASTE_DEVICE_FOLDER, Toast.LENGTH_SHORT).show();
					} else {
						copy_paste();
						isMove = false;
					}
				} else if (but_select_all.getText().equals(getActivity().getApplicationContext().getResources().getString(R.string.move))) {
					if (isPhoneFolder && (strSelectedDriveName.equalsIgnoreCase("photos")
							|| strSelectedDriveName.equalsIgnoreCase("other files")
							|| strSelectedDriveName.equalsIgnoreCase("videos")
							|| strSelectedDriveName.equalsIgnoreCase("music")
							|| strSelectedDriveName.equalsIgnoreCase("apps"))) {
						Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_PASTE_DEVICE_FOLDER, Toast.LENGTH_SHORT).show();
					} else {
						move_paste();
						isMove = false;
					}
				} else {
					Cursor cursor = myListAdapter.getCursor();
					selectall_clicked = true;
					fileDb = new FileInfoDB(getActivity().getApplicationContext());
					isRootPhoneFolder = fileDb.isPhoneFolder(strSelectedDrivePath);

					// If every row is already checked, this click deselects all. Only the first
					// checkbox found is cleared directly. The other rows redraw through
					// notifyDataSetChanged below.
					if (myListAdapter.getItemCount() == myListAdapter.checkBoxMap.size()) {
						myListAdapter.checkBoxMap.clear();
						CheckBox checkBox = (CheckBox) listView.findViewById(R.id.id_checkBox);
						if (checkBox != null) {
							checkBox.setChecked(false);
						}
						resfolderCount = 0;
						but_select_all.setText(R.string.restore_select_all);
					} else {
						// Collect the permissions still needed to restore the listed items
						ArrayList<String> missingPermissions = new ArrayList<>();
						// A null or empty cursor adds nothing and falls through to select all.
						if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
							do {
								String fileName = cursor.getString(cursor.getColumnIndex("filename"));
								cursor.getColumnIndex("devicetype");
								if (Utility.isPhoneFolder(cursor.getString(cursor.getColumnIndex("referencefolder")) + "/", DeviceList.getDeviceList(act))) {
									if (fileName.equals("Contacts")) {
										if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CONTACTS)
												&& !missingPermissions.contains(Manifest.permission.WRITE_CONTACTS)) {
											missingPermissions.add(Manifest.permission.WRITE_CONTACTS);
										}
										if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_CONTACTS)
												&& !missingPermissions.contains(Manifest.permission.READ_CONTACTS)) {
											missingPermissions.add(Manifest.permission.READ_CONTACTS);
										}
									} else if (fileName.equals("Calendar")) {
										if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALENDAR)
												&& !missingPermissions.contains(Manifest.permission.WRITE_CALENDAR)) {
											missingPermissions.add(Manifest.permission.WRITE_CALENDAR);
										}
										if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_CALENDAR)
												&& !missingPermissions.contains(Manifest.permission.READ_CALENDAR)) {
											missingPermissions.add(Manifest.permission.READ_CALENDAR);
										}
									} else if (!fileName.equals("Photos") && !fileName.equals("Videos")
											&& !fileName.equals("Music") && !fileName.equals("Apps")
											&& !fileName.equals("Other Files")) {
										if (fileName.equals("Call Logs")) {
											if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALL_LOG)
													&& !missingPermissions.contains(Manifest.permission.WRITE_CALL_LOG)) {
												missingPermissions.add(Manifest.permission.WRITE_CALL_LOG);
											}
											if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_CALL_LOG)
													&& !missingPermissions.contains(Manifest.permission.READ_CALL_LOG)) {
												missingPermissions.add(Manifest.permission.READ_CALL_LOG);
											}
										} else if (fileName.equals("SMS")
												&& !PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_SMS)
												&& !missingPermissions.contains(Manifest.permission.READ_SMS)) {
											missingPermissions.add(Manifest.permission.READ_SMS);
										}
									} else {
										if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)
												&& !missingPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
											missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
										}
										if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_EXTERNAL_STORAGE)
												&& !missingPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
											missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
										}
									}
								} else {
									if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)
											&& !missingPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
										missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
									}
									if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_EXTERNAL_STORAGE)
											&& !missingPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
										missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
									}
								}
							} while (cursor.moveToNext());
						}

						// Permissions are requested only when the current path is itself a phone
						// folder. Elsewhere, select all goes ahead even if some are still missing.
						// On the request path nothing is selected in this click and
						// selectall_clicked stays true.
						if (missingPermissions.size() > 0 && isRootPhoneFolder) {
							// Copies the list into an array, e.g. two missing contacts permissions
							// give a two-element array.
							String[] permissions = new String[missingPermissions.size()];
							for (int i = 0; i < missingPermissions.size(); i++) {
								permissions[i] = missingPermissions.get(i);
							}
							if (PermissionUtils.shouldShowRequestPermissionRationale(act, permissions)) {
								// fileFragment is the request code under which the result comes
								// back.
								ActivityCompat.requestPermissions(act, permissions, fileFragment);
							} else {
								ActivityCompat.requestPermissions(act, permissions, fileFragment);
							}
						} else {
							HashMap<Integer, String> map = new HashMap<>();
							map.put(1, "");
							map.put(2, "");
							map.put(7, "");
							map.put(8, "");
							map.put(9, "");
							map.put(0, "");
							map.put(4, "");
							map.put(6, "");
							map.put(5, "");
							selectall_clicked = false;
							callSelectAll(cursor, map);
						}
					}

					// The label is recomputed after either branch by comparing checked count to
					// item count. After a permission request it stays Select All unless everything
					// was checked already.
					if (myListAdapter.getItemCount() == myListAdapter.checkBoxMap.size()) {
						but_select_all.setText(R.string.restore_deselect_all);
					} else {
						but_select_all.setText(R.string.restore_select_all);
					}
					// Lets the action mode refresh its menu for the new selection.
					if (oActionMode != null) {
						oActionMode.invalidate();
					}
					myListAdapter.notifyDataSetChanged();
				}
			}
		});

		// The restore button acts as Cancel during copy/move
		but_restore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A Cancel label means a copy or move is pending.
				if (but_restore.getText().equals(getActivity().getApplicationContext().getResources().getString(R.string.cancel))) {
					handleCasesAfterCopyOrMove();
				} else {
					Cursor cursor = myListAdapter.getCursor();
					try {
						boolean hasPhoneDevice;
						// hasPhoneDevice is true if any row's device type is a phone or tablet
						// type, compared case-insensitively. An empty cursor leaves it false. A
						// null cursor or device type lands in the catch and nothing is restored.
						if (cursor.moveToFirst()) {
							hasPhoneDevice = false;
							do {
								String deviceType = cursor.getString(cursor.getColumnIndex("devicetype"));
								cursor.getString(cursor.getColumnIndex("filename"));
								if (deviceType.equalsIgnoreCase("android") || deviceType.equalsIgnoreCase("iphone")
										|| deviceType.equalsIgnoreCase("ipad") || deviceType.equalsIgnoreCase("ipod touch")
										|| deviceType.equalsIgnoreCase("WindowsPhone")) {
									hasPhoneDevice = true;
								}
							} while (cursor.moveToNext());
						} else {
							hasPhoneDevice = false;
						}

						// Restore needs at least one checked row. Otherwise the user only gets a
						// toast.
						if (myListAdapter.checkBoxMap.size() > 0) {
							callRestoreAllFilesFolders(hasPhoneDevice, "");
							if (oActionMode != null) {
								// Closing the action mode ends selection mode once the restore has
								// started.
								oActionMode.finish();
							}
							isFromEditMenu = false;
						} else {
							Utility.showToast(getActivity(), getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
						}
					} catch (Exception e) {
					}
				}
			}
		});

		textMiddle = (TextView) oView.findViewById(R.id.empty);
		textNoFile = (TextView) oView.findViewById(R.id.no_files);
		titleProgressBar = (ProgressBar) oView
				.findViewById(R.id.title_progress_bar);

		// The loading text and spinner stay up until the loader delivers rows.
		textMiddle.setText(R.string.MESG_LOADING);
		textMiddle.setVisibility(View.VISIBLE);
		textNoFile.setVisibility(View.GONE);
		if (isFromSignup) {
			showDialog(1);


		}
		titleProgressBar.setVisibility(View.VISIBLE);

		// Both "/" and an empty path show the Home label.
		if (!strSelectedDrivePath.equals("/") && !strSelectedDrivePath.equals("")) {
			filePathView.setText(strSelectedDrivePath);
		} else {
			filePathView.setText(R.string.home);
		}

		if(strSelectedDriveName.equals(""))
			actionBar.setTitle(R.string.sync);
		else
		{
			try {
				// The literal "Sync" maps to the localized string. Any other name is shown as is.
				if (strSelectedDriveName.equals("Sync"))
				{
					actionBar.setTitle(R.string.sync);

				}
				else{

					actionBar.setTitle(strSelectedDriveName);
				}
			} catch (Exception e) {
				actionBar.setTitle(R.string.sync);
			}
		}

		// The adapter starts with no cursor. The loader supplies one later.
		myListAdapter = new SyncFileListAdapter(getActivity(), null, tinyImageFetcher, this);


		listView.setAdapter(myListAdapter);

		// The listener lives on the fragment, so it is reused when the view is recreated.
		if(listener == null){
			listener = new ScrollListenerForRecyclerView();
		}

		listView.setOnScrollListener(listener);

		countView = (TextView) oView.findViewById(R.id.id_count);

		countView.setVisibility(View.GONE);

		// For search or shortcut entry, pathToDisplay is cut to its parent, e.g.
		// "/Docs/report.pdf" becomes "/Docs". pathToDisplay must contain a slash here, or
		// substring throws.
		if(isFromSearch!=null && (isFromSearch.equalsIgnoreCase("search")|| isFromSearch.equalsIgnoreCase("shortcut"))){
			pathToDisplay = pathToDisplay.substring(0, pathToDisplay.lastIndexOf("/"));
			goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
			IDriveApplication.isAppWentToBg = false;

		}else{
			// The normal path refreshes the file table first, then starts loader 1, whose
			// callbacks come to this fragment.
			Utility.refreshFileTable(strSelectedDrivePath,getActivity().getApplicationContext(), true);
			getActivity().getSupportLoaderManager().initLoader(1, null, this);

		}

		// These flags request a single refresh. Each is cleared after refreshListing so the next
		// open doesn't refresh again.
		if(Utility.getFilelistRefreshPref(getActivity()) || Utility.getFilelistRefreshPrefInstagram(getActivity())){
			refreshListing();

			if(Utility.getFilelistRefreshPref(getActivity())){
				Utility.setFilelistRefreshPref(getActivity(), false);
			}
			if(Utility.getFilelistRefreshPrefInstagram(getActivity())){
				Utility.setFilelistRefreshPrefInstagram(getActivity(), false);
			}

		}

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		return oView;


	}

}
