package com.dordero.android.idriveonline.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.AccessToken;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.idriveonline.FbFriendShareActivity;
import com.dordero.android.idriveonline.MyDialogfileFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ShareType;
import com.dordero.android.idriveonline.activities.ShareAddCollaboratorsActivity;
import com.dordero.android.idriveonline.adapters.SyncFileListAdapter;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterPostDialog;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ClipboardInterface;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.EmailInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.RenameTask;
import com.dordero.android.idriveonline.util.SendNotificationTask;
import com.dordero.android.idriveonline.util.ShareInfo;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.ShareTask;
import com.dordero.android.idriveonline.util.Utility;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

public class SyncFileListFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Cursor>, MultipleDeleteInterFace,CopyInterface, RenameInterface,CommonShareInterface,ExportDialogFragment.ExportInterface,TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,TweetTask.TweetTaskInterface,TwitterWebviewFragment.TwitterCallBackInterface,ShareSettingInterface, MoveInterface,DownloadProcessInterface,PagerFragmentNew.UpdateListAdapterInterface,GetTokenTask.GetTokenTaskInterface, PagerFragmentOtherFiles.UpdateListAdapterInterface {

	Intent imageReturnedIntent;
	private ShareDialog shareDialog = null;		
	Context context;
	ShareTask shareTask;
	ShareType shareType;
	OnItemSelectedListener mListener;
	public SyncFileListAdapter myListAdapter = null;
	public String strSelectedDrivePath = "";
	boolean isLoading = false;
	public TextView textMiddle = null;
	public TextView textNoFile = null;
	public ProgressBar titleProgressBar = null;
	private TextView countView = null;
	private RenameTask renameTask = null;
	
	public LinearLayout restoring_bottom_layout=null;
	private int itemPostion = 0;
	Activity act = null;	
	private boolean loadingStarted = false;
	String strComponentSelectedName = "";
	
	public String getURLforI_Thmb(String strCacheFileName, String fileparentPath, String componentId)
	{
		SharedPreferences settings = getActivity().getSharedPreferences(
		        "IDrivePrefFile", 0); 
		String decSplCode=settings.getString("encpassword","");
		String sUsername = settings.getString("idrivesync_username", "");
		String sPassword = settings.getString(
				"idrivesync_password", "");	
		String sServerName = settings.getString("idrive_sync_server_address", "");
		if(decSplCode==null)
			decSplCode="";
		if(decSplCode!=null && !decSplCode.equalsIgnoreCase("") )
			decSplCode = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), decSplCode);
		
		String strCurrentVersion = "";
		
		strCurrentVersion =Utility.getFileVersion(getActivity().getApplicationContext(), strCacheFileName, fileparentPath, true);
		MD5.md5(fileparentPath+strCacheFileName+componentId);
		String filePath = fileparentPath;
		
		StringBuilder UrlToSend = new StringBuilder();
		if(filePath.endsWith("/")){
			filePath = filePath + strCacheFileName;
		}
		else{
			filePath = filePath + "/" + strCacheFileName;
		}
		String UrlString = "";
		try {
			UrlToSend = UrlToSend.append("https://")
				.append(sServerName)
				.append("/sc/evs/getThumbnail?")
				.append("uid=").append(URLEncoder.encode(sUsername, "UTF-8"))
				.append("&pwd=").append(URLEncoder.encode(sPassword, "UTF-8"))
				.append("&p=").append(URLEncoder.encode(filePath, "UTF-8"))
				.append("&thumbnail_type=I")
				.append("&version=").append(strCurrentVersion)
				.append("&pvtkey=").append(URLEncoder.encode(decSplCode, "UTF-8"));
			UrlString = UrlToSend.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return UrlString;	
	}
	
	public Boolean isLoading()
	{
		return loadingStarted;
	}

	public Boolean refreshLoader(String userName,int loaderID) {
		
		Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
		PagerFragmentNew pn = new PagerFragmentNew();
		if(fragment != null && fragment.getClass() == pn.getClass()){
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {                    
			    ft.detach(prev);
			}
		}
		
		countView.setVisibility(View.GONE);		
		getActivity().getSupportLoaderManager().restartLoader(loaderID, null, this);
		
		if( Utility.getAllFilesForDownload_count(act, "1")>0){
			   
			   restoring_bottom_layout.setVisibility(View.VISIBLE);
		   }else{
			   
			   restoring_bottom_layout.setVisibility(View.GONE);
		   }
		
		if(myListAdapter.getItemCount() == 0){
			textMiddle.setVisibility(View.VISIBLE);
			textMiddle.setText(R.string.MESG_LOADING);																	
			titleProgressBar.setVisibility(View.VISIBLE);
			textNoFile.setVisibility(View.INVISIBLE);				
		}

		return true;
	}
	
	private void showShareDialog(){
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
		    ft.detach(prev);
		}
		MyDialogfileFragment sharedFileDialog = new MyDialogfileFragment(this, getActivity(),10);
		sharedFileDialog.show(ft, "dialog");
    }	
	
	@Override
	public void onTaskRenameCompleted() {
		{					
			removeDialog(2);				
			String strRename = renameTask.getResult();

			if (strRename.equalsIgnoreCase("SUCCESS")) {
				
				SendNotificationTask notificationTask = new SendNotificationTask(
						getActivity().getApplicationContext());
				notificationTask.execute("", "1006");
				
				Utility.changeFileFromCacheForRename(getActivity().getApplicationContext(), 
						strSelectedDrivePath, 
						renameTask.getOldName(), 
						renameTask.getNewName());
				Utility.updateFileDataForRename(getActivity().getApplicationContext(), 
						renameTask.getNewName(), 
						renameTask.getOldName(), 
						strSelectedDrivePath, 
						renameTask.getNewPath(),
						true);
				
				OfflineUtility.updateFileReName(getActivity().getApplicationContext(),
						renameTask.getNewName(),
						renameTask.getOldName(),
						strSelectedDrivePath,
						renameTask.getNewPath(),
						"1");
				
				OfflineUtility.changeFileFromSDcardForRename(getActivity().getApplicationContext(), 
						strSelectedDrivePath, 					
						renameTask.getOldName(), 
						renameTask.getNewName(),
						"1");
				refreshLoader("",0);
				if(Utility.isTabletDevice(getActivity()))
					mListener.updatePagerFragment(itemPostion,"sync",renameTask.getNewName());
				else
					mListener.updatePagerFragment(itemPostion,"sync");
				Toast.makeText(getActivity().getApplicationContext(), R.string.SUCCESS_RENAME_FOLDER, Toast.LENGTH_SHORT).show();	
			} 
			else if (strRename.equals("")) {									
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.ERROR_RENAME,
						Toast.LENGTH_SHORT).show();										
			}
			else if ((strRename.toLowerCase().indexOf("invalid username or password") != -1) 
					|| (strRename.equalsIgnoreCase("INVALID PASSWORD") )) {
				Utility.deleteAlldata(getActivity().getApplicationContext());					
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.ERROR_PASSWORD_CHANGE));
			} 
			else if (strRename.indexOf("INVALID SERVER ADDRESS") != -1) {								
				getServerThreadCall();
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.ERROR_INVALID_SERVER));
			}
			else if (strRename.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.accountnotyetconfigured));
			}
			else if (strRename.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.MSG_AUTHEHTICATION_FAILED));
			}
			else if (strRename != null && strRename.indexOf("ACCOUNT IS BLOCKED") !=-1) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.account_blocked));
			}
			else if (strRename.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.try_to_access_cancelled_account));
			}
			else if (strRename.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				Utility.showLongToast(getActivity().getApplicationContext(),getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			}
			else if (strRename.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.server_error_connection_msg));
			}
			else
			{	
				Toast.makeText(getActivity().getApplicationContext(),
						strRename,
						Toast.LENGTH_SHORT).show();										
			}
		} 		
	}

	
	@Override
	public void showProgressForRenameTask() {
		showDialog(2);	
	}
	
	@Override
	public void copyPublicLink() {
		shareType = ShareType.COPY_PUBLIC_LINK;
		launchShareTask("", "");
	}

	@Override
	public void emailLink() {
		shareType = ShareType.NORMAL_SHARE;
		onShareSettingDilaogClosed("NO", "");
	}
	
	@Override
	public void postOnWall() {
		shareType = ShareType.POST_ON_WALL;
		launchShareTask("", "");	
	}
	
	@Override
	public void postOnFriendWall() {
		shareType = ShareType.POST_ON_FRIENDS_WALL;
	}
	
	@Override
	public void twtMesg() {
		shareType = ShareType.TWEET;
		authenticateWithTwitter();
	}

	void sendDataForShare(ActionMode mode) {
				if(myListAdapter.checkBoxMap.size() > 0) {	
					if(myListAdapter.checkBoxMap.size() == 1){
						ArrayListContainer.setFilesForShare(null);
						Iterator<String> iterator  = myListAdapter.checkBoxMap.keySet().iterator();
						
						while (iterator.hasNext()) 
						{
							String strTemp = iterator.next();
							HashMap<String, String> fileDetails = myListAdapter.checkBoxMap.get(strTemp);
							ArrayListContainer.getFilesForShare().add(new ShareInfo(strTemp,
									fileDetails.get("filetype").toString(),
									fileDetails.get("filename").toString(),
									fileDetails.get("filethumb").toString(),
									fileDetails.get("fileversion").toString(),
									"1", ""));
						}
					}
					else{
						shareType = ShareType.NORMAL_SHARE;
					// several files are shared through the normal share
					ArrayListContainer.setFilesForShare(null);	
					int i = 0;
					Iterator<String> iterator  = myListAdapter.checkBoxMap.keySet().iterator();
					

					while (iterator.hasNext()) 
					{
						String strTemp = iterator.next();
						HashMap<String, String> fileDetails = myListAdapter.checkBoxMap.get(strTemp);
						ArrayListContainer.getFilesForShare().add(i,new ShareInfo(strTemp,
								fileDetails.get("filetype").toString(),
								fileDetails.get("filename").toString(),
								fileDetails.get("filethumb").toString(),
								fileDetails.get("fileversion").toString(),
								"1", ""));
						i++;
						
					}
				}
					
					Intent intent = new Intent(getActivity().getApplicationContext(), ShareAddCollaboratorsActivity.class);
					intent.putExtra("isFromSync", true);
					startActivityForResult(intent, 331);
					
					mode.finish();
			} else {
				Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_SHARE));
			}
	}
	
	public void shareCallBack(){
		shareHandler.sendEmptyMessageDelayed(0, ShareTask.DELAY);
	}
	
	void showExportDialog(Bundle cBundle){
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("exportdialog");
			if (prev != null) {
			    ft.detach(prev);
			}
			ExportDialogFragment sharedFileExportDialog = new ExportDialogFragment();
			sharedFileExportDialog.setArguments(cBundle);
			sharedFileExportDialog.setTargetFragment(this, 4000);
			sharedFileExportDialog.show(ft, "exportdialog");
	  }
	
	public void removeExportDialog(){
		try{
	    	DialogFragment fragment = (DialogFragment)
	                getFragmentManager().findFragmentByTag("exportdialog");
	        if (fragment != null)
	            fragment.dismiss();	        
		}catch (Exception e) {
		}
	}
	
	@Override
	public void doSomethingWithReceivedIntent(Intent imageReturnedIntent) {
		removeExportDialog();
		this.imageReturnedIntent = imageReturnedIntent;
		Bundle extras = imageReturnedIntent.getExtras();
		
		strComponentSelectedName = extras.getString("name");
		String canView = extras.getString("sharecanview");
		String password = extras.getString("sharepassword");
		launchShareTask(canView, password);
		if(strComponentSelectedName.indexOf("facebook")!=-1)
			shareType = ShareType.POST_ON_WALL;
		
	}
	
	private void launchShareTask(String canView, String password){
		
		showDialog(11);
		shareTask = new ShareTask(getActivity(),this, false);
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, canView, password);
		} else {
			shareTask.execute(canView, password);
		}
	}

	
	@Override
	public void onShareTaskCompleted(String[] recipients) {
		
		removeDialog(11);
		String output = shareTask.getResult();
		if(output == null) {
			
			Utility.showToast(context, context.getResources().getString(R.string.ERROR_EXCEPTION));
			return;
		}
		
		if (output != null && output.equalsIgnoreCase("SUCCESS")) {
			String shareLink = shareTask.getShareLink();
			String path = shareTask.getPath();
			String filetype = shareTask.getFileType();
			String isSyncFile = shareTask.get_isSyncFile();
			String deviceServerId = shareTask.getDeviceServerId();
			
			if(shareType == ShareType.POST_ON_WALL){
				
				int indexOfFirstSlach = path.lastIndexOf("/");
				String strFileName = path.substring(indexOfFirstSlach+1);
				showFBPostDialog(path, filetype, strFileName, shareLink, isSyncFile, deviceServerId);
			}else if(shareType == ShareType.POST_ON_FRIENDS_WALL){
				int indexOfFirstSlach = path.lastIndexOf("/");
				String strFileName = path.substring(indexOfFirstSlach+1);
				showFacebookFriendList(path, filetype, strFileName, shareLink, isSyncFile);
			}else if(shareType == ShareType.COPY_PUBLIC_LINK){
				ClipboardInterface.copyLink(context.getApplicationContext(), shareLink);
			}else if(shareType == ShareType.TWEET){
				showTwitterPostDialog(shareLink);
			}else if(shareType == ShareType.NORMAL_SHARE){
				EmailInterface.openMailIntentForShare(imageReturnedIntent.getComponent(), context.getApplicationContext(), recipients);
			}

		} else {
			if (output != null && ((output.toLowerCase().indexOf("invalid username or password") != -1) 
				|| (output.equalsIgnoreCase("INVALID PASSWORD") ))) {
				Utility.deleteAlldata(context);
				
				Utility.showToast(context,getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE)); 
			} else if (output != null && output.indexOf("INVALID SERVER ADDRESS") != -1) {
				getServerThreadCall();
				Utility.showToast(context,getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
			}
			else if (output != null && output.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				Utility.deleteAlldata(context);
				
				Utility.showToast(context,getActivity().getResources().getString(R.string.accountnotyetconfigured));
			}
			else if (output != null && output.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.deleteAlldata(context);
				
				Utility.showToast(context,getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			}else if (output.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				Utility.showLongToast(context,getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			}else if (output.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				Utility.showToast(context,getResources().getString(R.string.server_error_connection_msg));
			}
			else if (output != null && !output.equalsIgnoreCase("")) {
				Utility.showToast(context, output);
			}
		}
		
	}

	private String getImageURL(String filename, String filepath, String txtSyncFile, String filetype, String version, String deviceid) {
		SharedPreferences settings = getActivity().getApplicationContext()
		.getSharedPreferences("IDrivePrefFile", 0);

		String username;
		String password;
		String servername;
		
		if(txtSyncFile.equalsIgnoreCase("1")){
			servername = settings.getString("idrive_sync_server_address", "");
			username = settings.getString("idrivesync_username", "");
			password = settings.getString("idrivesync_password", "");
		}else{
			username = settings.getString("username", "");
			password = settings.getString("password", "");
			servername = settings.getString("servername", "");
		}
		String baseURL = "https://" + servername + "/sc/evs/getThumbnail";
		
		// encoded path; stays null for dedup servers unless it is a sync file
		String encodedPath = null;
		try {
			if(!Utility.isDedubServer(context).equalsIgnoreCase("yes")){
				if(filepath.endsWith("/"))
					encodedPath = URLEncoder.encode(filepath + filename, "UTF-8");
				else
					encodedPath = URLEncoder.encode(filepath + "/" + filename, "UTF-8");
			}else if(txtSyncFile.equalsIgnoreCase("1")){
				if(filepath.endsWith("/"))
					encodedPath = URLEncoder.encode(filepath + filename, "UTF-8");
				else
					encodedPath = URLEncoder.encode(filepath + "/" + filename, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		username = URLEncoder.encode(username);
		password = URLEncoder.encode(password);
		
		String UrlString;
		if(deviceid == null || deviceid.isEmpty()){
			UrlString = new StringBuilder().append(baseURL)
			.append("?uid=").append(username)
			.append("&pwd=").append(password)
			.append("&p=").append(encodedPath)
			.append("&thumbnail_type=I")
			.append("&version=").append(version).toString();
			
		}else{
			String filePathforDedubUsers = Utility.getFilePathforDedupUsers(filepath.endsWith("/") ? filepath + filename : filepath + "/" + filename);
			try {
				filePathforDedubUsers = URLEncoder.encode(filePathforDedubUsers, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			UrlString = new StringBuilder().append(baseURL)
			.append("?uid=").append(username)
			.append("&pwd=").append(password)
			.append("&p=").append(filePathforDedubUsers)
			.append("&thumbnail_type=I")
			.append("&version=").append(version)
			.append("&device_id=").append(deviceid).toString();
		}
		return UrlString;
	}
	
	//To share files on facebook
	void showFBPostDialog(String fileName, String filetype, String filepath, String fileLink, String txtSyncFile, String version) {
					ShareLinkContent content = null;
					try{
					if (ShareDialog.canShow(ShareLinkContent.class)) {
					     content = new ShareLinkContent.Builder()
					            .setContentUrl(Uri.parse(fileLink))
					            .build();
					    shareDialog.show(content);
					}
					}catch (Resources.NotFoundException ex) {
						ex.printStackTrace();
					}
	}   
	
	 private boolean hasPublishPermission() {
			AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
			return currentAccessToken != null && currentAccessToken.getPermissions().contains("publish_actions");
	    }

	void showTwitterPostDialog(String result){
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("twitterpostdialog");
		if (prev != null) {
		    ft.detach(prev);
		}
		TwitterPostDialog mTwitterPostDialog = new TwitterPostDialog(getActivity(), result, this);
		mTwitterPostDialog.show(ft, "twitterpostdialog");
    }
	
	void removeTwitterPostDialog(){
		try{
	    	DialogFragment fragment = (DialogFragment) getFragmentManager().findFragmentByTag("twitterpostdialog");
	        if (fragment != null)
	            fragment.dismiss();	        
		}catch (Exception e) {
		}
	}

	void showFacebookFriendList(String fileName, String filetype, String filepath, String fileLink, String txtSyncFile){
		Intent intent = new Intent(getActivity(), FbFriendShareActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("filepath", fileName);
		mBundle.putString("filetype", filetype);
		mBundle.putString("fileName", filepath);
		mBundle.putString("fileLink", fileLink);
		mBundle.putString("isSyncFile", txtSyncFile);
		intent.putExtras(mBundle);
		startActivity(intent);
	 }


}
