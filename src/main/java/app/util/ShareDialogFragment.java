/*
 * Shows a share dialog that previews a file or link with its thumbnail or icon, a caption and a
 * message box. Credentials are read from AppPrefs in the constructor and used to build the
 * thumbnail request. Pressing Post starts FacebookShareTask on a thread pool with this fragment as
 * listener. When onPostResult is called, the dialog closes and the task's result string is turned
 * into a toast; credential and account errors also wipe the stored data. Only shareTarget is kept
 * across recreation, through the saved-state bundle.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

public class ShareDialogFragment extends DialogFragment implements
		PostResultListener, View.OnClickListener {
	private String thumbnailUrl;
	private TextView nameTextView;
	private TextView captionTextView;
	private TextView descriptionTextView;
	private ImageView webImageView;
	private ImageView listImageView;
	private EditText messageBox;
	private GridView friendGrid;
	private Button cancelButton;
	private Button postButton;
	private ProgressDialog progressDialog;
	private boolean isLink;
	private String fileType = "";
	private String fileName = "";
	private String username = "";
	private String password = "";
	private String serverName = "";
	public String mode = "0";
	private HashMap<String, String> friendMap;
	private FragmentActivity activity;
	private String shareTarget;
	private FacebookShareTask shareTask;
	private SharedPreferences preferences;
	private String folderPath;
	AlertDialog dialog;
	private Context context;

	/**
	 * The preference defaults are the fields' initial empty strings, so missing preferences leave
	 * them empty.
	 */
	public ShareDialogFragment(Context context, String shareTarget) {
		super();
		setCancelable(true);
		this.context = context;
		this.shareTarget = shareTarget;
		preferences = AppPrefs.getPreferences();
		username = preferences.getString("username", username);
		password = preferences.getString("password", password);
		serverName = preferences.getString("servername", serverName);
		thumbnailUrl = "https://" + serverName + "/evs/getThumbnail";
	}

	/**
	 * A public no-argument constructor lets the framework recreate the fragment; context and
	 * shareTarget stay null until onCreate restores them.
	 */
	public ShareDialogFragment() {
		this(null, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs only on recreation: context becomes the host activity, and shareTarget is read
		// under the key written in onSaveInstanceState.
		if (savedInstanceState != null) {
			context = requireActivity();
			shareTarget = savedInstanceState.getString("shareTarget");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read back in onCreate.
		outState.putString("shareTarget", shareTarget);
	}

	/**
	 * submit post to the facebook.
	 * 
	 */
	@SuppressLint("NewApi")
	void submitPost() {
		// progressDialog is created in onCreateDialog, so this depends on the dialog being built
		// first; only the Post button, which exists after that, calls it.
		progressDialog.show();
		// The same task is stored twice: postTask lets onCancel stop it, and shareTask lets
		// onPostResult read its result.
		postTask = shareTask = new FacebookShareTask(context, this,
				FacebookShareTask.friendWallType, friendMap);
		// The task receives its parameters in this order: file name, file type, share target, then
		// the typed message.
		shareTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR,
				new String[] { fileName, fileType, shareTarget,
						messageBox.getEditableText().toString() });
	}

	/**
	 * on post result consumed by shareTask.
	 */
	@Override
	public void onPostResult() {
		// Any exception is printed and swallowed, so a failure after dismiss() shows no message.
		try {
			progressDialog.dismiss();
			String result;
			// The dialog closes before the result is checked; the dismiss() calls in later
			// branches repeat this.
			this.dismiss();
			result = shareTask.getResult();
			// The checks run in order and the first match wins. For example, "Invalid username or
			// password." is lowercased, contains the credential phrase and takes the second
			// branch.
			if (result.equalsIgnoreCase("SUCCESS")) {
				if (isLink) {
					AppUtils.showToast2(context, getResources().getString(
							R.string.SUCCESS_POST_LINK));
				} else if (fileType.equalsIgnoreCase("file")) {
					AppUtils.showToast2(context, getResources().getString(
							R.string.SUCCESS_POST_FILE));
				} else {
					AppUtils.showToast2(context, getResources().getString(
							R.string.SUCCESS_POST_FILE));
				}
			} else if ((result
					.toLowerCase(Locale.getDefault()).indexOf(
							"invalid username or password") != -1)
					|| (result.equalsIgnoreCase("INVALID PASSWORD"))) {
				// Each credential or account error deletes all stored app data before showing its
				// message.
				AppUtils.deleteAllData(context);
				Toast toast = Toast.makeText(context,
						R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT);
				toast.show();			
			} else if (result
					.equalsIgnoreCase("you are trying to access a canceled account.")) {
				AppUtils.deleteAllData(context);
				Toast toast = Toast.makeText(context,
						R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT);
				toast.show();
			} else if (result.indexOf("ACCOUNT IS BLOCKED") != -1) {
				// This is a case-sensitive substring test, unlike the equalsIgnoreCase comparisons
				// around it.
				AppUtils.deleteAllData(context);
				Toast toast = Toast.makeText(context,
						R.string.account_blocked, Toast.LENGTH_SHORT);
				toast.show();
			} else if (result
					.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				AppUtils.deleteAllData(context);
				// The application context is used for this toast, unlike the other branches.
				AppUtils.showToast2(
						context.getApplicationContext(),
						context.getResources().getString(
								R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (result
					.equalsIgnoreCase("(#200) The user hasn't authorized the application to perform this action")) {
				dismiss();
				Toast.makeText(context, R.string.ERROR_CANNOT_SHARE,
						Toast.LENGTH_SHORT).show();
			} else if (result.indexOf("#341") != -1) {
				// Matches the error code "#341" anywhere in the result text.
				dismiss();
				Toast.makeText(context, R.string.ERROR_CANNOT_SHARE_MAX_LIMIT,
						Toast.LENGTH_SHORT).show();
			} else if (result.equalsIgnoreCase("Not logged into facebook")) {
				// Stops the upload service and closes without a toast.
				AppUtils.stopUploadService(context);
				dismiss();
			} else {
				// Any unrecognised result text is shown to the user as it is.
				Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View rootView = null;
		String filepath = null;
		if (getArguments() != null) {
			// A missing "Data" argument leaves isLink false.
			isLink = getArguments().getBoolean("Data");
		}
		// The activity field is preferred; otherwise context must be an Activity, or the cast
		// below throws.
		if (activity != null) {
			dialog = new AlertDialog.Builder(activity).create();
			rootView = activity.getLayoutInflater().inflate(
					R.layout.fb_share_dialog, null);
			progressDialog = new ProgressDialog(activity);
		} else {
			dialog = new AlertDialog.Builder(context).create();
			rootView = ((Activity) context).getLayoutInflater().inflate(
					R.layout.fb_share_dialog, null);
			progressDialog = new ProgressDialog(context);
		}

		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		nameTextView = (TextView) rootView.findViewById(R.id.nameTextview);
		captionTextView = (TextView) rootView
				.findViewById(R.id.captionTextview);
		descriptionTextView = (TextView) rootView
				.findViewById(R.id.descriptionTextview);
		webImageView = (ImageView) rootView.findViewById(R.id.id_webImageView);
		listImageView = (ImageView) rootView.findViewById(R.id.id_listimage);
		cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
		postButton = (Button) rootView.findViewById(R.id.postButton);
		messageBox = (EditText) rootView.findViewById(R.id.messageBox);
		friendGrid = (GridView) rootView.findViewById(R.id.friendGrid);
		// With no friendMap, the progress text is the one for posting to the user's own wall.
		if (friendMap == null) {
			progressDialog.setMessage(getResources().getString(
					R.string.MESG_POSTING_OWN));
		} else {
			progressDialog.setMessage(getResources().getString(
					R.string.MESG_POSTING_FND));
		}
		// The friend grid is hidden whatever friendMap holds.
		friendGrid.setVisibility(View.GONE);
		cancelButton.setOnClickListener(this);
		postButton.setOnClickListener(this);
		nameTextView.setText(fileName + " "
				+ getResources().getString(R.string.idrive_backup));
		captionTextView.setText(R.string.idrive_website);
		descriptionTextView.setText(R.string.via_idrive);

		// Three lookups are tried in order and the first non-null map wins; mode goes only to the
		// first and third.
		HashMap<String, String> details = AppUtils.loadFileRecord(fileName, folderPath, context, mode);
		if (details == null) {
			details = AppUtils.loadStringMap(fileName, folderPath, context);
		}
		if (details == null) {
			details = AppUtils.loadDownloadMapWithFlag(fileName, folderPath, context, mode);
		}
		String hasThumbnail = null;
		String lastmodifiedDate;
		String version = "";
		if (details != null) {
			hasThumbnail = details.get("hasthumbnail");
			lastmodifiedDate = details.get("lastmodifieddate");
			version = details.get("version");
		}
		// With no stored flag, image and video names get a thumbnail and other files get an icon.
		if (hasThumbnail == null) {
			if (AppUtils.isImageFile(fileName) || AppUtils.isVideoFile(fileName)) {
				hasThumbnail = "y";
			} else {
				hasThumbnail = "n";
			}
		}
		if (hasThumbnail.equalsIgnoreCase("y")) {
			try {
				// Joins with exactly one slash: "/Photos" and "a.jpg" give "/Photos/a.jpg", which
				// is encoded to "%2FPhotos%2Fa.jpg".
				if (folderPath.endsWith("/")) {
					filepath = folderPath + fileName;
				} else {
					filepath = folderPath + "/" + fileName;
				}

				filepath = URLEncoder.encode((filepath), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The one-argument URLEncoder.encode uses the platform's default charset, not the
			// explicit UTF-8 used for the path.
			String al_key = URLEncoder.encode(username);
			String hash_val = URLEncoder.encode(password);
			// version stays "" when no record source returned details.
			String imageUrl = new String(thumbnailUrl 
					+ "?uid=" + al_key + "&pwd=" + hash_val + "&p=" 
					+ filepath + "&thumbnail_type=I&version=" + version);

			webImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			AppUtils.loadThumbnail(context.getApplicationContext(),
					webImageView, imageUrl);
			listImageView.setVisibility(View.GONE);
		} else {
			// A link with no thumbnail shows the app icon instead of a file icon.
			if (isLink) {
				webImageView.setVisibility(View.GONE);
				listImageView.setImageResource(R.drawable.idrive_app_icon);
			} else {
				webImageView.setVisibility(View.GONE);
				int resourceId;
				if (fileType.equalsIgnoreCase("folder")) {
					resourceId = R.drawable.folder;
				} else {
					// A name with no dot gives lastIndexOf -1, so substring(0) passes the whole
					// name as the extension.
					String extension = fileName.substring(fileName
							.lastIndexOf(".") + 1);
					resourceId = AppUtils.getIconForExtension(extension);
				}
				listImageView.setImageResource(resourceId);
			}
		}
		// Zero padding lets the inflated layout fill the alert dialog.
		dialog.setView(rootView, 0, 0, 0, 0);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only a back press or outside touch reaches onCancel; the Cancel button's dismiss() does
		// not, so it leaves a running task alone.
		if (postTask != null) {
			postTask.cancel(true);
			postTask.setCallback(null);
		}
	}

	/**
	 * Null until the first Post, so onCancel checks it before use.
	 */
	FacebookShareTask postTask;

	@Override
	public void onClick(View v) {
		// Only the two buttons registered in onCreateDialog send clicks here.
		int id = v.getId();
		if (id == R.id.cancelButton) {
			dismiss();
		} else if (id == R.id.postButton) {
			submitPost();
		}
	}

}
