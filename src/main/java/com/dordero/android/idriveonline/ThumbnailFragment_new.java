package com.dordero.android.idriveonline;

import com.dordero.android.idriveonline.activities.ThumbnailContentProviderActivity;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.ShowSDcardInterface;
import com.dordero.android.idriveonline.interfaces.TargetFragmentInterface;
import com.dordero.android.idriveonline.offline.OfflineInfoDB;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterPostDialog;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ClipboardInterface;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.DownloadProcessTask;
import com.dordero.android.idriveonline.util.EmailInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FavInfoDB;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.FolderDetailsTask;
import com.dordero.android.idriveonline.util.ImageAdapter_new;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.MultipleDeleteTask;
import com.dordero.android.idriveonline.util.SearchInfoDB;
import com.dordero.android.idriveonline.util.SelectionDescription;
import com.dordero.android.idriveonline.util.SendNotificationTask;
import com.dordero.android.idriveonline.util.ShareInfo;
import com.dordero.android.idriveonline.util.ShareInfoDB;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.ShareTask;
import com.dordero.android.idriveonline.util.SyncFileInfoDB;
import com.dordero.android.idriveonline.util.UpdateStarInterface;
import com.dordero.android.idriveonline.util.UpdateStarTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.workmanager.UtilityWorkManager;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.PermissionUtils;

/**
 * Must be attached to a FragmentActivity that implements OnItemSelectedListenerGallery,
 * OnItemSelectedListenerGalleryShare and SetHideFragmentFromThumb, because onAttach casts the
 * activity to all three. The arguments bundle is expected to hold drivepath, category, drivename,
 * isDualPane and isfromSharedByme, which onCreateView and onActivityCreated read.
 */
public class ThumbnailFragment_new extends Fragment implements
		MultipleDeleteInterFace, CommonShareInterface,
		ExportDialogFragment.ExportInterface,
		TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TweetTask.TweetTaskInterface,
		TwitterWebviewFragment.TwitterCallBackInterface,
		ShareSettingInterface, DownloadProcessInterface, ShowSDcardInterface {

	/**
	 * Host callbacks: updateListview refreshes the dual-pane list after deletes, offline adds and
	 * downloads, and removePager is called when the last thumbnail of a dual-pane view has been
	 * deleted.
	 */
	public interface OnItemSelectedListenerGallery {
		/** Called when a thumbnail is selected */
		public void onItemSelectedGallery(Integer position, String category);

		public void updateListview(String username);

		public void removePager();
	}

	/**
	 * Used in place of onItemSelectedGallery for the sharelist category, so the host also gets the
	 * file name from the share list plus the selected drive path and drive name.
	 */
	public interface OnItemSelectedListenerGalleryShare {
		/** Called when a thumbnail of the share list is selected */
		public void onItemSelectedGallery_shareList(Integer position,
				String category, String filename, String drivepath,
				String drivename);
	}

	/**
	 * Asked to toggle the detail pane when the hide button is tapped; a true result shows the
	 * right arrow icon and a false result shows the left arrow.
	 */
	public interface SetHideFragmentFromThumb {
		boolean hideFragmentfrom_thumb();
	}

	/**
	 * Routes Facebook login and share results; onActivityResult hands every activity result to it
	 * so the registered callbacks run.
	 */
	private CallbackManager callbackManager = null;
	private ShareDialog shareDialog = null;
	/**
	 * Name of the component picked in the export dialog; a name containing facebook turns the
	 * share into a wall post.
	 */
	private String strComponentSelectedName = "";

	/**
	 * Grid adapter. Its URL list and the keys of its checkBoxMap are positions that index the
	 * category's list in ArrayListContainer, so the two lists must change together.
	 */
	public ImageAdapter_new imageAdapter = null;
	/**
	 * Kept so that onTaskCompleted can read the result string of the finished load.
	 */
	private GetImageTask getImageTask = null;

	private String strPassword = "";
	private String strUsername = "";
	private SharedPreferences settings = null;
	/**
	 * Last path segment of strCommonPath, for example Trip for /Photos/Trip.
	 */
	private String strFolderName = "";
	private String strCommonPath = "";
	private String category = "";
	/**
	 * Result string of GetImageTask: SUCCESS, ERROR, the no-internet text, or another message.
	 */
	private String strResultData = "";
	/**
	 * Private key from preferences, decrypted in onActivityCreated and left as an empty string
	 * when none is stored; it goes URL-encoded into the pvtkey parameter of every thumbnail URL.
	 */
	private String strEncPass = "";
	/**
	 * Thumbnail endpoint on the account's server; onTaskCompleted rebuilds it for each file,
	 * because sync and non-sync files use different servers.
	 */
	private String strURL = "";
	private String strServerName = "";
	private String strErrorMessage = "";
	private GridView gridView = null;
	private TextView textEmpty = null;
	/**
	 * Loads thumbnails into the grid cells at mImageThumbSize, backed by the smallthumb cache that
	 * onCreate sets up.
	 */
	ImageFetcher thumbImageFetcher;
	boolean pauseOnScroll = false;
	boolean pauseOnFling = true;
	/**
	 * Non-null while the multi-select action mode is shown. A long press returns early while it is
	 * set, and taps invalidate it so the title count is redrawn; onDestroyActionMode sets it back
	 * to null.
	 */
	public ActionMode oActionMode = null;
	private View oView = null;
	/**
	 * Separate delete tasks for non-sync and sync files, since each group is sent with its own
	 * account; onTaskMultipleDeleteCompleted picks which one's result it reads.
	 */
	private MultipleDeleteTask omultipleDeleteTask = null;
	private MultipleDeleteTask omultipleDeleteSyncTask = null;
	private ImageButton hidefragmentButton = null;
	/**
	 * Boxed flag from the isDualPane argument. It is unboxed in if tests, so it has to be read
	 * from the arguments, as onCreateView does, before any of those tests run.
	 */
	private Boolean isDualPane = null;
	/**
	 * Set in onAttach; showDialog and removedialog use its fragment manager, so both need the
	 * fragment to be attached.
	 */
	private FragmentActivity oFragActivity = null;
	private String strSyncEnabled = "";
	private OnItemSelectedListenerGallery onItemSelectedListenerGallery = null;
	private OnItemSelectedListenerGalleryShare onItemSelectedListenerGalleryShare = null;
	private SetHideFragmentFromThumb setHideFragment = null;

	// download
	public DownloadProcessTask downloadProcesstask = null;
	/**
	 * Bottom bar holding the download cancel button. On phones it shows only while
	 * Utility.getAllFilesForDownload reports pending files, and on tablets it stays hidden;
	 * downloadReceiver, onCreateView and onDestroyActionMode each recompute it.
	 */
	public LinearLayout cancel_restore_bottom_layout = null;
	private ImageView img_cancel_restore = null;
	/**
	 * Placeholder image that is hidden in onCreateView and again on every onResume.
	 */
	public ImageView dummyThumb = null;

	// offline
	OfflineJobIntentService mOfflineService;
	public OfflineUtility oOfflineUtility = new OfflineUtility();
	Activity act = null;
	/**
	 * Application context taken in onAttach; GetImageTask and the database helpers use it rather
	 * than the activity.
	 */
	Context context;

	// selected drive
	private String strSelectedDrivePath = "";
	private String strsSelectedDriveName = "";

	private static ThumbnailFragment_new instance = null;
	/**
	 * Pixel sizes from dimension resources; the global layout listener divides the grid width by
	 * their sum to get the column count.
	 */
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	ImageCache.ImageCacheParams cacheParams;

	/**
	 * Set by the share option the user picks and read in onShareTaskCompleted to decide what to do
	 * with the returned link, so it must be set before launchShareTask or the export dialog runs.
	 */
	ShareType shareType;

	/**
	 * Creates the fragment with the bundle as its arguments; the bundle must hold the keys that
	 * onCreateView and onActivityCreated read.
	 */
	public static ThumbnailFragment_new newInstance(Bundle bundle) {
		ThumbnailFragment_new fragment = new ThumbnailFragment_new();
		try {
			fragment.setArguments(bundle);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return fragment;
	}

	/**
	 * Stores the activity, its application context and the three listener casts. A missing
	 * listener interface raises ClassCastException with one fixed message, whichever cast failed;
	 * the FragmentActivity cast runs outside the try block and throws its own exception.
	 */
	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		oFragActivity = (FragmentActivity) act;
		try {
			this.act = act;
			context = act.getApplicationContext();
			onItemSelectedListenerGallery = (OnItemSelectedListenerGallery) act;
			onItemSelectedListenerGalleryShare = (OnItemSelectedListenerGalleryShare) act;
			setHideFragment = (SetHideFragmentFromThumb) act;
		} catch (ClassCastException e) {

			throw new ClassCastException(act.toString()
					+ " must implement OnItemSelectedListener");

		}
	}

	/**
	 * True from onCreateView until the next onResume, so the first resume after the view is built
	 * skips applying deleted indexes to the freshly loaded list.
	 */
	private boolean onCreateViewCalled = false;

	/**
	 * Removes from the adapter the positions that ArrayListContainer recorded as deleted, then
	 * clears that record.
	 */
	@Override
	public void onResume() {
		super.onResume();
		dummyThumb.setVisibility(View.GONE);
		if (!onCreateViewCalled) {
			ArrayList<Integer> deletedIDs = ArrayListContainer
					.getdeletedIndexes();
			if (deletedIDs.size() > 0) {
				if (imageAdapter != null) {
					// The indexes are sorted ascending, and each removal shifts the later items
					// down by one, so the i-th removal uses deletedID minus i. Deleted IDs 2, 5
					// and 7 remove positions 2, 4 and 5.
					Collections.sort(deletedIDs);
					ArrayList<HashMap<String, String>> URLs = imageAdapter
							.getURLs();
					int i = 0;
					for (Integer deletedID : deletedIDs) {
						int reqIndex = deletedID - i;
						// no thumb continue
						if (reqIndex < 0) {
							continue;
						}
						// An index past the end of the list is not removed but still increments i.
						if (reqIndex <= URLs.size() - 1) {
							URLs.remove(reqIndex);
						}
						i++;
					}
					imageAdapter.setURLs(URLs);
					imageAdapter.notifyDataSetChanged();
					// Every thumbnail is gone, so the empty-state text is shown.
					if (imageAdapter.getCount() == 0) {
						textEmpty.setText(R.string.no_files);
					}
				}
			}
		}
		// Cleared on every resume, so the same indexes are not removed again on a later resume.
		ArrayListContainer.setdeletedIndexes(null);
		onCreateViewCalled = false;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Unregisters the downloadReceiver that onCreate registered; it goes through act, which
	 * onAttach set.
	 */
	@Override
	public void onDestroy() {
		try {
			LocalBroadcastManager.getInstance(act.getApplicationContext()).unregisterReceiver(downloadReceiver);
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Registered in onCreate for the download work manager's broadcast action; each broadcast
	 * re-decides whether the download bar is visible, using the same rules as onCreateView.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
			if (Utility.isTabletDevice(oFragActivity.getApplicationContext())) {
				cancel_restore_bottom_layout.setVisibility(View.GONE);
			}
			else if (Utility.getAllFilesForDownload(
					oFragActivity.getApplicationContext()).size() > 0) {
				cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
			} else{
				cancel_restore_bottom_layout.setVisibility(View.GONE);
			}
			}catch (Exception e) {

				e.printStackTrace();
			}
		}
	};

	/**
	 * Sets up the thumbnail fetcher with a memory cache fraction of 0.30 and a loading
	 * placeholder, registers downloadReceiver, and prepares Facebook login and sharing. act is
	 * already set here because onAttach runs before onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cacheParams = new ImageCache.ImageCacheParams(getActivity(),
				"smallthumb");
		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_phone_gallery_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_phone_gallery_thumbnail_spacing);

		cacheParams.setMemCacheSizePercent(getActivity(), 0.30f);
		thumbImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);

		thumbImageFetcher.setLoadingImage(R.drawable.thumbnail_preview_icon);
		thumbImageFetcher.addImageCache(getActivity()
				.getSupportFragmentManager(), cacheParams);

		LocalBroadcastManager.getInstance(act.getApplicationContext()).registerReceiver(downloadReceiver, new IntentFilter("com.dordero.android.workmanager.FilesDownloadWorkManager"));
		// The Facebook SDK is initialized before the callback manager and the share dialog are
		// created, since both depend on it.
		FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		// All three login callbacks are empty, so a login result changes nothing in this fragment.
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {

					@Override
					public void onSuccess(LoginResult loginResult) {
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException exception) {
					}
				});

		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager, shareCallback);

		// Checked once here; showFBPostDialog uses it to choose between the share dialog and a
		// direct ShareApi call.
		canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
		canPresentShareDialogWithPhotos = ShareDialog
				.canShow(SharePhotoContent.class);

	}

	private boolean canPresentShareDialog;
	private boolean canPresentShareDialogWithPhotos;

	/**
	 * Receives the outcome of both the share dialog and ShareApi.share; cancel, error and success
	 * are all ignored.
	 */
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onCancel() {
		}

		@Override
		public void onError(FacebookException error) {
		}

		@Override
		public void onSuccess(Sharer.Result result) {
		}

	};

	/**
	 * From the arguments. For sharelist it decides whether a download goes straight to
	 * multipleRestore or first shows dialog id 32, and it is passed to DownloadProcessTask.
	 */
	private boolean isfromSharedByme;

	/**
	 * Builds the grid with an empty adapter, wires the tap, long-press and hide-pane handlers,
	 * sets the download bar, and sizes the columns once the grid has a width. The thumbnails
	 * arrive later, from onTaskCompleted.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		onCreateViewCalled = true;
		oView = inflater.inflate(R.layout.viewthumbnails_new, null);
		strCommonPath = getArguments().getString("drivepath");
		category = getArguments().getString("category");
		isfromSharedByme = getArguments().getBoolean("isfromSharedByme");
		isDualPane = getArguments().getBoolean("isDualPane");

		// empty list to initialize the imageAdapter
		ArrayList<HashMap<String, String>> URLs2 = new ArrayList<HashMap<String, String>>();

		imageAdapter = new ImageAdapter_new(this, strCommonPath, category,
				thumbImageFetcher);
		// Starts in non-edit mode, where a tap opens the item instead of toggling its checkbox.
		imageAdapter.setMode(Constants.NON_EDIT_MODE);
		imageAdapter.setURLs(URLs2);
		mOfflineService = new OfflineJobIntentService();
		textEmpty = (TextView) oView.findViewById(R.id.empty);
		gridView = (GridView) oView.findViewById(R.id.id_thumb_grid);
		hidefragmentButton = (ImageButton) oView
				.findViewById(R.id.id_hide_fragment);
		cancel_restore_bottom_layout=(LinearLayout)oView.findViewById(R.id.bottom_progress_bar);
		img_cancel_restore = (ImageView) oView.findViewById(R.id.id_download_cancel);
		dummyThumb = (ImageView) oView.findViewById(R.id.dummythumbnail);
		dummyThumb.setVisibility(View.GONE);
		// Created here, but it gets its content and buttons only in onRequestPermissionsResult.
		dialogForOpenSettings = new Dialog(oFragActivity);
		img_cancel_restore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cancel button on the download bar opens dialog id 22 through the shared
				// dialog tag.
				showDialog(22);
			}
		});
		hidefragmentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (setHideFragment.hideFragmentfrom_thumb()) {
					hidefragmentButton
							.setImageResource(R.drawable.tap_btn_right_arrow);
				} else {
					hidefragmentButton
							.setImageResource(R.drawable.tap_btn_left_arrow);
				}
			}

		});
		
		// On tablets the bar stays hidden; on phones it shows only when the pending download list
		// is non-null and non-empty.
		if (Utility.isTabletDevice(getActivity().getApplicationContext()))
		{
			cancel_restore_bottom_layout.setVisibility(View.GONE);
		}
		else if (Utility.getAllFilesForDownload(
				getActivity().getApplicationContext()) != null && Utility.getAllFilesForDownload(
						getActivity().getApplicationContext()).size() > 0) {
			cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
		} else {
			cancel_restore_bottom_layout.setVisibility(View.GONE);
		}
		
		
		gridView.setAdapter(imageAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> AdapView, View v,
					int position, long id) {

				// The checkbox is found by a tag equal to the position as a string, so the adapter
				// must tag each cell's checkbox that way.
				CheckBox cb = (CheckBox) AdapView.findViewWithTag("" + position);
				String url = null;
				url = imageAdapter.getURLFromArrayList(position);
				// A position with no URL ignores the tap.
				if (url != null) {
					String node = url.substring(url.lastIndexOf("="),
							url.length());

					// In non-edit mode a tap opens the thumbnail; in edit mode it toggles the
					// position in checkBoxMap and the checkbox.
					if (imageAdapter.getMode() == Constants.NON_EDIT_MODE.intValue()) {
						cb.setVisibility(View.INVISIBLE);
						if (category != null
								&& category.equalsIgnoreCase("sharelist")) {
							// Also passes the file name at the same position of the share list. If
							// that lookup throws, for example because the position is past the end
							// of the share list, the plain gallery callback is used instead.
							try {
								onItemSelectedListenerGalleryShare
										.onItemSelectedGallery_shareList(
												position,
												category,
												ArrayListContainer
														.getShareFilesWithThumb()
														.get(position).filename,
												strSelectedDrivePath,
												strsSelectedDriveName);
							} catch (Exception e) {
								onItemSelectedListenerGallery
										.onItemSelectedGallery(position,
												category);
							}
						} else {
							onItemSelectedListenerGallery.onItemSelectedGallery(
									position, category);
						}
					} else {
						// Unchecking removes the key instead of storing false, so the size of
						// checkBoxMap is the selected count that the action mode title shows.
						if (imageAdapter.checkBoxMap.containsKey(position)) {
							imageAdapter.checkBoxMap.remove(position);
							cb.setChecked(false);
						} else {
							imageAdapter.checkBoxMap.put(position, true);
							cb.setVisibility(View.VISIBLE);
							cb.setChecked(true);
						}
						// Invalidating calls onPrepareActionMode, which rewrites the title with
						// the new count.
						if (oActionMode != null) {
							oActionMode.invalidate();
						}
					}
				}
			}
		});
		// Ignored, returning false, while an action mode already runs. Otherwise getEditMode
		// clears the selection and starts the mode, and the pressed item becomes the first
		// selected one.
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> AdapView, View v,
					int position, long id) {

				if (oActionMode != null) {
					return false;
				}
				// Start the multi-choice mode
				getEditMode();
				CheckBox cb = (CheckBox) AdapView.findViewWithTag("" + position);

				String url = imageAdapter.getURLFromArrayList(position);
				if (url != null) {
					imageAdapter.checkBoxMap.put(position, true);
					cb.setVisibility(View.VISIBLE);
					cb.setChecked(true);
					if (oActionMode != null) {
						oActionMode.invalidate();
					}

				}
				return true;
			}
		});

		if (isDualPane) {
			hidefragmentButton.setVisibility(View.VISIBLE);
		} else {
			hidefragmentButton.setVisibility(View.GONE);
		}

		// Runs on every layout pass but sets the columns only while the adapter still reports
		// zero. A 1080 px grid with 200 px thumbnails and 10 px spacing gives 1080 / 210 = 5
		// columns and an item height of 1080 / 5 - 10 = 206 px.
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						if (imageAdapter.getNumColumns() == 0) {
							final int numColumns = (int) Math.floor(gridView
									.getWidth()
									/ (mImageThumbSize + mImageThumbSpacing));
							// A zero width before the first real layout gives zero columns, so
							// nothing is set and the check runs again on the next pass.
							if (numColumns > 0) {
								int screenWidth = gridView.getWidth();
								int columnWidth = (screenWidth / numColumns)
										- mImageThumbSpacing;
								imageAdapter.setNumColumns(numColumns);
								imageAdapter.setItemHeight(columnWidth);
							}
						}
					}
				});

		return oView;
	}

	/**
	 * Reads the account values, builds the base thumbnail URL and the folder name, then shows
	 * dialog id 1 and starts GetImageTask; onTaskCompleted fills the grid when the task ends.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
			
		settings = getActivity().getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);
		strServerName = settings.getString("servername", strServerName);
		strEncPass = settings.getString("encpassword", strEncPass);
		strSyncEnabled = settings.getString("syncEnabled", "");
		// A stored key is decrypted with Utility.getDecryptedPvtKey; a missing or empty key stays
		// an empty string and is sent as an empty pvtkey.
		if (strEncPass != null && !strEncPass.equalsIgnoreCase("")) {
			strEncPass = Utility.getDecryptedPvtKey(getActivity()
					.getApplicationContext(), strEncPass);
		}
		strURL = "https://" + strServerName + "/sc/evs/getThumbnail";
		if (strEncPass == null || strEncPass.equals("")) {
			strEncPass = "";
		}
		strCommonPath = getArguments().getString("drivepath");
		category = getArguments().getString("category");
		
		strsSelectedDriveName = getArguments().getString("drivename");
		strSelectedDrivePath = getArguments().getString("drivepath");
		isDualPane = getArguments().getBoolean("isDualPane");
		// A missing drivepath becomes an empty string, which gives an empty folder name.
		if (strCommonPath == null) {
			strCommonPath = "";
		}
		if (strCommonPath != null) {
			// lastIndexOf returns -1 when there is no slash, so adding 1 keeps the whole string.
			strFolderName = strCommonPath.substring(strCommonPath
					.lastIndexOf("/") + 1);
		}
		if (strFolderName == null) {
			strFolderName = "";
		}
			
		// Dialog id 1 stays up until onTaskCompleted calls removeDialog.
		showDialog(1);
		getImageTask = new GetImageTask(this);
		// Uses the thread pool executor from API 14 on and plain execute before that; the same
		// pattern is used for every task in this fragment.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getImageTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Uri[] {});
		} else {
			getImageTask.execute(new Uri[] {});
		}
	}

	/**
	 * Runs after GetImageTask finishes. On SUCCESS it builds one URL entry per file of the
	 * category's list; otherwise it turns the message into a toast, clears stored data for
	 * credential and account errors, and closes or replaces the view when offline or when there is
	 * nothing to show.
	 */
	private void onTaskCompleted() {

		// The dialog is dismissed first, even when the activity is already finishing.
		removeDialog();
		strResultData = getImageTask.getResult();
		if (act.isFinishing()) {
			return;
		}
		if (strResultData.equalsIgnoreCase("SUCCESS")) {
			ArrayList<FileInfo> filesList = null;

			// Each category has its own list in ArrayListContainer; an unmatched category leaves
			// filesList null, and the empty text is shown.
			if (category.startsWith("offline")) {
				filesList = ArrayListContainer.getOfflineFilesWithThumb();
			} else if (category.equalsIgnoreCase("shortcut")) {
				filesList = ArrayListContainer.getFavFilesWithThumb();
			} else if (category.equalsIgnoreCase("search")) {
				filesList = ArrayListContainer.getSearchFilesWithThumb();
			} else if (category.equalsIgnoreCase("sharelist")) {
				filesList = ArrayListContainer.getShareFilesWithThumb();
			} else if (category.equalsIgnoreCase("gallery")) {
				filesList = ArrayListContainer.getGalleryFilesWithThumb();
			}
			 else if (category.equalsIgnoreCase("sync")) {
			 filesList = ArrayListContainer.getSyncFilesWithThumb();
			 }

			if (filesList != null && filesList.size() > 0) {

				textEmpty.setText("");
				ArrayList<HashMap<String, String>> URLs = new ArrayList<HashMap<String, String>>();
				String strServerURL = "";
				FileInfo oFile = null;
				// URLs is built in list order, so a URL index equals the list index of the same
				// file.
				for (int count = 0; count < filesList.size(); count++) {
					oFile = filesList.get(count);
					// on failure the entry keeps the previously built URL
					try {
						String userName = "";
						String password = "";
						String serverName = "";
						String version = "";
						// Files with is_fromSync 1 use the sync account's user, password and
						// server; all other files use the main account.
						if (oFile.is_fromSync.equals("1")) {
							userName = settings.getString(
									"idrivesync_username", "");
							password = settings.getString(
									"idrivesync_password", "");
							serverName = settings.getString(
									"idrive_sync_server_address", "");
						} else {
							userName = settings.getString(
									"username", "");
							password = settings.getString(
									"password", "");
							serverName = settings.getString(
									"servername", "");
						}

						// Credentials and the key are URL-encoded as UTF-8, so characters such as
						// & or = in them cannot split the query string.
						userName = URLEncoder.encode(userName, "UTF-8");
						password = URLEncoder.encode(password, "UTF-8");
						String encPass = URLEncoder.encode(strEncPass, "UTF-8");
						strURL = "https://" + serverName
								+ "/sc/evs/getThumbnail";

						String filePath = "";
						String strThumbnailSuffix = "I";

						// filePath is first the full path and is then cut back to the parent
						// folder. Folder /Photos with a.jpg gives /Photos/a.jpg and then /Photos;
						// folder / gives /a.jpg and then an empty string, which becomes /.
						if (oFile.filepath.endsWith("/")) {
							filePath = oFile.filepath + oFile.filename;
						} else {
							filePath = oFile.filepath + "/" + oFile.filename;
						}

						if (!filePath.equals("/")) {
							filePath = filePath.substring(0, filePath
									.lastIndexOf(oFile.filename) - 1);
						} else {
							filePath = "";
						}
						// root folder
						if (filePath.equals("")) {
							filePath = "/";
						}

						// The version is read from the sync or non-sync local table according to
						// the file's flag and goes into the version parameter.
						if (oFile.is_fromSync.equals("1")) {

							version = Utility.getFileVersion(getActivity(),
									oFile.filename, filePath, true);

						} else {

							version = Utility.getFileVersion(getActivity(),
									oFile.filename, filePath, false);
						}

						oFile.filename.substring(oFile.filename
								.lastIndexOf(".") + 1);

						// Three URL shapes: on dedup accounts, non-sync files pass their path
						// through getFilePathforDedupUsers and add device_id, while dedup sync
						// files and every file on non-dedup accounts send the plain encoded path
						// without device_id.
						String strDedup = settings.getString("dedup", "no");
						String strOrderByPath;

						if (strDedup.equalsIgnoreCase("yes")) {
							if (!oFile.is_fromSync.equals("1")) {

								if (oFile.filepath.endsWith("/")) {
									strOrderByPath = Utility
											.getFilePathforDedupUsers(oFile.filepath
													+ oFile.filename);
									strOrderByPath = URLEncoder.encode(
											strOrderByPath, "UTF-8");
								} else {
									strOrderByPath = Utility
											.getFilePathforDedupUsers(oFile.filepath
													+ "/" + oFile.filename);
									strOrderByPath = URLEncoder.encode(
											strOrderByPath, "UTF-8");
								}
								String device_id = oFile.deviceID;
								// Query parameters in order are uid, pwd, p, thumbnail_type,
								// version, pvtkey and device_id; the path is URL-encoded, so
								// /Photos/a.jpg is sent as %2FPhotos%2Fa.jpg.
								strServerURL = new String(strURL + "?uid="
										+ userName
										+ "&pwd="
										+ password + "&p=" + strOrderByPath
										+ "&thumbnail_type="
										+ strThumbnailSuffix + "&version="
										+ version + "&pvtkey=" + encPass
										+ "&device_id=" + device_id);
							} else {
								if (oFile.filepath.endsWith("/")) {
									strOrderByPath = (oFile.filepath + oFile.filename);
									strOrderByPath = URLEncoder.encode(strOrderByPath,"UTF-8");
								} else {
									strOrderByPath = (oFile.filepath + "/" + oFile.filename);
									strOrderByPath = URLEncoder.encode(strOrderByPath,"UTF-8");
								}
								strServerURL = new String(strURL + "?uid="
										+ userName
										+ "&pwd="
										+ password + "&p=" + strOrderByPath
										+ "&thumbnail_type="
										+ strThumbnailSuffix + "&version="
										+ version + "&pvtkey=" + encPass);
							}

						} else {
							if (oFile.filepath.endsWith("/")) {
								strOrderByPath = (oFile.filepath + oFile.filename);
								strOrderByPath = URLEncoder.encode(strOrderByPath,"UTF-8");
							} else {
								strOrderByPath = (oFile.filepath + "/" + oFile.filename);
								strOrderByPath = URLEncoder.encode(strOrderByPath,"UTF-8");
							}

							strServerURL = new String(strURL + "?uid="
									+ userName + "&pwd="
									+ password + "&p=" + strOrderByPath
									+ "&thumbnail_type=" + strThumbnailSuffix
									+ "&version=" + version + "&pvtkey="
									+ encPass);
						}
					} catch (Exception e) {
					}

					// Each adapter entry is a map with a url key and a capturedate key.
					HashMap<String, String> hashMapURL = new HashMap<String, String>();
					hashMapURL.put("url", strServerURL);
					hashMapURL.put("capturedate",
							oFile.capturedate);
					URLs.add(hashMapURL);
				}

				// A new adapter is made only if none exists yet.
				if(imageAdapter == null){
					imageAdapter = new ImageAdapter_new(this, strCommonPath,
							category, thumbImageFetcher);
				}
				imageAdapter.setURLs(URLs);

				imageAdapter.notifyDataSetChanged();
			} else {
				textEmpty.setText(R.string.no_files);
			}
		} else if (strResultData
				.equalsIgnoreCase("invalid username or password")
				|| strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
		} else if (strResultData.indexOf("INVALID SERVER ADDRESS") != -1) {
			// nothing to show for an invalid server address
		} else if (strResultData.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),
					getActivity().getResources().getString(
							R.string.accountnotyetconfigured));
		} else if (strResultData.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),
					getActivity().getResources().getString(
							R.string.MSG_AUTHEHTICATION_FAILED));
		} else if (strResultData
				.equalsIgnoreCase("you are trying to access a canceled account.")) {

			Utility.deleteAlldata(getActivity().getApplicationContext());
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT)
					.show();
		} else if (strResultData != null
				&& strResultData.indexOf("ACCOUNT IS BLOCKED") != -1) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.account_blocked, Toast.LENGTH_SHORT)
					.show();
		}

		else if (strResultData != null
				&& strResultData
				.equalsIgnoreCase(getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
			if (isDualPane) {
				if (getActivity().getSupportFragmentManager()
						.findFragmentById(R.id.id_detailfragment) != null) {
					Fragment lastFragment = new BrandingFragment();
		    		FragmentTransaction downloadservice = getActivity().getSupportFragmentManager().beginTransaction();
		    		downloadservice.replace(R.id.id_detailfragment, lastFragment).commit();
					
				}
			} else {
				getActivity().finish();
			}
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.NO_INTERNET_CONNECTION, Toast.LENGTH_SHORT).show();
		}

		else {

			if (isDualPane) {
				if (getActivity().getSupportFragmentManager()
						.findFragmentById(R.id.id_detailfragment) != null) {
					Fragment lastFragment = new BrandingFragment();
					FragmentTransaction downloadservice = getActivity()
							.getSupportFragmentManager().beginTransaction();
					downloadservice.replace(R.id.id_detailfragment,
							lastFragment).commit();
				}
			} else {
				getActivity().finish();
			}
			
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.NO_FILES_TO_DISPLAY, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called from GetImageTask.doInBackground. It resets the category's list in
	 * ArrayListContainer, queries the category's local table for thumbnail rows and, for gallery
	 * and sync only, adds one FileInfo per row. It returns SUCCESS when the cursor has rows and
	 * ERROR when the cursor is null or empty.
	 */
	private String getThumbnailListFromDb() {
		settings.getString("servername", "");
		String filename = "";
		String filepath = "";
		String lastmodifieddate = "";
		String capturedate = "";
		String version = "";
		Cursor c = null;
		if (category != null
				&& category.equalsIgnoreCase("search")) {
			ArrayListContainer.setSearchFilesWithThumb(null);
			SearchInfoDB sdb = new SearchInfoDB(context);
			c = sdb.getThumbnails();
		} else if (category != null
				&& category.equalsIgnoreCase("shortcut")) {
			ArrayListContainer.setFavFilesWithThumb(null);
			FavInfoDB fdb = new FavInfoDB(context);
			c = fdb.getThumbnails();
		} else if (category != null
				&& category.equalsIgnoreCase("sharelist")) {
			ArrayListContainer.setShareFilesWithThumb(null);
			ShareInfoDB shdb = new ShareInfoDB(context);
			c = shdb.getThumbnails(strCommonPath);
		} else if (category != null && category.startsWith("offline")) {
			ArrayListContainer.setOfflineFilesWithThumb(null);
			OfflineInfoDB oDB = new OfflineInfoDB(context);
			c = oDB.getThumbnails();
		} else if (category.equalsIgnoreCase("gallery")) {
			ArrayListContainer.setGalleryFilesWithThumb(null);
			FileInfoDB fdb = new FileInfoDB(act.getApplicationContext());
			c = fdb.getThumbnail_new(strCommonPath);
		} else if (category.equalsIgnoreCase("sync")) {
			ArrayListContainer.setSyncFilesWithThumb(null);
			SyncFileInfoDB sdb = new SyncFileInfoDB(act.getApplicationContext());
			c = sdb.getThumbnail_new(strCommonPath);
		}

		Vector<String> filesList = new Vector<String>();
		if (c != null && c.getCount() > 0) {

			c.moveToFirst();
			// a failing row ends the read
			try {
				do {
					filename = c.getString(c
							.getColumnIndex("filename"));
					lastmodifieddate = c
							.getString(c
									.getColumnIndex("lastmodifieddate"));
					filepath = c
							.getString(c
									.getColumnIndex("referencefolder"));
					capturedate = c.getString(c
							.getColumnIndex("capturedate"));
					// version is the MD5 of referencefolder, filename and lastmodifieddate joined
					// together, so a change in any of them gives a new value.
					version = MD5.md5(filepath + filename + lastmodifieddate);

					// A trailing slash is dropped except on the root, so /Photos/ becomes /Photos
					// and / stays /. This runs after version is computed, so the hash uses the
					// untrimmed folder.
					if (filepath.endsWith("/") && (filepath.length() > 1)) {
						filepath = filepath
								.substring(0, filepath.lastIndexOf("/"));
					}

					// Gallery rows are stored with is_fromSync 0 and the server's device id; sync
					// rows get 1 and an empty device id.
					if (category.equalsIgnoreCase("gallery")) {
						if (filename != null) {
							filesList.add(filename);
							String deviceID = c
									.getString(c
											.getColumnIndex("device_id_byserver"));
							FileInfo Info = new FileInfo(filename, filepath,
									version, "0", capturedate, deviceID);
							ArrayListContainer.getGalleryFilesWithThumb().add(
									Info);
						}
					} else if (category.equalsIgnoreCase("sync")) {
						if (filename != null) {
							filesList.add(filename);
							FileInfo Info = new FileInfo(filename, filepath,version, "1",capturedate,"");
							ArrayListContainer.getSyncFilesWithThumb().add(Info);
						}
					}

				} while (c.moveToNext());
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// The cursor is closed on both return paths.
			if (c != null) {
				c.close();
			}
			return "ERROR";
		}

		if (c != null) {
			c.close();
		}

		return "SUCCESS";
	}

	/**
	 * Dismisses whatever DialogFragment carries the tag dialog, through oFragActivity's fragment
	 * manager; any exception is swallowed, so the call is a no-op when there is nothing to
	 * dismiss.
	 */
	public void removedialog() {
		try {
			DialogFragment df = (DialogFragment) oFragActivity
					.getSupportFragmentManager().findFragmentByTag(
							"dialog");
			if (df != null) {
				df.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Every dialog here uses the tag dialog. An existing one is detached in its own transaction,
	 * then a new MyDialogfileFragment for the id is added in a second one; both commit allowing
	 * state loss, so they do not throw after onSaveInstanceState, though the change can be lost
	 * when state is restored.
	 */
	void showDialog(int id) {

		FragmentTransaction ft = oFragActivity.getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = oFragActivity.getSupportFragmentManager()
				.findFragmentByTag("dialog");
		if (prev != null) {
			ft.detach(prev);
			ft.commitAllowingStateLoss();
		}
		// Create and add the dialog.
		DialogFragment newFragment = new MyDialogfileFragment(this, id);

		FragmentTransaction fm = oFragActivity.getSupportFragmentManager()
				.beginTransaction();
		fm.add(newFragment, "dialog");
		fm.commitAllowingStateLoss();

	}

	/**
	 * Stars every selected file: it updates the local file, search, shortcut and offline tables
	 * for each one, then sends the paths to the server in up to two UpdateStarTask runs, one for
	 * the main account and one for the sync account.
	 */
	void addtoShorcut() {
		Set<Integer> set = imageAdapter.checkBoxMap.keySet();
		Iterator<Integer> iter = set.iterator();
		FileInfo oFile = null;
		SharedPreferences shared_preferences = getActivity()
				.getSharedPreferences(
					"IDrivePrefFile", 0);
		// "1" at index 5 adds the star
		String[] oTemp = new String[7];
		oTemp[5] = "1";
		// Index 3 holds the decrypted private key; indexes 0 to 2 receive user, password and
		// server inside the loop, and 4 and 6 are set to empty strings before the tasks start.
		oTemp[3] = shared_preferences.getString("encpassword", "");
		if (oTemp[3] == null) {
			oTemp[3] = "";
		}
		if (oTemp[3] != null && !oTemp[3].equalsIgnoreCase("")) {
			oTemp[3] = Utility.getDecryptedPvtKey(getActivity()
					.getApplicationContext(), oTemp[3]);
		} 

		int rows_Idrive = 0;
		int rows_Sync = 0;
		ArrayList<FileInfo> oFilesList = null;
		if (category.startsWith("offline")) {
			oFilesList = ArrayListContainer.getOfflineFilesWithThumb();
		} else if (category.equalsIgnoreCase("shortcut")) {
			oFilesList = ArrayListContainer.getFavFilesWithThumb();
		} else if (category.equalsIgnoreCase("search")) {
			oFilesList = ArrayListContainer.getSearchFilesWithThumb();
		} else if (category.equalsIgnoreCase("gallery")) {
			oFilesList = ArrayListContainer.getGalleryFilesWithThumb();
		} else if (category.equalsIgnoreCase("sync")) {
			oFilesList = ArrayListContainer.getSyncFilesWithThumb();
		}

		// The first pass only counts sync and non-sync selections so the key arrays can be sized
		// exactly; an entry whose flag is neither 0 nor 1 is counted in neither group.
		while (iter.hasNext()) {
			Integer key = iter.next();
			oFile = oFilesList.get(key);

			if (oFile.is_fromSync.equals("1")) {
				rows_Sync++;
			} else if (oFile.is_fromSync.equals("0")) {
				rows_Idrive++;
			}

		}

		String iDrive_keys[] = null;
		String Sync_keys[] = null;

		if (rows_Idrive > 0) {
			iDrive_keys = new String[rows_Idrive];
		}
		if (rows_Sync > 0) {
			Sync_keys = new String[rows_Sync];
		}

		int idrive_keys_count = 0;
		int sync_keys_count = 0;

		String deviceID = "";

		iter = set.iterator();
		while (iter.hasNext()) {
			Integer key = iter.next();
			oFile = oFilesList.get(key);

			if (oFile.is_fromSync.equals("1")) {
				// The account fields are overwritten for each file according to its sync flag.
				oTemp[0] = shared_preferences.getString(
						"idrivesync_username", oTemp[0]);
				oTemp[1] = shared_preferences.getString(
						"idrivesync_password", oTemp[1]);
				oTemp[2] = shared_preferences.getString(
						"idrive_sync_server_address", oTemp[2]);
			} else {
				oTemp[0] = shared_preferences.getString(
						"username", oTemp[0]);
				oTemp[1] = shared_preferences.getString(
						"password", oTemp[1]);
				oTemp[2] = shared_preferences.getString(
						"servername", oTemp[2]);
			}

			deviceID = oFile.deviceID;

			String filePath = "";
			if (oFile.filepath.endsWith("/")) {
				filePath = oFile.filepath + oFile.filename;
			} else {
				filePath = oFile.filepath + "/" + oFile.filename;
			}

			// Keys are full paths such as /Photos/a.jpg, stored in the array of the file's
			// account.
			if (oFile.is_fromSync.equals("1")) {
				Sync_keys[sync_keys_count] = filePath;
				sync_keys_count++;
			} else {
				if (oFile.is_fromSync.equals("0")) {
					iDrive_keys[idrive_keys_count] = filePath;
					idrive_keys_count++;
				}
			}

			filePath.lastIndexOf("/");

			// The local tables are updated before the server call, and updateStarCallback ignores
			// the outcome, so the star stays set locally whatever the server answers.
			if (oFile.is_fromSync.equals("1")) {
				Utility.updatedbForStar("1", oFile.filename,
						oFile.filepath, getActivity()
								.getApplicationContext(), "1");
			} else {
				Utility.updatedbForStar("1", oFile.filename,
						oFile.filepath, getActivity()
								.getApplicationContext(), "0");
			}

			Utility.updatesearchdbForStar("1", oFile.filename, oFile.filepath,
					getActivity().getApplicationContext());

			if (oFile.is_fromSync.equals("1")) {
				Utility.removefavdbForStar("1", oFile.filename, oFile.filepath,
						getActivity().getApplicationContext(), "1");
			} else {

				Utility.removefavdbForStar("1", oFile.filename, oFile.filepath,
						getActivity().getApplicationContext(), "0");
			}

			// The offline table marks the file with isshortcut 1.
			ContentValues cv = new ContentValues();
			cv.put("isshortcut", "1");

			if (oFile.is_fromSync.equals("1")) {
				OfflineUtility.updateOfflinedbForStar(
						getActivity().getApplicationContext(), oFile.filename,
						oFile.filepath, "1", cv);
			} else {
				OfflineUtility.updateOfflinedbForStar(
						getActivity().getApplicationContext(), oFile.filename,
						oFile.filepath, "0", cv);
			}

		} // end of while(iter.hasNext())
		
		oTemp[4] = "";
		oTemp[6] = "";
		// A task runs only for an account with at least one selected file; the non-sync task gets
		// the device id of the last file read in the loop.
		if (rows_Idrive > 0) {
			UpdateStarTask task = new UpdateStarTask(updateStarCallback,
					getActivity().getApplicationContext(), "0", deviceID);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				task.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, oTemp, iDrive_keys);
			} else {
				task.execute(oTemp, iDrive_keys);
			}
		}
		if (rows_Sync > 0) {

			UpdateStarTask task = new UpdateStarTask(updateStarCallback,
					getActivity().getApplicationContext(), "1", "");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				task.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, oTemp, Sync_keys);
			} else {
				task.execute(oTemp, Sync_keys);
			}
		}

	}

	/**
	 * Both outcomes are ignored, so the star state written to the local tables in addtoShorcut
	 * stays either way.
	 */
	UpdateStarInterface updateStarCallback = new UpdateStarInterface() {
		@Override
		public void onSuccess(String isSyncFile, String[] data) {
		}

		@Override
		public void onFailure(String isSyncFile, String[] data) {
		}
	};

	/**
	 * Gathers the full paths of the selected files into non-sync and sync arrays, using the same
	 * two-pass counting as addtoShorcut, shows dialog id 5, and starts one MultipleDeleteTask per
	 * non-empty group with this fragment as its callback.
	 */
	void multipleDelete() {
		Set<Integer> set = imageAdapter.checkBoxMap.keySet();
		Iterator<Integer> iter = set.iterator();
		FileInfo oFile = null;
		int rows_Idrive = 0;
		int rows_Sync = 0;

		String is_fromSync = "0";
		String deviceID = "";

		while (iter.hasNext()) {
			Integer key = iter.next();
			// Gallery files always count as non-sync and sync files as sync; shortcut, search and
			// offline files carry their own flag. deviceID keeps the value of the last file that
			// sets it.
			if (category.equalsIgnoreCase("shortcut")) {
				oFile = ArrayListContainer.getFavFilesWithThumb().get(key);
				is_fromSync = oFile.is_fromSync;
				deviceID = oFile.deviceID;
			} else if (category.equalsIgnoreCase("gallery")) {
				oFile = ArrayListContainer.getGalleryFilesWithThumb()
						.get(key);
				deviceID = oFile.deviceID;
				is_fromSync = "0";
			} else if (category.equalsIgnoreCase("sync")) {
				oFile = ArrayListContainer.getSyncFilesWithThumb().get(key);
				is_fromSync = "1";
			} else if (category.equalsIgnoreCase("search")) {
				oFile = ArrayListContainer.getSearchFilesWithThumb().get(key);
				is_fromSync = oFile.is_fromSync;
			} else if (category.startsWith("offline")) {
				oFile = ArrayListContainer.getOfflineFilesWithThumb().get(key);
				is_fromSync = oFile.is_fromSync;
				deviceID = oFile.deviceID;
			}

			if (is_fromSync.equals("1")) {
				rows_Sync++;
			} else {
				rows_Idrive++;
			}
		}

		// The arrays are sized by the counts, so the second pass must classify every key exactly
		// as the first pass did.
		String iDrive_keys[] = new String[rows_Idrive];
		String Sync_keys[] = new String[rows_Sync];
		int idrive_keys_count = 0;
		int sync_keys_count = 0;

		iter = set.iterator();
		while (iter.hasNext()) {
			Integer key = iter.next();
			if (category.equalsIgnoreCase("shortcut")) {
				oFile = ArrayListContainer.getFavFilesWithThumb().get(key);
				is_fromSync = oFile.is_fromSync;

			} else if (category.equalsIgnoreCase("gallery")) {
				oFile = ArrayListContainer.getGalleryFilesWithThumb()
						.get(key);
				is_fromSync = "0";
			} else if (category.equalsIgnoreCase("sync")) {
				oFile = ArrayListContainer.getSyncFilesWithThumb().get(key);
				is_fromSync = "1";
			} else if (category.equalsIgnoreCase("search")) {
				oFile = ArrayListContainer.getSearchFilesWithThumb().get(key);
				is_fromSync = oFile.is_fromSync;
			} else if (category.startsWith("offline")) {
				oFile = ArrayListContainer.getOfflineFilesWithThumb().get(key);
				is_fromSync = oFile.is_fromSync;
			}

			String filePath = "";
			if (oFile.filepath.endsWith("/")) {
				filePath = oFile.filepath + oFile.filename;
			} else {
				filePath = oFile.filepath + "/" + oFile.filename;
			}

			if (is_fromSync.equals("1")) {
				Sync_keys[sync_keys_count] = filePath;
				sync_keys_count++;
			} else {
				iDrive_keys[idrive_keys_count] = filePath;
				idrive_keys_count++;
			}
		}

		showDialog(5);
		if (rows_Idrive > 0) {
			omultipleDeleteTask = new MultipleDeleteTask(getActivity()
					.getApplicationContext(), this, "0",deviceID);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				omultipleDeleteTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[][] {iDrive_keys});
			} else {
				omultipleDeleteTask.execute(new String[][] {iDrive_keys});
			}

		}

		if (rows_Sync > 0) {

			omultipleDeleteSyncTask = new MultipleDeleteTask(getActivity()
					.getApplicationContext(), this, "1","");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				omultipleDeleteSyncTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[][] {Sync_keys});
			} else {
				omultipleDeleteSyncTask.execute(new String[][] {Sync_keys});
			}
		}

	}

	/**
	 * Switches the adapter to edit mode with an empty selection and starts the action mode driven
	 * by galleryActionModeCallback; oActionMode holds it until onDestroyActionMode.
	 */
	public void getEditMode() {
		imageAdapter.setMode(Constants.EDIT_MODE);
		imageAdapter.checkBoxMap.clear();
		imageAdapter.notifyDataSetChanged();
		// Start multiple choice mode
		oActionMode = getActivity().startActionMode(galleryActionModeCallback);
	}

	/**
	 * Returns the index, in the category's ArrayListContainer list, of the first entry with this
	 * file name and parent folder, or -1. url is the full path: /Photos/a.jpg with a.jpg gives
	 * folder /Photos, and /a.jpg gives an empty folder that becomes /. Categories are matched by
	 * prefix here.
	 */
	int getIndexOf(String filename, String url) {
		String filePath = "";
		url = url.substring(0, url.lastIndexOf("/" + filename));
		filePath = (url == null || url.equals("")) ? "/" : url;
		int index = -1;
		FileInfo oFile = null;
		ArrayList<FileInfo> oFilesWithThumbs_InSync = null;
		if (category.startsWith("offline")) {
			oFilesWithThumbs_InSync = ArrayListContainer.getOfflineFilesWithThumb();
		} else if (category.startsWith("shortcut")) {
			oFilesWithThumbs_InSync = ArrayListContainer.getFavFilesWithThumb();
		} else if (category.startsWith("search")) {
			oFilesWithThumbs_InSync = ArrayListContainer.getSearchFilesWithThumb();
		} else if (category.startsWith("gallery")) {
			oFilesWithThumbs_InSync = ArrayListContainer.getGalleryFilesWithThumb();
		} else if (category.startsWith("sync")) {
			oFilesWithThumbs_InSync = ArrayListContainer.getSyncFilesWithThumb();
		}

		for (int i = 0; i < oFilesWithThumbs_InSync.size(); i++) {
			oFile = oFilesWithThumbs_InSync.get(i);
			if (oFile.filename.equals(filename)
					&& oFile.filepath.equals(filePath)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Called when a MultipleDeleteTask ends. On SUCCESS it purges each deleted path from the local
	 * tables, clears the account's quota-full flag and drops the path from the host's download
	 * list, then removes it from the grid and the category list. Other results become toasts, with
	 * stored data cleared for credential and account errors.
	 */
	@Override
	public void onTaskMultipleDeleteCompleted(String is_fromSync,
			ArrayList<String> deletedFiles, String device_id_server, boolean deletedCurrentDir) {
		removedialog();
		// When deletedCurrentDir is true and a sync task exists its result is read; otherwise the
		// non-sync task's result is read.
		String result = (deletedCurrentDir && omultipleDeleteSyncTask != null
				? omultipleDeleteSyncTask : omultipleDeleteTask).getResult();

		if (result.equalsIgnoreCase("SUCCESS")) {
			if (category.equals("sync")) {
				new SendNotificationTask(getActivity().getApplicationContext())
				.execute(new String[] {"", "1004"});
			}

			// Folder details are refreshed for every category except those starting with offline.
			if (!category.startsWith("offline")) {
				FolderDetailsTask task = new FolderDetailsTask(context);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					task.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
				} else {
					task.execute(new String[] {});
				}

			}

			for (String deletedPath : deletedFiles) {
				// Splits the path: /Photos/a.jpg gives a.jpg and /Photos, and a file at the root
				// gives an empty folder, which becomes /.
				String filename = deletedPath.substring(deletedPath
						.lastIndexOf("/") + 1);

				String filepath = deletedPath.substring(0, deletedPath
						.indexOf("/" + filename));

				if (filepath == null || filepath.equals("")) {
					filepath = "/";
				}

				Utility.deleteSearchDataForDelete(context, filepath, filename);

				// The flag is reset to 0 for each path and taken from the list entry only when one
				// is found, so a path missing from the list is treated as non-sync.
				is_fromSync = "0";
				int index = getIndexOf(deletedPath
						.substring(deletedPath.lastIndexOf("/") + 1),
						deletedPath);
				if (index != -1) {

					if (category.startsWith("offline")) {
						is_fromSync = ArrayListContainer.getOfflineFilesWithThumb()
								.get(index).is_fromSync;
					} else if (category.equalsIgnoreCase("search")) {
						is_fromSync = ArrayListContainer.getSearchFilesWithThumb()
								.get(index).is_fromSync;
					} else if (category.equalsIgnoreCase("shortcut")) {
						is_fromSync = ArrayListContainer.getFavFilesWithThumb()
								.get(index).is_fromSync;
					} else if (category.equalsIgnoreCase("gallery")) {
						is_fromSync = "0";
					} else if (category.equalsIgnoreCase("sync")) {

						is_fromSync = "1";
					}
				}
				Utility.deleteFileDataForDelete(getActivity()
						.getApplicationContext(), filepath, filename,is_fromSync);
				Utility.deleteFileDataForFav(filepath, filename, getActivity()
						.getApplicationContext(),is_fromSync);
				OfflineUtility.deleteFileDataForOffline(getActivity()
						.getApplicationContext(), filepath, filename,is_fromSync);

				// Only non-sync files have rows in the timeline table and the uploaded-images
				// table. On dedup servers the delete also has to match device_id_byserver, and
				// sqlEscapeString quotes both values for the where clause.
				if (!is_fromSync.equals("1")) {
					String whereClause = "sourcepath="
							+ DatabaseUtils.sqlEscapeString(deletedPath);
					String strDedupStatus = Utility
							.isDedubServer(getActivity());
					if (strDedupStatus.equalsIgnoreCase("yes")) {
						whereClause = whereClause
								+ " AND device_id_byserver="
								+ DatabaseUtils
								.sqlEscapeString(device_id_server);
					}

					getActivity().getContentResolver().delete(
							MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE,
							whereClause, null);

					UtilityWorkManager.deleteFileFromUploadedImagesTable(
							context, deletedPath, filename);
				}

				// The deletion frees space, so the quota-full flag of the file's account is set to
				// false; a missing flag reads as true and is also set to false.
				SharedPreferences shared_preferences = getActivity()
						.getSharedPreferences(
								"IDrivePrefFile", 0);
				SharedPreferences.Editor editor = shared_preferences.edit();
				if (is_fromSync.equals("1")) {
					if ((shared_preferences.getString(
							"issyncquotafull", "true"))
							.equalsIgnoreCase("true")) {
						editor.putString("issyncquotafull",
								"false");
					}
				} else {
					if ((shared_preferences.getString(
							"isquotafull", "true"))
							.equalsIgnoreCase("true")) {
						editor.putString("isquotafull", "false");
					}
				}
				editor.commit();

				
				// Each host activity type keeps its own download list, and only the one matching
				// the current host is updated; a failure here is logged and the loop goes on.
				try {

					// Remove deleted files from the download list
					if (FileListActivity.class.isInstance(getActivity())) {
						((FileListActivity) getActivity()).removeFileFromDownloadList(deletedPath);
					}

					if (SearchListActivity.class.isInstance(getActivity())) {
						((SearchListActivity) getActivity()).removeFileFromDownloadList(deletedPath);
					}

					if (ShortcutActivity.class.isInstance(getActivity())) {
						((ShortcutActivity) getActivity()).removeFileFromDownloadList(deletedPath);
					}


				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// The second pass removes each deleted path from the grid: getIndexOf finds its index
			// in the category list, and that index is removed from both the adapter URLs and the
			// list, keeping them aligned for the next lookup.
			ArrayList<HashMap<String, String>> URLs = null;
			for (String deletedPath_11 : deletedFiles) {
				
				try {
					// Pauses 100 ms for each deleted file before updating the grid.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				String filename = deletedPath_11.substring(deletedPath_11
						.lastIndexOf("/") + 1);

				int file_index_at_imageAdapter = getIndexOf(filename,
						deletedPath_11);

				if (file_index_at_imageAdapter != -1) {
					URLs = imageAdapter.getURLs();
					if(URLs !=null){
					try {
						URLs.remove(file_index_at_imageAdapter);
					} catch (Exception e) {
					}
					}
					if (category.startsWith("offline")) {
						ArrayListContainer.getOfflineFilesWithThumb().remove(
								file_index_at_imageAdapter);
					} else if (category.equalsIgnoreCase("search")) {
						ArrayListContainer.getSearchFilesWithThumb().remove(
								file_index_at_imageAdapter);
					} else if (category.equalsIgnoreCase("shortcut")) {
						ArrayListContainer.getFavFilesWithThumb().remove(
								file_index_at_imageAdapter);
					} else if (category.equalsIgnoreCase("gallery")) {
						ArrayListContainer.getGalleryFilesWithThumb().remove(
								file_index_at_imageAdapter);
					} else if (category.equalsIgnoreCase("sync")) {
						ArrayListContainer.getSyncFilesWithThumb().remove(
								file_index_at_imageAdapter);
					}

				} else {
					// A path not found in the list leaves the URLs unchanged.
					URLs = imageAdapter.getURLs();
				}
				if(imageAdapter == null){
					imageAdapter = new ImageAdapter_new(this, strCommonPath,
							category, thumbImageFetcher);
				}
				
				// The adapter is set back to non-edit mode and redrawn after each deleted path,
				// not once at the end.
				imageAdapter.setMode(Constants.NON_EDIT_MODE);
				imageAdapter.setURLs(URLs);
				imageAdapter.notifyDataSetChanged();
				
				gridView.invalidateViews();
				// An empty grid refreshes the list and removes the pager in dual pane, or closes
				// the activity on a phone; a non-empty grid only refreshes the dual-pane list.
				if (imageAdapter.getCount() == 0) {

					if (isDualPane) {
						onItemSelectedListenerGallery.updateListview("");
						onItemSelectedListenerGallery.removePager();
					} else {
						getActivity().finish();
					}

				} else {

					if (isDualPane) {
						onItemSelectedListenerGallery.updateListview("");
					}

				}
			}

			// More than one deleted file gets the plural success message.
			if(deletedFiles.size() > 1){
				Toast.makeText(getActivity().getApplicationContext(), R.string.SUCCESS_DELETE_ITEM, Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(getActivity().getApplicationContext(), R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT).show();
			}
			
		} else if (result.equals("")) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.ERROR_DELETE, Toast.LENGTH_SHORT).show();
		} else if (result.toLowerCase().indexOf(
				"invalid username or password") != -1
				|| result.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),
					getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
		} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
			// nothing to show for an invalid server address
		} else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),
					getActivity().getResources().getString(
							R.string.accountnotyetconfigured));
		} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),
					getActivity().getResources().getString(
							R.string.MSG_AUTHEHTICATION_FAILED));
		} else if (result
				.equalsIgnoreCase("you are trying to access a canceled account.")) {

			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.try_to_access_cancelled_account));
		} else if (result != null
				&& result.indexOf("ACCOUNT IS BLOCKED") != -1) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.account_blocked));
		} else if (result != null
				&& result
				.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
			Utility.showLongToast(getActivity().getApplicationContext(),
					getResources().getString(
							R.string.ERROR_ACCOUNT_MAINTENANCE));
		} else if (strErrorMessage != null
				&& strErrorMessage
				.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
			Utility.showToast(getActivity().getApplicationContext(),	getResources().getString(R.string.server_error_connection_msg));
		} else if (result != null && !result.equalsIgnoreCase("")) {
			Toast.makeText(act, result, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * For each selected file it reads the details and star value from the table its category comes
	 * from, records the file with OfflineUtility.addToOffine, and on success queues it on the
	 * offline service with its account flag and, for non-sync files, its device id.
	 */
	private void addToOffline() {

		Set<Integer> set = imageAdapter.checkBoxMap.keySet();
		Iterator<Integer> iter = set.iterator();
		HashMap<String, String> oFileDetails = new HashMap<String, String>();
		FileInfo oFile = null;
		String is_fromsync = "";
		boolean isCompleted = false;

		String star = "";
		while (iter.hasNext()) {
			Integer key = iter.next();
			if (category.equalsIgnoreCase("shortcut")) {
				oFile = ArrayListContainer.getFavFilesWithThumb().get(key);
				is_fromsync = oFile.is_fromSync;
				oFileDetails = Utility.getFileDetailsFromShortcut(
						oFile.filename, oFile.filepath, getActivity()
								.getApplicationContext(), is_fromsync);
				star = "1"; // for shortcut category any way it will be star
				// file,so we can send "1" as static
			} else if (category.equalsIgnoreCase("gallery")) {
				oFile = ArrayListContainer.getGalleryFilesWithThumb().get(key);
				is_fromsync = "0";
				oFileDetails = Utility.getFileDetails(oFile.filename,
						oFile.filepath, getActivity().getApplicationContext(),
						"0");
				star = Utility.getStarredValFromFileTable(oFile.filename,
						oFile.filepath, getActivity().getApplicationContext(),
						"0");

			} else if (category.equalsIgnoreCase("sync")) {
				oFile = ArrayListContainer.getSyncFilesWithThumb().get(key);
				is_fromsync = "1";
				oFileDetails = Utility.getFileDetails(oFile.filename,
						oFile.filepath, getActivity().getApplicationContext(),
						"1");
				star = Utility.getStarredValFromFileTable(oFile.filename,
						oFile.filepath, getActivity().getApplicationContext(),
						"1");

			} else if (category.equalsIgnoreCase("search")) {
				oFile = ArrayListContainer.getSearchFilesWithThumb().get(key);
				is_fromsync = oFile.is_fromSync;
				oFileDetails = Utility.getFileDetailsFromSearch(oFile.filename,
						oFile.filepath, getActivity().getApplicationContext());
				star = Utility.getStarredValFromFileTable(oFile.filename,
						oFile.filepath, getActivity().getApplicationContext(),
						is_fromsync);

			}

			// Categories without a branch above reuse the details of the previous pass for this
			// key.
			isCompleted = oOfflineUtility.addToOffine(getActivity()
					.getApplicationContext(), oFileDetails, star, is_fromsync);
			if (isCompleted) {
				if (is_fromsync.equals("1")) {

					mOfflineService.addTasksWithpath(getActivity()
							.getApplicationContext(), oFile.filepath,
							oFile.filename, true,"");
				} else {
					mOfflineService.addTasksWithpath(getActivity()
							.getApplicationContext(), oFile.filepath,
							oFile.filename, false,oFile.deviceID);
				}

			}

			if(oFileDetails !=null){
				String clmdate=oFileDetails.get("lastmodifieddate");
				getURLforI_Thmb(oFile.filename,oFile.filepath,clmdate,is_fromsync);
			}
		}
		imageAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds a thumbnail URL for one file from the account that matches isSync, the file's local
	 * version and the decrypted private key. uid, pwd, p and pvtkey are URL-encoded, so folder
	 * /Photos/ with a.jpg gives p=%2FPhotos%2Fa.jpg. If encoding fails, an empty string is
	 * returned.
	 */
	public String getURLforI_Thmb(String filename, String filepath, String lastmodifieddate, String isSync)
	{
		SharedPreferences sharedPreferences =  getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String url = "";
		String encpassword = "";
		String version = "";
		String serverIP = "";
		String username = "";
		String password = "";
		
		encpassword = sharedPreferences.getString("encpassword", "");
				
		if (isSync.equals("1")) {
			username = sharedPreferences.getString("idrivesync_username",
					"");
			password = sharedPreferences.getString(
					"idrivesync_password", "");
			serverIP = sharedPreferences.getString(
					"idrive_sync_server_address", "");
			version = Utility.getFileVersion(
					getActivity().getApplicationContext(), filename, filepath,
					true);

		} else {
			serverIP = sharedPreferences.getString("servername", "");
			username = sharedPreferences.getString("username", "");
			password = sharedPreferences.getString("password", "");
			version = Utility.getFileVersion(
					getActivity().getApplicationContext(), filename, filepath,
					false);
		}
		
		if(encpassword == null){
			encpassword = "";
		}
		
		if(encpassword != null && !encpassword.equalsIgnoreCase("")){
			encpassword = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), encpassword);
		}

		MD5.md5(filepath + filename + lastmodifieddate);
		String strThumbnailSuffix = "I";

		String filePath = "";
		if (filepath.endsWith("/")) {
			filePath = filepath + filename;
		} else {
			filePath = filepath + "/" + filename;
		}

		try {
			url = "https://" + serverIP + "/sc/evs/getThumbnail"
					+ "?uid=" + URLEncoder.encode(username, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(password, "UTF-8")
					+ "&p=" + URLEncoder.encode(filePath, "UTF-8")
					+ "&thumbnail_type=" + strThumbnailSuffix
					+ "&version=" + version
					+ "&pvtkey="
					+ URLEncoder.encode(encpassword, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		return url;
	}
	
	
	/**
	 * Shows dialog id 18 and starts a DownloadProcessTask for the selected positions with this
	 * fragment as its DownloadProcessInterface. Each category passes its own code from 1 to 6
	 * together with 3, and only sharelist passes true and isfromSharedByme as the last two
	 * arguments.
	 */
	public void multipleRestore() {

		showDialog(18);

		final Set<Integer> set = imageAdapter.checkBoxMap.keySet();
		if (category.equalsIgnoreCase("search")) {
			downloadProcesstask = new DownloadProcessTask(getActivity(), this, set, 1, 3,false,false);
			downloadProcesstask.execute();
		} else if (category.equalsIgnoreCase("shortcut")) {
			downloadProcesstask = new DownloadProcessTask(getActivity(), this, set, 2, 3,false,false);
			downloadProcesstask.execute();
		} else if (category.startsWith("offline")) {
			downloadProcesstask = new DownloadProcessTask(getActivity(), this, set, 4, 3,false,false);
			downloadProcesstask.execute();
		} else if (category.startsWith("sharelist")) {
			downloadProcesstask = new DownloadProcessTask(getActivity(), this, set, 5, 3,true, isfromSharedByme);
			downloadProcesstask.execute();
		} else if (category.equalsIgnoreCase("gallery")) {
			downloadProcesstask = new DownloadProcessTask(getActivity(), this, set, 3, 3,false,false);
			downloadProcesstask.execute();
		} else if (category.equalsIgnoreCase("sync")) {
			downloadProcesstask = new DownloadProcessTask(getActivity(), this, set, 6, 3,false,false);
			downloadProcesstask.execute();
		}
	}

	/**
	 * Starts the download directly, except for sharelist items when isfromSharedByme is false,
	 * which first show dialog id 32.
	 */
	private void showSDCardDialog() {
		if (category.startsWith("sharelist")) {
			if(isfromSharedByme){
				multipleRestore();
			}else{
				showDialog(32);
			}
		} else {
			multipleRestore();
		}
	}

	/**
	 * Replaces the current dialog with MyDialogfileFragment id 30; callRestore uses it before API
	 * 19 when secondary storage is mounted.
	 */
	private void promptSDCardDilog() {
		FragmentManager oFragmnet = getActivity()
				.getSupportFragmentManager();
		FragmentTransaction ft = oFragmnet.beginTransaction();

		Fragment prev = oFragmnet.findFragmentByTag("dialog");
		if (prev != null) {
			ft.detach(prev);
		}
		// Now create and show the dialog.
		MyDialogfileFragment newFragment = new MyDialogfileFragment(
				getActivity(), this, 30);
		newFragment.show(ft, "dialog");
	}
	 
	/**
	 * Replaces the current dialog with MyDialogfileFragment id 10, the share options that call
	 * back into copyPublicLink, emailLink, postOnWall, postOnFriendWall or twtMesg.
	 */
	private void showShareDialog() {
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();

		Fragment prev = getActivity().getSupportFragmentManager()
				.findFragmentByTag("dialog");
		if (prev != null) {
			ft.detach(prev);
		}
		// Now create and show the dialog.
		MyDialogfileFragment newFragment = new MyDialogfileFragment(this,
				getActivity(), 10);
		newFragment.show(ft, "dialog");
	}

	/**
	 * Each share option sets shareType first, because onShareTaskCompleted decides from it what to
	 * do with the link ShareTask returns.
	 */
	@Override
	public void copyPublicLink() {
		shareType = ShareType.COPY_PUBLIC_LINK;
		launchShareTask("", "");
	}

	/**
	 * Mail goes through the export dialog, with NO as the view option and an empty password,
	 * instead of starting ShareTask directly.
	 */
	@Override
	public void emailLink() {
		shareType = ShareType.NORMAL_SHARE;
		onShareSettingDilaogClosed("NO", "");
	}

	@Override
	public void postOnWall() {
		shareType = ShareType.POST_ON_WALL;
		launchShareTask("", "");
	}

	@Override
	public void postOnFriendWall() {
		shareType = ShareType.POST_ON_FRIENDS_WALL;
	}

	/**
	 * Tweeting checks the Twitter sign-in first; authenticateWithTwitter starts the share task
	 * itself when a user token is already stored.
	 */
	@Override
	public void twtMesg() {
		shareType = ShareType.TWEET;
		authenticateWithTwitter();
	}

	/**
	 * Checks every adapter position and redraws the grid and the action mode title.
	 */
	public void selectAllThumb(ActionMode mode) {
		for (int i = 0; i < imageAdapter.getCount(); i++) {
			imageAdapter.checkBoxMap.put(i, true);
		}
		imageAdapter.notifyDataSetChanged();
		if (mode != null) {
			mode.invalidate();
		}
	}

	/**
	 * Clearing the map empties the selection, and the title returns to the select prompt.
	 */
	public void deSelectAll(ActionMode mode) {
		imageAdapter.checkBoxMap.clear();

		imageAdapter.notifyDataSetChanged();
		if (mode != null) {
			mode.invalidate();
		}
	}

	/**
	 * Drives the multi-select action bar: the menu depends on category and on the configtype
	 * preference, the title shows the selected count, and the items start delete, share, select
	 * all, deselect all, download and offline.
	 */
	public ActionMode.Callback galleryActionModeCallback = new ActionMode.Callback() {
		String strEncStatus="";
		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			mode.setTitle(R.string.MESG_SELECT_ITEM);
			SharedPreferences shared_preferences = getActivity()
					.getSharedPreferences(
							"IDrivePrefFile",
							Context.MODE_PRIVATE);
			strEncStatus = shared_preferences.getString("configtype", "");
			MenuInflater inflater = getActivity().getMenuInflater();

			// Menu order: sharelist has its own menu; otherwise a private configtype, or the
			// shortcut or offline category, gets the private-key menu, and everything else the
			// standard one.
			if (category.equalsIgnoreCase("sharelist"))
			{
				inflater.inflate(R.menu.sharelist_edit_actionmode, menu);
			}
			else 
				if (strEncStatus.equalsIgnoreCase("private"))
			{
				inflater.inflate(R.menu.thumb_edit_actionmode_private_enc, menu);

			}
			else 
				if (category.equalsIgnoreCase("shortcut")
					|| category.equalsIgnoreCase("offline")) {
				inflater.inflate(R.menu.thumb_edit_actionmode_private_enc, menu);

			} else {
				inflater.inflate(R.menu.thumb_edit_actionmode, menu);
			}
			return true;
		}

		// Called each time the action mode is shown.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// An empty selection shows the select prompt; otherwise the title reads as the count
			// followed by the selected text.
			if (imageAdapter.checkBoxMap.size() == 0) {
				mode.setTitle(R.string.MESG_SELECT_ITEM);
			} else {
				mode.setTitle(imageAdapter.checkBoxMap.size()+" "+getResources().getString(R.string.selected));
			}

			MenuItem item = menu.findItem(R.id.id_offline);
			
			// The offline item is hidden for categories that start with offline.
			if(category.startsWith("offline")){
				item.setVisible(false);
			}
			return true;
		}

		// menu item clicked
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			// Needs a connection and a non-empty selection; dialog id 0 is shown and the mode is
			// finished. onDestroyActionMode does not clear checkBoxMap, so the selection is still
			// there after the mode closes.
			case R.id.id_delete:
				if (Utility.isOnline(getActivity()
						.getApplicationContext())) {
					if (imageAdapter.checkBoxMap != null
							&& imageAdapter.checkBoxMap.size() > 0) {
						showDialog(0);
						mode.finish();
					} else {
						Utility.showToast(getActivity()
								.getApplicationContext(),
								getResources()
										.getString(
												R.string.ERROR_FILE_FOLDER_SELECTED_FOR_DELETE));
					}

				} else {
					Toast.makeText(getActivity()
							.getApplicationContext(), Utility.getNoInternetErrorMessage(context),
							Toast.LENGTH_SHORT).show();
				}
				return true;

			case R.id.id_share:

				// Sharing needs a connection; sendDataForShare fills the share list and finishes
				// the mode itself.
				if (Utility.isOnline(getActivity()
						.getApplicationContext())) {

					sendDataForShare(mode);
				} else {
					Toast.makeText(
							getActivity()
									.getApplicationContext(),
							Utility.getNoInternetErrorMessage(context),
							Toast.LENGTH_SHORT).show();
				}
				return true;

			case R.id.id_selectall:
				selectAllThumb(mode);
				return true;

			case R.id.id_menu_deselect_all:
				deSelectAll(mode);
				return true;

			case R.id.id_save:
				
				// Reads the saved never-ask-again flag from the permission preferences file. All
				// three branches call callRestoreWithCheck, which runs callRestore when storage
				// permission is held and requests it otherwise; when no rationale applies and the
				// saved flag is false, isNeverAskAgainPermission is set first so that a denial
				// opens the settings prompt.
				SharedPreferences sharedpreferences = context.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);
				showRationale = sharedpreferences.getBoolean("isNeverAskAgain", showRationale);
				if (imageAdapter.checkBoxMap.keySet().size() > 0) 
				{
					if (!PermissionUtils.hasSelfPermissions(act,storagePermissions))
					{
						if (PermissionUtils.shouldShowRequestPermissionRationale(act, storagePermissions))
						{
							ThumbnailFragment_newPermissionsDispatcher.callRestoreWithCheck(ThumbnailFragment_new.this, mode);
						} else 
						{
							if (!showRationale) 
							{
								isNeverAskAgainPermission = true;
							}
							ThumbnailFragment_newPermissionsDispatcher.callRestoreWithCheck(ThumbnailFragment_new.this, mode);
						}
					} else 
					{
						ThumbnailFragment_newPermissionsDispatcher.callRestoreWithCheck(ThumbnailFragment_new.this, mode);
					}
				}

				else {
					Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
				}
				
				return true;

			case R.id.id_offline:

				// The mode is finished before addToOffline, which still reads checkBoxMap because
				// finishing does not clear it.
				if (Utility.isOnline(getActivity()
						.getApplicationContext())) {
					if (imageAdapter.checkBoxMap.keySet().size() > 0) {
						mode.finish();
						
						addToOffline();
						if(isDualPane){
							onItemSelectedListenerGallery.updateListview("");
						}
					} else {
						Utility.showToast(getActivity()
								.getApplicationContext(),
								getResources()
										.getString(
												R.string.ERROR_FILES_NOT_SELECTED_OFFLINE));
					}
				} else {
					Toast.makeText(getActivity()
							.getApplicationContext(), Utility.getNoInternetErrorMessage(context),
							Toast.LENGTH_SHORT).show();
				}
				return true;

			default:
				return false;
			}
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Leaves edit mode and redraws the grid; the download bar is then re-decided with the
			// same rules as in onCreateView.
			oView.setSelected(false);
			oActionMode = null;
			imageAdapter.setMode(Constants.NON_EDIT_MODE);
			imageAdapter.notifyDataSetChanged();
			
			if (Utility.isTabletDevice(getActivity().getApplicationContext()))
			{
				cancel_restore_bottom_layout.setVisibility(View.GONE);
			}
			else
			{
			ArrayList<String> list = Utility.getAllFilesForDownload(getActivity().getApplicationContext());
			if(list!=null && list.size() > 0)
			{
				cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
			}
			else
			{
				cancel_restore_bottom_layout.setVisibility(View.GONE);
			}
			}
		}
	};

	/**
	 * Fills ArrayListContainer's share list with one ShareInfo per selected file (full path, type
	 * file, name, Y, local version, sync flag and device id) and opens the share options dialog.
	 * With one selection shareType is left for the picked option to set; with more than one it is
	 * forced to NORMAL_SHARE.
	 */
	void sendDataForShare(ActionMode mode) {
		if (imageAdapter.checkBoxMap.size() > 0) {

			ArrayList<FileInfo> oFilesList = new ArrayList<FileInfo>();
			if (category.equalsIgnoreCase("search")) {
				oFilesList = ArrayListContainer.getSearchFilesWithThumb();
			} else if (category.equalsIgnoreCase("gallery")) {
				oFilesList = ArrayListContainer.getGalleryFilesWithThumb();
			} else if (category.equalsIgnoreCase("sync")) {
				oFilesList = ArrayListContainer.getSyncFilesWithThumb();

			} else if (category.equalsIgnoreCase("shortcut")) {
				oFilesList = ArrayListContainer.getFavFilesWithThumb();
			}

			if (imageAdapter.checkBoxMap.size() == 1) {
				ArrayListContainer.setFilesForShare(null);
				Set<Integer> set = imageAdapter.checkBoxMap.keySet();
				Iterator<Integer> iter = set.iterator();
				FileInfo oFile = null;
				ShareInfo oShareInfo = null;
				while (iter.hasNext()) {
					Integer key = iter.next();
					oFile = oFilesList.get(key);
					String filePath = "";
					if (oFile.filepath.endsWith("/")) {
						filePath = oFile.filepath + oFile.filename;
					} else {
						filePath = oFile.filepath + "/" + oFile.filename;
					}
					String fileVersion="";
					// The version comes from the sync or non-sync table according to the file's
					// flag.
					if (oFile.is_fromSync.equals("1")) {
						fileVersion = Utility.getFileVersion(getActivity(),
								oFile.filename, oFile.filepath, true);
					} else {
						fileVersion = Utility.getFileVersion(getActivity(),
								oFile.filename, oFile.filepath, false);
					}

					oShareInfo = new ShareInfo(filePath, "file", oFile.filename,
							"Y", fileVersion,oFile.is_fromSync,oFile.deviceID);

					ArrayListContainer.getFilesForShare().add(oShareInfo);
					oShareInfo = null;
					oFile = null;
				}
				showShareDialog();

			} else {
				shareType = ShareType.NORMAL_SHARE;

				ArrayListContainer.setFilesForShare(null);
				Set<Integer> set = imageAdapter.checkBoxMap.keySet();
				Iterator<Integer> iter = set.iterator();
				FileInfo oFile = null;
				ShareInfo oShareInfo = null;
				while (iter.hasNext()) {
					Integer key = iter.next();
					oFile = oFilesList.get(key);
					String filePath = "";
					if (oFile.filepath.endsWith("/")) {
						filePath = oFile.filepath + oFile.filename;
					} else {
						filePath = oFile.filepath + "/" + oFile.filename;
					}
					
					String fileVersion="";
					if (oFile.is_fromSync.equals("1")) {
						fileVersion = Utility.getFileVersion(getActivity(),
								oFile.filename, oFile.filepath, true);
					} else {
						fileVersion = Utility.getFileVersion(getActivity(),
								oFile.filename, oFile.filepath, false);
					}

					oShareInfo = new ShareInfo(filePath, "file", oFile.filename,
							"Y", fileVersion,oFile.is_fromSync,oFile.deviceID);

					ArrayListContainer.getFilesForShare().add(oShareInfo);
					oShareInfo = null;
					oFile = null;
				}
				showShareDialog();
			}

			mode.finish();

		} else {
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(
							R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_SHARE));
		}

	}

	ShareTask shareTask;

	/**
	 * Runs when the message posted by shareCallBack arrives: shows dialog id 11 and starts a
	 * ShareTask with empty view and password arguments, as launchShareTask does.
	 */
	Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showDialog(11);
			shareTask = new ShareTask(oFragActivity,
					ThumbnailFragment_new.this, false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				shareTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, "", "");
			} else {
				shareTask.execute("", "");
			}

		}
	};

	/**
	 * Posts the message ShareTask.DELAY milliseconds later; onTwitterAuthenticationFinished calls
	 * this after a successful sign-in.
	 */
	public void shareCallBack() {

		shareHandler.sendEmptyMessageDelayed(0, ShareTask.DELAY);
	}

	/**
	 * Shows ExportDialogFragment in place of the current dialog, with this fragment as target and
	 * request code 4000. This fragment implements ExportDialogFragment.ExportInterface, whose
	 * doSomethingWithReceivedIntent receives the chosen app's intent.
	 */
	void showExportDialog(Bundle bundle) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager()
				.findFragmentByTag("dialog");
		if (prev != null) {
			ft.detach(prev);
		}
		// Now create and show the dialog.
		ExportDialogFragment newFragment = new ExportDialogFragment();
		newFragment.setArguments(bundle);
		newFragment.setTargetFragment(this, 4000);
		newFragment.show(ft, "dialog");

	}

	public void removeExportDialog() {
		try {
			DialogFragment df = (DialogFragment) getFragmentManager()
					.findFragmentByTag("dialog");
			if (df != null) {
				df.dismiss();
			}
		} catch (Exception e) {
		}

	}

	Intent imageReturnedIntent;

	/**
	 * Keeps the intent for the mail share, switches to a wall post when the picked component's
	 * name contains facebook, and runs ShareTask with the view option and password from the
	 * extras.
	 */
	@Override
	public void doSomethingWithReceivedIntent(Intent data) {
		removeExportDialog();
		imageReturnedIntent = data;
		Bundle extras = data.getExtras();

		strComponentSelectedName = extras
				.getString("name");

		if (strComponentSelectedName.indexOf("facebook") != -1) {
			shareType = ShareType.POST_ON_WALL;
		}
		launchShareTask(extras.getString("sharecanview"),
				extras.getString("sharepassword"));
	}

	/**
	 * Shows dialog id 11 and runs ShareTask with the view option and the new password; the task
	 * reports back through onShareTaskCompleted.
	 */
	private void launchShareTask(String strCanView, String strNewEncPass) {

		showDialog(11);
		shareTask = new ShareTask(getActivity(), this, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			shareTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, strCanView, strNewEncPass);
		} else {
			shareTask.execute(strCanView, strNewEncPass);
		}
	}

	/**
	 * A null result does nothing. On SUCCESS the link is posted, copied, tweeted or mailed
	 * according to shareType, and NORMAL_SHARE needs imageReturnedIntent from the export dialog
	 * for its target component. Other results become the same toasts and data clearing used for
	 * load errors.
	 */
	@Override
	public void onShareTaskCompleted(String[] oURLs) {
		removeDialog();
		String result = shareTask.getResult();
		if (result == null) {
			return;
		}
		if (result.equalsIgnoreCase("SUCCESS")) {
			String strShareLink = shareTask.getShareLink();
			String strPath = shareTask.getPath();
			String strItemType = shareTask.getFileType();
			String strIsSyncFile = shareTask.get_isSyncFile();
			String device_id_server=shareTask.getDeviceServerId();

			if (shareType == ShareType.POST_ON_WALL) {
				// The file name is the part of the shared path after its last slash.
				String strFileNamewithPath = strPath;
				String strFilename = strFileNamewithPath
						.substring(strFileNamewithPath.lastIndexOf("/") + 1);

				showFBPostDialog(strPath, strItemType, strFilename,
						strShareLink, strIsSyncFile,device_id_server);

			}

			else if (shareType == ShareType.POST_ON_FRIENDS_WALL) {
				String strFileNamewithPath = strPath;
				String strFilename = strFileNamewithPath
						.substring(strFileNamewithPath.lastIndexOf("/") + 1);

				showFacebookFriendList(strPath, strItemType, strFilename,
						strShareLink, strIsSyncFile);

			} else if (shareType == ShareType.COPY_PUBLIC_LINK) {

			ClipboardInterface.copyLink(getActivity().getApplicationContext(),	strShareLink);
			} else if (shareType == ShareType.TWEET) {
				showTwitterPostDialog(strShareLink);
			} else if (shareType == ShareType.NORMAL_SHARE) {

				EmailInterface.openMailIntentForShare(imageReturnedIntent.getComponent(), getActivity(),oURLs);

			}
		} else if (result.toLowerCase().indexOf(
				"invalid username or password") != -1
				|| result.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getActivity());
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
		} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
			// nothing to show for an invalid server address
		} else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
			Utility.deleteAlldata(getActivity());
			Utility.showToast(getActivity().getApplicationContext(),
					getActivity().getResources().getString(
							R.string.accountnotyetconfigured));
		} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(getActivity());
			Utility.showToast(getActivity().getApplicationContext(),
					getActivity().getResources().getString(
							R.string.MSG_AUTHEHTICATION_FAILED));
		} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
			Utility.showLongToast(getActivity().getApplicationContext(),
					getResources().getString(
							R.string.ERROR_ACCOUNT_MAINTENANCE));

		} else if (result.equalsIgnoreCase(getResources()
				.getString(R.string.server_error_connection_msg))) {
			Utility.showToast(getActivity().getApplicationContext(),
					getResources()
							.getString(R.string.server_error_connection_msg));
		} else if (!result.equalsIgnoreCase("")) {
			Utility.showToast(getActivity().getApplicationContext(), result);
		}
	}

	// FB SHARE METHODS

	void showFBPostDialog(String strFilePath, String strFileType,
			String strFileName, String fb_sharelink, String strIsSyncFile,String deviceid) {
		// Builds a Facebook link post. For one shared item the title is the file name and the
		// image a picture for its type; for several items the title is a count summary with a
		// folder picture. The share dialog is used when it can show; otherwise ShareApi posts when
		// a profile with publish_actions exists, and if neither applies nothing is posted.
		Profile profile = Profile.getCurrentProfile();
		int numberof_files = ArrayListContainer.getFilesForShare().size();
		ShareLinkContent content;
		if (numberof_files <= 1) {
			String strThumb = null;
			String strVersion = "";
			String strIsDevice = "0";
			// Details are looked up in the file table, then the search table, then the shortcut
			// table, stopping at the first hit and using the selected drive path as the folder.
			HashMap<String, String> fileDetails = Utility.getFileDetails(
					strFileName, strSelectedDrivePath,
					getActivity().getApplicationContext(), strIsSyncFile);
			if (fileDetails == null) {
				fileDetails = Utility.getFileDetailsFromSearch(strFileName,
						strSelectedDrivePath, getActivity()
								.getApplicationContext());
			}

			if (fileDetails == null) {
				fileDetails = Utility.getFileDetailsFromShortcut(strFileName,
						strSelectedDrivePath, getActivity()
								.getApplicationContext(), strIsSyncFile);
			}

			if (fileDetails != null) {
				strThumb = fileDetails
						.get("hasthumbnail");
				fileDetails.get("lastmodifieddate");
				strVersion = fileDetails.get("version");
				strIsDevice = fileDetails.get("isdevice");
				if (strIsDevice == null) {
					strIsDevice = "0";
				}
			}

			// Device entries show the phone name from the device list instead of the stored name.
			if (strIsDevice.equals("1")) {
				strFileName = Utility.getPhoneName(strFileName,
						DeviceList.getDeviceList(getActivity().getApplicationContext()));
			}

			// With no stored thumbnail flag, names that count as photos or videos are treated as
			// having a thumbnail.
			if (strThumb == null) {
				if (Utility.willThumbFormForPhoto(strFileName)
						|| Utility.willThumbFormForVideo(strFileName)) {
					strThumb = "y";
				} else {
					strThumb = "n";
				}
			}

			// A file with a thumbnail and any other non-folder item both get the picture for the
			// name's extension; only a folder without the flag gets the folder picture.
			if(strThumb.equalsIgnoreCase("y")) // file has a thumbnail
			{
				content = new ShareLinkContent.Builder()
				.setContentTitle(strFileName)
				.setContentDescription(
						getResources().getString(R.string.via_idrive))
						.setImageUrl(
								Uri.parse(Utility
										.getURLForFileTypes(strFileName
												.substring(strFileName
														.lastIndexOf(".") + 1))))
										.setContentUrl(Uri.parse(fb_sharelink)).build();
			}
			else
				if (strFileType.equalsIgnoreCase("folder")) 
				{
					content = new ShareLinkContent.Builder()
					.setContentTitle(strFileName)
					.setContentDescription(
							getResources().getString(R.string.via_idrive))
							.setImageUrl(
									Uri.parse("https://www.cloudstore.example/mailer/images/folder.png"))
									.setContentUrl(Uri.parse(fb_sharelink)).build();
				} 
				else
				{
					content = new ShareLinkContent.Builder()
					.setContentTitle(strFileName)
					.setContentDescription(
							getResources().getString(R.string.via_idrive))
							.setImageUrl(
									Uri.parse(Utility
											.getURLForFileTypes(strFileName
													.substring(strFileName
															.lastIndexOf(".") + 1))))
															.setContentUrl(Uri.parse(fb_sharelink)).build();
				}
		} else {
			// Counts folders and files in the share list for the title. Two folders and three
			// files give 2 plus the folders text, then a comma, then 3 plus the files text.
			int foldersCount = 0;
			String pop_Name = "";
			int filesCount = 0;
			Iterator<ShareInfo> iterator = ArrayListContainer
					.getFilesForShare().iterator();
			while (iterator.hasNext()) {
				ShareInfo oShareInfo = iterator.next();
				if (oShareInfo.fileType.equalsIgnoreCase("folder")) {
					foldersCount++;
				} else {
					filesCount++;
				}
			}// end of while(iterator.hasNext())

			if (foldersCount > 0) {
				pop_Name = foldersCount
						+ getResources().getString(R.string.folders_new);
			}

			if ((filesCount <= 1) && (filesCount != 0)) {
				if (foldersCount != 0) {
					pop_Name = pop_Name + ", " + filesCount
							+ getResources().getString(R.string.files);
				} else {
					pop_Name = pop_Name + filesCount
							+ getResources().getString(R.string.files);
				}

			} else if (filesCount > 1) {
				if (foldersCount != 0) {
					pop_Name = pop_Name + ", " + filesCount
							+ getResources().getString(R.string.files);
				} else {
					pop_Name = pop_Name + filesCount
							+ getResources().getString(R.string.files);
				}
			}

			content = new ShareLinkContent.Builder()
			.setContentTitle(pop_Name)
			.setContentDescription(
					getResources().getString(R.string.via_idrive))
					.setImageUrl(
							Uri.parse("https://www.cloudstore.example/mailer/images/folder.png"))
							.setContentUrl(Uri.parse(fb_sharelink)).build();
		}

		if (canPresentShareDialog) {
			shareDialog.show(content);
		} else if (profile != null && hasPublishPermission()) {
			// The user is logged in and has the permissions: Share the link
			// through share API
			ShareApi.share(content, shareCallback);
		}

	}

	/**
	 * Builds a thumbnail URL with the account chosen by strIsSyncFile. Without a device id the
	 * path is the encoded folder plus name, set only for sync files on dedup servers or for any
	 * file on other servers; with a device id the path goes through getFilePathforDedupUsers and
	 * device_id is appended.
	 */
	private String getImageURL(String filename, String strServerpath,
			String strIsSyncFile, String strThumb,String version,String deviceId) {

		SharedPreferences sharedPreferences = getActivity()
				.getApplicationContext()
				.getSharedPreferences("IDrivePrefFile",
						Context.MODE_PRIVATE);
		String serverIP = "";
		String userName = "";
		String password = "";
		if (strIsSyncFile.equalsIgnoreCase("1")) {
			serverIP = sharedPreferences.getString(
					"idrive_sync_server_address", "");
			userName = sharedPreferences.getString("idrivesync_username",
					"");
			password = sharedPreferences.getString(
					"idrivesync_password", "");
		} else {
			userName = sharedPreferences.getString("username", "");
			password = sharedPreferences.getString("password", "");
			serverIP = sharedPreferences.getString("servername", "");
		}

		String strURL = "https://" + serverIP
				+ "/sc/evs/getThumbnail";
		String thumbPath = null;
		try {
			String oDedup = Utility.isDedubServer(context);
			if (oDedup.equalsIgnoreCase("yes")
					&& strIsSyncFile.equals("1")) {
				thumbPath = strServerpath.endsWith("/") ? strServerpath
						+ filename : strServerpath + "/" + filename;
				thumbPath = URLEncoder.encode(thumbPath, "UTF-8");

			} else if (!oDedup.equalsIgnoreCase("yes")) {
				thumbPath = strServerpath.endsWith("/") ? strServerpath
						+ filename : strServerpath + "/" + filename;
				thumbPath = URLEncoder.encode(thumbPath, "UTF-8");
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The one-argument encode uses the platform's default charset.
		String userNameEnc = URLEncoder.encode(userName);
		String passwordEnc = URLEncoder.encode(password);

		String strImageURL = null;
		if(deviceId == null || deviceId.isEmpty()){
			strImageURL = new String(strURL + "?uid=" + userNameEnc
				+ "&pwd=" + passwordEnc
				+ "&p=" + thumbPath + "&thumbnail_type=I&version="
				+ version);
		}else{
			String dedup_device_specific_filepath = strServerpath
					.endsWith("/") ? strServerpath + filename
					: strServerpath + "/" + filename;
			dedup_device_specific_filepath = Utility
					.getFilePathforDedupUsers(dedup_device_specific_filepath);
			try {
				dedup_device_specific_filepath = URLEncoder.encode(dedup_device_specific_filepath, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		strImageURL = new String(strURL + "?uid=" + userNameEnc
				+ "&pwd=" + passwordEnc
				+ "&p=" + dedup_device_specific_filepath + "&thumbnail_type=I&version="
				+ version + "&device_id=" + deviceId);
		}

		return strImageURL;
	}

	/**
	 * Publishing through ShareApi needs a current access token that holds publish_actions.
	 */
	private boolean hasPublishPermission() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null
				&& accessToken.getPermissions().contains("publish_actions");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded to callbackManager first, so Facebook login and share results reach their
		// callbacks.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);

	}

	// twitter
	TwitterAuthenticateTask task;
	private String toTweet;
	private TweetTask tweetTask;

	/**
	 * Replaces the current dialog with a TwitterPostDialog that holds the share link and this
	 * fragment.
	 */
	void showTwitterPostDialog(String strShareLink) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager()
				.findFragmentByTag("dialog");
		if (prev != null) {
			ft.detach(prev);
		}
		TwitterPostDialog newFragment = new TwitterPostDialog(getActivity(),
				strShareLink, this);
		newFragment.show(ft, "dialog");
	}

	/**
	 * Opens FbFriendShareActivity with the path, type, name, link and sync flag as extras.
	 */
	void showFacebookFriendList(String strFilepath, String strFileType,
			String strFileName, String strShareLink, String strIsSyncFile) {
		Bundle bundle = new Bundle();
 		bundle.putString("filepath", strFilepath);
 		bundle.putString("filetype", strFileType);
 		bundle.putString("fileName", strFileName);
 		bundle.putString("fileLink", strShareLink);
 		bundle.putString("isSyncFile", strIsSyncFile);
 		
 		Intent oNextPageIntent = new Intent(getActivity(),
 				FbFriendShareActivity.class);
 		oNextPageIntent.putExtras(bundle);
 		startActivity(oNextPageIntent);
	}

	/**
	 * A stored user_token counts as signed in, and the share task runs directly. Otherwise the
	 * activity is told this class's name through TargetFragmentInterface, dialog id 13 is shown,
	 * and TwitterAuthenticateTask starts.
	 */
	void authenticateWithTwitter() {
		SharedPreferences shared_preferences = getActivity().getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
		if (shared_preferences.contains("user_token")) {	// already logged-in
			launchShareTask("", "");
		} else {
			((TargetFragmentInterface) getActivity())
					.setFragmentToCall(this.getClass().getName());
			showDialog(13);
			task = new TwitterAuthenticateTask(getActivity(), this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				task.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
			} else {
				task.execute(new String[] {});
			}
		}

	}

	/**
	 * oMsg is the sign-in URL, opened in a TwitterWebviewFragment that replaces the progress
	 * dialog.
	 */
	@Override
	public void openTwitterWebview(String oMsg) {
		removeDialog();

		Bundle bundle = new Bundle();
		bundle.putString("url", oMsg);
		showTwitterAuthenticatonDialog(bundle);
	}

	/**
	 * Detaches the current dialog in the same transaction that shows the web view dialog.
	 */
	void showTwitterAuthenticatonDialog(Bundle bundle) {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction. We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		Fragment prev = getFragmentManager().findFragmentByTag(
				"dialog");
		if (prev != null) {
			ft.detach(prev);
		}
		// Now create and show the dialog.

		DialogFragment newFragment = new TwitterWebviewFragment(getActivity(),
				this, bundle.getString("url"));
		newFragment.show(ft, "dialog");
	}

	/**
	 * Replaces each space followed by a newline with one space, and ignores blank text. Otherwise
	 * dialog id 13 replaces the current dialog and TweetTask posts the text.
	 */
	@Override
	public void tweet(String oToTweet) {
		toTweet = oToTweet;

		toTweet = toTweet.replace(" \n", " ");
		if (toTweet.trim().length() > 0) {
			removeDialog();
			showDialog(13);
			tweetTask = new TweetTask(getActivity(), this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tweetTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, toTweet);
			} else {
				tweetTask.execute(toTweet);
			}

		}

	}

	/**
	 * Authenticate restarts sign-in; retweet shows the tweet text inside a cannot-send message.
	 * Any other result is shown as it is when online, or replaced by the no-internet message when
	 * offline.
	 */
	@Override
	public void onTweetTaskCompleted() {
		removeDialog();
		String result = tweetTask.getResult();
		if (result != null) {
			if (result.equalsIgnoreCase("SUCCESS")) {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources().getString(R.string.SUCCESS_TWEET));
			} else if (result.equalsIgnoreCase("Authenticate")) {
				authenticateWithTwitter();
			} else if (result.equalsIgnoreCase("retweet")) {
				Utility.showLongToast(getActivity(), context.getResources()
						.getString(R.string.THE_TWEET)
						+ toTweet
						+ context.getResources().getString(
								R.string.CAN_NOT_SENT));
			} else {
				if (Utility.isOnline(getActivity())) {
					Utility.showToast(getActivity().getApplicationContext(),
							result);
				} else {
					Utility.showToast(getActivity().getApplicationContext(),
							Utility.getNoInternetErrorMessage(context));
				}

			}
		}

	}

	/**
	 * Only AUTH_SUCCESS goes on to the delayed share; any other value or null just closes the
	 * dialog.
	 */
	@Override
	public void onTwitterAuthenticationFinished(Integer oMsg) {
		removeDialog();
		if (oMsg != null) {
			if (oMsg.intValue() == TwitterAuthenticateTask.AUTH_SUCCESS) {
				shareCallBack();

			}
		}
	}

	/**
	 * Same as removedialog, but through getFragmentManager instead of the activity's manager;
	 * exceptions are swallowed.
	 */
	public void removeDialog() {
		try {
			DialogFragment df = (DialogFragment) getFragmentManager()
					.findFragmentByTag("dialog");
			if (df != null) {
				df.dismiss();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Opens the export dialog for a text mail share, putting the view option and password under
	 * sharecanview and sharepassword, the keys doSomethingWithReceivedIntent reads from the
	 * returned intent's extras.
	 */
	@Override
	public void onShareSettingDilaogClosed(String email, String email_password) {
		Bundle bundle = new Bundle();
		bundle.putString("mimetype", "text/*");
		bundle.putString("mail", "yes");
		bundle.putString("share", "yes");
		bundle.putString("sharecanview", email);
		bundle.putString("sharepassword", email_password);
		showExportDialog(bundle);
	}

	/**
	 * Describes the selection as files only, multiple when more than one position is checked.
	 */
	public SelectionDescription describeSelection() {

		SelectionDescription oSelection = new SelectionDescription();
		oSelection.isMultiple = imageAdapter.checkBoxMap.size() > 1;
		oSelection.itemType = "file";
		return oSelection;
	}

	@Override
	public void onDownloadProcessStarted() {
	}

	
	/**
	 * Closes the dialog; a SUCCESS result also refreshes the dual-pane list, and any exception is
	 * only logged.
	 */
	@Override
	public void onDownloadProcessCompleted(String result) {
		try 
		{
			removedialog();
			if (result != null) {
				if (result.equalsIgnoreCase("SUCCESS")) {
					if (isDualPane) 
					{

						onItemSelectedListenerGallery.updateListview("");
					}
				}
			}
			else
			{
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Clears the whole download list only when the host is ThumbnailContentProviderActivity.
	 */
	public void restoreCancelDialog(){
		if(act instanceof ThumbnailContentProviderActivity){
			((ThumbnailContentProviderActivity)act).removeAllFileFromDownloadList();
		}
	}
		
	// ShowSDcardInterface
	@Override
	public void path_InternalMemory() {

		// Saves Cloud_download under primary external storage as downloadpath and int as
		// intextmemory in the per-user preferences, then continues the download through
		// showSDCardDialog.
		File inde_file = Environment.getExternalStorageDirectory();
		SharedPreferences shared_preferences = getActivity()
				.getSharedPreferences(
						Utility.getPreferenceNameWithUsername(getActivity()
								.getApplicationContext()), 0);
		SharedPreferences.Editor editor = shared_preferences.edit();

		editor.putString(
				"downloadpath",
				inde_file.getAbsolutePath() + "/Cloud_download");

		editor.putString("intextmemory", "int");
		editor.commit();
		showSDCardDialog();
	}

	@Override
	public void path_ExternalMemory() {

		// Uses the secondary storage when its state is mounted; when it is not mounted or does not
		// exist, the path falls back to primary storage and intextmemory becomes int.
		String enternalPath = "";
		try {
			Environment2.updateDevices();
			String status = Environment2.getSecondaryExternalStorageState();
			if (status.equalsIgnoreCase("mounted")) {
				enternalPath = Environment2
						.getSecondaryExternalStorageDirectory()
						.getAbsolutePath();
			}
		} catch (NoSecondaryStorageException e) {
			e.printStackTrace();
		}

		SharedPreferences shared_preferences = getActivity()
				.getSharedPreferences(
						Utility.getPreferenceNameWithUsername(getActivity()
								.getApplicationContext()), 0);
		SharedPreferences.Editor editor = shared_preferences.edit();

		if (!enternalPath.equals("")) {
			editor.putString(
					"downloadpath",
					enternalPath + "/Cloud_download");

			editor.putString("intextmemory", "ext");
			editor.commit();
		} else {
			editor.putString(
					"downloadpath",
					Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/Cloud_download");

			editor.putString("intextmemory", "int");
			editor.commit();
		}
		showSDCardDialog();
	}
	
	
	// Runtime storage permissions
	private Dialog dialogForOpenSettings = null;
	/**
	 * Both read and write storage are checked before a download, although callRestore is annotated
	 * for write only.
	 */
	private String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
	/**
	 * Loaded from the saved isNeverAskAgain flag in the save action and rewritten from
	 * shouldShowRequestPermissionRationale after each denial.
	 */
	private boolean showRationale = true;
	/**
	 * Set in the save action when no rationale applies and the saved flag is false; while set, a
	 * denial shows the open-settings dialog.
	 */
	private boolean isNeverAskAgainPermission = false;

	/**
	 * Runs once write permission is held. With no saved download path, devices before KitKat that
	 * have mounted secondary storage get the storage choice dialog, and all others go straight on;
	 * with a saved path, the path is cleared when no secondary storage is mounted. The action mode
	 * is finished afterwards.
	 */
	@NeedsPermission({ Manifest.permission.WRITE_EXTERNAL_STORAGE })
	public void callRestore(ActionMode mode) {

		if (Utility.isOnline(getActivity().getApplicationContext())) 
		{

			if (imageAdapter.checkBoxMap.keySet().size() > 0) 
			{
				SharedPreferences shared_preferences1 = getActivity()
						.getSharedPreferences(
								Utility.getPreferenceNameWithUsername(getActivity()
										.getApplicationContext()), 0);
				String value = shared_preferences1.getString("downloadpath",	null);
				if (value == null) {
					String enternalPath = "";
					try {
						Environment2.updateDevices();
						String status = Environment2.getSecondaryExternalStorageState();
						if (status.equalsIgnoreCase("mounted")) {
							enternalPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
						}
					} catch (NoSecondaryStorageException e) {
						e.printStackTrace();
					}

					if (!enternalPath.equals("")) {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
						showSDCardDialog();
						}
						else{
						promptSDCardDilog();
						}
					}else {
						showSDCardDialog();
					}
				} else {
					String enternalPath = "";
					try {
						Environment2.updateDevices();
						String status = Environment2.getSecondaryExternalStorageState();
						if (status.equalsIgnoreCase("mounted")) {
							enternalPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
						}
					} catch (NoSecondaryStorageException e) {
						e.printStackTrace();
					}

					if (enternalPath.equals("")) {
						SharedPreferences.Editor editor = shared_preferences1.edit();
						// Putting null through the editor removes the key, so the next download
						// starts with no saved path.
						editor.putString("downloadpath", null);
						editor.commit();
					}
					showSDCardDialog();
				}
				mode.finish();

			} else {
				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
			}
		} else {
			Toast.makeText(getActivity().getApplicationContext(),
					Utility.getNoInternetErrorMessage(context), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * A grant of the first permission hands the result to the dispatcher, which runs callRestore.
	 * On denial, showRationale is saved as the never-ask-again flag; if isNeverAskAgainPermission
	 * is still set, the open-settings dialog is shown unless it is already showing, and otherwise
	 * the dispatcher gets the result.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   String[] permissions,
										   int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		final SharedPreferences.Editor editor = context.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE).edit();
		dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
		TextView title = ((TextView) dialogForOpenSettings.findViewById(R.id.textView));

		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			ThumbnailFragment_newPermissionsDispatcher.onRequestPermissionsResult(ThumbnailFragment_new.this,requestCode, grantResults);
		}
		else if (PermissionUtils.shouldShowRequestPermissionRationale(act,storagePermissions))
		{
			for (String permission : permissions)
			{
				// The assignment is inside the if: showRationale takes each permission's value,
				// the last one wins, and any true value clears the never-ask flag.
				if (showRationale = ThumbnailFragment_new.this.shouldShowRequestPermissionRationale(permission))
				{
					isNeverAskAgainPermission = false;
				}
			}
			editor.putBoolean("isNeverAskAgain", showRationale);
			editor.commit();
			if (isNeverAskAgainPermission)
			{
				if (dialogForOpenSettings != null && dialogForOpenSettings.isShowing())
				{
					return;
				}

				for (String permission : permissions)
				{
					title.setText(R.string.permission_deny_storage_rationale);
				}

				// The dialog's button opens the app's system settings page and dismisses the
				// dialog.
				Button btn_ok = (Button) dialogForOpenSettings.findViewById(R.id.button);
				btn_ok.setText(R.string.open_settings);

				btn_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						dialogForOpenSettings.dismiss();
						Utility.startInstalledAppDetailsActivity(act);
					}
				});
				dialogForOpenSettings.show();
			}
			else
			{
				ThumbnailFragment_newPermissionsDispatcher.onRequestPermissionsResult(ThumbnailFragment_new.this,requestCode, grantResults);
			}
		}
		else
		{
			for (String permission : permissions)
			{
				// Same rule as the rationale branch: the last permission sets showRationale, and
				// any true value clears the never-ask flag.
				if (showRationale = ThumbnailFragment_new.this.shouldShowRequestPermissionRationale(permission))
				{
					isNeverAskAgainPermission = false;
				}
			}
			editor.putBoolean("isNeverAskAgain", showRationale);
			editor.commit();

			if (isNeverAskAgainPermission)
			{
				if (dialogForOpenSettings != null && dialogForOpenSettings.isShowing())
				{
					return;
				}

				for (String permission : permissions)
				{
					title.setText(R.string.permission_deny_storage_rationale);
				}

				Button btn_ok = (Button) dialogForOpenSettings.findViewById(R.id.button);
				btn_ok.setText(R.string.open_settings);

				btn_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						dialogForOpenSettings.dismiss();
						Utility.startInstalledAppDetailsActivity(act);
					}
				});
				dialogForOpenSettings.show();
			}
			else
			{
				ThumbnailFragment_newPermissionsDispatcher.onRequestPermissionsResult(ThumbnailFragment_new.this,requestCode, grantResults);
			}
		}
	}

	// Loads the thumbnail list from the local database in the background
	private class GetImageTask extends AsyncTask<Uri, Void, Void> {
		/**
		 * Set in onPostExecute; setActivity uses it to deliver a result that finished while no
		 * fragment was attached.
		 */
		private boolean completed;
		private String strResult = "";
		private ThumbnailFragment_new activity;

		private GetImageTask(ThumbnailFragment_new activity) {
			this.activity = activity;
		}

		public String getResult() {
			return strResult;
		}

		@Override
		protected Void doInBackground(Uri... uris) {
			// Without a connection the database is skipped and the no-internet string is stored,
			// which onTaskCompleted compares against the same resource.
			if (Utility.isOnline1(context)) {
				strResult = getThumbnailListFromDb();
			} else {
				strResult = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			completed = true;
			notifyActivityTaskCompleted();
		}

		/**
		 * Rebinds the fragment and, when the task has already finished, delivers the result at
		 * once.
		 */
		private void setActivity(ThumbnailFragment_new activity) {
			this.activity = activity;
			if (completed) {
				notifyActivityTaskCompleted();
			}
		}

		private void notifyActivityTaskCompleted() {
			// Nothing is delivered while activity is null.
			if (activity != null) {
				activity.onTaskCompleted();
			}
		}

		@Override
		protected void onPreExecute() {
		}
	}

}
