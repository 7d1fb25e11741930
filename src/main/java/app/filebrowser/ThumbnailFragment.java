/*
 * Shows a grid of thumbnails loaded from a content provider for one category (gallery, sync,
 * offline, shortcut, search or sharelist) and runs actions on a multi-selection of them. Arguments
 * set through newInstance pick the category and folder. onResume starts a CursorLoader whose
 * cursor feeds ThumbnailAdapter, and a long press opens an action mode whose items share, delete,
 * save or make files available offline. On a device not marked trusted, these actions first wait
 * for trusted-device verification: the pending action is kept in the AfterTrust flags and the mode
 * in unusedActionMode, and onActivityResult resumes it. Background tasks report back through the
 * listener methods here, which map result strings to messages and reload the loader; dialogs all
 * share the fragment tag "dialog".
 */
package app.filebrowser;

import app.adapters.ThumbnailAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.OtpDialogFragment;
import com.dordero.android.idriveonline.FileDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.SearchListActivity;
import com.dordero.android.idriveonline.ShareMethod;
import com.dordero.android.idriveonline.activities.DownloadsListActivity;
import com.dordero.android.idriveonline.activities.PagerActivityNew;
import com.dordero.android.idriveonline.activities.ThumbnailContentProviderActivity;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.widget.AutoFitRecyclerViewThumbnails;
import com.dordero.android.trustedDevice.SendTrustedDeviceOTPTask;
import com.dordero.android.trustedDevice.TrustedDeviceActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import listeners.ActivityCallback;
import listeners.DialogHost;
import listeners.ShareListener;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import app.offline.OfflineStore;
import app.permission.PermissionUtils;
import permission.PermissionChecker;
import app.permissions.PermissionGroups;
import permission2.PermissionType;
import account.ShareEmailTask;
import storage.StorageException;
import storage.StorageUtils;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import app.twitter.TwitterAuthTask;
import app.upload.UtilityWorkManager;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.DeleteFilesTask;
import app.util.FileEntry;
import app.util.FileListCache;
import app.util.FolderDetailsTask;
import app.util.PushNotifier;
import app.util.ResponseListener;
import app.util.RestoreFilesTask;
import app.util.SelectionInfo;
import app.util.ShareLinkTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.UploadColumns;
import app.util.UrlListener;
import websocket2.WebSocketManager;

/**
 * The host must be a FragmentActivity that also implements ThumbnailCallbacks and PagerState,
 * since onAttach casts the context to all three. The fragment is itself the listener for the
 * adapter, the loader, the share target chooser, the tweet and authentication tasks and the
 * dialogs it opens, so the results of those flows arrive in the callback methods below rather than
 * as return values.
 */
@SuppressLint("NewApi")
public class ThumbnailFragment extends Fragment implements ShareListener,
		ShareTargetFragment.TargetListener, TwitterAuthTask.TwitterLoginListener,
		TweetTask.TweetFinishedListener, TwitterAuthDialog.AuthDialogListener,
		UrlListener, DialogHost,
		LoaderManager.LoaderCallbacks<Cursor>, ThumbnailAdapter.ThumbnailListener {
	/**
	 * Created fresh in onCreateView and used by collectItemsForOffline only to queue downloads of
	 * files that were registered for offline use.
	 */
	OfflineJobIntentService offlineService;
	/**
	 * Makes header rows span the full grid width and every other row one cell: with a span count
	 * of 3, a header (view type 0) gets 3 and a thumbnail gets 1. It reads adapter and
	 * gridLayoutManager when it is called, so the grid must not ask for sizes before onCreateView
	 * assigns both.
	 */
	GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

		@Override
		public int getSpanSize(int position) {
			// headers take the whole row
			return adapter.getItemViewType(position) == 0 ? gridLayoutManager.getSpanCount() : 1;
		}
	};
	/**
	 * Created in onCreate; onActivityResult forwards every result to it first so the Facebook SDK
	 * can handle its own activity results.
	 */
	private CallbackManager callbackManager = null;
	private ShareDialog shareDialog = null;
	public ThumbnailAdapter adapter = null;
	/**
	 * username and password are filled from SharedPreferences in onActivityCreated. category comes
	 * from the fragment arguments and selects the loader query, the action mode menu and the way
	 * cursor columns are read in each action.
	 */
	private String username = "", password = "", category = "";
	private boolean isSharedByMe = false;
	private String encryptedPassword = "";
	private String serverName = "";
	/**
	 * Non-null only while selection mode is active; onItemLongClick uses it to ignore long presses
	 * during selection, and onDestroyActionMode sets it back to null.
	 */
	public ActionMode actionMode = null;
	private View rootView = null;
	/**
	 * Boxed, but always set from the isDualPane argument, which getBoolean reads as false when it
	 * is missing. When true, changes are reported to the host through onContentChanged and items
	 * open in the detail pane instead of a new activity.
	 */
	private Boolean dualPane = null;
	ProgressBar progressBar;
	TextView loadingText;

	/**
	 * Host Activity object
	 */
	private FragmentActivity hostActivity = null;
	private ThumbnailCallbacks listener = null;
	/**
	 * The host cast to PagerState; the hide button uses it only to toggle the detail pane.
	 */
	private PagerState pagerState = null;
	/**
	 * Holds the last RestoreFilesTask started by loadListing.
	 */
	public RestoreFilesTask thumbnailTask = null;
	/**
	 * Bar that shows restore progress; tapping it opens DownloadsListActivity.
	 */
	public LinearLayout bottomProgressBar = null;
	/**
	 * Registers selected files for offline use in collectItemsForOffline; a true result from
	 * registerFile is what queues the download.
	 */
	public OfflineStore thumbnailCache = new OfflineStore();
	Activity activity = null;
	Context context;
	private String drivePath = "";
	private Dialog permissionDialog = null;
	private boolean rationaleShown = true;
	/**
	 * The full permission list for the MANAGE_STORAGE category; onRequestPermissionsResult checks
	 * each of these against the grant results.
	 */
	private String[] permissions = PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.MANAGE_STORAGE);
	/**
	 * Request code for the all-files-access request started from the save action; onActivityResult
	 * matches it and retries saveSelected once access is granted.
	 */
	public final int storageRequestCode = 457879;
	/**
	 * The action mode seen by the last menu click. It is kept so that save, delete and share can
	 * resume with it after the trusted-device screen or a permission prompt returns.
	 */
	private ActionMode unusedActionMode;
	/**
	 * Holds the loader built by onCreateLoader, which returns this field as it stands after the
	 * category checks.
	 */
	private CursorLoader cursorLoader = null;
	private GridLayoutManager gridLayoutManager = null;
	/**
	 * Set by deleteCallback when a delete returns SUCCESS and cleared on failure. onLoadFinished
	 * reads it, so an empty result after a delete closes the pane or activity instead of showing
	 * the no-files text.
	 */
	private boolean deleteSucceeded = false;

	/**
	 * Holds the ShareLinkTask started by startLinkTask and by the delayed handler.
	 */
	ShareLinkTask deleteTask;
	/**
	 * The ShareEmailTask started by startDownload. onShareCompleted reads its result message and
	 * last path, so it must be assigned before that callback fires.
	 */
	private ShareEmailTask shareTaskLauncher;
	/**
	 * The one loader id used by every init, restart and destroy call in this fragment.
	 */
	private int loaderId = 10001;
	private TextView restoreText;
	private String driveName = "";
	public int shareRequestCode = 301;

	/**
	 * Collects storage permissions that were refused with no rationale left to show;
	 * onRequestPermissionsResult sets it to null once every grant succeeds.
	 */
	private ArrayList<String> deniedPermissions = new ArrayList<>();

	/**
	 * These three flags record which action is waiting for trusted-device verification.
	 * onActivityResult for request 3023 checks saveAfterTrust first, then downloadAfterTrust, then
	 * deleteAfterTrust, and falls back to addToOffline when all are false.
	 */
	private boolean saveAfterTrust = false;
	private boolean downloadAfterTrust = false;
	private boolean deleteAfterTrust = false;
	/**
	 * Written on the worker thread in collectItemsForOffline and read on the UI thread in
	 * addToOffline, hence volatile; true picks the error toast instead of the success toast.
	 */
	private volatile boolean offlineFailed = false;
	/**
	 * Set by the share target callbacks to record the share method the user chose.
	 */
	ShareMethod shareType;
	Intent receivedIntent = null;
	TwitterAuthTask loginTask;
	private TweetTask tweetTask;
	private String tweetMessage;
	private TextView permissionText;

	/**
	 * Receives Facebook share results; only a success shows a toast, and cancel and error do
	 * nothing.
	 */
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {

		@Override
		public void onSuccess(Sharer.Result result) {
			Toast.makeText(context,
					context.getResources().getString(R.string.SUCCESS_POST_FILE),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {

		}


        @Override
        public void onError(FacebookException error) {
		}


    };

	/**
	 * Called when the fragment is first attached to its context.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// This cast runs before the try block, so a host that is not a FragmentActivity fails with
		// a plain ClassCastException rather than with the message below.
		hostActivity = (FragmentActivity) context;
		try {
			if (context != null)
				activity = (Activity) context;
			this.context = context;
			// Both casts must succeed; otherwise the exception is rethrown with the host's
			// description in its message.
			listener = (ThumbnailCallbacks) context;
			pagerState = (PagerState) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnItemSelectedListener");
		}
	}

	/**
	 * Called to do initial creation of a fragment. This is called after
	 * {@link #onAttach(Context)} and before
	 * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Registered on the application context for the download work manager's action and removed
        // in onDestroy; each broadcast updates the bottom progress bar from the restore counters.
        AppUtils.registerReceiverCompat(activity.getApplicationContext(), restoreReceiver, new IntentFilter(
                "com.dordero.android.workmanager.FilesDownloadWorkManager"));
		// Created before any view exists because onActivityResult hands every result to it.
		callbackManager = CallbackManager.Factory.create();
	}

	/**
	 * Called to have the fragment instantiate its user interface view. This
	 * will be called between {@link #onCreate(Bundle)} and
	 * {@link #onActivityCreated(Bundle)}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so layout params from the container are not applied to the
		// root view.
		rootView = inflater.inflate(R.layout.thumbnail_fragment, null);

		// These are the keys callers of newInstance must provide. getArguments is used without a
		// null check, so the fragment must be created with arguments.
		drivePath = getArguments().getString("drivepath");
		category = getArguments().getString("category");
		isSharedByMe = getArguments().getBoolean("isfromSharedByme");
		dualPane = getArguments().getBoolean("isDualPane");
		driveName = getArguments().getString("drivename");

		offlineService = new OfflineJobIntentService();


		// The adapter starts in normal mode with no cursor; onLoadFinished swaps in the loaded
		// cursor.
		adapter = new ThumbnailAdapter(context, this, category, null, isSharedByMe);
		adapter.setViewMode(UploadColumns.MODE_NORMAL);

		AutoFitRecyclerViewThumbnails recyclerView = (AutoFitRecyclerViewThumbnails) rootView.findViewById(R.id.recyclerView);
		// The layout manager is whatever the layout gives the recycler view, so it must be a
		// GridLayoutManager for this cast and for the span lookup.
		gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
		gridLayoutManager.setSpanSizeLookup(spanSizeLookup);

		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(adapter);

		progressBar = (ProgressBar) rootView.findViewById(R.id.title_progress_bar);
		loadingText = (TextView) rootView.findViewById(R.id.loading_text);

		// The spinner and loading text stay visible until onLoadFinished hides them or replaces
		// the text with no_files.
		progressBar.setVisibility(View.VISIBLE);
		loadingText.setText(getResources().getString(R.string.MESG_LOADING));
		loadingText.setVisibility(View.VISIBLE);
        final ImageButton hideButton = (ImageButton) rootView
                .findViewById(R.id.id_hide_fragment);

		bottomProgressBar = (LinearLayout) rootView
				.findViewById(R.id.bottom_progress_bar);
		bottomProgressBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(
						hostActivity.getApplicationContext(),
						DownloadsListActivity.class));
			}
		});

		restoreText = (TextView) rootView
				.findViewById(R.id.progressText);
		ImageView cancelRestore = (ImageView) rootView
				.findViewById(R.id.id_download_cancel);

		// Built once per view; permissionText is its text view.
		permissionDialog = new Dialog(hostActivity);
		permissionDialog
				.setContentView(R.layout.permission_open_settings_dialog);
		permissionText = (TextView) permissionDialog.findViewById(R.id.textView);

		cancelRestore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling a restore is routed through dialog id 22; nothing is stopped directly
				// here.
				showDialog(22);

			}
		});

		hideButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // toggleDetailPane reports whether the pane is now hidden, and the arrow icon
                // flips to match.
                if (pagerState.toggleDetailPane()) {
                    hideButton.setImageResource(R.drawable.tap_btn_right_arrow);
                } else {
                    hideButton.setImageResource(R.drawable.tap_btn_left_arrow);
                }

            }
        });


		// The bar is hidden when downloads are stopped or the pending list is null or empty, and
		// shown in every other case.
		if (AppUtils.isDownloadStopped(
				requireActivity().getApplicationContext())
				|| AppUtils.getPendingDownloads(
				requireActivity().getApplicationContext()) == null
				|| AppUtils.getPendingDownloads(
						requireActivity().getApplicationContext())
						.size() <= 0) {
			bottomProgressBar.setVisibility(View.GONE);
		} else {
			bottomProgressBar.setVisibility(View.VISIBLE);
		}

		// The hide button only appears when there is a detail pane beside the grid.
		if(dualPane) {
			hideButton.setVisibility(View.VISIBLE);
		} else {
			hideButton.setVisibility(View.GONE);

		}

		return rootView;
	}

	@Override
	public void onResult(Integer result) {
		dismissProgressDialog();
		if(result!=null) {
		// Only AUTH_SUCCESS triggers a delayed relink. Every result, including null, dismisses
		// the progress dialog first.
		if (result.intValue() == TwitterAuthenticateTask.AUTH_SUCCESS) {
			// scheduleRefresh retries the link task through handler after a delay of
			// ShareLinkTask.taskCount milliseconds.
			scheduleRefresh();
		}
		}
	}

	/**
	 * Attaches the arguments read in onCreateView: drivepath, category, isfromSharedByme,
	 * isDualPane and drivename.
	 */
	public static ThumbnailFragment newInstance(Bundle args) {
		ThumbnailFragment f = new ThumbnailFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onItemLongClick(int position, String itemname, String itemdate) {
		// A long press during selection mode is ignored; in normal view mode it starts selection.
		if (actionMode != null) {
			return;
		}
		if (adapter.getViewMode() == UploadColumns.MODE_NORMAL.intValue()) {


			startSelectionMode();

			// The put comes after startSelectionMode has cleared the map, so the long-pressed item
			// ends up as the only selection. invalidate then makes onPrepareActionMode show the
			// count, for example 1 followed by the selected string.
			adapter.selectedItems.put(position, itemname);
			adapter.notifyDataSetChanged();
			actionMode.invalidate();
		}
	}

	/**
	 * Switches the adapter to selection mode and starts the action mode
	 */
	public void startSelectionMode() {
		// The clear matters because onDestroyActionMode leaves selectedItems untouched, so the
		// previous selection would otherwise come back.
		adapter.setViewMode(UploadColumns.MODE_SELECT);
		adapter.selectedItems.clear();
		// Starting the mode calls onCreateActionMode, which picks the menu from category and the
		// configtype preference.
		actionMode = requireActivity().startActionMode(actionModeCallback);
	}

	void ensureLoggedIn() {
		// When a user_token is stored, the link can be made at once. Otherwise the fragment names
		// itself to the host as the requesting fragment, shows dialog 13 and starts
		// TwitterAuthTask, whose auth URL arrives in onAuthUrlReceived.
		if (AppPrefs.getPreferences().contains(
				"user_token")) {
			startLinkTask("", "");
		} else {
			((ActivityCallback) requireActivity())
					.setRequestingFragment(getClass().getName());
			showDialog(13);

			loginTask = new TwitterAuthTask(requireActivity(), this);
			loginTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[0]);

		}
	}

	/**
	 * Refreshes the action mode after the selection changed
	 */
	@Override
	public void refreshSelection() {
		if (actionMode != null) {
			actionMode.invalidate();
		}
	}

	/**
	 * refresh the ThumbnailActivity
	 *
	 */
	public void refreshThumbnailActivity() {
		// Only a ThumbnailContentProviderActivity host is refreshed; other hosts are left alone.
		if (activity instanceof ThumbnailContentProviderActivity) {
			((ThumbnailContentProviderActivity) activity).refreshListing();
		}
	}

	/**
	 * Callback for the selection action mode.
	 */
    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		// Read from the configtype preference each time the menu is created; "private" selects the
		// thumb_edit_actionmode_private_enc menu.
		String configType = "";
		/**
		 * Called when the user selects a contextual menu item
		 */
		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

			final ArrayList<String> failedlist = new ArrayList<String>();
			// Stored so that the trusted-device result and the storage permission result can
			// resume an action with this mode.
			unusedActionMode = mode;

			// Cleared on every click, so only a flag set by the current action is resumed when the
			// trusted-device screen returns.
			downloadAfterTrust = false;
			deleteAfterTrust = false;

			switch (item.getItemId()) {
				case R.id.id_selectall:
					selectAll(mode);
					return true;

				case R.id.id_share:

					// Sharing needs the network; without it a toast is shown and the selection
					// stays as it is.
					if (!AppUtils.isNetworkAvailable(
							requireActivity().getApplicationContext())) {
						Toast.makeText(
									requireActivity().getApplicationContext(),
									AppUtils.getNetworkErrorMessage(context),
									Toast.LENGTH_SHORT).show();
						return true;
					}
					shareSelectedItems(mode);

					return true;

				case R.id.id_delete:
					// The sync category skips the network and trusted-device checks and goes
					// straight to the delete dialog.
					if (!category.equalsIgnoreCase("sync")) {
						if (!AppUtils.isNetworkAvailable(
								requireActivity().getApplicationContext())) {
							Toast.makeText(
									requireActivity().getApplicationContext(),
									AppUtils.getNetworkErrorMessage(context),
									Toast.LENGTH_SHORT).show();
							return true;
						}

						HashMap<Integer, String> selected = adapter.selectedItems;
						if (selected != null && selected.size() > 0) {
							SharedPreferences sp = AppPrefs.getPreferences();
							// An untrusted device first asks for an OTP. Only when the callback
							// reports isOtpSent false is TrustedDeviceActivity started under
							// request code 3023, with deleteAfterTrust set so that
							// onActivityResult resumes the delete.
							if (!sp.getBoolean("isThisDeviceIPTrusted", false)) {

								AppUtils.sendTrustedDeviceOtp(requireActivity(), false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
									@Override
									public void onSendTrustedDeviceOTPTaskCompleted(boolean isOtpSent) {
										if (!isOtpSent) {

											deleteAfterTrust = true;
											saveAfterTrust = false;
											Intent intent = new Intent(requireActivity(), TrustedDeviceActivity.class);
											startActivityForResult(intent, 3023);
										}
									}

								});


							} else {

								// A trusted device goes straight to the delete dialog.
								performDelete(mode);
							}
						} else {
							AppUtils.showMessageDialog(requireActivity(),
									requireActivity().getApplicationContext(),
									getResources().getString(
											R.string.ERROR_FILE_FOLDER_SELECTED_FOR_DELETE));
						}
						return true;
					} else {

						performDelete(mode);
						return true;
					}
				case R.id.id_save:

					// Saving needs a selection and all-files access. Without access, the system
					// request is started, and onActivityResult retries with the stored mode.
					if (adapter.selectedItems.keySet().size() > 0) {

						// Check for File Manager Permission
						if(!PermissionChecker.INSTANCE.checkCategoryArray(requireActivity(), PermissionType.MANAGE_STORAGE)) {

							PermissionUtils.requestAllFilesAccess(requireActivity(), storageRequestCode);
						} else {
							saveSelected(mode);
						}
					} else {
						AppUtils.showMessageDialog(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
					}
					return true;
				case R.id.id_offline:
					if (AppUtils.isNetworkAvailable(
							requireActivity().getApplicationContext())) {

						if (adapter.selectedItems.keySet().size() > 0) {
							// The mode is finished before the work starts. onDestroyActionMode
							// leaves selectedItems intact, so collectItemsForOffline still sees
							// the selection. For example, 150 selected items exceed the limit of
							// 100, so dialog 39 is shown and the work still goes on.
							mode.finish();
							if (adapter.selectedItems.keySet().size() > 100) {
								showDialog(39);
							}
							// Non-sync categories need the trusted-device check. An untrusted
							// device returns here, and a successful verification with all three
							// flags false ends in addToOffline.
							if (!category.equalsIgnoreCase("sync")) {

								saveAfterTrust = false;
								SharedPreferences sp = AppPrefs.getPreferences();
								if (!sp.getBoolean("isThisDeviceIPTrusted", false)) {

									AppUtils.sendTrustedDeviceOtp(requireActivity(), false,
											new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
										@Override
										public void onSendTrustedDeviceOTPTaskCompleted(boolean isOtpSent) {
											if (!isOtpSent) {

												Intent intent  = new Intent(requireActivity().getApplicationContext(), TrustedDeviceActivity.class);
												startActivityForResult(intent, 3023);
											}
										}

									});

									return true;
								}
							}
							// Reached for sync files and for trusted devices.
							addToOffline();
						} else {
							AppUtils.showMessageDialog(
									requireActivity(),
									requireActivity()
											.getApplicationContext(),
									getResources()
											.getString(
													R.string.ERROR_FILES_NOT_SELECTED_OFFLINE));
						}
					} else {
						Toast.makeText(
								requireActivity().getApplicationContext(),
								AppUtils.getNetworkErrorMessage(context),
								Toast.LENGTH_SHORT).show();
					}

					return true;
				case R.id.id_menu_deselect_all:
					clearSelection(mode);
					return true;

			}
			// Menu ids not handled above are left to the caller.
			return false;
		}

		/**
		 * Called when action mode is first created.
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The sharelist category gets its own menu; a private config, shortcut and offline use
			// the private_enc menu; everything else gets the full thumbnail menu.
			mode.setTitle(R.string.MESG_SELECT_ITEM);
			int menuId;
			configType = AppPrefs.getPreferences().getString("configtype",
					"");

			MenuInflater menuInflater = requireActivity()
					.getMenuInflater();

			if (category.equalsIgnoreCase("sharelist")) {
				menuId = R.menu.sharelist_edit_actionmode;
			} else {
				if (configType.equalsIgnoreCase("private")
						|| category
						.equalsIgnoreCase("shortcut")
						|| category
						.equalsIgnoreCase("offline")) {
					menuId = R.menu.thumb_edit_actionmode_private_enc;
				} else {
					menuId = R.menu.thumb_edit_actionmode;
				}

			}

			menuInflater.inflate(menuId, menu);

			return true;
		}

		/**
		 * Called when an action mode is about to be exited
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Restore the state of the adapter and the widgets associated with
			// it

			rootView.setSelected(false);
			// Clearing the field lets onItemLongClick start selection again; the selection map
			// itself is not cleared here.
			actionMode = null;
			// The adapter returns to normal mode, so its rows redraw without selection state.
			adapter.setViewMode(UploadColumns.MODE_NORMAL);
			adapter.notifyDataSetChanged();
			// When the mode ends, the bottom bar is shown only if downloads are not stopped and
			// some are pending, and hidden in every other case.
			if (!AppUtils.isDownloadStopped(requireActivity()
					.getApplicationContext())) {
				ArrayList<String> pending = AppUtils
						.getPendingDownloads(requireActivity()
								.getApplicationContext());
				if (pending != null && pending.size() > 0) {
					bottomProgressBar
							.setVisibility(View.VISIBLE);
					return;
				}
			}
			bottomProgressBar.setVisibility(View.GONE);

		}

		/**
		 * Called each time the action mode is shown. Always called after
		 * onCreateActionMode.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// update the title
			if (adapter.selectedItems.size() == 0) {
				// With nothing selected the title asks for a selection; otherwise it shows the
				// count, so three items give "3 " followed by the selected string.
				mode.setTitle(R.string.MESG_SELECT_ITEM);
			} else {
				mode.setTitle(adapter.selectedItems.size() + " "
						+ getResources().getString(R.string.selected));
			}

			MenuItem item = menu.findItem(R.id.id_offline);
			// Files already listed in an offline category cannot be made offline again, so that
			// item is hidden; startsWith also matches any category that begins with "offline".
			if (category.startsWith("offline")) {

				item.setVisible(false);
			}

			return true;
		}
	};

	/**
	 * method to create offline in background thread
	 */
	private void addToOffline() {
		// Collection walks the cursor and registers each file on a plain worker thread; UI updates
		// are posted back through runOnUiThread.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				collectItemsForOffline();

				if (requireActivity() != null) {
					requireActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// On the UI thread the "dialog" fragment is closed, the grid is
							// redrawn, the loader restarts, and offlineFailed picks the toast.
							dismissProgressDialog();
							adapter.notifyDataSetChanged();
							try {
								if (requireActivity() != null) {


									requireActivity().getSupportLoaderManager()
											.restartLoader(loaderId, null,
													ThumbnailFragment.this);
									Toast.makeText(requireActivity().getApplicationContext(), offlineFailed ? R.string.ERROR_EXCEPTION : R.string.FILES_ADDED_TO_OFFLINE, Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// In dual pane the host also refreshes its list.
							if (dualPane) {

								listener.onContentChanged("");

							}

						}
					});

				}
			}
		});
		t.start();


	}
	/**
	 * Collecting Offline items on the selected list
	 */
	private void collectItemsForOffline() {

		// An exception for any item sets offlineFailed and skips the rest of the selection.
		try {
			saveAfterTrust = false;
			offlineFailed = false;
			String filename = "";
			String refFolder = "";
			String isFromSyncQuery = "";
			String deviceServerID = "";
			String isshortcut = "";
			HashMap<String, String> values = new HashMap<String, String>();
			// The keys of selectedItems are cursor positions. moveToPosition returns false for a
			// position past the cursor's end, and that row's columns are then not read.
			Set<Integer> idSet = adapter.selectedItems.keySet();
			Cursor cursor = adapter.getCursor();

			Iterator<Integer> it = idSet.iterator();
			while (it.hasNext()) {

				if (cursor.moveToPosition(it.next())) {

					filename = cursor.getString(cursor
							.getColumnIndex("filename"));
					refFolder = cursor.getString(cursor
							.getColumnIndex("referencefolder"));
					// Each category reads the sync and device columns differently. Shortcut and
					// search read issyncthumb and take device_id_byserver only when it is not "1";
					// gallery is always non-sync; sync is always "1"; offline categories read
					// isfromsync. The values map comes from the AppUtils detail lookup for the
					// category.
					if (category.equalsIgnoreCase("shortcut")) {
						isFromSyncQuery = cursor
								.getString(cursor
										.getColumnIndex("issyncthumb"));
						if (!isFromSyncQuery.equals("1")) {
							deviceServerID = cursor
									.getString(cursor
											.getColumnIndex("device_id_byserver"));
						}
						values = AppUtils.getShortcutFileDetails(
								filename, refFolder, requireActivity()
										.getApplicationContext(),
								isFromSyncQuery);
						isshortcut = "1";

					} else if (category.equalsIgnoreCase("gallery")) {
						deviceServerID = cursor.getString(cursor
								.getColumnIndex("device_id_byserver"));
						isshortcut = cursor.getString(cursor
								.getColumnIndex("isshortcut"));
						isFromSyncQuery = "0";
						values = AppUtils.getFileDetails(
								filename, refFolder, requireActivity()
										.getApplicationContext(), "0");

					} else if (category.equalsIgnoreCase("sync")) {
						isshortcut = cursor.getString(cursor
								.getColumnIndex("isshortcut"));
						values = AppUtils.getFileDetails(
								filename, refFolder, requireActivity()
										.getApplicationContext(), "1");
						isFromSyncQuery = "1";
					} else if (category.equalsIgnoreCase("search")) {
						isFromSyncQuery = cursor
								.getString(cursor
										.getColumnIndex("issyncthumb"));
						if (!isFromSyncQuery.equals("1")) {
							deviceServerID = cursor
									.getString(cursor
											.getColumnIndex("device_id_byserver"));
						}
						isshortcut = cursor.getString(cursor
								.getColumnIndex("isshortcut"));
						values = AppUtils.getSearchFileDetails(filename,
								refFolder, requireActivity()
										.getApplicationContext());
					} else if (category.startsWith("offline")) {
						isFromSyncQuery = cursor
								.getString(cursor
										.getColumnIndex("isfromsync"));
						if (!isFromSyncQuery.equals("1")) {
							deviceServerID = cursor
									.getString(cursor
											.getColumnIndex("device_id_byserver"));
						}
					}
				}

				// A download is queued only for files that registerFile accepts. Sync files are
				// queued with true and no device id; other files are queued with false and the
				// row's device id.
				if (thumbnailCache.registerFile(
						requireActivity().getApplicationContext(), values,
						isshortcut, isFromSyncQuery)) {
					if (isFromSyncQuery.equals("1")) {
						offlineService
								.queueDownload(requireActivity().getApplicationContext(), refFolder, filename, true, "");
					} else
						offlineService.queueDownload(requireActivity().getApplicationContext(), refFolder, filename, false, deviceServerID);
				}
			}
		} catch (Exception e) {
			offlineFailed = true;
			e.printStackTrace();
		}
	}

	/* Share Twitter and Facebook plugin */

	private void startLinkTask(String canview, String shareoption) {

		// Shows dialog 11, then runs ShareLinkTask with the view permission and share option as
		// its two string parameters and this fragment as its listener.
		showDialog(11);

		deleteTask = new ShareLinkTask(requireActivity(), this, false);
		deleteTask
				.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{canview, shareoption});
	}

	/**
	 *
	 * Scheduling refresh
	 */
	public void scheduleRefresh() {
		// sendEmptyMessageDelayed takes milliseconds, so ShareLinkTask.taskCount is used as the
		// delay before handler runs.
		handler.sendEmptyMessageDelayed(0, ShareLinkTask.taskCount);
	}

	/**
	 * Any message, whatever its what value, repeats startLinkTask with empty parameters; it uses
	 * hostActivity because it can run after a delay.
	 */
	Handler handler = new  Handler() {

		@Override
		public void handleMessage(Message msg) {
			showDialog(11);

			deleteTask = new ShareLinkTask(hostActivity, ThumbnailFragment.this, false);
			deleteTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{"", ""});
		}
	};

	/**
	 * Broadcast receiver to update downloading progress for files
	 */
	private BroadcastReceiver restoreReceiver = new BroadcastReceiver() {

		// Stopped downloads hide the bar. A positive total shows it with restoring_file, current,
		// of, total and dots, where a current count of 0 is shown as 1: counts of 0 and 4 read
		// restoring_file 1 of 4 followed by dots. Any other total hides the bar and resets both
		// counters to 0.
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				if (AppUtils
						.isDownloadStopped(hostActivity
								.getApplicationContext())) {

					bottomProgressBar.setVisibility(View.GONE);
				}
				else if (AppUtils.getRestoreTotalCount(context) > 0 ) {
				bottomProgressBar
						.setVisibility(View.VISIBLE);
				int total = AppUtils
						.getRestoreTotalCount(context);
				int current = AppUtils.getRestoreCurrentCount(context);
				if (current == 0)
					current = 1;
				if (total == 0) {
					restoreText.setText(getResources().getString(
							R.string.MESG_RESTORING));
				} else {
					restoreText.setText(getResources().getString(
							R.string.restoring_file)
							+ current
							+ getResources().getString(
							R.string.of)
							+ total
							+ getResources().getString(
							R.string.dots));
				}
			}

			else {
				bottomProgressBar.setVisibility(View.GONE);
					AppUtils.setRestoreCounts(context, 0, 0);

			}
			} catch (Exception e) {
				// Any exception is printed, and that broadcast changes nothing further.
				e.printStackTrace();
			}

		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Credentials are read from preferences each time the activity is created. A non-empty
		// encpassword is decrypted, and a null or empty result becomes "".
		SharedPreferences sp = AppPrefs.getPreferences();
		username = sp.getString("username", username);
		password = sp.getString(
				"password", password);
		serverName = sp.getString("servername",
				serverName);
		encryptedPassword = sp.getString(
				"encpassword", encryptedPassword);
		if ((encryptedPassword != null)
				&& (!encryptedPassword
				.equalsIgnoreCase("")))
			encryptedPassword = AppUtils.decryptPassword(
					requireActivity().getApplicationContext(), encryptedPassword);

		if (encryptedPassword == null

				|| encryptedPassword.equals(""))
			encryptedPassword = "";
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// The existing loader is destroyed and a new one is started, so onCreateLoader runs again
		// with the current category and path; initLoader alone would reuse the old loader.
		super.onResume();

		// Reinitializing loader if exists
		Loader<Cursor> loader = requireActivity().getSupportLoaderManager()
				.getLoader(loaderId);

		if (loader != null) {

			requireActivity().getSupportLoaderManager().destroyLoader(loaderId);

		}
		requireActivity().getSupportLoaderManager().initLoader(loaderId, null,
				this);
		// Same bar logic as the receiver, but the bar is shown whenever the pending list is
		// non-empty, without checking whether downloads are stopped.
		if (AppUtils.getPendingDownloads(
				requireActivity().getApplicationContext()) != null
				&& AppUtils.getPendingDownloads(
				requireActivity().getApplicationContext()).size() > 0) {
			bottomProgressBar
					.setVisibility(View.VISIBLE);
			int total = AppUtils
					.getRestoreTotalCount(hostActivity
							.getApplicationContext());
			int current = AppUtils
					.getRestoreCurrentCount(hostActivity
							.getApplicationContext());
			if (current == 0)
				current = 1;
			if (total == 0) {
				restoreText.setText(getResources().getString(R.string.MESG_RESTORING));
			} else {
				restoreText.setText(getResources()
						.getString(R.string.restoring_file)
						+ current
						+ getResources().getString(R.string.of)
						+ total
						+ getResources().getString(
						R.string.dots));
			}
		} else {
			bottomProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Facebook SDK results are forwarded before this fragment's own codes are checked.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		// This branch tests the result code, not the request code: 1001 with isDeleted true
		// reloads the grid.
		if (resultCode == 1001) {
			if (data.getBooleanExtra("isDeleted", false) && requireActivity() != null) {

				requireActivity().getSupportLoaderManager()
						.restartLoader(loaderId, null, this);
			}
		} else if (resultCode == 331) {
			if (data == null)
				return;
			String result = data.getStringExtra("Result");
			if (result == null) {

				AppUtils.showMessageDialog(requireActivity(), context,
						context.getResources().getString(
								R.string.ERROR_EXCEPTION));
				return;
			}
			if (result != null
					&& result.equalsIgnoreCase("SUCCESS")) {
				showShareSuccessDialog();
			} else if (result != null
					&& result
					.toLowerCase()
					.contains(
							"invalid username or password")
					|| result.equalsIgnoreCase("INVALID PASSWORD")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailContentProviderFragment - > onActivityResult() :: " + result);
				AppUtils.deleteAllData(context);
				AppUtils.showSessionErrorMessage(
						context,
						requireActivity()
								.getResources()
								.getString(
										R.string.ERROR_PASSWORD_CHANGE));
			} else if (result.contains("INVALID SERVER ADDRESS")) {
				AppUtils
						.showMessageDialog(requireActivity(),
								context,
								requireActivity()
										.getResources()
										.getString(
												R.string.ERROR_INVALID_SERVER));

			} else if (result
					.contains("ACCOUNT NOT YET CONFIGURED")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailContentProviderFragment - > onActivityResult() 1:: " + result);
				AppUtils.deleteAllData(context);
				AppUtils.showSessionErrorMessage(
						context,
						requireActivity()
								.getResources()
								.getString(
										R.string.accountnotyetconfigured));
			} else if (result
					.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailContentProviderFragment - > onActivityResult() 2:: " + result);
				AppUtils.deleteAllData(context);
				AppUtils.showSessionErrorMessage(
						context,
						requireActivity()
								.getResources()
								.getString(
										R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (result
					.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				AppUtils.showAlertDialog(requireActivity(), context, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if (!result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				if (!result.equalsIgnoreCase(""))
					AppUtils.showMessageDialog(requireActivity(), context, result);
			} else  {
				AppUtils.showMessageDialog(requireActivity(), context, getResources().getString(R.string.server_error_connection_msg));
			}
		}else if (requestCode == 3023) {
			if (data == null)
				return;
			String response = data.getStringExtra("VerifyTrustedDeviceOTPTaskResponse");

			if (response != null && response.equals("SUCCESS")) {
				if (!saveAfterTrust) {
					if (downloadAfterTrust) {
						shareSelected();
					}
					else if (deleteAfterTrust) {
						performDelete(unusedActionMode);
					}
					else {
						addToOffline();
					}
				}
				else {
						saveSelected(unusedActionMode);
				}

			}

		}
		else if (requestCode == storageRequestCode) {
			// After the all-files-access screen returns, the permission is checked again instead
			// of relying on the result code.
			if (!PermissionUtils.hasAllFilesPermission(context)) {
				PermissionUtils.showPermissionDeniedDialog(requireActivity(), requestCode, true);
			} else {
				saveSelected(unusedActionMode);
			}
		}
	}


	@Override
	public void onTargetChosen(Intent target) {
		// The chooser dialog is closed first. A target name containing facebook switches shareType
		// to POST_ON_WALL, and the chosen sharecanview and sharepassword become the link task's
		// parameters; the name extra must be present.
		dismissLoadingDialog();
		receivedIntent = target;
		Bundle extras = target.getExtras();
		String targetName = extras.getString("name");
		if (targetName.contains("facebook")) {
			shareType = ShareMethod.POST_ON_WALL;
		}
		String sharecanview = extras.getString("sharecanview");
		String sharepassword = extras.getString("sharepassword");

		startLinkTask(sharecanview, sharepassword);

	}

	/**
	 * method for show the selected files for online share (post on wall,
	 * tweet.....
	 */
	void shareSelectedItems(final ActionMode mode) {

		if (adapter.selectedItems.size() > 0) {
			// A share needs between 1 and 500 items; 501 or more show the limit message, and no
			// entries are built.
			if (adapter.selectedItems.size() > 500) {
				AppUtils
						.showMessageDialog(requireActivity(),
								requireActivity().getApplicationContext(),
								requireActivity()
										.getApplicationContext()
										.getResources()
										.getString(
												R.string.share_files_limit_message));
			} else {
				Set<Integer> idSet = adapter.selectedItems.keySet();
				String itemname = "";
				String referencefolder = "";
				String sourcepath = "";

				String versionid = "";
				String isChecked = "0";
				String refrencependingshare = "";
				Cursor cursor = adapter.getCursor();
				FileEntry fimOld = null;
				// The history list is reset before each share, then filled with one FileEntry per
				// selected row.
				FileListCache.setHistoryItems(null);
				Iterator<Integer> it = idSet.iterator();
				while (it.hasNext()) {
					if (cursor.moveToPosition(it.next())) {
						itemname = cursor
								.getString(cursor
										.getColumnIndex("filename"));
						referencefolder = cursor
								.getString(cursor
										.getColumnIndex("referencefolder"));
						// Builds the full path without doubling the separator: "/Photos" and
						// "a.jpg" give "/Photos/a.jpg", while "/" and "a.jpg" give "/a.jpg".
						if (referencefolder.endsWith("/")) {
							sourcepath = referencefolder + itemname;
						} else {
							sourcepath = referencefolder + "/" + itemname;
						}
						// Every category reads version. issyncthumb or isfromsync decides whether
						// the row counts as sync, and non-sync rows also carry device_id_byserver.
						if (category.equalsIgnoreCase("shortcut")) {
							isChecked = cursor
									.getString(cursor
											.getColumnIndex("issyncthumb"));
							if (isChecked.equals("1")) {
								versionid = cursor
										.getString(cursor
												.getColumnIndex("version"));
							} else {
								versionid = cursor
										.getString(cursor
												.getColumnIndex("version"));
								refrencependingshare = cursor
										.getString(cursor
												.getColumnIndex("device_id_byserver"));
							}
						} else if (category
								.equalsIgnoreCase("gallery")) {
							refrencependingshare = cursor
									.getString(cursor
											.getColumnIndex("device_id_byserver"));
							versionid = cursor
									.getString(cursor
											.getColumnIndex("version"));
							isChecked = "0";
						} else if (category
								.equalsIgnoreCase("sync")) {
							versionid = cursor
									.getString(cursor
											.getColumnIndex("version"));
							isChecked = "1";
						} else if (category
								.equalsIgnoreCase("search")) {
							isChecked = cursor
									.getString(cursor
											.getColumnIndex("issyncthumb"));
							if (isChecked.equals("1")) {
								versionid = cursor
										.getString(cursor
												.getColumnIndex("version"));
							} else {
								versionid = cursor
										.getString(cursor
												.getColumnIndex("version"));
								refrencependingshare = cursor
										.getString(cursor
												.getColumnIndex("device_id_byserver"));
							}
						} else if (category
								.startsWith("offline")) {
							isChecked = cursor.getString(cursor
									.getColumnIndex("isfromsync"));
							if (isChecked.equals("1")) {
								versionid = cursor
										.getString(cursor
												.getColumnIndex("version"));
							} else {
								versionid = cursor
										.getString(cursor
												.getColumnIndex("version"));
								refrencependingshare = cursor
										.getString(cursor
												.getColumnIndex("device_id_byserver"));
							}
						}
					}
					// Each entry is typed "file" with the flag "Y", and isChecked carries the sync
					// flag.
					fimOld = new FileEntry(
							sourcepath,
							"file", itemname, "Y",
							versionid, isChecked,
							refrencependingshare);
					FileListCache.getHistoryItems()
							.add(fimOld);
				}

				// shareSelected either starts the trusted-device check or the share task; the mode
				// is finished only after the entries are built.
				shareSelected();
				mode.finish();
			}
		} else {
			AppUtils
					.showMessageDialog(requireActivity(),
							requireActivity().getApplicationContext(),
							getResources()
									.getString(
											R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_SHARE));
		}

	}

	/* End Share Twitter and Facebook plugin */
	/*----------------------------------------------------------------------------------*/
	/**
	 * Select all the files on the list
	 */
	public void selectAll(ActionMode mode) {
		// Walks the adapter rows, skips headers, and stores each thumbnail under its cursor
		// position, the same key the actions use to read rows back.
		for (int i = 0; i < adapter.getItemCount(); i++) {
			boolean isHeader = adapter.isHeaderPosition(i);
			if (isHeader) {
				continue;
			} else {
				int position = adapter.toCursorPosition(i);
				adapter.selectedItems.put(position, "");
			}
		}
		adapter.notifyDataSetChanged();
		// A null mode is allowed; the title is refreshed only when a mode is given.
		if (mode != null) {
			mode.invalidate();
		}
	}
	/**
	 * Clear all selected files
	 *
	 */
	public void clearSelection(ActionMode mode) {

		adapter.selectedItems.clear();

		adapter.notifyDataSetChanged();
		if (mode != null) {
			mode.invalidate();
		}
	}

	@Override
	public void onUrlReceived(String status) {
		try {
			dismissOperationDialog();
			// A SUCCESS status in dual pane also asks the host to refresh its list; other statuses
			// only close the dialog.
			if (status.equalsIgnoreCase("SUCCESS") && dualPane) {
				listener.onContentChanged("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Creates the loader for the current category
	 */
	@Override
	public Loader<Cursor> onCreateLoader(final int id,
			final Bundle args) {
		try {
			// Each category queries its own provider URI and keeps only rows that have a
			// thumbnail. sqlEscapeString quotes the values, so a drivePath of /Photos gives
			// referencefolder='/Photos' AND hasthumbnail='Y'.
			if (category.equalsIgnoreCase("gallery")) {
				String selection = "referencefolder=" + DatabaseUtils.sqlEscapeString(drivePath) + " AND hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
				cursorLoader = new CursorLoader(context, MyIDriveOnlineProvider.fileInfoUri, null, selection, null, "capturedate DESC");
			}
		else if(category.equalsIgnoreCase("sync")) {
				String selection = "referencefolder=" + DatabaseUtils.sqlEscapeString(drivePath) + " AND hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
				cursorLoader = new CursorLoader(context, MyIDriveOnlineProvider.SYNC_URI, null, selection, null,  "capturedate DESC");
			}
		else if(category.equalsIgnoreCase("offline")) {
				// Offline and shortcut rows sort by filename ignoring case, search and sharelist
				// rows by file type and then name, and gallery and sync rows by capture date,
				// newest first.
				String selection = "hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
            cursorLoader = new CursorLoader(context, MyIDriveOnlineProvider.OFFLINE_URI, null, selection, null, "filename COLLATE NOCASE");
			}
		else if(category.equalsIgnoreCase("shortcut")) {
				String selection = "hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
            cursorLoader = new CursorLoader(context, MyIDriveOnlineProvider.SHORTCUT_URI, null, selection, null, "filename COLLATE NOCASE ASC");
		} else if (category.equalsIgnoreCase("search")) {
				String selection = "hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
            cursorLoader = new CursorLoader(context, MyIDriveOnlineProvider.SEARCH_URI, null, selection, null, "filetype ,filename COLLATE NOCASE ASC");
		} else if (category != null && category.equalsIgnoreCase("sharelist")) {
				String selection = "refrencepathshare=" + DatabaseUtils.sqlEscapeString(drivePath) + " AND hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");

            cursorLoader = new CursorLoader(context, MyIDriveOnlineProvider.SHARELIST_URI, null, selection, null, "filetype ,filename COLLATE NOCASE ASC");

		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursorLoader;

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader,
			Cursor cursor) {
		// A non-empty cursor replaces the adapter's cursor and hides the loading text and spinner.
		if (cursor != null && cursor.getCount() > 0) {
			loadingText.setText("");
			loadingText.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			adapter.swapCursor(cursor);
			adapter.notifyDataSetChanged();
		} else {
			// After a successful delete, an empty result closes the view. In dual pane the host
			// refreshes and then, on a posted message, runs onContentEmpty; in single pane the
			// activity finishes.
			if (deleteSucceeded) {

				if (cursor.getCount() == 0) {
					if (dualPane) {
						listener.onContentChanged("");
						Handler h = new Handler();
						Runnable r = new Runnable() {
							public void run() {
								listener.onContentEmpty();
							}
						};
						h.post(r);
					} else {
						requireActivity().finish();
					}
					return;
				} else {
					if(dualPane)
						listener.onContentChanged("");
					else
						return;
					loadingText.setText("");
					loadingText.setVisibility(View.GONE);
				}
			} else {
				// Without a preceding successful delete, an empty result shows the no_files text.
				loadingText.setText(R.string.no_files);
				loadingText.setVisibility(View.VISIBLE);
			}
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	void showShareDialog(Bundle bundle) {
		// Any fragment tagged "dialog" is removed in the same transaction that shows the chooser,
		// so only one stays. The chooser gets this fragment as its target with request code 4000.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ShareTargetFragment tf = new ShareTargetFragment();
		tf.setArguments(bundle);
		tf.setTargetFragment(this, 4000);
		tf.show(ft, "dialog");
	}

	/**
	 * Opens the authorization dialog for the given url
	 */
	void showAuthDialog(Bundle bundle) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		// The auth dialog takes the url from the bundle and reuses the "dialog" tag.
		new TwitterAuthDialog(requireActivity(), this, bundle.getString("url")).show(ft, "dialog");
	}

	@Override
	public void onAuthUrlReceived(String url) {
		// The progress dialog is closed before the auth dialog opens.
		dismissProgressDialog();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		showAuthDialog(bundle);
	}

	/**
	 * Copy public link
	 */
	@Override
	public void onCopyPublicLink() {
		// Copying the link goes straight to the link task with empty parameters.
		shareType = ShareMethod.COPY_PUBLIC_LINK;
		startLinkTask("", "");
	}
	/**
	 * Normal share
	 */

	@Override
	public void onShareNormal() {


		shareType = ShareMethod.NORMAL_SHARE;
		// Normal sharing opens the target chooser with canview "NO" and an empty password.
		openShareDialog("NO", "");
	}

	@Override
	public void onTweet() {
		shareType = ShareMethod.TWEET;
		// Tweeting needs a login; ensureLoggedIn either starts the link task or the auth flow.
		ensureLoggedIn();
	}

	@Override
	public void onPostOnWall() {
		shareType = ShareMethod.POST_ON_WALL;
		startLinkTask("", "");
	}

	/**
	 * Open Share dialog
	 */
	public void openShareDialog(String sharecanview, String sharepassword) {
		Bundle bundle = new Bundle();

		bundle.putString("mimetype",
				"text/*");
		bundle.putString("mail", "yes");
		bundle.putString("share", "yes");
		bundle.putString("sharecanview", sharecanview);
		bundle.putString("sharepassword", sharepassword);

		showShareDialog(bundle);
	}

    public SelectionInfo buildShareInfo() {
        final SelectionInfo info = new SelectionInfo();
        // isMultiple is true only when more than one item is selected, so a single item gives
        // false; the type is always "file".
        info.isMultiple = this.adapter.selectedItems.size() > 1;
        info.fileType = "file";
        return info;
    }

	@Override
	public void onShareCompleted(String[] failed,
			final int shared,final boolean folderShared,
			final boolean fileShared) {
		// A null result message ends here with only the dialog closed.
		dismissProgressDialog();

		String status = shareTaskLauncher.getResultMessage();
		if (status == null)
			return;

		// On SUCCESS the task's last path becomes the link placed in the share chooser's text.
		if (status.equalsIgnoreCase("SUCCESS")) {
				String enclosedfilesPath = shareTaskLauncher
						.getLastPath();
				shareTaskLauncher
						.getName();
				shareTaskLauncher
						.getType();
				shareTaskLauncher
						.getShareId();
				shareTaskLauncher
						.getPrefix();
				shareItems(
						requireActivity().getApplicationContext(),
						enclosedfilesPath, shared,
						folderShared, fileShared);
		}

		else if (status
				.toLowerCase()
				.contains("invalid username or password")
				|| status.equalsIgnoreCase("INVALID PASSWORD")) {
			// These session errors wipe local data before the message is shown.
			AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailContentProviderFragment - > onShareTaskCompleted() :: " + status);
			AppUtils.deleteAllData(requireActivity());
			AppUtils.showSessionErrorMessage(
					requireActivity()
							.getApplicationContext(),
					getResources()
							.getString(
									R.string.ERROR_PASSWORD_CHANGE));
		} else if (status
				.contains("ACCOUNT NOT YET CONFIGURED")) {
			AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailContentProviderFragment - > onShareTaskCompleted() 1:: " + status);
			AppUtils.deleteAllData(requireActivity());
			AppUtils.showSessionErrorMessage(
					requireActivity()
							.getApplicationContext(),
					requireActivity()
							.getResources()
							.getString(
									R.string.accountnotyetconfigured));
		} else if (status
				.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailContentProviderFragment - > onShareTaskCompleted() 2:: " + status);
			AppUtils.deleteAllData(requireActivity());
			AppUtils.showSessionErrorMessage(
					requireActivity()
							.getApplicationContext(),
					requireActivity()
							.getResources()
							.getString(
									R.string.MSG_AUTHEHTICATION_FAILED));
		} else if (status.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
			AppUtils.showAlertDialog(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		} else if (status.equalsIgnoreCase(getResources()
				.getString(
						R.string.server_error_connection_msg))) {
			// A connection error is shown with the app's own string; any other non-empty status is
			// shown as it is.
			AppUtils.showMessageDialog(requireActivity(), requireActivity().getApplicationContext(),
					getResources()
							.getString(
									R.string.server_error_connection_msg));
		} else {
			if (!status.equalsIgnoreCase(""))
				AppUtils.showMessageDialog(requireActivity(),
						requireActivity()
								.getApplicationContext(),
						status);
		}
	}

	@Override
	public void onTweetComposed(String message) {
		tweetMessage = message;
		// Removes a space followed by a newline, so "Hi \nthere" becomes "Hi there". A message
		// that is blank after trimming posts nothing.
		String temp = tweetMessage.replace(" \n", " ");
		tweetMessage = temp;
		if (tweetMessage.trim().length() > 0) {
			dismissProgressDialog();
			// The previous dialog is closed, dialog 13 is shown, and TweetTask reports back
			// through onTweetFinished.
			showDialog(13);
			tweetTask = new TweetTask(requireActivity(), this);
			tweetTask.executeOnExecutor(BackgroundTask.EXECUTOR,
					new String[]{tweetMessage});

		}
	}

	/**
	 * Show Tweet Post finished dialog action callback
	 *
	 */
	@Override
	public void onTweetFinished() {

		dismissProgressDialog();

		// A null result shows nothing. "Authenticate" restarts the login flow, and "retweet" shows
		// the message between THE_TWEET and CAN_NOT_SENT. Any other result is shown as it is when
		// the network is up, or replaced by the network error text when it is down.
		String result = tweetTask.getResultStatus();
		if (result != null) {
			if (result.equalsIgnoreCase("SUCCESS")) {
				AppUtils
						.showMessageDialog(requireActivity(),
								requireActivity()
										.getApplicationContext(),
								getResources()
										.getString(
												R.string.SUCCESS_TWEET));
			} else if (result.equalsIgnoreCase("Authenticate")) {
				ensureLoggedIn();
			} else if (result.equalsIgnoreCase("retweet")) {

				AppUtils
						.showAlertDialog(requireActivity(),
								requireActivity(),
								context.getResources().getString(
										R.string.THE_TWEET)
										+ tweetMessage
										+ context.getResources().getString(
												R.string.CAN_NOT_SENT));
			} else {
				if (AppUtils.isNetworkAvailable(requireActivity()))
					AppUtils.showMessageDialog(
							requireActivity(),
							requireActivity()
									.getApplicationContext(),
							result);
				else
					AppUtils.showMessageDialog(
							requireActivity(),
							requireActivity()
									.getApplicationContext(),
							AppUtils.getNetworkErrorMessage(context));
			}
		}
	}

	/**
	 * Dismiss the progress dialog
	 */
	public void dismissProgressDialog() {
		// Looks up the fragment tagged "dialog" in this fragment's fragment manager. A missing one
		// is skipped, and any exception, such as a ClassCastException when the tag holds something
		// other than a DialogFragment, is swallowed.
		try {
			DialogFragment dialog = (DialogFragment) getFragmentManager()
					.findFragmentByTag("dialog");
			if (dialog != null)
				dialog.dismiss();
		} catch (Exception e) {
		}
	}

	public void dismissLoadingDialog() {
		try {
			// Same lookup and error handling as dismissProgressDialog.
			DialogFragment dialog = (DialogFragment) getFragmentManager()
					.findFragmentByTag("dialog");
			if (dialog != null)
				dialog.dismiss();
		} catch (Exception e) {
		}
	}

	public void dismissOperationDialog() {
		try {
			// Uses the host activity's support fragment manager, the one where showDialog adds its
			// dialogs.
			DialogFragment dialog = (DialogFragment) hostActivity
					.getSupportFragmentManager().findFragmentByTag("dialog");
			if (dialog != null)
				dialog.dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the share success dialog
	 */
	private void showShareSuccessDialog() {
		// A dialog with no title and a transparent background that closes on back or on a touch
		// outside it.
		final Dialog d = new Dialog(requireActivity());
		View v = getLayoutInflater().inflate(
				R.layout.collaborator_share_success_dialog, null);
		d.setCancelable(true);
		d.setCanceledOnTouchOutside(true);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		d.setContentView(v);
		d.show();
	}

	/**
	 * Deletes the selected files
	 */
	public void deleteSelected() {
		// Splits the selection into sync and non-sync paths by the sync flag read for each
		// category, then deletes each group with its own DeleteFilesTask, flagged "1" for sync and
		// "0" otherwise. Both tasks report to deleteCallback, and dialog 5 is shown before they
		// start.
		Set<Integer> idSet = adapter.selectedItems.keySet();
		String itemname = "";
		String referencefolder = "";
		String sourcepath = "";
		String refrencePendingShare = "";
		String issyncthumb = "0";
		List<String> filelist = new ArrayList<String>();
		List<String> filelistsync = new ArrayList<String>();
		Cursor cursor = adapter.getCursor();
		for (Integer id : idSet) {
			if (cursor.moveToPosition(id)) {
				itemname = cursor.getString(cursor
						.getColumnIndex("filename"));
				referencefolder = cursor.getString(cursor
						.getColumnIndex("referencefolder"));
				// Same path join as in sharing: a folder that ends in a slash does not get a
				// second one.
				if (referencefolder.endsWith("/")) {
					sourcepath = referencefolder + itemname;
				} else {
					sourcepath = referencefolder + "/" + itemname;
				}
				if (category.equalsIgnoreCase("shortcut")) {
					issyncthumb = cursor.getString(cursor
							.getColumnIndex("issyncthumb"));
					if (!issyncthumb.equals("1")) {
						refrencePendingShare = cursor
								.getString(cursor
										.getColumnIndex("device_id_byserver"));

					}
				} else if (category.equalsIgnoreCase("gallery")) {
					refrencePendingShare = cursor.getString(cursor
							.getColumnIndex("device_id_byserver"));
					issyncthumb = "0";
				} else if (category.equalsIgnoreCase("sync")) {
					issyncthumb = "1";
				} else if (category.equalsIgnoreCase("search")) {
					issyncthumb = cursor.getString(cursor
							.getColumnIndex("issyncthumb"));
					if (!issyncthumb.equals("1")) {
						refrencePendingShare = cursor
								.getString(cursor
										.getColumnIndex("device_id_byserver"));

					}
				} else if (category.startsWith("offline")) {
					issyncthumb = cursor.getString(cursor
							.getColumnIndex("isfromsync"));
					if (!issyncthumb.equals("1")) {
						refrencePendingShare = cursor
								.getString(cursor
										.getColumnIndex("device_id_byserver"));

					}
				}
				if (issyncthumb.equals("1")) {
					filelistsync.add(sourcepath);
				} else
					filelist.add(sourcepath);
			}

		}
		String[] resultArrayfiles = new String[filelist.size()];
		resultArrayfiles = filelist.toArray(resultArrayfiles);

		String[] resultArrayfilessync = new String[filelistsync.size()];
		resultArrayfilessync = filelistsync.toArray(resultArrayfilessync);

		showDialog(5);
		// An empty group starts no task, so a selection of only sync files runs a single task.
		if (resultArrayfiles.length > 0) {
			new DeleteFilesTask(requireActivity().getApplicationContext(),
					deleteCallback, "0", refrencePendingShare).executeOnExecutor(BackgroundTask.EXECUTOR,
					new String[][]{resultArrayfiles});

		}
		if (resultArrayfilessync.length > 0) {
			new DeleteFilesTask(requireActivity().getApplicationContext(),
					deleteCallback, "1", "").executeOnExecutor(BackgroundTask.EXECUTOR,
					new String[][]{resultArrayfilessync});

		}

	}

    /**
     * Passed to both DeleteFilesTasks; result is compared with equalsIgnoreCase and equals, so it
     * must not be null.
     */
    ShareResultCallback deleteCallback = new ShareResultCallback() {

		@Override
		public void onSharedItems(String result,
								  ArrayList<String> paths, String deviceId,
								  boolean isSync) {
			dismissOperationDialog();

			if (result.equalsIgnoreCase("SUCCESS")) {
				deleteSucceeded = true;
				// A sync delete sends notification 1004, through PushNotifier when no
				// syncWebSocketServerName is stored and through the WebSocketManager controller
				// otherwise.
				if (category.equals("sync")) {
					SharedPreferences prefs = AppPrefs.getPreferences();
					String servername = prefs.getString("syncWebSocketServerName", "");
					if (servername.isEmpty()) {
						new PushNotifier(
								requireActivity().getApplicationContext())
								.execute(new String[]{"",
										"1004"});
					} else {
						WebSocketManager.INSTANCE.getController().sendNotification(1004);
					}

				}
				// Offline categories skip the folder details refresh.
				if (!category.startsWith("offline")) {
					new FolderDetailsTask(context)
							.executeOnExecutor(BackgroundTask.EXECUTOR, new String[0]);
				}
				String fileNameShare = "";
				String referenceFolderShare = "";
				String value = "";
				String devicepath = "";
				for (String currentfile : paths) {

					// Splits each path at its last slash: "/Photos/a.jpg" gives the name "a.jpg"
					// and the folder "/Photos", and "/a.jpg" gives an empty folder that becomes
					// "/".
					fileNameShare = currentfile.substring(currentfile
							.lastIndexOf("/") + 1);
					referenceFolderShare = currentfile.substring(0,
							currentfile.indexOf(("/" + fileNameShare)));
					if (referenceFolderShare.isEmpty()) {
						referenceFolderShare = "/";
					}
					// isSync sets both the device path flag and the thumbnail flag to "1",
					// otherwise "0", for the local record cleanups below.
					if (isSync) {
						devicepath = "1";
						value = "1";
					} else {
						value = "0";
						devicepath = "0";
					}
					AppUtils.removeFileEntry(context,
							referenceFolderShare,
							fileNameShare);
					AppUtils.removeFileRecord(
									requireActivity()
									.getApplicationContext(),
							referenceFolderShare,
							fileNameShare, devicepath);
					AppUtils.removeThumbnailRecord(referenceFolderShare,
							fileNameShare, requireActivity()
									.getApplicationContext(), value);
					OfflineStore.setFolderFlag(
							requireActivity()
									.getApplicationContext(),
							referenceFolderShare, fileNameShare,
							devicepath);

					// For non-sync files, timeline rows are deleted by source path, narrowed to
					// the device id when device ids are enabled, and the gallery entry is removed
					// using the device path form in that case.
					if (!value.equals("1")) {
						String selectionRegsitry = "sourcepath"
								+ "="
								+ DatabaseUtils
								.sqlEscapeString(currentfile);
						if (AppUtils.getDeviceIdEnabled(requireActivity()).equalsIgnoreCase(
								"yes")) {
							selectionRegsitry = selectionRegsitry
									+ " AND "
									+ "device_id_byserver"
									+ "="
									+ DatabaseUtils
									.sqlEscapeString(deviceId);
						}
						requireActivity()
								.getContentResolver()
								.delete(MyIDriveOnlineProvider.timelineViewInfoUri,
										selectionRegsitry, null);
						String pathtodelete="";
                        if (AppUtils.getDeviceIdEnabled(requireActivity()).equalsIgnoreCase(
								"yes")) {
                            pathtodelete=AppUtils.getDevicePath(currentfile);

						}else {
							pathtodelete=currentfile;
						}

                        UtilityWorkManager.deleteGalleryEntry(requireActivity()
                                .getApplicationContext(), pathtodelete, fileNameShare);
						}
					// A delete frees space, so the matching quota-full flag is written as "false"
					// when it reads "true"; a missing flag defaults to "true" and is therefore
					// also written as "false".
					SharedPreferences sprefs = AppPrefs.getPreferences();
					SharedPreferences.Editor editor = sprefs.edit();
					if (value.equals("1")) {
						String isfull = sprefs.getString(
								"issyncquotafull", "true");
						if (isfull.equalsIgnoreCase("true")) {
							editor.putString("issyncquotafull", "false");
						}
					} else {
						String isfull = sprefs.getString("isquotafull",
								"true");
						if (isfull.equalsIgnoreCase("true")) {
							editor.putString("isquotafull", "false");
						}
					}
					editor.apply();

					// A running download of the deleted file is cancelled when the host is a
					// FileListActivity or SearchListActivity; an exception here does not stop the
					// loop.
					try {
						if (FileListActivity.class.isInstance(requireActivity())) {
							((FileListActivity) requireActivity())
									.cancelDownload(currentfile);
						}
						if (SearchListActivity.class.isInstance(requireActivity())) {
							((SearchListActivity) requireActivity()).cancelDownload(currentfile);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The loader restarts so the grid reflects the removed records; onLoadFinished
				// then sees deleteSucceeded.
				if(requireActivity() != null) {
					requireActivity().getSupportLoaderManager().restartLoader(
							loaderId, null,
							ThumbnailFragment.this);
				}

				// The toast is plural when more than one path was deleted, for example 2, and
				// singular otherwise.
				Toast.makeText(requireActivity().getApplicationContext(),
						(paths.size() > 1) ? getResources()
								.getString((R.string.SUCCESS_DELETE_ITEM))
								: getResources().getString(
								R.string.SUCCESS_DELETE_ITEM_SINGLE),
						Toast.LENGTH_SHORT).show();
			} else {
				// A failure clears deleteSucceeded, so the next empty load shows no_files. Session
				// errors wipe local data, INVALID DEVICE ID shows device_folder_deleted, other
				// text appears as a toast, and an empty result shows ERROR_DELETE.
				deleteSucceeded = false;
				Toast t;
				if (!result.equals("")) {
					if (result.toLowerCase().contains(
							"invalid username or password")
							|| result.equalsIgnoreCase("INVALID PASSWORD")) {
						AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailContentProviderFragment - > onTaskMultipleDeleteCompleted() :: " + result);
						AppUtils
								.deleteAllData(requireActivity().getApplicationContext());
						AppUtils
								.showSessionErrorMessage(
										requireActivity().getApplicationContext(),
										requireActivity()
												.getResources()
												.getString(
														R.string.ERROR_PASSWORD_CHANGE));
					} else if (result
							.contains("ACCOUNT NOT YET CONFIGURED")) {
						AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailContentProviderFragment - > onTaskMultipleDeleteCompleted() 1:: " + result);
						AppUtils
								.deleteAllData(requireActivity().getApplicationContext());
						AppUtils
								.showSessionErrorMessage(
										requireActivity().getApplicationContext(),
										requireActivity()
												.getResources()
												.getString(
														R.string.accountnotyetconfigured));
					} else if (result
							.equalsIgnoreCase("AUTHENTICATION FAILED")) {
						AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailContentProviderFragment - > onTaskMultipleDeleteCompleted() 2:: " + result);
						AppUtils
								.deleteAllData(requireActivity().getApplicationContext());
						AppUtils
								.showSessionErrorMessage(
										requireActivity().getApplicationContext(),
										requireActivity()
												.getResources()
												.getString(
														R.string.MSG_AUTHEHTICATION_FAILED));
					} else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
						AppUtils.showMessageDialog(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
					} else {
						if (result.equalsIgnoreCase("INVALID DEVICE ID")) {
							AppUtils.showMessageDialog(requireActivity(), requireActivity().getApplicationContext(),
									getResources().getString(R.string.device_folder_deleted));
						} else if (result.equalsIgnoreCase("")) {
							return;
						} else {
							t = Toast.makeText(activity, result,
									Toast.LENGTH_SHORT);
							t.show();
						}
					}
				} else {
					t = Toast
							.makeText(
									requireActivity().getApplicationContext(),
									R.string.ERROR_DELETE,
									Toast.LENGTH_SHORT);
					t.show();
				}
			}
		}
	};

	/**
	 * Reloads the grid when a task reports failure; success does nothing.
	 */
	ResponseListener reloadListener = new ResponseListener() {

		@Override
		public void onTaskSuccess(String status, String[] params) {
		}

		@Override
		public void onTaskFailure(String status, String[] params) {
			try {
				if (requireActivity() != null) {
					requireActivity().getSupportLoaderManager().restartLoader(loaderId, null,
							ThumbnailFragment.this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Opens the chooser to share the link of the shared items
	 */
	private void shareItems(Context applicationContext, String urlString,
							int shareItemCount, boolean isFolder, boolean isFile) {

		String countDetails = "";


			// Builds the count phrase. When both folders and files are shared it uses
			// files_folders; otherwise it uses the singular or plural of the shared kind, so 3
			// files give "3 " followed by files_small. With neither flag set the phrase stays
			// empty.
			if (isFolder && isFile) {
				countDetails = shareItemCount + " "
						+ applicationContext.getResources().getString(R.string.files_folders);
			} else if (isFolder && shareItemCount == 1) {
				countDetails = shareItemCount + " "
						+ applicationContext.getResources().getString(R.string.folder_small);
			} else if (isFolder && shareItemCount > 1) {
				countDetails = shareItemCount + " " + applicationContext.getResources().getString(R.string.folders_small);

			} else if (isFile && shareItemCount == 1) {
				countDetails = shareItemCount + " " + applicationContext.getResources().getString(R.string.file_small);

			} else if (isFile && shareItemCount > 1) {
				countDetails = shareItemCount + " " + applicationContext.getResources().getString(R.string.files_small);

			}

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		SharedPreferences sharedPrefs = AppPrefs.getPreferences();
		String firstName = sharedPrefs.getString("firstname",
				"");
		String lastName = sharedPrefs.getString("lastname",
				"");
		// The subject starts with the first and last name, or with the username when both names
		// are empty.
		if (firstName.equalsIgnoreCase("") && lastName.equalsIgnoreCase("")) {
			String usernamea = sharedPrefs.getString("username",
					"");
			sendIntent
					.putExtra(
							Intent.EXTRA_SUBJECT,
							usernamea
									+ " "
									+ applicationContext.getResources().getString(
									R.string.share_email_subject_content1)
									+ " "
									+ countDetails
									+ " "
									+ applicationContext.getResources().getString(
									R.string.share_email_subject_content2));

		} else {
			sendIntent
					.putExtra(
							Intent.EXTRA_SUBJECT,
							firstName
									+ " "
									+ lastName
									+ " "
									+ applicationContext.getResources().getString(
									R.string.share_email_subject_content1)
									+ " "
									+ countDetails
									+ " "
									+ applicationContext.getResources().getString(
									R.string.share_email_subject_content2));

		}

		// The body joins two intro strings, the count phrase and a closing string, with the link
		// on its own last line.
		String message = applicationContext.getResources().getString(
				R.string.share_email_body_content)
				+ "\n\n"
				+ applicationContext.getResources().getString(
				R.string.share_email_body_content1)
				+ " "
				+ countDetails
				+ " "
				+ applicationContext.getResources().getString(
				R.string.share_email_body_content2)
				+ "\n" + urlString;
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		List<ComponentName> thirdPartyAppList = new ArrayList();
		List<ResolveInfo> resInfos = applicationContext.getPackageManager().queryIntentActivities(sendIntent, 0);
		// Activities whose package name contains any of the listed fragments are collected and
		// passed as EXTRA_EXCLUDE_COMPONENTS, so the chooser leaves them out.
		for (ResolveInfo resolveInfo : resInfos) {
			String packageName = resolveInfo.activityInfo.packageName;
			if (packageName.contains("com.dordero.android") || packageName.contains("com.idrive.photos.android") || packageName.contains("facebook")
					|| packageName.contains("twitter") || packageName.contains("bluetooth") || packageName.contains("dropbox")
					|| packageName.contains("instagram") || packageName.contains("vlc") || packageName.contains("skype")
					|| packageName.contains("org.chromium.arc.intent_helper") || packageName.contains("com.brave.browser")
					|| packageName.contains("com.chrome.beta") || packageName.contains("com.android.chrome")
					|| packageName.contains("com.microsoft.emmx") || packageName.contains("org.mozilla.firefox")
					|| packageName.contains("com.opera")) {
				ComponentName componentName = new ComponentName(packageName, resolveInfo.activityInfo.name);
				thirdPartyAppList.add(componentName);
			}
		}
		Intent shareIntent =
				Intent.createChooser(sendIntent, applicationContext.getResources().getText(R.string.share_with));
		shareIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, thirdPartyAppList.toArray(new Parcelable[]{}));

		startActivity(shareIntent);
	}

	private void startDownload() {
		// Shows an OtpDialogFragment with task id 70, then starts ShareEmailTask, whose completion
		// arrives in onShareCompleted.
		showProgressDialog(70);
		shareTaskLauncher = new ShareEmailTask(requireActivity().getApplicationContext(), this, false, true);
		shareTaskLauncher.executeOnExecutor(BackgroundTask.EXECUTOR, new String[0]);
	}
	/**
	 * Open item based on category
	 */
	@Override
	public void openItem(final String category, final String filename,
			final String filepath, final String lmd,
			final String deviceserverID, final int position,
			final String itemDeviceId, final String hasThumb,
			final int _id, String isFromSyncThumb) {

		// Any value other than "1" (ignoring case), null included, becomes "0".
		isFromSyncThumb = (isFromSyncThumb != null && isFromSyncThumb
				.equalsIgnoreCase("1")) ? "1" : "0";
		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putString("category", category);
		args.putBoolean("isDualPane", dualPane);
		args.putString("drivepath", drivePath);
		args.putString("drivename", driveName);
		args.putString("filename", filename);
		args.putString("filepath", filepath);
		args.putString("filelmd", lmd);
		args.putString("deviceserverID", deviceserverID);
		args.putInt("selectedFileRowId", _id);
		args.putString("hasThumbnails", hasThumb);
		args.putBoolean("isFromThumbnailListing", true);
		args.putBoolean("isfromSharedByme", isSharedByMe);
		args.putString("isSyncFile", isFromSyncThumb);
		// In dual pane the detail container gets an add when it is empty and a replace otherwise.
		// In single pane the same bundle goes to PagerActivityNew under "pagerdata" with request
		// code 1001.
		if (dualPane) {

			BackupListFragment backupListFragment = BackupListFragment
					.newInstance(args);
			// Execute a transaction, replacing any existing
			// fragment with this one inside the frame.
			FragmentTransaction ft = requireActivity().getSupportFragmentManager()
					.beginTransaction();
			if (requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) == null)
				ft.add(R.id.id_detailfragment, backupListFragment);
			else
				ft.replace(R.id.id_detailfragment, backupListFragment);

			ft.commit();
		} else {
			Intent pagerIntent = new Intent(activity,
					PagerActivityNew.class);
			pagerIntent.putExtra("pagerdata", args);
			startActivityForResult(pagerIntent, 1001);
		}
	}

	/**
	 * Starts the share task after the trusted-device check
	 */
	private void shareSelected() {
		// Sync shares skip the trusted-device check. Other shares set downloadAfterTrust, and an
		// untrusted device returns here after asking for an OTP; onActivityResult later calls this
		// method again, which checks trust once more before startDownload.
		if (!category.equalsIgnoreCase("sync")) {
			downloadAfterTrust = true;
			saveAfterTrust = false;
			SharedPreferences sp = AppPrefs.getPreferences();
			if (!sp.getBoolean("isThisDeviceIPTrusted", false)) {
				AppUtils.sendTrustedDeviceOtp(requireActivity(), false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
					@Override
					public void onSendTrustedDeviceOTPTaskCompleted(boolean isOtpSent) {
						if (!isOtpSent) {
							Intent intent = new Intent(requireActivity(), TrustedDeviceActivity.class);
							startActivityForResult(intent, 3023);
						}

					}
				});
				return;
			}
		}
		startDownload();
	}

	/**
	 * Method for show the dialog for progress
	 */
	private void showProgressDialog(final int taskId) {
		// Whichever branch runs, one new OtpDialogFragment for taskId is added under the "dialog"
		// tag without removing an earlier one. An IllegalStateException from the commit is printed
		// and ignored.
		try {
			FragmentTransaction ft;
			Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag(
					"dialog");
			DialogFragment newFragment = new OtpDialogFragment(taskId);
			if (prev != null && prev instanceof OtpDialogFragment) {
				// the visibility check is done on the newly created dialog
				if (newFragment.getDialog() != null
						&& newFragment.getDialog().isShowing()) {
					requireActivity().getSupportFragmentManager()
							.beginTransaction().remove(newFragment).commit();
					ft = requireActivity()
							.getSupportFragmentManager().beginTransaction();
					ft.add(newFragment, "dialog");
				} else {

					OtpDialogFragment dialog = new OtpDialogFragment(
							taskId);
					ft = requireActivity().getSupportFragmentManager()
							.beginTransaction();
					ft.add(dialog, "dialog");
				}

			} else {
				ft = requireActivity().getSupportFragmentManager().beginTransaction();
				ft.add(newFragment, "dialog");
			}
			ft.commit();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Saves the selected files after the trusted-device check
	 */
	public void saveSelected(final ActionMode mode) {
		// Sync files are restored directly. Other categories set saveAfterTrust and restore at
		// once only on a trusted device; otherwise they restore after verification through request
		// 3023.
		if (AppUtils.isNetworkAvailable(requireActivity().getApplicationContext())) {
			if (category.equalsIgnoreCase("sync")) {

				restoreSelected(mode);
			} else {
				saveAfterTrust = true;
				SharedPreferences sp = AppPrefs.getPreferences();
				if (!sp.getBoolean("isThisDeviceIPTrusted", false)) {


					AppUtils
							.sendTrustedDeviceOtp(requireActivity(), false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
						@Override
						public void onSendTrustedDeviceOTPTaskCompleted(boolean isOtpSent) {
							if (!isOtpSent) {
								Intent intent = new Intent(requireActivity().getApplicationContext(), TrustedDeviceActivity.class);
								startActivityForResult(intent, 3023);
							}
						}

					});

				} else {


					restoreSelected(mode);
				}

			}
		} else {
			Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNetworkErrorMessage(context),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Restore selected Files
	 */
	private void restoreSelected(ActionMode mode) {
		if (AppUtils.isNetworkAvailable(requireActivity().getApplicationContext())) {
			if (adapter.selectedItems.keySet().size() > 0) {

				SharedPreferences sp = requireActivity()
						.getSharedPreferences(
								AppUtils.getPreferencesName(
										requireActivity().getApplicationContext()),
								0);
				// The storage root is looked up after a refresh; an unmounted state or a
				// StorageException leaves the path empty.
				String downloadpath = sp.getString("downloadpath", null);
				String absolutePath;
				try {
					StorageUtils.refresh();
					if (StorageUtils.getState()
							.equalsIgnoreCase(
									Environment.MEDIA_MOUNTED)) {
						absolutePath = StorageUtils
								.getRootDirectory().getAbsolutePath();
					} else {
						absolutePath = "";
					}
				} catch (StorageException e) {

					e.printStackTrace();
					absolutePath = "";
				}

				// a saved path is dropped when no storage is mounted
				if (downloadpath != null && absolutePath.equals("")) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("downloadpath", null);
					editor.apply();
				}
				// The listing starts before the mode ends, and selectedItems is still filled at
				// that point because ending the mode does not clear it.
				reloadListing();
				mode.finish();
			} else {
				AppUtils
						.showMessageDialog(requireActivity(),
								requireActivity().getApplicationContext(),
								getResources()
										.getString(
												R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
			}
		} else {
			Toast.makeText(requireActivity().getApplicationContext(),
					AppUtils.getNetworkErrorMessage(context),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Start the dialog delete
	 */
	private void performDelete(final ActionMode mode) {

		// The delete itself is left to dialog 0; the mode is finished right away.
		showDialog(0);

		mode.finish();
	}

	/**
	 * Reload the list
	 */
	private void reloadListing() {
		// Share lists not shared by the user go through dialog 32 first; every other category
		// loads directly.
		if (category.startsWith("sharelist") && !isSharedByMe) {
			showDialog(32);
		} else {
			loadListing();
		}

	}

	/**
	 * Load the list for performing the actions
	 */
	public void loadListing() {

		// The reference path comes from whatever row the cursor currently points at; only the
		// sharelist category reads refrencepathshare.
		showDialog(18);

		Set<Integer> idSet = adapter.selectedItems.keySet();
		String refrencePath;
		Cursor cursor = adapter.getCursor();
		if (category.equalsIgnoreCase("sync")
				|| !category.equalsIgnoreCase("sharelist"))
			refrencePath = cursor.getString(cursor.getColumnIndex("referencefolder"));
		else
			refrencePath = cursor.getString(cursor.getColumnIndex("refrencepathshare"));

		// Each category passes RestoreFilesTask its own type number: search 1, shortcut 2, gallery
		// 3, offline 4, sharelist 5 and sync 6, with 3 as the next argument in every case. Only
		// sharelist passes true and isSharedByMe for the two flags.
		if (category.equalsIgnoreCase("search")) {

			thumbnailTask = new RestoreFilesTask(requireActivity(), this,
					idSet, 1, 3,
					false, false, refrencePath);
			thumbnailTask.execute(new String[0]);

		} else if (category.equalsIgnoreCase("shortcut")) {

			thumbnailTask = new RestoreFilesTask(requireActivity(), this,
					idSet, 2, 3,
					false, false, refrencePath);
			thumbnailTask.execute(new String[0]);

		} else if (category.startsWith("offline")) {

			thumbnailTask = new RestoreFilesTask(requireActivity(), this,
					idSet, 4, 3,
					false, false, refrencePath);
			thumbnailTask.execute(new String[0]);
		} else if (category.startsWith("sharelist")) {

			thumbnailTask = new RestoreFilesTask(requireActivity(), this,
					idSet, 5, 3,
					true, isSharedByMe, refrencePath);
			thumbnailTask.execute(new String[0]);
		} else if (category.equalsIgnoreCase("gallery")) {

			thumbnailTask = new RestoreFilesTask(requireActivity(), this,
					idSet, 3, 3,
					false, false, refrencePath);
			thumbnailTask.execute(new String[0]);
		} else if (category.equalsIgnoreCase("sync")) {

			thumbnailTask = new RestoreFilesTask(requireActivity(), this,
					idSet, 6, 3,
					false, false, refrencePath);
			thumbnailTask.execute(new String[0]);
		}

	}

	/**
	 * Shows the dialog for the given id
	 */
	void showDialog(int Id) {

		// The old "dialog" fragment is removed and the new FileDialogFragment added in two
		// transactions. commitAllowingStateLoss lets both run even after the host has saved its
		// state, at the cost of losing that change if the state is restored.
		FragmentTransaction ft = hostActivity
				.getSupportFragmentManager().beginTransaction();

        Fragment fragment = hostActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (fragment != null)
            ft.remove(fragment);


        FileDialogFragment newFragment = new FileDialogFragment(this, Id);
		ft.commitAllowingStateLoss();
		ft = hostActivity.getSupportFragmentManager().beginTransaction();
		ft.add(newFragment, "dialog");
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onUseInternalStorage() {
		// Internal storage means the platform's public Downloads directory plus
		// "/MyFiles_download", saved as downloadpath with intextmemory "int"; the listing then
		// reloads.
		String externalSdCard = Environment
				.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS)
				.getAbsolutePath();
		SharedPreferences sp = requireActivity()
				.getSharedPreferences(
						AppUtils.getPreferencesName(
								requireActivity().getApplicationContext()), 0);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("downloadpath", externalSdCard + "/MyFiles_download");
		edit.putString("intextmemory", "int");
		edit.apply();
		reloadListing();

	}

	@Override
	public void onUseExternalStorage() {
		// Uses the mounted storage's Downloads directory when one is available and marks it "ext".
		// Otherwise it falls back to the platform Downloads path, marks "int" and writes
		// synchronously with commit.
		String externalSdCard = "";
		try {
			StorageUtils.refresh();
			if (StorageUtils.getState().equalsIgnoreCase(
					Environment.MEDIA_MOUNTED)) {
				externalSdCard = StorageUtils.getPublicDirectory(
						Environment.DIRECTORY_DOWNLOADS)
						.getAbsolutePath();

			} else {
				externalSdCard = "";
			}
		} catch (StorageException e) {
			e.printStackTrace();
			externalSdCard = "";
		}
		SharedPreferences sp = requireActivity()
				.getSharedPreferences(
						AppUtils.getPreferencesName(
								requireActivity().getApplicationContext()), 0);
		SharedPreferences.Editor editor = sp.edit();
		if (!externalSdCard.equals("")) {
			externalSdCard += "/MyFiles_download";
			editor.putString("downloadpath", externalSdCard);

			editor.putString("intextmemory", "ext");
			editor.apply();
		} else {
			externalSdCard = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			externalSdCard += "/MyFiles_download";

			editor.putString("downloadpath", externalSdCard);
			editor.putString("intextmemory", "int");
			editor.commit();
		}
		reloadListing();

	}

	/**
	 * onAttach requires the host to implement this; the defaults forward to PagerHost methods.
	 */
	public interface ThumbnailCallbacks extends BackupListFragment.PagerHost {

		/** The host closes the detail pane, as when the pager closes. */
		default void onContentEmpty() {
			removePager();
		}

		/** The host refreshes its list, as after a change in the pager. */
		default void onContentChanged(String message) {
			updateListview(message);
		}
	}

	/** Hosts that refresh their list when the grid changed it. */
	public interface ListRefreshListener extends BackupListFragment.PagerHost {
	}

	/** Shows or hides the host's list beside the grid; true when it is hidden now. */
	public interface PagerState extends BackupListFragment.PagerHost {
		default boolean toggleDetailPane() {
			return hideFragmentfrom_thumb();
		}
	}

	@Override
    public void onDestroy() {

		try {
			//unregister broadcast
		AppUtils.unregisterReceiverCompat(requireActivity().getApplicationContext(),restoreReceiver);
		super.onDestroy();

		}
		catch (Exception e){
			e.printStackTrace();
		}
    }

	@Override
	public void onDestroyView() {
		// The loader is destroyed along with the view, so onResume always builds a new one when
		// the view comes back.
		super.onDestroyView();
		try {
			if(requireActivity()!=null)
			requireActivity().getSupportLoaderManager().destroyLoader(loaderId);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Starts from every permission in the storage category, drops the ones in this result,
		// then adds back those whose grant is not PERMISSION_DENIED. What remains counts as
		// available.
		ArrayList<String> availablePermissionModel = new ArrayList<>();
		// Example: with a storage list of [A, B], a result of [A] denied leaves [B] available. If
		// A needs no rationale, A is added to deniedPermissions.
		for (String enabledPermissions: this.permissions) {
			availablePermissionModel.add(enabledPermissions);
		}

		ArrayList<String> deniedList = new ArrayList<>();

		for (int i = 0; i < permissions.length; i++) {
			deniedList.add(permissions[i]);
		}
		availablePermissionModel.removeAll(deniedList);

		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
				availablePermissionModel.add(permissions[i]);
			}
		}


		for (String permission : this.permissions) {
			rationaleShown = shouldShowRequestPermissionRationale(permission);

			if (!rationaleShown &&  !availablePermissionModel.contains(permission)) {
				deniedPermissions.add(permission);
			}
		}

		// Saving resumes only when there is at least one grant result and none is -1, the value of
		// PERMISSION_DENIED; an empty array, as for a cancelled request, does nothing.
		if ((grantResults.length > 0) && (!ArrayUtils.contains(grantResults, -1))) {
			deniedPermissions = null;
			saveSelected(unusedActionMode);
		}

	}
}
