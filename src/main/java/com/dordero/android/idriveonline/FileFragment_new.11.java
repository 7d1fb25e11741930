package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.android10.UpdateUniqueIDInterface;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.interfaces.AddNickNameInterface;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.DeleteDeviceFolderInterface;
import com.dordero.android.idriveonline.interfaces.TargetFragmentInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.DownloadProcessTask;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.FileListAdapter_new;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.SelectionDescription;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class FileFragment_new extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
LoaderManager.LoaderCallbacks<Cursor>, MultipleDeleteInterFace, CopyInterface,RenameInterface, CommonShareInterface,
ExportDialogFragment.ExportInterface,TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
TweetTask.TweetTaskInterface,TwitterWebviewFragment.TwitterCallBackInterface,ShareSettingInterface,
MoveInterface, DownloadProcessInterface, PagerFragmentNew.UpdateListAdapterInterface, GetTokenTask.GetTokenTaskInterface
,AddNickNameInterface,DeleteDeviceFolderInterface,UpdateUniqueIDInterface {

	
	private boolean isDefaultFolderSelected;
	
	GetTokenTask getTokenTask;
	
	Context context;
	
	SwipeRefreshLayout swipeView;
	/**
	 * Static, so one value is shared by every instance of this fragment.
	 */
	private static Boolean isBackPressed = false;
	
	public LinearLayout restoring_bottom_layout;
	
	HashMap<String, String> offline_menu_item;
	private SharedPreferences sharedPreferences;
	public FileListAdapter_new myListAdapter = null;
	private FileInfoDB fileDb = null;
	public String strSelectedDrivePath = "";
	public TextView textMiddle;
	public ProgressBar titleProgressBar;
	private Boolean is_only_files_selected;
	public DownloadProcessTask downloadProcesstask;
	public String is_syncList;
	private int itemPostion;
	String pasteFrom;
	Activity act;
	
	/**
	 * An adapter that is null counts as empty.
	 */
	private boolean doesFileFragmentHaveListItems() {
		if (myListAdapter == null) {
			return false;
		}
		if (myListAdapter.getItemCount() > 0)
			return true;
		else
			return false;
	}
		
	

	private boolean ispathhavethumb(String filepath) {
		return Utility.isThumbExist(context, filepath, "file");
	}

	void authenticateWithTwitter() {
		
		 
		SharedPreferences sharedPreferences =getActivity().getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
	
		// With a stored user_token, sign-in is skipped and sharing starts at once; otherwise the
		// activity records this class name before dialog 13 and the sign-in task start.
		if (sharedPreferences.contains ("user_token"))
		{
			launchShareTask("","");
			
		} 
		else {
			
			((TargetFragmentInterface)getActivity()).setFragmentToCall(this.getClass().getName());
			showDialog(13);
			task = new TwitterAuthenticateTask(getActivity(), FileFragment_new.this);
			// The version check picks executeOnExecutor on ICE_CREAM_SANDWICH and newer and plain
			// execute below that.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		
		}
	}
	TwitterAuthenticateTask task;
	@Override
	public void openTwitterWebview(String url) {
		//remove dialog and show webview with oauth token url
		removeDialog(13);
		Bundle bundle = new Bundle();
		//set url
		bundle.putString("url", url);
		
		showTwitterAuthenticatonDialog(bundle);
		
	}
void showTwitterAuthenticatonDialog(Bundle bundle) {
		
		DialogFragment dialogFragment = null;
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = null;
		prev = getFragmentManager()
				.findFragmentByTag("twitterauthdialog");
		// An earlier dialog under the same tag is detached in the same transaction, so only one
		// stays attached.
		if (prev != null) {
			ft.detach(prev);
		}
	
		TwitterWebviewFragment twitterWebviewFragment = new TwitterWebviewFragment(getActivity(), FileFragment_new.this, bundle.getString("url"));
		dialogFragment = twitterWebviewFragment;
		dialogFragment.show(ft, "twitterauthdialog");
	}
	
	void removeTwitterAuthenticatonDialog() {
		
		DialogFragment df = null;
		
		df =  (DialogFragment) ((FileFragment_new)this)
				.getFragmentManager().findFragmentByTag("twitterauthdialog");
		if (null != df) {
			df.dismiss();
		}
	}
	
	private TweetTask tweetTask;
	private String toTweet;
	@Override
	public void tweet(String tweet) {
		
		toTweet =tweet;
		// " \n" becomes a single space. A blank tweet starts nothing. toTweet is kept for the
		// "retweet" message in onTweetTaskCompleted.
		toTweet =tweet.replace(" \n", " ");
		
		if(toTweet.trim().length()>0)
		{
		removeTwitterPostDialog();
		showDialog(14);
		tweetTask = new TweetTask(getActivity(), FileFragment_new.this);
		tweetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,toTweet);
		}

		
	}

	@Override
	public void onTweetTaskCompleted() {
		removeDialog(14);
		// A null status shows nothing. "Authenticate" restarts the sign-in flow, and any other
		// unknown status is shown as text, or as the offline message when there is no connection.
		String status= tweetTask.getResult() ;
		if(null != status)
		{
			if(status.equalsIgnoreCase("SUCCESS"))
			{
				
				Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.SUCCESS_TWEET));
			}
			
			else if(status.equalsIgnoreCase("Authenticate"))
			{
				//launch authenticate dialog
				authenticateWithTwitter();
			}
			else if(status.equalsIgnoreCase("retweet"))
			{
				Utility.showLongToast(getActivity().getApplicationContext(),context.getResources().getString(R.string.THE_TWEET) +toTweet+ context.getResources().getString(R.string.CAN_NOT_SENT));
			}else{
				if(Utility.isOnline(getActivity()))

					Utility.showToast( getActivity().getApplicationContext(),status);
				else 
					Utility.showToast( getActivity().getApplicationContext(),Utility.getNoInternetErrorMessage(context));

			}
		}
		
	}

	@Override
	public void onTwitterAuthenticationFinished(Integer counter) {
		
		//remove twitter dialog
		removeTwitterAuthenticatonDialog();
		// Only a counter of 10001 goes on to sharing; null or any other value just closes the
		// sign-in dialog.
		if(counter !=null)
		{
			if(counter == 10001)
			{
				//launch share task 
				shareCallBack();
			}
		}
	}

	

	@Override
	public void onShareSettingDilaogClosed(String sharecanview,
			String sharepassword) {
		
		Bundle bundle = new Bundle();
		bundle.putString("mimetype", "text/*");
		bundle.putString("mail", "yes");
		bundle.putString("share", "yes");
		bundle.putString("sharecanview", sharecanview);
		bundle.putString("sharepassword", sharepassword);
		showExportDialog(bundle);
	}


String strSingleFolderPath;

	
	public SelectionDescription describeSelection() {
		
		SelectionDescription selectionDescription = new SelectionDescription();
		selectionDescription.isMultiple = (myListAdapter.checkBoxMap.size() > 1);
		String type = "";
		// itemType is set only for exactly one checked entry; with none or several it stays "".
		// The loop runs once, so path is that single key.
		if(myListAdapter.checkBoxMap.size() == 1) { //single selection
			Set<String> keySet = myListAdapter.checkBoxMap.keySet();
			Iterator<String> iter = keySet.iterator();
			String path = null;
			while (iter.hasNext()) {
				path = iter.next();
			}
			
			HashMap<String, String> fileDetails = myListAdapter.checkBoxMap.get(path);
			String itemType = fileDetails.get("filetype");
			type = itemType;
		}
		
		selectionDescription.itemType = type;
		
		return selectionDescription;
	}

	//refresh the list view
		@Override
		public void updateListAdapter() {
			myListAdapter.notifyDataSetChanged();
		}
		private int resfolderCount;
		//Restore folder / file starts..............
		public void restoreAllFilesAndFolder() {
			// If any folder is among the selected items, dialog 19 is shown first; files alone are
			// restored at once.
			if (myListAdapter.checkBoxMap.size() > 0) {
				if(resfolderCount>0){
					showDialog(19);
				}else {
					mulitpleRestore();
				}
				
			}  else 
				Utility.showToast(getActivity(),getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
				
		}
		
		
		public void mulitpleRestore(){
			
			Set<String> keySet = myListAdapter.checkBoxMap.keySet();
			
			ArrayList<String> filearlist= new ArrayList<String>();
			
			ArrayList<String> folderarlist= new ArrayList<String>();
			
			int flag=0;
			String deviceuniqueid="";
			for (String filepath : keySet) {
				HashMap<String,String> fileDetails = myListAdapter.checkBoxMap.get(filepath);
				
				// With no folders selected, every path is restored as a file and its filetype is
				// not read.
				if(resfolderCount == 0){
					filearlist.add(filepath);
				}else {
					String filetype = fileDetails.get("filetype");
				if(filetype.equalsIgnoreCase("folder")){
					folderarlist.add(filepath);
				}else{
					filearlist.add(filepath);
				}
				}
				// The device unique id comes only from the first entry the iteration yields, and
				// is used for the whole batch.
				if(flag ==0){
					 
					 deviceuniqueid = fileDetails.get("filedeviceuniqueid");
				flag =1;
				}
				
			}
			
			showDialog(18);
			downloadProcesstask = new DownloadProcessTask(
					getActivity(), FileFragment_new.this,filearlist,folderarlist,
					is_syncList,deviceuniqueid);
			downloadProcesstask.execute();
			
		}
		
		
		
		
		public void singleRestore(String filepath, String filetype,
				String deviceuniqueid){
			ArrayList<String> filearlist= new ArrayList<String>();
			ArrayList<String> folderarlist= new ArrayList<String>();
			// "0" marks a folder, as in callOnLongItemClick. The folder path waits in
			// strSingleFolderPath until singleRestoreShowDialog(String) reads it after dialog 21.
			if(filetype.equals("0")){
				strSingleFolderPath = filepath;
				folderarlist.add(filepath);
				showDialog_folderRestore(21,deviceuniqueid);
			}else{
				filearlist.add(filepath);
				
				downloadProcesstask = new DownloadProcessTask(
						getActivity(), FileFragment_new.this,filearlist,folderarlist,
						is_syncList,deviceuniqueid);
				downloadProcesstask.execute();
				
			}
		}
		
		public void singleRestoreShowDialog(String deviceuniqueid){
			ArrayList<String> filearlist= new ArrayList<String>();
			ArrayList<String> folderarlist= new ArrayList<String>();
			folderarlist.add(strSingleFolderPath);
			showDialog(18);
			downloadProcesstask = new DownloadProcessTask(
					getActivity(), FileFragment_new.this,filearlist,folderarlist,
					is_syncList,deviceuniqueid);
			downloadProcesstask.execute();
			
			// Cleared so that a later confirmation cannot restore the same folder again.
			strSingleFolderPath="";
		}
		
		public void singleRestoreShowDialog(String strSelectedFilePath,String deviceuniqueid){
			ArrayList<String> filearlist= new ArrayList<String>();
			ArrayList<String> folderarlist= new ArrayList<String>();
			folderarlist.add(strSelectedFilePath);
			showDialog(18);
			downloadProcesstask = new DownloadProcessTask(
					getActivity(), FileFragment_new.this,filearlist,folderarlist,
					is_syncList,deviceuniqueid);
			downloadProcesstask.execute();
		}
		
		public void restoreCancelDialog(){
			// The flag is static, so it is set for every DownloadProcessTask, not just the current
			// one; the task itself is cancelled only if it has not finished.
			DownloadProcessTask.isCancelled = true;
			if(null != downloadProcesstask && downloadProcesstask.getStatus() != AsyncTask.Status.FINISHED)    {
				downloadProcesstask.cancel(true);
			}
			if(this.act instanceof FileListActivity) {
				((FileListActivity)act).removeAllFileFromDownloadList();
			}
			
		}
		
		
		@Override
		public void onDownloadProcessCompleted(String result) {
		
			
			try {
				removeDialog(18);
				
				// Only a case-insensitive "SUCCESS" reloads the list; null or any other result
				// just closes dialog 18.
				if(null != result) {
					if (result.equalsIgnoreCase("SUCCESS"))
						refreshLoader("", 0);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		//Restore folder / file ends..............
		
		
		//Upgrade page webservice call
		
		public void getUpgradeURL() {
			showDialog(16);
			getTokenTask = new GetTokenTask(
					(getActivity().getApplicationContext()),
					FileFragment_new.this);
			getTokenTask
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "upgrade");
					
		}
		

		@Override
		public void onGetTokenTaskCompleted(String result) {
			removeDialog(16);
			// The result is read as "STATUS:message", and only the text between the first and
			// second colon is used as the token. A result with no colon only closes the dialog.
			if (result.indexOf(":") != -1) {
				String results[] = result.split(":");
				String token = results[1];
				if (results[0].equalsIgnoreCase("SUCCESS")) {
					gotoUpgradePage(token);
				} else
				{
					if(	token.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE"))
					{
						Utility.showLongToast( getActivity().getApplicationContext(),getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
						
					}
					else if(	token.equalsIgnoreCase(this.getResources().getString(R.string.server_error_connection_msg)))
					{
						Utility.showToast( getActivity().getApplicationContext(),getResources().getString(R.string.server_error_connection_msg));
					}

					else

						Utility.showToast( getActivity().getApplicationContext(),token);
				}

						
			}
			
			
		}
		
		public void gotoUpgradePage(String token) {

			String upgradeurl = "https://www.vendor.example/vendor/desktop/Auto?token="+token;
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(upgradeurl));
			startActivity(browserIntent);
		}
		
	

		//end upgrade page

		//refresh
		@Override
		public void onRefresh() {
			// The file table is refreshed and the cursor cleared before the loading text, the
			// progress bar and the swipe spinner show; then the loader restarts with flag 1 and
			// the menu is rebuilt.
			Utility.refreshFileTable(strSelectedDrivePath,
					getActivity().getApplicationContext(), false);
			
			myListAdapter.swapCursor(null);
			textMiddle.setVisibility(View.VISIBLE);
			textMiddle.setText(R.string.MESG_LOADING);
			titleProgressBar.setVisibility(View.VISIBLE);

			swipeView.setRefreshing(true);
			refreshLoader("", 1);
			getActivity().invalidateOptionsMenu();
			
		}
		
		public void updateRestoreBar() {

			// The bar stays while downloads are pending; once none are left, an unfinished restore
			// task is cancelled and the bar is hidden.
			if(Utility.getAllFilesForDownload_count(act,"0") > 0) {
				restoring_bottom_layout.setVisibility(View.VISIBLE);
			} else {
				if(null != downloadProcesstask && downloadProcesstask.getStatus() != AsyncTask.Status.FINISHED)    {
					downloadProcesstask.cancel(true);
				}
				
				restoring_bottom_layout.setVisibility(View.GONE);
				
				
			}

		}

		private Button but_select_all;
		public ActionMode oActionMode;
		public Boolean isphonefolder_selected;
		private Boolean ismyphonefolder_selected;
		
		/**
		* on long click to show menu, For choosing multiple files
		*/
		private void callOnLongItemClick(String filename,
				String filetype,
				String filesize,
				String filethumb,
				String fileversion,
				String filedeviceuniqueid,
				CheckBox cb,String ostype) {
			
			// A long press does nothing during a copy or move paste, or while an action mode is
			// already open; pasteFrom must not be null here.
			if(this.pasteFrom.equalsIgnoreCase("copy") || this.pasteFrom.equalsIgnoreCase("move"))
				return;

			if(null != oActionMode) 
				return;
			
			// On a dedup server at the root path, a long press opens a device menu instead of
			// selecting: dialog 38 for the Android device whose name matches the stored
			// current_device, 35 for other Android devices, 36 for any other OS.
			if((Utility.isDedubServer(getActivity()).equalsIgnoreCase("yes")) && (this.isRootPath()) ) {
				if(ostype.equalsIgnoreCase("android")) {
								
                	SharedPreferences pref = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
					String current_device = pref.getString("current_device", "");
                	if(current_device.equalsIgnoreCase(filename)) {
                		showNickNameMenuDialog(38,filename,filedeviceuniqueid,ostype);
                	} else {
	                	showNickNameMenuDialog(35,filename,filedeviceuniqueid,ostype);
	                }
                } else {
                	showNickNameMenuDialog(36,filename,filedeviceuniqueid,ostype);
                }
				
			} else {
				
                // Avoids a doubled slash: "/a/" with "b" and "/a" with "b" both give "/a/b".
                String strFullSelectedFilePath = strSelectedDrivePath.endsWith("/") ? strSelectedDrivePath+filename : strSelectedDrivePath+"/"+filename;
				
				ArrayList<FileInfo> phoneImagesNames = ArrayListContainer
						.getGalleryFilesWithThumb();
				
				
				// The key is the MD5 of path, name and size. itemPostion is -1 when the gallery
				// list holds no equal FileInfo.
				String str = MD5.md5(strSelectedDrivePath + filename + filesize);
				FileInfo temp = new FileInfo(filename, strSelectedDrivePath,
						str, "0", filedeviceuniqueid);
				itemPostion = phoneImagesNames.indexOf(temp);
				isBackPressed = false;

				isphonefolder_selected = false;
				HashMap<String, String> fileDetails = new HashMap<String, String>();
				// Any exception from the database check is ignored, so isphonefolder_selected
				// stays false and the other two flags keep their values from the previous long
				// press.
				try{
					fileDb = new FileInfoDB( getActivity().getApplicationContext());
					if(fileDb.isPhoneFolder(strFullSelectedFilePath) )
					{
						if(fileDb.isMyPhoneFolder(strFullSelectedFilePath))
							ismyphonefolder_selected =true;
						else
							ismyphonefolder_selected =false;
						isDefaultFolderSelected =false;
						isphonefolder_selected = true;

					}
					
					else if(fileDb.isPhoneFolder(strSelectedDrivePath)&&(strFullSelectedFilePath.endsWith("Contacts")||strFullSelectedFilePath.endsWith("Photos")
							||strFullSelectedFilePath.endsWith("Videos")||strFullSelectedFilePath.endsWith("Calendar")||strFullSelectedFilePath.endsWith("Call Logs")
							||strFullSelectedFilePath.endsWith("Other Files")||strFullSelectedFilePath.endsWith("SMS") ||strFullSelectedFilePath.endsWith("Apps")
							||strFullSelectedFilePath.endsWith("Music")))
							{
								
								
								ismyphonefolder_selected = true;
								isDefaultFolderSelected=true;
								isphonefolder_selected = true;
								
							}
				}
				catch(Exception e){

				}

				if (filetype.equals("0")) {
					fileDetails.put("filetype", "folder");
					fileDetails.put("filethumb", filethumb);
					fileDetails.put("filename", filename);
					fileDetails.put("fileversion", fileversion);
					fileDetails.put("filedeviceuniqueid", filedeviceuniqueid);
					
					myListAdapter.checkBoxMap.put(strFullSelectedFilePath,
							fileDetails,isphonefolder_selected);
					// resfolderCount counts folder selections. restoreAllFilesAndFolder and
					// mulitpleRestore rely on it to split folders from files.
					resfolderCount++;
					offline_menu_item.put(filename, "false");
					if(is_only_files_selected){
						is_only_files_selected = false;
					}
					
				} else {

					fileDetails.put("filetype", "file");
					fileDetails.put("filethumb", filethumb);
					fileDetails.put("filename", filename);
					fileDetails.put("fileversion", fileversion);
					fileDetails.put("filedeviceuniqueid", filedeviceuniqueid);
					
					myListAdapter.checkBoxMap.put(strFullSelectedFilePath,
							fileDetails,isphonefolder_selected);
					offline_menu_item.put(filename, "true");
					
			
				}
				
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
				String configType = sharedPreferences.getString("configtype", "");
				String advertisingId = sharedPreferences.getString("advertising_id", "");

				AppLogger.log(getActivity().getApplicationContext(), " from file fragment id = "+advertisingId);

				// The user's own phone folder, unless it is a default folder, opens dialog 43 and
				// leaves selection mode off; its entry has already gone into checkBoxMap, but the
				// checkbox is not ticked.
				if(isphonefolder_selected && ismyphonefolder_selected && !isDefaultFolderSelected){
					showShareAndResetIDMenuDialogForEVS(43,filename,ostype,configType,advertisingId);
				} else {
                	getEditMode(false);
                	cb.setChecked(true);
					// Once every item is checked, the button switches to deselect all.
					if (myListAdapter.getItemCount() == myListAdapter.checkBoxMap.size()) {
						but_select_all.setText(R.string.restore_deselect_all);
					}
                	oActionMode.invalidate();
                }
			}
			
			
			return;
		}

	
		
}
