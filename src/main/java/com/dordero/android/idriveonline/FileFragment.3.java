package com.dordero.android.idriveonline;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.offline.OfflineService;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileListAdapter;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.ShareTask;
import com.dordero.android.idriveonline.util.Utility;
import java.util.HashMap;
import java.util.Set;

/**
 * Display contents of the selected folder (Main pane or Sync folder)
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FileFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>,SwipeRefreshLayout.OnRefreshListener,PagerFragment.UpdateListAdapterInterface,TweetTask.TweetTaskInterface,TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,ShareSettingInterface,RenameInterface,MultipleDeleteInterFace,CopyInterface,GetTokenTask.GetTokenTaskInterface,CommonShareInterface,TwitterWebviewFragment.TwitterCallBackInterface,DownloadProcessInterface,MoveInterface,ExportDialogFragment.ExportInterface{
	
    OfflineService mOfflineService;
	private View oView = null;
	public  ImageView dummyView=null;
	public FileListAdapter myListAdapter = null;
    public String strSelectedDriveName = "";    
    public ActionMode oActionMode = null;
    private boolean isMove = false;
    public Boolean isphonefolder_selected = false;
    private Boolean ismyphonefolder_selected = false;
    private Boolean is_only_files_selected = true;
    private ImageFetcher tinyImageFetcher = null; 
    public String strSyncEnabled = "";
	SwipeRefreshLayout swipeView;
	ImageLoader mloader;
	HashMap<String, String> offline_menu_item;
	private LinearLayout restore_bottom_layout = null;
	private Button but_select_all = null;
	public boolean isPhoneFolder = false;
	ShareTask shareTask;
	Context context;
	public ResponseReceiverForDownload downloadReceiver;
	public ResponseReceiverForOffline offlineprogressReceiver;
	public ResponseReceiverForUpdateFileAdapter updateFileAdapterReceiver;
	OfflineUtility offlineUtility = new OfflineUtility();
	Activity act = null;

    public class ResponseReceiverForDownload extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 try {
				 	// The cancel bar is shown only while files are queued for download in the
				 	// listing on screen. "1" counts sync-folder downloads and "0" counts
				 	// main-listing downloads. A zero count hides the bar.
				 	if (Utility.isSyncListing) {
			        int fileCount = Utility.getAllFilesForDownload_count(act,"1");
			        if (fileCount > 0) { 
			        		cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
				        }else{
				        	cancel_restore_bottom_layout.setVisibility(View.GONE);
				        }
			     	}else{
			        	int fileCount = Utility.getAllFilesForDownload_count(act,"0");
			        	if (fileCount > 0) { 
			        		cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
				        }else{
				        	cancel_restore_bottom_layout.setVisibility(View.GONE);
				        }
			     	} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		  }
		}
    /**
     * Redraws the list when the file list is changed elsewhere. This receiver is registered on the
     * activity, not the local broadcast manager.
     */
    public class ResponseReceiverForUpdateFileAdapter extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 myListAdapter.notifyDataSetChanged();
		  }
		}
    /**
     * Redraws the list so offline-progress changes show on each row.
     */
    public class ResponseReceiverForOffline extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context arg0, Intent arg1) {
			 myListAdapter.notifyDataSetChanged();
		  }
		}
    public ActionMode.Callback fileListingActionModeCallback = new ActionMode.Callback() {
    	String strEncStatus = "";
    	String pasteFrom = "";
    	
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	// Pull-to-refresh is off while items are being selected and is turned back on in
        	// onDestroyActionMode.
        	swipeView.setEnabled(false);
	        strEncStatus = getSherlockActivity().getSharedPreferences(
					"IDrivePrefFile", 0).getString("configtype", "");
        	mode.setTitle(2131165821);
            MenuInflater inflater = getSherlockActivity().getSupportMenuInflater();
            
        	// A "private" config type selects a different menu resource for the same actions.
        	if (strEncStatus.equalsIgnoreCase("private")) {
        		inflater.inflate(2131558407, menu);
		    } else {
		    	inflater.inflate(2131558405, menu);
		    }
        	// The offline item map is made fresh for each action mode and cleared when the mode
        	// ends.
        	offline_menu_item = new HashMap<String, String>();
            return true;
        }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        	// onPrepareActionMode runs again on every invalidate(), so the menu is cleared first.
        	// Without this, each pass would add a second copy of the items.
        	menu.clear();
        	if(isphonedeviceitemPresent() == 1){
        		if (!(strEncStatus.equalsIgnoreCase("private"))) {
    	        	if(ismyphonefolder_selected){
			        		getSherlockActivity().getSupportMenuInflater().inflate(2131558425, menu);
    	        	}else{
			        		getSherlockActivity().getSupportMenuInflater().inflate(2131558424, menu);
    	        		}
    		    } else {
    		    	if(ismyphonefolder_selected){
    		    		 getSherlockActivity().getSupportMenuInflater().inflate(2131558404, menu);
    		    	}else{
    		    		getSherlockActivity().getSupportMenuInflater().inflate(2131558415, menu);
    		    	}
        		}
        	}else{
        		 // isMove is set only after Move or Copy is chosen. The mode then switches to the
        		 // paste menu, and checkboxes are hidden by putting the adapter in NON_EDIT_MODE.
        		 if (!isMove) {
                	mode.setTitle(getResources().getString(2131165821));
			        if (strEncStatus.equalsIgnoreCase("private")) {
			        	if(is_only_files_selected){
			        		getSherlockActivity().getSupportMenuInflater().inflate(2131558407, menu);
			        	}else{
			        		getSherlockActivity().getSupportMenuInflater().inflate(2131558406, menu);
			        	}
			        } else {
			        	if(is_only_files_selected){
			        		getSherlockActivity().getSupportMenuInflater().inflate(2131558405, menu);
			        	}else{
			        		getSherlockActivity().getSupportMenuInflater().inflate(2131558408, menu);
			        	}
			        }
                }else{
                	mode.setTitle(2131165798);
                	getSherlockActivity().getSupportMenuInflater().inflate(2131558416, menu);
                	myListAdapter.setMode(Constants.NON_EDIT_MODE);
					myListAdapter.notifyDataSetChanged();
                	but_select_all.setText(2131165449);
			 		restore_bottom_layout.setVisibility(View.GONE);
                }
        	}
        	
	        // The title shows the selection count, e.g. 3 checked items give "3" followed by the
	        // suffix string. An empty selection falls back to the default title.
	        if(myListAdapter.checkBoxMap.size()==0){
        		mode.setTitle(2131165821);
        	}else{
        		mode.setTitle(myListAdapter.checkBoxMap.size()+getResources().getString(2131165611));
        	}
         	return true;
        }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
            case R.id.it_rename:
            	if(Utility.isOnline(getSherlockActivity().getApplicationContext())){
                	// Rename needs exactly one checked item. More than one and none each get their
                	// own message, and the mode stays open so the selection can be changed.
                	if(myListAdapter.checkBoxMap!=null && myListAdapter.checkBoxMap.size()==1){
                		rename();
            			mode.finish();
            		}else if(myListAdapter.checkBoxMap!=null && myListAdapter.checkBoxMap.size()>1){
            			Toast.makeText(getSherlockActivity().getApplicationContext(),2131165753, Toast.LENGTH_SHORT).show();
            		}else{
            			Toast.makeText(getSherlockActivity().getApplicationContext(), 2131165754, Toast.LENGTH_SHORT).show();
            		}
            	}else{
            		// Every online action shows the no-internet message and ends the mode when the
            		// device is offline, so no half-made selection is left open.
            		Toast.makeText(getSherlockActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context),Toast.LENGTH_SHORT).show();
                	mode.finish();
            	}
                return true;
                
            case R.id.it_del:
            	if(Utility.isOnline(getSherlockActivity().getApplicationContext())){
                	// Delete only opens the confirmation dialog here. The mode is closed right
                	// away, whatever the dialog's outcome.
                	if(myListAdapter.checkBoxMap!=null && myListAdapter.checkBoxMap.size()>0){
                		showDialog(0);
            			mode.finish();
            		}else{
            			Toast.makeText(getSherlockActivity().getApplicationContext(), 2131165779, Toast.LENGTH_SHORT).show();
            		}
            	}else{
            		Toast.makeText(getSherlockActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context),Toast.LENGTH_SHORT).show();
                	mode.finish();
            	}
                return true;
            case R.id.it_move:
            	if(Utility.isOnline(getSherlockActivity().getApplicationContext())){
                	if(myListAdapter.checkBoxMap!=null && myListAdapter.checkBoxMap.size()>0){
                		// pasteFrom remembers whether the later paste is a move or a copy.
                		// invalidate() then re-runs onPrepareActionMode with isMove set, which
                		// shows the paste menu.
                		pasteFrom = "move";
                		isMove = true;
            			mode.invalidate();
            			multipleMove();
            		}else{
            			Toast.makeText(getSherlockActivity().getApplicationContext(), 2131165778, Toast.LENGTH_SHORT).show();
            		}
            	}else{
            		Toast.makeText(getSherlockActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context),Toast.LENGTH_SHORT).show();
                	mode.finish();
            	}
                return true;
            case R.id.it_copy:
            	if(Utility.isOnline(getSherlockActivity().getApplicationContext())){
                	if(myListAdapter.checkBoxMap!=null && myListAdapter.checkBoxMap.size()>0){
                		pasteFrom = "copy";
                		isMove = true;
            			mode.invalidate();
            		    multipleMove();
            		}else{
            			Toast.makeText(getSherlockActivity().getApplicationContext(), 2131165757, Toast.LENGTH_SHORT).show();
            		}
            	}else{
            		Toast.makeText(getSherlockActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context),Toast.LENGTH_SHORT).show();
                	mode.finish();
            	}
                return true;
            case R.id.it_paste:
            	// Paste is refused while inside one of the fixed phone-folder categories, compared
            	// without regard to case. The mode stays open so another target can be chosen.
            	if(isPhoneFolder == true && (strSelectedDriveName.equalsIgnoreCase("Photos") || strSelectedDriveName.equalsIgnoreCase("Other Files") || strSelectedDriveName.equalsIgnoreCase("Videos") || strSelectedDriveName.equalsIgnoreCase("Music") || strSelectedDriveName.equalsIgnoreCase("Apps"))){
            		Toast.makeText(getSherlockActivity().getApplicationContext(), 2131165898, Toast.LENGTH_SHORT).show();
            	}else {
            		if(pasteFrom.equalsIgnoreCase("move")){
                		move_paste();
                	}else{
                		copy_paste();
                	}
                	// isMove is reset before finish() so the next action mode starts with the
                	// normal selection menu.
                	isMove = false;
                	mode.finish();	
            	}
                return true;
            case R.id.it_share:
            	if(Utility.isOnline(getSherlockActivity().getApplicationContext())){
                	sendDataForShare(mode);
            	}else{
            		Toast.makeText(getSherlockActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context),Toast.LENGTH_SHORT).show();
                	mode.finish();
            	}
                return true;
            case R.id.it_shortcut:
            	if(Utility.isOnline(getSherlockActivity().getApplicationContext())){
            		if(myListAdapter.checkBoxMap!=null && myListAdapter.checkBoxMap.size()>0){
                			// The shortcut is added and the mode closed before the success toast
                			// is shown. An empty selection leaves the mode open.
                			addtoShorcut();
                			mode.finish();
                			Toast.makeText(getSherlockActivity().getApplicationContext(), 2131165961, Toast.LENGTH_SHORT).show();
                	}else{
                		Utility.showToast(getActivity().getApplicationContext(),getResources().getString(2131165755));
                	}
            	}else{
                	Toast.makeText(getSherlockActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context),Toast.LENGTH_SHORT).show();
                	mode.finish();
            	}
                return true;
            case R.id.it_offline:
            	if(Utility.isOnline(getSherlockActivity().getApplicationContext())){
            		if(myListAdapter.checkBoxMap!=null && myListAdapter.checkBoxMap.size()>0){
            			// The keys are read before the action mode is finished, so the loop below
            			// works on the selection as it was when the item was tapped.
            			Set<String> keys = myListAdapter.checkBoxMap.keySet();
                		mode.finish();
                		myListAdapter.notifyDataSetChanged();
                		for (String key : keys) {
                			// Each key is a full path split at its last "/": "/Photos/a.jpg" gives
                			// refPath "/Photos" and fileName "a.jpg", and "/a.jpg" gives an empty
                			// refPath that becomes "/". Every key must contain at least one "/".
                			int foldersubindex = key.lastIndexOf("/");
                	        String fileName = key.substring(foldersubindex+1);
                	        String refPath = key.substring(0, foldersubindex);
                	        refPath =  refPath.equalsIgnoreCase("") ?  "/" :  refPath;
        	        		HashMap<String, String> file_details;
        	        		// The "1" flag picks the sync-folder tables, but only while the sync
        	        		// listing is shown and the sync setting ends with "YES". Otherwise "0"
        	        		// picks the main listing tables. The same test decides the starred
        	        		// lookup and the offline task.
        	        		if(Utility.isSyncListing && strSyncEnabled.endsWith("YES")){
    	        					file_details = Utility.getFileDetails(fileName, refPath, getActivity().getApplicationContext(), "1");
    	        			}else{
    	        					file_details = Utility.getFileDetails(fileName, refPath, getActivity().getApplicationContext(), "0");
    	        			}
        					String file_starred;
        					if(Utility.isSyncListing && strSyncEnabled.endsWith("YES")){
        						file_starred = Utility.getStarredValFromFileTable(fileName, refPath, getActivity().getApplicationContext(), "1");
		        			}else{
		        				file_starred = Utility.getStarredValFromFileTable(fileName, refPath, getActivity().getApplicationContext(), "0");
		        			}
        					if(Utility.isSyncListing && strSyncEnabled.endsWith("YES")){
        						boolean addedToOffine = offlineUtility.addToOffine(getActivity().getApplicationContext(),file_details,file_starred,"1");
        						if(addedToOffine){
        							if(Utility.isSyncListing && strSyncEnabled.endsWith("YES")){
        		                		mOfflineService.addTasksWithpath(refPath,fileName,true);
        		                	}else{
        		                		mOfflineService.addTasksWithpath(refPath,fileName,false);
        		                	}
        						}
        					}else{
    		        			boolean addedToOffine = offlineUtility.addToOffine(getActivity().getApplicationContext(),file_details,file_starred,"0");
    		        			if(addedToOffine){
    		        				if(Utility.isSyncListing && strSyncEnabled.endsWith("YES")){
    		                			mOfflineService.addTasksWithpath(refPath,fileName,true);
    		                		}else{
    		                			mOfflineService.addTasksWithpath(refPath,fileName,false);
    		                		}
    		        			}
        					}
        					// For files that have a thumbnail, the thumbnail URL is loaded through
        					// the activity's pager fetcher into the placeholder view. This pulls
        					// it through the fetcher even though nothing visible shows it.
        					if(file_details.get("hasthumbnail").equalsIgnoreCase("Y")){
            					FileListActivity fileListActivity = (FileListActivity) getActivity();
            					ImageFetcher currentfetch = fileListActivity.pagerImageFetcher;
            					String I_Thmb_url = getURLforI_Thmb(fileName, refPath, file_details.get("lastmodifieddate"));
            					currentfetch.loadImage(I_Thmb_url, dummyView);
                			}
                		}
        	        	Toast.makeText(getSherlockActivity().getApplicationContext(), 2131165962,Toast.LENGTH_SHORT).show();
            		}else{
            			Toast.makeText(getSherlockActivity().getApplicationContext(), 2131165752,Toast.LENGTH_SHORT).show();
            		}
            	}else{
            		Toast.makeText(getSherlockActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context),Toast.LENGTH_SHORT).show();
                	mode.finish();
            	}
            	return true;
            default:
                return false;
            }
        }
        // Puts every piece of selection state back to its default: no move pending, no phone
        // folder selected, only-files true, adapter out of edit mode and refresh enabled. The next
        // mode then starts from the same state.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	but_select_all.setText(2131165449);
			restore_bottom_layout.setVisibility(View.GONE);
        	isMove = false;
        	isphonefolder_selected = false;
        	oView.setSelected(false);
            oActionMode = null;
            myListAdapter.setMode(Constants.NON_EDIT_MODE);
    		myListAdapter.notifyDataSetChanged();
    		is_only_files_selected = true;
    		offline_menu_item.clear();
    		swipeView.setEnabled(true);
        }
    };    

    private boolean loadingStarted = false;
    /**
     * Shows the progress dialog before starting the share task. On ICE_CREAM_SANDWICH and later
     * the task runs on the thread pool executor, and plain execute() is used below that.
     */
    Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showDialog(11);
			shareTask = new ShareTask(getSherlockActivity(),FileFragment.this);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
															        shareTask.executeOnExecutor(
															           AsyncTask.THREAD_POOL_EXECUTOR, "", "");
															    }
															else {
															        shareTask.execute("", "");
															    }
		}
	};
	String strSingleFolderPath = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "thumbs");
		// The thumbnail memory cache is limited to a tenth of the memory the app may use.
		cacheParams.setMemCacheSizePercent(getActivity(), 0.1f);
		tinyImageFetcher = new ImageFetcher(getActivity(), 50);
		tinyImageFetcher.setLoadingImage(2130837875);
		tinyImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
		tinyImageFetcher.setImageFadeIn(true);
		downloadReceiver = new ResponseReceiverForDownload();
		updateFileAdapterReceiver = new ResponseReceiverForUpdateFileAdapter();
		offlineprogressReceiver = new ResponseReceiverForOffline();
		// The download receiver listens through LocalBroadcastManager. The two receivers below are
		// registered on the activity. Senders must use the matching mechanism, or the broadcast is
		// never delivered.
		LocalBroadcastManager.getInstance(act.getApplicationContext()).registerReceiver(downloadReceiver,
				new IntentFilter("com.dordero.android.idriveonline.Download.DownloadService"));
		getActivity().registerReceiver(updateFileAdapterReceiver,
				new IntentFilter("com.dordero.android.idriveonline.FileFragment.updatefilelist"));
		getActivity().registerReceiver(offlineprogressReceiver,
				new IntentFilter("com.dordero.android.idriveonline.offlineprogress"));
		mloader = IDriveApplication.getInstance().getImageLoader();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
