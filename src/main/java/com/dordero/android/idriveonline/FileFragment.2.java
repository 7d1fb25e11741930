package com.dordero.android.idriveonline;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.FileListAdapter;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.UpdateStarInterface;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(11)
public class FileFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		SwipeRefreshLayout.OnRefreshListener, PagerFragment.UpdateListAdapterInterface, CommonShareInterface,
		TweetTask.TweetTaskInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TwitterWebviewFragment.TwitterCallBackInterface, CopyInterface, DownloadProcessInterface,
		ExportDialogFragment.ExportInterface, GetTokenTask.GetTokenTaskInterface, MoveInterface,
		MultipleDeleteInterFace, RenameInterface, ShareSettingInterface 
{

	public ListView listView = null;
	public FileListAdapter myListAdapter = null;
	private FileInfoDB fileDb = null;
	public String strSelectedDrivePath = "";
	public ActionMode oActionMode = null;
	public Boolean isphonefolder_selected  = false;
	private Boolean ismyphonefolder_selected = false;
	private Boolean is_only_files_selected = true;
	public String strSyncEnabled = "";
	private Button but_select_all = null;
	private int resfolderCount = 0;
	private static Boolean isBackPressed = false;
	Context context;
	public boolean fromBack = false;
	HashMap<String,String> offline_menu_item;
	public boolean isPhoneFolder=false;
	public boolean isMyPhoneFolder=false;
	// when an item of the list is selected
	final AdapterView.OnItemClickListener myClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Cursor cursor = (Cursor) listView.getItemAtPosition(position);

			if (cursor != null) {
				int index = cursor.getColumnIndex("filename");
				String strFileOrFolderName = cursor.getString(index);
				index = cursor.getColumnIndex("filetype");
				String strFileType = cursor.getString(index);
				index = cursor
						.getColumnIndex("lastmodifieddate");
				String strLastModifiedDate = cursor.getString(index);
				index = cursor.getColumnIndex("hasthumbnail");
				String strThumbnail = cursor.getString(index);
				index = cursor.getColumnIndex("version");
				String strFileVersion = cursor.getString(index);

				
				String strCurrentAbsolutePath;
				if (strSelectedDrivePath.endsWith("/")) {
					strCurrentAbsolutePath = strSelectedDrivePath
							+ strFileOrFolderName;
				} else {
					strCurrentAbsolutePath = strSelectedDrivePath
							+ "/" + strFileOrFolderName;
				}
				
				

				final SharedPreferences settings = getActivity()
						.getSharedPreferences("IDrivePrefFile", 0);
				Boolean isbackup_pref = settings.getBoolean("isbackup", false);

				isBackPressed = false;

				if (myListAdapter.getMode() == Constants.NON_EDIT_MODE.intValue()) {
					if (strFileType.equals("0")) {

			
						fromBack = false;
						if (!isbackup_pref) {

							Context internalContext = getActivity();
							fileDb = new FileInfoDB(internalContext
									.getApplicationContext());
							fileDb.open();
							Boolean ismyphonefolder = fileDb
									.isMyPhoneFolder(strCurrentAbsolutePath);
							if (ismyphonefolder) {

								// if a second panel is present, have it display the branding screen
								if (getSherlockActivity()
										.getSupportFragmentManager()
										.findFragmentById(R.id.right_half) != null) {
									BrandingFragment mFragment = new BrandingFragment();

									// we replace the second panel with that fragment
									getFragmentManager()
											.beginTransaction()
											.replace(R.id.right_half, mFragment)
											.commit();
								}
								if (Utility.isOnline(getSherlockActivity()
										.getApplicationContext())) {
									goToFilesScreen(strFileOrFolderName,
											strCurrentAbsolutePath);
								} else {
									Toast.makeText(
											getSherlockActivity()
													.getApplicationContext(),
											Utility.getNoInternetErrorMessage(context),
											Toast.LENGTH_SHORT).show();
								}

							} else {
								if (Utility.isOnline(getSherlockActivity()
										.getApplicationContext())) {
									goToFilesScreen(strFileOrFolderName,
											strCurrentAbsolutePath);
								} else {
									Toast.makeText(
											getSherlockActivity()
													.getApplicationContext(),
											Utility.getNoInternetErrorMessage(context),
											Toast.LENGTH_SHORT).show();
								}

							}

						} else {
							if (Utility.isOnline(getSherlockActivity()
									.getApplicationContext())) {
								goToFilesScreen(strFileOrFolderName,
										strCurrentAbsolutePath);
							} else {
								Toast.makeText(
										getSherlockActivity()
												.getApplicationContext(),
										Utility.getNoInternetErrorMessage(context),
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						
						String fileType = strFileOrFolderName
								.substring(strFileOrFolderName.lastIndexOf(".") + 1);
						MimeTypeMap map = MimeTypeMap.getSingleton();
						map.getMimeTypeFromExtension(fileType);


						ArrayList<FileInfo> fileList = ArrayListContainer
								.getGalleryFilesWithThumb();
						String itemPath = strSelectedDrivePath
								+ strFileOrFolderName + strLastModifiedDate;
						String itemPathHashcode = MD5.md5(itemPath);

						FileInfo currentFileInfo;
						if (Utility.isSyncListing && strSyncEnabled.endsWith("YES")) {
							currentFileInfo = new FileInfo(
									strFileOrFolderName, strSelectedDrivePath,
									itemPathHashcode, "1");
						} else {
							currentFileInfo = new FileInfo(
									strFileOrFolderName, strSelectedDrivePath,
									itemPathHashcode, "0");
						}
						int currentPosition = fileList.indexOf(currentFileInfo);
						mListener
								.onItemSelected(currentPosition, strFileOrFolderName, strCurrentAbsolutePath, strLastModifiedDate);
					}
				} else // select mode
				{

					isphonefolder_selected = false;
					
					CheckBox checkBox = (CheckBox) view
							.findViewById(R.id.checkboxicon);

					if (myListAdapter.checkBoxMap.containsKey(strCurrentAbsolutePath)) {
						try {
						fileDb = new FileInfoDB(getActivity()
								.getApplicationContext());
						fileDb.open();
						Boolean isphonefoldr = fileDb.isPhoneFolder(strCurrentAbsolutePath);
						if (isphonefoldr) {
							Boolean ismyphonefoldr = fileDb.isMyPhoneFolder(strCurrentAbsolutePath);
							if (ismyphonefoldr)
							{
								ismyphonefolder_selected = false;
							}
							isphonefolder_selected =  true;
						}
						else {
							Boolean isphonefoldr_currentpath = fileDb.isPhoneFolder(strSelectedDrivePath);
							if (isphonefoldr_currentpath) 
							{
								
								if ((strCurrentAbsolutePath.endsWith("Contacts") ||
										strCurrentAbsolutePath.endsWith("Photos") || strCurrentAbsolutePath.endsWith("Videos")
										||strCurrentAbsolutePath.endsWith("Calendar") ||strCurrentAbsolutePath.endsWith("Call Logs")|| 
										strCurrentAbsolutePath.endsWith("Other Files") || strCurrentAbsolutePath.endsWith("SMS") || 
										strCurrentAbsolutePath.endsWith("Apps")|| strCurrentAbsolutePath.endsWith("Music")))
								{
									ismyphonefolder_selected = true;
									isphonefolder_selected = true;
								}
							}
							
							
						}
						}
						catch(Exception e)
						{
							
						}
						
						checkBox.setChecked(false);
						myListAdapter.checkBoxMap.remove(
								strCurrentAbsolutePath, isphonefolder_selected);
						
						but_select_all
							.setText(R.string.sh_action_mode_select_all_btn);
						if(resfolderCount!=0)
							resfolderCount=resfolderCount-1;
						
							offline_menu_item.remove(strFileOrFolderName);
							if(offline_menu_item.containsValue("false"))
								is_only_files_selected = false;
							else
								is_only_files_selected = true;
						
						
						
					
					} 
					else {

						HashMap<String, String> fileDetailMap = new HashMap<String, String>();
						try {
							fileDb = new FileInfoDB(getActivity()
									.getApplicationContext());
							fileDb.open();
							Boolean isphonefoldr = fileDb
									.isPhoneFolder(strCurrentAbsolutePath);
							if (isphonefoldr) {
								Boolean ismyphonefoldr = fileDb
										.isMyPhoneFolder(strCurrentAbsolutePath);
								if (ismyphonefoldr) {
									ismyphonefolder_selected = true;
								}
								isphonefolder_selected = true;
							} else {
								Boolean isphonefoldr_currentpath = fileDb
										.isPhoneFolder(strSelectedDrivePath);
								if (isphonefoldr_currentpath) {

									if ((strCurrentAbsolutePath
											.endsWith("Contacts") || strCurrentAbsolutePath
											.endsWith("Photos")
											|| strCurrentAbsolutePath
													.endsWith("Videos") ||

											strCurrentAbsolutePath
													.endsWith("Calendar")
											|| strCurrentAbsolutePath
													.endsWith("Call Logs") 
											|| strCurrentAbsolutePath
													.endsWith("Other Files") 
													|| strCurrentAbsolutePath
													.endsWith("SMS") || 
											strCurrentAbsolutePath
													.endsWith("Apps") || strCurrentAbsolutePath
													.endsWith("Music"))) {
										ismyphonefolder_selected = true;
										isphonefolder_selected = true;
									}
								}

							}
						} catch (Exception e) {
							
						}

						if (strFileType.equals("0")) {
							fileDetailMap.put("filetype", "folder");
							fileDetailMap.put("filethumb", strThumbnail);
							fileDetailMap.put("filename", strFileOrFolderName);
							fileDetailMap.put("fileversion", strFileVersion);
							myListAdapter.checkBoxMap.put(
									strCurrentAbsolutePath, fileDetailMap, isphonefolder_selected);
							resfolderCount =resfolderCount+1;
							offline_menu_item.put(strFileOrFolderName, "false");
							if(is_only_files_selected)
								is_only_files_selected = false;
							
						} else {
							fileDetailMap.put("filetype", "file");
							fileDetailMap.put("filethumb", strThumbnail);
							fileDetailMap.put("filename", strFileOrFolderName);
							fileDetailMap.put("fileversion", strFileVersion);
							myListAdapter.checkBoxMap.put(
									strCurrentAbsolutePath, fileDetailMap, isphonefolder_selected);
							offline_menu_item.put(strFileOrFolderName, "true");
						}

						checkBox.setChecked(true);
						if (myListAdapter.getCount() == myListAdapter.checkBoxMap
								.size()) {
							but_select_all
									.setText(R.string.sh_action_mode_unselect_all_btn);
						}

					} // else ends
					oActionMode.invalidate();
				} // else ends

			}

		}

	};

	OnItemSelectedListener mListener;
	
	
	
	
	UpdateStarInterface updateStarCallback = new UpdateStarInterface()
	{

		@Override
		public void onSuccess(String updateString,String param[]) {
			
		}

		@Override
		public void onFailure(String exception,String param[]) {
			
		}
		
	};
	
}
