package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import account.ShareEmailTask;
import browse.BrowseHelper;
import app.browse.DedupListener;
import listeners.DeleteListener;
import listeners.FileActionListener;
import listeners.NicknameListener;
import listeners.ShareListener;
import app.offline.OfflineStore;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.DeleteFacebookTask;
import app.util.FileInfoStore;
import app.util.FileListAdapter2;
import app.util.Refreshable;
import app.util.RestoreFilesTask;
import util.ResultTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import app.util.UpdateListener;
import app.util.UrlListener;
import com.dordero.android.idriveonline.calllogs.CallLogActivity;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.phone.CalendarActivity;
import com.dordero.android.idriveonline.phone.ContactActivity;
import com.dordero.android.idriveonline.sms.MySMSActivity;
import java.util.ArrayList;
import java.util.HashMap;

// File browser fragment: folder navigation, paste targets, title and path
// display, pull-to-refresh and tweet results.
public class FileListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderCallbacks<Cursor>,
		ShareResultCallback, Refreshable, StateCallback, ShareListener, ShareTargetFragment.TargetListener,
		TwitterAuthTask.AuthUrlListener, TweetTask.TweetFinishedListener, TwitterAuthDialog.TwitterLoginListener,
		UpdateListener, UrlListener, BrowseHelper.ItemsListener, ResultTask.ResultListener, NicknameListener,
		DeleteListener, DedupListener {

	private static Boolean FALSE_VALUE = Boolean.FALSE;
	public TextView emptyText2 = null;
	public FileListAdapter2 adapter = null;
	public String currentPath = "";
	public TextView centerMessageView = null;
	public ProgressBar progressBar;
	public String oldFolderName;
	public String deviceServerId;
	public String accountName2;
	public LinearLayout bottomBar2;
	public boolean canRestore;
	public boolean isDownloadMode;
	public RestoreFilesTask activeTask;

	public int permissionRequestCode;
	public boolean isRefreshing;
	Activity hostActivity;
	OfflineJobIntentService offlineJobService;
	Context appContext;
	OfflineStore fileSelector;
	FileActionListener dialogHelper;
	SwipeRefreshLayout swipeRefresh;
	private androidx.fragment.app.e_2 dialogFragment = null;
	private String accountStatus;
	private String accountId;
	private String shareText;
	public String backupName = "";
	public String displayPath;
	private String[] mPermission;
	private boolean isBusy;
	private boolean isBackgroundTask;
	public TextView emptyText = null;
	private TextView countText;
	private Button selectAllButton;
	private Boolean isGalleryVisible;
	public boolean downloading;
	public boolean backupRunning;
	private Boolean isOfflineAllowed;
	public Boolean autoLoadMore;
	private Boolean autoRetry;
	public Boolean fullScreenMode;
	private FileInfoStore dbHelper = null;
	private TweetTask folderAdapter;
	String pasteAction;
	private ShareEmailTask dataHelper;
	private boolean isDirty;
	private ActionBar actionBar;
	private BroadcastReceiver uploadReceiver;
	private BroadcastReceiver downloadReceiver;

	public void pasteIntoFolder(String toName, String toPath) {

		// Copy and move may not target the fixed device folders. Other actions, or other folder
		// names, continue below.
		if ((pasteAction.equalsIgnoreCase("copy") || pasteAction
				.equalsIgnoreCase("move"))
				&& (toName.equals("Contacts")
				|| toName.equals("Photos")
				|| toName.equals("Videos")
				|| toName.equals("Calendar")
				|| toName.equals("Call Logs")
				|| toName.equals("Other Files")
				|| toName.equals("SMS")
				|| toName.equals("Apps") ||
				toName.equals("Music"))) { // device folders cannot be a copy or move target
			AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(),
					requireActivity().getApplicationContext()
							.getResources().getString(R.string.ERROR_PASTE_DEVICE_FOLDER)
			);
		} else {

			// The preference defaults to "no", so the dedup lookup is used only when it is
			// explicitly "yes".
			final String dedup = AppPrefs.getPreferences()
					.getString("dedup", "no");

			// Every completed folder whose name matches the target, ignoring case, starts its own
			// background task. Duplicate list entries start one task each.
			ArrayList<String> folders = AppUtils.getFolderList(requireActivity().getApplicationContext(), "completed");

			String folderActualName = AppUtils.getActualFolderName(toName, DeviceList.getCurrentDevice(hostActivity));
			for (int i = 0; i < folders.size(); i++) {
				if (folderActualName.equalsIgnoreCase(folders.get(i))) {
					DeleteFacebookTask task = new DeleteFacebookTask(requireActivity().getApplicationContext());
					task.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{folderActualName});
				}
			}
			this.adapter.swapCursor(null);

			// If a detail pane exists, it is reset to the branding screen before navigation.
			if (requireActivity().getSupportFragmentManager().h0(
					R.id.id_detailfragment) != null) {
				Fragment newFragment = new BrandingFragment();
				requireActivity().getSupportFragmentManager().p()
						.s(R.id.id_detailfragment, newFragment)
						.i();
			}

			// Landscape is released back to an unspecified orientation after the retry flag is
			// set. autoLoadMore is set only when fullScreenMode is false, and fullScreenMode must
			// be non-null here because it is unboxed.
			if (requireActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				this.autoRetry = true;
				if (!this.fullScreenMode) {
					if (this.dialogFragment != null
							&& !this.dialogFragment.isVisible()) {
						this.showProgressDialog(1);
					}
					this.autoLoadMore = true;
				}
				requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			requireActivity().invalidateOptionsMenu();
			this.countText.setVisibility(View.GONE);
			adapter.swapCursor(null);
			emptyText.setText(R.string.MESG_LOADING);
			emptyText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			centerMessageView.setVisibility(View.GONE);
			if (toName.equals("Contacts")
					|| toName.equals("Photos")
					|| toName.equals("Videos")
					|| toName.equals("Calendar")
					|| toName.equals("Call Logs")
					|| toName.equals("Other Files")
					|| toName.equals("SMS")
					|| toName.equals("Apps") ||
					toName.equals("Music")) {
				// canRestore and backupRunning are read from the current path, not the target. A
				// failed lookup leaves both flags unchanged.
				try {
					this.dbHelper = new FileInfoStore(requireActivity().getApplicationContext());
					this.canRestore = dbHelper
							.isRootPhoneFolder(currentPath);
					if (this.canRestore) {
						backupRunning = dbHelper.isRootMyPhoneFolder(currentPath);
					}
				} catch (Exception e) {
					// lookup failures leave the flags as they are
				}
			} else {
				// canRestore starts false. Only a media subfolder whose parent is a phone root can
				// set it back to true.
				this.canRestore = false;
				if (toPath.indexOf("/Photos/") != -1
						|| toPath.indexOf("/Videos/") != -1
						|| toPath.indexOf("/Apps/") != -1
						|| toPath.indexOf("/Music/") != -1
						|| toPath.indexOf("/Other Files/") != -1) {
					try {
						String newToPath = "";
						if (toPath.indexOf("/Photos/") != -1) {
							// The cut index comes from toPath but is applied to currentPath. An
							// out-of-range index throws and lands in the catch below.
							newToPath = currentPath.substring(0, toPath.indexOf("Photos"));
						} else if (toPath.indexOf("/Videos/") != -1) {
							newToPath =
									currentPath.substring(0, toPath.indexOf("Videos"));
						} else if (toPath.indexOf("/Apps/") != -1) {
							newToPath = currentPath.substring(0, toPath.indexOf("Apps"));
						} else if (toPath.indexOf("/Music/") != -1) {
							newToPath = currentPath.substring(0, toPath.indexOf("Music"));
						} else if (toPath.indexOf("/Other Files/") != -1) {
							newToPath =
									currentPath.substring(0, toPath.indexOf("Other Files"));
						}
						this.canRestore = dbHelper.isRootPhoneFolder(newToPath);
					} catch (Exception e) {
						e.printStackTrace();
						this.canRestore = false;
					}
				}

				try {
					this.dbHelper = new FileInfoStore(requireActivity().getApplicationContext());
					// downloading and backupRunning describe the target path. backupRunning is
					// forced false when the target is not a phone root.
					downloading = dbHelper
							.isRootPhoneFolder(toPath);
					if (this.downloading) {
						this.backupRunning = dbHelper
								.isRootMyPhoneFolder(toPath);
					} else {
						this.backupRunning = false;
					}
				} catch (Exception e) {
					// lookup failures leave the flags as they are
				}
			}

			Intent intent = null;
			if ((this.canRestore)
					&& (toName
					.equals("Contacts"))) {

				intent = new Intent(
						requireActivity().getApplicationContext(),
						ContactActivity.class);
				intent.putExtra("drivename", toName);
				if (dedup.equalsIgnoreCase("yes")) {
					// Both values come from the dedup map. A missing key puts a null extra into
					// the intent.
					HashMap<String, String> dedupData = AppUtils.getDedupInfo(requireActivity(), toPath);
					String deviceId = dedupData.get("device_id");
					String filePath = dedupData.get("path");
					intent.putExtra("device_id", deviceId);
					intent.putExtra("drivepath", filePath);
				} else {
					intent.putExtra("device_id", "");
					intent.putExtra("drivepath", toPath);
				}
				intent.putExtra("isrootphonefolder", this.canRestore);
				intent.putExtra("isrootmyphonefolder", this.backupRunning);
				intent.putExtra("displaytype", "contact");

			} else if ((this.canRestore)
					&& (toName
					.equals("Calendar"))) {

				intent = new Intent(
						requireActivity().getApplicationContext(),
						CalendarActivity.class);
				intent.putExtra("drivename", toName);
				if (dedup.equalsIgnoreCase("yes")) {
					HashMap<String, String> dedupData = AppUtils.getDedupInfo(requireActivity(), toPath);
					String deviceId = dedupData.get("device_id");
					String filePath = dedupData.get("path");
					intent.putExtra("device_id", deviceId);
					intent.putExtra("drivepath", filePath);
				} else {
					intent.putExtra("device_id", "");
					intent.putExtra("drivepath", toPath);
				}
				intent.putExtra("isrootphonefolder", this.canRestore);
				intent.putExtra("isrootmyphonefolder", this.backupRunning);
			} else if ((this.canRestore)
					&& (toName
					.equals("Call Logs"))) {

				intent = new Intent(
						requireActivity(),
						CallLogActivity.class);
				intent.putExtra("drivename", toName);
				if (dedup.equalsIgnoreCase("yes")) {
					HashMap<String, String> dedupData = AppUtils.getDedupInfo(requireActivity(), toPath);
					String deviceId = dedupData.get("device_id");
					String filePath = dedupData.get("path");
					intent.putExtra("device_id", deviceId);
					intent.putExtra("drivepath", filePath);
				} else {
					intent.putExtra("device_id", "");
					intent.putExtra("drivepath", toPath);
				}
				intent.putExtra("isrootphonefolder", this.canRestore);
				intent.putExtra("isrootmyphonefolder", this.backupRunning);
			} else if ((this.canRestore)
					&& (toName.equals("SMS"))) {

				intent = new Intent(
						requireActivity().getApplicationContext(),
						MySMSActivity.class);
				intent.putExtra("drivename", toName);
				if (dedup.equalsIgnoreCase("yes")) {
					HashMap<String, String> dedupData = AppUtils.getDedupInfo(requireActivity(), toPath);
					String deviceId = dedupData.get("device_id");
					String filePath = dedupData.get("path");
					intent.putExtra("device_id", deviceId);
					intent.putExtra("drivepath", filePath);
				} else {
					intent.putExtra("device_id", "");
					intent.putExtra("drivepath", toPath);
				}
				intent.putExtra("isrootphonefolder", this.canRestore);
				intent.putExtra("isrootmyphonefolder", this.backupRunning);
			} else {
				// This also matches the folder itself without a trailing slash, such as
				// "/x/Photos". Any exception from the substring or the lookup, including a null
				// dbHelper, ends with canRestore false.
				if (!this.canRestore
						&& (toPath.indexOf("/Photos/") != -1
						|| toPath.indexOf("/Videos/") != -1
						|| toPath.indexOf("/Apps/") != -1
						|| toPath.indexOf("/Music/") != -1
						|| toPath.indexOf("/Other Files/") != -1 ||
						toPath.indexOf("/Photos") != -1 ||
						toPath.indexOf("/Videos") != -1
						|| toPath.indexOf("/Apps") != -1 ||
						toPath.indexOf("/Music") != -1 ||
						toPath.indexOf("/Other Files") != -1)
				) {

					try {
						String newToPath = "";
						if (toPath.indexOf("/Photos/") != -1 ||
								toPath.indexOf("/Photos") != -1) {
							newToPath = currentPath.substring(0, toPath.indexOf("Photos"));
						} else if (toPath.indexOf("/Videos/") != -1
								|| toPath.indexOf("/Videos") != -1) {
							newToPath =
									currentPath.substring(0, toPath.indexOf("Videos"));
						} else if (toPath.indexOf("/Apps/") != -1 ||
								toPath.indexOf("/Apps") != -1) {
							newToPath = currentPath.substring(0, toPath.indexOf("Apps"));
						} else if (toPath.indexOf("/Music/") != -1
								|| toPath.indexOf("/Music") != -1) {
							newToPath = currentPath.substring(0, toPath.indexOf("Music"));
						} else if (toPath.indexOf("/Other Files/") != -1
								|| toPath.indexOf("/Other Files") != -1) {
							newToPath =
									currentPath.substring(0, toPath.indexOf("Other Files"));
						}
						this.canRestore = dbHelper
								.isRootPhoneFolder(newToPath);
						// A found root turns downloading on. Otherwise downloading keeps the value
						// set earlier in this call.
						this.downloading = this.canRestore ? true
								: this.downloading;
					} catch (Exception e) {
						e.printStackTrace();
						this.canRestore = false;
					}
				}

				this.countText.setVisibility(View.GONE);
				this.currentPath = toPath;
				this.backupName = toName;
				// An empty or null target falls back to the root path "/" and the title name
				// "CloudVault".
				this.currentPath = (this.currentPath == null || this.currentPath
						.equalsIgnoreCase("")) ? "/" : this.currentPath;

				this.backupName = (this.backupName == null || this.backupName
						.equalsIgnoreCase("")) ? "CloudVault" : this.backupName;

				// To avoid more forward slashes in path in the title
				if ((this.currentPath.length() > 1)
						&& (this.currentPath.endsWith("/"))) {
					this.currentPath = this.currentPath
							.substring(0, this.currentPath
									.lastIndexOf("/"));
				}
				// The title and path depend on the flag pair. With both flags, the backup name is
				// used, or the default phone name if canRestore is false. With downloading only,
				// the device display name is used. With neither, the copy/move title is used.
				if (downloading && backupRunning) {
					if (canRestore) {
						actionBar.L(AppUtils.toDisplayName(AppUtils.toDisplayName(backupName)));
						if (currentPath.equals("/") || currentPath.equals("")) {
							emptyText2.setVisibility(View.GONE);
						} else {
							// In download mode, displayPath is shown as it stands and not
							// extended.
							if (!isDownloadMode) {
								displayPath =
										displayPath + "/"
												+ AppUtils.toDisplayName(AppUtils.toDisplayName(backupName));
							}
							// accountId must be non-null, because contains(null) throws. When the
							// path holds the id, every "_" + id is removed for display: with id
							// "42", "/Backup_42/Docs" is shown as "/Backup/Docs".
							if (!displayPath.contains(accountId)) {
								emptyText2.setVisibility(View.VISIBLE);
								emptyText2.setText(displayPath);
							} else {
								String shownPath =
										displayPath.replace("_" + accountId, "");
								emptyText2.setVisibility(View.VISIBLE);
								emptyText2.setText(shownPath);
							}
						}
					} else {
						actionBar.L(AppUtils.toDisplayName(AppUtils.toDisplayName(
								getResources().getString(
										R.string.DEFAULT_PHONE_NAME))));
						if (currentPath.equals("/") || currentPath.equals("")) {
							emptyText2.setVisibility(View.GONE);
						} else {
							if (!isDownloadMode) {
								displayPath =
										displayPath
												+ "/"
												+ AppUtils.toDisplayName(AppUtils.toDisplayName(getResources()
														.getString(
																R.string.DEFAULT_PHONE_NAME)));
							}
							if (!displayPath.contains(accountId)) {
								emptyText2.setVisibility(View.VISIBLE);
								emptyText2.setText(displayPath);
							} else {
								String shownPath =
										displayPath.replace("_" + accountId, "");
								emptyText2.setVisibility(View.VISIBLE);
								emptyText2.setText(shownPath);
							}
						}
					}
				} else {
					if ((downloading) && (!backupRunning)) {
						actionBar.L(AppUtils.toDisplayName(AppUtils.toDeviceDisplayName(
								backupName, DeviceList.getCurrentDevice(hostActivity))));
						if (currentPath.equals("/") || currentPath.equals("")) {
							emptyText2.setVisibility(View.GONE);
						} else {
							if (!isDownloadMode) {
								// An empty displayPath is not passed through device naming, so the
								// result starts with "/".
								displayPath =
										(displayPath.equals("") ? displayPath
												: AppUtils.toDeviceDisplayName(
												displayPath,
												DeviceList.getCurrentDevice(hostActivity)))
												+ "/"
												+ AppUtils.toDisplayName(AppUtils.toDeviceDisplayName(
												backupName,
												DeviceList.getCurrentDevice(hostActivity)));
							}
							if (!displayPath.contains(accountId)) {
								emptyText2.setVisibility(View.VISIBLE);
								emptyText2.setText(displayPath);
							} else {
								String shownPath =
										displayPath.replace("_" + accountId, "");
								emptyText2.setVisibility(View.VISIBLE);
								emptyText2.setText(shownPath);
							}
						}
					} else {

						if (pasteAction
								.equalsIgnoreCase("copy")) {
							actionBar
									.K(R.string.copy_to);
						} else if (pasteAction
								.equalsIgnoreCase("move")) {
							actionBar
									.K(R.string.move_to);
						} else {
							actionBar.L(AppUtils.toDisplayName(AppUtils.toDisplayName(this.backupName)));
						}
						if (currentPath.equals("/") || currentPath.equals("")) {
							emptyText2.setVisibility(View.GONE);
						} else {
							if (!isDownloadMode) {
								displayPath =
										displayPath + "/"
												+ AppUtils.toDisplayName(AppUtils.toDisplayName(this.backupName));
							}
							if (!displayPath.contains(accountId)) {
								emptyText2.setVisibility(View.VISIBLE);
								emptyText2.setText(displayPath);
							} else {
								String shownPath =
										displayPath.replace("_" + accountId, "");
								emptyText2.setVisibility(View.VISIBLE);
								emptyText2.setText(shownPath);
							}
						}
					}
				}
				FALSE_VALUE.booleanValue();
				reloadLoader("", 0);
				requireActivity().invalidateOptionsMenu();
				// Returning here keeps the null intent away from startActivity. An activity starts
				// only when canRestore is true and the target is Contacts, Calendar, Call Logs or
				// SMS.
				return;
			}

			// intent is non-null here, since only the four activity branches reach this line.
			startActivity(intent);
		}
	}

	public void updateBottomBarVisibility() {
		if (AppUtils.getSelectedCount(
				this.hostActivity, "0") > 0) {
			this.bottomBar2.setVisibility(View.VISIBLE);
		} else {
			// Clearing the selection cancels an unfinished restore task. A finished task is left
			// alone.
			if ((activeTask != null)
					&& (activeTask.getStatus() != BackgroundTask.TaskStatus.FINISHED)) {
				activeTask.cancel(true);
			}
			bottomBar2.setVisibility(View.GONE);
		}

	}

	@Override
	public void onRefresh() {

		// The folder is invalidated before the loader restarts, so the reload does not start from
		// the old state.
		AppUtils.invalidateFolder(this.currentPath, requireActivity().getApplicationContext(),
				false);
		this.adapter.swapCursor(null);
		emptyText.setVisibility(View.VISIBLE);
		emptyText.setText(R.string.MESG_LOADING);
		progressBar.setVisibility(View.VISIBLE);
		// The swipe spinner is turned on here. The view state set above shows loading until the
		// loader finishes.
		swipeRefresh.setRefreshing(true);
		reloadLoader("", 1);
		requireActivity().invalidateOptionsMenu();
	}

	public void openDesktopAuto(String EvsToken) {
		// The token is appended to the query without encoding, so it must not contain characters
		// such as '&' or '#'.
		String url = "https://www.cloudvault.example/desktop/Auto?token="
				+ EvsToken;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	@Override
	public void onTaskStarted() {
		this.showProgressDialog(2);
	}

	@Override
	public void onTweetFinished() {
		// The progress dialog is dismissed before any result is handled, even when the result is
		// null.
		this.dismissNumberedDialog(14);
		String result = this.folderAdapter.getResult();
		// A null result shows nothing. The other checks ignore case.
		if (result != null) {
			if (result.equalsIgnoreCase("SUCCESS")) {
				AppUtils.showMessage(requireActivity(), requireActivity()
						.getApplicationContext(), getResources().getString(
						R.string.SUCCESS_TWEET));
			} else if (result.equalsIgnoreCase("Authenticate")) {
				// An authentication answer starts the Twitter connect flow again instead of
				// showing a message.
				this.connectTwitter();
			} else if (result.equalsIgnoreCase("retweet")) {
				AppUtils.showAlert(requireActivity(), requireActivity()
						.getApplicationContext(),
						appContext.getResources().getString(R.string.THE_TWEET)
								+ shareText
								+ appContext.getResources().getString(
								R.string.CAN_NOT_SENT));
			} else {
				// Unknown results are shown raw only when online. Offline, the generic network
				// message replaces them.
				if (AppUtils.isOnline(requireActivity())) {
					AppUtils.showMessage(requireActivity(), requireActivity()
							.getApplicationContext(), result);
				} else {
					AppUtils.showMessage(requireActivity(),
							requireActivity().getApplicationContext(),
							AppUtils.getNetworkErrorMessage(appContext));
				}
			}
		}
	}

	public String resolveShareText(Context context, String line1, String line3,
								   String path) {
		// With no fileSelector, the string "0" is returned instead of a resolved text.
		if (this.fileSelector != null) {
			return this.fileSelector.resolve(context, line1, line3, path);
		} else
			return "0";
	}

	public Boolean getSelectionMode() {
		return isBackgroundTask;
	}

	public boolean isRootPath() {
		// The non-short-circuit '|' evaluates both tests. A null currentPath throws, and both ""
		// and "/" count as root.
		return currentPath.equals("") | currentPath.equals("/");
	}
}
