package app.filebrowser;

import app.adapters.FileListAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.FileDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ShareMethod;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.jobIntentService.SyncFileUploadJobIntentService;

import account.ShareEmailTask;
import app.cursor.FileListLoader;
import share.ShareListener;
import social.ShareDialogHelper;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import app.twitter.TweetTask;
import app.util.AppLogger;
import utils.AppUtils;
import utils.BackgroundTask;
import app.util.CopyPasteTask;
import app.util.FileEntry;
import app.util.FileInfoStore;
import app.util.FileListCache;
import app.util.GetTokenTask;
import utils.ListMode;
import app.util.Refreshable;
import app.util.RenameTask;
import app.util.ResponseListener;
import app.util.RestoreFilesTask;
import app.util.SelectionInfo;
import app.util.ShareLinkTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import app.util.UpdateListener;
import app.util.UrlListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Lists synced files and drives selection, rename, paste, restore, share and tweet flows, each
 * reporting back through the listener methods below.
 */
public class SyncFileListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>, ShareResultCallback, Refreshable,
								 StateCallback, ShareListener, ShareTargetFragment.TargetListener, TwitterAuthTask.AuthUrlListener,
								 TweetTask.TweetFinishedListener, TwitterAuthDialog.TwitterLoginListener, UpdateListener, UrlListener,
 								 ItemsFragment.A_Items, GetTokenTask.ResultListener, ListFragment.OptionsListener {

	Context appContext;
	
	/** The fragment's host activity */
	Activity hostActivity;
	
	ShareMethod accountInfo;
	
	Intent intent;
	
	ActionListener actionListener;
	
	private com.facebook.f_2 facebookSession = null;
	
	private ShareDialogHelper facebookAdsHelper = null;
	
	TwitterAuthTask authTask;
	
	private TweetTask contextMenuHelper;
	
	/** The open dialog, if any */
	private DialogFragment activeDialog = null;
	
	HashMap<String, String> attributes;
	
	private androidx.appcompat.app.a_2 actionBar;
	
	RecyclerCallback recyclerCallback;
	
	/** Main list view */
	public RecyclerView recyclerView = null;
	
	/** List view adapter */
	public FileListAdapter adapter = null;
	
	private FileInfoStore accessChecker = null;
	
	ResponseListener listener;
	
	public String currentPath = "";
	
	/** Text entered for a tweet */
	private String currentPath2;
	
	private ShareEmailTask listAdapter;
	
	public FileListLoader syncTask2 = null;
	
	String oldName;
	
	private String destinationRoot = "";
	
	private String deletePath = "";
	
	public String currentFolder = "";
	
	/** Action mode control handler */
	public ActionMode actionMode = null;
	
	/** Action mode operation callbacks */
	public ActionMode.Callback actionModeCallback;
	
	private CopyPasteTask copyTask2 = null;
	
	/** Renames individual files or folders */
	private RenameTask dialogHelper = null;
	
	/**
	 * Per-row flag from addCursorFiles, passed to the selection with that row.
	 */
	public boolean allSelected = false;
	
	Handler uiHandler;
	
	private boolean canShare = false;
	
	private boolean allSelected2 = true;
	
	public boolean restoreOnResume = false;
	
	private boolean downloadPending = false;
	
	private LinearLayout actionPanel = null;
	
	public LinearLayout bottomBar = null;
	
	private Button restoreButton = null;
	/** Selects or deselects all files */
	private Button selectAllButton = null;
	
	private ImageView emptyIcon = null;
	
	/** Number of folders added to the selection */
	private int viewMode = 0;
	
	public RestoreFilesTask fileSelector = null;
	
	public final int requestCode;

	public String defaultValue = "1";
	
	public boolean supportsTwoPane = false;
	
	/** Folder waiting to be restored after the confirmation dialog */
	String deepLink;
	
	String shareLink;
	
	public String breadcrumbPath = "";
	
	private boolean canUpload;
	
	private SyncFileUploadJobIntentService uploadService = null;

	private final BroadcastReceiver uploadReceiver;
	
	private BroadcastReceiver statusReceiver;
	
	private boolean isCancelled = false;
	
	private boolean isPaused = false;

	public boolean actionPending;
	
	public boolean isActive;
	
	private boolean pendingRefresh;
	
	public void addCursorFiles(Cursor cursor, HashMap<Integer, String> uploadModes) {
		TextView selectOption;
		if (cursor != null) {
			FileListAdapter.Selection target = adapter.selection;
			HashMap<String, String> params = null;
			CheckBox checkView;
			String fileName = null;
			String fileType = null;
			String version = null;
			String hasThumb = null;
			String fileNamePath = null;
			if(cursor.getCount()>0) {
				cursor.moveToFirst();
				do {
					if (adapter.getListMode() == ListMode.NORMAL.intValue()) {
						// Checked on every row, but the mode does not change inside the loop. In
						// NORMAL mode the first row breaks out and nothing is added, though the
						// button label below is still updated.
						break;
					}
					fileName = cursor.getString(cursor.getColumnIndex("filename"));
					fileType = cursor.getString(cursor.getColumnIndex("filetype"));
					cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
					hasThumb = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
					version = cursor.getString(cursor.getColumnIndex("version"));
					// Joins without doubling the slash: "/a/" and "x" give "/a/x", and "/a" and
					// "x" also give "/a/x".
					if (currentPath.endsWith("/")) {
						fileNamePath = currentPath + fileName;
					} 
					else {
						fileNamePath = currentPath + "/" + fileName;
					}
					// Reset per row, then set true when the row is itself a device path, or is one
					// of the fixed device folders directly under a device path. Any exception in
					// the lookup is dropped and leaves the value as set so far, and the row is
					// still processed.
					allSelected = false;
					// Only the first matching checkbox in the list is found, and it is checked
					// again for each row while in selection mode.
					checkView = (CheckBox) recyclerView.findViewById(R.id.id_checkBox);
					params = new HashMap<String, String>();
					try {
						Context context = requireActivity().getApplicationContext();
						accessChecker = new FileInfoStore(context);
						if (accessChecker.existsDevicePath(fileNamePath)) {
							if(accessChecker.isCurrentDevicePath(fileNamePath)) {
								canShare = true;
							}
							
							allSelected = true;
							
						} 
						else {
							if (accessChecker.existsDevicePath(currentPath)) {
								if (fileNamePath.endsWith("Contacts")
										|| fileNamePath.endsWith("Photos") || fileNamePath.endsWith("Videos")
										|| fileNamePath.endsWith("Calendar") || fileNamePath.endsWith("Call Logs") 
										|| fileNamePath.endsWith("Other Files") || fileNamePath.endsWith("SMS") 
										|| fileNamePath.endsWith("Apps") || fileNamePath.endsWith("Music")) {
									canShare = true;
									allSelected = true;
								}
							}
						}
					} 
					catch (Exception e) {
					} 
					if (fileType.equals("0")) {
						params.put("filetype", "folder");
						params.put("filethumb", hasThumb);
						params.put("filename", fileName);
						params.put("fileversion", version);
						if (allSelected == true) {
							// Device folders are added only when their upload mode is present
							if ((fileName.equals("Contacts") && uploadModes.containsKey(0)) 
									|| (fileName.equals("Photos") && uploadModes.containsKey(1)) 
									|| (fileName.equals("Videos") && uploadModes.containsKey(2))
									|| (fileName.equals("Calendar") && uploadModes.containsKey(4))
									|| (fileName.equals("Call Logs") && uploadModes.containsKey(6))
									|| (fileName.equals("Other Files") && uploadModes.containsKey(9))
									|| (fileName.equals("SMS") && uploadModes.containsKey(5))
									|| (fileName.equals("Apps") && uploadModes.containsKey(8))
									|| (fileName.equals("Music") && uploadModes.containsKey(7))) {
								target.add(fileNamePath, params, allSelected);
								
							}

						}
						else {
							target.add(fileNamePath, params, allSelected);

						}
						// Counts every folder row, including a device folder left out for lacking
						// its upload mode. restoreSelected only checks that this is above zero,
						// and then asks for confirmation through dialog 19 instead of loading the
						// selection directly.
						viewMode++;
						
						if (allSelected2==true) {
							allSelected2 = false;
						}
					} 
					else {
						params.put("filetype", "file");
						params.put("filethumb", hasThumb);
						params.put("filename", fileName);
						params.put("fileversion", version);
						target.add(fileNamePath, params, allSelected);
						
					}
					if (checkView != null) {
						if (adapter.getListMode() == ListMode.SELECTION.intValue()) {
							checkView.setChecked(true);
						}
					}
				} while (cursor.moveToNext());
			}
		}
		// Runs even for a null or empty cursor. The button offers "deselect all" only when the
		// adapter's count matches the selection size.
		if (adapter.h() == adapter.selection
				.size()) {
					selectOption = selectAllButton;
					selectOption.setText(R.string.restore_deselect_all);
				} 
				else {
					selectOption = selectAllButton;
					selectOption.setText(R.string.restore_select_all);
				}
	}

	/** Renames the current item to the name entered in the given text box
	 * 
	 * @param textView the text box holding the new name
	 */
	public void renameItem(ClearableEditText textView) {
		// The keyboard is hidden before validation, so it is also gone when an error message
		// appears.
		InputMethodManager inputManager = (InputMethodManager)requireActivity().getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(textView.getApplicationWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		String fileName = textView.getText().toString().trim();
		destinationRoot = "";
		FragmentActivity activity;
		Context appContext;
		String message;
		// The name is trimmed first, so spaces alone count as empty. The comparison with the
		// current name is case-sensitive.
		if (fileName.equals("") || fileName.length() <= 0) {
			activity = requireActivity();
			appContext = requireActivity().getApplicationContext();
			message = requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_RENAME_EMPTY);
			AppUtils.showMessage2(activity, appContext, message);

		} 
		else if (currentFolder.equals(fileName)) {
			activity = requireActivity();
			appContext = requireActivity().getApplicationContext();
			message = requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILE_FOLDER_EXISTS);
			AppUtils.showMessage2(activity, appContext, message);

		} 
		else if (AppUtils.hasInvalidFileNameChars(fileName)) {
			activity = requireActivity();
			appContext = requireActivity().getApplicationContext();
			message = getResources().getString(R.string.ERROR_FILENAME_CHARACTERS_TEXT) + " < > ` / ? | : * \" .";
			AppUtils.showMessage2(activity, appContext, message);

			return;
		} 
		else {
			// The input dialog is closed before the rename starts. The task receives the old name,
			// the new name and the parent path, in that order.
			dismissDialog(3);
			dialogHelper = new RenameTask(requireActivity().getApplicationContext(), this, true);
			dialogHelper.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{currentFolder, fileName, currentPath});
		}

	}
	
	/** Checks the paste target and starts the paste when no item conflicts with it */
	void checkMoveTarget() {
		// Compared without regard to case, so "/A" and "/a" count as the same place.
		if (!deletePath.equalsIgnoreCase(currentPath)) {
			boolean allowed = false;
			boolean noConflict = false;
			String sourceFolder;
			String sourceFile;
			String sourcePath;
			ArrayList<HashMap<String, String>> sourceList = null;
			sourceList = FileListCache.getMapItems();
			for (int index = 0; index < sourceList.size(); index++) {
				sourceFolder = sourceList.get(index).get("referencefolder");
				sourceFile = sourceList.get(index).get("filename");
				if (sourceFolder.endsWith("/")) {
					sourcePath = sourceFolder + sourceFile;
				} else {
					sourcePath = sourceFolder + "/" + sourceFile;
				}
				// When a copied item's full path equals the target, the target is that item or
				// inside it. For example, "/a" plus "b" gives "/a/b", and pasting into "/a/b" is
				// refused with the same-place error.
				if (sourcePath.equalsIgnoreCase(currentPath)) {
					allowed = true;
				}
				// noConflict turns true as soon as one item is absent from the target, so the
				// paste starts even if other items already exist there. The exists error appears
				// only when every item is already present.
				if (!AppUtils.isRecordPresent(requireActivity().getApplicationContext(), currentPath,sourceFile, true)) {
					noConflict = true;
				}
			}
			// With an empty clipboard list both flags stay false, so the exists error is shown and
			// no paste runs.
			if (!allowed) {
				FragmentActivity activity;
				Context appContext;
				String message;
				if (noConflict) {
					showDialog(7);
					copyTask2 = new CopyPasteTask(requireActivity().getApplicationContext(), this, true);
					copyTask2.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{currentPath});
				} 
				else {
					activity = requireActivity();
					appContext = requireActivity().getApplicationContext();
					message = getResources().getString(R.string.ERROR_FILES_FOLDERS_EXISTS);
					AppUtils.showMessage2(activity, appContext, message);
				}
			} 
			else {
				FragmentActivity activity = requireActivity();
				Context appContext = requireActivity().getApplicationContext();
				String message = getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME);
				AppUtils.showMessage2(activity, appContext, message);
			}
		} 
		else {
			FragmentActivity activity = requireActivity();
			Context appContext = requireActivity().getApplicationContext();
			String message = getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME);
			AppUtils.showMessage2(activity, appContext, message);
		}
	}

	public void restoreSelected() {
		// An empty selection only shows a message.
		if (adapter.selection.size() > 0) {
			if (viewMode > 0) {
				showDialog(19);
			} else {
				loadSelectionList();
			}
		} 
		else {
			FragmentActivity activity = requireActivity();
			Context appContext = requireActivity();
			String message = getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE);
			AppUtils.showMessage2(activity, appContext, message);
		}
	}
	
	public void onTaskUpdate(Integer percent, String file, String message, String itemInfo, String destination) {

	}

	/** Cancels any ongoing background job(s) */
	
	public void stopSync() {
		if (fileSelector != null) {
			// Only an unfinished task is cancelled. A finished one is left as it is.
			if (fileSelector.getStatus() != BackgroundTask.Status.FINISHED) {
				fileSelector.cancel(true);
			}
		}
		// Download work is cancelled only when the host is a SyncFileListActivity.
		if (hostActivity instanceof SyncFileListActivity) {
			((SyncFileListActivity) hostActivity).cancelDownloadWork();
		}
		
	}
	
	void shareSelected(ActionMode mode) {
		FragmentActivity activity;
		Context appContext;
		String message;
		if (adapter.selection.size() > 0) {
			// A single item does not change accountInfo, so the previous share method is kept.
			if (adapter.selection.size() == 1) {
				FileListCache.setHistoryItems(null);
				String path;
				// The entry is added in the loop's update clause, after the body has taken the
				// next key. Each selection entry must carry filetype, filename, filethumb and
				// fileversion, because toString is called on each.
				for (Iterator<String> iter = adapter.selection.keys()
						.iterator(); iter.hasNext(); FileListCache
						.getHistoryItems()
						.add(new FileEntry(path, adapter.selection.getDetails(path)
								.get("filetype").toString(),
								adapter.selection.getDetails(path)
										.get("filename").toString(),
								adapter.selection.getDetails(path)
										.get("filethumb").toString(),
								adapter.selection.getDetails(path)
										.get("fileversion").toString(),
								"1", ""))) {
					path = (String) iter.next();
				}
				startFolderLoader();
				mode.finish();
			} else if (adapter.selection.size() > 500) {
				activity = requireActivity();
				appContext = requireActivity()
						.getApplicationContext();
				message = requireActivity()
						.getApplicationContext().getResources()
						.getString(R.string.share_files_limit_message);
				AppUtils.showMessage2(activity, appContext, message);

			} else {
				accountInfo = ShareMethod.NORMAL_SHARE;
				FileListCache.setHistoryItems(null);
				// Inserting at counter keeps the selection's iteration order in the shared list.
				int counter = 0;
				String path;
				for (Iterator<String> iter = adapter.selection.keys()
						.iterator(); iter.hasNext(); FileListCache
						.getHistoryItems()
						.add(counter++,
								new FileEntry(path, adapter.selection
										.getDetails(path)
										.get("filetype").toString(),
										adapter.selection
												.getDetails(path)
												.get("filename")
												.toString(), adapter.selection
												.getDetails(path)
												.get("filethumb")
												.toString(), adapter.selection
												.getDetails(path)
												.get("fileversion")
												.toString(), "1", ""))) {
					path = (String) iter.next();
				}
				startFolderLoader();
				mode.finish();
			}
		} 
		else {
			activity = requireActivity();
			appContext = requireActivity().getApplicationContext();
			message = getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_SHARE);
			AppUtils.showMessage2(activity, appContext, message);

		}
	}
	
	/** Tells whether several items are selected and, for a single one, its file type */
	public SelectionInfo getSelectionInfo() {
		SelectionInfo selection = new SelectionInfo();
		// fileType is filled only for exactly one item and is "" otherwise. For one item the loop
		// ends on its only key.
		selection.multiple = adapter.selection.size() > 1;
		if (adapter.selection.size() == 1) {
			String manyFile = null;
			for (Iterator<String> iter = adapter.selection.keys().iterator(); iter.hasNext();) {
				manyFile = (String) iter.next();
			}
			selection.fileType = ((String) adapter.selection.getDetails(manyFile).get("filetype"));
		} 
		else {
			selection.fileType = "";
		}
		return selection;
	}
	
	/** Instructs message handler to schedule a list update  */
	
	public void scheduleRefresh() {
		// Sends message 0 after the delay, so uiHandler must be set before this is called.
		uiHandler.sendEmptyMessageDelayed(0, ShareLinkTask.REFRESH_DELAY);
	}
	
	void onNoUploadService() {
	}
		
	
	/** Handles the result of the share request */
	@Override
	public void onSyncResult(String[] showList, int resultCode, boolean noMore, boolean canTweet) {
		dismissProgressDialog();
		String message = listAdapter.getResultMessage();
		// A null message means no usable reply, so a generic error is shown and nothing else runs.
		if (message == null) {
			FragmentActivity activity = requireActivity();
			Context appContext = this
					.appContext;
			String text = appContext.getResources().getString(
					R.string.ERROR_EXCEPTION);
			AppUtils.showMessage2(activity, appContext, text);
			return;
		}
		// SUCCESS is tested first. The credential, not-configured and authentication-failed
		// answers below all erase local data and show a toast instead of a dialog.
		if (message != null && message.equalsIgnoreCase("SUCCESS")) {
			String name = listAdapter.getLastPath();
			listAdapter.getName();
			listAdapter.getType();
			listAdapter.getShareId();
			listAdapter.getPrefix();
			shareFiles(requireActivity().getApplicationContext(), name, resultCode, noMore, canTweet);
		} 
		else if ((message != null && message.toLowerCase().contains("invalid username or password"))
				|| message.equalsIgnoreCase("INVALID PASSWORD")) {
			AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onShareTaskCompleted() :: " + message);
			AppUtils.deleteAllData(appContext);
			AppUtils.showToast2(appContext, requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
		} 
		else if (message.indexOf("INVALID SERVER ADDRESS") != -1) {
			startSyncLogin();
			FragmentActivity activity = requireActivity();
			Context appContext = this
					.appContext;
			String text = requireActivity().getResources()
					.getString(R.string.ERROR_INVALID_SERVER);

			AppUtils.showMessage2(activity, appContext, text);
		} 
		else if (message.contains("ACCOUNT NOT YET CONFIGURED")) {
			AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onShareTaskCompleted() 1:: " + message);
			AppUtils.deleteAllData(appContext);
			AppUtils.showToast2(appContext, requireActivity().getResources()
					.getString(R.string.accountnotyetconfigured));
		} 
		else if (message.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onShareTaskCompleted() 2:: " + message);
			AppUtils.deleteAllData(appContext);
			AppUtils.showToast2(appContext, requireActivity().getResources()
					.getString(R.string.MSG_AUTHEHTICATION_FAILED));
		} 
		else if (message.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
			FragmentActivity activity = requireActivity();
			Context appContext = this
					.appContext;
			String text = getResources()
					.getString(R.string.ERROR_ACCOUNT_MAINTENANCE);
			AppUtils.showMessage(activity, appContext, text);
		} 
		else if (message.equalsIgnoreCase(getResources().getString(
				R.string.server_error_connection_msg))) {
			FragmentActivity activity = requireActivity();
			Context appContext = this
					.appContext;
			String text = getResources().getString(
					R.string.server_error_connection_msg);
			AppUtils.showMessage2(activity, appContext, text);
		} 
		else {
			// An empty message shows nothing.
			if (!message.equalsIgnoreCase("")) {
				FragmentActivity activity = requireActivity();
				Context appContext = this
						.appContext;
				String text = message;
				AppUtils.showMessage2(activity, appContext, text);
			}
		}
	}
	
	void onEmptyResult() {
		
	}
	
	/** Opens the dialog window of the specified type
	 * 
	 * @param dialogId identifies the dialog window to present
	 */
	public void showDialog(int dialogId) {
		// Any dialog still under the tag "<id>_dialog", for example "7_dialog", is removed in the
		// same transaction before the new one is added.
		FragmentTransaction fts = getFragmentManager().p();
		Fragment prev = getFragmentManager().i0(String.valueOf(dialogId)
				+ "_dialog");
		if (prev != null) {
			fts.m(prev);
		}
		activeDialog = new FileDialogFragment(SyncFileListFragment.this, dialogId);
		try {
			// Shows nothing while the host is finishing or this fragment is being removed. Errors
			// are printed and dropped.
			if ((!hostActivity.isFinishing()) && (!isRemoving())
					&& (!activeDialog.isVisible())) {
				activeDialog.show(fts, String.valueOf(dialogId)
					+ "_dialog");

				if (dialogId == 5) {
					activeDialog.r0(false);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleared even after a successful show, so this field never holds a dialog once the
			// method returns.
			activeDialog = null;
		}

	}
	
	@Override
	public void onFileNameEntered(String path) {
		currentPath2 = path;
		// A space before a line break is collapsed to one space. Text that is blank after trimming
		// starts no tweet.
		currentPath2 = currentPath2.replace(" \n", " ");
		if (currentPath2.trim().length() > 0) {
			dismissTwitterPostDialog();
			showDialog(14);
			contextMenuHelper = new TweetTask(requireActivity(), this);
			contextMenuHelper.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{currentPath2});
		}
	}
	
	@Override
	public void onTokenReceived(String result) {
		dismissDialog(16);
		if (result.indexOf(":") != -1) {
			// Only the segment between the first and second colon is used as the token:
			// "SUCCESS:ab:cd" gives "ab". A result without any colon is ignored after dialog 16 is
			// closed.
			String[] serverResult = result.split(":");
			String token = serverResult[1];
			if (serverResult[0].equalsIgnoreCase("SUCCESS")) {
				openDesktopAuth(token);
			} 
			else if (token.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				FragmentActivity activity = requireActivity();
				Context appContext = requireActivity().getApplicationContext();
				String text = getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE);
				AppUtils.showMessage(activity, appContext, text);
			} 
			else if (token.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				FragmentActivity activity = requireActivity();
				Context appContext = requireActivity().getApplicationContext();
				String text = getResources().getString(R.string.server_error_connection_msg);
				AppUtils.showMessage2(activity, appContext, text);
			} 
			else {
				FragmentActivity activity = requireActivity();
				Context appContext = requireActivity().getApplicationContext();
				String text = token;
				AppUtils.showMessage2(activity, appContext, text);
			}
		}
	}
	
	void showExportDialog(Bundle arguments) {
		FragmentTransaction fts = getFragmentManager().p();
		Fragment prev = getFragmentManager().i0("exportdialog");
		if (prev != null) {
			fts.m(prev);
		}
		ShareTargetFragment dialog = new ShareTargetFragment();
		dialog.setArguments(arguments);
		// Request code 4000 routes the picker's result back to this fragment.
		dialog.setTargetFragment(this, 4000);
		dialog.show(fts, "exportdialog");
	}
	
	@Override
	public void onTweetSelected() {
		// The share method is set before authorization starts.
		accountInfo = ShareMethod.TWEET;
		startTwitterAuth();
	}
	
	void showTwitterAuth(Bundle arguments) {

		FragmentTransaction fts = getFragmentManager().p();
		Fragment prev = getFragmentManager()
				.i0("twitterauthdialog");
		if (prev != null) {
			fts.m(prev);
		}
		// The arguments must carry "url".
		TwitterAuthDialog dialog = new TwitterAuthDialog(requireActivity(), this, arguments.getString("url"));
		dialog.show(fts, "twitterauthdialog");
	}
	
	public void shareFile(String path, String vaultFlag) {
		ArrayList<String> files = new ArrayList<String>();
		ArrayList<String> folders = new ArrayList<String>();
		// A vault flag of "0" marks a folder: it is kept in deepLink and waits for confirmation
		// through dialog 21. Anything else is restored at once as a single file.
		if (vaultFlag.equals("0")) {
			deepLink = path;
			folders.add(path);
			showDialog(21);
		} 
		else {
			files.add(path);
			fileSelector = new RestoreFilesTask(requireActivity(), this, files, folders, defaultValue, "");
			fileSelector.execute(new String[0]);
		}
	}

	@Override
	public void onDataChanged() {
		adapter.m();
	}

	public void shareCurrentFile() {
		ArrayList<String> fileList = new ArrayList<String>();
		ArrayList<String> folderList = new ArrayList<String>();
		folderList.add(deepLink);
		showDialog(18);
		fileSelector = new RestoreFilesTask(requireActivity(), this, fileList, folderList, defaultValue, "");
		fileSelector.execute(new String[0]);
		// Cleared only after the task has been handed the folder, so the list keeps the value.
		deepLink = "";
	}

	/** Returns the decoded device name for the given folder, or the decoded folder name itself */
	String decodeFileName(String fileName) {
		ArrayList<Hashtable<String, String>> devices = DeviceList.getDevices(hostActivity);
		String path = null;
		if (devices != null) {
			if (devices.size() > 0) {
				Iterator<Hashtable<String, String>> iter = devices.iterator();
				while (iter.hasNext()) {
					Hashtable<String, String> table = iter.next();
					// A device matches when any of its values equals "/name/". The first match
					// wins and its "Name" is returned URL-decoded.
					if (table.containsValue("/" + fileName + "/")) {
						path = table.get("Name");
						break;
					}
				}
			}
		}
		if (path != null) {
			try {
				path = URLDecoder.decode(path, "UTF-8");
			} 
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return path;
		}
		// URLDecoder also turns "+" into a space, so "a+b" gives "a b". On a malformed escape the
		// assignment is skipped and the name is returned as given.
		try {
			fileName = URLDecoder.decode(fileName, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return fileName;
	}
	

	/**
	 * Same flow as shareCurrentFile, but takes the folder directly and leaves deepLink untouched.
	 */
	public void shareFileLink(String fileLink) {
		ArrayList<String> selectedFiles = new ArrayList<String>();
		ArrayList<String> selectedFolders = new ArrayList<String>();
		selectedFolders.add(fileLink);
		showDialog(18);
		fileSelector = new RestoreFilesTask(requireActivity(), this, selectedFiles, selectedFolders, defaultValue, "");
		fileSelector.execute(new String[0]);
	}

	public void startSelectionMode(boolean multi) {
		// The label, panel, mode and an emptied selection are all set before the action mode
		// starts, so the first callback sees a clean state.
		canUpload = multi;
		selectAllButton.setText(R.string.restore_select_all);
		actionPanel.setVisibility(View.VISIBLE);
		adapter.setMode(ListMode.SELECTION, "");
		adapter.selection.clear();
		adapter.m();
		actionMode = requireActivity().startActionMode(actionModeCallback);
	}

	public void uploadFile(String uploadId, String fileName, String folderName) {
		// Without a service only a log line is written and onNoUploadService runs. The record is
		// marked "1" and the file is opened only after the cancel call.
		if (uploadService != null) {
			uploadService.cancelUpload(requireActivity().getApplicationContext(), uploadId, fileName, folderName);
			AppUtils.updateDownloadRecord(requireActivity(), folderName,
					fileName, "1");
			openFileExternally(fileName, folderName);
			if(syncTask2!=null) {
				syncTask2.i();
			}
		} 
		else {
			Log.e("sync upload Service=", "null");
			onNoUploadService();
		}
	}

	public void updateBottomBar() {
		// The bar stays visible while any item is pending for "1". Otherwise an unfinished task is
		// cancelled before the bar is hidden.
		if (AppUtils.getPendingCount(hostActivity, "1") > 0) {
			bottomBar.setVisibility(View.VISIBLE);
		} else {
			if (fileSelector != null) {
				if (fileSelector.getStatus() != BackgroundTask.Status.FINISHED) {
					fileSelector.cancel(true);
				}
			}
			bottomBar.setVisibility(View.GONE);
		}
	}
}
