package com.dordero.android.idriveonline;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dordero.android.idriveonline.download.DownloadService;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.TargetFragmentInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.DownloadProcessTask;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileListAdapter;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.SelectionDescription;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;
import java.util.Set;

/**
 * Hosts the file list and drives restore, share, tweet and upgrade flows. Each flow shows a
 * numbered progress dialog and clears it in its completion callback.
 */
@TargetApi(11)
public class FileFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>,SwipeRefreshLayout.OnRefreshListener,PagerFragment.UpdateListAdapterInterface,CommonShareInterface,TweetTask.TweetTaskInterface,TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,TwitterWebviewFragment.TwitterCallBackInterface,CopyInterface,DownloadProcessInterface,ExportDialogFragment.ExportInterface,GetTokenTask.GetTokenTaskInterface,MoveInterface,MultipleDeleteInterFace, RenameInterface,ShareSettingInterface{
 private String toTweet;
 private TweetTask tweetTask;
 Context context;
 TwitterAuthenticateTask task;
 public LinearLayout cancel_restore_bottom_layout=null;
 public TextView textMiddle=null;
 public ProgressBar titleProgressBar=null;
 public String strSelectedDrivePath="";
 public FileListAdapter myListAdapter=null;
 public String strSyncEnabled="";
 Activity act=null;
 SwipeRefreshLayout swipeView;
 
 void authenticateWithTwitter(){
     final SharedPreferences twitter_settings = getSherlockActivity().getSharedPreferences("IDrivePrefFile", 0);
 	// A stored user_token skips login and shares straight away.
 	if(!twitter_settings.contains("user_token")){
 		final TargetFragmentInterface target=(TargetFragmentInterface)getSherlockActivity();
 		// The activity is told by class name which fragment to call back once login ends.
 		target.setFragmentToCall(this.getClass().getName());
 		showDialog(13);
 		task = new TwitterAuthenticateTask(getSherlockActivity(),this);
 		// From API 14 the task goes to the thread pool executor; older versions use plain
 		// execute().
 		if(Build.VERSION.SDK_INT >= 14)
 			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
 		else
 			task.execute();
 	}else{
 		launchShareTask("","");
 	}
 }

 @Override
 public void openTwitterWebview(String authUrl){
 	removeDialog();
 	Bundle args=new Bundle();
 	args.putString("url", authUrl);
 	showTwitterAuthenticatonDialog(args);
 }

 void showTwitterAuthenticatonDialog(Bundle args) {
 	FragmentTransaction ft = getFragmentManager().beginTransaction();
     // DialogFragments can take care of this when using a transaction, but you can perform
     // the task yourself if you need to. For DialogFragments,
     // use the string given to transactions as a tag
     Fragment prev = getFragmentManager().findFragmentByTag("dialog");
     // Detaching the old "dialog" in the same transaction keeps a single visible fragment under
     // that tag.
     if (prev != null) {
         ft.detach(prev);
     }
     
     TwitterWebviewFragment newFragment=new TwitterWebviewFragment(getSherlockActivity(),this,args.getString("url"));
     newFragment.show(ft, "dialog");
 }

 @Override
 public void tweet(String tweet){
 	toTweet=tweet;
 	// A space followed by a newline becomes one space, e.g. "a \nb" becomes "a b". A newline with
 	// no space before it is kept.
 	toTweet=toTweet.replace(" \n", " ");
 	// Whitespace-only text starts nothing and leaves any open dialog in place.
 	if(toTweet.trim().length()>0){
 		removeDialog();
 		showDialog(13);
 		tweetTask=new TweetTask(getSherlockActivity(),this);
 		if(Build.VERSION.SDK_INT >= 14)
 			tweetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,toTweet);
 		else
 			tweetTask.execute(toTweet);
 	}
 }

 GetTokenTask getTokenTask;
 public void getUpgradeURL(){
		String strUsername=null;
		String strPassword=null;
		
		SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
		strUsername = settings.getString("username",strUsername);
		strPassword = settings.getString("password",strPassword);
		showDialog(16);
		getTokenTask=new GetTokenTask(getActivity().getApplicationContext(),this);
		if(Build.VERSION.SDK_INT >= 14)
			getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"upgrade");
			else
		getTokenTask.execute("upgrade");
	}
 
 
 

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@Override
public void onTweetTaskCompleted() {
	removeDialog();
	String result=tweetTask.getResult();
	  if(result!=null){
  		if(result.equalsIgnoreCase("SUCCESS")){
  			Utility.showToast(getSherlockActivity().getApplicationContext(),getResources().getString(R.string.tweet_message));
  		}else{
  			// "Authenticate" restarts the Twitter login, whose success path goes back to
  			// shareCallBack().
  			if (result.equalsIgnoreCase("Authenticate")){
  				authenticateWithTwitter();
            }else if(result.equalsIgnoreCase("retweet")){
            	// The tweet text is placed between the two message parts.
            	Utility.showLongToast(getSherlockActivity().getApplicationContext(),context.getResources().getString(R.string.twitter_error_hint)+toTweet+context.getResources().getString(R.string.twitter_error_common_message));
            }else{
            	// Other results are shown as given when online, otherwise the generic no-internet
            	// message replaces them.
            	if(Utility.isOnline(getSherlockActivity()))
            		Utility.showToast(getSherlockActivity().getApplicationContext(),result);
            	else
            		Utility.showToast(getSherlockActivity().getApplicationContext(),Utility.getNoInternetErrorMessage(context));
                
  			}
  		}
  	  }
}

@Override
public void onTwitterAuthenticationFinished(Integer result) {
	removeDialog();
	if(result!=null){
		// Only 10001 continues to sharing. Null or any other code just closes the dialog.
		if (result == 10001) {
             shareCallBack();
         }
	}
}

@Override
public void onShareSettingDilaogClosed(String strFileCanView,String strPassword) {
	
	Bundle args=new Bundle();
	// Share settings lead to the export dialog as a text mail share carrying the chosen view and
	// password options.
	args.putString("mimetype","text/*");
	args.putString("mail", "yes");
	args.putString("share","yes");
	args.putString("sharecanview",strFileCanView);
	args.putString("sharepassword",strPassword);
	showExportDialog(args);
}

public SelectionDescription describeSelection(){
	SelectionDescription sd=new SelectionDescription();
	// True only for two or more checked items.
	sd.isMultiple=myListAdapter.checkBoxMap.size()>1;
	// a single selected item reports its own type
	if(myListAdapter.checkBoxMap.size()==1){
		Set<String> keys=myListAdapter.checkBoxMap.keySet();
		String filePath=null;
		// With exactly one entry the loop leaves that single key in filePath.
		for(String fullPath:keys){
			filePath=fullPath;
		}
		sd.itemType=(String)myListAdapter.checkBoxMap.get(filePath).get("filetype");
		return sd;
	}
	// No selection and multiple selections both report an empty type.
	sd.itemType="";
	return sd;
}

public void restoreAllFilesAndFolder() {
	if (myListAdapter.checkBoxMap.size()>0){
		// Folders in the selection go through dialog 19 first; otherwise the restore starts at
		// once.
		if(resfolderCount>0){
		showDialog(19);	
		}else{
			mulitpleRestore();
		}
	}else{
		Utility.showToast(getSherlockActivity(),getResources().getString(R.string.progressDialogMess1));
	}
}

public void mulitpleRestore(){
		Set<String> keys=	myListAdapter.checkBoxMap.keySet();
		ArrayList<String>strFileCheckList=new ArrayList<String>();//FILESFOR DOWNLOAD
		ArrayList<String>strFolderCheckList=new ArrayList<String>(); //FOLDERFORDOWNLOAD
		for (String fullpath : keys) {
			// With resfolderCount at 0 every selected path is treated as a file and its type is
			// not read.
			if(resfolderCount==0){
				strFileCheckList.add(fullpath);
			}else{
				   String strFileType=(String)myListAdapter.checkBoxMap.get(fullpath).get("filetype");
				   if(strFileType.equalsIgnoreCase("folder")){
					   strFolderCheckList.add(fullpath);
				   }else{
					   strFileCheckList.add(fullpath);
				   }		
			}
			
		}
	showDialog(18);
	// is_syncList is only ever raised to "1" here and never put back to "0", so it stays "1" for
	// every later restore in this fragment.
	if(Utility.isSyncListing){
		if(strSyncEnabled.endsWith("YES")){
			is_syncList="1";
		}
	}  	
	 downloadProcesstask=new DownloadProcessTask(getSherlockActivity(),this,strFileCheckList,strFolderCheckList,is_syncList);
	 downloadProcesstask.execute();
}
String strSingleFolderPath="";
public DownloadProcessTask downloadProcesstask=null;
public String is_syncList="0";
private int resfolderCount=0;
public void singleRestore(String strPath,String fileType){
	ArrayList<String>strFileCheckList=new ArrayList<String>();//FILESFOR DOWNLOAD
	ArrayList<String>strFolderCheckList=new ArrayList<String>(); //FOLDERFORDOWNLOAD
		// "0" marks a folder. The path is only remembered and dialog 21 is shown; the folder is
		// restored later by singleRestoreShowDialog().
		if(fileType.equals("0")){
			 strSingleFolderPath=strPath;
			 strFolderCheckList.add(strPath);
			 showDialog(21);	
		}else{
		strFileCheckList.add(strPath);
		showDialog(18);
		if(Utility.isSyncListing){
			if(strSyncEnabled.endsWith("YES")){
				is_syncList="1";
			}
		}  	
		downloadProcesstask=new DownloadProcessTask(getSherlockActivity(),this,strFileCheckList,strFolderCheckList,is_syncList);
		downloadProcesstask.execute();	
	}
}
public void singleRestoreShowDialog(){
	ArrayList<String>strFileCheckList=new ArrayList<String>();//FILESFOR DOWNLOAD
	ArrayList<String>strFolderCheckList=new ArrayList<String>(); //FOLDERFORDOWNLOAD
	strFolderCheckList.add(strSingleFolderPath);
	showDialog(18);
	if(Utility.isSyncListing){
		if(strSyncEnabled.endsWith("YES")){
			is_syncList="1";
		}
	}  	
	downloadProcesstask=new DownloadProcessTask(getSherlockActivity(),this,strFileCheckList,strFolderCheckList,is_syncList);
	downloadProcesstask.execute();		
	// Cleared only after the task is started, since the path was copied into the list above.
	strSingleFolderPath="";
}
/**
 * Takes the folder path directly and leaves strSingleFolderPath untouched.
 */
public void singleRestoreShowDialog(String multifolder){
	ArrayList<String>strFileCheckList=new ArrayList<String>();//FILESFOR DOWNLOAD
	ArrayList<String>strFolderCheckList=new ArrayList<String>(); //FOLDERFORDOWNLOAD
	strFolderCheckList.add(multifolder);
	showDialog(18);
	if(Utility.isSyncListing){
		if(strSyncEnabled.endsWith("YES")){
			is_syncList="1";
		}
	}  	
	downloadProcesstask=new DownloadProcessTask(getSherlockActivity(),this,strFileCheckList,strFolderCheckList,is_syncList);
	downloadProcesstask.execute();		
}

public void restoreCancelDialog(){
	// Cancels only a task that has not already finished.
	if(downloadProcesstask!=null && !downloadProcesstask.getStatus().equals(AsyncTask.Status.FINISHED)){
		downloadProcesstask.cancel(true);
	}
		// Pending downloads are cleared only when the host is FileListActivity.
		if(act instanceof FileListActivity)
		 	((FileListActivity)act).removeAllFileFromDownloadList();
}

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@Override
public void onDownloadProcessCompleted(String strResult) {
	// Exceptions here are printed and swallowed so the callback never propagates them.
	try{
		removeDialog();
		if(strResult!=null){
  		// Only SUCCESS starts DownloadService and reloads the list. Any other result just closes
  		// the dialog.
  		if(strResult.equalsIgnoreCase("SUCCESS")){ 				
  			Intent intentUpload = new Intent(getSherlockActivity().getApplicationContext(), DownloadService.class);
  			getSherlockActivity().startService(intentUpload);
  			refreshLoader("",0);
  		}
  	}
	}catch(Exception e){
		e.printStackTrace();
	}
}

@Override
public void updateListAdapter() {
	myListAdapter.notifyDataSetChanged();
	
}
public class ResponseReceiverForUpdateFileAdapter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		myListAdapter.notifyDataSetChanged();
	}
}
public interface OnItemSelectedListener {
		 public void onItemSelected(int position, String pagerPath,String type,String strTitle);
		 public void updatePagerFragment(int start_position,String strMediaPath);
		 public void updatePagerFragment(int start_position,String strMediaPath,String strMediaTitle);
		 public void removePager1();
	 }
public class ResponseReceiverForOffline extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				myListAdapter.notifyDataSetChanged();
			}
}

/**
 * Unchecked cast of a checked exception to the erased type T, so it is thrown without being
 * declared. The RuntimeException return type lets callers write "throw rethrow$(e)".
 */
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
	throw (T) thrown;
}

/**
 * The quota is fetched off the UI thread; onQuotaTaskCompleted() runs once it is stored.
 */
private class GetQuotaTask extends AsyncTask<Void, Void, Void>{
	private String result;
		@Override
		protected void onPreExecute() {
		super.onPreExecute();
		}
		protected Void doInBackground(Void... params) {
			result=getAccQuota();
			return null;
		}
		protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		onQuotaTaskCompleted();
		}
		public String getResult(){
			return result;
		}
}

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public void onGetTokenTaskCompleted(String result){
	
	removeDialog();
	// Expects "STATUS:value", e.g. "SUCCESS:abc" gives token "abc". Only the text between the
	// first and second colon is kept. A result with no colon only closes the dialog.
	if(result.indexOf(":")!=-1){
		String[] strVal = result.split(":");
		String token=strVal[1];
		if(strVal[0].equalsIgnoreCase("SUCCESS") ){
			gotoUpgradePage(token);
			
		}else{
			// On failure the part after the colon is shown as the message.
			Utility.showToast(getActivity().getApplicationContext(),token);
		}
	}
}

public void gotoUpgradePage(String strOldAccountToken){
   String strWebURL="https://www.backupservice.example/account/desktop/Auto?token="+strOldAccountToken;
	Intent i = new Intent(Intent.ACTION_VIEW);
	i.setData(Uri.parse(strWebURL));
	startActivity(i);
}
@Override
public void onRefresh() {
	Utility.refreshFileTable(strSelectedDrivePath,getSherlockActivity().getApplicationContext());
	// Dropping the cursor empties the list until the loader delivers fresh rows.
	myListAdapter.changeCursor(null);
	textMiddle.setVisibility(TextView.VISIBLE);
	textMiddle.setText(R.string.refresh_headtext);
	titleProgressBar.setVisibility(ProgressBar.VISIBLE);
	swipeView.setRefreshing(true);
	refreshLoader("",1);
	// Rebuilds the options menu so it reflects the refreshing state; needs API 11, matching the
	// class target.
	getSherlockActivity().invalidateOptionsMenu();
}
/**
 * Pending downloads are counted with "1" in sync listing and "0" otherwise, the same flag
 * is_syncList carries. With none pending, a running restore task is cancelled and the bar hidden.
 */
public void updateRestoreBar(){
	if(Utility.isSyncListing){
	if(Utility.getAllFilesForDownload_count(act,"1")>0){
		cancel_restore_bottom_layout.setVisibility(LinearLayout.VISIBLE);
	}else{
		if(downloadProcesstask!=null && !downloadProcesstask.getStatus().equals(AsyncTask.Status.FINISHED)){
			downloadProcesstask.cancel(true);
		}
		cancel_restore_bottom_layout.setVisibility(LinearLayout.GONE);
	}
	}else{
	if(Utility.getAllFilesForDownload_count(act,"0")>0){
		cancel_restore_bottom_layout.setVisibility(LinearLayout.VISIBLE);
	}else{
		if(downloadProcesstask!=null && !downloadProcesstask.getStatus().equals(AsyncTask.Status.FINISHED)){
			downloadProcesstask.cancel(true);
		}
		cancel_restore_bottom_layout.setVisibility(LinearLayout.GONE);
	}
	}
}
public class ResponseReceiverForDownload extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		
		 try{
				// Same visibility rule as updateRestoreBar(), but a running task is never
				// cancelled here.
				if(Utility.isSyncListing){
					if(Utility.getAllFilesForDownload_count(act,"1")>0){
						cancel_restore_bottom_layout.setVisibility(LinearLayout.VISIBLE);
					}else{
						cancel_restore_bottom_layout.setVisibility(LinearLayout.GONE);
					}
				}else{
					if(Utility.getAllFilesForDownload_count(act,"0")>0){
						cancel_restore_bottom_layout.setVisibility(LinearLayout.VISIBLE);
					}else{
						cancel_restore_bottom_layout.setVisibility(LinearLayout.GONE);
					}
				}
		 }catch (Exception e) {
			e.printStackTrace();
		} 
	}
}
}
