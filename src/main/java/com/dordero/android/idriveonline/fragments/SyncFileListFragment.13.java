package com.dordero.android.idriveonline.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;

import permissions.dispatcher.PermissionUtils;

public class SyncFileListFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Cursor>, MultipleDeleteInterFace,
		CopyInterface, RenameInterface, CommonShareInterface,
		ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface,
		ShareSettingInterface, MoveInterface,
		DownloadProcessInterface,
		PagerFragmentNew.UpdateListAdapterInterface,
		GetTokenTask.GetTokenTaskInterface,
		PagerFragmentOtherFiles.UpdateListAdapterInterface {

	Context context;
	public SwipeRefreshLayout swipeView;
	public RecyclerView listView = null;
	public ActionMode oActionMode = null;

	LinearLayoutManager mLayoutManager = null;

	/**
	 * Request code passed to requestPermissions, so the permission result has to be matched
	 * against this value.
	 */
	public int fileFragment = 101;

	private boolean restore_button_click = false;

	private String pasteFrom = "";

	Activity act = null;

	/**
	 * Collects only the permissions not yet granted. A super-user account needs contacts,
	 * calendar, SMS, call log and storage access; any other account needs storage only.
	 */
	private void callRestoreAllFilesFolders(boolean isSuperUserAcc,String currentSNApath){

		// Set before any check, so it is true whether the restore runs now or waits for the
		// permission prompt.
		restore_button_click = true;

		ArrayList<String> permission_list = new ArrayList<String>();

		if(isSuperUserAcc){

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CONTACTS)){
				if(!permission_list.contains(Manifest.permission.WRITE_CONTACTS)){
					permission_list.add(Manifest.permission.WRITE_CONTACTS);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALENDAR)){
				if(!permission_list.contains(Manifest.permission.WRITE_CALENDAR)){
					permission_list.add(Manifest.permission.WRITE_CALENDAR);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_SMS)){
				if(!permission_list.contains(Manifest.permission.READ_SMS)){
					permission_list.add(Manifest.permission.READ_SMS);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALL_LOG)){
				if(!permission_list.contains(Manifest.permission.WRITE_CALL_LOG)){
					permission_list.add(Manifest.permission.WRITE_CALL_LOG);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				if(!permission_list.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					permission_list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_CONTACTS)){
				if(!permission_list.contains(Manifest.permission.READ_CONTACTS)){
					permission_list.add(Manifest.permission.READ_CONTACTS);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_CALENDAR)){
				if(!permission_list.contains(Manifest.permission.READ_CALENDAR)){
					permission_list.add(Manifest.permission.READ_CALENDAR);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_CALL_LOG)){
				if(!permission_list.contains(Manifest.permission.READ_CALL_LOG)){
					permission_list.add(Manifest.permission.READ_CALL_LOG);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_EXTERNAL_STORAGE)){
				if(!permission_list.contains(Manifest.permission.READ_EXTERNAL_STORAGE)){
					permission_list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				}

			}

			// Restore starts here only when every needed permission is already held; otherwise the
			// system prompt is shown and restoreAllFilesAndFolder is not called here.
			if(permission_list.size()>0){

				// The array keeps the order of the checks above, which is the order the prompt
				// asks for them.
				String[] cameraPermissionArray = new String[permission_list.size()];

				for(int i=0;i<permission_list.size();i++){

					cameraPermissionArray[i] = permission_list.get(i);

				}

				if (PermissionUtils.shouldShowRequestPermissionRationale(act, cameraPermissionArray)){


					ActivityCompat.requestPermissions(act,cameraPermissionArray, fileFragment);

				}
				else{

					ActivityCompat.requestPermissions(act, cameraPermissionArray, fileFragment);

				}

			}
			else{
				// Nothing is missing, so no prompt is needed.
				restoreAllFilesAndFolder();
			}

		}
		else{

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				if(!permission_list.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					permission_list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_EXTERNAL_STORAGE)){
				if(!permission_list.contains(Manifest.permission.READ_EXTERNAL_STORAGE)){
					permission_list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				}

			}

			if(permission_list.size()>0){

				String[] cameraPermissionArray = new String[permission_list.size()];

				for(int i=0;i<permission_list.size();i++){

					cameraPermissionArray[i] = permission_list.get(i);

				}

				if (PermissionUtils.shouldShowRequestPermissionRationale(act, cameraPermissionArray)){


					ActivityCompat.requestPermissions(act,cameraPermissionArray, fileFragment);

				}
				else{

					ActivityCompat.requestPermissions(act, cameraPermissionArray, fileFragment);

				}

			}
			else{
				restoreAllFilesAndFolder();
			}

		}
	}

	/**
	 * Fetches the account quota off the calling thread and reports back through
	 * onQuotaTaskCompleted.
	 */
	private class GetQuotaTask extends AsyncTask<Void, Void, Void>{

		/**
		 * Holds either the quota response or the localized no-internet text, so the completion
		 * handler gets a string in both cases and has to tell them apart by content. It stays
		 * empty until doInBackground has run.
		 */
		private String result = "";

		protected void onPreExecute(){
			super.onPreExecute();
		}

		protected Void doInBackground(Void... params) {

			if(Utility.isOnline1(context)){
				result = getAccQuota(); 
			}
			else{
				result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}
			
			return null;
		}

		protected void onPostExecute(Void params) {

			super.onPostExecute(params);

			onQuotaTaskCompleted();

		}
		
		public String getResult(){
			return result;
		}

	}

	private void showCollaboratorShareSuccessDialog() {

		Dialog dialog = new Dialog(getActivity());
		LayoutInflater inflater = getLayoutInflater();
		View oView = inflater.inflate(R.layout.collaborator_share_success_dialog, null);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		// Android requires window features to be requested before setContentView, so this line
		// must stay above it.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the inflated layout's own shape show instead of the
		// default dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(oView);
		dialog.show();

	}



	public interface OnItemSelectedListener {

		void updatePagerFragment(int position,String itemNameFrPager, String parentParam);
		void updatePagerFragment(int position,String itemNameFrPager);
		void onItemSelected(int position,String type,String filename,
		                    String filesrcpath,String rowName);
		void removePager1();
	}


	public interface OnOtherFileSelectedListener {

		void onOtherFileSelected(String deviceName,String deviceType,String fileName);

	}

	/**
	 * Current device first, then other devices, then file type ascending. Within those, 'started'
	 * uploads rank 2, 'new' rank 1 and all others 0, highest first, and ties fall back to a
	 * case-insensitive name. So with the other keys equal, a 'started' file sorts above a 'new'
	 * one even if its name comes later.
	 */
	private String getDefaultSort(){

		String sort_order = 
				"fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,case when fileinfo.uploadstatus='started' then 2 when fileinfo.uploadstatus='new' then 1 else 0 end DESC,fileinfo.filename COLLATE NOCASE";


		return sort_order;
	}

	/**
	 * Same ordering as getDefaultSort but on syncfileinfo columns; it must go with a query that
	 * reads from syncfileinfo, such as getSyncQuery.
	 */
	private String getDefaultSortForSync(){

		String sort_order = 

				"syncfileinfo.iscurrentdevice DESC ,syncfileinfo.isdevice DESC ,syncfileinfo.filetype ,case when syncfileinfo.uploadstatus='started' then 2 when syncfileinfo.uploadstatus='new' then 1 else 0 end DESC,syncfileinfo.filename COLLATE NOCASE";


		return sort_order;
	}

	private String getLmdSort(){

		String sort_order = 
				"fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,case when fileinfo.uploadstatus='started' then 2 when fileinfo.uploadstatus='new' then 1 else 0 end DESC,fileinfo.lastmodifieddate DESC";


		return sort_order;
	}

	private String getLmdSortForSync(){

		String sort_order = 

				"syncfileinfo.iscurrentdevice DESC ,syncfileinfo.isdevice DESC ,syncfileinfo.filetype ,case when syncfileinfo.uploadstatus='started' then 2 when syncfileinfo.uploadstatus='new' then 1 else 0 end DESC,syncfileinfo.lastmodifieddate DESC";


		return sort_order;
	}

	/**
	 * Unlike the other sorts, upload status plays no part here; newest save date wins after the
	 * device and type keys.
	 */
	private String getSaveDateSort(){

		String sort_order = 
				"fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.savedate DESC";

		return sort_order;
	}


	class ScrollListenerForRecyclerView extends RecyclerView.OnScrollListener{

		public ScrollListenerForRecyclerView() {
			super();
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(RecyclerView rv, int dx, int dy) {
			super.onScrolled(rv, dx, dy);
			
			// Pull-to-refresh is off while pasting, otherwise only on when the list is at its top
			if(pasteFrom.equalsIgnoreCase("copy") || pasteFrom.equalsIgnoreCase("move")){

				swipeView.setEnabled(false);
			}
			else if (swipeView!= null && rv != null && mLayoutManager != null) {
				
				boolean enable = false;
				
				// While a refresh is running, enable stays false so a second pull cannot start.
				if (!swipeView.isRefreshing()) {
					View firstChild = null;

					final int firstPosition = mLayoutManager.findFirstVisibleItemPosition();

					// Pull-to-refresh is allowed only when row 0 is visible and its top is flush
					// with the list top. An empty list with no child view also counts as being at
					// the top.
					if (firstPosition == 0) {
						firstChild = listView.getChildAt(0);            	
						enable = (firstChild == null || (firstChild != null && firstChild.getTop() == 0));
					}
				}

				// While an action mode is open, the swipe state is left as it was.
				if(oActionMode == null){
					swipeView.setEnabled(enable);
				}           
			}        
		}

	}


	public String getSyncQuery(String selection){
		// The LEFT JOIN keeps sync rows that have no download record; for them downloadfilestatus
		// is NULL. Rows are matched on both reference folder and file name.
		String query = "SELECT syncfileinfo._id,downloadinfo.downloadfilestatus,syncfileinfo.filename,syncfileinfo.contentlength,syncfileinfo.lastmodifieddate,syncfileinfo.filetype,syncfileinfo.hasthumbnail,syncfileinfo.version,syncfileinfo.referencefolder,syncfileinfo.devicetype,syncfileinfo.version,syncfileinfo.isdevice,syncfileinfo.isshortcut,syncfileinfo.uploadstatus,syncfileinfo.filesrcpath FROM syncfileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = syncfileinfo.referencefolder AND downloadinfo.filename = syncfileinfo.filename";

		return query;

	}

    public void OnImageselected1(Integer selectednavi, String filterTypeStr,
                                 String celltext, String celltext2, String itemNameFrPager) {

    }

    public void OnImageselected(Integer selectednavi, String filterTypeStr) {

    }

    void doUnbindSyncUploadService() {

    }

    void doBindSyncUploadService() {}

    @Override
    public void onDownloadProcessStarted() {
    }
}
