package app.filebrowser;

import app.adapters.FileListAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.BaseBundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ShareMethod;
import com.dordero.android.idriveonline.util.IDriveApplication;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import callbacks.ActivityCallback;
import callbacks.ShareListener;

import app.permissions.PermissionGroups;
import permission2.PermissionType;
import websocket2.WebSocketManager;
import app.offline.OfflineStore;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.CopyPasteTask;
import app.util.FileListCache;
import app.util.GetTokenTask;
import app.util.HttpDiskCache;
import util.ListMode;
import app.util.MoveRequestTask;
import app.util.PushNotifier;
import app.util.Refreshable;
import app.util.RenameTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import app.util.UpdateListener;
import app.util.UrlListener;

/**
 * The file browser's listing page is implemented by this fragment.
 */
public class SyncFileListFragment extends Fragment implements SwipeRefreshLayout.j_2, LoaderManager.LoaderCallbacks<Cursor>,
		ShareResultCallback, Refreshable, StateCallback, ShareListener, ShareTargetFragment.TargetListener,
		TwitterAuthTask.AuthUrlListener, TweetTask.TweetFinishedListener, TwitterAuthDialog.TwitterLoginListener, UpdateListener, UrlListener,
		BackupListFragment.ItemsListener, GetTokenTask.ResultListener, CloudFileListFragment.OptionsListener {

	/**
	 * Static, so the value handleBack sets is shared by every instance and outlives this fragment.
	 */
	private static Boolean DEFAULT_SYNC_FLAG= false;
	public FileListAdapter adapter = null; // adapter for file viewer
	public String currentPath = "";
	public String currentCategory = "";

	public TextView loadingText = null; // text at start
	public TextView emptyText = null; // text when list gets emptied
	public ProgressBar progressBar = null; // indeterminate progress

	Activity hostActivity; // activity which hosts this fragment

	ActionListener actionListener;

	ShareMethod shareMethod;
	private String category = null;
	Intent intent;
	private TextView statusText;
	private TextView countView = null;

	private String cloudRoot = "";
	private String accountName = "";

	private String downloadPath = "";
	public ActionMode actionMode = null;

	private MoveRequestTask moveTask = null;
	private CopyPasteTask copyTask2 = null;
	private RenameTask dialogHelper = null;
	private androidx.appcompat.app.a_2 actionBar;

	private boolean canShare = false;
	private HttpDiskCache syncTask = null;

	private TwitterAuthTask authTask;
	private TweetTask contextMenuHelper;

	private String currentPath2;

	public String pendingQuery = "";
	private Cursor cursor = null;
	public boolean isFullscreen = false;
	public LinearLayout bottomBar = null;
	private boolean isCreated;
	private boolean isPaused2;
	private boolean actionPending;
	private ImageView emptyIcon = null;
	private int viewMode = 0;
	public String breadcrumbPath = "";
	public boolean hasSelection = false;

	private String[] storagePermissions = PermissionGroups.Companion.getPermissions(PermissionType.MANAGE_STORAGE);
	private com.facebook.h_2<q3.b_2> shareCallback;

	private BroadcastReceiver downloadReceiver;
	private BroadcastReceiver uploadReceiver;
	public boolean backgroundFlag;

	private String actionType;
	Context appContext;
	String lastSearch;
	LinearLayoutManager layoutManager = null;

	public void handleBack(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				if (!currentPath.equals("/")) {
					// Drops the last "/segment" of the breadcrumb. With no "/" present,
					// substring(0, -1) throws, and the empty catch leaves breadcrumbPath as it
					// was.
					breadcrumbPath = breadcrumbPath.substring(0, breadcrumbPath.lastIndexOf("/"));
				}
			} catch (Exception e) {
			}
			// Every Back press sets these flags before any branch runs, including the branch that
			// finishes the activity.
			hasSelection = true;
			DEFAULT_SYNC_FLAG = true;
			canShare = false;
			if (category == null) {
				// In selection mode, Back only ends the action mode and leaves the folder as it
				// is.
				if (adapter.getListMode() == ListMode.SELECTION.intValue()) {
					// We are selecting.
					if (actionMode != null)
						actionMode.finish();
					actionPending = false;
				} else {
					if (currentPath.equalsIgnoreCase("/")) {
						// we are at topmost level of browse section
						if (actionMode != null)
							actionMode.finish();
						actionPending = false;
						// actionType must be non-null by the time Back reaches the top level. For
						// copy or move the root is reopened, not left.
						if (actionType.equalsIgnoreCase("copy") || actionType.equalsIgnoreCase("move")) {
							openFolder(currentCategory, currentPath);
							resetRestoreView();
						} else {
							returnToDashboard();
						}
					} else {
						// we are in a nested sub-folder
						if (!currentPath.endsWith("/"))
							currentPath += "/";
						// The phone-name category is swapped for the "account_cloudRoot" form
						// before it is searched for in currentPath.
						if (currentCategory.equalsIgnoreCase(getResources().getString(R.string.DEFAULT_PHONE_NAME))) {
							currentCategory = accountName + "_" + cloudRoot;
						}
						int index = currentPath.lastIndexOf(currentCategory);
						if (index != -1) {
							currentPath = currentPath.substring(0, index);
						}
						// An empty remainder counts as the root, and the category is cleared
						// there.
						if (currentPath.equalsIgnoreCase("/") || currentPath.equalsIgnoreCase("")) {
							currentPath = "/";
							currentCategory = "";
						} else {
							//display previous sub-folder level
							currentCategory = currentPath.substring(0, currentPath.lastIndexOf("/"));
							currentCategory = currentCategory.substring(currentCategory.lastIndexOf("/") + 1, currentCategory.length());
						}
						openFolder(currentCategory, currentPath);
					}
				}
			} else {
				// Back at the download root or at "/" finishes the hosting activity and clears the
				// foreground flag.
				if (currentPath.equalsIgnoreCase(downloadPath) || currentPath.equalsIgnoreCase("/")) {
					IDriveApplication.isForeground = false;
					requireActivity().finish();
					return;
				} else {
					if (!currentPath.endsWith("/"))
						currentPath += "/";
					// Assumes currentPath ends with currentCategory followed by "/". If it does
					// not, lastIndexOf returns -1 and substring throws.
					currentPath = currentPath.substring(0,currentPath.lastIndexOf(currentCategory));
					currentCategory = currentPath.substring(0,currentPath.lastIndexOf("/"));
					currentCategory = currentCategory.substring(currentCategory.lastIndexOf("/")+1,currentCategory.length());
					openFolder(currentCategory, currentPath);
				}
			}
		}
	}

	/**
	 * Invoked by the LoaderManager when the loaded data is about to be freed.
	 * The adapter releases its cursor here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null); // this causes the adapter to release its data
	}

	public Boolean reloadList(String query, int loader_id) {
		Fragment detailFragment = requireActivity().getSupportFragmentManager().h0(R.id.id_detailfragment);
		new BackupListFragment();
		// Compares exact classes, so a subclass of BackupListFragment does not match.
		if (detailFragment != null && detailFragment.getClass() == BackupListFragment.class) {
			FragmentTransaction ft = requireActivity().getSupportFragmentManager().p();
			Fragment f = requireActivity().getSupportFragmentManager().i0("dialog");
			if (f != null) {
				ft.m(f);
			}
		}
		countView.setVisibility(View.GONE);
		requireActivity().getSupportLoaderManager().g(loader_id, null, this);
		// The bottom bar is shown only while the pending count for "1" is above zero.
		if (AppUtils.getPendingCount(hostActivity, "1") > 0) {
			bottomBar.setVisibility(View.VISIBLE);
		} else {
			bottomBar.setVisibility(View.GONE);
		}

		// The loading placeholder appears only when the list is empty, so existing rows stay
		// visible during a reload.
		if (adapter.getItemCount() == 0) {
			loadingText.setVisibility(View.VISIBLE);
			loadingText.setText(R.string.MESG_LOADING);
			progressBar.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.INVISIBLE);
		}
		// Always returns true.
		return true;
	}

	public void dismissDialog(int dialogId) {
		try {
			// The tag is the id plus "_dialog", so 6 gives "6_dialog". Any exception is swallowed,
			// so callers can dismiss whether or not the dialog exists.
			DialogFragment dialog = (DialogFragment) getFragmentManager().i0(String.valueOf(dialogId) + "_dialog");
			if (null != dialog)
				dialog.c0();
		} catch (Exception ex) {}
	}

	public void dismissExportDialog() {
		try {
			DialogFragment dialog= (DialogFragment) getFragmentManager().i0("exportdialog");
			if (null != dialog)
				dialog.c0();
		} catch (Exception ex) {}
	}

	// authenticate with Twitter
	void startTwitterAuth() {
		// A stored "user_token" skips authentication and starts the task with an empty view flag
		// and password.
		if(AppPrefs.getPreferences().contains("user_token")) {
			startFileTask("", "");
		}else {
			((ActivityCallback)requireActivity()).setCallerName(getClass().getName());
			showDialog(13);
			authTask = new TwitterAuthTask(requireActivity(),this);
			authTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[0]);
		}
	}

	void dismissTwitterAuthDialog() {
		DialogFragment dialog;
		// Unlike the other dismiss helpers, exceptions here reach the caller.
		dialog = (DialogFragment) getFragmentManager().i0("twitterauthdialog");
		if (null != dialog)
			dialog.c0();
	}

	void dismissTwitterPostDialog() {
		try {
			DialogFragment dialog= (DialogFragment) getFragmentManager().i0("twitterpostdialog");
			if (null != dialog)
				dialog.c0();
		} catch (Exception ex) {}
	}

	@Override
	public void onTweetFinished() {
		dismissDialog(14);
		// A null status only dismisses dialog 14 and shows nothing.
		String result = contextMenuHelper.getStatus();
		if(result != null) {
			if (result.equalsIgnoreCase("SUCCESS")) {
				AppUtils.showMessage2(requireActivity(),
						requireActivity().getApplicationContext(), getResources().getString(R.string.SUCCESS_TWEET));
			} else if(result.equalsIgnoreCase("Authenticate")) {
				// "Authenticate" restarts the Twitter login, which may start the task again if a
				// token now exists.
				startTwitterAuth();
			} else if(result.equalsIgnoreCase("retweet")) {
				AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(),
						appContext.getResources().getString(R.string.THE_TWEET) + currentPath2 +
								appContext.getResources().getString(R.string.CAN_NOT_SENT));
			} else {
				String msg = "";
				// The raw server text is shown only when the network is up. Otherwise the generic
				// no-internet message replaces it.
				if(AppUtils.isNetworkConnected(requireActivity())) {
					msg = result;
					AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(), msg);
				}else {
					msg = AppUtils.getNoInternetMessage(appContext);
					AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(), msg);
				}
			}
		}
	}

	@Override
	public void onUrlReceived(String status) {
		try{
			dismissDialog(18);
			// Reloads loader 0 only on SUCCESS. Any exception is printed, not rethrown.
			if((status != null) && (status.equalsIgnoreCase("SUCCESS")))
				reloadList("", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpdate() {
		String resultVal;
		resetRestoreView();
		resultVal = moveTask.getResult();
		if(resultVal != null) {
			if(resultVal.equalsIgnoreCase("SUCCESS")) {
				// With no web socket server name stored, the move event 1004 goes through
				// PushNotifier. Otherwise it is sent over the web socket.
				if(AppPrefs.getPreferences().getString("syncWebSocketServerName", "").isEmpty()){
					PushNotifier pushNotifier = new PushNotifier(requireActivity().getApplicationContext());
					pushNotifier.execute(new String[]{"", "1004"});
				} else {
					WebSocketManager.Provider.getInstance().sendEvent(1004);
				}
				String destPath = moveTask.getRequestParam();
				int movedFiles = 0;
				ArrayList<Hashtable<String, String>> results = moveTask.getResults();
				for(int i = 0;i < results.size(); i++) {
					if(results.get(i).get("result").equalsIgnoreCase("SUCCESS")) {
						++movedFiles;
						// Each result at index i is paired with the cached item at the same index,
						// so the task's results must keep the order and length of
						// FileListCache.getMapItems().
						HashMap<String,String> oldObject = (HashMap<String, String>) FileListCache.getMapItems().get(i);
						String referencedFolder = oldObject.get("referencefolder");
						String fileName = oldObject.get("filename");
						// Joins folder and name with exactly one slash. "/x" or "/x/" plus "a.txt"
						// both give "/x/a.txt".
						String destinationPathWithKey = destPath.endsWith("/") ? destPath+fileName : destPath+"/"+fileName;
						String sourcePath = referencedFolder.endsWith("/") ? referencedFolder+fileName : referencedFolder+"/"+fileName;
						// Database records, version records, temp files, stubs and offline entries
						// are all moved from referencedFolder to destPath for each successful
						// item.
						AppUtils.updateFileRecord(requireActivity().getApplicationContext(),fileName,fileName,referencedFolder,destPath);
						AppUtils.updateFileVersionRecord(requireActivity().getApplicationContext(), fileName, fileName, referencedFolder, destPath,true);
						AppUtils.moveTempFile(requireActivity().getApplicationContext(),sourcePath,destinationPathWithKey,fileName);
						AppUtils.onSyncStub(requireActivity().getApplicationContext(), fileName, fileName, referencedFolder, destPath);
						OfflineStore.updateReferenceFolder(requireActivity().getApplicationContext(),fileName,referencedFolder,destPath, "1");
						OfflineStore.moveTempFile(requireActivity().getApplicationContext(),sourcePath,destinationPathWithKey,fileName, "1");

					}
				}
				// An overall SUCCESS in which every item failed still reports that the file
				// already exists.
				if(movedFiles > 0 ) {
					AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.SUCCESS_MOVE_FILE_FOLDER));
					reloadList("", 0);
					actionListener.openFolder(0, "sync");
				} else {
					AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILE_EXISTS));
				}
			}
			else if(resultVal.toLowerCase().contains("invalid username or password") || (resultVal.equalsIgnoreCase("INVALID PASSWORD"))) {
					AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onMoveTaskCompleted() :: "+resultVal);
					// Credential and account errors wipe all local data. An invalid server address
					// only restarts login.
					AppUtils.deleteAllData(requireActivity().getApplicationContext());
					AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
			}else if(resultVal.equalsIgnoreCase("you are trying to access a canceled account.")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onMoveTaskCompleted() 1:: "+resultVal);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
			} else if(resultVal.contains("ACCOUNT IS BLOCKED")) {
					AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onMoveTaskCompleted() 2:: "+resultVal);
					AppUtils.deleteAllData(requireActivity().getApplicationContext());
					AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
			} else if(resultVal.indexOf("INVALID SERVER ADDRESS") != -1) {
				startSyncLogin();
				AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
			} else if(resultVal.contains("ACCOUNT NOT YET CONFIGURED")) {
					AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onMoveTaskCompleted() 3:: "+resultVal);
					AppUtils.deleteAllData(requireActivity().getApplicationContext());
					AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
			} else if(resultVal.equalsIgnoreCase("AUTHENTICATION FAILED")) {
					AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onMoveTaskCompleted() 4:: "+resultVal);
					AppUtils.deleteAllData(requireActivity().getApplicationContext());
					AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			} else if(resultVal.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				AppUtils.showMessage(requireActivity(),requireActivity().getApplicationContext(),getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			}else if(resultVal.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(),getResources().getString(R.string.server_error_connection_msg));
			} else if(!resultVal.equalsIgnoreCase("")) 
				Toast.makeText(requireActivity().getApplicationContext(), resultVal, Toast.LENGTH_SHORT).show();
		}
		// Dialog 6 is dismissed for every result, including a null result.
		dismissDialog(6);
	}

	@Override
	public void onCopyTaskCompleted() {
		// Does nothing once the host is finishing, so no dialog is dismissed on that path.
		if(hostActivity.isFinishing())
			return;
		int processedFileCount = 0;
		resetRestoreView();
		// Assumes getResult is non-null. Unlike the move path, there is no null check here.
		String resultVal = copyTask2.getResult();
		if(resultVal.equalsIgnoreCase("SUCCESS")) {
			// Copy uses event 1001 and the same push-or-web-socket choice as move.
			if(AppPrefs.getPreferences().getString("syncWebSocketServerName", "").isEmpty()){
				PushNotifier pushNotifier = new PushNotifier(requireActivity().getApplicationContext());
				pushNotifier.execute(new String[]{"", "1001"});
			} else {
				WebSocketManager.Provider.getInstance().sendEvent(1001);
			}
			String destinationPath = copyTask2.getPath();
			ArrayList<Hashtable<String,String>> copiedFiles = copyTask2.getCopiedFiles();
			for(int i = 0; i < copiedFiles.size(); i++) {
				if(copiedFiles.get(i).get("result").equalsIgnoreCase("SUCCESS")) {
					processedFileCount++;
					// Copied items are edited in place in the shared cache: the reference folder
					// becomes the destination before the local record is written. Index i must
					// match the cached item order.
					HashMap<String,String> oldObject = (HashMap<String, String>) FileListCache.getMapItems().get(i);
					oldObject.remove("referencefolder");
					oldObject.put("referencefolder",destinationPath);
					// An existing record is updated when verifyCredentialsLocal returns true.
					// Otherwise a new record is saved.
					if(AppUtils.verifyCredentialsLocal(requireActivity().getApplicationContext(), oldObject.get("referencefolder"), oldObject.get("filename")))
						AppUtils.updateFileAttributes(requireActivity().getApplicationContext(), oldObject.get("filename"), oldObject.get("referencefolder"),oldObject.get("contentlength"), oldObject.get("lastmodifieddate"), oldObject.get("hasthumbnail"),oldObject.get("version"), true);
					else
						AppUtils.saveFileRecord(oldObject, requireActivity().getApplicationContext(),true);
				}
			}

			if(processedFileCount > 0) {
				AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(), getResources().getString(R.string.SUCCESS_COPY_FILE_FOLDER));
				reloadList("", 0);
				actionListener.openFolder(0, "sync");
			} else {
				AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILE_FOLDER_EXISTS));
			}
		} else if(resultVal.toLowerCase().contains("invalid username or password") || (resultVal.equalsIgnoreCase("INVALID PASSWORD"))) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onCopyTaskCompleted() :: "+resultVal);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
		}else if(resultVal.equalsIgnoreCase("you are trying to access a canceled account.")) {
			AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onCopyTaskCompleted() 1:: "+resultVal);
			AppUtils.deleteAllData(requireActivity().getApplicationContext());
			AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
		} else if(resultVal.contains("ACCOUNT IS BLOCKED")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onCopyTaskCompleted() 2:: "+resultVal);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
		} else if(resultVal.indexOf("INVALID SERVER ADDRESS") != -1) {
			startSyncLogin();
			AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
		} else if(resultVal.contains("ACCOUNT NOT YET CONFIGURED")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onCopyTaskCompleted() 3:: "+resultVal);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
		} else if(resultVal.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onCopyTaskCompleted() 4:: "+resultVal);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		} else if(resultVal.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
			AppUtils.showMessage(requireActivity(),requireActivity().getApplicationContext(),getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		} else if(resultVal.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
			AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(),getResources().getString(R.string.server_error_connection_msg));
		} else if(!resultVal.equalsIgnoreCase("")) 
			Toast.makeText(requireActivity().getApplicationContext(), resultVal, Toast.LENGTH_SHORT).show();
		// Dialog 7 is dismissed after every non-finishing outcome.
		dismissDialog(7);
	}

	@Override
	public void onTargetChosen(Intent intent) {
		dismissExportDialog();
		this.intent = intent;

		// extras must be non-null and must hold "name". Otherwise this method or the indexOf below
		// throws.
		final BaseBundle extras = intent.getExtras();

		lastSearch = extras.getString("name");

		final String canView = extras.getString("sharecanview");
		final String password = extras.getString("sharepassword");

		startFileTask(canView, password);

		// shareMethod is set only after startFileTask returns, so that call sees the previous
		// value.
		if (lastSearch.indexOf("facebook") != -1) {
			shareMethod = ShareMethod.POST_ON_WALL;
		}
	}
}
