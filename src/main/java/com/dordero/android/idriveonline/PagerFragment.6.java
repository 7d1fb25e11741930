package com.dordero.android.idriveonline;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.RotateInterface;
import com.dordero.android.idriveonline.interfaces.ShowSDcardInterface;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CheckVersionInterface;
import com.dordero.android.idriveonline.util.DownloadInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.DownloadTask;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.GetTokenInterface;
import com.dordero.android.idriveonline.util.GetTokenShareInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.OtherFileInfo;
import com.dordero.android.idriveonline.util.ShareInfo;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.ShareTask;
import com.dordero.android.idriveonline.util.Utility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PagerFragment extends Fragment implements
	ViewPager.OnPageChangeListener, View.OnClickListener, MultipleDeleteInterFace,
	CommonShareInterface, ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface,
	TwitterWebviewFragment.TwitterCallBackInterface,DownloadInterface,ShareSettingInterface,CheckVersionInterface,
	GetTokenInterface,FileVersionListingFragment.FileVersionClickListener,RotateInterface,ShowSDcardInterface,DownloadProcessInterface,PhotoViewAttacher.OnPhotoTapListener,GetTokenShareInterface,
	View.OnLongClickListener{
	private Context mContext;
	private int position = 0;
	
	private ArrayList<FileInfo> filenameList = null;
	public FileInfo selectedFile = null;
	public OtherFileInfo selectedOtherFile = null;
	private String category = null;
	private String strSelectedDrivePath = "";
	private String strComponentSelectedName = "";
	Intent imageReturnedIntent;
	public boolean isExportCalled = false;
	private String exportPath = "", exportFileName = "";
	private String export_fromSync = "";
	public String strFileName = "", strFilePath = "";
	public String strIsfromsync = "0";


	public DownloadTask downloadTask = null;

	public OfflineUtility oOfflineUtility = new OfflineUtility();
	
	private String deviceServerID;

	/*
	 * Facebook, it is to show facebook dialog  
	 * */
	
	private ShareDialog shareDialog = null; 
	private FacebookCallback<Sharer.Result> shareCallback;
	private boolean canPresentShareDialog;
	
	@Override
	public void doSomethingWithReceivedIntent(Intent intent) {
		removeExportDialog();
		imageReturnedIntent = intent;
		Bundle b = intent.getExtras();
		strComponentSelectedName = b.getString("name");
		if(strComponentSelectedName.indexOf("facebook") != -1){
			shareType = ShareType.POST_ON_WALL;
		}
		if (isExportCalled) {
			Intent exportIntent = intent;
			imageReturnedIntent = intent;
			if(Utility.isOnline(getActivity().getApplicationContext())){
				intent.getComponent().getPackageName();
				
				if (position == -1) {
					exportPath = strSelectedDrivePath;
					exportFileName = strFileName;
				} else {
					if (selectedFile != null) {
						exportPath = selectedFile.filepath;
						exportFileName = selectedFile.filename;
					} else {
						exportPath = selectedOtherFile.filepath;
						exportFileName = selectedOtherFile.filename;
					}
				}

				if (category.startsWith("offline")) {
					if (selectedFile != null)
						export_fromSync = selectedFile.is_fromSync;
					else
						export_fromSync = selectedOtherFile.is_fromSync;
				} else {
					if (selectedFile != null)
						export_fromSync = selectedFile.is_fromSync;
					else
						export_fromSync = strIsfromsync;
				}

				String fileVersion = "", strLastModifiedDate = "";
				if (category.equalsIgnoreCase("search")) {

					fileVersion = Utility.getFileVersionFromSearchTable(getActivity(),
							exportFileName, exportPath);
					strLastModifiedDate = Utility.getFileLMDFromSearchTable(
							getActivity(), exportFileName, exportPath);

				} else if (category.equalsIgnoreCase("shortcut")) {
					fileVersion = Utility.getFileVersionFromShortcutTable(
							getActivity(), exportFileName, exportPath,
							export_fromSync);
					strLastModifiedDate = Utility
							.getFileLMDFromShortcutTable(getActivity(),
									exportFileName, exportPath,export_fromSync);

				} else if (category.startsWith("offline")) {
					fileVersion = OfflineUtility.getFileVersion(getActivity(),
							exportFileName, exportPath, export_fromSync);
				} else {
					if (category.equalsIgnoreCase("sync"))
						fileVersion = Utility.getFileVersion(getActivity(),
								exportFileName, exportPath, true);
					else
						fileVersion = Utility.getFileVersion(getActivity(),
								exportFileName, exportPath, false);

					strLastModifiedDate = Utility.getFileLMD(getActivity(),
							exportFileName, exportPath, export_fromSync);
				}

				boolean blnCanDownload = category.startsWith("offline") ? true
						: Utility.checkVersionForDownload(exportPath,
								strLastModifiedDate, exportFileName,
								getActivity().getApplicationContext());
						if (blnCanDownload) {
							File fileToExport;
							if (category.startsWith("offline"))
								fileToExport = oOfflineUtility.doesFileExist(
										getActivity().getApplicationContext(),
										exportPath, exportFileName, export_fromSync);
							else
								fileToExport = Utility.doesFileExist1(getActivity().getApplicationContext(), exportPath, exportFileName, export_fromSync);
							if (fileToExport != null) {
								Uri fileUri = FileProvider.getUriForFile(
										mContext,
										mContext.getApplicationContext().getPackageName() + ".provider",
										fileToExport);
								
					            exportIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
					            exportIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					            startActivity(exportIntent);
						    } else {
						    	if ((Utility.willThumbFormForVideo(strFileName)
										|| Utility.getMimeTypeFromExtension(strFileName)
												.indexOf("image") != -1 || Utility
											.willThumbFormForPhoto(strFileName))
										&& position >= 0) {
									if (category.startsWith("offline"))
										downloadTask = new DownloadTask(
												getActivity().getApplicationContext(),
												this, false, export_fromSync,
												strLastModifiedDate, deviceServerID);
									else
										downloadTask = new DownloadTask(
												getActivity().getApplicationContext(),
												this, false, export_fromSync,
												strLastModifiedDate, deviceServerID);
									if (exportPath.endsWith("/")) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
											downloadTask.executeOnExecutor(
													AsyncTask.THREAD_POOL_EXECUTOR,
													new String[] {
															exportFileName,
															exportPath + exportFileName,
															fileVersion });
										} else {
											downloadTask
													.execute(new String[] {
															exportFileName,
															exportPath
																	+ exportFileName,
															fileVersion });
										}
									} else {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
											downloadTask.executeOnExecutor(
													AsyncTask.THREAD_POOL_EXECUTOR,
													new String[] {
															exportFileName,
															exportPath + "/"
																	+ exportFileName,
															fileVersion });
										} else {
											downloadTask
													.execute(new String[] {
															exportFileName,
															exportPath
																	+ "/"
																	+ exportFileName,
															fileVersion });
										}
									}
								}else if (category.startsWith("offline")) {
									if (category.startsWith("offline"))
										downloadTask = new DownloadTask(
												getActivity().getApplicationContext(),
												this, false, export_fromSync,
												strLastModifiedDate,
												deviceServerID);
									else
										downloadTask = new DownloadTask(
												getActivity().getApplicationContext(),
												this, false, export_fromSync,
												strLastModifiedDate,
												deviceServerID);
									if (exportPath.endsWith("/")) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
											downloadTask
													.executeOnExecutor(
															AsyncTask.THREAD_POOL_EXECUTOR,
															new String[] {
																	exportFileName,
																	exportPath
																			+ exportFileName,
																	fileVersion });
										} else {
											downloadTask
													.execute(new String[] {
															exportFileName,
															exportPath
																	+ exportFileName,
															fileVersion });
										}
									} else {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
											downloadTask
													.executeOnExecutor(
															AsyncTask.THREAD_POOL_EXECUTOR,
															new String[] {
																	exportFileName,
																	exportPath
																			+ "/"
																			+ exportFileName,
																	fileVersion });
										} else {
											downloadTask
													.execute(new String[] {
															exportFileName,
															exportPath
																	+ "/"
																	+ exportFileName,
															fileVersion });
										}
									}
								} else {
									try {
										openFile(strFileName, strFilePath,
												strSelectedDrivePath, "",
												strLastModifiedDate);
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							}
						} else { // download the file if it is a media file
									// otherwise openFile
									
							if ((Utility.willThumbFormForVideo(strFileName)
										|| Utility.getMimeTypeFromExtension(strFileName).indexOf("image") != -1 
										|| Utility	.willThumbFormForPhoto(strFileName))
										&& position >= 0) {
								if (category.startsWith("offline"))
									downloadTask = new DownloadTask(
											getActivity().getApplicationContext(),
											this, false, export_fromSync, strLastModifiedDate,
											deviceServerID);
								else
									downloadTask = new DownloadTask(
											getActivity().getApplicationContext(),
											this, false, export_fromSync, strLastModifiedDate,
											deviceServerID);
								if (exportPath.endsWith("/")) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
										downloadTask.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] { exportFileName,
														exportPath + exportFileName,
														fileVersion });
									} else {
										downloadTask.execute(new String[] {
												exportFileName,
												exportPath + exportFileName,
												fileVersion });
									}
								} else {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

										downloadTask.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] {
														exportFileName,
														exportPath + "/"
																+ exportFileName,
														fileVersion });
									} else {
										downloadTask.execute(new String[] {
												exportFileName,
												exportPath + "/"
														+ exportFileName,
												fileVersion });
									}

								}
							} else
								openFile(strFileName, strFilePath, strSelectedDrivePath, "",
										strLastModifiedDate);
					}
				}else{
					Utility.showToast(getActivity().getApplicationContext(),
							Utility.getNoInternetErrorMessage(mContext));
				}
		} else {
			String strShareCanview = b.getString("sharecanview");
			String strSharePwd = b.getString("sharepassword");

			launchShareTask(strShareCanview, strSharePwd);
		}

	}

	ShareTask shareTask;

	void launchShareTask(String canView, String shareWithPassword) {

		showDialog(3);
		shareTask = new ShareTask(getActivity(), this, false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { canView, shareWithPassword });
		} else {
			shareTask.execute(new String[] { canView, shareWithPassword });

		}

	}

	
	ShareType shareType;
	void setFileToShare() {
		String strCheckSync = "N", strFileName = "", strFilePath = null, strVersion = null, deviceServerID = "";
		if (position == -1) {
			strFilePath = this.strFilePath;
			strFileName = this.strFileName;
			deviceServerID = this.deviceServerID == null ? "" : this.deviceServerID;
			String strParentPath = "";
			if (strFilePath != null && strFilePath.contains(strFileName)) {
				strParentPath = strFilePath.substring(0, strFilePath.indexOf(strFileName) - 1);
			}
			strParentPath = strParentPath.equals("") ? "/" : strParentPath;
			if (category.equalsIgnoreCase("search")) {
				strVersion = Utility.getFileVersionFromSearchTable(getActivity(),
						strFileName, strParentPath);
			} else if (category.equalsIgnoreCase("shortcut")) {
				String strSyncValue = strIsfromsync;
				if (filenameList != null)
					strSyncValue = filenameList.get(position).is_fromSync;
				strVersion = Utility.getFileVersionFromShortcutTable(getActivity(),
						strFileName, strParentPath, strSyncValue);
			} else if (category.startsWith("offline")) {
				String strSyncValue = strIsfromsync;
				if (filenameList != null)
					strSyncValue = filenameList.get(position).is_fromSync;
				strVersion = OfflineUtility.getFileVersion(getActivity(),
						strFileName, strParentPath, strSyncValue);
			} else {
				if (category.equalsIgnoreCase("sync"))
					strVersion = Utility.getFileVersion(getActivity(), strFileName,
							strParentPath, true);
				else
					strVersion = Utility.getFileVersion(getActivity(), strFileName,
							strParentPath, false);
			}
		} else {
			if (selectedFile != null) {
				strCheckSync = "Y";
				strFileName = selectedFile.filename;
				deviceServerID = this.selectedFile.deviceID;
			} else if (selectedOtherFile != null) {
				strFileName = selectedOtherFile.filename;
				deviceServerID = this.selectedOtherFile.deviceID;
			} else {
				strCheckSync = "";
			}

			if (selectedFile != null) {
				if (selectedFile.filepath.endsWith("/"))
					strFilePath = selectedFile.filepath + selectedFile.filename;
				else
					strFilePath = selectedFile.filepath + "/"
							+ selectedFile.filename;
			} else if (selectedOtherFile != null) {
				if (selectedOtherFile.filepath.endsWith("/"))
					strFilePath = selectedOtherFile.filepath
							+ selectedOtherFile.filename;
				else
					strFilePath = selectedOtherFile.filepath + "/"
							+ selectedOtherFile.filename;
			}

			String strParentPath = "";
			if (strFilePath != null && strFilePath.contains(strFileName)) {
				strParentPath = strFilePath.substring(0, strFilePath.indexOf(strFileName) - 1);
			}
			strParentPath = strParentPath.equals("") ? "/" : strParentPath;
			if (category.equalsIgnoreCase("search")) {
				strVersion = Utility.getFileVersionFromSearchTable(getActivity(),
						strFileName, strParentPath);
			} else if (category.equalsIgnoreCase("shortcut")) {
				String strSyncValue = strIsfromsync;
				if (filenameList != null)
					strSyncValue = filenameList.get(position).is_fromSync;
				strVersion = Utility.getFileVersionFromShortcutTable(getActivity(),
						strFileName, strParentPath, strSyncValue);
			} else if (category.startsWith("offline")) {
				String strSyncValue = strIsfromsync;
				if (filenameList != null)
					strSyncValue = filenameList.get(position).is_fromSync;
				strVersion = OfflineUtility.getFileVersion(getActivity(),
						strFileName, strParentPath, strSyncValue);
			} else {
				if (category.equalsIgnoreCase("sync"))
					strVersion = Utility.getFileVersion(getActivity(), strFileName,
							strParentPath, true);
				else
					strVersion = Utility.getFileVersion(getActivity(), strFileName,
							strParentPath, false);
			}
		}

		ArrayListContainer.setFilesForShare(null);
		String strSyncFlag = strIsfromsync;
		if (filenameList!=null)
			strSyncFlag = filenameList.get(position).is_fromSync;

		ArrayListContainer.getFilesForShare().add(
				new ShareInfo(strFilePath, "file", strFileName, strCheckSync,
						strVersion, strSyncFlag,deviceServerID));
		
	}

	void showFacebookFriendList(String strFilePath, String strFileType, String fileName, String fileLink, String isSynced) {
		Intent intent = new Intent(this.getActivity(), FbFriendShareActivity.class);
		Bundle b = new Bundle();
		b.putString("filepath", strFilePath);
		b.putString("filetype", strFileType);
		b.putString("fileName", fileName);
		b.putString("fileLink", fileLink);
		b.putString("isSyncFile", isSynced);
		intent.putExtras(b);
		startActivity(intent);
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	private String getImageURL(String strFileName, String strFilePath, String isSync, String hasThumbnails, String version, String deviceId){
		SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String username = "";
		String password = "";
		String servername = "";		
		if(isSync.equalsIgnoreCase("1")){
			servername = prefs.getString("idrive_sync_server_address", "");
			username = prefs.getString("idrivesync_username", "");
			password = prefs.getString("idrivesync_password", "");
		}else{
			username = prefs.getString("username", "");
			password = prefs.getString("password", "");
			servername = prefs.getString("servername", "");
		}
		String thumbURL = "https://" + servername + "/sc/evs/getThumbnail";
		String encodedPath = null;
		try {
			if(!Utility.isDedubServer(mContext).equalsIgnoreCase("yes")){
				if (strFilePath.endsWith("/"))
					encodedPath = URLEncoder.encode(strFilePath+strFileName, "UTF-8");
				else
					encodedPath = URLEncoder.encode(strFilePath + "/" + strFileName, "UTF-8");
			}else if(isSync.equalsIgnoreCase("1")){
				if (strFilePath.endsWith("/"))
					encodedPath = URLEncoder.encode(strFilePath+strFileName, "UTF-8");
				else
					encodedPath = URLEncoder.encode(strFilePath + "/" + strFileName, "UTF-8");
			}
		} catch(java.io.UnsupportedEncodingException ex){
			ex.printStackTrace();
		}
		username = URLEncoder.encode(username);
		password = URLEncoder.encode(password);

		if(deviceId == null || deviceId.isEmpty()){
			thumbURL = new String(thumbURL+
					"?uid="+username+"&pwd="+password+
					"&p="+encodedPath+
					"&thumbnail_type=I&version="+version);
		}else{
			String filePathforShare = null;
			if (strFilePath.endsWith("/"))
				filePathforShare = Utility.getFilePathforDedupUsers(strFilePath+strFileName);
			else
				filePathforShare = Utility.getFilePathforDedupUsers(strFilePath + "/" + strFileName);
			try {
				filePathforShare = URLEncoder.encode(filePathforShare, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			thumbURL = new String(thumbURL+"?uid="+username+"&pwd="+password+
					"&p="+filePathforShare+
					"&thumbnail_type=I&version="+version+"&device_id="+deviceId);
		}
		return thumbURL;
	}
	
	void showFBPostDialog(String strFilePath, String strFileType, String strFileName, String strFileLink, String isSync, String deviceId){
		Bundle parms = new Bundle();
		try {
			//Find hasthumbnail for the file
			String hasthumbnail = null;
			String version = "", lastModifiedDate = "";
			HashMap<String, String> oFileDetails = null;
			oFileDetails = Utility.getFileDetails(strFileName,strSelectedDrivePath,getActivity().getApplicationContext(),isSync);
			if(oFileDetails == null)
				oFileDetails = 	Utility.getFileDetailsFromSearch(strFileName,strSelectedDrivePath,getActivity().getApplicationContext());
			if(oFileDetails == null)
				oFileDetails = Utility.getFileDetailsFromShortcut(strFileName,strSelectedDrivePath,getActivity().getApplicationContext(),isSync);
			if(oFileDetails != null){
				hasthumbnail = oFileDetails.get("hasthumbnail");
				lastModifiedDate = oFileDetails.get("lastmodifieddate");
				version = oFileDetails.get("version");
			}
			if(hasthumbnail == null){
				if (Utility.willThumbFormForPhoto(strFileName) || Utility.willThumbFormForVideo(strFileName)){
					hasthumbnail = "y";
				} else {
					hasthumbnail = "n";
				}
			}
			//Current Facebook profile
			ShareLinkContent content = null;
			Profile profile = Profile.getCurrentProfile();
			
			if(hasthumbnail.equalsIgnoreCase("y")){
				content = new ShareLinkContent.Builder()
			    .setContentTitle(strFileName)
			    .setContentDescription(getResources().getString(R.string.via_idrive))
			    .setImageUrl(Uri.parse(getImageURL(strFileName,strSelectedDrivePath, isSync, hasthumbnail, version, deviceId)))
			    .setContentUrl(Uri.parse(strFileLink))
			    .build();
			}else if(strFileType.equalsIgnoreCase("folder")){
				content = new ShareLinkContent.Builder()
			    .setContentTitle(strFileName)
			    .setContentDescription(getResources().getString(R.string.via_idrive))
			    .setImageUrl(Uri.parse("https://www.cloudvault.example/mailer/images/folder.png"))
			    .setContentUrl(Uri.parse(strFileLink))
			    .build();
			}else{
				content = new ShareLinkContent.Builder()
			    .setContentTitle(strFileName)
			    .setContentDescription(getResources().getString(R.string.via_idrive))
			    .setImageUrl(Uri.parse(Utility.getURLForFileTypes(strFileName.substring(strFileName.lastIndexOf(".") + 1))))
			    .setContentUrl(Uri.parse(strFileLink))
			    .build();
			}
			
			//Finally show the dialog
			if(canPresentShareDialog){
				shareDialog.show(content);
			}else if (profile != null && hasPublishPermission()) {
				ShareApi.share(content, shareCallback);
		    }
		} catch (Exception e) {
			e.printStackTrace();
				}

	}
	
	private boolean hasPublishPermission() {
	    AccessToken accessToken = AccessToken.getCurrentAccessToken();
	    return accessToken != null && accessToken.getPermissions().contains("publish_actions");
	}

	
}
