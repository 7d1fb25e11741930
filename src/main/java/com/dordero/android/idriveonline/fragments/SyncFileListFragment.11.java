package com.dordero.android.idriveonline.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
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
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.adapters.SyncFileListAdapter;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.TargetFragmentInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.DownloadProcessTask;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.FileInfoDB;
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
import java.util.Set;

/**
 * File list fragment that also receives callbacks from restore, share, Twitter and token tasks
 * started from it.
 */
public class SyncFileListFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Cursor>, MultipleDeleteInterFace,
		CopyInterface, RenameInterface,CommonShareInterface,
		ExportDialogFragment.ExportInterface,TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TweetTask.TweetTaskInterface,TwitterWebviewFragment.TwitterCallBackInterface,ShareSettingInterface,
		MoveInterface,DownloadProcessInterface,PagerFragmentNew.UpdateListAdapterInterface,GetTokenTask.GetTokenTaskInterface,com.dordero.android.idriveonline.fragments.PagerFragmentOtherFiles.UpdateListAdapterInterface {
	Context context;
	GetTokenTask getTokenTask;
	public SyncFileListAdapter myListAdapter = null;
	private FileInfoDB fileDb = null;
	HashMap<String, String> offline_menu_item;
	/**
	 * Static, so shared by every instance of this fragment.
	 */
	private static Boolean isBackPressed = false;
	public String strSelectedDrivePath = "";
	boolean isLoading = false;
	public TextView textMiddle = null;// default text in Middle of the screen
									// before launching listview
	public ProgressBar titleProgressBar = null;
	public SwipeRefreshLayout swipeView;
	public android.view.ActionMode oActionMode = null;
	public boolean isphonefolder_selected = false;
	private boolean ismyphonefolder_selected = false;
	private boolean is_only_files_selected = true;
	public LinearLayout restoring_bottom_layout = null;
	private Button but_select_all=null;
	private int resfolderCount = 0;
	 public DownloadProcessTask downloadProcesstask = null;
	 public String is_syncList="1";
	 private int itemPostion=0;
	 public boolean isRootPhoneFolder=false;
	 public boolean isPhoneFolder=false;
	 private String toTweet;
	 
	 private String pasteFrom="";
	 TwitterAuthenticateTask task;
	 private TweetTask tweetTask;
	 String strSingleFolderPath = "";
	 
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	   return super.onOptionsItemSelected(item);		
	}
	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (pasteFrom.equalsIgnoreCase("copy")
				|| pasteFrom.equalsIgnoreCase("move")) {
			menu.findItem(R.id.menu_edit).setVisible(false);
			menu.findItem(R.id.menu_search).setVisible(false);
			menu.findItem(R.id.menu_createFolder).setVisible(false);
			menu.findItem(R.id.menu_sort).setVisible(false);
			menu.findItem(R.id.menu_refresh).setVisible(false);
			menu.findItem(R.id.menu_home).setVisible(false);
			menu.findItem(R.id.menu_thumb).setVisible(false);
			menu.findItem(R.id.menu_upload).setVisible(false);
			// In copy or move mode, create folder is hidden above and shown again here, so it is
			// the only listed action left visible.
			menu.findItem(R.id.menu_createFolder).setVisible(true);
			menu.findItem(R.id.menu_settings).setVisible(false);
		} else {
			try {
				if (doesFileFragmentHaveListItems()) {
					menu.findItem(R.id.menu_edit).setVisible(true);
					menu.findItem(R.id.menu_search).setVisible(true);
					menu.findItem(R.id.menu_createFolder).setVisible(true);
					menu.findItem(R.id.menu_sort).setVisible(true);
					menu.findItem(R.id.menu_refresh).setVisible(true);
					menu.findItem(R.id.menu_home).setVisible(true);
					if (ispathhavethumb(strSelectedDrivePath)) {
						menu.findItem(R.id.menu_thumb).setVisible(true);
					} else {
						menu.findItem(R.id.menu_thumb).setVisible(false);
					}
					if((isRootPhoneFolder==true )|| (isPhoneFolder==true)  ){
						menu.findItem(R.id.menu_upload).setVisible(false);
						menu.findItem(R.id.menu_createFolder).setVisible(false);
					}else{
						menu.findItem(R.id.menu_upload).setVisible(true);
						menu.findItem(R.id.menu_createFolder).setVisible(true);

					}

				} else {
					menu.findItem(R.id.menu_edit).setVisible(false);
					menu.findItem(R.id.menu_sort).setVisible(false);
					menu.findItem(R.id.menu_thumb).setVisible(false);
					if (isLoading()) {
						menu.findItem(R.id.menu_createFolder).setVisible(false);
					} else {
						menu.findItem(R.id.menu_createFolder).setVisible(true);
					}
					menu.findItem(R.id.menu_upload).setVisible(false);
					menu.findItem(R.id.menu_createFolder).setVisible(false);
					menu.findItem(R.id.menu_search).setVisible(false);
					menu.findItem(R.id.menu_refresh).setVisible(true);
					// The visibility of refresh, upload, create folder and home is finally decided
					// here, overriding the settings made earlier in this branch.
					if (this.isLoading()) {
						menu.findItem(R.id.menu_refresh).setVisible(false);
						menu.findItem(R.id.menu_upload).setVisible(false);
						menu.findItem(R.id.menu_createFolder).setVisible(false);
						menu.findItem(R.id.menu_settings).setVisible(false);
						menu.findItem(R.id.menu_home).setVisible(false);
					} else {
						menu.findItem(R.id.menu_refresh).setVisible(true);
						menu.findItem(R.id.menu_home).setVisible(true);

						if((isRootPhoneFolder==true )|| (isPhoneFolder==true) ){
							menu.findItem(R.id.menu_upload).setVisible(false);
							menu.findItem(R.id.menu_createFolder).setVisible(false);
						}else{
							menu.findItem(R.id.menu_upload).setVisible(true);
							menu.findItem(R.id.menu_createFolder).setVisible(true);
			
						}

					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	
	/**
	 * True only when the adapter exists and has at least one row.
	 */
	private boolean doesFileFragmentHaveListItems()
	{
		if(myListAdapter == null)
		{
			return false;
		}
		else
		{
			if(myListAdapter.getItemCount() > 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	Activity act = null;
	private boolean ispathhavethumb(String driveFolder) {
			// act must be non-null here.
			return  Utility.isThumbExist(act.getApplicationContext(),driveFolder, "sync");
		}

	void authenticateWithTwitter(){
		SharedPreferences prefs =getActivity().getSharedPreferences(
				"IDrivePrefFile", 0);
		// A stored user_token skips authentication and shares directly.
		if (prefs.contains("user_token")) {
			launchShareTask("","");
		} else {
			((TargetFragmentInterface)getActivity()).setFragmentToCall(this.getClass().getName());
			showDialog(13);
			task = new TwitterAuthenticateTask(getActivity(),this);
			// The thread pool executor is used from API 14 on, plain execute before.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}
	
	
	@Override
	public void openTwitterWebview(String url) {
		// Dialog 13 was shown in authenticateWithTwitter and is closed once the URL is ready.
		removeDialog(13);
		Bundle b = new Bundle();
		b.putString("url", url);
		showTwitterAuthenticatonDialog(b);
	}
	
	void showTwitterAuthenticatonDialog(Bundle args) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Any earlier dialog under this tag is detached so only one auth dialog is attached.
		Fragment prev = getFragmentManager().findFragmentByTag("twitterauthdialog");
		if (prev != null) {
			ft.detach(prev);
		}
		TwitterWebviewFragment tf = new TwitterWebviewFragment(getActivity(),this,args.getString("url"));
		tf.show(ft, "twitterauthdialog");
	}

	void removeTwitterAuthenticatonDialog()	{
		DialogFragment tf = (DialogFragment)getFragmentManager().findFragmentByTag("twitterauthdialog");
		if(tf!= null){
			tf.dismiss();
		}
	}

	@Override
	public void tweet(String toTweet) {
		this.toTweet = toTweet;
		// Only a space followed by a newline is folded: "a \nb" becomes "a b". Blank text posts
		// nothing and opens no dialog.
		this.toTweet = this.toTweet.replace(" \n", " ");
		if(this.toTweet.trim().length() > 0){
			removeTwitterPostDialog();
			showDialog(14);
			tweetTask = new TweetTask(getActivity(), this);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tweetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this.toTweet);
			} else {
				tweetTask.execute(this.toTweet);
			}
		}
	}
	
	@Override
	public void onTweetTaskCompleted() {
		removeDialog(14);
		
		// A null result shows nothing. "Authenticate" restarts the authentication flow. Any other
		// failure text is shown only when online, otherwise the no-internet message.
		String strResult = tweetTask.getResult();
		if (strResult != null) {
			if (strResult.equalsIgnoreCase("SUCCESS")) {
				Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.SUCCESS_TWEET));
			} else {
				if (strResult.equalsIgnoreCase("Authenticate")) {
					authenticateWithTwitter();
				}else if (strResult.equalsIgnoreCase("retweet")){
					Utility.showLongToast(getActivity().getApplicationContext(),context.getResources().getString(R.string.THE_TWEET)+toTweet+context.getResources().getString(R.string.CAN_NOT_SENT));
				}else if (Utility.isOnline(getActivity())) {
					Utility.showToast(getActivity().getApplicationContext(),strResult);
				} else {
					Utility.showToast(getActivity().getApplicationContext(),Utility.getNoInternetErrorMessage(context));
				}
			}
		}
	}


	
	@Override
	public void onTwitterAuthenticationFinished(Integer strResult) {
		removeTwitterAuthenticatonDialog();
		if(strResult !=null){
			// Only 10001 goes on to share. Null or any other value just closes the dialog.
			if(strResult.intValue() == 10001){
				shareCallBack();
			}
		}
	}
	
	@Override
	public void onShareSettingDilaogClosed(String canview, String sharecpassword) {
		Bundle b = new Bundle();
		b.putString("mimetype","text/*");
		b.putString("mail","yes");
		b.putString("share","yes");
		b.putString("sharecanview", canview);
		b.putString("sharepassword", sharecpassword);
		showExportDialog(b);
	}
	
	
	 /**
	  * isMultiple is true for two or more checked items. itemType comes from the single entry's
	  * "filetype" ("folder" or "file"), and is empty for zero or many.
	  */
	 public SelectionDescription describeSelection() {
			SelectionDescription sdDesc = new SelectionDescription();
			sdDesc.isMultiple = myListAdapter.checkBoxMap.size() > 1;
			if (myListAdapter.checkBoxMap.size() == 1) {
				Set<String> set = myListAdapter.checkBoxMap.keySet();
				String path = null;
				// With exactly one key this loop leaves path set to that key.
				for (String p : set) {
					path = p;
				}
				sdDesc.itemType =  myListAdapter.checkBoxMap.get(path).get(
						"filetype");
			} else {
				sdDesc.itemType = "";
			}
			return sdDesc;
		}
	 
	 @Override
		public void updateListAdapter() {
			myListAdapter.notifyDataSetChanged();
		}
	 
	 public void restoreAllFilesAndFolder(){
		 // An empty selection shows a toast. Any selected folder goes through dialog 19 before
		 // restoring.
		 if(myListAdapter.checkBoxMap.size()>0){
			 if(resfolderCount > 0){
				 showDialog(19);
				}else{
					mulitpleRestore();
				}
		 }else{
			 Utility.showToast(getActivity(), getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
		 }
	
		 
	 }
	 
	 public void mulitpleRestore(){
			Set<String> set = myListAdapter.checkBoxMap.keySet();
			ArrayList<String> mulTdeletefilelst = new ArrayList<String>();
			ArrayList<String> mulTdeletefolderlst = new ArrayList<String>();
			for (String p : set) {
				// With no folders counted, every path goes to the file list without reading
				// "filetype". Otherwise paths split on "filetype" equal to "folder".
				if(resfolderCount==0){
					mulTdeletefilelst.add(p);
				}else{
					String filetype = myListAdapter.checkBoxMap.get(p).get("filetype");
					if(filetype.equalsIgnoreCase("folder")){
						mulTdeletefolderlst.add(p);	
					}else{
						mulTdeletefilelst.add(p);
					}
				}
			}
		
		
		showDialog(18);
	 
		downloadProcesstask = new DownloadProcessTask(getActivity(),this, mulTdeletefilelst,mulTdeletefolderlst,is_syncList,"");
		downloadProcesstask.execute();
	}

	 public void singleRestore(String path,String filetype){
		 ArrayList<String> mulTdeletefilelst = new ArrayList<String>();
		 ArrayList<String> mulTdeletefolderlst = new ArrayList<String>();;
		 // "0" marks a folder, as in callOnLongItemClick. A folder path is kept and dialog 21 is
		 // shown, and the restore starts later from singleRestoreShowDialog(). A file restores at
		 // once, without dialog 18.
		 if(filetype.equals("0")){
			 strSingleFolderPath=path;
			 mulTdeletefolderlst.add(path);	
			 showDialog(21); 
		 }
		 else{	 
			 mulTdeletefilelst.add(path);		
		     downloadProcesstask = new DownloadProcessTask(getActivity(),this, mulTdeletefilelst,mulTdeletefolderlst,is_syncList,"");
			 downloadProcesstask.execute();
		 }
	 }
	 
	 public void singleRestoreShowDialog(){
		 ArrayList<String> mulTdeletefilelst = new ArrayList<String>();
		 ArrayList<String> mulTdeletefolderlst = new ArrayList<String>();;
		 mulTdeletefolderlst.add(strSingleFolderPath);	
		 showDialog(18);
		 downloadProcesstask = new DownloadProcessTask(getActivity(),this, mulTdeletefilelst,mulTdeletefolderlst,is_syncList,"");
		 downloadProcesstask.execute();
		 // Cleared after the task starts, since the task was given its own list.
		 strSingleFolderPath="";
	 }
	 
	 public void singleRestoreShowDialog(String folder){
		 ArrayList<String> mulTdeletefilelst = new ArrayList<String>();
		 ArrayList<String> mulTdeletefolderlst = new ArrayList<String>();;
		 mulTdeletefolderlst.add(folder);	
		 showDialog(18);
		 downloadProcesstask = new DownloadProcessTask(getActivity(),this, mulTdeletefilelst,mulTdeletefolderlst,is_syncList,"");
		 downloadProcesstask.execute();
		 }
	 public void restoreCancelDialog(){
		 // Cancels only an unfinished task, then clears the pending download list when hosted by
		 // SyncFileListActivity.
		 if(downloadProcesstask != null && downloadProcesstask.getStatus() != AsyncTask.Status.FINISHED) {
				downloadProcesstask.cancel(true);
				}
		 if(act instanceof SyncFileListActivity){
			 ((SyncFileListActivity)act).removeAllFileFromDownloadList();
			 }
	 }
	
	 @Override
	 public void onDownloadProcessCompleted(String result) {
		 try{
		 removeDialog(18);
		    if (result != null) {
		    // Only "SUCCESS" reloads the list. Exceptions are printed and ignored.
		    if (result.equalsIgnoreCase("SUCCESS")) {
		    	refreshLoader("",0);
		     }
		   } 

		  }catch(Exception e){
			  e.printStackTrace();
		  }
		 }

	 
	 public void getUpgradeURL() {
			SharedPreferences prefs =getActivity().getSharedPreferences(
					"IDrivePrefFile", 0);
			String username = prefs.getString("username", null);
			String password = prefs.getString("password", null);
			showDialog(16);
			getTokenTask = new GetTokenTask(getActivity().getApplicationContext(),
					this);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						"upgrade");
			} else {
				getTokenTask.execute("upgrade");
			}

	 }
	 
	 @Override
		public void onGetTokenTaskCompleted(String result) {
			removeDialog(16);
			// The result is expected as "STATUS:info", for example "SUCCESS:abc" opens the page
			// with token "abc". Text after a second colon is not used. A result without a colon
			// only closes the dialog.
			if (result.indexOf(":") != -1) {
				String[] arrs = result.split(":");
				String errorInfo = arrs[1];
				if (arrs[0].equalsIgnoreCase("SUCCESS")) {
					gotoUpgradePage(errorInfo);
				} else {
					if(errorInfo.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
						Utility.showLongToast(getActivity().getApplicationContext(),getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
					}else if(errorInfo.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))){
						Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.server_error_connection_msg));
					}else{
					Utility.showToast(getActivity().getApplicationContext(),errorInfo);
					}
				}
			}
		}
	 
	
	 public void gotoUpgradePage(String token) {

			final String url = "https://www.vendor.example/app/desktop/Auto?token="
					+ token;

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			
	 }
	 @Override
		public void onRefresh() {
		 // The file table is refreshed and the cursor cleared before the loader restarts. The menu
		 // is invalidated last so items that depend on isLoading() update.
		 Utility.refreshFileTable(strSelectedDrivePath,  getActivity().getApplicationContext(),true);
			myListAdapter.changeCursor(null);
			textMiddle.setVisibility(View.VISIBLE);
			textMiddle.setText(R.string.MESG_LOADING);
			titleProgressBar.setVisibility(View.VISIBLE);
			swipeView.setRefreshing(true);
			refreshLoader("", 1);
			getActivity().invalidateOptionsMenu();
		}

	 public void updateRestoreBar(){
	    	  // The bar stays visible while entries counted with "1" remain. When none remain, an
	    	  // unfinished restore task is cancelled and the bar hidden.
	    	  if (Utility.getAllFilesForDownload_count(act,"1")>0) {
	    		 restoring_bottom_layout.setVisibility(View.VISIBLE);
	    	    }else{
	    	    	if(downloadProcesstask != null && downloadProcesstask.getStatus() != AsyncTask.Status.FINISHED) {
	    				downloadProcesstask.cancel(true);
	    				}
	    	    restoring_bottom_layout.setVisibility(View.GONE);
	    	    }
	      }
	 
		private void callOnLongItemClick(String filename, String filetype,
				String dbtable, String filethumb, String fileversion, CheckBox vCheckBox) {
			// A long press is ignored in copy or move mode, or while an action mode is already
			// active.
			if( (pasteFrom.equalsIgnoreCase("copy") || pasteFrom.equalsIgnoreCase("move") )){
				return;
			} else {
			if (oActionMode != null) {
				return;
			} else {
				getEditMode(false);
				// Joins with one slash: "/Docs" or "/Docs/" with "a.txt" both give "/Docs/a.txt".
				String filepath = strSelectedDrivePath.endsWith("/")? strSelectedDrivePath + filename: strSelectedDrivePath + "/" + filename;
				ArrayList<FileInfo> m_fileslistall = ArrayListContainer.getSyncFilesWithThumb();
				// This key joins folder path, name and table with no separator, unlike filepath
				// above. indexOf gives -1 when no list entry equals the probe FileInfo.
				String filename_md5 = MD5.md5(strSelectedDrivePath + filename + dbtable);
				 itemPostion = m_fileslistall.indexOf(new FileInfo(filename, strSelectedDrivePath , filename_md5, "1",""));
				isBackPressed = false;
				isphonefolder_selected = false;
				HashMap<String, String> map = new HashMap<String, String>();
				// Database errors are swallowed. The item is still added, with whatever phone
				// folder flags were set before the failure.
				try {
					fileDb = new FileInfoDB(getActivity().getApplicationContext());
				if (fileDb.isPhoneFolder(filepath)) {
					if(fileDb.isMyPhoneFolder(filepath)){
						ismyphonefolder_selected = true;
					}
					isphonefolder_selected = true;
				}else{//Summary Child 
					
					if(fileDb.isPhoneFolder(strSelectedDrivePath)){
							
					// A child of a phone folder counts as a phone folder when its path ends with
					// one of these names. endsWith also matches "MyPhotos".
					if (filepath.endsWith("Contacts") ||
								filepath.endsWith("Photos") ||
								filepath.endsWith("Videos") ||
								filepath.endsWith("Calendar") ||
								filepath.endsWith("Call Logs") ||
								filepath.endsWith("Other Files") ||
								filepath.endsWith("SMS") ||
								filepath.endsWith("Apps") ||
								filepath.endsWith("Music") ) {
							ismyphonefolder_selected = true;
							isphonefolder_selected = true;
						}
					}
				}
				} catch (Exception e) {
				}
				
				// Each folder raises resfolderCount, which decides whether
				// restoreAllFilesAndFolder shows dialog 19 first. offline_menu_item holds "false"
				// for folders and "true" for files, keyed by name.
				if (filetype.equals("0")) {
					map.put("filetype", "folder");
					map.put("filethumb", filethumb);
					map.put("filename", filename);
					map.put("fileversion", fileversion);
					myListAdapter.checkBoxMap.put(filepath, map,isphonefolder_selected);
					resfolderCount++;
					offline_menu_item.put(filename, "false");
					if (is_only_files_selected == true)
						is_only_files_selected = false;
				} else {
					map.put("filetype", "file");
					map.put("filethumb", filethumb);
					map.put("filename", filename);
					map.put("fileversion", fileversion);
					myListAdapter.checkBoxMap.put(filepath, map,isphonefolder_selected);
					offline_menu_item.put(filename, "true");
				}
				vCheckBox.setChecked(true);
				// When every row is checked, the select-all button switches to its deselect text.
				if (myListAdapter.getItemCount() == myListAdapter.checkBoxMap
						.size()) {
					but_select_all.setText(R.string.restore_deselect_all);
				}
				// oActionMode was null at the check above, so this relies on getEditMode(false)
				// having started it.
				oActionMode.invalidate();
			}
		}

	}
	 }
