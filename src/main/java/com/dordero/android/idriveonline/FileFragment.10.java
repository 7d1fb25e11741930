package com.dordero.android.idriveonline;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.facebook.android.Facebook;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.TargetFragmentInterface;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterPostDialog;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ClipboardInterface;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.EmailInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FbPostDialog;
import com.dordero.android.idriveonline.util.FileListAdapter;
import com.dordero.android.idriveonline.util.FolderDetailsTask;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.MyFacebook;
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
import java.util.Set;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FileFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		SwipeRefreshLayout.OnRefreshListener,
		PagerFragment.UpdateListAdapterInterface,
		CommonShareInterface,
		TweetTask.TweetTaskInterface,
		TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TwitterWebviewFragment.TwitterCallBackInterface, CopyInterface,
		DownloadProcessInterface, ExportDialogFragment.ExportInterface,
		GetTokenTask.GetTokenTaskInterface,
		MoveInterface, MultipleDeleteInterFace, RenameInterface
	,ShareSettingInterface{
	public FileListAdapter myListAdapter = null;
	public String strSelectedDrivePath = "";
	boolean isLoading = false;
	public TextView textMiddle = null;
	public TextView textNoFile = null;
	public ImageView photo_empty_logo = null;
	public ProgressBar titleProgressBar = null;
	private TextView countView = null;
	private RenameTask renameTask = null;
	public String strSyncEnabled = "";
	public LinearLayout cancel_restore_bottom_layout = null;
	private int itemPostion = 0;
	Activity act = null;
	Context context;
	private boolean loadingStarted = false;
	
	OnItemSelectedListener mListener;

	private void getServerThreadCall() {
		Runnable getServerName = new Runnable() {
			@Override
			public void run() {
				String strUsername = "",strPassword = "";
				SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
				if(Utility.isSyncListing)
				{
					strUsername = settings.getString("idrivesync_username", "");
					strPassword = settings.getString("idrivesync_password", "");
					HttpUtils.getServerAddress(strUsername, strPassword,context,true);
				}
				else
				{
					strUsername = settings.getString("username", "");
					strPassword = settings.getString("password", "");
					HttpUtils.getServerAddress(strUsername, strPassword,context,false);
				}
			}
		};
		new Thread(getServerName).start();
	}

	public int isphonedeviceitemPresent() {
    	if (myListAdapter.checkBoxMap.doesContainDeviceFolder()) {
    		return 1;	
		}
			return 0;    	
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    

    @Override
	public void onSaveInstanceState(Bundle outState)
{
    	 super.onSaveInstanceState(outState);
}

	public String getURLforI_Thmb(String filename, String referenceFolder,String lmd)
	{
		String strUrl = "";
		String servername ="";
		SharedPreferences settings = getSherlockActivity().getSharedPreferences("IDrivePrefFile", 0);
		
		
		String strEncPassword = settings.getString("encpassword", "");
		if((strSyncEnabled.equals("YES")) && (Utility.isSyncListing))
		{
			String strUsername = settings.getString("idrivesync_username", "");
			String strPassword = settings.getString("idrivesync_password", "");
			servername = settings.getString("idrive_sync_server_address", "");
		
			if(strEncPassword == null)
			{
				strEncPassword = "";
			}
				
			if(strEncPassword != null && !strEncPassword.equalsIgnoreCase(""))
				strEncPassword = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(),strEncPassword);
			
			//getting version info to construct the thumbnail URL
				String strVersion = Utility.getFileVersion(getActivity().getApplicationContext(), filename, referenceFolder);
				String md5key=MD5.md5(referenceFolder + filename + lmd);
			
				String fullPath = referenceFolder.endsWith("/") ? referenceFolder + filename : referenceFolder + "/" + filename;
		
			try {
				strUrl = "https://" + servername + "/evs/getThumbnail?uid=" + URLEncoder.encode(strUsername, "UTF-8") + "&pwd=" + URLEncoder.encode(strPassword, "UTF-8") + "&p=" + URLEncoder.encode(fullPath, "UTF-8") + "&thumbnail_type=I&version=" + strVersion + "&pvtkey=" + URLEncoder.encode(strEncPassword, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
		}
		else
		{
			 servername = settings.getString("servername", "");
			 
			String strUsername = settings.getString("username", "");
			String strPassword = settings.getString("password", "");
			if(strEncPassword == null)
			{
				strEncPassword = "";
			}
				
			if(strEncPassword != null && !strEncPassword.equalsIgnoreCase(""))
				strEncPassword = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(),strEncPassword);
			
			//getting version info to construct the thumbnail URL
				String strVersion = Utility.getFileVersion(getActivity().getApplicationContext(), filename, referenceFolder);
				
				
			String md5key=MD5.md5(referenceFolder + filename + lmd);
			String fullPath = referenceFolder.endsWith("/") ? referenceFolder + filename : referenceFolder + "/" + filename;
			
			try {
				strUrl = "https://" + servername + "/evs/getThumbnail?uid=" + URLEncoder.encode(strUsername, "UTF-8") + "&pwd=" + URLEncoder.encode(strPassword, "UTF-8") + "&p=" + URLEncoder.encode(fullPath, "UTF-8") + "&thumbnail_type=I&version=" + strVersion + "&pvtkey=" + URLEncoder.encode(strEncPassword, "UTF-8");
				  
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		
		return strUrl;
	}

	public Boolean isLoading()
	{
		return loadingStarted;
	}


	public Boolean refreshLoader(String star,int isback) {
		Fragment fragment = getSherlockActivity().getSupportFragmentManager().findFragmentById(R.id.reviews_view_pager);
		PagerFragment pagerFragment = new PagerFragment();
		if (fragment != null && fragment.getClass() == pagerFragment.getClass())
		{
			FragmentTransaction fragmentTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();
			Fragment prev = getSherlockActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				fragmentTransaction.detach(prev);
				
			} else {
				showDialog(1);
				}
		}
		
		if(star.equals("")){
			countView.setVisibility(View.GONE);
			getActivity().getSupportLoaderManager().restartLoader(isback, null,this);
		}
		else{
			
			getActivity().getSupportLoaderManager().restartLoader(isback, null,this);
		}
		
		if(Utility.isSyncListing)
		{
			if(Utility.getAllFilesForDownload_count(act, "1") > 0)
			{
				cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
			}
			else
			{
				cancel_restore_bottom_layout.setVisibility(View.GONE);
			}
			
		}
		else
		{
			if(Utility.getAllFilesForDownload_count(act, "0") > 0)
			{
				cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
			}
			else
			{
				cancel_restore_bottom_layout.setVisibility(View.GONE);
			}
		}
		
		if(myListAdapter.isEmpty()) {
			textMiddle.setVisibility(View.VISIBLE);
			textMiddle.setText(R.string.loading_message);
			titleProgressBar.setVisibility(View.VISIBLE);
			photo_empty_logo.setVisibility(View.INVISIBLE);
			textNoFile.setVisibility(View.INVISIBLE);
			
		}
		
		return true;
	}
	
	
	private void showShareDialog() {
		FragmentTransaction fragmentTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();

		Fragment prev = getSherlockActivity().getSupportFragmentManager()
				.findFragmentByTag("dialog");

		if (prev != null) {
			fragmentTransaction.detach(prev);
			
		}

		MyDialogfileFragment picker1 = new MyDialogfileFragment(this,
				getSherlockActivity(), 10);
		picker1.show(fragmentTransaction, "dialog");

	}

	/**
	 * This callback is invoked when rename task is completed
	 */
	@Override
	public void onTaskRenameCompleted() {
		removeDialog();

		// get the result data
		String strResultData = renameTask.getResult();

		if (strResultData.equalsIgnoreCase("SUCCESS")) {
			
			if(Utility.isSyncListing && strSyncEnabled.equalsIgnoreCase("YES"))
			{
				new SendNotificationTask(getSherlockActivity().getApplicationContext()).execute("","1006");
			}

			FolderDetailsTask folderDetailsTask = new FolderDetailsTask(getSherlockActivity().getApplicationContext());
			if (Build.VERSION.SDK_INT >= 14)
				folderDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				folderDetailsTask.execute();
			
			//Update the file name for cache folder
			Utility.changeFileFromCacheForRename(getActivity().getApplicationContext(),strSelectedDrivePath,renameTask.getOldName(),renameTask.getNewName());
			Utility.updateFileDataForRename(getActivity().getApplicationContext(),renameTask.getNewName(),renameTask.getOldName(),strSelectedDrivePath, renameTask.getNewPath());

			if(Utility.isSyncListing && strSyncEnabled.equalsIgnoreCase("YES"))
			{
				OfflineUtility.updateFileReName(getActivity().getApplicationContext(),renameTask.getNewName(),renameTask.getOldName(),strSelectedDrivePath, renameTask.getNewPath(),"1");
				OfflineUtility.changeFileFromSDcardForRename(getActivity().getApplicationContext(),strSelectedDrivePath,renameTask.getOldName(),renameTask.getNewName(),"1");
			}	
			else
			{
				OfflineUtility.updateFileReName(getActivity().getApplicationContext(),renameTask.getNewName(),renameTask.getOldName(),strSelectedDrivePath, renameTask.getNewPath(),"0");
				OfflineUtility.changeFileFromSDcardForRename(getActivity().getApplicationContext(),strSelectedDrivePath,renameTask.getOldName(),renameTask.getNewName(),"0");
			}	
			refreshLoader("",0);
			if (Utility.isTabletDevice(getActivity()))
				mListener.updatePagerFragment(itemPostion, "gallery",renameTask.getNewName());
			else
				mListener.updatePagerFragment(itemPostion, "gallery");
			Toast.makeText(getActivity().getApplicationContext(), R.string.file_rename_str, Toast.LENGTH_SHORT).show();

		} else if (strResultData.equals("")) {
			Toast.makeText(getActivity().getApplicationContext(), R.string.conn_error_str, Toast.LENGTH_SHORT).show();
		} else if (strResultData.toLowerCase().indexOf("invalid username or password") != -1 || strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.userinfoexpired));
		}
		else if (strResultData.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.userinfoexpired));
			
		} else
			Toast.makeText(getActivity().getApplicationContext(), strResultData, Toast.LENGTH_SHORT).show();
	}

	/**
	 * This callback is invoked when the rename task is started
	 */
	@Override
	public void showProgressForRenameTask() {
		showDialog(1);
	}


void callAuthorizeOnParentActivity()
{
	TargetFragmentInterface cmnfragment = (TargetFragmentInterface) getSherlockActivity();
	cmnfragment.setFragmentToCall(this.getClass().getName());
	MyFacebook.getFacebookObj("YOUR_FACEBOOK_APP_ID")
			.authorize(getSherlockActivity(), Constants.permissions,(Facebook.DialogListener) getSherlockActivity());
	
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
	callAuthorizeOnParentActivity();
	
}

@Override
public void twtMesg() {
	shareType = ShareType.TWEET;
	authenticateWithTwitter();
}

void sendDataForShare(ActionMode mode) {
	if (myListAdapter.checkBoxMap.size() > 0) {

		if (myListAdapter.checkBoxMap.size() == 1) {
			
		
		ArrayListContainer.setFilesForShare(null);
		Set<String> keySet = myListAdapter.checkBoxMap.keySet();
		for (String key : keySet) {
			HashMap<String, String> mapData = myListAdapter.checkBoxMap.get(key);
			
			
			if(Utility.isSyncListing)
				ArrayListContainer.getFilesForShare().add(new ShareInfo(key, mapData.get("filetype").toString(),  mapData.get("filename").toString(), mapData.get("filethumb").toString() ,mapData.get("fileversion").toString(),"1"));
			else
				ArrayListContainer.getFilesForShare().add(new ShareInfo(key, mapData.get("filetype").toString(),  mapData.get("filename").toString(), mapData.get("filethumb").toString() ,mapData.get("fileversion").toString(),"0"));
			
		}
		showShareDialog();
	}
	else {
		shareType = ShareType.NORMAL_SHARE;
		ArrayListContainer.setFilesForShare(null);
		Set<String> keySet = myListAdapter.checkBoxMap.keySet();
		int i = 0;
		for (String key : keySet) {
			HashMap<String, String> mapData = myListAdapter.checkBoxMap.get(key);
			
			
			if(Utility.isSyncListing)
				ArrayListContainer.getFilesForShare().add(i,new ShareInfo(key, mapData.get("filetype").toString(),  mapData.get("filename").toString(), mapData.get("filethumb").toString() ,mapData.get("fileversion").toString(),"1"));
			else
				ArrayListContainer.getFilesForShare()	.add(i,new ShareInfo(key, mapData.get("filetype").toString(),  mapData.get("filename").toString(), mapData.get("filethumb").toString() ,mapData.get("fileversion").toString(),"0"));
			
			i++;
		}
		showShareDialog();
		
	}
	mode.finish();
	}
	else
		Utility.showToast(getSherlockActivity().getApplicationContext(), getResources().getString(R.string.selectFileforSharing));
}

public void shareCallBack()
{
	shareHandler.sendEmptyMessageDelayed(0, ShareTask.DELAY);
}

void showExportDialog(Bundle bun) {
	// Detach any dialog that is currently showing.
	FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
	Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	if (prev != null) {
		fragmentTransaction.detach(prev);
	}

	// Create and show the dialog.
	ExportDialogFragment picker1 = new ExportDialogFragment();
	picker1.setArguments(bun);
	picker1.setTargetFragment(this, 4000);
	picker1.show(fragmentTransaction, "dialog");
}

public void removeExportDialog() {
	try {
		DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
		if (dialogFragment != null)
			dialogFragment.dismiss();
	} catch (Exception e) {
	}
}

Intent imageReturnedIntent = null;

@Override
public void doSomethingWithReceivedIntent(Intent intentToLoad) {
	removeExportDialog();
	imageReturnedIntent = intentToLoad;
	Bundle extra = imageReturnedIntent.getExtras();
	launchShareTask(extra.getString("sharecanview"),extra.getString("sharepassword"));

}


ShareTask shareTask;
ShareType shareType;

private void launchShareTask(String strShareCanEdit, String strSharePassword) {
	showDialog(11);

	shareTask = new ShareTask(getSherlockActivity(),this);
	
	if (Build.VERSION.SDK_INT >= 14)
		shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strShareCanEdit,strSharePassword);
	else
		shareTask.execute(strShareCanEdit,strSharePassword);
	
}

/**
 * This callback is invoked when the share task is completed
 */
@Override
public void onShareTaskCompleted(String[] response) {
	removeDialog();

	// get the result data
	String strResultData = shareTask.getResult();

	if (strResultData.equalsIgnoreCase("SUCCESS")) {
		String link = shareTask.getShareLink();
		String fullPath = shareTask.getPath();
		String fileType = shareTask.getFileType();
		String isSyncFile = shareTask.get_isSyncFile();
		if(shareType == ShareType.POST_ON_WALL){
			String fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1);
			showFBPostDialog(fullPath, fileType, fileName, link,isSyncFile);
		}else if(shareType == ShareType.POST_ON_FRIENDS_WALL){
				String fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1);
				showFacebookFriendList(fullPath, fileType, fileName, link,isSyncFile);
		}else if(shareType == ShareType.COPY_PUBLIC_LINK){
				ClipboardInterface.copyLink(getSherlockActivity().getApplicationContext(),link);
	    }else if(shareType == ShareType.TWEET){
	        	showTwitterPostDialog(link);
	    }else if(shareType == ShareType.NORMAL_SHARE){
				EmailInterface.openMailIntentForShare(imageReturnedIntent.getComponent(), getSherlockActivity(),response);
	    }
	}  else if (strResultData.toLowerCase().indexOf("invalid username or password") != -1 || strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
		Utility.deleteAlldata(getSherlockActivity());
		Utility.showToast(getSherlockActivity().getApplicationContext(), getResources().getString(R.string.userinfoexpired));
	}
	else
	{
		if(!strResultData.equalsIgnoreCase("")){
			Utility.showToast(context, strResultData);
			
		}
	}
}


/**
 * Shows the dialog for posting the shared link on the Facebook wall
 */
void showFBPostDialog(String path, String type, String fileName,String link,String isSyncFile) {
	FragmentTransaction fragmentTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();

	Fragment prev = getSherlockActivity().getSupportFragmentManager()
			.findFragmentByTag("dialog");

	if (prev != null) {
		fragmentTransaction.detach(prev);
		
	}

	FbPostDialog picker1 = new FbPostDialog(getSherlockActivity().getApplicationContext(), getActivity(),fileName,type,link,path,null,isSyncFile);
	picker1.show(fragmentTransaction, "dialog");
}

/**
 * Shows the dialog for tweeting the shared link
 */
void showTwitterPostDialog(String strMessage) {
	FragmentTransaction fragmentTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();

	Fragment prev = getSherlockActivity().getSupportFragmentManager()
			.findFragmentByTag("dialog");

	if (prev != null) {
		fragmentTransaction.detach(prev);
		
	}

	TwitterPostDialog picker1 = new TwitterPostDialog(getSherlockActivity(),strMessage,this);
	picker1.show(fragmentTransaction, "dialog");
}


/**
 * Opens the Facebook friend list for posting the shared link on a friend's wall
 */
void showFacebookFriendList(String path, String type, String fileName,String link,String isSyncFile) {
	Intent myIntent = new Intent(getSherlockActivity(), FbFriendShareActivity.class);
	Bundle bun  =  new Bundle();
	bun.putString("filepath", path);
	bun.putString("filetype", type);
	bun.putString("fileName", fileName);
	bun.putString("fileLink", link);
	bun.putString("isSyncFile", isSyncFile);
	myIntent.putExtras(bun);
	startActivity(myIntent);
}

}
