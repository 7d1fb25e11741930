package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.android10.UpdateUniqueIDInterface;
import com.dordero.android.idriveonline.calllogs.CallLogActivity;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.interfaces.AddNickNameInterface;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.DeleteDeviceFolderInterface;
import com.dordero.android.idriveonline.phone.CalendarActivity;
import com.dordero.android.idriveonline.phone.ContactActivity;
import com.dordero.android.idriveonline.sms.MySMSActivity;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DeleteFacebookBackupRequest;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.FileListAdapter_new;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Fragment that lists one drive's files and answers the many dialog and task callbacks it
 * implements. goToFilesScreen opens a drive or folder and getSortString picks the list's sort
 * order.
 */
public class FileFragment_new extends Fragment implements SwipeRefreshLayout.OnRefreshListener,LoaderManager.LoaderCallbacks<Cursor>,MultipleDeleteInterFace,CopyInterface,RenameInterface,CommonShareInterface,ExportDialogFragment.ExportInterface,
TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,com.dordero.android.idriveonline.twitter.TweetTask.TweetTaskInterface,TwitterWebviewFragment.TwitterCallBackInterface,ShareSettingInterface,
MoveInterface,DownloadProcessInterface, PagerFragmentNew.UpdateListAdapterInterface,GetTokenTask.GetTokenTaskInterface,AddNickNameInterface,DeleteDeviceFolderInterface,UpdateUniqueIDInterface{
	
	private ActionBar actionBar;
	Context context;
	/**
	 * Static, so the value is shared by every instance of this fragment.
	 */
	private static Boolean isBackPressed = false;
	private DialogFragment newFragment = null;
	public TextView filePathView = null;
	public FileListAdapter_new myListAdapter = null;
	private FileInfoDB fileDb = null;
	public String strSelectedDrivePath = "";
	public String strSelectedDriveName = "";
	public Boolean isfromWelcome,isLoadingFinished_forwelcome;
	private Boolean isbackupAll;
	public String pathToDisplay;
	public TextView textMiddle;
	public TextView textNoFile;
	public ProgressBar titleProgressBar;
	String pasteFrom;
	private TextView countView;
	public boolean fromBack, isPhoneFolder , isRootPhoneFolder ,isMyPhoneFolder;
	Activity act ;


	/**
	 * Finds the device entry that has any value equal to "/" + drive + "/" and returns its
	 * URL-decoded "Name". For drive "abc", the key is "/abc/". If the list is null or empty, or
	 * nothing matches, it returns the decoded drive itself instead.
	 */
	String getDriveNameFromDeviceList(String drive) {

		ArrayList<Hashtable<String, String>> deviceList = DeviceList
				.getDeviceList(act);

		String driveName = null;

		if (deviceList != null && deviceList.size() > 0) {
			String drivePathKey = "/" + drive + "/";

			for (Hashtable<String, String> h : deviceList) {
				if (h.containsValue(drivePathKey)) {
					driveName = h.get("Name");
					break;
				}
			}

		}

		if (driveName != null) {
			try {
				// If decoding fails, the name is returned still encoded.
				driveName = URLDecoder.decode(driveName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return driveName;
		}

		// not found in the device list: fall back to the decoded drive itself
		try {
			drive = URLDecoder.decode(drive, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drive;
	}
	
	
	/**
	 * Opens a folder in this list or, for root Contacts, Calendar, Call Logs and SMS folders, a
	 * dedicated activity. The fields are only overwritten on the plain-list path further down.
	 * pasteFrom must be non-null before this is called.
	 */
	public void goToFilesScreen(String strSelectedDriveName,String strSelectedDrivePath){

		// While copying or moving, the device folders cannot be a paste target, so only a toast is
		// shown and nothing else changes.
		if ((pasteFrom.equalsIgnoreCase("copy") || pasteFrom
				.equalsIgnoreCase("move"))
				&& (strSelectedDriveName.equals("Contacts")
						|| strSelectedDriveName.equals("Photos")
						|| strSelectedDriveName.equals("Videos")
						|| strSelectedDriveName.equals("Calendar")
						|| strSelectedDriveName.equals("Call Logs")
						|| strSelectedDriveName.equals("Other Files")
						|| strSelectedDriveName.equals("SMS") || strSelectedDriveName.equals("Apps") || strSelectedDriveName.equals("Music"))) {
			// toast error
			Toast.makeText(context, getResources()
					.getString(R.string.ERROR_PASTE_DEVICE_FOLDER),
					Toast.LENGTH_SHORT).show();

		} else { // not pasting into a device folder

		SharedPreferences pref = getActivity().getSharedPreferences(
				"IDrivePrefFile",Context.MODE_PRIVATE);
		// A missing "dedup" preference counts as "no", so the non-dedup extras are used.
		String dedupStatus = pref.getString("dedup", "no");

			// send a delete request for this device if its Facebook backup is listed as completed
			ArrayList<String> facebooklist = Utility
					.getFb_idList_withstatus(getActivity()
							.getApplicationContext(),"completed");
			String devicidentifier = Utility.getDeviceidentifier(strSelectedDriveName,
					DeviceList.getDeviceList(act));
			// One delete request is sent per matching list entry, so an id listed twice is sent
			// twice.
			for (int i = 0; i < facebooklist.size(); i++) {
				if (devicidentifier.equalsIgnoreCase(facebooklist.get(i))) {
					DeleteFacebookBackupRequest deleteFacebookBackupRequest = new
					DeleteFacebookBackupRequest(getActivity().getApplicationContext());
					// From API 14 the task runs on the thread pool, not the serial default, so it
					// does not wait behind other tasks.
					if (Build.VERSION.SDK_INT >= 14) {
						deleteFacebookBackupRequest.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,new String[] {devicidentifier }); 
					}else{
						deleteFacebookBackupRequest
							.execute(new String[] {devicidentifier });
					}

				}
			}

			myListAdapter.swapCursor(null);
			if(getActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment)!=null){
				BrandingFragment brandingFragment = new BrandingFragment();
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.id_detailfragment, brandingFragment).commit();
			}
			// Landscape lock is released here. If the welcome load has not finished, dialog 1 may
			// be shown and isfromWelcome is set. isLoadingFinished_forwelcome must be non-null
			// because it is unboxed.
			if(getActivity().getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
				isbackupAll = true;
				if(!isLoadingFinished_forwelcome){
					if(newFragment != null && !newFragment.isVisible()){
						showDialog(1);
					}
					isfromWelcome = true;
				}
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			getActivity().invalidateOptionsMenu();
			
			countView.setVisibility(View.GONE);
			// The list is emptied and the loading text shown before the new query, so stale rows
			// never appear under the new title.
			myListAdapter.swapCursor(null);
			textMiddle.setText(R.string.MESG_LOADING);
			textMiddle.setVisibility(View.VISIBLE);
			titleProgressBar.setVisibility(View.VISIBLE);
			textNoFile.setVisibility(View.GONE);
			

			if (strSelectedDriveName.equals("Contacts")
					|| strSelectedDriveName.equals("Photos")
					|| strSelectedDriveName.equals("Videos")
					|| strSelectedDriveName.equals("Calendar")
					|| strSelectedDriveName.equals("Call Logs")
					|| strSelectedDriveName.equals("Other Files")
					|| strSelectedDriveName.equals("SMS")|| strSelectedDriveName.equals("Apps")
					|| strSelectedDriveName.equals("Music")) {
				try{
					   fileDb = new FileInfoDB(getActivity()
							   .getApplicationContext());
					   // This reads the path still held in the field, not the parameter.
					   // isMyPhoneFolder is updated only when the folder is a phone folder;
					   // otherwise it keeps its earlier value. A database error leaves all flags
					   // unchanged.
					   if(isRootPhoneFolder = fileDb
								.isPhoneFolder(this.strSelectedDrivePath))
						   isMyPhoneFolder = fileDb
								.isMyPhoneFolder(this.strSelectedDrivePath);
					  }catch (Exception e) {
					   // keep the previous folder flags
					  }
			} else {
				
						isRootPhoneFolder = false;
						if(strSelectedDrivePath.indexOf("/Photos/") != -1 || strSelectedDrivePath.indexOf("/Videos/")!= -1 || strSelectedDrivePath.indexOf("/Apps/")!= -1 || strSelectedDrivePath.indexOf("/Music/")!= -1 || strSelectedDrivePath.indexOf("/Other Files/")!= -1)
						{
							try {
								final String rootPath;
								// Root is everything before the media folder name. For
								// "/dev/Photos/x", the root is "/dev/".
								if(strSelectedDrivePath.indexOf("/Photos/") != -1)
									rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Photos"));
								else if(strSelectedDrivePath.indexOf("/Videos/") != -1)
									rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Videos"));
								else if(strSelectedDrivePath.indexOf("/Apps/") != -1)
									rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Apps"));
								else if(strSelectedDrivePath.indexOf("/Music/") != -1)
									rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Music"));
								else if(strSelectedDrivePath.indexOf("/Other Files/") != -1)
									rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Other Files"));
								else
									rootPath = "";
								// This uses the fileDb from an earlier call, since this branch
								// creates a new one only below. Any exception here, including a
								// null fileDb, sets the flag to false.
								isRootPhoneFolder = fileDb
										.isPhoneFolder(rootPath);
								
								
							} catch (Exception e) {
								e.printStackTrace();
								isRootPhoneFolder = false;
							}
							
						}
						try{
							   fileDb = new FileInfoDB(getActivity()
									   .getApplicationContext());
							  // Unlike the branch above, isMyPhoneFolder is reset to false when
							  // the path is not a phone folder.
							  if(isPhoneFolder = fileDb
										.isPhoneFolder(strSelectedDrivePath))
								  isMyPhoneFolder = fileDb
										.isMyPhoneFolder(strSelectedDrivePath);
							  else
								  isMyPhoneFolder = false;
							  }catch (Exception e) {
							   // keep the previous folder flags
							  }
				
			}
			// The dedicated activities open only for root phone folders. Otherwise these names
			// fall through to the normal list below.
			if (isRootPhoneFolder && strSelectedDriveName.equals("Contacts")) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), ContactActivity.class);
				intent.putExtra("drivename", strSelectedDriveName);

				// if deduplicated, look up the device id and path, otherwise
				// pass the selected drive path.
				if (dedupStatus.equalsIgnoreCase("yes")) {

					HashMap<String, String> deviceUniqueIdforDedupUsers = Utility
							.getDeviceUniqueIdforDedupUsers(getActivity(),
									strSelectedDrivePath);
					String deviceId = deviceUniqueIdforDedupUsers
							.get("device_id");
					String drivePath = deviceUniqueIdforDedupUsers.get("path");

					intent.putExtra("device_id", deviceId);
					intent.putExtra("drivepath", drivePath);

				} else {
					intent.putExtra("device_id", "");
					intent.putExtra("drivepath", strSelectedDrivePath);
				}
				
				intent.putExtra("isrootphonefolder", isRootPhoneFolder);
				intent.putExtra("isrootmyphonefolder", isMyPhoneFolder);

				// Only the contacts intent carries a displaytype extra.
				intent.putExtra("displaytype", "contact");

				startActivity(intent);
			} else if (isRootPhoneFolder && strSelectedDriveName.equals("Calendar")) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), CalendarActivity.class);
				intent.putExtra("drivename", strSelectedDriveName);
				// if deduplicated, look up the device id and path, otherwise
				// pass the selected drive path.
				if (dedupStatus.equalsIgnoreCase("yes")) {

					HashMap<String, String> deviceUniqueIdforDedupUsers = Utility
							.getDeviceUniqueIdforDedupUsers(getActivity(),
									strSelectedDrivePath);
					String deviceId = deviceUniqueIdforDedupUsers
							.get("device_id");
					String drivePath = deviceUniqueIdforDedupUsers.get("path");

					intent.putExtra("device_id", deviceId);
					intent.putExtra("drivepath", drivePath);

				} else {
					intent.putExtra("device_id", "");
					intent.putExtra("drivepath", strSelectedDrivePath);

				}
				intent.putExtra("isrootphonefolder",isRootPhoneFolder);
				intent.putExtra("isrootmyphonefolder",isMyPhoneFolder);

				startActivity(intent);
			} else if (isRootPhoneFolder && strSelectedDriveName.equals("Call Logs")) {
				Intent intent = new Intent(getActivity(), CallLogActivity.class);
				intent.putExtra("drivename", strSelectedDriveName);
				// if deduplicated, look up the device id and path, otherwise
				// pass the selected drive path.
				if (dedupStatus.equalsIgnoreCase("yes")) {

					HashMap<String, String> deviceUniqueIdforDedupUsers = Utility
							.getDeviceUniqueIdforDedupUsers(getActivity(),
									strSelectedDrivePath);
					String deviceId = deviceUniqueIdforDedupUsers
							.get("device_id");
					String drivePath = deviceUniqueIdforDedupUsers.get("path");

					intent.putExtra("device_id", deviceId);
					intent.putExtra("drivepath", drivePath);

				} else {
					intent.putExtra("device_id", "");
					intent.putExtra("drivepath", strSelectedDrivePath);

				}
				intent.putExtra("isrootphonefolder", isRootPhoneFolder);
				intent.putExtra("isrootmyphonefolder", isMyPhoneFolder);

				startActivity(intent);
			} else if (isRootPhoneFolder && strSelectedDriveName.equals("SMS")) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), MySMSActivity.class);
				intent.putExtra("drivename", strSelectedDriveName);
				// if deduplicated, look up the device id and path, otherwise
				// pass the selected drive path.
				if (dedupStatus.equalsIgnoreCase("yes")) {

					HashMap<String, String> deviceUniqueIdforDedupUsers = Utility
							.getDeviceUniqueIdforDedupUsers(getActivity(),
									strSelectedDrivePath);
					String deviceId = deviceUniqueIdforDedupUsers
							.get("device_id");
					String drivePath = deviceUniqueIdforDedupUsers.get("path");

					intent.putExtra("device_id", deviceId);
					intent.putExtra("drivepath", drivePath);

				} else {
					intent.putExtra("device_id", "");
					intent.putExtra("drivepath", strSelectedDrivePath);

				}
				intent.putExtra("isrootphonefolder",isRootPhoneFolder);
				intent.putExtra("isrootmyphonefolder",isMyPhoneFolder);
				startActivity(intent);
			} else {
				

				// This also matches paths without a trailing slash, such as "/dev/Photos", whose
				// root is then "/dev/". A phone-folder root also marks the path itself as a phone
				// folder.
				if(!isRootPhoneFolder && (strSelectedDrivePath.indexOf("/Photos/") != -1 || strSelectedDrivePath.indexOf("/Videos/")!= -1 || strSelectedDrivePath.indexOf("/Apps/")!= -1 || strSelectedDrivePath.indexOf("/Music/")!= -1 || strSelectedDrivePath.indexOf("/Other Files/")!= -1
						|| strSelectedDrivePath.indexOf("/Photos")!= -1 || strSelectedDrivePath.indexOf("/Videos")!= -1 || strSelectedDrivePath.indexOf("/Apps")!= -1 || strSelectedDrivePath.indexOf("/Music")!= -1 || strSelectedDrivePath.indexOf("/Other Files")!= -1)){
					try {
						final String rootPath;
						if(strSelectedDrivePath.indexOf("/Photos/") != -1 || strSelectedDrivePath.indexOf("/Photos") != -1)
							rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Photos"));
						else if(strSelectedDrivePath.indexOf("/Videos/") != -1 || strSelectedDrivePath.indexOf("/Videos") != -1)
							rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Videos"));
						else if(strSelectedDrivePath.indexOf("/Apps/") != -1 || strSelectedDrivePath.indexOf("/Apps") != -1)
							rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Apps"));
						else if(strSelectedDrivePath.indexOf("/Music/") != -1 || strSelectedDrivePath.indexOf("/Music") != -1)
							rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Music"));
						else if(strSelectedDrivePath.indexOf("/Other Files/") != -1 || strSelectedDrivePath.indexOf("/Other Files") != -1)
							rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Other Files"));
						else
							rootPath = "";
						isRootPhoneFolder = fileDb
								.isPhoneFolder(rootPath);
						if(isRootPhoneFolder)
							isPhoneFolder = true;
						
						
					} catch (Exception e) {
						e.printStackTrace();
						isRootPhoneFolder = false;
					}  
					
				}
				countView.setVisibility(View.GONE);
				
				// The fields change only on this branch. When a dedicated activity opens, they
				// keep the previous folder.
				this.strSelectedDrivePath = strSelectedDrivePath;
				this.strSelectedDriveName = strSelectedDriveName;

				// Show root folder when drivepath is empty
				if (strSelectedDrivePath == null
						|| strSelectedDrivePath.equalsIgnoreCase(""))
					this.strSelectedDrivePath = "/";

				if (this.strSelectedDriveName == null
						|| this.strSelectedDriveName.equalsIgnoreCase(""))
					this.strSelectedDriveName = "IDrive";

				// A trailing slash is stripped except on the root. "/dev/Photos/" becomes
				// "/dev/Photos", and "/" stays "/".
				if (this.strSelectedDrivePath.length() > 1
						&& this.strSelectedDrivePath.endsWith("/"))
					this.strSelectedDrivePath = this.strSelectedDrivePath.substring(0,
							this.strSelectedDrivePath.lastIndexOf("/"));

				// Title and breadcrumb depend on the flags: the current device's phone folder,
				// another device's phone folder, or an ordinary folder.
				if(isPhoneFolder && isMyPhoneFolder){						 
					 if(isRootPhoneFolder){
						 actionBar.setTitle(Utility.truncateText(Utility.truncateText(this.strSelectedDriveName)));
					  if(this.strSelectedDrivePath.equals("/") || this.strSelectedDrivePath.equals("")){
						  filePathView.setVisibility(View.GONE);
					  }
					  else
					  {
						  // The breadcrumb grows only on forward navigation. When fromBack is set,
						  // pathToDisplay is shown as it already is.
						  if(!fromBack)
						  pathToDisplay += "/"+Utility.truncateText(Utility.truncateText(this.strSelectedDriveName));
						  filePathView.setVisibility(View.VISIBLE);
					   filePathView.setText(pathToDisplay);
					  }
					 }
					 else{
						 actionBar.setTitle(Utility.truncateText(Utility.truncateText(getResources().getString(R.string.DEFAULT_PHONE_NAME))));
						  if(this.strSelectedDrivePath.equals("/") || this.strSelectedDrivePath.equals("")){
							  filePathView.setVisibility(View.GONE);
						  }
						  else
						  {
							  if(!fromBack)
							  pathToDisplay += "/"+Utility.truncateText(Utility.truncateText(getResources().getString(R.string.DEFAULT_PHONE_NAME)));
							  filePathView.setVisibility(View.VISIBLE);
						   filePathView.setText(pathToDisplay);
						  }
					 }
				  }
				  else if(isPhoneFolder && !isMyPhoneFolder){
				  
				  actionBar.setTitle(Utility.truncateText(Utility.getPhoneName(this.strSelectedDriveName, DeviceList.getDeviceList(act))));
				  if(this.strSelectedDrivePath.equals("/") || this.strSelectedDrivePath.equals("")){
					  filePathView.setVisibility(View.GONE);
				  }
				  else
				  {
					  // The else binds to the inner if. An empty breadcrumb starts with "/" and
					  // the phone name; otherwise the existing text is passed through getPhoneName
					  // and the new name is appended. pathToDisplay must be non-null here.
					  if(!fromBack)
						  if(pathToDisplay.equals(""))
							  pathToDisplay += "/"+Utility.truncateText(Utility.getPhoneName(this.strSelectedDriveName, DeviceList.getDeviceList(act)));
						  else
							  pathToDisplay = Utility.getPhoneName(pathToDisplay, DeviceList.getDeviceList(act))+"/"+Utility.truncateText(Utility.getPhoneName(this.strSelectedDriveName, DeviceList.getDeviceList(act)));
					  filePathView.setVisibility(View.VISIBLE);
				   filePathView.setText(pathToDisplay);
				  }
				  
				  
				  }
				  else{
					  // In paste mode, the title shows the copy or move target prompt instead of
					  // the folder name.
					  if(pasteFrom.equalsIgnoreCase("copy"))
						  actionBar.setTitle(R.string.copy_to);
					  else if(pasteFrom.equalsIgnoreCase("move"))
						  actionBar.setTitle(R.string.move_to);
					 else
						  actionBar.setTitle(Utility.truncateText(Utility.truncateText(this.strSelectedDriveName)));
					  if(this.strSelectedDrivePath.equals("/") || this.strSelectedDrivePath.equals("")){
						  filePathView.setVisibility(View.GONE);
					  }
					  else
					  {
						  if(!fromBack)
							  pathToDisplay += "/"+Utility.truncateText(Utility.truncateText(this.strSelectedDriveName));
							  filePathView.setVisibility(View.VISIBLE);
					   filePathView.setText(pathToDisplay);
					  }
				  
				  } 
				  
				  if(isBackPressed)
				  {
					  refreshLoader("",0);
				  }
				  else
					  refreshLoader("",0);
				getActivity().invalidateOptionsMenu();
			}

		}

	}
	
	/**
	 * "SORTA2Z" selects getDefaultSort. Any other value, including an unknown one, selects
	 * getLmdSort.
	 */
	private String getSortString() {

		String sort_method = Utility.getSortTechnique(getActivity()
				.getApplicationContext());

		if (sort_method.equalsIgnoreCase("SORTA2Z")) {
			String default_sort_string_az = getDefaultSort();
			return default_sort_string_az;
		} else {
			String default_sort_string_lmd = getLmdSort();
			return default_sort_string_lmd;
		}

	}
	
}
