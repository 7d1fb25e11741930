/*
 * Shows the timeline's media items one per page in a swipeable pager. Rows come from the timeline
 * content provider through a CursorLoader, and each page's picture is fetched from the server by a
 * URL built from that row. The loaded cursor is state shared by the pager adapter, the page-change
 * listener and the share, download and delete actions, and each of them moves it to the current
 * page before reading columns. Download, share and delete each set a pending flag; on a device not
 * marked trusted they first open a code-verification screen, and its result in onActivityResult
 * resumes the flagged action. A successful delete removes the row locally and restarts the loader,
 * so the pager rebuilds from the fresh cursor.
 */
package com.dordero.android.idriveonline.activities;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.OtpDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ShareMethod;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.zoom.HackyViewPager;
import com.dordero.android.trustedDevice.SendTrustedDeviceOTPTask;
import com.dordero.android.trustedDevice.TrustedDeviceActivity;

import app.util.AppLogger;
import common.AppPrefs;
import common.AppUtils;
import app.util.BackgroundTask;
import app.util.DeleteFilesTask;
import app.util.FileEntry;
import app.util.FileListCache;
import app.util.FolderDetailsTask;
import app.util.RestoreFilesTask;
import app.util.ShareLinkTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import com.dordero.android.idriveonline.util.GetTokenInterface;
import com.dordero.android.idriveonline.util.GetStreamTokenTask;
import app.util.UrlListener;
import app.upload.UtilityWorkManager;
import listeners.DialogHost;
import listeners.ShareListener;
import app.offline.OfflineStore;
import permission.PermissionChecker;
import app.permissions.PermissionGroups;
import permission2.PermissionType;
import account.ShareEmailTask;
import storage.StorageException;
import storage.StorageUtils;
import app.permission.PermissionUtils;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Besides the activity role, this class is the loader callback, the page-change listener, the
 * photo-tap listener and the edit-bar click handler. It also receives delete results
 * (ShareResultCallback), share-target picks and stream-token results.
 */
public class TimeLineViewPagerActivity extends IDriveActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		ViewPager.OnPageChangeListener, View.OnClickListener, PhotoViewAttacher.OnPhotoTapListener,
		ShareResultCallback, UrlListener, ShareTargetFragment.TargetListener, GetTokenInterface {

	private ShareEmailTask shareEmailTask;
	private TextView countText = null;
	private TextView loadingText = null;
	private LinearLayout layoutEditOptions;
	private HackyViewPager viewPager = null;
	private ImagePagerAdapter pagerAdapter = null;
	/**
	 * Index of the item to open first, taken from the intent extra "position"; it is -1 when the
	 * extra is missing.
	 */
	private int startPosition = 0;
	private SharedPreferences userPrefs = null;
	private String category = null;
	private String path = "";
	private CursorLoader cursorLoader = null;
	public View controlsView = null;
	private ImageView fileIcon = null;
	private PhotoView currentPhotoView;
	private ImageView playIcon = null;
	private ImageView shareIcon = null;
	private ImageView deviceIcon = null;
	public TextView imageNameText = null;
	private ImageView gifIcon;
	private TextView messageText = null;
	private ImageView thumbIcon = null;
	private ImageView editShareButton;
	private ImageView editDownloadButton;
	private ImageView editDeleteButton;
	private ProgressBar progressBar = null;
	private androidx.fragment.app.FragmentActivity loaderFragment = null;
	/**
	 * This field is never read here; downloadCurrentFile declares a local currentPage of its own.
	 */
	int currentPage = 0;
	public String lastTitle = "";
	public String lastSubtitle = "";
	public String lastVersion = "0";
	public boolean pagerReady = false;
	/**
	 * This flag gates the orientation reset in onDestroy.
	 */
	private boolean controlsInitialized = false;
	/**
	 * Only one timer exists at a time, because startHideControlsTimer cancels any earlier one
	 * before making a new one.
	 */
	private Timer hideTimer = null;
	/**
	 * The same id must be passed to initLoader and restartLoader, so that a restart re-runs
	 * onCreateLoader and delivers to onLoadFinished.
	 */
	private int loaderId = 400;
	/**
	 * Read by onPhotoTap and showDailogStreaming to choose between hiding and showing the system
	 * bars; only hideSystemUi and showSystemUi change it.
	 */
	private boolean controlsVisible = true;
	/**
	 * The one cursor shared by the adapter, the page listener and all actions. Each reader moves
	 * it to its own page first, because another reader may have moved it.
	 */
	public Cursor cursor = null;
	/**
	 * These four index defaults only hold until setCursor replaces them with the indexes looked up
	 * by column name.
	 */
	private int sourcePathColumn = 0;
	private int versionColumn = 1;
	private int fileNameColumn = 2;
	private int deviceIdColumn = 3;
	/**
	 * The full path of the current row and its server device id. Both are refreshed when a load
	 * finishes and on every page change.
	 */
	private String currentFilePath = "";
	private String currentDeviceId = "";
	/**
	 * True until the first load is handled. The first load positions at startPosition; later
	 * loads, such as those after a delete, use currentPosition clamped to the new count.
	 */
	private boolean reloadPending = false;
	private String username = "";
	private String configType = "";
	private String password = "";
	private String dedupSetting = "";
	/**
	 * Set after a successful delete and returned to the caller as the "isDeleted" extra on back
	 * and up navigation.
	 */
	private boolean itemsDeleted = false;
	private RestoreFilesTask restoreTask = null;
	ShareMethod shareMethod;
	private ShareLinkTask shareLinkTask = null;
	private TwitterAuthTask twitterAuthTask = null;
	private TweetTask tweetTask = null;
	Intent resultIntent;
	String tweetText = "";
	/**
	 * Page to show after a reload. It is updated on page change and when a delete starts, so the
	 * pager returns to the same index.
	 */
	private int currentPosition;

	private CallbackManager callbackManager = null;
	private ShareDialog shareDialogHelper = null;
	private GetStreamTokenTask streamTokenTask;
	private boolean canSharePhoto;
	private boolean canShareVideo;
	private DeleteFilesTask deleteTask;
	/**
	 * Permissions for the MANAGE_STORAGE category. onRequestPermissionsResult checks them to
	 * decide which rationale branch runs.
	 */
	private String[] storagePermissions = PermissionGroups.INSTANCE
			.getPermissionsForCategories(PermissionType.MANAGE_STORAGE);
	private boolean neverAskAgain = true;
	private Dialog permissionDialog = null;
	private boolean allowRationale = false;
	private boolean videosSearch = false;
	private boolean photosSearch = false;
	private boolean locationSearch = false;
	private String searchQuery = "";
	private ActionBar actionBar = null;
	private Toolbar toolbar = null;
	/**
	 * At most one of these three is set at a time, because onClick clears all of them first.
	 * onActivityResult checks them in the order download, share, delete after verification
	 * succeeds.
	 */
	private boolean downloadPending = false;
	private boolean sharePending = false;
	private boolean deletePending = false;
	/**
	 * Request code for the all-files-access screen. onActivityResult matches it to retry the
	 * download once access is granted.
	 */
	private static final int DOWNLOAD_PERMISSION_REQUEST_CODE = 54353487;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The status bar is painted black to match the full-screen viewer.
		AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, android.R.color.black));
		setContentView(R.layout.timelineview_pager);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Up navigation reports the same result as the back key in onKeyDown: code 201 with
		// isDeleted and isFromTimelinePagerView, then the activity finishes.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				IDriveApplication.isForeground = false;
				IDriveActivity.isBackPressed = true;
				Intent intent = new Intent();
				intent.putExtra("isDeleted", itemsDeleted);
				intent.putExtra("isFromTimelinePagerView", true);
				setResult(201, intent);
				finish();
			}
		});
		userPrefs = AppPrefs.getPreferences();
		username = userPrefs.getString("username", "");
		configType = userPrefs.getString("configtype", "");
		// The stored "encpassword" is passed through AppUtils.encryptPassword and kept here. Every
		// image URL sends it as the pvtkey parameter.
		password = userPrefs.getString("encpassword", "");
		if (password != null && !password.equalsIgnoreCase(""))
			password = AppUtils.encryptPassword(getApplicationContext(), password);
		// The dedup setting decides whether URLs carry device_id, whether download paths get the
		// device name prefixed, and how deleted rows are matched.
		dedupSetting = userPrefs.getString("dedup", "no");
		pagerReady = true;
		// Makes the first onLoadFinished take the startPosition branch.
		reloadPending = true;
		pagerAdapter = new ImagePagerAdapter();
		// The intent fields must be read before initLoader, because onCreateLoader builds its
		// query from the three search flags and searchQuery.
		startPosition = getIntent().getIntExtra("position", -1);
		category = getIntent().getStringExtra("category");
		path = getIntent().getStringExtra("path");
		photosSearch = getIntent().getBooleanExtra("photosSearch", false);
		videosSearch = getIntent().getBooleanExtra("videosSearch", false);
		locationSearch = getIntent().getBooleanExtra("locationSearch", false);
		searchQuery = getIntent().getStringExtra("strSearchQuery");
		// currentPosition starts equal to startPosition, so a later reload stays on the same page
		// until the user swipes.
		currentPosition = startPosition;
		permissionDialog = new Dialog(this);
		// A failure in initViews is only printed, so view fields it did not reach stay null for
		// the rest of the activity.
		try {
			initViews();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		// The loader calls back into this activity: onCreateLoader builds the query and
		// onLoadFinished fills the pager.
		getSupportLoaderManager().initLoader(loaderId, null, this);

		// initialize facebook API
		FacebookSdk.sdkInitialize(getApplicationContext());
		// This callback manager gets every activity result first, in onActivityResult, so Facebook
		// login and share results reach their callbacks.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException exception) {
			}
		});

		// Share results from this dialog go to facebookShareCallback through the same callback
		// manager.
		this.shareDialogHelper = new ShareDialog(this);
		this.shareDialogHelper.registerCallback(callbackManager, this.facebookShareCallback);

		// Records whether the Facebook share dialog can show link content and video content on
		// this device.
		this.canSharePhoto = ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class);
		this.canShareVideo = ShareDialog.canShow(com.facebook.share.model.ShareVideoContent.class);
	}

	/**
	 * Binds the edit bar buttons to onClick, hides sharing for private accounts and starts the
	 * auto-hide timer. It also gives the pager its page transformer.
	 */
	public void initViews() {

		layoutEditOptions = (LinearLayout) findViewById(R.id.layout_edit_options);
		editShareButton = (ImageView) findViewById(R.id.edit_share);
		editShareButton.setOnClickListener(this);
		editDownloadButton = (ImageView) findViewById(R.id.edit_download);
		editDownloadButton.setOnClickListener(this);
		editDeleteButton = (ImageView) findViewById(R.id.edit_delete);
		editDeleteButton.setOnClickListener(this);

		if (configType.equalsIgnoreCase("private")) {
			// Accounts with configtype "private" never see the share button.
			editShareButton.setVisibility(View.GONE);
		}
		// After 5 seconds hideControls runs on the timer thread. It changes views only when
		// controlsView is non-null.
		startHideControlsTimer();

		countText = (TextView) findViewById(R.id.id_count_pager);
		imageNameText = (TextView) findViewById(R.id.id_pager_image_name);
		loadingText = (TextView) findViewById(R.id.loading_text);
		viewPager = (HackyViewPager) findViewById(R.id.viewPager);
		// Each page turns about its vertical axis by -30 degrees per page of offset. The centred
		// page (position 0) is flat, and a page one to the right (position 1) is turned -30
		// degrees.
		viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View view, float position) {
				view.setRotationY(position * -30.0f);
			}
		});

	}

	/**
	 * Adapter with one page per cursor row. Each page is built from the row's path, version, name
	 * and server device id and loads its picture from the server.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		ImageView videoIcon;
		TextView messageText;
		LayoutInflater inflater;
		int itemCount = 0;

		/**
		 * Clears the bitmap and any Glide request on the page's image view before the view leaves
		 * the pager, so a late load cannot land in a dropped page.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View iv = ((View) object).findViewById(R.id.imgView1);
			((PhotoView) iv).setImageBitmap(null);
			((HackyViewPager) container).removeView((View) object);
			Glide.with(iv.getContext()).clear(iv);

		}

		@Override
		public void finishUpdate(ViewGroup arg0) {
		}

		/**
		 * Reads the cursor count on every call, so after setCursor the pager sees the new row
		 * count; with no cursor it reports 0 pages.
		 */
		@Override
		public int getCount() {
			itemCount = getCursorCount();
			return itemCount;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			if (inflater == null)
				inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The container view is found only to serve as the inflate parent. attachToRoot is
			// false, and the page is added to the pager itself later in this method.
			ViewGroup frmfrg = (ViewGroup) container.findViewById(R.id.container);

			final View itemView = inflater.inflate(R.layout.viewpageritem, frmfrg, false);
			// The tag holds the adapter position. onPageSelected uses it with findViewWithTag to
			// reach the neighbouring pages.
			itemView.setTag(position);
			// progressBar and currentPhotoView are activity fields, so after each call they refer
			// to the last page built, not always the visible one.
			progressBar = (ProgressBar) itemView.findViewById(R.id.progress_pager);
			progressBar.setVisibility(View.GONE);
			videoIcon = (ImageView) itemView.findViewById(R.id.vdoIcon);
			currentPhotoView = (PhotoView) itemView.findViewById(R.id.imgView1);
			currentPhotoView.setOnPhotoTapListener(TimeLineViewPagerActivity.this);
			messageText = (TextView) itemView.findViewById(R.id.textMesg);
			messageText.setVisibility(View.GONE);
			// This moves the shared activity cursor. Any other reader must move it back to its own
			// page before reading.
			getCursor().moveToPosition(position);
			// The value read from the sourcepath column becomes the p parameter of the URLs and
			// the key for temp files and streaming.
			final String deviceId = getCursor().getString(sourcePathColumn);
			String version = getCursor().getString(versionColumn);
			final String fileTitle = getCursor().getString(fileNameColumn);
			String device_id_byserver = getCursor().getString(deviceIdColumn);
			// The server login password comes from the "password" preference. It is separate from
			// the encrypted pvtkey value held in password.
			String server_password = userPrefs.getString("password", "");
			String servername = userPrefs.getString("servername", "");
			if (AppUtils.isNetworkConnected(TimeLineViewPagerActivity.this)) {
				gifIcon = (ImageView) itemView.findViewById(R.id.gifIcon);

				// The extension is the text after the last dot, for example "IMG_1.gif" gives
				// "gif". A name with no dot yields the whole name, and only exact "gif" or "GIF"
				// selects the full-file download path.
				String extension = fileTitle.substring(fileTitle.lastIndexOf(".") + 1);
				boolean gifFound = false;
				String thumbURL;
				// GIFs are loaded from the full file, everything else from the thumbnail service
				if (extension.equals("gif") || extension.equals("GIF")) {
					try {
						// For GIFs the full file is requested with downloadFile so the animation
						// is kept, and gifFound tells loadImage2 to treat it as animated.
						thumbURL = "https://" + servername + "/sc/evs/downloadFile" + "?uid="
								+ URLEncoder.encode(username, "UTF-8") + "&pwd="
								+ URLEncoder.encode(server_password, "UTF-8") + "&p="
								+ URLEncoder.encode(deviceId, "UTF-8") + "&version=" + version + "&pvtkey="
								+ URLEncoder.encode(password, "UTF-8");
						if (dedupSetting.equalsIgnoreCase("yes")) {
							thumbURL += "&device_id=" + URLEncoder.encode(device_id_byserver, "UTF-8");
						}
						gifFound = true;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						thumbURL = "https://" + servername + "/sc/evs/downloadFile?uid=" + username + "&pwd="
								+ server_password + "&p=" + deviceId + "&version=" + version + "&pvtkey=" + password;
						if (dedupSetting.equalsIgnoreCase("yes")) {
							thumbURL += "&device_id=" + device_id_byserver;
						}
					}
				} else {
					try {
						// Every other file uses the getThumbnail endpoint with thumbnail_type=I.
						// With dedup set to "yes" the row's server device id is appended as
						// device_id.
						thumbURL = "https://" + servername + "/sc/evs/getThumbnail?uid="
								+ URLEncoder.encode(username, "UTF-8") + "&pwd="
								+ URLEncoder.encode(server_password, "UTF-8") + "&p="
								+ URLEncoder.encode(deviceId, "UTF-8") + "&thumbnail_type=I&version=" + version
								+ "&pvtkey=" + URLEncoder.encode(password, "UTF-8");
						if (dedupSetting.equalsIgnoreCase("yes")) {
							thumbURL += "&device_id=" + URLEncoder.encode(device_id_byserver, "UTF-8");
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						thumbURL = "https://" + servername + "/sc/evs/getThumbnail?uid=" + username + "&pwd="
								+ server_password + "&p=" + deviceId + "&thumbnail_type=I&version=" + version
								+ "&pvtkey=" + password;
						if (dedupSetting.equalsIgnoreCase("yes")) {
							thumbURL += "&device_id=" + device_id_byserver;
						}
					}
				}

				// The loader gets the photo view, the URL, the GIF flag and icon, the page's
				// progress bar, and whether the name is a video.
				AppUtils.loadImage2(TimeLineViewPagerActivity.this, currentPhotoView, thumbURL, gifFound, gifIcon,
						progressBar, AppUtils.isVideoFile(fileTitle));

			} else {
				// With no network, no image request is made; the page shows the no-connection text
				// instead.
				messageText.setVisibility(View.VISIBLE);
				messageText.setText(getResources().getString(R.string.NO_INTERNET_CONNECTION));
			}
			// A tap on the play icon opens a local copy if one is readable, first the temp file
			// and then the alternate temp file. Otherwise it asks the server for a stream token
			// through fetchVideo.
			videoIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					File tempFile = AppUtils.getTempFile(TimeLineViewPagerActivity.this, deviceId, fileTitle);
					File regenFile = AppUtils.getAlternateTempFile(TimeLineViewPagerActivity.this, deviceId,
							fileTitle, "");
					if (tempFile != null && tempFile.exists() && tempFile.canRead()) {
						openLocalFile(tempFile, deviceId, fileTitle);
					} else if (regenFile != null && regenFile.exists() && regenFile.canRead()) {
						openLocalFile(regenFile, deviceId, fileTitle);
					} else {
						fetchVideo(deviceId, fileTitle);
					}
				}
			});

			// The play icon is shown only for names AppUtils classes as video.
			if (AppUtils.isVideoFile(fileTitle)) {
				videoIcon.setVisibility(View.VISIBLE);
			} else {
				videoIcon.setVisibility(View.GONE);
			}
			((HackyViewPager) container).addView(itemView, 0);
			return itemView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		@Override
		public void restoreState(Parcelable p, ClassLoader c) {
		}

		/**
		 * No state is saved, and restoreState ignores what it gets, so pages are always rebuilt
		 * from the cursor.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(ViewGroup container) {
		}

		/**
		 * POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged.
		 * This is needed after a delete, because the same position then holds a different row.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	/**
	 * Returns 0 before the first load or after a null load, so the adapter shows no pages.
	 */
	public int getCursorCount() {
		if (cursor != null)
			return cursor.getCount();
		return 0;
	}

	public Cursor getCursor() {
		return cursor;
	}

	/**
	 * Column indexes are looked up by name on each new cursor, because the search queries use a
	 * null projection and their column order may differ. getColumnIndex gives -1 for a column that
	 * is not present.
	 */
	public void setCursor(Cursor data) {
		cursor = data;
		if (cursor != null) {
			sourcePathColumn = cursor.getColumnIndex("sourcepath");
			versionColumn = cursor.getColumnIndex("version");
			fileNameColumn = cursor.getColumnIndex("filename");
			deviceIdColumn = cursor.getColumnIndex("device_id_byserver");
		}
	}

	/**
	 * Builds one of four queries on the timeline view. All of them keep only rows with
	 * hasthumbnail 'Y' and sort newest capture date first.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		if (photosSearch) {
			// sqlEscapeString turns Y into the quoted SQL literal 'Y'. The mimetype pattern is
			// bound as an argument: "%image%" matches any MIME type containing image.
			String selection = "mimetype LIKE ? AND hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
			String[] selArgs = { "%image%" };
			cursorLoader = new CursorLoader(this, MyIDriveOnlineProvider.TIMELINE_VIEW_INFO_URI, null, selection,
					selArgs, "capturedate DESC");
		} else if (videosSearch) {
			String selection = "mimetype LIKE ? AND hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
			String[] selArgs = { "%video%" };
			cursorLoader = new CursorLoader(this, MyIDriveOnlineProvider.TIMELINE_VIEW_INFO_URI, null, selection,
					selArgs, "capturedate DESC");
		} else if (locationSearch) {
			// The location search matches the search text anywhere in the place column, for
			// example "Paris" becomes "%Paris%".
			String selection = "place LIKE ? AND hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");
			String[] selArgs = { "%" + searchQuery + "%" };
			cursorLoader = new CursorLoader(this, MyIDriveOnlineProvider.TIMELINE_VIEW_INFO_URI, null, selection,
					selArgs, "capturedate DESC");
		} else {
			// The plain timeline lists the columns the actions read. downloadCurrentFile needs
			// devicename, fileparentpath, size, chk and lastmodifieddate besides the four page
			// columns.
			String selection = "hasthumbnail=" + DatabaseUtils.sqlEscapeString("Y");

			String[] projection = { "sourcepath", "version", "filename", "device_id_byserver", "lastmodifieddate",
					"chk", "size", "fileparentpath", "hasthumbnail", "devicename" };
			cursorLoader = new CursorLoader(this, MyIDriveOnlineProvider.TIMELINE_VIEW_INFO_URI, projection,
					selection, null, "capturedate DESC");
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
		loadingText.setVisibility(View.GONE);
		int count = 0;
		// A null cursor finishes the activity, and the final else branch below still reports
		// isDeleted=true with result 201.
		if (data == null) {
			finish();
		} else {
			count = data.getCount();
		}
		if (data != null && count > 0) {
			// Later loads, such as the restart after a delete, keep the user near the same index
			// instead of jumping to startPosition.
			if (!reloadPending) {
				/* Swap cursor */
				setCursor(data);
				viewPager.setAdapter(pagerAdapter);

				/* Display controls */
				if (count == 1) {
					// With a single row the pager always shows page 0 and the counter reads 1 of
					// 1.
					getCursor().moveToPosition(0);
					countText.setText("1" + getResources().getString(R.string.of) + getCursorCount());
					viewPager.setCurrentItem(0);
				} else {
					// If currentPosition still fits it is kept. Otherwise the last page is shown:
					// with 5 rows and currentPosition 4, deleting that row gives count 4, and page
					// index 3 is shown as "4 of 4".
					if (currentPosition <= count - 1) {
						getCursor().moveToPosition(currentPosition);
						countText.setText(
								(currentPosition + 1) + getResources().getString(R.string.of) + getCursorCount());
						viewPager.setCurrentItem(currentPosition);
					} else {
						getCursor().moveToPosition(count - 1);
						countText.setText(count + getResources().getString(R.string.of) + getCursorCount());
						viewPager.setCurrentItem(count - 1);
					}
				}
				// currentDeviceId is set when a load finishes and again in onPageSelected.
				// fetchVideo and the dedup device-name lookup in downloadCurrentFile read this
				// value.
				currentDeviceId = getCursor().getString(deviceIdColumn);
				currentFilePath = getCursor().getString(sourcePathColumn);
				// Only the part after the last "/" is shown, for example "/DCIM/Camera/a.jpg"
				// gives "a.jpg".
				String file_name = currentFilePath.substring(currentFilePath.lastIndexOf("/") + 1);

				imageNameText.setText(file_name);
				viewPager.addOnPageChangeListener(this);
			} else {
				// The first load jumps to the requested start position. If moveToPosition fails,
				// for example startPosition is -1 or beyond the count, the activity finishes.
				reloadPending = false;
				/* Swap cursor */
				setCursor(data);
				viewPager.setAdapter(pagerAdapter);
				/* Go to last known position */
				if (getCursor().moveToPosition(startPosition)) {
					currentDeviceId = getCursor().getString(deviceIdColumn);
					currentFilePath = getCursor().getString(sourcePathColumn);
					String file_name = currentFilePath.substring(currentFilePath.lastIndexOf("/") + 1);
					countText.setText(
							(startPosition + 1) + getResources().getString(R.string.of) + getCursorCount());
					imageNameText.setText(file_name);
					viewPager.setCurrentItem(startPosition);
					viewPager.addOnPageChangeListener(this);
				} else
					finish();
			}
		} else {
			// An empty result, for example after the last item was deleted, returns isDeleted=true
			// to the caller and closes the viewer.
			Intent intent = new Intent();
			intent.putExtra("isDeleted", true);
			intent.putExtra("isFromTimelinePagerView", true);
			setResult(201, intent);
			finish();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * Keeps the counter, the name and currentDeviceId in step with the visible page. It also
	 * resets zoom on the pages just before and after it.
	 */
	@Override
	public void onPageSelected(int position) {
		currentPosition = position; // a reload (after the trusted-device code screen) returns to this page
		getCursor().moveToPosition(position);
		currentDeviceId = getCursor().getString(deviceIdColumn);
		String filePath = getCursor().getString(sourcePathColumn);
		String file_name = filePath.substring(filePath.lastIndexOf("/") + 1);
		countText.setText((position + 1) + getResources().getString(R.string.of) + getCursorCount());
		imageNameText.setText(file_name);
		// Reset the zoom of the neighbouring pages
		if (position > 0) {
			// Neighbouring pages are found by their position tag. A page the pager has not built
			// returns null and is skipped, and currentPhotoView ends up pointing at the last
			// neighbour reset.
			View v = viewPager.findViewWithTag(position - 1);
			if (v != null) {
				currentPhotoView = (PhotoView) v.findViewById(R.id.imgView1);
				currentPhotoView.setScale(1.0F, false);
			}
		}
		if (position < getCursorCount() - 1) {
			View v = viewPager.findViewWithTag(position + 1);
			if (v != null) {
				currentPhotoView = (PhotoView) v.findViewById(R.id.imgView1);
				currentPhotoView.setScale(1.0F, false);
			}
		}
	}

	@Override
	public void onClick(final View view) {
		// All pending flags are cleared first, so a verification result resumes only the action
		// chosen by this tap.
		downloadPending = false;
		sharePending = false;
		this.deletePending = false;
		switch (view.getId()) {
		// Share first records the current page as the only item to share, then starts the share
		// flow.
		case R.id.edit_share:
			if (AppUtils.isNetworkConnected(getApplicationContext())) {
				addToShareList();
				requestShare();
			} else {
				Toast.makeText(this, R.string.internet_connection_not_available, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.edit_download:
			if (AppUtils.isNetworkConnected(getApplicationContext())) {
				// Downloading needs the MANAGE_STORAGE permission category. Without it the
				// all-files-access screen opens, and onActivityResult retries under
				// DOWNLOAD_PERMISSION_REQUEST_CODE.
				if (!PermissionChecker.INSTANCE.checkCategoryArray(this, PermissionType.MANAGE_STORAGE)) {
					PermissionUtils.requestAllFilesAccess(this, DOWNLOAD_PERMISSION_REQUEST_CODE);
				} else {
					startDownload();
				}
			} else {
				Toast.makeText(this, R.string.internet_connection_not_available, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.edit_delete:
			// Delete works without a network check here, because confirmDelete checks the
			// connection itself.
			boolean isThisDeviceIPTrusted = userPrefs.getBoolean("isThisDeviceIPTrusted", false);
			if (!isThisDeviceIPTrusted) {
				// On an untrusted device a verification code is sent. Only when sending succeeds
				// is deletePending set and the verification screen opened with request code 3023.
				AppUtils.sendTrustedDeviceOtp(this, false,
						new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
							@Override
							public void onSendTrustedDeviceOTPTaskCompleted(boolean hasError) {
								if (!hasError) {
									deletePending = true;
									Intent intent = new Intent(TimeLineViewPagerActivity.this,
											TrustedDeviceActivity.class);
									startActivityForResult(intent, 3023);
								}
							}
						});
			} else {
				confirmDelete();
			}
			break;
		}
	}

	/**
	 * Sets downloadPending before the trust check, so a successful verification in
	 * onActivityResult calls this method again. On a trusted device it checks the saved download
	 * path and downloads the current page.
	 */
	void startDownload() {
		if (AppUtils.isNetworkConnected(TimeLineViewPagerActivity.this)) {
			downloadPending = true;
			boolean isThisDeviceIPTrusted = AppPrefs.getPreferences().getBoolean("isThisDeviceIPTrusted", false);
			if (!isThisDeviceIPTrusted) {
				AppUtils.sendTrustedDeviceOtp(TimeLineViewPagerActivity.this, false,
						new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
							@Override
							public void onSendTrustedDeviceOTPTaskCompleted(boolean hasError) {
								if (!hasError) {
									Intent intent = new Intent(TimeLineViewPagerActivity.this,
											TrustedDeviceActivity.class);
									startActivityForResult(intent, 3023);
								}
							}
						});
			} else {
				// The saved "downloadpath" is checked against storage. If a path is saved but the
				// storage downloads folder cannot be resolved, because it is not mounted or a
				// StorageException occurs, the path is reset to null.
				SharedPreferences settings = getSharedPreferences(AppUtils.getPrefsName(TimeLineViewPagerActivity.this),
						Context.MODE_PRIVATE);
				String preferenceValue = settings.getString("downloadpath", null);
				if (preferenceValue == null) {
					String strSDCardPath = "";
					try {
						StorageUtils.refresh();
						if (StorageUtils.getState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
							strSDCardPath = StorageUtils.getDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
					} catch (StorageException e) {
						e.printStackTrace();
					}
					strSDCardPath.equals("");
				} else {
					String strSDCardPath = "";
					try {
						StorageUtils.refresh();
						if (StorageUtils.getState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
							strSDCardPath = StorageUtils.getDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
					} catch (StorageException e) {
						e.printStackTrace();
					}
					if (strSDCardPath.equals("")) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("downloadpath", null);
						editor.commit();
					}
				}
				// The download starts whatever the path check found; the destination directory
				// comes from AppUtils.getDownloadPath.
				downloadCurrentFile();
			}
		} else {
			Toast.makeText(getApplicationContext(), (AppUtils.getNoInternetMessage(getApplicationContext())),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Collects the current row's fields and starts a RestoreFilesTask for it. It skips the
	 * download and shows a message when a matching file is already in the device's media store.
	 */
	private void downloadCurrentFile() {
		int currentPage = viewPager.getCurrentItem();
		Cursor tempCursor = getCursor();
		if (tempCursor != null) {
			tempCursor.moveToPosition(currentPage);
			String devicename = tempCursor.getString(tempCursor.getColumnIndex("devicename"));
			String sourcepath = tempCursor.getString(tempCursor.getColumnIndex("fileparentpath"));
			String path = tempCursor.getString(tempCursor.getColumnIndex("sourcepath"));
			// With dedup the paths are prefixed with the device name
			if (dedupSetting.equalsIgnoreCase("yes")) {
				// With dedup the paths get the device name in front, for example "Phone" and
				// "/DCIM/a.jpg" give "/Phone/DCIM/a.jpg". An empty devicename is looked up from
				// the device list by currentDeviceId.
				if (devicename.isEmpty()) {
					devicename = AppUtils.getDeviceName(currentDeviceId, DeviceList.getDevices(this));
				}
				path = "/" + devicename + path;
				sourcepath = "/" + devicename + sourcepath;
			}
			String filename = tempCursor.getString(tempCursor.getColumnIndex("filename"));
			String version = tempCursor.getString(tempCursor.getColumnIndex("version"));
			String fileSize = tempCursor.getString(tempCursor.getColumnIndex("size"));
			String lastmodified_date = tempCursor.getString(tempCursor.getColumnIndex("lastmodifieddate"));
			String deviceId = tempCursor.getString(tempCursor.getColumnIndex("device_id_byserver"));
			String chksum = tempCursor.getString(tempCursor.getColumnIndex("chk"));
			String mimeType = AppUtils.getMimeType(filename);
			boolean localExists = false;
			String type = "other";
			String downloadsBaseDir = AppUtils.getDownloadPath(getApplicationContext());
			// The destination is the download base joined with the parent folder path, so the
			// server's folder structure is kept under the download directory.
			String destination = downloadsBaseDir + sourcepath;
			// Images are matched by name and by size, with the chk value tried as a second size.
			// Videos are matched by name and size. Any other type is always downloaded, with type
			// "other".
			if (mimeType.contains("image")) {
				localExists = imageExistsLocally(filename, fileSize, chksum);
				type = "image";
			} else if (mimeType.contains("video")) {
				localExists = videoExistsLocally(filename, fileSize);
				type = "video";
			}
			if (!localExists) {
				restoreTask = new RestoreFilesTask(TimeLineViewPagerActivity.this, this, 0, 3, false, false);
				// RestoreFilesTask receives eleven strings in this order: name, parent path,
				// version, "new", full path, type, destination, an empty string, name again, last
				// modified date and server device id.
				String[] params = { filename, sourcepath, version, "new", path, type, destination, "", filename,
						lastmodified_date, deviceId };

				restoreTask.executeOnExecutor(BackgroundTask.executor, params);

				Toast.makeText(getApplicationContext(), getResources().getString(R.string.RESTORE_INITIATED),
						(int) Toast.LENGTH_LONG).show();
			} else {
				AppUtils.showMessage2(TimeLineViewPagerActivity.this, getApplicationContext(),
						(getResources().getString(R.string.FILE_ALREADY_RESTORED)));
			}
		}

	}

	@Override
	public void onPhotoTap(View view, float v, float v1) {
		if (controlsVisible) {
			hideSystemUi();
		} else {
			showSystemUi();
		}

	}

	@Override
	public void showDailogStreaming() {
		if (controlsVisible) {
			hideSystemUi();
		} else {
			showSystemUi();
		}
	}

	/** Nothing is shown while the stream token is requested, so there is nothing to remove. */
	@Override
	public void removeDailogStreaming() {
	}

	/**
	 * Full-screen mode: the toolbar and edit bar are hidden, and the status and navigation bars
	 * are hidden in immersive mode.
	 */
	private void hideSystemUi() {
		controlsVisible = false;
		toolbar.setVisibility(View.GONE);
		// hide status bar in full screen mode
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		layoutEditOptions.setVisibility(View.GONE);
		// IMMERSIVE keeps the bars hidden until the user swipes from an edge. The LAYOUT flags
		// keep the content laid out behind the bars, so it does not shift when they return.
		getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE);
	}

	private void showSystemUi() {
		controlsVisible = true;
		toolbar.setVisibility(View.VISIBLE);
		// show status bar again
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		layoutEditOptions.setVisibility(View.VISIBLE);
		// The same three LAYOUT flags stay set when the bars return, so the photo keeps its size
		// and position when switching.
		getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	/**
	 * Restarts the 5-second auto-hide. The old timer is cancelled first, because a Timer cannot be
	 * reused after cancel.
	 */
	private void startHideControlsTimer() {
		cancelHideTimer();
		hideTimer = new Timer();
		hideTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				hideControls();
			}
		}, 5000L);
	}

	private void hideControls() {
		try {
			if (controlsView != null) {
				// TimerTask runs on the timer's own thread, and views may only be changed on the
				// UI thread, so the work is posted with runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							controlsView.setVisibility(View.INVISIBLE);
							countText.setVisibility(View.INVISIBLE);
							imageNameText.setVisibility(View.INVISIBLE);
							toolbar.setVisibility(View.GONE);
							TimeLineViewPagerActivity.this.getWindow().setFlags(
									WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

						} catch (Exception exc) {
							exc.printStackTrace();
						}
					}
				});
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	private void cancelHideTimer() {
		if (hideTimer != null) {
			hideTimer.cancel();
			// purge drops the cancelled task, and nulling the field lets cancelHideTimer be called
			// again safely, for example from onDestroy.
			hideTimer.purge();
			hideTimer = null;
		}
	}

	@Override
	public void onUrlReceived(String result_response) {
		result_response.equalsIgnoreCase("SUCCESS");
	}

	/**
	 * Needs a network connection; otherwise a toast is shown. Confirming in the dialog calls
	 * deleteCurrentItem, and Cancel only dismisses.
	 */
	private void confirmDelete() {
		if (AppUtils.isNetworkConnected(getApplicationContext())) {
			SharedPreferences prefs = AppPrefs.getPreferences();
			prefs.getBoolean("socialNetwork", false);
			prefs.getBoolean("isssosignin", false);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					getResources().getString(R.string.CONFIRM_MESSAGE_DELETE_ITEM_SINGLE));
			builder.setPositiveButton(getResources().getString(R.string.delete),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteCurrentItem();
						}
					});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			// Create the AlertDialog
			AlertDialog dialog = builder.create();
			dialog.show();
			// AlertDialog creates its buttons during show(), so getButton is called after show to
			// turn off all-caps.
			Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			positiveButton.setAllCaps(false);
			Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			negativeButton.setAllCaps(false);
		} else {
			Toast.makeText(TimeLineViewPagerActivity.this, R.string.internet_connection_not_available,
					(int) Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Deletes the file on the current page from the server. A processing dialog tagged "deletion"
	 * is shown while DeleteFilesTask runs, and the result arrives in onSharedItems.
	 */
	private void deleteCurrentItem() {
		int page = viewPager.getCurrentItem();
		Cursor tempCursor = getCursor();
		String[] deletePaths = null;
		if (tempCursor != null) {
			tempCursor.moveToPosition(page);
			String path = tempCursor.getString(tempCursor.getColumnIndex("sourcepath"));
			deletePaths = new String[] { path };
			String deviceId = tempCursor.getString(tempCursor.getColumnIndex("device_id_byserver"));

			try {
				// Any earlier "deletion" dialog is removed in the same transaction, so only one
				// non-cancelable processing dialog is shown.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Fragment prev = getSupportFragmentManager().findFragmentByTag("deletion");
				if (prev != null) {
					ft.remove(prev);
				}
				DialogFragment processingDialog = new OtpDialogFragment(4);
				processingDialog.setCancelable(false);
				processingDialog.show(ft, "deletion");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The path list is wrapped as a String[][] with one array, holding just this file's
			// path, for the task's varargs.
			deleteTask = new DeleteFilesTask(this, this, "0", deviceId, true);
			deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][] { deletePaths });
			// Remembered so that the reload after a successful delete shows the same index, or the
			// new last page.
			currentPosition = page;
		}
	}

	/**
	 * Completion of the delete task. The outcome is read from deleteTask.getResult(), not from
	 * result_response; on success the local rows and records for the file are removed and the
	 * pager reloads.
	 */
	@Override
	public void onSharedItems(String result_response, ArrayList<String> deleted_Items, String deviceId, boolean isall) {

		try {
			String file_path = "/";
			String result = deleteTask.getResult();

			// A finishing activity or a null result stops here. The "deletion" dialog is dismissed
			// only for a null result.
			if (isFinishing() || result == null) {
				if (result == null) {
					Fragment prev = getSupportFragmentManager().findFragmentByTag("deletion");
					if (prev != null) {
						DialogFragment df = (DialogFragment) prev;
						df.dismiss();
					}
				}
				return;
			}

			SharedPreferences preferences = AppPrefs.getPreferences();
			SharedPreferences.Editor editor = preferences.edit();

			String dedupValue = preferences.getString("dedup", "no");
			// On success the timeline row is deleted locally first, so the loader restart below no
			// longer returns it.
			if (result.equalsIgnoreCase("SUCCESS")) {
				itemsDeleted = true;
				FolderDetailsTask folderDetailsTask = new FolderDetailsTask(this.getApplicationContext());
				folderDetailsTask.executeOnExecutor(BackgroundTask.executor, new String[0]);
				String resultString = "";
				if (deleted_Items != null && deleted_Items.size() > 0) {
					resultString = deleted_Items.get(0);
				}
				// With dedup the row is matched by its dedup path together with the server device
				// id. Without dedup it is matched by path alone.
				String selection;
				if (dedupValue.equalsIgnoreCase("yes"))
					selection = "sourcepath = " + DatabaseUtils.sqlEscapeString(AppUtils.toDedupPath(resultString))
							+ " AND " + "device_id_byserver" + "=" + DatabaseUtils.sqlEscapeString(deviceId);
				else
					selection = "sourcepath = " + DatabaseUtils.sqlEscapeString(resultString);
				getContentResolver().delete(MyIDriveOnlineProvider.TIMELINE_VIEW_INFO_URI, selection, null);
				String dlPath = resultString;
				if (dedupValue.equalsIgnoreCase("yes")) {
					dlPath = AppUtils.toDedupPath(resultString);
				}

				// A trailing slash is cut before splitting, for example "/a/b/" becomes "/a/b"
				// with name "b" and parent "/a". A root file "/x.jpg" has an empty parent, so
				// file_path stays "/".
				if (resultString.endsWith("/")) {
					resultString = resultString.substring(0, resultString.lastIndexOf("/"));
				}
				int index = resultString.lastIndexOf("/");
				String file_name = resultString.substring(index + 1);
				String parentPath = resultString.substring(0, index);
				if (!parentPath.equalsIgnoreCase("")) {
					file_path = parentPath;
				}
				// The gallery entry is removed by the dedup-adjusted path dlPath. The local
				// records are cleared by parent folder and file name.
				UtilityWorkManager.deleteGalleryEntry(TimeLineViewPagerActivity.this, dlPath, file_name);
				AppUtils.updateDownloadRecord(getApplicationContext(), file_path, file_name, "0");
				OfflineStore.setFolderFlag(getApplicationContext(), file_path, file_name, "0");
				AppUtils.deleteFileRecord(getApplicationContext(), file_path, file_name);
				AppUtils.setFileField(file_path, file_name, getApplicationContext(), "0");
				AppUtils.deleteTempFile(getApplicationContext(), file_path, file_name);
				// A stored "true" for isquotafull (also the default when the key is missing) is
				// set to "false" after the delete.
				String isQuotaExceeded = preferences.getString("isquotafull", "true");
				if (isQuotaExceeded.equalsIgnoreCase("true")) {
					editor.putString("isquotafull", "false");
					editor.commit();
				}
				AppUtils.clearStoredEntry(getApplicationContext(), resultString);
				// With POSITION_NONE this rebuilds every page. The restart then re-queries, and
				// onLoadFinished takes the currentPosition branch because reloadPending is already
				// false.
				pagerAdapter.notifyDataSetChanged();
				getSupportLoaderManager().restartLoader(loaderId, null, this);
				Toast.makeText(getApplicationContext(), R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT).show();
			} else if (!result.equals("")) {
				if (result.toLowerCase().contains("invalid username or password")
						|| result.equalsIgnoreCase("INVALID PASSWORD")) {
					AppLogger.appendLog(getApplicationContext(),
							"Utility.deleteAlldata() called from TimeLineViewPagerActivity - > onTaskMultipleDeleteCompleted() :: "
									+ result);
					AppUtils.deleteAllData(getApplicationContext());
					AppUtils.showToast2(getApplicationContext(),
							getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
				} else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
					AppLogger.appendLog(getApplicationContext(),
							"Utility.deleteAlldata() called from TimeLineViewPagerActivity - > onTaskMultipleDeleteCompleted() 1:: "
									+ result);
					AppUtils.deleteAllData(getApplicationContext());
					AppUtils.showToast2(getApplicationContext(),
							getResources().getString(R.string.try_to_access_cancelled_account));
				} else if (result.contains("ACCOUNT IS BLOCKED")) {
					AppLogger.appendLog(getApplicationContext(),
							"Utility.deleteAlldata() called from TimeLineViewPagerActivity - > onTaskMultipleDeleteCompleted() 2:: "
									+ result);
					AppUtils.deleteAllData(getApplicationContext());
					AppUtils.showToast2(getApplicationContext(), getResources().getString(R.string.account_blocked));
				} else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
					AppLogger.appendLog(getApplicationContext(),
							"Utility.deleteAlldata() called from TimeLineViewPagerActivity - > onTaskMultipleDeleteCompleted() 3:: "
									+ result);
					AppUtils.deleteAllData(getApplicationContext());
					AppUtils.showToast2(getApplicationContext(),
							getResources().getString(R.string.accountnotyetconfigured));
				} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
					AppLogger.appendLog(getApplicationContext(),
							"Utility.deleteAlldata() called from TimeLineViewPagerActivity - > onTaskMultipleDeleteCompleted() 4:: "
									+ result);
					AppUtils.deleteAllData(getApplicationContext());
					AppUtils.showToast2(getApplicationContext(),
							(getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED)));
				} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
					AppUtils.showMessage(TimeLineViewPagerActivity.this, getApplicationContext(),
							getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
				} else if (result.equalsIgnoreCase((getResources().getString(R.string.server_error_connection_msg)))) {
					AppUtils.showMessage2(TimeLineViewPagerActivity.this, getApplicationContext(),
							(getResources().getString(R.string.server_error_connection_msg)));
				} else
					Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(getApplicationContext(), R.string.ERROR_DELETE, Toast.LENGTH_SHORT).show();

			// The processing dialog is dismissed after every non-null outcome, success or error.
			Fragment prev = getSupportFragmentManager().findFragmentByTag("deletion");
			if (prev != null) {
				DialogFragment df = (DialogFragment) prev;
				df.dismiss();
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// The orientation goes back to sensor-driven only when controlsInitialized is set and
			// the layout is not the tablet one. The flag is cleared so this runs once.
			if (controlsInitialized && !AppUtils.isTabletLayoutFromWrapper(this)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				controlsInitialized = false;
			}
			// Cancelling here stops a pending hide from touching views after the activity is gone.
			cancelHideTimer();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back sets the same 201 result as up navigation, and the superclass then handles the key,
		// which finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			IDriveApplication.isForeground = false;
			IDriveActivity.isBackPressed = true;
			Intent intent = new Intent();
			intent.putExtra("isDeleted", itemsDeleted);
			intent.putExtra("isFromTimelinePagerView", true);
			setResult(201, intent);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Same trust gate as download, with sharePending set first. A trusted device shows share
	 * dialog type 70 and runs ShareEmailTask, whose result arrives in
	 * shareListener.onShareTaskCompleted.
	 */
	private void requestShare() {
		sharePending = true;

		boolean isThisDeviceIPTrusted = AppPrefs.getPreferences().getBoolean("isThisDeviceIPTrusted", false);
		if (!isThisDeviceIPTrusted) {
			AppUtils.sendTrustedDeviceOtp(this, false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
				@Override
				public void onSendTrustedDeviceOTPTaskCompleted(boolean hasError) {
					if (!hasError) {
						Intent intent = new Intent(TimeLineViewPagerActivity.this,
								TrustedDeviceActivity.class);
						startActivityForResult(intent, 3023);
					}
				}
			});
		} else {
			showShareDialog(70);
			shareEmailTask = new ShareEmailTask(getApplicationContext(), shareListener, true, true);
			shareEmailTask.executeOnExecutor(BackgroundTask.executor, new String[0]);
		}
	}

	public void showMailShare(String canViewMethod, String password) {

		Bundle args = new Bundle();
		args.putString("mimetype", "text/*");
		args.putString("mail", "yes");
		args.putString("share", "yes");
		args.putString("sharecanview", canViewMethod);
		args.putString("sharepassword", password);
		showExportDialog(args);
	}

	// Chooses the download folder on internal or external storage, then starts the download
	DialogHost storageChoiceListener = new DialogHost() {

		@Override
		public void onInternalStorageSelected() {
			// Internal storage always uses an "Idrive_download" folder under the public Downloads
			// directory and records the choice as "int".
			File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			Context context = TimeLineViewPagerActivity.this;
			SharedPreferences.Editor editor = context
					.getSharedPreferences(AppUtils.getPrefsName(context.getApplicationContext()), Context.MODE_PRIVATE)
					.edit();
			editor.putString("downloadpath", downloadsDir.getAbsolutePath() + "/Idrive_download");
			editor.putString("intextmemory", "int");
			editor.commit();
			downloadCurrentFile();
		}

		@Override
		public void onExternalStorageSelected() {
			// External storage is used only when StorageUtils reports it mounted. Otherwise the
			// public Downloads folder is used and the choice is recorded as "int" instead of
			// "ext".
			String strSDCardPath = "";
			try {
				StorageUtils.refresh();
				if (StorageUtils.getState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
					strSDCardPath = StorageUtils.getDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			} catch (StorageException e) {
				e.printStackTrace();
			}
			Context context = TimeLineViewPagerActivity.this;
			SharedPreferences.Editor editor = context
					.getSharedPreferences(AppUtils.getPrefsName(context.getApplicationContext()), Context.MODE_PRIVATE)
					.edit();
			String memoryType;
			if (!strSDCardPath.equals("")) {
				editor.putString("downloadpath", strSDCardPath + "/Idrive_download");
				memoryType = "ext";
			} else {
				editor.putString("downloadpath",
						Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
								+ "/Idrive_download");
				memoryType = "int";
			}
			editor.putString("intextmemory", memoryType);
			editor.commit();
			downloadCurrentFile();
		}
	};

	/**
	 * Callbacks from the share dialog and the share tasks. Each share method records shareMethod
	 * and rebuilds the one-item share list from the current page before it starts.
	 */
	ShareListener shareListener = new ShareListener() {

		@Override
		public void onTweet() {
			shareMethod = ShareMethod.TWEET;
			addToShareList();
			authenticateTwitter();
		}

		@Override
		public void onNormalShare() {
			shareMethod = ShareMethod.NORMAL_SHARE;
			addToShareList();
			showMailShare("NO", "");
		}

		@Override
		public void onShareTaskCompleted(String[] list, int countSelected, boolean isFolderSelected,
				boolean isFileSelected) {
			// A result arriving while the activity finishes is dropped.
			if (isFinishing())
				return;
			// Both the "dialog" share dialog and the type-3 processing dialog are closed, because
			// this callback serves the flows that opened either one.
			dismissShareDialog();
			dismissDialogForType(3);
			String result_response = shareEmailTask.getResultMessage();
			// On SUCCESS the share id from the task is put into the message sent through the
			// system chooser by shareItems.
			if (result_response.equalsIgnoreCase("SUCCESS")) {
				String strShareId = shareEmailTask.getShareId();
				shareItems(TimeLineViewPagerActivity.this, strShareId, countSelected, isFolderSelected, isFileSelected);
			} else {
				// Error handling follows the delete flow: account-level errors clear local data,
				// and other non-empty messages are shown. "INVALID SERVER ADDRESS" shows nothing.
				if (result_response.toLowerCase(Locale.getDefault()).contains("invalid username or password")
						|| result_response.equalsIgnoreCase("INVALID PASSWORD")) {
					AppLogger.appendLog(getApplicationContext(),
							"Utility.deleteAlldata() called from TimeLineViewPagerActivity - > onShareTaskCompleted() :: "
									+ result_response);
					AppUtils.deleteAllData(getApplicationContext());
					AppUtils.showToast2(getApplicationContext(),
							getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
				} else if (result_response.contains("INVALID SERVER ADDRESS")) {

				} else if (result_response.contains("ACCOUNT NOT YET CONFIGURED")) {
					AppLogger.appendLog(getApplicationContext(),
							"Utility.deleteAlldata() called from TimeLineViewPagerActivity - > onShareTaskCompleted() 1:: "
									+ result_response);
					AppUtils.deleteAllData(getApplicationContext());
					AppUtils.showToast2(getApplicationContext(),
							getResources().getString(R.string.accountnotyetconfigured));
				} else if (result_response.equalsIgnoreCase("AUTHENTICATION FAILED")) {
					AppLogger.appendLog(getApplicationContext(),
							"Utility.deleteAlldata() called from TimeLineViewPagerActivity - > onShareTaskCompleted() 2:: "
									+ result_response);
					AppUtils.deleteAllData(getApplicationContext());
					AppUtils.showToast2(getApplicationContext(),
							(getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED)));
				} else if (result_response.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
					AppUtils.showMessage(TimeLineViewPagerActivity.this, getApplicationContext(),
							getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
				} else if (result_response
						.equalsIgnoreCase((getResources().getString(R.string.server_error_connection_msg)))) {
					AppUtils.showMessage2(TimeLineViewPagerActivity.this, getApplicationContext(),
							(getResources().getString(R.string.server_error_connection_msg)));
				} else if (!result_response.equalsIgnoreCase("")) {
					AppUtils.showMessage2(TimeLineViewPagerActivity.this, getApplicationContext(),
							result_response);
				}
			}
		}

		@Override
		public void onPostOnWall() {
			shareMethod = ShareMethod.POST_ON_WALL;
			addToShareList();
			TimeLineViewPagerActivity.this.postOnWall("", "");
		}

		@Override
		public void onCopyPublicLink() {
			// Copy-public-link starts the same share-link task as post-on-wall with no view method
			// or password. Only the recorded shareMethod differs.
			shareMethod = ShareMethod.COPY_PUBLIC_LINK;
			addToShareList();
			TimeLineViewPagerActivity.this.postOnWall("", "");
		}

		@Override
		public void onTweetMessage(String message) {
			// Line breaks after a space are folded into one space, for example "Hi \nthere"
			// becomes "Hi there". Text that is blank after trimming sends no tweet.
			tweetText = message.replace(" \n", " ");
			dismissTwitterPostingDialog();
			if (tweetText.trim().length() > 0) {
				showProgressDialog(12);
				tweetTask = new TweetTask(TimeLineViewPagerActivity.this, tweetFinishedListener);
				tweetTask.executeOnExecutor(BackgroundTask.executor, new String[] { tweetText });
			}

		}
	};

	/**
	 * Makes the history cache hold only the current page's file, built from its path, name,
	 * version and server device id. The share tasks read their items from that cache.
	 */
	void addToShareList() {
		int page = viewPager.getCurrentItem();
		Cursor tempCursor = getCursor();
		if (tempCursor != null) {
			tempCursor.moveToPosition(page);
			String path = tempCursor.getString(tempCursor.getColumnIndex("sourcepath"));
			String filename = tempCursor.getString(tempCursor.getColumnIndex("filename"));
			String version = tempCursor.getString(tempCursor.getColumnIndex("version"));
			String device_id_byserver = tempCursor.getString(tempCursor.getColumnIndex("device_id_byserver"));
			FileListCache.setHistoryItems(null); // clear history item list
			FileListCache.getHistoryItems().add(new FileEntry(path, "file", filename, "Y", version, "0", device_id_byserver));
		}
	}

	/**
	 * Builds the subject and body of the share message and opens the system chooser without the
	 * excluded apps.
	 */
	private void shareItems(Context context, String berHashId, int count, boolean isFolderSelected,
			boolean isFileSelected) {
		String itemsCount = "";
		// The item phrase depends on what was picked. Both kinds give count plus files_folders;
		// one file gives "1" plus file_small; three files give "3" plus files_small.
		if (isFolderSelected && isFileSelected) {
			itemsCount = count + " " + context.getResources().getString(R.string.files_folders);
		} else if (isFolderSelected && count == 1) {
			itemsCount = count + " " + context.getResources().getString(R.string.folder_small);
		} else if (isFolderSelected && count > 1) {
			itemsCount = count + " " + context.getResources().getString(R.string.folders_small);
		} else if (isFileSelected && count == 1) {
			itemsCount = count + " " + context.getResources().getString(R.string.file_small);
		} else if (isFileSelected && count > 1) {
			itemsCount = count + " " + context.getResources().getString(R.string.files_small);
		}

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// If firstname and lastname don't exist, display the username
		SharedPreferences pref = AppPrefs.getPreferences();
		String strFirstName = pref.getString("firstname", "");
		String strLastName = pref.getString("lastname", "");
		// With no first or last name saved, the subject starts with the username instead of the
		// full name.
		if (strFirstName.equalsIgnoreCase("") && strLastName.equalsIgnoreCase("")) {
			strFirstName = pref.getString("username", "");
			strFirstName += " " + context.getResources().getString(R.string.share_email_subject_content1) + " "
					+ itemsCount + " " + context.getResources().getString(R.string.share_email_subject_content2);
		} else {
			strFirstName += " " + strLastName + " " + context.getResources().getString(R.string.share_email_subject_content1)
					+ " " + itemsCount + " " + context.getResources().getString(R.string.share_email_subject_content2);
		}
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, strFirstName);
		// The body ends with the share id from the server on its own line.
		String strBody_Content = context.getResources().getString(R.string.share_email_body_content) + "\n\n"
				+ context.getResources().getString(R.string.share_email_body_content1) + " " + itemsCount + " "
				+ context.getResources().getString(R.string.share_email_body_content2) + "\n" + berHashId;
		shareIntent.putExtra(Intent.EXTRA_TEXT, strBody_Content);

		List<ComponentName> targetedShareIntents = new ArrayList<ComponentName>();
		// Every activity that can take the text/plain send intent is checked. Those whose package
		// name contains any of the listed substrings are collected for exclusion.
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
		for (ResolveInfo resolveInfo : resInfo) {
			String packageName = resolveInfo.activityInfo.packageName;
			// Exclude these packages from the chooser
			String packageNameToRemove = "com.dordero.android";
			String photosPackageNameToRemove = "com.idrive.photos.android";
			String facebookPackageNameToRemove = "facebook";
			String tweetPackageNameToRemove = "twitter";
			String bluetoothPackageNameToRemove = "bluetooth";
			String dropboxPackageNameToRemove = "dropbox";
			String instagramPackageNameToRemove = "instagram";
			String vlcPackageNameToRemove = "vlc";
			String skypePackageNameToRemove = "skype";
			if (packageName.contains(packageNameToRemove) || packageName.contains(photosPackageNameToRemove)
					|| packageName.contains(facebookPackageNameToRemove)
					|| packageName.contains(tweetPackageNameToRemove)
					|| packageName.contains(bluetoothPackageNameToRemove)
					|| packageName.contains(dropboxPackageNameToRemove)
					|| packageName.contains(instagramPackageNameToRemove)
					|| packageName.contains(vlcPackageNameToRemove) || packageName.contains(skypePackageNameToRemove)

					|| packageName.contains("org.chromium.arc.intent_helper")

					|| packageName.contains("com.brave.browser")

					|| packageName.contains("com.chrome.beta")

					|| packageName.contains("com.android.chrome")

					|| packageName.contains("com.microsoft.emmx")

					|| packageName.contains("org.mozilla.firefox")

					|| packageName.contains("com.opera")) {

				targetedShareIntents
						.add(new ComponentName(packageName, resolveInfo.activityInfo.name));
			}
		}

		Intent intent = Intent.createChooser(shareIntent, context.getResources().getText(R.string.share_with));
		// The chooser hides the collected components through EXTRA_EXCLUDE_COMPONENTS; all other
		// targets stay listed.
		intent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, targetedShareIntents.toArray(new Parcelable[] {}));
		startActivity(intent);
	}

	void authenticateTwitter() {
		SharedPreferences prefs = AppPrefs.getPreferences();
		// A stored "user_token" skips Twitter login and goes straight to creating the share link.
		// Otherwise the "checkingtwitter" dialog is shown while the auth URL is fetched.
		if (prefs.contains("user_token")) {
			postOnWall("", "");
		} else {
			showProgressDialog(13);
			twitterAuthTask = new TwitterAuthTask(this, authUrlListener);
			twitterAuthTask.executeOnExecutor(BackgroundTask.executor, new String[0]);
		}
	}

	/**
	 * Shows the type-3 processing dialog and runs ShareLinkTask with the view method and password.
	 * Its completion goes to shareListener.
	 */
	void postOnWall(String canView, String password) {
		showProgressDialog(3);
		shareLinkTask = new ShareLinkTask(this, shareListener, true);
		shareLinkTask.executeOnExecutor(BackgroundTask.executor, new String[] { canView, password });
	}

	/**
	 * Adds an OtpDialogFragment of the given type under the tag "dialog".
	 */
	private void showShareDialog(int type) {
		try {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");
			DialogFragment newFragment = new OtpDialogFragment(type);
			FragmentTransaction ft;
			if (fragment != null && fragment instanceof OtpDialogFragment) {
				if (newFragment.getDialog() != null && newFragment.getDialog().isShowing()) {
					getSupportFragmentManager().beginTransaction().remove(newFragment).commit();
					ft = getSupportFragmentManager().beginTransaction();
					ft.add(newFragment, "dialog");
				} else {
					OtpDialogFragment replacement = new OtpDialogFragment(type);
					ft = getSupportFragmentManager().beginTransaction();
					ft.add(replacement, "dialog");
				}
			} else {
				ft = getSupportFragmentManager().beginTransaction();
				ft.add(newFragment, "dialog");
			}
			ft.commit();
		} catch (IllegalStateException ise) {
			// commit throws IllegalStateException once the activity's state has been saved. The
			// exception is only printed, so the dialog is not shown.
			ise.printStackTrace();
		}
	}

	private void dismissShareDialog() {
		try {
			// With no fragment under "dialog", prev is null; the call on it throws, and the empty
			// catch ignores it.
			DialogFragment prev = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
			if ((prev.getDialog() != null) && prev.getDialog().isShowing()) {
				prev.dismiss();
			}
		} catch (Exception exc) {
		}
	}

	private void showExportDialog(Bundle bundle) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("exportdialog");
		if (prev != null) {
			ft.remove(prev);
		}

		// Any earlier "exportdialog" is removed in the same transaction before the new picker is
		// shown.
		ShareTargetFragment newFragment = new ShareTargetFragment();
		newFragment.setArguments(bundle);
		newFragment.show(ft, "exportdialog");
	}

	private void dismissExportDialog() {
		try {
			DialogFragment prev = (DialogFragment) getSupportFragmentManager().findFragmentByTag("exportdialog");
			if (prev != null) {
				prev.dismiss();
			}
		} catch (Exception exc) {
		}
	}

	@Override
	public void onTargetChosen(Intent receivedIntent) {
		dismissExportDialog();
		resultIntent = receivedIntent;
		Bundle args = receivedIntent.getExtras();
		String name = args.getString("name");

		// A target whose name contains "facebook" switches shareMethod to POST_ON_WALL before the
		// link is created.
		if (name.indexOf("facebook") != -1) {
			shareMethod = ShareMethod.POST_ON_WALL;
		}
		// The view method and password chosen in the picker go to the share-link task.
		postOnWall(args.getString("sharecanview"), args.getString("sharepassword"));
	}

	/**
	 * Shows the share-success layout in a no-title dialog with a transparent window. It closes on
	 * back or on a touch outside.
	 */
	private void showShareSuccessDialog() {
		Dialog d = new Dialog(TimeLineViewPagerActivity.this);
		View view = getLayoutInflater().inflate(R.layout.collaborator_share_success_dialog, null);
		d.setCancelable(true);
		d.setCanceledOnTouchOutside(true);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		d.setContentView(view);
		d.show();
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		// The Facebook callback manager sees every result first; the request codes below are then
		// checked one by one.
		callbackManager.onActivityResult(requestCode, responseCode, data);
		super.onActivityResult(requestCode, responseCode, data);

		// Result code 331 carries a share outcome in the "Result" extra. A missing extra shows a
		// generic error; SUCCESS shows the success dialog.
		if (responseCode == 331) {
			if (data == null)
				return;
			String result_response = data.getStringExtra("Result");

			if (result_response == null) {
				AppUtils.showMessage2(TimeLineViewPagerActivity.this, TimeLineViewPagerActivity.this,
						getResources().getString(R.string.ERROR_EXCEPTION));
				return;
			}

			// Error strings follow the same pattern as elsewhere: account-level errors clear local
			// data, and other non-empty messages are shown.
			if (result_response.equalsIgnoreCase("SUCCESS")) {
				showShareSuccessDialog();
			} else if (result_response.toLowerCase().contains("invalid username or password")
					|| result_response.equalsIgnoreCase("INVALID PASSWORD")) {
				AppLogger.appendLog(getApplicationContext(),
						"Utility.deleteAlldata() called from TimeLineViewPagerActivity - > onActivityResult() :: "
								+ result_response);
				AppUtils.deleteAllData(TimeLineViewPagerActivity.this);
				AppUtils.showToast2(TimeLineViewPagerActivity.this,
						getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
			} else if (result_response.contains("INVALID SERVER ADDRESS")) {
				result_response = getResources().getString(R.string.ERROR_INVALID_SERVER);
				AppUtils.showMessage2(TimeLineViewPagerActivity.this,
						TimeLineViewPagerActivity.this, result_response);
			} else if (result_response.contains("ACCOUNT NOT YET CONFIGURED")) {
				AppLogger.appendLog(getApplicationContext(),
						"Utility.deleteAlldata() called from TimeLineViewPagerActivity - > onActivityResult() 1:: "
								+ result_response);
				AppUtils.deleteAllData(TimeLineViewPagerActivity.this);
				AppUtils.showToast2(TimeLineViewPagerActivity.this,
						getResources().getString(R.string.accountnotyetconfigured));
			} else if (result_response.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				AppLogger.appendLog(getApplicationContext(),
						"Utility.deleteAlldata() called from TimeLineViewPagerActivity - > onActivityResult() 2:: "
								+ result_response);
				AppUtils.deleteAllData(TimeLineViewPagerActivity.this);
				AppUtils.showToast2(TimeLineViewPagerActivity.this,
						getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (result_response.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				AppUtils.showMessage(TimeLineViewPagerActivity.this,
						TimeLineViewPagerActivity.this, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if (result_response
					.equalsIgnoreCase((getResources().getString(R.string.server_error_connection_msg)))) {
				result_response = getResources().getString(R.string.server_error_connection_msg);
				AppUtils.showMessage2(TimeLineViewPagerActivity.this,
						TimeLineViewPagerActivity.this, (result_response));
			} else if (!result_response.equalsIgnoreCase("")) {
				AppUtils.showMessage2(TimeLineViewPagerActivity.this,
						TimeLineViewPagerActivity.this, (result_response));
			}
		}

		// Request 3023 is the verification screen started before download, share or delete. Only a
		// "SUCCESS" response resumes the pending action, and any other outcome leaves it dropped.
		if (requestCode == 3023) {
			if (data == null) {
				return;
			}

			String result = data.getStringExtra("VerifyTrustedDeviceOTPTaskResponse");
			if (result == null || !result.equals("SUCCESS")) {
				return;
			}

			// The resumed method runs its trust check again. startDownload sets downloadPending
			// again, while requestShare sets sharePending itself.
			if (downloadPending) {
				startDownload();
			} else if (sharePending) {
				requestShare();
			} else if (deletePending) {
				confirmDelete();
			}
		}

		// Returning from the all-files-access screen retries the download only if the permission
		// category is now granted.
		if (requestCode == DOWNLOAD_PERMISSION_REQUEST_CODE) {
			if (PermissionChecker.INSTANCE.checkCategoryArray(TimeLineViewPagerActivity.this,
					PermissionType.MANAGE_STORAGE)) {
				startDownload();
			}
		}
	}

	void dismissTwitterPostingDialog() {
		try {
			DialogFragment prev = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag("twitterpostingdialog");
			if (prev != null) {
				prev.dismiss();
			}
		} catch (Exception exc) {
		}
	}

	/**
	 * Receives the stream token for a video and opens it in an external player. Error strings
	 * follow the same pattern as the other result handlers.
	 */
	@Override
	public void streamingFile(String result_response, String fileType, String fileUrl, String fileName, String isMp4,
			String mp4InProgress) {
		if (result_response != null && result_response.equalsIgnoreCase("SUCCESS")) {
			SharedPreferences preferences = AppPrefs.getPreferences();
			String servername = preferences.getString("servername", "");
			// The extension is taken before the name is URL-encoded; it is used to look up the
			// MIME type for audio.
			String extn = fileName.substring(fileName.lastIndexOf(".") + 1);
			String url;
			try {
				fileName = URLEncoder.encode(fileName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			url = "https://" + servername + "/evs/datafiles/" + fileName;
			url = url + "?token=" + fileUrl;
			String newMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extn.toLowerCase(Locale.getDefault()));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (fileType.equalsIgnoreCase("audio")) {
				Uri audio = Uri.parse(url);
				intent.setDataAndType(audio, newMimeType);
			} else {
				Uri video = null;
				if (isMp4.equalsIgnoreCase("y") || fileType.equalsIgnoreCase("video"))
					video = Uri.parse(url + "&mp4_stream=yes");
				else
					video = Uri.parse(url);
				intent.setDataAndType(video, "video/*");
			}

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				// The query result is not used. A failing startActivity, for example with no
				// player installed, is caught and shows the no-viewer message.
				getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				startActivity(intent);
			} catch (Exception e) {
				AppUtils.showMessage2(TimeLineViewPagerActivity.this, getApplicationContext(),
						(getResources().getString(R.string.ERROR_NO_VIEWER)));
			}
		} else if (result_response.toLowerCase(Locale.getDefault()).contains("invalid username or password")
				|| result_response.equalsIgnoreCase("INVALID PASSWORD")) {
			AppLogger.appendLog(getApplicationContext(),
					"Utility.deleteAlldata() called from TimeLineViewPagerActivity - > streamingFile() :: "
							+ result_response);
			AppUtils.deleteAllData(getApplicationContext());
			Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
		} else if (result_response.equalsIgnoreCase("you are trying to access a canceled account.")) {
			AppLogger.appendLog(getApplicationContext(),
					"Utility.deleteAlldata() called from TimeLineViewPagerActivity - > streamingFile() 1:: "
							+ result_response);
			AppUtils.deleteAllData(getApplicationContext());
			Toast.makeText(getApplicationContext(), R.string.try_to_access_cancelled_account,
					Toast.LENGTH_SHORT).show();
		} else if (result_response.contains("ACCOUNT IS BLOCKED")) {
			AppLogger.appendLog(getApplicationContext(),
					"Utility.deleteAlldata() called from TimeLineViewPagerActivity - > streamingFile() 2:: "
							+ result_response);
			AppUtils.deleteAllData(getApplicationContext());
			AppUtils.showToast2(getApplicationContext(), getResources().getString(R.string.account_blocked));
		} else if (result_response.contains("INVALID SERVER ADDRESS")) {

		} else if (result_response.contains("ACCOUNT NOT YET CONFIGURED")) {
			AppLogger.appendLog(getApplicationContext(),
					"Utility.deleteAlldata() called from TimeLineViewPagerActivity - > streamingFile() 3:: "
							+ result_response);
			AppUtils.deleteAllData(getApplicationContext());
			AppUtils.showToast2(getApplicationContext(),
					getResources().getString(R.string.accountnotyetconfigured));
		} else if (result_response.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			AppLogger.appendLog(getApplicationContext(),
					"Utility.deleteAlldata() called from TimeLineViewPagerActivity - > streamingFile() 4:: "
							+ result_response);
			AppUtils.deleteAllData(getApplicationContext());
			AppUtils.showToast2(getApplicationContext(),
					(getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED)));
		} else {
			Toast.makeText(getApplicationContext(), result_response, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens a local file only while connected; offline it shows the no-internet message and does
	 * nothing else.
	 */
	public void openFile(File file, String deviceId, String fileName) {
		if (AppUtils.isNetworkConnected(TimeLineViewPagerActivity.this)) {
			Uri uri = Uri.fromFile(file);
			openInViewer(deviceId, fileName, uri);
		} else {
			AppUtils.showMessage2(TimeLineViewPagerActivity.this, getApplicationContext(),
					AppUtils.getNoInternetMessage(getApplicationContext()));
		}
	}

	private void openInViewer(String deviceId, String fileName, Uri uri) {
		String mediaState = AppUtils.getStorageState();
		// The viewer is started only when storage is mounted and a MIME type is known for
		// the name; otherwise a message explains why.
		if (mediaState.equals(Environment.MEDIA_MOUNTED)) {
			String mime = AppUtils.getMimeType(fileName);
			if (mime != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, mime);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					// Returning here skips the error below. A failed start falls through to the
					// no-viewer message.
					startActivity(intent);
					return;
				} catch (Exception e) {
				}
			}
			AppUtils.showMessage2(TimeLineViewPagerActivity.this, getApplicationContext(),
					getResources().getString(R.string.ERROR_NO_VIEWER));
		} else {
			AppUtils.showMessage2(TimeLineViewPagerActivity.this, getApplicationContext(),
					(getResources().getString(R.string.ERROR_MEDIA_NOT_CONNECTED)));
		}
	}

	/**
	 * Without the storage permission category nothing happens and no message is shown.
	 */
	public void openLocalFile(File file, String deviceId, String fileName) {
		if (PermissionChecker.INSTANCE.checkCategoryArray(TimeLineViewPagerActivity.this,
				PermissionType.MANAGE_STORAGE)) {
			openFile(file, deviceId, fileName);
		}
	}

	private void fetchVideo(String deviceid, String filename) {
		if (AppUtils.isNetworkConnected(TimeLineViewPagerActivity.this)) {
			// The task is given currentDeviceId, which was set when the load finished or the page
			// last changed. execute runs it on AsyncTask's default serial executor, unlike the
			// other tasks here.
			streamTokenTask = new GetStreamTokenTask(TimeLineViewPagerActivity.this, this, "", currentDeviceId, true);
			// The token request sends the path, the type "video" and "y" in this order. The result
			// arrives in streamingFile.
			String[] token_params = new String[] { deviceid, "video", "y" };
			streamTokenTask.execute(token_params);
		} else {
			AppUtils.showMessage2(TimeLineViewPagerActivity.this, getApplicationContext(),
					getResources().getString(R.string.NO_INTERNET_CONNECTION));
		}
	}

	/**
	 * Looks in the device's image media store for a file with the same name whose size matches.
	 * args are name, size and an optional second size; the query cursor is always closed.
	 */
	public boolean imageExistsLocally(String... args) {
		boolean exists = false;
		String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		String selection;
		long size = -1;
		long size2 = -1;
		Cursor cur = null;
		try {
			String fileAppender = "%/";
			// With three args and a third that is neither empty nor "NA", either size may match.
			// For example ("a.jpg", "2048", "2100") selects DATA LIKE '%/a.jpg' AND (SIZE = 2048
			// OR SIZE = 2100).
			if (args.length == 3 && !args[2].equals("") && !args[2].equalsIgnoreCase("NA")) {
				size = Long.parseLong(args[1]);
				size2 = Long.parseLong(args[2]);
				selection = MediaStore.Images.Media.DATA + " LIKE "
						+ DatabaseUtils.sqlEscapeString(fileAppender + args[0]) + " AND ("
						+ MediaStore.Images.Media.SIZE + " = " + size + " OR " + MediaStore.Images.Media.SIZE + " = "
						+ size2 + ")";
			} else {
				// A size that is not a number throws NumberFormatException here. It is caught
				// below, so the method reports that the file does not exist.
				size = Long.parseLong(args[1]);
				selection = MediaStore.Images.Media.DATA + " LIKE "
						+ DatabaseUtils.sqlEscapeString(fileAppender + args[0]) + " AND "
						+ MediaStore.Images.Media.SIZE + " = " + size;
			}

			cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, selection, null,
					null);
			if (cur != null && cur.getCount() > 0)
				exists = true;
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (cur != null && !cur.isClosed())
				cur.close();
		}
		return exists;
	}

	/**
	 * Video version of the media-store check, with exactly one size. A non-numeric size also gives
	 * false.
	 */
	public boolean videoExistsLocally(String filename, String size) {
		boolean exists = false;
		String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
		String selection;
		Cursor cur = null;
		try {
			String fileAppender = "%/";
			selection = MediaStore.Video.Media.DATA + " LIKE "
					+ DatabaseUtils.sqlEscapeString(fileAppender + filename) + " AND " + MediaStore.Video.Media.SIZE
					+ " = " + Long.parseLong(size);

			cur = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, selection, null,
					null);

			if (cur != null && cur.getCount() > 0)
				exists = true;

		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (cur != null && !cur.isClosed())
				cur.close();
		}
		return exists;
	}

	public void onTweetSuccess() {
	}

	public void onPostOnWallSuccess() {
	}

	private void dismissTwitterAuthDialog() {
		try {
			DialogFragment prev = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag("twitterauthdialog");
			if (prev != null) {
				prev.dismiss();
			}
		} catch (Exception exc) {
		}
	}

	/**
	 * Any message posted here creates the share link without the flag the normal post path passes,
	 * and shows the processing dialog. It is posted after Twitter login succeeds.
	 */
	Handler loadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			showProgressDialog(3);
			shareLinkTask = new ShareLinkTask(TimeLineViewPagerActivity.this, shareListener, false);
			shareLinkTask.executeOnExecutor(BackgroundTask.executor, new String[] { "", "" });
			return true;
		}
	});

	/**
	 * Only a successful Facebook share shows a toast; errors and cancels are only logged.
	 */
	private FacebookCallback<Sharer.Result> facebookShareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onSuccess(Sharer.Result result) {
			Log.d("sharecallback FbExc", "dialog got canceled");
			AppCompatActivity activity = TimeLineViewPagerActivity.this;
			Toast.makeText(activity, activity.getResources().getString(R.string.SUCCESS_POST_FILE),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(FacebookException exception) {
			Log.d("sharecallback FbExc", "dialog got canceled");
		}

		@Override
		public void onCancel() {
			Log.d("sharecallback", "dialog got canceled");
		}
	};

	public void scheduleTwitterResult() {
		// The delay passed to sendEmptyMessageDelayed is in milliseconds and taken from
		// ShareLinkTask.taskCount.
		loadHandler.sendEmptyMessageDelayed(0, ShareLinkTask.taskCount);
	}

	/**
	 * Replaces any earlier "twitterauthdialog" and opens the login dialog at the "url" argument.
	 * Its outcome arrives in twitterLoginListener.
	 */
	private void showTwitterAuthDialog(Bundle args) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("twitterauthdialog");
		if (prev != null) {
			ft.remove(prev);
		}

		TwitterAuthDialog newFragment = new TwitterAuthDialog(this, twitterLoginListener,
				args.getString("url"));
		newFragment.show(ft, "twitterauthdialog");
	}

	/**
	 * Types map to tags as 3 to "processingdialog", 12 to "tweeting" and 13 to "checkingtwitter".
	 * An old dialog under that tag is removed in the same transaction.
	 */
	private void showProgressDialog(int type) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = null;
		if (type == 3) {
			prev = getSupportFragmentManager().findFragmentByTag("processingdialog");
		} else if (type == 12) {
			prev = getSupportFragmentManager().findFragmentByTag("tweeting");
		} else if (type == 13) {
			prev = getSupportFragmentManager().findFragmentByTag("checkingtwitter");
		}

		if (prev != null) {
			ft.remove(prev);
		}

		// Any other type shows nothing. The transaction is then never committed, so a found old
		// dialog is not removed either.
		DialogFragment newFragment = null;
		if (type == 3) {
			newFragment = new OtpDialogFragment(type);
			newFragment.show(ft, "processingdialog");
		} else if (type == 12) {
			newFragment = new OtpDialogFragment(type);
			newFragment.show(ft, "tweeting");
		} else if (type == 13) {
			newFragment = new OtpDialogFragment(type);
			newFragment.show(ft, "checkingtwitter");
		}
	}

	/**
	 * Uses the same type-to-tag mapping as showProgressDialog. An unknown type or a missing
	 * fragment does nothing.
	 */
	private void dismissDialogForType(int type) {
		try {
			DialogFragment prev = null;
			if (type == 3) {
				prev = (DialogFragment) getSupportFragmentManager().findFragmentByTag("processingdialog");
			} else if (type == 12) {
				prev = (DialogFragment) getSupportFragmentManager().findFragmentByTag("tweeting");
			} else if (type == 13) {
				prev = (DialogFragment) getSupportFragmentManager().findFragmentByTag("checkingtwitter");
			}

			if (prev != null) {
				prev.dismiss();
			}
		} catch (Exception exc) {
		}
	}

	/**
	 * Once the auth URL arrives, the checking dialog is closed and the login dialog opens at that
	 * URL.
	 */
	TwitterAuthTask.AuthUrlListener authUrlListener = new TwitterAuthTask.AuthUrlListener() {
		@Override
		public void onAuthUrlReady(String strUrl) {
			dismissDialogForType(13);
			Bundle args = new Bundle();
			args.putString("url", strUrl);
			showTwitterAuthDialog(args);
		}
	};

	TwitterAuthDialog.TwitterLoginListener twitterLoginListener = new TwitterAuthDialog.TwitterLoginListener() {
		@Override
		public void onResult(Integer result) {

			// The login dialog is closed whatever the result.
			dismissTwitterAuthDialog();
			// Only AUTH_SUCCESS continues the flow, by creating the share link after
			// ShareLinkTask.taskCount.
			if (result != null && result.intValue() == TwitterAuthenticateTask.AUTH_SUCCESS) {
				scheduleTwitterResult();
			}
		}
	};

	TweetTask.TweetFinishedListener tweetFinishedListener = new TweetTask.TweetFinishedListener() {

		@Override
		public void onTweetFinished() {
			dismissDialogForType(12);
			// A null result shows nothing; the tweeting dialog has already been closed.
			String msg = tweetTask.getResult();
			if (msg != null) {
				if (msg.equalsIgnoreCase("SUCCESS")) {
					AppUtils.showMessage2(TimeLineViewPagerActivity.this, getApplicationContext(),
							getResources().getString(R.string.SUCCESS_TWEET));
				} else if (msg.equalsIgnoreCase("Authenticate")) {
					// "Authenticate" restarts the Twitter login flow, and "retweet" reports that
					// this tweet text cannot be sent.
					authenticateTwitter();
				} else if (msg.equalsIgnoreCase("retweet")) {
					AppUtils.showMessage(TimeLineViewPagerActivity.this, getApplicationContext(),
							getResources().getString(R.string.THE_TWEET) + tweetText
									+ getResources().getString(R.string.CAN_NOT_SENT));
				} else {
					if (AppUtils.isNetworkConnected(getApplicationContext())) {
						AppUtils.showMessage2(TimeLineViewPagerActivity.this, getApplicationContext(), (msg));
					} else {
						AppUtils.showMessage2(TimeLineViewPagerActivity.this, getApplicationContext(),
								AppUtils.getNoInternetMessage(getApplicationContext()));
					}
				}
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The toolbar, edit bar and system bars are shown again on every resume, whatever their
		// state was before the pause.
		showSystemUi();
	}

	/**
	 * The body is empty, so this override saves no state. On recreation the activity starts again
	 * from the intent's position extra.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * A granted storage category starts the download right away. Otherwise the never-ask-again
	 * state is stored in the "IDrivePremissionFile" preferences, and the open-settings dialog may
	 * be shown.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, requestedPermissions, grantResults);
		SharedPreferences permissionStatus = getSharedPreferences("IDrivePremissionFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = permissionStatus.edit();
		// The layout is set before findViewById, so the text view and button exist on each call.
		permissionDialog.setContentView(R.layout.permission_open_settings_dialog);
		TextView textView = (TextView) permissionDialog
				.findViewById(R.id.textView);

		if (PermissionChecker.INSTANCE.checkCategoryArray(TimeLineViewPagerActivity.this,
				PermissionType.MANAGE_STORAGE)) {
			startDownload();
		} else if (permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(this, storagePermissions)) {
			// neverAskAgain ends up holding the rationale answer for the last permission in the
			// array; a true answer sets allowRationale to false.
			for (String permission : requestedPermissions) {
				neverAskAgain = shouldShowRequestPermissionRationale(permission);
				if (neverAskAgain) {
					allowRationale = false;
				}
			}

			editor.putBoolean("isNeverAskAgain", neverAskAgain);
			editor.commit();
			// The settings dialog is shown only when allowRationale is true and the dialog is not
			// already showing.
			if (!allowRationale) return;
			if (permissionDialog.isShowing()) return;

			for (String permission : requestedPermissions) {
				textView.setText(R.string.permission_deny_storage_rationale);
			}

			Button permissionButton = (Button) permissionDialog
					.findViewById(R.id.button);
			permissionButton.setText(R.string.open_settings);
			permissionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					permissionDialog.dismiss();
					AppUtils.openAppSettings(TimeLineViewPagerActivity.this);
				}
			});
			permissionDialog.show();
		} else {
			// Same handling as the rationale branch: the answer is stored, and the same settings
			// dialog is shown under the same two conditions.
			for (String permission : requestedPermissions) {
				neverAskAgain = shouldShowRequestPermissionRationale(permission);
				if (neverAskAgain) {
					allowRationale = false;
				}
			}

			editor.putBoolean("isNeverAskAgain", neverAskAgain);
			editor.commit();
			if (!allowRationale) return;
			if (permissionDialog.isShowing()) return;

			for (String permission : requestedPermissions) {
				textView.setText(R.string.permission_deny_storage_rationale);
			}

			Button permissionButton = (Button) permissionDialog
					.findViewById(R.id.button);
			permissionButton.setText(R.string.open_settings);
			permissionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					permissionDialog.dismiss();
					AppUtils.openAppSettings(TimeLineViewPagerActivity.this);
				}
			});
			permissionDialog.show();
		}
	}
}
