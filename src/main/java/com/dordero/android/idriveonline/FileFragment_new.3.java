package com.dordero.android.idriveonline;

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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.android10.UpdateUniqueIDInterface;
import com.dordero.android.idriveonline.activities.DownloadsListActivity;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.interfaces.AddNickNameInterface;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.DeleteDeviceFolderInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.FileListAdapter_new;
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
 * Fragment that lists backed-up files for one drive path in a RecyclerView fed by a loader. It
 * also hosts the bottom bar, whose two buttons switch roles between select-all/restore and
 * paste-or-move/cancel.
 */
public class FileFragment_new extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>, MultipleDeleteInterFace,CopyInterface, RenameInterface,
        CommonShareInterface, ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
        TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface,
        ShareSettingInterface, MoveInterface, DownloadProcessInterface, PagerFragmentNew.UpdateListAdapterInterface,GetTokenTask.GetTokenTaskInterface,
        AddNickNameInterface,
        DeleteDeviceFolderInterface,
        UpdateUniqueIDInterface {

    private View oView = null;
    public RecyclerView listView = null;
    public TextView filePathView = null;
    public ImageView dummyView = null;
	public  FileListAdapter_new myListAdapter = null;
    private FileInfoDB fileDb = null;

    public String  pathToDisplay;
    public String strSelectedDrivePath= "";
    public String strSelectedDriveName= "";
    public String device_id= "";
	private String strDeviceID;
	private String strDeviceName;
	private String strSearchRoot;
    private TextView countView;

	public boolean fromBack;
	private String isFromSearch;

	public  String strRootPhotoPath="";

	public String strSyncEnabled;
	
	private ActionBar actionBar;
    private ImageFetcher tinyImageFetcher;

	SwipeRefreshLayout swipeView;
	Context context;

	public TextView textMiddle;
	public TextView textNoFile;
	public ProgressBar titleProgressBar;
    private SharedPreferences sharedPreferences;

	public Boolean isMyPhone;
	public ActionMode oActionMode;
	private boolean isMove;
	public String fullpath_forWelcomeScreen;
	private Boolean isFromSignup;

	private LinearLayout restore_bottom_layout;
	public LinearLayout restoring_bottom_layout;
	private Button but_restore, but_select_all;
	private ImageView img_cancel_restore;
	private TextView restoringCountText;

	private int resfolderCount;
	
	String welcomeitemname;
	String welcomeitempath;

	public boolean isRootPhoneFolder;
	public boolean isPhoneFolder;
	
	LinearLayoutManager mLayoutManager;

	ScrollListenerForRecyclerView listener;

	public String deviceServerID;

	private boolean isFromEditMenu;

	public int fileFragment;

	public boolean selectall_clicked;

	Activity act;
	private Dialog dialogForOpenSettings;
	HashMap<String,String> offline_menu_item;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both context and act are dereferenced here and below, so they must already be set before
        // the view is created.
        sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        sharedPreferences.getString("dedup","no");


        strDeviceID = Utility.getDeviceID(getActivity().getApplicationContext());
        strDeviceName = Build.MODEL;

        oView = inflater.inflate(R.layout.filelist_new, container,false);
        Utility.setStatusBarColor(act.getWindow(),ContextCompat.getColor(context, R.color.statusbar_color));

        // Key built from the device model and ID, e.g. model "Pixel 7" with ID "abc1" gives "Pixel
        // 7_abc1".
        fullpath_forWelcomeScreen = strDeviceName+"_"+strDeviceID;

        getActivity().invalidateOptionsMenu();

        Bundle activityData = getActivity().getIntent().getExtras();
        actionBar = ((AppCompatActivity) act).getSupportActionBar();
		
		// Every extra is optional. Fields keep their defaults when the activity was started
		// without extras.
		if(activityData != null){

            this.strSelectedDrivePath = activityData.getString("drivepath");
            this.strSelectedDriveName = activityData.getString("drivename");
            this.device_id = activityData.getString("device_id");
			this.isFromSearch = activityData.getString("category");
            this.isFromSignup = activityData.getBoolean("isFromSignup");
            this.deviceServerID = activityData.getString("deviceServerID");
            // A non-empty deviceServerID replaces the device_id extra. A null or empty one leaves
            // device_id as passed.
            if (deviceServerID != null && !deviceServerID.isEmpty()) {
                device_id = deviceServerID;
            }

        }

        // Snapshot the welcome item before the defaults below can replace an empty name or path.
        if(isFromSearch!=null && isFromSearch.equals("welcome")){
            welcomeitemname = strSelectedDriveName;
            welcomeitempath = strSelectedDrivePath;
        }

        // pathToDisplay is set only for a real path. An empty or null path becomes "/" and leaves
        // pathToDisplay unchanged.
        if ((strSelectedDrivePath != null) && !strSelectedDrivePath.equalsIgnoreCase("")) {
			pathToDisplay = strSelectedDrivePath;
		} else {
			strSelectedDrivePath = "/";
		}
		// Taken after the "/" default, so strSearchRoot and strRootPhotoPath are never null.
		strSearchRoot = strSelectedDrivePath;
		if ((strSelectedDriveName == null) || strSelectedDriveName.equalsIgnoreCase("")){
		    this.strSelectedDriveName = getResources().getString(R.string.idrive_menu);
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
              startActivity(new Intent(context,DownloadsListActivity.class));
            }
        });

        dummyView = (ImageView) oView.findViewById(R.id.dummyview);
		dummyView.setVisibility(View.GONE);

		but_restore = (Button) oView.findViewById(R.id.id_restore);
        but_restore.setTransformationMethod(null);

        but_select_all = (Button) oView.findViewById(R.id.id_selectall);
        but_select_all.setTransformationMethod(null);

        img_cancel_restore = (ImageView) oView.findViewById(R.id.id_download_cancel);
        restoringCountText = (TextView) oView.findViewById(R.id.progressText);

        strSyncEnabled = sharedPreferences.getString("syncEnabled","");

		swipeView = (SwipeRefreshLayout) oView.findViewById(R.id.swipe_container);
		
		swipeView.setOnRefreshListener(this);
		swipeView.setColorSchemeColors(Color.parseColor("#f05d5a"),
				Color.parseColor("#ecb24e"),
				Color.parseColor("#0086cb"),
				Color.parseColor("#a685b4"));

        // The bottom progress strip shows only while the download queue count is above zero.
        long qCount = Utility.getAllFilesForDownload_count(act, "0");
        if(qCount > 0){
            restoring_bottom_layout.setVisibility(View.VISIBLE);
        }else{
            restoring_bottom_layout.setVisibility(View.GONE);
        }

        offline_menu_item = new HashMap<>();


        img_cancel_restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(22);
            }
        });

		// This button's action depends on its current label: paste, move, or select/deselect all.
		// Labels are compared with the resource strings, so any text change must keep them
		// identical.
		but_select_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                Cursor cursor;
                if (but_select_all.getText().equals(getActivity().getApplicationContext().getResources().getString(R.string.paste))) {
                    // Pasting into a device category folder (photos, videos, music, apps, other
                    // files) is refused. The name match ignores case.
                    if(isPhoneFolder && (strSelectedDriveName.equalsIgnoreCase("photos") || strSelectedDriveName.equalsIgnoreCase("other files")
							|| strSelectedDriveName.equalsIgnoreCase("videos") || strSelectedDriveName.equalsIgnoreCase("music")
							|| strSelectedDriveName.equalsIgnoreCase("apps"))) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_PASTE_DEVICE_FOLDER, Toast.LENGTH_SHORT).show();
                    } else {
                        copy_paste();
                        isMove = false;
                    }
                } else if (but_select_all.getText().equals(getActivity().getApplicationContext().getResources().getString(R.string.move))) {
                    // Same category folder check as for paste, applied to move.
                    if(isPhoneFolder && (strSelectedDriveName.equalsIgnoreCase("photos") || strSelectedDriveName.equalsIgnoreCase("other files")
                            || strSelectedDriveName.equalsIgnoreCase("videos") || strSelectedDriveName.equalsIgnoreCase("music")
                            || strSelectedDriveName.equalsIgnoreCase("apps"))) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_PASTE_DEVICE_FOLDER, Toast.LENGTH_SHORT).show();
                    } else {
                        move_paste();
                        isMove = false;
                    }
                } else {
                    // selectall_clicked is set here and cleared just before callSelectAll. It
                    // therefore stays true only when the permission request path is taken or an
                    // exception interrupts.
                    cursor = myListAdapter.getCursor();
                    selectall_clicked =  true;


                    fileDb = new FileInfoDB(getActivity().getApplicationContext());
                    isRootPhoneFolder =fileDb.isPhoneFolder(strSelectedDrivePath);

                    try {
                        // When every item is already checked, this acts as deselect all. Only the
                        // first checkbox view found is unchecked directly. The rest redraw through
                        // notifyDataSetChanged below.
                        if (myListAdapter.getItemCount() == (myListAdapter.checkBoxMap.size())) {
                            myListAdapter.checkBoxMap.clear();
                            CheckBox checkBox = (CheckBox) listView.findViewById(R.id.id_checkBox);
                            if (checkBox != null) {
                                checkBox.setChecked(false);
                            }
                            resfolderCount = 0;
                            but_select_all.setText(R.string.restore_select_all);
                        }
                        else {
                            // collect the permissions still needed to restore the listed folders
                            ArrayList<String> restorePermissionList = new ArrayList<String>();
                            // Scan every listed row for the write permissions a restore would
                            // need. Each permission is added at most once, whatever the number of
                            // rows.
                            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                                do {

                                    String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                                    cursor.getColumnIndex("devicetype");
                                    // A "/" is appended to the reference folder before the
                                    // phone-folder test.
                                    String referenceFolder = cursor.getString(cursor.getColumnIndex("referencefolder")) + "/";
                                    // For phone-folder entries the permission depends on the
                                    // folder name. Names here are matched exactly, including case.
                                    // Any other entry needs external storage write access.
                                    if (Utility.isPhoneFolder(referenceFolder, DeviceList.getDeviceList(act))) {
                                        if (fileName.equals("Contacts")) {
                                            if (PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CONTACTS) == false) {
                                                if (!restorePermissionList.contains(Manifest.permission.WRITE_CONTACTS)) {
                                                    restorePermissionList.add(Manifest.permission.WRITE_CONTACTS);
                                                }
                                            }
                                        } else if (fileName.equals("Calendar")) {
                                            if (PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALENDAR) == false) {
                                                if (!restorePermissionList.contains(Manifest.permission.WRITE_CALENDAR)) {
                                                    restorePermissionList.add(Manifest.permission.WRITE_CALENDAR);
                                                }
                                            }
                                        } else if (fileName.equals("Photos") ||
                                                fileName.equals("Videos") ||
                                                fileName.equals("Music") ||
                                                fileName.equals("Apps") ||
                                                fileName.equals("Other Files")) {
                                            if (PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
                                                if (!restorePermissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                                    restorePermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                                }
                                            }
                                        } else if (fileName.equals("Call Logs")) {
                                            if (PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALL_LOG) == false) {
                                                if (!restorePermissionList.contains(Manifest.permission.WRITE_CALL_LOG)) {
                                                    restorePermissionList.add(Manifest.permission.WRITE_CALL_LOG);
                                                }
                                            }
                                        } else if (fileName.equals("SMS")) {
                                            if (PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_SMS) == false) {
                                                if (!restorePermissionList.contains(Manifest.permission.READ_SMS)) {
                                                    restorePermissionList.add(Manifest.permission.READ_SMS);
                                                }
                                            }
                                        }
                                    } else {
                                        if (PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
                                            if (!restorePermissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                                restorePermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                            }
                                        }
                                    }
                                }
                                while (cursor.moveToNext());
                            }

                            // Ask for permissions only when something is missing and the current
                            // path is a phone folder root. Otherwise selection proceeds at once.
                            // fileFragment is the request code the permission result comes back
                            // with.
                            if (restorePermissionList.size() > 0 && isRootPhoneFolder) {
                                String[] permissions = new String[restorePermissionList.size()];
                                for (int i = 0; i < restorePermissionList.size(); i++) {
                                    permissions[i] = restorePermissionList.get(i);
                                }
                                if (PermissionUtils.shouldShowRequestPermissionRationale(act, permissions)) {
                                    ActivityCompat.requestPermissions(act, permissions, fileFragment);
                                } else {
                                    ActivityCompat.requestPermissions(act, permissions, fileFragment);
                                }
                            } else {
                                // Keys handed to callSelectAll. All values are empty strings.
                                HashMap<Integer, String> commonActionMap = new HashMap<Integer, String>();
                                commonActionMap.put(1,"");
                                commonActionMap.put(2,"");
                                commonActionMap.put(7,"");
                                commonActionMap.put(8,"");
                                commonActionMap.put(9,"");
                                commonActionMap.put(0,"");
                                commonActionMap.put(4,"");
                                commonActionMap.put(6,"");
                                commonActionMap.put(5,"");
                                selectall_clicked = false;
                                callSelectAll(cursor, commonActionMap);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The label reflects the state after the toggle: deselect all when every item
                    // is checked, select all otherwise.
                    if(myListAdapter.getItemCount() == (myListAdapter.checkBoxMap.size())){
                        but_select_all.setText(R.string.restore_deselect_all);
                    }
                    else{
                        but_select_all.setText(R.string.restore_select_all);
                    }
                    myListAdapter.notifyDataSetChanged();
                }
			}
		});
		
		but_restore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // During a copy or move this button reads as cancel and ends that mode instead of
                // restoring.
                if (but_restore.getText().equals(getActivity().getApplicationContext().getResources().getString(R.string.cancel))) {
                    handleCasesAfterCopyOrMove();
                } else {
                    Cursor cursor = myListAdapter.getCursor();
                    String deviceType;
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                deviceType = cursor.getString(cursor.getColumnIndex("devicetype"));
                                cursor.getString(cursor.getColumnIndex("filename"));
                                if (deviceType.equalsIgnoreCase("android")
                                        || deviceType.equalsIgnoreCase("iphone")
                                        || deviceType.equalsIgnoreCase("ipad")
                                        || deviceType.equalsIgnoreCase("ipod touch")) {
                                } else if (deviceType.equalsIgnoreCase("WindowsPhone")) {
                                }
                            } while (cursor.moveToNext());
                        }

                        // A restore starts only with at least one checked item. Starting it also
                        // closes any open action mode.
                        if (myListAdapter.checkBoxMap.size() > 0) {
                            callRestoreAllFilesFolders(false,"");
                            if(oActionMode != null)
                                oActionMode.finish();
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
		titleProgressBar = (ProgressBar) oView.findViewById(R.id.title_progress_bar);

		// The list starts in the "fetching" state with the title progress bar on, until the loader
		// delivers rows.
		textMiddle.setText(R.string.fetching_backed_up_files);
		textMiddle.setVisibility(View.VISIBLE);
		textNoFile.setVisibility(View.GONE);
		
		// show welcome dialog for new signup
		if (isFromSignup) {
			showDialog(1);
		}
		titleProgressBar.setVisibility(ProgressBar.VISIBLE);
		
		
		// The path line is shown only below the root. "/" and "" hide it.
		if ((!strSelectedDrivePath.equals("/")) && (!strSelectedDrivePath.equals(""))) {
			filePathView.setVisibility(View.VISIBLE);
			filePathView.setText(strSelectedDrivePath);
		} else {
			filePathView.setVisibility(View.GONE);
		}
		
		if (strSelectedDriveName.equals(""))
			actionBar.setTitle(R.string.app_name);
		else {
			try {

				// A drive name containing this device's ID belongs to this phone. If it also
				// contains the model name, it is first renamed "My Device Backup" and isMyPhone is
				// set, then mapped through the device list.
				if(strSelectedDriveName.indexOf(strDeviceID) != -1){

					if(strSelectedDriveName.indexOf(strDeviceName) != -1){
						strSelectedDriveName = "My Device Backup";
						isMyPhone = true;
					}
                    strSelectedDriveName = getDriveNameFromDeviceList(strSelectedDriveName);
				}
				actionBar.setTitle(strSelectedDriveName);
			} catch (Exception e) {
				actionBar.setTitle(R.string.app_name);
			}
		}	
        // The adapter starts with no cursor. The loader started below supplies the rows.
        myListAdapter = new FileListAdapter_new(getActivity(), null, tinyImageFetcher,this);
        listView.setAdapter(myListAdapter);
        // The scroll listener is created once and reused when the view is recreated.
        if (listener == null) {
            listener = new ScrollListenerForRecyclerView();
        }
        listView.setOnScrollListener(listener);
        // Loader 1 is used when either refresh flag is set, loader 0 otherwise. Both flags are
        // cleared before the loader starts, so a forced refresh happens only once per flag.
        if (Utility.getFilelistRefreshPref(getActivity()) || Utility.getFilelistRefreshPrefInstagram(getActivity())) {
			if (Utility.getFilelistRefreshPref(getActivity()))
				Utility.setFilelistRefreshPref(getActivity(), false);
			if (Utility.getFilelistRefreshPrefInstagram(getActivity()))
				Utility.setFilelistRefreshPrefInstagram(getActivity(), false);
			getActivity().getSupportLoaderManager().initLoader(1, null, this);
		} else {
			getActivity().getSupportLoaderManager().initLoader(0, null, this);
		}

		countView = (TextView) oView.findViewById(R.id.id_count);
		countView.setVisibility(View.GONE);




		if(isFromSearch!=null && (isFromSearch.equalsIgnoreCase("search") || isFromSearch.equalsIgnoreCase("shortcut"))) {

			// pathToDisplay must hold a "/" here. It is cut to its parent, e.g. "/Photos/a.jpg"
			// becomes "/Photos".
			pathToDisplay = pathToDisplay.substring(0, pathToDisplay.lastIndexOf("/"));
			goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
			IDriveApplication.isAppWentToBg = false;
		}

		
		// The welcome entry opens the item saved earlier and uses the default phone name as title.
		if (isFromSearch!=null && isFromSearch.equalsIgnoreCase("welcome")) {
				
				goToFilesScreen(welcomeitemname, welcomeitempath);
				actionBar.setTitle(R.string.DEFAULT_PHONE_NAME);
				
				if ((!strSelectedDrivePath.equals("/")) && (!strSelectedDrivePath.equals(""))) {
					// Unless returning via back, the phone name is appended once, e.g. "/Pixel
					// 7_abc1" becomes "/Pixel 7_abc1/" plus the DEFAULT_PHONE_NAME text.
					if(!fromBack)
						pathToDisplay +="/"+getResources().getString(R.string.DEFAULT_PHONE_NAME);
					filePathView.setVisibility(View.VISIBLE);
					filePathView.setText(pathToDisplay);
				} else {
					filePathView.setVisibility(View.GONE);
					}
				}
		
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        
        return oView;
    }
}
