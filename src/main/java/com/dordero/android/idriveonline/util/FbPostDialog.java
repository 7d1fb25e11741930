/*
 * Shows a dialog that previews a file (server thumbnail or a type icon) beside a message box, and
 * on Post runs a MultipleFbShareTask in the background with the file name, type, share link and
 * typed message. The constructor fills the fields from its arguments and shared preferences. When
 * the framework re-creates the fragment through the no-argument constructor, onSaveInstanceState
 * and onCreate carry those fields over and re-read the credentials. onCreateDialog must run before
 * launchShareTask, since it builds the spinner and message box. When the task reports through
 * onFbShareTaskCompleted, the spinner and dialog are closed and a toast is picked from the result
 * string.
 */
package com.dordero.android.idriveonline.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dordero.android.idriveonline.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

public class FbPostDialog extends DialogFragment implements FbShareTaskInterface, DialogInterface.OnCancelListener, View.OnClickListener {

	private TextView							captionTextview;

	private TextView							descriptionTextview;

	private ProgressDialog						mSpinner;

	private ImageView							thumbView;

	private TextView							nameTextview;

	private Button								cancelButton;

	private Button								postButton;

	AlertDialog									alertDialog;

	private String								fileName				= "";

	private String								fileType				= "";

	private String								strUsername				= "";

	private String								strPassword				= "";

	/**
	 * Parent folder of the file, derived from the full path in the file constructor.
	 */
	private String								referenceFolder;

	private String								strServerName			= "";

	/**
	 * Thumbnail endpoint built from the server name chosen for the account kind.
	 */
	private String								strURL;

	private EditText							messageBox;

	private final static String					IMAGE_CACHE_DIR			= "thumbs";

	private ImageFetcher						mImageFetcher			= null;

	private FragmentActivity					_fragAct;

	private GridView							friendGrid;

	private ImageView							fileIcon;

	private SharedPreferences					settings;

	/**
	 * Set from the "Data" argument; true switches to the app icon and the link success message.
	 */
	private boolean								fromReferFriends;

	/**
	 * "1" (any case) selects the sync account's preference keys for server and credentials.
	 */
	public String								isSyncFile				= "0";

	private Context								myCon;

	/**
	 * Null means posting to the user's own wall, which only changes the spinner text.
	 */
	private HashMap<String, String>				selectedFriends;

	MultipleFbShareTask							fbShareTask;

	private MultipleFbShareTask					shareTask;

	private String								link;

	protected FbPostDialog(Context context, boolean keyguardOn, DialogInterface.OnCancelListener listener) {
	}

	protected FbPostDialog(Context context, int theme) {

	}

	/**
	 * Used when the framework re-creates the fragment; the fields are then restored in onCreate
	 * from the saved bundle.
	 */
	public FbPostDialog() {
	}

	/**
	 * Sets up sharing of one stored file: works out its folder, reads credentials and the
	 * thumbnail URL, and prepares an image fetcher with a cache in the "thumbs" directory.
	 */
	public FbPostDialog(Context context, FragmentActivity fragAct, String iFileName, String iFileType, String iShareLink, String iPath, HashMap<String, String> iselectedFriends,
			String iIsSyncFile) {
		setCancelable(true);
		fileName = iFileName;
		String filepath = iPath;
		String storedfile = fileName;
		// Cuts the file name and the slash before it off the path, e.g. "/Photos/a.jpg" with
		// "a.jpg" gives index 8 and "/Photos", while "/a.jpg" gives "" which becomes "/".
		int length = filepath.lastIndexOf(storedfile);
		filepath = filepath.substring(0, (length - 1));
		if (filepath.equals("")) {
			filepath = "/";
		}
		referenceFolder = filepath;
		fileType = iFileType;
		myCon = context;
		_fragAct = fragAct;
		link = iShareLink;
		selectedFriends = iselectedFriends;
		isSyncFile = iIsSyncFile;
		settings = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		if (iIsSyncFile.equalsIgnoreCase("1")) {
			strServerName = settings.getString("idrive_sync_server_address", "");
			strUsername = settings.getString("idrivesync_username", "");
			strPassword = settings.getString("idrivesync_password", "");
		} else {
			strUsername = settings.getString("username", strUsername);
			strPassword = settings.getString("password", strPassword);
			strServerName = settings.getString("servername", strServerName);
		}
		strURL = "https://" + strServerName + "/evs/getThumbnail";
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(context, 0.25f);
		mImageFetcher = new ImageFetcher(context, 50);
		mImageFetcher.setLoadingImage(R.drawable.jpeg_ft);
		mImageFetcher.addImageCache(fragAct.getSupportFragmentManager(), cacheParams);
	}

	/**
	 * Link-only share: no file, folder or friend list is set, and only the regular account keys
	 * are read, never the sync ones.
	 */
	public FbPostDialog(Context context, String shareLink) {
		setCancelable(true);
		myCon = context;
		link = shareLink;
		settings = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);
		strServerName = settings.getString("servername", strServerName);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on re-creation; the context then becomes the application context and credentials
		// are re-read with the same sync/regular key choice as the constructor.
		if (savedInstanceState != null) {
			myCon = requireActivity().getApplicationContext();
			_fragAct = requireActivity();
			fileName = savedInstanceState.getString("fileName");
			fileType = savedInstanceState.getString("fileType");
			referenceFolder = savedInstanceState.getString("referenceFolder");
			link = savedInstanceState.getString("link");
			isSyncFile = savedInstanceState.getString("isSyncFile");
			selectedFriends = (HashMap<String, String>) savedInstanceState.getSerializable("selectedFriends");
			settings = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
			boolean sync = isSyncFile.equalsIgnoreCase("1");
			strServerName = settings.getString(sync ? "idrive_sync_server_address" : "servername", "");
			strUsername = settings.getString(sync ? "idrivesync_username" : "username", "");
			strPassword = settings.getString(sync ? "idrivesync_password" : "password", "");
			strURL = "https://" + strServerName + "/evs/getThumbnail";
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("fileName", fileName);
		outState.putString("fileType", fileType);
		outState.putString("referenceFolder", referenceFolder);
		outState.putString("link", link);
		outState.putString("isSyncFile", isSyncFile);
		outState.putSerializable("selectedFriends", selectedFriends);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (getArguments() != null)
			fromReferFriends = getArguments().getBoolean("Data");
		View dialogView = null;
		// Without a fragment activity the stored context is cast to Activity, so that context must
		// be an Activity here.
		if (_fragAct != null) {
			alertDialog = new AlertDialog.Builder(_fragAct).create();
			dialogView = (_fragAct.getLayoutInflater()).inflate(R.layout.fb_share_dialog, null);
			mSpinner = new ProgressDialog(_fragAct);
		} else {
			alertDialog = new AlertDialog.Builder(myCon).create();
			dialogView = (((Activity) myCon).getLayoutInflater()).inflate(R.layout.fb_share_dialog, null);
			mSpinner = new ProgressDialog(myCon);
		}
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		nameTextview = (TextView) dialogView.findViewById(R.id.nameTextview);
		captionTextview = (TextView) dialogView.findViewById(R.id.captionTextview);
		descriptionTextview = (TextView) dialogView.findViewById(R.id.descriptionTextview);
		thumbView = (ImageView) dialogView.findViewById(R.id.id_webImageView);
		fileIcon = (ImageView) dialogView.findViewById(R.id.id_listimage);
		cancelButton = (Button) dialogView.findViewById(R.id.cancelButton);
		postButton = (Button) dialogView.findViewById(R.id.postButton);
		messageBox = (EditText) dialogView.findViewById(R.id.messageBox);
		friendGrid = (GridView) dialogView.findViewById(R.id.friendGrid);

		// Both branches hide the friend grid; only the spinner message differs.
		if (selectedFriends == null) {
			mSpinner.setMessage(getResources().getString(R.string.MESG_POSTING_OWN));
			friendGrid.setVisibility(View.GONE);
		} else {
			mSpinner.setMessage(getResources().getString(R.string.MESG_POSTING_FND));
			friendGrid.setVisibility(View.GONE);
		}
		cancelButton.setOnClickListener(this);
		postButton.setOnClickListener(this);
		nameTextview.setText(fileName + " " + getResources().getString(R.string.idrive_backup));
		captionTextview.setText(R.string.idrive_website);
		descriptionTextview.setText(R.string.via_idrive);

		String hasthumb = null;
		String modifiedDate = "";
		String version = "";
		// Tries three detail sources in turn and keeps the first non-null result.
		HashMap<String, String> tmpHash = Utility.getFileDetails(fileName, referenceFolder, myCon, isSyncFile);
		if (tmpHash == null)
			tmpHash = Utility.getFileDetailsFromSearch(fileName, referenceFolder, myCon);
		if (tmpHash == null)
			tmpHash = Utility.getFileDetailsFromShortcut(fileName, referenceFolder, myCon, isSyncFile);
		if (tmpHash != null) {
			hasthumb = tmpHash.get("hasthumbnail");
			modifiedDate = tmpHash.get("lastmodifieddate");
			version = tmpHash.get("version");
		}
		// With no stored flag, a thumbnail is assumed when the name looks like a photo or video.
		if (hasthumb == null) {
			if (Utility.willThumbFormForPhoto(fileName) || Utility.willThumbFormForVideo(fileName))
				hasthumb = "y";
			else
				hasthumb = "n";
		}

		if (hasthumb.equalsIgnoreCase("y")) {

			String imageUrl = null;
			String serverfilepath = null;

			try {
				// Joins folder and name without doubling the slash ("/" gives "/a.jpg", "/Photos"
				// gives "/Photos/a.jpg"), then encodes the whole path, so slashes become %2F.
				if (referenceFolder.endsWith("/"))
					serverfilepath = URLEncoder.encode(referenceFolder + fileName, "UTF-8");
				else
					serverfilepath = URLEncoder.encode((referenceFolder + "/" + fileName), "UTF-8");
			} catch (UnsupportedEncodingException ue) {
				ue.printStackTrace();
			}
			// The one-argument encode uses the platform default charset.
			String encodedUsername = URLEncoder.encode(strUsername);
			String encodedPassword = URLEncoder.encode(strPassword);

			imageUrl = new String(strURL + "?uid=" + encodedUsername + "&pwd=" + encodedPassword + "&p=" + serverfilepath + "&thumbnail_type=I" + "&version=" + version);

			thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Utility.loadImage(myCon.getApplicationContext(), thumbView, imageUrl);
			fileIcon.setVisibility(View.GONE);
		} else {
			if (fromReferFriends) {
				thumbView.setVisibility(View.GONE);
				fileIcon.setImageResource(R.drawable.idrive_app_icon);
			} else {
				thumbView.setVisibility(View.GONE);
				if (fileType.equalsIgnoreCase("folder"))
					fileIcon.setImageResource(R.drawable.folder);
				else {
					// Uses the text after the last dot as the extension; with no dot, lastIndexOf
					// gives -1 and the whole name is used, e.g. "README".
					fileIcon.setImageResource(Utility.getDrawableIDLargeIcon(fileName.substring(fileName.lastIndexOf(".") + 1)));
				}
			}
		}
		// Zero spacing lets the inflated layout fill the dialog.
		alertDialog.setView(dialogView, 0, 0, 0, 0);
		return alertDialog;
	}

	@Override
	public void onFbShareTaskCompleted() {

		try {
			// Spinner and dialog are closed first, whatever the result.
			mSpinner.dismiss();
			dismiss();

			String result = shareTask.getResult();

			// File and folder shares show the same success text; credential and account errors
			// below call Utility.deleteAlldata before the toast.
			if (result.equalsIgnoreCase("SUCCESS")) {
				if (fromReferFriends)
					Utility.showToast(myCon, this.getResources().getString(R.string.SUCCESS_POST_LINK));
				else if (fileType.equalsIgnoreCase("file"))
					Utility.showToast(myCon, this.getResources().getString(R.string.SUCCESS_POST_FILE));
				else
					Utility.showToast(myCon, this.getResources().getString(R.string.SUCCESS_POST_FILE));

			} else if (result.toLowerCase(Locale.getDefault()).indexOf("invalid username or password") != -1 || result.equalsIgnoreCase("INVALID PASSWORD")) {
				Utility.deleteAlldata(myCon);
				Toast.makeText(myCon, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
			} else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.deleteAlldata(myCon);
				Toast.makeText(myCon, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
			} else if (result != null && result.indexOf("ACCOUNT IS BLOCKED") != -1) {
				Utility.deleteAlldata(myCon);
				Toast.makeText(myCon, R.string.account_blocked, Toast.LENGTH_SHORT).show();
			} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.deleteAlldata(myCon);
				Utility.showToast(myCon.getApplicationContext(), myCon.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (result.equalsIgnoreCase("(#200) The user hasn't authorized the application to perform this action")) {
				dismiss();
				Toast.makeText(myCon, R.string.ERROR_CANNOT_SHARE, Toast.LENGTH_SHORT).show();
			} else if (result.indexOf("#341") != -1) {
				dismiss();
				Toast.makeText(myCon, R.string.ERROR_CANNOT_SHARE_MAX_LIMIT, Toast.LENGTH_SHORT).show();
			} else if (result.equalsIgnoreCase("Not logged into facebook")) {
				Utility.fbLogout(myCon);
				dismiss();
			} else
				Toast.makeText(myCon, result, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Stops a running task and clears its activity reference, so a cancelled dialog is not
		// left tied to the task.
		if (shareTask != null) {
			shareTask.cancel(true);
			shareTask.setActivity(null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelButton:
			dismiss();
			break;
		case R.id.postButton:
			launchShareTask();
			break;
		}
	}

	void launchShareTask() {

		// The spinner is closed again in onFbShareTaskCompleted.
		mSpinner.show();

		shareTask = new MultipleFbShareTask(myCon, this, MultipleFbShareTask.FRIEND_WALL, selectedFriends);

		// From API 14 the task runs on the shared thread pool so it can run alongside other
		// AsyncTasks; the four parameters are passed in the order name, type, link, message.
		if (Build.VERSION.SDK_INT >= 14) {
			shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { fileName, fileType, link, messageBox.getEditableText().toString() });
		} else {
			shareTask.execute(new String[] { fileName, fileType, link, messageBox.getEditableText().toString() });
		}
	}
}
