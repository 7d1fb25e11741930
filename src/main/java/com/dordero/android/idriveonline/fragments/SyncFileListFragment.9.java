package com.dordero.android.idriveonline.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.adapters.SyncFileListAdapter;
import com.dordero.android.idriveonline.cursorloader.SQLiteCursorLoader;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.CopyTask;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MoveTask;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.MultipleDeleteTask;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.RenameTask;
import com.dordero.android.idriveonline.util.SendNotificationTask;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Hosts the sync file list and runs copy, move, rename and delete on its entries. Each finished
 * task reports back through a callback here, and that callback updates every local store and the
 * pager.
 */
public class SyncFileListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Cursor>,MultipleDeleteInterFace,
		CopyInterface, RenameInterface, CommonShareInterface,
		ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface,
		ShareSettingInterface, MoveInterface,
		DownloadProcessInterface,PagerFragmentNew.UpdateListAdapterInterface,
		GetTokenTask.GetTokenTaskInterface, PagerFragmentOtherFiles.UpdateListAdapterInterface {

	Context context;
	OnItemSelectedListener mListener;

	public SyncFileListAdapter myListAdapter = null;
	/**
	 * Destination folder for copy, move and rename, and the path compared against sources.
	 */
	public String strSelectedDrivePath="";
	public SQLiteCursorLoader queueloader = null;

	
	private String strErrorMessage = "";
	
	private String strSourceFolder = "";
	/**
	 * Set by rename() and read by renameFileFolder() as the current name.
	 */
	public String oldFileName = "";


	
	

	
	/* AsyncTask objects for operations Start */
	private MultipleDeleteTask omultipleDeleteTask = null;
	private MoveTask moveTask = null;
	private CopyTask copyTask = null;
	private RenameTask renameTask = null;
	/* AsyncTask objects for operations End */

	Activity act = null;
	

	/**
	 * Copies the files held in ArrayListContainer into strSelectedDrivePath. Refuses when the
	 * source equals the destination or a folder would land in itself. Matching ignores case.
	 */
	void copy_paste() {

		if (strSourceFolder.equalsIgnoreCase(strSelectedDrivePath)) {
			Utility.showToast(
					getActivity().getApplicationContext(),
					getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));
			return;
		}

		ArrayList<HashMap<String, String>> arrListHashMap = ArrayListContainer
				.getFilesForMove();
		boolean bifmovetosamefolder = false;
		boolean bDuplicateitemPresent=false;
		for (int i = 0; i < arrListHashMap.size(); i++) {
			HashMap<String, String> hashRow = arrListHashMap.get(i);

			String strFolderName = hashRow.get("referencefolder");
			String filename = hashRow.get("filename");

			String strFullFolderName = "";

			// Joins folder and name with exactly one slash: "/Docs" or "/Docs/" with "a.txt" both
			// give "/Docs/a.txt".
			if (strFolderName.endsWith("/")) {
				strFullFolderName = strFolderName + filename;

			} else {
				strFullFolderName = strFolderName + "/" + filename;
			}

			// Catches moving a folder into itself: referencefolder "/Docs" plus filename "Sub"
			// gives "/Docs/Sub", which equals a destination of "/Docs/Sub".
			if (strFullFolderName.equalsIgnoreCase(strSelectedDrivePath))
				bifmovetosamefolder = true;
			
			// Set when at least one selected name is not yet recorded under the destination. The
			// copy starts only when this is true; otherwise the "exists" toast is shown.
			if(!Utility.isFileExistsInFileInfoDB(getActivity().getApplicationContext(), strSelectedDrivePath, filename,true))
				bDuplicateitemPresent = true;

		}

		if (bifmovetosamefolder) {
			Utility.showToast(
					getActivity().getApplicationContext(),
					getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));

		}
		else if (bDuplicateitemPresent){
			// Dialog 7 is closed at the end of onCopyTaskCompleted.
			showDialog(7);
			
			copyTask = new CopyTask(getActivity().getApplicationContext(), this,true);
			// From ICE_CREAM_SANDWICH on, the task runs on the thread-pool executor; older
			// releases use plain execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				copyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strSelectedDrivePath);
			}
			else {
				copyTask.execute(strSelectedDrivePath);
			}
		}else{
			
			Utility.showToast(
					getActivity().getApplicationContext(),
					getResources().getString(R.string.ERROR_FILES_FOLDERS_EXISTS));
			return;
		}

	}

	/**
	 * Stores the name of the single checked entry in oldFileName for renameFileFolder, then opens
	 * the rename dialog.
	 */
	private void rename() {
		if (myListAdapter.checkBoxMap.size() == 1) {

			for (String strFullFolderPath : myListAdapter.checkBoxMap.keySet()) {

				 // Keeps the text after the last '/': "/Docs/a.txt" gives "a.txt". A path with no
				 // '/' is kept whole, since lastIndexOf returns -1.
				 oldFileName = strFullFolderPath.substring(strFullFolderPath.lastIndexOf("/") + 1);
				

			}
		} else {
			Utility.showToast(
					getActivity(),
					getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE));
		}
		

		showDialog(3);
	}
	
	/**
	 * Validates the text typed in the rename dialog and starts RenameTask. Empty, unchanged or
	 * special-character names get a toast and leave the dialog open.
	 */
	public void renameFileFolder(ClearableEditText renameBox) {
		// hide keyboard
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				renameBox.getApplicationWindowToken(), 0);

		// process rename
		String newFileName = renameBox.getText().toString();
		// Trimming first means input of only spaces counts as empty and is rejected.
		newFileName = newFileName.trim();

		strErrorMessage = "";

		if (newFileName.equals("") || newFileName.length() <= 0)
		{
			Toast toast = Toast.makeText(getActivity(),
					R.string.ERROR_RENAME_EMPTY, Toast.LENGTH_SHORT);
			toast.show();
		} else if (oldFileName.equals(newFileName)) {
			Toast toast = Toast.makeText(getActivity(),
					R.string.ERROR_FILE_FOLDER_EXISTS, Toast.LENGTH_SHORT);
			toast.show();
		} else if (Utility
				.checkSpecialCharacters(newFileName)) {
			Toast toast = Toast
					.makeText(
							getActivity(),
							getResources().getString(
									R.string.ERROR_FILENAME_CHARACTERS_TEXT)
									+ " < > ` / ? | : * \" .",
							Toast.LENGTH_SHORT);
			toast.show();
		} else {
			// The rename dialog closes only on valid input, so the user can correct a rejected
			// name.
			removeDialog(3);
			
			renameTask = new RenameTask(getActivity().getApplicationContext(),this,true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Arguments go in this order: old name, new name, folder path.
				renameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oldFileName,newFileName,strSelectedDrivePath);
			}
			else {
				renameTask.execute(oldFileName,newFileName,strSelectedDrivePath);
			}
			
		}
	}

	/**
	 * Applies a finished move to the cache, file, favourite and offline stores, then refreshes the
	 * list. Dialog 6 is removed on every path that reaches the end.
	 */
	@Override
	public void onMoveTaskCompleted() {
		handleCasesAfterCopyOrMove();

		String strResult = moveTask.getResult();
		if (strResult != null) {
			if (strResult.equalsIgnoreCase("SUCCESS")) {
				
				// Move and delete send notification code "1004"; copy sends "1001".
				new SendNotificationTask(getActivity().getApplicationContext())
						.execute("","1004");

				String strDestinationPath = moveTask.getDestinationPath();

				ArrayList<Hashtable<String, String>> aList = moveTask
						.getDetails();

				int i = 0;
				int itotalSuccess = 0;
				for (i = 0; i < aList.size(); i++) {
					Hashtable<String, String> hTable = aList.get(i);

					String strresult = hTable.get("result");

					if (strresult
							.equalsIgnoreCase("SUCCESS")) {
						itotalSuccess = itotalSuccess + 1;
						HashMap<String, String> hashMap = ArrayListContainer
								.getFilesForMove().get(i);
						String strreferencefolder = hashMap
								.get("referencefolder");
						String strfilename = hashMap.get("filename");
						StringBuilder strSourcefilePath;
						if (strDestinationPath.endsWith("/")) {
							strSourcefilePath = new StringBuilder()
									.append(strDestinationPath);
						} else {
							strSourcefilePath = new StringBuilder()
									.append(strDestinationPath).append("/");
						}
						String strNewFileName = strSourcefilePath
								.append(strfilename).toString();
						String strOldfilePath = "";
						if (strreferencefolder.endsWith("/")) {
							strOldfilePath = strreferencefolder + strfilename;
						} else {
							strOldfilePath = strreferencefolder + "/"
									+ strfilename;
						}

						// Move keeps the name, so filename is passed as both old and new name.
						// Only the folder changes, from strreferencefolder to strDestinationPath.
						Utility.updateCacheDataForRename(getActivity()
								.getApplicationContext(), strfilename,
								strfilename, strreferencefolder,
								strDestinationPath);
						Utility.updateFileDataForRename(getActivity()
								.getApplicationContext(), strfilename,
								strfilename, strreferencefolder,
								strDestinationPath, true);
						Utility.changeFileFromCacheForMove(getActivity()
								.getApplicationContext(), strOldfilePath,
								strNewFileName, strfilename);
						Utility.updateFavDataForRename(getActivity()
								.getApplicationContext(), strfilename,
								strfilename, strreferencefolder,
								strDestinationPath);
						OfflineUtility
								.updateFilePathInMove(getActivity()
										.getApplicationContext(), strfilename,
										strreferencefolder, strDestinationPath,
										"1");
						OfflineUtility.changeFileFromSDcardForMove(getActivity()
								.getApplicationContext(), strOldfilePath,
								strNewFileName, strfilename, "1");

					}
				}
				// The success toast appears if any item moved. Items that failed are not reported
				// separately.
				if (itotalSuccess > 0) {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources()
									.getString(
											R.string.SUCCESS_MOVE_FILE_FOLDER));
					
					refreshLoader("",0);
					
					mListener.updatePagerFragment(0,"sync");
				} else {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(R.string.ERROR_FILE_EXISTS));
				}

			} else {

				// Credential and account failures wipe local data via deleteAlldata. An invalid
				// server address instead fetches the server address again. Maintenance and
				// connection errors keep the data.
				if (strResult.toLowerCase().indexOf("invalid username or password") != -1
						|| strResult.equalsIgnoreCase("INVALID PASSWORD")) {

					Utility.deleteAlldata(getActivity().getApplicationContext());
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));

				} else if (strResult
						.equalsIgnoreCase("you are trying to access a canceled account.")) {

					Utility.deleteAlldata(getActivity()
							.getApplicationContext());
					
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.try_to_access_cancelled_account));

				} else if (strResult != null
						&& strResult.indexOf("ACCOUNT IS BLOCKED") != -1) {
					
					Utility.deleteAlldata(getActivity().getApplicationContext());
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.account_blocked));
					
				} else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {
					
					getServerThreadCall();
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
					
				} else if (strResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
					
					Utility.deleteAlldata(getActivity().getApplicationContext());
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.accountnotyetconfigured));
					
				} else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
					
					Utility.deleteAlldata(getActivity().getApplicationContext());
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
					
				} else if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
					
					Utility.showLongToast(
							getActivity().getApplicationContext(),
							getResources()
									.getString(
											R.string.ERROR_ACCOUNT_MAINTENANCE));
			
				} else if (strResult.equalsIgnoreCase(
						getResources().getString(R.string.server_error_connection_msg))) {
					
					Utility.showToast(getActivity().getApplicationContext(), 
							getResources().getString(R.string.server_error_connection_msg));
				} else {
					// An empty result shows no toast.
					if (!strResult.equalsIgnoreCase("")) {
						
						
						Toast toast = Toast.makeText(
								getActivity().getApplicationContext(),
								strResult, Toast.LENGTH_SHORT);
						toast.show();
					}

				}
			}
		}
		removeDialog(6);
	}

	
	
	
	
	/**
	 * Removes each deleted path from every local store and the download list, then refreshes or
	 * removes the pager.
	 */
	@Override
	public void onTaskMultipleDeleteCompleted(String result,
			ArrayList<String> arrayList, String str, boolean fileType) {

		removeDialog(5);
		
		// Stops before any getActivity() use once the host activity is finishing. Dialog 5 is
		// removed first so it does not stay open.
		if(act.isFinishing())
			return;
		
		String strResult = omultipleDeleteTask.getResult();
		if (strResult == null) {
			return;
		}

		if (strResult.equalsIgnoreCase("SUCCESS")) {
							

			new SendNotificationTask(getActivity()
					.getApplicationContext()).execute("","1004");

			for (String selectedItemPath : arrayList) {

				String filepath = selectedItemPath;
				// Dropping a trailing slash lets folders split like files: "/Docs/Sub/" becomes
				// "/Docs/Sub", giving filename "Sub" and folder "/Docs".
				if (filepath.endsWith("/")) {
					filepath = filepath.substring(0, filepath.lastIndexOf("/"));
				}

				int lastindex = filepath.lastIndexOf("/");
				String filename = filepath.substring(lastindex + 1);

				// A path must contain a '/'. With none, lastindex is -1 and substring(0, -1)
				// throws.
				String strFolderName = filepath.substring(0, lastindex);
				// An item at the root, such as "/a.txt", leaves an empty folder, which is stored
				// as "/".
				if (strFolderName.equalsIgnoreCase("")) {
					strFolderName = "/";

				}

				Utility.deleteSyncFileDataForDelete(getActivity()
						.getApplicationContext(), strFolderName, filename);
				
				OfflineUtility
				.deleteFileDataForOffline(
						getActivity().getApplicationContext(),strFolderName, filename,"1");
				
				Utility.deleteCacheDataForDelete(getActivity()
						.getApplicationContext(), strFolderName, filename);

				Utility.deleteFileDataForFav(strFolderName, filename,
						getActivity().getApplicationContext(),"1");
				
				Utility.deleteFileFromCache(getActivity()
						.getApplicationContext(), strFolderName, filename);

				Utility.deleteFileFromUploadDB(getActivity()
						.getApplicationContext(), strFolderName, filename);
				
				SharedPreferences idrivePrefs = getActivity()
						.getSharedPreferences("IDrivePrefFile", 0);
				SharedPreferences.Editor prefEditor = idrivePrefs.edit();
				// A missing key reads as "true", so the first successful delete always writes
				// "false". The value is written only when it changes.
				String issyncQuotaFull = idrivePrefs.getString("issyncquotafull", "true");
				if (issyncQuotaFull.equalsIgnoreCase("true")) {
					// store the value in shared preferences
					prefEditor.putString("issyncquotafull", "false");
					prefEditor.commit();
				}
				
				// Any exception from the cast or the call is caught, so one item cannot stop the
				// rest of the loop.
				try{		
					
					((SyncFileListActivity) act).
					removeFileFromDownloadList(selectedItemPath);

				} catch (Exception e) {
					
					e.printStackTrace();
				}
				
				
			}

			
			myListAdapter.checkBoxMap.clear();
			if(queueloader!=null)
			queueloader.forceLoad();
			
			// When the count of deleted items equals the adapter's item count, the pager is
			// removed instead of updated.
			if(myListAdapter.getItemCount()!=arrayList.size())
				mListener.updatePagerFragment(0,"sync");
			else
				mListener.removePager1();
			
			if (arrayList.size() > 1) {
				Toast toast = Toast.makeText(getActivity().getApplicationContext(),
						R.string.SUCCESS_DELETE_ITEM, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(getActivity().getApplicationContext(),
						R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT);
				toast.show();
			}

		} else {
			if (strResult.equals("")) {
				Toast toast = Toast.makeText(getActivity().getApplicationContext(),
						R.string.ERROR_DELETE, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				if (strResult.toLowerCase().indexOf("invalid username or password") != -1
						|| strResult.equalsIgnoreCase("INVALID PASSWORD")) {

					Utility.deleteAlldata(getActivity().getApplicationContext());
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));

				} else if (strErrorMessage
						.equalsIgnoreCase("you are trying to access a canceled account.")) {

					Utility.deleteAlldata(getActivity().getApplicationContext());

					Utility.showToast(getActivity().getApplicationContext(), getActivity()
							.getResources()
							.getString(R.string.try_to_access_cancelled_account));

				} else if (strResult != null
						&& strResult.indexOf("ACCOUNT IS BLOCKED") != -1) {
					
					Utility.deleteAlldata(getActivity().getApplicationContext());
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.account_blocked));

				} else if (strErrorMessage.indexOf("INVALID SERVER ADDRESS") != -1) {
					
					getServerThreadCall();
					Utility.showToast(
											
										getActivity().getApplicationContext(),
										getActivity()
												.getResources()
												.getString(
														R.string.ERROR_INVALID_SERVER));

				} else if (strErrorMessage
						.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
					
					Utility.deleteAlldata(getActivity().getApplicationContext());
					Utility.showToast(getActivity().getApplicationContext(),
										
										getActivity()
												.getResources()
												.getString(
														R.string.accountnotyetconfigured));

				} else if (strErrorMessage
						.equalsIgnoreCase("AUTHENTICATION FAILED")) {
					
					Utility.deleteAlldata(getActivity().getApplicationContext());
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
					
				} else if (strErrorMessage
						.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
					
					Utility.showLongToast(
							getActivity().getApplicationContext(),
							getResources()
									.getString(
											R.string.ERROR_ACCOUNT_MAINTENANCE));
			
				} else if (strErrorMessage.equalsIgnoreCase(
						getResources().getString(R.string.server_error_connection_msg))) {
					
					
					Utility.showToast(getActivity().getApplicationContext(), 
							getResources().getString(R.string.server_error_connection_msg));
				
				} else {
					if (!strResult.equalsIgnoreCase("")) {
						
						
						Toast toast = Toast.makeText(getActivity().getApplicationContext(),
								strResult, Toast.LENGTH_SHORT);
						toast.show();
					}

				}

			}

		}

	}

	/**
	 * Records each copied item under the destination and refreshes the list. Dialog 7 is removed
	 * at the end.
	 */
	@Override
	public void onCopyTaskCompleted() {

		// Returns before handleCasesAfterCopyOrMove and any UI work once the host activity is
		// finishing.
		if(act.isFinishing())
			return;

		handleCasesAfterCopyOrMove();

		String strResult = copyTask.getResult();
		if (strResult.equalsIgnoreCase("SUCCESS")) {
			
			 new SendNotificationTask(getActivity().getApplicationContext()).execute("","1001");

			String strDestinationPath = copyTask.getDestinationPath();
			ArrayList<Hashtable<String, String>> aList = copyTask.getDetails();
			int i = 0;
			int itotalSuccess = 0;
			for (i = 0; i < aList.size(); i++) {
				Hashtable<String, String> hTable = aList.get(i);

				String strresult = hTable.get("result");

				if (strresult
						.equalsIgnoreCase("SUCCESS")) {
					itotalSuccess = itotalSuccess + 1;

					HashMap<String, String> hashMap = ArrayListContainer
							.getFilesForMove().get(i);
					
					// This changes the shared map in ArrayListContainer, so later readers of
					// getFilesForMove() see the destination as referencefolder.
					hashMap .remove("referencefolder");
					hashMap.put("referencefolder", strDestinationPath);
					// An entry already present at the destination is updated; otherwise a new row
					// is inserted.
					if(Utility.checkFileExists_sync(getActivity().getApplicationContext(), hashMap.get("referencefolder"), hashMap.get("filename")))
					Utility.updateFileDb(getActivity().getApplicationContext(), hashMap.get("filename"),hashMap.get("referencefolder"),
							hashMap.get("contentlength"),hashMap.get("lastmodifieddate"),
							hashMap.get("hasthumbnail"),hashMap.get("version"), true);
					else 
						Utility.insertToFileInfoDBForCopy(hashMap,
							getActivity().getApplicationContext(), true);

				}
			}
			if (itotalSuccess > 0) {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources()
								.getString(R.string.SUCCESS_COPY_FILE_FOLDER));
				
				refreshLoader("",0);
				mListener.updatePagerFragment(0,"sync");
				
			} else {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources().getString(R.string.ERROR_FILE_FOLDER_EXISTS));
			}

		} else {

			if (strResult.toLowerCase().indexOf("invalid username or password") != -1
					|| strResult.equalsIgnoreCase("INVALID PASSWORD")) {

				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), 
						getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));

			} else if (strResult
					.equalsIgnoreCase("you are trying to access a canceled account.")) {

				Utility.deleteAlldata(getActivity().getApplicationContext());

				Utility.showToast(getActivity().getApplicationContext(), 
						getActivity().getResources().getString(R.string.try_to_access_cancelled_account));

			} else if (strResult != null
					&& strResult.indexOf("ACCOUNT IS BLOCKED") != -1) {
				
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), 
						getActivity().getResources().getString(R.string.account_blocked));
				
			} else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {
				
				getServerThreadCall();
				Utility.showToast(getActivity().getApplicationContext(), 
						getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
				
			} else if (strResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), 
						getActivity().getResources().getString(R.string.accountnotyetconfigured));
				
			} else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), 
						getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
				
			} else if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				
				
				Utility.showLongToast(
						getActivity().getApplicationContext(),
						getResources()
								.getString(
										R.string.ERROR_ACCOUNT_MAINTENANCE));
		
			} else if (strResult.equalsIgnoreCase(
					getResources().getString(R.string.server_error_connection_msg))) {
				
				
				Utility.showToast(getActivity().getApplicationContext(), 
						getResources().getString(R.string.server_error_connection_msg));
			
			} else {
				if (!strResult.equalsIgnoreCase("")) {
					
					
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), strResult,
							Toast.LENGTH_SHORT);
					toast.show();
				}

			}
		}
		removeDialog(7);
	}
	
	/**
	 * Reads the stored credentials from "IDrivePrefFile" and asks for the server address on a new
	 * thread.
	 */
	private void getServerThreadCall(){

		final Runnable runGetServerAddress = new Runnable() {
			public void run() {
				
				SharedPreferences idrivePrefs = getActivity()
						.getSharedPreferences("IDrivePrefFile",
								Context.MODE_PRIVATE);
				String struserName = idrivePrefs.getString("idrivesync_username", "");
				String strpWd = idrivePrefs.getString("idrivesync_password", "");
				
				HttpUtils.getServerAddress(struserName, strpWd,
						SyncFileListFragment.this.context, true);
			}
		};new Thread(runGetServerAddress).start();

	}

	/**
	 * Returns 1 if the checked items include a device folder, otherwise 0.
	 */
	public int isphonedeviceitemPresent(){
		if (myListAdapter.checkBoxMap.doesContainDeviceFolder())
			return 1;
		else
			return 0;
		
	}
	
	public void onPause() { 
		 
		super.onPause(); 		
		 
		 
		
	} 
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);		
		
	}

}
