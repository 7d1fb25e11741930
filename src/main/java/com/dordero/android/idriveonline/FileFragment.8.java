package com.dordero.android.idriveonline;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.dordero.android.idriveonline.cursorloader.SQLiteCursorLoader;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.FileListAdapter;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.MultipleDeleteTask;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.SyncFileInfoDB;
import com.dordero.android.idriveonline.util.UpdateStarInterface;
import com.dordero.android.idriveonline.util.UpdateStarTask;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FileFragment extends SherlockFragment implements
LoaderManager.LoaderCallbacks<Cursor>,SwipeRefreshLayout.OnRefreshListener,
PagerFragment.UpdateListAdapterInterface,CommonShareInterface, TweetTask.TweetTaskInterface,
TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface,
CopyInterface, DownloadProcessInterface, ExportDialogFragment.ExportInterface, 
GetTokenTask.GetTokenTaskInterface, MoveInterface,
MultipleDeleteInterFace, RenameInterface, ShareSettingInterface {
	/**
	 * This is static, so the flag is shared by every instance of the fragment.
	 */
	private static Boolean isBackPressed = false;
	Context context;
	
	SwipeRefreshLayout swipeView;
	public ListView listView = null;
	public FileListAdapter myListAdapter = null;
	private FileInfoDB fileDb = null;
	public String strSelectedDrivePath = "";
	public String strSelectedDriveName = "";
	public String strRootPhotoPath = "";
	public TextView textMiddle = null, textNoFile = null;
	public ImageView photo_empty_logo = null;
	public ProgressBar titleProgressBar = null;
	private String isFromSearch = null;
	
	private TextView countView = null;

	public SQLiteCursorLoader queueloader = null;
	private String rawQuery = "";
	private String strDeviceID = "", strDeviceName = "";

	private String strSearchRoot = "";

	public ActionMode oActionMode = null;
	private MultipleDeleteTask omultipleDeleteTask = null;
	
	private Boolean ismyphonefolder_selected = false;
	
	private Boolean isbackupAll = false;

	public String strSyncEnabled = "";

	public Boolean isLoadingFinished_forwelcome = false;
	public Boolean isfromWelcome = false;
	
	public String pathToDisplay = "";
	
	public boolean fromBack = false;
	public boolean isMyPhoneFolder = false;
	
	/**
	 * Both callbacks are empty. Star updates are written locally before the request, and a failure
	 * does not undo them.
	 */
	UpdateStarInterface updateStarCallback = new UpdateStarInterface()
	{
		@Override
		public void onSuccess(String status, String[] filepaths)
		{
		}
		
		@Override
		public void onFailure(String errormessage, String[] filepaths)
		{
		}
	};

	private boolean loadingStarted = false;

	public void onback(int keyCode) {
		int index=0;
		switch (keyCode) {
		// Back key
		case KeyEvent.KEYCODE_BACK:
			try
			{
				if (!strSelectedDrivePath.equals("/"))
				{
					// This keeps the display path in step with the parent folder. When there is no
					// "/", lastIndexOf gives -1 and substring throws, and the catch below swallows
					// that.
					pathToDisplay = pathToDisplay.substring(0, pathToDisplay.lastIndexOf("/"));
				}
			}
			catch(Exception err)
			{
				
			}
			fromBack = true;
			isBackPressed = true;
			ismyphonefolder_selected = false;
			if(isFromSearch == null){
				//If action mode is in Edit mode 
				//only edit mode will be removed from actionbar
				if(myListAdapter.getMode() == Constants.EDIT_MODE){
					if(oActionMode!=null){
						oActionMode.finish();
					}
					break;	
				}
				//at the root folder, leave the screen
				if (strSelectedDrivePath.equalsIgnoreCase("/")) {
					if(oActionMode!=null)
						oActionMode.finish();
					gotoHomeScreen();
				} else {
					// Appending "/" makes the cut below leave the parent with a trailing slash.
					// For example, "/Docs/Work" with name "Work" becomes "/Docs/Work/", is cut at
					// index 6 to "/Docs/", and the new name becomes "Docs".
					if (!strSelectedDrivePath.endsWith("/")) {
						strSelectedDrivePath += "/";
					}
					// remove selected path (file name/folder name) from highest
					// order of path
					String temp = strSelectedDriveName;
					if (strSelectedDriveName
							.equalsIgnoreCase(getResources().getString(
									R.string.str_myphone))) {
						// The My Phone folder appears in the path as deviceName_deviceID rather
						// than under its display string, so the cut has to search for that form.
						temp = strDeviceName + "_" + strDeviceID;
					}

					index = strSelectedDrivePath.lastIndexOf(temp);
					// If the name is not in the path, the path is left as it was plus the trailing
					// slash, and the same folder is listed again.
					if (index != -1) {
						strSelectedDrivePath = strSelectedDrivePath.substring(
								0, index);
					}

					// get name of the lower order of path
					if (strSelectedDrivePath.equalsIgnoreCase("/")
							|| strSelectedDrivePath.equalsIgnoreCase("")) {
						strSelectedDrivePath = "/";
						strSelectedDriveName = "";
					} else {
						strSelectedDriveName = strSelectedDrivePath.substring(
								0, strSelectedDrivePath.lastIndexOf("/"));
						strSelectedDriveName = strSelectedDriveName.substring(
								strSelectedDriveName.lastIndexOf("/") + 1,
								strSelectedDriveName.length());
					}

					goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
				}
			}
			else
			{
				// A listing opened from search never goes above the folder the search started in.
				// Back at that folder closes the activity.
				if(strSelectedDrivePath.equalsIgnoreCase(strSearchRoot))
				{
					getActivity().finish();
					break;
				}
				//at the root folder, leave the screen
				if (strSelectedDrivePath.equalsIgnoreCase("/")) {
					getActivity().finish();
				} else {
					if (!strSelectedDrivePath.endsWith("/")) {
						strSelectedDrivePath += "/";
					}
					// remove selected path (file name/folder name) from highest
					// order of path
					String temp = strSelectedDriveName;

					// Same trimming as the non-search branch, but the My Phone name is not
					// substituted and the index is not checked.
					index = strSelectedDrivePath.lastIndexOf(temp);
					strSelectedDrivePath = strSelectedDrivePath.substring(0, index);
					
					strSelectedDriveName = strSelectedDrivePath.substring(
							0, strSelectedDrivePath.lastIndexOf("/"));

					strSelectedDriveName = strSelectedDriveName.substring(strSelectedDriveName.lastIndexOf("/") + 1,
									strSelectedDriveName.length());
					
					goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);

					photo_empty_logo.setVisibility(View.GONE);
				}
			}
			break;
		}
	}
	
	private void gotoHomeScreen()
	{
		// Leaving the file screen always clears the global sync-listing flag.
		if (Utility.isSyncListing)
		{
			Utility.isSyncListing = false;
		}
		
		getSherlockActivity().finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		//Calling getSharedPreferences in below to get sync status.
		SharedPreferences settings = getSherlockActivity()
				.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		
		strSyncEnabled = settings.getString("syncEnabled", "");

		//Show the refresh indicator while loading
		swipeView.setEnabled(false);
		swipeView.setRefreshing(true);

		// The sync database is used only when the stored preference is exactly "YES" and the
		// global sync-listing flag is set. Otherwise the regular file table is queried.
		if (strSyncEnabled.equals("YES") && Utility.isSyncListing) {
			// The old rows are cleared only when online, so offline users keep seeing the previous
			// listing while the load runs.
			if (Utility.isOnline(getActivity().getApplicationContext())) {
				// clear the existing data
				myListAdapter.changeCursor(null);
			}

			SyncFileInfoDB syncfileDb = new SyncFileInfoDB(getActivity()
					.getApplicationContext());

			syncfileDb.open();
			loadingStarted = true;
			rawQuery = getSyncQuery(strSelectedDrivePath);

			queueloader = new SQLiteCursorLoader(getActivity()
					.getApplicationContext(), syncfileDb, rawQuery, null,
					strSelectedDrivePath, id);

			// invalidate the actionbar menu
			ActivityCompat.invalidateOptionsMenu(getSherlockActivity());

			return queueloader;

		} else {
			FileInfoDB fileDb = new FileInfoDB(getActivity()
					.getApplicationContext());

			fileDb.open();
			loadingStarted = true;
			rawQuery = getQuery(strSelectedDrivePath);

			queueloader = new SQLiteCursorLoader(getActivity()
					.getApplicationContext(), fileDb, rawQuery, null,
					strSelectedDrivePath);

			// invalidate the actionbar menu
			ActivityCompat.invalidateOptionsMenu(getSherlockActivity());
			
			return queueloader;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		loadingStarted = false;
		isLoadingFinished_forwelcome = true;
		String strResult = "";
		// With no loader, strResult stays "", so neither the listing branches nor the error
		// branches below run.
		if (queueloader != null) {
			strResult = queueloader.getResult();
		}

		// swapCursor leaves the old cursor for the loader to close. changeCursor closes it, and it
		// is the only choice below API 11.
		if (Build.VERSION.SDK_INT >= 11)
			myListAdapter.swapCursor(cursor);
		else
			myListAdapter.changeCursor(cursor);
		
		//Reseting no file message and image
		textNoFile.setText("");
		textMiddle.setText("");
		
		textMiddle.setVisibility(View.GONE);
		getSherlockActivity().getSupportFragmentManager().findFragmentById(R.id.preview_layout);
		
		photo_empty_logo.setVisibility(View.INVISIBLE);
		textNoFile.setVisibility(View.INVISIBLE);
		
		if (getSherlockActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
		{
			removeDialog();
		}
		
		titleProgressBar.setVisibility(View.INVISIBLE);
		
		// An empty successful load picks the empty-state image and text from the folder name,
		// compared case-insensitively.
		if (strResult.equalsIgnoreCase("SUCCESS") && cursor != null && cursor.getCount() <= 0) {
			//Showing empty message and image below. No need to show progressbar
			titleProgressBar.setVisibility(View.INVISIBLE);
			textMiddle.setVisibility(View.GONE);
			
			//Change the empty message for folders
			if(strSelectedDriveName.equalsIgnoreCase("photos"))
			{
				// The camera-upload message replaces the empty image only in the root photo folder
				// of My Phone while an all-photo upload is running.
				if(Utility.isAllPhotoUploadInProgress(getSherlockActivity().getApplicationContext()) && isMyPhoneFolder && strSelectedDrivePath.equals(strRootPhotoPath))
				{
					textNoFile.setVisibility(View.VISIBLE);
					textNoFile.setText(R.string.str_cameraupload_permission_message);
				}
				else
				{
					photo_empty_logo.setImageResource(R.drawable.photo_empty_logo);
					photo_empty_logo.setVisibility(View.VISIBLE);
					textNoFile.setText(R.string.str_photo_message);
					textNoFile.setVisibility(View.VISIBLE);
				}
			}
			else if(strSelectedDriveName.equalsIgnoreCase("videos"))
			{
				if(Utility.isAllPhotoUploadInProgress(getSherlockActivity().getApplicationContext()) && isMyPhoneFolder && strSelectedDrivePath.equals(strRootPhotoPath))
				{
					textNoFile.setVisibility(View.VISIBLE);
					textNoFile.setText(R.string.str_cameraupload_permission_message);
				}
				else
				{
					photo_empty_logo.setImageResource(R.drawable.video_empty);
					photo_empty_logo.setVisibility(View.VISIBLE);
					textNoFile.setVisibility(View.VISIBLE);
					textNoFile.setText(R.string.str_folder_empty_message);
				}
			}
			else if(strSelectedDriveName.equalsIgnoreCase("Other Files"))
			{
				photo_empty_logo.setImageResource(R.drawable.otherfiles_empty);
				photo_empty_logo.setVisibility(View.VISIBLE);
				textNoFile.setVisibility(View.VISIBLE);
				textNoFile.setText(R.string.str_folder_empty);
			}
			else if(strSelectedDriveName.equalsIgnoreCase("Apps"))
			{
				photo_empty_logo.setImageResource(R.drawable.app_empty_icon);
				photo_empty_logo.setVisibility(View.VISIBLE);
				textNoFile.setVisibility(View.VISIBLE);
				textNoFile.setText(R.string.str_app_message);
			}
			else{
				textMiddle.setVisibility(View.VISIBLE);
				textMiddle.setText(R.string.str_folder_empty);
			}
			countView.setVisibility(View.GONE);
			
			// After a backup-all, an empty listing is fetched again, because the table may not yet
			// reflect the upload.
			if (isbackupAll)
			{
				removeDialog();
				
				refreshListing();
			}
			
		
		} 
		else if (strResult.equalsIgnoreCase("SUCCESS") && cursor != null && cursor.getCount() > 0)
		{
			//Data is shown below. No need to show progressbar
			titleProgressBar.setVisibility(View.INVISIBLE);
			textMiddle.setText("");
			textMiddle.setVisibility(View.GONE);
			
			//Setting title for file count
			getThumbDetails();
			countView.setVisibility(View.VISIBLE);
			String folderCount=getResources().getString(R.string.folder);
			String fileCount=getResources().getString(R.string.file);
			// Folder rows are counted with type "0" and file rows with type "1". The result reads
			// as count + label, for example "3" + folder label + "5" + file label.
			String temptitle=Utility.getFolderCountForFileDB(getSherlockActivity(), strSelectedDrivePath, "0")+ folderCount;
			temptitle+= Utility.getFileCountForFileDB(getSherlockActivity(), strSelectedDrivePath, "1") + fileCount;
			countView.setText(temptitle);
			
			if(isfromWelcome)
			{
				// Coming from the welcome screen, fewer than 4 rows triggers one more refresh.
				// Clearing isfromWelcome makes sure that happens only once.
				if(cursor.getCount() >= 4)
				{
					removeDialog();
					isfromWelcome = false;
				}
				else
				{
					refreshListing();
					removeDialog();
					isfromWelcome = false;
				}
			}
			else
			{
				removeDialog();
			}
		}

		
		// Server credential errors are matched as literal strings, ignoring case. Each one wipes
		// all local account data.
		if (strResult.equalsIgnoreCase("invalid username or password")
				|| strResult.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getSherlockActivity()
					.getApplicationContext());
			Utility.showToast(getSherlockActivity()
					.getApplicationContext(), getResources()
					.getString(R.string.error_invalidusernameorpasskey));

		} else if (strResult
				.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(getSherlockActivity()
					.getApplicationContext());
			Utility.showToast(getSherlockActivity()
					.getApplicationContext(), getResources()
					.getString(R.string.error_invalidusernameorpasskey));

		} else if (strResult
				.equalsIgnoreCase(getResources().getString(
						R.string.str_FAILED_SYNCMODE))) {
			Utility.showToast(getSherlockActivity()
					.getApplicationContext(), getResources()
					.getString(R.string.str_failed_getobject));
		} else if (strResult.equalsIgnoreCase(Utility
				.getNoInternetErrorMessage(context))) {
			textNoFile.setVisibility(View.VISIBLE);
			textNoFile.setText(Utility.getNoInternetErrorMessage(context));
			titleProgressBar.setVisibility(View.INVISIBLE);
		}
		// Runs after every load, failed or not, so the swipe gesture is always usable again.
		getSherlockActivity().invalidateOptionsMenu();
		swipeView.setEnabled(true);
		swipeView.setRefreshing(false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (Build.VERSION.SDK_INT >= 11)
			myListAdapter.swapCursor(null);
		else
			myListAdapter.changeCursor(null);
	}

	private void refreshListing()
	{
		// The table is refreshed before the loader restarts, so the new query reads fresh rows.
		// The adapter is emptied first so stale items are not shown meanwhile.
		Utility.refreshFileTable(strSelectedDrivePath, getSherlockActivity()
				.getApplicationContext());
		// Clearing out all existing items
		myListAdapter.changeCursor(null);
		
		textMiddle.setVisibility(View.VISIBLE);
		textMiddle.setText(R.string.str_wait);

		//Showing progressbar.
		titleProgressBar.setVisibility(View.VISIBLE);

		refreshLoader("", 0);
		
		//Refreshing menu
		getSherlockActivity().invalidateOptionsMenu();
	}
	
	public void OnImageselected1(Integer position, String drivepath,
			String filename, String fileid, String path) {

		Integer integer;
		
		ArrayList<FileInfo> filenameList = null;
		filenameList = ArrayListContainer.getPagerViewFilesWithThumb();
		
		FileInfo fileinfo;
		// The sync flag ("1"/"0") is part of the FileInfo used to look up the tapped file in the
		// thumbnail list.
		if (Utility.isSyncListing && strSyncEnabled.endsWith("YES"))
			fileinfo = new FileInfo(filename, strSelectedDrivePath, fileid, "1");
		else
			fileinfo = new FileInfo(filename, strSelectedDrivePath, fileid, "0");
	
		integer = filenameList.indexOf(fileinfo);
			
		Boolean Focus = false;
		
		for (int i = 0; i < listView.getChildCount(); i++)
		{
			View v = (View) listView.getChildAt(i);
			// A visible row is matched to the file through its content description, which must
			// equal the full path.
			if (v.getContentDescription().equals(path))
			{
				v.setFocusable(true);
				
				Integer folderCount = 0;
				if (Utility.isSyncListing && strSyncEnabled.equals("YES")){
					SyncFileInfoDB syncDb = new SyncFileInfoDB(getActivity().getApplicationContext());
					syncDb.open();
					folderCount = syncDb.getFileCount(strSelectedDrivePath, "0");
				}
				else{
					FileInfoDB fileDb = new FileInfoDB(getActivity().getApplicationContext());
					fileDb.open();
					folderCount = fileDb.getFileCount(strSelectedDrivePath, "0");
				}
			
				// The thumbnail index counts files only. Adding the number of folder rows ("0"
				// type) gives the list position, which assumes the folders come first.
				listView.setSelectionFromTop(integer + folderCount, 1);
				listView.getChildAt(1).setBackgroundColor(Color.CYAN);
					
				Focus = true;
				
				// A match in the first or last visible row is nudged one item inward so it stays
				// in view.
				if (i == listView.getChildCount()-1)
				{
					listView.smoothScrollByOffset(1);
				}
				
				if (i == 0)
				{
					listView.smoothScrollByOffset(-1);
				}
			}
			else
			{
				v.setFocusable(false);
				v.setBackgroundResource(R.drawable.list_selector);
			}
		}
			
		// If the file's row is not on screen, the list still jumps to its position, just without
		// the highlight.
		if(Focus == false)
		{
			Integer folderCount = 0;
			if (Utility.isSyncListing && strSyncEnabled.equals("YES")){
				SyncFileInfoDB syncDb = new SyncFileInfoDB(getActivity().getApplicationContext());
				syncDb.open();
				folderCount = syncDb.getFileCount(strSelectedDrivePath, "0");
			}
			else{
				FileInfoDB fileDb = new FileInfoDB(getActivity().getApplicationContext());
				fileDb.open();
				folderCount = fileDb.getFileCount(strSelectedDrivePath, "0");
			}
			
			listView.setSelectionFromTop(integer + folderCount, 1);
		}
	}
	
	//Below method is used to do multiple delete
	void multipleDelete()
	{
		Set<String> keys = myListAdapter.checkBoxMap.keySet();

		int i = 0;
		String[] filepaths = new String[keys.size()];
		String filepath, strfileType = "" ;
		
		for (Iterator<String> iterator = keys.iterator(); iterator
				.hasNext();) {
			filepath = iterator.next();
			
			strfileType = (String) myListAdapter.checkBoxMap.get(filepath).get("filetype");
			// Folder paths are always sent with a trailing "/", while file paths are sent
			// unchanged.
			if (strfileType.equalsIgnoreCase("folder"))
			{
				if (filepath.endsWith("/"))
				{
					filepaths[i]=filepath ;
				}
				else
				{
					filepaths[i]= filepath + "/";
				}
			}
			else
			{
				filepaths[i]= filepath;
			}
			
			i++;
		}
		
		
		showDialog(16);
		omultipleDeleteTask = new MultipleDeleteTask(getActivity()
				.getApplicationContext(), FileFragment.this);

		// From API 14 the task runs on the thread pool instead of the default executor.
		if (Build.VERSION.SDK_INT >= 14)
			omultipleDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filepaths);	
		else
			omultipleDeleteTask.execute(filepaths);
	}
	
	//Below method is used to add the selected item(s) into shortcut favorite list(star)
	void addtoShorcut() {
		Set<String> keys = myListAdapter.checkBoxMap.keySet();

		StringBuffer fileNames = new StringBuffer("");
		String filePath, accntName = null, accntPwd = null, server = null, secToken = "", accntEncKey = "";
		String strUpdateValue = "1";

		// Layout: 0 user, 1 password, 2 server, 3 decrypted key, 4 token (always empty here), 5
		// star value "1", 6 comma-joined file names.
		String[] starParams = new String[7];

		// call to read account details through shared preferences
		SharedPreferences settings = getActivity().getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);

		accntName = settings.getString("username", accntName);
		accntPwd = settings.getString("password", accntPwd);
		server = settings.getString("servername", server);
		accntEncKey = settings.getString("encpassword", accntEncKey);
		if (accntEncKey == null)
			accntEncKey = "";

		// Only a non-empty stored key is decrypted. An absent key is sent as "".
		if ((accntEncKey != null) && !accntEncKey.equalsIgnoreCase("")) {
			accntEncKey = Utility.getDecryptedPvtKey(getActivity()
					.getApplicationContext(), accntEncKey);
		}

		starParams[0] = accntName;
		starParams[1] = accntPwd;
		starParams[2] = server;
		starParams[3] = accntEncKey;
		starParams[4] = secToken;
		starParams[5] = strUpdateValue;

		int i = 0;
		String[] filepaths = new String[keys.size()];
		
		for (Iterator<String> iterator = keys.iterator(); iterator
				.hasNext();) {
			filePath = iterator.next();

			int index = filePath.lastIndexOf("/");
			filepaths[i++] = filePath;

			// Every name gets a trailing comma, for example "a.jpg,b.pdf,".
			fileNames.append(filePath.substring(index + 1) + ",");

			if (Utility.isSyncListing)
			{
				// The last argument marks a sync listing ("1") or a regular one ("0"). The same
				// flag selects the table in the offline update below.
				Utility.updatedbForStar("1", filePath.substring(index + 1), strSelectedDrivePath, getActivity().getApplicationContext(), "1");
			} 
			else
				Utility.updatedbForStar("1", filePath.substring(index + 1), strSelectedDrivePath, getActivity().getApplicationContext(), "0");
			// For offline db
			ContentValues vals = new ContentValues();
			vals.put("isshortcut", "1");
			if(Utility.isSyncListing){
				OfflineUtility.updateOfflinedbForStar(getActivity().getApplicationContext(),filePath.substring(index+ 1), strSelectedDrivePath,"1", vals);
			}else{
				OfflineUtility.updateOfflinedbForStar(getActivity().getApplicationContext(),filePath.substring(index+ 1), strSelectedDrivePath,"0", vals);
			}
		}
		
		// The list is redrawn before the server call, so the star shows at once.
		myListAdapter.notifyDataSetChanged();
		
		starParams[6] = fileNames.toString();
		
		UpdateStarTask omUpdateStarTask;
		if (Utility.isSyncListing)
		{
			omUpdateStarTask = new UpdateStarTask(updateStarCallback, getActivity()
					.getApplicationContext(), "1");
		}
		else
		{
			omUpdateStarTask = new UpdateStarTask(updateStarCallback, getActivity()
					.getApplicationContext(), "0");
		}

		if (Build.VERSION.SDK_INT >= 14)
			omUpdateStarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, starParams, filepaths);	
		else
			omUpdateStarTask.execute(starParams, filepaths);
	}
}
