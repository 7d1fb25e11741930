package com.dordero.android.idriveonline;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.android.volley.toolbox.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.FileListAdapter;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * List screen for one folder of the account; rows come from loader 1, and long press or select-all
 * builds a multi-selection in myListAdapter.checkBoxMap that the restore and action-mode actions
 * work on.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FileFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,PagerFragment.UpdateListAdapterInterface,CommonShareInterface,TweetTask.TweetTaskInterface,TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,TwitterWebviewFragment.TwitterCallBackInterface,CopyInterface,DownloadProcessInterface,ExportDialogFragment.ExportInterface,GetTokenTask.GetTokenTaskInterface,MoveInterface,MultipleDeleteInterFace,RenameInterface,ShareSettingInterface{

	Activity act=null;

	ImageLoader mloader;
	private View oView = null;
	public ListView listView = null;
	public TextView filePathView = null;
	public ImageView dummyView = null;

	public FileListAdapter myListAdapter = null;
	private FileInfoDB fileDb = null;

	public String strSelectedDrivePath = "";
	public String strSelectedDriveName = "";
	public String strRootPhotoPath = "";
	public TextView textMiddle = null;
	public TextView textNoFile = null;
	boolean pauseOnScroll = false; // Pause ImageLoader during scrolling
	boolean pauseOnFling = true; // Pause ImageLoader during fling
    SwipeRefreshLayout swipeView;
    ScrollListener listener;
	public ImageView photo_empty_logo = null;
	public ProgressBar titleProgressBar = null;	
	private String isFromSearch = null;
	private View footerView = null;
	private TextView countView = null;
	private String strDeviceID = "";
	private String strDeviceName ="";
	private String strSearchRoot = "";
	public Boolean isMyPhone = false;
	public ActionMode oActionMode = null;
	public Boolean isphonefolder_selected = false;
	private Boolean ismyphonefolder_selected = false;
	DisplayImageOptions options;
	HashMap<String, String> offline_menu_item;
	private Boolean is_only_files_selected = true;
	private ImageFetcher tinyImageFetcher = null;
	public String fullpath_forWelcomeScreen="";
	public String strSyncEnabled="";
	private Boolean isFromSignup=false;
	private Boolean ShowAutocameraDialog=false;
	/**
	 * Static, so the value is shared by every FileFragment instance and outlives any single one.
	 */
	private static Boolean isBackPressed = false;
	private LinearLayout restore_bottom_layout = null ;
	public LinearLayout cancel_restore_bottom_layout = null ;
	private Button but_restore=null;
	private Button but_select_all=null;
	private ImageView img_cancel_restore=null;
	private int resfolderCount=0;

	String welcomeitemname=""; 
	String welcomeitempath="";
	private int itemPostion=0;
	public String pathToDisplay="";
	public boolean fromBack=false;
	 
	 
	public boolean isPhoneFolder=false;
	 public boolean isMyPhoneFolder=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		strDeviceID = Utility.getDeviceID(getActivity().getApplicationContext());
		strDeviceName= android.os.Build.MODEL;
		oView =inflater.inflate(R.layout.fragment_filelist,container, false);
		

		// Device key such as "Pixel 7_abc123", built from the model name and the ID from
		// Utility.getDeviceID.
		fullpath_forWelcomeScreen=strDeviceName+"_"+strDeviceID;
		
		getSherlockActivity().invalidateOptionsMenu();

		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			
			
			strSelectedDrivePath = extras.getString("drivepath");
			strSelectedDriveName = extras.getString("drivename");
			isFromSearch = extras.getString("category");
			isFromSignup=extras.getBoolean("isFromSignup");
			ShowAutocameraDialog=extras.getBoolean("showAutoUploadDailog");

		}
		// The welcome entry keeps the name and path passed in before the empty-value defaults
		// below replace them; goToFilesScreen is called with these later.
		if(isFromSearch != null &&  isFromSearch.equals("welcome"))
		{
			
			
			welcomeitemname=strSelectedDriveName;
			welcomeitempath=strSelectedDrivePath;
			
		}
		
		
		  // A null or empty path means the root "/"; pathToDisplay is only seeded when a real path
		  // was passed.
		  if (strSelectedDrivePath != null
		    && !strSelectedDrivePath.equalsIgnoreCase("")) 
			{
				  pathToDisplay=strSelectedDrivePath;
			} else {
				
				
				strSelectedDrivePath = "/";
				
			}
		  // Search is rooted at the folder this screen opened on, not at any folder reached later.
		  strSearchRoot = strSelectedDrivePath;
		  
			 // The default title depends on the listing mode: "Sync" for sync listings, "IDrive"
			 // otherwise.
			 if(strSelectedDriveName == null ||  strSelectedDriveName.equalsIgnoreCase("")){
			    if(Utility.isSyncListing){
			     strSelectedDriveName = "Sync";
			    }else{
			     strSelectedDriveName = "IDrive";
			    }
			   }
				
			 
				
				
		strRootPhotoPath = strSelectedDrivePath;
     swipeView=(SwipeRefreshLayout) oView.findViewById(R.id.swipe_container); 
		listView = (ListView) oView.findViewById(R.id.lv_files);
		filePathView= (TextView) oView.findViewById(R.id.tv_file_path);
		filePathView.setSelected(true);
		restore_bottom_layout=(LinearLayout) oView.findViewById(R.id.restore_bottom_layout) ;
	     cancel_restore_bottom_layout=(LinearLayout) oView.findViewById(R.id.cancel_restore_bottom_layout) ;
			
		dummyView = (ImageView) oView.findViewById(R.id.imgdummy);
		dummyView.setVisibility(View.GONE);

		 options = new DisplayImageOptions.Builder()
		 .showImageOnLoading(R.drawable.icon_thumbnail_loading)
		 .cacheInMemory(true).cacheOnDisk(true) .considerExifParams(false).handler(new Handler())
	    	.resetViewBeforeLoading(false)
	    	.build();
		

		 but_restore=(Button) oView.findViewById(R.id.but_restore) ;
			but_select_all=(Button) oView.findViewById(R.id.but_select_all) ;
			img_cancel_restore=(ImageView) oView.findViewById(R.id.img_cancel_restore) ;
				SharedPreferences setting = getActivity().getSharedPreferences("IDrivePrefFile", 0);
			    
				  
				 strSyncEnabled = setting.getString("syncEnabled", "");
				 
				 swipeView.setOnRefreshListener(this);
				 swipeView.setColorSchemeColors(Color.parseColor("#f05d5a"), Color.parseColor("#ecb24e"),Color.parseColor("#0086cb"),Color.parseColor("#a685b4"));
				 
				  listView.setOnItemClickListener(myClickListener);
				  
				  listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					
				 
				 // The cancel-restore bar is shown only while pending downloads exist; sync
				 // listings count with "1", normal listings with "0".
				 if(  Utility.isSyncListing){
				  if(Utility.getAllFilesForDownload_count(act,"1")>0){
					  cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
					  
				  }
				  else{
					  cancel_restore_bottom_layout.setVisibility(View.GONE);
				  }
				 }
				 else{
					 if(Utility.getAllFilesForDownload_count(act,"0")>0){
						  cancel_restore_bottom_layout.setVisibility(View.VISIBLE);

					 }
					 else{
						  cancel_restore_bottom_layout.setVisibility(View.GONE);

					 }
				 }
					
				 img_cancel_restore.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							showDialog(22);   
						}
					});
				 
				  
				    
				    // Toggles the selection. If every adapter row is already in checkBoxMap it
				    // clears it; otherwise it adds every row of the cursor.
				    but_select_all.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// The cursor is null until the loader has delivered, so the fill
							// branch checks it before walking rows.
							Cursor item = (Cursor) myListAdapter.getCursor();
							
							if(myListAdapter.getCount()==myListAdapter.checkBoxMap.size())
							{
								myListAdapter.checkBoxMap.clear();
								CheckBox checkBox_indi = (CheckBox)listView.findViewById(R.id.delete_file_checkbox);
								checkBox_indi.setChecked(false);
								
								resfolderCount=0;
								but_select_all.setText(R.string.btn_select_all);
							}
							else {
								
								   if(item != null && item.getCount() > 0){
									item.moveToFirst();
									do{
										int index = item.getColumnIndex("filename");
										String filename = item.getString(index);

										index = item.getColumnIndex("filetype");
										String filetype = item.getString(index);
										
										
										index = item.getColumnIndex("lastmodifieddate");
										String lmd = item.getString(index);
										
										
										index = item.getColumnIndex("hasthumbnail");
										String fileThumb = item.getString(index);
										
										index = item.getColumnIndex("version");
										String fileVersion = item.getString(index);
										 
										String fullPath="";
										 // Joins folder and name without doubling the slash: "/" +
										 // "a.jpg" gives "/a.jpg", "/Docs" + "a.jpg" gives
										 // "/Docs/a.jpg".
										 if(strSelectedDrivePath.endsWith("/")){
											 	 fullPath=strSelectedDrivePath+filename;
											 
										 }else{
												
											  	 fullPath= strSelectedDrivePath+"/"+filename;
										 } 
										 
										// Reset for every row so one row's phone-folder flag does
										// not carry into the next.
										isphonefolder_selected = false;
										     
											CheckBox checkBox_indi = (CheckBox)listView.findViewById(R.id.delete_file_checkbox);
											  HashMap<String, String> selectedFiles = new HashMap<String, String>();
											  
										// Any database error is swallowed; the row is still
										// selected, with the phone-folder flag as it stood when
										// the error happened.
										try {
											fileDb = new FileInfoDB(getActivity().getApplicationContext());
											fileDb.open();
						
											
												 if(fileDb.isPhoneFolder(fullPath))
												 {
													 if(fileDb.isMyPhoneFolder(fullPath)){
													  ismyphonefolder_selected= true;
													 }
													  isphonefolder_selected = true;
												 }
												 else
												 {
														// Inside a phone folder, children with these
														// category names also count as phone folders.
														if(fileDb.isPhoneFolder(strSelectedDrivePath)){
															 if(fullPath.endsWith("Contacts")||fullPath.endsWith("Photos")||fullPath.endsWith("Videos")||fullPath.endsWith("Calendar")||fullPath.endsWith("Call Logs")||fullPath.endsWith("Other Files")||fullPath.endsWith("SMS")||fullPath.endsWith("Apps")||fullPath.endsWith("Music"))
														 {
															 ismyphonefolder_selected= true;
														  isphonefolder_selected = true;
																					  }
														
													}
													
												}
											
										} catch(Exception e){}
									
										// filetype "0" marks a folder. Folders add to
										// resfolderCount and clear is_only_files_selected.
										if (filetype.equals("0"))
											
												{	 
													selectedFiles.put("filetype","folder");
													selectedFiles.put("filethumb", fileThumb);
													selectedFiles.put("filename", filename);
													selectedFiles.put("fileversion", fileVersion);
													
													myListAdapter.checkBoxMap.put(fullPath,selectedFiles,isphonefolder_selected);  // Add to Map
													resfolderCount++;
													
													if(is_only_files_selected)
													{
														is_only_files_selected=false;
													}
													
												}
												else {
													selectedFiles.put("filetype","file");
													
													selectedFiles.put("filethumb", fileThumb);
													selectedFiles.put("filename", filename);
													selectedFiles.put("fileversion", fileVersion);
													
													myListAdapter.checkBoxMap.put(fullPath,selectedFiles,isphonefolder_selected);  // Add to Map
												}
										 checkBox_indi.setChecked(true);
									}while (item.moveToNext());
								}
								}
								// The button reads "deselect all" only when every adapter row is
								// selected.
								if(myListAdapter.getCount()==myListAdapter.checkBoxMap.size())
								{
									but_select_all.setText(R.string.btn_deselect_all);

								}
								else
								{
									but_select_all.setText(R.string.btn_select_all);
								}
								
							// Redraws the action-mode menu so its items match the new selection.
							if (oActionMode != null) {
								oActionMode.invalidate();
								
							}
							
							myListAdapter.notifyDataSetChanged();
							
						}
					});
				    
				   
					
					but_restore.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							restoreAllFilesAndFolder();
							// The selection is ended after the restore is started.
							if (oActionMode != null) {
								oActionMode.finish();
								
							}
						}
					});
		
				  
				  listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(
			AdapterView<?> parent, final View view, final int position, long id) {
				// With an action mode already open, the press is not consumed, so the long click
				// does not add to the selection.
				if (oActionMode != null) {
					restore_bottom_layout.setVisibility(View.GONE);
					
				    return false;
				}

				// oActionMode.invalidate() further down has no null check, so this call must leave
				// oActionMode set.
				getEditMode();
				Cursor item = (Cursor) listView.getItemAtPosition(position);
				

				if(item != null){
				
					int index = item.getColumnIndex("filename");
					String filename = item.getString(index);
	
					index = item.getColumnIndex("filetype");
					String filetype = item.getString(index);
					
					
					index = item.getColumnIndex("lastmodifieddate");
					String lmd = item.getString(index);
					
					
					index = item.getColumnIndex("hasthumbnail");
					String fileThumb = item.getString(index);
					
					index = item.getColumnIndex("version");
					String fileVersion = item.getString(index);
					String fullPath="";
					 if(strSelectedDrivePath.endsWith("/")){
						 	 fullPath=strSelectedDrivePath+filename;
						 
					 }else{
							
						  	 fullPath= strSelectedDrivePath+"/"+filename;
					 } 
					 
					 
					 ArrayList<FileInfo> filenameList = ArrayListContainer.getGalleryFilesWithThumb();
					 
					 // This key joins path, name and modified date with no separator. For "/Docs",
					 // "a.jpg" and lmd it hashes "/Docsa.jpg" + lmd, which differs from fullPath.
					 String temp= strSelectedDrivePath+filename+lmd;
					 String generateMD5Hash = MD5.md5(temp);
						FileInfo fileinfo;
						// The last FileInfo argument is "1" only for a sync listing whose
						// syncEnabled setting ends in "YES"; every other case uses "0".
						if(Utility.isSyncListing){
					    if(strSyncEnabled.endsWith("YES")){
						 fileinfo = new FileInfo(filename, strSelectedDrivePath,generateMD5Hash,"1");
					    }else{
					      fileinfo = new FileInfo(filename, strSelectedDrivePath,generateMD5Hash,"0");
					    }
					   }
					   else{
					     fileinfo = new FileInfo(filename, strSelectedDrivePath,generateMD5Hash,"0");
					   }
					   // indexOf relies on FileInfo equality; it gives -1 when the file is not in
					   // the gallery list.
					   itemPostion = filenameList.indexOf(fileinfo);
					    
					 isBackPressed=false;
					 
					isphonefolder_selected = false;
					     
						CheckBox checkBox_indi = (CheckBox)view.findViewById(R.id.delete_file_checkbox);
						  HashMap<String, String> selectedFiles = new HashMap<String, String>();
					try {
						fileDb = new FileInfoDB(getActivity().getApplicationContext());
						fileDb.open();
	
						
							 if(fileDb.isPhoneFolder(fullPath))
							 {
								 if(fileDb.isMyPhoneFolder(fullPath))
								 {
								     ismyphonefolder_selected= true;
								 }
								  isphonefolder_selected = true;
							 }
							 else
							 {
									if(fileDb.isPhoneFolder(strSelectedDrivePath)){
										 if(fullPath.endsWith("Contacts")||fullPath.endsWith("Photos")||fullPath.endsWith("Videos")||fullPath.endsWith("Calendar")||fullPath.endsWith("Call Logs")||fullPath.endsWith("Other Files")||fullPath.endsWith("SMS")||fullPath.endsWith("Apps")||fullPath.endsWith("Music"))
										 {
											 ismyphonefolder_selected= true;
											  isphonefolder_selected = true;
										 }
									}
								}
							
						} catch(Exception e){}
					if (filetype.equals("0"))
						{	 
							selectedFiles.put("filetype","folder");
							selectedFiles.put("filethumb", fileThumb);
							selectedFiles.put("filename", filename);
							selectedFiles.put("fileversion", fileVersion);
							
							myListAdapter.checkBoxMap.put(fullPath,selectedFiles,isphonefolder_selected);  // Add to Map
							resfolderCount++;
							
							// Keyed by filename, so two selected items with the same name share
							// one entry: folders record "false", files "true".
							offline_menu_item.put(filename, "false");
							if(is_only_files_selected)
							{
								is_only_files_selected=false;
							}
						}
						else {
							selectedFiles.put("filetype","file");
							
							selectedFiles.put("filethumb", fileThumb);
							selectedFiles.put("filename", filename);
							selectedFiles.put("fileversion", fileVersion);
							
							myListAdapter.checkBoxMap.put(fullPath,selectedFiles,isphonefolder_selected); 
							offline_menu_item.put(filename, "true");
						}
					 checkBox_indi.setChecked(true);
					 // This only switches the label to "deselect all"; it is never switched back
					 // here.
					 if(myListAdapter.getCount()==myListAdapter.checkBoxMap.size())
					 {
						 but_select_all.setText(R.string.btn_deselect_all);

					 }
					 oActionMode.invalidate();

				} 

				return true;
			}

				});

		textMiddle = (TextView) oView.findViewById(R.id.tv_Nofile);
		 textNoFile = (TextView) oView.findViewById(R.id.tv_NofileItem);
	    photo_empty_logo = (ImageView) oView.findViewById(R.id.photo_empty_logo);
		 titleProgressBar = (ProgressBar) oView
				.findViewById(R.id.titleprogress);

		// Start in the loading state; the loader callbacks replace it once rows arrive.
		textMiddle.setText(R.string.loading);
		textMiddle.setVisibility(View.VISIBLE);
		photo_empty_logo.setVisibility(View.GONE);
		textNoFile.setVisibility(View.GONE);
		 
		 if(isFromSignup){
		     showDialog(1);
		 }
		titleProgressBar.setVisibility(View.VISIBLE);
		// The root is shown by the "home" label instead of "/".
		if (strSelectedDrivePath.equals("/")
				|| strSelectedDrivePath.equals("")) {

			
			filePathView.setText(R.string.home);
			
		} else {
			filePathView.setText(strSelectedDrivePath);
		}
		
		if (strSelectedDriveName.equals("")) {
			if(Utility.isSyncListing && strSyncEnabled.endsWith("YES"))
			{
				getSherlockActivity().getSupportActionBar().setTitle(R.string.running_backups);
			}
			else
			{
			getSherlockActivity().getSupportActionBar().setTitle(
					R.string.idrive);
			}
		} else {
		try{
			if(Utility.isSyncListing && strSyncEnabled.endsWith("YES"))
			{
				getSherlockActivity().getSupportActionBar().setTitle(strSelectedDriveName);
			}
			else
			{
			// A drive name containing this device's ID and model is this phone's own backup and is
			// renamed before lookup. Any exception falls back to the default title.
			if (strSelectedDriveName.indexOf(strDeviceID)!=-1) {
				
				if (strSelectedDriveName.indexOf(strDeviceName)!=-1) {
					isMyPhone = true;
					strSelectedDriveName = "My Phone Backup";
			
					
				}
				strSelectedDriveName=	getDriveNameFromDeviceList(strSelectedDriveName);				  
			}
		
			getSherlockActivity().getSupportActionBar().setTitle(strSelectedDriveName);
			}
		}
		catch (Exception e) {
			getSherlockActivity().getSupportActionBar().setTitle(
					R.string.idrive);
		}
		}

		// Prepare and initialize (on first access) an list adapter for the listView
		footerView =  inflater.inflate(R.layout.footerview, null);
		footerView.setClickable(false);
		// Created with no cursor; the loader supplies one later.
		myListAdapter = new FileListAdapter(getActivity(), null,tinyImageFetcher,options,mloader);

       // The footer is added before setAdapter, because ListView before Android 4.4 rejects
       // addFooterView after an adapter is set.
       listView.addFooterView(footerView);
		 listView.setAdapter(myListAdapter);
	   final com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
     
     // The scroll listener is built only once per fragment instance and reused when the view is
     // recreated.
     if (listener == null) {
     listener =new ScrollListener(imageLoader,pauseOnScroll,pauseOnFling,listView,swipeView);
     myListAdapter.notifyDataSetInvalidated();
      }
     listView.setOnScrollListener(listener);
     
     
      // For sync listings the file table is refreshed before the loader starts, so the first load
      // reads updated rows.
      if(strSyncEnabled.endsWith("YES")&&Utility.isSyncListing)
      {
       Utility.refreshFileTable(strSelectedDrivePath, getSherlockActivity().getApplicationContext());
      }
		    
		// initLoader reuses an existing loader with id 1 on the activity and its last data instead
		// of starting a new query.
		getActivity().getSupportLoaderManager().initLoader(1, null, this);
		countView = (TextView) footerView.findViewById(R.id.tv_filecount);
		countView.setVisibility(View.GONE);
		
		 if(isFromSearch != null &&  (isFromSearch.equalsIgnoreCase("search") || isFromSearch.equalsIgnoreCase("shortcut")))
		 {
		  
		  // Drops the last path segment, e.g. "/Docs/a.jpg" becomes "/Docs". pathToDisplay must
		  // contain a "/"; with no slash, substring(0, -1) throws.
		  pathToDisplay=pathToDisplay.substring(0,pathToDisplay.lastIndexOf("/"));
			
		   goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
		
		 }
		 
		 if(isFromSearch != null && isFromSearch.equalsIgnoreCase("welcome"))
		 {
			 goToFilesScreen(welcomeitemname, welcomeitempath);
			  getSherlockActivity().getSupportActionBar().setTitle(R.string.item_my_files);
			 if (strSelectedDrivePath.equals("/")
						|| strSelectedDrivePath.equals("")) {

					
					filePathView.setText(R.string.home);
					
				} else {
					
					// When coming back, pathToDisplay already ends with the "My Files" label, so
					// it is not appended again.
					if(!fromBack){
					  pathToDisplay = pathToDisplay + "/"+ getResources().getString(R.string.item_my_files);
					}
					filePathView.setText(pathToDisplay);
				}
		 }
		 
		  //autocamera
		 
		 if(ShowAutocameraDialog){
		  // Cleared so the prompt is considered at most once for each creation of this view.
		  ShowAutocameraDialog=false;
		     Boolean isAutoUploadEnabled = getSherlockActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(getSherlockActivity().getApplicationContext()),0).getBoolean("Autocameraupload", false);
		     if(!isAutoUploadEnabled){
		        SharedPreferences settings = getActivity().getSharedPreferences(
				    "IDrivePrefFile", 0);
				    // "canshowdailog" is saved as true before the dialog is shown, so the
				    // auto-upload prompt appears at most once per install, and only while auto
				    // upload is off.
				    Boolean canShowDialog = settings.getBoolean("canshowdailog", false);  
				    if(!canShowDialog){
				     SharedPreferences.Editor edit = settings.edit();
				    edit.putBoolean("canshowdailog", true);
				    edit.commit();
				    showDialog_forautoUpload(17);
				    }
		     }
		  }
		 
		 //autocamera ends

							if(Utility.getFilelistRefreshPref(getActivity())||Utility.getFilelistRefreshPrefInstagram(getActivity()))
							{
							  // Each refresh flag is reset after refreshing, so a pending refresh
							  // request is consumed once.
							  refreshListing();
							  
							  if(Utility.getFilelistRefreshPref(getActivity()))
							  {
							      Utility.setFilelistRefreshPref(getActivity(), false);
							  }
							  if(Utility.getFilelistRefreshPrefInstagram(getActivity()))
							  {
							      Utility.setFilelistRefreshPrefInstagram(getActivity(), false);
							  }
                }
		
		IntentFilter	screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

		return oView;
	}



}
