package com.dordero.android.idriveonline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import com.facebook.CallbackManager;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.RotateInterface;
import com.dordero.android.idriveonline.interfaces.ShowSDcardInterface;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.CheckVersionInterface;
import com.dordero.android.idriveonline.util.CheckVersionTask;
import com.dordero.android.idriveonline.util.DownloadInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.GetStreamTokenShareTask;
import com.dordero.android.idriveonline.util.GetStreamTokenTask;
import com.dordero.android.idriveonline.util.GetTokenInterface;
import com.dordero.android.idriveonline.util.GetTokenShareInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.OtherFileInfo;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import permissions.dispatcher.PermissionUtils;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Serves as the callback target for the dialogs and background tasks it starts (version check,
 * stream token, export, Twitter, delete), so their results come back into this fragment.
 */
public class PagerFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener, MultipleDeleteInterFace, CommonShareInterface, ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface,
		TwitterWebviewFragment.TwitterCallBackInterface, DownloadInterface, ShareSettingInterface, CheckVersionInterface, GetTokenInterface, FileVersionListingFragment.FileVersionClickListener, RotateInterface, ShowSDcardInterface, DownloadProcessInterface, PhotoViewAttacher.OnPhotoTapListener, GetTokenShareInterface, View.OnLongClickListener {


	private CallbackManager callbackManager = null;
	/**
	 * -1 means the file is described only by strFileName and the path fields; any other value must
	 * be a valid index into filenameList.
	 */
	private int position = 0;
	private ArrayList<FileInfo> filenameList = null;
	public OtherFileInfo selectedOtherFile = null;
	private String category = null;
	private String strSelectedDrivePath = "";
	public boolean isExportCalled = false;
	private FragmentActivity oActivity = null;
	public String strFileName = ""; 
	public String strFilePath = "";
	public String strIsfromsync = "0";
	public OfflineUtility oOfflineUtility = new OfflineUtility();
	private CheckVersionTask versionTask;
	private GetStreamTokenShareTask getStreamTokenShareTask;
	private GetStreamTokenTask getTokenTask;
	private Context mContext;
	private File toBeDisplayed;
	private boolean isFromSharedByMe;
	private String deviceServerID;
	TwitterAuthenticateTask task;

	private String[] storagePermissions ;
	private boolean showRationale;

	/**
	 * Non-audio offline files and position -1 go to the version branch; everything else is played
	 * or streamed.
	 */
	private void open() {
		File filePath = null;
		boolean isAudioFile = Utility.getMimeTypeFromExtension(strFileName).indexOf("audio") != -1 ? true : false;
		// Audio files, and online files with a selected position, are played or streamed
		if (isAudioFile || (! category.startsWith("offline") && position != -1))
		{
			// An offline category reaches this point only for audio, because offline non-audio
			// files fall through to the version branch below.
			if ( category.startsWith("offline")) {
				filePath = oOfflineUtility.doesFileExist(getActivity().getApplicationContext(), strSelectedDrivePath, strFileName, strIsfromsync );
				if(filePath!=null && filePath.exists() && filePath.canRead()){
					openAudioVideoFile(filePath.getAbsolutePath(), strFileName);
				}else{
					Toast.makeText(oActivity,R.string.OFFLINE_DOWNLOAD_MSG,Toast.LENGTH_SHORT).show();
				}
			}else {
				if(Utility.isOnline(oActivity)){
					Streaming();
				} else{
					Toast.makeText(oActivity,Utility.getNoInternetErrorMessage(mContext),Toast.LENGTH_SHORT).show();
				}
			}
		}else {
			String strVersionid = "";
			String lmd = "";
			if (category.startsWith("offline")) {
				OfflineUtility.getFileVersion(getActivity(), strFileName, strFilePath, strIsfromsync);
				openFile(strFileName,strFilePath,strSelectedDrivePath,"","");
			} else {
				if (category.equalsIgnoreCase("search")) {
					strVersionid = Utility.getFileVersionFromSearchTable(getActivity(), strFileName, strSelectedDrivePath);
					lmd = Utility.getFileLMDFromSearchTable(getActivity(), strFileName, strSelectedDrivePath);
				}else if (category.equalsIgnoreCase("shortcut")) {
					strVersionid = Utility.getFileVersionFromShortcutTable(getActivity(), strFileName, strSelectedDrivePath,strIsfromsync);
					lmd = Utility.getFileLMDFromShortcutTable(getActivity(), strFileName, strSelectedDrivePath,strIsfromsync);
				} else if (category.startsWith("sharelist")) {
					strVersionid = Utility.getFileVersionFromSharelistTable(getActivity(), strFileName, strSelectedDrivePath);
					lmd =  Utility.getFileLMD(getActivity(), strFileName, strSelectedDrivePath, strIsfromsync);
				} else {
					// Only search, shortcut and sharelist fill lmd; other categories pass an empty
					// lmd to the version dialog.
					if (category.startsWith("sync")) {
						strVersionid = Utility.getFileVersion(getActivity(), strFileName, strSelectedDrivePath, true);
					} else {
						strVersionid = Utility.getFileVersion(getActivity(), strFileName, strSelectedDrivePath, false);
					}
				}
				if(Utility.isOnline(oActivity)){
					// Version ids "0", "1" and "" open the file directly; any other id offers the
					// version dialog, except for shared files, which always open directly.
					if (strVersionid.equals("1") || strVersionid.equals("0") || strVersionid.equals("")) {
						openFile(strFileName,strFilePath,strSelectedDrivePath,"","");
					} else {
						if (category.startsWith("sharelist")) {
							openFile(strFileName,strFilePath,strSelectedDrivePath,"","");
						} else {
							showVersionDialog(strFileName, strFilePath, strSelectedDrivePath, lmd);
						}
					}
				} else{
					Toast.makeText(oActivity,Utility.getNoInternetErrorMessage(mContext),Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * The MIME type comes from strFileName when position is -1, from the list entry otherwise, and
	 * from selectedOtherFile when there is no list, which must then be non-null.
	 */
	public void export() {
		if(Utility.isOnline(oActivity)){
			// Set before exportFile and never reset in this class.
			isExportCalled = true;
			String mimeType;
			if (position == -1) {
				mimeType = Utility.getMimeTypeFromExtension(strFileName);
			} else if (filenameList != null) {
				mimeType = Utility.getMimeTypeFromExtension(filenameList.get(position).filename);
			} else {
				mimeType = Utility.getMimeTypeFromExtension(selectedOtherFile.filename);
			}
			// Fall back to a generic type for photos and videos
			if (mimeType == null || mimeType.equalsIgnoreCase("")) {
				if (Utility.willThumbFormForPhoto(strFileName)) {
					mimeType = "image/*";
				} else if (Utility.willThumbFormForVideo(strFileName)) {
					mimeType = "video/*";
				}
			}
			exportFile(mimeType);
		}else{
			Toast.makeText(oActivity,Utility.getNoInternetErrorMessage(mContext),Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Deleting needs a connection; offline, only a toast is shown.
	 */
	private void delete() {
		if(Utility.isOnline(oActivity)){
			showDialog(0);
		}else{
			Toast.makeText(oActivity,Utility.getNoInternetErrorMessage(mContext),Toast.LENGTH_SHORT).show();
		}
	}

	public void save() {
		if(Utility.isOnline(oActivity)){
			SharedPreferences oPreferences = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
			if (oPreferences.getString("downloadpath", null) == null) {
				String strSdCardPath;
				try {
					Environment2.updateDevices();
					// "mounted" is the standard Android value for mounted external storage.
					if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase("mounted")) {
						strSdCardPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
					} else {
						strSdCardPath = "";
					}
				} catch (NoSecondaryStorageException e) {
					e.printStackTrace();
					strSdCardPath = "";
				}
				if (!strSdCardPath.equals("")) {
					// Only versions below KitKat get the card prompt; from KitKat on, apps can
					// write to a secondary card only in app-specific directories.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						showSDCardDialog();
					} else {
						promptSDCardDilog();
					}
				} else {
					showSDCardDialog();
				}
			} else {
				String strSdCardPath;
				try {
					Environment2.updateDevices();
					if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase("mounted")) {
						strSdCardPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
					} else {
						strSdCardPath = "";
					}
				} catch (NoSecondaryStorageException e) {
					e.printStackTrace();
					strSdCardPath = "";
				}
				// No secondary storage mounted: forget the saved download path
				if (strSdCardPath.equals("")) {
					SharedPreferences.Editor oEditor = oPreferences.edit();
					// Writing null removes the key, so the next save() takes the no-saved-path
					// branch.
					oEditor.putString("downloadpath", null);
					oEditor.commit();
				}
				showSDCardDialog();
			}
		}else{
			Toast.makeText(oActivity,Utility.getNoInternetErrorMessage(mContext),Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * showRationale is refreshed from the stored never-ask-again flag and keeps its current value
	 * when no flag is stored. Every branch goes through the permissions dispatcher, so the dialog
	 * is shown only with the storage permissions granted.
	 */
	private void showVersionDialog(String strFileName,String strFilePath,String strSelectedDrivePath,String lmd) {
		showRationale = oActivity.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE).getBoolean("isNeverAskAgain", showRationale);
		if (!PermissionUtils.hasSelfPermissions(oActivity, storagePermissions)) {
			if (PermissionUtils.shouldShowRequestPermissionRationale(oActivity, storagePermissions)) {
				PagerFragmentPermissionsDispatcher.callShowVersionDialogWithCheck(this,strFileName,strFilePath,strSelectedDrivePath,lmd);
			} else {
				PagerFragmentPermissionsDispatcher.callShowVersionDialogWithCheck(this,strFileName,strFilePath,strSelectedDrivePath,lmd);
			}
		}else {
			PagerFragmentPermissionsDispatcher.callShowVersionDialogWithCheck(this,strFileName,strFilePath,strSelectedDrivePath,lmd);
		}
	}

	/**
	 * Audio with a readable local copy starts a version check (version id, drive path, name);
	 * otherwise it requests a stream token. Video with a readable local copy opens directly;
	 * otherwise it requests a token.
	 */
	private void Streaming() {
		boolean isAudioFile = Utility.getMimeTypeFromExtension(strFileName).indexOf("audio") != -1 ? true : false;
		File filePath = null;
		if(isAudioFile){
			if ( category.startsWith("offline")) {
				toBeDisplayed = oOfflineUtility.doesFileExist(getActivity().getApplicationContext(), strSelectedDrivePath, strFileName, strIsfromsync );
			}else {
				toBeDisplayed = Utility.doesFileExist(getActivity().getApplicationContext(), strSelectedDrivePath, strFileName);
			}
			if(toBeDisplayed != null && toBeDisplayed.exists() && toBeDisplayed.canRead()){
				String strVersionid = "";
				if (category.equalsIgnoreCase("search")) {
					strVersionid = Utility.getFileVersionFromSearchTable(getActivity(), strFileName, strSelectedDrivePath);
				}else if (category.equalsIgnoreCase("shortcut")) {
					strVersionid = Utility.getFileVersionFromShortcutTable(getActivity(), strFileName, strSelectedDrivePath,strIsfromsync);
				} else if (category.startsWith("offline")) {
					strVersionid = OfflineUtility.getFileVersion(getActivity(), strFileName, strSelectedDrivePath, strIsfromsync);
				} else {
					if (category.startsWith("sync")) {
						strVersionid = Utility.getFileVersion(getActivity(), strFileName, strSelectedDrivePath, true);
					} else {
						strVersionid = Utility.getFileVersion(getActivity(), strFileName, strSelectedDrivePath, false);
					}
				}

				if (category.startsWith("offline")) {
					versionTask = new CheckVersionTask(getActivity().getApplicationContext(), this,strIsfromsync);
				}else {
					versionTask = new CheckVersionTask(getActivity().getApplicationContext(), this,strIsfromsync);
				}
				versionTask.execute(strVersionid,strSelectedDrivePath,strFileName);
			} else {
				// Failures while building or starting the token task are only logged, and the user
				// sees nothing.
				try {
					if(category != null && category.equalsIgnoreCase("sharelist")){
						String strShareFilePath = "";
						// Joins with exactly one slash: "/a/" or "/a" plus "b.mp3" both give
						// "/a/b.mp3".
						if(strSelectedDrivePath.endsWith("/")){
							strShareFilePath = strSelectedDrivePath + strFileName;
						}else{
							strShareFilePath = strSelectedDrivePath + "/" + strFileName;
						}
						// Needs filenameList and a valid position; an exception here is caught
						// below.
						getStreamTokenShareTask = new GetStreamTokenShareTask(getActivity().getApplicationContext(),this,isFromSharedByMe,filenameList.get(position).deviceID);
						getStreamTokenShareTask.execute(strShareFilePath,"audio","N");
					}else{
						getTokenTask = new GetStreamTokenTask(getActivity().getApplicationContext(),this,strIsfromsync,deviceServerID);
						// Non-shared audio sends strFilePath, while video sends drive path plus
						// name.
						getTokenTask.execute(strFilePath,"audio","N");
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}else if(Utility.willThumbFormForVideo(strFileName)) {
			filePath = Utility.doesFileExist(getActivity().getApplicationContext(), strSelectedDrivePath, strFileName);
			if (filePath != null && filePath.exists() && filePath.canRead()) {
				openFile(strFileName, strFilePath, strSelectedDrivePath,"","");
			} else {
				if(category != null && category.equalsIgnoreCase("sharelist")){
					// Unlike the audio branch, an invalid filenameList or position here is not
					// caught.
					getStreamTokenShareTask = new GetStreamTokenShareTask(getActivity().getApplicationContext(),this,isFromSharedByMe,filenameList.get(position).deviceID);
					getStreamTokenShareTask.execute(strSelectedDrivePath.endsWith("/")?strSelectedDrivePath+strFileName:strSelectedDrivePath+"/"+strFileName,"video","y");
				}  else{
					getTokenTask = new GetStreamTokenTask(getActivity().getApplicationContext(),this,strIsfromsync,deviceServerID);
					getTokenTask.execute(strSelectedDrivePath.endsWith("/")?strSelectedDrivePath+strFileName:strSelectedDrivePath+"/"+strFileName,"video","y");
				}
			}
		}
	}


	/**
	 * Checks for a matching activity first, so a missing viewer gives a toast; the catches cover
	 * failures in startActivity itself.
	 */
	public void openAudioVideoFile(String strFileCompletePath, String strFileName) {
		Intent intent = null;
		String strExtension = strFileName.substring(strFileName.lastIndexOf(".") + 1);
		MimeTypeMap oMimetypeMap = MimeTypeMap.getSingleton();
		String mimeType = oMimetypeMap.getMimeTypeFromExtension(strExtension.toLowerCase(Locale.getDefault()));

		// Audio is decided by the field strFileName, not by the parameter.
		if (Utility.getMimeTypeFromExtension(this.strFileName).indexOf("audio") != -1) {
			intent = new Intent(Intent.ACTION_VIEW);

			intent.setDataAndType(Uri.parse("file://" + strFileCompletePath), "audio/*");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(strFileCompletePath), "video/*");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		try {
			List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (resInfo.size() > 0) {
				startActivity(intent);
			} else{
				Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,Toast.LENGTH_SHORT).show();
			}
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Every branch goes through the permissions dispatcher, so the file opens only with the
	 * storage permissions granted.
	 */
	public void openFile(String strFileName,String strFilePath,String strSelectedDrivePath,String strVersionid,String lmd) {
		showRationale = mContext.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE).getBoolean("isNeverAskAgain", showRationale);
		if (!PermissionUtils.hasSelfPermissions(oActivity, storagePermissions)) {
			if (PermissionUtils.shouldShowRequestPermissionRationale(oActivity, storagePermissions)) {
				PagerFragmentPermissionsDispatcher.callOpenFileWithCheck(this,strFileName,strFilePath,strSelectedDrivePath,strVersionid,lmd);
			} else {
				PagerFragmentPermissionsDispatcher.callOpenFileWithCheck(this,strFileName,strFilePath,strSelectedDrivePath,strVersionid,lmd);
			}
		}else {
			PagerFragmentPermissionsDispatcher.callOpenFileWithCheck(this,strFileName,strFilePath,strSelectedDrivePath,strVersionid,lmd);
		}
	}

	private void showShareDialog() {
		FragmentTransaction oFragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment oPrevFragment = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		// Detaches any earlier fragment tagged "dialog" in the same transaction that adds the new
		// one under that tag.
		if (oPrevFragment != null) oFragTransaction.detach(oPrevFragment);

		DialogFragment oDialog = new MyDialogfileFragment(this,getActivity(), 10);
		oDialog.show(oFragTransaction, "dialog");
	}

	private void promptSDCardDilog() {
		FragmentTransaction oFragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment oPrevFragment = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (oPrevFragment != null) oFragTransaction.detach(oPrevFragment);

		// The arguments are in the opposite order from showShareDialog, which selects a different
		// MyDialogfileFragment constructor.
		DialogFragment oDialog = new MyDialogfileFragment(getActivity(),PagerFragment.this, 30);
		oDialog.show(oFragTransaction, "dialog");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// callbackManager starts null and must be set before any activity result arrives; results
		// go to the Facebook SDK first.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

}
