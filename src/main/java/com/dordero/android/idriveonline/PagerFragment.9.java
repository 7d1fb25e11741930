package com.dordero.android.idriveonline;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.RotateInterface;
import com.dordero.android.idriveonline.interfaces.ShowSDcardInterface;
import com.dordero.android.idriveonline.offline.OfflineInfoDB;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.CheckVersionInterface;
import com.dordero.android.idriveonline.util.DownloadInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.DownloadTask;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FavInfoDB;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.GetTokenInterface;
import com.dordero.android.idriveonline.util.GetTokenShareInterface;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.OtherFileInfo;
import com.dordero.android.idriveonline.util.RotateImageTask;
import com.dordero.android.idriveonline.util.SearchInfoDB;
import com.dordero.android.idriveonline.util.SendNotificationTask;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.SyncFileInfoDB;
import com.dordero.android.idriveonline.util.ThumbnailManipulator;
import com.dordero.android.idriveonline.util.Utility;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Pager screen for one file at a time. It also receives the callbacks for streaming, rotation,
 * version picks, photo taps and choosing where downloads are saved.
 */
public class PagerFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener, MultipleDeleteInterFace, CommonShareInterface, ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, DownloadInterface, ShareSettingInterface, CheckVersionInterface, GetTokenInterface, FileVersionListingFragment.FileVersionClickListener, RotateInterface, ShowSDcardInterface, DownloadProcessInterface, PhotoViewAttacher.OnPhotoTapListener,GetTokenShareInterface, View.OnLongClickListener
{
	private Context mContext = null;
	private TextView countView = null;
	private MyPagerAdapter myPagerAdapter=null;
	private int position=0;
	public FileInfo selectedFile=null;
	public OtherFileInfo selectedOtherFile=null;
	private String category=null;
	private String deviceServerID;
	private View bottomBar=null;
	View topBar=null;
	public TextView textFileName=null;
	private UpdateListAdapterInterface updatelistInterface =null;
	private String strSelectedDrivePath = "";

	private FragmentActivity oActivity = null;

	public String strSyncEnabled = "";
	public String strFileName = "";
	public String strFilePath = "";
	public String strIsfromsync = "0";
	public boolean isPagerView=false;

	public DownloadTask downloadTask = null;
	private ImageFetcher pagerImageFetcher=null;
	private RotateImageTask rotateImageTask=null;
	private Timer m_bottomBarTimer = null;

	/**
	 * Looks up the stored version of a file in the table that matches the current category. For
	 * example, filepath "/docs" and filename "a.jpg" give "/docs/a.jpg" and a drive path of
	 * "/docs". Filepath "/" gives "/a.jpg", then an empty prefix, which becomes "/".
	 */
	private String getfileversion(FileInfo pagerFileInfo) {

		String fullPathObtained = "";
		String version = "1";

		String vpath = pagerFileInfo.filepath;
		String drivePathFromEvs;
		// Joins path and name with exactly one slash, whether or not filepath already ends in one.
		if (vpath.endsWith("/")) {
			fullPathObtained = pagerFileInfo.filepath + pagerFileInfo.filename;
		} else {
			fullPathObtained = pagerFileInfo.filepath + "/" + pagerFileInfo.filename;
		}

		if (!fullPathObtained.equals("/")) {
			drivePathFromEvs = fullPathObtained.substring(0, fullPathObtained.indexOf(pagerFileInfo.filename) - 1);
		} else {
			drivePathFromEvs = "";
		}

		// The root folder is stored as "/", never as an empty string.
		if (drivePathFromEvs.equals("")) {
			drivePathFromEvs = "/";
		}

		if(category.equalsIgnoreCase("search")){
			version = Utility.getFileVersionFromSearchTable(getActivity(), pagerFileInfo.filename,drivePathFromEvs);
		}
		else if(category.equalsIgnoreCase("shortcut")){
			version = Utility.getFileVersionFromShortcutTable(getActivity(), pagerFileInfo.filename,drivePathFromEvs,pagerFileInfo.is_fromSync);
		}
		else if(category.startsWith("offline")){
			version = OfflineUtility.getFileVersion(getActivity(), pagerFileInfo.filename, drivePathFromEvs,pagerFileInfo.is_fromSync);
		}else if(category.equalsIgnoreCase("sync")){
			version = Utility.getFileVersion(getActivity(), pagerFileInfo.filename, drivePathFromEvs,true);
		}else{
			version = Utility.getFileVersion(getActivity(), pagerFileInfo.filename,drivePathFromEvs,false);
		}
		return version;
	}

	@Override
	public void streamingFile(String strResulttext, String strMediaType,String strToken, String strFName, String mp4_stream,String isfromsync) {

		if(null!=strResulttext&&strResulttext.equalsIgnoreCase("SUCCESS")){
			{	String stremaurl="";
				String encodeFName=strFName;
				SharedPreferences settings = mContext.getSharedPreferences(
						"IDrivePrefFile", Context.MODE_PRIVATE);

				// The sync server address replaces the default server only when isfromsync is "1".
				String fName=settings.getString("servername", "");
				//extracting the extension from the file name.
				String ext=strFName.substring(strFName.lastIndexOf(".")+1);

				MimeTypeMap mtm=null;
				String enviromentDirParam="";

				String contentType="";

				try {
					encodeFName=URLEncoder.encode(strFName,"UTF-8");
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}

				strSyncEnabled = settings.getString("syncEnabled","");
				if(isfromsync.equalsIgnoreCase("1"))
				{
					fName=settings.getString("idrive_sync_server_address","");
				}

				fName = "https://"+fName;
				enviromentDirParam="/evs/datafiles/"+encodeFName+"?token="+strToken+"";

				mtm = MimeTypeMap.getSingleton();
				contentType=mtm.getMimeTypeFromExtension(ext.toLowerCase(Locale.getDefault()));

				Intent intent = new Intent(Intent.ACTION_VIEW);
				if(strMediaType.equalsIgnoreCase("audio")){
					stremaurl=fName+enviromentDirParam;
					intent.setDataAndType(Uri.parse(stremaurl), contentType);
				}
				else {
					// The stream parameter is added for any video, or whenever mp4_stream is "y",
					// whatever the media type.
					if (mp4_stream.equalsIgnoreCase("y") || strMediaType.equalsIgnoreCase("video")) {
						stremaurl = fName + enviromentDirParam + "&mp4_stream=yes";
					} else {
						stremaurl = fName + enviromentDirParam;
					}
					intent.setDataAndType(Uri.parse(stremaurl), "video/*");
				}


				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				try{
					final PackageManager packageManager = mContext.getPackageManager();
					// MATCH_DEFAULT_ONLY finds the same set of activities that startActivity would
					// choose from for this implicit intent.
					final List<ResolveInfo> listApps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					if(listApps.size() <= 0){
						// no app can stream the file, so download it instead
						String version="";
						String lastModifiedDate="";

						// Unlike getfileversion, an "offline" category falls through to the
						// general file table here.
						if(category.equalsIgnoreCase("search")){
							version = Utility.getFileVersionFromSearchTable(mContext, strFileName,strSelectedDrivePath);
							lastModifiedDate = Utility.getFileLMDFromSearchTable(mContext, strFileName, strSelectedDrivePath);
						}
						else if(category.equalsIgnoreCase("shortcut")){
							version = Utility.getFileVersionFromShortcutTable(mContext, strFileName,strSelectedDrivePath,strIsfromsync);
							lastModifiedDate= Utility.getFileLMDFromShortcutTable(mContext, strFileName, strSelectedDrivePath, strIsfromsync);
						}
						else if(category.equalsIgnoreCase("sync")){
							version = Utility.getFileVersion(mContext, strFileName,strSelectedDrivePath,true);
							lastModifiedDate=Utility.getFileLMD(mContext, strFileName, strSelectedDrivePath, strIsfromsync);
						}else{
							version = Utility.getFileVersion(mContext, strFileName,strSelectedDrivePath,false);
							lastModifiedDate = Utility.getFileLMD(mContext, strFileName, strSelectedDrivePath, strIsfromsync);
						}
						// The progress dialog opens before the download task starts.
						showDialog(1);
						downloadTask=new DownloadTask(mContext, this,false,strIsfromsync,lastModifiedDate,deviceServerID);
						downloadTask.execute(strFileName,strFilePath,version);
					}
					else{
						startActivity(intent);
					}
				}
				catch (ActivityNotFoundException e) {
					Toast.makeText(mContext, R.string.ERROR_NO_VIEWER, Toast.LENGTH_SHORT).show();
				}
				catch (Exception e) {
					Toast.makeText(mContext, R.string.ERROR_NO_VIEWER, Toast.LENGTH_SHORT).show();
				}
			}}
		else{

			// Most authentication and account failures wipe all local data before showing their
			// message.
			if (strResulttext.toLowerCase(Locale.getDefault()).indexOf("invalid username or password") != -1)
			{
				Utility.deleteAlldata(mContext);
				Toast.makeText(mContext, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
			}
			else if (strResulttext.equalsIgnoreCase("INVALID PASSWORD"))
			{
				Utility.deleteAlldata(mContext);
				Toast.makeText(mContext, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
			}
			else if(strResulttext.equalsIgnoreCase("you are trying to access a canceled account.")){
				Utility.deleteAlldata(mContext);
				Toast.makeText(mContext, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
			}
			else if(strResulttext!=null&&strResulttext.indexOf("ACCOUNT IS BLOCKED")!=-1){
				Utility.deleteAlldata(mContext);
				Utility.showToast(mContext, mContext.getResources().getString(R.string.account_blocked));
			}
			else if(strResulttext.indexOf("INVALID SERVER ADDRESS")!=-1){}
			else if(strResulttext.indexOf("ACCOUNT NOT YET CONFIGURED")!=-1){
				Utility.deleteAlldata(mContext);
				Utility.showToast(mContext, mContext.getResources().getString(R.string.accountnotyetconfigured));
			}
			else if(strResulttext.equalsIgnoreCase("AUTHENTICATION FAILED")){
				Utility.deleteAlldata(mContext);
				Utility.showToast(mContext, mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			}
			else{
				Toast.makeText(mContext, strResulttext, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void showDailogStreaming(){
		showDialog(1);
	}

	@Override
	public void removeDailogStreaming(){
		removeDialog();
	}

	@Override
	public void onFileVersionClickReload(String downloadPath, String downloadFName, String version, String lastModifiedDate, String fileContentLength) {


		openFile(downloadPath, downloadFName, version, lastModifiedDate, fileContentLength);
	}

	@Override
	public void rotateLeft() {
		// 270 degrees is the quarter turn opposite to the 90 used by rotateRight.
		rotateImage(270);
	}

	@Override
	public void rotateRight() {
		rotateImage(90);
	}

	@Override
	public void onRotateImageTaskCompleted(String downloadPath,String modifiedDate, String version, String fileContentLength, String degree) {

		// All four cache keys are built before any thumbnail is touched, each with the same ".0"
		// suffix.
		String mainKey = pagerImageFetcher.getHashKey(getServerURLForRatateChanges(selectedFile,""))+".0";
		String srcTinyKey = pagerImageFetcher.getHashKey(getServerURLForRatateChanges(selectedFile,"Tiny"))+".0";
		String destTinyKey = pagerImageFetcher.getHashKey(getServerURLForRatateChanges(selectedFile,"versionTiny"))+".0";
		String destGridKey = pagerImageFetcher.getHashKey(getServerURLForRatateChanges(selectedFile,"version"))+".0";

		// Each thumbnail is rotated under its old key before it is renamed. Renaming first would
		// leave the rotate call with nothing to find under mainKey.
		ThumbnailManipulator.rotateIntermediateThumbnail(getActivity(), mainKey, Integer.valueOf(degree));
		ThumbnailManipulator.renameIntermediateThumbnail(getActivity(), mainKey, destGridKey);
		ThumbnailManipulator.rotateTinyThumbnail(getActivity(), srcTinyKey, Integer.valueOf(degree));
		ThumbnailManipulator.rotateSmallThumbnail(getActivity(), mainKey, Integer.valueOf(degree));
		ThumbnailManipulator.rotateCommomThumbnail(getActivity(), mainKey, Integer.valueOf(degree));

		ThumbnailManipulator.renameTinyThumbnail(getActivity(), srcTinyKey, destTinyKey);
		ThumbnailManipulator.renameSmallThumbnail(getActivity(), mainKey, destGridKey);
		ThumbnailManipulator.renameCommomThumbnail(getActivity(), mainKey, destGridKey);

		String newVersion = version;
		// no version reported by the server: derive it from the stored one
		if(null!= newVersion &&  newVersion.equalsIgnoreCase("")) {
			newVersion = getfileversion(selectedFile);
			newVersion = String.valueOf(Integer.valueOf(newVersion) + 1);
			if (newVersion != null) {
				if (newVersion.equalsIgnoreCase("31")) {
				}
			}
		}

		// Only sync-category rotations send a notification.
		if (category.equalsIgnoreCase("sync"))
		{
			SendNotificationTask task = new SendNotificationTask(mContext);
			task.execute(" ","1001");
		}

		// Each update method catches its own exceptions, so a failure in one table does not stop
		// the others.
		updateFileDataForFileInfo(selectedFile.filepath,selectedFile.filename,modifiedDate,newVersion,fileContentLength,selectedFile.is_fromSync);
		updateFileDataForSearch(selectedFile.filepath,selectedFile.filename,modifiedDate,newVersion,fileContentLength);
		updateFileDataForFav(selectedFile.filepath,selectedFile.filename,modifiedDate,newVersion,fileContentLength,selectedFile.is_fromSync);
		updateFileDataForOfflineInfo(selectedFile.filepath,selectedFile.filename,modifiedDate,newVersion,fileContentLength,selectedFile.is_fromSync);

		myPagerAdapter.notifyDataSetChanged();
		updatelistInterface.updateListAdapter();
		// Closes the dialog that rotateImage opened with showDialog(1).
		removeDialog();
	}

	void rotateImage(Integer degree)
	{
		showDialog(1);

		String downloadPath;

		if(selectedFile.filepath.endsWith("/"))
			downloadPath = selectedFile.filepath+selectedFile.filename;
		else
			downloadPath = selectedFile.filepath+"/"+selectedFile.filename;

		if (category.startsWith("offline"))
			rotateImageTask = new RotateImageTask(mContext, this,selectedFile.is_fromSync);
		else
			rotateImageTask = new RotateImageTask(mContext, this ,selectedFile.is_fromSync);
		rotateImageTask.execute(downloadPath, degree.toString());
	}

	/**
	 * Any earlier pending hide is cancelled first, so only one timer is ever live. The bars then
	 * hide 5 seconds after the last show.
	 */
	private void startBtmTimer() {
		clearBtmTimer();
		// A cancelled Timer cannot schedule again, so a new one is created each time.
		m_bottomBarTimer = new Timer();
		m_bottomBarTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				hideBottomBar();
			}
		}, 5000L);
	}

	/**
	 * Can be called from the Timer thread, so the views are changed only inside runOnUiThread.
	 */
	private void hideBottomBar() {
		try{
			if (bottomBar != null) {
				oActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try{
							bottomBar.setVisibility(View.INVISIBLE);
							countView.setVisibility(View.INVISIBLE);
							textFileName.setVisibility(View.INVISIBLE);
							topBar.setVisibility(View.INVISIBLE);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The count, file name and top bar appear only in pager view. The bottom bar always appears.
	 */
	private void showBottomBar() {
		if (bottomBar != null) {
			bottomBar.setVisibility(View.VISIBLE);
			if(isPagerView){
				countView.setVisibility(View.VISIBLE);
				textFileName.setVisibility(View.VISIBLE);
				topBar.setVisibility(View.VISIBLE);
			}

			// Other-file entries never start the auto-hide timer, so their bars stay up.
			if (null != selectedOtherFile)
				return;

			boolean b_canshowaction = true;
			/* auto-hide the bars only for images */
			if (position == -1 || !Utility.willThumbFormForVideo(strFileName)) {
				b_canshowaction = false;
			}

			if (b_canshowaction && !Utility.getMimeTypeFromExtension(strFileName).contains("image")) {
				b_canshowaction = false;
			}

			if (b_canshowaction) {
				startBtmTimer();
			}
		}
	}

	private void toggleBtmBarVisibility() {
		if (bottomBar != null) {
			if (bottomBar.getVisibility() == View.INVISIBLE) {
				showBottomBar();
			} else {
				hideBottomBar();
			}
		}
	}

	/**
	 * A null version leaves the stored version unchanged. Last-modified date and content length
	 * are always written.
	 */
	protected void updateFileDataForSearch(String filePath,
			String filename,String lastModifiedDate,String version,String sablContentLength) {

		try {
			ContentValues contentValuesData= new ContentValues();
			contentValuesData.put("lastmodifieddate", lastModifiedDate);
			if(version!=null){
				contentValuesData.put("version", version);
			}
			contentValuesData.put("contentlength", sablContentLength);

			SearchInfoDB database=new SearchInfoDB(mContext);
			database.updateFileDetails(contentValuesData,filePath ,filename);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void updateFileDataForFav(String filePath,
			String filename, String lastModifiedDate, String version,
			String sablContentLength, String isFromSync) {

		try {
			ContentValues contentValuesData= new ContentValues();
			contentValuesData.put("lastmodifieddate", lastModifiedDate);

			if (null != version) {
				contentValuesData.put("version", version);
			}

			contentValuesData.put("contentlength", sablContentLength);

			FavInfoDB database=new FavInfoDB(mContext);
			int count=database.updateFileDetails(contentValuesData, filePath,
					filename, isFromSync);

			System.out.println("no of rows updated after rotation in Fav TAble"+count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * isfromsync "1" writes to the sync table. Any other value writes to the regular file table. A
	 * null isfromsync throws inside the try and is only logged.
	 */
	protected void updateFileDataForFileInfo(String filePath,
			String filename,String lastModifiedDate,String version,String sablContentLength, String isfromsync) {

		try {
			ContentValues contentValuesData= new ContentValues();
			if(isfromsync.equalsIgnoreCase("1")){
				contentValuesData.put("lastmodifieddate", lastModifiedDate);

				if(version!=null){
					contentValuesData.put("version", version);
				}

				contentValuesData.put("contentlength", sablContentLength);

				SyncFileInfoDB database=new SyncFileInfoDB(mContext);
				database.updateFileDetails(contentValuesData,filePath ,filename);
			}else{
				contentValuesData.put("lastmodifieddate", lastModifiedDate);

				if(version!=null){
					contentValuesData.put("version", version);
				}

				contentValuesData.put("contentlength", sablContentLength);

				FileInfoDB database=new FileInfoDB(mContext);
				database.updateFileDetails(contentValuesData,filePath ,filename);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void updateFileDataForOfflineInfo(String filePath,
			String filename,String lastModifiedDate,String version,String sablContentLength, String isfromsync) {

		try {
			ContentValues contentValuesData= new ContentValues();
			contentValuesData.put("lastmodifieddate", lastModifiedDate);

			if(version!=null){
				contentValuesData.put("version", version);
			}

			contentValuesData.put("contentlength", sablContentLength);

			OfflineInfoDB database=new OfflineInfoDB(mContext);
			database.updateFileDetails(filename, filePath, isfromsync, contentValuesData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void bottomBarHideAction() {
		toggleBtmBarVisibility();
	}

	private void clearBtmTimer() {
		if (m_bottomBarTimer != null) {
			m_bottomBarTimer.cancel();
			m_bottomBarTimer.purge();
			m_bottomBarTimer = null;
		}
	}

	@Override
	public void onPhotoTap(View view, float x, float y) {
		// The bars toggle before the window mode changes.
		bottomBarHideAction();	

		try{
			// Below SDK 11, the window always goes full screen on a tap. From SDK 11 on, it does
			// so only while the action bar is hidden.
			if (Build.VERSION.SDK_INT < 11){
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}else{
				/* full screen mode for the pager view */
				if(!getActivity().getActionBar().isShowing()){
					getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					getActivity().getWindow().getDecorView().setSystemUiVisibility(8);
				}

			}
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}

	/**
	 * Saves internal storage as the download root and marks it "int", then shows the storage
	 * dialog.
	 */
	@Override
	public void path_InternalMemory() {
		File internalFile = Environment.getExternalStorageDirectory();
		SharedPreferences.Editor editor = getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), 0).edit();
		editor.putString("downloadpath", internalFile.getAbsolutePath() + "/" + "Idrive_download");
		editor.putString("intextmemory", "int");
		editor.commit();
		showSDCardDialog();
	}

	@Override
	public void path_ExternalMemory() {
		String sdcardpath = "";

		try {
			// The device list is refreshed before its state is read, so a card inserted or removed
			// since the last check is seen.
			Environment2.updateDevices(); 

			if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
				File sdcardFile = Environment2.getSecondaryExternalStorageDirectory();
				sdcardpath = sdcardFile.getAbsolutePath();
			} else {
				sdcardpath = "";
			}

		} catch (NoSecondaryStorageException e) {
			e.printStackTrace();
			sdcardpath = "";
		}

		SharedPreferences.Editor editor = getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), 0).edit();

		if (!sdcardpath.equals("")) {
			editor.putString("downloadpath", sdcardpath + "/" + "Idrive_download");
			editor.putString("intextmemory", "ext");
			editor.commit();
		} else {
			editor.putString("downloadpath", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Idrive_download");
			editor.putString("intextmemory", "int");
			editor.commit();
		}

		showSDCardDialog();
	}
}
