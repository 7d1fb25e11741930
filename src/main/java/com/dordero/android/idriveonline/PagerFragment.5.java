package com.dordero.android.idriveonline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import com.dordero.android.idriveonline.download.DownloadService;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.RotateInterface;
import com.dordero.android.idriveonline.interfaces.ShowSDcardInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.CheckVersionInterface;
import com.dordero.android.idriveonline.util.ClipboardInterface;
import com.dordero.android.idriveonline.util.DownloadInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.DownloadProcessTask;
import com.dordero.android.idriveonline.util.EmailInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.GetTokenInterface;
import com.dordero.android.idriveonline.util.GetTokenShareInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.OtherFileInfo;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.ShareTask;
import com.dordero.android.idriveonline.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PagerFragment extends Fragment implements ViewPager.OnPageChangeListener,
		View.OnClickListener, MultipleDeleteInterFace, CommonShareInterface,
		ExportDialogFragment.ExportInterface,
		TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TweetTask.TweetTaskInterface,
		TwitterWebviewFragment.TwitterCallBackInterface, DownloadInterface,
		ShareSettingInterface, CheckVersionInterface, GetTokenInterface,
		FileVersionListingFragment.FileVersionClickListener, RotateInterface,
		ShowSDcardInterface, DownloadProcessInterface,
		PhotoViewAttacher.OnPhotoTapListener, GetTokenShareInterface, View.OnLongClickListener {

	Intent imageReturnedIntent;
	ShareTask shareTask;
	ShareType shareType;

	private int position = 0;
	private Context mContext;
	private ArrayList<FileInfo> filenameList = null;
	public FileInfo selectedFile = null;
	public OtherFileInfo selectedOtherFile = null;
	private String category = null;
	private UpdateListView oUpdateListView = null;
	private View bottomBar = null;
	private boolean isDualPane = false;
	private String strSelectedDrivePath = "";
	public boolean isExportCalled = false;
	private FragmentActivity oActivity = null;



	public Boolean isfacebookshare = false;

	private boolean isFromSharedByMe;

	/**
	 * Holds the most recently started restore task; each restore replaces it.
	 */
	public DownloadProcessTask downloadProcesstask = null;
	private String save_fromSync = "";
	public String strFileName = "";
	public String strFilePath = "";
	/**
	 * The from-sync flag used when there is no file list; "1" marks a sync file.
	 */
	public String strIsfromsync = "0";
	ArrayList<ArrayList<String>> listFilePath = null;


	/**
	 * Restores the file at the current pager position, or the file named by strSelectedDrivePath
	 * and strFileName when position is -1. It looks up version, size, last-modified date and
	 * server device id in the table chosen by category, picks a local name, and then either starts
	 * a DownloadProcessTask or shows a toast saying the file is already restored.
	 */
	private void showSDCardDialog() {

		listFilePath = new ArrayList();

		String downloadType = null;
		String strFileVersion = null;
		String strLocalPath = null;

		boolean isFileExist = false;
		int incrimentNumber = 1;
		String fileSize = "";
		String strRemotePath = "";
		String strFileName = "";
		String strDeviceServerId = null;
		String lastInfoUpdateDate = null;

		// The from-sync flag comes from the list entry when there is a list, otherwise from
		// strIsfromsync, which defaults to "0".
		if(filenameList != null){
			save_fromSync = filenameList.get(position).is_fromSync;
		}
		else
			save_fromSync = strIsfromsync;
		if (position == -1) {

			strRemotePath = strSelectedDrivePath;
			strFileName = this.strFileName;
			HashMap<String, String> sizeAndVersionMap = null;

			if (category.equalsIgnoreCase("search")) {
				sizeAndVersionMap = Utility.getFileSizeVersionFromSearchTable(
						getActivity().getApplicationContext(), strFileName,
						strRemotePath);

				if (sizeAndVersionMap != null) {
					strFileVersion = sizeAndVersionMap.get("version");
					fileSize = sizeAndVersionMap.get("contentlength");
					lastInfoUpdateDate = sizeAndVersionMap.get("lastmodifieddate");
					strDeviceServerId = sizeAndVersionMap.get("device_id_byserver") ;
				}
				else{
					// With no row found, the version falls back to "1", the date and device id to
					// empty, and the size stays "".
					strFileVersion = "1";
					lastInfoUpdateDate = "";
					strDeviceServerId = "";
				}

			} else if (category.equalsIgnoreCase("shortcut")) {
				// A shortcut to a sync file uses the shortcut lookup with the extra
				// "idrivesyncthumb" argument.
				if (save_fromSync.equalsIgnoreCase("1"))
					sizeAndVersionMap = Utility
							.getFileSizeVersionFromShortcutTable(getActivity()
											.getApplicationContext(),
									strFileName, strRemotePath,
									"idrivesyncthumb");
				else
					sizeAndVersionMap = Utility
							.getFileSizeVersionFromShortcutTable(getActivity()
									.getApplicationContext(), strFileName,
									strRemotePath);

				if (sizeAndVersionMap != null) {
					strFileVersion = sizeAndVersionMap
							.get("version");
					fileSize = sizeAndVersionMap.get("contentlength");
					lastInfoUpdateDate = sizeAndVersionMap.get("lastmodifieddate");
					if (!save_fromSync.equalsIgnoreCase("1"))
						if (sizeAndVersionMap.containsKey("device_id_byserver"));
							strDeviceServerId = sizeAndVersionMap.get("device_id_byserver") ;
				}
				else{
					strFileVersion = "1";
					lastInfoUpdateDate = "";
					strDeviceServerId = "";
				}
			} else if (category.startsWith("offline")) {
				sizeAndVersionMap = Utility.getFileSizeVersionFromOfflineTable(
						getActivity().getApplicationContext(), strFileName,
						strRemotePath,save_fromSync);

				if (sizeAndVersionMap != null) {
					strFileVersion = sizeAndVersionMap
							.get("version");
					fileSize = sizeAndVersionMap.get("contentlength");
					lastInfoUpdateDate = sizeAndVersionMap.get("lastmodifieddate");
					strDeviceServerId = sizeAndVersionMap.get("device_id_byserver") ;
				}
				else{
					strFileVersion = "1";
					lastInfoUpdateDate = "";
					strDeviceServerId = "";
				}
			} else if (category.startsWith("sharelist")) {
				sizeAndVersionMap = Utility
						.getFileSizeVersionFromShareTable(getActivity()
								.getApplicationContext(), strFileName,
								strRemotePath);

				if (sizeAndVersionMap != null) {
					strFileVersion = sizeAndVersionMap
							.get("version");
					fileSize = sizeAndVersionMap.get("contentlength");
					lastInfoUpdateDate = sizeAndVersionMap.get("lastmodifieddate");
					strDeviceServerId = sizeAndVersionMap.get("device_id_byserver") ;
				}
				else{
					strFileVersion = "1";
					lastInfoUpdateDate = "";
					strDeviceServerId = "";
				}
			} else if (category.startsWith("sync")) {
				sizeAndVersionMap = Utility.getFileSizeVersionFromSyncFileListTable(getActivity()
								.getApplicationContext(), strFileName, strRemotePath);
				if (sizeAndVersionMap != null) {
					strFileVersion = sizeAndVersionMap.get("version");
					fileSize = sizeAndVersionMap.get("contentlength");
					lastInfoUpdateDate = sizeAndVersionMap.get("lastmodifieddate");
				}
				else{
					strFileVersion = "1";
					lastInfoUpdateDate = "";
				}
				// sync files carry no server device id
				strDeviceServerId = "";
			} else {
				sizeAndVersionMap = Utility
						.getFileSizeVersionFromFileListTable(getActivity()
								.getApplicationContext(), strFileName,
								strRemotePath);

				if (sizeAndVersionMap != null) {
					strFileVersion = sizeAndVersionMap
							.get("version");
					fileSize = sizeAndVersionMap.get("contentlength");
					lastInfoUpdateDate = sizeAndVersionMap.get("lastmodifieddate");
					strDeviceServerId = sizeAndVersionMap.get("device_id_byserver") ;
				}
				else{
					strFileVersion = "1";
					lastInfoUpdateDate = "";
					strDeviceServerId = "";
				}
			}
			downloadType = "other";
		} else {

			if (filenameList != null) {
				FileInfo oFileInfo = filenameList.get(position);
				strRemotePath = oFileInfo.filepath;
				strFileName = oFileInfo.filename;
				// In the list branch the device id comes from the file entry, so the lookups below
				// never set it.
				strDeviceServerId = oFileInfo.deviceID;
			} 
			else {
				strRemotePath = selectedOtherFile.filepath;
				strFileName = selectedOtherFile.filename;
				strDeviceServerId = selectedOtherFile.deviceID;
			}
				
			HashMap<String, String> sizeAndVersionMap = null;

			if (category.equalsIgnoreCase("search")) {
				sizeAndVersionMap = Utility.getFileSizeVersionFromSearchTable(
						getActivity().getApplicationContext(), strFileName,
						strRemotePath);

				if (sizeAndVersionMap != null) {
					strFileVersion = sizeAndVersionMap
							.get("version");
					fileSize = sizeAndVersionMap.get("contentlength");
					lastInfoUpdateDate = sizeAndVersionMap.get("lastmodifieddate");
				}
				else{
					strFileVersion = "1";
					lastInfoUpdateDate = "";
				}
			} else if (category.equalsIgnoreCase("shortcut")) {
				if (save_fromSync.equalsIgnoreCase("1"))
					sizeAndVersionMap = Utility
							.getFileSizeVersionFromShortcutTable(getActivity()
											.getApplicationContext(),
									strFileName, strRemotePath,
									"idrivesyncthumb");
				else
					sizeAndVersionMap = Utility
							.getFileSizeVersionFromShortcutTable(getActivity()
									.getApplicationContext(), strFileName,
									strRemotePath);

				if (sizeAndVersionMap != null) {
					strFileVersion = sizeAndVersionMap
							.get("version");
					fileSize = sizeAndVersionMap.get("contentlength");
					lastInfoUpdateDate = sizeAndVersionMap.get("lastmodifieddate");
				}
				else{
					strFileVersion = "1";
					lastInfoUpdateDate = "";
				}
			} else if (category.startsWith("offline")) {
				sizeAndVersionMap = Utility.getFileSizeVersionFromOfflineTable(
						getActivity().getApplicationContext(), strFileName,
						strRemotePath,save_fromSync);

				if (sizeAndVersionMap != null) {
					strFileVersion = sizeAndVersionMap
							.get("version");
					fileSize = sizeAndVersionMap.get("contentlength");
					lastInfoUpdateDate = sizeAndVersionMap.get("lastmodifieddate");
				}
				else{
					strFileVersion = "1";
					lastInfoUpdateDate = "";
				}
			} else if (category.startsWith("sharelist")) {
				// For share lists, the reference path replaces the remote path. The table lookup,
				// the full remote path and the local folder all use it.
				String reffpath = "";
				reffpath = Utility.getshareRefrencepath(
						oActivity.getApplicationContext(), strFileName,
						strRemotePath);
				strRemotePath = reffpath;
				sizeAndVersionMap = Utility
						.getFileSizeVersionFromShareTable(getActivity()
								.getApplicationContext(), strFileName,
								strRemotePath);

				if (sizeAndVersionMap != null) {
					strFileVersion = sizeAndVersionMap
							.get("version");
					fileSize = sizeAndVersionMap.get("contentlength");
					lastInfoUpdateDate = sizeAndVersionMap.get("lastmodifieddate");
				}
				else{
					strFileVersion = "1";
					lastInfoUpdateDate = "";
				}
			} else {

				sizeAndVersionMap = Utility
						.getFileSizeVersionFromFileListTable(getActivity()
								.getApplicationContext(), strFileName,
								strRemotePath);

				if (sizeAndVersionMap != null) {
					strFileVersion = sizeAndVersionMap
							.get("version");
					fileSize = sizeAndVersionMap.get("contentlength");
					lastInfoUpdateDate = sizeAndVersionMap.get("lastmodifieddate");
				}
				else{
					strFileVersion = "1";
					lastInfoUpdateDate = "";
				}
			}

			String mimeType = Utility.getMimeTypeFromExtension(strFileName);
			// Any mime type containing "image" downloads as "image". Every other type, not just
			// video, is sent as "video".
			if (mimeType.indexOf("image") != -1) {
				downloadType = "image";

			} else {
				downloadType = "video";

			}
		}

		// Joins with one slash, so "/a/" and "/a" both give "/a/b.jpg" for "b.jpg".
		String strFullRemotePath;
		if (strRemotePath.endsWith("/"))
			strFullRemotePath = strRemotePath + strFileName;
		else
			strFullRemotePath = strRemotePath + "/" + strFileName;

		// The local folder mirrors the remote folder under the download root, e.g. root + "/a/".
		strLocalPath = Utility.getRootDownloadPath(getActivity()
				.getApplicationContext()) + strRemotePath;
		String newFileName = strFileName;

		// Find a free local name; an existing file of the same size counts as already restored
		do {
			File f = new File(strLocalPath + File.separator + newFileName);

			if (f.exists()) {
				isFileExist = true;
				String filePath = strLocalPath + File.separator + newFileName;
				String localSize = Utility.getFileSize(filePath);

				if (localSize.equalsIgnoreCase(fileSize)) {
					isFileExist = true;
					break;
				} else {
					// Reset to false so the do-while runs again with the new name.
					isFileExist = false;

					newFileName = Utility.getFileNameForDownloadIncrementalCheck(
							newFileName, incrimentNumber++);

				}
			} else
			{
				isFileExist = false;
				break;
			}
		} while (!isFileExist);

		if (!isFileExist) {
			// This is an exact match, unlike the startsWith("sharelist") lookup above. Any other
			// category uses the second constructor and passes save_fromSync where the share path
			// always passes "1".
			if(category != null && category.equalsIgnoreCase("sharelist")){
				downloadProcesstask = new DownloadProcessTask(getActivity(), this, 5, 3, true, isFromSharedByMe);
				// DownloadProcessTask reads these eleven values by position: name, remote folder,
				// version, "new", full remote path, download type, local folder, from-sync flag,
				// local name, last-modified date, device id. Keep this order in both calls.
				downloadProcesstask.execute(new String[] {
						strFileName,
						strRemotePath,
						strFileVersion,
						"new",
						strFullRemotePath, downloadType,
					strLocalPath,"1",newFileName, lastInfoUpdateDate, strDeviceServerId });

			}else {
				downloadProcesstask = new DownloadProcessTask(getActivity(), this, 0, 3, false, false);
				downloadProcesstask.execute(new String[]{
						strFileName,
						strRemotePath,
						strFileVersion,
						"new",
						strFullRemotePath, downloadType,
						strLocalPath, save_fromSync,newFileName, lastInfoUpdateDate, strDeviceServerId});
			}
			String toast_dlpath = mContext.getResources().getString(R.string.RESTORE_INITIATED);
			Toast.makeText(oActivity.getApplicationContext(), toast_dlpath, Toast.LENGTH_LONG).show();

		} else {
			String toast_dlpath = mContext.getResources().getString(R.string.FILE_ALREADY_RESTORED);
			Toast.makeText(oActivity.getApplicationContext(), toast_dlpath, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only a case-insensitive "SUCCESS" starts DownloadService. In dual-pane layout it also
	 * refreshes the list. Any other result is ignored.
	 */
	@Override
	public void onDownloadProcessCompleted(String strResult) {
		
		if(strResult.equalsIgnoreCase("SUCCESS")){
			Intent download_serviceIntent = new Intent(oActivity.getApplicationContext(), DownloadService.class);
			oActivity.startService(download_serviceIntent);
			if(isDualPane)
			{
				oUpdateListView.updateListview("");
			}
		}
		
	}

	/**
	 * Sets the share type before launching the task so onShareTaskCompleted sends the link to the
	 * clipboard.
	 */
	@Override
	public void copyPublicLink() {
		isExportCalled = false;
		shareType = ShareType.COPY_PUBLIC_LINK;

		setFileToShare();
		String username = "";
		String sharewith = "";
		launchShareTask(username, sharewith);

	}

	/**
	 * Email skips launchShareTask and goes straight to onShareDirectSend with "NO".
	 */
	@Override
	public void emailLink() {
		isExportCalled = false;
		shareType = ShareType.NORMAL_SHARE;
		setFileToShare();
		onShareDirectSend("NO", "");
	}

	/**
	 * The only path here that sets isExportCalled to true; every share action resets it to false.
	 */
	private void exportFile(String strMimeType) {
		isExportCalled = true;
		Bundle bnd = new Bundle();
		bnd.putString("mimetype", strMimeType);
		showExportDialog(bnd);

	}

	@Override
	public void postOnWall() {
		// The bottom bar stays hidden until onShareTaskCompleted shows it again.
		bottomBar.setVisibility(View.INVISIBLE);
		isExportCalled = false;
		shareType = ShareType.POST_ON_WALL;

		setFileToShare();
		String username = "";
		String sharewith = "";
		launchShareTask(username, sharewith);

	}

	/**
	 * Only records the share type and file; no share task starts here.
	 */
	@Override
	public void postOnFriendWall() {
		isExportCalled = false;
		shareType = ShareType.POST_ON_FRIENDS_WALL;

		setFileToShare();

	}

	/**
	 * Twitter needs authentication before the tweet can be sent.
	 */
	@Override
	public void twtMesg() {

		isExportCalled = false;
		shareType = ShareType.TWEET;
		setFileToShare();

		authenticateWithTwitter();

	}

	Handler shareHandler;

	/**
	 * Returns without any UI work if the activity is finishing. isfacebookshare is true only while
	 * a result is being handled. The outcome is read from shareTask, and sharelink is used only
	 * for the email share.
	 */
	@Override
	public void onShareTaskCompleted(String[] sharelink) {

		if(oActivity.isFinishing())
			return;

		isfacebookshare = true;
		if (bottomBar != null)
			bottomBar.setVisibility(View.VISIBLE);

		removeDialog();

		String result = shareTask.getResult();

		if (result.equalsIgnoreCase("SUCCESS")) {
			String content_url = null;
			String isSyncFile = null;
			String deviceServerId = null;

			content_url = shareTask.getShareLink();
			isSyncFile = shareTask.get_isSyncFile();
			deviceServerId = shareTask.getDeviceServerId();

			if (shareType == ShareType.POST_ON_WALL) {
				// Position -1 shares the file held in strFilePath and strFileName. Otherwise
				// selectedFile is used when set, and selectedOtherFile when it is not.
				if (position == -1) {

					showFBPostDialog(strFilePath, "file", strFileName,
							content_url, isSyncFile, deviceServerId);

				} else {
					if (selectedFile != null) {
						String filepath = "";
						if (selectedFile.filepath.endsWith("/"))
							filepath = selectedFile.filepath
									+ selectedFile.filename;
						else
							filepath = selectedFile.filepath + "/"
									+ selectedFile.filename;

						showFBPostDialog(filepath, "file",
								selectedFile.filename, content_url, isSyncFile, deviceServerId);
					} else {

						String filepath = "";
						if (selectedOtherFile.filepath.endsWith("/"))
							filepath = selectedOtherFile.filepath
									+ selectedOtherFile.filename;
						else
							filepath = selectedOtherFile.filepath + "/"
									+ selectedOtherFile.filename;

						showFBPostDialog(filepath, "file",
								selectedOtherFile.filename, content_url, isSyncFile, deviceServerId);
					}
				}
			} else if (shareType == ShareType.POST_ON_FRIENDS_WALL) {
				if (position == -1) {

					showFacebookFriendList(strFilePath, "file", strFileName,
							content_url, isSyncFile);

				} else {

					if (selectedFile != null) {
						String filepath = "";
						if (selectedFile.filepath.endsWith("/"))
							filepath = selectedFile.filepath
									+ selectedFile.filename;
						else
							filepath = selectedFile.filepath + "/"
									+ selectedFile.filename;
						showFacebookFriendList(filepath, "file",
								selectedFile.filename, content_url, isSyncFile);
					} else {
						String filepath = "";
						if (selectedOtherFile.filepath.endsWith("/"))
							filepath = selectedOtherFile.filepath
									+ selectedOtherFile.filename;
						else
							filepath = selectedOtherFile.filepath + "/"
									+ selectedOtherFile.filename;
						showFacebookFriendList(filepath, "file",
								selectedOtherFile.filename, content_url, isSyncFile);
					}
				}

			} else if (shareType == ShareType.COPY_PUBLIC_LINK) {
				if (content_url != null)
					ClipboardInterface.copyLink(mContext, content_url);

			} else if (shareType == ShareType.TWEET) {
				showTwitterPostDialog(content_url);
			} else if (shareType == ShareType.NORMAL_SHARE) {
				EmailInterface.openMailIntentForShare(
						imageReturnedIntent.getComponent(),getActivity(),sharelink);
			}

		} else {
			// Password, account-not-configured and authentication failures wipe local data through
			// deleteAlldata before the message. Maintenance and connection errors only show a
			// message. An empty result shows nothing, and any other text is shown as received.
			if ((result.toLowerCase(Locale.getDefault())
					.indexOf("invalid username or password") != -1)
					|| result.equalsIgnoreCase("INVALID PASSWORD")) {

				Utility.deleteAlldata(mContext);
				Utility.showToast(mContext,
						getResources().getString(R.string.ERROR_PASSWORD_CHANGE));

			} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
				// no message for an invalid server address
			} else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {

				Utility.deleteAlldata(mContext);
				Utility.showToast(mContext, mContext.getResources().getString(R.string.accountnotyetconfigured));

			} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {

				Utility.deleteAlldata(mContext);
				Utility.showToast(mContext,
						mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

			} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				Utility.showLongToast(mContext.getApplicationContext(),
						getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

			} else if (result.equalsIgnoreCase(getResources().getString(
					R.string.server_error_connection_msg))) {
				Utility.showToast(mContext.getApplicationContext(),
						getResources()
								.getString(
										R.string.server_error_connection_msg));

			} else if (result.equalsIgnoreCase("")) {

			} else {
				Utility.showToast(mContext, result);

			}
		}

		isfacebookshare = false;

	}

	void showExportDialog(Bundle bnd) {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction. We also want to detach any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.detach(prev);
		}

		// Create and show the dialog.
		DialogFragment newFragment = new ExportDialogFragment();
		newFragment.setArguments(bnd);
		// Request code 4000 with this fragment as target lets the export dialog call back here.
		// The "dialog" tag is shared with removeExportDialog.
		newFragment.setTargetFragment(PagerFragment.this, 4000);
		newFragment.show(ft, "dialog");
	}

	/**
	 * Posts message 0 after ShareTask.DELAY. shareHandler must already be assigned, since nothing
	 * here sets it.
	 */
	public void shareCallBack() {
		shareHandler.sendEmptyMessageDelayed(0, ShareTask.DELAY);

	}

	/**
	 * Any exception, such as a failed cast of the tagged fragment, is ignored. Calling this when
	 * no export dialog is showing therefore does nothing.
	 */
	public void removeExportDialog() {
		try {
			DialogFragment frag = (DialogFragment) getFragmentManager()
					.findFragmentByTag("dialog");
			if (null != frag)
				frag.dismiss();
		} catch (Exception e) {
		}

	}


}
